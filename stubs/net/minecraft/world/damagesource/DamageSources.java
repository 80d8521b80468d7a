// Stand-in for the host (Minecraft), not its code: a level's maker of the common damage sources.
package net.minecraft.world.damagesource;

import javax.annotation.Nullable;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

/**
 * Each call builds a new source from the registry, whereas Minecraft builds sources without
 * entities, such as on fire or fall, once in a constructor taking registry access.
 */
public class DamageSources {
    public DamageSources() {}

    public DamageSource standinSource(ResourceKey<DamageType> key, @Nullable Entity direct, @Nullable Entity causing) {
        return new DamageSource(Registry.standinOf(Registries.f_268580_).m_246971_(key), direct, causing);
    }

    /** playerAttack */
    public DamageSource m_269075_(Player player) { return standinSource(DamageTypes.f_268566_, player, player); }

    /** mobAttack */
    public DamageSource m_269333_(LivingEntity mob) { return standinSource(DamageTypes.STANDIN_MOB_ATTACK, mob, mob); }

    /** indirectMagic */
    public DamageSource m_269104_(Entity direct, @Nullable Entity causing) { return standinSource(DamageTypes.f_268493_, direct, causing); }

    /** explosion */
    public DamageSource m_269036_(@Nullable Entity direct, @Nullable Entity causing) { return standinSource(DamageTypes.STANDIN_EXPLOSION, direct, causing); }

    /** arrow: the arrow hits, its shooter causes it */
    public DamageSource standinArrow(Entity arrow, @Nullable Entity shooter) { return standinSource(DamageTypes.STANDIN_ARROW, arrow, shooter); }

    /** onFire */
    public DamageSource m_269387_() { return standinSource(DamageTypes.f_268468_, null, null); }

    /** magic */
    public DamageSource m_269425_() { return standinSource(DamageTypes.f_268515_, null, null); }

    /** genericKill */
    public DamageSource m_287172_() { return standinSource(DamageTypes.STANDIN_GENERIC_KILL, null, null); }

    public DamageSource standinFall() { return standinSource(DamageTypes.f_268671_, null, null); }

    public DamageSource standinStarve() { return standinSource(DamageTypes.STANDIN_STARVE, null, null); }

    public DamageSource standinOutOfWorld() { return standinSource(DamageTypes.STANDIN_OUT_OF_WORLD, null, null); }
}
