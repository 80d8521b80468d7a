/*
 * Switches a chain hand effect on or off for one entity on clients by passing the id and flag to
 * ChainHand.set on the client thread.
 */
package net.fendaza.addon.network;

import java.util.function.Supplier;

import net.fendaza.addon.client.ChainHand;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

public class PacketChainHand {
    private final int entityId;
    private final boolean on;

    public PacketChainHand(int entityId, boolean on) {
        this.entityId = entityId;
        this.on = on;
    }

    public PacketChainHand(FriendlyByteBuf buf) {
        this.entityId = buf.m_130242_();
        this.on = buf.readBoolean();
    }

    public void toBytes(FriendlyByteBuf buf) {
        buf.m_130130_(entityId);
        buf.writeBoolean(on);
    }

    /**
     * On a dedicated server the queued work does nothing, since the call only runs on the client
     * dist.
     */
    public void handle(Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                () -> () -> ChainHand.set(entityId, on)));
        ctx.get().setPacketHandled(true);
    }
}
