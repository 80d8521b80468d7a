package net.fendaza.addon;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.fendaza.addon.network.AddonNetwork;
import net.fendaza.addon.network.PacketCardFx;
import net.fendaza.utils.AllianceUtils;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.network.chat.Component;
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
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * HxH Addon — Bungee Gum playing cards.
 *
 * Server-side card simulation; each tick the card ids, positions and velocities
 * are sent to the owner and the players tracking them.
 *
 * Flight modes:
 *   FLY     — straight flight for up to 30 ticks; impact: entity → 3 HP (a
 *             BungeeGum card hit if the card is gum-tethered), block → stop there.
 *   DART    — target lock on a tethered creature picked at throw time: homes to
 *             the target and hits it on arrival.
 *   STUCK   — a tethered card embedded in a block/creature; vanishes after 400 ticks.
 *   RETURN  — a recalled tethered card flying back to the thrower, handed back as
 *             an item on arrival.
 *
 * Plain (untethered) cards are gone after their impact.
 */
public final class GumCards {
    private GumCards() {}

    public static final String ID = "gum_cards";

    // --------- Card physics ---------

    private static final double TUG_SPEED = 2.4;
    private static final double RETURN_SPEED = 2.6;
    private static final float TUG_DAMAGE = 3.0F;      // 1.5 hearts
    private static final int STUCK_LIFE = 400;
    private static final int MAX_CARDS = 64;
    /**
     * Both caps are 64, so send() never truncates a list that throwCard() built.
     */
    private static final int MAX_CARDS_PER_PLAYER = 64;

    private static final DustParticleOptions SPARK =
            new DustParticleOptions(new Vector3f(0.91F, 0.55F, 0.83F), 0.8F);

    private enum Mode { FLY, DART, STUCK, RETURN }

    /** Server-side card state; the client only mirrors id + position + velocity. */
    private static final class Card {
        int id;
        Vec3 pos = Vec3.f_82478_;
        Vec3 vel = Vec3.f_82478_;
        int age;
        int modeAge;                 // ticks in the current mode
        Mode mode = Mode.FLY;
        boolean tethered;            // gum-tethered: tug on impact, sticks instead of vanishing
        UUID target;                 // DART lock
        UUID stuckTo;
        Vec3 stuckOffset = Vec3.f_82478_;
    }

    /** owner → live cards. */
    private static final Map<UUID, List<Card>> LIVE = new ConcurrentHashMap<>();
    /**
     * Shared by all owners so card ids never collide in the per-owner packets. It is a plain int,
     * not atomic.
     */
    private static int nextId = 1;

    /**
     * Creates the owner's list on first use. tick() removes it again once it is empty, so an idle
     * owner holds no entry.
     */
    private static List<Card> cardsOf(UUID owner) {
        return LIVE.computeIfAbsent(owner, k -> new ArrayList<>());
    }

    // --------- Api ---------

    /**
     * Spawn a card. While Bungee Gumming the card is gum-tethered, and sneaking
     * additionally locks it onto the tethered target closest to the look
     * direction (without such a target it goes straight).
     */
    public static boolean throwCard(ServerPlayer sp) {
        if (!(sp.m_9236_() instanceof ServerLevel level)) return false;
        List<Card> mine = cardsOf(sp.m_20148_());
        // The cap counts cards in every mode, including STUCK and RETURN.
        if (mine.size() >= MAX_CARDS_PER_PLAYER) return false;

        boolean tethered = BungeeGum.inState(sp);
        LivingEntity target = null;
        // Homing only happens while tethered and sneaking. An untethered sneak throw just flies
        // straight.
        if (tethered && sp.m_6144_()) {
            target = bestTethered(sp);
            if (target == null)
                sp.m_5661_(Component.m_237113_(
                        "\u00a77No tethered target: the card goes straight"), true);
        }

        Vec3 look = sp.m_20154_().m_82541_();
        Card k = new Card();
        k.id = nextId++;
        k.tethered = tethered;
        // The card spawns 0.9 blocks ahead of the eyes and 0.25 lower, so the first clip starts
        // outside the thrower.
        k.pos = sp.m_146892_().m_82549_(look.m_82490_(0.9)).m_82520_(0, -0.25, 0);
        if (target != null) {
            k.mode = Mode.DART;
            k.target = target.m_20148_();
            Vec3 d = BungeeGum.centerOf(target).m_82546_(k.pos);
            // When the target centre is within 0.01 blocks of the spawn, normalising would blow
            // up, so the look direction is used instead.
            k.vel = d.m_82556_() < 1.0E-4 ? look.m_82490_(TUG_SPEED) : d.m_82541_().m_82490_(TUG_SPEED);
        } else {
            k.vel = look.m_82490_(TUG_SPEED);
        }
        mine.add(k);

        sp.m_21011_(InteractionHand.MAIN_HAND, true);
        level.m_5594_(null, sp.m_20183_(),
                SoundEvents.f_11687_, SoundSource.PLAYERS, 0.7F, 1.9F);
        level.m_5594_(null, sp.m_20183_(),
                SoundEvents.f_12317_, SoundSource.PLAYERS, 0.7F, 1.6F);
        return true;
    }

