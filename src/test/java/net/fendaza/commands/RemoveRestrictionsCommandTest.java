/*
 * Checks that remove restrictions clears sworn vows and prayers and reports how many were removed.
 * When nothing is left, it says so instead. The vow is sworn by clicking through the Mastery
 * screen, so the test depends on that screen's button order.
 */
package net.fendaza.commands;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.fendaza.Game;
import net.fendaza.addon.NenAddonData;
import org.junit.jupiter.api.Test;
import standin.Host;

class RemoveRestrictionsCommandTest {
    @Test
    void liftsASwornRuleOrPrayersAndRefusesWhenNothingIsLeft() {
        // Swear "Limitation on Ten" through the Mastery screen's Vows page.
        Game.run("/hxh forceawaken", "/hxh set nenlevel all 60", "key O", "click 7", "click 1", "click 2",
                "click 1", "click 1", "close");
        // The same data object is read again after each command and shows the later changes, so it
        // is fetched only once here.
        NenAddonData d = NenAddonData.get(Host.player());
        assertEquals(1, d.vows.size(), "vow sworn");

        String out = Game.run("/hxh remove restrictions");
        assertTrue(out.contains("All your Nen restrictions have been removed."), out);
        assertTrue(out.contains("Removed 1 restriction(s) from Dev"), out);
        assertTrue(d.vows.isEmpty());

        out = Game.run("/hxh remove restrictions @a");
        assertTrue(out.contains("Dev has no Nen restrictions"), out);

        // Prayers alone count as something to lift.
        out = Game.run("/hxh set gratitude 3", "/hxh remove restrictions");
        // A gratitude of 3 counts as one restriction, not three.
        assertTrue(out.contains("Removed 1 restriction(s) from Dev"), out);
        assertEquals(0, d.prayers);
    }
}
