/*
 * Tests kit 14, Gon's Jajanken, by holding and releasing Z and H and then checking four things:
 * the chat lines, mob health, the player's position and size, and the JajankenFx records for the
 * client. Rock, Scissors and Paper are each charged by a hold and thrown on release. The vow on H
 * is refused until it is sworn on the Mastery screen's Vows page. Sworn, it multiplies the aura,
 * grows the body and burns lifespan, and ending it costs ten levels. The last test covers the
 * level gates, the scattered short charge and the energy refusal.
 */
package net.fendaza.addon;

import static net.fendaza.addon.KitSteps.drainEnergy;
import static net.fendaza.addon.KitSteps.select;
import static net.fendaza.addon.KitSteps.zombie;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.fendaza.Game;
import net.fendaza.abilities.Combat;
import net.fendaza.addon.client.JajankenFx;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.monster.Zombie;
import org.junit.jupiter.api.Test;

/**
 * Kit 14, Jajanken (Gon): Rock, Scissors and Paper charged while Z is held and thrown on release, and
 * Gon's vow ("I'll use everything.") on H. Hotbar: nen_attack, nen_strong, nen_barrage, rock (L5),
 * scissors (L10), paper (L15).
 */
class JajankenTest {
    /**
     * Builds an enhancer with kit 14 at the given level, facing level ahead so that targets
     * straight in front are hit.
     */
    static ServerPlayer gon(int level) {
        ServerPlayer sp = KitSteps.player("enhancer", 14, level);
        Game.run("look 0 0");
        return sp;
    }

    @Test
    void rockChargesWhileZIsHeldAndPunchesOnRelease() {
        ServerPlayer sp = gon(30);
        Zombie z = zombie(2.5);
        String out = select(3);
        assertTrue(out.contains("Jajanken: Rock"), out);
        // A 60-tick hold reaches a usable charge, and the three ticks after release let the punch
        // land.
        out = Game.run("hold Z 60", "tick 3");
        assertTrue(out.contains("<Dev> First comes rock..."), out);
        assertTrue(out.contains("Rock: "), "the charge shows on the action bar: " + out);
        assertTrue(out.contains("<Dev> Gū!"), out);
        assertFalse(z.m_6084_(), "a half-charged Rock at level 30 (about 35) fells a zombie: " + z.m_21223_());
        JajankenFx.Rec fx = JajankenFx.all().get(sp.m_19879_());
        assertEquals(JajankenFx.PUNCH, fx.mode, "the client draws the punch");

        // The second Rock comes right after the first, so the cooldown refuses it before the
        // charge length matters.
        out = Game.run("hold Z 30", "tick 3");
        assertTrue(out.contains("Jajanken: Rock is recovering"), out);
    }

    @Test
    void scissorsDashesAndCutsAndPaperShootsABlast() {
        ServerPlayer sp = gon(30);
        // At 4.5 blocks the zombie is beyond punching distance, so only the dash brings the cut to
        // it.
        Zombie near = zombie(4.5);
        String out = select(4);
        assertTrue(out.contains("Jajanken: Scissors"), out);
        out = Game.run("hold Z 60", "tick 3");
        assertTrue(out.contains("<Dev> Chii!"), out);
        assertTrue(near.m_21223_() < 20, "the cut lands: " + near.m_21223_());
        // The player starts at z = 0.5, so a z above 2.5 means the dash carried them at least two
        // blocks forward.
        assertTrue(sp.m_20189_() > 2.5, "the user dashes ahead: " + sp.m_20189_());
        assertEquals(JajankenFx.SLASH, JajankenFx.all().get(sp.m_19879_()).mode);

        // Moves the player back to the start to undo the dash, so the far zombie is about twelve
        // blocks ahead.
        sp.m_6021_(KitSteps.ox + 0.5, 64, 0.5);
        Zombie far = zombie(12.5);
        out = select(5);
        assertTrue(out.contains("Jajanken: Paper"), out);
        // The count is taken before the shot, so exactly one new burst proves the client drew this
        // blast.
        int bursts = JajankenFx.bursts().size();
        // Ten ticks after release give the shot time to cross the twelve blocks.
        out = Game.run("hold Z 60", "tick 10");
        assertTrue(out.contains("<Dev> Pa!"), out);
        assertTrue(far.m_21223_() < 20, "the shot blasts the far mob: " + far.m_21223_());
        assertEquals(bursts + 1, JajankenFx.bursts().size(), "the client draws the blast");
    }

