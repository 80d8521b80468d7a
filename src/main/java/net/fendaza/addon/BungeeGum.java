package net.fendaza.addon;

import static net.fendaza.addon.HisokaGum.PINK;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.fendaza.abilities.Combat;
import net.fendaza.addon.HisokaGum.Mark;
import net.fendaza.addon.HisokaGum.Phase;
import net.fendaza.addon.HisokaGum.Reel;
import net.fendaza.addon.HisokaGum.Rope;
import net.fendaza.addon.HisokaGum.Yank;
import net.fendaza.addon.network.AddonNetwork;
import net.fendaza.addon.network.PacketGumFx;
import net.fendaza.utils.AllianceUtils;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.ProjectileUtil;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.entity.PartEntity;

/**
 * Bungee Gum (kit 13) for players: the player's side of {@link HisokaGum}, keyed per player.
 *
 *  - H: the Bungee Gum state (L5). Incoming damage is reduced, melee hits stick gum on the
 *    victim, gum sticks to whoever hits you in melee, and thrown cards become tethered cards.
 *  - Bungee Gum (L5): a rope shot along the look. On a foe it sticks; within 10 blocks the foe
 *    is reeled in, spun around you and slammed in front of you, farther away you are pulled to
 *    them.
 *  - Tether Pull (L10): recalls the tethered cards and reels the gum-stuck target closest to
 *    the look in for one heavy hit.
 *  - Gum buildup on victims: past {@link Tuning#GUM_STAGES} they get the gum effect for their
 *    stage, a tether to the caster, and a leash to within 50 blocks of them.
 */
public final class BungeeGum {
    /**
     * Holds only static state and handlers, so it is never instantiated.
     */
    private BungeeGum() {}

    public static final String ID = "bungee_gum";
    public static final String PULL_ID = "gum_pull";
    private static final String NAME = "Bungee Gum";
    private static final String PULL_NAME = "Tether Pull";

    /** Ticks at the moment of attach where the tip is stuck but not yet winching. */
    private static final int ATTACH_DELAY_TICKS = 4;
    /** Attach distance: farther than this you travel, closer they travel. */
    private static final double FAR = 10.0;

    /** Players in the Bungee Gum state. */
    private static final Set<UUID> STATE = ConcurrentHashMap.newKeySet();
    private static final Map<UUID, Rope> ROPES = new ConcurrentHashMap<>();
    private static final Map<UUID, Yank> YANKS = new ConcurrentHashMap<>();
    /** Game time at which the rope may be thrown again. */
    private static final Map<UUID, Long> READY_AT = new ConcurrentHashMap<>();
    /** Game time at which Tether Pull may be used again. */
    private static final Map<UUID, Long> PULL_READY_AT = new ConcurrentHashMap<>();
    /** caster → victim → buildup. */
    private static final Map<UUID, Map<UUID, Mark>> MARKS = new ConcurrentHashMap<>();
    /** caster → victim → game time of the last melee dose. */
    private static final Map<UUID, Map<UUID, Long>> LAST_MELEE = new ConcurrentHashMap<>();
    /** Entities dragged by gum → game time the grace ends. */
    private static final Map<UUID, Long> DRAWN = new ConcurrentHashMap<>();

    /** Raised while a gum hit is dealt, so it doesn't also count as a melee hit. */
    private static boolean selfHurt;

    // ----------------------------------------------------------------- gating

    public static boolean canUse(Combat c) { return c != null && c.getCurrentKit() == ExtrasHooks.GUM_KIT; }

    public static boolean inState(ServerPlayer sp) { return STATE.contains(sp.m_20148_()); }

    /** The state makes the body elastic: less damage taken. */
    public static float incomingMult(ServerPlayer vp) {
        // 1.0 outside the state, so callers can always multiply by this value.
        return inState(vp) ? Tuning.GUM_STATE_DAMAGE_TAKEN : 1.0f;
    }

