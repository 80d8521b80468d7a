/*
 * Exercises Morel's smoke kit through the game command driver: Deep Purple's monsters and clones,
 * the Smoky Jail dome, and the refusals for the pipe, the level, energy and cooldown. Each test
 * starts from morel(level), which sets up the kit, clears leftover minions and gives the pipe
 * while slot 0 is selected. Assertions read both server state (entity counts, blocks, SmokeJail)
 * and the arm the client posed.
 */
package net.fendaza.addon;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.fendaza.Game;
import net.fendaza.abilities.Combat;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.monster.Zombie;
import org.junit.jupiter.api.Test;
import standin.Host;

/** Kit 28, Smoke Manipulation (Morel): Deep Purple's smoke monsters and clones, and the Smoky Jail, from the pipe. */
class SmokeManipulationTest {

    private static ServerPlayer morel(int level) {
        KitSteps.setUp("manipulator", "smoke", level);
        // Leftover minions from an earlier test would break the exact counts of twenty asserted
        // below.
        KitSteps.all(SmokeMinion.class).forEach(e -> e.m_146870_());
        // Later steps treat slot 0 as the pipe's slot: moving to slot 1 brings the refusal, and
        // moving back to slot 0 lifts it.
        Game.run("select 0", "/give Dev fendaza:morels_pipe");
        return Host.player();
    }

    @Test
    void deepPurpleSummonsMonstersThatFightAndTheJailClosesTheDome() {
        ServerPlayer sp = morel(25);
        Zombie z = KitSteps.zombie(KitSteps.ahead(5));
        // Third person makes the client pose the player model that rightArm reads; the view is
        // switched back at the end of the test.
        Game.run("key f5");
        KitSteps.select("Smoke: Deep Purple");
        // The arm angle is sampled before Z, so a drop of more than 0.3 can only come from the
        // pipe animation.
        float arm = KitSteps.rightArm().f_104203_;
        String out = Game.run("key Z");
        assertTrue(out.contains("Deep Purple: smoke monsters"), out);
        assertTrue(KitSteps.rightArm().f_104203_ < arm - 0.3f, "the pipe animation reaches the client");
        Game.run("tick 25");
        assertEquals(20, KitSteps.all(SmokeMonsterEntity.class).size(), "twenty smoke monsters step out of the smoke");
        Game.run("tick 60");
        assertTrue(z.m_21223_() < z.m_21233_() || !z.m_6084_(), "the monsters go for the zombie");

        ServerLevel level = Host.server().m_129783_();
        // top is the block that the asserts expect to be smoke while the jail stands and air once
        // it clears.
        BlockPos top = sp.m_20183_().m_7495_().m_6630_(20);
        KitSteps.select("Smoke: Smoky Jail");
        out = Game.run("key Z", "tick 30");
        assertTrue(out.contains("Smoky Jail (Z again to clear it)"), out);
        assertTrue(SmokeJail.isOpen(sp.m_20148_()));
        assertTrue(level.m_8055_(top).m_60713_(SmokeItems.SMOKE_BLOCK), "the dome of smoke is built over the player");
        assertTrue(SmokeJail.isTracked(level, top));
        // The same key closes the jail; the 30 ticks give the dome time to be removed.
        out = Game.run("key Z", "tick 30");
        assertTrue(out.contains("The smoke clears"), out);
        assertFalse(SmokeJail.isOpen(sp.m_20148_()));
        assertTrue(level.m_8055_(top).m_60795_(), "the smoke is gone");
        Game.run("key f5");
    }

    @Test
    void clonesOnShiftAndThePipeLevelEnergyAndCooldownRules() {
        ServerPlayer sp = morel(10);
        // At level 10 Deep Purple is on the hotbar but Smoky Jail is not.
        assertFalse(KitSteps.hotbar().contains("Smoke: Smoky Jail"));
        KitSteps.select("Smoke: Deep Purple");
        Game.run("select 1");
        String out = Game.run("key Z");
        assertTrue(out.contains("Hold Morel's pipe to use Smoke Manipulation"), out);
        Game.run("select 0");

        Combat c = Combat.get(sp);
        // Spending all current energy makes any cost fail; it is refilled to the maximum right
        // after, so the clone step is not refused.
        c.consumeEnergy(c.getCurrentEnergy());
        out = Game.run("key Z");
        assertTrue(out.contains("Not enough energy"), out);
        c.restoreEnergy(c.getMaxEnergy());

        out = Game.run("key shift+Z", "tick 25");
        assertTrue(out.contains("Deep Purple: clones"), out);
        assertEquals(20, KitSteps.all(SmokeCloneEntity.class).size(), "twenty look-alike clones");
        assertTrue(KitSteps.all(SmokeMonsterEntity.class).isEmpty());
        // Plain Z right after the clones is refused, so both forms of Deep Purple share one
        // cooldown.
        out = Game.run("key Z");
        assertTrue(out.contains("Deep Purple is recovering"), out);
    }
}
