/*
 * Reuses the NPC player renderer, giving it tex("hina") for every entity and a test that always
 * returns false.
 */
package net.fendaza.addon.client;

import net.fendaza.addon.HinaEntity;
import net.minecraft.client.renderer.entity.EntityRendererProvider;

public class HinaRenderer extends NpcPlayerRenderer<HinaEntity> {
    public HinaRenderer(EntityRendererProvider.Context ctx) {
        super(ctx, h -> tex("hina"), h -> false);
    }
}
