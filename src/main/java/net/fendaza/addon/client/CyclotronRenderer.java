/*
 * Each render pass after entities, walks the records in CyclotronFx's static map without changing
 * them and draws each one. A SPIN record becomes a white trail plus a layered golden ball at the
 * caster's fist, or a small glow near the camera for the local player in first person. A PUNCH
 * record becomes an expanding, fading burst for PUNCH_TICKS. Every shape is built from four-vertex
 * patches in camera-relative coordinates, written into one buffer and flushed once at the end.
 */
package net.fendaza.addon.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.fendaza.addon.RipperCyclotron;
import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * Draws the Ripper Cyclotron: an energy-tipped golden orb at the spinning fist
 * (size scales with held rotations), and the one-shot punched burst.
 */
@Mod.EventBusSubscriber(modid = "fendaza", bus = Mod.EventBusSubscriber.Bus.FORGE, value = Dist.CLIENT)
public final class CyclotronRenderer {
	// Sphere tessellation, spike count on the ball and trail length.
	private static final int LAT = 8;
	private static final int LON = 14;
	private static final int SPIKES = 26;
	private static final int TRAIL = 14;
	/**
	 * Compared squared against the camera-to-caster distance, so casters beyond 96 blocks draw
	 * nothing.
	 */
	private static final double CULL_DISTANCE = 96.0;

	private CyclotronRenderer() {}

	@SubscribeEvent
	public static void onRender(RenderLevelStageEvent e) {
		if (e.getStage() != RenderLevelStageEvent.Stage.AFTER_ENTITIES
				|| CyclotronFx.isEmpty()) {
			return;
		}
		Minecraft mc = Minecraft.m_91087_();
		ClientLevel lvl = mc.f_91073_;
		if (lvl == null) {
			return;
		}
		float pt = e.getPartialTick();
		// Interpolated game time, the same clock as Rec.t0 and punchAt, so rotations and burst age
		// advance smoothly between ticks.
		double renderT = lvl.m_46467_() + (double) pt;
		// Every position below subtracts this camera position before it is emitted, so the pose
		// matrix is applied unchanged.
		Vec3 cam = e.getCamera().m_90583_();
		PoseStack ps = e.getPoseStack();
		Matrix4f m = ps.m_85850_().m_252922_();
		MultiBufferSource.BufferSource buf = mc.m_91269_().m_110104_();
		RenderType type = RenderType.m_110502_();
		// One consumer is shared by all records and is only flushed at the end of the loop.
		VertexConsumer vc = buf.m_6299_(type);

		for (CyclotronFx.Rec r : CyclotronFx.all().values()) {
			if (r.mode == CyclotronFx.SPIN) {
				Entity owner = lvl.m_6815_(r.owner);
				if (!(owner instanceof LivingEntity p)) {
					continue;
				}
				if (cam.m_82531_(owner.m_20185_(), owner.m_20186_(), owner.m_20189_()) > CULL_DISTANCE * CULL_DISTANCE) {
					continue;
				}
				double rot = CyclotronFx.rotations(r, renderT);
				// The orb radius is half the aura diameter for the rotations held so far, so it
				// grows with the charge.
				double R = RipperCyclotron.auraDiameter(rot) * 0.5;
				// Matches the first-person check in CyclotronFx.applyArm, which leaves the arm
				// unposed and relies on this glow.
				if (p == mc.f_91074_ && mc.f_91066_.m_92176_().m_90612_()) {
					handGlow(m, vc, cam, e.getCamera(), R, renderT, r.owner);
				} else {
					double ang = CyclotronFx.angle(rot);
					Vec3 fist = CyclotronFx.fistPos(p, pt, ang);
					swirls(m, vc, cam, p, pt, ang, R, rot);
					ball(m, vc, cam, fist, R, renderT, r.owner);
				}
			} else if (r.mode == CyclotronFx.PUNCH) {
				// Normalised burst age: 4 ticks after the punch gives 4 / 8 = 0.5. Records the
				// tick hook keeps for two more ticks fall outside 0..1 and are skipped.
				double age = (renderT - r.punchAt) / CyclotronFx.PUNCH_TICKS;
				if (age < 0 || age > 1.0) {
					continue;
				}
				burst(m, vc, cam, new Vec3(r.px, r.py, r.pz), age, r.diameter * 0.5, r.owner);
			}
		}
		buf.m_109912_(type);
	}

