/*
 * One static method builds the Laplace devil's layer as a flat list of box parts and packs it with
 * 128 by 128 texture dimensions. Each part gets a unique name, one of three texture offsets (0,0;
 * 0,52; 0,80) and a pose relative to the root, so every offset is an absolute model-pixel position
 * with y growing downward. The right side copies the left by negating x. Angled parts also negate
 * the y rotation or z roll, except the roots, whose angles are shifted instead.
 */
package net.fendaza.addon.client;

import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;
import net.minecraft.resources.ResourceLocation;

/**
 * Layer definition of the Laplace devil: two rooted trunks carrying lumpy masses,
 * a biped torso (hips, belly disc, spine, ribs, sternum, chest), shoulders with
 * segmented arms ending in tips, a head with mouth and a curved horn, and six
 * thread filaments fanning out from each shoulder. All parts hang directly off
 * the root.
 */
public final class LaplaceDevilModel {

    /**
     * No instances are made; the class only carries the layer key, the height constant and the
     * builder.
     */
    private LaplaceDevilModel() {}

    /**
     * Layer key in the same namespace as the event subscriber's modid. Any lookup of the baked
     * layer must use this location, or an equal one, to find what createLayer produced.
     */
    public static final ModelLayerLocation LAYER = new ModelLayerLocation(
            ResourceLocation.fromNamespaceAndPath("fendaza", "laplace_devil"), "main");

    /** Approximate height of the model in model pixels. */
    public static final float HEIGHT = 120f;

