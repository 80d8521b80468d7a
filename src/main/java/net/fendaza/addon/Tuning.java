package net.fendaza.addon;

/** Central tuning values for the addon's abilities. */
public final class Tuning {
    /**
     * Holds only static values and helpers, so it is never instantiated.
     */
    private Tuning() {}

    // Energy cap formula: 2000 + 7.87 * (0.6*Hatsu_level + 0.2*(Ten-1) + 0.2*(Ren-1))^2
    // 0.2 weight per strengthening category. Higher levels scale the cap much harder.
    public static final float NEN_BASE = 2000f;
    public static final float NEN_CURVE = 7.87f;
    public static final float NEN_LEVEL_WEIGHT = 0.6f;
    public static final float NEN_TEN_WEIGHT = 0.2f;
    public static final float NEN_REN_WEIGHT = 0.2f;

    /** Player max energy scales with hatsu level and the strengthening categories. */
    public static float maxNen(int hatsuLevel, int tenLevel, int renLevel) {
        // combined weighted score that the curve raises
        float score = NEN_LEVEL_WEIGHT * hatsuLevel
                + NEN_TEN_WEIGHT * Math.max(0, tenLevel - 1)
                + NEN_REN_WEIGHT * Math.max(0, renLevel - 1);
        // Quadratic in the score: Hatsu 10 with Ten and Ren at 1 gives score 6 and 2000 + 7.87 *
        // 36 = 2283.32. Ten and Ren at 0 or 1 add nothing because of the max(0, level - 1) clamp.
        return NEN_BASE + NEN_CURVE * score * score;
    }

    /** NPC max energy: linear in hatsu level plus the strengthening categories. */
    public static float npcMaxNen(int hatsuLevel, int tenLevel, int renLevel) {
        // Linear, unlike maxNen: Hatsu 10, Ten 3 and Ren 1 give 1000 + 6000 + 400 + 0 = 7400.
        return 1000f + hatsuLevel * 600f
                + Math.max(0, tenLevel - 1) * 200f
                + Math.max(0, renLevel - 1) * 200f;
    }

    // Minimum Hatsu levels
    public static final int EMPEROR_MIN_LEVEL = 30;   // Chain Enhancement Emperor
    public static final int BLYTHE_MIN_LEVEL = 10;    // Heavenly Caress of a Good Fairy
    public static final int TERPSI_MIN_LEVEL = 40;    // Terpsichore - Dancing
    public static final int BLAST_MIN_LEVEL = 15;
    public static final int DRAGON_MIN_LEVEL = 25;
    public static final int ORBS_MIN_LEVEL = 20;
    public static final int GUM_MIN_LEVEL = 5;
    public static final int CARDS_MIN_LEVEL = 15;
    public static final int BARRIER_MIN_LEVEL = 20;
    public static final int BIND_MIN_LEVEL = 25;
    public static final int LIGHTNING_PALM_MIN_LEVEL = 10;
    public static final int LIGHTNING_BOLT_MIN_LEVEL = 25;
    public static final int GODSPEED_MIN_LEVEL = 45;
    public static final int HIDESEEK_MIN_LEVEL = 10;
    public static final int SCREAM_MIN_LEVEL = 25;

    // Chain Enhancement Emperor
    public static final float LIFESPAN_MAX = 100f;              // years of the expanded life window
    /**
     * At 1/6 year per second, the 100-year window runs out after 600 seconds of activity.
     */
    public static final float EMPEROR_YEARS_PER_SECOND = 1f / 6f; // age rate while active
    public static final float AGE_MAX_HP_LOSS = 0.5f;           // by full age, lose half your max HP
    public static final int EMPEROR_COOLDOWN_TICKS = 600;
    public static final float EMPEROR_BOOST = 1.5f;             // +50%
    public static final float EMPEROR_CHAIN_BOOST = 1.5f;       // multiplier for the chain boost

    // Heavenly Caress of a Good Fairy - healing sprite
    public static final float BLYTHE_SUMMON_COST = 200f;
    /**
     * A pulse comes every 10 ticks, which is two per second at 20 ticks per second. At 2.5 per
     * pulse, healing adds 5 per second on top of this upkeep.
     */
    public static final float BLYTHE_UPKEEP = 15f;              // per second while active or healing
    public static final float BLYTHE_HEAL_COST = 2.5f;          // flat cost added to a healing pulse
    /** Base heal per pulse; scales with level, then halved. */
    public static float blytheHealPerPulse(int level) {
        // Level 50 gives (1.5 + 2) * 0.5 = 1.75 per pulse.
        return (1.5f + level * 0.04f) * 0.5f;
    }
    public static final int BLYTHE_COOLDOWN_TICKS = 100;
    public static final int BLYTHE_PULSE_TICKS = 10;            // how often it heals the focus
    public static final double BLYTHE_BEHIND = 1.3;             // how far behind the target it hovers
    public static final double BLYTHE_REACH = 5d;               // heal only when this close to the focus
    public static final double BLYTHE_TETHER_RANGE = 20d;       // recalled if the focus strays this far
    public static final int BLYTHE_MAX_TARGETS = 10;
    public static final boolean BLYTHE_HEALS_ENEMIES = false;   // true = also heals enemies

