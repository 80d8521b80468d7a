package net.fendaza.addon.network;

import java.util.function.Supplier;

import net.fendaza.addon.client.PainFx;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/**
 * Visuals for the pain needles. Four kinds:
 * <ul>
 *   <li>{@link #SUN} — one sun effect between two points, with size, range and timings.</li>
 *   <li>{@link #SUN_END} — that sun ended.</li>
 *   <li>{@link #ARMOR} — the needle armor toggled on/off.</li>
 *   <li>{@link #HEAT} — the heat effect toggled on/off.</li>
 * </ul>
 * The body kinds carry the player's id in {@code id} and flag the new state in
 * {@code flag}; the geo fields are only meaningful for {@link #SUN}.
 */
public class PacketPainFx {
    /**
     * Sent as a single byte; renumbering needs the same change on both sides.
     */
    public static final byte ARMOR = 0;
    public static final byte SUN = 1;
    public static final byte SUN_END = 2;
    public static final byte HEAT = 3;

    private final byte kind;
    private final int id;
    private final boolean flag;
    private final double fx;
    private final double fy;
    private final double fz;
    private final double tx;
    private final double ty;
    private final double tz;
    private final float size;
    private final float range;
    private final int deploy;
    private final int life;

    /**
     * Every factory passes a non-null Vec3, because the constructor dereferences from and to at
     * once.
     */
    private PacketPainFx(byte kind, int id, boolean flag, Vec3 from, Vec3 to,
                         float size, float range, int deploy, int life) {
        this.kind = kind;
        this.id = id;
        this.flag = flag;
        this.fx = from.f_82479_;
        this.fy = from.f_82480_;
        this.fz = from.f_82481_;
        this.tx = to.f_82479_;
        this.ty = to.f_82480_;
        this.tz = to.f_82481_;
        this.size = size;
        this.range = range;
        this.deploy = deploy;
        this.life = life;
    }

    public static PacketPainFx armor(int playerId, boolean on) {
        // ARMOR, HEAT and SUN_END send zero vectors and zero numbers, since only SUN uses the geo
        // fields.
        return new PacketPainFx(ARMOR, playerId, on, Vec3.f_82478_, Vec3.f_82478_, 0, 0, 0, 0);
    }

    /** Turns the heat effect on a player on or off. */
    public static PacketPainFx heat(int playerId, boolean on) {
        return new PacketPainFx(HEAT, playerId, on, Vec3.f_82478_, Vec3.f_82478_, 0, 0, 0, 0);
    }

    public static PacketPainFx sun(int sunId, Vec3 from, Vec3 to, float diameter,
                                   float range, int deploy, int life) {
        // The flag is always true for a sun and false for its end; the receiver keys sun effects
        // on sunId.
        return new PacketPainFx(SUN, sunId, true, from, to,
            diameter, range, deploy, life);
    }

    public static PacketPainFx sunEnd(int sunId) {
        return new PacketPainFx(SUN_END, sunId, false, Vec3.f_82478_, Vec3.f_82478_, 0, 0, 0, 0);
    }

    /**
     * The layout is fixed for all kinds: byte, var-int, boolean, six doubles, two floats, two
     * var-ints.
     */
    public PacketPainFx(FriendlyByteBuf buf) {
        kind = buf.readByte();
        id = buf.m_130242_();
        flag = buf.readBoolean();
        fx = buf.readDouble();
        fy = buf.readDouble();
        fz = buf.readDouble();
        tx = buf.readDouble();
        ty = buf.readDouble();
        tz = buf.readDouble();
        size = buf.readFloat();
        range = buf.readFloat();
        deploy = buf.m_130242_();
        life = buf.m_130242_();
    }

    public void toBytes(FriendlyByteBuf buf) {
        buf.writeByte(kind);
        buf.m_130130_(id);
        buf.writeBoolean(flag);
        buf.writeDouble(fx);
        buf.writeDouble(fy);
        buf.writeDouble(fz);
        buf.writeDouble(tx);
        buf.writeDouble(ty);
        buf.writeDouble(tz);
        buf.writeFloat(size);
        buf.writeFloat(range);
        buf.m_130130_(deploy);
        buf.m_130130_(life);
    }

    public void handle(Supplier<NetworkEvent.Context> ctx) {
        // Runs on the main thread and only on the client, so PainFx stays out of server
        // classloading.
        ctx.get().enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
            () -> () -> PainFx.handle(kind, id, flag, fx, fy, fz, tx, ty, tz,
                size, range, deploy, life)));
        ctx.get().setPacketHandled(true);
    }
}
