/*
 * Server-to-client message that carries one Cookie id and, on arrival, opens a CookieScreen for it
 * on the client main thread.
 */
package net.fendaza.addon.network;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

// Opens the Cookie screen on the client (see client/CookieScreen.java) for the given Cookie id.
public class PacketCookieOpen {

    private final int cookieId;

    public PacketCookieOpen(int cookieId) {
        this.cookieId = cookieId;
    }

    public PacketCookieOpen(FriendlyByteBuf buf) {
        this.cookieId = buf.m_130242_();
    }

    public void toBytes(FriendlyByteBuf buf) {
        buf.m_130130_(cookieId);
    }

    public void handle(Supplier<NetworkEvent.Context> ctx) {
        // Setting the screen replaces whatever screen is open, and the nested supplier keeps this
        // from running anywhere but the client.
        ctx.get().enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                () -> () -> net.minecraft.client.Minecraft.m_91087_()
                        .m_91152_(new net.fendaza.addon.client.CookieScreen(cookieId))));
        ctx.get().setPacketHandled(true);
    }
}
