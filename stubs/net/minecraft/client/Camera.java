// Stand-in for the host (Minecraft), not its code: the view point, with its position and its look, left and up
// directions computed from its yaw and pitch.
package net.minecraft.client;

import org.joml.Quaternionf;
import org.joml.Vector3f;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

public class Camera {
    private Vec3 position = Vec3.f_82478_;
    private final Quaternionf rotation = new Quaternionf();

    /** getPosition */
    public Vec3 m_90583_() {
        return position;
    }

    /** setPosition */
    protected void m_90584_(double x, double y, double z) {
        position = new Vec3(x, y, z);
    }

    /** Puts the camera at the entity's eyes, looking where the entity looks. */
    public void standinSetup(Entity entity, float partialTick) {
        // Always at the eyes; Minecraft's setup pulls back in third person.
        position = entity.m_20299_(partialTick);
        float rad = (float) Math.PI / 180f;
        rotation.rotationYXZ(-entity.m_146908_() * rad, entity.m_146909_() * rad, 0);
    }

    /** getLookVector */
    public Vector3f m_253058_() {
        return new Vector3f(0, 0, 1).rotate(rotation);
    }

    /** getUpVector */
    public Vector3f m_253028_() {
        return new Vector3f(0, 1, 0).rotate(rotation);
    }

    /** getLeftVector */
    public Vector3f m_252775_() {
        return new Vector3f(1, 0, 0).rotate(rotation);
    }
}
