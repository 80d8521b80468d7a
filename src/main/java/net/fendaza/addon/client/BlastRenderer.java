/*
 * Draws the live beams from BlastFx.ACTIVE during the after-entities render stage and removes
 * beams older than LIFE_TICKS from that list. For each beam, onRender works out a growth factor
 * and a fade factor from its age. It then calls cone three times, with rising scale and falling
 * alpha. cone builds rings along the beam, and quad writes each strip segment into one shared
 * vertex consumer that is ended once after the loop.
 */
package net.fendaza.addon.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.Iterator;

import net.fendaza.addon.AuraBlast;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix4f;

/**
 * Draws the beams tracked in {@link BlastFx} as nested translucent cones shaped by
 * {@link AuraBlast#radiusAt}: they grow over {@link BlastFx#SHOOT_TICKS}, then fade until
 * {@link BlastFx#LIFE_TICKS}, after which they are dropped.
 */
@Mod.EventBusSubscriber(modid = "fendaza", bus = Mod.EventBusSubscriber.Bus.FORGE, value = Dist.CLIENT)
public final class BlastRenderer {

    /**
     * Gives RINGS + 1 cross-sections, so each cone emits 16 × 18 × 2 = 576 quads.
     */
    private static final int RINGS = 16;
    private static final int SIDES = 18;

    private BlastRenderer() {
    }

    @SubscribeEvent
    public static void onRender(RenderLevelStageEvent event) {
        // Every other stage and an empty beam list return before any buffer work.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_ENTITIES || BlastFx.ACTIVE.isEmpty()) {
            return;
        }
        Minecraft mc = Minecraft.m_91087_();
        ClientLevel level = mc.f_91073_;
        if (level == null) {
            return;
        }
        // Adds the partial tick so the age is measured in fractional ticks, on the same clock as
        // Blast.t0.
        double time = level.m_46467_() + event.getPartialTick();
        Vec3 cam = event.getCamera().m_90583_();

        PoseStack ps = event.getPoseStack();
        Matrix4f m = ps.m_85850_().m_252922_();
        MultiBufferSource.BufferSource buf = mc.m_91269_().m_110104_();
        RenderType type = RenderType.m_110502_();
        VertexConsumer vc = buf.m_6299_(type);
        // Uses an explicit iterator because expired beams are removed from the shared list during
        // the loop.
        Iterator<BlastFx.Blast> it = BlastFx.ACTIVE.iterator();
        for (BlastFx.Blast b; it.hasNext(); ) {
            b = it.next();
            double age = time - b.t0;
            // Beams leave BlastFx.ACTIVE only here, so an expired entry stays in the list until a
            // frame is rendered.
            if (age > BlastFx.LIFE_TICKS) {
                it.remove();
                continue;
            }
            // A beam stamped ahead of the current time is skipped but kept, so it can draw later.
            if (age < 0) {
                continue;
            }
            // reach goes from 0 to 1 over SHOOT_TICKS. With the cubic ease below, reach 0.5 (age
            // 1.25) gives 1 − 0.5³ = 0.875 of the full length.
            double reach = Math.min(1.0, age / BlastFx.SHOOT_TICKS);
            // fade stays at 1 until SHOOT_TICKS, then falls linearly to 0 at LIFE_TICKS. For
            // example, age 6.25 gives 1 − 3.75 / 7.5 = 0.5.
            double fade = Math.max(0.0, 1.0 - Math.max(0.0, age - BlastFx.SHOOT_TICKS)
                    / (BlastFx.LIFE_TICKS - BlastFx.SHOOT_TICKS));
            // Origin relative to the camera.
            Vec3 o = new Vec3(b.ox - cam.f_82479_, b.oy - cam.f_82480_, b.oz - cam.f_82481_);
            Vec3 dir = new Vec3(b.dx, b.dy, b.dz).m_82541_();
            // Ease-out growth towards the full length.
            double len = b.length * (1.0 - Math.pow(1.0 - reach, 3.0));

            // The three shells get scales 0.35, 0.75 and 1.0 with decreasing alpha, so the core is
            // brightest and the outer layer faintest.
            if (b.golden) {
                // Golden blast: warm tint, widened by extra.
                cone(m, vc, o, dir, len, 0.35, b.extra, 255, 248, 200, (int) (240 * fade));
                cone(m, vc, o, dir, len, 0.75, b.extra, 255, 205, 70, (int) (160 * fade));
                cone(m, vc, o, dir, len, 1.0, b.extra, 230, 150, 20, (int) (80 * fade));
            } else {
                // The plain beam passes 0 for extra, so its radius comes from radiusAt alone.
                cone(m, vc, o, dir, len, 0.35, 0.0, 255, 255, 255, (int) (235 * fade));
                cone(m, vc, o, dir, len, 0.75, 0.0, 225, 225, 232, (int) (150 * fade));
                cone(m, vc, o, dir, len, 1.0, 0.0, 190, 190, 205, (int) (75 * fade));
            }
        }
        // Ends the batch for this render type once, after every beam's cones have been queued.
        buf.m_109912_(type);
    }

    /** Draws one cone of rings along dir; each quad is emitted in both windings so it shows from either side. */
    private static void cone(Matrix4f m, VertexConsumer vc, Vec3 o, Vec3 dir,
            double len, double scale, double extra, int r, int g, int b, int a) {
        // Skips a cone whose alpha has truncated to 0 (for example 75 × 0.01) or that has barely
        // started growing.
        if (a <= 0 || len < 0.05) {
            return;
        }
        // Picks a helper axis that is not close to parallel with dir, so the cross product does
        // not collapse to near zero for a vertical beam.
        Vec3 u = dir.m_82537_(Math.abs(dir.f_82480_) > 0.95 ? new Vec3(1.0, 0.0, 0.0) : new Vec3(0.0, 1.0, 0.0))
                .m_82541_();
        Vec3 v = dir.m_82537_(u).m_82541_();
        Vec3[] prev = null;
        for (int k = 0; k <= RINGS; k++) {
            // Rings are evenly spaced from the origin to len. With len 8, they fall every 0.5
            // blocks.
            double d = len * k / RINGS;
            Vec3 c = o.m_82549_(dir.m_82490_(d));
            // extra widens every ring by the same amount before scale shrinks the shell.
            double rad = (AuraBlast.radiusAt(d) + extra) * scale;
            Vec3[] ring = new Vec3[SIDES];
            for (int i = 0; i < SIDES; i++) {
                double th = Math.PI * 2 * i / SIDES;
                ring[i] = c.m_82549_(u.m_82490_(Math.cos(th) * rad)).m_82549_(v.m_82490_(Math.sin(th) * rad));
            }
            if (prev != null) {
                for (int i = 0; i < SIDES; i++) {
                    // Wraps the last side to the first (17 → 0), which closes the tube.
                    int n = (i + 1) % SIDES;
                    quad(m, vc, prev[i], ring[i], ring[n], prev[n], r, g, b, a);
                    quad(m, vc, prev[n], ring[n], ring[i], prev[i], r, g, b, a);
                }
            }
            prev = ring;
        }
    }

    private static void quad(Matrix4f m, VertexConsumer vc, Vec3 a, Vec3 b,
            Vec3 c, Vec3 d, int r, int g, int bl, int al) {
        for (Vec3 p : new Vec3[] { a, b, c, d }) {
            vc.m_252986_(m, (float) p.f_82479_, (float) p.f_82480_, (float) p.f_82481_).m_6122_(r, g, bl, al).m_5752_();
        }
    }
}
