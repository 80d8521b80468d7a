package net.fendaza.addon;

import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.item.ItemTossEvent;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.entity.living.LivingChangeTargetEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingDropsEvent;
import net.minecraftforge.event.entity.player.AttackEntityEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.event.level.BlockEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.server.ServerLifecycleHooks;

/** Event wiring for the Black Voice possession. */
@Mod.EventBusSubscriber(modid = "fendaza", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class BlackVoiceEvents {
    private BlackVoiceEvents() {}

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent e) {
        if (e.phase == TickEvent.Phase.END) BlackVoice.serverTick(ServerLifecycleHooks.getCurrentServer());
    }

    /** While possessing, entity interactions are swallowed; otherwise a main-hand right-click is
     *  handed to {@link BlackVoice#handleRightClick}. */
    @SubscribeEvent
    public static void onInteract(PlayerInteractEvent.EntityInteract e) {
        if (e.getLevel().m_5776_()) return;
        if (!(e.getEntity() instanceof ServerPlayer sp)) return;
        // While possessing, every entity interaction is consumed regardless of hand.
        boolean used = BlackVoice.isPossessing(sp)
                || (e.getHand() == InteractionHand.MAIN_HAND
                && BlackVoice.handleRightClick(sp, e.getTarget()));
        if (used) {
            e.setCanceled(true);
            e.setCancellationResult(InteractionResult.SUCCESS);
        }
    }

    /** Hands-locked mode blocks item use, block use, block punching and block breaking. */
    @SubscribeEvent
    public static void onUseItem(PlayerInteractEvent.RightClickItem e) {
        if (!e.getLevel().m_5776_() && BlackVoice.isHandsLocked(e.getEntity())) e.setCanceled(true);
    }

    @SubscribeEvent
    public static void onUseBlock(PlayerInteractEvent.RightClickBlock e) {
        if (!e.getLevel().m_5776_() && BlackVoice.isHandsLocked(e.getEntity())) e.setCanceled(true);
    }

    @SubscribeEvent
    public static void onPunchBlock(PlayerInteractEvent.LeftClickBlock e) {
        if (!e.getLevel().m_5776_() && BlackVoice.isHandsLocked(e.getEntity())) e.setCanceled(true);
    }

    @SubscribeEvent
    public static void onBreak(BlockEvent.BreakEvent e) {
        // No client-side guard here; the break event is raised on the server.
        if (BlackVoice.isHandsLocked(e.getPlayer())) e.setCanceled(true);
    }

    @SubscribeEvent
    public static void onAttackEntity(AttackEntityEvent e) {
        if (e.getEntity().m_9236_().m_5776_()) return;
        if (!(e.getEntity() instanceof ServerPlayer sp)) return;
        // Auto-pilot cancels all melee; otherwise the possession handler may consume the attack.
        if (BlackVoice.isAutoPilot(sp) || BlackVoice.onPossessedAttack(sp, e.getTarget())) {
            e.setCanceled(true);
        }
    }

    /** The phone cannot be tossed. */
    @SubscribeEvent
    public static void onToss(ItemTossEvent e) {
        // The stack has already left the inventory, so it is put back before the toss is cancelled.
        if (BlackVoice.isPhone(e.getEntity().m_32055_())
                && e.getPlayer().m_150109_().m_36054_(e.getEntity().m_32055_())) e.setCanceled(true);
    }

    /** Phones are removed from death drops. */
    @SubscribeEvent
    public static void onDrops(LivingDropsEvent e) {
        BlackVoice.stripPhoneDrops(e.getDrops());
    }

    @SubscribeEvent
    public static void onDeath(LivingDeathEvent e) {
        BlackVoice.onDeath(e.getEntity());
        if (e.getEntity() instanceof ServerPlayer sp) BlackVoice.onOwnerGone(sp);
    }

    @SubscribeEvent
    public static void onChangeTarget(LivingChangeTargetEvent e) {
        LivingEntity t = e.getNewTarget();
        if (t == null) return;
        // Targeting a possessed body redirects onto the player possessing it.
        ServerPlayer wearer = BlackVoice.possessorOf(t.m_20148_());
        // The redirect is skipped when the attacker is the possessor itself, so it cannot be told
        // to target itself.
        if (wearer != null && wearer != e.getEntity()) {
            e.setNewTarget(wearer);
            return;
        }
        // A controlled mob never targets its controller or the controller's other mobs.
        UUID owner = BlackVoice.controllerOf(e.getEntity().m_20148_());
        if (owner == null) return;
        // Also blocks targeting another mob held by the same controller.
        if (owner.equals(t.m_20148_()) || owner.equals(BlackVoice.controllerOf(t.m_20148_()))) {
            e.setCanceled(true);
        }
    }

    /** Allies cannot hurt each other. */
    @SubscribeEvent
    public static void onAttack(LivingAttackEvent e) {
        Entity attacker = e.getSource().m_7639_();
        // Damage with no attributable entity, such as falls, is never cancelled here.
        if (attacker == null) return;
        if (BlackVoice.areAllies(e.getEntity(), attacker)) e.setCanceled(true);
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent e) {
        if (e.getEntity() instanceof ServerPlayer sp) BlackVoice.onOwnerGone(sp);
    }

    /** Changing dimension sends the player back to their own body. */
    @SubscribeEvent
    public static void onDimension(PlayerEvent.PlayerChangedDimensionEvent e) {
        if (e.getEntity() instanceof ServerPlayer sp) {
            BlackVoice.returnToBody(sp, "§7The body cannot follow you between worlds");
        }
    }

    /** Clears all Black Voice state when the server stops. */
    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent e) {
        BlackVoice.reset();
    }

}
