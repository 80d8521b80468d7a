/*
 * Sends an entity id and a mode number to clients, in the order the buffer constructor reads them.
 * On arrival it calls PuppeteerFx.set on the client's main thread.
 */
package net.fendaza.addon.network;

import java.util.function.Supplier;

import net.fendaza.addon.client.PuppeteerFx;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/**
 * Sets an entity's "puppeteer" animation on the client, in the given mode.
 */
public class PacketPuppeteerFx {
    private final int anchor;
    private final int mode;

    public PacketPuppeteerFx(int anchor, int mode) {
        this.anchor = anchor;
        this.mode = mode;
    }

    public PacketPuppeteerFx(FriendlyByteBuf buf) {
        this.anchor = buf.m_130242_();
        this.mode = buf.m_130242_();
    }

    public void toBytes(FriendlyByteBuf buf) {
        buf.m_130130_(anchor);
        buf.m_130130_(mode);
    }

    public void handle(Supplier<NetworkEvent.Context> ctx) {
        // unsafeRunWhenOn runs the inner supplier only on the client distribution, so PuppeteerFx
        // is not touched on a dedicated server.
        ctx.get().enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
            () -> () -> PuppeteerFx.set(anchor, mode)));
        ctx.get().setPacketHandled(true);
    }
}
