/*
 * After entities are drawn, renders every CardFx card whose owner InFx.hiddenFrom does not hide,
 * as a flat card pointing along its velocity and spinning about that axis. axes turns a card's
 * snapshot into a camera-relative center and a length/width/face frame. It runs once per card in
 * each of two passes with the same time, so the glow and the faces line up. The first pass batches
 * all glow quads into one additive buffer and flushes it; the second emits a back quad and an ace
 * quad per card, then flushes every card texture type.
 */
package net.fendaza.addon.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.Map;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix3f;
import org.joml.Matrix4f;

/**
 * Gum cards: textured quads with a colored glow, oriented along their velocity and
 * fluttering about it. Back texture on one face, ace on the other.
 */
@Mod.EventBusSubscriber(modid = "fendaza", bus = Mod.EventBusSubscriber.Bus.FORGE,
        value = Dist.CLIENT)
public final class CardRenderer {
    private CardRenderer() {}

    /**
     * The textured card measures 0.54 by 0.36 blocks; the glow quad's half sizes of 0.405 and
     * 0.288 make it 1.5 and 1.6 times that.
     */
    private static final double HALF_LEN = 0.27;
    private static final double HALF_WID = 0.18;

    /** Ace faces indexed by id &amp; 3, backs by bit 2 of the id. */
    private static final ResourceLocation[] ACES = {
            tex("gum_card_ace_hearts"), tex("gum_card_ace_clubs"),
            tex("gum_card_ace_diamonds"), tex("gum_card_ace_spades")};
    /**
     * For example, id 5 gives (5 >> 2) & 1 = 1, the red back, and 5 & 3 = 1, the clubs ace.
     */
    private static final ResourceLocation[] BACKS = {
            tex("gum_card_back_blue"), tex("gum_card_back_red")};

    private static ResourceLocation tex(String name) {
        return ResourceLocation.fromNamespaceAndPath("fendaza",
                "textures/entity/" + name + ".png");
    }

    @SubscribeEvent
    public static void onRender(RenderLevelStageEvent e) {
        if (e.getStage() != RenderLevelStageEvent.Stage.AFTER_ENTITIES
                || CardFx.all().isEmpty()) return;
        Minecraft mc = Minecraft.m_91087_();
        ClientLevel level = mc.f_91073_;
        if (level == null) return;
        float pt = e.getPartialTick();
        // This uses the same tick clock as CardFx's t0, plus the partial tick, so interpolation
        // and flutter move smoothly between ticks.
        double time = level.m_46467_() + pt;
        Camera camera = e.getCamera();
        Vec3 cam = camera.m_90583_();
        PoseStack ps = e.getPoseStack();
        Matrix4f pose = ps.m_85850_().m_252922_();
        Matrix3f normalMatrix = ps.m_85850_().m_252943_();
        MultiBufferSource.BufferSource buf = mc.m_91269_().m_110104_();

        // Additive glow layer drawn first, then the textured faces.
        RenderType glowType = RenderType.m_110502_(); // additive, no-cull
        VertexConsumer glow = buf.m_6299_(glowType);
        for (var owner : CardFx.all().entrySet()) {
            if (InFx.hiddenFrom(owner.getKey())) continue;
            for (var entry : owner.getValue().entrySet()) {
                Axes frame = axes(entry.getValue(), time, cam, entry.getKey());
                if (frame == null) continue;
                // The glow uses only dir and side, so it lies in the card's plane, centered on it,
                // at alpha 34 out of 255.
                quad(pose, glow, frame.p, frame.dir, frame.side,
                        0.405, 0.288, 235, 90, 215, 34);
            }
        }
        buf.m_109912_(glowType);

        // Back plate at +face, mirrored ace at -face.
        for (var owner : CardFx.all().entrySet()) {
            if (InFx.hiddenFrom(owner.getKey())) continue;
            for (var entry : owner.getValue().entrySet()) {
                int id = entry.getKey();
                Axes frame = axes(entry.getValue(), time, cam, id);
                if (frame == null) continue;
                Vec3 off = frame.face.m_82490_(0.004); // dodge z-fighting
                textured(pose, normalMatrix, buf.m_6299_(
                            RenderType.m_110458_(BACKS[(id >> 2) & 1])),
                        frame.p.m_82549_(off), frame.dir, frame.side, frame.face);
                // Negating side and face mirrors the quad: its winding reverses and its normal
                // points along -face, so the ace shows from the side opposite the back.
                textured(pose, normalMatrix, buf.m_6299_(
                                RenderType.m_110458_(ACES[id & 3])),
                        frame.p.m_82546_(off), frame.dir, frame.side.m_82490_(-1), frame.face.m_82490_(-1));
            }
        }
        // Every card texture type is flushed, including ones that no card used this frame.
        for (ResourceLocation t : ACES) buf.m_109912_(RenderType.m_110458_(t));
        for (ResourceLocation t : BACKS) buf.m_109912_(RenderType.m_110458_(t));
    }

