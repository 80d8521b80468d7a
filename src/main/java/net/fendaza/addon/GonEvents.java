package net.fendaza.addon;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.CreativeModeTabs;
import net.minecraftforge.event.BuildCreativeModeTabContentsEvent;
import net.minecraftforge.event.entity.EntityAttributeCreationEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

public final class GonEvents {

    private GonEvents() {}

    /** Mod-bus one-time setup: entity attributes + spawn-egg tab. */
    @Mod.EventBusSubscriber(modid = "fendaza", bus = Mod.EventBusSubscriber.Bus.MOD)
    public static final class GonModBus {

        @SubscribeEvent
        public static void attributes(EntityAttributeCreationEvent e) {
            // Registers the attribute set for the Gon entity type; without it the entity has no
            // attribute map, so it cannot be created or spawned.
            e.put(HxHEntities.GON.get(), GonEntity.createAttributes().m_22265_());
        }

        @SubscribeEvent
        public static void creativeTab(BuildCreativeModeTabContentsEvent e) {
            // Only the spawn-eggs tab gets the egg; every other tab key is skipped, so the egg is
            // added at most once.
            if (e.getTabKey() == CreativeModeTabs.f_256731_) {
                e.m_246326_(HxHEntities.GON_SPAWN_EGG.get());
            }
        }
    }

    /** Forge-bus gameplay hooks (server side). */
    @Mod.EventBusSubscriber(modid = "fendaza", bus = Mod.EventBusSubscriber.Bus.FORGE)
    public static final class GonGame {

        /**
         * Scales the damage Gon takes by {@link GonEntity#incomingMult}. Running at
         * EventPriority.LOW lets the other handlers adjust the amount first, and this
         * one simply scales the result. Server-side only.
         */
        @SubscribeEvent(priority = EventPriority.LOW)
        public static void onHurt(LivingHurtEvent event) {
            LivingEntity victim = event.getEntity();
            // Client-side levels return early, so the scaling runs only where damage is actually
            // applied and never twice.
            if (victim.m_9236_().f_46443_) return;
            if (victim instanceof GonEntity g) {
                // The multiplier applies to whatever amount earlier handlers left, for example 10
                // damage with a 0.5 multiplier becomes 5. A multiplier of 0 cancels the damage in
                // effect without cancelling the event.
                event.setAmount(event.getAmount() * g.incomingMult(event.getSource()));
            }
        }
    }
}
