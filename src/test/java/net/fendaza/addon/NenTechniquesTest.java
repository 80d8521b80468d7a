/*
 * Tests the basic techniques on their keys by reading server state (Combat, NenAddonData), the
 * client mirror (ClientAddonState, glow on client entities) and the chat and HUD text. fresh runs
 * before each test and resets the character to a common-talent Enhancer at a chosen level, so each
 * test's unlocks depend only on that level. auras finds aura entities near the player, and
 * onClient looks up the client's copy of a server entity. login adds a second player who has no
 * client; his toggles are sent through PacketAddonAction directly, and each test that logs him in
 * logs him out in a finally block.
 */
package net.fendaza.addon;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.UUID;

import com.mojang.authlib.GameProfile;

import net.fendaza.Game;
import net.fendaza.abilities.Combat;
import net.fendaza.addon.network.PacketAddonAction;
import net.fendaza.entity.custom.AuraEntity;
import net.minecraft.client.Minecraft;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.monster.Zombie;
import org.junit.jupiter.api.Test;
import standin.Host;

/** The basic techniques on their keys: Ten, Ren (F), Zetsu (Shift+F), En (G), Ken (C), Ko (V), In (I), Gyo (Y). */
class NenTechniquesTest {

    /** A new character: Nen reset, awakened again as a common-talent Enhancer at this level; no mobs about. */
    private static void fresh(int level) {
        Game.boot();
        // Zombies left over from earlier tests would break the En test's count of exactly two.
        for (Zombie z : KitSteps.all(Zombie.class)) z.m_146870_();
        // Type none before forceawaken makes the awakening run again; setting the type and talent
        // afterwards removes the randomness of the roll, and the level is applied last.
        Game.run("/hxh set nentype none", "/hxh forceawaken", "/hxh set nentype enhancer", "/hxh set talent common",
                "/hxh set nenlevel all " + level);
    }

    private static List<AuraEntity> auras() {
        ServerPlayer p = Host.player();
        // Searches the player's box grown by 8 on every side.
        return p.m_9236_().m_45976_(AuraEntity.class, p.m_20191_().m_82400_(8));
    }

    private static Entity onClient(Entity server) {
        // Looks up the client level entity with the same id as the server one.
        return Minecraft.m_91087_().f_91073_.m_6815_(server.m_19879_());
    }

    /** A second player (no client of his own), three blocks ahead of the first. */
    private static ServerPlayer login(String name) {
        // The UUID comes from the name's bytes, so the same name always gets the same id.
        ServerPlayer other = Host.server().standinLogin(new GameProfile(UUID.nameUUIDFromBytes(name.getBytes()), name));
        // Same position as the first player, plus 3 on the last coordinate.
        other.m_6021_(Host.player().m_20185_(), Host.player().m_20186_(), Host.player().m_20189_() + 3);
        return other;
    }

    @Test
    void tenComesOnByItselfWithRegeneration() {
        fresh(1);
        ServerPlayer p = Host.player();
        Combat c = Combat.get(p);
        // At level 1, right after awakening, Ten is on and regeneration is applied without any key
        // being pressed.
        assertTrue(c.isTenActive());
        assertTrue(p.m_21023_(MobEffects.f_19605_));
        float before = c.getCurrentEnergy();
        Game.run("tick 40");
        // Forty ticks of Ten leave the pool higher than before.
        assertTrue(c.getCurrentEnergy() > before, before + " -> " + c.getCurrentEnergy());
    }

    @Test
    void renShowsTheAuraAndTakesItBack() {
        fresh(3);
        String out = Game.run("key F");
        assertTrue(out.contains("Ren: On"), out);
        assertTrue(Combat.get(Host.player()).isAuraActive());
        List<AuraEntity> auras = auras();
        assertEquals(1, auras.size());
        assertEquals(Host.player(), auras.get(0).getOwner());
        assertTrue(onClient(auras.get(0)) instanceof AuraEntity);
        out = Game.run("key F");
        assertTrue(out.contains("Ren: Off"), out);
        assertTrue(auras().isEmpty());
    }

    @Test
    void zetsuSuppressesEveryAuraUseAndTenReturnsAfter() {
        fresh(5);
        Game.run("key F", "key G");
        NenAddonData d = NenAddonData.get(Host.player());
        Combat c = Combat.get(Host.player());
        assertTrue(c.isAuraActive() && d.en);
        String out = Game.run("key shift+F");
        assertTrue(out.contains("Zetsu: On"), out);
        assertTrue(d.zetsu);
        // Zetsu switches off Ren, En and Ten at once and removes the regeneration effect.
        assertFalse(c.isAuraActive() || d.en || c.isTenActive());
        assertFalse(Host.player().m_21023_(MobEffects.f_19605_));
        out = Game.run("key shift+F");
        assertTrue(out.contains("Zetsu: Off"), out);
        assertFalse(d.zetsu);
        // Turning Zetsu off brings Ten back by itself.
        assertTrue(c.isTenActive());
    }

    @Test
    void enMarksWhatIsInsideItsRadius() {
        fresh(5);
        Game.run("/summon minecraft:zombie 3 64 3", "/summon minecraft:zombie 20 64 3");
        String out = Game.run("key G");
        assertTrue(out.contains("En: On (radius 8)"), out);
        // The ticks let En mark targets and let the glow reach the client.
        Game.run("tick 12");
        List<Zombie> zs = Host.player().m_9236_().m_45976_(Zombie.class, Host.player().m_20191_().m_82400_(32));
        assertEquals(2, zs.size());
        for (Zombie z : zs) assertEquals(z.m_20270_(Host.player()) < 8, onClient(z).m_142038_(), "glow at " + z.m_20182_());
        assertTrue(Game.run("hud").contains("En: "));
        // Two ticks let the cleared glow reach the client.
        out = Game.run("key G", "tick 2");
        assertTrue(out.contains("En: Off"), out);
        for (Zombie z : zs) assertFalse(onClient(z).m_142038_());
    }

