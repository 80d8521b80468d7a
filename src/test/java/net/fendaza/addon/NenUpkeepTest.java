package net.fendaza.addon;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.fendaza.Game;
import net.fendaza.abilities.Combat;
import org.junit.jupiter.api.Test;
import standin.Host;

/** Aura running out: the upkeep of Ren and of the forms, and the techniques refused on an empty pool. */
class NenUpkeepTest {

    /** Runs single ticks until the output shows the text; everything shown meanwhile. */
    private static String tickUntil(String text, int max) {
        StringBuilder seen = new StringBuilder();
        // Stops at the first tick that shows the text, after at most max ticks; callers still
        // assert, since max may run out first.
        for (int i = 0; i < max && seen.indexOf(text) < 0; i++) seen.append(Game.run("tick"));
        return seen.toString();
    }

    @Test
    void upkeepRunningOutSwitchesRenAndKenOffAndEmptyAuraRefusesThem() {
        // At level 100 Ren's upkeep outruns Ten's refill many times over.
        Game.run("/hxh forceawaken", "/hxh set nentype enhancer", "/hxh set talent common", "/hxh set nenlevel all 100");
        Combat c = Combat.get(Host.player());
        assertTrue(Game.run("key F").contains("Ren: On"));
        String out = tickUntil("Energy depleted! Ren deactivated.", 400);
        assertTrue(out.contains("Energy depleted! Ren deactivated."), out);
        assertFalse(c.isAuraActive());
        // The pool is empty, so every technique is refused for lack of energy, not for its level.
        out = Game.run("key F", "key G", "key C", "key I", "key Y");
        for (String refusal : new String[] {"Not enough energy to activate Ren!", "Not enough energy for En",
                "Not enough energy for Ken", "Not enough energy for In", "Not enough energy for Gyo"})
            assertTrue(out.contains(refusal), refusal + " in " + out);
        // At level 20 three seconds of Ten pay for Ken's first second, then its upkeep outruns Ten.
        Game.run("/hxh set nenlevel all 20", "tick 60");
        // The 60 ticks of Ten must first refill enough for Ken to switch on.
        assertTrue(Game.run("key C").contains("Ken: On"));
        out = tickUntil("Energy depleted! Ken deactivated.", 200);
        assertTrue(out.contains("Energy depleted! Ken deactivated."), out);
        // Running out switches Ken off in the data, not only in the message.
        assertFalse(NenAddonData.get(Host.player()).ken);
    }
}
