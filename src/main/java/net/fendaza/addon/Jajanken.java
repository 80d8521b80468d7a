/*
 * Runs the three Jajanken moves (Rock, Scissors, Paper) as charged attacks on the server, one
 * charge per player at a time. A key press goes through begin, which checks kit, level, vow,
 * forced Zetsu, cooldown and energy, then records a Charge in CHARGING and spawns a shrinking aura
 * flare. The per-player tick advances that charge and, on release, runs punch, slash or fire.
 * Paper leaves a Shot in SHOTS that later ticks move forward. Cooldowns live in READY_AT, indexed
 * by move. Each attack pays its energy only at release and restores the aura saved at the start.
 */
package net.fendaza.addon;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.fendaza.abilities.AbilityRegistry;
import net.fendaza.abilities.Combat;
import net.fendaza.addon.network.AddonNetwork;
import net.fendaza.addon.network.PacketRockFx;
import net.fendaza.entity.ModEntities;
import net.fendaza.entity.custom.AuraEntity;
import net.fendaza.utils.AllianceUtils;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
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
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

public final class Jajanken {

    private Jajanken() {}

    /**
     * Kit number that the Combat data must report for any of these moves to be usable.
     */
    public static final int KIT = 14;

    public static final String ROCK_ID = "jajanken_rock";
    public static final String SCISSORS_ID = "jajanken_scissors";
    public static final String PAPER_ID = "jajanken_paper";

    /**
     * Move codes, also used as indexes into the three-slot cooldown arrays in READY_AT, so they
     * must stay 0, 1 and 2.
     */
    public static final int ROCK = 0;
    public static final int SCISSORS = 1;
    public static final int PAPER = 2;

    public static final int ROCK_MIN_LEVEL = 5;
    public static final float ROCK_COST = 300f;
    /**
     * The flare shrinks over the first 24 ticks after the press. The charge then needs 80 more
     * ticks to reach full power.
     */
    public static final int ROCK_FLARE_TICKS = 24;
    public static final int ROCK_CHARGE_TICKS = 80;
    public static final int AURA_CONTRACT_TICKS = 80;

    /**
     * A release with less than 20 ticks of charge scatters the aura and does not attack, so it
     * pays no energy and starts no cooldown.
     */
    public static final int ROCK_MIN_CHARGE_TICKS = 20;
    public static final int ROCK_COOLDOWN_TICKS = 100;

    /**
     * Extra ticks allowed past full charge before a non-vow charge fires by itself, 180 ticks
     * after the flare ends.
     */
    public static final int ROCK_HOLD_LIMIT_TICKS = 100;


    public static final float ROCK_BASE_DAMAGE = 22f;
    public static final float ROCK_DAMAGE_PER_LEVEL = 1f;

    /**
     * Charge scales damage linearly from 40% at zero charge to 100% at full charge. All three
     * moves use this.
     */
    public static final float ROCK_MIN_CHARGE_FACTOR = 0.4F;

    public static final boolean ROCK_KO_ENFORCED = false;

    /**
     * Rock hits at most one target along the look ray. That target's centre must be within 3.6
     * blocks plus half its width along the ray, and within 0.7 blocks plus half its width off the
     * ray.
     */
    public static final double ROCK_REACH = 3.6;
    public static final double ROCK_HIT_WIDTH = 0.7;
    public static final float ROCK_KNOCKBACK = 2.0F;

    /**
     * Others near the impact take 40% of the Rock damage, inside a cube of half-size 2.2, scaled
     * by the vow radius multiplier.
     */
    public static final float ROCK_SHOCK_FRACTION = 0.4F;
    public static final double ROCK_SHOCK_RADIUS = 2.2;

    /**
     * Rock breaks blocks in a sphere of radius 2.2 around a point just past the impact, stopping
     * after 45 blocks.
     */
    public static final double ROCK_BREAK_RADIUS = 2.2;
    public static final int ROCK_MAX_BLOCKS = 45;
    public static final float ROCK_BLOCK_POWER = 30.0F;
    public static final boolean ROCK_BLOCK_DROPS = true;

    public static final int SCISSORS_MIN_LEVEL = 10;
    public static final float SCISSORS_COST = 350f;
    public static final int SCISSORS_COOLDOWN_TICKS = 120;
    /**
     * Scissors dashes the player up to 3 blocks, in quarter-block steps. It then strikes a strip
     * 4.6 blocks longer than the distance actually dashed and 2.4 blocks to each side.
     */
    public static final double SCISSORS_DASH = 3.0;

    public static final double SCISSORS_REACH = 4.6;
    public static final double SCISSORS_WIDTH = 2.4;

    public static final float SCISSORS_BASE_DAMAGE = 20f;
    public static final double SCISSORS_EXIT_SPEED = 1.2;
    public static final float SCISSORS_KNOCKBACK = 1.2F;
    public static final float SCISSORS_DURABILITY_IGNORE = 0.1F;

    /**
     * Half-width of the block-cutting strip and its cap of 90 cut blocks, counted over both
     * layers.
     */
    public static final double SCISSORS_BLOCK_HALF_WIDTH = 1.5;
    public static final int SCISSORS_MAX_BLOCKS = 90;

    public static final int PAPER_MIN_LEVEL = 15;
    public static final float PAPER_COST = 300f;
    public static final int PAPER_COOLDOWN_TICKS = 120;

    /**
     * The Paper shot moves 4 blocks per tick and explodes after 40 blocks, so it flies for at most
     * 10 ticks.
     */
    public static final double PAPER_SPEED = 4.0;

    public static final double PAPER_RANGE = 40.0;
    public static final float PAPER_BASE_DAMAGE = 14f;

    /**
     * The shot's hit radius grows with charge, from 0.5 to 1.0. For example, a half charge gives
     * 0.75.
     */
    public static final double PAPER_RADIUS_MIN = 0.5;
    public static final double PAPER_RADIUS_MAX = 1.0;
    public static final double PAPER_BLAST_RADIUS = 2.5;
    public static final double PAPER_BREAK_RADIUS = 1.6;
    public static final int PAPER_MAX_BLOCKS = 20;
    public static final float PAPER_KNOCKBACK = 1.2F;
    public static final float PAPER_DAMAGE_MULT = 2.0F;

    /**
     * "Jan... ken..." is called once the elapsed charge reaches 70% of the charge time, at 56
     * ticks.
     */
    public static final double CALL_FRACTION = 0.7;

