package net.fendaza.addon.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.geom.ModelPart;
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
 * Renders every live Puppeteer construct with {@link PuppeteerModel}. The pose is derived
 * client-side from the synced {@link PuppeteerFx.Rec} lifecycle record: the puppet grows in
 * after birth, shrinks away after it ends, follows its anchor entity with an eased position
 * and yaw, and idles with a procedural sway. Strings run from each fingertip either down to
 * the anchor (attached mode) or hang loose.
 *
 * <p>All visible puppets are drawn in one solid batch followed by one glow batch.</p>
 */
@Mod.EventBusSubscriber(modid = "fendaza", bus = Mod.EventBusSubscriber.Bus.FORGE, value = Dist.CLIENT)
public final class PuppeteerRenderer {
	private PuppeteerRenderer() {
	}

	private static final ResourceLocation TEX =
			ResourceLocation.fromNamespaceAndPath("fendaza", "textures/entity/puppeteer.png");
	/** Client-side render-cull distance (blocks, camera to anchor). */
	private static final double CULL_DISTANCE = 96.0;
	private static final float BOX = 2.0F;
	private static final int FULL = 15728880;
	private static final int FINGERS = 5;
	private static final double PALM_LEN = 0.8999999999999999;

	@SubscribeEvent
	public static void onRender(RenderLevelStageEvent e) {
		// Skips all work outside the after-entities stage or when no records exist, so the other
		// stage callbacks each frame cost almost nothing.
		if (e.getStage() == RenderLevelStageEvent.Stage.AFTER_ENTITIES && !PuppeteerFx.isEmpty()) {
			Minecraft mc = Minecraft.m_91087_();
			ClientLevel level = mc.f_91073_;
			if (level == null) {
				return;
			}
			// Time is game ticks plus the partial tick, so every record timestamp compared below
			// must be in the same tick units.
			float pt = e.getPartialTick();
			double time = level.m_46467_() + pt;
			Vec3 cam = e.getCamera().m_90583_();
			PuppeteerModel.Parts parts = PuppeteerModel.parts(mc);
			MultiBufferSource.BufferSource buf = mc.m_91269_().m_110104_();
			List<Scene> scenes = new ArrayList<>();
			// An explicit iterator is used so expired records can be removed from the shared map
			// while it is being walked.
			Iterator<PuppeteerFx.Rec> it = PuppeteerFx.all().values().iterator();
			while (it.hasNext()) {
				PuppeteerFx.Rec r = it.next();
				// Drop records whose fade-out has finished.
				if (r.ended >= 0.0 && time - r.ended > PuppeteerFx.DIE_TICKS) {
					it.remove();
					continue;
				}
				Entity anchor = level.m_6815_(r.anchor);
				if (anchor == null) {
					// Give up on anchors that stay unloaded for too long.
					if (++r.missing > 400) {
						it.remove();
					}
					continue;
				}
				r.missing = 0;
				// Squared distances are compared to avoid a square root; 96 squared is 9216.
				if (cam.m_82531_(anchor.m_20185_(), anchor.m_20186_(), anchor.m_20189_()) > CULL_DISTANCE * CULL_DISTANCE) {
					continue;
				}
				// Easing runs before the scene is built because the scene reads the record's
				// updated position, yaw and base.
				follow(r, anchor, time, pt);
				scenes.add(new Scene(e.getPoseStack(), parts, cam, level, r, anchor, time, pt));
			}
			if (scenes.isEmpty()) {
				return;
			}
			// All solid geometry goes into one buffer and is flushed before the glow batch, so the
			// two render types never interleave.
			RenderType solid = RenderType.m_110458_(TEX);
			VertexConsumer vc = buf.m_6299_(solid);
			for (Scene s : scenes) {
				s.solidPass(vc);
			}
			buf.m_109912_(solid);
			RenderType fx = RenderType.m_110473_(TEX);
			VertexConsumer fvc = buf.m_6299_(fx);
			for (Scene s : scenes) {
				s.fxPass(fvc);
			}
			buf.m_109912_(fx);
			return;
		}
	}

