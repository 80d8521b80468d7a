package net.fendaza.addon;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;

import net.fendaza.abilities.Combat;
import net.fendaza.addon.network.AddonNetwork;
import net.fendaza.addon.network.PacketBlinkyFx;
import net.fendaza.utils.AllianceUtils;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MobType;
import net.minecraft.world.entity.animal.AbstractGolem;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.Blaze;
import net.minecraft.world.entity.monster.Ghast;
import net.minecraft.world.entity.monster.Slime;
import net.minecraft.world.entity.monster.Vex;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * BLINKY, Hatsu kit 26: a vacuum-cleaner head held in the hand. It unlocks at
 * Hatsu level 10 (bite and suck) and adds Exsanguinate at level 15.
 *
 * The head is an item that exists only while Blinky is out. Ownership is the
 * stored {@code Owner} uuid, checked on every read, and the abilities act only
 * while the owner's own head is in one of their hands ({@link #holdingHead}).
 */
public final class Blinky {

    public static final int  KIT                = 26;
    public static final String ID               = "blinky";
    public static final String DRAIN_ID         = "blinky_drain";

    private static final String NAME = "Blinky";

    // NBT key holding the owner's uuid
    private static final String OWNER_TAG    = "Owner";

    // vacuum + bite tuning
    private static final double RANGE            = 6.0;
    private static final int    SUCK_PER_TICK    = 3;
    private static final float  SUCK_COST        = 1.5f;
    private static final float  SUCK_HARDNESS    = 0.4f;
    private static final float  OUT_COST         = 80f;
    private static final float  DRAIN_COST       = 200f;
    private static final int    OUT_CD           = 20;
    private static final int    DRAIN_CD         = 200;
    private static final int    DRAIN_TICKS      = 60;
    private static final int    DRAIN_EVERY      = 6;
    private static final double DRAIN_RANGE      = 7.5;
    // reach of a swing, measured from the eyes inside a forward cone
    private static final double SWING_REACH      = 3.8;
    private static final int    LIGHT_COOLDOWN   = 12;
    private static final int    HEAVY_MAX_TICKS  = 40;
    private static final int    STRONG_GAP       = 5;      // >5 ticks between hold frames => new press
    private static final int    BARRAGE_INTERVAL = 6;
    private static final float  SWING_BASE       = 5.0f;   // + hatsuLevel*0.12, x spiritBonus

    // ----- per-player state ------------------------------------------------------
    private static final class State {
        boolean out;
        int     cd;
        long    swingReady;
        long    barrageReady;
        int     strongStart = -1, strongLast = -100;
        UUID    mark;
        long    markUntil;
        // exsanguination
        UUID    drainTarget;
        int     drainLeft;
        long    drainReady;
    }
    private static final Map<UUID, State> STATES = new HashMap<>();

    private Blinky() {}

    // =============================== gating ======================================

    public static boolean canUse(Combat c) {
        return c != null && c.getCurrentKit() == KIT;
    }

    private static State state(ServerPlayer sp) {
        return STATES.computeIfAbsent(sp.m_20148_(), k -> new State());
    }

    private static void msg(ServerPlayer sp, String s) {
        sp.m_5661_(Component.m_237113_(s), true);
    }

    private static void sound(ServerLevel level, Entity at, SoundEvent e, float vol, float pitch) {
        level.m_5594_(null, at.m_20183_(), e, SoundSource.PLAYERS, vol, pitch);
    }

    /** Enemy test. The user, dead entities, armor stands, allies and creative or
     *  spectator players are never hit. */
    private static boolean hostile(ServerPlayer sp, Entity e) {
        // The user, anything that is not living and anything not alive are excluded before the
        // instanceof checks on the narrower types.
        if (!(e instanceof LivingEntity le) || le == sp || !le.m_6084_()) return false;
        if (e instanceof ArmorStand) return false;
        if (e instanceof Player p && (p.m_7500_() || p.m_5833_())) return false;
        return !AllianceUtils.isAlly(e, sp);
    }

    /** Common refusals, in the order they should read. Returns the combat instance
     *  when the call may proceed, otherwise null. */
    private static Combat gate(ServerPlayer sp, int minLevel, String what) {
        // The refusals are checked in a fixed order so the player sees the most basic reason
        // first: wrong kit, then level, then Forced Zetsu. A stun refuses silently.
        Combat c = Combat.get(sp);
        if (c == null || !sp.m_6084_()) return null;
        if (!canUse(c)) { msg(sp, "§cYour Hatsu is not Blinky"); return null; }
        if (c.getHatsuLevel() < minLevel) {
            msg(sp, "§c" + what + " unlocks at Level " + minLevel);
            return null;
        }
        if (ExtrasHooks.hatsuForced(sp)) { msg(sp, "§5Forced Zetsu: Blinky will not answer"); return null; }
        if (HatsuEffects.isStunned(sp))  return null;
        return c;
    }

    /**
     * Energy is only deducted after the check passes, so a failed payment leaves the balance
     * untouched and reports it once.
     */
    private static boolean pay(ServerPlayer sp, Combat c, float cost) {
        if (c.getCurrentEnergy() < cost) { msg(sp, "§cNot enough energy"); return false; }
        c.consumeEnergy(cost);
        return true;
    }

    // =============================== the head ====================================
    //
    // A head belongs to the player whose uuid is stored under the Owner tag.

