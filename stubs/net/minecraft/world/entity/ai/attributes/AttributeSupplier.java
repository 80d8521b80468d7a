// Stand-in for the host (Minecraft), not its code: the attributes an entity type has, with their base values.
package net.minecraft.world.entity.ai.attributes;

import java.util.LinkedHashMap;
import java.util.Map;

public class AttributeSupplier {
    private final Map<Attribute, Double> bases;

    private AttributeSupplier(Map<Attribute, Double> bases) { this.bases = Map.copyOf(bases); }

    /** A fresh instance of each attribute, at its base value. */
    public Map<Attribute, AttributeInstance> standinInstances() {
        Map<Attribute, AttributeInstance> out = new LinkedHashMap<>();
        bases.forEach((a, v) -> out.put(a, new AttributeInstance(a, v)));
        return out;
    }

    public static Builder standinBuilder() { return new Builder(); }

    public static class Builder {
        private final Map<Attribute, Double> bases = new LinkedHashMap<>();

        /** add(attribute, base) */
        public Builder m_22268_(Attribute attribute, double base) {
            bases.put(attribute, base);
            return this;
        }

        /** add(attribute) at its default */
        public Builder standinAdd(Attribute attribute) { return m_22268_(attribute, attribute.standinDefault()); }

        /** build */
        public AttributeSupplier m_22265_() { return new AttributeSupplier(bases); }
    }
}
