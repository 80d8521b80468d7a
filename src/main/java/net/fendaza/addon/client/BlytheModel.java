/*
 * Defines a fourteen-part model in pixel units on a 128 by 128 texture and hands out its baked
 * parts. createLayer places every part at the zero pose, so callers must position each one
 * themselves. parts bakes the layer registered under LAYER on its first call and reuses that
 * result afterwards, so the definition has to be known to the game's model set before parts first
 * runs.
 */
package net.fendaza.addon.client;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;
import net.minecraft.resources.ResourceLocation;

/**
 * Model layer for Doctor Blythe: torso, head, hair pieces, puff and collar,
 * plus six unit-cube sticks with their own texture offsets. The baked parts
 * are cached after first use.
 */
public final class BlytheModel {
    private BlytheModel() {}

    /**
     * parts bakes the layer under this key, so it must match the key createLayer is registered
     * with.
     */
    public static final ModelLayerLocation LAYER = new ModelLayerLocation(
            ResourceLocation.fromNamespaceAndPath("fendaza", "doctor_blythe"), "main");

    /**
     * parts fills these components in this exact order. Each one is the root child of the same
     * name, written with an underscore where the part name has one.
     */
    public record Parts(ModelPart torso, ModelPart head,
                        ModelPart hairBack, ModelPart hairTop, ModelPart hairSide,
                        ModelPart bangs, ModelPart puff, ModelPart collar,
                        ModelPart bone, ModelPart metal, ModelPart cord,
                        ModelPart tendril, ModelPart glow, ModelPart plum) {
    }

    /**
     * A one-pixel cube centred on x and y that runs from z 0 to z 1. Scaling it along z stretches
     * it forward from its pivot into a stick of any length. The u and v values choose its texture
     * cell.
     */
    private static CubeListBuilder stick(int u, int v) {
        return CubeListBuilder.m_171558_().m_171514_(u, v)
                .m_171481_(-0.5f, -0.5f, 0f, 1, 1, 1);
    }

    public static LayerDefinition createLayer() {
        MeshDefinition mesh = new MeshDefinition();
        PartDefinition root = mesh.m_171576_();
        // torso: hangs down from the origin
        root.m_171599_("torso", CubeListBuilder.m_171558_()
                        .m_171514_(0, 0).m_171481_(-6, -18, -4.5f, 12, 18, 9),
                PartPose.f_171404_);
        // Like the torso, the head box sits entirely at or below the origin, from y minus 15 to 0.
        root.m_171599_("head", CubeListBuilder.m_171558_()
                        .m_171514_(0, 32).m_171481_(-7, -15, -6, 14, 15, 12),
                PartPose.f_171404_);
        // hair: back sheet, top plate, side flap and bangs
        root.m_171599_("hair_back", CubeListBuilder.m_171558_()
                        .m_171514_(64, 0).m_171481_(-8, -16, -1.5f, 16, 16, 3),
                PartPose.f_171404_);
        // All four hair pieces use texture offset 64,0, so they draw from the same texture region.
        root.m_171599_("hair_top", CubeListBuilder.m_171558_()
                        .m_171514_(64, 0).m_171481_(-8, -3, -7, 16, 3, 14),
                PartPose.f_171404_);
        root.m_171599_("hair_side", CubeListBuilder.m_171558_()
                        .m_171514_(64, 0).m_171481_(-1, -14, -6.5f, 2, 14, 13),
                PartPose.f_171404_);
        root.m_171599_("bangs", CubeListBuilder.m_171558_()
                        .m_171514_(64, 0).m_171481_(-7, -4, -1, 14, 4, 2),
                PartPose.f_171404_);
        // The puff and the collar take the next texture rows below the hair, at v 32 and v 64.
        root.m_171599_("puff", CubeListBuilder.m_171558_()
                        .m_171514_(64, 32).m_171481_(-5, -10, -5, 10, 10, 10),
                PartPose.f_171404_);
        root.m_171599_("collar", CubeListBuilder.m_171558_()
                        .m_171514_(64, 64).m_171481_(-6.5f, -3, -5.5f, 13, 3, 11),
                PartPose.f_171404_);
        // unit sticks, one texture offset each
        root.m_171599_("bone",
                stick(0, 96), PartPose.f_171404_);
        root.m_171599_("metal",
                stick(8, 96), PartPose.f_171404_);
        root.m_171599_("cord",
                stick(16, 96), PartPose.f_171404_);
        root.m_171599_("tendril",
                stick(24, 96), PartPose.f_171404_);
        root.m_171599_("glow",
                stick(32, 96), PartPose.f_171404_);
        root.m_171599_("plum",
                stick(40, 96), PartPose.f_171404_);
        // The texture size must match the actual image, or every UV offset above will sample the
        // wrong place.
        return LayerDefinition.m_171565_(mesh, 128, 128);
    }

    public static Parts parts(Minecraft mc) {
        // The layer is baked only once. Later calls return the same record, whatever Minecraft
        // instance they pass.
        if (cached == null) {
            ModelPart r = mc.m_167973_().m_171103_(LAYER);
            cached = new Parts(
                    r.m_171324_("torso"), r.m_171324_("head"),
                    r.m_171324_("hair_back"), r.m_171324_("hair_top"),
                    r.m_171324_("hair_side"), r.m_171324_("bangs"),
                    r.m_171324_("puff"), r.m_171324_("collar"),
                    r.m_171324_("bone"),
                    r.m_171324_("metal"), r.m_171324_("cord"),
                    r.m_171324_("tendril"), r.m_171324_("glow"),
                    r.m_171324_("plum"));
        }
        return cached;
    }

    private static Parts cached;
}