    /**
     * State of one player's charge, from key press to release or cancel. It is owned by CHARGING
     * and removed before the attack runs.
     */
    private static final class Charge {
        /**
         * One of ROCK, SCISSORS or PAPER.
         */
        int move;
        /**
         * Set once the "Jan... ken..." line has been said, so it is said only once per charge.
         */
        boolean calledJan;
        /**
         * Tick of the press. Flare shrinking and the effect age sent by sendTo count from here.
         */
        long pressed;
        long start;
        /**
         * Set by setZHeld on key release, or by tick when the hold limit runs out. The next tick
         * then fires or cancels.
         */
        boolean release;
        /**
         * Aura state taken before the flare cleared it. Every path that fires or cancels writes it
         * back.
         */
        NenAddonData.AuraSnapshot saved;
        /**
         * Spawned aura entity that shrinks during the flare. It is null once discarded.
         */
        AuraEntity flare;
        /**
         * Whether the vow was active at the press. Under the vow the charge never auto-releases
         * and uses the vow's cycle timing.
         */
        boolean vow;
        int cycles;
    }

    /**
     * Active charges by player UUID. A player present here cannot start another move.
     */
    private static final Map<UUID, Charge> CHARGING = new ConcurrentHashMap<>();
    /**
     * Per player, the tick at which each move is usable again, indexed by move code.
     */
    private static final Map<UUID, long[]> READY_AT = new ConcurrentHashMap<>();

    /**
     * Returns 0 when the player has no entry, which is never in the future, so a player with no
     * entry has no cooldown.
     */
    private static long readyAt(UUID id, int move) {
        long[] r = READY_AT.get(id);
        return r == null ? 0 : r[move];
    }

    /**
     * Creates the three-slot array on first use. Only the slot for this move changes.
     */
    private static void setReady(UUID id, int move, long at) {
        READY_AT.computeIfAbsent(id, k -> new long[3])[move] = at;
    }

    /**
     * A Paper shot in flight: the level it lives in, its current position, its unit direction, the
     * distance covered, the hit radius and the damage fixed at firing.
     */
    private static final class Shot {
        ServerLevel level;
        Vec3 pos, dir;
        double travelled;
        double radius;
        float dmg;
    }

    /**
     * At most one shot per player. Firing again replaces any shot still in flight.
     */
    private static final Map<UUID, Shot> SHOTS = new ConcurrentHashMap<>();

    /**
     * The victim of the Scissors hit now being applied. It is set only inside slash's try block,
     * so pierce returns nonzero for that entity alone during that call.
     */
    private static LivingEntity pierceVictim;
    private static float pierceBefore = -1f;

    // Share of the damage reduction that a Scissors hit ignores for its current victim.
    public static float pierce(LivingEntity victim) {
        // Returns 0 for null or for any entity other than the current Scissors victim.
        return victim != null && victim == pierceVictim ? SCISSORS_DURABILITY_IGNORE : 0F;
    }

    public static void pierceBefore(LivingEntity victim, float amount) {
        // Records the amount before reduction only for the pierced victim. pierceAfter then
        // measures how much was taken off.
        if (pierce(victim) > 0F) pierceBefore = amount;
    }

    /**
     * Gives back 10% of whatever reduction removed from a Scissors hit. For example, 20 reduced to
     * 10 becomes 10 + 0.1 × 10 = 11.
     */
    public static float pierceAfter(LivingEntity victim, float amount) {
        float p = pierce(victim);
        // Returns the amount unchanged if the hit is not a pierced one, if nothing was recorded,
        // or if the amount did not drop.
        if (p <= 0F || pierceBefore < 0F || amount >= pierceBefore) return amount;
        float out = amount + p * (pierceBefore - amount);
        // Resets the recorded amount so it applies to one reduction only.
        pierceBefore = -1f;
        return out;
    }


    private static String moveName(int move) {
        return move == SCISSORS ? "Scissors" : move == PAPER ? "Paper" : "Rock";
    }

    private static int minLevel(int move) {
        return move == SCISSORS ? SCISSORS_MIN_LEVEL : move == PAPER ? PAPER_MIN_LEVEL : ROCK_MIN_LEVEL;
    }

    private static float cost(int move) {
        return move == SCISSORS ? SCISSORS_COST : move == PAPER ? PAPER_COST : ROCK_COST;
    }

    /**
     * Broadcasts "<name> text" to all players as a chat line. It returns without sending when
     * m_20194_ gives null.
     */
    static void say(ServerPlayer sp, String text) {
        if (sp.m_20194_() == null) return;
        sp.m_20194_().m_6846_().m_240416_(
                Component.m_237113_("<").m_7220_(sp.m_5446_()).m_7220_(Component.m_237113_("> " + text)), false);
    }

    public static boolean canUse(Combat c) {
        return c != null && c.getCurrentKit() == KIT;
    }

    /**
     * Appends the move ids the player may use to the base list. Below Rock's level 5 it returns
     * the list unchanged. While the vow is active only Rock is added, plus the vow id when the
     * player is sworn and at the vow's level.
     */
    public static String[] extend(String[] base, Combat c) {
        if (!canUse(c) || c.getHatsuLevel() < ROCK_MIN_LEVEL) return base;

        boolean vow = GonVow.isActive(c.getPlayer());
        List<String> out = new ArrayList<>(Arrays.asList(base));
        out.add(ROCK_ID);
        if (!vow && c.getHatsuLevel() >= SCISSORS_MIN_LEVEL) out.add(SCISSORS_ID);
        if (!vow && c.getHatsuLevel() >= PAPER_MIN_LEVEL) out.add(PAPER_ID);
        if (c.getHatsuLevel() >= GonVow.MIN_LEVEL && GonVow.isSworn(c.getPlayer())) out.add(GonVow.ID);
        return out.toArray(new String[0]);
    }

    public static boolean isCharging(Player p) {
        return p != null && CHARGING.containsKey(p.m_20148_());
    }

    public static float incomingMult(Player p) {
        return 1f;
    }


    public static void rock(ServerPlayer sp) {
        begin(sp, ROCK);
    }

    public static void scissors(ServerPlayer sp) {
        begin(sp, SCISSORS);
    }

    public static void paper(ServerPlayer sp) {
        begin(sp, PAPER);
    }

