/*
 * toBytes writes three entity ids and two flags, and the buffer constructor reads them back in the
 * same order: owner, double, devil, active, affected. handle passes all five unchanged to
 * LaplaceFx.set on the client main thread.
 */
package net.fendaza.addon.network;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

// Sets the Laplace visual state for an owner, its double and its devil
// entity; `active` and `affected` are passed through to the client.
public class PacketLaplaceFx {

    private final int ownerId;
    private final int doubleId;
    private final int devilId;
    private final boolean active;
    private final boolean affected;

    /**
     * Argument order matters: the three ids are all ints and the two flags are both booleans, so
     * swapping two of the same type still compiles but sends the wrong value.
     */
    public PacketLaplaceFx(int ownerId, int doubleId, int devilId, boolean active, boolean affected) {
        this.ownerId = ownerId;
        this.doubleId = doubleId;
        this.devilId = devilId;
        this.active = active;
        this.affected = affected;
    }

    public PacketLaplaceFx(FriendlyByteBuf buf) {
        this.ownerId = buf.m_130242_();
        this.doubleId = buf.m_130242_();
        this.devilId = buf.m_130242_();
        // The two booleans must stay in this order to match toBytes.
        this.active = buf.readBoolean();
        this.affected = buf.readBoolean();
    }

    public void toBytes(FriendlyByteBuf buf) {
        buf.m_130130_(ownerId);
        buf.m_130130_(doubleId);
        buf.m_130130_(devilId);
        buf.writeBoolean(active);
        buf.writeBoolean(affected);
    }

    public void handle(Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                () -> () -> net.fendaza.addon.client.LaplaceFx.set(
                        ownerId, doubleId, devilId, active, affected)));
        ctx.get().setPacketHandled(true);
    }
}
