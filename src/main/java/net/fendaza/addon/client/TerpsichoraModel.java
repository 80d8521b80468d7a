/*
 * Points GeckoLib at the fendaza geometry, texture and animation files for TerpsichoraEntity.
 * Every method ignores its entity argument, so all instances share the same three resources.
 */
package net.fendaza.addon.client;

import net.fendaza.addon.TerpsichoraEntity;
import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.model.GeoModel;

public class TerpsichoraModel extends GeoModel<TerpsichoraEntity> {
    @Override
    public ResourceLocation getModelResource(TerpsichoraEntity entity) {
        return ResourceLocation.fromNamespaceAndPath("fendaza", "geo/terpsichora.geo.json");
    }

    @Override
    public ResourceLocation getTextureResource(TerpsichoraEntity entity) {
        return ResourceLocation.fromNamespaceAndPath("fendaza", "textures/entity/terpsichora.png");
    }

    @Override
    public ResourceLocation getAnimationResource(TerpsichoraEntity entity) {
        return ResourceLocation.fromNamespaceAndPath("fendaza", "animations/terpsichora.animation.json");
    }
}
