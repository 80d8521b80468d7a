/*
 * Runs a server-side paper ability as a per-player state machine kept in STATES, keyed by player
 * id and created on first use. use passes the gate checks and then picks one branch: sneaking
 * primes a second batch over a live mark, a primed state launches the swarm, an empty wave count
 * drops a new cloud, and otherwise one wave is sent. Waves and the swarm's opening wave are Stream
 * objects whose hits are computed up front, sorted by distance, and landed by tickStreams as the
 * stream's front advances. serverTick must run once per server tick: it counts down cooldowns,
 * mark and cloud timers, advances streams and drives the swarm, and drops the state of players who
 * are gone, dead, on another kit or forced.
 */
package net.fendaza.addon;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.function.Consumer;

import net.fendaza.abilities.Combat;
import net.fendaza.addon.network.AddonNetwork;
import net.fendaza.addon.network.PacketPaperFx;
import net.fendaza.utils.AllianceUtils;
import net.minecraft.core.particles.ItemParticleOption;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * Hatsu kit 18 - Paper Manipulation.
 *
 * Z drops a cloud of paper holding three waves; each further Z sends one wave through the held
 * fan, marking the first enemy it strikes. Sneak + Z gathers a second batch over a marked enemy,
 * and the next Z sends a large wave toward them that ends in a swarm grinding them down.
 */
public final class PaperManipulation {

    /**
     * Holds only static members and is never instantiated.
     */
    private PaperManipulation() {
    }

    /**
     * Kit number compared against Combat.getCurrentKit in canUse; gate, extend and serverTick all
     * depend on that check.
     */
    public static final int KIT = 18;

    /**
     * Ability key appended by extend, bound to use by registerAll, and passed to Vows.power so
     * damage scaling is looked up per ability.
     */
    public static final String SERPENT_ID = "paper_serpent";

    /**
     * Label passed to ChainManager for the swarm's cooldown display and cooldown start.
     */
    private static final String NAME = "Dance of the Serpent's Bite";

    /**
     * Charged per wave by pay only after the fan is found, so a wave refused for energy leaves
     * waves and the cooldown untouched.
     */
    private static final int WAVE_COST = 40;
    /**
     * Charged by drop before the wave count and cloud timer are refilled.
     */
    private static final int CLOUD_COST = 60;

    /** Extra reach around each entity box when testing the aimed line. */
    private static final double HIT_INFLATE = 0.55;

    /** Cloud lifetime, swarm tuning, second-batch cost. */
    private static final int CLOUD_TICKS = 1200;
    /**
     * Charged at swarm launch, after the range and fan checks, so a too-distant target or a
     * missing fan costs nothing.
     */
    private static final int SWARM_COST = 250;
    /**
     * Charged by prime for the second batch that sets primed.
     */
    private static final int FUNNEL_COST = 80;
    /**
     * Number of active swarm ticks; the travel delay before the swarm starts does not count
     * against it.
     */
    private static final int SWARM_DURATION = 60;
    /**
     * Base swarm damage per pulse, scaled by hatsu level and Vows.power once at launch and stored
     * in swarmDamage.
     */
    private static final float SWARM_DAMAGE = 12;

    /**
     * A scheduled strike: the entity id and the distance along its stream at which it lands; hit
     * lists are sorted ascending by dist after being filled.
     */
    private static final class Hit {
        final UUID id;
        final double dist;

        Hit(UUID id, double dist) {
            this.id = id;
            this.dist = dist;
        }
    }

    /** One cast's stream of paper advancing along a line, with the hits scheduled along it. */
    private static final class Stream {
        /**
         * Start point of the stream; every drawn and struck position is from + dir * distance.
         */
        Vec3 from;
        /**
         * Unit direction; every caller normalises it before makeStream, which the distance math in
         * bigHits relies on.
         */
        Vec3 dir;
        /**
         * With v, an axis perpendicular to dir set by makeStream; the two span the plane in which
         * ring particles are placed.
         */
        Vec3 u;
        Vec3 v;
        /**
         * Distance at which the stream ends; once the front reaches it, every remaining hit lands
         * regardless of its own distance.
         */
        double length;
        /**
         * Distance covered so far, starting at 0 and raised by speed each tick, capped at length.
         */
        double front;
        /**
         * Random angle offset from makeStream so two streams cast together do not draw identical
         * rings.
         */
        float phase;
        /**
         * Fixed at cast time; strike deals this to each target the stream reaches.
         */
        float damage;
        /**
         * Only an aimed stream may set a new mark in strike; homing and big streams can only
         * refresh an existing one.
         */
        boolean aimed;
        /**
         * Selects spawnGust instead of spawnSerpent when tickStreams draws the stream.
         */
        boolean big;
        double speed = PaperTuning.WAVE_SPEED; // the swarm's big wave overrides this with a slower speed
        final List<Hit> hits = new ArrayList<>();
    }