    /**
     * A player of another kit gets the same base array back. Otherwise each id is appended once
     * its level gate is met, in this fixed order.
     */
    public static String[] extend(String[] base, Combat c) {
        if (!canUse(c)) return base;
        int lvl = c.getHatsuLevel();
        List<String> out = new ArrayList<>(Arrays.asList(base));
        if (lvl >= Tuning.GUM_MIN_LEVEL) out.add(ID);
        if (lvl >= Tuning.GUM_PULL_MIN_LEVEL) out.add(PULL_ID);
        if (lvl >= Tuning.BARRIER_MIN_LEVEL) out.add(BungeeBarrier.ID);
        if (lvl >= Tuning.BIND_MIN_LEVEL) out.add(BungeeBind.ID);
        return out.toArray(new String[0]);
    }

    public static Vec3 centerOf(Entity e) {
        // Feet position raised by half the height. For a 1.8-tall entity that is 0.9 above the
        // feet.
        return e.m_20182_().m_82520_(0, e.m_20206_() * 0.5, 0);
    }

    /** Flags an entity as dragged by gum; it can't attack until the grace runs out. */
    public static void markDrawn(Entity e) {
        // The grace end is this tick plus GUM_DRAWN_GRACE_TICKS, and a later mark overwrites it.
        // Re-dragging restarts the grace from the new tick instead of adding to it.
        DRAWN.put(e.m_20148_(), e.m_9236_().m_46467_() + Tuning.GUM_DRAWN_GRACE_TICKS);
    }

    /** A bound or dragged entity can't land attacks. */
    public static boolean cannotAttack(Entity attacker) {
        if (BungeeBind.isBound(attacker)) return true;
        Long until = DRAWN.get(attacker.m_20148_());
        // Inclusive: on the end tick itself the entity still can't attack. tickGlobal drops the
        // entry only once time is past it.
        return until != null && attacker.m_9236_().m_46467_() <= until;
    }

    /**
     * Null Combat returns null with no message. The checks run in this order (kit, level, Forced
     * Zetsu), and only the first failure is reported.
     */
    private static Combat gate(ServerPlayer sp, int minLevel, String name) {
        Combat c = Combat.get(sp);
        if (c == null) return null;
        if (!canUse(c)) {
            sp.m_5661_(Component.m_237113_("§cYour Hatsu is not Bungee Gum"), true);
            return null;
        }
        if (c.getHatsuLevel() < minLevel) {
            sp.m_5661_(Component.m_237113_("§c" + name + " unlocks at Level " + minLevel), true);
            return null;
        }
        if (ExtrasHooks.hatsuForced(sp)) {
            sp.m_5661_(Component.m_237113_("§5Forced Zetsu: your aura will not answer"), true);
            return null;
        }
        return c;
    }

    private static boolean pay(Combat c, float cost) {
        // Nothing is taken unless the whole cost is available.
        if (c.getCurrentEnergy() < cost) return false;
        c.consumeEnergy(cost);
        return true;
    }

    private static boolean hostile(ServerPlayer sp, Entity e) {
        // Buildup and gum hits only count on living foes. The caster, armor stands, allies and
        // players failing the mode check are left out.
        return e instanceof LivingEntity && e != sp && e.m_6084_() && !e.m_5833_()
                && !(e instanceof ArmorStand)
                && !(e instanceof Player p && p.m_7500_())
                && !AllianceUtils.isAlly(e, sp);
    }

    // ----------------------------------------------------------------- H: state

    public static void toggleState(ServerPlayer sp) {
        // Turning the state off skips gate(), so it can always be dropped even if the kit or level
        // no longer qualifies.
        if (STATE.remove(sp.m_20148_())) {
            sp.m_5661_(Component.m_237113_("§7Bungee Gum: off"), true);
            return;
        }
        Combat c = gate(sp, Tuning.GUM_STATE_MIN_LEVEL, NAME);
        if (c == null) return;
        STATE.add(sp.m_20148_());
        sp.m_9236_().m_5594_(null, sp.m_20183_(), SoundEvents.f_12392_, SoundSource.PLAYERS, 1.0f, 1.3f);
        sp.m_5661_(Component.m_237113_("§dBungee Gum: §fyour aura has the properties of both rubber and gum"), true);
    }

