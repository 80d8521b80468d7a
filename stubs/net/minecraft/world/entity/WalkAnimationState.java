// Stand-in for the host (Minecraft), not its code: a living body's walk cycle (speed and position); only drawing
// reads it (the limb swing a renderer hands its model).
package net.minecraft.world.entity;

public class WalkAnimationState {
    private float speed, position;

    /** update: the speed eases toward the target by the factor; the position advances by it. */
    public void m_267566_(float target, float factor) {
        speed += (target - speed) * factor;
        position += speed;
    }

    public float standinPosition() {
        return position;
    }

    public float standinSpeed() {
        return speed;
    }
}
