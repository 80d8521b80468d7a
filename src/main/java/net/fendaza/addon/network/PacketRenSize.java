/*
 * Runs on the server when a client sends a new Ren size, and stores that size for the sending
 * player through NenAddonData.
 */
package net.fendaza.addon.network;

import java.util.function.Supplier;

import net.fendaza.abilities.Combat;
import net.fendaza.addon.NenAddonData;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

/** A player asks to change their Ren size; ignored until their Nen is unlocked. */
public class PacketRenSize {
    private final float size;

    public PacketRenSize(float size) {
        this.size = size;
    }

    public PacketRenSize(FriendlyByteBuf buf) {
        this.size = buf.readFloat();
    }

    public void toBytes(FriendlyByteBuf buf) {
        buf.writeFloat(size);
    }

    public void handle(Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> {
            ServerPlayer sp = ctx.get().getSender();
            // A null sender means no server player sent this, so it returns before Combat.get
            // would be handed null.
            if (sp == null) return;
            Combat c = Combat.get(sp);
            if (c == null || !c.hasNenUnlocked()) return;
            // The float is passed on exactly as received, with no clamping in this handler.
            NenAddonData.get(sp).setRenSize(sp, size);
        });
        ctx.get().setPacketHandled(true);
    }
}
