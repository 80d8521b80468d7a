/*
 * toBytes writes the entity id, then a presence flag, then the look's own data only when a look
 * exists. The buffer constructor reads the flag first and calls NeedleAppearance.read only when it
 * is true. handle passes the id and the look, which may be null, to NeedleDisguise.set on the
 * client main thread.
 */
package net.fendaza.addon.network;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

// Sets one entity's Needle disguise on the client; a null look is sent as
// absent and passed on as null.
public class PacketNeedleDisguise {

    private final int entityId;
    private final net.fendaza.addon.NeedleAppearance look;

    public PacketNeedleDisguise(int entityId, net.fendaza.addon.NeedleAppearance look) {
        this.entityId = entityId;
        this.look = look;
    }

    public PacketNeedleDisguise(FriendlyByteBuf buf) {
        this.entityId = buf.m_130242_();
        this.look = buf.readBoolean() ? net.fendaza.addon.NeedleAppearance.read(buf) : null;
    }

    public void toBytes(FriendlyByteBuf buf) {
        buf.m_130130_(entityId);
        // The flag must come before the look's bytes, since the reader uses it to decide whether
        // any follow.
        buf.writeBoolean(look != null);
        if (look != null) look.write(buf);
    }

    public void handle(Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                () -> () -> net.fendaza.addon.client.NeedleDisguise.set(entityId, look)));
        ctx.get().setPacketHandled(true);
    }
}
