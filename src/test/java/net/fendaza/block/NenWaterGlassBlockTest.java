/*
 * Walks the glass block through its stages. It is placed empty, then filled with a water bucket
 * that comes back empty, then made READY by a leaf. At that point a player who is not awakened is
 * refused, and after forceawaken the same use opens the Water Divination screen. Hotbar slots 0, 1
 * and 2 hold the glass, the bucket and the leaves, in the order they were given.
 */
package net.fendaza.block;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.fendaza.Game;
import net.minecraft.core.BlockPos;
import net.minecraft.world.item.Items;
import org.junit.jupiter.api.Test;
import standin.Host;

class NenWaterGlassBlockTest {
    @Test
    void glassIsFilledThenAwaitsAnAwakenedPlayer() {
        Game.run("/give @s fendaza:nen_glass", "/give @s minecraft:water_bucket", "/give @s minecraft:oak_leaves",
                "look 0 60", "select 0", "use");
        BlockPos pos = Host.player().m_20183_().m_7918_(0, 0, 1);
        assertEquals(NenWaterGlassBlock.EMPTY, Host.player().m_9236_().m_8055_(pos).m_61143_(NenWaterGlassBlock.STAGE));

        String out = Game.run("select 2", "use");
        assertTrue(out.contains("The glass is empty. Right-click it with a water bucket."), out);
        out = Game.run("select 1", "use", "use");
        assertEquals(Items.f_42446_, Host.player().m_150109_().f_35974_.get(1).m_41720_(), "the bucket comes back empty");
        assertTrue(out.contains("The glass is full. Float a leaf on it"), out);
        // The leaf moves the glass to READY. A further use by a player who is not awakened only
        // prints a refusal and opens no screen.
        out = Game.run("select 2", "use", "use", "tick");
        assertEquals(NenWaterGlassBlock.READY, Host.player().m_9236_().m_8055_(pos).m_61143_(NenWaterGlassBlock.STAGE));
        assertTrue(out.contains("You aren't ready yet! Find a teacher."), out);
        assertTrue(Game.run("screen").contains("none open"));

        out = Game.run("/hxh forceawaken", "use", "screen");
        assertTrue(out.contains("(WaterDivinationScreen)") && out.contains("Send my aura into the water"), out);
    }
}
