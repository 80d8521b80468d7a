// Stand-in for the host (Minecraft), not its code: a particle drawn as one sprite from a sprite set; drawing is inert.
package net.minecraft.client.particle;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;

public abstract class TextureSheetParticle extends Particle {
    /** sprite */
    protected TextureAtlasSprite f_108321_;

    protected TextureSheetParticle(ClientLevel level, double x, double y, double z) {
        super(level, x, y, z);
    }

    /** setSpriteFromAge: the sprite for how far the particle is through its life. */
    public void m_108339_(SpriteSet sprites) {
        // Set even once removed; Minecraft skips removed particles.
        f_108321_ = sprites.m_5819_(f_107224_, f_107225_);
    }
}
