/*
 * Checks that set nentype accepts a known type name and rejects others. It also checks that none
 * resets the whole character: kit, unlock, type, Hatsu level, skill levels, prayers, lifespan,
 * aura colour and talent all go back to their starting state. After that reset, forceawaken works
 * again.
 */
package net.fendaza.commands;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.fendaza.Game;
import net.fendaza.abilities.Combat;
import net.fendaza.addon.NenAddonData;
import net.fendaza.addon.NenProfile;
import net.fendaza.addon.NenSkill;
import org.junit.jupiter.api.Test;
import standin.Host;

class SetNenTypeCommandTest {
    @Test
    void setsTheTypeAndRefusesAnUnknownOne() {
        String out = Game.run("/hxh set nentype enhancer");
        assertTrue(out.contains("Your Nen-Type has been set to: Enhancement"), out);
        // Enhancer is stored as type 1.
        assertEquals(1, Combat.get(Host.player()).getNenType());
        out = Game.run("/hxh set nentype wizard");
        assertTrue(out.contains("Unknown nen type 'wizard'"), out);
    }

    @Test
    void noneResetsTheWholeCharacter() {
        // Every value is first moved off its default, so each later assertion shows that none
        // reset it.
        Game.run("/hxh forceawaken", "/hxh set nentype enhancer", "/hxh set kit gon", "/hxh set auracolour red",
                "/hxh set talent oneinmillion", "/hxh set nenlevel all 40", "/hxh set gratitude 7",
                "/hxh set lifespan 30");
        String out = Game.run("/hxh set nentype none");
        assertTrue(out.contains("Your Nen has been reset completely"), out);
        assertTrue(out.contains("Reset Dev completely"), out);

        Combat c = Combat.get(Host.player());
        NenAddonData d = NenAddonData.get(Host.player());
        assertEquals(0, c.getCurrentKit());
        assertFalse(c.hasNenUnlocked());
        assertEquals(0, c.getNenType());
        assertEquals(1, c.getHatsuLevel());
        // Ren was raised to 40 by nenlevel all, so a value of 1 shows that skill levels are reset
        // too.
        assertEquals(1, d.level(NenSkill.REN));
        assertEquals(0, d.prayers);
        assertEquals(100F, d.lifespan);
        assertFalse(Host.player().getPersistentData().m_128441_("HxHCraft_PermanentAuraColor"));
        assertNull(NenProfile.peekTalent(Host.player()));
        // A reset player can be awakened again.
        assertTrue(Game.run("/hxh forceawaken").contains("Awakened Nen for Dev"));
    }
}
