// Stand-in for the host (GeckoLib), not its code: whether a controller keeps playing.
package software.bernie.geckolib.core.object;

public enum PlayState { CONTINUE, STOP }
