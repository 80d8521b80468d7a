// Stand-in for the host (Minecraft), not its code: a named block-state property with its possible values.
package net.minecraft.world.level.block.state.properties;

import java.util.List;

/**
 * Equality is identity here, while Minecraft compares class and name.
 */
public abstract class Property<T extends Comparable<T>> {
    private final String name;

    protected Property(String name) { this.name = name; }

    public String standinName() { return name; }

    public abstract List<T> standinValues();

    @Override
    public String toString() { return name; }
}
