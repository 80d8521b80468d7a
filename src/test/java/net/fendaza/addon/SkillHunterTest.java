package net.fendaza.addon;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.UUID;

import com.mojang.authlib.GameProfile;
import net.fendaza.Game;
import net.fendaza.abilities.Combat;
import net.fendaza.addon.client.BookRenderer;
import net.minecraft.client.Minecraft;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.item.ItemStack;
import org.junit.jupiter.api.Test;
import standin.Host;

/** Kit 9, Skill Hunter: the book on H, its own pages, stolen Hatsu, fakes and the mobs they control. */
class SkillHunterTest {

    /**
     * The first zombie that is a Gallery Fake, or null when there is none.
     */
    private static Zombie fake() {
        return KitSteps.all(Zombie.class).stream().filter(SkillHunter::isFake).findFirst().orElse(null);
    }

    @Test
    void bookGalleryFakeConvertHandsAndSunAndMoonFromTheStart() {
        // At level 30 all three pages are on the book from the start.
        KitSteps.setUp("specialist", "skillhunter", 30);
        ServerPlayer sp = Host.player();
        Zombie original = KitSteps.zombie(KitSteps.ahead(4));
        // Slot 0 is selected first because H conjures the book into the selected hand.
        String out = Game.run("select 0", "key H");
        assertTrue(out.contains("Bandit's Secret: the book opens"), out);
        assertTrue(SkillHunter.isOwnerBook(sp.m_21205_(), sp), "the book is conjured into the hand");
        var mc = Minecraft.m_91087_();
        assertTrue(BookRenderer.forStack(mc.f_91074_.m_21205_(), mc.f_91073_).open(), "the client draws it open");
        assertTrue(KitSteps.hotbar().containsAll(List.of("Book: Gallery Fake", "Book: Convert Hands", "Book: Sun and Moon")));

        KitSteps.select("Book: Gallery Fake");
        KitSteps.aimAt(original);
        out = Game.run("key Z", "tick");
        assertTrue(out.contains("Gallery Fake: a copy of"), out);
        Zombie fake = fake();
        assertEquals(sp.m_20148_(), SkillHunter.controllerOf(fake.m_20148_()));
        // the fake never turns on its owner, and takes on what hits him (once the zombie has found and reached him)
        for (int t = 0; t < 200 && fake.m_5448_() != original; t += 10) Game.run("tick 10");
        // The loop polls for up to 200 ticks, in steps of 10, until the fake takes on the zombie.
        assertNotEquals(sp, fake.m_5448_());
        assertEquals(original, fake.m_5448_(), "the fake fights the zombie that hit its owner");

        KitSteps.select("Book: Convert Hands");
        KitSteps.aimAt(original);
        out = Game.run("key Z", "tick");
        assertTrue(out.contains("Convert Hands: you look like"), out);

        KitSteps.select("Book: Sun and Moon");
        Game.run("tick 15");
        KitSteps.aimAt(original);
        out = Game.run("key Z", "tick");
        assertTrue(out.contains("Sun brand on"), out);
        float before = original.m_21223_();
        Game.run("tick 62");
        assertTrue(original.m_21223_() < before || !original.m_6084_(), "the brand goes off on the zombie");

        // the owner's right-click on the book in hand closes and opens it too
        Game.run("look 0 -60");
        out = Game.run("use");
        assertTrue(out.contains("Bandit's Secret: closed"), out);
        out = Game.run("use");
        assertTrue(out.contains("Bandit's Secret: the book opens"), out);

        // put away: a closed book not in hand fades, and the fakes with it
        Game.run("select 3", "key H");
        out = Game.run("key H");
        assertTrue(out.contains("The book fades"), out);
        assertTrue(fake.m_213877_(), "the fake dissolves with the book");
        assertEquals(0, NenAddonData.get(sp).bookState);
    }

