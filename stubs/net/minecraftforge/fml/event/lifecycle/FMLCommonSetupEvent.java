// Stand-in for the host (Forge), not its code: common setup on the mod bus; queued work runs at once
// (there is only the one thread).
package net.minecraftforge.fml.event.lifecycle;

import java.util.concurrent.CompletableFuture;
import net.minecraftforge.eventbus.api.Event;

public class FMLCommonSetupEvent extends Event {
    public CompletableFuture<Void> enqueueWork(Runnable work) {
        // Runs the work at once, unlike Forge, which queues it to run on the main thread after the
        // event.
        work.run();
        return CompletableFuture.completedFuture(null);
    }
}
