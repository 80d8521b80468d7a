// Stand-in for the host (Minecraft), not its code: remembers the last hit on an entity for its death message.
package net.minecraft.world.damagesource;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.LivingEntity;

public class CombatTracker {
    private final LivingEntity mob;
    private DamageSource lastSource;

    public CombatTracker(LivingEntity mob) { this.mob = mob; }

    public void standinRecord(DamageSource source, float amount) { lastSource = source; }

    /** getDeathMessage */
    public Component m_19293_() {
        // This is literal text, while the game gives a translatable message.
        return lastSource != null ? lastSource.standinDeathMessage(mob) : Component.m_237113_(mob.m_5446_().getString() + " died");
    }
}