    // ----------------------------------------------------------------- Z: rope

    public static void use(ServerPlayer sp) {
        Combat c = gate(sp, Tuning.GUM_MIN_LEVEL, NAME);
        if (c == null || !(sp.m_9236_() instanceof ServerLevel level)) return;
        UUID id = sp.m_20148_();
        // One strand at a time: a rope or a pull in progress ignores the press.
        if (ROPES.containsKey(id) || YANKS.containsKey(id)) return;
        long now = level.m_46467_();
        // Remaining ticks clamp at 0. A player with no READY_AT entry counts as 0 remaining.
        if (ChainManager.onCooldown(sp, NAME, (int) Math.max(0, READY_AT.getOrDefault(id, 0L) - now))) return;
        // Energy goes at the throw, and a miss later does not give it back.
        if (!pay(c, Tuning.GUM_THROW_COST)) {
            sp.m_5661_(Component.m_237113_("§cNot enough energy"), true);
            return;
        }
        Rope r = new Rope();
        Vec3 eye = sp.m_146892_();
        r.dir = sp.m_20154_().m_82541_();
        // The tip starts 0.6 blocks ahead of the eyes along the normalised look.
        r.tip = eye.m_82549_(r.dir.m_82490_(0.6));
        ROPES.put(id, r);
        sp.m_21011_(InteractionHand.MAIN_HAND, true);
        level.m_5594_(null, sp.m_20183_(), SoundEvents.f_11941_, SoundSource.PLAYERS, 1.2f, 0.7f);
        level.m_5594_(null, sp.m_20183_(), SoundEvents.f_12392_, SoundSource.PLAYERS, 1.0f, 1.5f);
        // Target id -1 makes the client draw the thread to a point, not to an entity.
        sendThread(sp, -1, r.tip);
    }

    private static void tickFlying(ServerPlayer sp, ServerLevel level, Rope r) {
        r.age++;
        Vec3 from = r.tip;
        Vec3 to = from.m_82549_(r.dir.m_82490_(Tuning.GUM_SPEED));
        // Blocks first, so the rope can't grab anything behind a wall.
        HitResult wall = level.m_45547_(new ClipContext(from, to, ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE, sp));
        // The segment is cut at the wall hit, so the entity sweep below only covers the open part
        // of this tick's travel.
        Vec3 end = wall.m_6662_() == HitResult.Type.MISS ? to : wall.m_82450_();
        // The sweep box is the segment widened by 0.6, so near misses along the line still stick.
        // An entity hit wins over a block hit on the same tick.
        var eh = ProjectileUtil.m_37304_(level, sp, from, end,
                new AABB(from, end).m_82400_(0.6), e -> grabbable(sp, e));
        if (eh != null) {
            attach(sp, level, r, eh.m_82443_(), eh.m_82450_());
            return;
        }
        if (wall instanceof BlockHitResult && wall.m_6662_() == HitResult.Type.BLOCK) {
            stickFx(level, wall.m_82450_());
            finish(sp, Tuning.GUM_MISS_COOLDOWN_TICKS);
            return;
        }
        r.tip = to;
        // Range is compared squared against the caster's current eyes, so walking away shortens
        // how far the rope can still fly.
        if (r.tip.m_82557_(sp.m_146892_()) > Tuning.GUM_RANGE * Tuning.GUM_RANGE) {
            finish(sp, Tuning.GUM_MISS_COOLDOWN_TICKS);
            return;
        }
        sendThread(sp, -1, r.tip);
    }

    /** Foes only; no multipart pieces, nothing unpickable. */
    private static boolean grabbable(ServerPlayer sp, Entity e) {
        // Unlike hostile(), this accepts any pickable entity, not just living ones. attach() only
        // adds buildup when the target is living.
        return e != sp && !(e instanceof PartEntity<?>) && e.m_6087_() && !e.m_5833_()
                && !(e instanceof Player p && p.m_7500_())
                && !AllianceUtils.isAlly(e, sp);
    }

