/*
 * Describes one step of an orb's client-side visuals through a single message type, where the kind
 * byte names the step. Each of the five static factories fills only the fields its step uses and
 * zeroes the rest, so every packet has the same byte layout whatever its kind. The buffer
 * constructor reads the fields in exactly the order toBytes writes them. handle then forwards all
 * ten values to OrbFx.handle on the client's main thread.
 */
package net.fendaza.addon.network;

import java.util.function.Supplier;

import net.fendaza.addon.client.OrbFx;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/**
 * Broadcasts the client-rendered Gun Orb visuals: the charge in the casting hand, its end,
 * and later the traveling sphere, its detonation and its removal.
 */
public class PacketOrbFx {
    public static final byte CHARGE = 0;
    public static final byte END = 1;
    public static final byte LAUNCH = 2;
    public static final byte BOOM = 3;
    public static final byte REMOVE = 4;

    /**
     * One of CHARGE, END, LAUNCH, BOOM or REMOVE, sent as a single byte.
     */
    private final byte kind;
    /**
     * Holds the owner's entity id for CHARGE and END, and the orb's id for LAUNCH, BOOM and
     * REMOVE.
     */
    private final int id;
    /**
     * Holds ticksToFull for CHARGE and life for LAUNCH; it is zero for the other kinds.
     */
    private final int ticks;
    private final double x;
    private final double y;
    private final double z;
    private final float vx;
    private final float vy;
    private final float vz;
    /**
     * Holds the built amount for CHARGE, the radius for LAUNCH and the blast radius for BOOM; it
     * is zero for END and REMOVE.
     */
    private final float size;

    private PacketOrbFx(byte kind, int id, double x, double y, double z,
                        float vx, float vy, float vz, float size, int ticks) {
        this.kind = kind;
        this.id = id;
        this.x = x;
        this.y = y;
        this.z = z;
        this.vx = vx;
        this.vy = vy;
        this.vz = vz;
        this.size = size;
        this.ticks = ticks;
    }

    public static PacketOrbFx charge(int owner, int ticksToFull, float built) {
        return new PacketOrbFx(CHARGE, owner, 0, 0, 0, 0, 0, 0, built, ticksToFull);
    }

    public static PacketOrbFx end(int owner) {
        return new PacketOrbFx(END, owner, 0, 0, 0, 0, 0, 0, 0, 0);
    }

    public static PacketOrbFx launch(int orb, Vec3 pos, Vec3 vel, float radius, int life) {
        // Velocity is narrowed to float for the wire, while the position stays double.
        return new PacketOrbFx(LAUNCH, orb, pos.f_82479_, pos.f_82480_, pos.f_82481_,
            (float) vel.f_82479_, (float) vel.f_82480_, (float) vel.f_82481_, radius, life);
    }

    public static PacketOrbFx boom(int orb, Vec3 pos, float blastRadius) {
        return new PacketOrbFx(BOOM, orb, pos.f_82479_, pos.f_82480_, pos.f_82481_, 0, 0, 0, blastRadius, 0);
    }

    public static PacketOrbFx remove(int orb) {
        return new PacketOrbFx(REMOVE, orb, 0, 0, 0, 0, 0, 0, 0, 0);
    }

    public PacketOrbFx(FriendlyByteBuf buf) {
        kind = buf.readByte();
        id = buf.m_130242_();
        x = buf.readDouble();
        y = buf.readDouble();
        z = buf.readDouble();
        vx = buf.readFloat();
        vy = buf.readFloat();
        vz = buf.readFloat();
        size = buf.readFloat();
        ticks = buf.m_130242_();
    }

    public void toBytes(FriendlyByteBuf buf) {
        buf.writeByte(kind);
        buf.m_130130_(id);
        buf.writeDouble(x);
        buf.writeDouble(y);
        buf.writeDouble(z);
        buf.writeFloat(vx);
        buf.writeFloat(vy);
        buf.writeFloat(vz);
        buf.writeFloat(size);
        buf.m_130130_(ticks);
    }

    public void handle(Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
            () -> () -> OrbFx.handle(kind, id, x, y, z, vx, vy, vz, size, ticks)));
        ctx.get().setPacketHandled(true);
    }
}