    /**
     * Order of checks: alive, kit, level for the move, no charge in progress, vow restriction,
     * forced Zetsu, server level, cooldown, energy. Only after all of them pass is the charge
     * created.
     */
    private static void begin(ServerPlayer sp, int move) {
        Combat c = Combat.get(sp);
        if (c == null || !sp.m_6084_()) return;
        if (!canUse(c)) {
            sp.m_5661_(Component.m_237113_("\u00a7cYour Hatsu is not Jajanken"), true);
            return;
        }
        int min = minLevel(move);
        if (c.getHatsuLevel() < min) {
            sp.m_5661_(Component.m_237113_("\u00a7c" + moveName(move) + " unlocks at Level " + min), true);
            return;
        }
        // A second press while charging is ignored silently, so moves cannot overlap.
        if (CHARGING.containsKey(sp.m_20148_())) return;
        boolean vow = GonVow.isActive(sp);
        if (vow && move != ROCK) {
            sp.m_5661_(Component.m_237113_("\u00a7cIn this form only Rock answers"), true);
            return;
        }
        if (ExtrasHooks.hatsuForced(sp)) {
            sp.m_5661_(Component.m_237113_("\u00a75Forced Zetsu: your aura will not answer"), true);
            return;
        }
        if (!(sp.m_9236_() instanceof ServerLevel level)) return;

        long now = level.m_46467_();
        // Remaining cooldown in ticks, never negative. For example, ready at 1100 with now at 1040
        // passes 60, and ChainManager decides whether that blocks.
        if (ChainManager.onCooldown(sp, "Jajanken: " + moveName(move),
                (int) Math.max(0, readyAt(sp.m_20148_(), move) - now))) return;
        // Energy is only checked here. The cost is taken when the attack fires, and fire, slash
        // and punch check again then.
        if (c.getCurrentEnergy() < cost(move)) {
            sp.m_5661_(Component.m_237113_("\u00a7cNot enough energy"), true);
            return;
        }

        NenAddonData d = NenAddonData.get(sp);
        Charge ch = new Charge();
        ch.move = move;
        ch.pressed = now;
        // the charge itself only counts once the flare has contracted
        ch.start = now + ROCK_FLARE_TICKS;
        ch.vow = vow;
        // The aura is saved before it is cleared for the flare, so cancel and each attack can put
        // it back.
        ch.saved = d.snapshotAura(c);
        d.clearForRockFlare(sp);
        // The vow doubles the starting flare size from 5 to 10.
        ch.flare = spawnFlare(sp, level, vow ? 10F : 5F);
        // The charge is registered before the vow debt check, so it stays active even when the
        // debt check returns early.
        CHARGING.put(sp.m_20148_(), ch);


        Prayer.chargeBegan(sp, move == SCISSORS ? SCISSORS_ID : move == PAPER ? PAPER_ID : ROCK_ID, ch.saved);

        // When addDebt returns true the start packet, line, sound and particle are skipped, but
        // the charge remains in CHARGING.
        if (vow && GonVow.addDebt(sp)) return;

        // Effect type 1 starts the charging effect for the player and all who track them.
        AddonNetwork.sendToTrackingAndSelf(new PacketRockFx(sp.m_19879_(), 1, move,
                0, 0, 0, 0, 0), sp);

        say(sp, "First comes rock...");
        level.m_5594_(null, sp.m_20183_(), SoundEvents.f_11736_, SoundSource.PLAYERS, 1f, 0.6f);
        level.m_8767_(ParticleTypes.f_123747_, sp.m_20185_(), sp.m_20186_() + 1.0, sp.m_20189_(),
                1, 0, 0, 0, 0);
    }

    private static AuraEntity spawnFlare(ServerPlayer sp, ServerLevel level, float size) {
        AuraEntity aura = new AuraEntity(ModEntities.AURA_ENTITY.get(), level);
        aura.m_6034_(sp.m_20185_(), sp.m_20186_(), sp.m_20189_());
        aura.setOwner(sp);
        aura.setAuraColorIndex(AbilityRegistry.getOrCreatePlayerAuraColor(sp) - 1);
        aura.setAuraType(0);
        aura.setAuraScale(size);
        level.m_7967_(aura);
        return aura;
    }

    /**
     * Scales the flare by the square of the remaining fraction. At 12 of 24 ticks a normal flare
     * is 5 × 0.5² = 1.25. The flare is discarded once the fraction reaches 1 or the entity is
     * gone.
     */
    private static void shrinkFlare(Charge ch, long now) {
        if (ch.flare == null) return;
        double t = (now - ch.pressed) / (double) ROCK_FLARE_TICKS;
        if (t >= 1.0 || !ch.flare.m_6084_()) {
            ch.flare.m_146870_();
            ch.flare = null;
            return;
        }
        double left = 1.0 - t;
        // The 0.02 floor keeps the scale above zero just before removal.
        ch.flare.setAuraScale(Math.max(0.02F, (float) ((ch.vow ? 10.0F : 5.0F) * left * left)));
    }

    private static void dropFlare(Charge ch) {
        if (ch.flare != null) {
            ch.flare.m_146870_();
            ch.flare = null;
        }
    }


    /**
     * A press does nothing here. Only the release marks the charge for firing on the next tick.
     */
    public static void setZHeld(ServerPlayer sp, boolean held) {
        if (held) {

            return;
        }
        Charge ch = CHARGING.get(sp.m_20148_());
        if (ch != null) ch.release = true;
    }

