package net.fendaza.addon;

import java.util.Arrays;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import net.fendaza.abilities.Combat;
import net.fendaza.addon.network.AddonNetwork;
import net.fendaza.addon.network.PacketEstheticianFx;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

/**
 * Kit 27 - Magical Esthetician.
 * <p>
 * Summons Cookie, a spirit companion; right-click her to get a service (each
 * holds the customer still for a while):
 * <ul>
 *   <li>Lv10 - Magical Spa Services: +10%+0.1%/Hatsu Lvl damage and
 *       durability for 30 minutes. Consumes 100 energy.</li>
 *   <li>Lv10 - Piano Massage: +25%+0.1%/Hatsu Lvl aura regeneration for
 *       30 minutes. Consumes 100 energy.</li>
 *   <li>Lv30 - Body Transformation: +20% movement; +50% damage and durability;
 *       +20% max aura. Lasts 10 min; on ending, current aura is divided by 1.2.
 *       Cannot be re-cast for 2 minutes. Consumes 250 energy.</li>
 * </ul>
 */
public final class MagicalEsthetician {
    public static final int KIT = 27;
    public static final String ID = "magical_esthetician";

    // services
    public static final int SERVICE_SPA = 1;
    public static final int SERVICE_PIANO = 2;

    // client-side pose codes carried by PacketEstheticianFx.pose(...)
    public static final int POSE_NONE = 0;
    public static final int POSE_SIT = 1;
    public static final int POSE_LIE = 2;

    private MagicalEsthetician() {}

    private static final UUID SPEED_ID = UUID.fromString("c00c1e00-5a1b-4c7e-9b2d-0b15c0c1e022");

    /** A live service session, keyed by the customer. */
    private static final class Session {
        final int service;
        final UUID cookie;
        final Vec3 anchor;   // standing position the cookie locks the customer to
        final float yaw;     // customer body yaw while working
        final int total;     // duration of the service in ticks
        int ticks;

        Session(int service, UUID cookie, Vec3 anchor, float yaw) {
            this.service = service;
            this.cookie = cookie;
            this.anchor = anchor;
            this.yaw = yaw;
            this.total = service == SERVICE_SPA
                    ? EstheticianTuning.SPA_TICKS : EstheticianTuning.PIANO_TICKS; // ~10s for both services
        }
    }

    /** One live cookie companion per owner. */
    private static final Map<UUID, UUID> COOKIES = new ConcurrentHashMap<>();
    /** Active service sessions. */
    private static final Map<UUID, Session> SESSIONS = new ConcurrentHashMap<>();
    /** Cookie summon cooldown (game time), so it cannot be spammed. */
    private static final Map<UUID, Long> SUMMON_READY = new ConcurrentHashMap<>();

    // Body Transformation
    private static final Set<UUID> FORM = ConcurrentHashMap.newKeySet();
    /** Transformation end / next-ready times (game time). */
    private static final Map<UUID, Long> FORM_END = new ConcurrentHashMap<>();
    private static final Map<UUID, Long> FORM_READY = new ConcurrentHashMap<>();

    // client-side mirrors
    private static final Set<Integer> CLIENT_FORM = ConcurrentHashMap.newKeySet();
    private static final Map<Integer, float[]> CLIENT_POSE = new ConcurrentHashMap<>(); // id -> {pose, yaw}

    // ---------------- Access checks ----------------

    /** Whether the combat data has this kit selected. */
    public static boolean canUse(Combat c) {
        return c != null && c.getCurrentKit() == KIT;
    }

    private static boolean kitOk(Player p) {
        return p instanceof ServerPlayer && canUse(Combat.get(p));
    }

    /** Whether this exact esthetician owns the given cookie. */
    public static boolean ownsCookie(UUID owner, UUID cookie) {
        return cookie.equals(COOKIES.get(owner));
    }

    /** Whether this player is currently locked into a service. */
    public static boolean inService(Player p) {
        return p != null && SESSIONS.containsKey(p.m_20148_());
    }

    /** Whether this entity is currently Body Transformed (server query or synced client mirror). */
    public static boolean isForm(Entity e) {
        if (!(e instanceof Player p) || p.m_9236_() == null) return false;
        // On the client side, lookups use the entity id mirrors filled by packets. The server uses
        // its UUID-keyed sets.
        return p.m_9236_().f_46443_
                ? CLIENT_FORM.contains(p.m_19879_())
                : FORM.contains(p.m_20148_());
    }

