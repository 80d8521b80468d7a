/*
 * Concrete smoke minion that keeps all of SmokeMinion's behaviour, including keepsAlive()
 * returning false, and overrides only two sound hooks.
 */
package net.fendaza.addon;

import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.level.Level;

/** A living puff of Deep Purple smoke. */
public class SmokeMonsterEntity extends SmokeMinion {

    public SmokeMonsterEntity(EntityType<? extends PathfinderMob> type, Level level) {
        super(type, level);
    }

    @Override
    protected SoundEvent m_7975_(DamageSource source) { return SoundEvents.f_12641_; }
    /**
     * The same sound that SmokeMinion.dissolve plays.
     */
    @Override
    protected SoundEvent m_5592_() { return SoundEvents.f_11937_; }
}