    /**
     * Called each tick for a player. It moves any Paper shot first, then advances the charge, if
     * one exists.
     */
    public static void tick(ServerPlayer sp) {
        tickShots(sp);
        Charge ch = CHARGING.get(sp.m_20148_());
        if (ch == null) return;
        Combat c = Combat.get(sp);
        // Losing the kit, dying, being forced into Zetsu or leaving a server level ends the charge
        // without firing.
        if (c == null || !canUse(c) || !sp.m_6084_() || ExtrasHooks.hatsuForced(sp)
                || !(sp.m_9236_() instanceof ServerLevel level)) {
            end(sp);
            return;
        }

        long now = level.m_46467_();
        // Negative during the 24-tick flare, then the number of charge ticks so far.
        long elapsed = now - ch.start;
        if (ch.vow) GonVow.freeze(sp);

        // Without the vow a held charge fires by itself once elapsed passes 180.
        if (!ch.vow && !ch.release && elapsed > ROCK_CHARGE_TICKS + ROCK_HOLD_LIMIT_TICKS) {
            ch.release = true;
        }

        if (ch.release) {
            // The charge is removed before the attack, so the attack code and any cancel see no
            // charge in progress.
            CHARGING.remove(sp.m_20148_());
            // A release during the flare also lands here, because elapsed is negative then.
            if (elapsed < ROCK_MIN_CHARGE_TICKS) {
                cancel(sp, ch, "\u00a77" + moveName(ch.move)
                        + ": the aura scattered (hold Z a little longer)");
                return;
            }
            // Charge fraction, capped at 1. For example, 40 ticks of 80 gives 0.5, which later
            // becomes a damage factor of 0.4 + 0.6 × 0.5 = 0.7.
            double charge = Math.min(1.0, elapsed / (double) (ch.vow ? GonVow.CYCLE_TICKS : ROCK_CHARGE_TICKS));
            ch.cycles = ch.vow ? GonVow.cyclesDone(elapsed) : 0;
            if (ch.move == SCISSORS) slash(sp, c, level, charge, ch);
            else if (ch.move == PAPER) fire(sp, c, level, charge, ch);
            else punch(sp, c, level, charge, ch);
            return;
        }

        sp.m_6858_(false);

        // While the flare is still contracting, only the flare is updated and no progress is
        // shown.
        if (elapsed < 0) {
            shrinkFlare(ch, now);
            return;
        }
        // On the first tick of real charging the flare is removed and a sound marks the start.
        if (ch.flare != null) {
            dropFlare(ch);
            level.m_5594_(null, sp.m_20183_(), SoundEvents.f_144243_, SoundSource.PLAYERS, 0.8f, 0.8f);
        }

        if (!ch.calledJan && elapsed >= ROCK_CHARGE_TICKS * CALL_FRACTION) {
            ch.calledJan = true;
            say(sp, "Jan... ken...");
        }
        if (ch.vow) {
            // The vow status line is refreshed every 5 ticks. It shows cycles done, their damage
            // multiplier, the debt and the seconds left.
            if (elapsed % 5 == 0) {
                int cyc = GonVow.cyclesDone(elapsed);
                sp.m_5661_(Component.m_237113_(String.format(Locale.ROOT,
                        "\u00a74Rock: cycle %d, x%.3g damage \u00a77(debt %d/%d, %ds left) \u00a74release Z",
                        cyc, GonVow.cycleMult(cyc), GonVow.debt(sp), GonVow.NEN_LOSS_DEBT,
                        GonVow.ticksLeft(sp) / 20)), true);
            }
            // Vow charges skip the normal progress bar and the full-charge sound.
            return;
        }
        if (elapsed % 5 == 0) {
            // Progress is elapsed over 80 ticks, in whole percent. For example, 40 ticks shows
            // 50%. From 80 ticks on it shows fully charged.
            String bar = elapsed >= ROCK_CHARGE_TICKS
                    ? "\u00a76" + moveName(ch.move) + ": fully charged, release Z"
                    : String.format(Locale.ROOT, "\u00a76%s: %d%%",
                    moveName(ch.move), (int) (100.0 * elapsed / ROCK_CHARGE_TICKS));
            sp.m_5661_(Component.m_237113_(bar), true);
        }
        // Sounds once, on the exact tick that charging completes.
        if (elapsed == ROCK_CHARGE_TICKS) {
            level.m_5594_(null, sp.m_20183_(), SoundEvents.f_276532_, SoundSource.PLAYERS, 1.2f, 0.7f);
        }
    }

    /**
     * Undoes a charge that did not fire: it removes the flare, stops the client effect with type 0
     * and puts back the saved aura. No energy or cooldown is spent.
     */
    private static void cancel(ServerPlayer sp, Charge ch, String message) {
        dropFlare(ch);
        AddonNetwork.sendToTrackingAndSelf(new PacketRockFx(sp.m_19879_(), 0,
                0, 0, 0, 0, 0, 0), sp);
        NenAddonData.get(sp).restoreAura(sp, ch.saved);
        sp.m_5661_(Component.m_237113_(message), true);
    }

    /**
     * Forced stop used when the charge becomes invalid. It removes the charge and flare, drops any
     * enforced KO state and stops the client effect. It does nothing if no charge exists.
     */
    public static void end(Player p) {
        Charge ch = CHARGING.remove(p.m_20148_());
        if (ch == null) return;
        dropFlare(ch);
        NenAddonData d = NenAddonData.peek(p);
        if (d != null) d.dropEnforcedKo();
        if (p instanceof ServerPlayer sp) {
            AddonNetwork.sendToTrackingAndSelf(new PacketRockFx(sp.m_19879_(), 0,
                    0, 0, 0, 0, 0, 0), sp);
        }
    }

    /**
     * Clears everything held for the player, including the shot in flight and all cooldowns.
     */
    public static void clear(Player p) {
        end(p);
        SHOTS.remove(p.m_20148_());
        READY_AT.remove(p.m_20148_());
    }

    /**
     * Sends one viewer the charging effect with its current age, so a viewer who begins tracking
     * mid-charge sees it at the right stage.
     */
    public static void sendTo(ServerPlayer owner, ServerPlayer viewer) {
        Charge ch = CHARGING.get(owner.m_20148_());
        if (ch == null) return;
        double age = owner.m_9236_().m_46467_() - ch.pressed;
        AddonNetwork.sendToPlayer(new PacketRockFx(owner.m_19879_(), 1,
                ch.move, age, 0, 0, 0, 0), viewer);
    }

    /**
     * Rock damage at full charge before vows. For example, level 10 gives 22 + 10 = 32.
     */
    public static float fullChargeDamage(Combat c) {
        return ROCK_BASE_DAMAGE + c.getHatsuLevel() * ROCK_DAMAGE_PER_LEVEL;
    }


    /**
     * Pays the cost, starts the 100-tick cooldown, scales damage by charge and vow power, applies
     * the vow cycle multiplier, then strikes and restores the aura.
     */
    private static void punch(ServerPlayer sp, Combat c, ServerLevel level, double charge, Charge ch) {
        if (c.getCurrentEnergy() < ROCK_COST) {
            cancel(sp, ch, "\u00a7cNot enough energy");
            return;
        }
        c.consumeEnergy(ROCK_COST);
        long now = level.m_46467_();
        setReady(sp.m_20148_(), ROCK, now + ROCK_COOLDOWN_TICKS);
        ChainManager.startCooldown(sp, "Jajanken: Rock", ROCK_COOLDOWN_TICKS);

        say(sp, "Gū!");
        sp.m_21011_(InteractionHand.MAIN_HAND, true);

        // For example, at level 10 and charge 0.5, 32 × 0.7 = 22.4 before the vow factors.
        float dmg = ROCK_BASE_DAMAGE + c.getHatsuLevel() * ROCK_DAMAGE_PER_LEVEL;
        dmg *= (float) (ROCK_MIN_CHARGE_FACTOR
                + (1.0 - ROCK_MIN_CHARGE_FACTOR) * charge);
        NenAddonData.peek(sp);
        dmg *= Vows.power(sp, ROCK_ID);
        double radiusMult = ch.vow ? GonVow.RADIUS_MULT : 1.0;
        // The 1E30 cap keeps repeated cycle multipliers from growing the float to infinity.
        if (ch.vow) dmg = Math.min(1E30F, dmg * GonVow.cycleMult(ch.cycles));

        Prayer.attackOut(sp, ROCK_ID);

        strike(sp, level, dmg, ch.vow, radiusMult, true);
        NenAddonData.get(sp).restoreAura(sp, ch.saved);
        Vows.afterCharge(sp, ROCK_ID);
    }


