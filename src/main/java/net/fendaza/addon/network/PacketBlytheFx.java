/*
 * Carries one player's Doctor Blythe state from server to client. The constructor that takes a
 * buffer reads the fields in exactly the order toBytes writes them, and handle passes them to
 * BlytheFx.set on the client main thread.
 */
package net.fendaza.addon.network;

import java.util.function.Supplier;

import net.fendaza.addon.client.BlytheFx;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/** Server -> client state of a player's Doctor Blythe: anchor, facing and the ids she treats. */
public class PacketBlytheFx {

    private final int owner;
    private final boolean active;
    private final double x;
    private final double y;
    private final double z;
    private final float yaw;
    /**
     * Sent as a count followed by one entry per id, so any length makes the round trip, including
     * zero.
     */
    private final int[] targets;

    public PacketBlytheFx(int owner, boolean active, double x, double y, double z,
                          float yaw, int[] targets) {
        this.owner = owner;
        this.active = active;
        this.x = x;
        this.y = y;
        this.z = z;
        this.yaw = yaw;
        this.targets = targets;
    }

    /**
     * Read in the order toBytes writes: owner, active, x, y, z, yaw, then a count and the ids.
     */
    public PacketBlytheFx(FriendlyByteBuf buf) {
        this.owner = buf.m_130242_();
        this.active = buf.readBoolean();
        this.x = buf.readDouble();
        this.y = buf.readDouble();
        this.z = buf.readDouble();
        this.yaw = buf.readFloat();
        int n = buf.m_130242_();
        this.targets = new int[n];
        for (int i = 0; i < n; i++) this.targets[i] = buf.m_130242_();
    }

    public void toBytes(FriendlyByteBuf buf) {
        // Entity ids and the count are written as variable-length ints, which stay short for small
        // values; the position goes as full doubles.
        buf.m_130130_(owner);
        buf.writeBoolean(active);
        buf.writeDouble(x);
        buf.writeDouble(y);
        buf.writeDouble(z);
        buf.writeFloat(yaw);
        buf.m_130130_(targets.length);
        for (int id : targets) buf.m_130130_(id);
    }

    public void handle(Supplier<NetworkEvent.Context> ctx) {
        // The work is queued onto the main thread, and the nested supplier runs only on the
        // client, so a dedicated server never touches BlytheFx.
        ctx.get().enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                () -> () -> BlytheFx.set(owner, active, x, y, z, yaw, targets)));
        ctx.get().setPacketHandled(true);
    }
}
