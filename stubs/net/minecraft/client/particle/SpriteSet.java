// Stand-in for the host (Minecraft), not its code: the sprites of one particle type.
package net.minecraft.client.particle;

import net.minecraft.client.renderer.texture.TextureAtlasSprite;

public interface SpriteSet {
    /** get: the sprite at this point of a particle's life */
    TextureAtlasSprite m_5819_(int age, int lifetime);
}
