/*
 * Built by the sender with the four-argument constructor, toBytes writes owner, kind, the hand
 * flag and ticks in that order, and the buffer constructor reads them back in the same order. On
 * receipt, handle queues a call to CrazySlotsFx.add with all four values on the main thread, and
 * only a client distribution runs it.
 */
package net.fendaza.addon.network;

import java.util.function.Supplier;

import net.fendaza.addon.client.CrazySlotsFx;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

// Crazy Slots client effect for one owner entity: WALTZ, SLAM or STOP.
// `left` selects the hand; `ticks` is passed on as the effect's length.
public class PacketCrazySlotsFx {

    /**
     * Kind codes travel as plain ints; nothing in this class checks that kind is one of these
     * three.
     */
    public static final int WALTZ = 1;
    public static final int SLAM = 2;
    public static final int STOP = 3;

    private final int owner;
    private final int kind;
    private final boolean left;
    private final int ticks;

    public PacketCrazySlotsFx(int owner, int kind, boolean left, int ticks) {
        this.owner = owner;
        this.kind = kind;
        this.left = left;
        this.ticks = ticks;
    }

    public PacketCrazySlotsFx(FriendlyByteBuf buf) {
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
                () -> () -> CrazySlotsFx.add(owner, kind, left, ticks)));
        ctx.get().setPacketHandled(true);
    }
}
