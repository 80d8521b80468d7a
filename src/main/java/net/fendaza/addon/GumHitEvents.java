package net.fendaza.addon;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Glue for BungeeGum: when a player directly hurts another entity (not through a
 * projectile), the hit is passed on to {@code BungeeGum.onMeleeHit}.
 */
@Mod.EventBusSubscriber(modid = "fendaza", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class GumHitEvents {

    private GumHitEvents() {}

    /**
     * HIGHEST with receiveCanceled runs first and also sees hits that other handlers cancel, so
     * BungeeGum is told about every direct strike.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST, receiveCanceled = true)
    public static void onHurt(LivingHurtEvent event) {
        // Only the server handles this, since the client side has no ServerPlayer.
        if (event.getEntity().m_9236_().f_46443_) return;
        DamageSource src = event.getSource();
        Entity cause = src.m_7639_();
        // Self-damage from one's own attacks is ignored.
        if (!(cause instanceof ServerPlayer user) || cause == event.getEntity()) return;
        // Projectiles carry the shooter as the causing entity too; only direct hits count.
        if (src.m_7640_() instanceof Projectile) return;
        BungeeGum.onMeleeHit(user, event.getEntity());
    }
}