	// ---------------------------------------------------------------------
	// First-person hand glow, held in front of the camera at the lower right.
	// ---------------------------------------------------------------------
	private static void handGlow(Matrix4f m, VertexConsumer vc, Vec3 cam, Camera camera,
			double R, double renderT, int seed) {
		Vector3f look = camera.m_253058_();
		Vector3f left = camera.m_252775_();
		Vector3f up = camera.m_253028_();
		// Already camera-relative: one block along the look vector, half a block to the right
		// (minus left) and 0.45 down.
		Vec3 c = new Vec3(look.x() * 1.0 - left.x() * 0.50 - up.x() * 0.45,
				look.y() * 1.0 - left.y() * 0.50 - up.y() * 0.45,
				look.z() * 1.0 - left.z() * 0.50 - up.z() * 0.45);
		// Grows from 0.10 to 0.20 as R goes from 0 to 1.5. For example, R = 0.75 gives 0.15.
		double r = 0.10 + 0.10 * Mth.m_14008_(R / 1.5, 0, 1);
		sphere(m, vc, c, r, 255, 190, 25, 90);
		sphere(m, vc, c, r * 0.6, 255, 235, 120, 150);
		sphere(m, vc, c, r * 0.3, 255, 255, 220, 220);
	}

	// ---------------------------------------------------------------------
	// Energy-tipped ball at the held fist.
	// ---------------------------------------------------------------------
	private static void ball(Matrix4f m, VertexConsumer vc, Vec3 cam, Vec3 fist, double R,
			double renderT, int seed) {
		Vec3 c = fist.m_82546_(cam);
		// Three translucent shells with flickering energy tips over them.
		double breath = 1.0 - 0.05 * (0.5 + 0.5 * Math.sin(renderT * 1.1));
		// Saturates at R = 1.5 and raises shell opacity: the outer shell goes from alpha 70 to
		// 110.
		double grow = Mth.m_14008_(R / 1.5, 0, 1);
		sphere(m, vc, c, R * breath, 255, 190, 25, (int) (70 + 40 * grow));
		sphere(m, vc, c, R * 0.78 * breath, 255, 225, 70, (int) (110 + 50 * grow));
		sphere(m, vc, c, R * 0.42, 255, 255, 215, (int) (170 + 70 * grow));
		for (int i = 0; i < SPIKES; i++) {
			// Spike directions come from fib, which spreads them evenly over the sphere.
			Vec3 d = fib(i, SPIKES);
			double flick = 0.5 + 0.5 * Math.sin(renderT * 0.9 + i * 1.7 + seed);
			// Spike length swings between 8% and 20% of R with the per-spike flicker phase.
			double len = R * (0.08 + 0.12 * flick);
			spike(m, vc, c, d, R * 0.80 * breath, len, 0.28 * R + 0.03,
					255, 205, 40, (int) (190 * (0.6 + 0.4 * flick)));
		}
	}

