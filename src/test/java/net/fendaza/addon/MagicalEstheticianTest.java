/*
 * Plays the Magical Esthetician kit from the player's keys and Cookie's menu. Z calls Cookie or
 * sends her away, a use on her opens the spa screen and a numbered click picks a service. Holding
 * H for 45 toggles Body Transformation. After each step, server state (service, pose, height,
 * aura, multipliers) and client state (pose, drawing scale) are checked. The refusal test chains
 * its steps in one login: the massage it starts, the zombie that breaks it off and the form it
 * takes each set up the next check.
 */
package net.fendaza.addon;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.fendaza.Game;
import net.fendaza.abilities.Combat;
import net.fendaza.addon.client.EstheticianClient;
import net.minecraft.client.Minecraft;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.monster.Zombie;
import org.junit.jupiter.api.Test;
import standin.Host;

/** Kit 27, Magical Esthetician (Biscuit): Cookie and her services, and Body Transformation on H. */
class MagicalEstheticianTest {

    /**
     * A fresh login, then any Cookie from before is removed, so get(0) later finds the one this
     * test calls.
     */
    private static ServerPlayer biscuit(int level) {
        KitSteps.setUp("transmuter", "esthetician", level);
        KitSteps.all(CookieEntity.class).forEach(e -> e.m_146870_());
        return Host.player();
    }

    /** Summons Cookie with the hotbar ability and opens her menu by right-clicking her. */
    private static CookieEntity callCookie() {
        KitSteps.select("Magical Esthetician");
        String out = Game.run("key Z");
        assertTrue(out.contains("Cookie is here: right-click her for a service"), out);
        CookieEntity cookie = KitSteps.all(CookieEntity.class).get(0);
        // Aiming at the middle of Cookie makes the following use a right-click on her rather than
        // on the ground.
        KitSteps.aimAt(cookie);
        // The screen listing is read right after the use, so the menu must have opened within that
        // same run.
        out = Game.run("use", "screen");
        assertTrue(out.contains("Magical Spa Services") && out.contains("Piano Massage"), out);
        return cookie;
    }

    @Test
    void cookieGivesTheSpaAndBodyTransformationGrowsTheBody() {
        ServerPlayer sp = biscuit(30);
        int me = sp.m_19879_();
        CookieEntity cookie = callCookie();
        float energy = Combat.get(sp).getCurrentEnergy();
        // Widget 1 is the first service on the menu, the spa.
        String out = Game.run("click 1");
        assertTrue(out.contains("Magical Spa Services (stay still)"), out);
        assertTrue(MagicalEsthetician.inService(sp));
        // The bound of 80 against a cost of 100 leaves 20 of room for aura regained in between.
        assertTrue(Combat.get(sp).getCurrentEnergy() <= energy - 80, "the service costs 100");
        assertEquals(1, cookie.stance(), "Cookie works on the seated customer");
        // The pose is read from the client's own player, so this also checks that the seated pose
        // was synced.
        assertEquals(MagicalEsthetician.POSE_SIT, MagicalEsthetician.pose(Minecraft.m_91087_().f_91074_), "the client sits down");
        assertEquals(EstheticianTuning.SIT_HEIGHT, sp.m_20206_(), 1e-3, "seated, the body is shorter");

        // The spa takes 200 ticks, and its afterglow then raises the damage multiplier by 13%, to
        // exactly 1.13.
        out = Game.run("tick 200");
        assertTrue(out.contains("[Cookie] All done! Spa Afterglow: +13.0% damage and durability for 30 minutes."), out);
        assertTrue(EstheticianEffects.hasSpa(sp));
        assertEquals(1.13f, MagicalEsthetician.damageMult(sp), 1e-4);
        assertFalse(MagicalEsthetician.inService(sp));
        // Back at 1.8, the standing height, once the service ends.
        assertEquals(1.8f, sp.m_20206_(), 1e-3, "the customer stands up");

        float max = Combat.get(sp).getMaxEnergy();
        out = Game.run("hold H 45");
        assertTrue(out.contains("[action bar] Body Transformation\n"), out);
        assertTrue(MagicalEsthetician.isForm(sp));
        assertEquals(1.8f * EstheticianTuning.TRANSFORM_HEIGHT_MULT, sp.m_20206_(), 1e-3, "the body grows");
        // A 20% larger maximum aura, e.g. 1000 becomes 1200, within 1.
        assertEquals(max * 1.2f, Combat.get(sp).getMaxEnergy(), 1f, "more aura while transformed");
        assertTrue(MagicalEsthetician.clientHasForm(me), "the form reaches the client");
        // Eight ticks give the client's scale time to grow to the full multiplier before it is
        // read.
        Game.run("tick 8");
        assertEquals(EstheticianTuning.TRANSFORM_HEIGHT_MULT, EstheticianClient.scale(Minecraft.m_91087_().f_91074_, 1f), 1e-3,
                "the client draws the player bigger");

        out = Game.run("hold H 45");
        assertTrue(out.contains("Body Transformation: you return to normal"), out);
        assertFalse(MagicalEsthetician.isForm(sp));
        assertEquals(1.8f, sp.m_20206_(), 1e-3);
        // With Cookie already present, Z sends her away.
        out = Game.run("key Z");
        assertTrue(out.contains("Cookie waves goodbye and disappears"), out);
        assertTrue(KitSteps.all(CookieEntity.class).isEmpty());
    }

