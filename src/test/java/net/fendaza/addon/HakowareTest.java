package net.fendaza.addon;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.fendaza.Game;
import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.monster.Zombie;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import standin.Host;

/** Hakoware (kit 19): loans on hits, repayments, interest, bankruptcy and the I.R.S., and its refusals. */
class HakowareTest {
    /** A fresh login and character of the kit, on the ground; no mobs or mascots left from the test before. */
    @BeforeEach
    void setUp() {
        // Every entity but the player is removed, so the get(0) lookups below find this test's
        // A.P.R. and I.R.S.
        Game.boot();
        KitSteps.all(Entity.class).forEach(e -> { if (e != Host.player()) e.m_146870_(); });
        Game.run(KitSteps.block(64, "air"), KitSteps.block(65, "air"), "tick 20"); // off the pillar of the interest test
        KitSteps.setUp("conjurer", "hakoware", 10);
        Game.run("key Q");
    }

    @Test
    void lendsAuraOnEachHitAndTheDebtorsBlowsRepayIt() {
        Zombie zombie = KitSteps.zombieAhead(2); // at level 10, from the set-up
        String out = Game.run("key H");
        assertTrue(out.contains("Hakoware: hit an enemy to lend them aura"), out);

        KitSteps.aimAt(zombie);
        out = Game.run("attack");
        // (?s) lets .* run across the newlines in the joined output.
        assertTrue(out.matches("(?s).*Lent \\d+ aura \\(owed \\d+ of 2000\\).*"), out);
        // 20 is a zombie's full health, so the loan took none.
        assertEquals(20f, zombie.m_21223_(), "a loan deals no damage");
        AprEntity apr = KitSteps.all(AprEntity.class).get(0);
        assertEquals(zombie.m_20148_(), apr.targetId());
        assertTrue(apr.debtShown() > 0, "the A.P.R. shows the debt");
        // The entity with the same id in the client level shows whether the debt reached the
        // client.
        AprEntity drawn = (AprEntity) Minecraft.m_91087_().f_91073_.m_6815_(apr.m_19879_());
        assertEquals(apr.debtShown(), drawn.debtShown(), "the client draws the A.P.R. with the debt");

        // The zombie strikes back: its blow is a repayment, not damage, and pays the loan off.
        float health = Host.player().m_21223_();
        out = "";
        // Tick one at a time, for at most 60 ticks, until the zombie's blows repay the loan.
        for (int t = 0; t < 60 && !out.contains("paid everything back"); t++) out += Game.run("tick 1");
        assertTrue(out.contains(zombie.m_5446_().getString() + " paid everything back"), out);
        assertTrue(out.contains("Hakoware: debt repaid, you can be hurt again"), out);
        assertTrue(Host.player().m_21223_() >= health, "the repayment deals no damage");
        assertTrue(apr.isLeaving(), "the A.P.R. takes its leave");
    }

    @Test
    void interestGrowsTheDebtUntilBankruptcySendsTheIrs() {
        // On a pillar two blocks up no zombie reaches the player.
        Game.run("/hxh set nenlevel all 100", "key H", "key R");
        KitSteps.climbPillar();
        Zombie zombie = KitSteps.still(KitSteps.zombieAhead(2)); // not round the pillar, out of the punch's reach
        Game.run("tick 20");
        KitSteps.aimAt(zombie);
        // A charged strong attack lends 1680 of the zombie's 2000; 10% is added every 10 seconds.
        String out = Game.run("hold Z 45");
        assertTrue(out.contains("Lent 1680 aura (owed 1680 of 2000)"), out);
        // 205 ticks pass the first 10-second interest point (200 ticks) once.
        out = Game.run("tick 205");
        assertTrue(out.contains("<A.P.R.> It's time, adding interest"), out);
        assertFalse(out.contains("bankrupt"), out);
        // 1680 plus 10% is 1848.
        assertEquals(1848, KitSteps.all(AprEntity.class).get(0).debtShown());

        // The next 10% takes 1848 to about 2033, over the 2000 limit, so the zombie goes bankrupt.
        out = Game.run("tick 200");
        assertTrue(out.contains(zombie.m_5446_().getString() + " has gone bankrupt! I.R.S. will follow them for 30 days"), out);
        assertTrue(KitSteps.all(AprEntity.class).isEmpty(), "the A.P.R. is gone");
        IrsEntity irs = KitSteps.all(IrsEntity.class).get(0);
        assertEquals(zombie.m_20148_(), irs.debtorId());
        assertTrue(HatsuEffects.has(zombie), "Zetsu is forced on the debtor");
        // The bankrupt zombie still counts as indebted, so it cannot take a new loan.
        assertTrue(Hakoware.isIndebted(zombie), "no new loans to a cursed debtor");
    }

    @Test
    void refusesBelowLevelTenWithoutEnergyAndWhileRecovering() {
        Game.run("/hxh set nenlevel all 9");
        assertTrue(Game.run("key H").contains("Hakoware unlocks at Level 10"));

        // Ko burns the aura down (at level 40 it stays up below 150); Hakoware asks for 150 of it.
        KitSteps.burnDownWithKo();
        String out = Game.run("key H");
        assertTrue(out.contains("Not enough energy"), out);
        assertFalse(Hakoware.isOn(Host.player()));

        // Zetsu gives the aura back. Turning Hakoware off voids every debt, and it cannot be turned straight back on.
        KitSteps.refillInZetsu();
        Zombie zombie = KitSteps.zombieAhead(2);
        Game.run("key H");
        KitSteps.aimAt(zombie);
        out = Game.run("attack", "key H");
        assertTrue(out.contains("Hakoware released (every debt is void)"), out);
        assertTrue(KitSteps.all(AprEntity.class).get(0).isLeaving(), "releasing voids the contract");
        out = Game.run("key H");
        // Only a fraction of a second is left: the pattern allows 0.0s to 0.9s.
        assertTrue(out.matches("(?s).*Hakoware is recovering \\(0\\.\\ds\\).*"), out);
    }
}
