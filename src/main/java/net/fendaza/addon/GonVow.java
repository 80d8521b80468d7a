package net.fendaza.addon;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.fendaza.abilities.AbilityRegistry;
import net.fendaza.abilities.Combat;
import net.fendaza.addon.network.AddonNetwork;
import net.fendaza.addon.network.PacketVowFx;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

/**
 * Gon's vow on Jajanken: a toggled form that multiplies energy, damage, speed and size,
 * burns lifespan every real second and costs Hatsu Levels (Nen debt) when it ends.
 */
public final class GonVow {

    public static final String ID = "jajanken_vow";
    public static final String PHRASE = "I'll use everything.";
    public static final int MIN_LEVEL = 60;
    /** Energy pool multiplier while the vow is active. */
    public static final float STAT_MULT = 10.0F;
    /** Speed multiplier over the Ren speed bonus. */
    public static final float SPEED_VS_REN = 1.5F;
    /** Multiplier on Ren's melee damage bonus inside the vow. */
    public static final float MELEE_REN_MULT = 2.0F;

    /** Share of the KO damage bonus added to melee inside the vow. */
    public static final float MELEE_KO_SHARE = 1.0F;

    /** Extra durability added on top of Ren's durability bonus. */
    public static final float DURABILITY_EXTRA = 1.0F;

    /** Body size multiplier while the vow is active. */
    public static final float HEIGHT_MULT = 1.5F;

    public static final float REN_SIZE = 10.0F;

    /** Length of one crater cycle in ticks. */
    public static final int CYCLE_TICKS = 52;
    /** Pause between cycles in ticks. */
    public static final int CYCLE_PAUSE_TICKS = 20;
    public static final int CYCLE_PERIOD_TICKS = CYCLE_TICKS + CYCLE_PAUSE_TICKS;

    /** How many blocks below the user's feet a crater may dig. */
    public static final int CRATER_MAX_DEPTH = 6;

    /** Damage multiplier compounding per finished cycle. */
    public static final double CYCLE_DAMAGE_MULT = 1.5;

    /** Upper bound for the compounded damage multiplier. */
    public static final float MAX_DAMAGE = 1.0e30F;

    public static final float LIFESPAN_DRAIN_MULT = 3.0F;
    /** Lifespan (years) drained per real second while the vow is active. */
    public static final float YEARS_PER_SECOND = 0.5F;

    /** Hatsu Levels lost per point of Nen debt when the vow ends. */
    public static final int LEVELS_PER_DEBT = 10;
    /** At this much debt the user's Nen is lost. */
    public static final int NEN_LOSS_DEBT = 10;
    /** Every end costs at least this much debt. */
    public static final int MIN_DEBT_ON_END = 1;

    public static final float RADIUS_MULT = 20.0F;

    public static final boolean CRATER = true;
    /** Limits per server tick so a crater is dug over several ticks. */
    public static final int CRATER_BREAKS_PER_TICK = 3000;
    public static final int CRATER_READS_PER_TICK  = 40000;
    public static final double ORB_START_RADIUS = 0.12;

    public static final double ORB_ROCK_RADIUS = 0.38;
    public static final double ORB_MAX_RADIUS = 10.0;

    private static final class State { int debt; }

    private static final Set<UUID> ACTIVE = ConcurrentHashMap.newKeySet();
    private static final Map<UUID, State> STATE = new ConcurrentHashMap<>();

    /** Entity ids with an active vow, as mirrored on the client. */
    private static final Set<Integer> CLIENT = ConcurrentHashMap.newKeySet();

    private static final UUID SPEED_ID = UUID.fromString("5a1c0d7e-3f0b-4c63-9a0e-7a6b1e2d9c41");

    public static final float HATSU_DAMAGE_MULT = 5.1200004F;
    /** Cached block visiting order for the last crater radius. */
    private static int[] order;
    private static double orderRadius = -1;

    private GonVow() {}