    /**
     * A second player who lays a hand on the dropped book loses the Hatsu to its page; turned to, the page
     * runs that Hatsu, bookmarked it keeps running with the book closed. The stand-in takes one typed
     * player, so the second player is logged in here, and the hunter's toss (vanilla Q) is his drop call,
     * landing at the second player's feet.
     */
    @Test
    void aTouchOnTheDroppedBookStealsAHatsuThatThePageThenRuns() {
        KitSteps.setUp("specialist", "skillhunter", 30);
        // no mob left from another test may knock the second player off the book
        KitSteps.all(net.minecraft.world.entity.Mob.class).forEach(m -> m.m_146870_());
        ServerPlayer hunter = Host.player();
        // The second player is addressed by name in the commands; the finally block logs him out
        // again, even when an assertion fails.
        ServerPlayer victim = Host.server().standinLogin(VICTIM);
        try {
            Game.run("/hxh forceawaken Kurapika", "/hxh set nentype specialist Kurapika", "/hxh set kit skillhunter Kurapika");

            Game.run("key H");
            // A copy is dropped and the held slot is emptied, so the book exists only as the
            // dropped item.
            ItemStack book = hunter.m_21205_().m_41777_();
            hunter.m_150109_().f_35974_.set(hunter.m_150109_().f_35977_, ItemStack.f_41583_);
            var dropped = hunter.m_36176_(book, true);
            // the toss lands at the second player's feet
            victim.m_6021_(hunter.m_20185_(), hunter.m_20186_(), hunter.m_20189_() + 3);
            dropped.m_6034_(victim.m_20185_(), victim.m_20186_(), victim.m_20189_());
            dropped.m_20256_(net.minecraft.world.phys.Vec3.f_82478_);
            Game.run("tick 60");
            // Kit 9 is Skill Hunter, so touching the book takes nothing from him yet.
            assertEquals(9, Combat.get(victim).getCurrentKit(), "a Skill Hunter's own Hatsu is never stolen");
            assertTrue(KitSteps.all(net.minecraft.world.entity.item.ItemEntity.class).stream()
                    .anyMatch(i -> i.m_32055_().m_41720_() instanceof SkillHunterBookItem), "nobody but the owner picks the book up");

            // Switching the victim to Chains while he stands on the book triggers the theft; the
            // hunter later reads kit 8 while that page runs.
            String out = Game.run("/hxh set kit chains Kurapika", "tick 5");
            assertTrue(out.contains("Page stolen: Chains"), out);
            assertEquals(1, Combat.get(victim).getCurrentKit(), "the victim's Hatsu is gone");

            // the book back in hand (closed, put away, conjured again) lists the stolen page
            Game.run("key H", "key H", "key H");
            KitSteps.select("Book: Chains");
            out = Game.run("key Z", "tick");
            assertTrue(out.contains("Bandit's Secret: Chains"), out);
            assertEquals(8, Combat.get(hunter).getCurrentKit(), "the page runs the stolen Hatsu");
            assertTrue(KitSteps.hotbar().contains("Dowsing Chain"));

            // H while a page runs puts the hunter back on kit 9.
            out = Game.run("key H");
            assertTrue(out.contains("The stolen Hatsu goes back into the book"), out);
            assertEquals(9, Combat.get(hunter).getCurrentKit());

            // bookmarked, the page keeps running with the book closed
            Game.run("key H");
            KitSteps.select("Book: Chains");
            out = Game.run("hold Z 25");
            assertTrue(out.contains("Bookmark: Chains"), out);
            Game.run("key H", "tick");
            assertEquals(8, Combat.get(hunter).getCurrentKit());
        } finally {
            Host.server().standinLogout(victim);
        }
    }

    private static final GameProfile VICTIM = new GameProfile(UUID.fromString("0000000a-0000-4000-8000-00000000000b"), "Kurapika");

    @Test
    void pagesNeedATargetAndRecover() {
        KitSteps.setUp("specialist", "skillhunter", 30);
        // With no zombie left, nothing is in sight to copy.
        KitSteps.all(Zombie.class).forEach(z -> z.m_146870_());
        Game.run("key H");
        KitSteps.select("Book: Gallery Fake");
        float energy = Combat.get(Host.player()).getCurrentEnergy();
        String out = Game.run("key Z", "tick");
        assertTrue(out.contains("Look at a creature to copy it"), out);
        // At least, not equal: the energy may regenerate during the tick.
        assertTrue(Combat.get(Host.player()).getCurrentEnergy() >= energy, "nothing to copy costs nothing");

        Zombie z = KitSteps.zombie(KitSteps.ahead(4));
        KitSteps.select("Book: Convert Hands");
        KitSteps.aimAt(z);
        out = Game.run("key Z", "tick");
        assertTrue(out.contains("Convert Hands: you look like"), out);
        // Only 15 ticks after the first use, still inside the cooldown.
        out = Game.run("tick 15", "key Z", "tick");
        assertTrue(out.contains("Convert Hands is recovering"), out);

        // A sun and a moon brand within two blocks of each other go off together, long before the fuse
        // (10 blocks ahead: the blast breaks ground that the other tests stand on).
        Zombie sun = KitSteps.still(KitSteps.zombie(KitSteps.ahead(10)));
        // The partner zombie stands 1 block along x, within the two-block pair range.
        Game.run("/summon minecraft:zombie " + (sun.m_20185_() + 1) + " 64 " + sun.m_20189_());
        // The moon is the only other zombie, because every zombie was removed above.
        Zombie moon = KitSteps.still(KitSteps.all(Zombie.class).stream().filter(m -> m != sun).findFirst().orElseThrow());
        KitSteps.select("Book: Sun and Moon");
        KitSteps.aimAt(sun);
        Game.run("key Z", "tick 15");
        KitSteps.aimAt(moon);
        // The pair goes off 35 ticks after the sun brand; the first test waited 62 ticks for a
        // single brand.
        out = Game.run("key Z", "tick 20");
        assertTrue(out.contains("Moon brand on"), out);
        assertTrue(sun.m_21223_() < 20 && moon.m_21223_() < 20, "the pair goes off: " + sun.m_21223_() + ", " + moon.m_21223_());
    }
}


