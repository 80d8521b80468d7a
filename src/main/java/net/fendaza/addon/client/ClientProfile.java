package net.fendaza.addon.client;

import net.fendaza.addon.Talent;

/** Client cache of the local player's profile as sent by the server. */
public final class ClientProfile {

    private ClientProfile() {}

    /**
     * Stored raw; talent() maps it back through Talent.byOrdinal.
     */
    public static int talent;           // Talent ordinal
    public static boolean revealed;     // Nen type revealed to the player
    public static boolean canSelectType; // player may still choose their Nen type

    /**
     * All three fields are overwritten together, so each server update fully replaces the cached
     * profile.
     */
    public static void set(int talentOrdinal, boolean revealed, boolean canSelectType) {
        talent = talentOrdinal;
        ClientProfile.revealed = revealed;
        ClientProfile.canSelectType = canSelectType;
    }

    public static Talent talent() { return Talent.byOrdinal(talent); }
}
