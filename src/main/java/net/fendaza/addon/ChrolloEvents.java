/*
 * Wires Chrollo into both Forge event buses. On the mod bus it registers attribute sets for
 * ChrolloEntity and BystanderEntity and adds the Chrollo spawn egg to one creative tab. On the
 * game bus it redirects mobs away from a disguised Chrollo and rescales hurt amounts involving
 * him, with both game handlers returning early on the client.
 */
package net.fendaza.addon;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.item.CreativeModeTabs;
import net.minecraftforge.event.BuildCreativeModeTabContentsEvent;
import net.minecraftforge.event.entity.EntityAttributeCreationEvent;
import net.minecraftforge.event.entity.living.LivingChangeTargetEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** Chrollo registration and the global target/damage hooks. */
public final class ChrolloEvents {
    private ChrolloEvents() {}

    @Mod.EventBusSubscriber(modid = "fendaza", bus = Mod.EventBusSubscriber.Bus.MOD)
    public static final class ChrolloModBus {
        @SubscribeEvent
        public static void attributes(final EntityAttributeCreationEvent e) {
            // Each builder is finished here into the attribute set its entity type uses.
            e.put(HxHEntities.CHROLLO.get(), ChrolloEntity.createAttributes().m_22265_());
            e.put(HxHEntities.BYSTANDER.get(), BystanderEntity.createAttributes().m_22265_());
        }

        @SubscribeEvent
        public static void creativeTab(final BuildCreativeModeTabContentsEvent e) {
            if (e.getTabKey() == CreativeModeTabs.f_256731_) {
                e.m_246326_(HxHEntities.CHROLLO_SPAWN_EGG.get());
            }
        }
    }

    @Mod.EventBusSubscriber(modid = "fendaza", bus = Mod.EventBusSubscriber.Bus.FORGE)
    public static final class ChrolloGame {
        /** Mobs targeting a disguised Chrollo are redirected to an alternative target. */
        @SubscribeEvent
        public static void onChangeTarget(final LivingChangeTargetEvent event) {
            if (event.getEntity().m_9236_().f_46443_) return;
            // Acts only when the new target is a disguised Chrollo and the retargeting entity is a
            // Mob; players and other living entities keep their choice.
            if (event.getNewTarget() instanceof ChrolloEntity c && c.isDisguised()
                    && event.getEntity() instanceof Mob m) {
                LivingEntity alt = c.altTargetFor(m);
                // If altTargetFor finds nothing, the original target stands.
                if (alt != null) event.setNewTarget(alt);
            }
        }

        /** Scales damage dealt by and dealt to Chrollo. */
        @SubscribeEvent(priority = EventPriority.LOW)
        public static void onHurt(final LivingHurtEvent event) {
            // LOW priority means handlers at higher priorities see the unscaled amount, and this
            // handler sees their changes.
            LivingEntity victim = event.getEntity();
            if (victim.m_9236_().f_46443_) return;
            DamageSource src = event.getSource();
            float amount = event.getAmount();
            Entity cause = src.m_7639_();
            // The h != victim check means Chrollo hurting himself gets only incomingMult.
            if (cause instanceof ChrolloEntity h && h != victim) {
                amount *= h.outgoingMult(src);
            }
            if (victim instanceof ChrolloEntity h) {
                amount *= h.incomingMult(src);
            }
            // Both multipliers apply when one Chrollo hurts another: with outgoing 2.0 and
            // incoming 0.5, 10 damage becomes 10 * 2.0 * 0.5 = 10.
            event.setAmount(amount);
        }
    }
}
