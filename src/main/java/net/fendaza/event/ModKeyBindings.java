/*
 * Declares two client-side key mappings and, at the end of every client tick, forwards the ability
 * key's current state to ClientAbilityHandler.useSelected. The handler passes true or false on
 * each tick, so the receiver sees the key state continuously rather than only when it is pressed.
 */
package net.fendaza.event;

import com.mojang.blaze3d.platform.InputConstants;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.settings.KeyConflictContext;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "fendaza", bus = Mod.EventBusSubscriber.Bus.FORGE, value = Dist.CLIENT)
public class ModKeyBindings {
        public static final String KEY_CATEGORY_HXH = "key.category.fendaza";
        /**
         * The number is the default key code handed to KeyMapping as a KEYSYM; both mappings share
         * one category, and IN_GAME limits their conflict checks to in-game use.
         */
        public static final KeyMapping USE_ABILITY_KEY = new KeyMapping("key.fendaza.use_ability", KeyConflictContext.IN_GAME, InputConstants.Type.KEYSYM, 90, KEY_CATEGORY_HXH);
        public static final KeyMapping CYCLE_ABILITY_KEY = new KeyMapping("key.fendaza.cycle_ability", KeyConflictContext.IN_GAME, InputConstants.Type.KEYSYM, 82, KEY_CATEGORY_HXH);
        @SubscribeEvent
        public static void onClientTick(TickEvent.ClientTickEvent event) {
                if (event.phase == TickEvent.Phase.END) {
                        // Skips the whole tick while f_91074_ is null, so no call reaches
                        // ClientAbilityHandler.
                        if (Minecraft.m_91087_().f_91074_ == null) return;
                        if (USE_ABILITY_KEY.m_90857_()) {
                                ClientAbilityHandler.useSelected(true);
                        } else {
                                ClientAbilityHandler.useSelected(false);
                        }
                }
        }
}
