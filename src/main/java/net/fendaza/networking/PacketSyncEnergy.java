/*
 * Carries a single float energy value from the server to the owning client and stores it in the
 * local player's Combat through setClientEnergy. handle queues the update on the main thread, and
 * DistExecutor runs it only on the client, so a dedicated server that receives it does nothing.
 * The client-only lookups live in the nested ClientPacketHandler.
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
 * Sync of the current energy to the owning client.
 */
public class PacketSyncEnergy {
        private final float energy;
        public PacketSyncEnergy(float energy) {
                this.energy = energy;
        }

        public PacketSyncEnergy(FriendlyByteBuf buf) {
                // Reads the same single float that toBytes writes; a change to one must be matched
                // in the other, or the stream falls out of step.
                this.energy = buf.readFloat();
        }

        public void toBytes(FriendlyByteBuf buf) {
                buf.writeFloat(this.energy);
        }

        public boolean handle(Supplier<NetworkEvent.Context> supplier) {
                NetworkEvent.Context context = supplier.get();
                context.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> ClientPacketHandler.handlePacket(this)));
                context.setPacketHandled(true);
                return true;
        }

        private static class ClientPacketHandler {
                @OnlyIn(Dist.CLIENT)
                public static void handlePacket(PacketSyncEnergy msg) {
                        LocalPlayer player = Minecraft.m_91087_().f_91074_;
                        // A packet that arrives before the local player or its Combat exists is
                        // dropped, not retried.
                        if (player != null) {
                                Combat combat = Combat.get(player);
                                if (combat != null) {
                                        combat.setClientEnergy(msg.energy);
                                }
                        }
                }
        }
}