    public static int pose(Entity e) {
        if (!(e instanceof Player p) || p.m_9236_() == null) return POSE_NONE;
        if (p.m_9236_().f_46443_) {
            float[] f = CLIENT_POSE.get(p.m_19879_());
            return f == null ? POSE_NONE : (int) f[0];
        }
        Session s = SESSIONS.get(p.m_20148_());
        return s == null ? POSE_NONE : (s.service == SERVICE_SPA ? POSE_SIT : POSE_LIE);
    }

    public static float clientPoseYaw(int entityId) {
        float[] f = CLIENT_POSE.get(entityId);
        return f == null ? 0f : f[1];
    }

    // ---------------- Client sync ----------------

    public static void setClientForm(int entityId, boolean on) {
        if (on) CLIENT_FORM.add(entityId);
        else CLIENT_FORM.remove(entityId);
    }

    public static boolean clientHasForm(int entityId) {
        return CLIENT_FORM.contains(entityId);
    }

    public static void setClientPose(int entityId, int pose, float yaw) {
        // POSE_NONE removes the entry, so pose() returns POSE_NONE and the yaw falls back to 0.
        if (pose == POSE_NONE) CLIENT_POSE.remove(entityId);
        else CLIENT_POSE.put(entityId, new float[]{pose, yaw});
    }

    /** Clears all client state. */
    public static void clearClient() {
        CLIENT_FORM.clear();
        CLIENT_POSE.clear();
    }

    // ---------------- Scaling helpers ----------------

    private static int hatsuLevel(Player p) {
        Combat c = Combat.get(p);
        // Missing combat data counts as level 1.
        return c == null ? 1 : c.getHatsuLevel();
    }

    /** Spa Services damage/durability bonus: +10% + 0.1% per Hatsu Level. */
    public static float spaBonus(Player p) {
        // Example: at Hatsu level 50 this returns 0.15. The +0.1% per level is applied with no
        // cap.
        return EstheticianTuning.SPA_BASE + EstheticianTuning.SPA_PER_LEVEL * hatsuLevel(p);
    }

    /** Piano Massage aura-regen bonus: +25% + 0.1% per Hatsu Level. */
    public static float pianoBonus(Player p) {
        return EstheticianTuning.PIANO_BASE + EstheticianTuning.PIANO_PER_LEVEL * hatsuLevel(p);
    }

    /**
     * Final damage multiplier: Body Transformation raises it 50%,
     * Magical Spa Services adds its bonus.
     * Base case (not transformed, no services) is exactly {@code 1.0}.
     */
    public static float damageMult(Player p) {
        float m = 1f;
        // Both factors multiply together. With form and spa at Hatsu level 50 the result is 1.5 *
        // 1.15 = 1.725.
        if (isForm(p)) m *= EstheticianTuning.TRANSFORM_DAMAGE_MULT;
        if (kitOk(p) && EstheticianEffects.hasSpa(p)) m *= 1f + spaBonus(p);
        return m;
    }

    /** Final durability multiplier, mirroring {@link #damageMult}. */
    public static float durabilityMult(Player p) {
        float m = 1f;
        if (isForm(p)) m *= EstheticianTuning.TRANSFORM_DURABILITY_MULT;
        if (kitOk(p) && EstheticianEffects.hasSpa(p)) m *= 1f + spaBonus(p);
        return m;
    }

    /** Final aura-regeneration multiplier from Piano Massage. */
    public static float regenMult(Player p) {
        // Example: at Hatsu level 50 this returns 1.30.
        if (p == null || !kitOk(p) || !EstheticianEffects.hasPiano(p)) return 1f;
        return 1f + pianoBonus(p);
    }

    /** Max-aura multiplier. */
    public static float maxAuraMult(Player p) {
        // +20% max aura while Body Transformation is active.
        return isForm(p) ? EstheticianTuning.TRANSFORM_AURA_MULT : 1f;
    }

    /** Adds the cookie summon to the ability list from Hatsu Level 10. */
    public static String[] extend(String[] base, Combat c) {
        if (!canUse(c) || c.getHatsuLevel() < EstheticianTuning.MIN_LEVEL) return base;
        // A copy is returned, and base itself is not changed.
        String[] out = Arrays.copyOf(base, base.length + 1);
        out[out.length - 1] = ID;
        return out;
    }

    /** Registry. The cookie summon is the only ability; services are not abilities. */
    public static void registerAll(Map<String, Consumer<ServerPlayer>> m) {
        m.put(ID, MagicalEsthetician::useCookie);
    }

    /** Pretty display name. */
    public static String displayName(String id) {
        return ID.equals(id) ? "§d Magical Esthetician" : null;
    }

    // ---------------- Helpers ----------------

    private static void msg(ServerPlayer sp, String text) {
        sp.m_5661_(Component.m_237113_(text), true);
    }

