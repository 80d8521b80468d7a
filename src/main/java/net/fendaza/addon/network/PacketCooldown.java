package net.fendaza.addon.network;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

// Syncs one named cooldown to the client. A negative tick count clears
// every synced cooldown instead.
public class PacketCooldown {

    private final String name;
    private final int ticks;

    public PacketCooldown(String name, int ticks) { this.name = name; this.ticks = ticks; }

    /** Tells the client to drop every synced cooldown. */
    public static PacketCooldown clearAll() { return new PacketCooldown("", -1); }

    /**
     * Reads in the same order toBytes writes: the name, capped at 64 chars, then a var-int tick
     * count. Changing one side without the other misreads every later field.
     */
    public PacketCooldown(FriendlyByteBuf buf) {
        this.name = buf.m_130136_(64);
        this.ticks = buf.m_130242_();
    }

    public void toBytes(FriendlyByteBuf buf) {
        buf.m_130072_(name, 64);
        buf.m_130130_(ticks);
    }

    public void handle(Supplier<NetworkEvent.Context> ctx) {
        // The work is queued onto the main thread and runs only on a physical client, so client
        // classes are never touched on a dedicated server.
        ctx.get().enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> {
            // Any negative value clears, not just the -1 that clearAll sends; the name is then
            // ignored.
            if (this.ticks < 0) net.fendaza.addon.client.ClientCooldowns.clear();
            else net.fendaza.addon.client.ClientCooldowns.set(this.name, this.ticks);
        }));
        ctx.get().setPacketHandled(true);
    }
}
