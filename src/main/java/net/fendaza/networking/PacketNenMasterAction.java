/*
 * Client-to-server request with no payload that drives the bare-hands training quest on the
 * server. Each request moves the sender one step: the first sets the quest-accepted flag, and a
 * later one, once NenQuestEventHandler has counted 30 wood blocks, awakens the aura. A player
 * already unlocked only gets a reminder. All state lives in the sender's Combat and persistent
 * data.
 */
package net.fendaza.networking;

import java.util.function.Supplier;

import net.fendaza.abilities.Combat;
import net.fendaza.addon.NenProfile;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

public class PacketNenMasterAction {
        public PacketNenMasterAction() {}
        /**
         * Nothing is read, matching the empty toBytes.
         */
        public PacketNenMasterAction(FriendlyByteBuf buffer) {}

        public void toBytes(FriendlyByteBuf buffer) {}

        public boolean handle(Supplier<NetworkEvent.Context> supplier) {
                NetworkEvent.Context context = supplier.get();
                // Work is queued to the server main thread because the channel consumes this
                // packet on the network thread.
                context.enqueueWork(() -> {
                        ServerPlayer player = context.getSender();
                        if (player != null) {
                                Combat combat = Combat.get(player);
                                if (combat != null) {

                                        // A player counts as unlocked by either the Combat flag or
                                        // a kit number above 1, so such players never re-enter the
                                        // quest branches.
                                        boolean hasUnlocked = combat.hasNenUnlocked() || combat.getCurrentKit() > 1;
                                        boolean questAccepted = player.getPersistentData().m_128471_("HxHCraft_NenQuestAccepted");
                                        int brokenWoodCount = player.getPersistentData().m_128451_("HxHCraft_BrokenWoodCount");

                                        if (hasUnlocked) {
                                                player.m_213846_(Component.m_237113_("§e[Kite] §fYour aura is already awakened. Go find a Water Divination glass!"));
                                        } else if (questAccepted) {
                                                // NenQuestEventHandler stops at exactly 30, so this
                                                // test passes once the training is finished.
                                                if (brokenWoodCount >= 30) {
                                                        // setKit(1) comes before updatePlayerMaxHealth so
                                                        // the health update runs with the new kit; setting
                                                        // HxHCraft_NenUnlocked next also halts the wood
                                                        // counter in NenQuestEventHandler.
                                                        combat.setKit(1);
                                                        combat.updatePlayerMaxHealth();
                                                        player.getPersistentData().m_128379_("HxHCraft_NenUnlocked", true);
                                                        NenProfile.rollAwakening(player);
                                                        player.m_213846_(Component.m_237113_("§a[Kite] §fIncredible resilience! Your aura is now awakened! Seek out a Water Divination glass."));
                                                } else {
                                                        player.m_213846_(Component.m_237113_("§c[Kite] §fYou haven't finished training yet. Break §b30 wood blocks§f with bare hands! Progress: " + brokenWoodCount + "/30"));
                                                }
                                        } else {
                                                // On the first visit only this flag is set, and the
                                                // flag is what enables counting in
                                                // NenQuestEventHandler.
                                                player.getPersistentData().m_128379_("HxHCraft_NenQuestAccepted", true);
                                                player.m_213846_(Component.m_237113_("§e[Kite] §fTo learn Nen, break §b30 wood blocks with your bare hands§f to prove your grit!"));
                                        }
                                }
                        }
                });
                // Marked handled right away; the queued work runs later.
                context.setPacketHandled(true);
                return true;
        }
}
