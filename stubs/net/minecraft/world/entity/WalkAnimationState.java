// Stand-in for the host (Minecraft), not its code: a living body's walk cycle (speed and position).
package net.minecraft.world.entity;

public class WalkAnimationState {
    private float speedOld, speed, position;

    /** update: the speed eases toward the target by the factor; the position advances by it. */
    public void m_267566_(float target, float factor) {
        speedOld = speed;
        speed += (target - speed) * factor;
        position += speed;
    }

    public float standinSpeed() { return speed; }
    public float standinPosition() { return position; }
}