    /**
     * Per-player ability state; all counters are in ticks and are counted down in tick.
     */
    private static final class State {
        /**
         * Cloud lifetime; when it runs out while not primed, the remaining waves are discarded.
         */
        int cloudTicks;
        /**
         * Waves left in the current batch; zero or below makes the next Z drop a new cloud.
         */
        int waves;
        /**
         * Set by prime, cleared on launch, on mark loss, or when swarm finds the target gone;
         * while set, Z launches the swarm.
         */
        boolean primed;
        /**
         * Id of the entity this player has marked, or null; set only by an aimed stream's strike
         * when none is held.
         */
        UUID mark;
        /**
         * Remaining mark time, refreshed by each strike on the marked entity.
         */
        int markTicks;
        /**
         * General cooldown; use returns silently while it is above zero.
         */
        int cd;
        /**
         * Swarm cooldown, checked only by prime, so waves stay usable while it runs.
         */
        int swarmCd;
        UUID swarmTarget;
        /**
         * Above zero while a swarm is running; use refuses every action then.
         */
        int swarmTicks;
        /**
         * Swarm pulse damage, fixed at launch so later level or vow changes do not alter a running
         * swarm.
         */
        float swarmDamage;
        /**
         * Ticks to wait for the big wave to reach the target before the swarm begins.
         */
        int swarmDelay;
        /**
         * Streams still travelling; tickStreams removes each one when it has reached its end with
         * no hits left.
         */
        final List<Stream> streams = new ArrayList<>();
    }

    /**
     * Entries are created lazily by state and removed by clear, by reset, or by serverTick once
     * the player is no longer found on the server.
     */
    private static final Map<UUID, State> STATES = new HashMap<>();

    private static ParticleOptions paperParticle;

    /**
     * Built on first call and then reused for every paper particle.
     */
    private static ParticleOptions paper() {
        if (paperParticle == null)
            paperParticle = new ItemParticleOption(ParticleTypes.f_123752_, new ItemStack(Items.f_42516_));
        return paperParticle;
    }

    /**
     * Null-safe: a player with no Combat data never qualifies.
     */
    public static boolean canUse(Combat c) {
        return c != null && c.getCurrentKit() == KIT;
    }

    /**
     * Returns base unchanged unless the kit matches and the level requirement is met; otherwise a
     * copy one slot longer ending in SERPENT_ID, e.g. ["a","b"] becomes ["a","b","paper_serpent"].
     */
    public static String[] extend(String[] base, Combat c) {
        if (!canUse(c) || c.getHatsuLevel() < PaperTuning.SERPENT_MIN_LEVEL)
            return base;
        String[] out = Arrays.copyOf(base, base.length + 1);
        out[out.length - 1] = SERPENT_ID;
        return out;
    }

    public static void registerAll(Map<String, Consumer<ServerPlayer>> m) {
        m.put(SERPENT_ID, PaperManipulation::use);
    }

    /** Whether any player currently has this entity marked. */
    public static boolean isMarked(Entity e) {
        // Scans every player's state, so it finds a mark held by anyone; a null entity is never
        // marked.
        if (e == null)
            return false;
        for (State s : STATES.values())
            if (e.m_20148_().equals(s.mark))
                return true;
        return false;
    }

    // ========================================================================
    //  Common
    // ========================================================================

    private static State state(ServerPlayer sp) {
        return STATES.computeIfAbsent(sp.m_20148_(), k -> new State());
    }

    /**
     * Checks run in order and the first failure returns null; missing Combat data, being dead, and
     * stun fail silently, while the others tell the player why.
     */
    private static Combat gate(ServerPlayer sp) {
        Combat c = Combat.get(sp);
        if (c == null || !sp.m_6084_())
            return null;
        if (!canUse(c)) {
            msg(sp, "\u00a7cYour Hatsu is not Paper Manipulation");
            return null;
        }
        if (c.getHatsuLevel() < PaperTuning.SERPENT_MIN_LEVEL) {
            msg(sp, "\u00a7cDance of the Serpent's Bite unlocks at Level 10");
            return null;
        }
        if (ExtrasHooks.hatsuForced(sp)) {
            msg(sp, "\u00a75Forced Zetsu: the paper will not answer");
            return null;
        }
        if (HatsuEffects.isStunned(sp))
            return null;
        return c;
    }

    /**
     * Energy is compared before anything is consumed, e.g. 39 energy against a cost of 40 refuses
     * and spends nothing.
     */
    private static boolean pay(ServerPlayer sp, Combat c, float cost) {
        if (c.getCurrentEnergy() < cost) {
            msg(sp, "\u00a7cNot enough energy");
            return false;
        }
        c.consumeEnergy(cost);
        return true;
    }

    private static void msg(ServerPlayer sp, String s) {
        sp.m_5661_(Component.m_237113_(s), true);
    }

    private static void sound(ServerPlayer sp, SoundEvent snd, float vol,
            float pitch) {
        sp.m_9236_().m_5594_(null, sp.m_20183_(), snd, SoundSource.PLAYERS, vol, pitch);
    }

