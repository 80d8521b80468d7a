// Stand-in for the host (Minecraft), not its code: tells the client which hotbar slot is selected.
package net.minecraft.network.protocol.game;

import net.minecraft.client.Minecraft;
import net.minecraft.network.protocol.Packet;

public class ClientboundSetCarriedItemPacket implements Packet<ClientGamePacketListener> {
    private final int slot;

    public ClientboundSetCarriedItemPacket(int slot) {
        this.slot = slot;
    }

    @Override public void standinHandle() {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91074_ != null && slot >= 0 && slot < 9) mc.f_91074_.m_150109_().f_35977_ = slot;
    }
}
