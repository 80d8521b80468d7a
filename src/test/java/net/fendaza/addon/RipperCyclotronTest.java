package net.fendaza.addon;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.fendaza.Game;
import net.fendaza.addon.client.CyclotronFx;
import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.monster.Zombie;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import standin.Host;

/** Ripper Cyclotron (kit 22): hold Z to spin, release to punch; and its refusals. */
class RipperCyclotronTest {
    @BeforeEach
    void setUp() {
        Game.boot();
        KitSteps.all(Zombie.class).forEach(Zombie::m_146870_); // the mobs left from before
        Game.run(KitSteps.block(64, "air"), KitSteps.block(65, "air"), "tick 20");
        // Level 5 is the lowest level at which the kit offers the skill.
        KitSteps.setUp("enhancer", "rippercyclotron", 5);
    }

    @Test
    void spinsWhileZIsHeldAndPunchesOnRelease() {
        // On a pillar two blocks up the zombie comes right under the player but cannot strike.
        KitSteps.climbPillar();
        Zombie zombie = KitSteps.zombieAhead(1.5);
        KitSteps.select("Ripper Cyclotron");
        Game.run("tick 40");
        KitSteps.aimAt(zombie);
        // Holding Z for 45 ticks reaches 4 rotations; releasing prints the punch damage.
        String out = Game.run("hold Z 45");
        assertTrue(out.contains("Ripper Cyclotron: 4 rotations, x1.20 damage (release Z)"), out);
        assertTrue(out.matches("(?s).*Ripper Cyclotron: 4 rotations, \\d+ damage.*"), out);
        assertTrue(!zombie.m_6084_() || zombie.m_21223_() < 20f, "the punch lands");
        CyclotronFx.Rec fx = CyclotronFx.all().get(Minecraft.m_91087_().f_91074_.m_19879_());
        assertEquals(CyclotronFx.PUNCH, fx.mode, "the client draws the released punch");
        assertEquals(RipperCyclotron.auraDiameter(4.5), fx.diameter, 0.3);

        // Three seconds to recover from the punch.
        out = Game.run("hold Z 10");
        // The remaining cooldown prints as one digit, a dot and one digit, such as 2.5s.
        assertTrue(out.matches("(?s).*Ripper Cyclotron is recovering \\(\\d\\.\\ds\\).*"), out);
        assertFalse(out.contains("rotations"), out);
    }

    @Test
    void refusesBelowLevelFiveAndWithoutEnergy() {
        // One level below the unlock.
        Game.run("/hxh set nenlevel all 4");
        assertFalse(KitSteps.hotbar().contains("Ripper Cyclotron"), "locked below level 5");

        // Ko burns the aura down below the 250 a spin needs.
        KitSteps.burnDownWithKo();
        KitSteps.select("Ripper Cyclotron");
        String out = Game.run("hold Z 20");
        assertTrue(out.contains("Not enough energy"), out);
        assertFalse(RipperCyclotron.isSpinning(Host.player()));
        KitSteps.refillInZetsu();
    }
}
