/*
 * Checks that forceawaken gives kit 1, unlocks Nen, and rolls a talent and a type from 1 to 6
 * without revealing the type. A second call on the same player is refused and prints no success
 * message.
 */
package net.fendaza.commands;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.fendaza.Game;
import net.fendaza.abilities.Combat;
import net.fendaza.addon.NenProfile;
import org.junit.jupiter.api.Test;
import standin.Host;

class ForceAwakenCommandTest {
    @Test
    void awakensOnceThenRefuses() {
        String out = Game.run("/hxh forceawaken");
        assertTrue(out.contains("Your Nen has been awakened."), out);
        assertTrue(out.contains("Awakened Nen for Dev"), out);
        Combat c = Combat.get(Host.player());
        assertEquals(1, c.getCurrentKit());
        assertTrue(c.hasNenUnlocked());
        assertNotNull(NenProfile.peekTalent(Host.player()), "talent rolled");
        assertTrue(c.getNenType() >= 1 && c.getNenType() <= 6, "type rolled: " + c.getNenType());
        assertFalse(NenProfile.typeRevealed(Host.player()));

        // Naming the player explicitly targets the same one, so this call reaches the
        // already-awakened branch.
        out = Game.run("/hxh forceawaken Dev");
        assertTrue(out.contains("Dev has already awakened Nen"), out);
        assertFalse(out.contains("Awakened Nen for"), out);
    }
}