    /**
     * Casts the punch from the eye and picks the nearest valid target. It damages that target
     * fully and others near the impact in part, breaks or craters blocks, plays effects, and
     * returns the impact point.
     */
    public static Vec3 strike(ServerPlayer sp, ServerLevel level, float dmg, boolean vow,
            double radiusMult, boolean rockFx) {
        Vec3 eye = sp.m_146892_();
        Vec3 look = sp.m_20154_().m_82541_();
        Vec3 end = eye.m_82549_(look.m_82490_(ROCK_REACH));
        HitResult wall = level.m_45547_(
                new ClipContext(eye, end, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, sp));
        // When the ray reaches no block, the wall distance of 4.6 lies beyond Rock's reach, so
        // only reach limits the target.
        double wallDist = wall.m_6662_() == HitResult.Type.MISS
                ? 4.6 : wall.m_82450_().m_82554_(eye);

        LivingEntity target = null;
        double best = Double.MAX_VALUE;
        for (LivingEntity e : level.m_45976_(LivingEntity.class,
                new AABB(eye, end).m_82400_(1.5))) {
            if (e == sp || !e.m_6084_() || e instanceof ArmorStand) continue;
            if (AllianceUtils.isAlly(e, sp)) continue;
            // Tests use the entity's mid-height point projected on the look ray. proj is the
            // distance along the ray and perp is the distance off it.
            Vec3 v = e.m_20182_().m_82520_(0, e.m_20206_() * 0.5, 0).m_82546_(eye);
            double proj = v.m_82526_(look);
            // A target may stand at most 0.5 blocks past a blocking wall, so entities behind solid
            // blocks are not hit.
            if (proj < 0 || proj > ROCK_REACH + e.m_20205_() * 0.5 || proj > wallDist + 0.5) continue;
            double perp = v.m_82546_(look.m_82490_(proj)).m_82553_();
            if (perp > ROCK_HIT_WIDTH + e.m_20205_() * 0.5) continue;
            if (proj < best) {
                best = proj;
                target = e;
            }
        }

        // The impact is the target's centre if there is one, else the block hit, else the end of
        // the reach.
        Vec3 impact = target != null
                ? target.m_20182_().m_82520_(0, target.m_20206_() * 0.5, 0)
                : (wall.m_6662_() != HitResult.Type.MISS ? wall.m_82450_() : end);

        if (target != null) {
            target.f_19802_ = 0;
            Vows.hatsuHurt(target, level.m_269111_().m_269075_(sp), dmg);
            // Pushes along the look at strength 2 with an added lift of 0.45.
            Vec3 push = look.m_82490_(ROCK_KNOCKBACK).m_82520_(0, 0.45, 0);
            target.m_5997_(push.f_82479_, push.f_82480_, push.f_82481_);
            target.f_19864_ = true;
        }

        // The shock area is a cube around the impact, not a sphere. The main target is excluded so
        // it is not hit twice.
        for (LivingEntity e : level.m_45976_(LivingEntity.class,
                new AABB(impact, impact).m_82400_(ROCK_SHOCK_RADIUS * radiusMult))) {
            if (e == sp || e == target || !e.m_6084_()
                    || e instanceof ArmorStand || AllianceUtils.isAlly(e, sp)) continue;
            e.f_19802_ = 0;
            Vows.hatsuHurt(e, level.m_269111_().m_269075_(sp), dmg * ROCK_SHOCK_FRACTION);
            // Horizontal push away from the impact at 0.8. It stays zero for an entity exactly
            // above or below the impact.
            Vec3 away = e.m_20182_().m_82546_(impact).m_82542_(1, 0, 1);
            if (away.m_82556_() > 0.0001) away = away.m_82541_().m_82490_(0.8);
            e.m_5997_(away.f_82479_, 0.3, away.f_82481_);
            e.f_19864_ = true;
        }

        // Under the vow the block damage is a crater at the vow's scaled radius. Otherwise up to
        // 45 blocks break.
        if (vow) {
            GonVow.startCrater(level, impact.m_82549_(look.m_82490_(0.4)),
                    ROCK_BREAK_RADIUS * radiusMult, sp.m_20183_().m_123342_());
        } else {
            breakBlocks(level, sp, impact, look);
        }

        if (rockFx) {
            AddonNetwork.sendToTrackingAndSelf(new PacketRockFx(sp.m_19879_(),
                    2, ROCK, impact.f_82479_, impact.f_82480_, impact.f_82481_,
                    vow ? radiusMult : 0, 0), sp);
        }

        if (vow) {
            level.m_6263_(null, impact.f_82479_, impact.f_82480_, impact.f_82481_,
                    SoundEvents.f_11913_, SoundSource.PLAYERS, 8f, 0.5f);
            level.m_6263_(null, impact.f_82479_, impact.f_82480_, impact.f_82481_,
                    SoundEvents.f_12555_, SoundSource.PLAYERS, 6f, 0.6f);
            level.m_8767_(ParticleTypes.f_123812_, impact.f_82479_, impact.f_82480_, impact.f_82481_,
                    12, ROCK_BREAK_RADIUS * radiusMult * 0.4, 1.5,
                    ROCK_BREAK_RADIUS * radiusMult * 0.4, 0);
        }

        level.m_6263_(null, impact.f_82479_, impact.f_82480_, impact.f_82481_,
                SoundEvents.f_11913_, SoundSource.PLAYERS, 1.6f, 0.7f);
        level.m_6263_(null, impact.f_82479_, impact.f_82480_, impact.f_82481_,
                SoundEvents.f_12057_, SoundSource.PLAYERS, 1.8f, 0.5f);
        level.m_6263_(null, impact.f_82479_, impact.f_82480_, impact.f_82481_,
                SoundEvents.f_11668_, SoundSource.PLAYERS, 0.8f, 0.6f);
        level.m_8767_(ParticleTypes.f_123813_, impact.f_82479_, impact.f_82480_, impact.f_82481_,
                2, 0.3, 0.3, 0.3, 0);
        level.m_8767_(ParticleTypes.f_123747_, impact.f_82479_, impact.f_82480_, impact.f_82481_,
                1, 0, 0, 0, 0);
        return impact;
    }


