/*
 * Carries the client's Z key state to the server as one boolean. On the server main thread, it is
 * handed to eight ability classes, each of which receives it with the sending player through
 * setZHeld.
 */
package net.fendaza.addon.network;

import java.util.function.Supplier;

import net.fendaza.addon.BlackVoice;
import net.fendaza.addon.ChainManager;
import net.fendaza.addon.DragonHead;
import net.fendaza.addon.ExplosiveOrbs;
import net.fendaza.addon.Jajanken;
import net.fendaza.addon.NenStitches;
import net.fendaza.addon.RipperCyclotron;
import net.fendaza.addon.SkillHunter;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

/** client -> server: Z key state, passed on to the abilities that use it as a held modifier. */
public class PacketZHold {

    private final boolean held;

    public PacketZHold(boolean held) {
        this.held = held;
    }

    public PacketZHold(FriendlyByteBuf buf) {
        this.held = buf.readBoolean();
    }

    public void toBytes(FriendlyByteBuf buf) {
        buf.writeBoolean(held);
    }

    public void handle(Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> {
            ServerPlayer sp = ctx.get().getSender();
            // getSender is null when no player sent the packet, and then no ability is updated.
            if (sp != null) {
                // Every listed ability gets the same value in this fixed order, and an ability
                // left out of this list never receives the key state.
                SkillHunter.setZHeld(sp, held);
                ExplosiveOrbs.setZHeld(sp, held);
                DragonHead.setZHeld(sp, held);
                Jajanken.setZHeld(sp, held);
                RipperCyclotron.setZHeld(sp, held);
                NenStitches.setZHeld(sp, held);
                BlackVoice.setZHeld(sp, held);
                ChainManager.setZHeld(sp, held);
            }
        });
        ctx.get().setPacketHandled(true);
    }
}
