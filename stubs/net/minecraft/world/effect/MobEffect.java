// Stand-in for the host (Minecraft), not its code: a kind of status effect: its category, colour, attribute
// modifiers (scaled by the amplifier) and, for the vanilla ones, what it does each tick.
package net.minecraft.world.effect;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;

public class MobEffect {
    private final MobEffectCategory category;
    private final int color;
    private final Map<Attribute, AttributeModifier> modifiers = new LinkedHashMap<>();

    protected MobEffect(MobEffectCategory category, int color) {
        this.category = category;
        this.color = color;
    }

    /** getCategory */
    public MobEffectCategory m_19483_() { return category; }

    /** addAttributeModifier: applied while the effect lasts, its amount times (amplifier + 1). */
    public MobEffect m_19472_(Attribute attribute, String uuid, double amount, AttributeModifier.Operation op) {
        // The host names the modifier by the effect's description id, not by "effect " and the
        // UUID.
        modifiers.put(attribute, new AttributeModifier(UUID.fromString(uuid), "effect " + uuid, amount, op));
        return this;
    }

    /** Applies the effect's modifiers to the entity's attributes. */
    public void standinAddModifiers(LivingEntity entity, int amplifier) {
        modifiers.forEach((attribute, m) -> {
            AttributeInstance inst = entity.m_21051_(attribute);
            if (inst == null) return;
            inst.m_22120_(m.standinId());
            inst.m_22118_(new AttributeModifier(m.standinId(), m.standinName() + " " + amplifier, m.m_22218_() * (amplifier + 1), m.m_22217_()));
        });
    }

    public void standinRemoveModifiers(LivingEntity entity) {
        modifiers.forEach((attribute, m) -> {
            AttributeInstance inst = entity.m_21051_(attribute);
            if (inst != null) inst.m_22120_(m.standinId());
        });
    }

    /** True on the ticks when the effect acts (regeneration every 50 >> amplifier ticks). */
    public boolean standinActsNow(int duration, int amplifier) {
        if (this == MobEffects.f_19605_) {
            int every = 50 >> amplifier;
            return every <= 0 || duration % every == 0;
        }
        return false;
    }

    /** What the effect does on an acting tick. */
    public void standinApplyTick(LivingEntity entity, int amplifier) {
        if (this == MobEffects.f_19605_ && entity.m_21223_() < entity.m_21233_()) entity.m_5634_(1);
    }
}
