// Stand-in for the host (Minecraft), not its code: what a particle is (its type and options).
package net.minecraft.core.particles;

public interface ParticleOptions {
    ParticleType<?> standinType();
}
