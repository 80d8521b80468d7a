/*
 * Builds a book mesh from named child parts under one root: a right and a left half (each a cover
 * slab with a page block in front), a spine in the gap between them, a thin leaf and a ribbon, all
 * at zero pose on a 64x32 texture. createLayer describes the geometry for LAYER. bake fetches the
 * root baked for that same layer and pulls out the five children by the names createLayer gave
 * them, so a renamed part must be renamed in both places.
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

/** Hand-built book geometry: two covers with their page blocks, the spine, the flipping leaf
 *  and a ribbon bookmark, on a 64x32 texture. Origin = the spine. */
public final class BookModel {
    private BookModel() {}

    /**
     * This key is shared by the layer definition and bake; the lookup in bake only finds the mesh
     * under this exact location.
     */
    public static final ModelLayerLocation LAYER =
            new ModelLayerLocation(ResourceLocation.fromNamespaceAndPath("fendaza", "skill_hunter_book"), "main");

    public record Parts(ModelPart right, ModelPart left, ModelPart spine,
                        ModelPart leaf, ModelPart ribbon) {}

    private static void half(PartDefinition root, String name, float sign, int coverU) {
        PartDefinition half = root.m_171599_(name, CubeListBuilder.m_171558_(), PartPose.f_171404_);
        // When sign > 0 the 7-wide cover spans x 0.5..7.5, otherwise -7.5..-0.5, which leaves x
        // -0.5..0.5 free for the spine.
        float x0 = sign > 0 ? 0.5f : -7.5f;
        half.m_171599_("cover", CubeListBuilder.m_171558_()
                .m_171514_(coverU, 0).m_171481_(x0, -5f, -0.5f, 7f, 10f, 1f), PartPose.f_171404_);
        // Pages sit 0.2 inside the cover's outer edge and 0.4 inside its top and bottom, spanning
        // z -1.6..-0.5 just in front of the cover; both halves share the page texture at (0, 12).
        half.m_171599_("pages", CubeListBuilder.m_171558_()
                .m_171514_(0, 12).m_171481_(sign > 0 ? 0.7f : -7.2f, -4.6f, -1.6f, 6.5f, 9.2f, 1.1f),
                PartPose.f_171404_);
    }

    public static LayerDefinition createLayer() {
        MeshDefinition mesh = new MeshDefinition();
        PartDefinition root = mesh.m_171576_();
        // With box UVs a 7x10x1 cover takes 16x11 texels, so U 0 and U 16 put the two covers side
        // by side above row 12.
        half(root, "right", 1f, 0);
        half(root, "left", -1f, 16);

        root.m_171599_("spine", CubeListBuilder.m_171558_()
                .m_171514_(32, 0).m_171481_(-0.5f, -5f, -1.6f, 1f, 10f, 2.2f), PartPose.f_171404_);
        // The turning leaf, recessed behind the right page block.
        root.m_171599_("leaf", CubeListBuilder.m_171558_()
                .m_171514_(40, 12).m_171481_(0.7f, -4.6f, -1.9f, 6.3f, 9.2f, 0.1f), PartPose.f_171404_);
        // Ribbon bookmark hanging along the spine.
        root.m_171599_("ribbon", CubeListBuilder.m_171558_()
                .m_171514_(40, 0).m_171481_(-0.6f, -2f, -1.9f, 1.2f, 8f, 0.15f), PartPose.f_171404_);
        return LayerDefinition.m_171565_(mesh, 64, 32);
    }

    public static Parts bake(Minecraft mc) {
        ModelPart root = mc.m_167973_().m_171103_(LAYER);
        return new Parts(root.m_171324_("right"), root.m_171324_("left"), root.m_171324_("spine"),
                root.m_171324_("leaf"), root.m_171324_("ribbon"));
    }
}
