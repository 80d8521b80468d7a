package net.fendaza.addon;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Locale;

import net.fendaza.Game;
import net.minecraft.client.Minecraft;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.phys.AABB;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import standin.Host;

/** Hide and Seek (kit 20): the master key, Scream, circles to the rooms in the Nen dimension, and their refusals. */
class HideAndSeekTest {
    @BeforeEach
    void setUp() {
        // Each test starts from a fresh login.
        Game.boot();
        // Mobs and circles left from before, in every level: a zombie may have walked through a circle too.
        for (ServerLevel level : Host.server().m_129785_())
            for (Entity e : level.m_45976_(Entity.class, new AABB(-1000, -64, -1000, 1000, 320, 1000)))
                if (e instanceof Zombie || e instanceof HideSeekPortalEntity) e.m_146870_();
        // The removals take effect before the kit is set up.
        Game.run("tick 20");
        // Level 25 is above the unlock at 10 that the second test checks.
        KitSteps.setUp("emitter", "hideandseek", 25);
        Game.run("tick 40");
    }

    @Test
    void screamSendsAPartToTheRoomAndACircleLeadsThere() {
        assertTrue(MasterKeyItem.hasOwnKey(Host.player()), "the master key comes with the kit");

        Zombie zombie = KitSteps.zombieAhead(2.5);
        KitSteps.select("Scream");
        KitSteps.aimAt(zombie);
        String out = Game.run("key Z", "tick 30");
        // The player's chat line marks that the loop closed.
        assertTrue(out.contains("<Dev> Close."), out);
        // The loop closes on whatever part it met (the zombie keeps coming): that part is in the room.
        assertTrue(out.matches("(?s).*'s (head|torso|right arm|left arm|right leg|left leg) is in Room 1/1.*"), out);
        // The zombie is either dead or has lost at least 4 of its 20 health.
        assertTrue(!zombie.m_6084_() || zombie.m_21223_() < 16f, "the part taken hurts");

        // A circle drawn at the player's feet takes the player into the room, in the Nen dimension.
        KitSteps.select("Hide and Seek");
        // Pitch 60 aims at the block at the player's feet.
        out = Game.run("look 0 60", "key Z", "tick 10");
        assertTrue(out.contains("Hide and Seek: circle connected to Room 1/1"), out);
        List<HideSeekPortalEntity> circles = KitSteps.all(HideSeekPortalEntity.class);
        // Exactly one circle exists, and it belongs to the player.
        assertEquals(1, circles.size());
        assertEquals(Host.player().m_20148_(), circles.get(0).owner());
        assertEquals(NenRooms.DIM, Host.player().m_9236_().m_46472_(), "the player is in the room");
        assertTrue(KitSteps.hotbar().contains("Scream"), "the client still knows the kit in the Nen dimension");

        // The exit behind the entrance leads back out; crouching closes the circle.
        Game.run("look 180 0", "tick 40", "hold W 10", "tick 4");
        assertEquals(Host.server().m_129783_(), Host.player().m_9236_(), "back in the overworld");
        HideSeekPortalEntity drawn = (HideSeekPortalEntity) Minecraft.m_91087_().f_91073_.m_6815_(circles.get(0).m_19879_());
        assertEquals(circles.get(0).room(), drawn.room(), "the client draws the circle, tuned to the room");
        KitSteps.select("Hide and Seek");
        // Pitch 90 looks straight down at the circle; shift+Z closes it instead of drawing one.
        out = Game.run("look 0 90", "key shift+Z");
        assertTrue(out.contains("Circle closed"), out);
        assertTrue(KitSteps.all(HideSeekPortalEntity.class).isEmpty());
    }

    @Test
    void refusesWithoutABlockOrATargetAndWhileRecovering() {
        Game.run("/hxh set nenlevel all 9");
        assertFalse(KitSteps.hotbar().contains("Hide and Seek"), "locked below level 10");
        // Back to 25, so Scream and Hide and Seek are both unlocked.
        Game.run("/hxh set nenlevel all 25");

        KitSteps.select("Scream");
        // Pitch -30 aims into the sky, with neither an entity nor a block in sight.
        String out = Game.run("look 0 -30", "key Z");
        assertTrue(out.contains("Nothing in sight to wrap the loop around"), out);
        KitSteps.select("Hide and Seek");
        assertTrue(Game.run("key Z").contains("Aim at a block to draw the circle on"));

        // A circle on a wall ahead, then another at once.
        int x = (int) Math.floor(Host.player().m_20185_()), z = (int) Math.floor(Host.player().m_20189_()) + 3;
        Game.run(String.format(Locale.ROOT, "/setblock %d 64 %d minecraft:stone", x, z),
                String.format(Locale.ROOT, "/setblock %d 65 %d minecraft:stone", x, z), "look 0 0");
        // The second press falls inside the cooldown, so only one circle is drawn.
        out = Game.run("key Z", "key Z");
        assertTrue(out.contains("Hide and Seek: circle connected to Room 1/1"), out);
        assertTrue(out.matches("(?s).*Hide and Seek is recovering \\(\\d\\.\\ds\\).*"), out);
        assertEquals(1, KitSteps.all(HideSeekPortalEntity.class).size());
    }
}
