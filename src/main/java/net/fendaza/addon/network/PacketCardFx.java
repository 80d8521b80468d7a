/*
 * Sends a batch of cards to clients, each an entity id plus six floats, and hands the arrays with
 * the owner id to CardFx.handle on the client.
 */
package net.fendaza.addon.network;

import java.util.function.Supplier;

import net.fendaza.addon.client.CardFx;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

public class PacketCardFx {
    private final int owner;
    private final int[] ids;
    private final float[] data;   // 6 floats per card

    public PacketCardFx(int owner, int[] ids, float[] data) {
        this.owner = owner;
        this.ids = ids;
        this.data = data;
    }

    public PacketCardFx(FriendlyByteBuf buf) {
        this.owner = buf.m_130242_();
        // The count comes first, then for each card its id and its six floats; for n = 2, data
        // holds 12 floats and the second card starts at index 6.
        int n = buf.m_130242_();
        this.ids = new int[n];
        this.data = new float[n * 6];
        for (int i = 0; i < n; i++) {
            this.ids[i] = buf.m_130242_();
            for (int k = 0; k < 6; k++) data[i * 6 + k] = buf.readFloat();
        }
    }

    public void toBytes(FriendlyByteBuf buf) {
        buf.m_130130_(owner);
        buf.m_130130_(ids.length);
        for (int i = 0; i < ids.length; i++) {
            buf.m_130130_(ids[i]);
            // The count written is ids.length, so data needs at least six floats for each id.
            for (int k = 0; k < 6; k++) buf.writeFloat(data[i * 6 + k]);
        }
    }

    public void handle(Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                () -> () -> CardFx.handle(owner, ids, data)));
        ctx.get().setPacketHandled(true);
    }
}
