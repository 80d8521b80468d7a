// Stand-in for the host (Minecraft), not its code: a registered kind of particle.
package net.minecraft.core.particles;

public class ParticleType<T extends ParticleOptions> {
    /** overrideLimiter: whether the client shows it beyond the particle limit (particles are not shown here) */
    public ParticleType(boolean overrideLimiter) {}
}