    /**
     * Pays the cost, starts the 120-tick cooldown and launches the Paper shot. Damage is fixed
     * now, and the shot explodes on later ticks.
     */
    private static void fire(ServerPlayer sp, Combat c, ServerLevel level, double charge, Charge ch) {
        if (c.getCurrentEnergy() < PAPER_COST) {
            cancel(sp, ch, "\u00a7cNot enough energy");
            return;
        }
        c.consumeEnergy(PAPER_COST);
        long now = level.m_46467_();
        setReady(sp.m_20148_(), PAPER, now + PAPER_COOLDOWN_TICKS);
        ChainManager.startCooldown(sp, "Jajanken: Paper", PAPER_COOLDOWN_TICKS);
        Prayer.attackOut(sp, PAPER_ID);

        say(sp, "Pa!");
        sp.m_21011_(InteractionHand.MAIN_HAND, true);
        Vec3 look = sp.m_20154_().m_82541_();
        // The shot starts 0.8 blocks ahead of the eye and 0.45 below it.
        Vec3 origin = sp.m_146892_().m_82549_(look.m_82490_(0.8)).m_82492_(0, 0.45, 0);

        // For example, level 10 at full charge gives (14 + 10) × 1.0, then vow power, then
        // doubling in s.dmg.
        float dmg = PAPER_BASE_DAMAGE + c.getHatsuLevel() * ROCK_DAMAGE_PER_LEVEL;
        dmg *= (float) (ROCK_MIN_CHARGE_FACTOR + (1.0 - ROCK_MIN_CHARGE_FACTOR) * charge);
        NenAddonData.peek(sp);

        Shot s = new Shot();
        s.level = level;
        s.pos = origin;
        s.dir = look;
        s.dmg = dmg * Vows.power(sp, PAPER_ID) * PAPER_DAMAGE_MULT;
        s.radius = PAPER_RADIUS_MIN + (PAPER_RADIUS_MAX - PAPER_RADIUS_MIN) * charge;
        SHOTS.put(sp.m_20148_(), s);

        // Effect type 4 starts the projectile visual from the origin, with the charge and facing.
        AddonNetwork.sendToTrackingAndSelf(new PacketRockFx(sp.m_19879_(),
                4, PAPER, origin.f_82479_, origin.f_82480_, origin.f_82481_,
                charge, sp.m_146908_(), sp.m_146909_()), sp);
        level.m_6263_(null, origin.f_82479_, origin.f_82480_, origin.f_82481_,
                SoundEvents.f_11874_, SoundSource.PLAYERS, 1.6f, 0.6f);
        level.m_6263_(null, origin.f_82479_, origin.f_82480_, origin.f_82481_,
                SoundEvents.f_11739_, SoundSource.PLAYERS, 1.2f, 1.6f);
        NenAddonData.get(sp).restoreAura(sp, ch.saved);
        Vows.afterCharge(sp, PAPER_ID);
    }

    /**
     * Moves the shot one step and explodes it on the first entity, block or range limit. The shot
     * is dropped with no blast if the owner is dead or in another level.
     */
    private static void tickShots(ServerPlayer sp) {
        Shot s = SHOTS.get(sp.m_20148_());
        if (s == null) return;
        if (!sp.m_6084_() || sp.m_9236_() != s.level) {
            SHOTS.remove(sp.m_20148_());
            return;
        }

        ServerLevel level = s.level;
        // The last step is shortened so the total never passes 40 blocks.
        double step = Math.min(PAPER_SPEED, PAPER_RANGE - s.travelled);
        Vec3 from = s.pos;
        Vec3 to = from.m_82549_(s.dir.m_82490_(step));
        HitResult wall = level.m_45547_(new ClipContext(from, to,
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, sp));
        // Entity tests stop at the first block on this step, so an entity behind a wall cannot be
        // hit through it.
        Vec3 limit = wall.m_6662_() == HitResult.Type.MISS ? to : wall.m_82450_();

        LivingEntity hit = null;
        Vec3 hitAt = null;
        double best = Double.MAX_VALUE;
        for (LivingEntity e : level.m_45976_(LivingEntity.class,
                new AABB(from, limit).m_82400_(s.radius + 1.0))) {
            if (e == sp || !e.m_6084_() || e instanceof ArmorStand) continue;
            if (AllianceUtils.isAlly(e, sp)) continue;
            AABB box = e.m_20191_().m_82400_(s.radius);
            // An entity whose widened box already contains the start point is hit right there.
            // Otherwise the first crossing of the segment is used.
            Vec3 at = box.m_82390_(from) ? from : box.m_82371_(from, limit).orElse(null);
            if (at == null) continue;
            double dist = at.m_82557_(from);
            if (dist < best) {
                best = dist;
                hit = e;
                hitAt = at;
            }
        }

        // An entity hit wins over the wall, since entities were only searched up to the wall.
        if (hit != null) {
            blast(sp, s, hitAt, hit);
            return;
        }
        if (wall.m_6662_() != HitResult.Type.MISS) {
            blast(sp, s, limit, null);
            return;
        }
        // The small tolerance lets the shot explode when floating-point error leaves it just short
        // of 40 blocks.
        if (s.travelled + step >= PAPER_RANGE - 1e-6) {
            blast(sp, s, to, null);
            return;
        }
        s.pos = to;
        s.travelled += step;
    }

    /**
     * Removes the shot and damages all non-allied living entities within the blast cube. The
     * directly hit entity takes full damage and others take a falloff. Blocks are then broken and
     * the end effect is sent.
     */
    private static void blast(ServerPlayer sp, Shot s, Vec3 at, LivingEntity direct) {
        SHOTS.remove(sp.m_20148_());
        ServerLevel level = s.level;

        Combat c = Combat.get(sp);
        NenAddonData d = NenAddonData.peek(sp);
        float cur = c != null && d != null ? d.outgoingFormMult(c, true) : 1f;
        // Divides the stored damage by the owner's current outgoing form multiplier, floored at
        // 0.1. A multiplier of 2 halves it, and the floor limits the gain to 10 times.
        float amount = s.dmg / Math.max(0.1f, cur);

        for (LivingEntity e : level.m_45976_(LivingEntity.class,
                new AABB(at, at).m_82400_(PAPER_BLAST_RADIUS))) {
            if (e == sp || !e.m_6084_() || e instanceof ArmorStand) continue;
            if (AllianceUtils.isAlly(e, sp)) continue;
            double dist = e.m_20182_().m_82520_(0, e.m_20206_() * 0.5, 0).m_82554_(at);
            // Falloff is 1 − 0.5 × dist / 2.5, never below 0.5. For example, dist 1.25 gives 0.75.
            float fall = e == direct ? 1f : (float) Math.max(0.5, 1.0 - 0.5 * dist / PAPER_BLAST_RADIUS);
            e.f_19802_ = 0;
            Vows.hatsuHurt(e, level.m_269111_().m_269075_(sp), amount * fall);
            Vec3 away = e.m_20182_().m_82520_(0, e.m_20206_() * 0.5, 0).m_82546_(at);
            // An entity centred on the blast point is pushed along the shot direction instead.
            away = away.m_82556_() > 1e-4 ? away.m_82541_().m_82490_(PAPER_KNOCKBACK) : s.dir.m_82490_(PAPER_KNOCKBACK);
            e.m_5997_(away.f_82479_, 0.3 + Math.max(0, away.f_82480_) * 0.3, away.f_82481_);
            e.f_19864_ = true;
        }

        breakBlocks(level, sp, at, s.dir, PAPER_BREAK_RADIUS, PAPER_MAX_BLOCKS);
        AddonNetwork.sendToTrackingAndSelf(new PacketRockFx(sp.m_19879_(), 5,
                PAPER, at.f_82479_, at.f_82480_, at.f_82481_, 0, 0), sp);
        level.m_6263_(null, at.f_82479_, at.f_82480_, at.f_82481_, SoundEvents.f_11913_,
                SoundSource.PLAYERS, 1.4f, 0.9f);
        level.m_8767_(ParticleTypes.f_123813_, at.f_82479_, at.f_82480_, at.f_82481_, 1, 0.2, 0.2, 0.2, 0);
        level.m_8767_(ParticleTypes.f_123747_, at.f_82479_, at.f_82480_, at.f_82481_, 1, 0, 0, 0, 0);
    }


