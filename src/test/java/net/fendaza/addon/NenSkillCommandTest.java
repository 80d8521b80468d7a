/*
 * Drives the /hxh set subcommands for Nen levels, gratitude and lifespan, and checks both the chat
 * reply and the stored values read back through NenAddonData and Combat. The lifespan test keeps
 * the max health measured at 100 years and compares later readings against fractions of it.
 */
package net.fendaza.addon;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.fendaza.Game;
import net.fendaza.abilities.Combat;
import org.junit.jupiter.api.Test;
import standin.Host;

class NenSkillCommandTest {
    /**
     * Fetched again on every call, so each assertion reads the player's current data.
     */
    private static NenAddonData data() {
        return NenAddonData.get(Host.player());
    }

    @Test
    void setsOneSkillAllSkillsOrTheOverallLevel() {
        Game.run("/hxh forceawaken");
        String out = Game.run("/hxh set nenlevel all 50");
        assertTrue(out.contains("Set Level and all Nen skills to level 50 for Dev"), out);
        // "all" sets every skill and also the overall level returned by getHatsuLevel.
        for (NenSkill s : NenSkill.values()) assertEquals(50, data().level(s), s.name());
        assertEquals(50, Combat.get(Host.player()).getHatsuLevel());

        // "ren" changes only that skill and "level" changes only the overall level, so En keeps
        // the 50 from before.
        out = Game.run("/hxh set nenlevel ren 10", "/hxh set nenlevel level 30");
        assertTrue(out.contains("Set Ren to level 10 for Dev"), out);
        assertTrue(out.contains("Set Nen level to 30 for Dev"), out);
        assertEquals(10, data().level(NenSkill.REN));
        assertEquals(50, data().level(NenSkill.EN));
        assertEquals(30, Combat.get(Host.player()).getHatsuLevel());
    }

    @Test
    void setsGratitude() {
        String out = Game.run("/hxh set gratitude 50");
        assertTrue(out.contains("Set prayers to 50 for Dev"), out);
        assertEquals(50, data().prayers);
    }

    @Test
    void setsOrAddsLifespanAndAgesMaxHealth() {
        Game.run("/hxh set lifespan 100");
        // Max health at 100 years serves as the reference value.
        float full = Host.player().m_21233_();
        String out = Game.run("/hxh set lifespan 40");
        assertTrue(out.contains("Dev now has 40.0 years of lifespan"), out);
        // At 40 years max health is 0.7 of that reference.
        assertEquals(full * 0.7F, Host.player().m_21233_(), 0.01F);

        out = Game.run("/hxh set lifespan add 5.5");
        assertTrue(out.contains("Dev now has 45.5 years of lifespan"), out);
        // Adding -100 to 45.5 stops at 0 instead of going negative, and max health falls to half.
        // The two points, 0.7 at 40 and 0.5 at 0, both fit reference × (0.5 + years / 200).
        Game.run("/hxh set lifespan add -100");
        assertEquals(0F, data().lifespan);
        assertEquals(full * 0.5F, Host.player().m_21233_(), 0.01F);
    }
}
