package net.fendaza.addon.client;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;

/**
 * Client-side state for the Laplace effect, keyed by the owner's entity id: which entities are the
 * owner's double and devil, and whether the owner is affected.
 */
public final class LaplaceFx {

    private LaplaceFx() {}

    private record Rec(int doubleId, int devilId, boolean affected) {}

    private static final Map<Integer, Rec> RECS = new HashMap<>();

    /**
     * Records an owner's state; when the effect is inactive the owner's record is removed, so at
     * most one record exists per owner.
     */
    public static void set(int owner, int doubleId, int devilId, boolean active, boolean affected) {
        if (active) RECS.put(owner, new Rec(doubleId, devilId, affected));
        else RECS.remove(owner);
    }

    public static boolean isEmpty() {
        return RECS.isEmpty();
    }

    /** An owner's real body is hidden while their record is marked affected. */
    public static boolean hideReal(int entityId) {
        Rec r = RECS.get(entityId);
        return r != null && r.affected();
    }

    public static boolean hideDevil(int entityId) {
        // Hidden while its owner is affected; a devil without any record is always hidden.
        for (Rec r : RECS.values()) {
            // Returns on the first record that matches, so a devil id shared by two owners follows
            // whichever one the map yields first.
            if (r.devilId() == entityId) return r.affected();
        }
        return true;
    }

    /** The double shows while its owner is affected, and always to the owner themselves. */
    public static boolean showDouble(int entityId) {
        Minecraft mc = Minecraft.m_91087_();
        for (Map.Entry<Integer, Rec> e : RECS.entrySet()) {
            if (e.getValue().doubleId() != entityId) continue;
            // The local player always sees their own double, even while not affected.
            return e.getValue().affected()
                    || (mc.f_91074_ != null && mc.f_91074_.m_19879_() == e.getKey());
        }
        // An entity that is not a known double is never shown.
        return false;
    }

    /** The owners that are currently affected. */
    public static Iterable<Integer> hiddenUsers() {
        // Returns a new list each call, so later changes to the state do not affect a list already
        // handed out.
        List<Integer> out = new ArrayList<>();
        for (Map.Entry<Integer, Rec> e : RECS.entrySet()) if (e.getValue().affected()) out.add(e.getKey());
        return out;
    }

    public static void clear() {
        RECS.clear();
    }
}
