/*
 * Sends a player's talent value and two flags from server to client. There, handle passes them to
 * ClientProfile.set on the main thread, only on the client dist.
 */
package net.fendaza.addon.network;

import java.util.function.Supplier;

import net.fendaza.addon.client.ClientProfile;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/** Mirrors the server-side talent profile state into the client cache. */
public class PacketSyncProfile {

    private final int talent;
    private final boolean revealed;
    private final boolean canSelect;

    public PacketSyncProfile(int talent, boolean revealed, boolean canSelect) {
        this.talent = talent;
        this.revealed = revealed;
        this.canSelect = canSelect;
    }

    /**
     * Read order matches toBytes: talent through m_130242_, then revealed, then canSelect.
     */
    public PacketSyncProfile(FriendlyByteBuf buf) {
        this.talent = buf.m_130242_();
        this.revealed = buf.readBoolean();
        this.canSelect = buf.readBoolean();
    }

    public void toBytes(FriendlyByteBuf buf) {
        buf.m_130130_(talent);
        buf.writeBoolean(revealed);
        buf.writeBoolean(canSelect);
    }

    public void handle(Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() ->
                DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                        () -> () -> ClientProfile.set(talent, revealed, canSelect)));
        ctx.get().setPacketHandled(true);
    }
}