    // Terpsichore - dancing
    public static final float TERPSI_SUMMON_COST = 300f;
    public static final int TERPSI_BUFF_TICKS = 1200;           // buff duration (one minute)
    public static final int TERPSI_FREEZE_TICKS = 10;
    public static final int TERPSI_FLASH_TICKS = 20;
    public static final int TERPSI_COOLDOWN_TICKS = 600;
    public static final float TERPSI_BOOST = 1.8f;              // power/speed multiplier on living targets
    public static final float TERPSI_DEAD_BOOST = 2.5f;
    public static final int TERPSI_DEAD_TICKS = 600;            // duration of the undead dance
    public static final float TERPSI_REVIVE_HEALTH = 0.5f;      // fraction of max HP restored

    // Blast
    public static final float BLAST_COST = 125f;
    public static final int BLAST_COOLDOWN_TICKS = 40;
    public static final double BLAST_RANGE = 16d;
    public static final float BLAST_BASE_DAMAGE = 18f;
    public static final float BLAST_DAMAGE_PER_LEVEL = 0.3f;
    public static final float BLAST_KNOCKBACK = 2.2f;
    public static final double BLAST_RECOIL = 0.5;
    public static final boolean BLAST_BREAK_GROUND = true;
    public static final float BLAST_BLOCK_POWER = 15f;
    public static final int BLAST_MAX_BLOCKS = 500;

    // Dragon
    public static final float DRAGON_COST = 400f;
    public static final int DRAGON_CHARGE_TICKS = 60;
    public static final int DRAGON_COOLDOWN_TICKS = 100;
    public static final int DRAGON_PILLAR_TICKS = 40;
    public static final double DRAGON_LENGTH = 60d;
    public static final double DRAGON_THICKNESS = 1.5;
    public static final double DRAGON_SPEED = 1.9;
    public static final int DRAGON_MAX_RIDERS = 5;
    public static final float DRAGON_RAM_DAMAGE = 14f;

    // Dive - arrow rain
    public static final float DIVE_COST = 600f;
    public static final int DIVE_COOLDOWN_TICKS = 600;
    public static final int DIVE_RING_TICKS = 50;
    public static final int DIVE_DISSIPATE_TICKS = 20;
    public static final double DIVE_RADIUS = 100d;
    /**
     * 700 arrows over 100 rain ticks averages 7 per tick.
     */
    public static final int DIVE_ARROWS = 700;
    public static final int DIVE_RAIN_TICKS = 100;
    public static final double DIVE_ARROW_SPEED = 3d;
    public static final double DIVE_ARROW_HEIGHT = 45d;
    public static final double DIVE_TARGETED = 0.3;
    public static final float DIVE_ARROW_DAMAGE = 14f;
    public static final double DIVE_HIT_RADIUS = 3d;
    public static final boolean DIVE_BREAK_BLOCKS = true;
    public static final int DIVE_CRATER_RADIUS = 2;
    public static final float DIVE_BLOCK_POWER = 30f;
    public static final int DIVE_MAX_BLOCKS_PER_TICK = 400;

    // Orbs
    public static final float ORBS_COST = 300f;
    public static final float ORBS_UPKEEP = 20f;
    public static final int ORBS_COOLDOWN_TICKS = 300;
    public static final double ORBS_RISE = 5d;
    public static final double ORBS_FORWARD = 2d;
    public static final int ORBS_CHARGE_TICKS = 80;
    public static final float ORBS_MIN_THROW = 0.3f;
    public static final float ORBS_MAX_RADIUS = 1.5f;
    public static final double ORBS_SPEED = 1.6;
    public static final int ORBS_LIFE_TICKS = 80;
    public static final float ORBS_BLAST_RADIUS = 9f;
    public static final float ORBS_BASE_DAMAGE = 45f;
    public static final float ORBS_DAMAGE_PER_LEVEL = 0.5f;
    public static final float ORBS_KNOCKBACK = 2.5f;
    public static final boolean ORBS_BREAK_BLOCKS = true;
    public static final float ORBS_BLOCK_POWER = 60f;

