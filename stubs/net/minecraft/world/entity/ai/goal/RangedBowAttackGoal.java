// Stand-in for the host (Minecraft), not its code: a bow attack goal; here only its type is used (it never starts).
package net.minecraft.world.entity.ai.goal;

import net.minecraft.world.entity.monster.Monster;

public class RangedBowAttackGoal<T extends Monster> extends Goal {
    @Override
    public boolean m_8036_() {
        return false;
    }
}