	private static float yawOf(Entity e, float pt) {
		return e instanceof LivingEntity le ? Mth.m_14189_(pt, le.f_20884_, le.f_20883_)
				: Mth.m_14189_(pt, e.f_19859_, e.m_146908_());
	}

	/** Eases the record's position and yaw toward the spot it should occupy relative to the anchor. */
	private static void follow(PuppeteerFx.Rec r, Entity e, double time, float pt) {
		// The first frame, marked by NaN, gets a large step so the easing snaps at once;
		// afterwards the step is clamped to 0 to 5 ticks, so a stall never overshoots and a
		// backwards clock never reverses.
		double dt = Double.isNaN(r.last) ? 99.0 : Math.min(5.0, Math.max(0.0, time - r.last));
		r.last = time;
		double h = e.m_20206_();
		boolean attached = r.mode == PuppeteerFx.ATTACHED;
		// In attached mode the size follows anchor height: a 1.9-high player gives 0.75, and the
		// result is kept within 0.6 to 2.2.
		r.base = attached ? Mth.m_14008_(0.75 * Math.max(1.0, h / 1.9), 0.6, 2.2) : 0.6;
		float yaw = yawOf(e, pt);
		double rad = Math.toRadians(yaw);
		// The forward and left unit vectors come from yaw using the sin/cos convention the
		// anchor's yaw uses.
		double fx = -Math.sin(rad);
		double fz = Math.cos(rad);
		double lx = Math.cos(rad);
		double lz = Math.sin(rad);
		double ex = Mth.m_14139_(pt, e.f_19854_, e.m_20185_());
		double ey = Mth.m_14139_(pt, e.f_19855_, e.m_20186_());
		double ez = Mth.m_14139_(pt, e.f_19856_, e.m_20189_());
		double tx;
		double tz;
		double ty;
		if (attached) {
			// Hover behind and above the anchor.
			double behind = 2.0 * r.base;
			tx = ex - fx * behind;
			tz = ez - fz * behind;
			ty = ey + h + 0.55 * r.base;
		} else {
			// Stand slightly behind and to the side.
			tx = ex - fx * 1.0 - lx * 1.5;
			tz = ez - fz * 1.0 - lz * 1.5;
			ty = ey + 1.1;
		}
		// The first placement copies the target directly, so the puppet never glides in from the
		// origin.
		if (!r.placed) {
			r.sx = tx;
			r.sy = ty;
			r.sz = tz;
			r.yaw = yaw;
			r.placed = true;
			return;
		}
		// This is frame-rate-independent exponential easing; for one tick k is 1 - e^-0.4, about
		// 0.33, and for 5 ticks about 0.86.
		double k = 1.0 - Math.exp(-dt * 0.4);
		r.sx += (tx - r.sx) * k;
		r.sy += (ty - r.sy) * k;
		r.sz += (tz - r.sz) * k;
		r.yaw = Mth.m_14189_((float) k, r.yaw, yaw);
	}

	private static Vec3 v(double x, double y, double z) {
		return new Vec3(x, y, z);
	}

	/** One visible puppet, posed once per frame and drawn by both passes. */
	private static final class Scene {
		final PoseStack ps;
		final PuppeteerModel.Parts parts;
		final Vec3 cam;
		final PuppeteerFx.Rec r;
		final Entity anchor;
		final double time;
		final float pt;
		final boolean attached;
		final double scale;
		final double phi;
		final int light;
		VertexConsumer vc;
		Vec3 shL, shR, elL, elR, haL, haR, headBase;
		double headPitch, headYaw, torsoPitch;
		final Vec3[][] fingerPts = new Vec3[10][];

