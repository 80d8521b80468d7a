package net.fendaza.addon;

/** The aura poses, each giving a {size, power} zone for the right arm, left arm, torso and legs.
 *  Zone sizes are clamped to {@link #MAX_SIZE}.
 */
public enum AuraForm {
    /** No aura on any zone. */
    NONE(zone(0f, 0f), zone(0f, 0f), zone(0f, 0f), zone(0f, 0f)),
    /** The same aura on every zone. */
    KEN(zone(1.1f, 0.75f), zone(1.1f, 0.75f), zone(1.1f, 0.75f), zone(1.1f, 0.75f)),
    /** Aura on the right arm only. */
    KO(zone(1.15f, 1.0f), zone(0f, 0f), zone(0f, 0f), zone(0f, 0f));

    /** Hard ceiling for any single zone's size. */
    public static final float MAX_SIZE = 1.25f;

    /** One zone's target pose. */
    public record Zone(float size, float power) {}

    /**
     * Size is capped at MAX_SIZE when the constant is built; power is not clamped.
     */
    private static Zone zone(float size, float power) {
        return new Zone(Math.min(MAX_SIZE, size), power);
    }

    public final Zone rightArm, leftArm, torso, legs;

    AuraForm(Zone rightArm, Zone leftArm, Zone torso, Zone legs) {
        this.rightArm = rightArm;
        this.leftArm = leftArm;
        this.torso = torso;
        this.legs = legs;
    }

    public static AuraForm byId(int id) {
        AuraForm[] v = values();
        // Out-of-range ids, including negatives, fall back to NONE rather than throwing.
        return id >= 0 && id < v.length ? v[id] : NONE;
    }

    /** The pose for the current state. KO wins over KEN. */
    public static AuraForm of(boolean ken, boolean ko) {
        if (ko) return KO;
        return ken ? KEN : NONE;
    }
}