	// ---------------------------------------------------------------------
	// White ribbon trail behind the fist while the charge is held.
	// ---------------------------------------------------------------------
	private static void swirls(Matrix4f m, VertexConsumer vc, Vec3 cam, LivingEntity p,
			float pt, double ang, double R, double rot) {
		// Rotations are clamped at zero, so ang is never negative. Zero is forced to 1 because a
		// zero direction would stack every trail point on the fist.
		double dir = Math.signum(ang == 0 ? 1 : ang);
		Vec3 prev = CyclotronFx.fistPos(p, pt, ang).m_82546_(cam);
		for (int k = 1; k <= TRAIL; k++) {
			// Each step goes 0.28 radians back along the spiral. Fourteen steps cover about 3.9
			// radians, roughly 0.62 of a turn.
			double back = ang - dir * k * 0.28;
			Vec3 p2 = CyclotronFx.fistPos(p, pt, back).m_82546_(cam);
			// Falls linearly from 14/15 at k = 1 to 1/15 at k = 14 and never reaches zero.
			double fade = 1.0 - (double) k / (TRAIL + 1);
			double fadePrev = 1.0 - (double) (k - 1) / (TRAIL + 1);
			double width = (0.05 + 0.10 * Math.min(1.0, R / 1.5)) * (0.4 + 0.6 * fade);
			// At rot = 0.25 this is 0.5, so the trail is at full strength once half a turn is
			// held.
			double on = Math.min(1.0, rot * 2.0); // fade in over the first half rotation
			int aPrev = (int) (220 * fadePrev * on);
			int aCur = (int) (220 * fade * on);
			// Alpha is blended across each segment, so neighbouring segments match where they
			// join.
			ribbon(m, vc, prev, p2, width, 255, 255, 255, aPrev, aCur);
			prev = p2;
		}
	}

	// ---------------------------------------------------------------------
	// Punched burst: an expanding sphere with outward shards.
	// ---------------------------------------------------------------------
	private static void burst(Matrix4f m, VertexConsumer vc, Vec3 cam, Vec3 at, double age,
			double R, int seed) {
		double e = Mth.m_14008_(age, 0, 1);
		// Cubic ease-out: e = 0.5 gives out = 0.875.
		double out = 1.0 - Math.pow(1.0 - e, 3); // fast pop, decelerate
		Vec3 c = at.m_82546_(cam);
		// Grows from 0.4 at the pop to R + 1.0 at full age.
		double size = 0.4 + (R + 0.6) * out;
		sphere(m, vc, c, size, 255, 190, 25, (int) (150 * (1.0 - e)));
		sphere(m, vc, c, size * 0.7, 255, 230, 80, (int) (200 * (1.0 - e)));
		sphere(m, vc, c, size * 0.4, 255, 255, 230, (int) (255 * (1.0 - e)));
		int N = 22;
		for (int i = 0; i < N; i++) {
			Vec3 d = fib(i, N);
			// Fixed per shard instead of animated. For a non-negative seed the remainder is 0..6,
			// giving flick from 0.4 to about 0.91.
			double flick = 0.4 + 0.6 * ((i * 37 + seed) % 7) / 7.0;
			double len = flick * (0.5 + R) * out;
			spike(m, vc, c, d, size * 0.9, len, 0.12 + 0.20 * (1.0 - e),
					255, 215, 60, (int) (220 * (1.0 - e)));
		}
	}

	/**
	 * Spreads n unit vectors over a sphere: y steps evenly from near 1 to near -1, and the azimuth
	 * advances by the golden angle each step.
	 */
	private static Vec3 fib(int i, int n) {
		double y = 1.0 - 2.0 * (i + 0.5) / n;
		double r = Math.sqrt(Math.max(0, 1.0 - y * y));
		double th = i * 2.399963;
		return new Vec3(Math.cos(th) * r, y, Math.sin(th) * r);
	}

