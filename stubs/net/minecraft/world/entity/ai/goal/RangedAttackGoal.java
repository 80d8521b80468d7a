// Stand-in for the host (Minecraft), not its code: a ranged attack goal; here only its type is used (it never starts).
package net.minecraft.world.entity.ai.goal;

public class RangedAttackGoal extends Goal {
    @Override
    public boolean m_8036_() {
        return false;
    }
}
