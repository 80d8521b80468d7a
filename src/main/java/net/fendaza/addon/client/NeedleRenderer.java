package net.fendaza.addon.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import java.util.Iterator;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Renders the needles tracked by {@link NeedleFx} in the heads of their
 * anchor entities: a row across the forehead, or for style 2 two staggered
 * rows across the back of the skull. Needles grow in when placed and shrink
 * away after the record ends.
 */
@Mod.EventBusSubscriber(modid = "fendaza", bus = Mod.EventBusSubscriber.Bus.FORGE, value = Dist.CLIENT)
public final class NeedleRenderer {

    private NeedleRenderer() {}

    private static final ResourceLocation TEX =
            ResourceLocation.fromNamespaceAndPath("fendaza", "textures/entity/needle.png");
    /** cull range in blocks; the distance check below uses its square */
    private static final double CULL_DISTANCE = 64.0;

    /** texture UVs, one flat colour per part */
    private static final float[] GOLD   = {0.25f, 0.25f}; // needle head
    /**
     * The second head cube is drawn inside the first, from 0.15 to 1.85 head sizes past the shaft
     * tip, so only its turned corners show.
     */
    private static final float[] SHINE  = {0.75f, 0.25f}; // second head cube, turned 45 degrees
    private static final float[] DARK   = {0.25f, 0.75f};
    private static final float[] STEEL  = {0.75f, 0.75f}; // shaft

    /** four needles across the forehead, pointing forward */
    private static final double[][] FOREHEAD_PINS = {
            {-0.56, 0.60, 1}, {-0.19, 0.74, 1}, {0.19, 0.74, 1}, {0.56, 0.60, 1}
    };
    /** back of the skull: two staggered columns of six, pointing backward */
    private static final double[][] SKULL_PINS = new double[12][];
    static {
        for (int i = 0; i < 6; i++) {
            // Rows step down 0.31 head sizes from 0.78, so the sixth row sits at -0.77; the second
            // column is dropped a further 0.15 to stagger the rows.
            double y = 0.78 - i * 0.31;
            SKULL_PINS[i]     = new double[]{ 0.42, y, -1};
            SKULL_PINS[6 + i] = new double[]{-0.42, y - 0.15, -1};
        }
    }

    @SubscribeEvent
    public static void onRender(RenderLevelStageEvent e) {
        // Only the after-entities stage draws, so needles go into the same frame as the entities
        // they sit in.
        if (e.getStage() != RenderLevelStageEvent.Stage.AFTER_ENTITIES || NeedleFx.isEmpty()) return;
        Minecraft mc = Minecraft.m_91087_();
        ClientLevel level = mc.f_91073_;
        if (level == null) return;
        float pt = e.getPartialTick();
        // Game time plus the partial tick gives a fractional tick clock, so grow and fade run
        // smoothly between ticks.
        double time = level.m_46467_() + pt;
        Vec3 cam = e.getCamera().m_90583_();
        boolean firstPerson = mc.f_91066_.m_92176_().m_90612_();
        MultiBufferSource.BufferSource buf = mc.m_91269_().m_110104_();
        RenderType rt = RenderType.m_110458_(TEX);
        VertexConsumer vc = null;

        Iterator<NeedleFx.Rec> it = NeedleFx.all().values().iterator();
        while (it.hasNext()) {
            NeedleFx.Rec r = it.next();
            // A record is removed 8 ticks after it ends, which is when the fade in drawHead
            // reaches zero.
            if (r.ended >= 0 && time - r.ended > NeedleFx.DIE_TICKS) { it.remove(); continue; }
            Entity anchor = level.m_6815_(r.anchor);
            if (anchor == null) {
                // anchor not present on this client; drop the record after 400 frames
                if (++r.missing > 400) it.remove();
                continue;
            }
            // The miss counter only counts consecutive frames without the anchor; any frame that
            // finds it starts the count again.
            r.missing = 0;
            if (anchor.m_20145_()) continue;
            // in first person, hide the needles of the entity the camera is in
            if (firstPerson && anchor == mc.m_91288_()) continue;
            // The squared distance is compared against CULL_DISTANCE squared to avoid a square
            // root.
            if (cam.m_82531_(anchor.m_20185_(), anchor.m_20186_(), anchor.m_20189_()) > CULL_DISTANCE * CULL_DISTANCE) continue;
            // The buffer is fetched only once something will be drawn, and it is flushed only if
            // it was fetched.
            if (vc == null) vc = buf.m_6299_(rt);
            drawHead(e.getPoseStack(), vc, level, cam, r, anchor, time, pt);
        }
        if (vc != null) buf.m_109912_(rt);
    }