    private static void attach(ServerPlayer sp, ServerLevel level, Rope r, Entity e, Vec3 at) {
        r.phase = Phase.ATTACHED;
        r.entity = e.m_20148_();
        // Reset so GUM_HOLD_TICKS and ATTACH_DELAY_TICKS count from the moment of sticking.
        r.age = 0;
        sendThread(sp, e.m_19879_(), at);
        stickFx(level, at);
        if (e instanceof LivingEntity le) addBuildup(sp, le, Tuning.GUM_BUILDUP_THREAD);
        sp.m_5661_(Component.m_237113_("§dBungee Gum §7stuck to §f" + e.m_7755_().getString()), true);
    }

    private static void stickFx(ServerLevel level, Vec3 at) {
        level.m_8767_(PINK, at.f_82479_, at.f_82480_, at.f_82481_, 14, 0.25, 0.25, 0.25, 0.03);
        level.m_6263_(null, at.f_82479_, at.f_82480_, at.f_82481_,
                SoundEvents.f_12391_, SoundSource.PLAYERS, 1.2f, 1.1f);
    }

    private static void tickAttached(ServerPlayer sp, ServerLevel level, Rope r, Combat c) {
        r.age++;
        Entity obj = r.entity == null ? null : level.m_8791_(r.entity);
        // A target that vanished, died or changed level ends the rope with the miss cooldown.
        if (obj == null || !obj.m_6084_() || obj.m_9236_() != level) { finish(sp, Tuning.GUM_MISS_COOLDOWN_TICKS); return; }
        Vec3 end = centerOf(obj);
        if (r.age > Tuning.GUM_HOLD_TICKS
                || end.m_82557_(sp.m_146892_()) > Tuning.GUM_SNAP_LENGTH * Tuning.GUM_SNAP_LENGTH) {
            finish(sp, Tuning.GUM_MISS_COOLDOWN_TICKS);
            return;
        }
        // age is raised before this check, so ticks 1 to 3 only hold the tip. The winch choice is
        // made on tick 4.
        if (r.age < ATTACH_DELAY_TICKS) return;

        double d = sp.m_20270_(obj);
        boolean can = HisokaGum.movable(obj);
        if (d > FAR) {
            // Far side: you fly to them; if you can't pay, they come instead.
            if (startSelfPull(sp, level, c, r)) return;
            if (can && startReel(sp, level, c, r, obj)) return;
        } else {
            // Near side: they come to you; if you can't pay, you pull yourself to them.
            if (can && startReel(sp, level, c, r, obj)) return;
            // Past 4 blocks, self-pull is the fallback. Closer than that, a player who can't pay
            // for the reel just loses the rope.
            if (d > 4.0 && startSelfPull(sp, level, c, r)) return;
        }
        // Reached when no branch could start: every affordable option failed, or the target can't
        // be moved and is within 4 blocks.
        sp.m_5661_(Component.m_237113_("§cNot enough energy"), true);
        finish(sp, Tuning.GUM_MISS_COOLDOWN_TICKS);
    }

    // ----------------------------------------------------------------- reel: they come to you

    private static boolean startReel(ServerPlayer sp, ServerLevel level, Combat c, Rope r, Entity obj) {
        if (!pay(c, Tuning.GUM_REEL_COST)) return false;
        // A riding target is dismounted first so it can be moved.
        if (obj.m_20159_()) obj.m_8127_();
        r.phase = Phase.REEL;
        r.reel = Reel.PULL;
        r.reelTicks = 0;
        Vec3 rel = centerOf(obj).m_82546_(sp.m_20182_());
        // Starting angle is atan2(z, x) of the target around the caster's feet, so the spin begins
        // where the target already is. A target due +x gives 0, due +z gives π/2.
        r.angle = Math.atan2(rel.f_82481_, rel.f_82479_);
        sendThread(sp, obj.m_19879_(), centerOf(obj));
        sp.m_21011_(InteractionHand.MAIN_HAND, true);
        level.m_5594_(null, sp.m_20183_(), SoundEvents.f_12393_, SoundSource.PLAYERS, 1.5f, 0.6f);
        return true;
    }