    private static Combat gate(ServerPlayer sp, int minLevel, String name) {
        Combat c = Combat.get(sp);
        if (c == null) return null;
        if (!canUse(c)) { msg(sp, "§cYour Hatsu is not Magical Esthetician"); return null; }
        if (c.getHatsuLevel() < minLevel) {
            msg(sp, "§c" + name + " unlocks at Level " + minLevel);
            return null;
        }
        if (ExtrasHooks.hatsuForced(sp)) {
            msg(sp, "§5Forced Zetsu: your aura will not answer");
            return null;
        }
        if (HatsuEffects.isStunned(sp)) return null;
        return c;
    }

    private static boolean ready(ServerPlayer sp, Map<UUID, Long> map, String name, long now) {
        long at = map.getOrDefault(sp.m_20148_(), 0L);
        // The remaining time is clamped at 0, so an absent or expired entry counts as ready.
        // ChainManager decides whether to report the cooldown.
        return !ChainManager.onCooldown(sp, name, (int) Math.max(0, at - now));
    }

    /** Yaw that makes an entity face the given horizontal direction vector. */
    private static float yawOf(double dx, double dz) {
        // This is the inverse of facing(): yawOf(facing(y).x, facing(y).z) gives back y. Passing a
        // negated vector gives the yaw that faces the opposite way.
        return (float) Math.toDegrees(Math.atan2(-dx, dz));
    }

    /** Unit direction the player is facing, on the horizontal plane. */
    private static Vec3 facing(float yaw) {
        double r = Math.toRadians(yaw);
        return new Vec3(-Math.sin(r), 0, Math.cos(r));
    }

    /** Unit direction to the right of a yaw, on the horizontal plane. */
    private static Vec3 rightOf(float yaw) {
        double r = Math.toRadians(yaw);
        // This is facing(yaw) rotated 90 degrees on the horizontal plane. At yaw 0, facing is
        // (0,0,1) and this gives (-1,0,0).
        return new Vec3(-Math.cos(r), 0, -Math.sin(r));
    }

    private static CookieEntity cookieOf(ServerPlayer sp) {
        UUID id = COOKIES.get(sp.m_20148_());
        if (id == null || !(sp.m_9236_() instanceof ServerLevel level)) return null;
        Entity e = level.m_8791_(id);
        return (e instanceof CookieEntity c && e.m_6084_()) ? c : null;
    }

    // ---------------- Cookie summon ----------------

    /** Cookie ability: summon the spirit at a clear spot near the player, or dismiss her if already here. */
    public static void useCookie(ServerPlayer sp) {
        Combat c = gate(sp, EstheticianTuning.MIN_LEVEL, "Magical Esthetician");
        if (c == null || !(sp.m_9236_() instanceof ServerLevel level)) return;

        // Using the ability while a cookie is recorded dismisses her, so the toggle-off path never
        // hits the summon cooldown or the energy cost.
        if (COOKIES.containsKey(sp.m_20148_())) {
            dismiss(sp, "§dCookie §7waves goodbye and disappears");
            return;
        }
        if (!ready(sp, SUMMON_READY, "Magical Esthetician", level.m_46467_())) return;
        if (c.getCurrentEnergy() < EstheticianTuning.SUMMON_COST) {
            msg(sp, "§cNot enough energy");
            return;
        }
        c.consumeEnergy(EstheticianTuning.SUMMON_COST);

        // a clear standing spot ahead, to a side or behind, so she never pops into a wall
        Vec3 look = facing(sp.m_146908_());
        Vec3 at = spotNear(level, sp, look);

        CookieEntity cookie = new CookieEntity(HxHEntities.COOKIE.get(), level);
        cookie.setOwner(sp.m_20148_());
        // The cookie's yaw is taken from the reversed look vector, so she faces back toward the
        // player.
        cookie.m_7678_(at.f_82479_, at.f_82480_, at.f_82481_, yawOf(-look.f_82479_, -look.f_82481_), 0);
        cookie.m_5616_(cookie.m_146908_());
        cookie.m_5618_(cookie.m_146908_());
        level.m_7967_(cookie);
        COOKIES.put(sp.m_20148_(), cookie.m_20148_());
        // A 40-tick (2s) summon cooldown starts only on a successful summon.
        SUMMON_READY.put(sp.m_20148_(), level.m_46467_() + EstheticianTuning.SUMMON_COOLDOWN_TICKS);

        level.m_8767_(ParticleTypes.f_123750_, at.f_82479_, at.f_82480_ + 1.6, at.f_82481_, 8, 0.4, 0.4, 0.4, 0);
        level.m_8767_(ParticleTypes.f_123810_, at.f_82479_, at.f_82480_ + 1.0, at.f_82481_, 20, 0.35, 0.8, 0.35, 0.05);
        level.m_6263_(null, at.f_82479_, at.f_82480_, at.f_82481_, SoundEvents.f_276532_, SoundSource.PLAYERS, 1.0f, 1.4f);
        level.m_6263_(null, at.f_82479_, at.f_82480_, at.f_82481_, SoundEvents.f_12275_, SoundSource.PLAYERS, 0.6f, 1.8f);
        msg(sp, "§dCookie §7is here: right-click her for a service");
    }