    public static boolean isHead(ItemStack st) {
        // Only the item type is compared here. Ownership is a separate check in headOwner and
        // isOwnHead.
        return !st.m_41619_() && BlinkyItems.HEAD != null && st.m_150930_(BlinkyItems.HEAD);
    }

    public static UUID headOwner(ItemStack st) {
        // A head with no tag, or no Owner entry, has no owner, so isOwnHead is false for every
        // player.
        if (!isHead(st) || !st.m_41782_() || !st.m_41783_().m_128403_(OWNER_TAG)) return null;
        return st.m_41783_().m_128342_(OWNER_TAG);
    }

    /** True only for a head carrying this player's uuid. */
    public static boolean isOwnHead(ItemStack st, Player p) {
        // The player's uuid is the receiver of equals, so a null owner compares false instead of
        // throwing.
        return p.m_20148_().equals(headOwner(st));
    }

    /** Which hand currently holds MY head, or null. The main hand is checked first. */
    public static InteractionHand heldIn(Player p) {
        // When both hands hold an own head, the main hand wins, and swings and the arm animation
        // use it.
        if (isOwnHead(p.m_21205_(), p)) return InteractionHand.MAIN_HAND;
        if (isOwnHead(p.m_21206_(), p)) return InteractionHand.OFF_HAND;
        return null;
    }

    public static boolean holdingHead(Player p) { return heldIn(p) != null; }

    private static boolean hasHead(Player p) {
        // Only these two inventory lists are searched, both here and in removeHeads, so a head
        // held anywhere else counts neither as present nor as removable.
        for (ItemStack st : p.m_150109_().f_35974_) if (isOwnHead(st, p)) return true;
        for (ItemStack st : p.m_150109_().f_35976_) if (isOwnHead(st, p)) return true;
        return false;
    }

    /** The head goes into an empty hand if there is one, otherwise into the
     *  inventory, and is dropped at the player when the inventory is full. */
    private static void giveHead(ServerPlayer sp) {
        // A second head is never handed out while one is already in these slots, so toggling
        // cannot duplicate heads.
        if (hasHead(sp)) return;
        ItemStack st = new ItemStack(BlinkyItems.HEAD);
        // The Owner uuid is what all ownership checks read. OwnerName is written but never read
        // here.
        st.m_41784_().m_128362_(OWNER_TAG, sp.m_20148_());
        st.m_41784_().m_128359_("OwnerName", sp.m_7755_().getString()); // display-only
        // Empty hands are filled main hand first. When both hands are busy and the inventory will
        // not take the head, it is dropped at the player so summoning never fails silently.
        if (sp.m_21205_().m_41619_())            sp.m_21008_(InteractionHand.MAIN_HAND, st);
        else if (sp.m_21206_().m_41619_())       sp.m_21008_(InteractionHand.OFF_HAND, st);
        else if (!sp.m_150109_().m_36054_(st))   sp.m_36176_(st, false);
    }

    /**
     * The slots are overwritten with the empty stack instead of removed, so list sizes and slot
     * indices stay unchanged.
     */
    public static void removeHeads(ServerPlayer sp) {
        for (int i = 0; i < sp.m_150109_().f_35974_.size(); i++)
            if (isOwnHead(sp.m_150109_().f_35974_.get(i), sp))
                sp.m_150109_().f_35974_.set(i, ItemStack.f_41583_);
        for (int i = 0; i < sp.m_150109_().f_35976_.size(); i++)
            if (isOwnHead(sp.m_150109_().f_35976_.get(i), sp))
                sp.m_150109_().f_35976_.set(i, ItemStack.f_41583_);
    }

    /** Removes every Blinky head, whoever owns it, from a list of drops. */
    public static void stripHeadDrops(Collection<ItemEntity> drops) {
        // This matches any head, whatever its owner, so no head ever survives as a dropped item.
        drops.removeIf(ie -> isHead(ie.m_32055_()));
    }

    // =============================== registry glue ===============================

    /** Adds Blinky from level 10 and Exsanguinate from level 15 to the ability list. */
    public static String[] extend(String[] base, Combat c) {
        // Below level 10, or for another kit, the caller's array comes back unchanged. For
        // example, a base of 4 ids at level 15 becomes 6 entries, with ID followed by DRAIN_ID.
        if (!canUse(c) || c.getHatsuLevel() < BlinkyTuning.MIN_LEVEL) return base;
        boolean drain = c.getHatsuLevel() >= BlinkyTuning.DRAIN_MIN_LEVEL;
        // The array is copied and the caller's array is never modified.
        String[] out = Arrays.copyOf(base, base.length + (drain ? 2 : 1));
        out[base.length] = ID;
        if (drain) out[base.length + 1] = DRAIN_ID;
        return out;
    }

    public static void registerAll(Map<String, Consumer<ServerPlayer>> m) {
        // Both ids are registered even below the unlock levels. The level gate runs inside toggle
        // and drain.
        m.put(ID, Blinky::toggle);
        m.put(DRAIN_ID, Blinky::drain);
    }

    public static String displayName(String id) {
        switch (id) {
            case ID:       return "§3 " + NAME;
            case DRAIN_ID: return "§4 " + NAME + ": Exsanguinate";
            default:       return null;
        }
    }

    // =============================== summon / put away ===========================

