/*
 * Drives the Laplace Devil kit through typed keys and checks both server and client state. At
 * level 9, or with too little aura, Shift+F is refused. At level 10 it opens the domain: one
 * double and one anchor appear, a hunting zombie turns on the double, and the caster goes silent
 * and cannot hurt anyone. A second Shift+F closes it and leaves a cooldown. Both tests share one
 * player and world, so the refusals are ordered before the opening that leaves that cooldown
 * behind.
 */
package net.fendaza.addon;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.fendaza.Game;
import net.fendaza.abilities.Combat;
import net.fendaza.addon.client.LaplaceFx;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.monster.Zombie;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import standin.Host;

/** Kit 24, Laplace Devil (Tserriednich): the domain that Zetsu opens, its double, its anchor and its rules. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class LaplaceDevilTest {

    /**
     * A fresh login at the given level, then any double still standing from before is removed, so
     * the counts of exactly one double, or none, hold in each test.
     */
    private static void laplace(int level) {
        KitSteps.setUp("specialist", "laplacedevil", level);
        KitSteps.all(LaplaceDoubleEntity.class).forEach(e -> e.m_146870_());
    }

    @Test
    @Order(2)
    void zetsuOpensTheDomainTheDoubleDrawsTheHuntersAndTheCasterCannotHurt() {
        laplace(10);
        Zombie z = KitSteps.zombie("0.5 64 2.5");
        // Twenty ticks let the zombie, two blocks ahead, start hunting the caster before the
        // domain opens; the check that it turns on the double depends on it having a target first.
        Game.run("tick 20");
        ServerPlayer sp = Host.player();
        String out = Game.run("key shift+F");
        assertTrue(out.contains("[action bar] Laplace Devil\n"), out);
        assertEquals(1, KitSteps.all(LaplaceDoubleEntity.class).size(), "the double stands where the caster was");
        assertEquals(1, KitSteps.all(LaplaceDevilEntity.class).size(), "the devil anchor is conjured");
        LaplaceDoubleEntity dbl = KitSteps.all(LaplaceDoubleEntity.class).get(0);
        assertTrue(LaplaceDevil.isBlindedTo(z, sp), "the zombie sees only the double");
        assertEquals(dbl, z.m_5448_(), "the zombie hunting the caster turns on the double");
        assertTrue(sp.m_20067_(), "the caster goes silent");
        assertFalse(LaplaceFx.isEmpty(), "the domain reaches the client");
        assertTrue(LaplaceFx.showDouble(dbl.m_19879_()), "the caster sees their own double");

        // the double fights the zombie; a bystander, whom it leaves alone, shows the caster's blow
        Game.run("/summon fendaza:bystander 0.5 64 -1.5", "look 180 20");
        // The bystander stands two blocks behind the caster at z -1.5, which is why the view is
        // turned to yaw 180 and tilted down before the attack.
        BystanderEntity by = KitSteps.all(BystanderEntity.class).get(0);
        Game.run("attack");
        // Full health, read as current equal to maximum, shows the swing landed nothing.
        assertEquals(by.m_21233_(), by.m_21223_(), "the caster cannot hurt anyone while the domain is open");
        by.m_146870_();

        // The extra tick after closing gives the removal of the double and anchor, and the
        // client's update, time to happen before the checks.
        out = Game.run("key shift+F", "tick");
        assertTrue(out.contains("Laplace Devil: the domain closes"), out);
        assertTrue(KitSteps.all(LaplaceDoubleEntity.class).isEmpty());
        assertTrue(KitSteps.all(LaplaceDevilEntity.class).isEmpty());
        assertFalse(sp.m_20067_());
        assertTrue(LaplaceFx.isEmpty(), "the client drops the domain");
        // Pressing right after the close tries to reopen the domain; the cooldown refuses it and
        // no double appears.
        out = Game.run("key shift+F", "key shift+F");
        assertTrue(out.contains("Laplace Devil is recovering"), out);
        assertTrue(KitSteps.all(LaplaceDoubleEntity.class).isEmpty());
    }

    /** Runs first: the cooldown a closed domain leaves belongs to the player for the rest of the world. */
    @Test
    @Order(1)
    void domainNeedsLevelAndEnergy() {
        laplace(9);
        String out = Game.run("key shift+F");
        assertTrue(out.contains("Laplace Devil unlocks at Level 10"), out);
        assertTrue(KitSteps.all(LaplaceDoubleEntity.class).isEmpty());
        Game.run("key shift+F");

        laplace(10);
        Combat c = Combat.get(Host.player());
        // Leaves exactly 150 aura: with 1000 it consumes 850. The refusal shows an opening needs
        // more than that.
        c.consumeEnergy(c.getCurrentEnergy() - 150);
        out = Game.run("key shift+F");
        assertTrue(out.contains("Not enough energy for the Laplace Devil"), out);
        assertTrue(KitSteps.all(LaplaceDoubleEntity.class).isEmpty());
        // At least rather than exactly 150, so aura regained meanwhile does not fail the check.
        assertTrue(c.getCurrentEnergy() >= 150, "a refused opening costs nothing");
        Game.run("key shift+F");
        // Refills the aura so the ordered test that follows does not start from 150.
        c.restoreEnergy(c.getMaxEnergy());
    }
}
