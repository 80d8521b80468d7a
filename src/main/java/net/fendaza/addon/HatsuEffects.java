package net.fendaza.addon;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegisterEvent;

/**
 * Hatsu-owned status effects, registered from this addon's own event: forced Zetsu,
 * Rubber and Gum, and the lightning stun.
 */
@Mod.EventBusSubscriber(modid = "fendaza", bus = Mod.EventBusSubscriber.Bus.MOD)
public final class HatsuEffects {
    private HatsuEffects() {}

    /** Forced Zetsu. */
    public static MobEffect FORCED_ZETSU;

    /** Elastic aura; slows movement. */
    public static MobEffect RUBBER_GUM;

    /** Lightning stun; stops movement. */
    public static MobEffect LIGHTNING_STUN;

    private static final class ForcedZetsuEffect extends MobEffect {
        ForcedZetsuEffect() {
            // Each effect's second argument is its display colour as an RGB value.
            super(MobEffectCategory.HARMFUL, 0x5B2A86);
        }
    }

    private static final class RubberGumEffect extends MobEffect {
        RubberGumEffect() {
            super(MobEffectCategory.HARMFUL, 0xFF6FB5);
            // 10% slower movement.
            m_19472_(Attributes.f_22279_, "7C1E5A3D-92B4-4F6A-8E01-3B5D7A9C2E44",
                    -0.10D, AttributeModifier.Operation.MULTIPLY_TOTAL);
        }
    }

    private static final class LightningStunEffect extends MobEffect {
        LightningStunEffect() {
            super(MobEffectCategory.HARMFUL, 0x8CC8FF);
            // Movement speed drops to zero.
            m_19472_(Attributes.f_22279_, "3F6B1A52-5C0E-4D7B-9A38-61D2E04B7C15",
                    -1.00D, AttributeModifier.Operation.MULTIPLY_TOTAL);
        }
    }

    @SubscribeEvent
    public static void register(RegisterEvent event) {
        // The statics stay null until this runs, which is why every helper below checks them for
        // null first.
        event.register(ForgeRegistries.Keys.MOB_EFFECTS, helper -> {
            FORCED_ZETSU = new ForcedZetsuEffect();
            helper.register(ResourceLocation.fromNamespaceAndPath("fendaza", "forced_zetsu"), FORCED_ZETSU);
            RUBBER_GUM = new RubberGumEffect();
            helper.register(ResourceLocation.fromNamespaceAndPath("fendaza", "rubber_and_gum"), RUBBER_GUM);
            LIGHTNING_STUN = new LightningStunEffect();
            helper.register(ResourceLocation.fromNamespaceAndPath("fendaza", "lightning_stun"), LIGHTNING_STUN);
        });
    }

    public static boolean has(LivingEntity e) {
        // False both before registration and for a null entity, so callers need no checks of their
        // own.
        return FORCED_ZETSU != null && e != null && e.m_21023_(FORCED_ZETSU);
    }

    /** Keeps a longer duration if one is already running, so refreshing
     *  cannot shorten it. */
    public static void apply(LivingEntity e, int ticks) { apply(e, ticks, true); }

    /** {@code showIcon} controls whether the effect's icon is shown. */
    public static void apply(LivingEntity e, int ticks, boolean showIcon) {
        if (FORCED_ZETSU == null || e == null) return;
        MobEffectInstance cur = e.m_21124_(FORCED_ZETSU);
        // A running instance at least as long as requested is left alone; a shorter one is
        // replaced.
        if (cur != null && cur.m_19557_() >= ticks) return;
        // Amplifier 0, not ambient, no particles; only the icon is configurable.
        e.m_7292_(new MobEffectInstance(FORCED_ZETSU, ticks, 0, false, false, showIcon));
    }

    public static void remove(LivingEntity e) {
        if (FORCED_ZETSU != null && e != null) e.m_21195_(FORCED_ZETSU);
    }

    public static boolean hasGum(LivingEntity e) {
        return RUBBER_GUM != null && e != null && e.m_21023_(RUBBER_GUM);
    }

    /**
     * Applies Rubber and Gum. An instance with the same amplifier and icon that still has
     * at least half the requested duration left is kept; an instance that differs in
     * amplifier or icon is removed and replaced.
     */
    public static void applyGum(LivingEntity e, int ticks, int amplifier, boolean showIcon) {
        if (RUBBER_GUM == null || e == null) return;
        MobEffectInstance cur = e.m_21124_(RUBBER_GUM);
        boolean same = cur != null && cur.m_19564_() == amplifier && cur.m_19575_() == showIcon;
        // Integer division: 15 ticks requested keeps an instance with 7 or more left. This avoids
        // restarting the effect on every refresh.
        if (same && cur.m_19557_() >= ticks / 2) return;
        // A different amplifier or icon state: drop the old instance so the new one replaces it.
        if (cur != null && !same) e.m_21195_(RUBBER_GUM);
        e.m_7292_(new MobEffectInstance(RUBBER_GUM, ticks, amplifier, false, false, showIcon));
    }

    public static boolean isStunned(LivingEntity e) {
        return LIGHTNING_STUN != null && e != null && e.m_21023_(LIGHTNING_STUN);
    }

    /** Keeps the longer stun, like {@link #apply}. Immune entities are not stunned. */
    public static void stun(LivingEntity e, int ticks) {
        if (LIGHTNING_STUN == null || e == null) return;
        // Immunity is checked before the duration, so an immune entity keeps no stun and gets
        // none.
        if (LightningAura.isImmune(e)) return;
        MobEffectInstance cur = e.m_21124_(LIGHTNING_STUN);
        if (cur != null && cur.m_19557_() >= ticks) return;
        e.m_7292_(new MobEffectInstance(LIGHTNING_STUN, ticks, 0, false, false, true));
    }

    public static void removeStun(LivingEntity e) {
        if (LIGHTNING_STUN != null && e != null) e.m_21195_(LIGHTNING_STUN);
    }

    public static void removeGum(LivingEntity e) {
        if (RUBBER_GUM != null && e != null) e.m_21195_(RUBBER_GUM);
    }
}