    @Test
    void kenAndKoSwitchAfterADelay() {
        // Level 20 is the first at which Ken and Ko unlock.
        fresh(20);
        // The second press comes within the form cooldown and changes nothing.
        String out = Game.run("key C", "key C");
        assertTrue(out.contains("Ken: On (+") && !out.contains("Ken: Off"), out);
        assertTrue(Game.run("tick 5", "hud").contains("Ken"));
        out = Game.run("key V");
        assertTrue(out.contains("Switching aura..."), out);
        out = Game.run("tick 10");
        assertTrue(out.contains("Ko: On (+"), out);
        NenAddonData d = NenAddonData.get(Host.player());
        assertTrue(d.ko && !d.ken);
        assertTrue(Game.run("tick 5", "hud").contains("Ko"));
    }

    @Test
    void inHidesTheUserFromEn() {
        fresh(10);
        // Five ticks let the In flag reach the client state.
        String out = Game.run("key I", "tick 5");
        assertTrue(out.contains("In: On"), out);
        assertTrue(NenAddonData.get(Host.player()).hiddenNow());
        assertTrue(ClientAddonState.in);
        assertTrue(Game.run("hud").contains("In: "));
        out = Game.run("key I");
        assertTrue(out.contains("In: Off"), out);
        assertFalse(NenAddonData.get(Host.player()).hiddenNow());

        // A second player in In at least as trained as this En is not felt by it; out of In he is.
        ServerPlayer gon = login("Gon");
        try {
            // Gon trains every skill to 10, the same level as this player's En.
            Game.run("/hxh forceawaken Gon", "/hxh set nenlevel all 10 Gon");
            // Gon has no client to press a key, so In is toggled for him by performing the action
            // directly.
            PacketAddonAction.perform(gon, PacketAddonAction.Action.TOGGLE_IN);
            Game.run("key G", "tick 12");
            assertFalse(onClient(gon).m_142038_());
            // A second toggle turns his In off, and the next 12 ticks let En mark him.
            PacketAddonAction.perform(gon, PacketAddonAction.Action.TOGGLE_IN);
            Game.run("tick 12");
            assertTrue(onClient(gon).m_142038_());
        } finally {
            // Logging out in finally keeps later tests from meeting a leftover second player.
            Host.server().standinLogout(gon);
        }
    }

    @Test
    void gyoReadsTheGradeOfAPlayerAheadUpToItsOwn() {
        fresh(10);
        // A second player, level 20 (grade Great), three blocks ahead.
        ServerPlayer gon = login("Gon");
        try {
            Game.run("/hxh forceawaken Gon", "/hxh set nenlevel all 20 Gon", "look 0 0");
            String out = Game.run("key Y", "tick 6");
            assertTrue(out.contains("Gyo: On"), out);
            assertTrue(ClientAddonState.gyo);
            // (the HUD text keeps its formatting codes)
            out = Game.run("hud").replaceAll("\u00a7.", "");
            // A Gyo of 10 cannot read a player at 20.
            assertTrue(out.contains("Grade: ???  (beyond your Gyo)"), out);
            // Raising only Gyo to 20 is enough to reveal the grade.
            out = Game.run("/hxh set nenlevel gyo 20", "tick 6", "hud").replaceAll("\u00a7.", "");
            assertTrue(out.contains("Grade: Great"), out);
            out = Game.run("key Y", "tick 5");
            assertTrue(out.contains("Gyo: Off"), out);
            assertFalse(Game.run("hud").contains("Grade"));
        } finally {
            Host.server().standinLogout(gon);
        }
    }

    @Test
    void renTrainsItsSkill() {
        fresh(3);
        Game.run("/hxh set talent oneofakind");
        String out = Game.run("key F", "tick 60");
        // With the oneofakind talent, 60 ticks of Ren raise the skill from 3 to at least 4.
        assertTrue(out.contains("Ren increased to 4"), out);
        assertTrue(NenAddonData.get(Host.player()).level(NenSkill.REN) >= 4);
        Game.run("tick 5");
        // After 5 more ticks the client array, indexed by skill ordinal, matches the server level.
        assertEquals(NenAddonData.get(Host.player()).level(NenSkill.REN), ClientAddonState.level[NenSkill.REN.ordinal()]);
    }

    @Test
    void techniquesWaitForNenAndTheirLevel() {
        Game.run("/hxh set nentype none");
        // With no Nen type, a key is refused before any level check.
        assertTrue(Game.run("key F").contains("Unlock your Nen first"));
        fresh(1);
        // At level 1 all six keys are refused, each naming its unlock level.
        String out = Game.run("key F", "key G", "key I", "key Y", "key C", "key V");
        for (String refusal : new String[] {"Ren unlocks at Level 3", "En unlocks at Level 5", "In unlocks at Level 10",
                "Gyo unlocks at Level 10", "Ken unlocks at Level 20", "Ko unlocks at Level 20"})
            assertTrue(out.contains(refusal), refusal + " in " + out);
        NenAddonData d = NenAddonData.get(Host.player());
        // None of the presses left a technique on.
        assertFalse(Combat.get(Host.player()).isAuraActive() || d.en || d.in || d.gyo || d.ken || d.ko);
    }
}
