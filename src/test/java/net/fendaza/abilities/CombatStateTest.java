/*
 * Drives a booted game through typed commands to check three things. A kill raises the hatsu level
 * on both the server and the client Combat. The HUD's Nen bar text matches the server's energy
 * after use and refill. Kit, level, Nen type, energy and Ren level all survive a relog and a
 * death. Each test sets the Nen type to none and force-awakens first, because the tests in this
 * class share one world.
 */
package net.fendaza.abilities;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.fendaza.Game;
import net.fendaza.addon.KitSteps;
import net.fendaza.addon.NenAddonData;
import net.fendaza.addon.NenSkill;
import net.minecraft.client.Minecraft;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.monster.Zombie;
import org.junit.jupiter.api.Test;
import standin.Host;

/** The overall level from kills, the aura pool on the HUD bar, and Combat state kept with the player. */
class CombatStateTest {

    /**
     * Reads Combat for the client-side player, so an assertion checks what the sync packets
     * delivered rather than the server copy.
     */
    private static Combat clientCombat() {
        return Combat.get(Minecraft.m_91087_().f_91074_);
    }

    /** The "current / max" text of the Nen bar. */
    private static String bar() {
        String hud = Game.run("hud");
        // Captures the digits between a closing parenthesis and an opening bracket, so "...) 120 /
        // 200 [..." gives "120 / 200". With no match, the whole HUD text is returned so a failing
        // assertion shows what was printed.
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("\\) (\\d+ / \\d+) \\[").matcher(hud);
        return m.find() ? m.group(1) : hud;
    }

    @Test
    void aKillRaisesTheOverallLevel() {
        Game.boot();
        // As in BasicAttacksTest's ready(1), one scroll -1 after key Q selects the strong attack.
        Game.run("/hxh set nentype none", "/hxh forceawaken", "/hxh set nentype enhancer", "/hxh set talent oneofakind", "/hxh set nenlevel all 19",
                "look 0 0", "key Q", "scroll -1", "/summon minecraft:zombie ~ ~ ~1.5");
        // Holds every zombie still so it stays in reach of the charged hit.
        KitSteps.all(Zombie.class).forEach(KitSteps::still);
        // A full strong attack ends the zombie: 50 experience, times 11 for this talent, passes level 19's 480.
        String out = Game.run("hold Z 42");
        assertTrue(out.contains("Grade: Great"), out);
        assertEquals(20, Combat.get(Host.player()).getHatsuLevel());
        assertEquals(20, clientCombat().getHatsuLevel());
    }

    @Test
    void theNenBarFollowsUseAndRefill() {
        Game.boot();
        Game.run("/hxh set nentype none", "/hxh forceawaken", "/hxh set nentype enhancer", "/hxh set nenlevel all 20", "tick 20");
        Combat c = Combat.get(Host.player());
        assertEquals((int) c.getCurrentEnergy() + " / " + (int) c.getMaxEnergy(), bar());
        float full = c.getCurrentEnergy();
        // F toggles Ren, as the last test's "Ren: On" shows. Switched on, Ren drains the pool over
        // 40 ticks; the next F turns it off so the pool refills.
        Game.run("key F", "tick 40");
        assertTrue(c.getCurrentEnergy() < full);
        assertEquals((int) c.getCurrentEnergy() + " / " + (int) c.getMaxEnergy(), bar());
        float spent = c.getCurrentEnergy();
        Game.run("key F", "tick 40");
        assertTrue(c.getCurrentEnergy() > spent);
        assertEquals((int) c.getCurrentEnergy() + " / " + (int) c.getMaxEnergy(), bar());
    }

    @Test
    void stateIsKeptAcrossRelogAndDeath() {
        Game.boot();
        Game.run("/hxh set nentype none", "/hxh forceawaken", "/hxh set nentype conjurer", "/hxh set kit chains", "/hxh set nenlevel all 30",
                "/hxh set nenlevel ren 40", "key F", "key G");
        float energy = Combat.get(Host.player()).getCurrentEnergy();

        Game.run("relog");
        Combat c = Combat.get(Host.player());
        // 8 is the kit id that "/hxh set kit chains" is expected to leave.
        assertEquals(8, c.getCurrentKit());
        assertEquals(30, c.getHatsuLevel());
        assertEquals(Combat.NEN_CONJURATION, c.getNenType());
        // Allows a difference of up to 40 for energy spent or regained around the relog.
        assertEquals(energy, c.getCurrentEnergy(), 40F);
        assertEquals(40, NenAddonData.get(Host.player()).level(NenSkill.REN));
        // Running techniques end with the session.
        assertFalse(c.isAuraActive() || NenAddonData.get(Host.player()).en);
        assertEquals(8, clientCombat().getCurrentKit());
        Game.run("tick 5");
        assertEquals((int) c.getCurrentEnergy() + " / " + (int) c.getMaxEnergy(), bar());

        // Emperor Time spends the last year of life and kills; the player comes back as a new body.
        ServerPlayer before = Host.player();
        Game.run("/hxh set lifespan 1");
        assertTrue(Game.run("key H").contains("EMPEROR TIME"));
        String out = Game.run("tick 160");
        assertTrue(out.contains("died"), out);
        // A death replaces the ServerPlayer object, so Host.player() and Combat are fetched again.
        assertNotSame(before, Host.player());
        c = Combat.get(Host.player());
        assertEquals(8, c.getCurrentKit());
        assertEquals(30, c.getHatsuLevel());
        assertEquals(40, NenAddonData.get(Host.player()).level(NenSkill.REN));
        assertEquals(8, clientCombat().getCurrentKit());
        assertEquals(30, clientCombat().getHatsuLevel());
        // Turning Ren on after death shows the carried-over state still drives the abilities.
        assertTrue(Game.run("key F").contains("Ren: On"));
    }
}