    /**
     * Excludes non-living entities, the caster, dead entities, armor stands, players for which
     * either of the two flag checks holds, and allies of the caster.
     */
    private static boolean hostile(ServerPlayer sp, Entity e) {
        if (!(e instanceof LivingEntity le) || le == sp || !le.m_6084_() || e instanceof ArmorStand)
            return false;
        if (e instanceof Player p && (p.m_7500_() || p.m_5833_()))
            return false;
        return !AllianceUtils.isAlly(e, sp);
    }

    /**
     * Level-scaled damage multiplied by the vow factor, e.g. base 10, level 12 and 0.5 per level
     * with a factor of 1 give 16.
     */
    private static float damage(ServerPlayer sp, Combat c, float base, float perLevel) {
        return (base + c.getHatsuLevel() * perLevel) * Vows.power(sp, SERPENT_ID);
    }

    /**
     * Null when no mark is held or the marked entity is not found in this level, is not living, or
     * is no longer alive.
     */
    private static LivingEntity markedTarget(State s, ServerLevel level) {
        if (s.mark == null)
            return null;
        return level.m_8791_(s.mark) instanceof LivingEntity le && le.m_6084_() ? le : null;
    }

    /** Opens the fan if needed - returns the hand holding it, or null without a fan. */
    private static InteractionHand takeFan(ServerPlayer sp) {
        InteractionHand hand = PaperFanItem.heldIn(sp);
        if (hand == null) {
            msg(sp, "\u00a7cHold Kalluto's Fan to send the paper");
            return null;
        }
        ItemStack fan = sp.m_21120_(hand);
        if (!PaperFanItem.isOpen(fan)) {
            PaperFanItem.setOpen(fan, true);
            sound(sp, SoundEvents.f_11713_, 0.8f, 1.5f);
        }
        return hand;
    }

    /**
     * The main hand sits on the player's main arm and the off hand on the other, e.g. a
     * right-handed player holding the fan in the off hand gives true.
     */
    private static boolean fanArmIsLeft(ServerPlayer sp, InteractionHand hand) {
        boolean mainIsLeft = sp.m_5737_() == HumanoidArm.LEFT;
        return hand == InteractionHand.MAIN_HAND ? mainIsLeft : !mainIsLeft;
    }

    /**
     * Kind 1 is sent by drop and prime, 2 by wave and 3 by swarm; left picks the arm for the
     * client effect.
     */
    private static void fx(ServerPlayer sp, int kind, boolean left) {
        AddonNetwork.sendToTrackingAndSelf(new PacketPaperFx(sp.m_19879_(), kind, left), sp);
    }

    // ========================================================================
    //  Z - wave / cloud / swarm chain
    // ========================================================================

    public static void use(ServerPlayer sp) {
        // A running swarm blocks with a message and a cooldown blocks silently; after that,
        // sneaking always routes to prime, even when already primed, so prime reports that case.
        Combat c = gate(sp);
        if (c == null || !(sp.m_9236_() instanceof ServerLevel level))
            return;
        State s = state(sp);
        if (s.swarmTicks > 0) {
            msg(sp, "\u00a77The paper is still swarming");
            return;
        }
        if (s.cd > 0)
            return;
        if (sp.m_6144_())
            prime(sp, c, s, level);
        else if (s.primed)
            swarm(sp, c, s, level);
        else if (s.waves <= 0)
            drop(sp, c, s, level);
        else
            wave(sp, c, s, level);
    }

    /**
     * Refills the batch and restarts the cloud timer in one step, so a dropped cloud always begins
     * with a full set of waves.
     */
    private static void drop(ServerPlayer sp, Combat c, State s, ServerLevel level) {
        if (!pay(sp, c, CLOUD_COST))
            return;
        s.waves = PaperTuning.WAVES_PER_BATCH;
        s.cloudTicks = CLOUD_TICKS;
        s.cd = PaperTuning.DROP_COOLDOWN_TICKS;
        fx(sp, 1, true);
        Vec3 p = sp.m_20182_();
        level.m_8767_(paper(), p.f_82479_, p.f_82480_ + 2.1, p.f_82481_, 90, 1.7, 0.7, 1.7, 0.04);
        level.m_8767_(ParticleTypes.f_123790_, p.f_82479_, p.f_82480_ + 1.6, p.f_82481_, 40, 1.7, 0.9, 1.7,
                0.02);
        sound(sp, SoundEvents.f_11713_, 1f, 0.7f);
        sound(sp, SoundEvents.f_12642_, 0.8f, 1.6f);
        msg(sp, "\u00a7fPaper confetti drops \u00a77(" + s.waves + " waves)");
    }

