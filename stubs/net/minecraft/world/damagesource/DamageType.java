// Stand-in for the host (Minecraft), not its code: a damage type: its message id and food exhaustion.
package net.minecraft.world.damagesource;

/**
 * The host's type also carries scaling and effects, which are absent here.
 */
public final class DamageType {
    private final String msgId;
    private final float exhaustion;

    public DamageType(String msgId, float exhaustion) {
        this.msgId = msgId;
        this.exhaustion = exhaustion;
    }

    public String standinMsgId() { return msgId; }
    public float standinExhaustion() { return exhaustion; }

    @Override public String toString() { return "DamageType[" + msgId + "]"; }
}
