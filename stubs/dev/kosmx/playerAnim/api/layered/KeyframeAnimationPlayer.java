// Stand-in for the host (PlayerAnimator), not its code: plays a keyframe animation: it runs to the animation's end
// tick, or on and on when the animation loops.
package dev.kosmx.playerAnim.api.layered;

import dev.kosmx.playerAnim.core.data.KeyframeAnimation;

public class KeyframeAnimationPlayer implements IAnimation {
    private final KeyframeAnimation data;
    private int tick;

    public KeyframeAnimationPlayer(KeyframeAnimation data) {
        this.data = data;
    }

    @Override
    public void tick() {
        if (isActive()) tick++;
    }

    @Override
    public boolean isActive() {
        return data.standinLoops() || tick < data.standinEndTick();
    }
}
