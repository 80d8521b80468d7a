/*
 * Tests the Dragon's Head emitter kit by selecting abilities by name: Aura Blast hits and pushes
 * the caster back, holding Z for 65 ticks summons a head the player rides, and Dragon Dive throws
 * its riders off and rains arrows. The second test walks the refusals: the level gates, a hold
 * that is too short, a dive without the head or without enough energy, and the head's dismissal
 * and recovery.
 */
package net.fendaza.addon;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import net.fendaza.Game;
import net.fendaza.abilities.Combat;
import net.fendaza.addon.client.BlastFx;
import net.fendaza.addon.client.DiveArrowFx;
import net.fendaza.addon.client.PillarFx;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.monster.Zombie;
import org.junit.jupiter.api.Test;
import standin.Host;

/** Kit 12, Dragon's Head: Aura Blast, Dragon Head (hold Z three seconds) and Dragon Dive on Z. */
class DragonHeadTest {

    @Test
    void auraBlastDragonHeadAndDragonDiveFromTheStart() {
        KitSteps.setUp("emitter", "dragonhead", 30);
        KitSteps.rest(1200);
        ServerPlayer sp = Host.player();
        int me = sp.m_19879_();
        Zombie z = KitSteps.zombie(KitSteps.ahead(6));
        KitSteps.select("Aura Blast");
        KitSteps.aimAt(z);
        // Reads m_20189_ before firing; the recoil must leave it lower afterwards.
        double behind = sp.m_20189_();
        Game.run("key Z", "tick");
        assertTrue(!z.m_6084_() || z.m_21223_() < z.m_21233_(), "the beam hits the zombie");
        assertTrue(BlastFx.ACTIVE.stream().anyMatch(b -> b.owner == me), "the beam reaches the client");
        assertTrue(sp.m_20189_() < behind, "the recoil pushes the caster back");

        KitSteps.select("Dragon Head");
        float energy = Combat.get(sp).getCurrentEnergy();
        // Holding for 65 ticks goes past the 60 ticks that make three seconds.
        String out = Game.run("hold Z 65", "tick");
        assertTrue(out.contains("Dragon Head: ready, release Z") && out.contains("[action bar] Dragon Head\n"), out);
        DragonHeadEntity dragon = KitSteps.all(DragonHeadEntity.class).get(0);
        assertTrue(dragon.m_20197_().contains(sp), "the caster rides the summoned head");
        // A drop of more than 300 allows for energy regained during the hold against the 400 cost.
        assertTrue(Combat.get(sp).getCurrentEnergy() < energy - 300, "the head costs 400 (less what came back meanwhile)");
        assertFalse(PillarFx.ACTIVE.isEmpty(), "the pillar of light reaches the client");

        // Places the target 4 along x and 8 along z from the player at the same height;
        // Locale.ROOT keeps the decimal point a dot in any locale.
        Zombie target = KitSteps.zombie(String.format(java.util.Locale.ROOT, "%.2f %.2f %.2f", sp.m_20185_() + 4, sp.m_20186_(), sp.m_20189_() + 8));
        // it stands still: strolling, it could fall into the beam's crater and be hurt before the rain starts
        KitSteps.still(target);
        KitSteps.select("Dragon Dive");
        out = Game.run("key Z");
        assertTrue(out.contains("Dragon Dive"), out);
        assertTrue(dragon.isDiving());
        assertFalse(sp.m_20159_(), "the dive throws its riders off");
        float hp = target.m_21223_();
        // Polls in 10-tick steps for up to 200 ticks and stops once the target loses health or
        // dies.
        for (int t = 0; t < 200 && target.m_6084_() && target.m_21223_() >= hp; t += 10) Game.run("tick 10");
        assertFalse(DiveArrowFx.ACTIVE.isEmpty(), "the arrow rain reaches the client");
        assertTrue(!target.m_6084_() || target.m_21223_() < hp, "the rain hits the zombie");
    }

    @Test
    void unlocksByLevelHoldTimeCooldownsAndEnergy() {
        KitSteps.setUp("emitter", "dragonhead", 24);
        // At level 24 only Aura Blast is on the hotbar; 25 adds Dragon Head and Dragon Dive.
        assertEquals(List.of("nen_attack", "nen_strong", "nen_barrage", "Aura Blast"), KitSteps.hotbar());
        String out = Game.run("hold H 45");
        assertTrue(out.contains("Your Hatsu has no mode to switch"), out);

        KitSteps.setUp("emitter", "dragonhead", 25);
        KitSteps.rest(1100);
        KitSteps.select("Dragon Dive");
        out = Game.run("key Z");
        assertTrue(out.contains("Summon the Dragon Head first"), out);

        KitSteps.select("Dragon Head");
        float energy = Combat.get(Host.player()).getCurrentEnergy();
        // 20 ticks fall short of three seconds, so the charge scatters, and the energy check shows
        // nothing was taken.
        out = Game.run("hold Z 20", "tick");
        assertTrue(out.contains("Dragon Head: the aura scattered (hold Z for 3 seconds)"), out);
        assertTrue(Combat.get(Host.player()).getCurrentEnergy() >= energy, "a scattered charge costs nothing");

        Game.run("hold Z 65", "tick");
        assertTrue(KitSteps.all(DragonHeadEntity.class).get(0).m_20197_().contains(Host.player()));
        // blasts from the head until less than the dive's 600 is left
        KitSteps.select("Aura Blast");
        // At most 8 rounds of a blast and 40 ticks each, stopping once energy falls under the
        // dive's 600; the first round presses Z twice to show that Aura Blast recovers.
        for (int i = 0; i < 8 && Combat.get(Host.player()).getCurrentEnergy() >= 600; i++) {
            out = Game.run("key Z");
            if (i == 0) {
                out = Game.run("key Z");
                assertTrue(out.contains("Aura Blast is recovering"), out);
            }
            Game.run("tick 40");
        }
        KitSteps.select("Dragon Dive");
        out = Game.run("key Z");
        assertTrue(out.contains("Not enough energy"), out);

        KitSteps.select("Dragon Head");
        // With the head up, Z on its slot dismisses it, and the next press is refused while it
        // recovers.
        out = Game.run("key Z");
        assertTrue(out.contains("Dragon Head dismissed"), out);
        assertTrue(KitSteps.all(DragonHeadEntity.class).isEmpty());
        out = Game.run("key Z");
        assertTrue(out.contains("Dragon Head is recovering"), out);
    }
}
