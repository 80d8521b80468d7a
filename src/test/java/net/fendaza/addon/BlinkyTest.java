/*
 * Tests the Blinky kit through typed input. H brings out the head, an attack bites the aimed
 * target, Z with Exsanguinate selected drains the bitten victim, and holding right-click digs out
 * the ground ahead. The second test walks through each refusal: too low a level, no energy, no
 * bite, no blood and no head in hand. blinky removes bystanders and zombies after setting up the
 * kit, so the entity lookups start empty.
 */
package net.fendaza.addon;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.fendaza.Game;
import net.fendaza.abilities.Combat;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.Zombie;
import org.junit.jupiter.api.Test;
import standin.Host;

/** Kit 26, Blinky (Shizuku): the head on H, the bite, the vacuum and Exsanguinate. */
class BlinkyTest {

    private static void blinky(int level) {
        KitSteps.setUp("conjurer", "blinky", level);
        KitSteps.all(BystanderEntity.class).forEach(e -> e.m_146870_());
        KitSteps.all(Zombie.class).forEach(e -> e.m_146870_());
    }

    /** Air blocks in the ground in front of the player. */
    private static int holes() {
        // Counts air in a fixed box from x -6 to 6, y 56 to 63 and z -6 to 8. The rise between two
        // counts gives the number of blocks removed.
        ServerLevel l = Host.server().m_129783_();
        int n = 0;
        for (int x = -6; x <= 6; x++)
            for (int y = 56; y < 64; y++)
                for (int z = -6; z <= 8; z++) if (l.m_8055_(new BlockPos(x, y, z)).m_60795_()) n++;
        return n;
    }

    @Test
    void headBitesDrainsAndVacuumsFromTheStart() {
        blinky(15);
        ServerPlayer sp = Host.player();
        Game.run("/summon fendaza:bystander 0.5 64 2.5", "key f5");
        BystanderEntity by = KitSteps.all(BystanderEntity.class).get(0);
        String out = Game.run("key H");
        assertTrue(out.contains("Blinky: swing to bite"), out);
        assertTrue(Blinky.holdingHead(sp), "the head is in hand");
        Game.run("drop");
        assertTrue(Blinky.holdingHead(sp), "a tossed head stays in hand");

        KitSteps.select("Blinky: Exsanguinate");
        // Records the right arm's rotation before the bite; a drop of more than 0.5 afterwards
        // shows the swing reached the client.
        float still = KitSteps.rightArm().f_104203_;
        KitSteps.aimAt(by);
        out = Game.run("attack");
        assertTrue(out.contains("Blinky bit " + by.m_5446_().getString()), out);
        float bitten = by.m_21223_();
        assertTrue(bitten < by.m_21233_(), "the bite hurts");
        assertTrue(KitSteps.rightArm().f_104203_ < still - 0.5f, "the swing reaches the client and moves the arm");

        // the bite knocks the victim back; the feed holds it until it is pushed out of reach
        out = Game.run("key Z", "tick 10");
        assertTrue(out.contains("Exsanguinate"), out);
        assertTrue(by.m_21223_() < bitten, "the feed drains the bystander");
        assertTrue(by.m_21023_(MobEffects.f_19613_) && by.m_21023_(MobEffects.f_19597_), "the feed weakens and slows the victim");

        int before = holes();
        // look 0 60 tilts the view down so the held right-click works on the ground, and 20 ticks
        // of it must open at least 9 new air blocks in the box.
        Game.run("look 0 60", "hold use 20");
        assertTrue(holes() >= before + 9, "holding right-click eats the ground in front");
        assertFalse(sp.m_6117_(), "letting go stops the vacuum");
        assertTrue(KitSteps.all(ItemEntity.class).isEmpty(), "eaten blocks drop nothing");

        out = Game.run("key H", "key f5");
        assertTrue(out.contains("Blinky put away"), out);
        assertFalse(Blinky.holdingHead(sp));
    }

    @Test
    void headAndDrainRefuseWithoutLevelEnergyBiteBloodOrHead() {
        blinky(9);
        String out = Game.run("key H");
        assertTrue(out.contains("Blinky unlocks at Level 10"), out);
        assertFalse(Blinky.holdingHead(Host.player()));

        blinky(15);
        Combat c = Combat.get(Host.player());
        // Spends the whole pool so H fails on energy alone; restoreEnergy refills it for the steps
        // that follow.
        c.consumeEnergy(c.getCurrentEnergy());
        out = Game.run("key H");
        assertTrue(out.contains("Not enough energy"), out);
        assertFalse(Blinky.holdingHead(Host.player()));
        c.restoreEnergy(c.getMaxEnergy());

        Game.run("key H");
        KitSteps.select("Blinky: Exsanguinate");
        out = Game.run("key Z");
        assertTrue(out.contains("Bite an enemy with Blinky first"), out);
        Zombie z = KitSteps.zombie("0.5 64 2.5");
        KitSteps.aimAt(z);
        // This bite lands on a zombie, which then turns out to have no blood to take.
        Game.run("attack");
        out = Game.run("key Z");
        assertTrue(out.contains("has no blood to take"), out);
        // select 1 moves off the head's slot, so Z is refused for not holding Blinky. The select 0
        // and H after it go back to the head and put it away.
        out = Game.run("select 1", "key Z");
        assertTrue(out.contains("Hold Blinky to Exsanguinate"), out);
        Game.run("select 0", "key H");
    }
}
