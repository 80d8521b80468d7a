// Stand-in for the host (Minecraft), not its code: a ranged attack goal; here only its type is used (the mod tests
// goals against it, and no mob here has one).
package net.minecraft.world.entity.ai.goal;

/**
 * Abstract here; Minecraft's class is concrete.
 */
public abstract class RangedAttackGoal extends Goal {
}
