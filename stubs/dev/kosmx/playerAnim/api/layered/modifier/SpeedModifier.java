// Stand-in for the host (PlayerAnimator), not its code: plays the rest of the layer faster or slower (whole ticks
// are passed on, the fraction is carried over).
package dev.kosmx.playerAnim.api.layered.modifier;

public class SpeedModifier extends AbstractModifier {
    private final float speed;
    private float carried;

    public SpeedModifier(float speed) {
        this.speed = speed;
    }

    @Override
    public void tick() {
        carried += speed;
        while (carried >= 1) {
            carried--;
            super.tick();
        }
    }
}