    /**
     * The fan is checked before payment, so a player without the fan loses neither energy nor a
     * wave.
     */
    private static void wave(ServerPlayer sp, Combat c, State s, ServerLevel level) {
        InteractionHand hand = takeFan(sp);
        if (hand == null)
            return;
        if (!pay(sp, c, WAVE_COST))
            return;
        s.waves--;
        s.cd = PaperTuning.WAVE_COOLDOWN_TICKS;
        float dmg = damage(sp, c, PaperTuning.WAVE_BASE_DAMAGE, PaperTuning.WAVE_DAMAGE_PER_LEVEL);

        // The origin sits 0.6 blocks ahead of the eye and 0.4 below it; swarm uses the same
        // offset.
        Vec3 look = sp.m_20154_().m_82541_();
        Vec3 origin = sp.m_146892_().m_82549_(look.m_82490_(0.6)).m_82520_(0, -0.4, 0);

        // The aimed wave along the look direction; it can mark what it strikes.
        Stream aimed = aimStream(sp, level, origin, look, dmg);
        s.streams.add(aimed);

        // With a live mark in range, a second stream heads straight for it.
        LivingEntity target = markedTarget(s, level);
        // The homing stream is skipped when the target is beyond WAVE_RANGE or practically at the
        // origin, where the direction could not be normalised; its single hit sits at the target's
        // distance, so it lands when the front arrives.
        if (target != null) {
            Vec3 to = target.m_20191_().m_82399_();
            double dist = to.m_82554_(origin);
            if (dist <= PaperTuning.WAVE_RANGE && dist > 0.01) {
                Stream homing = makeStream(origin, to.m_82546_(origin).m_82541_(), dist, dmg, false);
                homing.hits.add(new Hit(target.m_20148_(), dist));
                s.streams.add(homing);
            }
        }

        fx(sp, 2, fanArmIsLeft(sp, hand));
        sp.m_21011_(hand, true);
        sound(sp, SoundEvents.f_11713_, 1f, 1.9f);
        sound(sp, SoundEvents.f_12230_, 0.6f, 1.8f);

        // Spending the last wave also ends the cloud, so the cloud-expiry message in tick does not
        // follow.
        if (s.waves <= 0) {
            s.cloudTicks = 0;
            msg(sp, "\u00a77The last of the paper flies out");
        } else {
            msg(sp, "\u00a7fWave \u00a77(" + s.waves + " left)");
        }
    }

    /** Builds a stream with a random phase and two axes perpendicular to its direction. */
    private static Stream makeStream(Vec3 from, Vec3 dir, double length, float dmg, boolean aimed) {
        // The reference axis is switched when dir is nearly vertical so the cross product stays
        // well defined, e.g. dir (0,1,0) uses ref (1,0,0) and gives u along z.
        Stream st = new Stream();
        st.from = from;
        st.dir = dir;
        st.length = length;
        st.damage = dmg;
        st.aimed = aimed;
        st.phase = (float) (Math.random() * Math.PI * 2);
        Vec3 ref = Math.abs(dir.f_82480_) > 0.98 ? new Vec3(1, 0, 0) : new Vec3(0, 1, 0);
        st.u = dir.m_82537_(ref).m_82541_();
        st.v = dir.m_82537_(st.u).m_82541_();
        return st;
    }

    /** The aimed wave stops at the first block it meets, otherwise after 30 blocks. */
    private static Stream aimStream(ServerPlayer sp, ServerLevel level, Vec3 from, Vec3 dir, float dmg) {
        Vec3 end = from.m_82549_(dir.m_82490_(PaperTuning.WAVE_RANGE));
        // Only collider blocks and no fluids stop the wave; the player is passed so the trace is
        // made on their behalf.
        BlockHitResult wall = level.m_45547_(new ClipContext(from, end, ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE, sp));
        // A miss keeps the full range; otherwise the stream ends where it meets the block.
        double length = wall.m_6662_() == HitResult.Type.MISS ? PaperTuning.WAVE_RANGE : wall.m_82450_().m_82554_(from);
        Stream st = makeStream(from, dir, length, dmg, true);

        Vec3 stop = from.m_82549_(dir.m_82490_(length));
        // Broad phase: a box around the whole segment grown by 2.1 collects candidates, and each
        // one is then clipped exactly against its own inflated box.
        AABB box = new AABB(from, stop).m_82400_(2.1);
        for (Entity e : level.m_6249_(sp, box, x -> hostile(sp, x))) {
            AABB bb = e.m_20191_().m_82400_(HIT_INFLATE);

            double d;
            if (bb.m_82390_(from))
                // the origin is already inside the box: hit at once
                d = 0.0;
            else {
                Optional<Vec3> hit = bb.m_82371_(from, stop);
                if (hit.isEmpty())
                    continue;
                d = from.m_82554_(hit.get());
            }
            st.hits.add(new Hit(e.m_20148_(), d));
        }
        // Sorting puts the nearest entity first, though every entity crossed is struck, not only
        // the first.
        st.hits.sort(Comparator.comparingDouble(h -> h.dist));
        return st;
    }

