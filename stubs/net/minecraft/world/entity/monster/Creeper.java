// Stand-in for the host (Minecraft), not its code: the creeper, a plain mob here: it keeps the swell direction it is told (it never swells).
package net.minecraft.world.entity.monster;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class Creeper extends Monster {
    private int swellDir = -1;

    public Creeper(EntityType<? extends Creeper> type, Level level) {
        super(type, level);
    }

    /** setSwellDir: -1 shrinking, 1 swelling. */
    public void m_32283_(int dir) {
        // Only stored here; Minecraft's creeper swells and explodes.
        this.swellDir = dir;
    }
}
