package net.fendaza.addon;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;

/**
 * Affinity passives.
 *
 * ALL is the "Emperor Time" umbrella: it combines the passives of all six
 * affinities, multiplying the multipliers, adding the flat bonuses and
 * taking the best value where only one reduction can apply.
 */
public final class Affinity {
    /**
     * Sentinel id, outside 1 to 6, so no raw method matches it and every query has to expand it
     * over TYPES itself.
     */
    public static final int ALL = 99;

    private Affinity() {}

    // The six real affinities the umbrella combines.
    private static final int[] TYPES = {1, 2, 3, 4, 5, 6};

    // Transmuter: reduction of status-effect damage.
    public static final float TRANSMUTER_STATUS_REDUCTION = 0.30F;
    // Conjurer: multiplier on Gyo and In XP gain.
    public static final float CONJURER_GYO_IN_XP = 1.2F;
    // Fraction of the opponent's En level that In must reach to be immune to
    // that En: 1.0 normally, 0.9 for a Manipulator.
    public static final float BASE_EN_THRESHOLD = 1.0F;
    /**
     * Only declared here; describe's "90%" must stay in step with it.
     */
    public static final float MANIPULATOR_EN_THRESHOLD = 0.9F;

    /**
     * Returns "Unknown" for any id other than 1 to 6 or ALL.
     */
    public static String name(int type) {
        switch (type) {
            case 1:  return "Enhancer";
            case 2:  return "Transmuter";
            case 3:  return "Emitter";
            case 4:  return "Conjurer";
            case 5:  return "Manipulator";
            case 6:  return "Specialist";
            case ALL: return "Emperor Time";
            default: return "Unknown";
        }
    }

    /**
     * The ALL text is fixed; if the raw values change, these numbers must be updated to match.
     */
    public static String describe(int type) {
        switch (type) {
            case 1:  return "+20% damage dealt, -10% damage taken, knockback resistance";
            case 2:  return "-30% damage from all status effects, half fall damage, +10% aura regeneration speed";
            case 3:  return "+15% projectile damage, +25% En radius";
            case 4:  return "+20% XP gain for Gyo and In";
            case 5:  return "+20% summon damage and durability, En detection threshold 10% lower: with In active you are immune to En when your In level is at least 90% of the user's En level";
            case 6:  return "+5% damage dealt, -5% damage taken, +25% skill XP";
            case ALL: return "all six passives at once: +26% damage dealt, -14.5% taken, all the regeneration, status, fall, knockback, En, summon and XP bonuses";
            default: return "No affinity yet";
        }
    }

    // --- per-type raw values ---
    private static float dealtRaw(int type) { return type == 1 ? 1.2f : type == 6 ? 1.05f : 1.0f; }
    private static float takenRaw(int type) { return type == 1 ? 0.9f : type == 6 ? 0.95f : 1.0f; }
    private static float projectileRaw(int type) { return type == 3 ? 1.15f : 1.0f; }
    // Manipulator: +20% summon damage and durability.
    private static float summonRaw(int type) { return type == 5 ? 1.2f : 1.0f; }
    /**
     * The type argument is ignored; every affinity yields 0.
     */
    private static float efficiencyRaw(int type) { return 0.0f; }
    private static float abilityRefundRaw(int type) { return 0.0f; }
    private static float renRefundRaw(int type) { return 0.0f; }
    // Manipulator: In can make the user immune to En detection.
    private static float manipulatorEnImmuneRaw(int type) { return type == 5 ? 1.0f : 0.0f; }
    private static float regenBonusRaw(int type) { return type == 2 ? 0.10f : 0.0f; }
    private static float enRadiusMultRaw(int type) { return type == 3 ? 1.25f : 1.0f; }
    // Specialist: +25% skill XP.
    private static float skillXpMultRaw(int type) { return type == 6 ? 1.25f : 1.0f; }
    private static double speedBonusRaw(int type) { return 0.0; }  // no speed boon
    private static double knockbackResistRaw(int type) { return type == 1 ? 0.2 : 0.0; }
    private static float lightningReductionRaw(int type) { return 0.0f; }
    // Transmuter: "You take half fall damage".
    private static float fallReductionRaw(int type) { return type == 2 ? 0.5f : 0.0f; }
    private static float statusReductionRaw(int type) { return type == 2 ? TRANSMUTER_STATUS_REDUCTION : 0.0f; }
    private static float gyoInXpRaw(int type) { return type == 4 ? CONJURER_GYO_IN_XP : 1.0f; }

