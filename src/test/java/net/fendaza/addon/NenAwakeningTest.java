package net.fendaza.addon;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.fendaza.Game;
import net.fendaza.abilities.Combat;
import net.fendaza.entity.custom.NenMasterEntity;
import org.junit.jupiter.api.Test;
import standin.Host;

class NenAwakeningTest {
    @Test
    void kiteOpensTheNodesInTheRitual() {
        String out = Game.run("look 0 0", "/summon fendaza:nen_master ~ ~ ~1.5", "use", "screen");
        assertTrue(out.contains("Open my aura nodes"), out);
        out = Game.run("click 1", "click 1", "tick 60");
        assertTrue(out.contains("[Kite] Stay still. Do not fight it."), out);
        Combat c = Combat.get(Host.player());
        // Sixty ticks in, the warning has been spoken but the surge has not come yet.
        assertEquals(0, c.getCurrentKit(), "the nodes open at the surge, not before");
        // Takes the first master within 3 of the player's box whose awakening flag is set, and
        // keeps it so the flag can be checked after the surge.
        NenMasterEntity kite = Host.player().m_9236_()
                .m_6443_(NenMasterEntity.class, Host.player().m_20191_().m_82400_(3), NenMasterEntity::isAwakening).get(0);
        assertTrue(kite.m_20189_() < Host.player().m_20189_(), "Kite stands behind the player");

        // The surge lands between 60 and 105 ticks after the second click.
        out = Game.run("tick 45");
        assertTrue(out.contains("[Kite] There. Your nodes are open."), out);
        assertEquals(1, c.getCurrentKit());
        assertNotNull(NenProfile.peekTalent(Host.player()));
        assertNotEquals(0, c.getNenType());
        assertFalse(NenProfile.typeRevealed(Host.player()), "the type waits for the water divination");
        assertFalse(kite.isAwakening());
    }
}
