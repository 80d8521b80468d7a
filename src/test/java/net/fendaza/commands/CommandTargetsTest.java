/*
 * Checks the [targets] argument. @a and @p reach the test player, setting type 3 and level 12. @e,
 * which can select entities other than players, is rejected, so no permanent aura colour is
 * stored.
 */
package net.fendaza.commands;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.fendaza.Game;
import net.fendaza.abilities.Combat;
import org.junit.jupiter.api.Test;
import standin.Host;

/** The optional [targets] argument takes player names and player selectors only. */
class CommandTargetsTest {
    @Test
    void targetsTakePlayersAndRefuseOtherSelectors() {
        String out = Game.run("/hxh set nentype emitter @a", "/hxh set nenlevel level 12 @p");
        assertTrue(out.contains("Nen-Type set to Emission for Dev"), out);
        // Emitter is stored as type 3.
        assertEquals(3, Combat.get(Host.player()).getNenType());
        assertEquals(12, Combat.get(Host.player()).getHatsuLevel());

        Game.run("/hxh set auracolour red @e");
        assertFalse(Host.player().getPersistentData().m_128441_("HxHCraft_PermanentAuraColor"));
    }
}
