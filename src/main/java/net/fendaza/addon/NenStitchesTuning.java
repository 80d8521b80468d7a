package net.fendaza.addon;

/**
 * Balance constants for the Stitches stand.
 */
public final class NenStitchesTuning {

    private NenStitchesTuning() {}

    // ── progression gates (overall Nen level) ────────────────────────────────
    /** Threads / basic stitching unlock. */
    public static final int THREADS_MIN_LEVEL = 1;
    /** Stitching trap unlock. */
    public static final int TRAP_MIN_LEVEL = 10;
    /** Bind unlock. */
    public static final int BIND_MIN_LEVEL = 20;
    /** Sewing (healing) unlock. */
    public static final int SEW_MIN_LEVEL = 30;

    // ── Slash / Strong Slash ─────────────────────────────────────────────────
    /** Slash beam length, blocks. */
    public static final double SLASH_LENGTH = 6.0;
    /** Slash beam width, blocks. */
    public static final double SLASH_WIDTH = 3.0;
    /** Strong Slash beam length, blocks. */
    public static final double STRONG_LENGTH = 12.0;
    /** Strong Slash beam width, blocks. */
    public static final double STRONG_WIDTH = 3.0;
    /**
     * How far the slash hitbox reaches below and above the caster's feet, in blocks.
     */
    public static final double SLASH_BELOW = 0.5;
    public static final double SLASH_ABOVE = 2.5;
    /** Slash damage. */
    public static final float ATTACK_DAMAGE = 6f;
    /** Slash energy cost. */
    public static final float ATTACK_COST = 8f;
    /** Slash cooldown, ticks. */
    public static final int ATTACK_COOLDOWN_TICKS = 10;
    /** Knockback applied to slashed targets. */
    public static final double ATTACK_KNOCKBACK = 0.4;
    /** Strong Slash damage. */
    public static final float STRONG_DAMAGE = 18f;
    /** Strong Slash energy cost. */
    public static final float STRONG_COST = 40f;
    /** Strong Slash charge time, ticks. */
    public static final int STRONG_CHARGE_TICKS = 30;
    /** Strong Slash cooldown, ticks. */
    public static final int STRONG_COOLDOWN_TICKS = 30;
    /** Strong Slash knockback. */
    public static final double STRONG_KNOCKBACK = 1.0;

    // ── Threads Barrage ──────────────────────────────────────────────────────
    /** Barrage damage per hit. */
    public static final float BARRAGE_DAMAGE = 2.5f;
    /** Barrage energy cost. */
    public static final float BARRAGE_COST = 3f;
    /** Ticks between barrage pulses. */
    public static final int BARRAGE_INTERVAL_TICKS = 3;
    /** Maximum barrage duration, ticks. */
    public static final int BARRAGE_MAX_TICKS = 60;
    /** Barrage cooldown, ticks. */
    public static final int BARRAGE_COOLDOWN_TICKS = 40;
    /** Barrage knockback. */
    public static final double BARRAGE_KNOCKBACK = 0.15;

    // ── stitching traps ──────────────────────────────────────────────────────
    /** Maximum range to place a trap from the user, blocks. */
    public static final double TRAP_PLACE_RANGE = 24.0;
    /** Minimum trap length, blocks. */
    public static final double TRAP_MIN_LENGTH = 1.0;
    /** Maximum trap length, blocks. */
    public static final double TRAP_MAX_LENGTH = 16.0;
    /** Maximum simultaneous active traps per player. */
    public static final int TRAP_MAX_ACTIVE = 8;
    /** Energy spent to set a trap. */
    public static final float TRAP_COST = 60f;
    /** Trap-place cooldown, ticks. */
    public static final int TRAP_COOLDOWN_TICKS = 10;
    /** Hold time to clear the caster's active traps, ticks. */
    public static final int CLEAR_HOLD_TICKS = 60;
    /** Trigger damage = TRAP_BASE_DAMAGE + TRAP_DAMAGE_PER_LEVEL * overall level. */
    public static final float TRAP_BASE_DAMAGE = 12f;
    /** Per-overall-level scaling on trap damage. */
    public static final float TRAP_DAMAGE_PER_LEVEL = 0.4f;
    /** Ticks a placed trap stays pending. */
    public static final int TRAP_PENDING_TICKS = 1200;
    /** Lifetime of a placed trap, ticks. */
    public static final int TRAP_LIFETIME_TICKS = 0;
    /** Whether the trap's owner can see their own traps. */
    public static final boolean OWNER_SEES_TRAPS = false;
    /** Range within which trap data is synced to an observer, blocks. */
    public static final double TRAP_SYNC_RANGE = 128.0;

    // ── Bind ─────────────────────────────────────────────────────────────────
    /** Maximum targeting range for Bind. */
    public static final double BIND_RANGE = 12.0;
    /** Base bind duration, ticks. */
    public static final int BIND_BASE_TICKS = 60;
    /** Maximum bind duration, ticks. */
    public static final int BIND_MAX_TICKS = 200;
    /** Range the user must stay within to hold the bind, blocks. */
    public static final double BIND_HOLD_RANGE = 2.0;
    /** Energy spent to apply Bind. */
    public static final float BIND_COST = 80f;
    /** Energy upkeep while a bind is held. */
    public static final float BIND_HOLD_UPKEEP = 30f;
    /** Bind cooldown, ticks. */
    public static final int BIND_COOLDOWN_TICKS = 160;

    // ── Sewing (healing) ─────────────────────────────────────────────────────
    /** Range within which sewing heals. */
    public static final double SEW_RANGE = 5.0;
    /** Ticks between sew pulses. */
    public static final int SEW_PULSE_TICKS = 10;
    /** Base heal per pulse, HP. */
    public static final float SEW_BASE_HEAL = 1f;
    /** Additional heal per pulse per overall level. */
    public static final float SEW_HEAL_PER_LEVEL = 0.05f;
    /** Energy spent per pulse. */
    public static final float SEW_PULSE_COST = 10f;
    /** Minimum energy needed to sew. */
    public static final float SEW_MIN_ENERGY = 20f;
    /** Sewing cooldown, ticks. */
    public static final int SEW_COOLDOWN_TICKS = 20;
    /** Whether sewing also heals monsters. */
    public static final boolean SEW_HEALS_MONSTERS = false;
}
