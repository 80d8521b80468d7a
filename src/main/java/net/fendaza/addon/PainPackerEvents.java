package net.fendaza.addon;

import net.fendaza.abilities.Combat;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Pain Packer's event hooks. Two jobs: (1) while Heat Shield is up, cancel fire
 * damage before it applies; and (2) bank incoming damage as pain for players
 * who can use Pain Packer and have Nen unlocked, except fire damage while the
 * sun is out.
 */
@Mod.EventBusSubscriber(modid = "fendaza", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class PainPackerEvents {

    private PainPackerEvents() {}

    /** Heat Shield: fire simply doesn't register. */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onAttack(LivingAttackEvent e) {
        // Another handler may already have cancelled the attack; leave it alone so this one adds
        // no side effects.
        if (e.isCanceled()) return;
        if (!(e.getEntity() instanceof ServerPlayer sp)) return;
        // Only the server side of the level decides damage; a client-side level is ignored.
        if (sp.m_9236_().f_46443_) return;
        if (!PainPacker.heatShielded(sp)) return;
        DamageSource src = e.getSource();
        // Only sources in the fire damage-type tag are blocked; every other hit passes through to
        // the normal hurt path.
        if (!src.m_269533_(DamageTypeTags.f_268745_)) return;

        e.setCanceled(true);
        // Put out any fire the source has already lit.
        if (sp.m_6060_()) sp.m_20095_();
    }

    /** Bank incoming damage as pain. */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onHurt(LivingHurtEvent e) {
        // Runs at LOWEST priority, so amount is the value after other handlers have scaled it.
        if (!(e.getEntity() instanceof ServerPlayer sp)) return;
        if (sp.m_9236_().f_46443_) return;
        float amount = e.getAmount();
        // Zero or negative damage (fully absorbed hits) banks no pain.
        if (amount <= 0f) return;

        Combat c = Combat.get(sp);
        if (!PainPacker.canUse(c) || !c.hasNenUnlocked()) return;

        // Fire damage taken while the caster's sun is out is not banked, so the sun cannot feed
        // its own pain cost.
        if (PainPacker.hasSun(sp)
                && e.getSource().m_269533_(DamageTypeTags.f_268745_)) return;

        PainPacker.addPain(sp, amount);

        if (PainPacker.isArmored(sp)) {
        }
    }

    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent e) {
        // Clears Pain Packer's static state so nothing carries over into the next server start in
        // the same process.
        PainPacker.reset();
    }
}
