// Stand-in for the host (PlayerAnimator), not its code: a fade from the previous animation into the next one over
// a number of ticks (the blend itself is inert; the layer stays active while it fades).
package dev.kosmx.playerAnim.api.layered.modifier;

import dev.kosmx.playerAnim.api.layered.IAnimation;
import dev.kosmx.playerAnim.core.util.Ease;

public abstract class AbstractFadeModifier extends AbstractModifier {
    private final int length;
    private int age;
    private IAnimation beginAnimation;

    protected AbstractFadeModifier(int length) {
        this.length = length;
    }

    /** standardFadeIn: a fade of the given length in ticks. */
    public static AbstractFadeModifier standardFadeIn(int length, Ease ease) {
        // The ease is ignored here; in PlayerAnimator it shapes the fade.
        return new AbstractFadeModifier(length) {};
    }

    /** The animation faded out of. */
    public void setBeginAnimation(IAnimation begin) {
        this.beginAnimation = begin;
    }

    public boolean standinFading() {
        return age < length;
    }

    @Override
    public void tick() {
        if (age < length) age++;
        if (beginAnimation != null) beginAnimation.tick();
        super.tick();
    }

    @Override
    public boolean isActive() {
        return standinFading() || super.isActive();
    }
}