    // --- All-aware queries (the only place the combining rules live) ---
    public static float statusReduction(int type) {
        if (type != ALL) return statusReductionRaw(type);
        // Status reduction does not stack: All takes the largest single value, so it stays at the
        // Transmuter's 0.30 and never climbs past 1.
        float r = 0.0f;
        for (int x : TYPES) r = Math.max(r, statusReductionRaw(x));
        return r;
    }

    public static float gyoInXpMult(int type) {
        if (type != ALL) return gyoInXpRaw(type);
        // Multipliers start at 1 and multiply, so types without the passive (raw 1.0) leave the
        // product unchanged.
        float r = 1.0f;
        for (int x : TYPES) r *= gyoInXpRaw(x);
        return r;
    }

    /**
     * The damage types counted as status-effect damage for the Transmuter
     * reduction.
     */
    public static boolean isStatusDamage(DamageSource src) {
        // True for any of three vanilla damage types; anything else gets no status reduction.
        return src.m_276093_(DamageTypes.f_268515_) || src.m_276093_(DamageTypes.f_268530_) || src.m_276093_(DamageTypes.f_268493_);
    }

    public static float dealt(int type) {
        if (type != ALL) return dealtRaw(type);
        // For All: 1.2 * 1.05 = 1.26, the +26% damage dealt named in describe.
        float r = 1.0f;
        for (int x : TYPES) r *= dealtRaw(x);
        return r;
    }

    public static float taken(int type) {
        if (type != ALL) return takenRaw(type);
        // For All: 0.9 * 0.95 = 0.855, the -14.5% damage taken named in describe.
        float r = 1.0f;
        for (int x : TYPES) r *= takenRaw(x);
        return r;
    }

    public static float projectile(int type) {
        if (type != ALL) return projectileRaw(type);
        float r = 1.0f;
        for (int x : TYPES) r *= projectileRaw(x);
        return r;
    }

    public static float summon(int type) {
        if (type != ALL) return summonRaw(type);
        float r = 1.0f;
        for (int x : TYPES) r *= summonRaw(x);
        return r;
    }

    public static float enRadiusMult(int type) {
        if (type != ALL) return enRadiusMultRaw(type);
        float r = 1.0f;
        for (int x : TYPES) r *= enRadiusMultRaw(x);
        return r;
    }

    public static float skillXpMult(int type) {
        if (type != ALL) return skillXpMultRaw(type);
        float r = 1.0f;
        for (int x : TYPES) r *= skillXpMultRaw(x);
        return r;
    }

    public static float abilityRefund(int type) {
        if (type != ALL) return abilityRefundRaw(type);
        // Flat bonuses start at 0 and add; every raw refund is 0 here, so All also yields 0.
        float r = 0.0f;
        for (int x : TYPES) r += abilityRefundRaw(x);
        return r;
    }

    public static float renRefund(int type) {
        if (type != ALL) return renRefundRaw(type);
        float r = 0.0f;
        for (int x : TYPES) r += renRefundRaw(x);
        return r;
    }

    public static float regenBonus(int type) {
        if (type != ALL) return regenBonusRaw(type);
        float r = 0.0f;
        for (int x : TYPES) r += regenBonusRaw(x);
        return r;
    }

    public static double speedBonus(int type) {
        if (type != ALL) return speedBonusRaw(type);
        double r = 0.0;
        for (int x : TYPES) r += speedBonusRaw(x);
        return r;
    }

    /**
     * For All this sums to 0.2, since only the Enhancer contributes.
     */
    public static double knockbackResist(int type) {
        if (type != ALL) return knockbackResistRaw(type);
        double r = 0.0;
        for (int x : TYPES) r += knockbackResistRaw(x);
        return r;
    }

    public static float lightningReduction(int type) {
        if (type != ALL) return lightningReductionRaw(type);
        float r = 0.0f;
        for (int x : TYPES) r = Math.max(r, lightningReductionRaw(x));
        return r;
    }

    public static float fallReduction(int type) {
        if (type != ALL) return fallReductionRaw(type);
        // Only one fall reduction can apply, so All keeps the largest: 0.5 from the Transmuter.
        float r = 0.0f;
        for (int x : TYPES) r = Math.max(r, fallReductionRaw(x));
        return r;
    }

    public static float efficiency(int type) {
        if (type != ALL) return efficiencyRaw(type);
        float r = 0.0f;
        for (int x : TYPES) r += efficiencyRaw(x);
        return r;
    }

    /**
     * Whether this affinity can make In immune to En detection.
     * All has it as soon as any of the six affinities has it.
     */
    public static boolean enImmune(int type) {
        // A raw value above 0 means the type has the immunity; All has it if any of the six does.
        if (type != ALL) return manipulatorEnImmuneRaw(type) > 0;
        for (int x : TYPES) if (manipulatorEnImmuneRaw(x) > 0) return true;
        return false;
    }
}
