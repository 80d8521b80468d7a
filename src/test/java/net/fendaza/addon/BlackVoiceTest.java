/*
 * Checks the Black Voice kit end to end through typed input. H brings out a phone that cannot be
 * tossed, and right-clicking an aimed mob plants an antenna. Shift+Z moves the player into that
 * body and leaves a decoy, and Z or a hit on the decoy brings the mind back. Holding Z starts Auto
 * Pilot. The second test checks each refusal by level, by antenna count and by the phone being put
 * away. setUp removes leftover zombies and waits 20 ticks before KitSteps.setUp, so the zombie
 * lookups start empty.
 */
package net.fendaza.addon;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Locale;

import net.fendaza.Game;
import net.fendaza.addon.client.BlackVoiceClient;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import standin.Host;

/** Black Voice (kit 23): the phone, antennas, taking over a body, Auto Pilot, and their refusals. */
class BlackVoiceTest {
    @BeforeEach
    void setUp() {
        Game.boot();
        KitSteps.all(Zombie.class).forEach(Zombie::m_146870_); // the mobs left from before
        Game.run("tick 20");
        KitSteps.setUp("manipulator", "blackvoice", 20);
    }

    /** Summons a zombie at (dx, dz) from the player, leaving the other mobs be. */
    private static Zombie zombieAt(double dx, double dz) {
        List<Zombie> before = KitSteps.all(Zombie.class);
        // Places the zombie at the player's x and z plus the offsets, at a fixed y of 64.
        // Locale.ROOT keeps the decimal separator a dot, so the command parses under any default
        // locale.
        Game.run(String.format(Locale.ROOT, "/summon minecraft:zombie %.2f 64 %.2f",
                Host.player().m_20185_() + dx, Host.player().m_20189_() + dz));
        // The new zombie is the one missing from the list taken before the summon.
        return KitSteps.all(Zombie.class).stream().filter(z -> !before.contains(z)).findFirst().orElseThrow();
    }

    @Test
    void antennaTakeOverComeBackAndAutoPilot() {
        Zombie body = zombieAt(0, 2);
        String out = Game.run("key H");
        assertTrue(out.contains("Black Voice: right-click someone to plant an antenna, Shift+Z to take over a body"), out);
        assertTrue(Host.player().m_21205_().m_150930_(BlackVoiceItems.PHONE), "the phone is in hand");
        Game.run("drop");
        assertTrue(Host.player().m_21205_().m_150930_(BlackVoiceItems.PHONE), "a tossed phone stays in hand");

        KitSteps.aimAt(body);
        // The attack right after use must leave the body at 20, a zombie's full health, because
        // the antenna makes it an ally.
        out = Game.run("use", "attack");
        assertTrue(out.contains("Antenna planted (1/1)"), out);
        assertTrue(BlackVoice.isAntenna(body));
        assertEquals(20f, body.m_21223_(), "an antenna'd body is an ally");

        // home is recorded before the takeover, so the return can be checked against it.
        Vec3 home = Host.player().m_20182_();
        out = Game.run("key shift+Z", "key H");
        assertTrue(out.contains("You take over " + body.m_7755_().getString() + " - Z to come back"), out);
        assertTrue(out.contains("You have no Nen in this body. Press Z to come back"), out);
        assertTrue(BlackVoice.isPossessing(Host.player()) && Host.player().m_20145_(), "the mind is in the body");
        assertTrue(Host.player().m_20182_().m_82554_(body.m_20182_()) < 0.1);
        assertEquals(1, KitSteps.all(SmokeCloneEntity.class).size(), "the own body stays as a decoy");

        out = Game.run("key Z");
        assertTrue(out.contains("You come back to your body"), out);
        assertFalse(BlackVoice.isPossessing(Host.player()) || Host.player().m_20145_());
        assertTrue(Host.player().m_20182_().m_82554_(home) < 0.1);
        assertTrue(KitSteps.all(SmokeCloneEntity.class).isEmpty());

        // A hit on the decoy sends the mind back and lands on the owner.
        Game.run("key shift+Z");
        float hp = Host.player().m_21223_();
        SmokeCloneEntity decoy = KitSteps.all(SmokeCloneEntity.class).get(0);
        decoy.m_6469_(decoy.m_269291_().m_269425_(), 4f);
        assertFalse(BlackVoice.isPossessing(Host.player()), "the mind comes back");
        assertTrue(Host.player().m_21223_() < hp, "the owner is hurt");

        // Auto Pilot walks the player to the enemy and strikes it.
        Zombie enemy = zombieAt(0, 8);
        // Once the mind is back, holding Z for 40 ticks starts Auto Pilot instead of a return, and
        // the zombie 8 blocks ahead is the enemy it goes for.
        out = Game.run("hold Z 40");
        assertTrue(out.contains("Auto Pilot: the needle has the controls"), out);
        assertTrue(BlackVoiceClient.active(), "the client is steered");
        Game.run("tick 100");
        // Either outcome passes after 100 ticks: the zombie is dead or below its starting 20
        // health.
        assertTrue(!enemy.m_6084_() || enemy.m_21223_() < 20f, "the enemy is struck");
    }

    @Test
    void refusesBelowEachLevelWithoutPhoneBodyOrRoomForAntennas() {
        // At 9 the phone itself is refused; the test then climbs to 10 and 20 to reach the
        // thresholds of 15 and 20 for the later features.
        Game.run("/hxh set nenlevel all 9");
        assertTrue(Game.run("key H").contains("Black Voice unlocks at Level 10"));
        Game.run("/hxh set nenlevel all 10");
        // At level 10 the phone comes out, but both Shift+Z and a held Z stay locked.
        String out = Game.run("key H", "key shift+Z", "hold Z 40");
        assertTrue(out.contains("Taking over a body unlocks at Level 15"), out);
        assertTrue(out.contains("Auto Pilot unlocks at Level 20"), out);

        Game.run("/hxh set nenlevel all 20");
        assertTrue(Game.run("key shift+Z").contains("No antenna'd body in range"));
        Zombie first = KitSteps.still(zombieAt(0, 2));
        KitSteps.aimAt(first);
        // The second use on the same zombie is refused instead of planting a second antenna.
        out = Game.run("use", "use");
        assertTrue(out.contains("Antenna planted (1/1)"), out);
        assertTrue(out.contains("That one already carries your antenna"), out);
        // Level 20 holds one antenna.
        Game.run("tick 20");
        Zombie second = KitSteps.still(zombieAt(0, -2));
        KitSteps.aimAt(second);
        out = Game.run("use");
        assertTrue(out.contains("You cannot hold more than 1 antennas"), out);
        assertFalse(BlackVoice.isAntenna(second));

        // This H puts the phone away, so Shift+Z is refused for lack of the phone even though an
        // antenna is planted.
        out = Game.run("key H", "key shift+Z");
        assertTrue(out.contains("The phone is put away"), out);
        assertTrue(out.contains("Hold the phone to take over a body"), out);
        assertFalse(BlackVoice.isPossessing(Host.player()));
    }
}
