/*
 * Server-to-client packet telling clients to play a named animation on a player identified by
 * UUID. The client handler sits in a nested class marked for the client distribution. It plays the
 * animation at once when that player is found and AnimationHandler.canPlay allows it, and
 * otherwise hands it to PendingAnimations. DistExecutor keeps this client code from running on a
 * dedicated server.
 */
package net.fendaza.networking;

import java.util.UUID;
import java.util.function.Supplier;

import net.fendaza.abilities.AnimationHandler;
import net.fendaza.addon.client.PendingAnimations;
import net.minecraft.client.Minecraft;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

public class PacketSyncAnimation {
        private final UUID playerUUID;
        private final String animationId;
        private final boolean isBarrage;

        public PacketSyncAnimation(UUID playerUUID, String animationId, boolean isBarrage) {
                this.playerUUID = playerUUID;
                this.animationId = animationId;
                this.isBarrage = isBarrage;
        }

        public PacketSyncAnimation(FriendlyByteBuf buf) {
                // The read order UUID, string, boolean must match toBytes exactly, or the fields
                // shift.
                this.playerUUID = buf.m_130259_();
                this.animationId = buf.m_130277_();
                this.isBarrage = buf.readBoolean();
        }

        public void toBytes(FriendlyByteBuf buf) {
                buf.m_130077_(this.playerUUID);
                buf.m_130070_(this.animationId);
                buf.writeBoolean(this.isBarrage);
        }

        public boolean handle(Supplier<NetworkEvent.Context> supplier) {
                NetworkEvent.Context context = supplier.get();
                // Queued onto the main thread, so the player lookup and the animation run on the
                // game thread.
                context.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> ClientPacketHandler.handlePacket(this)));
                context.setPacketHandled(true);
                return true;
        }

        private static class ClientPacketHandler {
                @OnlyIn(Dist.CLIENT)
                public static void handlePacket(PacketSyncAnimation msg) {
                        // When f_91073_ is null, the message is dropped rather than queued.
                        if (Minecraft.m_91087_().f_91073_ != null) {
                                Player targetPlayer = Minecraft.m_91087_().f_91073_.m_46003_(msg.playerUUID);
                                if (targetPlayer != null && AnimationHandler.canPlay(targetPlayer)) {
                                        AnimationHandler.playAnimation(targetPlayer, msg.animationId, msg.isBarrage);
                                } else {
                                        PendingAnimations.add(msg.playerUUID, msg.animationId, msg.isBarrage);
                                }
                        }
                }
        }
}