    /** Cycles finished after {@code elapsed} ticks: the first after CYCLE_TICKS, then one per CYCLE_PERIOD_TICKS. */
    public static int cyclesDone(long elapsed) {
        // Example: elapsed 51 gives 0, 52 gives 1, 123 gives 1, 124 gives 2 (52 + 72).
        return elapsed < CYCLE_TICKS ? 0 : (int) ((elapsed - CYCLE_TICKS) / CYCLE_PERIOD_TICKS) + 1;
    }

    /** Orb size curve over one cycle, one sample per tick. */
    public static final float[] ENVELOPE = {0.004F, 0.004F, 0.024F, 0.205F, 0.363F, 0.492F, 0.638F, 0.774F, 0.936F,
            1.0F, 0.914F, 0.834F, 0.76F, 0.698F, 0.654F, 0.623F, 0.597F, 0.579F, 0.572F, 0.571F, 0.568F, 0.561F, 0.552F,
            0.544F, 0.538F, 0.533F, 0.527F, 0.517F, 0.496F, 0.461F, 0.418F, 0.376F, 0.345F, 0.327F, 0.309F, 0.28F,
            0.242F, 0.205F, 0.177F, 0.155F, 0.136F, 0.124F, 0.117F, 0.111F, 0.099F, 0.079F, 0.057F, 0.04F, 0.028F,
            0.018F, 0.009F, 0.0F};

    /** ENVELOPE linearly interpolated at a (clamped) tick position within the cycle. */
    public static double envelope(double phase) {
        // The cap just under 52 keeps i at most 51, the last index; i + 1 is clamped again so
        // index 51 interpolates with itself.
        double p = Math.max(0.0, Math.min(51.999999, phase));
        int i = (int) p;
        double f = p - i;
        float a = ENVELOPE[i];
        float b = ENVELOPE[Math.min(ENVELOPE.length - 1, i + 1)];
        return a + (b - a) * f;
    }

    /** Block offsets within the radius sorted by distance, packed as 7 bits per axis (offset + 64). */
    private static synchronized int[] orderFor(double r) {
        // Only one order is cached: alternating radii rebuild it each call. The method is
        // synchronized because the cache fields are shared statics.
        if (order != null && orderRadius == r) return order;
        int R = (int) Math.ceil(r);
        // The cube (2R+1)^3 bounds the sphere; for r = 10, R = 10 and 9261 slots, of which only
        // the first n are filled and sorted.
        long[] keys = new long[(2 * R + 1) * (2 * R + 1) * (2 * R + 1)];
        int n = 0;
        for (int x = -R; x <= R; x++)
            for (int y = -R; y <= R; y++)
                for (int z = -R; z <= R; z++) {
                    long d2 = (long) x * x + (long) y * y + (long) z * z;
                    if (d2 > r * r) continue;
                    // The squared distance sits in the high 32 bits, so sorting the longs orders
                    // offsets nearest first; the packed x, y, z stay in the low bits and are read
                    // back by the mask below. Each axis takes 7 bits as offset + 64, so radii
                    // above 63 would overflow into the neighbouring field.
                    keys[n++] = (d2 << 32) | ((x + 64) << 14 | (y + 64) << 7 | (z + 64));
                }
        Arrays.sort(keys, 0, n);
        int[] out = new int[n];
        for (int i = 0; i < n; i++) out[i] = (int) (keys[i] & 0xFFFFFFFFL);
        order = out;
        orderRadius = r;
        return out;
    }

    private static final class Crater {
        ServerLevel level;
        BlockPos centre;
        int[]   order;
        int     next;
        int minY;   // never dig under this
    }
    private static final List<Crater> CRATERS = new ArrayList<>();

    /** Queues a crater; its blocks are cleared over the following server ticks. */
    public static void startCrater(ServerLevel level, Vec3 centre,
                                   double radius, int userFeetY) {
        Crater c = new Crater();
        c.minY = userFeetY - CRATER_MAX_DEPTH;
        c.level = level;
        c.centre = BlockPos.m_274446_(centre);
        c.order = orderFor(radius);
        // CRATERS is a plain list, so every access locks on it.
        synchronized (CRATERS) { CRATERS.add(c); }
    }

