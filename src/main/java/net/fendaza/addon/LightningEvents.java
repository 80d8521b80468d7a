package net.fendaza.addon;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.event.entity.living.LivingFallEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** Lightning events: Godspeed dodging, jump blocking while stunned and
 *  fall damage immunity. */
@Mod.EventBusSubscriber(modid = "fendaza", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class LightningEvents {

    private LightningEvents() {}

    /** Godspeed: attacks by another entity may be dodged. Damage in the
     *  excluded tag, or without an attacking entity, is never dodged. */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onAttack(LivingAttackEvent e) {
        // Running at HIGH priority, this skips attacks another handler has already cancelled.
        if (e.isCanceled()) return;
        if (!(e.getEntity() instanceof ServerPlayer sp)
                || sp.m_9236_().f_46443_) return;
        if (!LightningAura.isGodspeed(sp)) return;
        DamageSource src = e.getSource();
        // Damage without an attacking entity, self-damage and the excluded tag never reach the
        // dodge roll.
        if (src.m_269533_(DamageTypeTags.f_268738_)
                || src.m_7639_() == null || src.m_7639_() == sp) return;
        if (LightningAura.whirlwindDodges(sp)) e.setCanceled(true);
    }

    /** A stunned entity gains no upward motion from jumping. */
    @SubscribeEvent
    public static void onJump(LivingEvent.LivingJumpEvent e) {
        if (HatsuEffects.isStunned(e.getEntity())) {
            Vec3 motion = e.getEntity().m_20184_();
            // Only upward motion is removed; a downward speed is kept.
            e.getEntity().m_20334_(motion.f_82479_, Math.min(0.0, motion.f_82480_),
                    motion.f_82481_);
        }
    }

    /** Falls are cancelled outright while the player is immune to fall damage. */
    @SubscribeEvent
    public static void onFall(LivingFallEvent e) {
        // Cancelling the event skips the fall damage entirely.
        if (e.getEntity() instanceof Player p && LightningAura.noFall(p)) e.setCanceled(true);
    }

}