    public static void toggle(ServerPlayer sp) {
        // This does not use gate(), because putting away has to work under Forced Zetsu and stun,
        // which gate refuses.
        Combat c = Combat.get(sp);
        if (c == null || !sp.m_6084_()) return;
        if (!canUse(c)) { msg(sp, "§cYour Hatsu is not Blinky"); return; }
        if (c.getHatsuLevel() < BlinkyTuning.MIN_LEVEL) { msg(sp, "§cBlinky unlocks at Level 10"); return; }

        State s = state(sp);
        // Putting away costs nothing and ignores Forced Zetsu, stun and cooldown.
        if (hasHead(sp)) { putAway(sp, s, "§7Blinky put away"); return; }

        if (ExtrasHooks.hatsuForced(sp)) { msg(sp, "§5Forced Zetsu: Blinky will not answer"); return; }
        if (HatsuEffects.isStunned(sp))  return;

        // the cooldown throttles re-summoning ONLY; the bite never waits on it
        if (ChainManager.onCooldown(sp, NAME, s.cd)) return;
        if (!pay(sp, c, OUT_COST)) return;

        // OUT_CD is 20 ticks. putAway sets it too, so a summon and put-away cycle is limited in
        // both directions.
        s.cd = OUT_CD;
        s.out = true;
        giveHead(sp);

        if (sp.m_9236_() instanceof ServerLevel level) {
            // summon effect
            Vec3 p = sp.m_20182_();
            level.m_8767_(ParticleTypes.f_123796_, p.f_82479_, p.f_82480_ + 0.8, p.f_82481_,
                    18, 0.5, 0.4, 0.5, 0.05);
            level.m_8767_(ParticleTypes.f_123809_, p.f_82479_, p.f_82480_ + 1.1, p.f_82481_,
                    24, 0.5, 0.6, 0.5, 0.4);
            sound(level, sp, SoundEvents.f_11736_, 0.6f, 1.8f);
            sound(level, sp, SoundEvents.f_12311_, 0.8f, 1.4f);
        }

        msg(sp, "§3Blinky: §fswing to bite, hold right-click to suck, Z to Exsanguinate");
    }

    /** Remove the head, stop the item use, end any feed and start the cooldown. */
    private static void putAway(ServerPlayer sp, State s, String message) {
        // The feed ends before the heads are removed. The order does not matter to drainTick, but
        // it stops the feed before its next tick.
        endDrain(sp, s, false);
        removeHeads(sp);
        s.out = false;
        s.cd = OUT_CD;
        // Any ongoing item use stops, so suckTick does not keep running on a head that is gone.
        sp.m_5810_();
        if (sp.m_9236_() instanceof ServerLevel level) sound(level, sp, SoundEvents.f_12312_, 0.7f, 1.6f);
        if (message != null) msg(sp, message);
    }

    // =============================== swings ======================================

    /** Chain attack 1: a light bite with a 12-tick cooldown. */
    public static void swingLight(ServerPlayer sp) {
        Combat c = gate(sp, BlinkyTuning.MIN_LEVEL, NAME);
        if (c == null) return;
        State s = state(sp);
        // Light and heavy share swingReady, so a light bite also delays a heavy one and the other
        // way round. The barrage uses its own timer.
        long now = sp.m_9236_().m_46467_();
        if (now < s.swingReady) return;
        s.swingReady = now + LIGHT_COOLDOWN;
        swing(sp, c, s, 1.0f, 0.0, BlinkyTuning.SWING_MAX_TARGETS, 0.0, 1);
    }

    /** Chain attack 2: the charged attack. Damage, reach, knockback, target count
     *  and the following cooldown all scale with how long it was held. */
    private static void swingHeavy(ServerPlayer sp, float progress) {
        Combat c = gate(sp, BlinkyTuning.MIN_LEVEL, NAME);
        if (c == null) return;
        State s = state(sp);
        long now = sp.m_9236_().m_46467_();
        if (now < s.swingReady) return;
        // The cooldown grows with the charge. At progress 0.5 it is 12 + 4 = 16 ticks, and at full
        // charge it is 12 + 8 = 20.
        s.swingReady = now + LIGHT_COOLDOWN + Math.round(progress * 8);
        // At full charge the multiplier is 2.4 and at half charge it is 1.7. Reach and knockback
        // each gain up to +1.0.
        float mult = 1.0f + (BlinkyTuning.STRONG_DAMAGE_MULT - 1.0f) * progress;
        // A full charge hits up to 6 targets instead of 3. Kind 2, the heavier effect, starts at
        // half charge.
        swing(sp, c, s, mult, BlinkyTuning.STRONG_EXTRA_REACH * progress, progress >= 1.0f ? BlinkyTuning.STRONG_MAX_TARGETS : BlinkyTuning.SWING_MAX_TARGETS, BlinkyTuning.STRONG_EXTRA_KNOCKBACK * progress, progress >= 0.5f ? 2 : 1);
    }

    /** Chain attack 3: the barrage - a shorter cooldown of its own and weaker hits. */
    private static void swingBarrage(ServerPlayer sp) {
        Combat c = gate(sp, BlinkyTuning.MIN_LEVEL, NAME);
        if (c == null) return;
        State s = state(sp);
        long now = sp.m_9236_().m_46467_();
        if (now < s.barrageReady) return;
        s.barrageReady = now + BARRAGE_INTERVAL;
        // Each barrage hit does 0.55 of the light damage and cannot go faster than once every 6
        // ticks.
        swing(sp, c, s, BlinkyTuning.BARRAGE_DAMAGE_MULT, 0.0, BlinkyTuning.SWING_MAX_TARGETS, 0.0, 1);
    }

