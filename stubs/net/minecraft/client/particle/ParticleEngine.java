// Stand-in for the host (Minecraft), not its code: the client particle providers by particle type (client
// particles are inert, so nothing is spawned from them here).
package net.minecraft.client.particle;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleType;

public class ParticleEngine {
    private final Map<ParticleType<?>, ParticleProvider<?>> providers = new HashMap<>();

    public <T extends ParticleOptions> void standinRegister(ParticleType<T> type, ParticleProvider<T> provider) {
        providers.put(type, provider);
    }

    public ParticleProvider<?> standinProvider(ParticleType<?> type) {
        return providers.get(type);
    }

    /** Makes a particle's provider from the particle type's sprite set. */
    @FunctionalInterface
    public interface SpriteParticleRegistration<T extends ParticleOptions> {
        ParticleProvider<T> standinCreate(SpriteSet sprites);
    }
}
