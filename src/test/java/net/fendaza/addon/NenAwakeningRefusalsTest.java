package net.fendaza.addon;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.fendaza.Game;
import net.fendaza.abilities.Combat;
import net.fendaza.entity.custom.NenMasterEntity;
import org.junit.jupiter.api.Test;
import standin.Host;

/** Kite's refusals, in a world of their own: Kites left over from a ritual would stand in the way. */
class NenAwakeningRefusalsTest {
    @Test
    void kiteRefusesWhenAlreadyOpenOrTooFar() {
        // Each Kite stands still: strolling, he could follow the player down the shaft, or wander off.
        Game.run("look -90 0", "/summon fendaza:nen_master ~1.5 ~ ~");
        KitSteps.all(NenMasterEntity.class).forEach(KitSteps::still);
        // The awakening is forced between the two pages, so Kite's confirm finds the nodes already
        // open.
        Game.run("use", "click 1", "/hxh forceawaken");
        String out = Game.run("click 1", "tick 2");
        assertTrue(out.contains("[Kite] Your nodes are already open."), out);

        // The player stands over a shaft; while he reads Kite's confirm page the floor goes.
        Game.run("/hxh set nentype none");
        for (int y = 2; y <= 9; y++) Game.run("/setblock ~ ~-" + y + " ~ minecraft:air");
        // Yaw 90 faces -x, toward this Kite.
        Game.run("look 90 0", "/summon fendaza:nen_master ~-1.5 ~ ~");
        KitSteps.all(NenMasterEntity.class).forEach(KitSteps::still);
        Game.run("use", "click 1", "/setblock ~ ~-1 ~ minecraft:air");
        out = Game.run("tick 20", "click 1", "tick 2");
        assertTrue(out.contains("You are too far from Kite."), out);
        assertEquals(0, Combat.get(Host.player()).getCurrentKit());
    }
}