    @Test
    void gonsVowMustBeSwornThenMultipliesTheAuraAndCostsLevels() {
        ServerPlayer sp = gon(60);
        String out = Game.run("hold H 45");
        assertTrue(out.contains("You have not sworn the vow"), out);
        assertFalse(GonVow.isActive(sp));

        // Mastery (O), the Vows page, down the list to Rock, the Vow kind, the everything rule, swear.
        Game.run("key O");
        KitSteps.click("Page 2: Vows");
        // Clicks the scroll arrow up to ten times until the Rock entry shows, so the list position
        // does not matter.
        for (int i = 0; i < 10 && !Game.run("screen").contains("Hatsu: Jajanken: Rock"); i++) KitSteps.click("v");
        KitSteps.click("Hatsu: Jajanken: Rock");
        KitSteps.click("Vow  -");
        // The click's output is joined with a screen dump so the check sees the chosen rule quoted
        // in the preview.
        out = KitSteps.click("I'll use everything.") + Game.run("screen");
        assertTrue(out.contains("\"I'll use everything.\""), out);
        out = KitSteps.click("Yes, I swear it") + Game.run("close");
        assertTrue(out.contains("Vow sworn: I'll use everything."), out);

        Combat c = Combat.get(sp);
        float before = c.getCurrentEnergy();
        float life = NenAddonData.get(sp).lifespan;
        out = Game.run("hold H 45");
        assertTrue(out.contains("<Dev> I'll use everything."), out);
        assertTrue(GonVow.isActive(sp));
        assertTrue(GonVow.clientHas(sp.m_19879_()), "the client knows the form");
        // Checking for more than nine times the old aura leaves slack below the tenfold multiple.
        assertTrue(c.getCurrentEnergy() > before * 9, "the aura is multiplied by ten");
        // 1.8 is the normal player height, so the form's height is that times HEIGHT_MULT.
        assertEquals(1.8 * GonVow.HEIGHT_MULT, sp.m_20206_(), 0.01, "the body grows");
        out = select(4);
        // In the form only Rock and the vow are listed, so the vow moves up into slot 4.
        assertTrue(out.contains("I'll use everything."), "in the form only Rock and the vow are listed: " + out);

        Game.run("tick 40");
        assertTrue(NenAddonData.get(sp).lifespan < life - 1, "the form burns lifespan");
        out = Game.run("hold H 45");
        // Ending the form at level 60 takes away ten levels, down to 50.
        assertTrue(out.contains("The vow is over. Nen debt paid: you lost 10 Levels (Level 60 to 50)."), out);
        assertFalse(GonVow.isActive(sp) || GonVow.clientHas(sp.m_19879_()));
        assertEquals(50, c.getHatsuLevel());
        assertEquals(1.8, sp.m_20206_(), 0.01);
    }

    @Test
    void levelGatesShortChargesCooldownAndEnergyRefuse() {
        gon(4);
        String out = select(3);
        assertTrue(out.contains("nen_attack"), "no Rock below level 5: " + out);
        gon(5);
        out = select(4);
        assertTrue(out.contains("nen_attack"), "only Rock at level 5: " + out);

        ServerPlayer sp = gon(30);
        Zombie z = zombie(2.5);
        select(3);
        // A 30-tick hold is too short; the same hold that fails here compares with the 60-tick
        // hold that works.
        out = Game.run("hold Z 30", "tick 3");
        assertTrue(out.contains("Rock: the aura scattered (hold Z a little longer)"), out);
        assertEquals(20, z.m_21223_(), 0.01, "a scattered charge hits nothing");
        // Done at once after the scatter, this full hold succeeds, which shows the scatter started
        // no cooldown.
        out = Game.run("hold Z 60", "tick 3");
        assertTrue(out.contains("Gū!"), "a scattered charge costs no cooldown: " + out);

        select(4);
        drainEnergy(sp);
        // With the aura drained, even a five-tick hold is refused at the start, and no charge is
        // left running.
        out = Game.run("hold Z 5");
        assertTrue(out.contains("Not enough energy"), out);
        assertFalse(Jajanken.isCharging(sp));
    }
}
