// Stand-in for the host (PlayerAnimator), not its code: a modifier on a layer; it wraps the rest of the layer
// (the next modifier, or the animation).
package dev.kosmx.playerAnim.api.layered.modifier;

import dev.kosmx.playerAnim.api.layered.IAnimation;

public abstract class AbstractModifier implements IAnimation {
    protected IAnimation anim;

    /** The next part of the layer this modifier works on (null when the layer has no animation). */
    public void setAnim(IAnimation anim) {
        this.anim = anim;
    }

    @Override
    public void tick() {
        if (anim != null) anim.tick();
    }

    @Override
    public boolean isActive() {
        return anim != null && anim.isActive();
    }
}
