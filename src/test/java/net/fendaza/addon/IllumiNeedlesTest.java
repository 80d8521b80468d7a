/*
 * Tests kit 15, Illumi's needles, through key presses and right-clicks on still mobs. The tests
 * check the chat replies, IllumiNeedles.isControlled, and two client maps keyed by entity id: the
 * NeedleFx records and the disguise cache, which is read by reflection. Body Alteration is covered
 * through save, wear, relog, removal and cooldown. Corpse Control is covered through arming,
 * setting, the two-second cooldown, the puppet's targeting and removal. Needle People is covered
 * through its refusal on non-undead targets, its energy cost and a successful take, followed by
 * the level gates of all three.
 */
package net.fendaza.addon;

import static net.fendaza.addon.KitSteps.drainEnergy;
import static net.fendaza.addon.KitSteps.select;
import static net.fendaza.addon.KitSteps.still;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;

import net.fendaza.Game;
import net.fendaza.addon.client.NeedleDisguise;
import net.fendaza.addon.client.NeedleFx;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.monster.Zombie;
import org.junit.jupiter.api.Test;
import standin.Host;

/**
 * Kit 15, Illumi's Needles: Body Alteration (right-click to study a look, PacketNeedleSave; Z to
 * wear it), Corpse Control (L25) and Needle People (L60), each armed with Z and set with a
 * right-click. Hotbar: nen_attack, nen_strong, nen_barrage, body_alteration, corpse_control,
 * needle_people.
 */
class IllumiNeedlesTest {
    /**
     * Builds a manipulator with kit 15 at the given level; several tests call it again partway
     * through to start from a fresh character.
     */
    static ServerPlayer illumi(int level) {
        return KitSteps.player("manipulator", 15, level);
    }

    /**
     * Spawns a zombie at ground height 64 at the given x and z, held still so the aim stays on it.
     */
    static Zombie zombie(double x, double z) {
        return still("minecraft:zombie", Zombie.class, x, 64, z);
    }

    /** The client's disguise cache (entity id to the look it is drawn with). */
    @SuppressWarnings("unchecked")
    static Map<Integer, NeedleAppearance> looks() throws ReflectiveOperationException {
        // LOOKS is a private static field, so it is opened with setAccessible, read with a null
        // receiver, and cast unchecked to the map of entity id to look.
        var f = NeedleDisguise.class.getDeclaredField("LOOKS");
        f.setAccessible(true);
        return (Map<Integer, NeedleAppearance>) f.get(null);
    }

    @Test
    void bodyAlterationStudiesAMobAndWearsItsLook() throws Exception {
        ServerPlayer sp = illumi(10);
        Zombie z = zombie(0.5, 2.5);
        String out = select(3);
        assertTrue(out.contains("Needles: Body Alteration"), out);
        out = Game.run("key Z", "tick 2");
        // Wearing a look before any has been saved only reports that none exists.
        assertTrue(out.contains("Nobody saved yet"), out);

        // The right-click lands on the zombie ahead at (0.5, 2.5), which the default facing points
        // at.
        out = Game.run("use", "tick 2");
        assertTrue(out.contains("Appearance saved: " + z.m_7755_().getString()), out);
        out = Game.run("relog", "key Z", "tick 2");
        assertTrue(out.contains("Body Alteration: " + z.m_7755_().getString()), "the saved look outlives a relog: " + out);
        // Relogging gives a new player object, so the reference is fetched again before its name
        // and id are read.
        sp = Host.player();
        assertEquals(z.m_7755_().getString(), sp.m_5446_().getString(), "the name shown is the look's");
        assertEquals(z.m_7755_().getString(), looks().get(sp.m_19879_()).name, "the client draws the look");
        assertEquals(IllumiNeedles.FOREHEAD, NeedleFx.all().get(sp.m_19879_()).style, "and the needle in the forehead");

        out = Game.run("key Z", "tick 2");
        assertTrue(out.contains("The needles come out. You are yourself again"), out);
        // With the needles out, the shown name returns to the player's own.
        assertEquals("Dev", sp.m_5446_().getString());
        assertNull(looks().get(sp.m_19879_()));
        // A third press comes right after the removal and falls inside the cooldown.
        out = Game.run("key Z", "tick 2");
        assertTrue(out.contains("Body Alteration is recovering"), out);
    }