    private static void tickReel(ServerPlayer sp, ServerLevel level, Rope r, Combat c) {
        float power = Vows.power(sp, ID);
        // reel() returns 0 while the reel runs and a positive cooldown once it ends. Slam damage
        // is (GUM_SLAM_DAMAGE + level × GUM_DAMAGE_PER_LEVEL) × power, so level 7 adds 7 ×
        // GUM_DAMAGE_PER_LEVEL before scaling.
        int cooldown = HisokaGum.reel(sp, level, r, e -> hostile(sp, e), (e, d, push, b) -> hurt(sp, e, d, push, b),
                Tuning.GUM_SPIN_DAMAGE * power,
                (Tuning.GUM_SLAM_DAMAGE + c.getHatsuLevel() * Tuning.GUM_DAMAGE_PER_LEVEL) * power);
        if (cooldown > 0) finish(sp, cooldown);
    }

    // ----------------------------------------------------------------- self pull: you go to them

    private static boolean startSelfPull(ServerPlayer sp, ServerLevel level, Combat c, Rope r) {
        if (!pay(c, Tuning.GUM_PULL_COST)) return false;
        r.phase = Phase.SELF_PULL;
        r.pullTicks = 0;
        level.m_5594_(null, sp.m_20183_(), SoundEvents.f_12393_, SoundSource.PLAYERS, 1.5f, 1.4f);
        return true;
    }

    private static void tickSelfPull(ServerPlayer sp, ServerLevel level, Rope r) {
        int cooldown = HisokaGum.selfPull(sp, level, r);
        if (cooldown > 0) finish(sp, cooldown);
    }

    // ----------------------------------------------------------------- Z: Tether Pull

    public static void pull(ServerPlayer sp) {
        Combat c = gate(sp, Tuning.GUM_PULL_MIN_LEVEL, PULL_NAME);
        if (c == null || !(sp.m_9236_() instanceof ServerLevel level)) return;
        UUID id = sp.m_20148_();
        // Same one-strand rule as the rope: no pull while a rope or a pull is active.
        if (ROPES.containsKey(id) || YANKS.containsKey(id)) return;
        long now = level.m_46467_();
        if (ChainManager.onCooldown(sp, PULL_NAME, (int) Math.max(0, PULL_READY_AT.getOrDefault(id, 0L) - now))) return;
        // Cards are recalled before the target check and before payment. A press with no target or
        // no energy still brings them back, with no cooldown started.
        boolean recalled = GumCards.recall(sp);
        LivingEntity target = pick(sp);
        if (target == null) {
            // Silent when the recall did something, since the press was not wasted.
            if (!recalled) sp.m_5661_(Component.m_237113_("§cNo gum-stuck target to pull"), true);
            return;
        }
        if (!pay(c, Tuning.GUM_YANK_COST)) {
            sp.m_5661_(Component.m_237113_("§cNot enough energy"), true);
            return;
        }
        Yank y = new Yank();
        y.target = target.m_20148_();
        YANKS.put(id, y);
        if (target.m_20159_()) target.m_8127_();
        sendThread(sp, target.m_19879_(), centerOf(target));
        sp.m_21011_(InteractionHand.MAIN_HAND, true);
        level.m_5594_(null, sp.m_20183_(), SoundEvents.f_12393_, SoundSource.PLAYERS, 1.5f, 0.5f);
        sp.m_5661_(Component.m_237113_("§dTether Pull: §f" + target.m_7755_().getString()), true);
    }

    /** The gum-stuck target closest to the look direction. */
    private static LivingEntity pick(ServerPlayer sp) {
        Vec3 eye = sp.m_146892_();
        Vec3 look = sp.m_20154_();
        LivingEntity best = null;
        // -2 is below the lowest possible cosine (-1), so any tethered target wins, even one
        // behind the player.
        double bestDot = -2.0;
        for (LivingEntity e : tethered(sp)) {
            Vec3 to = centerOf(e).m_82546_(eye);
            double d = to.m_82553_();
            // A target within 1.0E-4 of the eyes counts as dead ahead, which avoids dividing by a
            // near-zero length.
            double dot = d < 1.0E-4 ? 1 : to.m_82490_(1.0 / d).m_82526_(look);
            if (dot > bestDot) { bestDot = dot; best = e; }
        }
        return best;
    }