    // Gum
    public static final float GUM_THROW_COST = 50f;
    public static final float GUM_REEL_COST = 200f;
    public static final float GUM_PULL_COST = 100f;
    public static final double GUM_RANGE = 32d;
    public static final double GUM_SPEED = 3d;
    public static final int GUM_HOLD_TICKS = 200;
    public static final double GUM_SNAP_LENGTH = 48d;
    public static final int GUM_MISS_COOLDOWN_TICKS = 10;
    public static final int GUM_PULL_COOLDOWN_TICKS = 20;
    public static final int GUM_SLAM_COOLDOWN_TICKS = 60;

    // Grabbed ring additions
    public static final double GUM_ORBIT_RADIUS = 5.5;
    public static final int GUM_PULL_IN_MAX_TICKS = 30;

    // Spin
    public static final int GUM_SPIN_TICKS = 40;
    public static final double GUM_SPIN_SPEED = 0.9;
    public static final float GUM_SPIN_DAMAGE = 3f;
    public static final int GUM_SPIN_HIT_GAP = 10;
    public static final double GUM_SPIN_HIT_RADIUS = 2.2;

    // Slam
    public static final double GUM_SLAM_DISTANCE = 5;
    public static final double GUM_SLAM_HEIGHT = 4.5;
    public static final int GUM_LIFT_TICKS = 6;
    public static final double GUM_SLAM_SPEED = 2.6;
    public static final double GUM_SLAM_RADIUS = 4.5;
    public static final float GUM_SLAM_DAMAGE = 16f;
    public static final float GUM_DAMAGE_PER_LEVEL = 0.25f;
    public static final float GUM_SLAM_KNOCKBACK = 1.6f;
    public static final float GUM_BLOCK_POWER = 30f;
    public static final boolean GUM_BLOCK_DROPS = true;

    // Pull
    public static final double GUM_PULL_SPEED = 3d;
    public static final int GUM_PULL_MAX_TICKS = 50;

    // Buildup
    public static final float GUM_BUILDUP_MELEE = 20f;          // per normal hit landed
    public static final float GUM_BUILDUP_THREAD = 20f;         // per second strung
    public static final float GUM_BUILDUP_SPIN = 12f;
    public static final float GUM_BUILDUP_SLAM = 40f;
    /**
     * At 20 per melee hit, five hits fill the bar from zero. At 2 per second, a full bar takes 50
     * seconds to decay.
     */
    public static final float GUM_BUILDUP_MAX = 100f;
    // Buildup states - crossing a threshold pushes the body one step closer to gum
    public static final float[] GUM_STAGES = {20f, 45f, 70f, 100f};
    public static final double GUM_SLOW_PER_STAGE = 0.10;       // movement slowdown per stage
    public static final int GUM_DECAY_DELAY_TICKS = 160;        // quiet time before decay starts
    public static final float GUM_DECAY_PER_SECOND = 2f;        // buildup lost per second

    // Tether
    public static final double GUM_TETHER_RANGE = 50d;          // maximum tether length
    public static final double GUM_TETHER_SNAP_OVER = 10d;      // past this extra length the link snaps

    // Yank - sudden pull-back
    public static final int GUM_PULL_MIN_LEVEL = 10;
    public static final float GUM_YANK_COST = 250f;
    public static final int GUM_YANK_COOLDOWN_TICKS = 0;       // no cooldown
    public static final int GUM_YANK_MAX_TICKS = 40;           // maximum yank duration
    public static final float GUM_YANK_DAMAGE = 22f;
    public static final float GUM_YANK_PER_LEVEL = 0.4f;
    public static final float GUM_YANK_KNOCKBACK = 1.8f;
    public static final float GUM_BUILDUP_YANK = 30f;

    // Softer pull physics
    public static final double GUM_PULL_START_SPEED = 1.2;
    public static final double GUM_PULL_RAMP = 0.7;
    public static final double GUM_SPIN_FOLLOW_SPEED = 7.0;

    // Stiffening state
    public static final float GUM_STATE_DAMAGE_TAKEN = 0.9f;
    public static final int GUM_STATE_MIN_LEVEL = 5;
    // Buildup added by a bind
    public static final float GUM_BUILDUP_BIND = 40f;
    // Grace period, in ticks
    public static final int GUM_DRAWN_GRACE_TICKS = 4;

