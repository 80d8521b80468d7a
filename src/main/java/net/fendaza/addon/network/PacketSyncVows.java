/*
 * Sends vow ids as a count followed by each string, and on receipt hands the decoded list to
 * ClientVows.set on the main thread.
 */
package net.fendaza.addon.network;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.fendaza.addon.ClientVows;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.network.NetworkEvent;

/** Server -> client list of active vow ids. */
public class PacketSyncVows {

    private final List<String> ids;

    public PacketSyncVows(List<String> ids) {
        this.ids = ids;
    }

    public PacketSyncVows(FriendlyByteBuf buf) {
        int n = buf.m_130242_();
        this.ids = new ArrayList<>(n);
        // The limit of 64 matches the one toBytes passes to m_130072_ for each id.
        for (int i = 0; i < n; i++) ids.add(buf.m_130136_(64));
    }

    public void toBytes(FriendlyByteBuf buf) {
        buf.m_130130_(ids.size());
        for (String id : ids) buf.m_130072_(id, 64);
    }

    public void handle(Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> ClientVows.set(ids));
        ctx.get().setPacketHandled(true);
    }
}
