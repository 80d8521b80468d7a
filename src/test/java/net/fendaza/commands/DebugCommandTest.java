/*
 * Checks that /hxh debug prints the caller's own state in chat, including kit, unlock flag,
 * talent, and each skill's level with its experience.
 */
package net.fendaza.commands;

import static org.junit.jupiter.api.Assertions.assertTrue;

import net.fendaza.Game;
import org.junit.jupiter.api.Test;

class DebugCommandTest {
    @Test
    void printsTheReportOfTheCaller() {
        String out = Game.run("/hxh forceawaken", "/hxh set nenlevel ren 7", "/hxh set talent oneinthousand",
                "/hxh debug");
        assertTrue(out.contains("[chat] [hxh debug] kit=1 nenUnlocked=true"), out);
        assertTrue(out.contains("talent=One in a thousand"), out);
        assertTrue(out.contains("Ren 7 (0.0 xp)"), out);
    }
}