    /**
     * A stream reaching its target: deals the damage, refreshes the mark on the marked target, and
     * lets an aimed stream set a mark when none is held.
     */
    private static void strike(ServerPlayer sp, State s, ServerLevel level, LivingEntity t,
            Stream st) {
        // Hostility is checked again at landing time because the target may have changed since the
        // hit was scheduled.
        if (!hostile(sp, t))
            return;
        // Reset hit invulnerability so every stream lands.
        t.f_19802_ = 0;
        Vows.hatsuHurt(t, level.m_269111_().m_269075_(sp), st.damage);
        // The mark is refreshed by any stream reaching the marked entity, but a new mark is set
        // only by an aimed stream while none is held, so a held mark is never replaced by a
        // different entity.
        if (t.m_20148_().equals(s.mark))
            s.markTicks = PaperTuning.MARK_TICKS;
        else if (st.aimed && s.mark == null) {
            s.mark = t.m_20148_();
            s.markTicks = PaperTuning.MARK_TICKS;
            msg(sp, "\u00a75Marked: \u00a7f" + t.m_5446_().getString());
            sound(sp, SoundEvents.f_11713_, 0.9f, 0.6f);
        }
        // Burst at mid-height, spread by the target's width and height.
        Vec3 at = t.m_20182_().m_82520_(0, t.m_20206_() * 0.5, 0);
        level.m_8767_(paper(), at.f_82479_, at.f_82480_, at.f_82481_, 28, t.m_20205_() * 0.5, t.m_20206_() * 0.4,
                t.m_20205_() * 0.5, 0.12);
        level.m_8767_(ParticleTypes.f_123790_, at.f_82479_, at.f_82480_, at.f_82481_, 10, 0.3, 0.4, 0.3,
                0.0);
    }

    /**
     * Each tick the front moves by speed up to length; a hit lands once its distance is within the
     * new front, or unconditionally once the front reaches length, e.g. with speed 1.5 and front 3
     * a hit at 4.2 lands when next becomes 4.5.
     */
    private static void tickStreams(ServerPlayer sp, State s, ServerLevel level) {
        Iterator<Stream> it = s.streams.iterator();
        while (it.hasNext()) {
            Stream st = it.next();
            double next = Math.min(st.length, st.front + st.speed);
            Iterator<Hit> hi = st.hits.iterator();
            while (hi.hasNext()) {
                Hit h = hi.next();
                if (h.dist > next && next < st.length)
                    continue;
                // The hit is removed before the entity lookup, so a target that died or left the
                // level is dropped without a strike.
                hi.remove();
                if (level.m_8791_(h.id) instanceof LivingEntity le && le.m_6084_())
                    strike(sp, s, level, le, st);
            }
            // Draw the stretch the front covered this tick.
            if (st.big)
                for (double d = st.front; d < next; d += 0.40)
                    spawnGust(level, st, d);
            else
                for (double d = st.front; d < next; d += 0.5)
                    spawnSerpent(level, st, d);
            st.front = next;
            // A stream is done once it reached its end and has no hits left.
            if (next >= st.length && st.hits.isEmpty())
                it.remove();
        }
    }

    /**
     * The big wave: a wide cloud of paper whose radius grows with distance, plus a ring of
     * denser puffs around the axis.
     */
    private static void spawnGust(ServerLevel level, Stream st, double d) {
        Vec3 c = st.from.m_82549_(st.dir.m_82490_(d));
        double base = d * 0.9 + st.phase;
        double r = PaperTuning.SWARM_WAVE_RADIUS * (0.55 + Math.min(0.45, d * 0.04));
        // Cloud body.
        level.m_8767_(paper(), c.f_82479_, c.f_82480_, c.f_82481_, PaperTuning.SWARM_WAVE_CONFETTI, r * 0.5, r * 0.40, r * 0.5, 0.12);
        level.m_8767_(ParticleTypes.f_123790_, c.f_82479_, c.f_82480_, c.f_82481_, 130, r * 0.6, r * 0.45,
                r * 0.6, 0.02);
        // Ring of puffs, alternating between full and inner radius.
        for (int k = 0; k < 14; k++) {
            double ang = base + k * (2 * Math.PI / 14);
            // Even-indexed puffs sit on the full radius and odd ones at 60 percent, giving seven
            // of each.
            double rr = (k % 2 == 0) ? r : r * 0.60;
            Vec3 p = c.m_82549_(st.u.m_82490_(Math.cos(ang) * rr)).m_82549_(st.v.m_82490_(Math.sin(ang) * rr));
            level.m_8767_(paper(), p.f_82479_, p.f_82480_, p.f_82481_, 14, 0.5, 0.5, 0.5, 0.12);
        }
    }

    /**
     * Schedules hits for the big wave: every hostile within 7 blocks (plus half its width) of the
     * axis, at its distance along the axis.
     */
    private static void bigHits(ServerPlayer sp, ServerLevel level, Stream st) {
        AABB box = new AABB(st.from, st.from.m_82549_(st.dir.m_82490_(st.length))).m_82400_(8.0);
        for (Entity e : level.m_6249_(sp, box, x -> hostile(sp, x))) {
            Vec3 v = e.m_20191_().m_82399_().m_82546_(st.from);
            double along = v.m_82526_(st.dir);
            // A one-block margin at both ends keeps entities just behind the origin or just past
            // the end; those past the end land when the front reaches length.
            if (along < -1.0 || along > st.length + 1.0)
                continue;
            double perp = v.m_82546_(st.dir.m_82490_(along)).m_82553_();
            if (perp > PaperTuning.SWARM_WAVE_RADIUS + e.m_20205_() * 0.5)
                continue;
            // Negative distances are clamped to 0, so an entity just behind the origin is struck
            // on the first tick.
            st.hits.add(new Hit(e.m_20148_(), Math.max(0.0, along)));
        }
        st.hits.sort(Comparator.comparingDouble(h -> h.dist));
    }

