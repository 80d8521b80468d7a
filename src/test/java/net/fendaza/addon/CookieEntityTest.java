/*
 * Tests Cookie, the Magical Esthetician's summon, starting each test from a fresh boot. setUp
 * removes every non-player entity within 40 blocks, resets the player's position and motion, and
 * runs commands that make a level-30 transmuter on the esthetician kit, with Q and three scrolls
 * choosing the summon. One test checks that a Cookie the player did not call refuses service and
 * leaves; the other compares the energy gained over 20 ticks before and after the massage.
 */
package net.fendaza.addon;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import net.fendaza.Game;
import net.fendaza.abilities.Combat;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import standin.Host;

/** Cookie (job 61) serves only the Magical Esthetician who called her; her Piano Massage (piano_massage). */
class CookieEntityTest {
    /**
     * Only Cookies within 20 of the player are counted, well inside the 40-block area setUp
     * clears.
     */
    private static List<CookieEntity> cookies() {
        return Host.server().m_129783_().m_45976_(CookieEntity.class, Host.player().m_20191_().m_82400_(20));
    }

    /** A Magical Esthetician of level 30 at the spawn point, facing +Z, with the Cookie summon selected. */
    @BeforeEach
    void setUp() {
        Game.boot();
        for (Entity e : Host.server().m_129783_().m_45976_(Entity.class, Host.player().m_20191_().m_82400_(40))) {
            if (!(e instanceof Player)) e.m_146870_();
        }
        Host.player().m_6021_(0.5, 64, 0.5);
        Host.player().m_20256_(Vec3.f_82478_);
        // The nentype is set to none before forceawaken and to transmuter after it, then the kit
        // and levels; the Q and scroll steps assume the hotbar this produces.
        Game.run("close", "/hxh set nentype none", "/hxh forceawaken", "/hxh set nentype transmuter",
                "/hxh set kit esthetician", "/hxh set nenlevel all 30", "look 0 0", "key Q", "scroll -1", "scroll -1", "scroll -1");
    }

    @Test
    void cookieServesOnlyTheOneWhoCalledHer() {
        // Summoned by command 2 ahead, this Cookie has no caller, so using her opens no screen.
        String out = Game.run("/summon fendaza:cookie ~ ~ ~2", "use", "screen");
        assertTrue(out.contains("Cookie only works for the one who called her"), out);
        assertTrue(out.contains("[screen] none open"), out);
        Game.run("tick 60");
        assertTrue(cookies().isEmpty(), "a Cookie nobody called does not stay");

        // Z summons the player's own Cookie; after 62 ticks, more than the 60 that saw the
        // uncalled one gone, she is still there.
        Game.run("key Z", "tick 62");
        assertEquals(1, cookies().size(), "she stays with her caller");
    }

    @Test
    void pianoMassageQuickensAuraRecovery() {
        Combat c = Combat.get(Host.player());
        float e0 = c.getCurrentEnergy();
        Game.run("tick 20");
        // The baseline energy gained over 20 ticks without the massage.
        float plain = c.getCurrentEnergy() - e0;
        assertFalse(EstheticianEffects.hasPiano(Host.player()));

        // Summons Cookie, uses her, presses button 2, then waits 200 ticks for the massage to
        // finish.
        String out = Game.run("key Z", "tick 2", "use", "click 2", "tick 200");
        assertTrue(out.contains("[Cookie] All done!"), out);
        assertTrue(EstheticianEffects.hasPiano(Host.player()), "piano_massage is on");
        float e1 = c.getCurrentEnergy();
        Game.run("tick 20");
        // The gain must be 1.28 times the baseline, within 2% of the baseline: a baseline of 10
        // needs between 12.6 and 13.0.
        assertEquals(plain * 1.28f, c.getCurrentEnergy() - e1, plain * 0.02f, "28% more aura back at level 30");
    }
}
