package net.fendaza.addon;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/** Vows chosen by the local player, as synced to the client. */
public final class ClientVows {
    private ClientVows() {}

    public static final Set<String> chosen = new LinkedHashSet<>();

    /**
     * Replaces the whole set. The LinkedHashSet keeps the synced order and drops duplicate ids.
     */
    public static void set(List<String> ids) {
        chosen.clear();
        chosen.addAll(ids);
    }

    /** How many chosen vows match this target and kind. */
    public static int count(String target, Vows.Kind kind) {
        int n = 0;
        for (String id : chosen) {
            Vows.Rule r = Vows.RULES.get(id);
            // Ids with no entry in Vows.RULES are skipped rather than counted.
            if (r != null && r.target().equals(target) && r.kind() == kind) n++;
        }
        return n;
    }
}