    // Playing cards
    public static final float PLAYING_CARD_DAMAGE = 3f;
    public static final double PLAYING_CARD_SPEED = 2.4;
    public static final int PLAYING_CARD_LIFE = 30;            // ~1.5s flight
    public static final int PLAYING_CARD_STICK_TICKS = 400;    // how long a card stays stuck
    public static final double PLAYING_CARD_RETURN_SPEED = 2.6;
    public static final int PLAYING_CARD_COOLDOWN_TICKS = 6;

    // Binding cord
    public static final float BIND_COST = 150f;
    public static final int BIND_COOLDOWN_TICKS = 300;
    public static final double BIND_RANGE = 2.0;
    public static final int BIND_TICKS = 120;

    // Protection Screen - catches projectiles
    public static final int BARRIER_COOLDOWN_TICKS = 100;
    public static final float BARRIER_COST = 150f;
    public static final int BARRIER_MAX_TICKS = 200;            // 10 seconds
    public static final double BARRIER_DISTANCE = 2.4;          // how far in front the screen stands
    public static final double BARRIER_HALF_WIDTH = 2.5;
    public static final double BARRIER_HALF_HEIGHT = 1.8;
    public static final double BARRIER_THICKNESS = 0.7;         // how deep it reaches in front of you
    public static final int BARRIER_MAX_CAUGHT = 32;            // most projectiles it holds
    public static final double BARRIER_RETURN_SPEED = 2.2;      // speed of returned projectiles
    public static final double BARRIER_RETURN_RANGE = 64.0;     // beyond this they don't come home

    // Card throw
    public static final float CARD_COST = 60f;
    public static final int CARD_COOLDOWN_TICKS = 25;
    public static final double CARD_SPEED = 2.2;
    public static final int CARD_LIFE = 30;
    public static final double CARD_SPREAD_DEG = 5.0;
    public static final float CARD_DAMAGE = 5f;
    public static final float CARD_DAMAGE_PER_LEVEL = 0.1f;
    public static final float GUM_BUILDUP_CARD = 20f;
    // Deck
    public static final float CARD_DECK_COST = 300f;
    /**
     * 52 cards over 140 ticks is about one card every 2.7 ticks.
     */
    public static final int CARD_DECK_SIZE = 52;
    public static final int CARD_DECK_TICKS = 140;             // 7 seconds to empty the deck
    public static final int CARD_DECK_COOLDOWN_TICKS = 240;
    public static final double CARD_DART_SPEED = 2.4;
    public static final int CARD_DART_STAGGER = 14;
    public static final int CARD_DART_LIFE = 90;               // longer reach than toss cards
    public static final float CARD_DART_DAMAGE = 1.2f;
    public static final float CARD_DART_PER_LEVEL = 0.025f;
    public static final float GUM_BUILDUP_DART = 1f;

    // Lightning palm
    public static final float LPALM_COST = 90f;
    public static final int LPALM_COOLDOWN_TICKS = 50;         // ~2.5s between palm strikes
    public static final int LPALM_WINDUP_TICKS = 14;           // ~0.7s casting the spark
    public static final double LPALM_RANGE = 3.6;              // point-blank only
    public static final float LPALM_BASE_DAMAGE = 9f;
    public static final float LPALM_DAMAGE_PER_LEVEL = 0.2f;
    public static final int LPALM_STUN_TICKS = 4;              // brief freeze when the palm lands

    // Lightning bolt
    public static final float BOLT_COST = 160f;
    public static final int BOLT_COOLDOWN_TICKS = 160;         // 8 seconds between leaps
    public static final double BOLT_LEAP_SPEED = 0.92;         // upward leap speed
    public static final double BOLT_LEAP_FORWARD = 0.25;       // extra push along where you're facing
    public static final int BOLT_MAX_AIR_TICKS = 16;
    public static final double BOLT_RANGE = 40.0;
    public static final double BOLT_RADIUS = 2.6;
    public static final float BOLT_BASE_DAMAGE = 14f;
    public static final float BOLT_DAMAGE_PER_LEVEL = 0.25f;
    public static final int BOLT_STUN_TICKS = 4;

    // Godspeed
    public static final float GODSPEED_START_COST = 60f;
    public static final float GODSPEED_UPKEEP = 21.6f;             // per second while running
    public static final double GODSPEED_SPEED = 1.1;           // movement attribute
    public static final float GODSPEED_DAMAGE_MULT = 1.5f;     // multiplies outgoing damage
    public static final double WHIRLWIND_CHANCE = 0.80;        // chance of a whirlwind strike
    public static final double WHIRLWIND_STEP = 0.1;