    /** A standing spot 1.8 blocks ahead of, to either side of, or behind the player -
     *  the first one with two clear blocks and solid ground below; otherwise just
     *  ahead of the player. */
    private static Vec3 spotNear(ServerLevel level, ServerPlayer sp, Vec3 look) {
        Vec3 right = rightOf(sp.m_146908_());
        Vec3[] tries = {look.m_82490_(EstheticianTuning.SUMMON_DISTANCE), right.m_82490_(EstheticianTuning.SUMMON_DISTANCE),
                right.m_82490_(-EstheticianTuning.SUMMON_DISTANCE), look.m_82490_(-EstheticianTuning.SUMMON_DISTANCE)};
        for (Vec3 off : tries) {
            Vec3 p = sp.m_20182_().m_82549_(off);
            BlockPos feet = BlockPos.m_274446_(p);
            // The spot needs empty collision at the feet and head blocks and a non-empty collision
            // below. Candidates are tried in the order ahead, right, left, behind.
            if (level.m_8055_(feet).m_60812_(level, feet).m_83281_()
                    && level.m_8055_(feet.m_7494_()).m_60812_(level, feet.m_7494_()).m_83281_()
                    && !level.m_8055_(feet.m_7495_()).m_60812_(level, feet.m_7495_()).m_83281_()) {
                // Y snaps to the block's base so the cookie stands on the floor and does not float
                // at the player's fractional height.
                return new Vec3(p.f_82479_, feet.m_123342_(), p.f_82481_);
            }
        }
        // The fallback is 0.6 blocks ahead and is not checked for clearance.
        return sp.m_20182_().m_82549_(look.m_82490_(0.6));
    }

    /** Removes the owner's cookie (and ends any session it was working). */
    public static void dismiss(ServerPlayer sp, String message) {
        UUID id = COOKIES.remove(sp.m_20148_());
        endSession(sp, false);
        if (id != null && sp.m_9236_() instanceof ServerLevel level) {
            Entity e = level.m_8791_(id);
            if (e != null) {
                level.m_8767_(ParticleTypes.f_123750_, e.m_20185_(), e.m_20186_() + 1.6, e.m_20189_(),
                        6, 0.4, 0.4, 0.4, 0);
                level.m_8767_(ParticleTypes.f_123759_, e.m_20185_(), e.m_20186_() + 0.9, e.m_20189_(),
                        14, 0.3, 0.6, 0.3, 0.03);
                level.m_6263_(null, e.m_20185_(), e.m_20186_(), e.m_20189_(),
                        SoundEvents.f_144243_, SoundSource.PLAYERS, 1.0f, 1.2f);
                e.m_146870_();
            }
        }
        if (message != null) msg(sp, message);
    }

    // ---------------- Services ----------------

