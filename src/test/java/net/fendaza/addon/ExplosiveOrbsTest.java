/*
 * Tests kit 11, Explosive Orbs, by driving a booted game through text commands and reading back
 * the chat output, the caster's combat energy and the client's OrbFx lists. The first test runs a
 * full charge and checks four things: the caster hovers, energy is spent, a still zombie is
 * blasted and both orbs finish. The second test checks the level 20 unlock, and that a release too
 * early to be ready throws nothing, refunds nothing and starts a cooldown.
 */
package net.fendaza.addon;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.fendaza.Game;
import net.fendaza.abilities.Combat;
import net.fendaza.addon.client.OrbFx;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.monster.Zombie;
import org.junit.jupiter.api.Test;
import standin.Host;

/** Kit 11, Explosive Orbs: hover and charge while Z is held, throw two exploding orbs on release. */
class ExplosiveOrbsTest {

    @Test
    void chargeHoverAndThrowFromTheStart() {
        KitSteps.setUp("emitter", "explosiveorbs", 30);
        // The energy snapshot is taken after this rest, so only the charge's own spending counts
        // against it.
        KitSteps.rest(500);
        ServerPlayer sp = Host.player();
        // The zombie is held still eight blocks ahead, so it stays where the orbs are aimed.
        Zombie z = KitSteps.still(KitSteps.zombie(KitSteps.ahead(8)));
        KitSteps.select("Explosive Orbs");
        Game.run("look 0 40");
        float energy = Combat.get(sp).getCurrentEnergy();
        double y = sp.m_20186_();
        // Eighty ticks is long enough to reach the ready message; the release at the end of the
        // hold throws the orbs.
        String out = Game.run("hold Z 80");
        assertTrue(out.contains("Explosive Orbs: ready, release Z to throw"), out);
        assertTrue(sp.m_20186_() > y + 3, "the caster hovers while charging");
        assertTrue(Combat.get(sp).getCurrentEnergy() < energy - 300, "300 up front and a drain while held");
        Game.run("tick 5");
        assertFalse(OrbFx.BOOMS.isEmpty(), "the blasts reach the client");
        // The check passes whether the blast killed the zombie or only took some of its health.
        assertTrue(!z.m_6084_() || z.m_21223_() < z.m_21233_(), "the blast hits the zombie");
        assertFalse(sp.m_20068_(), "gravity is back after the throw");
        // Polls in 10-tick steps for at most 80 ticks (t = 0, 10, ..., 70) and stops as soon as no
        // orb is still flying.
        for (int t = 0; t < 80 && !OrbFx.FLYING.isEmpty(); t += 10) Game.run("tick 10");
        assertTrue(OrbFx.FLYING.isEmpty(), "both orbs have gone off");
    }

    @Test
    void unlocksAtTwentyAndAnEarlyReleaseDispersesAndRecovers() {
        KitSteps.setUp("emitter", "explosiveorbs", 19);
        assertFalse(KitSteps.hotbar().contains("Explosive Orbs"));

        KitSteps.setUp("emitter", "explosiveorbs", 20);
        KitSteps.rest(400);
        KitSteps.select("Explosive Orbs");
        // BOOMS is a shared static list that may still hold blasts from the other test, so the
        // check compares against this count instead of expecting it to be empty.
        int booms = OrbFx.BOOMS.size();
        float energy = Combat.get(Host.player()).getCurrentEnergy();
        // A 10-tick hold ends before the charge is ready, so the release disperses it.
        String out = Game.run("hold Z 10", "tick");
        assertTrue(out.contains("Explosive Orbs dispersed"), out);
        assertTrue(Combat.get(Host.player()).getCurrentEnergy() < energy - 250, "the charge cost is not refunded");
        assertTrue(OrbFx.BOOMS.size() == booms && OrbFx.FLYING.isEmpty(), "nothing is thrown");
        out = Game.run("tick 20", "key Z");
        // The "6." prefix accepts any remaining time from 6.0 to 6.9 seconds after the 20 ticks
        // that have already passed.
        assertTrue(out.contains("Explosive Orbs is recovering (6."), out);
    }
}
