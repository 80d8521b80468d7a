package net.fendaza.addon.network;

import java.util.function.Supplier;

import net.fendaza.abilities.Combat;
import net.fendaza.addon.NenAddonData;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

/** A player shows or hides their Nen with In; ignored until their Nen is unlocked. */
public class PacketInVisibility {
    private final boolean visible;

    public PacketInVisibility(boolean visible) {
        this.visible = visible;
    }

    public PacketInVisibility(FriendlyByteBuf buf) {
        // Any boolean the client sends is accepted at this point.
        this.visible = buf.readBoolean();
    }

    public void toBytes(FriendlyByteBuf buf) {
        buf.writeBoolean(visible);
    }

    /**
     * Server-bound: setInVisible keeps visibility off below In level 60.
     */
    public void handle(Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> {
            ServerPlayer sp = ctx.get().getSender();
            if (sp == null) return;
            Combat c = Combat.get(sp);
            // The same gate as the En radius: no Combat data or locked Nen means no change.
            if (c == null || !c.hasNenUnlocked()) return;
            // The requested value is passed through as sent.
            NenAddonData.get(sp).setInVisible(visible);
        });
        ctx.get().setPacketHandled(true);
    }
}
