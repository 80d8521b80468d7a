/*
 * Tells clients to add or remove a chain mark tying a victim entity to an owner entity, by passing
 * both ids and the flag to ChainMarks.set on the client.
 */
package net.fendaza.addon.network;

import java.util.function.Supplier;

import net.fendaza.addon.client.ChainMarks;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

public class PacketChainMark {
    private final int victim;
    private final int owner;
    private final boolean on;

    public PacketChainMark(int victim, int owner, boolean on) {
        this.victim = victim;
        this.owner = owner;
        this.on = on;
    }

    /**
     * The victim id is read before the owner id, the same order toBytes writes them in; swapping
     * either side would put the mark on the wrong entity.
     */
    public PacketChainMark(FriendlyByteBuf buf) {
        this.victim = buf.m_130242_();
        this.owner = buf.m_130242_();
        this.on = buf.readBoolean();
    }

    public void toBytes(FriendlyByteBuf buf) {
        buf.m_130130_(victim);
        buf.m_130130_(owner);
        buf.writeBoolean(on);
    }

    public void handle(Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                () -> () -> ChainMarks.set(victim, owner, on)));
        ctx.get().setPacketHandled(true);
    }
}