    private static void swing(ServerPlayer sp, Combat c, State s, float mult,
                              double extraReach, int maxTargets, double extraKb, int kind) {
        if (!(sp.m_9236_() instanceof ServerLevel level)) return;
        // Any swing, even one that misses, ends an ongoing feed first.
        endDrainIfSwinging(sp, s);

        Vec3 eye = sp.m_146892_();
        Vec3 look = sp.m_20154_();
        double reach = SWING_REACH + extraReach;
        // This is a half-angle of 55°, with a cosine of about 0.574, which makes a cone about 110°
        // wide around the look direction.
        double cosArc = Math.cos(Math.toRadians(BlinkyTuning.SWING_ARC_DEGREES));

        List<LivingEntity> hits = new ArrayList<>();
        for (LivingEntity e : level.m_6443_(LivingEntity.class,
                sp.m_20191_().m_82400_(reach + 1.0), e1 -> hostile(sp, e1))) {
            Vec3 to = e.m_20191_().m_82399_().m_82546_(eye);
            double d = to.m_82553_();
            // Half the target's width is added, so large mobs can be hit at their edge and not
            // only at their centre.
            if (d > reach + e.m_20205_() * 0.5) continue;
            // Within 0.9 blocks the cone test is skipped, because the direction to a very close
            // target is unreliable.
            if (d > 0.9 && to.m_82541_().m_82526_(look) < cosArc) continue;
            if (!sp.m_142582_(e)) continue;
            hits.add(e);
        }
        // The list is sorted nearest first, so maxTargets keeps the closest ones and hits.get(0)
        // is the nearest target for the bite mark.
        hits.sort(Comparator.comparingDouble(e1 -> e1.m_20280_(sp)));

        // The arm swing, effects and sound play on a miss as well as a hit.
        sp.m_21011_(heldIn(sp) == null ? net.minecraft.world.InteractionHand.MAIN_HAND : heldIn(sp), true);
        fx(sp, kind, 0);
        Vec3 front = eye.m_82549_(look.m_82490_(2.0));
        level.m_8767_(ParticleTypes.f_123766_, front.f_82479_, front.f_82480_ - 0.3, front.f_82481_,
                1, 0.0, 0.0, 0.0, 0.0);
        sound(level, sp, SoundEvents.f_12317_, 0.9f, 0.75f);
        if (hits.isEmpty()) return;

        // For example, at level 20 with a spirit bonus of 1.0 a light bite does (5 + 2.4) × 1.0 =
        // 7.4, and a full-charge heavy bite does 7.4 × 2.4 ≈ 17.8.
        float dmg = (SWING_BASE + c.getHatsuLevel() * BlinkyTuning.SWING_DAMAGE_PER_LEVEL) * c.getSpiritBonus() * mult;
        int n = 0;
        for (LivingEntity e : hits) {
            if (n++ >= maxTargets) break;
            hurt(sp, e, dmg, level.m_269111_().m_269075_(sp));
            // Knockback pushes the target away from the player, with a base of 0.6 plus the charge
            // bonus.
            e.m_147240_(BlinkyTuning.SWING_KNOCKBACK + extraKb, sp.m_20185_() - e.m_20185_(), sp.m_20189_() - e.m_20189_());
            // This flag is set so the knockback reaches clients at once.
            e.f_19864_ = true;
            Vec3 at = e.m_20182_().m_82520_(0, e.m_20206_() * 0.6, 0);
            level.m_8767_(ParticleTypes.f_123798_, at.f_82479_, at.f_82480_, at.f_82481_, 4, 0.25, 0.3, 0.25, 0.1);
        }
        sound(level, sp, SoundEvents.f_11912_, 0.9f, 0.6f);
        sound(level, sp, SoundEvents.f_12313_, 0.6f, 1.1f);
        // the nearest target, if it survived, is marked as bitten
        if (hits.get(0).m_6084_()) mark(s, hits.get(0), level, c, sp);
    }

    /** Clears invulnerability frames so every hit lands. */
    private static void hurt(ServerPlayer sp, LivingEntity e, float amount, DamageSource src) {
        // The invulnerability timer is reset before each hit so that rapid barrage hits and drain
        // ticks all deal damage.
        e.f_19802_ = 0;
        Vows.hatsuHurt(e, src, amount * Vows.hatsuDamageMult(sp));
    }

    // ============================= holding the vacuum down ========================