    /**
     * A customer right-clicked this exact cookie. Begin the service: the cookie
     * moves next to the customer, adopts a stance, and the customer stops
     * moving until the service completes.
     */
    public static void startService(ServerPlayer sp, int cookieId, int service) {
        if (service != SERVICE_SPA && service != SERVICE_PIANO) return;
        if (!(sp.m_9236_() instanceof ServerLevel level)) return;
        Entity e = level.m_6815_(cookieId);
        if (!(e instanceof CookieEntity cookie) || !e.m_6084_()) return;
        // The cookie is looked up by network entity id from the client, and ownership is checked
        // against the stored UUID. A player therefore cannot start a service through another
        // player's cookie.
        if (!ownsCookie(sp.m_20148_(), cookie.m_20148_())) return;          // someone else's cookie
        if (SESSIONS.containsKey(sp.m_20148_())) return;                    // already being worked on
        if (cookie.m_20270_(sp) > EstheticianTuning.SERVICE_MAX_DISTANCE) { msg(sp, "§cYou are too far from Cookie"); return; }

        Combat c = gate(sp, EstheticianTuning.MIN_LEVEL, "Magical Esthetician");
        if (c == null) return;
        // Jailed, airborne, riding, in water or fall-flying customers are refused, because the
        // session pins them to their current position.
        if (ChainManager.isJailed(sp) || !sp.m_20096_() || sp.m_20159_() || sp.m_20072_() || sp.m_21255_()) {
            msg(sp, "§cYou need to be standing on solid ground");
            return;
        }
        // Body Transformation and a service exclude each other. toggleForm likewise refuses while
        // a session exists.
        if (isForm(sp)) { msg(sp, "§cCookie cannot work on you while you are this big"); return; }
        if (c.getCurrentEnergy() < EstheticianTuning.SERVICE_COST) {
            msg(sp, "§cNot enough energy");
            return;
        }

        // This runs before energy is consumed and the session is stored. Every check above has
        // already passed by this point, so a refused service leaves Zetsu untouched.
        NenAddonData.get(sp).leaveZetsuForHatsu(sp);   // applying this Hatsu breaks Zetsu
        c.consumeEnergy(EstheticianTuning.SERVICE_COST);

        Vec3 anchor = sp.m_20182_();
        float yaw = sp.m_146908_();
        Session s = new Session(service, cookie.m_20148_(), anchor, yaw);
        SESSIONS.put(sp.m_20148_(), s);

        // Cookie steps behind the customer (spa) or beside-and-front (piano).
        Vec3 f = facing(yaw);
        Vec3 r = rightOf(yaw);
        Vec3 spot;
        float cookieYaw;
        if (service == SERVICE_SPA) {
            spot = anchor.m_82546_(f.m_82490_(EstheticianTuning.SPA_BEHIND));       // behind the customer
            cookieYaw = yaw;                                 // facing the same way as the customer
        } else {
            spot = anchor.m_82549_(r.m_82490_(EstheticianTuning.PIANO_BESIDE))
                    .m_82549_(f.m_82490_(EstheticianTuning.PIANO_ALONG)); // beside the customer, front-right
            cookieYaw = yawOf(-r.f_82479_, -r.f_82481_);     // facing the customer
        }

        // The cookie's pathing is stopped and she is made stationary before being moved, so she
        // stays at the chosen spot for the whole service.
        cookie.m_21573_().m_26573_();
        cookie.m_21557_(true);
        cookie.m_6021_(spot.f_82479_, anchor.f_82480_, spot.f_82481_);
        cookie.m_146922_(cookieYaw);
        cookie.m_5616_(cookieYaw);
        cookie.m_5618_(cookieYaw);
        cookie.setStance(service);

        // Lock the customer in place: huge slowness + no sprinting + held yaw.
        sp.m_7292_(new MobEffectInstance(MobEffects.f_19597_, s.total + 20, 9,
                false, false, false));
        sp.m_6858_(false);
        sp.m_5618_(yaw);
        sp.m_6210_();

        AddonNetwork.sendToTrackingAndSelf(
                PacketEstheticianFx.pose(sp.m_19879_(), service == SERVICE_SPA ? POSE_SIT : POSE_LIE, yaw), sp);

        level.m_5594_(null, sp.m_20183_(), SoundEvents.f_276532_, SoundSource.PLAYERS, 0.8f, 1.2f);
        msg(sp, service == SERVICE_SPA ? "§dMagical Spa Services §7(stay still)"
                : "§dPiano Massage §7(stay still)");
    }

    /** Pentatonic semitone offsets so the piano service plays actual notes. */
    private static final int[] PENTATONIC = {0, 2, 4, 7, 9, 12, 14, 16};

