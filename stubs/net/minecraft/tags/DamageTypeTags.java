// Stand-in for the host (Minecraft), not its code: the vanilla damage type tags the mod reads, with their members.
package net.minecraft.tags;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.damagesource.DamageType;

public final class DamageTypeTags {
    /** BYPASSES_INVULNERABILITY */
    public static final TagKey<DamageType> f_268738_ = TagKey.standinCreate(Registries.f_268580_,
            "bypasses_invulnerability", "out_of_world", "generic_kill");
    /** IS_FIRE */
    public static final TagKey<DamageType> f_268745_ = TagKey.standinCreate(Registries.f_268580_, "is_fire",
            "in_fire", "on_fire", "lava", "hot_floor", "unattributed_fireball", "fireball");

    private DamageTypeTags() {}
}