    /**
     * Pays the cost, starts the 120-tick cooldown, cuts blocks ahead, dashes, damages everything
     * in the strip with pierce active, then moves the player to the dash end with exit speed.
     */
    private static void slash(ServerPlayer sp, Combat c, ServerLevel level, double charge, Charge ch) {
        if (c.getCurrentEnergy() < SCISSORS_COST) {
            cancel(sp, ch, "\u00a7cNot enough energy");
            return;
        }
        c.consumeEnergy(SCISSORS_COST);
        long now = level.m_46467_();
        setReady(sp.m_20148_(), SCISSORS, now + SCISSORS_COOLDOWN_TICKS);
        ChainManager.startCooldown(sp, "Jajanken: Scissors", SCISSORS_COOLDOWN_TICKS);
        Prayer.attackOut(sp, SCISSORS_ID);

        say(sp, "Chii!");
        sp.m_21011_(InteractionHand.MAIN_HAND, true);

        float yaw = sp.m_146908_();
        double rad = Math.toRadians(yaw);
        // Horizontal unit direction from the yaw only, so pitch does not tilt the dash.
        Vec3 dir = new Vec3(-Math.sin(rad), 0, Math.cos(rad));
        Vec3 start = sp.m_20182_();

        // Blocks are cut before the dash test, so cleared blocks no longer stop the dash.
        cutBlocks(level, sp, start, dir);

        // dash forward in quarter-block steps until the hitbox would collide
        double dist = 0;
        AABB box = sp.m_20191_();
        for (double d = 0.25; d <= SCISSORS_DASH + 1e-6; d += 0.25) {
            if (!level.m_45756_(sp, box.m_82383_(dir.m_82490_(d)))) break;
            dist = d;
        }
        Vec3 end = start.m_82549_(dir.m_82490_(dist));

        float dmg = SCISSORS_BASE_DAMAGE + c.getHatsuLevel() * ROCK_DAMAGE_PER_LEVEL;
        dmg *= (float) (ROCK_MIN_CHARGE_FACTOR + (1.0 - ROCK_MIN_CHARGE_FACTOR) * charge);
        NenAddonData.peek(sp);
        dmg *= Vows.power(sp, SCISSORS_ID);

        // The strike strip covers the dash plus 4.6 more blocks. The box is widened by the width
        // plus one block sideways and 2.5 vertically, then filtered exactly below.
        double length = dist + SCISSORS_REACH;
        AABB zone = new AABB(start, start.m_82549_(dir.m_82490_(length))).m_82377_(
                SCISSORS_WIDTH + 2 * 0.5, 2.5, SCISSORS_WIDTH + 2 * 0.5);
        for (LivingEntity e : level.m_45976_(LivingEntity.class, zone)) {
            if (e == sp || !e.m_6084_() || e instanceof ArmorStand) continue;
            if (AllianceUtils.isAlly(e, sp)) continue;
            Vec3 v = e.m_20182_().m_82546_(start);
            // along is the forward distance from the start and lateral is the side distance, both
            // on the horizontal plane only.
            double along = v.f_82479_ * dir.f_82479_ + v.f_82481_ * dir.f_82481_;
            double lateral = Math.abs(v.f_82479_ * -dir.f_82481_ + v.f_82481_ * dir.f_82479_);
            double half = e.m_20205_() * 0.5;
            if (along < -0.5 || along > length + half || lateral > SCISSORS_WIDTH + half) continue;
            // Skips entities whose box lies wholly below 0.5 under the start height or wholly
            // above 2.2 over it.
            if (e.m_20191_().f_82292_ < start.f_82480_ - 0.5
                    || e.m_20191_().f_82289_ > start.f_82480_ + 2.2) continue;
            e.f_19802_ = 0;
            pierceVictim = e;
            // The finally block clears the pierce state even if damage throws, so later hits are
            // never pierced by mistake.
            try {
                Vows.hatsuHurt(e, level.m_269111_().m_269075_(sp), dmg);
            } finally {
                pierceVictim = null;
                pierceBefore = -1f;
            }
            e.m_5997_(dir.f_82479_ * SCISSORS_KNOCKBACK, 0.3, dir.f_82481_ * SCISSORS_KNOCKBACK);
            e.f_19864_ = true;
        }

        // The player is moved to the dash end only after damage, so the strip is measured from the
        // start point.
        sp.f_8906_.m_9774_(end.f_82479_, end.f_82480_, end.f_82481_, yaw, sp.m_146909_());
        sp.m_20256_(dir.m_82490_(SCISSORS_EXIT_SPEED));
        sp.f_19864_ = true;
        sp.f_19789_ = 0f;

        // Effect type 3 draws the slash from the start, with the dash length and yaw.
        AddonNetwork.sendToTrackingAndSelf(new PacketRockFx(sp.m_19879_(),
                3, SCISSORS, start.f_82479_, start.f_82480_, start.f_82481_,
                dist, yaw), sp);
        level.m_6263_(null, end.f_82479_, end.f_82480_, end.f_82481_,
                SoundEvents.f_12317_, SoundSource.PLAYERS, 1.8f, 0.6f);
        level.m_6263_(null, end.f_82479_, end.f_82480_, end.f_82481_,
                SoundEvents.f_12519_, SoundSource.PLAYERS, 1f, 1.4f);
        // Draws a particle trail every 0.8 blocks along the strip at chest height.
        for (double t = 0; t <= length; t += 0.8) {
            Vec3 pt = start.m_82549_(dir.m_82490_(t));
            level.m_8767_(ParticleTypes.f_123766_, pt.f_82479_, pt.f_82480_ + 1.1, pt.f_82481_,
                    1, 0.3, 0.2, 0.3, 0);
        }
        NenAddonData.get(sp).restoreAura(sp, ch.saved);
        Vows.afterCharge(sp, SCISSORS_ID);
    }