    private static void drawHead(PoseStack ps, VertexConsumer vc, ClientLevel level, Vec3 cam,
                                 NeedleFx.Rec r, Entity entity, double time, float pt) {
        // Grows over 6 ticks and fades over 8; both values stay in [0,1].
        double born = clamp((time - r.born) / NeedleFx.BORN_TICKS, 0.0, 1.0);
        double die = r.ended >= 0 ? clamp((time - r.ended) / NeedleFx.DIE_TICKS, 0.0, 1.0) : 0.0;
        // Cubic ease-out: halfway through growth, 1 - 0.5^3 gives 0.875 of full length.
        double out = (1.0 - Math.pow(1.0 - born, 3.0)) * (1.0 - die);
        // Nearly invisible needles are skipped instead of drawing zero-length geometry.
        if (out <= 0.001) return;

        // The position is interpolated between the last and current tick so the needles follow the
        // entity smoothly.
        double ex = Mth.m_14139_(pt, entity.f_19854_, entity.m_20185_());
        double ey = Mth.m_14139_(pt, entity.f_19855_, entity.m_20186_());
        double ez = Mth.m_14139_(pt, entity.f_19856_, entity.m_20189_());
        Vec3 centre = new Vec3(ex, ey + entity.m_20192_(), ez);
        // Living entities use head yaw, so the needles turn with the head rather than the body.
        double yaw = Math.toRadians(entity instanceof LivingEntity le
                ? Mth.m_14189_(pt, le.f_20886_, le.f_20885_) : Mth.m_14189_(pt, entity.f_19859_, entity.m_146908_()));
        double pitch = Math.toRadians(Mth.m_14179_(pt, entity.f_19860_, entity.m_146909_()));
        Vec3 fwd = new Vec3(-Math.sin(yaw) * Math.cos(pitch), -Math.sin(pitch), Math.cos(yaw) * Math.cos(pitch));
        Vec3 left = new Vec3(Math.cos(yaw), 0, Math.sin(yaw));
        // Up is derived from forward and left, so it stays perpendicular to the head when the
        // entity looks up or down.
        Vec3 up = fwd.m_82537_(left).m_82541_();

        // head size derived from the hitbox width; all needle dimensions scale with it
        double h = clamp(0.30 * entity.m_20205_() + 0.07, 0.12, 0.90);
        int light = LevelRenderer.m_109541_(level, BlockPos.m_274446_(centre));

        // style 2 uses the skull layout, everything else the forehead one
        boolean crown = r.style == NeedleFx.SKULL;
        double[][] pins = crown ? SKULL_PINS : FOREHEAD_PINS;
        for (int i = 0; i < pins.length; i++) {
            double[] p = pins[i];
            // Jitter is seeded by the anchor id and pin index, so each entity gets a fixed,
            // distinct spread that does not change between frames.
            double jx = jitter(i * 2 + 1, r.anchor) * 0.16;
            double jy = jitter(i * 2 + 2, r.anchor) * 0.16;
            // Direction tilts outward with the pin's position; lz keeps only the sign, so every
            // needle points fully forward or fully back.
            double lx = p[0] * 0.38 + jx, ly = p[1] * 0.22 + jy, lz = p[2] > 0 ? 1 : -1;
            Vec3 dir = left.m_82490_(lx).m_82549_(up.m_82490_(ly)).m_82549_(fwd.m_82490_(lz)).m_82541_();
            Vec3 base = centre.m_82549_(left.m_82490_(p[0] * h)).m_82549_(up.m_82490_(p[1] * h))
                    .m_82549_(fwd.m_82490_(p[2] * h));
            double len = h * 0.46 * out;
            // The base is pulled back 0.06 head sizes along the needle so the shaft starts inside
            // the head; subtracting the camera gives camera-relative coordinates.
            pin(ps, vc, base.m_82546_(dir.m_82490_(h * 0.06)).m_82546_(cam), dir, len, h, light);
        }
    }

