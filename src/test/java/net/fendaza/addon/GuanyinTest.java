/*
 * Tests kit 17, the Guanyin statue, through scripted key presses, the Mastery screen and game-rule
 * commands. Each test first builds the character with netero, which sets a level and the
 * hxhgrateful rule. The tests cover four areas: summoning and dismissing the statue, the Aspect
 * beam without it, the sworn-Vow and gratitude requirements when the rule is off, and the level
 * and energy refusals. The client side is checked through Guanyin.clientHas and the effect records
 * that fx searches.
 */
package net.fendaza.addon;

import static net.fendaza.addon.KitSteps.click;
import static net.fendaza.addon.KitSteps.drainEnergy;
import static net.fendaza.addon.KitSteps.select;
import static net.fendaza.addon.KitSteps.zombie;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.fendaza.Game;
import net.fendaza.abilities.Combat;
import net.fendaza.addon.client.GuanyinFx;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.monster.Zombie;
import org.junit.jupiter.api.Test;

/**
 * Kit 17, 100-Type Guanyin Bodhisattva (Netero): H summons the statue (L30), which then takes over the
 * basic attacks; the Aspect (L15) and, while it stands, the First (L45), Third (L60), Ninety-ninth
 * (L80) and Zero (L100) Hands. Only for the sworn prayer Vow on Attack with 10000 gratitude, unless
 * the game rule hxhgrateful waives it. Hotbar: nen_attack, nen_strong, nen_barrage, aspect, then the
 * hands.
 */
class GuanyinTest {
    /**
     * Creates an enhancer with kit 17 at the given level; passing true waives the Vow and
     * gratitude requirements, and false keeps them.
     */
    static ServerPlayer netero(int level, boolean grateful) {
        ServerPlayer sp = KitSteps.player("enhancer", 17, level);
        Game.run("/gamerule hxhgrateful " + grateful); // no gratitude: KitSteps.player removed the restrictions
        return sp;
    }

    /**
     * Looks for a client effect whose owner is this player's entity id and whose type matches; the
     * tests use type 2 for the palm, 3 for the First Hand and 7 for the Aspect beam.
     */
    static boolean fx(ServerPlayer sp, int type) {
        return GuanyinFx.ACTIVE.stream().anyMatch(e -> e.owner == sp.m_19879_() && e.type == type);
    }

    @Test
    void theStatueTakesOverTheBasicAttacksAndItsHandsStrike() {
        ServerPlayer sp = netero(60, true);
        // At 3.5 blocks the zombie is inside the reach of the statue's palm.
        Zombie near = zombie(3.5);
        String out = Game.run("key H");
        assertTrue(out.contains("☯ 100-Type Guanyin Bodhisattva (your attacks are now the statue's)"), out);
        assertTrue(Guanyin.isSummoned(sp));
        assertTrue(Guanyin.clientHas(sp.m_19879_()), "the client draws the statue");

        float hp = near.m_21223_();
        Game.run("key Z", "tick 2");
        assertTrue(near.m_21223_() < hp, "Z's attack is the statue's palm: " + near.m_21223_());
        assertTrue(fx(sp, 2), "the client draws the palm");

        // The second zombie is farther out, at 10.5 blocks, so that only the aimed First Hand can
        // reach it.
        Zombie far = zombie(10.5);
        // With the statue standing, slot 4 holds the First Hand; once it fades, the same slot
        // falls back to nen_attack.
        out = select(4);
        assertTrue(out.contains("Guanyin: First Hand"), "the hands are listed while the statue stands: " + out);
        Game.run("look 0 20", "key Z", "tick 12");
        assertFalse(far.m_6084_(), "the First Hand slams the aimed mob");
        assertTrue(fx(sp, 3));

        Combat c = Combat.get(sp);
        float energy = c.getCurrentEnergy();
        // Forty ticks is two seconds of upkeep, enough for the energy to drop below the snapshot.
        Game.run("tick 40");
        assertTrue(c.getCurrentEnergy() < energy, "the statue costs aura to keep");
        out = Game.run("key H");
        assertTrue(out.contains("The Guanyin fades"), out);
        assertFalse(Guanyin.isSummoned(sp) || Guanyin.clientHas(sp.m_19879_()));
        assertTrue(select(4).contains("nen_attack"), "without the statue no hands are listed");
    }