    /** The tethered target closest to the look direction, or null. */
    private static LivingEntity bestTethered(ServerPlayer sp) {
        List<LivingEntity> list = BungeeGum.tethered(sp);
        Vec3 look = sp.m_20154_();
        Vec3 eye = sp.m_146892_();
        LivingEntity best = null;
        // A dot of two unit vectors is at least -1, so -2 means any target with a usable direction
        // wins, even one behind the player.
        double bestDot = -2.0;
        for (LivingEntity e : list) {
            Vec3 to = BungeeGum.centerOf(e).m_82546_(eye);
            double d = to.m_82553_();
            // A target whose centre sits on the eye has no direction and is skipped.
            if (d < 1.0E-4) continue;
            double dot = to.m_82490_(1.0 / d).m_82526_(look);
            if (dot > bestDot) {
                bestDot = dot;
                best = e;
            }
        }
        return best;
    }

    /**
     * Call back the GUM-TAGGED cards. Returns whether anything happened
     * (false = no gum-tagged card left to recall).
     */
    public static boolean recall(ServerPlayer sp) {
        List<Card> cards = LIVE.get(sp.m_20148_());
        if (cards == null) return false;
        int n = 0;
        for (Card k : cards) {
            // Plain cards and cards already returning are skipped, so calling this twice counts
            // and refunds each card only once.
            if (!k.tethered || k.mode == Mode.RETURN) continue;
            k.mode = Mode.RETURN;
            // Resetting modeAge restarts the 120-tick return timeout.
            k.modeAge = 0;
            k.stuckTo = null;
            k.target = null;
            n++;
        }
        if (n == 0) return false;
        if (sp.m_9236_() instanceof ServerLevel level) {
            level.m_5594_(null, sp.m_20183_(),
                    SoundEvents.f_12393_, SoundSource.PLAYERS, 1.2F, 1.6F);
            level.m_5594_(null, sp.m_20183_(),
                    SoundEvents.f_12317_, SoundSource.PLAYERS, 1.0F, 1.8F);
        }
        sp.m_5661_(Component.m_237113_("\u00a7dTether Pull: cards recalled (" + n + ")"), true);
        return true;
    }

    // --------- Tick ---------

    /** Step this player's cards and send the positions. */
    public static void tick(ServerPlayer sp) {
        UUID id = sp.m_20148_();
        List<Card> cards = LIVE.get(id);
        if (cards == null) return;
        // A dead owner, or one not in a server level, loses every card. The empty list is still
        // sent below, so clients drop their copies.
        if (!sp.m_6084_() || !(sp.m_9236_() instanceof ServerLevel level)) {
            cards.clear();
        } else {
            Iterator<Card> it = cards.iterator();
            while (it.hasNext()) {
                Card k = it.next();
                k.age++;
                // age counts over the whole life and drives the FLY timeout. modeAge restarts on
                // each mode change.
                k.modeAge++;
                boolean gone = switch (k.mode) {
                    case FLY -> stepFly(sp, level, k);
                    case DART -> stepDart(sp, level, k);
                    case STUCK -> stepStuck(level, k);
                    case RETURN -> stepReturn(sp, level, k);
                };
                if (gone) it.remove();
            }
        }
        send(sp, cards);
        // Removal happens after send(), so the final empty list reaches clients before the entry
        // goes away.
        if (cards.isEmpty()) LIVE.remove(id);
    }