    /** Runs each tick the head is being used. Stops the item use when Blinky may
     *  not act; otherwise draws the suction stream and, every fourth tick of use,
     *  pulls up to three blocks from the cone in front of the player. */
    public static void suckTick(ServerPlayer sp) {
        if (!(sp.m_9236_() instanceof ServerLevel level)) return;
        Combat c = Combat.get(sp);
        // This check runs every tick of use and ends the use as soon as any condition fails,
        // including the head leaving the hand.
        if (c == null || !canUse(c) || c.getHatsuLevel() < BlinkyTuning.MIN_LEVEL
                || ExtrasHooks.hatsuForced(sp) || HatsuEffects.isStunned(sp)
                || sp.m_5833_() || !holdingHead(sp)) {
            sp.m_5810_();
            return;
        }

        Vec3 eye = sp.m_146892_();
        Vec3 look = sp.m_20154_();

        // Suction particles every two ticks: each starts ahead of the player, with a
        // spread that grows with distance, and flies toward the mouth.
        if (sp.f_19797_ % 2 == 0) {
            Vec3 mouth = eye.m_82549_(look.m_82490_(1.4)).m_82520_(0, -0.35, 0);
            for (int i = 0; i < 2; i++) {
                double d = 2.0 + level.f_46441_.m_188500_() * 3.0;   // 2..5 blocks out
                double spread = d * 0.22;                             // tight fan
                Vec3 from = eye.m_82549_(look.m_82490_(d))
                        .m_82520_((level.f_46441_.m_188500_() - 0.5) * spread * 2.0,
                                  (level.f_46441_.m_188500_() - 0.5) * spread * 2.0 - 0.3,
                                  (level.f_46441_.m_188500_() - 0.5) * spread * 2.0);
                Vec3 dir = mouth.m_82546_(from); // every particle flies INTO the mouth
                level.m_8767_(ParticleTypes.f_123796_, from.f_82479_, from.f_82480_, from.f_82481_,
                        0, dir.f_82479_, dir.f_82480_, dir.f_82481_, 0.12);
            }
        }
        // blocks are pulled only on every fourth tick of use
        if (sp.m_21252_() % BlinkyTuning.SUCK_INTERVAL_TICKS != 0) return;

        sound(level, sp, SoundEvents.f_11893_, 0.25f, 1.9f);

        List<BlockPos> candidates = candidates(sp, level, eye, look);
        int taken = 0;
        List<BlockPos> removed = new ArrayList<>();
        for (BlockPos pos : candidates) {
            if (taken >= SUCK_PER_TICK) break;
            BlockState st = level.m_8055_(pos);
            // The cost grows with hardness. A block of hardness 1.5 costs 1.5 + 1.5 × 0.4 = 2.1
            // energy. A negative hardness counts as zero here, although candidates already leave
            // those blocks out.
            float cost = SUCK_COST + Math.max(0f, st.m_60800_(level, pos)) * SUCK_HARDNESS;
            // The line-of-sight test runs before the energy check, so a hidden block never charges
            // energy or ends the use.
            if (!visible(sp, level, eye, pos)) continue;   // never through walls
            // creative players pay no energy
            if (!sp.m_7500_() && c.getCurrentEnergy() < cost) {
                msg(sp, "§cNot enough energy");
                sp.m_5810_();
                break;
            }
            // A cancelled break event skips this block without charging for it. Posting the event
            // lets protection and claim handlers veto it.
            if (net.minecraftforge.common.MinecraftForge.EVENT_BUS.post(
                    new net.minecraftforge.event.level.BlockEvent.BreakEvent(level, pos, st, sp))) continue;
            if (!sp.m_7500_()) c.consumeEnergy(cost);
            // This level event plays the block's break sound and particles, since the removal that
            // follows does not play them.
            level.m_46796_(2001, pos, Block.m_49956_(st)); // break sound + the block's own chip
            // The false argument means no drops. swallowDrops then removes any items that appear
            // anyway.
            level.m_7471_(pos, false);                     // pure destroy: it is eaten, not dropped
            removed.add(pos);
            taken++;
            // particles from the block fly toward the mouth
            Vec3 at = Vec3.m_82512_(pos);
            Vec3 dir = eye.m_82549_(look.m_82490_(1.2)).m_82546_(at);
            level.m_8767_(ParticleTypes.f_123759_, at.f_82479_, at.f_82480_, at.f_82481_,
                    0, dir.f_82479_, dir.f_82480_, dir.f_82481_, 0.25);
        }
        // discard any freshly spawned items around the removed blocks
        if (taken > 0) swallowDrops(level, removed);
        if (taken > 0) sound(level, sp, SoundEvents.f_11912_, 0.4f, 0.5f);
    }

    /** Exposed, breakable blocks inside the forward cone, nearest first, so the
     *  front of a dig empties before anything behind it. */
    private static List<BlockPos> candidates(ServerPlayer sp, ServerLevel level, Vec3 eye, Vec3 look) {
        double range = RANGE;
        // The cone here has a 30° half-angle, with a cosine of about 0.866, which is narrower than
        // the 55° of a swing.
        double cos = Math.cos(Math.toRadians(BlinkyTuning.SUCK_CONE_DEGREES));
        Vec3 centre = eye.m_82549_(look.m_82490_(range * 0.5));
        // Here r = ceil(3) + 1 = 4, so a 9 × 9 × 9 box of 729 positions is scanned around a point
        // 3 blocks ahead.
        int r = (int) Math.ceil(range * 0.5) + 1;
        int cx = (int) Math.floor(centre.f_82479_), cy = (int) Math.floor(centre.f_82480_), cz = (int) Math.floor(centre.f_82481_);
        List<BlockPos> out = new ArrayList<>();
        BlockPos.MutableBlockPos m = new BlockPos.MutableBlockPos();
        for (int x = cx - r; x <= cx + r; x++)
        for (int y = cy - r; y <= cy + r; y++)
        for (int z = cz - r; z <= cz + r; z++) {
            m.m_122178_(x, y, z);
            double dx = x + 0.5 - eye.f_82479_, dy = y + 0.5 - eye.f_82480_, dz = z + 0.5 - eye.f_82481_;
            double d = Math.sqrt(dx * dx + dy * dy + dz * dz);
            // Positions within 0.6 blocks of the eye are skipped, which keeps out the block the
            // player's head is in.
            if (d > range || d < 0.6) continue;
            // blocks close to the player are taken regardless of the cone
            if (d > 1.6) {
                double dot = (dx * look.f_82479_ + dy * look.f_82480_ + dz * look.f_82481_) / d;
                if (dot < cos) continue;
            }
            BlockState st = level.m_8055_(m);
            if (st.m_60795_() || st.m_60734_() instanceof net.minecraft.world.level.block.LiquidBlock) continue;
            float hard = st.m_60800_(level, m);
            if (hard < 0) continue;                       // bedrock and the like
            // Hardness above 60 is treated as too hard to vacuum.
            if (hard > BlinkyTuning.SUCK_MAX_HARDNESS) continue;                     // too hard for the vacuum
            if (st.m_155947_()) continue;                 // blocks with block entities are left alone
            if (!level.m_7966_(sp, m)) continue;          // spawn protection and claim plugins
            if (!sp.m_36326_()) continue;                 // player may not build
            if (!exposed(level, m)) continue;
            // The mutable position is copied into an immutable one, because m is reused on the
            // next iteration.
            out.add(m.m_7949_());
        }
        // Nearest first, so the 3-per-pull limit takes the front of the dig before anything behind
        // it.
        out.sort(Comparator.comparingDouble(p -> Vec3.m_82512_(p).m_82557_(eye)));
        return out;
    }

