/*
 * Carries one Blinky effect event to clients: the owner entity id, one of the kind constants, a
 * left flag and a tick count, which handle passes to BlinkyFx.add on the client.
 */
package net.fendaza.addon.network;

import java.util.function.Supplier;

import net.fendaza.addon.client.BlinkyFx;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

// Blinky effects, sent to clients so they draw them
public class PacketBlinkyFx {

    // effect kinds
    public static final int SWING = 1;
    public static final int HEAVY = 2;
    public static final int DRAIN = 3;
    public static final int STOP = 4;

    private final int owner;
    private final int kind;
    private final boolean left;
    private final int ticks;

    /**
     * kind is not checked against the constants, so any int is sent and delivered unchanged.
     */
    public PacketBlinkyFx(int owner, int kind, boolean left, int ticks) {
        this.owner = owner;
        this.kind = kind;
        this.left = left;
        this.ticks = ticks;
    }

    /**
     * Read order matches toBytes: owner, kind, left, then ticks; changing one side without the
     * other misreads every later field.
     */
    public PacketBlinkyFx(FriendlyByteBuf buf) {
        this.owner = buf.m_130242_();
        this.kind = buf.m_130242_();
        this.left = buf.readBoolean();
        this.ticks = buf.m_130242_();
    }

    public void toBytes(FriendlyByteBuf buf) {
        buf.m_130130_(owner);
        buf.m_130130_(kind);
        buf.writeBoolean(left);
        buf.m_130130_(ticks);
    }

    public void handle(Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                () -> () -> BlinkyFx.add(owner, kind, left, ticks)));
        ctx.get().setPacketHandled(true);
    }
}