    @Test
    void theAspectFiresABeamWithoutTheStatue() {
        ServerPlayer sp = netero(15, true);
        Zombie z = zombie(8.5);
        String out = select(3);
        assertTrue(out.contains("Aspect of Guanyin"), out);
        Game.run("look 0 8");
        float energy = Combat.get(sp).getCurrentEnergy();
        out = Game.run("key Z", "tick 4");
        assertFalse(out.contains("Guanyin answers only a sworn Vow"), "hxhgrateful waives the Vow: " + out);
        // 20 is the zombie's full health, so any lower value means the beam hit.
        assertTrue(z.m_21223_() < 20, "the beam hits: " + z.m_21223_());
        // The 150 threshold leaves slack under the Aspect's 200 cost for anything regained during
        // the four ticks.
        assertTrue(Combat.get(sp).getCurrentEnergy() < energy - 150, "the Aspect is cast for its 200 aura");
        assertTrue(fx(sp, 7), "the client draws the beam");
        // A second press two ticks later falls inside the cooldown.
        out = Game.run("key Z", "tick 2");
        assertTrue(out.contains("Aspect of Guanyin is recovering"), out);
    }

    @Test
    void guanyinAnswersOnlyTheSwornPrayerAndTenThousandGratitude() {
        ServerPlayer sp = netero(30, false);
        String out = Game.run("key H");
        assertTrue(out.contains("Guanyin answers only a sworn Vow: \"" + Guanyin.VOW_TEXT + "\""), out);
        assertTrue(select(3).contains("Aspect of Guanyin"));
        // With the rule off, the Aspect is refused as well, even though it does not need the
        // statue.
        out = Game.run("key Z", "tick 3");
        assertTrue(out.contains("Guanyin answers only a sworn Vow"), "the Aspect too: " + out);

        Game.run("key O");
        click("Page 2: Vows");
        // Clicks the scroll arrow up to ten times until the Attack row appears on the screen, so
        // the list position does not matter.
        for (int i = 0; i < 10 && !Game.run("screen").contains("] Attack "); i++) click("v");
        click("Attack ");
        click("Vow  -");
        click("I cannot use Attack unless I pray first");
        out = click("Yes, I swear it") + Game.run("close");
        assertTrue(out.contains("Vow sworn: I cannot use Attack unless I pray first"), out);

        // Once the Vow is sworn, the next requirement is gratitude, which starts at 0.
        out = Game.run("key H");
        assertTrue(out.contains("Guanyin needs 10000 gratitude (you have 0)"), out);
        assertFalse(Guanyin.isSummoned(sp));
        out = Game.run("/hxh set gratitude 10000", "key H");
        assertTrue(out.contains("☯ 100-Type Guanyin Bodhisattva"), out);
        assertTrue(Guanyin.isSummoned(sp));
    }

    @Test
    void levelGatesEnergyAndTheZeroHandsTargetRefuse() {
        // Level 29 is one short of the summon's level 30 gate.
        netero(29, true);
        String out = Game.run("key H");
        assertTrue(out.contains("100-Type Guanyin Bodhisattva unlocks at Level 30"), out);
        netero(14, true);
        assertTrue(select(3).contains("nen_attack"), "no Aspect below level 15");

        ServerPlayer sp = netero(100, true);
        Game.run("key H");
        out = select(7);
        assertTrue(out.contains("Guanyin: Zero Hand"), out);
        // Looking up at pitch -60 puts no target in sight.
        out = Game.run("look 0 -60", "key Z", "tick 2");
        assertTrue(out.contains("Zero Hand needs a target in sight"), out);
        zombie(6.5);
        Game.run("look 0 10");
        // Right after the statue's upkeep second, so it still stands while the aura is emptied.
        while (sp.f_19797_ % 20 != 1) Game.run("tick 1");
        // Upkeep is charged when the tick count is a multiple of 20, so after this loop the next
        // charge is 19 ticks away; the two-tick Zero Hand refusal then happens while the statue
        // still stands.
        drainEnergy(sp);
        out = Game.run("key Z", "tick 2");
        assertTrue(out.contains("Not enough energy: Zero Hand spends ALL of it, and needs at least 1000"), out);
        // These 20 ticks cross the next upkeep second with the aura empty, and that ends the
        // statue.
        out = Game.run("tick 20");
        assertTrue(out.contains("The Guanyin fades: your aura is spent"), out);
        assertFalse(Guanyin.isSummoned(sp));
    }
}