    public static void tickCraters() {
        synchronized (CRATERS) {
            if (CRATERS.isEmpty()) return;
            Iterator<Crater> it = CRATERS.iterator();
            BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
            BlockState air = Blocks.f_50016_.m_49966_();
            while (it.hasNext()) {
                Crater c = it.next();
                int writes = 0, reads = 0;
                // Both caps bound one tick's work: reads counts every visited offset including
                // skipped ones, writes only cleared blocks. A crater left unfinished resumes at
                // c.next on the next tick.
                while (c.next < c.order.length && writes < CRATER_BREAKS_PER_TICK
                        && reads < CRATER_READS_PER_TICK) {
                    int code = c.order[c.next++];
                    reads++;
                    pos.m_122178_(c.centre.m_123341_() + ((code >> 14) & 127) - 64,
                            c.centre.m_123342_() + ((code >> 7) & 127) - 64,
                            c.centre.m_123343_() + (code & 127) - 64);
                    // minY is the user's feet minus CRATER_MAX_DEPTH, so craters never dig deeper
                    // than six blocks below where the user stood.
                    if (pos.m_123342_() < c.minY) continue;   // under the floor: never dig
                    if (!c.level.m_46739_(pos) || !c.level.m_46805_(pos)) continue;
                    BlockState s = c.level.m_8055_(pos);
                    // Any block holding a fluid is kept, including waterlogged ones.
                    if (s.m_60795_() || !s.m_60819_().m_76178_()) continue;     // air and fluids stay
                    if (s.m_60800_(c.level, pos) < 0.0F) continue;        // unbreakable
                    if (s.m_60734_().m_7325_() > 30.0F) continue; // blast-resistant blocks
                    c.level.m_7731_(pos, air, 50);
                    writes++;
                }
                // Only finished craters are removed; the rest stay in list order and continue next
                // tick.
                if (c.next >= c.order.length) it.remove();
            }
        }
    }

    public static void clearCraters() { synchronized (CRATERS) { CRATERS.clear(); } }

    public static boolean isActive(Entity e) {
        if (e instanceof Player p && p.m_9236_() != null) {
            // Client worlds check the entity-id mirror fed by PacketVowFx; server worlds check
            // ACTIVE by UUID.
            return p.m_9236_().f_46443_ ? CLIENT.contains(p.m_19879_()) : ACTIVE.contains(p.m_20148_());
        }
        return false;
    }

    /** Client-side check by entity id. */
    public static boolean clientHas(int id) { return CLIENT.contains(id); }

    /** Client mirror of the vow state, set from the network. */
    public static void setClient(int id, boolean on) {
        if (on) CLIENT.add(id); else CLIENT.remove(id);
    }
    public static void clearClient() { CLIENT.clear(); }

    /** Energy pool multiplier, only under the vow. */
    public static float energyMult(Player p) { return isActive(p) ? STAT_MULT : 1.0F; }

    /** Hatsu damage multiplier, only under the vow. */
    public static float damageMult(Player p) { return isActive(p) ? HATSU_DAMAGE_MULT : 1.0F; }

    /** NPC melee damage multiplier for a given Ten level. */
    public static float npcMeleeMult(int tenLevel) {
        float ten = Tuning.tenBonus(tenLevel);
        // Mirrors meleeFactor's target for NPCs, treating both the Ren and KO bonus as twice the
        // Ten bonus.
        return 1.0F + MELEE_REN_MULT * ten * 2.0F
                + MELEE_KO_SHARE * ten * 2.0F;
    }

    /** NPC durability divisor for a given Ten level. */
    public static float npcDurabilityDivisor(int tenLevel) {
        return 1.0F + Tuning.tenBonus(tenLevel) * 2.0F + DURABILITY_EXTRA;
    }

