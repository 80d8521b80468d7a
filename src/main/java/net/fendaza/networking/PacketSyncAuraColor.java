/*
 * Server-to-client packet carrying one int, which the client stores in the local player's
 * persistent data under HxHCraft_PermanentAuraColor. The handler is reached through DistExecutor
 * on the main thread. When there is no LocalPlayer the value is dropped, so nothing is kept for
 * later.
 */
package net.fendaza.networking;

import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

public class PacketSyncAuraColor {
        private final int colorId;

        public PacketSyncAuraColor(int colorId) {
                this.colorId = colorId;
        }

        public PacketSyncAuraColor(FriendlyByteBuf buf) {
                // A 4-byte int, read in the same width that toBytes writes.
                this.colorId = buf.readInt();
        }

        public void toBytes(FriendlyByteBuf buf) {
                buf.writeInt(this.colorId);
        }

        public boolean handle(Supplier<NetworkEvent.Context> supplier) {
                NetworkEvent.Context context = supplier.get();
                context.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> ClientPacketHandler.handlePacket(this)));
                context.setPacketHandled(true);
                return true;
        }

        private static class ClientPacketHandler {
                @OnlyIn(Dist.CLIENT)
                public static void handlePacket(PacketSyncAuraColor msg) {
                        LocalPlayer player = Minecraft.m_91087_().f_91074_;
                        if (player != null) {
                                // Overwrites any earlier value; no range check is made on colorId.
                                player.getPersistentData().m_128405_("HxHCraft_PermanentAuraColor", msg.colorId);
                        }
                }
        }
}
