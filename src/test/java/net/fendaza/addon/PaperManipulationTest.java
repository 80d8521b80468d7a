package net.fendaza.addon;

import static net.fendaza.addon.KitScene.drainEnergy;
import static net.fendaza.addon.KitScene.select;
import static net.fendaza.addon.KitScene.still;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;

import net.fendaza.Game;
import net.fendaza.addon.client.PaperFx;
import net.fendaza.addon.network.PacketPaperFx;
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
        ServerPlayer sp = KitScene.player("manipulator", 18, level);
        sp.m_150109_().f_35974_.clear();
        Game.run("/give Dev fendaza:kallutos_fan", "select 0");
        select(3);
        return sp;
    }

    static Zombie zombie(double z) {
        return still("minecraft:zombie", Zombie.class, 0.5, 64, z);
    }

    /** The kind of the arm animation the client plays for an entity (PaperFx's cache), or 0. */
    static int armFx(ServerPlayer sp) throws ReflectiveOperationException {
        var active = PaperFx.class.getDeclaredField("ACTIVE");
        active.setAccessible(true);
        Object fx = ((Map<?, ?>) active.get(null)).get(sp.m_19879_());
        if (fx == null) return 0;
        var kind = fx.getClass().getDeclaredField("kind");
        kind.setAccessible(true);
        return kind.getInt(fx);
    }

    @Test
    void wavesMarkTheFirstMobStruckAndTheSwarmGrindsTheMark() throws Exception {
        ServerPlayer sp = kalluto(10);
        Zombie z = zombie(6.5);
        String out = Game.run("look 0 12", "key Z", "tick 2");
        assertTrue(out.contains("Paper confetti drops (3 waves)"), out);
        assertEquals(PacketPaperFx.DROP, armFx(sp), "the client raises the arm");

        out = Game.run("tick 15", "key Z", "tick 4");
        assertTrue(out.contains("Wave (2 left)"), out);
        assertTrue(out.contains("Marked: " + z.m_5446_().getString()), out);
        assertTrue(PaperManipulation.isMarked(z));
        assertTrue(z.m_21223_() < 20, "the wave cuts: " + z.m_21223_());
        assertTrue(PaperFanItem.isOpen(sp.m_21205_()), "the fan opens to send it");
        assertEquals(PacketPaperFx.WAVE, armFx(sp));

        out = Game.run("tick 8", "key shift+Z", "tick 2");
        assertTrue(out.contains("A second batch hangs in the air - press Z to send the swarm"), out);
        out = Game.run("tick 15", "key Z", "tick 2");
        assertTrue(out.contains("Dance of the Serpent's Bite: Swarm"), out);
        assertEquals(PacketPaperFx.SWARM, armFx(sp));
        out = Game.run("key Z", "tick 2");
        assertTrue(out.contains("The paper is still swarming"), out);
        Game.run("tick 30");
        assertFalse(z.m_6084_(), "the swarm grinds the mark down");
        Game.run("tick 60");
        assertFalse(PaperManipulation.isMarked(z));
        out = Game.run("key shift+Z", "tick 2");
        assertTrue(out.contains("Dance of the Serpent's Bite is recovering"), out);
    }

    @Test
    void theFanTheMarkTheLevelAndEnergyAreNeeded() {
        kalluto(9);
        assertTrue(select(3).contains("nen_attack"), "nothing below level 10");

        ServerPlayer sp = kalluto(10);
        Zombie z = zombie(4.5);
        String out = Game.run("key shift+Z", "tick 2");
        assertTrue(out.contains("Mark an enemy with the paper first"), out);
        Game.run("key Z", "tick 16", "select 4");
        out = Game.run("key Z", "tick 4");
        assertTrue(out.contains("Hold Kalluto's Fan to send the paper"), out);
        assertEquals(20, z.m_21223_(), 0.01, "no wave without the fan");
        out = Game.run("select 0", "key Z", "tick 2");
        assertTrue(out.contains("Wave (2 left)"), "the refused wave was kept: " + out);

        kalluto(10);
        drainEnergy(sp);
        out = Game.run("key Z", "tick 2");
        assertTrue(out.contains("Not enough energy"), out);
        assertFalse(out.contains("Paper confetti drops"));
    }
}
