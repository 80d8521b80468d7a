package net.fendaza.addon.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.fendaza.Game;
import net.fendaza.abilities.Combat;
import org.junit.jupiter.api.Test;
import standin.Host;

/** The HUD (job 64): Nen bar, selected technique, cooldowns and the info panel, shown only with Nen. */
class AddonHudTest {
    private static final Pattern BAR = Pattern.compile("\\) (\\d+) / (\\d+) \\[");

    @Test
    void showsTheNenBarTheSelectedTechniqueItsCooldownAndThePanel() {
        assertTrue(Game.run("hud").contains("fendaza:addon_hud: (nothing drawn)"), "nothing without Nen");

        Game.run("/hxh forceawaken", "/hxh set nentype enhancer", "/hxh set kit guanyin", "/hxh set nenlevel all 20",
                "/gamerule hxhgrateful true", "tick 2");
        String out = Game.run("hud");
        assertTrue(out.contains(") nen_attack ["), "the first technique is selected: " + out);
        Matcher bar = BAR.matcher(out);
        assertTrue(bar.find(), out);
        Combat c = Combat.get(Host.player());
        assertEquals((int) c.getMaxEnergy(), Integer.parseInt(bar.group(2)), "the bar shows the server's maximum");
        assertEquals(c.getCurrentEnergy(), Integer.parseInt(bar.group(1)), 5f, "and the aura left");

        out = Game.run("scroll -1", "scroll -1", "scroll -1", "hud");
        assertTrue(out.contains("Aspect of Guanyin ["), "the wheel moves the selection: " + out);
        out = Game.run("key Z", "tick 3", "hud");
        assertTrue(out.contains(") Aspect of Guanyin [#FFFFFF]"), "its cooldown is listed: " + out);
        assertTrue(out.matches("(?s).*\\) 3\\.\\ds \\[#FF5555].*"), "with the time left: " + out);
        bar = BAR.matcher(out);
        assertTrue(bar.find(), out);
        assertEquals(c.getCurrentEnergy(), Integer.parseInt(bar.group(1)), 5f, "the bar follows the 200 aura spent");

        out = Game.run("key Q", "hud");
        assertTrue(out.contains(") nen_attack ["), "Q resets the selection: " + out);

        assertFalse(out.contains("Gyo: "), out);
        out = Game.run("key Y", "tick 6", "hud");
        assertTrue(out.contains(") Gyo:  [") && out.contains(") On [#FFFF55]"), "the panel lists Gyo: " + out);
    }
}
