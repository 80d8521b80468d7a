// Stand-in for the host (GeckoLib), not its code: what a controller's predicate sees when it runs.
package software.bernie.geckolib.core.animation;

import software.bernie.geckolib.core.animatable.GeoAnimatable;
import software.bernie.geckolib.core.object.PlayState;

public class AnimationState<T extends GeoAnimatable> {
    private final T animatable;
    private final boolean moving;
    private AnimationController<T> controller;

    public AnimationState(T animatable, float limbSwing, float limbSwingAmount, float partialTick, boolean isMoving) {
        // limbSwing, limbSwingAmount and partialTick are dropped here; GeckoLib keeps them for
        // getLimbSwing, getLimbSwingAmount and getPartialTick.
        this.animatable = animatable;
        this.moving = isMoving;
    }

    public boolean isMoving() { return moving; }

    public AnimationController<T> getController() { return controller; }

    /** setAndContinue: sets the controller's animation and keeps playing. */
    public PlayState setAndContinue(RawAnimation animation) {
        controller.standinSetAnimation(animation);
        return PlayState.CONTINUE;
    }

    void standinWith(AnimationController<T> controller) {
        this.controller = controller;
    }
}
