package net.fendaza.addon.client;

import net.minecraft.world.entity.player.Player;

/**
 * Client-side aura colour palette of 20 colours.
 */
public final class AuraColours {
    private AuraColours() {}

    private static final int[] RGB = {
            0xFFBF00,
            0x00AFFF,
            0xC40C00,
            0x5A46EB,
            0x28E646,
            0xA03CFF,
            0xFF5ABE,
            0xF5F5FF,
            0x0C0C10,
            0xFFEC46,
            0xC8CDD7,
            0xAAFF3C,
            0x00E6E6,
            0xFF7050,
            0x009688,
            0x64646E,
            0x00602C,
            0x8C0022,
            0x3E2096,
            0x1A0E42
    };

    /** Tint for the player's set permanent colour (1-based id); unset falls back to the first entry. */
    public static int rgb(Player p) {
        // A missing tag or a null player gives 0, which is treated as unset.
        int id = p == null ? 0 : p.getPersistentData().m_128451_("HxHCraft_PermanentAuraColor");
        // Ids are 1-based. An id above 20 is clamped to the last entry, so 25 still yields the
        // 20th colour.
        int i = id > 0 ? id - 1 : 0;
        return RGB[Math.min(i, RGB.length - 1)];
    }
}
