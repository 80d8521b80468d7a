package net.fendaza.addon.client;

import java.util.HashMap;
import java.util.Map;

/**
 * Client cache of entities currently bound by someone's chain.
 *
 * {@code victim entity id -> caster entity id}. {@link #isEmpty()} lets readers
 * short-circuit when no marks are out.
 */
public final class ChainMarks {
    private ChainMarks() {}

    private static final Map<Integer, Integer> MARKS = new HashMap<>();

    public static void set(int victim, int owner, boolean on) {
        // A victim holds at most one mark; setting a new owner replaces the old one.
        if (on) MARKS.put(victim, owner); else MARKS.remove(victim);
    }

    public static boolean isEmpty() { return MARKS.isEmpty(); }

    /** every marked victim → its catcher's entity id. */
    static Map<Integer, Integer> all() { return MARKS; }

    public static void clear() { MARKS.clear(); }
}
