package net.fendaza.abilities;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import net.fendaza.Game;
import net.fendaza.addon.KitSteps;
import net.minecraft.world.entity.monster.Zombie;
import org.junit.jupiter.api.Test;
import standin.Host;

/**
 * The basic attacks on Z (ClientAbilityHandler, PacketUseAbility, AbilityRegistry, Combat): the punch, the
 * strong attack charged while Z is held, the barrage. The punch cooldown is wall-clock time (1 s).
 */
class BasicAttacksTest {

    /** An awakened Enhancer facing +z with the given attack selected (0 punch, 1 strong, 2 barrage); no mobs. */
    private static void ready(int attack) {
        Game.boot();
        for (Zombie z : KitSteps.all(Zombie.class)) z.m_146870_();
        // Starting over with forceawaken and the set commands resets the player for each test,
        // since all tests in the class share one world.
        Game.run("/hxh forceawaken", "/hxh set nentype enhancer", "/hxh set nenlevel all 1", "look 0 0", "key Q");
        // Each "scroll -1" moves the selection one step forward, because onScroll subtracts the
        // sign of the delta.
        for (int i = 0; i < attack; i++) Game.run("scroll -1");
    }

    /** A new zombie 1.5 blocks ahead of the player, held still so it can't walk through the player. */
    private static Zombie zombieAhead() {
        List<Zombie> before = KitSteps.all(Zombie.class);
        Game.run("/summon minecraft:zombie ~ ~ ~1.5");
        return KitSteps.still(KitSteps.all(Zombie.class).stream().filter(z -> !before.contains(z)).findFirst().orElseThrow());
    }

    private static boolean hurt(Zombie z) {
        return z.m_21223_() < z.m_21233_() || !z.m_6084_();
    }

    @Test
    void aPunchHitsThenWaitsOutItsCooldown() throws InterruptedException {
        // Waits out the 1 s wall-clock punch cooldown that an earlier test may have started.
        Thread.sleep(1100);
        ready(0);
        Zombie first = zombieAhead();
        Game.run("key Z");
        assertTrue(hurt(first));
        Zombie second = zombieAhead();
        // The second press falls inside the cooldown, so it must leave the new zombie unhurt.
        Game.run("key Z");
        assertFalse(hurt(second));
    }

    @Test
    void holdingZChargesTheStrongAttack() throws InterruptedException {
        Thread.sleep(1100);
        ready(1);
        Zombie z = zombieAhead();
        // Holds Z for 42 ticks, then releases it; the release ends the charge, which the last
        // assertion checks.
        Game.run("hold Z 42");
        // A full charge deals 15 (a punch 3) times the spirit bonus: enough to end a zombie.
        assertFalse(z.m_6084_());
        assertFalse(Combat.get(Host.player()).isChargingStrongAttack());
    }

    @Test
    void theBarrageKeepsHittingWhileHeldThenCoolsDown() {
        ready(2);
        Combat c = Combat.get(Host.player());
        Zombie first = zombieAhead();
        Game.run("hold Z 10");
        assertTrue(hurt(first));
        assertTrue(c.isBarrageActive);
        // Z comes up for a moment; the barrage goes on and the next zombie in reach is hit as well.
        Zombie second = zombieAhead();
        Game.run("hold Z 10");
        assertTrue(hurt(second));
        // Six ticks without Z let the barrage end.
        Game.run("tick 6");
        assertFalse(c.isBarrageActive);
        Zombie third = zombieAhead();
        // Right after the barrage ends, a short hold does nothing; after 20 more ticks the same
        // hold hits.
        Game.run("hold Z 4");
        assertFalse(hurt(third));
        Game.run("tick 20", "hold Z 4");
        assertTrue(hurt(third));
    }
}
