/*
 * GeckoLib model for AuraEntity. It uses one fixed geometry file and one fixed animation file. It
 * picks a texture from the entity's aura type, not from its colour.
 */
package net.fendaza.entity.client.Aura;

import net.fendaza.entity.custom.AuraEntity;
import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.model.GeoModel;

public class AuraModel extends GeoModel<AuraEntity> {

    // Texture base
    private static final ResourceLocation TEXTURE_DEFAULT =
            ResourceLocation.fromNamespaceAndPath("fendaza", "textures/entity/light_blueaura.png");

    // Texture per Jajanken
    private static final ResourceLocation TEXTURE_JAJANKEN =
            ResourceLocation.fromNamespaceAndPath("fendaza", "textures/entity/gold_orangeaura.png");

    private static final ResourceLocation TEXTURE_RED =
            ResourceLocation.fromNamespaceAndPath("fendaza", "textures/entity/redaura.png");

    private static final ResourceLocation TEXTURE_BLUE =
            ResourceLocation.fromNamespaceAndPath("fendaza", "textures/entity/dark_blueaura.png");

    @Override
    public ResourceLocation getModelResource(AuraEntity animatable) {
        return ResourceLocation.fromNamespaceAndPath("fendaza", "geo/aura.geo.json");
    }

    @Override
    public ResourceLocation getTextureResource(AuraEntity animatable) {

        // Starts as null and stays null for any aura type outside 1 to 4, since the switch has no
        // default.
        ResourceLocation color = null;

        switch (animatable.getAuraType()){
            // Type 1 uses the gold-orange texture named for Jajanken; types 2, 3 and 4 use light
            // blue, red and dark blue.
            case 1:
                color = TEXTURE_JAJANKEN;
                break;
            case 2:
                color = TEXTURE_DEFAULT;
                break;
            case 3:
                color = TEXTURE_RED;
                break;
            case 4:
                color = TEXTURE_BLUE;
                break;
        }

        return color;
    }

    @Override
    public ResourceLocation getAnimationResource(AuraEntity animatable) {
        return ResourceLocation.fromNamespaceAndPath("fendaza", "animations/aura.animation.json");
    }
}
