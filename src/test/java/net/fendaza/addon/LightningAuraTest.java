/*
 * Exercises the Lightning Aura kit, each step in a fresh scene from KitSteps.player. A step
 * summons still zombies a few blocks ahead along +z, cycles the hotbar with Q and R to an ability,
 * and presses Z, or H for Godspeed. It then reads the zombie's health, the player's height,
 * position and movement-speed attribute, and the typed output. Level gates are read from the name
 * a fixed number of R presses lands on.
 */
package net.fendaza.addon;

import static net.fendaza.addon.KitSteps.drainEnergy;
import static net.fendaza.addon.KitSteps.select;
import static net.fendaza.addon.KitSteps.zombie;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.fendaza.Game;
import net.fendaza.abilities.Combat;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LightningBolt;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Zombie;
import org.junit.jupiter.api.Test;
import standin.Host;

/**
 * Kit 16, Lightning Aura (Killua): Lightning Palm (L10), Thunderbolt (L25) and Godspeed on H (L45).
 * Hotbar: nen_attack, nen_strong, nen_barrage, lightning_palm, thunderbolt.
 */
class LightningAuraTest {
    /**
     * Each call clears every non-player entity and moves the scene 40 blocks along x, so any
     * zombie from an earlier call is gone.
     */
    static ServerPlayer killua(int level) {
        return KitSteps.player("transmuter", 16, level);
    }

    @Test
    void palmWindsUpThenStrikesTheMobAhead() {
        killua(10);
        Zombie z = zombie(2.5);
        // Q resets and three R presses reach the fourth hotbar entry: nen_attack, nen_strong,
        // nen_barrage, then lightning_palm.
        String out = select(3);
        assertTrue(out.contains("Lightning Palm"), out);
        // Four ticks into the windup the zombie is still at 20; twelve ticks later, 16 in all, the
        // palm has struck.
        Game.run("key Z", "tick 4");
        assertEquals(20, z.m_21223_(), 0.01, "nothing lands during the windup");
        Game.run("tick 12");
        assertTrue(z.m_21223_() < 10, "the palm strikes: " + z.m_21223_());
        // Pressing Z again right away is refused while the palm is recovering.
        out = Game.run("key Z", "tick 2");
        assertTrue(out.contains("Lightning Palm is recovering"), out);
    }

    @Test
    void thunderboltLeapsAndCallsABoltOnTheAimAtTheApex() {
        ServerPlayer sp = killua(25);
        Zombie z = zombie(5.5);
        // Four R presses reach the fifth entry, thunderbolt.
        String out = select(4);
        assertTrue(out.contains("Thunderbolt"), out);
        float hp = sp.m_21223_();
        // The pitch of 55 aims well down, so from the apex the aim falls on the zombie five blocks
        // ahead. Feet start at y 64, so above 67 means a leap of more than three blocks in six
        // ticks.
        Game.run("look 0 55", "key Z", "tick 6");
        assertTrue(sp.m_20186_() > 67, "the user leaps: " + sp.m_20186_());
        Game.run("tick 6");
        // Either the bolt killed the zombie or left it under 5.
        assertTrue(!z.m_6084_() || z.m_21223_() < 5, "the bolt lands on the mob aimed at: " + z.m_21223_());
        assertTrue(Host.server().m_129783_().standinEntities().stream().anyMatch(e -> e instanceof LightningBolt),
                "a bolt is seen");
        Game.run("tick 20");
        assertTrue(sp.m_20096_(), "back on the ground");
        // Health equal within 0.01 after landing shows no fall damage.
        assertEquals(hp, sp.m_21223_(), 0.01, "no fall damage after the leap");
    }

    @Test
    void godspeedSealsRenSpeedsUpAndTurnsThePalmIntoADash() {
        ServerPlayer sp = killua(45);
        Combat c = Combat.get(sp);
        // The movement speed before Ren: the base the Godspeed factor is measured from.
        double speed = sp.m_21133_(Attributes.f_22279_);
        Game.run("key F");
        assertTrue(c.isAuraActive(), "Ren is on");
        String out = Game.run("key H");
        assertTrue(out.contains("⚡ Godspeed: On (Ren is sealed, Whirlwind is active)"), out);
        assertTrue(LightningAura.isGodspeed(sp));
        assertFalse(c.isAuraActive(), "Godspeed seals Ren");
        // Godspeed gives base times 2.1, e.g. 0.1 becomes 0.21, with nothing of Ren added since
        // Ren is sealed.
        assertEquals(speed * 2.1, sp.m_21133_(Attributes.f_22279_), 1e-6, "Godspeed: +110% speed, Ren's bonus gone");

        Zombie z = zombie(3.5);
        select(3);
        out = Game.run("key Z", "tick 2");
        assertTrue(!z.m_6084_() || z.m_21223_() < 5, "the dash strikes what is in the run: " + z.m_21223_());
        Game.run("tick 4");
        // Beyond z 4 the player has run past the zombie at 3.5, three blocks from the start at
        // 0.5.
        assertTrue(sp.m_20189_() > 4, "the user dashes through: " + sp.m_20189_());

        out = Game.run("key H");
        assertTrue(out.contains("Godspeed: Off"), out);
        assertFalse(LightningAura.isGodspeed(sp));
        assertEquals(speed, sp.m_21133_(Attributes.f_22279_), 1e-6);
    }

    @Test
    void levelGatesEnergyAndUpkeepRefuse() {
        killua(9);
        // Below level 10 the hotbar has three entries, so three R presses wrap back to nen_attack.
        // At level 24 it has four, and four presses wrap round in the same way.
        assertTrue(select(3).contains("nen_attack"), "no palm below level 10");
        killua(24);
        assertTrue(select(4).contains("nen_attack"), "no Thunderbolt below level 25");
        String out = Game.run("key H");
        assertTrue(out.contains("Godspeed unlocks at Level 45"), out);

        ServerPlayer sp = killua(45);
        Zombie z = zombie(2.5);
        select(3);
        // Drained in a loop, because a large drop is partly refunded on the next tick; a single
        // drop would leave aura.
        drainEnergy(sp);
        out = Game.run("key Z", "tick 20");
        assertTrue(out.contains("Not enough energy"), out);
        // The refused palm leaves the zombie untouched at 20.
        assertEquals(20, z.m_21223_(), 0.01);

        killua(45);
        Game.run("key H");
        assertTrue(LightningAura.isGodspeed(sp));
        // Draining with Godspeed on makes its upkeep fail, which switches it off with the message
        // checked below.
        out = drainEnergy(sp);
        assertTrue(out.contains("Godspeed ends: your aura is spent"), out);
        assertFalse(LightningAura.isGodspeed(sp));
    }
}
