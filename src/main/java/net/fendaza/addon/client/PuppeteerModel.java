/*
 * Defines the mesh for the puppeteer layer and builds the part set from the baked model once.
 * createLayer is registered through PuppeteerFx.ModEvents and describes four body cubes and twelve
 * one-texel sticks on a 128×128 texture. parts() then looks up each part by name in the loaded
 * layer and caches the result, so every caller shares the same ModelPart objects.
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
 * Puppeteer model layer: body cubes plus one unit stick per color, all taken
 * from a single 128×128 layer texture via UV offsets.
 */
public final class PuppeteerModel {
    private PuppeteerModel() {}

    public static final ModelLayerLocation LAYER =
            new ModelLayerLocation(ResourceLocation.fromNamespaceAndPath("fendaza", "puppeteer"), "main");

    public record Parts(ModelPart torso, ModelPart lower, ModelPart head, ModelPart palm, ModelPart green,
            ModelPart maroon, ModelPart inner, ModelPart yellow, ModelPart bone, ModelPart tip, ModelPart purple,
            ModelPart pink, ModelPart red, ModelPart string, ModelPart glow, ModelPart dkGreen) {}

    private static Parts cached;

    /**
     * A 1×1×1 box centered on x and y and running from z 0 to 1, so the part's origin sits at one
     * end of the stick.
     */
    private static CubeListBuilder stick(int u, int v) {
        return CubeListBuilder.m_171558_().m_171514_(u, v).m_171481_(-0.5f, -0.5f, 0f, 1f, 1f, 1f);
    }

    public static LayerDefinition createLayer() {
        MeshDefinition mesh = new MeshDefinition();
        PartDefinition root = mesh.m_171576_();
        // The UV areas do not overlap. The torso box uses 56×26 texels from (0,0), so the lower
        // part can start at u=60. The head at (0,40) uses 42×19 texels, and the palm at (60,40)
        // uses 16×8.
        root.m_171599_("torso", CubeListBuilder.m_171558_().m_171514_(0, 0)
                .m_171481_(-8f, -14f, -6f, 16f, 14f, 12f), PartPose.f_171404_);
        root.m_171599_("lower", CubeListBuilder.m_171558_().m_171514_(60, 0)
                .m_171481_(-6f, -6f, -4.5f, 12f, 6f, 9f), PartPose.f_171404_);
        root.m_171599_("head", CubeListBuilder.m_171558_().m_171514_(0, 40)
                .m_171481_(-6f, -10f, -4.5f, 12f, 10f, 9f), PartPose.f_171404_);
        root.m_171599_("palm", CubeListBuilder.m_171558_().m_171514_(60, 40)
                .m_171481_(-3f, -6f, -1f, 6f, 6f, 2f), PartPose.f_171404_);
        String[] names = {"green", "maroon", "inner", "yellow", "bone", "tip", "purple", "pink", "red", "string", "glow", "dkgreen"};
        // Each stick's box uses 4×2 texels, so 8-texel spacing keeps them apart; the twelfth stick
        // starts at u=88, well inside the 128-wide texture.
        for (int i = 0; i < names.length; i++)
            root.m_171599_(names[i], stick(8 * i, 96), PartPose.f_171404_); // sticks side by side on texture row v=96
        return LayerDefinition.m_171565_(mesh, 128, 128);
    }

    public static Parts parts(Minecraft mc) {
        // Built on the first call and reused afterwards; nothing here resets it. The names looked
        // up must match those given in createLayer exactly, including the lowercase dkgreen for
        // the dkGreen component.
        if (cached == null) {
            ModelPart r = mc.m_167973_().m_171103_(LAYER);
            cached = new Parts(r.m_171324_("torso"), r.m_171324_("lower"), r.m_171324_("head"),
                    r.m_171324_("palm"), r.m_171324_("green"), r.m_171324_("maroon"),
                    r.m_171324_("inner"), r.m_171324_("yellow"), r.m_171324_("bone"),
                    r.m_171324_("tip"), r.m_171324_("purple"), r.m_171324_("pink"),
                    r.m_171324_("red"), r.m_171324_("string"), r.m_171324_("glow"),
                    r.m_171324_("dkgreen"));
        }
        return cached;
    }
}
