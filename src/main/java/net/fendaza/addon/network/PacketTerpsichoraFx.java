/*
 * Sends an entity id and a mode number from server to client. There, handle passes both to
 * TerpsichoraFx.set on the main thread, only on the client dist.
 */
package net.fendaza.addon.network;

import java.util.function.Supplier;

import net.fendaza.addon.client.TerpsichoraFx;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/** Server -> client sync of an entity's Terpsichora effect mode. */
public class PacketTerpsichoraFx {

    private final int owner;
    private final int mode;

    public PacketTerpsichoraFx(int owner, int mode) {
        this.owner = owner;
        this.mode = mode;
    }

    /**
     * Both values are read in the order toBytes writes them, owner first, because the buffer
     * carries no field tags.
     */
    public PacketTerpsichoraFx(FriendlyByteBuf buf) {
        this.owner = buf.m_130242_();
        this.mode = buf.m_130242_();
    }

    public void toBytes(FriendlyByteBuf buf) {
        buf.m_130130_(owner);
        buf.m_130130_(mode);
    }

    public void handle(Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() ->
                DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                        () -> () -> TerpsichoraFx.set(owner, mode)));
        ctx.get().setPacketHandled(true);
    }
}