    // Godspeed palm - dash strike
    public static final float GPALM_COST = 180f;
    public static final int GPALM_COOLDOWN_TICKS = 100;        // 5 seconds
    public static final double GPALM_DASH_SPEED = 4.8;
    public static final double GPALM_HIT_RADIUS = 2.5;
    public static final float GPALM_BASE_DAMAGE = 24f;
    public static final float GPALM_DAMAGE_PER_LEVEL = 0.45f;
    public static final int GPALM_STUN_TICKS = 60;             // 3 seconds
    public static final int GPALM_HITSTOP_TICKS = 2;           // brief freeze on impact
    public static final int GPALM_HIT_FX_TICKS = 12;           // duration of the hit effect

    // Hide and seek - portals and rooms
    public static final float HIDESEEK_COST = 70f;
    public static final int HIDESEEK_COOLDOWN_TICKS = 40;
    public static final double HIDESEEK_RANGE = 6d;
    public static final int HIDESEEK_MAX_PORTALS = 8;
    public static final int HIDESEEK_BASE_ROOMS = 2;
    public static final int HIDESEEK_LEVELS_PER_ROOM = 8;
    public static final int HIDESEEK_MAX_ROOMS = 16;
    public static final int ROOM_MIN_SIZE = 7;
    public static final int ROOM_MAX_SIZE = 33;
    public static final int ROOM_MIN_HEIGHT = 5;
    public static final int ROOM_MAX_HEIGHT = 17;

    // Scream
    public static final float SCREAM_COST = 140f;
    public static final int SCREAM_COOLDOWN_TICKS = 160;
    public static final double SCREAM_RANGE = 12d;
    public static final int SCREAM_CLASP_TICKS = 10;
    public static final int SCREAM_TRAVEL_TICKS = 6;
    public static final int SCREAM_HOLD_TICKS = 8;
    public static final double SCREAM_RADIUS_BASE = 0.5;
    public static final double SCREAM_RADIUS_PER_LEVEL = 0.011;
    public static final double SCREAM_RADIUS_MAX = 1.6;
    public static final double SCREAM_WHOLE_MAX_HEIGHT = 1.0;
    public static final float SCREAM_HEAD_FRACTION = 1.0f;
    public static final float SCREAM_TORSO_FRACTION = 0.6f;
    public static final float SCREAM_ARM_FRACTION = 0.25f;
    public static final float SCREAM_LEG_FRACTION = 0.25f;
    public static final int SCREAM_LIMB_DEBUFF_TICKS = 400;

    // Hatsu damage scaling
    public static final float HATSU_DAMAGE_PER_LEVEL = 0.0029f;   // level 100 = +29%
    public static final float KO_HATSU_SHARE = 0.25f;             // only a quarter of Hatsu adds power under Ko

    public static final float HATSU_DAMAGE_PER_LEVEL_OVER_100 = 0.006f; // 200 vs 100 = +~60%

    /** Hatsu damage multiplier from player level. Linear, with an accelerated tail past 100. */
    public static float hatsuDamageBonus(int level) {
        // The result is a bonus fraction, where 0.29 means +29%. Levels below zero count as zero.
        // Level 150 gives 100 * 0.0029 + 50 * 0.006 = 0.59.
        int upTo100 = Math.max(0, Math.min(level, 100));
        int over = Math.max(0, level - 100);
        return upTo100 * HATSU_DAMAGE_PER_LEVEL + over * HATSU_DAMAGE_PER_LEVEL_OVER_100;
    }

    // Nen class grades. Hatsu mastery unlocks higher classes at fixed levels.
    public static final int[] EXP_HALVING_LEVELS = {20, 40, 60}; // halves gains past each level

    /** Combined XP multiplier: halves at each level in EXP_HALVING_LEVELS that you've crossed. */
    public static float levelExpMult(int hatsuLevel) {
        // Thresholds are inclusive: level 20 already gets 0.5, level 45 gets 0.25 and any level
        // from 60 up gets 0.125.
        float mult = 1f;
        for (int t : EXP_HALVING_LEVELS) {
            if (hatsuLevel >= t) mult *= 0.5f;
        }
        return mult;
    }
    /**
     * Indexed by gradeRank, which returns 0 to 4, so this needs at least five entries.
     */
    public static final String[] GRADE_NAMES =
            {"Novice", "Great", "Excellent", "Genius", "Ultimate"};

    // Minimum Hatsu levels
    public static final int IN_MIN_HATSU_LEVEL = 10;
    public static final int REN_MIN_HATSU_LEVEL = 3;
    public static final int EN_MIN_HATSU_LEVEL = 5;

