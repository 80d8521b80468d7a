/*
 * Defines a three-part mesh and serves its baked parts from one static cache. createLayer builds
 * the mesh; it is registered under LAYER elsewhere and must be registered before the first parts
 * call, which bakes that layer and looks up the parts by the same names used here.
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
 * The Blinky model: a canister body, a chain link and a ring, baked once from {@link #LAYER}
 * and cached.
 */
public final class BlinkyModel {

    private BlinkyModel() {
    }

    public static final ModelLayerLocation LAYER = new ModelLayerLocation(
            ResourceLocation.fromNamespaceAndPath("fendaza", "blinky"), "main");
    public static final ResourceLocation TEXTURE =
            ResourceLocation.fromNamespaceAndPath("fendaza", "textures/entity/blinky.png");

    /** Length of the link part in model pixels. */
    public static final float LINK_LENGTH_PX = 3f;
    /**
     * Stays null until the first parts call and is never reset afterwards.
     */
    private static Parts cached;

    public record Parts(ModelPart canister, ModelPart link, ModelPart ring) {}

    public static LayerDefinition createLayer() {
        MeshDefinition mesh = new MeshDefinition();
        PartDefinition root = mesh.m_171576_();
        // Several boxes share the one canister part, each with its own texture offset into the 128
        // × 64 sheet. Boxes that reuse an offset, such as (96, 0), show the same texels.
        root.m_171599_("canister",
                CubeListBuilder.m_171558_().m_171514_(0, 0).m_171481_(-5.0F, -9.0F, -7.0F, 10.0F, 6.0F, 14.0F)
                .m_171514_(48, 0).m_171481_(-4.0F, -11.0F, -5.0F, 8.0F, 2.0F, 8.0F).m_171514_(80, 0)
                .m_171481_(-1.0F, -13.0F, 3.0F, 2.0F, 6.0F, 6.0F).m_171514_(96, 0)
                .m_171481_(-4.5F, -12.0F, -7.0F, 3.0F, 3.0F, 3.0F).m_171514_(96, 0)
                .m_171481_(1.5F, -12.0F, -7.0F, 3.0F, 3.0F, 3.0F).m_171514_(108, 0)
                .m_171481_(-3.5F, -11.0F, -8.0F, 1.0F, 1.0F, 1.0F).m_171514_(108, 0)
                .m_171481_(2.5F, -11.0F, -8.0F, 1.0F, 1.0F, 1.0F).m_171514_(0, 20)
                .m_171481_(-2.0F, -7.0F, -10.0F, 4.0F, 4.0F, 3.0F).m_171514_(14, 20)
                .m_171481_(-4.0F, -3.0F, -6.0F, 8.0F, 1.0F, 12.0F).m_171514_(54, 20)
                .m_171481_(5.0F, -5.0F, -3.0F, 2.0F, 5.0F, 5.0F).m_171514_(54, 20)
                .m_171481_(-7.0F, -5.0F, -3.0F, 2.0F, 5.0F, 5.0F), PartPose.f_171404_);
        // The box runs from z −1.5 with depth 3, which matches LINK_LENGTH_PX.
        root.m_171599_("link",
                CubeListBuilder.m_171558_().m_171514_(76, 20).m_171481_(-1.25F, -1.25F, -1.5F, 2.5F, 2.5F, 3.0F),
                PartPose.f_171404_);
        // A thin 0.8-deep square centred on its own origin.
        root.m_171599_("ring",
                CubeListBuilder.m_171558_().m_171514_(87, 20).m_171481_(-1.6F, -1.6F, -0.4F, 3.2F, 3.2F, 0.8F),
                PartPose.f_171404_);
        // The texture size set here must match the sheet dimensions that the offsets above assume.
        return LayerDefinition.m_171565_(mesh, 128, 64);
    }

    /** Bakes the layer on first use and returns the cached parts. */
    public static Parts parts(Minecraft mc) {
        // Bakes lazily from the model set on the first call, so later calls return the same parts
        // without a fresh bake.
        if (cached == null) {
            ModelPart root = mc.m_167973_().m_171103_(LAYER);
            // These child names must match the ones used in createLayer.
            cached = new Parts(root.m_171324_("canister"), root.m_171324_("link"), root.m_171324_("ring"));
        }
        return cached;
    }
}
