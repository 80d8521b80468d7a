/*
 * Routes Forge events into the smoke abilities. ModBus registers attributes for the two smoke
 * entity types on the mod bus. Game, on the game bus, advances SmokeManipulation once per server
 * tick and clears a caster's manipulation on death or logout. It also strips drops from
 * SmokeMinion entities and cancels attacks whose causing entity is the minion's owner. Finally, it
 * passes level loads and server stopping to SmokeJail and resets SmokeManipulation once the server
 * has stopped.
 */
package net.fendaza.addon;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.EntityAttributeCreationEvent;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingDropsEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.level.LevelEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.server.ServerLifecycleHooks;

/** Smoke's game bus (ticking, death and logout cleanup, minion drops and owner
 * hits, smoke jail lifecycle) and mod bus (minion attribute registration). */
public final class SmokeEvents {
    private SmokeEvents() {
    }

    @Mod.EventBusSubscriber(modid = "fendaza", bus = Mod.EventBusSubscriber.Bus.MOD)
    public static final class ModBus {
        /** Registers the minion/clone attributes; guarded so a duplicate
         * registration can't crash startup. */
        @SubscribeEvent
        public static void attributes(EntityAttributeCreationEvent e) {
            // Both types get the attribute set from SmokeMinion.createAttributes, which fits
            // because SmokeCloneEntity extends SmokeMinion.
            putOnce(e, HxHEntities.SMOKE_MONSTER.get());
            putOnce(e, HxHEntities.SMOKE_CLONE.get());
        }

        private static void putOnce(EntityAttributeCreationEvent e,
                                    EntityType<? extends LivingEntity> type) {
            try {
                // Only IllegalStateException is swallowed; any other failure from put still
                // propagates.
                e.put(type, SmokeMinion.createAttributes().m_22265_());
            } catch (IllegalStateException ignored) {
                // attributes already registered for this type
            }
        }
    }

    @Mod.EventBusSubscriber(modid = "fendaza", bus = Mod.EventBusSubscriber.Bus.FORGE)
    public static final class Game {
        @SubscribeEvent
        public static void onServerTick(TickEvent.ServerTickEvent e) {
            // Only the END phase passes, so the smoke state advances once per server tick, after
            // the levels have ticked.
            if (e.phase != TickEvent.Phase.END) {
                return;
            }
            // The server is fetched through ServerLifecycleHooks on every tick rather than being
            // held in a field.
            SmokeManipulation.serverTick(ServerLifecycleHooks.getCurrentServer());
        }

        /* --- the manipulation ends with its caster --- */

        @SubscribeEvent
        public static void onDeath(LivingDeathEvent e) {
            if (e.getEntity() instanceof ServerPlayer sp) {
                SmokeManipulation.clear(sp);
            }
        }

        @SubscribeEvent
        public static void onLogout(PlayerEvent.PlayerLoggedOutEvent e) {
            if (e.getEntity() instanceof ServerPlayer sp) {
                SmokeManipulation.clear(sp);
            }
        }

        /* --- minions drop nothing and can't be hurt by their owner --- */

        @SubscribeEvent
        public static void onDrops(LivingDropsEvent e) {
            // The instanceof check also covers SmokeCloneEntity, so a clone's copied equipment
            // never drops.
            if (e.getEntity() instanceof SmokeMinion) {
                e.setCanceled(true);
            }
        }

        @SubscribeEvent
        public static void onAttack(LivingAttackEvent e) {
            // m_7639_ is the source's causing entity, so damage with no causing entity, such as
            // environmental damage, still lands; the UUID is compared against the minion's owner
            // id.
            if (e.getEntity() instanceof SmokeMinion m
                    && e.getSource().m_7639_() != null
                    && e.getSource().m_7639_().m_20148_().equals(m.ownerId())) {
                e.setCanceled(true);
            }
        }

        /* --- smoke jail lifecycle --- */

        @SubscribeEvent
        public static void onLevelLoad(LevelEvent.Load e) {
            if (e.getLevel() instanceof ServerLevel sl) {
                // Client levels are skipped, so SmokeJail only ever sees ServerLevel instances.
                SmokeJail.onLevelLoad(sl);
            }
        }

        @SubscribeEvent
        public static void onServerStopping(ServerStoppingEvent e) {
            SmokeJail.onServerStopping(e.getServer());
        }

        @SubscribeEvent
        public static void onServerStopped(ServerStoppedEvent e) {
            // The reset runs after the server has fully stopped, so the static manipulation state
            // starts empty if another server starts in the same process.
            SmokeManipulation.reset();
        }
    }
}
