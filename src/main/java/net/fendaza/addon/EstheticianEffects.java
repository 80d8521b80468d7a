/*
 * Registers two beneficial mob effects with the mob-effect registry on the mod bus, and gives
 * helpers to test, apply and strip them. The static fields stay null until the registry event has
 * run, so each helper checks its field and the entity before acting and otherwise quietly does
 * nothing.
 */
package net.fendaza.addon;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegisterEvent;

/**
 * The two Esthetician buffs.
 */
@Mod.EventBusSubscriber(modid = "fendaza", bus = Mod.EventBusSubscriber.Bus.MOD)
public final class EstheticianEffects {
    private EstheticianEffects() {}

    /**
     * Assigned only inside the registry callback, so any read before registration sees null.
     */
    public static MobEffect SPA_AFTERGLOW;
    public static MobEffect PIANO_MASSAGE;

    @SubscribeEvent
    public static void register(RegisterEvent event) {
        // Both effects are created and registered in one callback, under fendaza:spa_afterglow and
        // fendaza:piano_massage.
        event.register(ForgeRegistries.Keys.MOB_EFFECTS, helper -> {
            SPA_AFTERGLOW = new Buff(0xF470A0);
            helper.register(ResourceLocation.fromNamespaceAndPath("fendaza", "spa_afterglow"),
                    SPA_AFTERGLOW);
            PIANO_MASSAGE = new Buff(0xFAFAFA);
            helper.register(ResourceLocation.fromNamespaceAndPath("fendaza", "piano_massage"),
                    PIANO_MASSAGE);
        });
    }

    /** A plain beneficial effect in the given colour. */
    private static final class Buff extends MobEffect {
        /**
         * The colour is a packed RGB int passed straight to MobEffect.
         */
        Buff(int colour) {
            super(MobEffectCategory.BENEFICIAL, colour);
        }
    }

    public static boolean hasSpa(LivingEntity e) {
        // Short-circuits to false when the effect is not registered or the entity is null, before
        // the entity is ever queried.
        return SPA_AFTERGLOW != null && e != null && e.m_21023_(SPA_AFTERGLOW);
    }

    public static boolean hasPiano(LivingEntity e) {
        return PIANO_MASSAGE != null && e != null && e.m_21023_(PIANO_MASSAGE);
    }

    /** Not ambient and without particles, but its icon is shown. */
    public static void applySpa(LivingEntity e, int ticks) {
        if (SPA_AFTERGLOW != null && e != null) {
            // Amplifier 0 is the first level, lasting the given number of ticks.
            e.m_7292_(new MobEffectInstance(SPA_AFTERGLOW, ticks, 0, false, false, true));
        }
    }

    public static void applyPiano(LivingEntity e, int ticks) {
        if (PIANO_MASSAGE != null && e != null) {
            // Same flags as applySpa: not ambient, no particles, icon shown.
            e.m_7292_(new MobEffectInstance(PIANO_MASSAGE, ticks, 0, false, false, true));
        }
    }

    public static void removeAll(LivingEntity e) {
        if (e == null) {
            return;
        }
        // Each removal is guarded on its own, so one unregistered effect does not stop the other
        // from being removed.
        if (SPA_AFTERGLOW != null) {
            e.m_21195_(SPA_AFTERGLOW);
        }
        if (PIANO_MASSAGE != null) {
            e.m_21195_(PIANO_MASSAGE);
        }
    }
}
