/*
 * Tests picking a Nen type at the glass while the hxhnentypeselect game rule is on. Clicking one
 * of the six type buttons sets that type and reveals it. Turning the rule off or clearing the kit
 * makes the click fail, and the type stays unrevealed. openGlass resets and reawakens the player,
 * so every case starts from a freshly rolled, hidden type.
 */
package net.fendaza.addon.network;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.fendaza.Game;
import net.fendaza.abilities.Combat;
import net.fendaza.addon.NenProfile;
import org.junit.jupiter.api.Test;
import standin.Host;

class PacketSelectNenTypeTest {
    /** With the game rule on, an awakened player's glass offers the six types. */
    private static String openGlass() {
        return Game.run("close", "/gamerule hxhnentypeselect true", "/hxh set nentype none", "/hxh forceawaken",
                "/setblock ~ ~ ~1 fendaza:nen_glass", "look 0 45", "use", "screen");
    }

    @Test
    void thePlayerChoosesTheType() {
        String out = openGlass();
        assertTrue(out.contains("3. [button] Emitter") && out.contains("6. [button] Specialist"), out);
        // Types run from 1 to 6, and type % 6 + 1 gives the next one, wrapping 6 to 1; a rolled 4,
        // for example, picks button 5. This proves the click changed the type.
        int other = Combat.get(Host.player()).getNenType() % 6 + 1;   // not the type rolled at awakening
        Game.run("click " + other, "tick 2");
        assertEquals(other, Combat.get(Host.player()).getNenType());
        assertTrue(NenProfile.typeRevealed(Host.player()));
    }

    @Test
    void choosingIsRefusedWhenTurnedOffOrNodesClosed() {
        openGlass();
        String out = Game.run("/gamerule hxhnentypeselect false", "click 3", "tick 2");
        assertTrue(out.contains("Choosing your Nen type is turned off."), out);
        assertFalse(NenProfile.typeRevealed(Host.player()));

        openGlass();
        out = Game.run("/hxh set kit none", "click 3", "tick 2");
        assertTrue(out.contains("Your nodes are not open yet. Find Kite."), out);
        assertFalse(NenProfile.typeRevealed(Host.player()));
    }
}
