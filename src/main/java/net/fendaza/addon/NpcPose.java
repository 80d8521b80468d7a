package net.fendaza.addon;

/**
 * Pose state the Nen aura is read from. {@link #tPose()} and {@link #stance()}
 * default to false and 0.
 */
public interface NpcPose {

    /** Whether the arms are held out. */
    boolean armsOut();

    /** Whether in a T-pose. */
    default boolean tPose() { return false; }

    /** Current stance; 0 = none. */
    default int stance() { return 0; }
}
