// Stand-in for the host (Minecraft), not its code: a vanilla packet. The stand-in delivers it in process; on
// arrival standinHandle applies it to the receiving side.
package net.minecraft.network.protocol;

import net.minecraft.network.PacketListener;

public interface Packet<T extends PacketListener> {
    /** Applies the packet on the receiving side (for clientbound packets: the client). */
    void standinHandle();
}