    // --------- Modes ---------

    private static boolean hittable(ServerPlayer sp, Entity t) {
        // Sets the valid card victims: living, alive and not spectating, and never the thrower,
        // armor stands, creative players or allies.
        return t instanceof LivingEntity && t != sp && t.m_6084_() && !t.m_5833_()
                && !(t instanceof ArmorStand)
                && !(t instanceof Player p && p.m_7500_())
                && !AllianceUtils.isAlly(t, sp);
    }

    /** Hit = BungeeGum card hit for tethered cards, plain player damage otherwise. */
    private static void hit(ServerPlayer sp, ServerLevel level, LivingEntity victim, Vec3 at, boolean tethered) {
        if (tethered) BungeeGum.cardHit(sp, victim, TUG_DAMAGE);
        else victim.m_6469_(level.m_269111_().m_269075_(sp), TUG_DAMAGE);
        sparks(level, at);
        level.m_6263_(null, at.f_82479_, at.f_82480_, at.f_82481_,
                SoundEvents.f_11685_, SoundSource.PLAYERS, 0.6F, 1.8F);
    }

    private static boolean stick(Card k, Vec3 at, LivingEntity victim) {
        // Plain cards report gone, so the caller removes them. The tethered branch sets state and
        // returns false, so the card stays.
        if (!k.tethered) return true; // plain card: gone on impact
        k.mode = Mode.STUCK;
        k.modeAge = 0;
        k.vel = Vec3.f_82478_;
        k.pos = at;
        if (victim != null) {
            k.stuckTo = victim.m_20148_();
            // The offset from the victim's centre lets the card ride along with it in stepStuck().
            k.stuckOffset = at.m_82546_(BungeeGum.centerOf(victim));
        }
        return false;
    }

    private static boolean stepFly(ServerPlayer sp, ServerLevel level, Card k) {
        // age counts from the throw, so a DART card that drops to FLY keeps its earlier ticks. A
        // tethered card that times out sticks in mid-air where it is.
        if (k.age > Tuning.PLAYING_CARD_LIFE) return stick(k, k.pos, null);
        Vec3 from = k.pos;
        Vec3 to = from.m_82549_(k.vel);

        HitResult wall = level.m_45547_(new ClipContext(
                from, to, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, sp));
        // Entity search stops at the wall hit, so a card can't strike creatures through a block.
        Vec3 end = wall.m_6662_() == HitResult.Type.MISS ? to : wall.m_82450_();

        EntityHitResult eh = ProjectileUtil.m_37304_(level, sp, from, end,
                new AABB(from, end).m_82400_(0.5), t -> hittable(sp, t));
        // Entity hits are checked before the wall, so a creature in front of the block takes the
        // card.
        if (eh != null && eh.m_82443_() instanceof LivingEntity victim) {
            hit(sp, level, victim, eh.m_82450_(), k.tethered);
            return stick(k, eh.m_82450_(), victim);
        }
        if (wall.m_6662_() == HitResult.Type.BLOCK) {
            sparks(level, wall.m_82450_());
            return stick(k, wall.m_82450_(), null);
        }
        k.pos = to;
        return false;
    }

    private static boolean stepDart(ServerPlayer sp, ServerLevel level, Card k) {
        // Homing gives up after 60 ticks and the card sticks where it is.
        if (k.modeAge > 60) return stick(k, k.pos, null);
        Entity t = k.target == null ? null : level.m_8791_(k.target);
        if (!(t instanceof LivingEntity victim) || !victim.m_6084_()) {
            // Target gone: free flight.
            k.mode = Mode.FLY;
            k.modeAge = 0;
            return false;
        }
        Vec3 want = BungeeGum.centerOf(victim).m_82546_(k.pos);
        double dist = want.m_82553_();
        // The card hits when it is within 0.8 of the centre or inside the hitbox grown by 0.35, so
        // fast cards don't overshoot the target.
        if (dist < 0.8 || victim.m_20191_().m_82400_(0.35).m_82390_(k.pos)) {
            hit(sp, level, victim, k.pos, k.tethered);
            return stick(k, k.pos, victim);
        }
        // Gentle homing curve: blend toward the locked target.
        Vec3 desired = want.m_82490_(TUG_SPEED / dist);
        // Keeps 55% of the old velocity and adds 45% of the full-speed pull. For example, an old
        // velocity of 2.4 straight ahead and a pull of 2.4 sideways give (1.32, 1.08), a speed
        // below 2.4 while turning.
        k.vel = k.vel.m_82490_(0.55).m_82549_(desired.m_82490_(0.45));
        k.pos = k.pos.m_82549_(k.vel);
        return false;
    }

