/*
 * An entity id and a flag are written by toBytes and read by the buffer constructor in that order.
 * handle queues EmperorEyes.set with both values on the client main thread, so a false flag
 * reaches the client by the same path as a true one.
 */
package net.fendaza.addon.network;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

// Sets whether one entity shows the Emperor eyes effect; `on == false` clears it.
public class PacketEmperorFx {

    private final int entityId;
    private final boolean on;

    public PacketEmperorFx(int entityId, boolean on) {
        this.entityId = entityId;
        this.on = on;
    }

    public PacketEmperorFx(FriendlyByteBuf buf) {
        this.entityId = buf.m_130242_();
        this.on = buf.readBoolean();
    }

    public void toBytes(FriendlyByteBuf buf) {
        buf.m_130130_(entityId);
        buf.writeBoolean(on);
    }

    public void handle(Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                () -> () -> net.fendaza.addon.client.EmperorEyes.set(entityId, on)));
        ctx.get().setPacketHandled(true);
    }
}
