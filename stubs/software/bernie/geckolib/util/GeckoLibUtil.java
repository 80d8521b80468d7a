// Stand-in for the host (GeckoLib), not its code: helpers the mod calls.
package software.bernie.geckolib.util;

import software.bernie.geckolib.core.animatable.GeoAnimatable;
import software.bernie.geckolib.core.animatable.instance.AnimatableInstanceCache;

public final class GeckoLibUtil {
    private GeckoLibUtil() {}

    public static AnimatableInstanceCache createInstanceCache(GeoAnimatable animatable) {
        // GeckoLib makes a singleton cache or an instanced one depending on the animatable's kind;
        // this stub builds the same plain cache for every animatable.
        return new AnimatableInstanceCache(animatable);
    }
}
