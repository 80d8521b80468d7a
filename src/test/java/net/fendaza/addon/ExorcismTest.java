/*
 * Tests Hina's lifting of sworn vows, with the Order annotations fixing which test runs first.
 * swear opens the vow pages with O and clicks through them to swear the first Limitation on Ten.
 * The first test checks Hina's refusal when nothing is sworn, including when the vows are removed
 * by command while her offer is still showing. The second checks the ritual over 100 ticks and the
 * rest that follows it.
 */
package net.fendaza.addon;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.fendaza.Game;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import standin.Host;

/** Hina wanders off between talks, so each talk summons her anew in front of the player. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ExorcismTest {
    /** Swears the first Limitation on Ten through the vow pages. */
    private static void swear() {
        // The click numbers follow the vow screen's button layout, and close ends the sequence.
        Game.run("key O", "click 6", "click 1", "click 2", "click 1", "click 1", "close");
    }

    @Test
    @Order(1)
    void hinaHasNothingToLiftWithoutVows() {
        // Looking to -90 with Hina summoned 1.5 along x, as with look 0 0 and 1.5 along z below,
        // puts her where use reaches her.
        Game.run("/hxh forceawaken", "look -90 0", "/summon fendaza:hina ~1.5 ~ ~");
        String out = Game.run("use", "screen");
        assertTrue(out.contains("You have nothing sworn. There is nothing for me to lift.")
                && out.contains("1. [button] Goodbye") && !out.contains("Yes, remove them"), out);

        // The vows are gone before the player answers: the server refuses too.
        Game.run("close");
        swear();
        out = Game.run("/summon fendaza:hina ~1.5 ~ ~", "use", "screen");
        assertTrue(out.contains("1. [button] Yes, remove them"), out);
        // The vows are removed by command while the Yes button still shows; clicking it then gets
        // the refusal and starts no ritual.
        out = Game.run("/hxh remove restrictions", "click 1", "tick");
        assertTrue(out.contains("[Hina] You have nothing sworn. There is nothing for me to lift."), out);
        assertFalse(Exorcism.inRitual(Host.player()));
    }

    @Test
    @Order(2)
    void hinaLiftsTheVowsThenRests() {
        Game.run("/hxh forceawaken", "/hxh set gratitude 5");
        swear();
        Game.run("look 0 0", "/summon fendaza:hina ~ ~ ~1.5");
        String out = Game.run("use", "click 1", "tick");
        assertTrue(out.contains("[Hina] Stay still. Let it go."), out);
        // One tick after accepting, ten_l1 is still sworn; it goes only when the ritual ends
        // within the next 100 ticks.
        assertTrue(Vows.has(Host.player(), "ten_l1"), "nothing is lifted before the surge");

        out = Game.run("tick 100");
        assertTrue(out.contains("[Hina] It is done. Nothing you swore binds you any more."), out);
        assertTrue(NenAddonData.get(Host.player()).vows.isEmpty());
        // After the lift, the prayers count is 0, even though gratitude was set to 5 before
        // swearing.
        assertEquals(0, NenAddonData.get(Host.player()).prayers);

        swear();
        out = Game.run("look 180 0", "/summon fendaza:hina ~ ~ ~-1.5", "use", "screen");   // any Hina: the rest is the player's
        // The rest lasts about 60 minutes, so a new Hina summoned facing the other way refuses
        // even though a vow has been sworn again.
        assertTrue(out.contains("I am still resting. I can help again in about 60 minutes."), out);
    }
}
