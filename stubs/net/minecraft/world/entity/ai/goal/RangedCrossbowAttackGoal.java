// Stand-in for the host (Minecraft), not its code: a crossbow attack goal; here only its type is used (it never starts).
package net.minecraft.world.entity.ai.goal;

import net.minecraft.world.entity.monster.Monster;

public class RangedCrossbowAttackGoal<T extends Monster> extends Goal {
    @Override
    public boolean m_8036_() {
        return false;
    }
}
