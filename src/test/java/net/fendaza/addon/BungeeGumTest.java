package net.fendaza.addon;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.fendaza.Game;
import net.fendaza.abilities.Combat;
import net.fendaza.addon.client.CardFx;
import net.fendaza.addon.client.GumFx;
import net.fendaza.entity.custom.AuraEntity;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.monster.Zombie;
import org.junit.jupiter.api.Test;
import standin.Host;

/** Kit 13, Bungee Gum (Hisoka): the H state, the rope, Tether Pull, Bungee Barrier, Bungee Bind, the cards. */
class BungeeGumTest {
    /** A Transmuter with kit 13 at the given level, standing at the start spot, first ability selected. */
    static ServerPlayer gummer(int level) {
        Game.boot();
        for (Entity e : Host.server().m_129783_().standinEntities())
            if (!(e instanceof ServerPlayer)) e.m_146870_();
        Game.run("/hxh forceawaken", "/hxh set nentype transmuter", "/hxh set kit 13",
                "/hxh set nenlevel all " + level, "key Q", "look 0 10");
        ServerPlayer sp = Host.player();
        sp.m_6021_(0.5, 64, 0.5);
        sp.m_20256_(net.minecraft.world.phys.Vec3.f_82478_);
        return sp;
    }

    static Zombie zombie(String at) {
        Game.run("/summon minecraft:zombie " + at);
        for (Entity e : Host.server().m_129783_().standinEntities())
            if (e instanceof Zombie z && z.m_6084_()) return z;
        return null;
    }

    static int cards(ServerPlayer sp) {
        int n = 0;
        for (var st : sp.m_150109_().f_35974_) if (st.m_41720_() == GumItems.PLAYING_CARD) n += st.standinCount();
        return n;
    }

    /** Hotbar order at level 25+: nen_attack, nen_strong, nen_barrage, then the kit's. */
    static String select(int presses) {
        String[] keys = new String[presses + 2];
        keys[0] = "key Q";
        for (int i = 1; i <= presses; i++) keys[i] = "key R";
        keys[presses + 1] = "hud";
        String out = Game.run(keys); System.out.println(out); return out;
    }

    @Test
    void theStateGumsWhatYouHitAndTetherPullYanksIt() {
        ServerPlayer sp = gummer(30);
        Zombie z = zombie("0.5 64 2.5");
        String out = Game.run("key H");
        assertTrue(out.contains("Bungee Gum: your aura has the properties of both rubber and gum"), out);
        assertTrue(BungeeGum.inState(sp));
        out = Game.run("attack", "tick 2");
        assertTrue(out.contains("is tethered"), out);
        assertTrue(GumFx.tethers().containsKey(z.m_19879_()), "the client draws the tether");
        assertTrue(HatsuEffects.hasGum(z), "the gum effect is on the victim");

        assertTrue(select(4).contains("Tether Pull"));
        float hp = z.m_21223_();
        float energy = Combat.get(sp).getCurrentEnergy();
        out = Game.run("key Z", "tick 20");
        assertTrue(out.contains("Tether Pull: "), out);
        assertTrue(z.m_21223_() < hp - 20 || !z.m_6084_(), "the yank lands a heavy hit: " + z.m_21223_());
        assertTrue(Combat.get(sp).getCurrentEnergy() < energy - 200, "the pull costs 250");

        out = Game.run("key H");
        assertTrue(out.contains("Bungee Gum: off"), out);
        assertFalse(BungeeGum.inState(sp));
    }

    @Test
    void theRopeReelsTheMobInAndSlamsIt() {
        ServerPlayer sp = gummer(30);
        Zombie z = zombie("0.5 64 6.5");
        assertTrue(select(3).contains("Bungee Gum"));
        String out = Game.run("key Z", "tick 2");
        assertTrue(out.contains("Bungee Gum stuck to"), out);
        assertTrue(GumFx.threads().containsKey(sp.m_19879_()), "the client draws the rope");
        Game.run("tick 60");
        assertTrue(!z.m_6084_() || z.m_21223_() < 10, "the slam lands: " + z.m_21223_());
        assertTrue(GumFx.threads().isEmpty(), "the rope is taken down");
        out = Game.run("key Z");
        assertTrue(out.contains("Bungee Gum is recovering"), out);
    }

