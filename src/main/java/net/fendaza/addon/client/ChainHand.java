package net.fendaza.addon.client;

import java.util.HashSet;
import java.util.Set;

/**
 * Client cache of entity ids whose chain hand is currently shown. Read by
 * {@link ChainHandLayer} and {@link ChainHandClientEvents} so the hand chains
 * draw only while the flag is set.
 */
public final class ChainHand {
    private ChainHand() {}

    private static final Set<Integer> ACTIVE = new HashSet<>();

    public static void set(int entityId, boolean on) {
        if (on) ACTIVE.add(entityId); else ACTIVE.remove(entityId);
    }

    public static boolean has(int entityId) {
        // Checks the empty set first to skip the contains lookup when no hands are shown.
        return !ACTIVE.isEmpty() && ACTIVE.contains(entityId);
    }

    public static void clear() { ACTIVE.clear(); }
}
