/*
 * Client-to-server request that names a Hina entity by id; the server passes it, with the sending
 * player, to Exorcism.start.
 */
package net.fendaza.addon.network;

import java.util.function.Supplier;

import net.fendaza.addon.Exorcism;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

// asks Hina (by entity id) to lift the player's vows
public class PacketHinaExorcise {

    private final int hinaId;

    public PacketHinaExorcise(int hinaId) {
        this.hinaId = hinaId;
    }

    public PacketHinaExorcise(FriendlyByteBuf buf) {
        this.hinaId = buf.m_130242_();
    }

    public void toBytes(FriendlyByteBuf buf) {
        buf.m_130130_(hinaId);
    }

    public void handle(Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> {
            // A message with no sending player is dropped here, so nothing starts.
            ServerPlayer sp = ctx.get().getSender();
            if (sp != null) Exorcism.start(sp, hinaId);
        });
        ctx.get().setPacketHandled(true);
    }
}