    /** one needle: a thin shaft along the direction, capped by a head of two
     * cubes, the second turned 45 degrees */
    private static void pin(PoseStack ps, VertexConsumer vc, Vec3 at, Vec3 d,
                            double len, double h, int light) {
        float t = (float) (h * 0.03), hs = (float) (h * 0.14), l = (float) len;
        ps.m_85836_();
        ps.m_85837_(at.f_82479_, at.f_82480_, at.f_82481_);
        // Yaw then pitch turn local +Z onto the needle direction; the clamp keeps asin inside its
        // domain against rounding past 1.
        ps.m_252781_(Axis.f_252436_.m_252961_((float) Math.atan2(d.f_82479_, d.f_82481_)));
        ps.m_252781_(Axis.f_252529_.m_252961_((float) -Math.asin(clamp(d.f_82480_, -1, 1))));

        cube(ps, vc, -t, -t, 0, t, t, l, STEEL, light);                 // shaft
        // The head begins where the shaft ends and is 2 * hs long.
        cube(ps, vc, -hs, -hs, l, hs, hs, l + 2 * hs, GOLD, light);     // head
        ps.m_252781_(Axis.f_252403_.m_252977_(45f));                    // turn the second head cube
        cube(ps, vc, -hs, -hs, l + 0.15f * hs, hs, hs, l + 1.85f * hs, SHINE, light);
        ps.m_85849_();
    }

    /** axis-aligned box from (x0,y0,z0) to (x1,y1,z1), one UV for every face */
    private static void cube(PoseStack ps, VertexConsumer vc, float x0, float y0, float z0,
                             float x1, float y1, float z1, float[] uv, int light) {
        PoseStack.Pose p = ps.m_85850_();
        quad(p, vc, uv, light, 0,0,-1, x0, y0, z0, x0, y1, z0, x1, y1, z0, x1, y0, z0);
        quad(p, vc, uv, light, 0,0, 1, x1, y0, z1, x1, y1, z1, x0, y1, z1, x0, y0, z1);
        quad(p, vc, uv, light,-1,0,0,  x0, y0, z1, x0, y1, z1, x0, y1, z0, x0, y0, z0);
        quad(p, vc, uv, light, 1,0,0,  x1, y0, z0, x1, y1, z0, x1, y1, z1, x1, y0, z1);
        quad(p, vc, uv, light, 0,-1,0, x0, y0, z1, x0, y0, z0, x1, y0, z0, x1, y0, z1);
        quad(p, vc, uv, light, 0,1,0,  x0, y1, z0, x0, y1, z1, x1, y1, z1, x1, y1, z0);
    }

    private static void quad(PoseStack.Pose p, VertexConsumer vc, float[] uv, int light,
                             float nx, float ny, float nz,
                             float ax, float ay, float az, float bx, float by, float bz,
                             float cx, float cy, float cz, float dx, float dy, float dz) {
        vert(p, vc, uv, light, nx, ny, nz, ax, ay, az);
        vert(p, vc, uv, light, nx, ny, nz, bx, by, bz);
        vert(p, vc, uv, light, nx, ny, nz, cx, cy, cz);
        vert(p, vc, uv, light, nx, ny, nz, dx, dy, dz);
    }

    private static void vert(PoseStack.Pose p, VertexConsumer vc, float[] uv, int light,
                             float nx, float ny, float nz, float x, float y, float z) {
        vc.m_252986_(p.m_252922_(), x, y, z).m_6122_(255, 255, 255, 255)
                .m_7421_(uv[0], uv[1]).m_86008_(OverlayTexture.f_118083_)
                .m_85969_(light).m_252939_(p.m_252943_(), nx, ny, nz).m_5752_();
    }

    /** stable [-1,1] noise so needles don't move around every frame */
    private static double jitter(int n, int seed) {
        // Sine-hash noise: the fractional part of the large product is mapped from [0,1) to
        // [-1,1).
        double v = Math.sin(n * 12.9898 + seed * 78.233) * 43758.5453;
        return (v - Math.floor(v)) * 2.0 - 1.0;
    }

    private static double clamp(double v, double lo, double hi) {
        return Math.max(lo, Math.min(hi, v));
    }
}