		Scene(PoseStack ps, PuppeteerModel.Parts parts, Vec3 cam, ClientLevel level, PuppeteerFx.Rec r, Entity anchor, double time, float pt) {
			this.ps = ps; this.parts = parts; this.cam = cam; this.r = r; this.anchor = anchor; this.time = time; this.pt = pt;
			attached = r.mode == PuppeteerFx.ATTACHED;
			// Growth takes 14 ticks with a cubic ease-out; halfway through, grow is 1 - 0.5^3 =
			// 0.875.
			double born = clamp((time - r.born) / PuppeteerFx.BORN_TICKS, 0, 1);
			double grow = 1 - Math.pow(1 - born, 3);
			double die = r.ended >= 0 ? clamp((time - r.ended) / PuppeteerFx.DIE_TICKS, 0, 1) : 0;
			// The fade-out phase tapers the scale to zero.
			scale = Math.max(0.001, r.base * grow * (1 - die));
			phi = -Math.toRadians(r.yaw);
			// Light is sampled one block above the puppet's origin rather than at its feet.
			this.light = LevelRenderer.m_109541_(level, BlockPos.m_274561_(r.sx, r.sy + 1.0, r.sz));
			pose();
		}

		static double clamp(double v, double lo, double hi) {
			return Math.max(lo, Math.min(hi, v));
		}

		/** Puppet-local point (feet at origin, +y up) to world space. */
		Vec3 W(Vec3 f) {
			var yl = f.f_82480_ * scale;
			var xl = f.f_82479_ * scale;
			var zl = f.f_82481_ * scale;
			var cos = Math.cos(-phi);
			var sin = Math.sin(-phi);
			return new Vec3(r.sx + xl * cos - zl * sin, r.sy + yl, r.sz + xl * sin + zl * cos);
		}

		void pose() {
			double t = time;
			// The anchor id offsets every sine phase, so puppets spawned together do not sway in
			// lockstep.
			double ph = r.anchor * 1.3;
			// Slow breathing bob, body sway and a gentle head look-around.
			double B = 0.10 * Math.sin(t * 0.1 + ph);
			double sway = Math.sin(t * 0.08 + ph);
			double a1 = t * 0.12 + ph;
			torsoPitch = 0.12 + 0.03 * sway;
			headBase = v(0, 1.85 + B, 0.15);
			headPitch = 0.22 + 0.05 * Math.sin(t * 0.13 + ph);
			headYaw = 0.18 * sway;
			// Shoulders, elbows and hands held forward with a small living ripple.
			shL = v(1.25, 1.55 + B, 0.0);
			shR = v(-1.25, 1.55 + B, 0.0);
			elL = v(2.15 + 0.12 * Math.sin(a1), 1.75 + B + 0.1 * Math.cos(a1), 0.85);
			elR = v(-2.15 - 0.12 * Math.sin(a1 + 1.0), 1.75 + B + 0.1 * Math.cos(a1 + 1.0), 0.85);
			haL = v(0.72 + 0.1 * Math.sin(a1 + 2.0), 1.55 + B + 0.1 * Math.sin(a1 + 1.0), 1.85 + 0.08 * Math.cos(a1));
			haR = v(-0.72 - 0.1 * Math.sin(a1 + 3.0), 1.55 + B + 0.1 * Math.sin(a1 + 2.0), 1.85 + 0.08 * Math.sin(a1));
			// Each finger is a knuckle -> mid -> tip -> claw chain with a small sine curl.
			for (int h = 0; h < 2; h++) {
				int side = h == 0 ? 1 : -1;
				Vec3 wrist = h == 0 ? haL : haR;
				// The palm runs along the unit direction (0, -0.932, 0.362) for PALM_LEN, and the
				// same angle is reused when the palm part is framed in arm.
				Vec3 base0 = wrist.m_82549_(v(0, -0.932, 0.362).m_82490_(PALM_LEN));
				for (int k = 0; k < FINGERS; k++) {
					// With s running from -2 to 2, the five fingers fan out symmetrically around
					// the middle finger.
					double s = k - 2;
					double curl = 0.05 * Math.sin(t * 0.22 + k * 0.9 + side + ph);
					Vec3 knuckle = base0.m_82520_(s * 0.14, 0, 0);
					Vec3 mid = knuckle.m_82520_(s * 0.10, -0.42, 0.14);
					Vec3 tip = mid.m_82520_(s * 0.07 + curl, -0.40, 0.10);
					Vec3 claw = tip.m_82520_(s * 0.02, -0.24, 0.05);
					fingerPts[h * FINGERS + k] = new Vec3[] { knuckle, mid, tip, claw };
				}
			}
		}

