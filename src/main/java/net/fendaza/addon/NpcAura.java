package net.fendaza.addon;

/**
 * Aura bonuses for NPCs, built on the shared Ten scalars in {@link Tuning}.
 */
public final class NpcAura {
    private NpcAura() {}

    /** Ryu toggle; off. */
    public static final boolean RYU_ENABLED = false;

    /** Scale applied to the speed bonus. */
    public static final float SPEED_SCALE = 1.0f;

    /**
     * Fractional damage bonus from the aura state, off the shared Ten scalar
     * ({@link Tuning#tenBonus(int)}).
     *
     * @param melee whether the attack is melee; Ko only boosts melee
     */
    public static float damageBonus(int tenLevel, boolean ten, boolean ren,
                                    boolean ken, boolean ko, boolean melee) {
        float b = Tuning.tenBonus(tenLevel);
        // Ko gives twice the Ten bonus to melee and nothing at all to ranged hits.
        if (ko) return melee ? b * Tuning.KO_DAMAGE_SHARE : 0f;
        // Order matters: Ko wins over Ken, Ken over Ren, Ren over Ten, whatever other flags are
        // set.
        if (ken) return b * Tuning.KEN_DAMAGE_SHARE;
        if (ren) return b * Tuning.REN_TEN_MULT; return ten ? b : 0f;
    }

    /** Fractional durability bonus: incoming damage is divided by {@code 1 + x}. */
    public static float durabilityBonus(int tenLevel, boolean ten, boolean ren,
                                        boolean ken, boolean ko) {
        float b = Tuning.tenBonus(tenLevel);
        if (ko) return 0f;
        // Ken's durability is 1.8 times the Ten bonus but its damage only 0.8; Ren gives 2 to
        // both.
        if (ken) return b * Tuning.KEN_DURABILITY_SHARE; if (ren) return b * Tuning.REN_TEN_MULT;
        return ten ? b : 0f;
    }

    /** Fractional speed bonus. */
    public static float speedBonus(int tenLevel, boolean ten, boolean ren,
                                   boolean ken, boolean ko) {
        // RYU_ENABLED is false, so the factor is always 1 here.
        float s = Tuning.tenSpeedBonus(tenLevel) * SPEED_SCALE * (RYU_ENABLED ? 2f : 1f);
        if (ko) return 0f;
        if (ken) return s * Tuning.KEN_SPEED_SHARE;
        if (ren) return s * Tuning.REN_TEN_MULT; return ten ? s : 0f;
    }

    /** Outgoing damage multiplier for a melee hit. */
    public static float outgoing(int tenLevel, boolean ten, boolean ren,
                                 boolean ken, boolean ko) {
        return 1f + damageBonus(tenLevel, ten, ren, ken, ko, true);
    }

    /** Incoming damage multiplier; Ko leaves the body more exposed. */
    public static float incoming(int tenLevel, boolean ten, boolean ren,
                                 boolean ken, boolean ko) {
        // Example: a bonus of 1.0 halves incoming damage; Ko then has no durability and takes 1.35
        // times damage.
        float m = 1f / (1f + durabilityBonus(tenLevel, ten, ren, ken, ko));
        if (ko) m *= Tuning.KO_INCOMING_MULT;
        return m;
    }

    /** Ko melee multiplier: 1 + twice the Ten bonus. */
    public static float koMeleeMult(int tenLevel) {
        return 1f + Tuning.tenBonus(tenLevel) * Tuning.KO_DAMAGE_SHARE;
    }
}
