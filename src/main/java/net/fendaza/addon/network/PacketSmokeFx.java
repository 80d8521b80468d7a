/*
 * Carries a smoke move from the server to clients as an owner id, a kind and a hand flag, written
 * by toBytes in the order the buffer constructor reads them. handle passes them to SmokeFx.add on
 * the client's main thread.
 */
package net.fendaza.addon.network;

import java.util.function.Supplier;

import net.fendaza.addon.client.SmokeFx;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/**
 * Tells every viewer that a player played a smoke move — the blow or the jail.
 * The hand is carried in {@code left}.
 */
public class PacketSmokeFx {
    public static final int BLOW = 1;
    public static final int JAIL = 2;

    private final int owner;
    /**
     * Meant for BLOW or JAIL, but nothing is checked here, so any int is sent and forwarded.
     */
    private final int kind;
    private final boolean left;

    public PacketSmokeFx(int owner, int kind, boolean left) {
        this.owner = owner;
        this.kind = kind;
        this.left = left;
    }

    public PacketSmokeFx(FriendlyByteBuf buf) {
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
            () -> () -> SmokeFx.add(owner, kind, left)));
        // The packet is marked handled right away; the effect itself runs later, when the queued
        // work runs.
        ctx.get().setPacketHandled(true);
    }
}
