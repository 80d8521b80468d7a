/*
 * Copies a burst position into three doubles, so the packet keeps no Vec3 reference, and sends
 * them with a tick count. On arrival it calls PillarFx.add on the client's main thread. The buffer
 * constructor must read x, y, z and ticks in the same order toBytes writes them.
 */
package net.fendaza.addon.network;

import java.util.function.Supplier;

import net.fendaza.addon.client.PillarFx;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/**
 * Broadcasts a Nen-pillar burst's position and duration so clients can show its effect.
 */
public class PacketPillarFx {
    private final double x;
    private final double y;
    private final double z;
    private final int ticks;

    public PacketPillarFx(Vec3 at, int ticks) {
        this.x = at.f_82479_;
        this.y = at.f_82480_;
        this.z = at.f_82481_;
        this.ticks = ticks;
    }

    public PacketPillarFx(FriendlyByteBuf buf) {
        this.x = buf.readDouble();
        this.y = buf.readDouble();
        this.z = buf.readDouble();
        this.ticks = buf.m_130242_();
    }

    public void toBytes(FriendlyByteBuf buf) {
        buf.writeDouble(x);
        buf.writeDouble(y);
        buf.writeDouble(z);
        buf.m_130130_(ticks);
    }

    public void handle(Supplier<NetworkEvent.Context> ctx) {
        // On a dedicated server the inner supplier is never run, so PillarFx is not touched.
        ctx.get().enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
            () -> () -> PillarFx.add(x, y, z, ticks)));
        ctx.get().setPacketHandled(true);
    }
}
