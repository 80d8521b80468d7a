/*
 * Tests the Crazy Slots kit: H summons a clown, Z on the Crazy Slots slot spins a wheel that
 * leaves one Weapon in hand after 66 ticks, and each weapon's Z use spends it. Because the roll
 * varies, rollFor repeats kit changes and rolls until the wanted weapon comes up. The checks read
 * the server's view through CrazySlots.heldWeapon and pendingWeapon, the client's copy of the
 * clown's phase and the arm pose, and the Chimera Ant rebirth when the player dies holding the
 * staff.
 */
package net.fendaza.addon;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import net.fendaza.Game;
import net.fendaza.abilities.Combat;
import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.monster.Zombie;
import org.junit.jupiter.api.Test;
import standin.Host;

/** Kit 29, Crazy Slots (Kite): the clown on H, the wheel on Z, the three weapons and the Chimera Ant rebirth. */
class CrazySlotsTest {

    /**
     * Selects slot 0 after setup and returns the player that was prepared.
     */
    private static ServerPlayer kite(int level) {
        KitSteps.setUp("conjurer", "crazyslots", level);
        Game.run("select 0");
        return Host.player();
    }

    /**
     * Summons the clown and rolls until the wheel gives the weapon wanted; a kit change in between
     * takes back a rolled weapon and the clown, so each try starts fresh.
     */
    private static void rollFor(CrazySlots.Weapon w) {
        // Up to 30 tries; each switches to blinky and back, summons the clown again and refills
        // energy, so the clown and wheel costs never block a retry.
        for (int i = 0; i < 30; i++) {
            Game.run("/hxh set kit blinky", "/hxh set kit crazyslots", "key H");
            Combat c = Combat.get(Host.player());
            c.restoreEnergy(c.getMaxEnergy());
            KitSteps.select("Crazy Slots");
            String out = Game.run("key Z", "tick 66");
            // The label announced by the wheel must match the weapon found in hand through
            // weaponOf.
            assertTrue(out.contains("The wheel spins...") && out.contains(": " + CrazySlots.weaponOf(Host.player().m_21205_()).label), out);
            if (CrazySlots.heldWeapon(Host.player()) == w) return;
        }
        fail("the wheel never gave the " + w.label);
    }

    @Test
    void clownWheelAndStaffSlamFromTheStart() {
        ServerPlayer sp = kite(10);
        String out = Game.run("key H");
        assertTrue(out.contains("Crazy Slots: Z to roll the wheel"), out);
        CrazySlotsEntity clown = KitSteps.all(CrazySlotsEntity.class).get(0);
        KitSteps.select("Crazy Slots");
        out = Game.run("key Z");
        assertTrue(out.contains("The wheel spins..."), out);
        // Looks the clown up by id in the client level to prove that the rolling phase reached the
        // client.
        var onClient = Minecraft.m_91087_().f_91073_.m_6815_(clown.m_19879_());
        assertEquals(CrazySlotsEntity.PHASE_ROLLING, ((CrazySlotsEntity) onClient).phase(), "the client sees the wheel turn");
        out = Game.run("key H");
        assertTrue(out.contains("The wheel is still turning"), out);
        out = Game.run("tick 66");
        CrazySlots.Weapon w = CrazySlots.heldWeapon(sp);
        assertTrue(w != null && out.contains(w.slot + ": " + w.label), out);
        assertFalse(clown.m_6084_(), "the clown leaves with the roll");
        // The weapon cannot be dropped, and H, or Z on slot 8, is refused while it is unused.
        Game.run("drop");
        assertEquals(w, CrazySlots.heldWeapon(sp), "a tossed weapon stays in hand");
        out = Game.run("key H");
        assertTrue(out.contains("The " + w.label.toLowerCase() + " stays until it has been used"), out);
        out = Game.run("select 8", "key Z");
        assertTrue(out.contains("Hold the " + w.label.toLowerCase() + ": it stays until it has been used"), out);
        Game.run("select 0");

        rollFor(CrazySlots.Weapon.STAFF);
        Zombie z = KitSteps.zombie(KitSteps.ahead(2));
        // Key f5 is pressed before and after the slam, bracketing the arm check; f_104203_ of
        // rightArm must fall by more than 1 once the slam reaches the client.
        Game.run("key f5");
        float arm = KitSteps.rightArm().f_104203_;
        out = Game.run("key Z", "tick 2");
        assertTrue(out.contains("Slam"), out);
        assertTrue(KitSteps.rightArm().f_104203_ < arm - 1f, "the slam reaches the client and winds the arm up");
        Game.run("tick 8", "key f5");
        // Ten ticks after the key, the zombie 2 ahead is dead.
        assertFalse(z.m_6084_(), "the slam (35 at level 10) crushes the zombie");
        assertNull(CrazySlots.pendingWeapon(sp), "the staff is spent");
        out = Game.run("key H");
        assertTrue(out.contains("Crazy Slots is recovering"), out);
    }

