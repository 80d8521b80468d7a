/*
 * Goes from client to server and calls MagicalEsthetician.startService with the sending player,
 * the cookie id and the service number.
 */
package net.fendaza.addon.network;

import java.util.function.Supplier;

import net.fendaza.addon.MagicalEsthetician;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

// asks the server to start a service on the given cookie
public class PacketCookieService {

    private final int cookieId;
    private final int service;

    public PacketCookieService(int cookieId, int service) {
        this.cookieId = cookieId;
        this.service = service;
    }

    public PacketCookieService(FriendlyByteBuf buf) {
        this.cookieId = buf.m_130242_();
        this.service = buf.m_130242_();
    }

    public void toBytes(FriendlyByteBuf buf) {
        buf.m_130130_(cookieId);
        buf.m_130130_(service);
    }

    /**
     * Runs on the server thread; when there is no sender the request is dropped, and neither id is
     * checked here before startService.
     */
    public void handle(Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> {
            ServerPlayer sp = ctx.get().getSender();
            if (sp != null) MagicalEsthetician.startService(sp, cookieId, service);
        });
        ctx.get().setPacketHandled(true);
    }
}