    /** NPC speed bonus total for a given Ten level. */
    public static double npcSpeedTotal(int tenLevel) {
        return Tuning.tenSpeedBonus(tenLevel) * 2.0F * SPEED_VS_REN;
    }

    /** Scales the regular aura melee bonus up to the vow's target bonus. */
    public static float meleeFactor(Player p, NenAddonData d, Combat c) {
        if (!isActive(p) || d == null || c == null) return 1.0F;
        float total = 1.0F + MELEE_REN_MULT * d.renDamageBonus()
                + MELEE_KO_SHARE * d.koDamageBonus();
        // Divides by the bonus already applied so that, multiplied together, the result is the
        // vow's target bonus rather than a stacked one.
        return total / (1.0F + d.auraDamageBonus(c, true));
    }

    public static float durabilityFactor(Player p, NenAddonData d, Combat c) {
        if (!isActive(p) || d == null || c == null) return 1.0F;
        float total = 1.0F + d.renDurabilityBonus() + DURABILITY_EXTRA;
        return total / (1.0F + d.auraDurabilityBonus(c));
    }

    /** Damage multiplier compounding by CYCLE_DAMAGE_MULT per cycle, capped at MAX_DAMAGE. */
    public static float cycleMult(int cycles) {
        return (float) Math.min(MAX_DAMAGE, Math.pow(CYCLE_DAMAGE_MULT, Math.max(0, cycles)));
    }

    /** Whether the player has chosen the vow. */
    public static boolean isSworn(Player p) {
        if (p == null) return false;
        return p.m_9236_().f_46443_ ? ClientVows.chosen.contains(Vows.EVERYTHING_VOW) : Vows.has(p, Vows.EVERYTHING_VOW);
    }

    /** Starts the vow, or ends it when already active. Server only. */
    public static void toggle(ServerPlayer p) {
        Combat c = Combat.get(p);
        if (c == null || !p.m_6084_()) return;
        // A second toggle while active ends the vow, paying debt.
        if (ACTIVE.contains(p.m_20148_())) { end(p, true, "You let the vow go."); return; }
        if (!isSworn(p)) {
            p.m_5661_(Component.m_237113_(
                "§cYou have not sworn the vow: swear \"" + PHRASE + "\" on Jajanken in the Vows menu first"), true);
            return;
        }
        if (!Jajanken.canUse(c)) {
            p.m_5661_(Component.m_237113_("§cYour Hatsu is not Jajanken"), true); return;
        }
        if (c.getHatsuLevel() < MIN_LEVEL) {
            p.m_5661_(Component.m_237113_("§cThe vow unlocks at Level " + MIN_LEVEL), true); return;
        }
        if (ExtrasHooks.hatsuForced(p)) {
            p.m_5661_(Component.m_237113_("§5Forced Zetsu: your aura will not answer"), true); return;
        }
        if (Jajanken.isCharging(p)) return;
        // At least one second of drain must remain, or the first tick would exhaust the lifespan.
        if (NenAddonData.get(p).lifespan < YEARS_PER_SECOND) {
            p.m_5661_(Component.m_237113_("§cNot enough lifespan left to power the vow"), true); return;
        }
        // The pool is read before activation so the restore adds (STAT_MULT - 1) times the pre-vow
        // amount: 100 energy becomes 1000.
        float pool = c.getCurrentEnergy();
        ACTIVE.add(p.m_20148_());
        STATE.put(p.m_20148_(), new State());
        Jajanken.say(p, PHRASE);
        // multiply the current pool by STAT_MULT
        c.restoreEnergy(pool * (STAT_MULT - 1.0F));
        applySpeed(p, true);
        refresh(p);
        p.m_9236_().m_5594_(null, p.m_20183_(), SoundEvents.f_11736_,
            SoundSource.PLAYERS, 1.6F, 0.5F);
        p.m_9236_().m_5594_(null, p.m_20183_(), SoundEvents.f_12563_,
            SoundSource.PLAYERS, 0.6F, 1.6F);
    }