    private static void tickSession(ServerPlayer sp, ServerLevel level, Session s) {
        Entity ce = level.m_8791_(s.cookie);
        // The session ends if the customer died, the cookie is gone or dead, Zetsu is forced, or
        // the kit was switched away. Each of these also clears the pose and slowness through
        // endSession.
        if (!sp.m_6084_() || !(ce instanceof CookieEntity cookie) || !cookie.m_6084_()
                || ExtrasHooks.hatsuForced(sp) || !canUse(Combat.get(sp))) {
            endSession(sp, false);
            msg(sp, "§7The service is interrupted");
            return;
        }
        s.ticks++;

        // immobilize: cancel residual velocity, hold position and heading
        Vec3 v = sp.m_20184_();
        // Horizontal velocity is zeroed. Downward vertical velocity is kept so the customer can
        // still settle onto the ground, and upward velocity is cut.
        sp.m_20334_(0, Math.min(0, v.f_82480_), 0);
        // Marks the motion as changed so the new velocity is sent to the client.
        sp.f_19864_ = true;
        sp.m_6858_(false);
        sp.m_5618_(s.yaw);
        // This compares squared distance, so 0.25 means a drift of more than 0.5 blocks from the
        // anchor. Smaller drift is left alone, so the teleport does not fire every tick.
        if (sp.m_20182_().m_82557_(s.anchor) > 0.25) {
            sp.f_8906_.m_9774_(s.anchor.f_82479_, s.anchor.f_82480_, s.anchor.f_82481_,
                    sp.m_146908_(), sp.m_146909_());
        }

        cookie.m_21573_().m_26573_();

        double hx = s.anchor.f_82479_, hz = s.anchor.f_82481_;
        if (s.service == SERVICE_SPA) {
            Vec3 f = facing(s.yaw);
            if (s.ticks % 4 == 0) {
                level.m_8767_(ParticleTypes.f_123810_, hx - f.f_82479_ * 0.2,
                        s.anchor.f_82480_ + 1.0, hz - f.f_82481_ * 0.2, 1, 0.25, 0.2, 0.25, 0.01);
            }
            if (s.ticks % 20 == 0) {
                level.m_8767_(ParticleTypes.f_123750_, hx, s.anchor.f_82480_ + 1.5, hz, 1, 0.2, 0.1, 0.2, 0);
            }
            if (s.ticks % 30 == 0) {
                level.m_5594_(null, sp.m_20183_(), SoundEvents.f_144243_, SoundSource.PLAYERS,
                        0.6f, 1.4f + level.f_46441_.m_188501_() * 0.4f);
            }
        } else {
            // ring the piano keys
            if (s.ticks % 10 == 0) {
                int note = PENTATONIC[level.f_46441_.m_188503_(PENTATONIC.length)];
                // The pitch is 2^((note-12)/12), so the table's value 12 plays at 1.0. The range
                // 0..16 maps to about 0.5..1.26, which falls inside the 0.5..2.0 pitch range the
                // sound engine allows.
                float pitch = (float) Math.pow(2.0, (note - 12) / 12.0);
                level.m_5594_(null, sp.m_20183_(), SoundEvents.f_12214_.m_203334_(), SoundSource.PLAYERS,
                        0.8f, pitch);
                // For this particle the speed argument is used as a colour. note / 24 keeps it in
                // 0..0.67.
                level.m_8767_(ParticleTypes.f_123758_, hx, s.anchor.f_82480_ + 0.9, hz, 1, 0.5, 0.2, 0.5, note / 24.0);
            }
        }

        // Finishing is checked after the effects are played, so the last tick still plays its
        // sound and particles. finishService removes the session before granting the buff, so it
        // can be granted only once.
        if (s.ticks >= s.total) finishService(sp, level, s);
    }

    private static void finishService(ServerPlayer sp, ServerLevel level, Session s) {
        int service = s.service;
        endSession(sp, true);
        if (service == SERVICE_SPA) {
            // 36000 ticks is 30 minutes at 20 ticks per second.
            EstheticianEffects.applySpa(sp, EstheticianTuning.BUFF_TICKS);
            // The bonus is rounded to tenths of a percent. 0.15 becomes 150, which is shown as
            // 15.0%.
            int pct = Math.round(spaBonus(sp) * 1000f);
            sp.m_213846_(Component.m_237113_("§d[Cookie] §fAll done! Spa Afterglow: +"
                    + pct / 10f + "% damage and durability for 30 minutes."));
            level.m_8767_(ParticleTypes.f_123750_, sp.m_20185_(), sp.m_20186_() + 1.6, sp.m_20189_(),
                    10, 0.4, 0.3, 0.4, 0);
        } else {
            EstheticianEffects.applyPiano(sp, EstheticianTuning.BUFF_TICKS);
            int pct = Math.round(pianoBonus(sp) * 1000f);
            sp.m_213846_(Component.m_237113_("§d[Cookie] §fAll done! Piano Massage: +"
                    + pct / 10f + "% aura regeneration for 30 minutes."));
            level.m_8767_(ParticleTypes.f_123758_, sp.m_20185_(), sp.m_20186_() + 1.6, sp.m_20189_(),
                    8, 0.4, 0.3, 0.4, 0.5);
        }
        level.m_5594_(null, sp.m_20183_(), SoundEvents.f_12275_, SoundSource.PLAYERS, 0.8f, 1.6f);
    }

    private static void endSession(ServerPlayer sp, boolean finished) {
        Session s = SESSIONS.remove(sp.m_20148_());
        if (s == null) return;
        sp.m_21195_(MobEffects.f_19597_);
        sp.m_6210_();
        AddonNetwork.sendToTrackingAndSelf(PacketEstheticianFx.pose(sp.m_19879_(), POSE_NONE, 0f), sp);
        if (sp.m_9236_() instanceof ServerLevel level) {
            Entity e = level.m_8791_(s.cookie);
            if (e instanceof CookieEntity cookie) {
                cookie.setStance(0);
                cookie.m_21557_(false);
            }
        }
    }

