/*
 * Tests choosing a Hatsu on the Water Divination screen. The Choose button is inactive below level
 * 10, and choosing at level 10 sets kit 14 and its Hatsu text. A second choice is refused until
 * level 15. A choice is also refused when the Nen type no longer matches or the kit has been
 * cleared. Each case starts through revealEnhancer.
 */
package net.fendaza.addon.network;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.fendaza.Game;
import net.fendaza.abilities.Combat;
import org.junit.jupiter.api.Test;
import standin.Host;

class PacketSelectHatsuTest {
    /** An awakened Enhancer who has just seen the type in the water: the Hatsu options are on screen. */
    private static String revealEnhancer() {
        // Setting the type to none first resets the player, so forceawaken works again; an already
        // awakened player would be refused. The glass is placed one block ahead, and the view is
        // tilted 45 degrees down so that use hits it.
        return Game.run("close", "/hxh set nentype none", "/hxh forceawaken", "/hxh set nentype enhancer",
                "/setblock ~ ~ ~1 fendaza:nen_glass", "look 0 45", "use", "click 1", "tick 2",
                "click 1", "click 1", "screen");   // skip the reveal, dismiss the pop-up
    }

    @Test
    void aHatsuIsChosenAtLevelTen() {
        String out = revealEnhancer();
        assertTrue(out.contains("1. [button] Choose (inactive)")
                && out.contains("You can choose your Hatsu at level 10. You are level 1."), out);
        out = Game.run("/hxh set nenlevel level 10", "click 1", "tick 2", "screen");
        assertTrue(out.contains("[Water Divination] Hatsu chosen: Jajanken"), out);
        assertTrue(out.contains("1. [button] Chosen (inactive)"), out);
        assertEquals(14, Combat.get(Host.player()).getCurrentKit());
        assertEquals("Enhancement Hatsu: Jajanken",
                Host.player().getPersistentData().m_128461_("HxHCraft_HatsuAbility"));
    }

    @Test
    void aSettledOrForeignHatsuIsRefused() {
        revealEnhancer();
        // The first click chooses option 1 at level 10. The click on option 3 right after it is
        // refused because the Hatsu is now settled.
        String out = Game.run("/hxh set nenlevel level 10", "click 1", "click 3", "tick 2");
        assertTrue(out.contains("Your Hatsu is settled. You can change it again at Level 15."), out);
        assertEquals(14, Combat.get(Host.player()).getCurrentKit());
        out = Game.run("/hxh set nenlevel level 15", "click 3", "tick 2");
        assertTrue(out.contains("Hatsu chosen: Ripper Cyclotron"), out);

        // The screen still shows the Enhancer options after the type changes under it.
        out = Game.run("/hxh set nentype emitter", "click 1", "tick 2");
        // Option 1 is still an Enhancer Hatsu, so the server refuses it once the type is Emitter.
        assertTrue(out.contains("That Hatsu does not belong to your Nen type."), out);
        // With the kit cleared, the closed-nodes refusal comes first even though the type also
        // mismatches, and the kit stays at 0.
        out = Game.run("/hxh set kit none", "click 1", "tick 2");
        assertTrue(out.contains("Your nodes are not open yet. Find Kite."), out);
        assertEquals(0, Combat.get(Host.player()).getCurrentKit());
    }
}
