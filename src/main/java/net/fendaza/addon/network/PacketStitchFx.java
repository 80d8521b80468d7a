/*
 * Carries Nen Stitches visual events from server to client in one packet type whose mode selects
 * how the generic slots are read. Static factories fill three integer slots, a double array and a
 * trap list, and toBytes writes them in a fixed order. The buffer constructor reads them back in
 * that same order. On arrival, handle queues work onto the main thread and, only on the client
 * dist, passes every raw slot to StitchFx.receive to interpret per mode.
 */
package net.fendaza.addon.network;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.fendaza.addon.client.StitchFx;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/**
 * Server -> client sync for Nen Stitches visuals: the trap set and the
 * short-lived effect events (pending trap, slashes, binds, sews).
 */
public class PacketStitchFx {

    public static final int TRAP_SYNC = 1;       // full trap list
    public static final int TRAP_ADD = 2;        // one trap appeared
    public static final int TRAP_BREAK = 3;      // trap removed, optionally at a position
    public static final int PENDING = 4;         // pending trap position
    public static final int PENDING_CLEAR = 5;
    public static final int SLASH = 6;
    public static final int BIND = 7;            // owner -> target
    public static final int BIND_END = 8;
    public static final int SEW = 9;             // owner -> target
    public static final int SEW_END = 10;

    /**
     * One trap: its id, the owner entity id and the two end points a and b, serialized as id,
     * owner, a's three fields, then b's three.
     */
    public record TrapData(int id, int owner, Vec3 a, Vec3 b) {}

    private final int mode;
    /**
     * Generic integer slots whose meaning depends on mode; slash stores owner, kind and 1 or 0 for
     * left, while bindEnd leaves i1 at 0 and puts the target in i2.
     */
    private final int i1, i2, i3;
    /**
     * Double payload: empty, three values for a position, or seven for a slash.
     */
    private final double[] v;
    private final List<TrapData> traps;

    private PacketStitchFx(int mode, int i1, int i2, int i3, double[] v, List<TrapData> traps) {
        this.mode = mode;
        this.i1 = i1;
        this.i2 = i2;
        this.i3 = i3;
        this.v = v;
        this.traps = traps;
    }

    /**
     * Shared zero-length array for modes without doubles, so those packets encode a count of 0 and
     * nothing after it.
     */
    private static final double[] NONE = new double[0];

    public static PacketStitchFx trapSync(List<TrapData> list) {
        return new PacketStitchFx(TRAP_SYNC, 0, 0, 0, NONE, list);
    }

    public static PacketStitchFx trapAdd(TrapData t) {
        return new PacketStitchFx(TRAP_ADD, 0, 0, 0, NONE, List.of(t));
    }

    /**
     * Break and plain removal share TRAP_BREAK; the two packets differ only in v holding three
     * values here versus none from trapRemove.
     */
    public static PacketStitchFx trapBreak(int id, Vec3 at) {
        return new PacketStitchFx(TRAP_BREAK, id, 0, 0,
                new double[]{at.f_82479_, at.f_82480_, at.f_82481_}, List.of());
    }

    public static PacketStitchFx trapRemove(int id) {
        return new PacketStitchFx(TRAP_BREAK, id, 0, 0, NONE, List.of());
    }

    public static PacketStitchFx pending(Vec3 at) {
        return new PacketStitchFx(PENDING, 0, 0, 0,
                new double[]{at.f_82479_, at.f_82480_, at.f_82481_}, List.of());
    }

    public static PacketStitchFx pendingClear() {
        return new PacketStitchFx(PENDING_CLEAR, 0, 0, 0, NONE, List.of());
    }

    /**
     * Example: slash(5, origin, 1, 0, 4.0, 1.5, 2, true) gives i1=5, i2=2, i3=1 and seven doubles:
     * origin's three fields, then 1, 0, 4.0, 1.5.
     */
    public static PacketStitchFx slash(int owner, Vec3 origin, double dirX, double dirZ,
                                       double length, double width, int kind, boolean left) {
        return new PacketStitchFx(SLASH, owner, kind, left ? 1 : 0,
                new double[]{origin.f_82479_, origin.f_82480_, origin.f_82481_, dirX, dirZ, length, width},
                List.of());
    }

    public static PacketStitchFx bind(int owner, int target) {
        return new PacketStitchFx(BIND, owner, target, 0, NONE, List.of());
    }

    public static PacketStitchFx bindEnd(int target) {
        return new PacketStitchFx(BIND_END, 0, target, 0, NONE, List.of());
    }

    public static PacketStitchFx sew(int owner, int target) {
        return new PacketStitchFx(SEW, owner, target, 0, NONE, List.of());
    }

    public static PacketStitchFx sewEnd(int owner) {
        return new PacketStitchFx(SEW_END, owner, 0, 0, NONE, List.of());
    }

    /**
     * Each read must mirror toBytes step for step, because the buffer carries no field tags and
     * one mismatch shifts every later value.
     */
    public PacketStitchFx(FriendlyByteBuf buf) {
        this.mode = buf.readByte();
        this.i1 = buf.m_130242_();
        this.i2 = buf.m_130242_();
        this.i3 = buf.m_130242_();
        // The double count comes as one byte ahead of the values; the factories produce at most
        // seven.
        int n = buf.readByte();
        this.v = new double[n];
        for (int i = 0; i < n; i++) v[i] = buf.readDouble();
        // Only TRAP_SYNC and TRAP_ADD packets can carry traps, and every other mode sends a count
        // of zero.
        int tn = buf.m_130242_();
        this.traps = new ArrayList<>(tn);
        for (int i = 0; i < tn; i++) {
            int id = buf.m_130242_();
            int owner = buf.m_130242_();
            Vec3 s = new Vec3(buf.readDouble(), buf.readDouble(), buf.readDouble());
            Vec3 e = new Vec3(buf.readDouble(), buf.readDouble(), buf.readDouble());
            traps.add(new TrapData(id, owner, s, e));
        }
    }

    public void toBytes(FriendlyByteBuf buf) {
        buf.writeByte(mode);
        buf.m_130130_(i1);
        buf.m_130130_(i2);
        buf.m_130130_(i3);
        buf.writeByte(v.length);
        for (double d : v) buf.writeDouble(d);
        buf.m_130130_(traps.size());
        for (TrapData t : traps) {
            buf.m_130130_(t.id());
            buf.m_130130_(t.owner());
            buf.writeDouble(t.a().f_82479_);
            buf.writeDouble(t.a().f_82480_);
            buf.writeDouble(t.a().f_82481_);
            buf.writeDouble(t.b().f_82479_);
            buf.writeDouble(t.b().f_82480_);
            buf.writeDouble(t.b().f_82481_);
        }
    }

    /**
     * The Dist.CLIENT guard keeps StitchFx from being reached on a server, and the packet is
     * marked handled at once, before the queued work runs.
     */
    public void handle(Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() ->
                DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () ->
                        () -> StitchFx.receive(mode, i1, i2, i3, v, traps)));
        ctx.get().setPacketHandled(true);
    }
}
