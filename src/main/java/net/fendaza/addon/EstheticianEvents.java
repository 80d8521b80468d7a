package net.fendaza.addon;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.EntityEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Forge-bus events for the Esthetician ability.
 */
@Mod.EventBusSubscriber(modid = "fendaza", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class EstheticianEvents {
    private EstheticianEvents() {}

    // ---- per-player lifecycle ----

    /**
     * Runs for every server player at the start of their tick.
     */
    @SubscribeEvent
    public static void onEstheticianTick(TickEvent.PlayerTickEvent e) {
        // Only the start phase on the server side, so the ability ticks once per player per game
        // tick.
        if (e.phase != TickEvent.Phase.START || !(e.player instanceof ServerPlayer sp)) {
            return;
        }
        MagicalEsthetician.tick(sp);
    }

    /**
     * Lowest priority so the multipliers act on the amount left after other listeners have
     * adjusted it.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onHurt(LivingHurtEvent e) {
        // The level's client flag; hurt handling is server-only.
        if (e.getEntity().m_9236_().f_46443_) {
            return;
        }
        float amount = e.getAmount();
        boolean changed = false;

        if (e.getEntity() instanceof ServerPlayer victim) {
            // Zero or negative hits do not break a treatment in progress.
            if (amount > 0f) {
                MagicalEsthetician.interrupt(victim);
            }
            // A divisor, so it must stay positive; 1.5 turns 9 damage into 6.
            float d = MagicalEsthetician.durabilityMult(victim);
            if (d != 1f) {
                // Durability, expressed as damage: enduring three times as many hits is
                // the same as taking a third of each one.
                amount /= d;
                changed = true;
            }
        }

        // Self-inflicted damage is never boosted. Both multipliers can apply, e.g. 10 damage at
        // 1.5 attack and 1.5 durability stays 10.
        if (e.getSource().m_7639_() instanceof ServerPlayer attacker
                && attacker != e.getEntity()) {
            float m = MagicalEsthetician.damageMult(attacker);
            if (m != 1f) {
                amount *= m;
                changed = true;
            }
        }

        // The event amount is written back only when a multiplier actually changed it.
        if (changed) {
            e.setAmount(amount);
        }
    }

    @SubscribeEvent
    public static void onDeath(LivingDeathEvent e) {
        // State is dropped on death and logout so nothing lingers for the next session.
        if (e.getEntity() instanceof ServerPlayer sp) {
            MagicalEsthetician.clear(sp);
        }
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent e) {
        if (e.getEntity() instanceof ServerPlayer sp) {
            MagicalEsthetician.clear(sp);
        }
    }

    /** Sends the owner's state to a player who starts seeing them. */
    @SubscribeEvent
    public static void onStartTracking(PlayerEvent.StartTracking e) {
        if (e.getEntity() instanceof ServerPlayer viewer
                && e.getTarget() instanceof ServerPlayer owner) {
            MagicalEsthetician.sendTo(owner, viewer);
        }
    }

    /**
     * Shrinks the player's box and eye height while sitting or lying, so the camera
     * follows the pose, and scales both up while transformed.
     */
    @SubscribeEvent
    public static void onSize(EntityEvent.Size e) {
        if (!(e.getEntity() instanceof Player p) || p.m_9236_() == null) {
            return;
        }
        // Pose 1 is sitting and pose 2 is lying; any other value keeps the size the event already
        // holds.
        int pose = MagicalEsthetician.pose(p);
        if (pose == 1) {
            e.setNewSize(EntityDimensions.m_20395_(0.6f, EstheticianTuning.SIT_HEIGHT));
            e.setNewEyeHeight(1.1f);
        } else if (pose == 2) {
            e.setNewSize(EntityDimensions.m_20395_(EstheticianTuning.LIE_SIZE, EstheticianTuning.LIE_SIZE));
            e.setNewEyeHeight(0.4f);
        }

        // The transformation scales whatever size was set above
        if (MagicalEsthetician.isForm(p)) {
            e.setNewSize(e.getNewSize().m_20388_(EstheticianTuning.TRANSFORM_HEIGHT_MULT));
            e.setNewEyeHeight(e.getNewEyeHeight() * EstheticianTuning.TRANSFORM_HEIGHT_MULT);
        }
    }

    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent e) {
        // Static per-player state would otherwise survive into the next world loaded in the same
        // process.
        MagicalEsthetician.reset();
    }
}
