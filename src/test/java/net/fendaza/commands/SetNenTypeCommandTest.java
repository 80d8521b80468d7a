package net.fendaza.commands;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.fendaza.Game;
import net.fendaza.abilities.Combat;
import org.junit.jupiter.api.Test;
import standin.Host;

class SetNenTypeCommandTest {
    @Test
    void setsTheTypeAndRefusesAnUnknownOne() {
        String out = Game.run("/hxh set nentype enhancer");
        assertTrue(out.contains("Your Nen-Type has been set to: Enhancement"), out);
        assertEquals(1, Combat.get(Host.player()).getNenType());
        out = Game.run("/hxh set nentype wizard");
        assertTrue(out.contains("Unknown nen type 'wizard'"), out);
    }
}
