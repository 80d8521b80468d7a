package net.fendaza.addon.client;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Client-side state for the Ripper Cyclotron: each caster's fist spinning while
 * the charge is held, plus a one-shot punch burst on release.
 *
 * <p>Holds the arm pose math and a static record store. The ball and burst are
 * drawn by {@link CyclotronRenderer}.
 */
public final class CyclotronFx {
	private CyclotronFx() {}

	/** Charging: right arm spinning, hand tracing the spiral. */
	public static final int SPIN = 1;
	/** One-shot release burst from the fist. */
	public static final int PUNCH = 2;

	/** Ticks for the punch burst to expand and fade. */
	public static final double PUNCH_TICKS = 8.0;

	public static final class Rec {
		public final int owner;
		/** Game-time at which this charge started; anchors the spiral angle. */
		public double t0;
		/** SPIN or PUNCH. */
		public int mode;
		/** PUNCH burst anchor (game-time), -1 if inactive. */
		public double punchAt = -1;
		public double px, py, pz;
		/** Aura diameter at release. */
		public double diameter;

		Rec(int owner, double t0) {
			this.owner = owner;
			this.t0 = t0;
		}
	}

	private static final Map<Integer, Rec> ACTIVE = new HashMap<>();

	public static Map<Integer, Rec> all() {
		return ACTIVE;
	}

	public static boolean isEmpty() {
		return ACTIVE.isEmpty();
	}

	public static void clear() {
		ACTIVE.clear();
	}

	public static void set(int owner, int mode, double x, double y, double z,
			double diameter) {
		ClientLevel lvl = Minecraft.m_91087_().f_91073_;
		if (lvl == null) {
			return;
		}
		double now = lvl.m_46467_();
		if (mode == SPIN) {
			// For SPIN the last argument carries the ticks already held, so t0 is backdated and a
			// late joiner sees the spiral at the right angle, e.g. now=1000, held 30 gives t0=970
			// and three rotations.
			Rec r = new Rec(owner, now - diameter); // diameter = held ticks
			r.mode = SPIN;
			ACTIVE.put(owner, r);
		} else if (mode == PUNCH) {
			// A PUNCH reuses the caster's record so t0 is kept; with no prior SPIN a fresh record
			// anchored at now is made.
			Rec r = ACTIVE.get(owner);
			if (r == null) {
				r = new Rec(owner, now);
				ACTIVE.put(owner, r);
			}
			r.mode = PUNCH;
			r.punchAt = now;
			r.px = x;
			r.py = y;
			r.pz = z;
			r.diameter = diameter;
		} else {
			ACTIVE.remove(owner);
		}
	}

	/** One rotation every ten ticks held. */
	public static double rotations(Rec r, double renderT) {
		// Clamped at zero so a t0 ahead of render time never spins backwards; 25 ticks held gives
		// 2.5 rotations.
		return Math.max(0, renderT - r.t0) / 10.0;
	}

	public static double angle(double rotations) {
		return rotations * Math.PI * 2;
	}

	// ---------------------------------------------------------------------
	// Arm geometry.
	// ---------------------------------------------------------------------
	private static final float SHOULDER_UP = 22f;
	private static final float SHOULDER_RIGHT = 5f;
	private static final float ARM = 10.5f;

	/**
	 * World position of the spinning fist in the body's facing frame, at a fixed
	 * arm length. {@code angle} is the spin angle (a pure function of the time
	 * held), so the fist traces the spiral.
	 */
	public static Vec3 fistPos(LivingEntity p, float pt, double angle) {
		// Arm length and shoulder offsets are in model pixels, divided by 16 to get blocks; at
		// angle 0 the fist hangs 10.5 pixels below the shoulder.
		double up = (SHOULDER_UP - ARM * Mth.m_14089_((float) angle)) / 16.0;
		double fwd = (-ARM * Mth.m_14031_((float) angle)) / 16.0;
		double right = SHOULDER_RIGHT / 16.0;
		Vec3 f = JajankenFx.facing(p, pt);
		double bx = Mth.m_14139_(pt, p.f_19854_, p.m_20185_());
		double by = Mth.m_14139_(pt, p.f_19855_, p.m_20186_());
		double bz = Mth.m_14139_(pt, p.f_19856_, p.m_20189_());
		// Body-local: f = body forward, left = (fz, -fx). right offset = -left.
		return new Vec3(bx + f.f_82479_ * fwd - f.f_82481_ * right, by + up,
				bz + f.f_82481_ * fwd + f.f_82479_ * right);
	}

