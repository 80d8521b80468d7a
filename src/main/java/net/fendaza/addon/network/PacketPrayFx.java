/*
 * Sends a pray pose for a player, given by entity id, to clients along with a tick count and a
 * style number. handle passes these to PrayFx.set on the main thread.
 */
package net.fendaza.addon.network;

import java.util.function.Supplier;

import net.fendaza.addon.client.PrayFx;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/**
 * Tells clients to show the pray pose on a player for the given ticks, in the given style.
 */
public class PacketPrayFx {
    private final int owner;
    private final int ticks;
    private final int style;

    /**
     * The two-argument form defaults the style to 0, so callers that don't pick a style still send
     * all three fields.
     */
    public PacketPrayFx(int owner, int ticks) {
        this(owner, ticks, 0);
    }

    public PacketPrayFx(int owner, int ticks, int style) {
        this.owner = owner;
        this.ticks = ticks;
        this.style = style;
    }

    public PacketPrayFx(FriendlyByteBuf buf) {
        owner = buf.m_130242_();
        ticks = buf.m_130242_();
        // style is read unconditionally because toBytes always writes it, even when it was
        // defaulted.
        style = buf.m_130242_();
    }

    public void toBytes(FriendlyByteBuf buf) {
        buf.m_130130_(owner);
        buf.m_130130_(ticks);
        buf.m_130130_(style);
    }

    public void handle(Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
            () -> () -> PrayFx.set(owner, ticks, style)));
        ctx.get().setPacketHandled(true);
    }
}
