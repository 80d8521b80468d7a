/*
 * Holds two subscriber classes: one on the mod bus registers Hisoka's attributes and spawn egg,
 * the other on the game bus rewrites damage on every hurt event. When he causes the damage the
 * amount is scaled by his outgoing factor and his direct hits go to his Gum state; when he is
 * hurt, by his incoming factor.
 */
package net.fendaza.addon;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.CreativeModeTabs;
import net.minecraftforge.event.BuildCreativeModeTabContentsEvent;
import net.minecraftforge.event.entity.EntityAttributeCreationEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Event hooks for Hisoka: his attributes and spawn egg on the mod bus, and the
 * damage scaling and Gum hit tracking on the Forge bus.
 */
public final class HisokaEvents {
    private HisokaEvents() {}

    // ------------------------------------------------------------------
    // Registrations (mod bus)
    // ------------------------------------------------------------------

    @Mod.EventBusSubscriber(modid = "fendaza", bus = Mod.EventBusSubscriber.Bus.MOD)
    public static final class HisokaModBus {
        @SubscribeEvent
        public static void attributes(EntityAttributeCreationEvent e) {
            e.put(HxHEntities.HISOKA.get(), HisokaEntity.createAttributes().m_22265_());
        }

        @SubscribeEvent
        public static void creativeTab(BuildCreativeModeTabContentsEvent e) {
            if (e.getTabKey() == CreativeModeTabs.f_256731_) {
                e.m_246326_(HxHEntities.HISOKA_SPAWN_EGG.get());
            }
        }
    }

    // ------------------------------------------------------------------
    // Damage: scales what he deals and what he takes, and tells Gum about
    // his direct melee hits.
    // ------------------------------------------------------------------

    @Mod.EventBusSubscriber(modid = "fendaza", bus = Mod.EventBusSubscriber.Bus.FORGE)
    public static final class HisokaGame {
        /**
         * LOW priority lets default-priority handlers change the amount first, so these
         * multipliers scale their result.
         */
        @SubscribeEvent(priority = EventPriority.LOW)
        public static void onHurt(LivingHurtEvent event) {
            LivingEntity victim = event.getEntity();
            // Client-side hurt events are ignored; scaling and Gum tracking happen on the server
            // only.
            if (victim.m_9236_().f_46443_) return;
            DamageSource src = event.getSource();
            float amount = event.getAmount();
            Entity cause = src.m_7639_();
            // The h != victim check keeps self-inflicted damage from counting as an outgoing hit.
            if (cause instanceof HisokaEntity h && h != victim) {
                // The direct entity equal to the cause means a hit with his own body, not through
                // a projectile or other intermediary.
                if (src.m_7640_() == cause) {
                    h.gum.onMeleeHit(victim);
                }
                amount *= h.outgoingMult(src);
            }
            // Both factors apply when one Hisoka hits another: 6 damage with outgoing 1.5 and
            // incoming 0.5 ends at 6 × 1.5 × 0.5 = 4.5.
            if (victim instanceof HisokaEntity h) {
                amount *= h.incomingMult(src);
            }
            event.setAmount(amount);
        }
    }
}