	// ---------------------------------------------------------------------
	// Fundamentals
	// ---------------------------------------------------------------------
	private static void sphere(Matrix4f m, VertexConsumer vc, Vec3 c, double r, int cr, int cg, int cb, int ca) {
		if (ca <= 0 || r < 0.01) {
			return;
		}
		// Fade out as the camera approaches the surface.
		double cd = c.m_82553_();
		if (cd < r + 1.0) {
			// Fades within one block of the surface: cd = r + 0.5 halves alpha, and a camera
			// inside the sphere removes it.
			ca = (int) (ca * Mth.m_14008_((cd - r) / 1.0, 0, 1));
		}
		if (ca <= 0) {
			return;
		}
		ca = Math.min(255, ca);
		// LAT × LON = 112 patches, each one latitude band by one longitude slice.
		for (int i = 0; i < LAT; i++) {
			double t0 = Math.PI * i / LAT, t1 = Math.PI * (i + 1) / LAT;
			for (int j = 0; j < LON; j++) {
				double p0 = 2 * Math.PI * j / LON, p1 = 2 * Math.PI * (j + 1) / LON;
				vtx(m, vc, pt(c, r, t0, p0), cr, cg, cb, ca);
				vtx(m, vc, pt(c, r, t1, p0), cr, cg, cb, ca);
				vtx(m, vc, pt(c, r, t1, p1), cr, cg, cb, ca);
				vtx(m, vc, pt(c, r, t0, p1), cr, cg, cb, ca);
			}
		}
	}

	/**
	 * theta is measured from +y and phi around the y axis.
	 */
	private static Vec3 pt(Vec3 c, double r, double theta, double phi) {
		return c.m_82520_(r * Math.sin(theta) * Math.cos(phi),
				r * Math.cos(theta),
				r * Math.sin(theta) * Math.sin(phi));
	}

	private static void spike(Matrix4f m, VertexConsumer vc, Vec3 c, Vec3 d, double base,
			double len, double width, int cr, int cg, int cb, int ca) {
		// Skips spikes whose base is within 0.6 of the camera, or whose whole reach nearly touches
		// it, so geometry stays away from the eye.
		if (ca <= 0 || c.m_82549_(d.m_82490_(base)).m_82553_() < 0.6 || c.m_82553_() < base + len + 0.6) {
			return;
		}
		Vec3 b = c.m_82549_(d.m_82490_(base));
		Vec3 tip = c.m_82549_(d.m_82490_(base + len));
		// b is also the view ray to the base, so the cross product gives a width perpendicular to
		// both the spike and the view. When they are parallel it falls back to the x axis.
		Vec3 side = d.m_82537_(b).m_82556_() < 1.0e-8 ? new Vec3(1, 0, 0) : d.m_82537_(b).m_82541_();
		side = side.m_82490_(width * 0.5);
		vtx(m, vc, b.m_82549_(side), cr, cg, cb, ca);
		vtx(m, vc, b.m_82546_(side), cr, cg, cb, ca);
		// The tip is emitted twice to close the four-vertex patch as a triangle, with alpha 0 so
		// the spike fades toward its point.
		vtx(m, vc, tip, cr, cg, cb, 0);
		vtx(m, vc, tip, cr, cg, cb, 0);
	}

	private static void ribbon(Matrix4f m, VertexConsumer vc, Vec3 a, Vec3 b2, double width,
			int cr, int cg, int cb, int ca, int caEnd) {
		if (ca <= 0 && caEnd <= 0) {
			return;
		}
		Vec3 d = b2.m_82546_(a);
		// Perpendicular to the segment and to the view ray at its midpoint, so the ribbon faces
		// the camera.
		Vec3 side = d.m_82537_(a.m_82549_(b2).m_82490_(0.5));
		if (side.m_82556_() < 1.0e-10) {
			return;
		}
		side = side.m_82541_().m_82490_(width * 0.5);
		vtx(m, vc, a.m_82549_(side), cr, cg, cb, ca);
		vtx(m, vc, a.m_82546_(side), cr, cg, cb, ca);
		vtx(m, vc, b2.m_82546_(side), cr, cg, cb, caEnd);
		vtx(m, vc, b2.m_82549_(side), cr, cg, cb, caEnd);
	}

	/**
	 * Transforms the point by the pose matrix, sets its colour and ends the vertex.
	 */
	private static void vtx(Matrix4f m, VertexConsumer vc, Vec3 p, int r, int g, int b, int a) {
		vc.m_252986_(m, (float) p.f_82479_, (float) p.f_82480_, (float) p.f_82481_)
				.m_6122_(r, g, b, a)
				.m_5752_();
	}
}
