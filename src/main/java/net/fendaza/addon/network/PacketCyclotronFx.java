/*
 * Three factories fill the private constructor, one per mode, and zero the fields that mode does
 * not use, so every packet has the same fixed layout: the owner, a mode byte and four doubles.
 * toBytes and the buffer constructor must keep that order. handle passes all six values unchanged
 * to CyclotronFx.set on the client main thread.
 */
package net.fendaza.addon.network;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

// Drives the client-side Cyclotron effects.
//
// Modes:
//   0 (gone)  — drop any entry for this owner
//   1 (spin)  — `a` = the owner's age
//   2 (punch) — `x/y/z` = the effect position; `a` = its diameter
public class PacketCyclotronFx {

    private final int owner;
    private final int mode;
    private final double x, y, z, a;

    private PacketCyclotronFx(int owner, int mode, double x, double y, double z, double a) {
        this.owner = owner;
        this.mode = mode;
        this.x = x;
        this.y = y;
        this.z = z;
        this.a = a;
    }

    public static PacketCyclotronFx gone(int owner) {
        return new PacketCyclotronFx(owner, 0, 0, 0, 0, 0);
    }

    /**
     * The long age is stored in the double `a`, which holds integers exactly only up to 2^53.
     */
    public static PacketCyclotronFx spin(int owner, long age) {
        return new PacketCyclotronFx(owner, 1, 0, 0, 0, age);
    }

    public static PacketCyclotronFx punch(int owner, net.minecraft.world.phys.Vec3 at, double diameter) {
        return new PacketCyclotronFx(owner, 2, at.f_82479_, at.f_82480_, at.f_82481_, diameter);
    }

    public PacketCyclotronFx(FriendlyByteBuf buf) {
        this.owner = buf.m_130242_();
        // The mode was written with writeByte, so readByte returns it sign-extended; modes 0 to 2
        // come back unchanged.
        this.mode = buf.readByte();
        this.x = buf.readDouble();
        this.y = buf.readDouble();
        this.z = buf.readDouble();
        this.a = buf.readDouble();
    }

    public void toBytes(FriendlyByteBuf buf) {
        buf.m_130130_(owner);
        buf.writeByte(mode);
        buf.writeDouble(x);
        buf.writeDouble(y);
        buf.writeDouble(z);
        buf.writeDouble(a);
    }

    public void handle(Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () ->
                net.fendaza.addon.client.CyclotronFx.set(owner, mode, x, y, z, a)));
        ctx.get().setPacketHandled(true);
    }
}
