/*
 * Draws TerpsichoraEntity through GeckoLib with TerpsichoraModel and a 0.6 shadow radius, adding a
 * TerpsichoraThreadLayer that is given TerpsichoraEntity::clientOwner.
 */
package net.fendaza.addon.client;

import net.fendaza.addon.TerpsichoraEntity;
import net.minecraft.client.renderer.entity.EntityRendererProvider;

import software.bernie.geckolib.renderer.GeoEntityRenderer;

public class TerpsichoraRenderer extends GeoEntityRenderer<TerpsichoraEntity> {
    public TerpsichoraRenderer(EntityRendererProvider.Context ctx) {
        super(ctx, new TerpsichoraModel());
        // shadow radius
        this.f_114477_ = 0.6f;
        addRenderLayer(new TerpsichoraThreadLayer<>(this, TerpsichoraEntity::clientOwner));
    }
}
