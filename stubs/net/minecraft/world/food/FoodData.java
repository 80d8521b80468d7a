// Stand-in for the host (Minecraft), not its code: a player's hunger: food level, saturation and
// exhaustion; a full bar heals, an empty one starves.
package net.minecraft.world.food;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.player.Player;

public class FoodData {
    private int foodLevel = 20;
    private float saturation = 5;
    private float exhaustion;
    private int tickTimer;

    /** getExhaustionLevel */
    public float m_150380_() { return exhaustion; }
    /** setExhaustion */
    public void m_150378_(float exhaustion) { this.exhaustion = exhaustion; }
    public void standinAddExhaustion(float amount) { exhaustion = Math.min(exhaustion + amount, 40); }

    /**
     * Unlike vanilla, this stub reads no difficulty and no natural-regeneration game rule: healing
     * ignores that rule, food drains on peaceful too, and starving always hurts down to 1 health,
     * where vanilla stops at 10 on easy and can kill on hard.
     */
    public void standinTick(Player player) {
        if (exhaustion > 4) {
            exhaustion -= 4;
            if (saturation > 0) saturation = Math.max(saturation - 1, 0);
            else foodLevel = Math.max(foodLevel - 1, 0);
        }
        boolean hurt = player.m_21223_() > 0 && player.m_21223_() < player.m_21233_();
        if (saturation > 0 && hurt && foodLevel >= 20) {
            if (++tickTimer >= 10) {
                float f = Math.min(saturation, 6);
                player.m_5634_(f / 6);
                standinAddExhaustion(f);
                tickTimer = 0;
            }
        } else if (foodLevel >= 18 && hurt) {
            if (++tickTimer >= 80) {
                player.m_5634_(1);
                standinAddExhaustion(6);
                tickTimer = 0;
            }
        } else if (foodLevel <= 0) {
            if (++tickTimer >= 80) {
                if (player.m_21223_() > 1) player.m_6469_(player.m_269291_().standinStarve(), 1);
                tickTimer = 0;
            }
        } else {
            tickTimer = 0;
        }
    }

    public void standinSave(CompoundTag tag) {
        tag.m_128405_("foodLevel", foodLevel);
        tag.m_128350_("foodSaturationLevel", saturation);
        tag.m_128350_("foodExhaustionLevel", exhaustion);
        tag.m_128405_("foodTickTimer", tickTimer);
    }

    public void standinLoad(CompoundTag tag) {
        if (!tag.m_128441_("foodLevel")) return;
        foodLevel = tag.m_128451_("foodLevel");
        saturation = tag.m_128457_("foodSaturationLevel");
        exhaustion = tag.m_128457_("foodExhaustionLevel");
        tickTimer = tag.m_128451_("foodTickTimer");
    }

    public void standinCopyFrom(FoodData o) {
        foodLevel = o.foodLevel;
        saturation = o.saturation;
        exhaustion = o.exhaustion;
        tickTimer = o.tickTimer;
    }
}