    /** Serpentine ring whose radius grows with d - the wave widens as it travels. */
    private static void spawnSerpent(ServerLevel level, Stream st, double d) {
        Vec3 c = st.from.m_82549_(st.dir.m_82490_(d));
        double base = d * 1.3 + st.phase;
        // For normal streams the radius is 0.35 plus 0.03 per block, e.g. 0.95 at 20 blocks,
        // capped at 1.45 from about 36.7 blocks.
        double r = (st.big ? 1.0 : 0.35) + Math.min(1.1, d * 0.03);
        for (int k = 0; k < (st.big ? 4 : 2); k++) {
            double ang = base + k * (Math.PI * 2 / (st.big ? 4 : 2));
            Vec3 p = c.m_82549_(st.u.m_82490_(Math.cos(ang) * r)).m_82549_(st.v.m_82490_(Math.sin(ang) * r));
            level.m_8767_(paper(), p.f_82479_, p.f_82480_, p.f_82481_, 1, 0.04, 0.04, 0.04, 0);
        }
        // With the 0.5 drawing step this adds ash at whole-number distances, roughly every other
        // step.
        if ((int) (d * 2) % 2 == 0)
            level.m_8767_(ParticleTypes.f_123790_, c.f_82479_, c.f_82480_, c.f_82481_, 2, 0.15, 0.15,
                    0.15, 0);
    }

    // ========================================================================
    //  Sneak + Z -> swarm
    // ========================================================================

    private static void prime(ServerPlayer sp, Combat c, State s, ServerLevel level) {
        // Cooldown check first, before any energy is spent.
        if (s.swarmCd > 0) {
            ChainManager.onCooldown(sp, NAME, s.swarmCd);
            return;
        }
        if (markedTarget(s, level) == null) {
            msg(sp, "\u00a7cMark an enemy with the paper first");
            return;
        }
        if (s.primed) {
            msg(sp, "\u00a77The swarm is already waiting. Press Z");
            return;
        }
        if (!pay(sp, c, FUNNEL_COST))
            return;

        s.primed = true;
        // Restarting the cloud timer keeps the larger primed cloud drawn while waiting for the
        // launch.
        s.cloudTicks = CLOUD_TICKS;
        s.cd = PaperTuning.PRIME_COOLDOWN_TICKS;
        fx(sp, 1, true);
        Vec3 p = sp.m_20182_();
        level.m_8767_(paper(), p.f_82479_, p.f_82480_ + 2.1, p.f_82481_, 500, 3.2, 1.2, 3.2, 0.06);
        level.m_8767_(ParticleTypes.f_123790_, p.f_82479_, p.f_82480_ + 1.6, p.f_82481_, 160, 3.2, 1.4,
                3.2, 0.02);
        sound(sp, SoundEvents.f_11713_, 1f, 0.5f);
        sound(sp, SoundEvents.f_12642_, 1f, 1.3f);
        msg(sp, "\u00a75A second batch hangs in the air \u00a77- press Z to send the swarm");
    }

    /**
     * A vanished target cancels the primed batch without refunding its cost; a target that is too
     * far keeps it primed so the player can close in.
     */
    private static void swarm(ServerPlayer sp, Combat c, State s, ServerLevel level) {
        LivingEntity target = markedTarget(s, level);
        if (target == null) {
            s.primed = false;
            msg(sp, "\u00a77The marked enemy is gone, and the swarm falls apart");
            return;
        }
        Vec3 origin = sp.m_146892_().m_82549_(sp.m_20154_().m_82490_(0.6)).m_82520_(0, -0.4, 0);
        Vec3 to = target.m_20191_().m_82399_();
        double dist = to.m_82554_(origin);
        if (dist > 30) {
            msg(sp, "\u00a7cThe marked enemy is too far away");
            return;
        }
        InteractionHand hand = takeFan(sp);
        if (hand == null)
            return; // nothing spent yet
        if (!pay(sp, c, SWARM_COST))
            return;

        // Launching consumes the whole batch: remaining waves and the cloud end, and use is
        // blocked for 8 ticks.
        s.primed = false;
        s.waves = 0;
        s.cloudTicks = 0;
        s.cd = 8;
        s.swarmTarget = target.m_20148_();
        s.swarmTicks = SWARM_DURATION;
        s.swarmDamage = damage(sp, c, SWARM_DAMAGE, PaperTuning.SWARM_DAMAGE_PER_LEVEL);

        // A slow big wave travels toward the target first; the swarm starts once it arrives.
        s.swarmDelay = 0;
        // A target practically at the origin gets no big wave and a delay of 0, so the swarm
        // begins on the next tick.
        if (dist > 0.01) {
            // The wave runs 3 blocks past the target, capped at 30, e.g. a target 12 blocks away
            // gives length 15; with a speed of 0.6 the delay would be ceil(20) = 20 ticks.
            double length = Math.min(30.0, dist + 3.0);
            float waveDmg = damage(sp, c, PaperTuning.SWARM_WAVE_BASE_DAMAGE, PaperTuning.SWARM_WAVE_DAMAGE_PER_LEVEL);
            Stream big = makeStream(origin, to.m_82546_(origin).m_82541_(), length, waveDmg, false);
            big.big = true;
            big.speed = PaperTuning.SWARM_WAVE_SPEED;
            // Hits are scheduled before the stream is queued, so entities along the path are fixed
            // at launch.
            bigHits(sp, level, big);
            s.streams.add(big);
            // Ticks the big wave needs to reach the target.
            s.swarmDelay = (int) Math.ceil(dist / PaperTuning.SWARM_WAVE_SPEED);
        }

        fx(sp, 3, fanArmIsLeft(sp, hand));
        sp.m_21011_(hand, true);
        sound(sp, SoundEvents.f_11713_, 1.2f, 0.6f);
        sound(sp, SoundEvents.f_12232_, 1f, 1.6f);
        msg(sp, "\u00a75Dance of the Serpent's Bite: \u00a7fSwarm");
    }

