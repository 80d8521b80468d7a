// Stand-in for the host (Minecraft), not its code: the options of a particle the mod sends or adds (particles are
// only counted or not shown here, so nothing reads them).
package net.minecraft.core.particles;

public interface ParticleOptions {
}