    @Test
    void levelEnergyAndTheOtherTreatmentRefuse() {
        ServerPlayer sp = biscuit(29);
        String out = Game.run("hold H 45");
        assertTrue(out.contains("Body Transformation unlocks at Level 30"), out);
        Combat c = Combat.get(sp);
        // Emptied in one drop; the refused call does not depend on refunds, since Z is pressed
        // right after.
        c.consumeEnergy(c.getCurrentEnergy());
        KitSteps.select("Magical Esthetician");
        out = Game.run("key Z");
        assertTrue(out.contains("Not enough energy"), out);
        assertTrue(KitSteps.all(CookieEntity.class).isEmpty());
        // Refilled before the next login, so the level-30 part starts with full aura.
        c.restoreEnergy(c.getMaxEnergy());

        sp = biscuit(30);
        callCookie();
        // Widget 2 is the second service, the massage; its effect must not be granted once
        // interrupted.
        Game.run("click 2");
        assertTrue(MagicalEsthetician.inService(sp));
        out = Game.run("hold H 45");
        assertTrue(out.contains("Wait until Cookie is done"), out);
        assertFalse(MagicalEsthetician.isForm(sp));

        // a zombie's blow breaks the massage off
        // (it may strike in the very ticks it is summoned in: that output is kept)
        KitSteps.all(Zombie.class).forEach(e -> e.m_146870_());
        // The zombie is summoned one block ahead of the player, close enough to strike at once;
        // its summoning output starts the collected text.
        out = Game.run("/summon minecraft:zombie " + KitSteps.ahead(1));
        // Up to 120 ticks in steps of 5, ending early once the service stops; the output of every
        // step is added so the message is not missed.
        for (int t = 0; t < 120 && MagicalEsthetician.inService(sp); t += 5) out += Game.run("tick 5");
        assertTrue(out.contains("The service is interrupted"), out);
        assertFalse(MagicalEsthetician.inService(sp));
        assertFalse(EstheticianEffects.hasPiano(sp));
        KitSteps.all(Zombie.class).forEach(e -> e.m_146870_());

        // Cookie is called again beside the player (who was knocked away), and refuses the giant
        Game.run("tick 20", "key Z", "key Z", "hold H 45");
        assertTrue(MagicalEsthetician.isForm(sp));
        KitSteps.aimAt(KitSteps.all(CookieEntity.class).get(0));
        out = Game.run("use", "click 1");
        assertTrue(out.contains("Cookie cannot work on you while you are this big"), out);
        // The first hold reverts the form; holding again at once is refused while it recovers.
        Game.run("hold H 45");
        out = Game.run("hold H 45");
        assertTrue(out.contains("Body Transformation is recovering"), out);
    }
}
