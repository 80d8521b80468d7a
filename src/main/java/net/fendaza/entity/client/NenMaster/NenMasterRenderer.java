/*
 * Renders the Kite NPC through the shared player-style NPC renderer, using one fixed texture for
 * every instance.
 */
package net.fendaza.entity.client.NenMaster;

import net.fendaza.addon.client.NpcPlayerRenderer;
import net.fendaza.entity.custom.NenMasterEntity;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;

public class NenMasterRenderer extends NpcPlayerRenderer<NenMasterEntity> {

    public static final ResourceLocation KITE_TEXTURE = ResourceLocation.fromNamespaceAndPath("fendaza", "textures/entity/kite_master.png");

    public NenMasterRenderer(EntityRendererProvider.Context ctx) {
        // Both lambdas ignore the entity, so the texture never varies and the second function
        // always answers false.
        super(ctx, e -> KITE_TEXTURE, e -> false);
    }
}