		/** Head-space point to the puppet-local frame, pitched about the head base. */
		Vec3 headLocal(double x, double y, double z) {
			double c = Math.cos(headPitch);
			double sn = Math.sin(headPitch);
			return headBase.m_82520_(x, y * c - z * sn, y * sn + z * c);
		}

		/** Pushes a pose at a puppet-local point, oriented and scaled to the puppet. Caller pops. */
		void frame(Vec3 at, double yaw, double pitch, double roll) {
			var p = W(at);
			ps.m_85836_();
			ps.m_85837_(p.f_82479_ - cam.f_82479_, p.f_82480_ - cam.f_82480_, p.f_82481_ - cam.f_82481_);
			// Rotations apply in the order puppet yaw, then local yaw, pitch and roll; reordering
			// them changes the resulting orientation.
			ps.m_252781_(Axis.f_252436_.m_252961_((float) phi));
			ps.m_252781_(Axis.f_252436_.m_252961_((float) yaw));
			ps.m_252781_(Axis.f_252529_.m_252961_((float) pitch));
			ps.m_252781_(Axis.f_252403_.m_252961_((float) roll));
			ps.m_85841_((float) scale, (float) scale, (float) scale);
		}

		/** Renders a model part inside the current frame, scaled by {@code k} and flipped upright. */
		void child(ModelPart part, double k, int lt) {
			ps.m_85836_();
			// The factor of 2 and the half-turn about X make the model part's Y-down model space
			// face upright at puppet scale.
			ps.m_85841_(2F * (float) k, 2F * (float) k, 2F * (float) k);
			ps.m_252781_(Axis.f_252529_.m_252961_(3.1415927F));
			part.m_104301_(ps, vc, lt, OverlayTexture.f_118083_);
			ps.m_85849_();
		}

		/** Stretches a part between two world points with the given thickness. */
		void raw(ModelPart part, Vec3 a, Vec3 b, double thick, int lt) {
			double dx = b.f_82479_ - a.f_82479_, dy = b.f_82480_ - a.f_82480_, dz = b.f_82481_ - a.f_82481_;
			double len = Math.sqrt(dx * dx + dy * dy + dz * dz);
			// Near-zero segments are skipped, since their direction would be undefined and the
			// asin input would be NaN.
			if (len < 1e-5) {
				return;
			}
			ps.m_85836_();
			ps.m_85837_(a.f_82479_ - cam.f_82479_, a.f_82480_ - cam.f_82480_, a.f_82481_ - cam.f_82481_);
			// Align the part's local +Z axis with the segment direction.
			ps.m_252781_(Axis.f_252436_.m_252961_((float) Math.atan2(dx, dz)));
			ps.m_252781_(Axis.f_252529_.m_252961_((float) -Math.asin(clamp(dy / len, -1, 1))));
			// Model parts are measured in sixteenths of a block, so world lengths are multiplied
			// by 16.
			float sx = (float) (thick * 16), slen = (float) (len * 16);
			ps.m_85841_(sx, sx, slen);
			part.m_104301_(ps, vc, lt, OverlayTexture.f_118083_);
			ps.m_85849_();
		}

		/** Puppet-local segment, transformed to world space and drawn with {@link #raw}. */
		void bone(ModelPart part, Vec3 a, Vec3 b, double thick) {
			raw(part, W(a), W(b), thick * scale, light);
		}