    @Test
    void bindTiesUpAMobWithinTwoBlocks() {
        ServerPlayer sp = gummer(25);
        assertTrue(select(6).contains("Bungee Bind"));
        String out = Game.run("key Z");
        assertTrue(out.contains("No one within 2 blocks to bind"), out);

        Zombie z = zombie("0.5 64 2");
        float energy = Combat.get(sp).getCurrentEnergy();
        out = Game.run("key Z");
        assertTrue(out.contains("is tied up"), out);
        assertTrue(BungeeBind.isBound(z) && BungeeGum.cannotAttack(z));
        assertTrue(GumFx.binds().containsKey(z.m_19879_()), "the client draws the bind");
        assertTrue(Combat.get(sp).getCurrentEnergy() <= energy - 150 + 5, "the bind costs 150");
        out = Game.run("key Z");
        assertTrue(out.contains("Bungee Bind is recovering"), out);
        Game.run("tick 120");
        assertFalse(BungeeBind.isBound(z), "six seconds later it is free");
        assertFalse(GumFx.binds().containsKey(z.m_19879_()));
    }

    @Test
    void barrierGoesUpAndComesDownOnTheSecondPress() {
        ServerPlayer sp = gummer(20);
        assertTrue(select(5).contains("Bungee Barrier"));
        float energy = Combat.get(sp).getCurrentEnergy();
        String out = Game.run("key Z");
        assertTrue(out.contains("Bungee Barrier (Z again"), out);
        long hands = Host.server().m_129783_().standinEntities().stream()
                .filter(e -> e instanceof AuraEntity a && a.m_6084_()).count();
        assertEquals(3, hands, "three aura hands hold the sheet");
        assertTrue(Combat.get(sp).getCurrentEnergy() <= energy - 150 + 5, "the barrier costs 150");
        out = Game.run("key Z");
        assertTrue(out.contains("Bungee Barrier: released"), out);
        assertEquals(0, Host.server().m_129783_().standinEntities().stream()
                .filter(e -> e instanceof AuraEntity a && a.m_6084_()).count());
        out = Game.run("key Z");
        assertTrue(out.contains("Bungee Barrier is recovering"), out);
    }

    @Test
    void cardsThrownInTheStateStickAndTetherPullCallsThemBack() {
        ServerPlayer sp = gummer(30);
        Zombie z = zombie("0.5 64 4.5");
        Game.run("/give Dev fendaza:playing_card 2", "select 0", "key H");
        float hp = z.m_21223_();
        Game.run("use", "tick 2");
        assertEquals(hp - 3, z.m_21223_(), 0.1, "a card deals 3");
        assertEquals(1, cards(sp), "the card is thrown");
        assertEquals(1, CardFx.all().get(sp.m_19879_()).size(), "the client draws the stuck card");

        assertTrue(select(4).contains("Tether Pull"));
        String out = Game.run("key Z", "tick 20");
        assertTrue(out.contains("cards recalled (1)"), out);
        assertEquals(2, cards(sp), "the card comes back to the hand");
    }

    @Test
    void levelEnergyAndTargetRulesRefuse() {
        ServerPlayer sp = gummer(4);
        String out = Game.run("key H");
        assertTrue(out.contains("Bungee Gum unlocks at Level 5"), out);
        assertFalse(BungeeGum.inState(sp));

        gummer(10);
        out = select(5);
        assertFalse(out.contains("Barrier") || out.contains("Bind"), "level 10 lists only the rope and the pull: " + out);
        out = Game.run("key Z");
        assertTrue(out.contains("No gum-stuck target to pull"), out);

        Combat c = Combat.get(sp);
        c.consumeEnergy(c.getCurrentEnergy());
        select(3);
        out = Game.run("key Z");
        assertTrue(out.contains("Not enough energy"), out);
        assertTrue(GumFx.threads().isEmpty());
    }
}
