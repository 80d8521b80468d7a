/*
 * Sends the hatsu level as one int from the server to the owning client, where setHatsuLevel
 * replaces the value in the local player's Combat. The work is queued onto the main thread, and
 * DistExecutor limits it to the client, which keeps the client classes used by the nested handler
 * off a dedicated server.
 */
package net.fendaza.networking;

import java.util.function.Supplier;

import net.fendaza.abilities.Combat;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/**
 * Sync of the hatsu level to the owning client.
 */
public class PacketSyncHatsuLevel {
        private final int level;
        public PacketSyncHatsuLevel(int level) {
                this.level = level;
        }

        public PacketSyncHatsuLevel(FriendlyByteBuf buf) {
                // readInt mirrors writeInt in toBytes: four bytes at a fixed width, so every int
                // level arrives unchanged, negatives included.
                this.level = buf.readInt();
        }

        public void toBytes(FriendlyByteBuf buf) {
                buf.writeInt(this.level);
        }

        public boolean handle(Supplier<NetworkEvent.Context> supplier) {
                NetworkEvent.Context context = supplier.get();
                context.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> ClientPacketHandler.handlePacket(this)));
                context.setPacketHandled(true);
                return true;
        }

        private static class ClientPacketHandler {
                @OnlyIn(Dist.CLIENT)
                public static void handlePacket(PacketSyncHatsuLevel msg) {
                        LocalPlayer player = Minecraft.m_91087_().f_91074_;
                        // When there is no local player yet, or no Combat attached to it, the
                        // level is discarded.
                        if (player != null) {
                                Combat combat = Combat.get(player);
                                if (combat != null) {
                                        combat.setHatsuLevel(msg.level);
                                }
                        }
                }
        }
}