    private static void tickYank(ServerPlayer sp, ServerLevel level, Yank y, Combat c) {
        Entity t = level.m_8791_(y.target);
        // A lost target ends the pull with the full cooldown, just like a landed one.
        if (!(t instanceof LivingEntity victim) || !victim.m_6084_() || victim.m_9236_() != level) {
            endYank(sp, Tuning.GUM_YANK_COOLDOWN_TICKS);
            return;
        }
        y.ticks++;
        // Dragged to a spot 2 blocks in front of you.
        Vec3 spot = centerOf(sp).m_82549_(sp.m_20154_().m_82490_(2.0));
        HisokaGum.steer(victim, spot, 3.4, 0.5);
        // Squared compare: the hit lands once the victim's centre is within about 1.58 blocks
        // (√2.5) of the spot. After GUM_YANK_MAX_TICKS it lands wherever the victim is.
        if (centerOf(victim).m_82557_(spot) < 2.5 || y.ticks > Tuning.GUM_YANK_MAX_TICKS) {
            Vec3 dir = victim.m_20182_().m_82546_(sp.m_20182_());
            dir = new Vec3(dir.f_82479_, 0, dir.f_82481_);
            // Knockback points horizontally away from the caster. When the two stand on the same
            // spot, it falls back to the look direction.
            dir = dir.m_82556_() < 1.0E-4 ? sp.m_20154_() : dir.m_82541_();
            float dmg = (Tuning.GUM_YANK_DAMAGE + c.getHatsuLevel() * Tuning.GUM_YANK_PER_LEVEL) * Vows.power(sp, PULL_ID);
            float kb = Tuning.GUM_YANK_KNOCKBACK;
            hurt(sp, victim, dmg, new Vec3(dir.f_82479_ * kb, 0.55, dir.f_82481_ * kb), Tuning.GUM_BUILDUP_YANK);
            Vec3 at = centerOf(victim);
            level.m_8767_(ParticleTypes.f_123813_, at.f_82479_, at.f_82480_, at.f_82481_, 3, 0.3, 0.3, 0.3, 0.0);
            level.m_8767_(PINK, at.f_82479_, at.f_82480_, at.f_82481_, 40, 0.5, 0.5, 0.5, 0.08);
            level.m_6263_(null, at.f_82479_, at.f_82480_, at.f_82481_, SoundEvents.f_12316_, SoundSource.PLAYERS, 1.5f, 0.6f);
            level.m_6263_(null, at.f_82479_, at.f_82480_, at.f_82481_, SoundEvents.f_11913_, SoundSource.PLAYERS, 1.0f, 1.6f);
            endYank(sp, Tuning.GUM_YANK_COOLDOWN_TICKS);
        }
    }

    private static void endYank(ServerPlayer sp, int cooldownTicks) {
        // A no-op when no pull is active, so tick() and clear() can call it every time without
        // sending a thread-off packet.
        if (YANKS.remove(sp.m_20148_()) == null) return;
        AddonNetwork.sendToTrackingAndSelf(PacketGumFx.threadOff(sp.m_19879_()), sp);
        if (cooldownTicks > 0) {
            PULL_READY_AT.put(sp.m_20148_(), sp.m_9236_().m_46467_() + cooldownTicks);
            ChainManager.startCooldown(sp, PULL_NAME, cooldownTicks);
        }
    }

    // ----------------------------------------------------------------- buildup

    /** Melee hits in the state land gum on the victim (at most once per 10 ticks each). */
    public static void onMeleeHit(ServerPlayer user, LivingEntity victim) {
        // selfHurt is raised inside hurt(), so the gum's own damage doesn't also feed melee
        // buildup.
        if (selfHurt || !inState(user) || ExtrasHooks.hatsuForced(user)) return;
        melee(user, victim);
    }

    /** Retaliation: in the state, gum sticks to whoever hits you in melee. */
    public static void onMeleeReceived(ServerPlayer victim, LivingEntity hitter) {
        if (!inState(victim) || ExtrasHooks.hatsuForced(victim)) return;
        melee(victim, hitter);
    }