    private static boolean exposed(ServerLevel level, BlockPos pos) {
        for (Direction d : Direction.values()) {
            BlockState n = level.m_8055_(pos.m_121945_(d));
            // A single open face is enough: air, a block whose face is not solid, or liquid.
            if (n.m_60795_() || !n.m_60815_() || n.m_60734_() instanceof net.minecraft.world.level.block.LiquidBlock) return true;
        }
        return false;
    }

    private static boolean visible(ServerPlayer sp, ServerLevel level, Vec3 eye, BlockPos pos) {
        BlockHitResult hit = level.m_45547_(new ClipContext(eye, Vec3.m_82512_(pos),
                ClipContext.Block.OUTLINE, ClipContext.Fluid.NONE, sp));
        // The ray has to stop on this exact block, so a block hidden behind another one fails even
        // when both are candidates.
        return hit.m_6662_() == HitResult.Type.BLOCK && hit.m_82425_().equals(pos);
    }

    /** Discard item entities at most two ticks old around each vacuumed block, so
     *  nothing is left lying on the ground. */
    private static void swallowDrops(ServerLevel level, List<BlockPos> removed) {
        for (BlockPos p : removed) {
            for (ItemEntity ie : level.m_6443_(ItemEntity.class, new AABB(p).m_82400_(1.0),
                    ie -> ie.m_32059_() <= 2)) {
                ie.m_146870_();
            }
        }
    }

    // =============================== bite and exsanguination =====================

    private static void mark(State s, LivingEntity e, ServerLevel level, Combat c, ServerPlayer sp) {
        // The chat prompt appears only when a new target is bitten, while re-biting the same
        // target still refreshes the 160-tick timer.
        boolean fresh = !e.m_20148_().equals(s.mark);
        s.mark = e.m_20148_();
        // The mark lasts 160 ticks (8 seconds) after the latest bite.
        s.markUntil = level.m_46467_() + BlinkyTuning.MARK_TICKS;
        if (fresh && c.getHatsuLevel() >= BlinkyTuning.DRAIN_MIN_LEVEL)
            msg(sp, "§4Blinky bit " + e.m_5446_().getString() + " §7- Z: Exsanguinate");
    }

    private static LivingEntity markedTarget(State s, ServerLevel level) {
        // An expired or missing mark gives null, and serverTick then clears it.
        if (s.mark == null || level.m_46467_() > s.markUntil) return null;
        return level.m_8791_(s.mark) instanceof LivingEntity le && le.m_6084_() ? le : null;
    }

    /** Undead, golems and a few other mobs have no blood to drain. */
    private static boolean bloodless(LivingEntity e) {
        return e.m_6336_() == MobType.f_21641_ || e instanceof AbstractGolem || e instanceof Slime
                || e instanceof Blaze || e instanceof Ghast || e instanceof Vex;
    }

    /** Blood particles used by the feed and the bite marker. */
    private static final ParticleOptions BLOOD =
            new net.minecraft.core.particles.BlockParticleOption(ParticleTypes.f_123794_,
                    Blocks.f_50330_.m_49966_());

