// Stand-in for the host (Minecraft), not its code: a hostile mob.
package net.minecraft.world.entity.monster;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.Level;

public abstract class Monster extends PathfinderMob implements Enemy {
    protected Monster(EntityType<? extends Monster> type, Level level) {
        super(type, level);
    }

    /** The attributes every monster has: a mob's, plus attack damage. */
    public static AttributeSupplier.Builder standinMonsterAttributes() {
        return Mob.m_21552_().standinAdd(Attributes.f_22281_);
    }
}
