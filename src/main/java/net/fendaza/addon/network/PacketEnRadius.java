package net.fendaza.addon.network;

import java.util.function.Supplier;

import net.fendaza.abilities.Combat;
import net.fendaza.addon.NenAddonData;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

/** A player picks their En radius on the Mastery screen; ignored until their Nen is unlocked. */
public class PacketEnRadius {
    private final float radius;

    public PacketEnRadius(float radius) {
        this.radius = radius;
    }

    public PacketEnRadius(FriendlyByteBuf buf) {
        // A raw float straight from the client, with no range check at this point.
        this.radius = buf.readFloat();
    }

    public void toBytes(FriendlyByteBuf buf) {
        buf.writeFloat(radius);
    }

    /**
     * Server-bound: the sender is the player whose En radius changes.
     */
    public void handle(Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> {
            ServerPlayer sp = ctx.get().getSender();
            // Without a sending player there is nobody to apply the radius to.
            if (sp == null) return;
            Combat c = Combat.get(sp);
            // A player with no Combat data, or with Nen still locked, is ignored and gets no
            // reply.
            if (c == null || !c.hasNenUnlocked()) return;
            // setEnChosen clamps the radius itself.
            NenAddonData.get(sp).setEnChosen(radius);
        });
        ctx.get().setPacketHandled(true);
    }
}
