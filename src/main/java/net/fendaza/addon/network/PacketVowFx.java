/*
 * Sends an entity id and an on or off flag from server to client. handle then calls
 * GonVowClient.set with them on the main thread, only on the client dist.
 */
package net.fendaza.addon.network;

import java.util.function.Supplier;

import net.fendaza.addon.client.GonVowClient;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/** Server -> client toggle of Gon's vow effect for an entity. */
public class PacketVowFx {

    private final int owner;
    private final boolean on;

    public PacketVowFx(int owner, boolean on) {
        this.owner = owner;
        this.on = on;
    }

    /**
     * owner is read before on, matching the order toBytes writes them.
     */
    public PacketVowFx(FriendlyByteBuf buf) {
        this.owner = buf.m_130242_();
        this.on = buf.readBoolean();
    }

    public void toBytes(FriendlyByteBuf buf) {
        buf.m_130130_(owner);
        buf.writeBoolean(on);
    }

    public void handle(Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() ->
                DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                        () -> () -> GonVowClient.set(owner, on)));
        ctx.get().setPacketHandled(true);
    }
}
