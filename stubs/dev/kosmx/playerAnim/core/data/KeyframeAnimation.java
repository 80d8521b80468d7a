// Stand-in for the host (PlayerAnimator), not its code: a loaded player animation, as far as its timing goes
// (its name, its length in ticks and whether it loops); the keyframes themselves are not kept (posing is inert).
package dev.kosmx.playerAnim.core.data;

public final class KeyframeAnimation {
    private final String name;
    private final int endTick;
    private final boolean loop;

    public KeyframeAnimation(String name, int endTick, boolean loop) {
        this.name = name;
        this.endTick = endTick;
        this.loop = loop;
    }

    public int standinEndTick() { return endTick; }

    public boolean standinLoops() { return loop; }

    @Override
    public String toString() { return name; }
}
