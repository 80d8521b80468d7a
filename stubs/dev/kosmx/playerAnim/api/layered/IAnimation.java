// Stand-in for the host (PlayerAnimator), not its code: one animation on a player's animation stack; posing the
// model from it is inert, its timing is real.
package dev.kosmx.playerAnim.api.layered;

public interface IAnimation {
    /** Advances one client tick. */
    void tick();

    /** Whether it is playing. */
    boolean isActive();
}
