package net.fendaza.addon;

import net.minecraft.core.particles.ParticleType;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

/**
 * Particle types for the "fendaza" namespace; PARTICLES must be registered on the mod event
 * bus.
 */
public final class HxHParticles {
    private HxHParticles() {}

    /**
     * Registration is deferred, so KILLUA_LIGHTNING cannot be read before the particle registry
     * event.
     */
    public static final DeferredRegister<ParticleType<?>> PARTICLES =
            DeferredRegister.create(ForgeRegistries.PARTICLE_TYPES, "fendaza");

    /** Killua's lightning particle. */
    public static final RegistryObject<SimpleParticleType> KILLUA_LIGHTNING =
            PARTICLES.register("killua_lightning", () -> new SimpleParticleType(false));
}
