package net.fendaza.event;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.fendaza.Game;
import net.fendaza.abilities.Combat;
import org.junit.jupiter.api.Test;
import standin.Host;

/** Choosing the hotbar ability: the wheel, R to cycle, Q to reset, the choice on the HUD and used by Z. */
class ClientAbilityHandlerTest {

    /**
     * The first of these ids that the HUD prints before " [", or null when it shows none.
     */
    private static String selectedOnHud() {
        String hud = Game.run("hud");
        for (String id : new String[] {"nen_attack", "nen_strong", "nen_barrage", "ten_toggle", "ren_toggle"})
            if (hud.contains(" " + id + " [")) return id;
        return null;
    }

    @Test
    void theWheelRAndQMoveTheSelectionShownOnTheHud() {
        Game.boot();
        // Without Nen there is nothing to choose: the wheel turns the hotbar as usual.
        Game.run("select 0", "scroll -1");
        // From slot 0, scroll -1 gives 1 while no ability can be chosen.
        assertEquals(1, Host.player().m_150109_().f_35977_);
        assertEquals(null, selectedOnHud());

        Game.run("/hxh forceawaken", "select 0");
        assertEquals("nen_attack", selectedOnHud());
        Game.run("scroll -1");
        assertEquals("nen_strong", selectedOnHud());
        // R steps forward, the same way scroll -1 does.
        Game.run("key R");
        assertEquals("nen_barrage", selectedOnHud());
        Game.run("key Q");
        assertEquals("nen_attack", selectedOnHud());
        // Scroll 1 from the first ability wraps to the last, and the hotbar stays where select 0
        // left it.
        Game.run("scroll 1");
        assertEquals("ren_toggle", selectedOnHud());
        assertEquals(0, Host.player().m_150109_().f_35977_);
        // Z uses what is shown.
        assertTrue(Game.run("key Z").contains("Ren: On"));
        assertTrue(Combat.get(Host.player()).isAuraActive());
        Game.run("key Z");
        assertFalse(Combat.get(Host.player()).isAuraActive());
    }
}
