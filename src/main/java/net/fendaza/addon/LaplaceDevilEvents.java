package net.fendaza.addon;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.EntityAttributeCreationEvent;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.entity.living.LivingChangeTargetEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingDropsEvent;
import net.minecraftforge.event.entity.living.LivingExperienceDropEvent;
import net.minecraftforge.event.entity.player.AttackEntityEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Laplace's Devil: event wiring for the ability and its double.
 */
public final class LaplaceDevilEvents {

    private LaplaceDevilEvents() {}

    /** Entity-attribute registration rides the MOD bus. */
    @Mod.EventBusSubscriber(modid = "fendaza", bus = Mod.EventBusSubscriber.Bus.MOD)
    public static final class ModBus {
        @SubscribeEvent
        public static void attributes(EntityAttributeCreationEvent e) {
            e.put(HxHEntities.LAPLACE_DOUBLE.get(), LaplaceDoubleEntity.createAttributes().m_22265_());
        }
    }

    @Mod.EventBusSubscriber(modid = "fendaza", bus = Mod.EventBusSubscriber.Bus.FORGE)
    public static final class Game {

        /** Runs the Laplace tick for server players at the start of each player tick. */
        @SubscribeEvent
        public static void onLaplaceTick(TickEvent.PlayerTickEvent e) {
            // Only the START phase runs, so the Laplace tick happens once per player tick and
            // before the player's own update.
            if (e.phase != TickEvent.Phase.START) return;
            // Client-side players are skipped because only a ServerPlayer passes this check.
            if (e.player instanceof ServerPlayer sp) LaplaceDevil.tick(sp);
        }

        /** A mob blinded to its new target is not allowed to switch to it. */
        @SubscribeEvent
        public static void onChangeTarget(LivingChangeTargetEvent e) {
            // A null new target means the mob is dropping its target, which is always allowed;
            // client-side levels are skipped.
            if (e.getNewTarget() == null || e.getEntity().m_9236_().f_46443_) return;
            if (LaplaceDevil.isBlindedTo(e.getEntity(), e.getNewTarget())) e.setCanceled(true);
        }

        /** A player with Laplace open cannot attack entities. */
        @SubscribeEvent
        public static void onAttackEntity(AttackEntityEvent e) {
            // Only the server decides; the client copy of the event is left alone.
            if (e.getEntity().m_9236_().f_46443_) return;
            if (LaplaceDevil.isOpen(e.getEntity())) {
                e.setCanceled(true);
            }
        }

        /**
         * Cancels attacks whose attacker has Laplace open or is blinded to the
         * victim. Covers melee, projectiles and any other source with an attacker.
         */
        @SubscribeEvent
        public static void onAttack(LivingAttackEvent e) {
            LivingEntity victim = e.getEntity();
            if (victim.m_9236_().f_46443_) return;
            // The source's causing entity is used, so a projectile's shooter counts as the
            // attacker.
            Entity attacker = e.getSource().m_7639_();
            // Sourceless damage and self-damage are never cancelled here.
            if (attacker == null || attacker == victim) return;
            // Having Laplace open cancels every attack, whoever the victim is; the blindness check
            // runs only otherwise.
            if (LaplaceDevil.isOpen(attacker)) {
                e.setCanceled(true);
            } else if (LaplaceDevil.isBlindedTo(attacker, victim)) {
                e.setCanceled(true);
            }
        }

        /** A dying player's Laplace state is cleared. */
        @SubscribeEvent
        public static void onDeath(LivingDeathEvent e) {
            // Non-player deaths, including the double's, leave the Laplace state untouched.
            if (e.getEntity() instanceof ServerPlayer sp) LaplaceDevil.clear(sp);
        }

        /** The double drops no loot and no experience. */
        @SubscribeEvent
        public static void onDrops(LivingDropsEvent e) {
            if (e.getEntity() instanceof LaplaceDoubleEntity) e.setCanceled(true);
        }

        @SubscribeEvent
        public static void onXp(LivingExperienceDropEvent e) {
            // Experience uses a separate event from loot, so both must be cancelled to give the
            // double no drops.
            if (e.getEntity() instanceof LaplaceDoubleEntity) e.setCanceled(true);
        }

        /** A player who starts tracking an entity receives its Laplace state. */
        @SubscribeEvent
        public static void onStartTracking(PlayerEvent.StartTracking e) {
            if (e.getEntity() instanceof ServerPlayer viewer) {
                // The target may be any entity, so the viewer is sent its Laplace state as soon as
                // it comes into view.
                LaplaceDevil.sendTo(viewer, e.getTarget());
            }
        }

        @SubscribeEvent
        public static void onLogin(PlayerEvent.PlayerLoggedInEvent e) {
            if (e.getEntity() instanceof ServerPlayer sp) {
                // Login repairs the saved state instead of clearing it.
                LaplaceDevil.repairOnLogin(sp);
            }
        }

        /** Leaving the server or changing dimension clears the Laplace state. */
        @SubscribeEvent
        public static void onLogout(PlayerEvent.PlayerLoggedOutEvent e) {
            // Logout and dimension change both clear the state, so no double or open state is
            // carried across.
            LaplaceDevil.clear(e.getEntity());
        }

        @SubscribeEvent
        public static void onDimension(PlayerEvent.PlayerChangedDimensionEvent e) {
            LaplaceDevil.clear(e.getEntity());
        }

        @SubscribeEvent
        public static void onServerStopped(ServerStoppedEvent e) {
            // Static Laplace state would otherwise survive into the next server start within the
            // same process.
            LaplaceDevil.reset();
        }
    }
}
