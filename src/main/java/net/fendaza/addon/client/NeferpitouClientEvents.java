/*
 * Registers two entity renderers and the ability key on the mod bus, then at the end of each
 * client tick turns the key's held state into one UseEverything.Press sent to the server. A held
 * counter and a fired latch persist across ticks: releasing the key or having no player resets
 * both, and after a send nothing more is sent until release. While a hold is charging, Magical
 * Esthetician and Jajanken users get a progress message every other tick.
 */
package net.fendaza.addon.client;

import com.mojang.blaze3d.platform.InputConstants;

import net.fendaza.abilities.Combat;
import net.fendaza.addon.BlackVoice;
import net.fendaza.addon.Blinky;
import net.fendaza.addon.BungeeGum;
import net.fendaza.addon.ChainManager;
import net.fendaza.addon.CrazySlots;
import net.fendaza.addon.GonVow;
import net.fendaza.addon.Guanyin;
import net.fendaza.addon.Hakoware;
import net.fendaza.addon.HxHEntities;
import net.fendaza.addon.Jajanken;
import net.fendaza.addon.LightningAura;
import net.fendaza.addon.MagicalEsthetician;
import net.fendaza.addon.NenStitches;
import net.fendaza.addon.PainPacker;
import net.fendaza.addon.SkillHunter;
import net.fendaza.addon.Terpsichora;
import net.fendaza.addon.UseEverything;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.EntityRenderersEvent;
import net.minecraftforge.client.event.RegisterKeyMappingsEvent;
import net.minecraftforge.client.settings.KeyConflictContext;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Client setup: entity renderer registration, the H ability key, and the
 * per-tick handling that sends a {@link UseEverything.Press} once the key has
 * been pressed (single-press abilities) or held long enough (all others).
 */
public final class NeferpitouClientEvents {
    private NeferpitouClientEvents() {}

    @Mod.EventBusSubscriber(modid = "fendaza", bus = Mod.EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
    public static final class ModBus {
        @SubscribeEvent
        public static void renderers(EntityRenderersEvent.RegisterRenderers e) {
            e.registerEntityRenderer(HxHEntities.NEFERPITOU.get(), NeferpitouRenderer::new);
            e.registerEntityRenderer(HxHEntities.TERPSICHORA.get(), TerpsichoraRenderer::new);
        }

        @SubscribeEvent
        public static void keys(RegisterKeyMappingsEvent e) {
            e.register(USE_EVERYTHING);
        }
    }

    /** Ability key, H by default, active in game only. */
    public static final KeyMapping USE_EVERYTHING = new KeyMapping(
            "key.fendaza.nen_hatsu",
            KeyConflictContext.IN_GAME,
            InputConstants.Type.KEYSYM,
            72, // GLFW key code for H
            "key.category.fendaza");

    /** Ticks the key must be held for abilities that are not single-press. */
    public static final int HOLD_TICKS = 40;

    @Mod.EventBusSubscriber(modid = "fendaza", bus = Mod.EventBusSubscriber.Bus.FORGE, value = Dist.CLIENT)
    public static final class Game {
        /**
         * Consecutive end-phase ticks the key has been down; reset to 0 on release or when there
         * is no player.
         */
        private static int held;
        /**
         * Set once a Press is sent, so a single continuous hold sends it at most once.
         */
        private static boolean fired;

        @SubscribeEvent
        public static void tick(TickEvent.ClientTickEvent e) {
            // The event fires for both phases, so this filter makes the body run once per tick.
            if (e.phase != TickEvent.Phase.END) return;
            // drain queued clicks; only the held state is used here
            while (USE_EVERYTHING.m_90859_()) {}
            Minecraft mc = Minecraft.m_91087_();
            if (mc.f_91074_ == null || !USE_EVERYTHING.m_90857_()) { held = 0; fired = false; return; }
            if (fired) return;
            // Incremented before the threshold test, so on the first held tick held is 1, which
            // already satisfies single-press abilities.
            held++;
            // When Combat is null, plainPress is false, so the full hold is needed and neither
            // progress message is shown.
            Combat c = Combat.get(mc.f_91074_);
            // abilities that fire on a single press
            boolean plainPress = c != null && (LightningAura.canUse(c) || Hakoware.canUse(c)
                    || PainPacker.canUse(c) || Blinky.canUse(c) || CrazySlots.canUse(c) || NenStitches.canUse(c)
                    || ChainManager.canUseChains(c) || Guanyin.canUse(c) || Terpsichora.canUse(c) || BungeeGum.canUse(c)
                    || BlackVoice.canUse(c) || SkillHunter.isHunter(mc.f_91074_, c));
            // Example: a player with only hold abilities sends on the 40th consecutive held tick,
            // about two seconds at 20 ticks per second.
            int need = plainPress ? 1 : HOLD_TICKS;
            if (held >= need) {
                fired = true;
                UseEverything.CHANNEL.sendToServer(new UseEverything.Press());
                return;
            }
            // charge progress for Magical Esthetician and Jajanken
            if (c != null && MagicalEsthetician.canUse(c) && held % 2 == 0) {
                String what = MagicalEsthetician.isForm(mc.f_91074_)
                        ? "Returning to normal" : "Body Transformation";
                int pct = held * 100 / HOLD_TICKS;
                mc.f_91074_.m_5661_(Component.m_237113_(
                        "§d" + what + "... " + pct + "% §7(keep holding H)"), true);
            }
            // This check is independent of the one above, so a player who qualifies for both gets
            // both messages in the same tick, this one sent second.
            if (c != null && Jajanken.canUse(c) && held % 2 == 0) {
                String what = GonVow.isActive(mc.f_91074_)
                        ? "Letting the vow go" : "Gathering the vow";
                int pct = held * 100 / HOLD_TICKS;
                mc.f_91074_.m_5661_(Component.m_237113_(
                        "§6" + what + "... " + pct + "% §7(keep holding H)"), true);
            }
        }
    }
}