    /** Cancels the customer's running service, if any. */
    public static void interrupt(ServerPlayer sp) {
        if (!SESSIONS.containsKey(sp.m_20148_())) return;
        endSession(sp, false);
        msg(sp, "§7The service is interrupted");
    }

    // ---------------- Body Transformation ----------------

    public static void toggleForm(ServerPlayer sp) {
        Combat c = Combat.get(sp);
        if (c == null || !canUse(c)) return;
        if (FORM.contains(sp.m_20148_())) {
            endForm(sp, "§7Body Transformation: you return to normal", true);
            return;
        }
        c = gate(sp, EstheticianTuning.TRANSFORM_MIN_LEVEL, "Body Transformation");
        if (c == null || !(sp.m_9236_() instanceof ServerLevel level)) return;
        if (!ready(sp, FORM_READY, "Body Transformation", level.m_46467_())) return;
        if (SESSIONS.containsKey(sp.m_20148_())) {
            msg(sp, "§cWait until Cookie is done");
            return;
        }
        if (c.getCurrentEnergy() < EstheticianTuning.TRANSFORM_COST) {
            msg(sp, "§cNot enough energy");
            return;
        }
        c.consumeEnergy(EstheticianTuning.TRANSFORM_COST);
        float before = c.getCurrentEnergy();

        FORM.add(sp.m_20148_());
        // 12000 ticks is 10 minutes.
        FORM_END.put(sp.m_20148_(), level.m_46467_() + EstheticianTuning.TRANSFORM_TICKS);
        // Add back 20% of the energy left after paying the 250 cost, so current aura grows with
        // the +20% max. Example: 1000 before, 750 after paying, plus 150 gives 900. endForm later
        // divides current energy by 1.2.
        c.restoreEnergy(before * (EstheticianTuning.TRANSFORM_AURA_MULT - 1f));
        applySpeed(sp, true);
        sp.m_6210_();
        AddonNetwork.sendToTrackingAndSelf(PacketEstheticianFx.form(sp.m_19879_(), true), sp);

        level.m_5594_(null, sp.m_20183_(), SoundEvents.f_11736_, SoundSource.PLAYERS, 1.2f, 1.2f);
        level.m_8767_(ParticleTypes.f_123750_, sp.m_20185_(), sp.m_20186_() + 1.4, sp.m_20189_(),
                14, 0.5, 0.8, 0.5, 0);
        level.m_8767_(ParticleTypes.f_123810_, sp.m_20185_(), sp.m_20186_() + 1.0, sp.m_20189_(),
                30, 0.5, 0.9, 0.5, 0.12);
        msg(sp, "§dBody Transformation");
    }

    private static void endForm(ServerPlayer sp, String message, boolean cooldown) {
        // Only the call that actually removes the player from FORM goes on. Repeated calls from
        // tick, toggle and clear then cannot divide the energy twice or start the cooldown twice.
        if (!FORM.remove(sp.m_20148_())) return;
        FORM_END.remove(sp.m_20148_());
        applySpeed(sp, false);
        Combat c = Combat.get(sp);
        if (c != null && sp.m_6084_()) {
            float cur = c.getCurrentEnergy();
            // Pay the difference so current energy ends at cur / 1.2, reversing the +20% gained on
            // entry. Example: 900 becomes 750. This is skipped while the player is dead, so dying
            // keeps the full amount.
            c.consumeEnergy(cur - cur / EstheticianTuning.TRANSFORM_AURA_MULT);
        }
        sp.m_6210_();
        AddonNetwork.sendToTrackingAndSelf(PacketEstheticianFx.form(sp.m_19879_(), false), sp);
        if (cooldown) {
            long now = sp.m_9236_().m_46467_();
            // 2400 ticks is 2 minutes. The local ready time and the ChainManager cooldown are set
            // together.
            FORM_READY.put(sp.m_20148_(), now + EstheticianTuning.TRANSFORM_COOLDOWN_TICKS);
            ChainManager.startCooldown(sp, "Body Transformation", EstheticianTuning.TRANSFORM_COOLDOWN_TICKS);
        }
        if (message != null) msg(sp, message);
    }

