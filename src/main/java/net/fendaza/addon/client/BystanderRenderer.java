package net.fendaza.addon.client;

import net.fendaza.addon.BystanderEntity;
import net.minecraft.client.renderer.entity.EntityRendererProvider;

/**
 * Bystanders wear numbered textures (bystander_{skin}); rendering is shared via
 * {@link NpcPlayerRenderer}.
 */
public class BystanderRenderer extends net.fendaza.addon.client.NpcPlayerRenderer<BystanderEntity> {
    public BystanderRenderer(EntityRendererProvider.Context ctx) {
        // The texture name is built from the skin number, and skins 2 and up use the slim model.
        super(ctx, b -> tex("bystander_" + b.skin()), b -> b.skin() >= 2); // skins 2 and up use the slim model
    }
}
