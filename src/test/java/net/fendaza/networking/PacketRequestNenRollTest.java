/*
 * Drives a nen glass from the console: openGlass awakens the player, places the glass one block
 * ahead, uses it and returns the screen text, then each test clicks the screen's first button and
 * checks whether the Nen type became revealed.
 */
package net.fendaza.networking;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.fendaza.Game;
import net.fendaza.abilities.Combat;
import net.fendaza.addon.Affinity;
import net.fendaza.addon.NenProfile;
import org.junit.jupiter.api.Test;
import standin.Host;

class PacketRequestNenRollTest {
    /** A placed glass (its default state is ready) in front of an awakened player, and its screen open. */
    private static String openGlass() {
        return Game.run("close", "/hxh set nentype none", "/hxh forceawaken", "/setblock ~ ~ ~1 fendaza:nen_glass",
                "look 0 45", "use", "screen");
    }

    @Test
    void theWaterRevealsTheNenType() {
        assertTrue(openGlass().contains("Send my aura into the water"));
        assertFalse(NenProfile.typeRevealed(Host.player()));
        // The type is checked only after two ticks have passed following the click, together with
        // the opening line of the reveal.
        String out = Game.run("click 1", "tick 2", "screen");
        assertTrue(NenProfile.typeRevealed(Host.player()));
        assertTrue(out.contains("Your aura slips into the water..."), out);
        int type = Combat.get(Host.player()).getNenType();
        assertNotEquals(0, type);

        // A second click on the same button skips the rest of the reveal, so the result is read at
        // once, with no ticks.
        out = Game.run("click 1", "screen");    // Skip the reveal
        assertTrue(out.contains("Your Nen type is shown") && out.contains(Affinity.name(type)), out);
    }

    @Test
    void closedNodesAreRefused() {
        openGlass();
        // Kit is set to none just before the click, so the same button now refuses and the type
        // stays hidden.
        String out = Game.run("/hxh set kit none", "click 1", "tick 2");
        assertTrue(out.contains("Your nodes are not open yet. Find Kite."), out);
        assertFalse(NenProfile.typeRevealed(Host.player()));
    }
}
