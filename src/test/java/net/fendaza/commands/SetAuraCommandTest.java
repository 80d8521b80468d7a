/*
 * Checks that set auracolour stores a colour index in persistent data and recolours an aura entity
 * that is already out. An unknown name changes nothing.
 */
package net.fendaza.commands;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import net.fendaza.Game;
import net.fendaza.entity.custom.AuraEntity;
import org.junit.jupiter.api.Test;
import standin.Host;

class SetAuraCommandTest {
    private static int stored() {
        return Host.player().getPersistentData().m_128451_("HxHCraft_PermanentAuraColor");
    }

    @Test
    void setsTheColourByNameOrAliasAndRecoloursALiveRen() {
        Game.run("/hxh forceawaken", "/hxh set nenlevel level 3", "key F", "tick 2");
        List<AuraEntity> auras = Host.player().m_9236_().m_45976_(AuraEntity.class,
                Host.player().m_20191_().m_82400_(4));
        assertEquals(1, auras.size(), "Ren should be on");

        String out = Game.run("/hxh set auracolour red");
        assertTrue(out.contains("Aura colour set to red for Dev"), out);
        // The stored value and the aura's index differ by one: red is 3 stored and 2 on the aura,
        // and orange below is 1 and 0.
        assertEquals(3, stored());
        assertEquals(2, auras.get(0).getAuraColorIndex());

        Game.run("/hxh set auracolour orange Dev");
        assertEquals(1, stored());
        assertEquals(0, auras.get(0).getAuraColorIndex());

        // The error lists the valid names, and the stored value keeps orange's 1.
        out = Game.run("/hxh set auracolour puce");
        assertTrue(out.contains("Unknown aura colour 'puce'. Try: gold, lightblue"), out);
        assertEquals(1, stored());
    }
}
