// Stand-in for the host (PlayerAnimator), not its code: a layer of a player's animation stack: one animation and
// the modifiers around it (speed, fades), in order.
package dev.kosmx.playerAnim.api.layered;

import java.util.ArrayList;
import java.util.List;

import dev.kosmx.playerAnim.api.layered.modifier.AbstractFadeModifier;
import dev.kosmx.playerAnim.api.layered.modifier.AbstractModifier;

public class ModifierLayer<T extends IAnimation> implements IAnimation {
    private final List<AbstractModifier> modifiers = new ArrayList<>();
    private T animation;

    public ModifierLayer() {}

    public T getAnimation() {
        return animation;
    }

    public void setAnimation(T animation) {
        this.animation = animation;
        link();
    }

    /** Fades from what plays now into the new animation (or into nothing); with nothing playing it just switches. */
    public void replaceAnimationWithFade(AbstractFadeModifier fade, T animation) {
        if (this.animation != null && this.animation.isActive()) {
            fade.setBeginAnimation(this.animation);
            modifiers.add(fade);
        }
        setAnimation(animation);
    }

    public void addModifier(AbstractModifier modifier, int index) {
        modifiers.add(index, modifier);
        link();
    }

    public void removeModifier(int index) {
        modifiers.remove(index);
        link();
    }

    /** Each modifier works on the next one; the last works on the animation. */
    private void link() {
        for (int i = 0; i < modifiers.size(); i++) {
            modifiers.get(i).setAnim(i + 1 < modifiers.size() ? modifiers.get(i + 1) : animation);
        }
    }

    /** Advances the layer; a fade that has run its length is dropped. */
    @Override
    public void tick() {
        if (!modifiers.isEmpty()) modifiers.get(0).tick();
        else if (animation != null) animation.tick();
        if (modifiers.removeIf(m -> m instanceof AbstractFadeModifier f && !f.standinFading())) link();
    }

    @Override
    public boolean isActive() {
        return modifiers.isEmpty() ? animation != null && animation.isActive() : modifiers.get(0).isActive();
    }
}
