package net.fendaza.addon;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import net.fendaza.Game;
import net.fendaza.abilities.Combat;
import net.fendaza.addon.client.StitchFx;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.monster.Zombie;
import org.junit.jupiter.api.Test;
import standin.Host;

/** Kit 25, Nen Stitches (Machi): thread slashes on H, Nen Thread Trap, Thread Bind and Wound Sewing on Z. */
class NenStitchesTest {

    private static void stitches(int level) {
        KitSteps.setUp("transmuter", "nenstitches", level);
        // Bystanders from an earlier run are removed, so the one summoned later is the first and
        // only one found.
        KitSteps.all(BystanderEntity.class).forEach(e -> e.m_146870_());
    }

    @Test
    void threadsSlashTrapBindAndSewFromTheStart() {
        stitches(30);
        ServerPlayer sp = Host.player();
        // Kept so the slash the client receives can be matched to its owner.
        int me = sp.m_19879_();
        Zombie z = KitSteps.zombie("0.5 64 3.5");
        String out = Game.run("key H");
        assertTrue(out.contains("Nen Stitches: Threads on"), out);
        assertTrue(NenStitches.isOn(sp));
        KitSteps.select("nen_attack");
        KitSteps.aimAt(z);
        Game.run("key Z");
        assertTrue(z.m_21223_() < z.m_21233_(), "the thread slash cuts the zombie in front");
        assertTrue(StitchFx.slashes().stream().anyMatch(s -> s.owner == me), "the slash reaches the client");

        // a thread across the ground, 4 blocks wide, between the player and a zombie coming straight on
        z.m_146870_();
        KitSteps.select("Nen Thread Trap");
        // Yaw -45 and then 45 at pitch 30 put the two ends either side of the path a zombie takes
        // straight at the player.
        out = Game.run("look -45 30", "key Z");
        assertTrue(out.contains("Thread anchored"), out);
        out = Game.run("look 45 30", "key Z");
        assertTrue(out.contains("Thread set (1/8)"), out);
        assertEquals(1, StitchFx.traps().size(), "the thread reaches the client");
        z = KitSteps.zombie("0.5 64 6.5");
        z.m_6710_(sp); // it goes for the player at once, with no random stroll first
        out = "";
        // Steps of 5 ticks, at most 200, end as soon as the client has no trap left.
        for (int t = 0; t < 200 && !StitchFx.traps().isEmpty(); t += 5) out += Game.run("tick 5");
        assertTrue(out.contains("A thread was cut by " + z.m_7755_().getString()), out);
        assertTrue(z.m_21223_() < z.m_21233_(), "the snapping thread cuts the zombie");
        assertTrue(StitchFx.traps().isEmpty());

        // a slash wounds a bystander, Thread Bind holds it still and Wound Sewing closes the wound
        // (it stands still: a random stroll after the slash's knockback could take it beyond the sewing's 5 blocks)
        Game.run("/summon fendaza:bystander 0.5 64 2.0", "look 0 0");
        BystanderEntity by = KitSteps.all(BystanderEntity.class).get(0);
        KitSteps.still(by);
        KitSteps.select("nen_attack");
        KitSteps.aimAt(by);
        Game.run("key Z");
        float hurt = by.m_21223_();
        assertTrue(hurt < by.m_21233_());
        KitSteps.select("Thread Bind");
        KitSteps.aimAt(by);
        out = Game.run("key Z");
        assertTrue(out.contains("Thread Bind (hold Z"), out);
        assertTrue(HatsuEffects.isStunned(by), "the bound bystander cannot move");
        assertTrue(StitchFx.binds().containsKey(by.m_19879_()), "the bind reaches the client");
        KitSteps.select("Wound Sewing");
        // The bind holds the bystander within the sewing's 5 blocks for the 25 ticks Z is held.
        out = Game.run("hold Z 25");
        assertTrue(out.contains("Wound Sewing: +"), out);
        assertTrue(by.m_21223_() > hurt, "the sewing heals the bystander");
        // Threads off and the view level again, so the next test does not start with them.
        Game.run("key H", "look 0 0");
    }

    @Test
    void abilitiesUnlockByLevelAndThreadsHaveTheirLimits() {
        stitches(10);
        // At level 10 only the three attacks and the trap are there, in hotbar order.
        assertEquals(List.of("nen_attack", "nen_strong", "nen_barrage", "Nen Thread Trap"), KitSteps.hotbar());
        stitches(20);
        assertTrue(KitSteps.hotbar().contains("Thread Bind"));
        assertFalse(KitSteps.hotbar().contains("Wound Sewing"));

        // With no zombie about, Bind has no one in sight and must refuse.
        KitSteps.all(Zombie.class).forEach(e -> e.m_146870_());
        KitSteps.select("Thread Bind");
        String out = Game.run("key Z");
        assertTrue(out.contains("No one in sight to bind"), out);

        KitSteps.select("Nen Thread Trap");
        // Pitch -30 looks up, at no block to anchor on.
        out = Game.run("look 0 -30", "key Z");
        assertTrue(out.contains("Look at a block to anchor a thread"), out);
        // Ends 5 degrees apart at pitch 30 give a thread too short to set.
        out = Game.run("look 0 30", "key Z", "look 5 30", "key Z");
        assertTrue(out.contains("Too short"), out);
        // Looking back at a shallow pitch reaches ground 21 blocks off, past the 16-block limit.
        out = Game.run("look 180 5", "key Z");
        assertTrue(out.contains("The thread would be 21 blocks long (the most is 16)"), out);

        // Bind costs 80: with no aura left, the refund the mod grants on a big drop does not cover it
        Zombie z = KitSteps.zombie("0.5 64 3.5");
        KitSteps.still(z); // it stands still in sight while the bind is aimed
        KitSteps.select("Thread Bind");
        Combat c = Combat.get(Host.player());
        // The whole pool is spent, so 0 aura is left against Bind's cost of 80.
        c.consumeEnergy(c.getCurrentEnergy());
        KitSteps.aimAt(z);
        out = Game.run("key Z");
        assertTrue(out.contains("Not enough energy"), out);
        assertFalse(HatsuEffects.isStunned(z));
        Game.run("look 0 0");
    }
}