    /** Flat upkeep while gyo is held (per second). */
    public static final float GYO_UPKEEP = 12f;
    /** How far in front the gyo sight extends. */
    public static final double GYO_RANGE = 24d;
    /** Hatsu level at which In visibility changes. */
    public static final int IN_VISIBILITY_LEVEL = 60;
    /** Flat upkeep while in is on (per second). */
    public static final float IN_UPKEEP = 8f;

    /** Highest grade index unlocked by a Hatsu level. */
    public static int gradeRank(int hatsuLevel) {
        // Checks run from the highest threshold down, so the first match is the top grade reached.
        // The result indexes GRADE_NAMES.
        if (hatsuLevel >= 100) return 4; // Ultimate
        if (hatsuLevel >= 60)  return 3; // Genius
        if (hatsuLevel >= 40)  return 2; // Excellent
        if (hatsuLevel >= 20)  return 1; // Great
        return 0;                        // Novice
    }

    public static final float REN_BASE_UPKEEP = 80f;          // per second while continuous ren is on
    /** Toggled abilities and forms whose total energy cost would leave less than this are cut. */
    public static final float ABILITY_COST_THRESHOLD = 14f;
    public static final float KEN_UPKEEP = 40f;               // flat upkeep while Ken is on
    public static final float KO_UPKEEP = 22f;                // flat upkeep while Ko is on
    public static final float RYU_UPKEEP = 30f;               // flat upkeep while Ryu is on
    public static final int FORM_COOLDOWN_TICKS = 5;          // ticks of cooldown between form changes
    /**
     * Percentage upkeeps scale with the cap: at 10000 max energy Ren costs 80, Ken 50 and Ko 60
     * per second.
     */
    public static final float REN_UPKEEP_PCT = 0.008f;        // fraction of max energy per second for Ren
    public static final float KEN_UPKEEP_PCT = 0.005f;        // fraction of max energy per second for Ken
    public static final float KO_UPKEEP_PCT = 0.006f;         // fraction of max energy per second for Ko

    public static float renUpkeep(float maxEnergy) {
        return maxEnergy * REN_UPKEEP_PCT;
    }

    public static float kenUpkeep(float maxEnergy) {
        return maxEnergy * KEN_UPKEEP_PCT;
    }

    public static float koUpkeep(float maxEnergy) {
        return maxEnergy * KO_UPKEEP_PCT;
    }

    // Switching takes a moment; mastery shortens the delay
    public static final int FORM_MIN_HATSU_LEVEL = 20;
    public static final int SWITCH_DELAY_BASE_TICKS = 10;     // 0.5s at level 0
    public static final int SWITCH_DELAY_ZERO_LEVEL = 100;    // ...reaching zero at this mastery level
    public static final float KO_INCOMING_MULT = 1.35f;       // Ko: vulnerable to incoming damage

    /** Switch delay in ticks, shrinking linearly to zero as mastery approaches 100. */
    public static int switchDelayTicks(float masteryLevel) {
        // Negative mastery counts as zero, giving the full 10 ticks.
        float t = 1f - Math.max(0f, masteryLevel) / SWITCH_DELAY_ZERO_LEVEL;
        // Mastery of 100 or more makes t non-positive and returns 0. Otherwise halves round up, so
        // mastery 25 gives t = 0.75 and round(7.5) = 8 ticks.
        return t <= 0f ? 0 : Math.round(SWITCH_DELAY_BASE_TICKS * t);
    }

    // En
    public static final float EN_BASE_RADIUS = 6f;
    public static final float EN_MAX_RADIUS = 200f;
    public static final int EN_MAX_ENTITIES = 96;
    public static final int EN_FREE_LEVEL = 80;
    public static final float EN_FREE_RADIUS = 50f;

    /** En radius: 6 to 50 over levels 1-80, then a steeper climb of 150 per 20 levels. */
    public static float enRadius(int enLevel, float affinityMult) {
        // Level is clamped to 1..250 before the curve. affinityMult scales the whole result,
        // including the climb past level 80.
        int lvl = Math.max(1, Math.min(250, enLevel));
        float base;
        if (lvl <= 80) {
            // Level 1 gives 6 and level 80 gives exactly 50.
            float t = (lvl - 1) / 79f;
            base = 6f + t * 44f;
        } else {
            // The slope rises from about 0.56 to 7.5 per level: level 81 gives 57.5, level 100
            // gives 200 and level 250 gives 1325.
            float t = (lvl - 80) / 20f;
            base = 50f + t * 150f;
        }
        return base * affinityMult;
    }

