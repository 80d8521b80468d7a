/*
 * An entity id and a text are written and read in that order, with 200 passed as the text limit on
 * both sides. handle queues GyoInfoHud.set with the text on the client main thread.
 */
package net.fendaza.addon.network;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

// Gyo info text for the client HUD (see client/GyoInfoHud.java).
public class PacketGyoInfo {

    private final int entityId;
    private final String text;

    public PacketGyoInfo(int entityId, String text) {
        this.entityId = entityId;
        this.text = text;
    }

    public PacketGyoInfo(FriendlyByteBuf buf) {
        // entityId uses the fixed-size int calls, unlike most packets here, and toBytes must
        // match.
        this.entityId = buf.readInt();
        this.text = buf.m_130136_(200);
    }

    public void toBytes(FriendlyByteBuf buf) {
        buf.writeInt(entityId);
        buf.m_130072_(text, 200);
    }

    public void handle(Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                () -> () -> net.fendaza.addon.client.GyoInfoHud.set(text)));
        ctx.get().setPacketHandled(true);
    }
}
