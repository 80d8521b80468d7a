package net.fendaza.addon.client;

import java.util.HashSet;
import java.util.Set;

import net.fendaza.addon.ClientAddonState;
import net.minecraft.client.Minecraft;

/**
 * Client-side record of which entities are hidden by In, so renderers can ask once per owner whether
 * to hide it.
 */
public final class InFx {
    private InFx() {}

    /** Entity ids currently hidden by In. Client-only, so a plain set is enough. */
    private static final java.util.Set<Integer> HIDDEN = new java.util.HashSet<>();

    public static void set(int entityId, boolean tracked) {
        if (tracked) HIDDEN.add(entityId); else HIDDEN.remove(entityId);
    }

    /**
     * Is this owner hidden from the point of view of THIS client? The local player always sees their own
     * body, and Gyo reveals what In hides.
     */
    public static boolean hiddenFrom(int owner) {
        // The quick empty check skips the Minecraft lookup in the usual case where nothing is
        // hidden.
        if (HIDDEN.isEmpty() || !HIDDEN.contains(owner)) return false;
        Minecraft mc = Minecraft.m_91087_();
        // A null player never matches the owner, so the hidden result then depends on Gyo alone.
        if (mc.f_91074_ != null && mc.f_91074_.m_19879_() == owner) return false;
        return !ClientAddonState.gyo;
    }

    public static void clear() {
        HIDDEN.clear();
    }
}
