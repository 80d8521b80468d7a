package net.fendaza.addon;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.function.BooleanSupplier;

import net.fendaza.Game;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.entity.player.Player;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import standin.Host;

/** The NPCs (jobs 56 to 60): Gon, Chrollo with his bystanders, Hisoka, Neferpitou and Hina. */
class NpcTest {
    private static <T extends Entity> T one(Class<T> type) {
        List<T> found = KitSteps.all(type);
        assertEquals(1, found.size(), type.getSimpleName());
        return found.get(0);
    }

    /** Runs the game a tick at a time until the condition holds, at most max ticks; returns what was shown. */
    private static String until(BooleanSupplier done, int max) {
        StringBuilder out = new StringBuilder();
        // The condition is checked before each tick, so no tick runs if it already holds.
        for (int i = 0; i < max && !done.getAsBoolean(); i++) out.append(Game.run("tick 1"));
        return out.toString();
    }

    /** Each test on its own ground (fights leave craters), 100 blocks further along x. */
    private static int spot;

    /** No mob is left from the test before; the player is alive on fresh ground, a strong Nen user. */
    @BeforeEach
    void clear() {
        Game.boot();
        // Everything but players is removed, so one(...) finds only what this test makes.
        for (Entity e : KitSteps.all(Entity.class)) if (!(e instanceof Player)) e.m_146870_();
        // Up to 100 ticks for the player to be alive again after a death in the test before.
        until(() -> Host.player().m_6084_(), 100);
        // Filled with the empty stack, so items from the test before are gone.
        java.util.Collections.fill(Host.player().m_150109_().f_35974_, net.minecraft.world.item.ItemStack.f_41583_);
        // spot is static and keeps growing across the tests of a run: 100, 200, 300 and on.
        spot += 100;
        Host.player().m_6021_(spot + 0.5, 64, 0.5);
        Host.player().m_20256_(net.minecraft.world.phys.Vec3.f_82478_);
        // Ken (C) keeps a strong Nen user alive through a few of their blows.
        Game.run("close", "select 0", "/hxh set nentype none", "/hxh forceawaken", "/hxh set nenlevel all 100");
    }

    @Test
    void gonHuntsEnemiesButNeferpitouFirstAndSwearsHisVowAgainstHer() {
        // look 0 60 aims down at the ground ahead, where the egg is used.
        Game.run("/give Dev fendaza:gon_spawn_egg", "look 0 60", "use");
        GonEntity gon = one(GonEntity.class);
        Game.run("/summon minecraft:zombie ~4 ~ ~8");
        Zombie zombie = one(Zombie.class);
        // Up to 40 ticks for Gon to take the zombie as his target; the assert below reports a
        // failure.
        until(() -> gon.m_5448_() == zombie, 40);
        assertSame(zombie, gon.m_5448_(), "Gon goes after the monster");
        assertFalse(gon.isUsingEverything());

        // Neferpitou outranks the nearer zombie; once she turns hostile, Gon swears his vow. (Far enough away
        // that she does not kill the player, and lose her target, before Gon notices.)
        String out = Game.run("/summon fendaza:neferpitou ~ ~ ~30");
        NeferpitouEntity pitou = one(NeferpitouEntity.class);
        // She stands 30 blocks off, farther than the zombie, yet must become Gon's target.
        out += until(() -> gon.m_5448_() == pitou, 40);
        assertSame(pitou, gon.m_5448_(), "Neferpitou outranks every other target");
        out += until(gon::isUsingEverything, 100);
        assertTrue(gon.isUsingEverything(), "against an aggressive Neferpitou Gon swears his vow");
        assertTrue(out.contains("I'll use everything."), out);
    }

    @Test
    void chrolloIsNeutralUntilHurtThenOpensHisBookAndCallsBystanders() {
        Game.run("/give Dev fendaza:chrollo_spawn_egg", "look 0 60", "use", "tick 40");
        assertNull(one(ChrolloEntity.class).m_5448_(), "a player nearby is left alone");
        one(ChrolloEntity.class).m_146870_();

        // Chrollo is summoned 2 blocks ahead, in reach of the attack along the level view.
        Game.run("key C", "/summon fendaza:chrollo ~ ~ ~2", "look 0 0", "attack");
        ChrolloEntity chrollo = one(ChrolloEntity.class);
        assertSame(Host.player(), chrollo.m_5448_(), "he turns on whoever hurt him");
        assertTrue(chrollo.isBookOut(), "the Skill Hunter book comes out");
        // The bystander may take a few ticks to appear.
        until(() -> !KitSteps.all(BystanderEntity.class).isEmpty(), 10);
        assertSame(Host.player(), one(BystanderEntity.class).m_5448_(), "the Gallery Fake calls a bystander to fight with him");
    }

    @Test
    void hisokaHitsBackWithHisGum() {
        Game.run("/give Dev fendaza:hisoka_spawn_egg", "look 0 60", "use", "tick 40");
        assertNull(one(HisokaEntity.class).m_5448_(), "a player nearby is left alone");
        one(HisokaEntity.class).m_146870_();

        // (He may hit back in the very ticks of the attack: health is read before, at its most, and that output kept.)
        Host.player().m_21153_(Host.player().m_21233_());
        float health = Host.player().m_21223_();
        String out = Game.run("key C", "/summon fendaza:hisoka ~ ~ ~2", "look 0 0", "attack");
        HisokaEntity hisoka = one(HisokaEntity.class);
        assertSame(Host.player(), hisoka.m_5448_(), "he turns on whoever hurt him");
        // He punches, or charges a strong blow for up to 55 ticks.
        out += until(() -> Host.player().m_21223_() < health, 80) + Game.run("tick 1");
        assertTrue(Host.player().m_21223_() < health, "he hits back");
        assertTrue(out.contains("Something sticky is clinging to you..."), out);
    }

    @Test
    void neferpitouHuntsPlayers() {
        // (She may strike in the very ticks she is hatched in: health is read before, at its most, and that output kept.)
        Host.player().m_21153_(Host.player().m_21233_());
        float health = Host.player().m_21223_();
        String out = Game.run("/give Dev fendaza:neferpitou_spawn_egg", "look 0 60", "use");
        NeferpitouEntity pitou = one(NeferpitouEntity.class);
        // Either a death or any lost health ends the wait.
        out += until(() -> !Host.player().m_6084_() || Host.player().m_21223_() < health, 100);
        assertTrue(out.contains("Dev was killed by entity.fendaza.neferpitou") || Host.player().m_21223_() < health,
                "she attacks the player unprovoked");
        // Her health stays full, so she was never struck first.
        assertEquals(pitou.m_21233_(), pitou.m_21223_(), "unprovoked");
    }

    @Test
    void hinaFromHerEggCannotBeHurtAndTalks() {
        Game.run("/give Dev fendaza:hina_spawn_egg", "look 0 60", "use");
        HinaEntity hina = one(HinaEntity.class);
        KitSteps.aimAt(hina);
        Game.run("attack");
        // The attack reaches her, but her health is unchanged.
        assertEquals(hina.m_21233_(), hina.m_21223_(), "Hina takes no damage");
        String out = Game.run("use", "screen");
        assertTrue(out.contains("[screen] Hina (HinaScreen)"), "she was hit where she stands, and talks: " + out);
    }
}
