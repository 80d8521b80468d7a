/*
 * Lists the seven Nen skills, each pairing a display label with a player-facing description,
 * together with a shared level cap of 100 and a quadratic XP-per-level curve.
 */
package net.fendaza.addon;

/**
 * The seven Nen skills.
 */
public enum NenSkill {

    TEN("Ten",
            "Always on after awakening: +20% speed, durability and damage at level 1. Durability and damage reach +300% at level 100; speed grows +1.1% per level. Also gives Jump Boost II. Also regenerates aura."),
    ZETSU("Zetsu", "Better stealth, much faster Nen recovery (always more than Ten), smaller damage penalty."),
    REN("Ren", "Ren doubles your Ten. Higher levels give a bigger aura and lower aura upkeep."),
    EN("En", "Larger En radius. Shows everything in range as glowing, except Nen users whose In is at or above your En level."),
    HATSU("Hatsu",
            "Abilities cost less aura the more you use them, and Hatsu abilities hit harder: about +29% damage at level 100, then +0.6% for every level above 100."),
    IN("In", "Hides your Nen. En can only sense you if its level beats your In, and Chains / Bungee Gum turn invisible. At Genius you choose whether they show."),
    GYO("Gyo", "Lets you see Nen hidden by In, and read the grade of whoever you look at, up to the grade of your own Gyo.");

    /** Maximum level for any Nen skill. */
    public static final int MAX_LEVEL = 100;

    /**
     * Short display name, used in command feedback such as "Ren set to level 40".
     */
    public final String label;
    public final String description;

    NenSkill(String label, String description) {
        this.label = label;
        this.description = description;
    }

    /** XP needed to advance from {@code level} to {@code level+1}. */
    public static int xpToNext(int level) {
        // Cost grows with the square of the level, starting from 20. Level 0 needs 20, level 10
        // needs 20 + (int) 12.0 = 32, and level 100 needs 20 + 1200 = 1220. The cast truncates
        // toward zero.
        return 20 + (int) (level * level * 0.12);
    }
}