    private static boolean stepStuck(ServerLevel level, Card k) {
        if (k.modeAge > STUCK_LIFE) return true;
        if (k.stuckTo != null) {
            Entity e = level.m_8791_(k.stuckTo);
            // The position follows the victim each tick. A missing or dead host frees the card,
            // and it never re-attaches.
            if (e != null && e.m_6084_()) k.pos = BungeeGum.centerOf(e).m_82549_(k.stuckOffset);
            else k.stuckTo = null; // unhooked: stays at last position
        }
        return false;
    }

    private static boolean stepReturn(ServerPlayer sp, ServerLevel level, Card k) {
        // Aims at 70% of the player's height, about chest level.
        Vec3 home = sp.m_20182_().m_82520_(0, sp.m_20206_() * 0.7, 0);
        Vec3 want = home.m_82546_(k.pos);
        double dist = want.m_82553_();
        // A card is handed back once within 1.3 blocks, or after 120 ticks even if it never
        // arrived.
        if (dist < 1.3 || k.modeAge > 120) {
            giveBack(sp);
            level.m_5594_(null, sp.m_20183_(),
                    SoundEvents.f_12019_, SoundSource.PLAYERS, 0.4F, 1.6F);
            return true;
        }
        Vec3 desired = want.m_82490_(RETURN_SPEED / dist);
        // Weights the pull more than DART does (60% against 45%), so returning cards turn faster.
        k.vel = k.vel.m_82490_(0.4).m_82549_(desired.m_82490_(0.6));
        k.pos = k.pos.m_82549_(k.vel);
        return false;
    }

    /** Give the card item back (if the inventory is full, it drops). */
    private static void giveBack(ServerPlayer sp) {
        ItemStack st = new ItemStack(GumItems.PLAYING_CARD);
        if (!sp.m_150109_().m_36054_(st)) sp.m_36176_(st, false);
    }

    // --------- FX / sync ---------

    private static void sparks(ServerLevel level, Vec3 at) {
        level.m_8767_(SPARK, at.f_82479_, at.f_82480_, at.f_82481_, 4, 0.12, 0.12, 0.12, 0.02);
    }

    private static void send(ServerPlayer sp, List<Card> cards) {
        // Caps the packet at MAX_CARDS. Cards past the cap are simulated but not shown.
        int n = Math.min(cards.size(), MAX_CARDS);
        int[] ids = new int[n];
        // Six floats per card: position x, y, z, then velocity x, y, z.
        float[] d = new float[n * 6];
        for (int i = 0; i < n; i++) {
            Card k = cards.get(i);
            ids[i] = k.id;
            d[i * 6] = (float) k.pos.f_82479_;
            d[i * 6 + 1] = (float) k.pos.f_82480_;
            d[i * 6 + 2] = (float) k.pos.f_82481_;
            d[i * 6 + 3] = (float) k.vel.f_82479_;
            d[i * 6 + 4] = (float) k.vel.f_82480_;
            d[i * 6 + 5] = (float) k.vel.f_82481_;
        }
        AddonNetwork.sendToTrackingAndSelf(new PacketCardFx(sp.m_19879_(), ids, d), sp);
    }

    /** Drop the player's cards and wipe the client mirrors. */
    public static void clear(Player p) {
        UUID id = p.m_20148_();
        // A packet goes out only when there was an entry and p is a server player. Empty arrays
        // tell clients to drop their copies.
        if (LIVE.remove(id) != null && p instanceof ServerPlayer sp) {
            AddonNetwork.sendToTrackingAndSelf(
                    new PacketCardFx(sp.m_19879_(), new int[0], new float[0]), sp);
        }
    }
}
