/*
 * Sends a living entity id from client to server, where IllumiNeedles.saveAppearance records that
 * entity's appearance for the sending player. toBytes writes the id and the buffer constructor
 * reads it back in the same form.
 */
package net.fendaza.addon.network;

import java.util.function.Supplier;

import net.fendaza.addon.IllumiNeedles;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

// Body Alteration: saves the appearance of the living entity with the given id
public class PacketNeedleSave {

    private final int entityId;

    public PacketNeedleSave(int entityId) {
        this.entityId = entityId;
    }

    public PacketNeedleSave(FriendlyByteBuf buf) {
        this.entityId = buf.m_130242_();
    }

    public void toBytes(FriendlyByteBuf buf) {
        buf.m_130130_(entityId);
    }

    public void handle(Supplier<NetworkEvent.Context> ctx) {
        // enqueueWork defers the save to the server's main thread, because the network thread must
        // not touch the world.
        ctx.get().enqueueWork(() -> {
            ServerPlayer sp = ctx.get().getSender();
            if (sp != null) IllumiNeedles.saveAppearance(sp, entityId);
        });
        ctx.get().setPacketHandled(true);
    }
}
