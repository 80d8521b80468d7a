// Stand-in for the host (GeckoLib), not its code: a baked GeckoLib model; models are inert, so it holds no bones.
package software.bernie.geckolib.cache.object;

public final class BakedGeoModel {
}
