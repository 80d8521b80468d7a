/*
 * Decides whether two entities are allies by checking identity, then BlackVoice.areAllies, then
 * m_7307_ on living entities.
 */
package net.fendaza.utils;

import net.fendaza.addon.BlackVoice;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;

public class AllianceUtils {

    /**
     * 全局同盟判断：
     * 1. 黑声同盟系统
     * 2. 原版 Scoreboard 队伍同盟
     */
    public static boolean isAlly(Entity target, Entity owner) {
        // A null on either side means not allies.
        if (target == null || owner == null) return false;
        if (target.equals(owner)) return true;

        if (BlackVoice.areAllies(target, owner)) return true;
        // m_7307_ runs only when both entities are LivingEntity; anything else falls through to
        // false.
        if (owner instanceof LivingEntity ownerLiving && target instanceof LivingEntity targetLiving) {
            if (ownerLiving.m_7307_(targetLiving)) return true;
        }

        return false;
    }
}
