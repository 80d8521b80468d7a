/*
 * Checks the set talent literal, which both sets a talent by name and, given get, reports it. The
 * talent starts unrolled, a mixed-case name is accepted, and an unknown name leaves the talent
 * unchanged.
 */
package net.fendaza.commands;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.fendaza.Game;
import net.fendaza.addon.NenProfile;
import net.fendaza.addon.Talent;
import org.junit.jupiter.api.Test;
import standin.Host;

class TalentCommandTest {
    @Test
    void setsAndReadsTheTalentUnderOneMergedLiteral() {
        String out = Game.run("/hxh set talent get");
        assertTrue(out.contains("Dev: not rolled yet"), out);

        // get with @s reports the caller's own talent.
        out = Game.run("/hxh set talent OneInMillion", "/hxh set talent get @s");
        assertTrue(out.contains("Talent of Dev set to One in a million"), out);
        assertTrue(out.contains("Dev: One in a million"), out);
        assertEquals(Talent.ONE_IN_MILLION, NenProfile.peekTalent(Host.player()));

        out = Game.run("/hxh set talent genius");
        assertTrue(out.contains("Unknown talent 'genius'. Try: common, oneinthousand"), out);
        assertEquals(Talent.ONE_IN_MILLION, NenProfile.peekTalent(Host.player()));
    }
}
