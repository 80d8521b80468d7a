package net.fendaza.addon.client;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.Particle;
import net.minecraft.client.particle.ParticleProvider;
import net.minecraft.client.particle.ParticleRenderType;
import net.minecraft.client.particle.SpriteSet;
import net.minecraft.client.particle.TextureSheetParticle;
import net.minecraft.core.particles.SimpleParticleType;

/**
 * Killua's lightning spark: a short, full-bright flicker that runs through its sprite set and
 * keeps the small drift the server gave it.
 */
public class LightningAuraParticle extends TextureSheetParticle {

    private final SpriteSet sprites;

    /**
     * The velocity is kept as the provider passed it, and only the lifetime is random.
     */
    LightningAuraParticle(ClientLevel level, double x, double y, double z,
                          double xd, double yd, double zd, SpriteSet sprites) {
        super(level, x, y, z);
        // Kept because the sprite is set again on every tick, not only here.
        this.sprites = sprites;
        this.f_107215_ = xd;
        this.f_107216_ = yd;
        this.f_107217_ = zd;
        // 4 to 7 ticks, weightless and passing through blocks.
        this.f_107225_ = 4 + this.f_107223_.m_188503_(4);
        this.f_107226_ = 0;
        this.f_107219_ = false;
        this.m_108339_(sprites);
    }

    @Override
    public void m_5989_() {
        super.m_5989_();
        // The sprite follows the age, so the set plays once over the particle's life.
        this.m_108339_(sprites);
    }

    @Override
    public ParticleRenderType m_7556_() {
        return ParticleRenderType.f_107431_;
    }

    @Override
    public int m_6355_(float partialTick) {
        // The same value on every frame, whatever the light around it, so the spark stays
        // full-bright even in the dark.
        return 15728880;
    }

    public static class Provider implements ParticleProvider<SimpleParticleType> {
        private final SpriteSet sprites;

        public Provider(SpriteSet sprites) {
            this.sprites = sprites;
        }

        @Override
        public Particle m_6966_(SimpleParticleType type, ClientLevel level, double x, double y, double z,
                                double xd, double yd, double zd) {
            // Every particle gets its own instance, and all of them share this one sprite set.
            return new LightningAuraParticle(level, x, y, z, xd, yd, zd, sprites);
        }
    }
}