    /**
     * Losing the target ends the swarm early and still starts the full swarm cooldown.
     */
    private static void tickSwarm(ServerPlayer sp, State s, ServerLevel level) {
        LivingEntity t = level.m_8791_(s.swarmTarget) instanceof LivingEntity le && le.m_6084_() ? le : null;
        if (t == null) {
            endSwarm(sp, s);
            return;
        }
        if (s.swarmDelay > 0) {
            s.swarmDelay--;
            return;
        }
        // Runs from 0 on the first active tick up to SWARM_DURATION - 1, since swarmTicks is
        // decremented only after the delay.
        int elapsed = SWARM_DURATION - s.swarmTicks;
        double height = t.m_20206_() + 1.6;
        double baseR = t.m_20205_() * 0.5 + 1.2;
        Vec3 p = t.m_20182_();

        // Dense shell (paper + ash) and a rising spiral of particles around the target.
        int n = 48;
        level.m_8767_(paper(), p.f_82479_, p.f_82480_ + height * 0.5, p.f_82481_, 70, baseR * 0.8, height * 0.4,
                baseR * 0.8, 0.15);
        level.m_8767_(ParticleTypes.f_123790_, p.f_82479_, p.f_82480_ + height * 0.5, p.f_82481_, 25,
                baseR * 0.8, height * 0.4, baseR * 0.8, 0.02);
        for (int i = 0; i < n; i++) {
            // Each particle's height fraction f cycles through 0 to 1, so the 48 particles climb
            // steadily; they span four turns because each index adds 8π/48.
            double f = (elapsed * 0.12 + (double) i / n) % 1.0;
            double h = f * height;
            double ang = elapsed * 0.5 + i * (Math.PI * 8 / n);
            double r = baseR + 1.1 * f;
            double x = p.f_82479_ + Math.cos(ang) * r;
            double z = p.f_82481_ + Math.sin(ang) * r;
            // Every fourth particle is ash; the offset triple (-sin, 0.08, cos) points along the
            // circle's tangent with a slight lift.
            level.m_8767_(i % 4 == 0 ? ParticleTypes.f_123790_ : paper(), x, p.f_82480_ + h, z, 0,
                    -Math.sin(ang), 0.08, Math.cos(ang), 0.3);
        }

        // Pulses land when elapsed is a multiple of SWARM_HIT_EVERY_TICKS, the first on the first
        // active tick.
        if (elapsed % PaperTuning.SWARM_HIT_EVERY_TICKS == 0) {
            // Reset hit invulnerability so every pulse lands.
            t.f_19802_ = 0;
            Vows.hatsuHurt(t, level.m_269111_().m_269075_(sp), s.swarmDamage);
            // Hold the target down: no horizontal motion, no upward motion.
            Vec3 dm = t.m_20184_();
            // Only downward vertical motion survives, e.g. a velocity of (0.3, 0.2, -0.1) becomes
            // (0, 0, 0) and (0.3, -0.4, 0) becomes (0, -0.4, 0).
            t.m_20334_(0, Math.min(0.0, dm.f_82480_), 0);
            t.f_19864_ = true;
            level.m_8767_(paper(), p.f_82479_, p.f_82480_ + t.m_20206_() * 0.5, p.f_82481_, 40,
                    t.m_20205_() * 0.5, t.m_20206_() * 0.4, t.m_20205_() * 0.5, 0.12);
            // Other hostiles nearby take reduced damage.
            for (Entity other : level.m_6249_(sp, t.m_20191_().m_82400_(PaperTuning.SWARM_VORTEX_AOE),
                    x -> x != t && hostile(sp, x)))
                if (other instanceof LivingEntity ol) {
                    ol.f_19802_ = 0;
                    Vows.hatsuHurt(ol, level.m_269111_().m_269075_(sp), s.swarmDamage * PaperTuning.SWARM_AOE_SHARE);
                }
            // Nested in the pulse branch, so the sound plays only when elapsed is a multiple of
            // both 10 and the pulse interval.
            if (elapsed % 10 == 0)
                level.m_5594_(null, t.m_20183_(), SoundEvents.f_12230_, SoundSource.PLAYERS, 0.8f,
                        1.7f);
        }
        // Pre-decrement: the swarm ends on the tick swarmTicks reaches 0, after SWARM_DURATION
        // active ticks.
        if (--s.swarmTicks <= 0)
            endSwarm(sp, s);
    }