    public static void drain(ServerPlayer sp) {
        Combat c = gate(sp, BlinkyTuning.DRAIN_MIN_LEVEL, "Exsanguinate");
        if (c == null || !(sp.m_9236_() instanceof ServerLevel level)) return;
        State s = state(sp);

        // Second press ends the feed. It is exempt from the energy check by being
        // checked FIRST - the feed is already paid for.
        if (s.drainTarget != null) { endDrain(sp, s, true); return; }

        if (!holdingHead(sp)) { msg(sp, "§cHold Blinky to Exsanguinate"); return; }
        long now = level.m_46467_();
        // While the cooldown runs, ChainManager is called with the remaining ticks so it can
        // report them.
        if (now < s.drainReady) { ChainManager.onCooldown(sp, "Exsanguinate", (int) (s.drainReady - now)); return; }

        LivingEntity t = markedTarget(s, level);
        if (t == null) { msg(sp, "§cBite an enemy with Blinky first"); return; }
        // The feed starts at RANGE (6) or closer but is only broken past DRAIN_RANGE (7.5), which
        // leaves 1.5 blocks of slack while it lasts.
        if (sp.m_20270_(t) > RANGE) { msg(sp, "§cToo far from the one Blinky bit"); return; }
        if (bloodless(t)) { msg(sp, "§7" + t.m_5446_().getString() + " has no blood to take"); return; }
        if (!pay(sp, c, DRAIN_COST)) return;

        s.drainTarget = t.m_20148_();
        s.drainLeft = DRAIN_TICKS;
        // The 200-tick cooldown starts when the feed starts, not when it ends.
        s.drainReady = now + DRAIN_CD;
        ChainManager.startCooldown(sp, "Exsanguinate", DRAIN_CD);

        fx(sp, 3, DRAIN_TICKS);
        sound(level, t, SoundEvents.f_11912_, 1.0f, 0.5f);
        sound(level, t, SoundEvents.f_215762_, 1.0f, 1.0f);
        msg(sp, "§4Exsanguinate");
        if (t instanceof ServerPlayer tp)
            tp.m_213846_(Component.m_237113_("§4" + sp.m_7755_().getString() + "'s vacuum cleaner has latched onto you and is drinking your blood"));
    }

    private static void endDrain(ServerPlayer sp, State s, boolean message) {
        // Ending is idempotent: a second call finds no target and does nothing, not even the
        // effect packet.
        if (s.drainTarget == null) return;
        UUID id = s.drainTarget;
        s.drainTarget = null;
        s.drainLeft = 0;
        // The stun placed by drainTick is only lifted if the target can still be found in the
        // player's current level.
        if (sp.m_9236_() instanceof ServerLevel level && level.m_8791_(id) instanceof LivingEntity t)
            HatsuEffects.removeStun(t);
        fx(sp, 4, 0);
        if (message) msg(sp, "§7Blinky lets go");
    }

    /** A swing breaks off an ongoing feed. */
    private static void endDrainIfSwinging(ServerPlayer sp, State s) {
        if (s.drainTarget != null) endDrain(sp, s, true);
    }

    private static void drainTick(ServerPlayer sp, State s, ServerLevel level, Combat c) {
        LivingEntity t = level.m_8791_(s.drainTarget) instanceof LivingEntity le && le.m_6084_() ? le : null;
        // the feed ends when the target is gone, the head leaves the hand, Zetsu is
        // forced or the target gets out of range
        if (t == null || !holdingHead(sp) || ExtrasHooks.hatsuForced(sp)
                || sp.m_20270_(t) > DRAIN_RANGE) {
            // A message is shown only when the target still exists, for example when out of range.
            // Silence means it died or despawned.
            endDrain(sp, s, t != null);
            return;
        }

        // An 8-tick stun is renewed every tick, so the target stays stunned for the whole feed and
        // briefly after it.
        HatsuEffects.stun(t, 8);
        s.drainLeft--;

        // Blood flows FROM the victim INTO the suckers, every other tick, as a
        // straight line of particles.
        if (sp.f_19797_ % 2 == 0) {
            Vec3 from = t.m_20182_().m_82520_(0, t.m_20206_() * 0.6, 0);
            Vec3 to = sp.m_146892_().m_82549_(sp.m_20154_().m_82490_(1.2)).m_82520_(0, -0.4, 0);
            for (int i = 0; i <= 6; i++) {
                Vec3 at = from.m_165921_(to, i / 6.0);
                level.m_8767_(BLOOD, at.f_82479_, at.f_82480_, at.f_82481_,
                        1, 0.06, 0.06, 0.06, 0.0);
            }
        }
        // drainLeft counts down from 60, so hits land at 54, 48, … 0, which makes 10 hits over the
        // feed.
        if (s.drainLeft % DRAIN_EVERY == 0) {
            // damage scales with the target's max health and the Hatsu level; the
            // target also gets two effects. The user is not healed.
            float dmg = t.m_21233_() * BlinkyTuning.DRAIN_HEALTH_SHARE + BlinkyTuning.DRAIN_FLAT_DAMAGE + c.getHatsuLevel() * BlinkyTuning.DRAIN_DAMAGE_PER_LEVEL;
            hurt(sp, t, dmg, level.m_269111_().m_269104_(sp, sp));
            // Both effects last 100 ticks at amplifier 1 and are reapplied with every hit.
            t.m_7292_(new MobEffectInstance(MobEffects.f_19613_, BlinkyTuning.ANAEMIA_TICKS, 1, false, true));
            t.m_7292_(new MobEffectInstance(MobEffects.f_19597_, BlinkyTuning.ANAEMIA_TICKS, 1, false, true));
            // a burst of blood at the target
            Vec3 at = t.m_20182_().m_82520_(0, t.m_20206_() * 0.6, 0);
            level.m_8767_(BLOOD, at.f_82479_, at.f_82480_, at.f_82481_, 10, 0.25, 0.3, 0.25, 0.1);
            sound(level, t, SoundEvents.f_11912_, 0.6f, 0.5f);
        }
        // The damage step runs before the end check, so the last hit at zero still lands.
        if (s.drainLeft <= 0 || !t.m_6084_()) endDrain(sp, s, false);
    }

