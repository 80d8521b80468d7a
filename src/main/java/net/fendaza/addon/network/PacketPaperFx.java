/*
 * Carries a paper move from the server to clients as an owner id, a move kind and a hand flag.
 * toBytes and the buffer constructor use the same order, and handle passes the three values to
 * PaperFx.add on the client's main thread. On a dedicated server the call does nothing.
 */
package net.fendaza.addon.network;

import java.util.function.Supplier;

import net.fendaza.addon.client.PaperFx;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/**
 * Tells nearby viewers that a player pulled a paper move — Drop, Wave or Swarm.
 * The hand is carried in {@code left}.
 */
public class PacketPaperFx {
    public static final int DROP = 1;
    public static final int WAVE = 2;
    public static final int SWARM = 3;

    private final int owner;
    /**
     * Meant to hold DROP, WAVE or SWARM, but no value is checked here, so any int is written and
     * forwarded.
     */
    private final int kind;
    private final boolean left;

    public PacketPaperFx(int owner, int kind, boolean left) {
        this.owner = owner;
        this.kind = kind;
        this.left = left;
    }

    public PacketPaperFx(FriendlyByteBuf buf) {
        owner = buf.m_130242_();
        kind = buf.m_130242_();
        left = buf.readBoolean();
    }

    public void toBytes(FriendlyByteBuf buf) {
        buf.m_130130_(owner);
        buf.m_130130_(kind);
        buf.writeBoolean(left);
    }

    public void handle(Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
            () -> () -> PaperFx.add(owner, kind, left)));
        ctx.get().setPacketHandled(true);
    }
}
