/*
 * Two nested subscribers. On the mod bus they register attributes for the NEFERPITOU and
 * TERPSICHORA types and add the spawn egg to one creative tab; on the Forge bus a hurt handler
 * multiplies damage taken by a NeferpitouEntity by its incomingMult for that source.
 */
package net.fendaza.addon;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.CreativeModeTabs;
import net.minecraftforge.event.BuildCreativeModeTabContentsEvent;
import net.minecraftforge.event.entity.EntityAttributeCreationEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Registration and damage hooks for Neferpitou. Balance is tuned in {@link NeferpitouTuning}.
 */
public final class NeferpitouEvents {

    private NeferpitouEvents() {
    }

    @Mod.EventBusSubscriber(modid = "fendaza", bus = Mod.EventBusSubscriber.Bus.MOD)
    public static final class PitouModBus {
        @SubscribeEvent
        public static void attributes(EntityAttributeCreationEvent e) {
            // Forge requires attribute sets for living entity types; each type uses its own
            // createAttributes builder.
            e.put(HxHEntities.NEFERPITOU.get(), NeferpitouEntity.createAttributes().m_22265_());
            e.put(HxHEntities.TERPSICHORA.get(), TerpsichoraEntity.createAttributes().m_22265_());
        }

        @SubscribeEvent
        public static void creativeTab(BuildCreativeModeTabContentsEvent e) {
            if (e.getTabKey() == CreativeModeTabs.f_256731_) {
                e.m_246326_(HxHEntities.NEFERPITOU_SPAWN_EGG.get());
            }
        }
    }

    @Mod.EventBusSubscriber(modid = "fendaza", bus = Mod.EventBusSubscriber.Bus.FORGE)
    public static final class PitouGame {
        /** Scales the damage Neferpitou takes by its incoming multiplier. */
        @SubscribeEvent(priority = EventPriority.LOW)
        public static void onHurt(LivingHurtEvent event) {
            LivingEntity victim = event.getEntity();
            // Client-side hurt events are skipped; scaling happens on the server.
            if (victim.m_9236_().f_46443_) {
                return;
            }
            DamageSource src = event.getSource();

            if (victim instanceof NeferpitouEntity npc) {
                // Example: 100 damage with an incomingMult of 0.5 becomes 50.
                event.setAmount(event.getAmount() * npc.incomingMult(src));
            }
        }
    }
}