    /** Per-player upkeep: cooldowns, the feed and the bite marker. Players who
     *  logged out are dropped; those who may no longer use Blinky are cleared. */
    public static void serverTick(net.minecraft.server.MinecraftServer server) {
        if (server == null || STATES.isEmpty()) return;
        final long gameTick = server.m_129921_();
        // The loop goes over a copy, because clear() and the removal of logged-out players change
        // STATES during it.
        for (Map.Entry<UUID, State> en : new ArrayList<>(STATES.entrySet())) {
            State s = en.getValue();
            ServerPlayer sp = server.m_6846_().m_11259_(en.getKey());
            if (sp == null) { STATES.remove(en.getKey()); continue; }   // logged out - drop, never hold
            Combat c = Combat.get(sp);
            // Death, a kit change or Forced Zetsu removes the state and the heads completely, not
            // just the feed.
            if (!sp.m_6084_() || !canUse(c) || ExtrasHooks.hatsuForced(sp)) { clear(sp); continue; }
            ServerLevel level = sp.m_9236_() instanceof ServerLevel l ? l : null;
            if (level == null) continue;

            // cd only counts down here, once per server tick for each player.
            if (s.cd > 0) s.cd--;

            // If the head is gone without Blinky being put away, reset the state
            // and end any feed. Checked every ten ticks.
            if (s.out && gameTick % 10 == 0 && !hasHead(sp)) {
                s.out = false;
                endDrain(sp, s, false);
            }

            if (s.drainTarget != null) drainTick(sp, s, level, c);

            if (s.mark != null) {
                LivingEntity t = markedTarget(s, level);
                // continue skips nothing further for this player, because the marker is the last
                // step.
                if (t == null) { s.mark = null; continue; }
                // blood marker above the bitten target
                if (gameTick % 10 == 0)
                    level.m_8767_(BLOOD, t.m_20185_(), t.m_20186_() + t.m_20206_() + 0.35,
                            t.m_20189_(), 3, 0.15, 0.05, 0.15, 0.0);
            }
        }
    }

    /** Forget everything about a player and put the head away. */
    public static void clear(ServerPlayer sp) {
        State s = STATES.remove(sp.m_20148_());
        if (s != null) {
            // A feed cut short by clear still lifts the stun on its target.
            if (s.drainTarget != null && sp.m_9236_() instanceof ServerLevel level
                    && level.m_8791_(s.drainTarget) instanceof LivingEntity t)
                HatsuEffects.removeStun(t);
            if (s.out) sp.m_5810_();
        }
        // Heads are removed even when no state exists, so clear always leaves the player with no
        // head.
        removeHeads(sp);
    }

    /** Login-time guarantee: no head survives a session. */
    public static void onLogin(ServerPlayer sp) { removeHeads(sp); }

    public static void reset() { STATES.clear(); }

    /** Send a Blinky effect to the player and everyone tracking them. */
    private static void fx(ServerPlayer sp, int kind, int ticks) {
        AddonNetwork.sendToTrackingAndSelf(
                new PacketBlinkyFx(sp.m_19879_(), kind, armIsLeft(sp), ticks), sp);
    }

    /** Which arm actually has the head - the per-arm animation has to move the
     *  right one even when the head is in the off hand. */
    private static boolean armIsLeft(ServerPlayer sp) {
        InteractionHand hand = heldIn(sp);
        boolean mainIsLeft = sp.m_5737_() == net.minecraft.world.entity.HumanoidArm.LEFT;
        // With the head in the off hand the arm is the opposite of the main arm. With no head at
        // all it falls back to the main arm.
        return hand == InteractionHand.OFF_HAND ? !mainIsLeft : mainIsLeft;
    }

    // ===================== chain interception ====================================
    //
    // While the player's own head is in a hand, the basic attack inputs belong to
    // Blinky and the normal attack does not run.

    /** Handles a basic attack input as a Blinky swing. Returns true when the input
     *  was consumed. */
    public static boolean interceptBasic(String id, ServerPlayer sp) {
        // Inputs other than these four always go to the normal handling.
        if (!"nen_attack".equals(id) && !"nen_strong".equals(id)
                && !"nen_strong_release".equals(id)
                && !"nen_barrage".equals(id)) return false;
        Combat c = Combat.get(sp);
        // The normal attack runs unless the player's own head is in a hand. Another player's head
        // does not take over the inputs.
        if (!canUse(c) || !holdingHead(sp)) return false;

        State s = state(sp);
        switch (id) {
            case "nen_attack" -> swingLight(sp);
            case "nen_barrage" -> swingBarrage(sp);
            case "nen_strong" -> {
                // Not a new press until the button goes QUIET for a few frames - a
                // held button repeats this input, and stamping that as fresh input
                // would reset the charge to zero.
                if (sp.f_19797_ - s.strongLast > STRONG_GAP || s.strongStart < 0)
                    s.strongStart = sp.f_19797_;
                s.strongLast = sp.f_19797_;
            }
            case "nen_strong_release" -> {
                int start = s.strongStart;
                s.strongStart = -1;
                // A release with no recorded press is still consumed, but no swing happens.
                if (start < 0) return true;
                // full charge after HEAVY_MAX_TICKS
                float progress = Math.min(1f, (sp.f_19797_ - start) / (float) HEAVY_MAX_TICKS);
                swingHeavy(sp, progress);
            }
            default -> { }
        }
        return true; // the input is consumed
    }
}
