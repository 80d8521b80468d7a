package net.fendaza.addon.client;

import java.util.HashSet;
import java.util.Set;

/**
 * Client-side set of entity ids whose <b>open eyes</b> are currently visible, i.e. the eye texture is
 * drawn on top of the face (see {@link EmperorEyesLayer}).
 */
public final class EmperorEyes {

    private EmperorEyes() {}

    /**
     * This is a plain HashSet with no locking, so it is only meant to be touched from one thread.
     */
    private static final Set<Integer> ACTIVE = new HashSet<>();

    public static void set(int entityId, boolean on) {
        if (on) ACTIVE.add(entityId);
        else ACTIVE.remove(entityId);
    }

    public static boolean has(int entityId) {
        // Fast path: if no one has open eyes (the default state) skip the hash lookup entirely.
        return !ACTIVE.isEmpty() && ACTIVE.contains(entityId);
    }

    /** Drop every entry. */
    public static void clear() {
        // This also serves to reset the state, for example when entity ids stop being valid.
        ACTIVE.clear();
    }
}
