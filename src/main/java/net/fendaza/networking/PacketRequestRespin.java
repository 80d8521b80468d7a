/*
 * Client-to-server packet carrying one boolean; the server handler changes no state and only
 * replies with a chat message refusing the request. The flag picks the refusal text: true for
 * Hatsu, false for Nen type.
 */
package net.fendaza.networking;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

public class PacketRequestRespin {
        private final boolean hatsuOnly;
        public PacketRequestRespin(boolean hatsuOnly) {
                this.hatsuOnly = hatsuOnly;
        }

        public PacketRequestRespin(FriendlyByteBuf buffer) {
                // Reads the single boolean written by toBytes.
                this.hatsuOnly = buffer.readBoolean();
        }

        public void toBytes(FriendlyByteBuf buffer) {
                buffer.writeBoolean(hatsuOnly);
        }

        public boolean handle(Supplier<NetworkEvent.Context> supplier) {
                NetworkEvent.Context context = supplier.get();
                context.enqueueWork(() -> {
                        ServerPlayer player = context.getSender();
                        if (player != null) {
                                // If the sender is null, no reply is sent.
                                player.m_213846_(Component.m_237113_(hatsuOnly ? "§cHatsu is no longer rolled. Choose it from the Water Divination menu." : "§cYour Nen type can no longer be changed."));
                        }
                });
                context.setPacketHandled(true);
                return true;
        }
}
