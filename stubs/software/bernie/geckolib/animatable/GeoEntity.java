// Stand-in for the host (GeckoLib), not its code: an entity animated by GeckoLib.
package software.bernie.geckolib.animatable;

import software.bernie.geckolib.core.animatable.GeoAnimatable;
import software.bernie.geckolib.core.animation.AnimationController;

public interface GeoEntity extends GeoAnimatable {
    /** triggerAnim: starts a triggerable animation on the named controller (on every controller when the name is null). */
    default void triggerAnim(String controllerName, String animName) {
        // Triggers locally only; GeckoLib, called on the server, sends the trigger to the tracking
        // clients.
        for (AnimationController<?> c : getAnimatableInstanceCache().standinManager().standinControllers().values()) {
            if (controllerName == null || controllerName.equals(c.getName())) c.standinTrigger(animName);
        }
    }
}
