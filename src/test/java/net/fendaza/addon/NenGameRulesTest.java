/*
 * Checks that the awakening gamerules reshape the rolls and that hxhnentypeselect changes what the
 * glass offers. rolls resets and re-awakens n times and gathers tagged strings into one set, so an
 * assertion can only ask whether a value came up at least once, or never, across every pass. The
 * first test compares 40 rolls with the three rules at their defaults against 40 with all three
 * on. The second uses the glass once with hxhnentypeselect off and once with it on.
 */
package net.fendaza.addon;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashSet;
import java.util.Set;

import net.fendaza.Game;
import net.fendaza.abilities.Combat;
import org.junit.jupiter.api.Test;
import standin.Host;

/**
 * The game rules (job 63): each one changes what the code that reads it does. hxhgrateful's tests are
 * GuanyinTest's (netero(level, grateful)): off, Guanyin answers only the sworn Vow; on, it answers anyway.
 */
class NenGameRulesTest {
    /** Resets and re-awakens the character n times; what the rolls gave: "type:N", "talent:id", "colour:N". */
    private static Set<String> rolls(int n) {
        // A set, so repeats of the same type, talent or colour collapse and only which values
        // appeared matters.
        Set<String> seen = new HashSet<>();
        for (int i = 0; i < n; i++) {
            // The type goes back to none before each forceawaken so every pass rolls a new
            // awakening.
            Game.run("/hxh set nentype none", "/hxh forceawaken");
            seen.add("type:" + Combat.get(Host.player()).getNenType());
            seen.add("talent:" + NenProfile.talent(Host.player()).id);
            seen.add("colour:" + Host.player().getPersistentData().m_128451_("HxHCraft_PermanentAuraColor"));
        }
        return seen;
    }

    @Test
    void theAwakeningRollRulesChangeTheRolls() {
        // Querying a rule with no value prints its current setting. Splitting with limit -1 keeps
        // trailing empty pieces, so the piece count minus one equals the number of "false"
        // reports; 3 means all three rules start off.
        String out = Game.run("/gamerule hxhtalented", "/gamerule hxhrarenencolours", "/gamerule hxhNenTypeChanceEqual");
        assertEquals(3, out.split("is currently set to: false", -1).length - 1, out);
        // Forty rolls make the presence checks below near-certain; a one-in-six outcome, for
        // example, is missed by all forty only with probability (5/6)^40, about 0.0007.
        Set<String> plain = rolls(40);
        assertTrue(plain.contains("talent:common"), "most awakeners are Common: " + plain);
        assertTrue(plain.contains("colour:" + NenRarity.WHITE), "white is the commonest colour: " + plain);

        Game.run("/gamerule hxhtalented true", "/gamerule hxhrarenencolours true", "/gamerule hxhNenTypeChanceEqual true");
        Set<String> ruled = rolls(40);
        assertFalse(ruled.contains("talent:common"), "hxhtalented: never Common: " + ruled);
        assertFalse(ruled.contains("colour:" + NenRarity.WHITE), "hxhrarenencolours: never white: " + ruled);
        assertTrue(ruled.contains("type:6"), "hxhNenTypeChanceEqual: a Specialist one time in six: " + ruled);
    }

    @Test
    void hxhnentypeselectLetsTheGlassChooseTheType() {
        Game.run("/hxh set nentype none", "/hxh forceawaken", "/setblock 0 64 2 fendaza:nen_glass",
                "/give Dev minecraft:water_bucket", "/give Dev minecraft:oak_leaves", "look 0 30",
                "select 0", "use", "select 1", "use", "select 2");
        String out = Game.run("use", "screen");
        assertTrue(out.contains("1. [button] Send my aura into the water"), "rule off: the leaf reveals: " + out);
        assertFalse(out.contains("Transmuter"), out);

        // The screen is closed before the rule changes, so the next use opens it again with the
        // rule in force.
        out = Game.run("close", "/gamerule hxhnentypeselect true", "use", "screen");
        assertTrue(out.contains("2. [button] Transmuter"), "rule on: the type is chosen: " + out);
        assertFalse(out.contains("Send my aura into the water"), out);
    }
}