    private static void melee(ServerPlayer caster, LivingEntity victim) {
        long now = victim.m_9236_().m_46467_();
        Map<UUID, Long> seen = LAST_MELEE.computeIfAbsent(caster.m_20148_(), k -> new ConcurrentHashMap<>());
        Long last = seen.get(victim.m_20148_());
        // One dose per 10 ticks per caster and victim pair. A dose at tick 100 blocks ticks 101 to
        // 109 and allows tick 110. Own hits and retaliation on the same foe share this window.
        if (last != null && now - last < 10L) return;
        seen.put(victim.m_20148_(), now);
        addBuildup(caster, victim, Tuning.GUM_BUILDUP_MELEE);
    }

    /** A tethered card landing: card damage as a gum hit, plus card buildup. */
    public static void cardHit(ServerPlayer sp, LivingEntity victim, float dmg) {
        hurt(sp, victim, dmg, Vec3.f_82478_, Tuning.GUM_BUILDUP_CARD);
    }

    /** Adds gum buildup from this caster to a living foe, capped at the maximum. */
    public static void addBuildup(ServerPlayer caster, LivingEntity target, float amount) {
        // A non-foe gets no mark at all, not even an empty one.
        if (!hostile(caster, target)) return;
        Mark m = MARKS.computeIfAbsent(caster.m_20148_(), k -> new ConcurrentHashMap<>())
                .computeIfAbsent(target.m_20148_(), k -> new Mark());
        // Clamped at GUM_BUILDUP_MAX. lastHit is stamped with the victim's level time.
        m.meter = Math.min(Tuning.GUM_BUILDUP_MAX, m.meter + amount);
        m.lastHit = target.m_9236_().m_46467_();
    }

    /** The living victims this caster's gum tethers (stage reached), in the caster's level. */
    public static List<LivingEntity> tethered(ServerPlayer sp) {
        List<LivingEntity> out = new ArrayList<>();
        Map<UUID, Mark> marks = MARKS.get(sp.m_20148_());
        if (marks == null || !(sp.m_9236_() instanceof ServerLevel level)) return out;
        for (Map.Entry<UUID, Mark> en : marks.entrySet()) {
            // A negative stage means the buildup has not reached a stage yet.
            if (en.getValue().stage < 0) continue;
            // Only looked up in the caster's level, so victims elsewhere are left out.
            if (level.m_8791_(en.getKey()) instanceof LivingEntity e && e.m_6084_()) out.add(e);
        }
        return out;
    }

    // ----------------------------------------------------------------- ticks

    /** Per player: the rope and the pull; both drop at once if the gum can't be held. */
    public static void tick(ServerPlayer sp) {
        UUID id = sp.m_20148_();
        Combat c = Combat.get(sp);
        // Any failed condition drops the state, the rope and the pull together, and none of them
        // start a cooldown.
        boolean ok = sp.m_6084_() && canUse(c) && !ExtrasHooks.hatsuForced(sp)
                && sp.m_9236_() instanceof ServerLevel;
        if (!ok) {
            if (STATE.remove(id)) sp.m_5661_(Component.m_237113_("§7Bungee Gum: off"), true);
            release(sp);
            endYank(sp, 0);
            return;
        }
        ServerLevel level = (ServerLevel) sp.m_9236_();
        Yank y = YANKS.get(id);
        // The pull ticks before the rope. use() and pull() refuse while either is active, so only
        // one normally runs.
        if (y != null) tickYank(sp, level, y, c);
        Rope r = ROPES.get(id);
        if (r == null) return;
        switch (r.phase) {
            case FLYING -> tickFlying(sp, level, r);
            case ATTACHED -> tickAttached(sp, level, r, c);
            case REEL -> tickReel(sp, level, r, c);
            case SELF_PULL -> tickSelfPull(sp, level, r);
        }
    }

