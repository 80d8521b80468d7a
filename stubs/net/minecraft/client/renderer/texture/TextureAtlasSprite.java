// Stand-in for the host (Minecraft), not its code: a sprite on a texture atlas, known by name (textures are inert).
package net.minecraft.client.renderer.texture;

import net.minecraft.resources.ResourceLocation;

public class TextureAtlasSprite {
    private final ResourceLocation name;

    public TextureAtlasSprite(ResourceLocation name) {
        this.name = name;
    }

    @Override
    public String toString() { return "sprite " + name; }
}