    private static void applySpeed(ServerPlayer sp, boolean on) {
        AttributeInstance inst = sp.m_21051_(Attributes.f_22279_);
        if (inst == null) return;
        AttributeModifier cur = inst.m_22111_(SPEED_ID);
        if (on && cur == null) {
            inst.m_22118_(new AttributeModifier(SPEED_ID, "Body Transformation speed",
                    EstheticianTuning.TRANSFORM_SPEED_BONUS, AttributeModifier.Operation.MULTIPLY_TOTAL));
        } else if (!on && cur != null) {
            inst.m_22120_(SPEED_ID);
        }
    }

    // ---------------- Tick & cleanup ----------------

    public static void tick(ServerPlayer sp) {
        UUID id = sp.m_20148_();
        Combat c = Combat.get(sp);
        if (!canUse(c)) {
            // Switching kits tears down the cookie, session and form. The check avoids calling
            // clear every tick when there is nothing to remove.
            if (COOKIES.containsKey(id) || SESSIONS.containsKey(id) || FORM.contains(id)) clear(sp);
            return;
        }
        if (!(sp.m_9236_() instanceof ServerLevel level)) return;

        // cookie maintenance: forget a vanished cookie, send her home if left far away
        if (COOKIES.containsKey(id)) {
            CookieEntity cookie = cookieOf(sp);
            if (cookie == null) {
                COOKIES.remove(id);
                endSession(sp, false);
            } else if (!SESSIONS.containsKey(id)
                    && cookie.m_20280_(sp) > EstheticianTuning.COOKIE_MAX_DISTANCE * EstheticianTuning.COOKIE_MAX_DISTANCE) {
                dismiss(sp, "§dCookie §7waited, then went home");
            }
        }

        // a service in progress
        Session s = SESSIONS.get(id);
        if (s != null) tickSession(sp, level, s);

        // body transformation upkeep
        if (FORM.contains(id)) {
            if (ExtrasHooks.hatsuForced(sp)) {
                endForm(sp, "§5Forced Zetsu: your body shrinks back", true);
                return;
            }
            // A missing end time reads as Long.MAX_VALUE, so a form without an entry never expires
            // on its own.
            if (level.m_46467_() >= FORM_END.getOrDefault(id, Long.MAX_VALUE)) {
                endForm(sp, "§7Body Transformation wears off", true);
                return;
            }
            // The speed modifier is re-applied every tick. applySpeed adds it only when it is
            // absent, so if anything strips it, it comes back without stacking.
            applySpeed(sp, true);
            if (sp.f_19797_ % 200 == 0) {
                // Seconds left, from 20 ticks per second. The age check makes this run at most
                // once every 200 ticks (10s), and it only messages during the last 60 seconds.
                long left = (FORM_END.getOrDefault(id, 0L) - level.m_46467_()) / 20;
                if (left <= 60) msg(sp, "§dBody Transformation: " + left + "s left");
            }
        }
    }

    /** Re-sends the player's form/pose state to a single client. */
    public static void sendTo(ServerPlayer owner, ServerPlayer viewer) {
        UUID id = owner.m_20148_();
        if (FORM.contains(id)) {
            AddonNetwork.sendToPlayer(PacketEstheticianFx.form(owner.m_19879_(), true), viewer);
        }
        Session s = SESSIONS.get(id);
        if (s != null) {
            AddonNetwork.sendToPlayer(PacketEstheticianFx.pose(owner.m_19879_(),
                    s.service == SERVICE_SPA ? POSE_SIT : POSE_LIE, s.yaw), viewer);
        }
    }

    /** Removes all of this player's esthetician state. */
    public static void clear(Player p) {
        UUID id = p.m_20148_();
        if (p instanceof ServerPlayer sp) {
            // dismiss also ends the session, so a session without a cookie is covered by the same
            // call.
            boolean had = COOKIES.containsKey(id) || SESSIONS.containsKey(id);
            if (had) {
                dismiss(sp, null);
            }
            if (FORM.contains(id)) {
                // Clearing the form skips the re-cast cooldown, but endForm still divides current
                // energy by 1.2.
                endForm(sp, null, false);
            }
            EstheticianEffects.removeAll(sp);
        } else {
            COOKIES.remove(id);
            SESSIONS.remove(id);
            FORM.remove(id);
        }
        // These removals run for both branches, so a server player whose teardown left entries
        // behind still ends up with nothing in any map.
        COOKIES.remove(id);
        SESSIONS.remove(id);
        FORM.remove(id);
        FORM_END.remove(id);
        FORM_READY.remove(id);
        SUMMON_READY.remove(id);
    }

    /** Clears the shared state maps. */
    public static void reset() {
        COOKIES.clear();
        SESSIONS.clear();
        FORM.clear();
        FORM_END.clear();
        FORM_READY.clear();
        SUMMON_READY.clear();
    }
}
