/*
 * Drives the vow screen with key O and numbered clicks, checking its text dumps, and checks that a
 * sworn Limitation or Vow takes hold at once. The tests share one player, so each begins with
 * fresh(), which closes any screen and resets the nen type and awakening. The click numbers are
 * button positions on the page then shown, so each sequence depends on the screen's layout and on
 * the level and kit set just before it.
 */
package net.fendaza.addon;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.fendaza.Game;
import net.fendaza.abilities.Combat;
import org.junit.jupiter.api.Test;
import standin.Host;

class VowsTest {
    /**
     * The screen is closed first, so clicks left from a previous test's open page cannot land on
     * the wrong buttons.
     */
    private static void fresh() {
        Game.run("close", "/hxh set nentype none", "/hxh forceawaken");
    }

    @Test
    void aLimitationIsSwornThroughTheVowPages() {
        fresh();
        String out = Game.run("key O", "click 6", "click 1", "click 2", "screen");
        assertTrue(out.contains("LIMITATIONS: TEN") && out.contains("1. [button] Ten can only be used while crouched"), out);
        // The first click opens a confirmation that warns the choice is permanent; only the second
        // click swears it.
        out = Game.run("click 1", "screen");
        assertTrue(out.contains("ARE YOU SURE?") && out.contains("This can never be removed."), out);
        out = Game.run("click 1", "tick");
        assertTrue(out.contains("Limitation sworn: Ten can only be used while crouched (+5% speed, durability, damage and regen)"), out);
        assertTrue(Vows.has(Host.player(), "ten_l1"));
        // The rule holds at once: standing up, Ten goes off.
        assertTrue(out.contains("Ten: Off"), out);
        assertFalse(Combat.get(Host.player()).isTenActive());
        // The Ten row's tally on the page now shows the sworn limitation.
        assertTrue(Game.run("screen").contains("1. [button] Ten   [0C  1L  0V]"));
    }

    @Test
    void aLockRefusesItsSkillAndShutsOutItsGroup() {
        fresh();
        // The level is raised to 3 before the pages open, which makes the Ren vows available to
        // swear.
        String out = Game.run("/hxh set nenlevel level 3", "key O", "click 6", "click 3", "click 3", "click 2", "click 1", "tick");
        assertTrue(out.contains("Vow sworn: I cannot use Ren anymore, so my Zetsu grows stronger"), out);
        // F tries to use Ren after the vow; it must be refused and the aura must stay off.
        out = Game.run("close", "key F", "tick");
        assertTrue(out.contains("You swore never to use Ren again"), out);
        assertFalse(Combat.get(Host.player()).isAuraActive());
        out = Game.run("key O", "screen");
        // The locked skill's slider reads 0.000 and inactive, next to the LOCKED label.
        assertTrue(out.contains("[slider] Size 1.0x = 0.000 (inactive)") && out.contains("LOCKED"), out);
        // The other Ren locks share its group: only the En vow is left to swear on Ren.
        out = Game.run("click 6", "click 3", "screen");
        assertTrue(out.contains("Vow  -  severe penalty, the strongest boost  (1 left)"), out);
    }

    @Test
    void aBrokenVowKills() {
        fresh();
        // The vow is broken at once by pressing Z, and the player dies in the same run.
        String out = KitSteps.swearOnAttack(3, 2, "key Z", "tick");
        assertTrue(out.contains("Your vow is broken: If I use Attack above 70% health, I die"), out);
        assertTrue(out.contains("Dev died"), out);
    }

    @Test
    void theEverythingVowNeedsJajankenAtLevelSixty() {
        fresh();
        // Kit and level are set before the pages open, so the Jajanken rows and the level-60 vow
        // are shown.
        Game.run("/hxh set nentype enhancer", "/hxh set kit jajanken", "/hxh set nenlevel level 60");
        // Hatsu: Jajanken: Rock is row 13 of the list; its fifth Vow is "I'll use everything."
        Game.run("key O", "click 6");
        for (int i = 0; i < 8; i++) Game.run("click 9");
        String out = Game.run("click 5", "click 3", "click 5", "screen");
        assertTrue(out.contains("\"I'll use everything.\""), out);
        // The level drops to 10 while the page stays open, so the requirement is checked when the
        // vow is sworn, not when the page was opened.
        out = Game.run("/hxh set nenlevel level 10", "click 1", "tick");
        assertTrue(out.contains("You need Jajanken at Level 60 to swear that"), out);
        // After the refusal the vow must not have been recorded.
        assertFalse(Vows.has(Host.player(), Vows.EVERYTHING_VOW));
    }
}
