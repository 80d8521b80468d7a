/*
 * Exercises the Chains kit, a specialist set up through KitSteps.setUp, by selecting hotbar
 * entries by name and pressing keys. The first test walks each ability once at level 30 and checks
 * both server state (NenAddonData.emperor, ChainManager.isJailed) and the client registries
 * ChainHand, EmperorEyes, ChainFx.ACTIVE and ChainMarks. The other two cover the level gates, the
 * lifespan cost of Emperor Time, the jail's refusals, the jail's use of a sweep mark and its timed
 * break.
 */
package net.fendaza.addon;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import net.fendaza.Game;
import net.fendaza.addon.client.ChainFx;
import net.fendaza.addon.client.ChainHand;
import net.fendaza.addon.client.ChainMarks;
import net.fendaza.addon.client.EmperorEyes;
import net.minecraft.world.entity.monster.Zombie;
import org.junit.jupiter.api.Test;
import standin.Host;

/** Kit 8, the Chains: Emperor Time on H, Dowsing Chain, Holy Chain and Chain Jail on Z. */
class ChainManagerTest {

    private static void chains(int level) {
        KitSteps.setUp("specialist", "chains", level);
    }

    @Test
    void emperorTimeSweepHolyChainAndJailFromTheStart() {
        chains(30);
        // The player's entity id is what the client registries use for both caster and target, so
        // it is read once here.
        int me = Host.player().m_19879_();
        assertTrue(ChainHand.has(me), "the chained hand is drawn for the Chains kit");
        String out = Game.run("key H");
        assertTrue(out.contains("EMPEROR TIME"), out);
        assertTrue(NenAddonData.get(Host.player()).emperor);
        assertTrue(EmperorEyes.has(me), "the open eyes reach the client");
        out = Game.run("key H");
        assertTrue(out.contains("Emperor Time ended"), out);
        assertFalse(EmperorEyes.has(me));

        Zombie z = KitSteps.zombie(KitSteps.ahead(4));
        KitSteps.select("Dowsing Chain");
        Game.run("key Z", "tick 8");
        // The zombie stands 4 ahead, and the eight ticks above let the sweep reach it.
        assertTrue(z.m_21223_() < z.m_21233_(), "the sweep hurts the zombie in front");
        assertTrue(ChainFx.ACTIVE.stream().anyMatch(f -> f.kind == ChainFx.Kind.SWEEP && f.caster == me));

        KitSteps.select("Chains: Holy Chain");
        // Held for 30 with no mob aimed at, Holy Chain goes on the caster, so the effect's target
        // is the player's own id.
        out = Game.run("hold Z 30");
        assertTrue(out.contains("Holy Chain: self (hold Z)"), out);
        assertTrue(ChainFx.ACTIVE.stream().anyMatch(f -> f.kind == ChainFx.Kind.HOLY && f.target == me));

        z = KitSteps.zombie(KitSteps.ahead(4));
        KitSteps.select("Chains: Chain Jail");
        KitSteps.aimAt(z);
        out = Game.run("key Z", "tick");
        assertTrue(out.contains("Chain Jail: "), out);
        assertTrue(ChainManager.isJailed(z));
        int zid = z.m_19879_();
        assertTrue(ChainFx.ACTIVE.stream().anyMatch(f -> f.kind == ChainFx.Kind.JAIL && f.target == zid));
        // Five ticks give the jailed zombie the chance to take a target, which it must not do.
        Game.run("tick 5");
        assertNull(z.m_5448_(), "a jailed zombie cannot take the player as its target");
        // Pressing Z while the jail holds releases it instead of casting a second one.
        out = Game.run("key Z", "tick");
        assertTrue(out.contains("Chain Jail released"), out);
        assertFalse(ChainManager.isJailed(z));
        assertTrue(ChainFx.ACTIVE.stream().noneMatch(f -> f.kind == ChainFx.Kind.JAIL && f.caster == me));
    }

    @Test
    void chainsUnlockByLevelAndEmperorTimeNeedsLifeAndRecovers() {
        chains(10);
        // At level 10 the hotbar stops at Dowsing Chain; 15 adds Holy Chain, 29 adds Chain Jail,
        // and Emperor Time still waits for 30.
        assertEquals(List.of("nen_attack", "nen_strong", "nen_barrage", "Dowsing Chain"), KitSteps.hotbar());
        chains(15);
        assertEquals(List.of("nen_attack", "nen_strong", "nen_barrage", "Dowsing Chain", "Chains: Holy Chain"), KitSteps.hotbar());
        chains(29);
        assertTrue(KitSteps.hotbar().contains("Chains: Chain Jail"));
        String out = Game.run("key H");
        assertTrue(out.contains("Emperor Time unlocks at Level 30"), out);

        chains(30);
        // With only 0.1 of lifespan left, Emperor Time is refused and the emperor flag stays
        // false.
        Game.run("/hxh set lifespan 0.1");
        out = Game.run("key H");
        assertTrue(out.contains("You have no life left to spend"), out);
        assertFalse(NenAddonData.get(Host.player()).emperor);

        Game.run("/hxh set lifespan 50");
        // Forty ticks, two seconds, of Emperor Time must cost between 0.2 and 0.8 of the 50
        // lifespan; a third of a year leaves about 49.67.
        Game.run("key H", "tick 40");
        NenAddonData d = NenAddonData.get(Host.player());
        assertTrue(d.emperor);
        assertTrue(d.lifespan < 49.8f && d.lifespan > 49.2f, "two seconds cost a third of a year: " + d.lifespan);
        Game.run("key H");
        out = Game.run("key H");
        assertTrue(out.contains("Emperor Time is recovering"), out);
        assertFalse(d.emperor);
    }

    @Test
    void jailRefusalsLockAndMarkedTargets() {
        chains(30);
        // Every zombie is cleared first, so the jail has nothing in range.
        KitSteps.all(Zombie.class).forEach(e -> e.m_146870_());
        KitSteps.select("Chains: Chain Jail");
        String out = Game.run("key Z", "tick");
        assertTrue(out.contains("No target in range"), out);

        // In on, a sweep wraps a chain round the zombie; the jail then finds it without aiming at it
        Zombie z = KitSteps.zombie(KitSteps.ahead(4));
        Game.run("key I");
        KitSteps.select("Dowsing Chain");
        out = Game.run("key Z", "tick 8");
        assertTrue(out.contains("Chain wrapped round"), out);
        assertFalse(ChainMarks.isEmpty(), "the mark reaches the client");
        // The second Z shows the sweep is recovering before the jail is tried.
        out = Game.run("key Z");
        assertTrue(out.contains("Dowsing Chain is recovering"), out);

        KitSteps.select("Chains: Chain Jail");
        // Turning to 180 faces away from the zombie, so only the mark can lead the jail to it.
        Game.run("look 180 0");
        out = Game.run("key Z", "tick");
        assertTrue(out.contains("Chain Jail: "), out);
        assertTrue(ChainManager.isJailed(z));
        assertTrue(ChainMarks.isEmpty(), "the mark is used up by the jail");

        KitSteps.select("Dowsing Chain");
        // While the jail is up, the other chain ability is refused.
        out = Game.run("key Z");
        assertTrue(out.contains("Chain Jail is active: release it first"), out);

        // the jail holds for a second, then breaks and recovers
        out = Game.run("tick 20");
        assertTrue(out.contains("Chain Jail broken"), out);
        assertFalse(ChainManager.isJailed(z));
        KitSteps.select("Chains: Chain Jail");
        out = Game.run("key Z");
        assertTrue(out.contains("Chain Jail is recovering"), out);
        Game.run("key I", "look 0 0");
    }
}