    /** Current Nen debt of an active vow, 0 otherwise. */
    public static int debt(Player p) {
        State s = (p == null) ? null : STATE.get(p.m_20148_());
        return (s == null) ? 0 : s.debt;
    }

    /** Ticks of real time left before the lifespan runs out at the vow's drain rate. */
    public static long ticksLeft(ServerPlayer p) {
        if (!STATE.containsKey(p.m_20148_())) return 0L;
        return (long) (NenAddonData.get(p).lifespan / YEARS_PER_SECOND * 20);
    }

    public static boolean addDebt(ServerPlayer p) {
        State s = STATE.get(p.m_20148_());
        if (s == null) return false;
        s.debt++;
        // At NEN_LOSS_DEBT the vow ends through loseNen, so the Level payment in end is never
        // reached.
        if (s.debt >= NEN_LOSS_DEBT) { loseNen(p); return true; }
        p.m_5661_(Component.m_237113_("§4Nen debt " + s.debt + "/" + NEN_LOSS_DEBT
            + " §7(the form will cost " + (LEVELS_PER_DEBT * s.debt) + " Levels; at " + NEN_LOSS_DEBT + " your Nen is lost)"), true);
        return false;
    }

    /** Debt reached the cap: the vow ends without paying Levels and the Nen is wiped. */
    private static void loseNen(ServerPlayer p) {
        if (ACTIVE.remove(p.m_20148_())) {
            STATE.remove(p.m_20148_());
            Jajanken.end(p);
            applySpeed(p, false);
            refresh(p);
        }
        NenLoss.wipe(p);
    }

    private static void end(ServerPlayer p, boolean alive, String why) {
        // ACTIVE.remove makes end idempotent: a second call returns without charging debt again.
        if (!ACTIVE.remove(p.m_20148_())) return;
        State st = STATE.remove(p.m_20148_());
        Jajanken.end(p);
        applySpeed(p, false);
        Combat c = Combat.get(p);
        int lost = 0, from = 0, after = 0;
        if (c != null) {
            // a living end keeps only a tenth of the pool
            if (alive) {
                float e = c.getCurrentEnergy();
                // Keeps a tenth: 1000 energy drops to 100.
                c.consumeEnergy(e - e / 10.0F);
            }
            // Even zero debt costs MIN_DEBT_ON_END; the Level never falls below 1. Example: Level
            // 60 with debt 3 goes to 30, losing 30.
            int debt = Math.max(MIN_DEBT_ON_END, st == null ? 0 : st.debt);
            from = c.getHatsuLevel();
            after = Math.max(1, from - LEVELS_PER_DEBT * debt);
            lost = from - after;
            c.setHatsuLevel(after);
            // a lower Level lowers the energy cap; trim the pool to it
            float over = c.getCurrentEnergy() - c.getMaxEnergy();
            if (over > 0) c.consumeEnergy(over);
        }
        refresh(p);
        if (!alive) return;   // no messages on death
        p.m_5661_(Component.m_237113_("§7" + why + " §4Nen debt paid: -" + lost
            + " Levels §7(Level " + from + " to " + after + ")"), true);
        p.m_213846_(Component.m_237113_("§4The vow is over. Nen debt paid: you lost "
            + lost + " Levels (Level " + from + " to " + after + ")."));
    }

    /** Ends an active vow silently or, if alive and requested, with the usual energy cut and messages. */
    public static void clear(ServerPlayer p, boolean restoreEnergy) {
        // A dead player always takes the silent path without the energy cut.
        if (ACTIVE.contains(p.m_20148_())) end(p, restoreEnergy && p.m_6084_(), "");
    }

    private static void refresh(ServerPlayer p) {
        // Recomputing size makes the EntityEvent.Size handler apply or drop HEIGHT_MULT.
        p.m_6210_();  // recompute size
        AddonNetwork.sendToTrackingAndSelf(new PacketVowFx(p.m_19879_(), ACTIVE.contains(p.m_20148_())), p);
        NenAddonData d = NenAddonData.peek(p);
        if (d != null) AbilityRegistry.setActiveAuraScale(p, d.renScale());
    }

