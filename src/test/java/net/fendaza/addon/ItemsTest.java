package net.fendaza.addon;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.fendaza.Game;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import standin.Host;

/** The mod's items (job 62), each used while held, and the smoke block. */
class ItemsTest {
    private static ServerLevel world() {
        return Host.server().m_129783_();
    }

    private static ItemStack held() {
        return Host.player().m_21205_();
    }

    /** No mobs, an empty inventory, the player at the spawn point without Nen. */
    @BeforeEach
    void setUp() {
        Game.boot();
        // Only players remain, so get(0) below finds the zombie this test summoned.
        for (Entity e : KitSteps.all(Entity.class)) if (!(e instanceof Player)) e.m_146870_();
        // Every slot is emptied, so each /give fills the next free slot, which the following
        // select then holds.
        java.util.Collections.fill(Host.player().m_150109_().f_35974_, ItemStack.f_41583_);
        // The summons below are placed relative to this spot: 0.5 64 5 is straight ahead at pitch
        // 0.
        Host.player().m_6021_(0.5, 64, 0.5);
        Game.run("/hxh set nentype none", "select 0", "look 0 0");
    }

    @Test
    void eachItemDoesItsOwnUseWhenHeld() {
        // Playing card: thrown at what the player faces, and used up.
        Game.run("/give Dev fendaza:playing_card 2", "/summon minecraft:zombie 0.5 64 5", "use", "tick 2");
        Zombie zombie = KitSteps.all(Zombie.class).get(0);
        assertTrue(zombie.m_21223_() < zombie.m_21233_(), "the card hit the zombie");
        assertEquals(1, held().standinCount());
        // Removed so it cannot be hit by anything used later in this test.
        zombie.m_146870_();

        // Kalluto's fan folds open and shut.
        Game.run("select 1", "/give Dev fendaza:kallutos_fan", "use");
        assertTrue(PaperFanItem.isOpen(held()), "unfolded");
        Game.run("use");
        assertFalse(PaperFanItem.isOpen(held()), "folded again");

        // Morel's pipe gives a puff of smoke.
        long particles = world().standinParticlesSent();
        Game.run("select 2", "/give Dev fendaza:morels_pipe", "use");
        assertTrue(world().standinParticlesSent() > particles, "a puff");

        // The master key becomes its user's, and only Hide and Seek opens rooms with it.
        String out = Game.run("select 3", "/give Dev fendaza:master_key", "use");
        assertEquals(Host.player().m_20148_(), MasterKeyItem.ownerOf(held()), "claimed on first use");
        assertTrue(out.contains("Your Hatsu is not Hide and Seek"), out);
        // With the right kit but no rooms yet, the key still opens nothing.
        out = Game.run("/hxh forceawaken", "/hxh set nentype emitter", "/hxh set kit hideandseek", "/hxh set nenlevel all 30", "use");
        assertTrue(out.contains("You have no rooms yet. Crouch and use the key to make one"), out);
    }

    @Test
    void aKitItemThatIsNotTheUsersOwnDoesNothing() {
        // A Skill Hunter with someone else's book: it does not open.
        Game.run("/hxh forceawaken", "/hxh set nentype specialist", "/hxh set kit skillhunter", "/hxh set nenlevel all 30",
                "/give Dev fendaza:skill_hunter_book");
        assertTrue(held().m_41720_() instanceof SkillHunterBookItem);
        String out = Game.run("use", "tick 2");
        assertFalse(out.contains("Bandit's Secret"), out);
        // The book state stays at 0, so the book never opened.
        assertEquals(0, NenAddonData.get(Host.player()).bookState);

        // A Blinky user holding a head that is not hers: it eats nothing.
        Game.run("/hxh set nentype conjurer", "/hxh set kit blinky", "/setblock 0 64 2 minecraft:stone", "select 1",
                "/give Dev fendaza:blinky");
        assertTrue(held().m_41720_() instanceof BlinkyHeadItem);
        // Pitch 30 aims down at the stone two blocks ahead.
        Game.run("look 0 30", "hold use 10");
        assertEquals(Blocks.standinStone, world().m_8055_(new BlockPos(0, 64, 2)).m_60734_(), "the block is still there");

        // A Crazy Slots user with a carbine the wheel did not give: it does not fire.
        Game.run("/hxh set kit crazyslots", "select 2", "/give Dev fendaza:crazy_carbine");
        assertTrue(held().m_41720_() instanceof CrazyWeaponItem);
        Game.run("/summon minecraft:zombie 0.5 64 3", "look 0 0", "hold use 10");
        // The zombie keeps its full 20 health.
        assertEquals(20f, KitSteps.all(Zombie.class).get(0).m_21223_(), "no shot hit the zombie");
    }

    @Test
    void aCardFliesAtMostEverySixTicks() {
        // Three cards are given and the first use throws one, leaving 2.
        Game.run("/give Dev fendaza:playing_card 3", "use");
        assertEquals(2, held().standinCount());
        Game.run("use");
        assertEquals(2, held().standinCount(), "still cooling down 2 ticks later");
        // Four more ticks reach 6 since the first throw, so the cooldown has ended.
        Game.run("tick 4", "use");
        assertEquals(1, held().standinCount(), "thrown again after 6 ticks");
    }

    @Test
    void aSmokeBlockNoJailTracksClearsItselfOnARandomTick() {
        // Forty smoke blocks along x -20 to 19 at y 70, z 5.
        String[] place = new String[40];
        for (int i = 0; i < place.length; i++) place[i] = "/setblock " + (i - 20) + " 70 5 fendaza:smoke";
        Game.run(place);
        long placed = smokeBlocks();
        // More than 30 allows a few to clear before the count.
        assertTrue(placed > 30, "most are still there: " + placed);
        // With vanilla's 3 random ticks per 4096 blocks a tick, one of 40 goes every 34 ticks or so.
        for (int i = 0; i < 300 && smokeBlocks() == placed; i++) Game.run("tick 1");
        assertTrue(smokeBlocks() < placed, "an orphan smoke block vanished");
        assertTrue(KitSteps.all(net.minecraft.world.entity.item.ItemEntity.class).isEmpty(), "without a drop");
    }

    private static long smokeBlocks() {
        // Only blocks recorded as changed are counted, which includes every placed smoke block.
        return world().standinChangedBlocks().values().stream().filter(b -> b.m_60734_() == SmokeItems.SMOKE_BLOCK).count();
    }
}
