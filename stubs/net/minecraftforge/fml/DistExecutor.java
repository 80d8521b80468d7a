// Stand-in for the host (Forge), not its code: runs side-only code when the side matches; the stand-in
// runs the client, so Dist.CLIENT code runs.
package net.minecraftforge.fml;

import java.util.function.Supplier;
import net.minecraftforge.api.distmarker.Dist;

public final class DistExecutor {
    private DistExecutor() {}

    public static void unsafeRunWhenOn(Dist dist, Supplier<Runnable> toRun) {
        // Always the client here; Forge checks the side it runs on.
        if (dist == Dist.CLIENT) toRun.get().run();
    }
}
