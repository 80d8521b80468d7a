/*
 * An entity id and a flag go over the wire in that order and reach InFx.set on the client main
 * thread; true and false take the same path.
 */
package net.fendaza.addon.network;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

// Sets whether one entity is hidden by the In effect.
public class PacketInFx {

    private final int entityId;
    private final boolean hidden;

    public PacketInFx(int entityId, boolean hidden) {
        this.entityId = entityId;
        this.hidden = hidden;
    }

    public PacketInFx(FriendlyByteBuf buf) {
        this.entityId = buf.m_130242_();
        this.hidden = buf.readBoolean();
    }

    public void toBytes(FriendlyByteBuf buf) {
        buf.m_130130_(entityId);
        buf.writeBoolean(hidden);
    }

    /**
     * enqueueWork defers the call from the network thread to the main thread.
     */
    public void handle(Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                () -> () -> net.fendaza.addon.client.InFx.set(entityId, hidden)));
        ctx.get().setPacketHandled(true);
    }
}
