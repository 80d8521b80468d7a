/*
 * Takes a client request with no payload and only replies to the sender with a fixed chat message.
 * It changes no state, and encoding and decoding are empty because nothing is carried.
 */
package net.fendaza.networking;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

/**
 * Hatsu is no longer rolled; the server only replies with the message PacketRequestRespin gives.
 */
public class PacketRequestHatsuRoll {
    public PacketRequestHatsuRoll() {}
    public PacketRequestHatsuRoll(FriendlyByteBuf buffer) {}
    public void toBytes(FriendlyByteBuf buffer) {}
    public boolean handle(Supplier<NetworkEvent.Context> supplier) {
        NetworkEvent.Context context = supplier.get();
        context.enqueueWork(() -> {
            ServerPlayer player = context.getSender();
            // A null sender leaves no one to reply to, so no message is sent.
            if (player != null) {
                player.m_213846_(Component.m_237113_("§cHatsu is no longer rolled. Choose it from the Water Divination menu."));
            }
        });
        context.setPacketHandled(true);
        return true;
    }
}
