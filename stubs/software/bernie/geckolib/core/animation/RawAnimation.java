// Stand-in for the host (GeckoLib), not its code: a sequence of named animations, each played once, held on its last frame, or looped.
package software.bernie.geckolib.core.animation;

import java.util.ArrayList;
import java.util.List;

public final class RawAnimation {
    private final List<String> stages = new ArrayList<>();

    private RawAnimation() {}

    public static RawAnimation begin() {
        return new RawAnimation();
    }

    public RawAnimation thenPlay(String animation) {
        stages.add(animation + " (once)");
        return this;
    }

    public RawAnimation thenPlayAndHold(String animation) {
        stages.add(animation + " (hold on last frame)");
        return this;
    }

    public RawAnimation thenLoop(String animation) {
        stages.add(animation + " (loop)");
        return this;
    }

    @Override
    public String toString() { return String.join(" -> ", stages); }
}