    @Test
    void scytheWaltzCutsDownAndClearsTheGroundAndTheCarbineFires() {
        ServerPlayer sp = kite(10);
        rollFor(CrazySlots.Weapon.SCYTHE);
        Zombie z = KitSteps.zombie(KitSteps.ahead(8));
        ServerLevel level = Host.server().m_129783_();
        // The block 3 along x and one below the player; after the waltz it must pass m_60795_,
        // which the message describes as cleared ground.
        BlockPos ground = sp.m_20183_().m_7918_(3, -1, 0);
        // 75 ticks give the waltz time to reach the zombie 8 ahead.
        String out = Game.run("key Z", "tick 75");
        assertTrue(out.contains("Silent Waltz"), out);
        assertFalse(z.m_6084_(), "the hurricane cuts the zombie down");
        assertTrue(level.m_8055_(ground).m_60795_(), "the wave clears the ground round the player");
        assertNull(CrazySlots.pendingWeapon(sp));

        rollFor(CrazySlots.Weapon.CARBINE);
        z = KitSteps.zombie(KitSteps.ahead(6));
        KitSteps.aimAt(z);
        out = Game.run("key Z", "tick 12");
        assertTrue(out.contains("Carbine: burst"), out);
        assertTrue(z.m_21223_() < z.m_21233_(), "the burst hits the zombie");
        // The Ammo tag reads 24 after one six-round burst, so the carbine starts at 30.
        assertEquals(24, sp.m_21205_().m_41783_().m_128451_("Ammo"), "a burst is six rounds");
        KitSteps.aimAt(z);
        Game.run("hold use 10");
        int ammo = sp.m_21205_().m_41783_().m_128451_("Ammo");
        // Ten ticks of fire on every other tick are about five rounds, so from 24 the count ends
        // between 18 and 20.
        assertTrue(ammo <= 20 && ammo >= 18, "holding right-click fires every other tick: " + ammo);
        Game.run("tick 10");
        assertEquals(ammo, sp.m_21205_().m_41783_().m_128451_("Ammo"), "letting go stops the fire");
    }

    @Test
    void dyingWithTheStaffIsRebornAsAChimeraAnt() {
        kite(10);
        rollFor(CrazySlots.Weapon.STAFF);
        // Three zombies are summoned close around the player before shift+F; the loop then runs up
        // to 400 ticks in steps of 10 until the death message shows.
        Game.run("/summon minecraft:zombie " + KitSteps.ahead(1), "/summon minecraft:zombie " + KitSteps.ahead(-1),
                "/summon minecraft:zombie " + KitSteps.ahead(1.5), "key shift+F");
        String out = "";
        for (int i = 0; i < 40 && !out.contains("You died holding the staff"); i++) out += Game.run("tick 10");
        assertTrue(out.contains("You died holding the staff. You are reborn as a Chimera Ant"), out);
        // After the rebirth, Host.player() returns the new player, which must carry the chimera
        // flag and tag and 40 for both health values.
        ServerPlayer reborn = Host.player();
        assertTrue(NenAddonData.get(reborn).chimera);
        assertTrue(reborn.m_19880_().contains("chimera_ant"));
        assertEquals(40f, reborn.m_21233_(), "a Chimera Ant has 40 health");
        assertEquals(40f, reborn.m_21223_());
        assertNull(CrazySlots.pendingWeapon(reborn), "the staff is not carried over");
        KitSteps.all(Zombie.class).forEach(e -> e.m_146870_());
    }

    @Test
    void clownNeedsLevelAndEnergyAndTheWheelNeedsTheClown() {
        // Level 9 is one short of the clown's level-10 unlock.
        kite(9);
        String out = Game.run("key H");
        assertTrue(out.contains("Crazy Slots unlocks at Level 10"), out);
        assertTrue(KitSteps.all(CrazySlotsEntity.class).isEmpty());

        kite(10);
        KitSteps.select("Crazy Slots");
        out = Game.run("key Z");
        assertTrue(out.contains("Press H to summon the clown first"), out);
        // Energy is drained after the Z refusal, so H now fails on energy rather than on level.
        KitSteps.drainEnergy(Host.player());
        out = Game.run("key H");
        assertTrue(out.contains("Not enough energy"), out);
        assertTrue(KitSteps.all(CrazySlotsEntity.class).isEmpty());
    }
}
