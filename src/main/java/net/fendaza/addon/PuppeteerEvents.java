package net.fendaza.addon;

import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.entity.living.LivingChangeTargetEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.server.ServerLifecycleHooks;

/**
 * Puppeteer events: ticking, right-click capture, ownership rules (no
 * targeting or friendly fire between a master and his puppets), effect
 * replay for new trackers, and state cleanup.
 */
@Mod.EventBusSubscriber(modid = "fendaza", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class PuppeteerEvents {

    private PuppeteerEvents() {
    }

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent e) {
        // Runs once per tick at END only; running in both phases would double the cooldown count
        // and MISSING growth.
        if (e.phase == TickEvent.Phase.END) {
            Puppeteer.serverTick(ServerLifecycleHooks.getCurrentServer());
        }
    }

    @SubscribeEvent
    public static void onInteract(PlayerInteractEvent.EntityInteract e) {
        // Client side and off-hand events are skipped so one click is handled once.
        if (e.getLevel().m_5776_() || e.getHand() != InteractionHand.MAIN_HAND) {
            return;
        }
        if (!(e.getEntity() instanceof ServerPlayer sp)) {
            return;
        }
        if (Puppeteer.handleRightClick(sp, e.getTarget())) {
            e.setCanceled(true);
            // SUCCESS with cancel stops the vanilla interaction and still swings the arm.
            e.setCancellationResult(InteractionResult.SUCCESS);
        }
    }

    @SubscribeEvent
    public static void onDeath(LivingDeathEvent e) {
        // Releases a dying puppet; the player check below frees a dying master's own puppets.
        Puppeteer.onDeath(e.getEntity());
        // If the master dies, every puppet is released.
        if (e.getEntity() instanceof ServerPlayer sp) {
            Puppeteer.onOwnerGone(sp);
        }
    }

    /** Puppets never target their master or the master's other puppets. */
    @SubscribeEvent
    public static void onChangeTarget(LivingChangeTargetEvent e) {
        UUID owner = Puppeteer.controllerOf(e.getEntity());
        if (owner == null || e.getNewTarget() == null) {
            return;
        }
        Entity t = e.getNewTarget();
        // Cancels targeting of the master or any puppet of the same master, even when the puppet
        // AI tries.
        if (owner.equals(t.m_20148_()) || owner.equals(Puppeteer.controllerOf(t))) {
            e.setCanceled(true);
        }
    }

    /** No friendly fire between a master and his strings. */
    @SubscribeEvent
    public static void onAttack(LivingAttackEvent e) {
        Entity victim = e.getEntity();
        // Uses the causing entity, so arrows shot by the master or a puppet are covered too.
        Entity attacker = e.getSource().m_7639_();
        if (attacker == null) {
            return;
        }
        UUID vOwner = Puppeteer.controllerOf(victim);
        UUID aOwner = Puppeteer.controllerOf(attacker);
        // Covers master hitting puppet and puppet hitting puppet of the same owner.
        if (vOwner != null && (vOwner.equals(attacker.m_20148_()) || vOwner.equals(aOwner))) {
            e.setCanceled(true); // the master or a fellow puppet hitting a puppet
        } else if (aOwner != null && aOwner.equals(victim.m_20148_())) {
            e.setCanceled(true); // the strings never cut their master
        }
    }

    /** Bring new trackers up to date on puppet state. */
    @SubscribeEvent
    public static void onStartTracking(PlayerEvent.StartTracking e) {
        if (e.getEntity() instanceof ServerPlayer viewer) {
            Puppeteer.sendTo(viewer, e.getTarget());
        }
    }

    /** A master who logs out releases all puppets. */
    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent e) {
        if (e.getEntity() instanceof ServerPlayer sp) {
            Puppeteer.onOwnerGone(sp);
        }
    }

    /** Forget everything when the server stops. */
    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent e) {
        // Called after stop, so all state is dropped without sending packets.
        Puppeteer.reset();
    }
}
