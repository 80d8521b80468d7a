/*
 * Sends a blast effect from the server to clients: the owner entity id, an origin, a direction, a
 * length, an extra float and a golden flag. handle passes the decoded values to BlastFx.add on the
 * client thread only, so nothing is drawn on a dedicated server.
 */
package net.fendaza.addon.network;

import java.util.function.Supplier;

import net.fendaza.addon.client.BlastFx;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

public class PacketBlastFx {
    private final int owner;
    private final double ox, oy, oz;
    private final float dx, dy, dz, length;
    private final float extra;
    private final boolean golden;

    /**
     * Short form for plain blasts: extra is 0 and golden is false.
     */
    public PacketBlastFx(int owner, Vec3 origin, Vec3 dir, float length) {
        this(owner, origin, dir, length, 0f, false);
    }

    public PacketBlastFx(int owner, Vec3 origin, Vec3 dir, float length,
                         float extra, boolean golden) {
        this.extra = extra;
        this.golden = golden;
        this.owner = owner;
        this.ox = origin.f_82479_;
        this.oy = origin.f_82480_;
        this.oz = origin.f_82481_;
        // The origin keeps double precision while the direction is narrowed to float, which halves
        // its size on the wire.
        this.dx = (float) dir.f_82479_;
        this.dy = (float) dir.f_82480_;
        this.dz = (float) dir.f_82481_;
        this.length = length;
    }

    /**
     * Fields are read in exactly the order toBytes writes them; adding a field means changing both
     * methods at the same position.
     */
    public PacketBlastFx(FriendlyByteBuf buf) {
        this.owner = buf.m_130242_();
        this.ox = buf.readDouble();
        this.oy = buf.readDouble();
        this.oz = buf.readDouble();
        this.dx = buf.readFloat();
        this.dy = buf.readFloat();
        this.dz = buf.readFloat();
        this.length = buf.readFloat();
        this.extra = buf.readFloat();
        this.golden = buf.readBoolean();
    }

    public void toBytes(FriendlyByteBuf buf) {
        buf.m_130130_(owner);
        buf.writeDouble(ox);
        buf.writeDouble(oy);
        buf.writeDouble(oz);
        buf.writeFloat(dx);
        buf.writeFloat(dy);
        buf.writeFloat(dz);
        buf.writeFloat(length);
        buf.writeFloat(extra);
        buf.writeBoolean(golden);
    }

    public void handle(Supplier<NetworkEvent.Context> ctx) {
        // The nested supplier keeps BlastFx behind DistExecutor so that client class is only
        // touched on the client side.
        ctx.get().enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                () -> () -> BlastFx.add(owner, ox, oy, oz, dx, dy, dz, length, extra, golden)));
        ctx.get().setPacketHandled(true);
    }
}
