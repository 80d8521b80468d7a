/*
 * Two entity ids and a flag go over the wire in the order displayed, as, on, in both toBytes and
 * the buffer constructor, and handle hands all three to DisguiseHandler.set on the client main
 * thread.
 */
package net.fendaza.addon.network;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

// Toggles the client-side disguise of entity `displayed` as entity `as`.
public class PacketDisguise {
    private final int displayed;
    private final int as;
    private final boolean on;

    public PacketDisguise(int displayed, int as, boolean on) {
        this.displayed = displayed;
        this.as = as;
        this.on = on;
    }

    public PacketDisguise(FriendlyByteBuf buf) {
        this.displayed = buf.m_130242_();
        this.as = buf.m_130242_();
        this.on = buf.readBoolean();
    }

    public void toBytes(FriendlyByteBuf buf) {
        buf.m_130130_(displayed);
        buf.m_130130_(as);
        buf.writeBoolean(on);
    }

    public void handle(Supplier<NetworkEvent.Context> ctx) {
        // The inner supplier means the client-only DisguiseHandler class is touched only once the
        // client distribution is confirmed, and enqueueWork moves the call off the network thread.
        ctx.get().enqueueWork(() -> DistExecutor.unsafeRunWhenOn(net.minecraftforge.api.distmarker.Dist.CLIENT,
                () -> () -> net.fendaza.addon.client.DisguiseHandler.set(this.displayed, this.as, this.on)));
        ctx.get().setPacketHandled(true);
    }
}
