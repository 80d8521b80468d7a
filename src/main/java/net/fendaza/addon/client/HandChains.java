package net.fendaza.addon.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Player;

/** HandChains — Nen chains wrapped around the owner's hand: steel links and plates,
 *  followed by a glow pass in the owner's aura colour. */
public final class HandChains {
    private HandChains() {}

    private static final ResourceLocation STEEL =
            ResourceLocation.fromNamespaceAndPath("fendaza", "textures/entity/nen_chain.png");
    /** Render type for the steel chain texture. */
    static RenderType renderType() {
        return RenderType.m_110458_(STEEL);
    }

    public static void render(PoseStack ps, MultiBufferSource buf, int light,
                              boolean slim, Player owner) {
        ChainModel.Parts parts = ChainModel.parts(Minecraft.m_91087_());
        // Tint, scale and the plate flag are shared static state, so each call resets them before
        // the steel pass rather than trusting what a previous call left.
        scale = 1f; alpha = 1f; blue = 1f; green = 1f; red = 1f;
        withPlates = true;
        draw(ps, buf.m_6299_(renderType()), parts, light, slim);
        // Re-draw the threads in the owner's aura colour at two larger, fainter
        // sizes; plates skip this pass.
        int c = AuraColours.rgb(owner);
        // The glow pass draws threads only; plates would show as solid aura boxes.
        withPlates = false;
        // Splits the packed 0xRRGGBB aura colour into 0..1 channels, e.g. 0xFF8000 gives 1.0,
        // about 0.502 and 0.0.
        red = ((c >> 16) & 0xFF) / 255f;
        green = ((c >> 8) & 0xFF) / 255f;
        blue = (c & 0xFF) / 255f;
        VertexConsumer glow = buf.m_6299_(RenderType.m_234338_(AURA));
        // Both glow passes share one buffer. Wider links at very low alpha build up a soft halo
        // rather than a second solid chain.
        scale = 1.7f; alpha = 0.04f; draw(ps, glow, parts, light, slim);
        scale = 2.6f; alpha = 0.017f; draw(ps, glow, parts, light, slim);
        // Restores the defaults so the next render, or any other code reading these statics,
        // starts from plain steel.
        scale = 1f; alpha = 1f; blue = 1f; green = 1f; red = 1f; withPlates = true;
    }

    // size and tint of the current draw pass
    private static float scale = 1f, red = 1f, green = 1f, blue = 1f, alpha = 1f;
    private static boolean withPlates = true;
    private static final ResourceLocation AURA =
            ResourceLocation.fromNamespaceAndPath("fendaza", "textures/entity/nen_aura_white.png");

    private static void draw(PoseStack ps, VertexConsumer vc, ChainModel.Parts parts,
                             int light, boolean slim) {
        // Slim arms are one pixel narrower, so the wrist edge moves in from -3 to -2.
        float wristX = slim ? -2f : -3f;
        float wristY = WRIST_Y;
        float handX = 1f;
        float cx = (wristX + handX) / 2f;
        // Plates and strands sit 0.55 pixels outside the hand on each side so they do not sink
        // into the arm model.
        float baseX = wristX - 0.55f;
        float tipX = handX + 0.55f;
        float[] fz = {-1.5f, -0.5f, 0.5f, 1.5f};
        float[] fy = {8.9f, 8.3f, 8.2f, 8.8f};
        // For the wide arm, (1 - -3) / 2 + 0.55 = 2.55, which matches hz and gives a square coil.
        float hx = (handX - wristX) / 2f + 0.55f;  // helix half-width
        float hz = 2.55f;                          // helix half-depth
        for (int i = 0; i < fz.length; i++) {
            float tipYi = fy[i], fzi = fz[i];
            // Ends the plate loop at once in glow passes; the strands and coils below are still
            // drawn.
            if (!withPlates) break;
            // a plate on each side of every finger, plus end plates beside the first and last finger
            plate(ps, vc, parts, baseX, tipYi, fzi, 0.5f, 0.9f, 0.9f, light);
            plate(ps, vc, parts, tipX, tipYi, fzi, 0.5f, 0.9f, 0.9f, light);
            // The end plates span the full hand width plus both 0.55 margins and sit 0.775 past
            // the outer finger.
            if (i == 0) plate(ps, vc, parts, cx, tipYi, fzi - 0.5f - 0.275f, handX - wristX + 1.1f, 0.9f, 0.5f, light);
            if (i == fz.length - 1) plate(ps, vc, parts, cx, tipYi, fzi + 0.5f + 0.275f, handX - wristX + 1.1f, 0.9f, 0.5f, light);
        }
        // one strand per finger, running from the finger down to the wrist
        for (int i = 0; i < fz.length; i++) {
            List<float[]> path = new ArrayList<>();
            path.add(new float[]{baseX, fy[i] - 0.6f, fz[i]});
            // Strands converge towards z = 0 as they near the wrist, passing 55% and then 12% of
            // the finger offset.
            path.add(new float[]{baseX, (fy[i] + wristY) / 2f, fz[i] * 0.55f});
            path.add(new float[]{baseX, wristY, fz[i] * 0.12f});
            walk(ps, vc, parts, path, light);
        }
        // two coils around the hand, winding in opposite directions
        walk(ps, vc, parts, helix(cx, hx, hz, WRIST_Y, ARM_TOP_WRAP_Y, (float) Math.PI, 1.25f), light);
        walk(ps, vc, parts, helix(cx, hx, hz, 5.4f, 2.4f, (float) Math.PI, -1.25f), light);
    }