    /**
     * Ending the swarm also clears the mark, so the next swarm needs a fresh mark; the cooldown is
     * set locally for prime and announced to ChainManager.
     */
    private static void endSwarm(ServerPlayer sp, State s) {
        s.swarmTicks = 0;
        s.swarmTarget = null;
        s.mark = null;
        s.markTicks = 0;
        s.swarmCd = PaperTuning.SWARM_COOLDOWN_TICKS;
        ChainManager.startCooldown(sp, NAME, PaperTuning.SWARM_COOLDOWN_TICKS);
    }

    // ========================================================================
    //  Server tick
    // ========================================================================

    public static void serverTick(MinecraftServer server) {
        // The entries are copied because clear and remove change STATES during the loop.
        if (STATES.isEmpty())
            return;
        for (Map.Entry<UUID, State> en : new ArrayList<>(STATES.entrySet())) {
            State s = en.getValue();
            ServerPlayer sp = server.m_6846_().m_11259_(en.getKey());
            if (sp == null) {
                STATES.remove(en.getKey());
                continue;
            }
            Combat c = Combat.get(sp);
            if (!sp.m_6084_() || !canUse(c) || ExtrasHooks.hatsuForced(sp)) {
                clear(sp);
                continue;
            }
            if (sp.m_9236_() instanceof ServerLevel level)
                tick(sp, s, level, server.m_129921_());
        }
    }

    /**
     * Streams tick before the mark check, so a strike this tick refreshes markTicks before it is
     * decremented.
     */
    private static void tick(ServerPlayer sp, State s, ServerLevel level, int gameTick) {
        if (s.cd > 0)
            s.cd--;
        if (s.swarmCd > 0)
            s.swarmCd--;
        tickStreams(sp, s, level);

        // The mark ends when its target is gone or its time runs out; a primed swarm goes with it.
        if (s.mark != null) {
            LivingEntity t = markedTarget(s, level);
            // markTicks is decremented only while the target is still valid; onDeath sets it to 1
            // so this decrement reaches 0 at once.
            if (t == null || --s.markTicks <= 0) {
                s.mark = null;
                s.markTicks = 0;
                if (s.primed) {
                    s.primed = false;
                    msg(sp, "\u00a77The marked enemy is gone, and the swarm falls apart");
                }
            } else if (gameTick % 4 == 0) {
                Vec3 at = t.m_20182_().m_82520_(0, t.m_20206_() * 0.55, 0);
                level.m_8767_(paper(), at.f_82479_, at.f_82480_, at.f_82481_, 4, t.m_20205_() * 0.55,
                        t.m_20206_() * 0.4, t.m_20205_() * 0.55, 0);
            }
        }

        // Paper cloud around the player every other tick, larger while primed.
        if (s.cloudTicks > 0 || s.primed) {
            if (gameTick % 2 == 0) {
                Vec3 p = sp.m_20182_();
                // Primed clouds use 70 paper particles and 23 ash particles per draw against 12
                // and 4 otherwise.
                int n = s.primed ? 70 : 12;
                level.m_8767_(paper(), p.f_82479_, p.f_82480_ + 1.5, p.f_82481_, n, s.primed ? 3.0 : 1.8,
                        s.primed ? 1.2 : 0.9, s.primed ? 3.0 : 1.8, 0.01);
                level.m_8767_(ParticleTypes.f_123790_, p.f_82479_, p.f_82480_ + 1.4, p.f_82481_, n / 3, 1.8,
                        0.9, 1.8, 0.0);
            }
            // The timer is decremented only while positive; expiry discards waves only when not
            // primed.
            if (s.cloudTicks > 0 && --s.cloudTicks == 0 && !s.primed) {
                s.waves = 0; // a dropped cloud settles
                msg(sp, "\u00a77The paper settles to the ground");
            }
        }

        if (s.swarmTicks > 0)
            tickSwarm(sp, s, level);
    }

    /**
     * Removes all of the player's state, including streams in flight, the mark and cooldowns.
     */
    public static void clear(ServerPlayer sp) {
        STATES.remove(sp.m_20148_());
    }

    /** A marked entity died: shorten its mark so the next tick's check clears it. */
    public static void onDeath(Entity e) {
        if (e == null || STATES.isEmpty())
            return;
        // Every state holding this entity as its mark is affected, so marks from several players
        // are handled alike.
        for (State s : STATES.values())
            if (e.m_20148_().equals(s.mark))
                s.markTicks = 1;
    }

    /**
     * Drops every player's state at once, including running swarms and cooldowns.
     */
    public static void reset() {
        STATES.clear();
    }
}
