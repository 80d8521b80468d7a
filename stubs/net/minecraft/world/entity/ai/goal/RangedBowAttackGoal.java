// Stand-in for the host (Minecraft), not its code: a bow attack goal; here only its type is used (the mod tests goals
// against it, and no mob here has one).
package net.minecraft.world.entity.ai.goal;

import net.minecraft.world.entity.monster.Monster;

public abstract class RangedBowAttackGoal<T extends Monster> extends Goal {
}
