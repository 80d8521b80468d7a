// Stand-in for the host (Minecraft), not its code: a change to an attribute, kept by its UUID.
package net.minecraft.world.entity.ai.attributes;

import java.util.UUID;

/**
 * Equality is by identity here; Minecraft compares modifiers by their UUID.
 */
public class AttributeModifier {
    private final UUID id;
    private final String name;
    private final double amount;
    private final Operation operation;

    public AttributeModifier(UUID id, String name, double amount, Operation operation) {
        this.id = id;
        this.name = name;
        this.amount = amount;
        this.operation = operation;
    }

    public UUID standinId() { return id; }
    public String standinName() { return name; }
    /** getAmount */
    public double m_22218_() { return amount; }
    /** getOperation */
    public Operation m_22217_() { return operation; }

    @Override public String toString() { return "AttributeModifier{" + name + " " + amount + " " + operation + " " + id + "}"; }

    /** In the order they apply: additions, then multiples of the base, then multiples of the total. */
    public enum Operation { ADDITION, MULTIPLY_BASE, MULTIPLY_TOTAL }
}