    /**
     * Server-wide: decays each victim's meter after a quiet spell, keeps the gum effect and the
     * tether up for its stage, and leashes the victim to within 50 blocks of the caster.
     */
    public static void tickGlobal(MinecraftServer server) {
        if (!DRAWN.isEmpty()) {
            long now = server.m_129783_().m_46467_();
            // Expires entries once time is past their end, which matches the inclusive check in
            // cannotAttack().
            DRAWN.values().removeIf(until -> now > until);
        }
        if (MARKS.isEmpty()) return;
        Iterator<Map.Entry<UUID, Map<UUID, Mark>>> casters = MARKS.entrySet().iterator();
        while (casters.hasNext()) {
            Map.Entry<UUID, Map<UUID, Mark>> ce = casters.next();
            ServerPlayer caster = server.m_6846_().m_11259_(ce.getKey());
            // For an offline or dead caster, every victim they marked is lifted and the caster's
            // marks are dropped.
            if (caster == null || !caster.m_6084_()) {
                for (UUID vid : ce.getValue().keySet()) {
                    if (HisokaGum.find(server, vid) instanceof LivingEntity gone) HisokaGum.lift(gone);
                }
                casters.remove();
                continue;
            }
            HisokaGum.tickMarks(caster, caster.m_284548_(), ce.getValue());
            // A caster with no marks left is removed so MARKS can empty out.
            if (ce.getValue().isEmpty()) casters.remove();
        }
    }

    // ----------------------------------------------------------------- engine

    /** A gum hit: Hatsu damage, a shove, and gum buildup. */
    private static void hurt(ServerPlayer sp, LivingEntity e, float damage, Vec3 push, float buildup) {
        selfHurt = true;
        try {
            Vows.hatsuHurt(e, sp.m_9236_().m_269111_().m_269075_(sp), damage);
        } finally {
            // finally lowers the flag even if the damage call throws. Otherwise every later melee
            // hit would be ignored.
            selfHurt = false;
        }
        e.m_5997_(push.f_82479_, push.f_82480_, push.f_82481_);
        e.f_19864_ = true;
        // Buildup comes after the damage, and addBuildup re-runs the foe check on the victim as it
        // is now.
        addBuildup(sp, e, buildup);
    }

    private static void sendThread(ServerPlayer sp, int targetEntity, Vec3 point) {
        AddonNetwork.sendToTrackingAndSelf(PacketGumFx.thread(sp.m_19879_(), targetEntity, point), sp);
    }

    private static void finish(ServerPlayer sp, int cooldownTicks) {
        // The rope is released first. Cooldown 0 ends it with no cooldown at all.
        release(sp);
        if (cooldownTicks > 0) {
            READY_AT.put(sp.m_20148_(), sp.m_9236_().m_46467_() + cooldownTicks);
            ChainManager.startCooldown(sp, NAME, cooldownTicks);
        }
    }

    private static void release(ServerPlayer sp) {
        if (ROPES.remove(sp.m_20148_()) == null) return;
        AddonNetwork.sendToTrackingAndSelf(PacketGumFx.threadOff(sp.m_19879_()), sp);
    }

    /** Death / logout / Nen lost / kit changed: drops the state, the strands, every mark,
     *  and the barrier and binds. */
    public static void clear(Player p) {
        UUID id = p.m_20148_();
        STATE.remove(id);
        READY_AT.remove(id);
        PULL_READY_AT.remove(id);
        LAST_MELEE.remove(id);
        DRAWN.remove(id);
        // A server player also gets thread-off packets. Any other player only has its map entries
        // dropped.
        if (p instanceof ServerPlayer sp) {
            release(sp);
            endYank(sp, 0);
        } else {
            ROPES.remove(id);
            YANKS.remove(id);
        }
        Map<UUID, Mark> marks = MARKS.remove(id);
        MinecraftServer server = p.m_20194_();
        // Victims are only lifted when the server is known. Otherwise the marks are just dropped.
        if (marks != null && server != null) {
            for (UUID vid : marks.keySet()) {
                if (HisokaGum.find(server, vid) instanceof LivingEntity victim) HisokaGum.lift(victim);
            }
        }
        BungeeBarrier.clear(p);
        BungeeBind.clear(p);
    }
}