    @Test
    void corpseControlTakesAnUndeadThatFightsForItsOwner() {
        ServerPlayer sp = illumi(25);
        Zombie puppet = zombie(0.5, 2.5);
        String out = select(4);
        assertTrue(out.contains("Needles: Corpse Control"), out);
        // Z only arms the needle; the right-click that follows is what sets it into the mob.
        out = Game.run("key Z", "tick 2");
        assertTrue(out.contains("Needle drawn"), out);
        out = Game.run("use", "tick 2");
        assertTrue(out.contains("Corpse controlled (1/10)"), out);
        assertTrue(IllumiNeedles.isControlled(puppet));
        assertEquals(1, NeedleFx.all().get(puppet.m_19879_()).style, "the client draws the needle");

        Zombie foe = zombie(2.5, 2.5);
        // Turning to yaw -45 aims at the foe at (2.5, 2.5); the second needle, two ticks after the
        // first, is refused by the two-second cooldown.
        out = Game.run("look -45 10", "key Z", "tick 2", "use", "tick 2");
        assertTrue(out.contains("Corpse Control is recovering"), "one needle every 2 seconds: " + out);
        assertFalse(IllumiNeedles.isControlled(foe));
        // Twenty ticks give the puppet time to pick a target.
        Game.run("tick 20");
        assertEquals(foe, puppet.m_5448_(), "the body goes for the nearest hostile");
        float hp = puppet.m_21223_();
        // Looking back at the puppet and attacking it shows the owner's blows do no damage.
        Game.run("look 0 10", "attack", "tick 2");
        assertEquals(hp, puppet.m_21223_(), "the owner cannot hurt his own body");

        out = Game.run("key Z", "tick 2");
        assertTrue(out.contains("Needle put away"), "a second press puts the needle away: " + out);
        out = Game.run("key shift+use", "tick 2");
        assertTrue(out.contains("Needle removed (0 corpses, 0 people)"), "sneak + right-click pulls it out: " + out);
        assertFalse(IllumiNeedles.isControlled(puppet));
        assertTrue(NeedleFx.all().get(puppet.m_19879_()).ended >= 0, "the client lets the needle go");
    }

    @Test
    void needlePeopleTakesALivingMob() {
        ServerPlayer sp = illumi(60);
        // A living mob rather than an undead one, so Corpse Control must refuse it while Needle
        // People can take it.
        Mob gon = still("fendaza:gon", Mob.class, 0.5, 64, 2.5);
        String out = select(4);
        assertTrue(out.contains("Needles: Corpse Control"), out);
        Game.run("key Z", "tick 2");
        out = Game.run("use", "tick 2");
        assertTrue(out.contains("Corpse Control only works on the undead and on corpses"), out);
        assertFalse(IllumiNeedles.isControlled(gon));

        out = select(5);
        assertTrue(out.contains("Needles: Needle People"), out);
        out = Game.run("key Z", "tick 2");
        assertTrue(out.contains("2500 Nen"), out);
        // Draining the aura after the 2500 cost is shown makes the setting right-click fail.
        drainEnergy(sp);
        out = Game.run("use", "tick 2");
        assertTrue(out.contains("Not enough energy (2500 needed)"), out);
        assertFalse(IllumiNeedles.isControlled(gon));

        // Rebuilds the character, which restores the drained energy, and spawns a fresh mob for
        // the successful take.
        illumi(60);
        gon = still("fendaza:gon", Mob.class, 0.5, 64, 2.5);
        select(5);
        out = Game.run("key Z", "tick 2", "use", "tick 2");
        assertTrue(out.contains("Person controlled (1)"), out);
        assertTrue(IllumiNeedles.isControlled(gon));
        // Style 2 marks a person's needle, against 1 for a corpse.
        assertEquals(2, NeedleFx.all().get(gon.m_19879_()).style);
    }

    @Test
    void theNeedlesUnlockByLevel() {
        // Each level sits one below a gate, so the slot that would hold the new needle still shows
        // nen_attack.
        illumi(9);
        assertTrue(select(3).contains("nen_attack"), "no needles below level 10");
        illumi(24);
        assertTrue(select(4).contains("nen_attack"), "only Body Alteration below 25");
        illumi(59);
        assertTrue(select(5).contains("nen_attack"), "no Needle People below 60");
    }
}
