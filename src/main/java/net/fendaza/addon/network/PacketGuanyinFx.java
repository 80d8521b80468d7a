/*
 * The full constructor copies a position as doubles and a direction narrowed to floats. The
 * two-argument constructor fills both vectors from Vec3.f_82478_ and sets extra to 0, for types
 * that send no data. toBytes and the buffer constructor keep the order owner, type, position,
 * direction, extra. handle forwards all nine values to GuanyinFx.receive on the client main
 * thread.
 */
package net.fendaza.addon.network;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

// The Guanyin FX stream (see client/GuanyinFx.java): an effect type for an
// owner entity, with a position, a direction and one extra int.
public class PacketGuanyinFx {

    /**
     * The type codes travel as plain ints; nothing in this class checks that type is one of them.
     */
    public static final int OFF = 0;
    public static final int ON = 1;
    public static final int PALM = 2;
    public static final int FIRST = 3;
    public static final int THIRD = 4;
    public static final int NINETY = 5;
    public static final int ZERO = 6;
    public static final int FLASH = 7;

    private final int owner;
    private final int type;
    private final double x, y, z;
    private final float dx, dy, dz;
    private final int extra;

    public PacketGuanyinFx(int owner, int type, Vec3 pos, Vec3 dir, int extra) {
        this.owner = owner;
        this.type = type;
        this.x = pos.f_82479_;
        this.y = pos.f_82480_;
        this.z = pos.f_82481_;
        // Casting to float sends the direction in 12 bytes rather than 24, at about seven
        // significant digits; the position stays double.
        this.dx = (float) dir.f_82479_;
        this.dy = (float) dir.f_82480_;
        this.dz = (float) dir.f_82481_;
        this.extra = extra;
    }

    public PacketGuanyinFx(int owner, int type) {
        this(owner, type, Vec3.f_82478_, Vec3.f_82478_, 0);
    }

    public PacketGuanyinFx(FriendlyByteBuf buf) {
        this.owner = buf.m_130242_();
        this.type = buf.m_130242_();
        this.x = buf.readDouble();
        this.y = buf.readDouble();
        this.z = buf.readDouble();
        this.dx = buf.readFloat();
        this.dy = buf.readFloat();
        this.dz = buf.readFloat();
        this.extra = buf.m_130242_();
    }

    public void toBytes(FriendlyByteBuf buf) {
        buf.m_130130_(owner);
        buf.m_130130_(type);
        buf.writeDouble(x);
        buf.writeDouble(y);
        buf.writeDouble(z);
        buf.writeFloat(dx);
        buf.writeFloat(dy);
        buf.writeFloat(dz);
        buf.m_130130_(extra);
    }

    public void handle(Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                () -> () -> net.fendaza.addon.client.GuanyinFx.receive(owner, type,
                        x, y, z, dx, dy, dz, extra)));
        ctx.get().setPacketHandled(true);
    }
}
