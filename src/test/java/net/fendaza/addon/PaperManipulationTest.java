package net.fendaza.addon;

import static net.fendaza.addon.KitSteps.drainEnergy;
import static net.fendaza.addon.KitSteps.select;
import static net.fendaza.addon.KitSteps.zombie;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.fendaza.Game;
import net.minecraft.client.Minecraft;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.entity.player.PlayerRenderer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.monster.Zombie;
import org.junit.jupiter.api.Test;

/**
 * Kit 18, Paper Manipulation (Kalluto): Dance of the Serpent's Bite (L10). Z drops a cloud of three
 * waves, each further Z sends a wave through Kalluto's fan and the first enemy struck is marked;
 * sneak + Z gathers a second batch and the next Z sends the swarm onto the mark. Hotbar: nen_attack,
 * nen_strong, nen_barrage, paper_serpent.
 */
class PaperManipulationTest {
    /** Kalluto at the level, the fan in the selected hotbar slot (0), Dance of the Serpent's Bite selected. */
    static ServerPlayer kalluto(int level) {
        // A fresh kit-18 player at the given level; emptying the list first lets the given fan
        // take slot 0, the slot these tests return to.
        ServerPlayer sp = KitSteps.player("manipulator", 18, level);
        sp.m_150109_().f_35974_.clear();
        Game.run("/give Dev fendaza:kallutos_fan", "select 0");
        // Slot 3 is paper_serpent in the kit's hotbar order, so this selects Dance of the
        // Serpent's Bite.
        select(3);
        return sp;
    }

    /** Kalluto's left or right arm as the last frame posed the player model (seen in third person). */
    static ModelPart arm(boolean left) {
        PlayerModel<?> m = ((PlayerRenderer) Minecraft.m_91087_().m_91290_().m_114382_(Minecraft.m_91087_().f_91074_)).m_7200_();
        return left ? m.f_102812_ : m.f_102811_;
    }

    @Test
    void wavesMarkTheFirstMobStruckAndTheSwarmGrindsTheMark() {
        ServerPlayer sp = kalluto(10);
        Zombie z = zombie(6.5);
        // F5 switches to third person so arm() reads arms posed on the visible player model; the
        // zombie waits 6.5 blocks ahead.
        String out = Game.run("key f5", "look 0 12", "key Z", "tick 2");
        assertTrue(out.contains("Paper confetti drops (3 waves)"), out);
        assertTrue(arm(true).f_104203_ < -2.4f, "the client raises the free arm high: " + arm(true).f_104203_);

        // The cloud holds three waves; this Z sends one, leaving 2.
        out = Game.run("tick 15", "key Z", "tick 4");
        assertTrue(out.contains("Wave (2 left)"), out);
        assertTrue(out.contains("Marked: " + z.m_5446_().getString()), out);
        assertTrue(PaperManipulation.isMarked(z));
        assertTrue(z.m_21223_() < 20, "the wave cuts: " + z.m_21223_());
        assertTrue(PaperFanItem.isOpen(sp.m_21205_()), "the fan opens to send it");
        assertEquals(-1.5f, arm(false).f_104203_, 0.01f, "the fan arm sweeps level with the shoulder");

        // The second batch is gathered while the mark from the wave still holds.
        out = Game.run("tick 8", "key shift+Z", "tick 2");
        assertTrue(out.contains("A second batch hangs in the air - press Z to send the swarm"), out);
        out = Game.run("tick 15", "key Z", "tick 2");
        assertTrue(out.contains("Dance of the Serpent's Bite: Swarm"), out);
        assertEquals(-0.1f, arm(false).f_104204_, 0.01f, "the fan arm is held toward the mark");
        // A Z while the swarm runs is refused, not spent on another swarm.
        out = Game.run("key Z", "tick 2");
        assertTrue(out.contains("The paper is still swarming"), out);
        Game.run("tick 30");
        assertFalse(z.m_6084_(), "the swarm grinds the mark down");
        // The mark outlives the kill and clears only after these further ticks.
        Game.run("tick 60");
        assertFalse(PaperManipulation.isMarked(z));
        out = Game.run("key shift+Z", "tick 2");
        assertTrue(out.contains("Dance of the Serpent's Bite is recovering"), out);
    }

    @Test
    void theFanTheMarkTheLevelAndEnergyAreNeeded() {
        kalluto(9);
        // Below level 10 slot 3 holds nen_attack, because the serpent skill is not on the hotbar.
        assertTrue(select(3).contains("nen_attack"), "nothing below level 10");

        ServerPlayer sp = kalluto(10);
        Zombie z = zombie(4.5);
        // Shift+Z with nothing marked is refused.
        String out = Game.run("key shift+Z", "tick 2");
        assertTrue(out.contains("Mark an enemy with the paper first"), out);
        // Z drops the cloud; slot 4 then leaves the fan out of the hand.
        Game.run("key Z", "tick 16", "select 4");
        out = Game.run("key Z", "tick 4");
        assertTrue(out.contains("Hold Kalluto's Fan to send the paper"), out);
        assertEquals(20, z.m_21223_(), 0.01, "no wave without the fan");
        // The refused Z did not use a wave: the first wave sent still reports 2 left of 3.
        out = Game.run("select 0", "key Z", "tick 2");
        assertTrue(out.contains("Wave (2 left)"), "the refused wave was kept: " + out);

        // A fresh setup with the energy drained: the cloud itself is refused, so no wave exists.
        kalluto(10);
        drainEnergy(sp);
        out = Game.run("key Z", "tick 2");
        assertTrue(out.contains("Not enough energy"), out);
        assertFalse(out.contains("Paper confetti drops"));
    }
}
