// Stand-in for the host (Minecraft), not its code: an owner's properties and every state they combine into.
package net.minecraft.world.level.block.state;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiFunction;
import net.minecraft.world.level.block.state.properties.Property;

/**
 * Keys each combination of the builder's property values by its value map. Unlike vanilla, names
 * and values pass no pattern check, and only duplicate names are refused.
 */
public class StateDefinition<O, S> {
    private final Map<Map<Property<?>, Comparable<?>>, S> states = new LinkedHashMap<>();

    private StateDefinition() {}

    /** any: the first state. */
    public S m_61090_() { return states.values().iterator().next(); }

    public List<S> standinStates() { return new ArrayList<>(states.values()); }

    /** The state with exactly these values, or null. */
    public S standinLookup(Map<Property<?>, Comparable<?>> values) { return states.get(values); }

    public static class Builder<O, S> {
        private final O owner;
        private final List<Property<?>> properties = new ArrayList<>();

        public Builder(O owner) { this.owner = owner; }

        /** add */
        public Builder<O, S> m_61104_(Property<?>... added) {
            for (Property<?> p : added) {
                for (Property<?> q : properties) {
                    if (q.standinName().equals(p.standinName())) throw new IllegalArgumentException("Duplicate property " + p);
                }
                properties.add(p);
            }
            return this;
        }

        /** Builds every combination of the properties' values, each made by the factory. */
        public StateDefinition<O, S> standinCreate(BiFunction<O, Map<Property<?>, Comparable<?>>, S> factory) {
            List<Map<Property<?>, Comparable<?>>> combos = new ArrayList<>();
            combos.add(new HashMap<>());
            for (Property<?> p : properties) {
                List<Map<Property<?>, Comparable<?>>> next = new ArrayList<>();
                for (Map<Property<?>, Comparable<?>> c : combos) {
                    for (Comparable<?> v : p.standinValues()) {
                        Map<Property<?>, Comparable<?>> m = new HashMap<>(c);
                        m.put(p, v);
                        next.add(m);
                    }
                }
                combos = next;
            }
            StateDefinition<O, S> def = new StateDefinition<>();
            for (Map<Property<?>, Comparable<?>> c : combos) {
                Map<Property<?>, Comparable<?>> values = Map.copyOf(c);
                def.states.put(values, factory.apply(owner, values));
            }
            return def;
        }
    }
}