    /**
     * Cuts a strip 7.6 blocks long and 1.5 to each side, always the full dash plus reach. It cuts
     * at the feet layer and the one above, at most 90 blocks, starting with those nearest.
     */
    static void cutBlocks(ServerLevel level, Entity sp, Vec3 start, Vec3 dir) {
        double length = SCISSORS_DASH + SCISSORS_REACH;
        double w = SCISSORS_BLOCK_HALF_WIDTH;
        // The scan box covers the whole strip, widened by the half-width, and the exact strip test
        // follows.
        int minX = (int) Math.floor(Math.min(start.f_82479_, start.f_82479_ + dir.f_82479_ * length) - w);
        int maxX = (int) Math.floor(Math.max(start.f_82479_, start.f_82479_ + dir.f_82479_ * length) + w);
        int minZ = (int) Math.floor(Math.min(start.f_82481_, start.f_82481_ + dir.f_82481_ * length) - w);
        int maxZ = (int) Math.floor(Math.max(start.f_82481_, start.f_82481_ + dir.f_82481_ * length) + w);
        // The 0.1 offset keeps a player standing exactly on a block top from cutting the floor
        // beneath.
        int y0 = (int) Math.floor(start.f_82480_ + 0.1);

        // collect the cells inside the cut strip, nearest first
        List<double[]> cells = new ArrayList<>();
        for (int x = minX; x <= maxX; x++)
            for (int z = minZ; z <= maxZ; z++) {
                double vx = x + 0.5 - start.f_82479_;
                double vz = z + 0.5 - start.f_82481_;
                double along = vx * dir.f_82479_ + vz * dir.f_82481_;
                double lateral = Math.abs(vx * -dir.f_82481_ + vz * dir.f_82479_);
                // Cells whose centres are under 0.3 ahead of the start are skipped, so the column
                // the player stands in is left.
                if (along < 0.3 || along > length || lateral > w) continue;
                cells.add(new double[]{along, x, z});
            }
        cells.sort(Comparator.comparingDouble(a -> a[0]));

        int broken = 0;
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        for (double[] cell : cells) {
            // Both layers of a cell are tried before moving on, and the limit is checked inside so
            // it never exceeds 90.
            for (int dy = 0; dy <= 1 && broken < SCISSORS_MAX_BLOCKS; dy++) {
                pos.m_122178_((int) cell[1], y0 + dy, (int) cell[2]);
                if (!level.m_46739_(pos)) continue;
                BlockState st = level.m_8055_(pos);
                // Rejects blocks by state, including any with a negative m_60800_ value or an
                // m_7325_ value over 30.
                if (st.m_60795_() || !st.m_60819_().m_76178_()
                        || st.m_60800_(level, pos) < 0
                        || st.m_60734_().m_7325_() > 30.0F) continue;
                // Debris particles show for about a quarter of the cut blocks.
                if (level.f_46441_.m_188501_() < 0.25F) {
                    level.m_8767_(new BlockParticleOption(ParticleTypes.f_123794_, st),
                            pos.m_123341_() + 0.5, pos.m_123342_() + 0.5, pos.m_123343_() + 0.5,
                            3, 0.3, 0.3, 0.3, 0.08);
                }
                // Broken blocks drop items, with the attacker given as the breaker.
                level.m_46953_(pos.m_7949_(), true, sp);
                broken++;
            }
            if (broken >= SCISSORS_MAX_BLOCKS) break;
        }
    }

    /**
     * Rock's version, with radius 2.2 and at most 45 blocks.
     */
    static void breakBlocks(ServerLevel level, Entity sp, Vec3 impact, Vec3 look) {
        breakBlocks(level, sp, impact, look, ROCK_BREAK_RADIUS, ROCK_MAX_BLOCKS);
    }

    /**
     * Breaks blocks in a sphere around a point 0.4 blocks past the impact along the look. It stops
     * at maxBlocks and uses the same state checks as cutBlocks.
     */
    static void breakBlocks(ServerLevel level, Entity sp, Vec3 impact, Vec3 look,
            double radius, int maxBlocks) {
        Vec3 centre = impact.m_82549_(look.m_82490_(0.4));
        // For radius 2.2 the shells run 0 to 3, and the sphere test trims the corners.
        int r = (int) Math.ceil(radius);
        BlockPos origin = BlockPos.m_274446_(centre);
        Set<Long> done = new HashSet<>();
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        int broken = 0;
        // walk outward shell by shell so the closest blocks break first
        for (int ring = 0; ring <= r && broken < maxBlocks; ring++) {
            for (int x = -ring; x <= ring && broken < maxBlocks; x++)
                for (int y = -ring; y <= ring && broken < maxBlocks; y++)
                    for (int z = -ring; z <= ring && broken < maxBlocks; z++) {
                        // Keeps only cells on this shell's surface, where the largest coordinate
                        // offset equals ring.
                        if (Math.max(Math.abs(x), Math.max(Math.abs(y), Math.abs(z))) != ring) continue;
                        pos.m_122178_(origin.m_123341_() + x, origin.m_123342_() + y, origin.m_123343_() + z);
                        double dx = pos.m_123341_() + 0.5 - centre.f_82479_;
                        double dy = pos.m_123342_() + 0.5 - centre.f_82480_;
                        double dz = pos.m_123343_() + 0.5 - centre.f_82481_;
                        if (dx * dx + dy * dy + dz * dz > radius * radius) continue;
                        if (!level.m_46739_(pos)) continue;
                        // The set of packed positions makes sure no block is handled twice.
                        if (!done.add(pos.m_121878_())) continue;
                        BlockState st = level.m_8055_(pos);
                        if (st.m_60795_() || !st.m_60819_().m_76178_()
                                || st.m_60800_(level, pos) < 0
                                || st.m_60734_().m_7325_() > 30.0F) continue;
                        // Debris particles show for about one block in five.
                        if (level.f_46441_.m_188501_() < 0.20F) {
                            level.m_8767_(new BlockParticleOption(ParticleTypes.f_123794_, st),
                                    pos.m_123341_() + 0.5, pos.m_123342_() + 0.5, pos.m_123343_() + 0.5,
                                    3, 0.3, 0.3, 0.3, 0.08);
                        }
                        level.m_46953_(pos.m_7949_(), true, sp);
                        broken++;
                    }
        }
    }
}
