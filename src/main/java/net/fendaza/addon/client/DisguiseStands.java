package net.fendaza.addon.client;

import net.minecraft.client.player.AbstractClientPlayer;

/**
 * Collects the live player stand-ins for a disguised entity from both disguise
 * mechanisms ({@link NeedleDisguise} and {@link DisguiseHandler}). The list is empty
 * if {@code entityId} isn't wearing a player's form via either.
 */
public final class DisguiseStands {
    private DisguiseStands() {
    }

    public static java.util.List<AbstractClientPlayer> standInsFor(int entityId) {
        java.util.List<AbstractClientPlayer> out = new java.util.ArrayList<>(2);
        AbstractClientPlayer a = NeedleDisguise.standInFor(entityId);
        if (a != null) out.add(a);
        AbstractClientPlayer b = DisguiseHandler.standInFor(entityId);
        if (b != null) out.add(b);
        return out;
    }
}
