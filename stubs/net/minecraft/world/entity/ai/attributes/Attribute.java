// Stand-in for the host (Minecraft), not its code: an attribute with its default value and range.
package net.minecraft.world.entity.ai.attributes;

import net.minecraft.util.Mth;

public class Attribute {
    private final String descriptionId;
    private final double defaultValue, min, max;

    /**
     * Minecraft's ranged attribute refuses min above max or a default outside them; this stub does
     * not check.
     */
    public Attribute(String descriptionId, double defaultValue, double min, double max) {
        this.descriptionId = descriptionId;
        this.defaultValue = defaultValue;
        this.min = min;
        this.max = max;
    }

    public String standinDescriptionId() { return descriptionId; }
    public double standinDefault() { return defaultValue; }
    /** The value held within the attribute's range. */
    public double standinSanitize(double value) { return Double.isNaN(value) ? min : Mth.m_14008_(value, min, max); }

    @Override public String toString() { return descriptionId; }
}