	/** Poses the arms: spiral angle while held, then thrust forward on the punch. */
	public static void applyArm(PlayerModel<?> m, LivingEntity entity) {
		if (ACTIVE.isEmpty() || !(entity instanceof AbstractClientPlayer p)) {
			return;
		}
		Rec r = ACTIVE.get(p.m_19879_());
		if (r == null) {
			return;
		}
		Minecraft mc = Minecraft.m_91087_();
		// In first person the renderer draws a hand glow instead, so skip the
		// model pose here.
		if (mc.f_91073_ == null || (p == mc.f_91074_ && mc.f_91066_.m_92176_().m_90612_())) {
			return;
		}
		// Partial tick is added so the pose matches the renderer's interpolated angle.
		double now = mc.f_91073_.m_46467_() + mc.m_91296_();
		if (r.mode == SPIN) {
			// Blends from the vanilla pose into the spin over the first two ticks held, so the arm
			// does not snap.
			float w = (float) Mth.m_14008_((now - r.t0) / 2.0, 0, 1);
			m.f_102811_.f_104203_ = Mth.m_14179_(w, m.f_102811_.f_104203_, (float) angle(rotations(r, now)));
			m.f_102811_.f_104204_ = Mth.m_14179_(w, m.f_102811_.f_104204_, 0f);
			m.f_102811_.f_104205_ = Mth.m_14179_(w, m.f_102811_.f_104205_, 0f);
			m.f_102812_.f_104203_ = Mth.m_14179_(w, m.f_102812_.f_104203_, -0.9f);
			m.f_102812_.f_104204_ = Mth.m_14179_(w, m.f_102812_.f_104204_, 0.35f);
			m.f_102812_.f_104205_ = Mth.m_14179_(w, m.f_102812_.f_104205_, 0f);
		} else if (r.mode == PUNCH) {
			double e = now - r.punchAt;
			if (e < 0 || e > PUNCH_TICKS) {
				return;
			}
			// Thrust rises over 1.5 ticks and eases back over the last 3 of the 8, e.g. at e=6.5
			// the weight is 0.5.
			float th = (float) Mth.m_14008_(e / 1.5, 0, 1);
			th = Math.min(th, (float) Mth.m_14008_((PUNCH_TICKS - e) / 3.0, 0, 1));
			m.f_102811_.f_104203_ = Mth.m_14179_(th, m.f_102811_.f_104203_, -(float) Math.PI / 2f);
			m.f_102811_.f_104204_ = Mth.m_14179_(th, m.f_102811_.f_104204_, -0.1f);
			m.f_102811_.f_104205_ = Mth.m_14179_(th, m.f_102811_.f_104205_, 0f);
		} else {
			return;
		}
		// Sleeves are copied after the arms are posed so they follow the new rotation.
		m.f_103375_.m_104315_(m.f_102811_);
		m.f_103374_.m_104315_(m.f_102812_);
	}

	@Mod.EventBusSubscriber(modid = "fendaza", bus = Mod.EventBusSubscriber.Bus.FORGE, value = Dist.CLIENT)
	public static final class Hooks {
		private Hooks() {}

		@SubscribeEvent
		public static void onClientTick(TickEvent.ClientTickEvent e) {
			if (e.phase != TickEvent.Phase.END || ACTIVE.isEmpty()) {
				return;
			}
			Minecraft mc = Minecraft.m_91087_();
			if (mc.f_91073_ == null) {
				// With no level, records refer to entities that no longer exist, so all are
				// dropped.
				ACTIVE.clear();
				return;
			}
			double now = mc.f_91073_.m_46467_();
			Iterator<Rec> it = ACTIVE.values().iterator();
			while (it.hasNext()) {
				Rec r = it.next();
				// Kept two ticks past the burst so the renderer's final frames still find the
				// record.
				if (r.mode == PUNCH && now - r.punchAt > PUNCH_TICKS + 2) {
					it.remove();
				} else if (r.mode == SPIN && mc.f_91073_.m_6815_(r.owner) == null) {
					it.remove(); // caster gone
				}
			}
		}

		@SubscribeEvent
		public static void onLogout(ClientPlayerNetworkEvent.LoggingOut e) {
			CyclotronFx.clear();
		}
	}
}
