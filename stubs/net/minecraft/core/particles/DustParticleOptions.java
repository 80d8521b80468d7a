// Stand-in for the host (Minecraft), not its code: a coloured dust particle (RGB 0..1 and a scale).
package net.minecraft.core.particles;

import org.joml.Vector3f;

public class DustParticleOptions implements ParticleOptions {
    private final Vector3f color;
    private final float scale;

    public DustParticleOptions(Vector3f color, float scale) {
        this.color = color;
        // Minecraft clamps scale to 0.01..4; stored unclamped here.
        this.scale = scale;
    }
}
