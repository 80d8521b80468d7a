// Stand-in for the host (Minecraft), not its code: a player's per-item cooldowns, counted in the player's ticks.
package net.minecraft.world.item;

import java.util.HashMap;
import java.util.Map;

public class ItemCooldowns {
    private final Map<Item, Integer> endTick = new HashMap<>();
    private int tick;

    /** isOnCooldown */
    public boolean m_41519_(Item item) {
        Integer end = endTick.get(item);
        return end != null && end > tick;
    }

    /** addCooldown */
    public void m_41524_(Item item, int ticks) { endTick.put(item, tick + ticks); }

    /** One tick of the owner: expired cooldowns are dropped. */
    public void standinTick() {
        tick++;
        endTick.values().removeIf(end -> end <= tick);
    }
}
