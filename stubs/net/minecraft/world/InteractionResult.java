// Stand-in for the host (Minecraft), not its code: the outcome of a use or interaction.
package net.minecraft.world;

public enum InteractionResult {
    SUCCESS, CONSUME, CONSUME_PARTIAL, PASS, FAIL;

    /** sidedSuccess: SUCCESS on the client (the arm swings), CONSUME on the server. */
    public static InteractionResult m_19078_(boolean clientSide) { return clientSide ? SUCCESS : CONSUME; }

    public boolean standinConsumesAction() { return this == SUCCESS || this == CONSUME || this == CONSUME_PARTIAL; }
}
