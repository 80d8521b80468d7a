package net.fendaza.addon.client;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.fendaza.Game;
import org.junit.jupiter.api.Test;

/**
 * The HUD (job 64): cooldowns and the info panel, shown only with Nen (the Nen bar is checked in
 * CombatStateTest, the selection in ClientAbilityHandlerTest).
 */
class AddonHudTest {
    @Test
    void showsTheCooldownsAndThePanelOnlyWithNen() {
        // Before awakening, the HUD layer draws nothing at all.
        assertTrue(Game.run("hud").contains("fendaza:addon_hud: (nothing drawn)"), "nothing without Nen");

        Game.run("/hxh forceawaken", "/hxh set nentype enhancer", "/hxh set kit guanyin", "/hxh set nenlevel all 20",
                "/gamerule hxhgrateful true", "tick 2");
        // The three scrolls reach Aspect of Guanyin and Z uses it, which starts the cooldown the
        // list is checked for.
        String out = Game.run("scroll -1", "scroll -1", "scroll -1", "key Z", "tick 3", "hud");
        assertTrue(out.contains(") Aspect of Guanyin [#FFFFFF]"), "its cooldown is listed: " + out);
        // Three ticks after use, the time left reads as 3.x s; the regex accepts any tenths digit,
        // so rounding is not pinned.
        assertTrue(out.matches("(?s).*\\) 3\\.\\ds \\[#FF5555].*"), "with the time left: " + out);

        // The panel lists Gyo only once Y has turned it on.
        assertFalse(out.contains("Gyo: "), out);
        out = Game.run("key Y", "tick 6", "hud");
        assertTrue(out.contains(") Gyo:  [") && out.contains(") On [#FFFF55]"), "the panel lists Gyo: " + out);
    }
}