    /** squared-off helix from y0 to y1 with {@code turns} revolutions, as a 64-step polyline */
    private static List<float[]> helix(float cx, float hx, float hz, float y0, float y1,
                                       float phase, float turns) {
        List<float[]> pts = new ArrayList<>();
        int n = 64;
        // Uses n + 1 points so the last point lands exactly on y1.
        for (int i = 0; i <= n; i++) {
            float t = i / (float) n;
            double a = phase + t * turns * Math.PI * 2.0;
            double cs = Math.cos(a), sn = Math.sin(a);
            // An exponent below 1 flattens the cosine and sine curves towards ±1, squaring off the
            // circle. signum keeps the sign that pow on an absolute value would lose.
            float x = cx + hx * (float) (Math.signum(cs) * Math.pow(Math.abs(cs), 0.45));
            float z = hz * (float) (Math.signum(sn) * Math.pow(Math.abs(sn), 0.45));
            pts.add(new float[]{x, y0 + (y1 - y0) * t, z});
        }
        return pts;
    }

    /** link size and spacing along a chain path */
    private static final float LINK_SCALE = 0.22f;
    private static final float LINK_STEP = 0.6f;

    private static final float WRIST_Y = 5.6f, ARM_TOP_WRAP_Y = 0.8f;

    /** walk the polyline placing links LINK_STEP apart, alternating flat and vertical,
     *  carrying the spacing across corners */
    private static void walk(PoseStack ps, VertexConsumer vc, ChainModel.Parts parts,
                             List<float[]> pts, int light) {
        boolean flat = true;
        double carry = 0;
        for (int i = 0; i + 1 < pts.size(); i++) {
            float[] a = pts.get(i), b = pts.get(i + 1);
            double dx = b[0] - a[0], dy = b[1] - a[1], dz = b[2] - a[2];
            double len = Math.sqrt(dx * dx + dy * dy + dz * dz);
            // Skips zero-length segments, which would otherwise divide by zero when normalising.
            if (len < 1e-6) continue;
            double ux = dx / len, uy = dy / len, uz = dz / len;
            // Starts where the previous segment's spacing left off, so links stay LINK_STEP apart
            // across corners rather than bunching at each vertex.
            double d = carry;
            while (d < len) {
                double x = a[0] + ux * d, y = a[1] + uy * d, z = a[2] + uz * d;
                link(ps, vc, parts, x, y, z, ux, uy, uz, flat, light);
                // Alternating orientation makes neighbouring links interlock.
                flat = !flat;
                d += LINK_STEP;
            }
            // The overshoot past this segment's end becomes the start offset on the next segment,
            // e.g. d 2.4 and len 2.1 carry 0.3.
            carry = d - len;
        }
    }

    private static void link(PoseStack ps, VertexConsumer vc, ChainModel.Parts parts,
                             double x, double y, double z, double ux, double uy, double uz,
                             boolean f, int light) {
        // Positions are in model pixels and are divided by 16 for block units. The link size
        // follows the current pass scale.
        ChainDraw.piece(ps, vc, f ? parts.flat() : parts.vertical(),
                x / 16, y / 16, z / 16, ux, uy, uz, LINK_SCALE * scale, light,
                red, green, blue, alpha);
    }

    /** a scaled unit cube at a pixel position */
    private static void plate(PoseStack ps, VertexConsumer vc, ChainModel.Parts parts,
                              float x, float y, float z, float sx, float sy, float sz, int light) {
        ps.m_85836_();
        // Translation takes model pixels, 16 to a block.
        ps.m_85837_(x / 16, y / 16, z / 16);
        ps.m_85841_(sx, sy, sz);
        parts.unit().m_104301_(ps, vc, light, OverlayTexture.f_118083_);
        ps.m_85849_();
    }

}
