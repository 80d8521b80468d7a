/*
 * Counts the wood blocks a player breaks while a quest flag is set in the player's persistent
 * data, up to 30, and sends progress chat messages along the way. The count, the quest-accepted
 * flag and the unlocked flag live under fixed keys that PacketNenMasterAction also reads and
 * writes: it sets the quest flag and later checks the count.
 */
package net.fendaza.event;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.event.level.BlockEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "fendaza")
public class NenQuestEventHandler {
        @SubscribeEvent
        public static void onBlockBreak(BlockEvent.BreakEvent event) {
                Player player = event.getPlayer();
                // Returns on a null player or when the player's m_9236_() reports m_5776_().
                if (player == null || player.m_9236_().m_5776_()) return;
                boolean questAccepted = player.getPersistentData().m_128471_("HxHCraft_NenQuestAccepted");
                boolean alreadyUnlocked = player.getPersistentData().m_128471_("HxHCraft_NenUnlocked");
                // Counting happens only between quest acceptance and unlock; once
                // HxHCraft_NenUnlocked is set, the counter stops growing.
                if (questAccepted && !alreadyUnlocked) {
                        BlockState state = event.getState();
                        ItemStack mainHandItem = player.m_21205_();
                        if (isWoodBlock(state) && mainHandItem.m_41619_()) {
                                int currentCount = player.getPersistentData().m_128451_("HxHCraft_BrokenWoodCount");
                                // Caps at 30, and at 30 nothing more is written. Example: 24
                                // becomes 25 and prints "25/30"; 29 becomes 30 and prints the
                                // completion line instead, because the == 30 test comes before the
                                // multiple-of-five test.
                                if (currentCount < 30) {
                                        currentCount++;
                                        player.getPersistentData().m_128405_("HxHCraft_BrokenWoodCount", currentCount);
                                        if (currentCount == 30) {
                                                player.m_213846_(Component.m_237113_("§a[Quest] You have broken 30 wood blocks with bare hands! Return to Kite."));
                                        } else if (currentCount % 5 == 0) {
                                                player.m_213846_(Component.m_237113_("§e[Quest Progress] Wood broken: " + currentCount + "/30"));
                                        }
                                }
                        }
                }
        }

        private static boolean isWoodBlock(BlockState state) {
                // Plain substring test on the block's m_7705_() string, so any name containing
                // "log" or "wood" anywhere counts.
                String blockName = state.m_60734_().m_7705_();
                return blockName.contains("log") || blockName.contains("wood");
        }
}
