// Stand-in for the host (Minecraft), not its code: how a synched value is copied to the client.
package net.minecraft.network.syncher;

public interface EntityDataSerializer<T> {
    /** A copy safe to hand to another entity (values here are immutable, so the value itself). */
    default T standinCopy(T value) { return value; }
}
