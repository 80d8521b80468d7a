/*
 * Checks that once the test player is de-opped, every /hxh subcommand in the list fails with a
 * command error and prints no success or chat line. State set earlier as an operator (gratitude 4)
 * and the defaults (kit 0, Hatsu level 1, lifespan 100) must stay unchanged.
 */
package net.fendaza.commands;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.fendaza.Game;
import net.fendaza.abilities.Combat;
import net.fendaza.addon.NenAddonData;
import org.junit.jupiter.api.Test;
import standin.Host;

/** Every /hxh command needs permission level 2; a player who is no operator is refused. */
class CommandPermissionTest {
    @Test
    void aNonOperatorIsRefusedEveryCommand() {
        // This runs while the player is still an operator, so a prayers count still at 4 at the
        // end shows that gratitude 9 was refused.
        Game.run("/hxh set gratitude 4");
        assertTrue(Game.run("/deop Dev").contains("Made Dev no longer a server operator"));
        String[] lines = {"/hxh set nentype enhancer", "/hxh set auracolour red", "/hxh set kit gon",
                "/hxh set hatsu gon", "/hxh set talent common", "/hxh set talent get", "/hxh forceawaken",
                "/hxh remove restrictions", "/hxh debug", "/hxh set nenlevel all 10", "/hxh set nenlevel level 10",
                "/hxh set gratitude 9", "/hxh set lifespan 40", "/hxh set lifespan add -5"};
        for (String line : lines) {
            String out = Game.run(line);
            assertTrue(out.contains("[command error]"), line + " -> " + out);
            // A refused command must print neither a success line nor a chat message.
            assertFalse(out.contains("[command] ") || out.contains("[chat]"), line + " -> " + out);
        }
        Combat c = Combat.get(Host.player());
        NenAddonData d = NenAddonData.get(Host.player());
        assertEquals(0, c.getCurrentKit());
        assertEquals(1, c.getHatsuLevel());
        assertEquals(4, d.prayers);
        assertEquals(100F, d.lifespan);
    }
}
