/*
 * Forwards Forge game-bus events to IllumiNeedles: server tick, main-hand entity clicks, deaths,
 * logouts, tracking starts, server stop and name formatting. Two handlers use
 * IllumiNeedles.controllerOf so that a controller and the entities it controls stay off one
 * another's targets and damage.
 */
package net.fendaza.addon;

import java.util.UUID;

import net.minecraft.network.chat.Component;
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

@Mod.EventBusSubscriber(modid = "fendaza", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class NeedleEvents {

    private NeedleEvents() {}

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent e) {
        // Only the END phase passes, so serverTick runs once per server tick instead of twice.
        if (e.phase == TickEvent.Phase.END) IllumiNeedles.serverTick(ServerLifecycleHooks.getCurrentServer());
    }

    @SubscribeEvent
    public static void onInteract(PlayerInteractEvent.EntityInteract e) {
        if (e.getLevel().m_5776_()) return;
        // The off-hand event for the same click is ignored, so handleRightClick runs once per
        // click.
        if (e.getHand() != InteractionHand.MAIN_HAND) return;
        if (!(e.getEntity() instanceof ServerPlayer sp)) return;
        // When the needle logic takes the click, the event is cancelled with SUCCESS so the normal
        // interaction does not also run.
        if (IllumiNeedles.handleRightClick(sp, e.getTarget()) ) {
            e.setCanceled(true);
            e.setCancellationResult(InteractionResult.SUCCESS);
        }
    }

    @SubscribeEvent
    public static void onDeath(LivingDeathEvent e) {
        IllumiNeedles.onDeath(e.getEntity());
        // A dying player is handled both as a possibly controlled entity and as a controller whose
        // hold ends.
        if (e.getEntity() instanceof ServerPlayer sp) IllumiNeedles.onOwnerGone(sp);
    }

    /** Controlled entities do not target their controller or others held by the same controller. */
    @SubscribeEvent
    public static void onChangeTarget(LivingChangeTargetEvent e) {
        UUID owner = IllumiNeedles.controllerOf(e.getEntity());
        if (owner == null || e.getNewTarget() == null) return;
        Entity t = e.getNewTarget();
        // Example: two mobs held by UUID A; one switching to the other is cancelled, and so is one
        // switching to A itself.
        if (owner.equals(t.m_20148_()) || owner.equals(IllumiNeedles.controllerOf(t))) e.setCanceled(true);
    }

    /** Controlled entities and their controller do not hurt one another. */
    @SubscribeEvent
    public static void onAttack(LivingAttackEvent e) {
        Entity victim = e.getEntity();
        // Damage whose source gives no m_7639_ entity is never cancelled.
        Entity attacker = e.getSource().m_7639_();
        if (attacker == null) return;
        UUID vOwner = IllumiNeedles.controllerOf(victim);
        UUID aOwner = IllumiNeedles.controllerOf(attacker);
        // Cancelled when the victim's controller is the attacker or shares the attacker's
        // controller, or when the attacker's controller is the victim.
        if (vOwner != null && (vOwner.equals(attacker.m_20148_()) || vOwner.equals(aOwner))) e.setCanceled(true);
        else if (aOwner != null && aOwner.equals(victim.m_20148_())) e.setCanceled(true);
    }

    @SubscribeEvent
    public static void onStartTracking(PlayerEvent.StartTracking e) {
        if (e.getEntity() instanceof ServerPlayer viewer) IllumiNeedles.sendTo(viewer, e.getTarget());
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent e) {
        // Logout runs the same owner cleanup as a player's death.
        if (e.getEntity() instanceof ServerPlayer sp) IllumiNeedles.onOwnerGone(sp);
    }

    /** Clears the needle state when the server stops. */
    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent e) {
        IllumiNeedles.reset();
    }

    /** Shows a disguised player's copied name, if there is one. */
    @SubscribeEvent
    public static void onNameFormat(PlayerEvent.NameFormat e) {
        if (!(e.getEntity() instanceof ServerPlayer sp)) return;
        Component copied = IllumiNeedles.displayNameOf(sp);
        if (copied != null) e.setDisplayname(copied);
    }
}
