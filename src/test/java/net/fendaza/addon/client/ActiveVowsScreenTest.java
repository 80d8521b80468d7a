/*
 * Checks that page 3 of the Mastery screen (key O) lists the rules the player has sworn. It is
 * empty at first. After a Limitation on Ten is sworn through page 2, it lists one rule, marked as
 * not removable, together with its combined bonus.
 */
package net.fendaza.addon.client;

import static org.junit.jupiter.api.Assertions.assertTrue;

import net.fendaza.Game;
import org.junit.jupiter.api.Test;

class ActiveVowsScreenTest {
    @Test
    void page3ListsTheSwornRules() {
        String out = Game.run("/hxh forceawaken", "key O", "click 6", "click 12", "screen");
        assertTrue(out.contains("(ActiveVowsScreen)") && out.contains("You have not sworn anything yet."), out);
        // < Page 2, then a Limitation on Ten, then back to page 3
        out = Game.run("click 3", "click 1", "click 2", "click 1", "click 1", "click 12", "screen");
        assertTrue(out.contains("1 rule(s) sworn. None can be removed."), out);
        assertTrue(out.contains("TEN") && out.contains("Limitation: Ten can only be used while crouched")
                && out.contains("Combined: +5% speed, durability, damage and regen"), out);
    }
}
