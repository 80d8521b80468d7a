/*
 * Checks the Nen Master spawned from its egg. It uses up the egg and starts without aura. It then
 * targets a nearby zombie with exactly one aura entity out, and drops the aura once the zombie is
 * dead. A second one, summoned and placed in front of the player, takes the player as its target
 * after being hit.
 */
package net.fendaza.entity.custom;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.fendaza.Game;
import net.fendaza.addon.KitSteps;
import net.minecraft.world.entity.monster.Zombie;
import org.junit.jupiter.api.Test;
import standin.Host;

/** Kite, the Nen Master (job 55): spawned by its egg, hunts monsters with its aura up, hits back when hurt. */
class NenMasterEntityTest {
    @Test
    void spawnsFromItsEggHuntsMonstersAndHitsBack() {
        Game.run("/give Dev fendaza:nen_master_spawn_egg", "look 0 60", "use");
        assertEquals(1, KitSteps.all(NenMasterEntity.class).size(), "the egg used on the ground spawns Kite");
        NenMasterEntity kite = KitSteps.all(NenMasterEntity.class).get(0);
        assertTrue(Host.player().m_21205_().m_41619_(), "the egg is used up");
        assertFalse(kite.hxh$isNenActive(), "no aura out of combat");

        Game.run("/summon minecraft:zombie 6.5 64 6.5");
        Zombie zombie = KitSteps.all(Zombie.class).get(0);
        // Polls one tick at a time, at most 60 ticks, until the zombie is the target, so the test
        // does not depend on exactly when targeting happens.
        for (int i = 0; i < 60 && kite.m_5448_() != zombie; i++) Game.run("tick 1");
        assertSame(zombie, kite.m_5448_(), "Kite goes after the monster");
        assertTrue(kite.hxh$isNenActive(), "the aura is up in combat");
        assertEquals(1, KitSteps.all(AuraEntity.class).size());

        // These 80 ticks give the fight time to end.
        Game.run("tick 80");
        assertFalse(zombie.m_6084_(), "the monster is dead");
        assertFalse(kite.hxh$isNenActive(), "the aura drops with the fight over");
        assertTrue(KitSteps.all(AuraEntity.class).isEmpty());

        // A player who hurts a Kite becomes its target.
        kite.m_146870_();
        Game.run("/summon fendaza:nen_master 0.5 64 2.5");
        kite = KitSteps.still(KitSteps.all(NenMasterEntity.class).get(0));
        kite.m_6021_(0.5, 64, 2.5); // held in the crosshair for the blow, then let loose
        Game.run("look 0 0", "attack");
        kite.m_21557_(false);
        Game.run("tick 2");
        // Two ticks let the hit register before the target is read.
        assertSame(Host.player(), kite.m_5448_(), "the one who hit it is its target");
    }
}