		/** Draws a segment as several pieces whose thickness goes from {@code t0} to {@code t1}. */
		void taper(ModelPart part, Vec3 a, Vec3 b, double t0, double t1) {
			double len = b.m_82546_(a).m_82553_();
			// Pieces are at most 0.35 long; a length of 1.0 gives 3 pieces.
			int n = Math.max(1, (int) Math.ceil(len / 0.35));
			for (int i = 0; i < n; i++) {
				double u0 = (double) i / n;
				double u1 = (double) (i + 1) / n;
				bone(part, a.m_82549_(b.m_82546_(a).m_82490_(u0)),
						a.m_82549_(b.m_82546_(a).m_82490_(Math.min(1.0, u1 + 0.02))), t0 + (t1 - t0) * (u0 + u1) * 0.5);
			}
		}

		/** Solid pass: body, arms, fingers, head crest and strings. */
		void solidPass(VertexConsumer vc) {
			this.vc = vc;
			int lt = light;
			frame(v(0.0, -0.55, 0.0), 0.0, 0.0, 0.0);
			// Every frame push is matched by the pop that follows it; child balances its own push.
			child(parts.lower(), 1.0, lt);
			ps.m_85849_();
			frame(v(0.0, 0.15, 0.0), 0.0, torsoPitch, 0.0);
			child(parts.torso(), 1.0, lt);
			ps.m_85849_();
			arm(shL, elL, haL, 1);
			arm(shR, elR, haR, -1);
			frame(headBase, headYaw, headPitch, 0.0);
			child(parts.head(), 1.0, lt);
			ps.m_85849_();
			// Zig-zag crest on each side of the head.
			for (int s = -1; s <= 1; s += 2) {
				Vec3[] p = { headLocal(s * 0.4, 1.2, 0.0), headLocal(s * 0.85, 1.65, 0.0),
						headLocal(s * 1.25, 1.35, 0.0), headLocal(s * 1.7, 1.95, 0.0), headLocal(s * 2.15, 1.6, 0.0),
						headLocal(s * 2.55, 2.1, 0.0) };
				for (int i = 0; i < p.length - 1; i++) {
					double w = 0.3 - 0.03 * i;
					bone(parts.pink(), p[i], p[i + 1], w);
					bone(parts.purple(), p[i], p[i + 1], w - 0.1);
				}
				bone(parts.red(), p[4].m_82520_(0.0, 0.05, 0.0), p[5].m_82520_(0.0, 0.12, 0.0), 0.3);
			}
			strings();
		}

		void arm(Vec3 sh, Vec3 el, Vec3 wrist, int side) {
			Vec3 dir1 = el.m_82546_(sh).m_82541_();
			Vec3 dir2 = wrist.m_82546_(el).m_82541_();
			bone(parts.maroon(), sh.m_82546_(dir1.m_82490_(0.25)), el, 1.0);
			bone(parts.inner(), el.m_82546_(dir1.m_82490_(0.04)), el.m_82549_(dir2.m_82490_(0.1)), 1.06);
			bone(parts.maroon(), el, wrist, 0.82);
			bone(parts.inner(), wrist.m_82546_(dir2.m_82490_(0.14)), wrist.m_82549_(dir2.m_82490_(0.1)), 0.88);
			// Three spikes along the upper arm.
			Vec3 n = v(0.25 * side, 1.0, 0.15).m_82541_();
			for (int i = 0; i < 3; i++) {
				Vec3 p = sh.m_82549_(el.m_82546_(sh).m_82490_(0.18 + 0.3 * i)).m_82520_(0.0, 0.5, 0.0);
				bone(parts.yellow(), p, p.m_82549_(n.m_82490_(0.22)), 0.62 - 0.05 * i);
			}
			// This pitch matches the palm direction used for base0 in pose.
			frame(wrist, 0.0, Math.atan2(0.362, -0.932), 0.0);
			child(parts.palm(), 1.2, light);
			ps.m_85849_();
			int h = side > 0 ? 0 : 1;
			for (int k = 0; k < FINGERS; k++) {
				Vec3[] f = fingerPts[h * FINGERS + k];
				taper(parts.bone(), f[0], f[1], 0.075, 0.06);
				taper(parts.bone(), f[1], f[2], 0.06, 0.05);
				// Joint knobs at knuckle, mid and tip.
				for (int j = 0; j < 3; j++) {
					Vec3 d = (j == 0 ? f[1].m_82546_(f[0]) : j == 1 ? f[2].m_82546_(f[1]) : f[3].m_82546_(f[2]))
							.m_82541_().m_82490_(0.05);
					bone(parts.bone(), f[j].m_82546_(d), f[j].m_82549_(d), 0.14);
				}
				taper(parts.tip(), f[2], f[3], 0.05, 0.006);
			}
		}

