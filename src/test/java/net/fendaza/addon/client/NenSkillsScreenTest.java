package net.fendaza.addon.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.fendaza.Game;
import net.fendaza.addon.NenAddonData;
import net.fendaza.entity.custom.AuraEntity;
import org.junit.jupiter.api.Test;
import standin.Host;

/** The Mastery screen (O): Ken and Ko buttons, the En radius, Ren size and In visibility sliders. */
class NenSkillsScreenTest {

    @Test
    void theSlidersAndTogglesReachTheServer() {
        Game.boot();
        // Level 60 enables every control, including In visibility (60 and up); F turns Ren on so a
        // live aura exists to resize.
        Game.run("/hxh forceawaken", "/hxh set nentype enhancer", "/hxh set nenlevel all 60", "key F", "tick 5", "key O");
        String screen = Game.run("screen");
        assertTrue(screen.contains("[screen] Mastery") && screen.contains("1. [button] Ken (toggle)")
                && screen.contains("2. [button] Ko (toggle)") && screen.contains("5. [slider] Nen: Hidden"), screen);
        NenAddonData d = NenAddonData.get(Host.player());

        // Ren size: the live aura grows with it.
        Game.run("slide 4 1");
        // The Ren slider at its end, 1, gives a size of 2.2.
        assertEquals(2.2F, d.renSize, 1e-4F);
        // The aura within 4 blocks of the player is the one that Ren spawned.
        AuraEntity aura = Host.player().m_9236_().m_45976_(AuraEntity.class, Host.player().m_20191_().m_82400_(4)).get(0);
        assertEquals(2.2F, aura.getAuraScale(), 1e-4F);
        // En radius: the chosen radius is what En opens with.
        Game.run("slide 3 0.5");
        // Halfway on the En slider, 0.5, gives a radius of 20.
        assertEquals(20F, d.enChosen, 1e-4F);
        // In visibility (In 60 and up).
        Game.run("slide 5 1");
        assertTrue(d.inVisible);
        // The form buttons switch from Ren to Ken, then to Ko, each after the switching delay.
        assertTrue(Game.run("click 1", "tick 10").contains("Ken: On"));
        assertTrue(Game.run("click 2", "tick 10").contains("Ko: On"));
        Game.run("close");
        // G opens En at the radius chosen on the slider.
        assertTrue(Game.run("key G").contains("En: On (radius 20)"));
    }
}
