/*
 * Checks the prayer that an Attack Condition or Vow demands, driving the game through Game.run and
 * reading the count from NenAddonData. The two tests share one player and run in @Order sequence.
 * Each first re-awakens the player and clears restrictions, so the prayer count starts at 0. The
 * first test shows the attack held back until the prayer ends. The second shows an interrupted
 * Condition prayer going uncounted, a Vow prayer finishing, and the cap making prayer instant.
 */
package net.fendaza.addon;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import net.fendaza.Game;
import net.minecraft.world.entity.decoration.ArmorStand;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import standin.Host;

/**
 * OrderAnnotation makes test 1 run before test 2, because both work on the same player's saved
 * data.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class PrayerTest {
    /**
     * Read fresh on each call, so every assertion sees the count as it stands after the ticks just
     * run.
     */
    private static int prayers() {
        return NenAddonData.get(Host.player()).prayers;
    }

    @Test
    @Order(1)
    void thePrayerHoldsBackTheSwornAttackAndCounts() {
        Game.run("/hxh forceawaken", "/hxh remove restrictions"); // which also zeroes the gratitude
        String out = KitSteps.swearOnAttack(1, 1, "tick");
        assertTrue(out.contains("Condition sworn: I must pray before every Attack"), out);
        Game.run("/summon minecraft:armor_stand ~ ~ ~1.5", "look 0 0", "key Z", "tick 30");
        // Takes the first armor stand in the player's box grown by 4 blocks; get(0) throws if the
        // summon above failed.
        ArmorStand target = Host.player().m_9236_().m_45976_(ArmorStand.class, Host.player().m_20191_().m_82400_(4)).get(0);
        float full = target.m_21233_();
        assertEquals(full, target.m_21223_(), "nothing is hit while the player prays");
        assertEquals(0, prayers());

        // 30 + 35 = 65 ticks after Z the prayer is over, and the held-back attack has landed and
        // been counted.
        Game.run("tick 35");
        assertTrue(target.m_21223_() < full, "the attack lands when the prayer ends");
        assertEquals(1, prayers());
    }

    @Test
    @Order(2)
    void aConditionPrayerIsCutShortAVowPrayerIsNotAndTheCapSkipsIt() {
        Game.run("/hxh forceawaken", "/hxh remove restrictions"); // which also zeroes the gratitude
        KitSteps.swearOnAttack(1, 1, "tick");
        // The second Z comes 10 ticks into the prayer; the 70 ticks after it give any timer time
        // to end, yet nothing may be counted.
        Game.run("key Z", "tick 10", "key Z", "tick 70");
        assertEquals(0, prayers(), "an attack during the prayer breaks it off uncounted");

        String out = KitSteps.swearOnAttack(3, 3, "tick");
        assertTrue(out.contains("The prayer Condition is replaced by the Vow: Attack keeps only the stronger rule"), out);
        // Copying into a List lets one equality check that the Vow is the only entry and that no
        // Condition remains.
        assertEquals(List.of("nen_attack_vpray"), List.copyOf(NenAddonData.get(Host.player()).vows));
        Game.run("key Z", "tick 10", "key Z", "tick 60");
        assertEquals(1, prayers(), "the Vow's prayer runs its course");

        // No tick runs after Z, so 10000 plus this one prayer gives 10001 within the key press
        // itself.
        Game.run("/hxh set gratitude 10000", "key Z");
        assertEquals(10001, prayers(), "at the cap the prayer takes no time and still counts");
    }
}