    // Cost curve: (radius, energyPerSecond) control points, piecewise-linear.
    private static final float[] EN_COST_RADIUS = {50f, 100f, 150f, 200f};
    /**
     * Paired by index with EN_COST_RADIUS. Both arrays need the same length, and the radii must be
     * in ascending order for the lookup in enUpkeep.
     */
    private static final float[] EN_COST_VALUE = {22f, 665f, 1288f, 2291f};

    /** Energy per second for an en of this raw radius, before affinity multipliers. */
    public static float enUpkeep(float rawRadius, int enLevel) {
        float cost;
        // Radii at or below the first point, including zero and negatives, pay the flat 22.
        // Between points the cost is linear: radius 75 gives 22 + 0.5 * 643 = 343.5.
        if (rawRadius <= EN_COST_RADIUS[0]) {
            cost = EN_COST_VALUE[0];
        } else {
            int n = EN_COST_RADIUS.length;
            cost = EN_COST_VALUE[n - 1];
            for (int i = 1; i < n; i++) {
                // The i == n - 1 test also catches radii past the last point, so they extrapolate
                // along the last segment: radius 250 gives t = 2 and 1288 + 2 * 1003 = 3294 per
                // second.
                if (rawRadius <= EN_COST_RADIUS[i] || i == n - 1) {
                    // Neighbouring radii must differ, or this divides by zero.
                    float t = (rawRadius - EN_COST_RADIUS[i - 1])
                            / (EN_COST_RADIUS[i] - EN_COST_RADIUS[i - 1]);
                    cost = EN_COST_VALUE[i - 1] + t * (EN_COST_VALUE[i] - EN_COST_VALUE[i - 1]);
                    break;
                }
            }
        }
        return cost;
    }

    /** Chosen En radius (default 50 when unset), clamped between 1 and the maximum. */
    public static float enSelectedRadius(float chosen, float maxRadius) {
        // Any non-positive chosen radius falls back to 50, and so does NaN, since its comparison
        // fails. The outer max wins, so a maxRadius below 1 still yields 1.
        float want = chosen > 0f ? chosen : 50f;
        return Math.max(1f, Math.min(want, maxRadius));
    }

    public static final float REN_MAX_SIZE = 5f;
    public static final float REN_BIG_SOUND_SIZE = 2.2f;      // sizes above this use the big sound

    /** Ren size: +0.4 every 20 levels below 100, then +1 every 10 levels from 3. */
    public static float renMaxSize(int renLevel) {
        int lvl = Math.max(0, renLevel);
        if (lvl < 100) {
            // Integer division makes this step every 20 levels: level 39 gives 1.4 and level 99
            // gives 2.6.
            return 1f + 0.4f * (lvl / 20);
        }
        // Jumps from 2.6 at level 99 to 3 at level 100. Integer division again steps the size
        // every 10 levels, so level 119 gives 4 and level 120 gives 5.
        return 3f + (lvl - 100) / 10;
    }

    // Zetsu
    public static final float ZETSU_REGEN_PCT = 0.008f;       // fraction of max energy restored per second
    public static final float ZETSU_MIN_TEN_RATIO = 1.5f;     // multiplier on Ten regen in zetsuRegen
    public static final float ZETSU_REGEN_MULT = 2f;          // overall Zetsu regen multiplier

    public static float zetsuDamagePenalty(int level) {
        // Falls by 0.002 per level and stops at 0.05 from level 100.
        return Math.max(0.05f, 0.25f - level * 0.002f);
    }

    public static float zetsuStealthRange(int level) {
        // Shrinks by 0.04 per level and stops at 1 from level 125.
        return Math.max(1f, 6f - level * 0.04f);
    }

    public static float tenRegen(int tenLevel) {
        return tenLevel * 0.05f;
    }

    public static float zetsuRegen(int zetsuLevel, int tenLevel) {
        // Takes the larger of the flat Zetsu rate and 1.5 times Ten regen, then doubles it: Zetsu
        // 20 with Ten 50 gives 2 * max(5, 3.75) = 10.
        return ZETSU_REGEN_MULT * Math.max(3f + zetsuLevel * 0.1f, tenRegen(tenLevel) * ZETSU_MIN_TEN_RATIO);
    }

