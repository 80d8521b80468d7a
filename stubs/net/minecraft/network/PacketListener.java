// Stand-in for the host (Minecraft), not its code: a receiver of vanilla packets.
package net.minecraft.network;

public interface PacketListener {
}
