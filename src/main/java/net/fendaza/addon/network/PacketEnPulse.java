/*
 * Two parallel arrays, ids and cats, describe one entity per index. toBytes writes the count and
 * then each id with its category, and the buffer constructor reads them back pair by pair. handle
 * passes both arrays to EnGlowHandler.onPulse on the client main thread.
 */
package net.fendaza.addon.network;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

// One batch of En glow pulses: an entity id and a category byte per entry.
public class PacketEnPulse {

    private final int[] ids;
    private final byte[] cats;

    /**
     * The arrays are stored as given, not copied. toBytes takes its count from ids, so cats must
     * be at least as long.
     */
    public PacketEnPulse(int[] ids, byte[] cats) {
        this.ids = ids;
        this.cats = cats;
    }

    public PacketEnPulse(FriendlyByteBuf buf) {
        int n = buf.m_130242_();
        this.ids = new int[n];
        this.cats = new byte[n];
        for (int i = 0; i < n; i++) {
            this.ids[i] = buf.m_130242_();
            this.cats[i] = buf.readByte();
        }
    }

    public void toBytes(FriendlyByteBuf buf) {
        buf.m_130130_(ids.length);
        for (int i = 0; i < ids.length; i++) {
            buf.m_130130_(ids[i]);
            buf.writeByte(cats[i]);
        }
    }

    public void handle(Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> DistExecutor.unsafeRunWhenOn(net.minecraftforge.api.distmarker.Dist.CLIENT,
                () -> () -> net.fendaza.addon.client.EnGlowHandler.onPulse(ids, cats)));
        ctx.get().setPacketHandled(true);
    }
}
