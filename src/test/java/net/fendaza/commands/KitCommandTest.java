package net.fendaza.commands;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.fendaza.Game;
import net.fendaza.abilities.Combat;
import net.fendaza.addon.HatsuCatalog;
import net.minecraft.client.Minecraft;
import org.junit.jupiter.api.Test;
import standin.Host;

class KitCommandTest {
    private static int kit() {
        return Combat.get(Host.player()).getCurrentKit();
    }

    @Test
    void givesAKitThatFitsTheNenTypeAndSyncsIt() {
        Game.run("/hxh set nentype enhancer");
        String out = Game.run("/hxh set kit gon");
        assertTrue(out.contains("Kit set to gon for 1 player(s)"), out);
        assertEquals(14, kit());
        assertEquals(14, Combat.get(Minecraft.m_91087_().f_91074_).getCurrentKit(), "client not told");
        assertEquals(HatsuCatalog.textFor(14), Host.player().getPersistentData().m_128461_("HxHCraft_HatsuAbility"));

        // The same tree under its second name; kits 1-2 carry no Hatsu text.
        out = Game.run("/hxh set hatsu kit1");
        assertTrue(out.contains("Kit set to kit1 for 1 player(s)"), out);
        assertEquals(1, kit());
        assertFalse(Host.player().getPersistentData().m_128441_("HxHCraft_HatsuAbility"));

        // Kit 1 unlocks Nen without a Nen type; Ten comes on by itself and its sync tells the client so.
        Game.run("/hxh set nentype none", "/hxh set kit kit1", "tick 5");
        assertTrue(Minecraft.m_91087_().f_91074_.getPersistentData().m_128471_("HxHCraft_NenUnlocked"), "client not told");
    }

    @Test
    void refusesAKitOfAnotherTypeOrAnUnknownOne() {
        Game.run("/hxh set nentype enhancer", "/hxh set kit kit1");
        String out = Game.run("/hxh set kit kurapika");
        assertTrue(out.contains("Can't give chains to Dev: it does not fit their Nen type (Enhancement)"), out);
        assertEquals(1, kit());

        // A number is accepted only when it is a known kit id.
        out = Game.run("/hxh set kit 3");
        assertTrue(out.contains("Unknown kit '3'. Try: none, kit1"), out);
        assertEquals(1, kit());

        Game.run("/hxh set nentype conjurer", "/hxh set kit 8");
        assertEquals(8, kit());
    }
}
