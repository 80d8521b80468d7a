/*
 * Each factory fills the same six fields, so every kind shares one layout: a kind byte, an id, a
 * target int and three doubles. Unused doubles are zeroed and an unused target is -1, and tether
 * and bind carry their int in `x` as a double. toBytes and the buffer constructor keep that order.
 * handle passes all six values to GumFx.handle on the client main thread.
 */
package net.fendaza.addon.network;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

// Gum FX stream, one packet type for every kind:
//
//   THREAD/THREAD_OFF — caster → target entity and point / cancel
//   TETHER/TETHER_OFF — victim ↔ caster, stage carried in `x` / cancel
//   BIND/BIND_OFF     — victim, ticks left carried in `x` / cancel
public class PacketGumFx {

    public static final byte THREAD = 0;
    public static final byte THREAD_OFF = 1;
    public static final byte TETHER = 2;
    public static final byte TETHER_OFF = 3;
    public static final byte BIND = 4;
    public static final byte BIND_OFF = 5;

    private final byte kind;
    private final int id;
    private final int target;
    private final double x, y, z;

    private PacketGumFx(byte kind, int id, int target, double x, double y, double z) {
        this.kind = kind;
        this.id = id;
        this.target = target;
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public static PacketGumFx thread(int caster, int targetEntity, Vec3 point) {
        // A null point is replaced with Vec3.f_82478_ so the factory never dereferences null. As a
        // result, the client cannot tell a null point from that constant.
        Vec3 p = point == null ? Vec3.f_82478_ : point;
        return new PacketGumFx(THREAD, caster, targetEntity, p.f_82479_, p.f_82480_, p.f_82481_);
    }

    public static PacketGumFx threadOff(int caster) {
        return new PacketGumFx(THREAD_OFF, caster, -1, 0, 0, 0);
    }

    public static PacketGumFx tether(int victim, int caster, int stage) {
        // Example: tether(12, 34, 2) gives id 12, target 34 and x 2.0, with y and z left at 0.
        return new PacketGumFx(TETHER, victim, caster, stage, 0, 0);
    }

    public static PacketGumFx tetherOff(int victim) {
        return new PacketGumFx(TETHER_OFF, victim, -1, 0, 0, 0);
    }

    public static PacketGumFx bind(int victim, int ticksLeft) {
        return new PacketGumFx(BIND, victim, -1, ticksLeft, 0, 0);
    }

    public static PacketGumFx bindOff(int victim) {
        return new PacketGumFx(BIND_OFF, victim, -1, 0, 0, 0);
    }

    public PacketGumFx(FriendlyByteBuf buf) {
        this.kind = buf.readByte();
        this.id = buf.m_130242_();
        // Unlike id, target is written with writeInt and read with readInt. Both sides must keep
        // that pairing, or the doubles that follow are read from the wrong offset.
        this.target = buf.readInt();
        this.x = buf.readDouble();
        this.y = buf.readDouble();
        this.z = buf.readDouble();
    }

    public void toBytes(FriendlyByteBuf buf) {
        buf.writeByte(kind);
        buf.m_130130_(id);
        buf.writeInt(target);
        buf.writeDouble(x);
        buf.writeDouble(y);
        buf.writeDouble(z);
    }

    public void handle(Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                () -> () -> net.fendaza.addon.client.GumFx.handle(
                        kind, id, target, x, y, z)));
        ctx.get().setPacketHandled(true);
    }
}
