package net.fendaza.addon.network;

import java.util.function.Supplier;

import net.fendaza.addon.Vows;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

// swears the vow rule with the given id
public class PacketChooseVow {

    private final String ruleId;

    public PacketChooseVow(String ruleId) {
        this.ruleId = ruleId;
    }

    /**
     * The id is limited to 64 characters, as in PacketSyncVows.
     */
    public PacketChooseVow(FriendlyByteBuf buf) {
        // Must match the 64 in toBytes, or ids that encode fine would fail to decode.
        this.ruleId = buf.m_130136_(64);
    }

    public void toBytes(FriendlyByteBuf buf) {
        buf.m_130072_(ruleId, 64);
    }

    /**
     * Runs on the server thread with the sending player; Vows.choose does the checks.
     */
    public void handle(Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> {
            ServerPlayer sp = ctx.get().getSender();
            // A packet with no sending player is dropped.
            if (sp != null) Vows.choose(sp, ruleId);
        });
        ctx.get().setPacketHandled(true);
    }
}
