// Stand-in for the host (GeckoLib), not its code: a named animation channel; its predicate runs when asked and
// picks the animation, a triggerable animation starts by name; playback itself is inert.
package software.bernie.geckolib.core.animation;

import java.util.HashMap;
import java.util.Map;

import software.bernie.geckolib.core.animatable.GeoAnimatable;
import software.bernie.geckolib.core.object.PlayState;

public class AnimationController<T extends GeoAnimatable> {
    private final String name;
    private final AnimationStateHandler<T> handler;
    private final Map<String, RawAnimation> triggerable = new HashMap<>();
    private RawAnimation current;
    private State state = State.STOPPED;
    private double speed = 1;

    /**
     * The animatable and transitionTicks are ignored here; GeckoLib blends into a new animation
     * over that many ticks.
     */
    public AnimationController(T animatable, String name, int transitionTicks, AnimationStateHandler<T> handler) {
        this.name = name;
        this.handler = handler;
    }

    public String getName() { return name; }

    public AnimationController<T> triggerableAnim(String animName, RawAnimation animation) {
        triggerable.put(animName, animation);
        return this;
    }

    public void setAnimationSpeed(double speed) {
        this.speed = speed;
    }

    /** Runs the predicate: CONTINUE keeps the animation it set running, STOP stops the controller. */
    public PlayState standinRun(AnimationState<T> state) {
        state.standinWith(this);
        PlayState result = handler.handle(state);
        if (result == PlayState.STOP) current = null;
        this.state = result == PlayState.STOP ? State.STOPPED : State.RUNNING;
        return result;
    }

    /** Starts a triggerable animation; false when the controller has none by that name. */
    public boolean standinTrigger(String animName) {
        RawAnimation anim = triggerable.get(animName);
        if (anim == null) return false;
        current = anim;
        state = State.RUNNING;
        return true;
    }

    void standinSetAnimation(RawAnimation animation) {
        current = animation;
    }

    public State getAnimationState() { return state; }

    @FunctionalInterface
    public interface AnimationStateHandler<A extends GeoAnimatable> {
        PlayState handle(AnimationState<A> state);
    }

    public enum State { RUNNING, STOPPED }
}
