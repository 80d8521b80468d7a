/*
 * Carries one Kite entity id from client to server, where the handler starts the awakening ritual
 * for the sending player on the server thread. The buffer constructor reads back what toBytes
 * writes.
 */
package net.fendaza.addon.network;

import java.util.function.Supplier;

import net.fendaza.addon.NenAwakening;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

// "I am ready" on Kite's screen: starts the awakening ritual with the given Kite
public class PacketKiteAction {

    private final int kiteId;

    public PacketKiteAction(int kiteId) {
        this.kiteId = kiteId;
    }

    public PacketKiteAction(FriendlyByteBuf buf) {
        this.kiteId = buf.m_130242_();
    }

    public void toBytes(FriendlyByteBuf buf) {
        buf.m_130130_(kiteId);
    }

    public void handle(Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> {
            ServerPlayer sp = ctx.get().getSender();
            // Without a sending player there is no one to awaken, so the packet is dropped.
            if (sp != null) NenAwakening.start(sp, kiteId);
        });
        ctx.get().setPacketHandled(true);
    }
}
