// Stand-in for the host (Forge), not its code: the in-process connection between the integrated server
// and the one client: two queues of encoded messages, delivered by the game tick (standin.Host.tick).
package standin;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkRegistry;
import net.minecraftforge.network.simple.SimpleChannel;

public final class Network {
    private record Sent(ResourceLocation channel, FriendlyByteBuf buf) {}

    private static final List<Sent> toClient = new ArrayList<>();
    private static final List<Sent> toServer = new ArrayList<>();
    /** True while messages are being delivered: the stand-in's network thread. */
    private static boolean delivering;

    private Network() {}

    public static void queueToClient(ResourceLocation channel, FriendlyByteBuf buf) { toClient.add(new Sent(channel, buf)); }

    public static void queueToServer(ResourceLocation channel, FriendlyByteBuf buf) { toServer.add(new Sent(channel, buf)); }

    /** Whether the caller runs as the network thread (inside a delivery) rather than a side's main thread. */
    public static boolean delivering() { return delivering; }

    /** Delivers what the server sent (after the server tick). */
    public static void flushToClient() { flush(toClient, NetworkDirection.PLAY_TO_CLIENT); }

    /** Delivers what the client sent (after the client tick), with the server player as sender. */
    public static void flushToServer() { flush(toServer, NetworkDirection.PLAY_TO_SERVER); }

    private static void flush(List<Sent> queue, NetworkDirection direction) {
        List<Sent> batch = new ArrayList<>(queue);
        queue.clear();
        ServerPlayer sender = direction == NetworkDirection.PLAY_TO_SERVER ? Host.player() : null;
        // Delivery happens only when a tick flushes, on the caller's thread, whereas the game's
        // connection delivers on its own network thread.
        delivering = true;
        try {
            for (Sent s : batch) {
                SimpleChannel channel = NetworkRegistry.standinChannel(s.channel);
                if (channel == null || direction == NetworkDirection.PLAY_TO_SERVER && sender == null) continue;
                channel.standinReceive(s.buf, direction, sender);
            }
        } finally {
            delivering = false;
        }
    }

    /** Drops what is still queued (a player logging out). */
    static void clear() {
        toClient.clear();
        toServer.clear();
    }
}