		/** Sagging strings from each claw tip, either to points on the anchor or hanging loose. */
		void strings() {
			Vec3 e = new Vec3(Mth.m_14139_(pt, anchor.f_19854_, anchor.m_20185_()),
					Mth.m_14139_(pt, anchor.f_19855_, anchor.m_20186_()),
					Mth.m_14139_(pt, anchor.f_19856_, anchor.m_20189_()));
			double rad = Math.toRadians(yawOf(anchor, pt));
			Vec3 ol = new Vec3(Math.cos(rad), 0.0, Math.sin(rad));
			double h = anchor.m_20206_();
			double w = anchor.m_20205_();
			for (int hd = 0; hd < 2; hd++) {
				int side = hd == 0 ? 1 : -1;
				for (int k = 0; k < FINGERS; k++) {
					Vec3 tip = W(fingerPts[hd * FINGERS + k][3]);
					Vec3 tgt;
					if (attached) {
						// {sideways offset in widths, height fraction} per finger.
						double[][] pts = { { 0.0, 0.92 }, { 0.38, 0.78 }, { 0.62, 0.46 }, { 0.2, 0.28 }, { 0.2, 0.04 } };
						tgt = e.m_82549_(ol.m_82490_(side * pts[k][0] * w)).m_82520_(0.0, pts[k][1] * h, 0.0);
					} else {
						tgt = tip.m_82520_(0.2 * Math.sin(time * 0.17 + k + hd), -(1.5 + 0.25 * k),
								0.15 * Math.cos(time * 0.13 + k));
					}
					double len = tgt.m_82554_(tip);
					double sagAmt = Math.min(0.35, len * 0.03) + 0.03 * Math.sin(time * 0.3 + k);
					int n = 8;
					Vec3 prev = tip;
					for (int i = 1; i <= n; i++) {
						double u = (double) i / n;
						// The parabola is zero at both ends and peaks at sagAmt at u = 0.5.
						double sag = sagAmt * (1.0 - Math.pow(2.0 * u - 1.0, 2.0));
						Vec3 p = tip.m_82549_(tgt.m_82546_(tip).m_82490_(u)).m_82520_(0.0, -sag, 0.0);
						// Strings are drawn at full brightness and ignore the sampled light.
						raw(parts.string(), prev, p, 0.02, FULL);
						prev = p;
					}
				}
			}
		}

		/** Glow pass: the eyes and the mark between them. */
		void fxPass(VertexConsumer vc) {
			// Each pass rebinds the consumer, because bone draws into whichever one was set last.
			this.vc = vc;
			for (int s = -1; s <= 1; s += 2) {
				bone(parts.glow(), headLocal(s * 0.31, 0.66, 0.6), headLocal(s * 0.31, 0.86, 0.6), 0.14);
			}
			bone(parts.glow(), headLocal(0.0, 0.98, 0.6), headLocal(0.0, 1.18, 0.6), 0.07);
		}
	}
}
