/*
 * Server-to-client packet that mirrors four pieces of Nen state onto the local player: the
 * unlocked flag, the Nen type number and two active toggles. The client writes the type and the
 * toggles into its Combat. It writes the unlocked flag into persistent data under
 * HxHCraft_NenUnlocked, the same key the server-side quest code uses.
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

public class PacketSyncNenStatus {
        /**
         * The wire order is boolean, int, boolean, boolean; the reading constructor and toBytes
         * must keep that order.
         */
        private final boolean isNenUnlocked;
        private final int nenType;
        private final boolean isTenActive;
        private final boolean isRenActive;

        public PacketSyncNenStatus(boolean isNenUnlocked, int nenType, boolean isTenActive, boolean isRenActive) {
                this.isNenUnlocked = isNenUnlocked;
                this.nenType = nenType;
                this.isTenActive = isTenActive;
                this.isRenActive = isRenActive;
        }

        public PacketSyncNenStatus(FriendlyByteBuf buf) {
                this.isNenUnlocked = buf.readBoolean();
                // nenType is passed through as a raw int and is not checked against any range.
                this.nenType = buf.readInt();
                this.isTenActive = buf.readBoolean();
                this.isRenActive = buf.readBoolean();
        }

        public void toBytes(FriendlyByteBuf buf) {
                buf.writeBoolean(this.isNenUnlocked);
                buf.writeInt(this.nenType);
                buf.writeBoolean(this.isTenActive);
                buf.writeBoolean(this.isRenActive);
        }

        public boolean handle(Supplier<NetworkEvent.Context> supplier) {
                NetworkEvent.Context context = supplier.get();
                context.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> ClientPacketHandler.handlePacket(this)));
                context.setPacketHandled(true);
                return true;
        }

        private static class ClientPacketHandler {
                @OnlyIn(Dist.CLIENT)
                public static void handlePacket(PacketSyncNenStatus msg) {
                        LocalPlayer player = Minecraft.m_91087_().f_91074_;
                        if (player != null) {
                                Combat combat = Combat.get(player);
                                // Without a Combat nothing is applied, including the persistent
                                // unlocked flag, even though that flag does not use Combat.
                                if (combat != null) {
                                        combat.setNenType(msg.nenType);
                                        player.getPersistentData().m_128379_("HxHCraft_NenUnlocked", msg.isNenUnlocked);
                                        combat.setTenActive(msg.isTenActive);
                                        // isRenActive feeds setAuraActive; no separate Ren setter
                                        // is called.
                                        combat.setAuraActive(msg.isRenActive);
                                }
                        }
                }
        }
}