    // Technique damage, as gain over Ren.
    public static final float TEN_BASE_BONUS = 0.2f;
    public static final float TEN_BONUS_PER_LEVEL = 0.028283f;
    public static final float REN_TEN_MULT = 2f;
    // Effect shares: Ken is -20% damage in exchange for 1.8x durability.
    public static final float KEN_DAMAGE_SHARE = 0.8f;
    public static final float KEN_DURABILITY_SHARE = 1.8f;
    public static final float KEN_SPEED_SHARE = 1.0f;         // Ken keeps its full speed effect
    public static final float KO_DAMAGE_SHARE = 2.0f;
    public static final float BUFF_SPEED_SCALE = 1.0f;      // multiplies the extra-over-base speed effect
    public static final float TEN_SPEED_BASE_BONUS = 0.2f;    // ten's speed pillar, no level required
    public static final float TEN_SPEED_PER_LEVEL = 0.011f;
    public static final int TEN_JUMP_BOOST_LEVEL = 2;        // jump boost amplifier under Ten
    public static final int GODSPEED_JUMP_BOOST_LEVEL = 5;
    public static final float RYU_SHARE_FACTOR = 2.25f;
    public static final float RYU_SPEED_FACTOR = 0.5f;
    // Cap on NPC Ten speed.
    public static final float NPC_TEN_SPEED_CAP = 1.0f;

    public static float tenSpeedBonus(int tenLevel) {
        // Level is clamped to 1..250. Level 1 gives 0.2 and level 250 gives about 2.94.
        int lvl = Math.max(1, Math.min(250, tenLevel));
        return TEN_SPEED_BASE_BONUS + (lvl - 1) * TEN_SPEED_PER_LEVEL;
    }

    public static double npcTenSpeed(int tenLevel) {
        // The 1.0 cap binds from Ten level 74, where 0.2 + 73 * 0.011 = 1.003. Level 73 still
        // gives 0.992.
        return Math.min(NPC_TEN_SPEED_CAP, tenSpeedBonus(tenLevel));
    }

    public static float tenBonus(int tenLevel) {
        // Level is clamped to 1..250. Level 1 gives 0.2 and level 100 gives about 3.0.
        int lvl = Math.max(1, Math.min(250, tenLevel));
        return TEN_BASE_BONUS + (lvl - 1) * TEN_BONUS_PER_LEVEL;
    }

    public static float ryuStrength(int level) {
        // No clamp on level: level 100 gives 0.5.
        return 0.25f + level * 0.0025f;
    }

    public static float kenDefence(int level) {
        return 0.3f + level * 0.002f;
    }

    public static float kenDamagePenalty(int level) {
        // Falls by 0.001 per level and stops at 0.1 from level 100.
        return Math.max(0.1f, 0.2f - level * 0.001f);
    }

    // ===== Needles =====
    // Hatsu requirements
    public static final int NEEDLES_BODY_MIN_LEVEL = 10;
    public static final int NEEDLES_CORPSE_MIN_LEVEL = 25;
    public static final int NEEDLES_PEOPLE_MIN_LEVEL = 60;
    // Needled body
    public static final float NEEDLES_BODY_COST = 200f;
    public static final int NEEDLES_BODY_COOLDOWN_TICKS = 100;
    public static final double NEEDLES_SAVE_RANGE = 8d;
    public static final boolean NEEDLES_BODY_COPIES_NAME = true;
    // Raw Nen needles - corpses, then living puppets
    public static final float NEEDLES_CORPSE_COST = 150f;
    public static final int NEEDLES_CORPSE_MAX = 10;
    public static final float NEEDLES_PEOPLE_COST = 2500f;
    public static final int NEEDLES_COOLDOWN_TICKS = 40;
    public static final double NEEDLES_CONTROL_RANGE = 12d;
    public static final double NEEDLES_FOLLOW_DISTANCE = 5d;
    /** Distance at which a puppet teleports back. */
    public static final double NEEDLES_TELEPORT_DISTANCE = 28d;

    /** Ren damage multiplier for the given Hatsu level. */
    public static float renDamageGain(int hatsuLevel) {
        float raw = (float) Math.sqrt(Math.max(0, hatsuLevel));
        // Negative levels count as zero and give 1. The gain rises with the square root and tends
        // toward 3 without reaching it: level 25 gives 2.5 / 1.5 ≈ 1.67 and level 100 gives 4 / 2
        // = 2.
        return (1f + 0.3f * raw) / (1f + 0.1f * raw);
    }

    /** Extra multiplier Ko gives on top of Ren for technique strikes. */
    public static float koFocus(int ryuLevel) {
        return 1.25f + ryuLevel * 0.0025f;
    }

    public static float koMeleeMult(int ryuLevel, int hatsuLevel) {
        // Ren gain times Ko focus: Ryu 0 with Hatsu 100 gives 2 * 1.25 = 2.5.
        return renDamageGain(hatsuLevel) * koFocus(ryuLevel);
    }

    public static float hatsuRefund(int level) {
        return level * 0.0025f;
    }
}
