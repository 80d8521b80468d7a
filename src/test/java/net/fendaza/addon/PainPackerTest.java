package net.fendaza.addon;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.fendaza.Game;
import net.fendaza.abilities.Combat;
import net.fendaza.addon.client.PainFx;
import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.monster.Zombie;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import standin.Host;

/** Pain Packer (kit 21): pain banked from hits, the armor that forces Ren, Rising Sun, and their refusals. */
class PainPackerTest {
    private static int clientId() {
        return Minecraft.m_91087_().f_91074_.m_19879_();
    }

    /** A fresh login and character of the kit; no mobs left from the test before. */
    @BeforeEach
    void setUp() {
        Game.boot();
        KitSteps.all(Zombie.class).forEach(Zombie::m_146870_); // the mobs left from before
        Game.run("tick 20");
        KitSteps.setUp("transmuter", "painpacker", 25);
        Game.run("key Q");
    }

    /**
     * A zombie strikes the player until the given pain is banked, then is taken away (its blows knock the
     * player about, out of a sun's reach). Returns what was shown.
     */
    private static String hurtUntil(float pain) {
        KitSteps.zombieAhead(1); // next to the player, wherever blows have knocked the player to
        String out = "";
        // Up to 300 ticks in steps of 10; callers check the pain themselves, since the loop may
        // run out first.
        for (int t = 0; t < 300 && PainPacker.pain(Host.player()) < pain; t += 10) out += Game.run("tick 10");
        KitSteps.all(Zombie.class).forEach(Zombie::m_146870_);
        return out;
    }

    @Test
    void painFormsTheArmorAndARisingSunBurnsTheEnemy() {
        String out = hurtUntil(6f);
        assertTrue(out.contains("Pain: "), out);
        assertTrue(PainPacker.pain(Host.player()) >= 6f, "the zombie's blows are banked as pain");

        out = Game.run("key H");
        assertTrue(out.contains("Pain Packer: the armor forms (Ren is forced on)"), out);
        assertTrue(Combat.get(Host.player()).isAuraActive(), "Ren is forced on");
        assertTrue(PainFx.hasArmor(clientId()), "the client draws the armor");

        // Counted first, so only this test's sun is measured, whatever earlier tests left.
        int suns = PainFx.SUNS.size();
        KitSteps.select("Rising Sun");
        out = Game.run("key Z");
        assertTrue(out.matches("(?s).*Rising Sun: \\d+ blocks, \\d+ block reach \\(the armor shields you from the heat\\).*"), out);
        // Casting spends all banked pain, not just the 6 it needs.
        assertEquals(0f, PainPacker.pain(Host.player()), "the sun spends the pain");
        assertEquals(suns + 1, PainFx.SUNS.size(), "the client draws the sun");
        // A second cast is refused while the first sun is still in the sky.
        assertTrue(Game.run("key Z").contains("Your sun is still in the sky"));

        // The sun rises for 3 seconds, then burns a zombie under it but not its armored caster.
        Game.run("tick 55");
        Zombie zombie = KitSteps.zombieAhead(1);
        Game.run("tick 10");
        // 20 is a zombie's full health; any loss while it is on fire counts.
        assertTrue(zombie.m_21223_() < 20f && zombie.m_6060_(), "the zombie burns");
        assertFalse(Host.player().m_6060_(), "the armor shields its wearer");

        out = Game.run("key H");
        assertTrue(out.contains("Pain Packer: the armor dissolves"), out);
        assertFalse(PainFx.hasArmor(clientId()));
    }

    @Test
    void refusesWithoutLevelOrPainWhileRecoveringAndBurnsAnUnarmoredCaster() {
        // Level 9 is one below the unlock at 10.
        Game.run("/hxh set nenlevel all 9");
        assertTrue(Game.run("key H").contains("Pain Packer unlocks at Level 10"));
        Game.run("/hxh set nenlevel all 25");
        String out = Game.run("key H");
        assertTrue(out.contains("You have not been hurt enough: Pain Packer needs 3 pain (you have 0)"), out);
        KitSteps.select("Rising Sun");
        out = Game.run("key Z");
        assertTrue(out.contains("You have not suffered enough: Rising Sun needs 6 pain (you have 0)"), out);

        hurtUntil(6f);
        // With 6 pain banked, three presses give: the armor forms, it dissolves, then a refusal
        // while it recovers, under a second left.
        out = Game.run("key H", "key H", "key H");
        assertTrue(out.contains("Pain Packer: the armor dissolves"), out);
        assertTrue(out.matches("(?s).*Pain Packer is recovering \\(0\\.\\ds\\).*"), out);

        out = Game.run("key Z");
        assertTrue(out.contains("(no armor: the heat will burn you too)"), out);
        // 65 ticks pass the 60-tick rise, so the sun is burning when the caster is checked.
        Game.run("tick 65");
        assertTrue(Host.player().m_6060_(), "without the armor the sun burns its caster too");
    }
}
