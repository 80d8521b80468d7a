/*
 * Sends the current kit id as one int from the server to the owning client, which passes it to
 * Combat.syncKit on the local player. As in the other sync packets, the update runs on the main
 * thread and only on the client through DistExecutor, with the client lookups kept in a nested
 * class.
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
 * Sync of the current kit to the owning client.
 */
public class PacketSyncKit {
        private final int kitId;
        public PacketSyncKit(int kitId) {
                this.kitId = kitId;
        }

        public PacketSyncKit(FriendlyByteBuf buf) {
                // Reads the four-byte int written by toBytes; both sides must keep the same single
                // field.
                this.kitId = buf.readInt();
        }

        public void toBytes(FriendlyByteBuf buf) {
                buf.writeInt(this.kitId);
        }

        public boolean handle(Supplier<NetworkEvent.Context> supplier) {
                NetworkEvent.Context context = supplier.get();
                context.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> ClientPacketHandler.handlePacket(this)));
                context.setPacketHandled(true);
                return true;
        }

        private static class ClientPacketHandler {
                @OnlyIn(Dist.CLIENT)
                public static void handlePacket(PacketSyncKit msg) {
                        LocalPlayer player = Minecraft.m_91087_().f_91074_;
                        // A missing local player or Combat drops this kit id, and nothing here
                        // sends it again.
                        if (player != null) {
                                Combat combat = Combat.get(player);
                                if (combat != null) {
                                        combat.syncKit(msg.kitId);
                                }
                        }
                }
        }
}
