// Stand-in for the host (Forge), not its code: the context a message handler receives.
package net.minecraftforge.network;

import java.util.concurrent.CompletableFuture;
import net.minecraft.client.Minecraft;
import net.minecraft.server.level.ServerPlayer;
import standin.Host;
import standin.Network;

public class NetworkEvent {
    public static class Context {
        private final NetworkDirection direction;
        private final ServerPlayer sender;

        public Context(NetworkDirection direction, ServerPlayer sender) {
            this.direction = direction;
            this.sender = sender;
        }

        /** The player who sent a message to the server; null on the client. */
        public ServerPlayer getSender() { return sender; }

        /**
         * Runs the work on the receiving side's main thread: called at delivery (the network thread) it
         * goes on that side's queue, run at the start of its next tick; called on the main thread (a
         * main-thread consumer) it runs at once.
         */
        public CompletableFuture<Void> enqueueWork(Runnable work) {
            if (!Network.delivering()) {
                work.run();
                return CompletableFuture.completedFuture(null);
            }
            CompletableFuture<Void> done = new CompletableFuture<>();
            Runnable task = () -> {
                work.run();
                done.complete(null);
            };
            if (direction == NetworkDirection.PLAY_TO_SERVER) Host.server().standinExecute(task);
            else Minecraft.m_91087_().standinExecute(task);
            return done;
        }

        /** Nothing else would handle the message in-process, so the flag changes nothing. */
        public void setPacketHandled(boolean value) {}
    }
}
