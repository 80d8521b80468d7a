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
        Game.run(block(64, "air"), block(65, "air"), "tick 20", "relog", "/hxh set nentype none", "/hxh forceawaken", "/hxh set nentype enhancer",
                "/hxh set kit rippercyclotron", "/hxh set nenlevel all 5");
    }

    /** Sets the block at height y under the player (x and z of where the player stands). */
    private static String block(int y, String block) {
        return String.format(java.util.Locale.ROOT, "/setblock %d %d %d minecraft:%s",
                (int) Math.floor(Host.player().m_20185_()), y, (int) Math.floor(Host.player().m_20189_()), block);
    }

    private static Zombie zombieAhead() {
        return KitSteps.zombie(String.format(java.util.Locale.ROOT, "%.2f 64 %.2f",
                Host.player().m_20185_(), Host.player().m_20189_() + 1.5));
    }

    @Test
    void spinsWhileZIsHeldAndPunchesOnRelease() {
        // On a pillar two blocks up (jump, a block under the feet, twice) the zombie comes right under the
        // player but cannot strike.
        Game.run("key space", block(64, "stone"), "tick 20", "key space", block(65, "stone"), "tick 20");
        Zombie zombie = zombieAhead();
        KitSteps.select("Ripper Cyclotron");
        Game.run("tick 40");
        KitSteps.aimAt(zombie);
        String out = Game.run("hold Z 45");
        assertTrue(out.contains("Ripper Cyclotron: 4 rotations, x1.20 damage (release Z)"), out);
        assertTrue(out.matches("(?s).*Ripper Cyclotron: 4 rotations, \\d+ damage.*"), out);
        assertTrue(!zombie.m_6084_() || zombie.m_21223_() < 20f, "the punch lands");
        CyclotronFx.Rec fx = CyclotronFx.all().get(Minecraft.m_91087_().f_91074_.m_19879_());
        assertEquals(CyclotronFx.PUNCH, fx.mode, "the client draws the released punch");
        assertEquals(RipperCyclotron.auraDiameter(4.5), fx.diameter, 0.3);

        // Three seconds to recover from the punch.
        out = Game.run("hold Z 10");
        assertTrue(out.matches("(?s).*Ripper Cyclotron is recovering \\(\\d\\.\\ds\\).*"), out);
        assertFalse(out.contains("rotations"), out);
    }

    @Test
    void refusesBelowLevelFiveAndWithoutEnergy() {
        Game.run("/hxh set nenlevel all 4");
        assertFalse(KitSteps.hotbar().contains("Ripper Cyclotron"), "locked below level 5");
        assertTrue(Game.run("hold H 45").contains("Your Hatsu has no mode to switch"));

        // Ko burns the aura down below the 250 a spin needs.
        String out = Game.run("/hxh set nenlevel all 100", "key V", "tick 160", "/hxh set nenlevel all 40", "key V", "tick 120");
        assertTrue(out.contains("Energy depleted! Ko deactivated."), out);
        KitSteps.select("Ripper Cyclotron");
        out = Game.run("hold Z 20");
        assertTrue(out.contains("Not enough energy"), out);
        assertFalse(RipperCyclotron.isSpinning(Host.player()));
        Game.run("/hxh set nenlevel all 100", "key shift+F", "tick 40", "key shift+F"); // Zetsu gives the aura back
    }
}
