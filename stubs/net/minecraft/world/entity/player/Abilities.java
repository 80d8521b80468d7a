// Stand-in for the host (Minecraft), not its code: what a player may do (creative, flying, invulnerable).
package net.minecraft.world.entity.player;

public class Abilities {
    public boolean standinInvulnerable;
    public boolean standinFlying;
    public boolean standinMayfly;
    /** instabuild (creative) */
    public boolean f_35937_;
    public boolean standinMayBuild = true;

    public void standinCopyFrom(Abilities o) {
        standinInvulnerable = o.standinInvulnerable;
        standinFlying = o.standinFlying;
        standinMayfly = o.standinMayfly;
        f_35937_ = o.f_35937_;
        standinMayBuild = o.standinMayBuild;
    }
}