    /** Sampled card pose: camera-relative center + len/wid/face frame. */
    private record Axes(Vec3 p, Vec3 dir, Vec3 side, Vec3 face) {}

    /** Interpolated camera-relative position + card frame; null = culled. */
    private static Axes axes(CardFx.Card c, double time, Vec3 cam, int id) {
        // f is clamped to [0, 1]. Half a tick after a snapshot the card is midway from prev to
        // cur; from one tick on it rests at cur until the next snapshot.
        double f = Mth.m_14008_(time - c.t0, 0, 1);
        Vec3 p = c.prev.m_165921_(c.cur, f).m_82546_(cam);
        // Distances are compared squared: 160 * 160 = 25600.
        if (p.m_82556_() > 160 * 160) return null; // cull beyond 160 blocks
        // Below a speed of 0.01 (squared 1.0E-4) there is no usable heading, so the card points
        // straight up.
        Vec3 dir = c.vel.m_82556_() < 1.0E-4 ? new Vec3(0, 1, 0) : c.vel.m_82541_();
        Vec3 toCam = p.m_82490_(-1);
        // Crossing the heading with the direction to the camera gives a width axis perpendicular
        // to both. This turns the card's face toward the camera as far as its heading allows.
        Vec3 side0 = dir.m_82537_(toCam);
        side0 = side0.m_82556_() < 1.0E-8 ? new Vec3(1, 0, 0) : side0.m_82541_();
        Vec3 face0 = dir.m_82537_(side0).m_82541_();
        // Flutter about the flight axis, phase spread per card id.
        double th = time * 0.7 + id * 1.3;
        // side rotates within the plane of side0 and face0, so the width axis swings around the
        // flight line.
        Vec3 side = side0.m_82490_(Math.cos(th)).m_82549_(face0.m_82490_(Math.sin(th)));
        Vec3 face = side.m_82537_(dir).m_82541_();
        return new Axes(p, dir, side, face);
    }

    /** One textured quad; UVs: top = card top, normal = face. */
    private static void textured(Matrix4f pose, Matrix3f normalMatrix, VertexConsumer vc,
                                 Vec3 p, Vec3 dir, Vec3 side, Vec3 face) {
        // Corners run top-left, bottom-left, bottom-right, top-right with UVs (0,0), (0,1), (1,1),
        // (1,0), so the texture's top points along the flight direction.
        Vec3 top = dir.m_82490_(HALF_LEN), bot = dir.m_82490_(-HALF_LEN);
        Vec3 l = side.m_82490_(-HALF_WID), r = side.m_82490_(HALF_WID);
        tv(pose, normalMatrix, vc, p.m_82549_(top).m_82549_(l), 0, 0, face);
        tv(pose, normalMatrix, vc, p.m_82549_(bot).m_82549_(l), 0, 1, face);
        tv(pose, normalMatrix, vc, p.m_82549_(bot).m_82549_(r), 1, 1, face);
        tv(pose, normalMatrix, vc, p.m_82549_(top).m_82549_(r), 1, 0, face);
    }

    private static void tv(Matrix4f pose, Matrix3f normalMatrix, VertexConsumer vc,
                           Vec3 p, float u, float v, Vec3 normal) {
        // Each vertex carries position, opaque white color, UV, no overlay, light and the
        // transformed normal.
        vc.m_252986_(pose, (float) p.f_82479_, (float) p.f_82480_, (float) p.f_82481_)
                .m_6122_(255, 255, 255, 255).m_7421_(u, v)
                .m_86008_(OverlayTexture.f_118083_)
                .m_85969_(15728880) // full bright
                .m_252939_(normalMatrix, (float) normal.f_82479_, (float) normal.f_82480_, (float) normal.f_82481_)
                .m_5752_();
    }

    /** One colored quad: dir = length axis, side = width axis. */
    private static void quad(Matrix4f pose, VertexConsumer vc, Vec3 p, Vec3 dir, Vec3 side,
                             double hl, double hw, int r, int g, int b, int a) {
        v(pose, vc, p.m_82549_(dir.m_82490_(hl)).m_82549_(side.m_82490_(hw)), r, g, b, a);
        v(pose, vc, p.m_82549_(dir.m_82490_(hl)).m_82546_(side.m_82490_(hw)), r, g, b, a);
        v(pose, vc, p.m_82546_(dir.m_82490_(hl)).m_82546_(side.m_82490_(hw)), r, g, b, a);
        v(pose, vc, p.m_82546_(dir.m_82490_(hl)).m_82549_(side.m_82490_(hw)), r, g, b, a);
    }

    private static void v(Matrix4f pose, VertexConsumer vc, Vec3 p, int r, int g, int b, int a) {
        // Glow vertices carry only position and color.
        vc.m_252986_(pose, (float) p.f_82479_, (float) p.f_82480_, (float) p.f_82481_)
                .m_6122_(r, g, b, a).m_5752_();
    }
}
