// Stand-in for the host (GeckoLib), not its code: the animation state of one animatable (its controller manager,
// made when first needed so the animatable is fully built before it registers its controllers).
package software.bernie.geckolib.core.animatable.instance;

import software.bernie.geckolib.core.animatable.GeoAnimatable;
import software.bernie.geckolib.core.animation.AnimatableManager;

public class AnimatableInstanceCache {
    private final GeoAnimatable animatable;
    private AnimatableManager<?> manager;

    public AnimatableInstanceCache(GeoAnimatable animatable) {
        this.animatable = animatable;
    }

    public AnimatableManager<?> standinManager() {
        if (manager == null) manager = new AnimatableManager<>(animatable);
        return manager;
    }
}
