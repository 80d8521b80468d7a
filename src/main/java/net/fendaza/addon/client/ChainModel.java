/*
 * Defines a chain mesh of five named parts under one layer key, then turns it into live model
 * parts on the client. bake reads the layer back through LAYER and fetches each child by the name
 * createLayer gave it, so both must agree. parts keeps the first bake in a static field and
 * returns that same Parts on every later call.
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
 * Procedural Nen chain model — a baked {@link ModelLayerLocation} built from a handful of boxes:
 * two orthogonal chain links, a tip, a ball and a tiny unit box, on a 32×16 texture sheet.
 */
public final class ChainModel {
    private ChainModel() {}

    public static final ModelLayerLocation LAYER =
            new ModelLayerLocation(ResourceLocation.fromNamespaceAndPath("fendaza", "nen_chain"), "main");

    /** The five baked parts. */
    public record Parts(ModelPart flat, ModelPart vertical, ModelPart tip, ModelPart unit, ModelPart ball) {}

    /**
     * Four bars, each one unit thick in Y, form a square ring 4 by 4. Two side rails sit at x -2
     * and 1, and two end caps close the ring at z 1 and -2.
     */
    private static CubeListBuilder linkCubes() {
        return CubeListBuilder.m_171558_()
                .m_171514_(0, 0).m_171481_(-2f, -0.5f, -2f, 1f, 1f, 4f)
                .m_171514_(0, 0).m_171481_( 1f, -0.5f, -2f, 1f, 1f, 4f)
                .m_171514_(0, 0).m_171481_(-1f, -0.5f,  1f, 2f, 1f, 1f)
                .m_171514_(0, 0).m_171481_(-1f, -0.5f, -2f, 2f, 1f, 1f);
    }

    /** Builds the definition (32×16 texture). */
    public static LayerDefinition createLayer() {
        MeshDefinition mesh = new MeshDefinition();
        PartDefinition root = mesh.m_171576_();
        root.m_171599_("link_flat", linkCubes(), PartPose.f_171404_);
        // Same ring turned a quarter turn about Z, so a flat and a vertical link can alternate
        // along the chain.
        root.m_171599_("link_vertical", linkCubes(), PartPose.m_171430_(0f, 0f, (float) (Math.PI / 2.0)));
        // Tapers along +Z in steps of width 3, 2, 1 and 0.5, ending at z 6.5 (5 + 1.5).
        root.m_171599_("tip", CubeListBuilder.m_171558_()
                .m_171514_(0, 0).m_171481_(-1.5f, -1.5f, -1f,   3f,   3f,   1f)
                .m_171514_(0, 0).m_171481_(-1f,   -1f,    0f,   2f,   2f,   3f)
                .m_171514_(0, 0).m_171481_(-0.5f, -0.5f,  3f,   1f,   1f,   2f)
                .m_171514_(0, 0).m_171481_(-0.25f,-0.25f, 5f,   0.5f, 0.5f, 1.5f), PartPose.f_171404_);
        // Three crossed slabs, each 5.5 long on one axis, plus a 4.6 cube give a rounded lump
        // centred on the origin.
        root.m_171599_("ball", CubeListBuilder.m_171558_()
                .m_171514_(0, 0).m_171481_(-2.75f, -1.75f, -1.75f,   5.5f,  3.5f,  3.5f)
                .m_171514_(0, 0).m_171481_(-1.75f, -2.75f, -1.75f,   3.5f,  5.5f,  3.5f)
                .m_171514_(0, 0).m_171481_(-1.75f, -1.75f, -2.75f,   3.5f,  3.5f,  5.5f)
                .m_171514_(0, 0).m_171481_(-2.3f,  -2.3f,  -2.3f,    4.6f,  4.6f,  4.6f), PartPose.f_171404_);
        root.m_171599_("unit", CubeListBuilder.m_171558_()
                .m_171514_(0, 0).m_171481_(-0.5f, -0.5f, -0.5f, 1f, 1f, 1f), PartPose.f_171404_);
        return LayerDefinition.m_171565_(mesh, 32, 16);
    }

    /** Bakes the model on the client. */
    public static Parts bake(Minecraft mc) {
        // Each lookup name must match a child name in createLayer.
        ModelPart root = mc.m_167973_().m_171103_(LAYER);
        return new Parts(
                root.m_171324_("link_flat"), root.m_171324_("link_vertical"),
                root.m_171324_("tip"), root.m_171324_("unit"), root.m_171324_("ball"));
    }

    /**
     * Set only when null, so after the first bake the same parts are reused and never rebuilt
     * here.
     */
    private static Parts cached;

    /** Cached {@link #bake}. */
    public static Parts parts(Minecraft mc) {
        if (cached == null) cached = bake(mc);
        return cached;
    }
}
