/*
 * Server-to-client packet carrying one int that replaces the Hatsu experience held in the local
 * player's Combat. The value is set as sent, not added, so each packet sets the total rather than
 * adding to it. With no LocalPlayer or no Combat, the value is dropped.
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

public class PacketSyncHatsuExp {
        private final int exp;
        public PacketSyncHatsuExp(int exp) {
                this.exp = exp;
        }

        public PacketSyncHatsuExp(FriendlyByteBuf buf) {
                this.exp = buf.readInt();
        }

        public void toBytes(FriendlyByteBuf buf) {
                buf.writeInt(this.exp);
        }

        public boolean handle(Supplier<NetworkEvent.Context> supplier) {
                NetworkEvent.Context context = supplier.get();
                // Same dispatch as the other sync packets: queued to the main thread, then run
                // only on the client distribution.
                context.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> ClientPacketHandler.handlePacket(this)));
                context.setPacketHandled(true);
                return true;
        }

        private static class ClientPacketHandler {
                @OnlyIn(Dist.CLIENT)
                public static void handlePacket(PacketSyncHatsuExp msg) {
                        LocalPlayer player = Minecraft.m_91087_().f_91074_;
                        if (player != null) {
                                Combat combat = Combat.get(player);
                                if (combat != null) {
                                        // No check is made here on the value, so negative or large
                                        // numbers pass straight through.
                                        combat.setHatsuExp(msg.exp);
                                }
                        }
                }
        }
}