    /** Build the model — referenced as a method reference by the layer registration. */
    public static LayerDefinition createLayer() {
        final MeshDefinition mesh = new MeshDefinition();
        // Every part below is added directly to this root, so no part inherits another's pose.
        // Moving a group means editing each member's offset by hand.
        final PartDefinition root = mesh.m_171576_();

        // ── Left trunk.
        root.m_171599_("trunk_l", CubeListBuilder.m_171558_()
                .m_171514_(0, 0).m_171481_(-3.0f, -24.0f, -3.0f, 6.0f, 24.0f, 6.0f),
                PartPose.m_171419_(-20.0f, 0.0f, 0.0f));

        // ── Four roots per side, spread around the trunk base.
        root.m_171599_("root_l0", CubeListBuilder.m_171558_()
                .m_171514_(0, 0).m_171481_(-1.5f, -1.5f, 0.0f, 3.0f, 3.0f, 22.0f),
                PartPose.m_171423_(-20.0f, -2.0f, 0.0f, 0.55f, 0.524f, 0.0f));
        // The four roots share a pivot and a 0.55 tilt and differ only in the second rotation,
        // which steps by about 1.571 (0.524, 2.094, 3.665, 5.236), a quarter turn apart. Each box
        // runs 22 along local z from the pivot, so the roots point outward.
        root.m_171599_("root_l1", CubeListBuilder.m_171558_()
                .m_171514_(0, 0).m_171481_(-1.5f, -1.5f, 0.0f, 3.0f, 3.0f, 22.0f),
                PartPose.m_171423_(-20.0f, -2.0f, 0.0f, 0.55f, 2.094f, 0.0f));
        root.m_171599_("root_l2", CubeListBuilder.m_171558_()
                .m_171514_(0, 0).m_171481_(-1.5f, -1.5f, 0.0f, 3.0f, 3.0f, 22.0f),
                PartPose.m_171423_(-20.0f, -2.0f, 0.0f, 0.55f, 3.665f, 0.0f));
        root.m_171599_("root_l3", CubeListBuilder.m_171558_()
                .m_171514_(0, 0).m_171481_(-1.5f, -1.5f, 0.0f, 3.0f, 3.0f, 22.0f),
                PartPose.m_171423_(-20.0f, -2.0f, 0.0f, 0.55f, 5.236f, 0.0f));

        // ── Main mass on top of the trunk plus four lumps around it.
        root.m_171599_("mass_l", CubeListBuilder.m_171558_()
                .m_171514_(0, 80).m_171481_(-13.0f, -24.0f, -12.0f, 26.0f, 24.0f, 24.0f),
                PartPose.m_171419_(-20.0f, -22.0f, 0.0f));
        // The mass box spans y -46 to -22 (pose -22 plus box -24..0). Lumps are posed between y
        // -28 and -40 with boxes extending upward, for example lump_l0 from -44 to -30, so they
        // bulge around the mass's upper half.
        root.m_171599_("lump_l0", CubeListBuilder.m_171558_()
                .m_171514_(0, 80).m_171481_(-7.5f, -14.0f, -7.0f, 15.0f, 14.0f, 14.0f),
                PartPose.m_171419_(-9.0f, -30.0f, 7.0f));
        root.m_171599_("lump_l1", CubeListBuilder.m_171558_()
                .m_171514_(0, 80).m_171481_(-7.5f, -14.0f, -7.0f, 15.0f, 14.0f, 14.0f),
                PartPose.m_171419_(-31.0f, -28.0f, -6.0f));
        root.m_171599_("lump_l2", CubeListBuilder.m_171558_()
                .m_171514_(0, 80).m_171481_(-7.0f, -13.0f, -6.5f, 14.0f, 13.0f, 13.0f),
                PartPose.m_171419_(-20.0f, -40.0f, 9.0f));
        root.m_171599_("lump_l3", CubeListBuilder.m_171558_()
                .m_171514_(0, 80).m_171481_(-7.0f, -13.0f, -6.5f, 14.0f, 13.0f, 13.0f),
                PartPose.m_171419_(-23.0f, -36.0f, -10.0f));

        // ── Right side.
        root.m_171599_("trunk_r", CubeListBuilder.m_171558_()
                .m_171514_(0, 0).m_171481_(-3.0f, -24.0f, -3.0f, 6.0f, 24.0f, 6.0f),
                PartPose.m_171419_(20.0f, 0.0f, 0.0f));
        // The right roots also step a quarter turn apart, but they start at 0.873 instead of
        // 0.524. They are therefore turned about 0.349 relative to the left set rather than
        // mirroring it.
        root.m_171599_("root_r0", CubeListBuilder.m_171558_()
                .m_171514_(0, 0).m_171481_(-1.5f, -1.5f, 0.0f, 3.0f, 3.0f, 22.0f),
                PartPose.m_171423_(20.0f, -2.0f, 0.0f, 0.55f, 0.873f, 0.0f));
        root.m_171599_("root_r1", CubeListBuilder.m_171558_()
                .m_171514_(0, 0).m_171481_(-1.5f, -1.5f, 0.0f, 3.0f, 3.0f, 22.0f),
                PartPose.m_171423_(20.0f, -2.0f, 0.0f, 0.55f, 2.443f, 0.0f));
        root.m_171599_("root_r2", CubeListBuilder.m_171558_()
                .m_171514_(0, 0).m_171481_(-1.5f, -1.5f, 0.0f, 3.0f, 3.0f, 22.0f),
                PartPose.m_171423_(20.0f, -2.0f, 0.0f, 0.55f, 4.014f, 0.0f));
        root.m_171599_("root_r3", CubeListBuilder.m_171558_()
                .m_171514_(0, 0).m_171481_(-1.5f, -1.5f, 0.0f, 3.0f, 3.0f, 22.0f),
                PartPose.m_171423_(20.0f, -2.0f, 0.0f, 0.55f, 5.585f, 0.0f));
        root.m_171599_("mass_r", CubeListBuilder.m_171558_()
                .m_171514_(0, 80).m_171481_(-13.0f, -24.0f, -12.0f, 26.0f, 24.0f, 24.0f),
                PartPose.m_171419_(20.0f, -22.0f, 0.0f));
        // The right lumps and mass reuse the left boxes and y and z offsets, with only the x
        // offset negated.
        root.m_171599_("lump_r0", CubeListBuilder.m_171558_()
                .m_171514_(0, 80).m_171481_(-7.5f, -14.0f, -7.0f, 15.0f, 14.0f, 14.0f),
                PartPose.m_171419_(9.0f, -30.0f, 7.0f));
        root.m_171599_("lump_r1", CubeListBuilder.m_171558_()
                .m_171514_(0, 80).m_171481_(-7.5f, -14.0f, -7.0f, 15.0f, 14.0f, 14.0f),
                PartPose.m_171419_(31.0f, -28.0f, -6.0f));
        root.m_171599_("lump_r2", CubeListBuilder.m_171558_()
                .m_171514_(0, 80).m_171481_(-7.0f, -13.0f, -6.5f, 14.0f, 13.0f, 13.0f),
                PartPose.m_171419_(20.0f, -40.0f, 9.0f));
        root.m_171599_("lump_r3", CubeListBuilder.m_171558_()
                .m_171514_(0, 80).m_171481_(-7.0f, -13.0f, -6.5f, 14.0f, 13.0f, 13.0f),
                PartPose.m_171419_(23.0f, -36.0f, -10.0f));

        // ── Biped torso: hips, belly disc, spine, ribs, sternum and chest.
        root.m_171599_("hips", CubeListBuilder.m_171558_()
                .m_171514_(0, 0).m_171481_(-9.0f, -14.0f, -7.0f, 18.0f, 14.0f, 14.0f),
                PartPose.m_171419_(0.0f, -40.0f, 0.0f));
        // The disc's box runs z 6.5 to 9.5, straddling the front face of the hips at z 7 (hips box
        // -7..7 around pose z 0), so it shows as a plate on the belly.
        root.m_171599_("belly_disc", CubeListBuilder.m_171558_()
                .m_171514_(0, 52).m_171481_(-6.0f, -12.0f, -1.5f, 12.0f, 12.0f, 3.0f),
                PartPose.m_171419_(0.0f, -42.0f, 8.0f));
        // A pose at y -52 and a 30-high box put the spine from -82 to -52, ending where the neck's
        // pose begins.
        root.m_171599_("spine", CubeListBuilder.m_171558_()
                .m_171514_(0, 0).m_171481_(-3.0f, -30.0f, -3.0f, 6.0f, 30.0f, 6.0f),
                PartPose.m_171419_(0.0f, -52.0f, -1.0f));
        // Six ribs, widest in the middle of the rib cage.
        root.m_171599_("rib0", CubeListBuilder.m_171558_()
                .m_171514_(0, 52).m_171481_(-10.5f, -2.6f, -5.5f, 21.0f, 2.6f, 11.0f),
                PartPose.m_171419_(0.0f, -56.0f, 1.0f));
        // Ribs climb 4.6 per step (y -56, -60.6, -65.2, -69.8, -74.4, -79). Their width grows by
        // 1.2 from 21 to 23.4 at rib2 and rib3, then shrinks back, and each minimum x is minus
        // half the width to keep them centred.
        root.m_171599_("rib1", CubeListBuilder.m_171558_()
                .m_171514_(0, 52).m_171481_(-11.1f, -2.6f, -5.5f, 22.2f, 2.6f, 11.0f),
                PartPose.m_171419_(0.0f, -60.6f, 1.0f));
        root.m_171599_("rib2", CubeListBuilder.m_171558_()
                .m_171514_(0, 52).m_171481_(-11.7f, -2.6f, -5.5f, 23.4f, 2.6f, 11.0f),
                PartPose.m_171419_(0.0f, -65.2f, 1.0f));
        root.m_171599_("rib3", CubeListBuilder.m_171558_()
                .m_171514_(0, 52).m_171481_(-11.7f, -2.6f, -5.5f, 23.4f, 2.6f, 11.0f),
                PartPose.m_171419_(0.0f, -69.8f, 1.0f));
        root.m_171599_("rib4", CubeListBuilder.m_171558_()
                .m_171514_(0, 52).m_171481_(-11.1f, -2.6f, -5.5f, 22.2f, 2.6f, 11.0f),
                PartPose.m_171419_(0.0f, -74.4f, 1.0f));
        root.m_171599_("rib5", CubeListBuilder.m_171558_()
                .m_171514_(0, 52).m_171481_(-10.5f, -2.6f, -5.5f, 21.0f, 2.6f, 11.0f),
                PartPose.m_171419_(0.0f, -79.0f, 1.0f));
        // The sternum box spans z 4.5 to 7.5, while the rib fronts end at z 6.5 (pose 1 plus 5.5),
        // so the sternum stands proud of the ribs. Its 24 height covers y -82 to -58.
        root.m_171599_("sternum", CubeListBuilder.m_171558_()
                .m_171514_(0, 0).m_171481_(-2.0f, -24.0f, -1.5f, 4.0f, 24.0f, 3.0f),
                PartPose.m_171419_(0.0f, -58.0f, 6.0f));
        // The chest plates sit 8 to either side at the sternum's depth, the left one spanning x
        // -13 to -3 and y -71 to -62.
        root.m_171599_("chest_l", CubeListBuilder.m_171558_()
                .m_171514_(0, 0).m_171481_(-5.0f, -9.0f, -2.5f, 10.0f, 9.0f, 5.0f),
                PartPose.m_171419_(-8.0f, -62.0f, 6.0f));
        root.m_171599_("chest_r", CubeListBuilder.m_171558_()
                .m_171514_(0, 0).m_171481_(-5.0f, -9.0f, -2.5f, 10.0f, 9.0f, 5.0f),
                PartPose.m_171419_(8.0f, -62.0f, 6.0f));

        // ── Shoulders with deltoids.
        root.m_171599_("shoulder_l", CubeListBuilder.m_171558_()
                .m_171514_(0, 80).m_171481_(-7.5f, -13.0f, -6.5f, 15.0f, 13.0f, 13.0f),
                PartPose.m_171423_(-17.0f, -76.0f, 0.0f, 0.0f, 0.0f, -0.25f));
        // The deltoids carry no rotation. Their pose at x ±22, y -84 is also the pivot of the
        // first filament on that side.
        root.m_171599_("deltoid_l", CubeListBuilder.m_171558_()
                .m_171514_(0, 0).m_171481_(-4.5f, -9.0f, -4.5f, 9.0f, 9.0f, 9.0f),
                PartPose.m_171419_(-22.0f, -84.0f, 0.0f));
        // The right shoulder rolls +0.25 against the left's -0.25, mirroring the tilt about the
        // centre line.
        root.m_171599_("shoulder_r", CubeListBuilder.m_171558_()
                .m_171514_(0, 80).m_171481_(-7.5f, -13.0f, -6.5f, 15.0f, 13.0f, 13.0f),
                PartPose.m_171423_(17.0f, -76.0f, 0.0f, 0.0f, 0.0f, 0.25f));
        root.m_171599_("deltoid_r", CubeListBuilder.m_171558_()
                .m_171514_(0, 0).m_171481_(-4.5f, -9.0f, -4.5f, 9.0f, 9.0f, 9.0f),
                PartPose.m_171419_(22.0f, -84.0f, 0.0f));

        // ── Arms: three segments alternating with growing joint lumps, ending in a tip.
        root.m_171599_("a0_l", CubeListBuilder.m_171558_()
                .m_171514_(0, 0).m_171481_(-1.5f, -12.0f, -1.5f, 3.0f, 12.0f, 3.0f),
                PartPose.m_171419_(-26.0f, -64.0f, 3.0f));
        // Each arm piece overlaps the next by about one pixel, forming an unbroken chain. a0 spans
        // y -76..-64, j0 -65..-58, a1 -58..-50, j1 -51..-42, a2 -44..-36, j2 -37..-26 and the tip
        // -27..-15, stepping outward in x and forward in z as it descends.
        root.m_171599_("j0_l", CubeListBuilder.m_171558_()
                .m_171514_(0, 80).m_171481_(-3.5f, -7.0f, -3.5f, 7.0f, 7.0f, 7.0f),
                PartPose.m_171419_(-27.0f, -58.0f, 4.0f));
        root.m_171599_("a1_l", CubeListBuilder.m_171558_()
                .m_171514_(0, 0).m_171481_(-1.5f, -8.0f, -1.5f, 3.0f, 8.0f, 3.0f),
                PartPose.m_171419_(-29.0f, -50.0f, 4.0f));
        // Joint cubes grow 7, 9, 11 while the segments between them stay 3 wide. Joints use
        // texture offset 0,80 and segments 0,0.
        root.m_171599_("j1_l", CubeListBuilder.m_171558_()
                .m_171514_(0, 80).m_171481_(-4.5f, -9.0f, -4.5f, 9.0f, 9.0f, 9.0f),
                PartPose.m_171419_(-30.0f, -42.0f, 5.0f));
        root.m_171599_("a2_l", CubeListBuilder.m_171558_()
                .m_171514_(0, 0).m_171481_(-1.5f, -8.0f, -1.5f, 3.0f, 8.0f, 3.0f),
                PartPose.m_171419_(-32.0f, -36.0f, 5.0f));
        root.m_171599_("j2_l", CubeListBuilder.m_171558_()
                .m_171514_(0, 80).m_171481_(-5.5f, -11.0f, -5.5f, 11.0f, 11.0f, 11.0f),
                PartPose.m_171419_(-33.0f, -26.0f, 6.0f));
        // The tip is the thinnest box, 2.5 across, and the only arm piece on texture offset 0,52.
        root.m_171599_("tip_l", CubeListBuilder.m_171558_()
                .m_171514_(0, 52).m_171481_(-1.25f, -12.0f, -1.25f, 2.5f, 12.0f, 2.5f),
                PartPose.m_171419_(-34.0f, -15.0f, 6.0f));
        // The right arm repeats the left pieces with the x offset negated. None of the arm pieces
        // is rotated, so nothing else needs flipping.
        root.m_171599_("a0_r", CubeListBuilder.m_171558_()
                .m_171514_(0, 0).m_171481_(-1.5f, -12.0f, -1.5f, 3.0f, 12.0f, 3.0f),
                PartPose.m_171419_(26.0f, -64.0f, 3.0f));
        root.m_171599_("j0_r", CubeListBuilder.m_171558_()
                .m_171514_(0, 80).m_171481_(-3.5f, -7.0f, -3.5f, 7.0f, 7.0f, 7.0f),
                PartPose.m_171419_(27.0f, -58.0f, 4.0f));
        root.m_171599_("a1_r", CubeListBuilder.m_171558_()
                .m_171514_(0, 0).m_171481_(-1.5f, -8.0f, -1.5f, 3.0f, 8.0f, 3.0f),
                PartPose.m_171419_(29.0f, -50.0f, 4.0f));
        root.m_171599_("j1_r", CubeListBuilder.m_171558_()
                .m_171514_(0, 80).m_171481_(-4.5f, -9.0f, -4.5f, 9.0f, 9.0f, 9.0f),
                PartPose.m_171419_(30.0f, -42.0f, 5.0f));
        root.m_171599_("a2_r", CubeListBuilder.m_171558_()
                .m_171514_(0, 0).m_171481_(-1.5f, -8.0f, -1.5f, 3.0f, 8.0f, 3.0f),
                PartPose.m_171419_(32.0f, -36.0f, 5.0f));
        root.m_171599_("j2_r", CubeListBuilder.m_171558_()
                .m_171514_(0, 80).m_171481_(-5.5f, -11.0f, -5.5f, 11.0f, 11.0f, 11.0f),
                PartPose.m_171419_(33.0f, -26.0f, 6.0f));
        root.m_171599_("tip_r", CubeListBuilder.m_171558_()
                .m_171514_(0, 52).m_171481_(-1.25f, -12.0f, -1.25f, 2.5f, 12.0f, 2.5f),
                PartPose.m_171419_(34.0f, -15.0f, 6.0f));

        // ── Neck + head + mouth.
        root.m_171599_("neck", CubeListBuilder.m_171558_()
                .m_171514_(0, 0).m_171481_(-4.0f, -6.0f, -4.0f, 8.0f, 6.0f, 8.0f),
                PartPose.m_171419_(0.0f, -82.0f, 0.0f));
        // The neck spans y -88..-82 and the head -102..-86 at z offset 1. head_top then sits on
        // -109..-102, stacking the three without gaps.
        root.m_171599_("head", CubeListBuilder.m_171558_()
                .m_171514_(0, 0).m_171481_(-6.0f, -16.0f, -5.5f, 12.0f, 16.0f, 11.0f),
                PartPose.m_171419_(0.0f, -86.0f, 1.0f));
        root.m_171599_("head_top", CubeListBuilder.m_171558_()
                .m_171514_(0, 0).m_171481_(-4.0f, -7.0f, -4.0f, 8.0f, 7.0f, 8.0f),
                PartPose.m_171419_(0.0f, -102.0f, 1.0f));
        // The mouth box spans z 5.5 to 7.5 across the head's front face at z 6.5 (pose 1 plus
        // 5.5). Vertically it runs -94 to -80, overlapping the lower head and the neck.
        root.m_171599_("mouth", CubeListBuilder.m_171558_()
                .m_171514_(0, 52).m_171481_(-3.0f, -14.0f, -1.0f, 6.0f, 14.0f, 2.0f),
                PartPose.m_171419_(0.0f, -80.0f, 6.5f));
        // Four horn segments curving backwards, each thinner than the last.
        // Columns: offset x, y, z, x-rotation, box width.
        float[][] HORN = {{0, -108, 0, -0.25f, 5.0f}, {0, -112, -4, -0.7f, 4.0f},
                          {0, -114, -9, -1.2f, 3.0f}, {0, -112, -13, -1.8f, 2.0f}};
        // k indexes the four HORN rows, and its value is appended to the name to give horn0
        // through horn3.
        for (int k = 0; k < 4; k++) {
            // t is the x rotation and S both the width and depth of a 6-high box. Starting the box
            // at -S/2 centres it on the pose, so row 1 gives a box from -2 to 2 tilted -0.7.
            float t = HORN[k][3], S = HORN[k][4];
            // The tilt grows from -0.25 to -1.8 while the z offset moves from 0 to -13. Each
            // segment therefore leans further toward negative z, and the y offsets rise to -114
            // before dropping back to -112.
            root.m_171599_("horn" + k, CubeListBuilder.m_171558_()
                    .m_171514_(0, 0).m_171481_(-S / 2.0f, -6.0f, -S / 2.0f, S, 6.0f, S),
                    PartPose.m_171423_(HORN[k][0], HORN[k][1], HORN[k][2], t, 0.0f, 0.0f));
        }

        // ── Six thin filaments fanning out from each shoulder.
        root.m_171599_("fil_l0", CubeListBuilder.m_171558_()
                .m_171514_(0, 0).m_171481_(-0.8f, -0.8f, 0.0f, 1.6f, 1.6f, 34.0f),
                PartPose.m_171423_(-22.0f, -84.0f, 0.0f, 0.1f, -1.25f, 0.0f));
        // All filament boxes are 1.6 thick and extend along local z from the pivot, with lengths
        // cycling 34, 38, 42. The pivots step by 2 from y -84 to -74, and each filament gets its
        // own pitch and yaw to spread the fan.
        root.m_171599_("fil_l1", CubeListBuilder.m_171558_()
                .m_171514_(0, 0).m_171481_(-0.8f, -0.8f, 0.0f, 1.6f, 1.6f, 38.0f),
                PartPose.m_171423_(-22.0f, -82.0f, 0.0f, -0.35f, -1.0f, 0.0f));
        root.m_171599_("fil_l2", CubeListBuilder.m_171558_()
                .m_171514_(0, 0).m_171481_(-0.8f, -0.8f, 0.0f, 1.6f, 1.6f, 42.0f),
                PartPose.m_171423_(-22.0f, -80.0f, 0.0f, -0.55f, -1.55f, 0.0f));
        root.m_171599_("fil_l3", CubeListBuilder.m_171558_()
                .m_171514_(0, 0).m_171481_(-0.8f, -0.8f, 0.0f, 1.6f, 1.6f, 34.0f),
                PartPose.m_171423_(-22.0f, -78.0f, 0.0f, 0.45f, -0.8f, 0.0f));
        root.m_171599_("fil_l4", CubeListBuilder.m_171558_()
                .m_171514_(0, 0).m_171481_(-0.8f, -0.8f, 0.0f, 1.6f, 1.6f, 38.0f),
                PartPose.m_171423_(-22.0f, -76.0f, 0.0f, 0.25f, -1.75f, 0.0f));
        root.m_171599_("fil_l5", CubeListBuilder.m_171558_()
                .m_171514_(0, 0).m_171481_(-0.8f, -0.8f, 0.0f, 1.6f, 1.6f, 42.0f),
                PartPose.m_171423_(-22.0f, -74.0f, 0.0f, 0.75f, -1.4f, 0.0f));
        // Each right filament copies its left partner's length, pivot height and pitch, with the x
        // offset and yaw negated so the pair mirrors.
        root.m_171599_("fil_r0", CubeListBuilder.m_171558_()
                .m_171514_(0, 0).m_171481_(-0.8f, -0.8f, 0.0f, 1.6f, 1.6f, 34.0f),
                PartPose.m_171423_(22.0f, -84.0f, 0.0f, 0.1f, 1.25f, 0.0f));
        root.m_171599_("fil_r1", CubeListBuilder.m_171558_()
                .m_171514_(0, 0).m_171481_(-0.8f, -0.8f, 0.0f, 1.6f, 1.6f, 38.0f),
                PartPose.m_171423_(22.0f, -82.0f, 0.0f, -0.35f, 1.0f, 0.0f));
        root.m_171599_("fil_r2", CubeListBuilder.m_171558_()
                .m_171514_(0, 0).m_171481_(-0.8f, -0.8f, 0.0f, 1.6f, 1.6f, 42.0f),
                PartPose.m_171423_(22.0f, -80.0f, 0.0f, -0.55f, 1.55f, 0.0f));
        root.m_171599_("fil_r3", CubeListBuilder.m_171558_()
                .m_171514_(0, 0).m_171481_(-0.8f, -0.8f, 0.0f, 1.6f, 1.6f, 34.0f),
                PartPose.m_171423_(22.0f, -78.0f, 0.0f, 0.45f, 0.8f, 0.0f));
        root.m_171599_("fil_r4", CubeListBuilder.m_171558_()
                .m_171514_(0, 0).m_171481_(-0.8f, -0.8f, 0.0f, 1.6f, 1.6f, 38.0f),
                PartPose.m_171423_(22.0f, -76.0f, 0.0f, 0.25f, 1.75f, 0.0f));
        root.m_171599_("fil_r5", CubeListBuilder.m_171558_()
                .m_171514_(0, 0).m_171481_(-0.8f, -0.8f, 0.0f, 1.6f, 1.6f, 42.0f),
                PartPose.m_171423_(22.0f, -74.0f, 0.0f, 0.75f, 1.4f, 0.0f));

        // The 128 by 128 size must hold every box's texture area. The mass box at offset 0,80
        // needs 24+24 rows, ending exactly at 128, and 2×(26+24)=100 columns. Parts that share an
        // offset also share texture pixels.
        return LayerDefinition.m_171565_(mesh, 128, 128);
    }
}
