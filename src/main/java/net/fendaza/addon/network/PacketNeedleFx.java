/*
 * Carries an entity id and a style number from the server to clients, and the buffer constructor
 * reads them in the same order toBytes writes them.
 */
package net.fendaza.addon.network;

import java.util.function.Supplier;

import net.fendaza.addon.client.NeedleFx;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/**
 * Sets an entity's needle "anchor" effect on the client, in the given style.
 */
public class PacketNeedleFx {
    private final int anchor;
    private final int style;

    public PacketNeedleFx(int anchor, int style) {
        this.anchor = anchor;
        this.style = style;
    }

    public PacketNeedleFx(FriendlyByteBuf buf) {
        this.anchor = buf.m_130242_();
        this.style = buf.m_130242_();
    }

    public void toBytes(FriendlyByteBuf buf) {
        buf.m_130130_(anchor);
        buf.m_130130_(style);
    }

    public void handle(Supplier<NetworkEvent.Context> ctx) {
        // enqueueWork moves the call onto the main thread, and the Dist.CLIENT guard keeps
        // NeedleFx from running on a dedicated server.
        ctx.get().enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
            () -> () -> NeedleFx.set(anchor, style)));
        ctx.get().setPacketHandled(true);
    }
}