    /** Tells a viewer that the owner's vow is active. */
    public static void sendTo(ServerPlayer owner, ServerPlayer viewer) {
        if (ACTIVE.contains(owner.m_20148_())) {
            AddonNetwork.sendToPlayer(new PacketVowFx(owner.m_19879_(), true), viewer);
        }
    }

    // ── speed: a multiplicative modifier, replaced only when the amount changes ─────
    private static void applySpeed(ServerPlayer p, boolean on) {
        AttributeInstance inst = p.m_21051_(Attributes.f_22279_);
        if (inst == null) return;
        AttributeModifier cur = inst.m_22111_(SPEED_ID);
        if (!on) { if (cur != null) inst.m_22120_(SPEED_ID); return; }
        double amount = 0;
        NenAddonData d = NenAddonData.peek(p);
        Combat c = Combat.get(p);
        if (d != null && c != null) {
            double target = d.renSpeedBonus() * SPEED_VS_REN * 1.0F;
            double form   = d.auraSpeedBonus(c) * 1.0F;
            // Target over present bonus, minus one, as a MULTIPLY_TOTAL amount: Ren bonus 0.4
            // gives target 0.6; with aura bonus 0.4 the amount is 1.6/1.4 - 1, about 0.143. Never
            // negative.
            amount = Math.max(0, (1.0 + target) / (1.0 + form) - 1.0);
        }
        // The modifier is rebuilt only on change, since tick calls this every tick.
        if (cur != null && Math.abs(cur.m_22218_() - amount) < 1.0e-6) return;   // unchanged
        if (cur != null) inst.m_22120_(SPEED_ID);
        if (amount > 1.0e-6)
            inst.m_22118_(new AttributeModifier(SPEED_ID, "Gon vow speed", amount, AttributeModifier.Operation.MULTIPLY_TOTAL));
    }

    // ── per tick: validity, lifespan drain, speed ─────
    public static void tick(ServerPlayer p) {
        if (!ACTIVE.contains(p.m_20148_())) return;
        Combat c = Combat.get(p);
        boolean stillValid = c != null && p.m_6084_() && Jajanken.canUse(c)
                && !ExtrasHooks.hatsuForced(p) && !ChainManager.isJailed(p) && GonVow.isSworn(p);
        // Dying while the vow is active ends it without the energy cut or messages, but debt is
        // still charged.
        if (!stillValid) { end(p, p.m_6084_(), "The vow broke."); return; }
        // lifespan drains once per second
        if (p.f_19797_ % 20 == 0) {
            NenAddonData d = NenAddonData.get(p);
            d.lifespan = Math.max(0.0F, d.lifespan - YEARS_PER_SECOND);
            d.markSync();
            d.save();
            if (d.lifespan <= 0.001F) {
                d.lifespan = 0.0F;
                p.m_5661_(Component.m_237113_("§4Your lifespan is exhausted..."), true);
                // Any damage left is overwhelming, so the fatal hit lands regardless of armour;
                // the vow ends on the next tick as the player is dead.
                p.m_6469_(p.m_9236_().m_269111_().m_287172_(), Float.MAX_VALUE);   // old age finishes it
                return;
            }
            long left = ticksLeft(p) / 20;
            // The warnings fire only on the exact second, because drain steps one second at a
            // time.
            if (left == 30 || left == 10)
                p.m_5661_(Component.m_237113_("§4Your lifespan runs out in " + left + " seconds"), true);
        }
        applySpeed(p, true);
    }

    /** Cancels horizontal motion and leaves vertical motion untouched. */
    public static void freeze(ServerPlayer p) {
        Vec3 v = p.m_20184_();
        if (v.f_82479_ != 0 || v.f_82481_ != 0) {
            p.m_20334_(0, v.f_82480_, 0);
            // Marks velocity as changed so the server pushes the zeroed motion to the client.
            p.f_19864_ = true;   // resend the motion to the client
        }
    }

}
