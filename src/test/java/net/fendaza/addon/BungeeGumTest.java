/*
 * Drives the Bungee Gum kit through the text commands of Game.run and checks the printed output,
 * the game state and the client-side effect maps. Each test builds a fresh kit-13 transmuter
 * through gummer at a chosen level, spawns mobs with KitSteps, picks a hotbar slot with select,
 * then presses H or Z and advances ticks. Results are read back from the returned output string
 * and from static queries on BungeeGum, BungeeBind, HatsuEffects and the GumFx and CardFx
 * registries, so each assertion comes after the ticks that let its effect land.
 */
package net.fendaza.addon;

import static net.fendaza.addon.KitSteps.drainEnergy;
import static net.fendaza.addon.KitSteps.select;
import static net.fendaza.addon.KitSteps.zombie;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.fendaza.Game;
import net.fendaza.addon.client.CardFx;
import net.fendaza.addon.client.GumFx;
import net.fendaza.entity.custom.AuraEntity;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.monster.Skeleton;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.entity.projectile.Arrow;
import net.minecraft.world.item.ItemStack;
import org.junit.jupiter.api.Test;
import standin.Host;

/**
 * Kit 13, Bungee Gum (Hisoka): the H state, the rope, Tether Pull, Bungee Barrier, Bungee Bind and
 * the playing cards. Hotbar at level 25+: nen_attack, nen_strong, nen_barrage, bungee_gum, gum_pull,
 * gum_barrier, gum_bind.
 */
class BungeeGumTest {
    /**
     * The level decides which hotbar slots exist; the slot numbers passed to select below assume
     * the full hotbar listed in the class comment.
     */
    static ServerPlayer gummer(int level) {
        return KitSteps.player("transmuter", 13, level);
    }

    /**
     * Counts the AuraEntity instances in the server's entity list that pass m_6084_; the barrier
     * tests expect three while the sheet is up and zero otherwise.
     */
    static long auraHands() {
        return Host.server().m_129783_().standinEntities().stream()
                .filter(e -> e instanceof AuraEntity && e.m_6084_()).count();
    }

    /**
     * Adds up the count of every PLAYING_CARD stack in the inventory list, so cards split over
     * several slots are all counted; the card test uses it to see one card leave and both come
     * back.
     */
    static int cards(ServerPlayer sp) {
        int n = 0;
        for (ItemStack st : sp.m_150109_().f_35974_) if (st.m_41720_() == GumItems.PLAYING_CARD) n += st.standinCount();
        return n;
    }

    /** The health a 4-point magic hit takes from the player. */
    static float taken(ServerPlayer sp) {
        // Resets f_19802_ to 0 before the hit, so back-to-back calls start alike and the two
        // measurements in the first test can be compared.
        float hp = sp.m_21223_();
        sp.f_19802_ = 0;
        sp.m_6469_(sp.m_269291_().m_269425_(), 4f);
        // Returns the amount lost, not what is left: with the state on, the first test expects 0.9
        // times the loss measured without it.
        return hp - sp.m_21223_();
    }

    @Test
    void theStateGumsWhatYouHitAndTetherPullYanksIt() {
        ServerPlayer sp = gummer(30);
        Zombie z = zombie(2.5);
        // The baseline is taken before H, so the 0.9 factor below compares the same hit with and
        // without the state.
        float plain = taken(sp);
        String out = Game.run("key H");
        assertTrue(out.contains("Bungee Gum: your aura has the properties of both rubber and gum"), out);
        assertTrue(BungeeGum.inState(sp));
        assertEquals(plain * 0.9f, taken(sp), 0.01f, "the elastic body takes a tenth less damage");
        out = Game.run("attack", "tick 2");
        assertTrue(out.contains("is tethered"), out);
        assertTrue(HatsuEffects.hasGum(z), "the gum effect is on the victim");
        assertTrue(GumFx.tethers().containsKey(z.m_19879_()), "the client draws the tether");

        // Slot 4 is gum_pull in the level-25 hotbar, which the output names Tether Pull.
        out = select(4);
        assertTrue(out.contains("Tether Pull"), out);
        float hp = z.m_21223_();
        out = Game.run("key Z", "tick 20");
        assertTrue(out.contains("Tether Pull: "), out);
        // Either the zombie died or it lost more than 20 health in the 20 ticks after the pull.
        assertTrue(!z.m_6084_() || z.m_21223_() < hp - 20, "the yank lands a heavy hit: " + z.m_21223_());

        // A second zombie 1.6 away gets m_21557_(false) and m_6710_(sp) and is given 40 ticks; the
        // state is still on here, because H only turns it off afterwards.
        Zombie hitter = zombie(1.6);
        hitter.m_21557_(false);
        hitter.m_6710_(sp);
        Game.run("tick 40");
        assertTrue(BungeeGum.tethered(sp).contains(hitter), "gum sticks to whoever hits the user");

        out = Game.run("key H");
        assertTrue(out.contains("Bungee Gum: off"), out);
        assertFalse(BungeeGum.inState(sp));
    }

    @Test
    void theRopeReelsTheMobInAndSlamsIt() {
        ServerPlayer sp = gummer(30);
        // This zombie is 6.5 away, farther than the 2.5 and 1.6 of the melee cases, so the rope
        // has to reach it and reel it in.
        Zombie z = zombie(6.5);
        String out = select(3);
        assertTrue(out.contains("Bungee Gum"), out);
        out = Game.run("key Z", "tick 2");
        assertTrue(out.contains("Bungee Gum stuck to"), out);
        assertTrue(GumFx.threads().containsKey(sp.m_19879_()), "the client draws the rope");
        Game.run("tick 60");
        assertTrue(!z.m_6084_() || z.m_21223_() < 10, "the slam lands: " + z.m_21223_());
        assertTrue(GumFx.threads().isEmpty(), "the rope is taken down");
        // A second press right after the slam is refused by the recovery check.
        out = Game.run("key Z", "tick 2");
        assertTrue(out.contains("Bungee Gum is recovering"), out);
    }

    @Test
    void bindTiesUpAMobWithinTwoBlocks() {
        gummer(25);
        String out = select(6);
        assertTrue(out.contains("Bungee Bind"), out);
        // No mob has been spawned yet, so the bind finds nothing within 2 blocks.
        out = Game.run("key Z", "tick 2");
        assertTrue(out.contains("No one within 2 blocks to bind"), out);

        Zombie z = zombie(2);
        // The refusal above did not start the recovery, so this press binds the zombie 2 away.
        out = Game.run("key Z", "tick 2");
        assertTrue(out.contains("is tied up"), out);
        assertTrue(BungeeBind.isBound(z) && BungeeGum.cannotAttack(z), "a bound mob lands no attacks");
        assertTrue(HatsuEffects.isStunned(z));
        assertTrue(GumFx.binds().containsKey(z.m_19879_()), "the client draws the bind");
        out = Game.run("key Z", "tick 2");
        assertTrue(out.contains("Bungee Bind is recovering"), out);
        // 120 ticks are six seconds at 20 ticks per second, which is long enough for the bind to
        // end.
        Game.run("tick 120");
        assertFalse(BungeeBind.isBound(z), "six seconds later it is free");
        assertFalse(GumFx.binds().containsKey(z.m_19879_()));
    }

    @Test
    void barrierGoesUpAndComesDownOnTheSecondPress() {
        gummer(20);
        String out = select(5);
        assertTrue(out.contains("Bungee Barrier"), out);
        out = Game.run("key Z", "tick 2");
        // The first press puts the barrier up and asks for Z again, the second takes it down, and
        // only the third is refused as recovering.
        assertTrue(out.contains("Bungee Barrier (Z again"), out);
        assertEquals(3, auraHands(), "three aura hands hold the sheet");
        out = Game.run("key Z", "tick 2");
        assertTrue(out.contains("Bungee Barrier: released"), out);
        assertEquals(0, auraHands());
        out = Game.run("key Z", "tick 2");
        assertTrue(out.contains("Bungee Barrier is recovering"), out);
    }

    @Test
    void cardsThrownInTheStateStickDartWhenSneakingAndTetherPullCallsThemBack() {
        ServerPlayer sp = gummer(30);
        Zombie z = zombie(2.5);
        // Gives two cards, selects slot 0 for them and enters the H state, so the thrown card is a
        // gum card.
        Game.run("/give Dev fendaza:playing_card 2", "select 0", "key H");
        float hp = z.m_21223_();
        String out = Game.run("use", "tick 2");
        // A card deals 3, and 2.94 is what remains of that after the zombie's armour, as the
        // message says.
        assertEquals(hp - 2.94, z.m_21223_(), 0.01, "a card deals 3 (2.94 through the zombie's armour)");
        assertTrue(out.contains("is tethered"), "a gum card tethers what it hits: " + out);
        assertEquals(1, cards(sp), "the card is thrown");
        assertEquals(1, CardFx.all().get(sp.m_19879_()).size(), "the client draws the stuck card");

        hp = z.m_21223_();
        // Looking 30 degrees up and using while sneaking throws the second card away from the
        // zombie, yet it must still land the same 2.94 on the tethered mob.
        Game.run("tick 4", "look 0 -30", "key shift+use", "tick 4");
        assertEquals(hp - 2.94, z.m_21223_(), 0.01, "thrown up while sneaking, the card darts to the tethered mob");

        out = select(4);
        assertTrue(out.contains("Tether Pull"), out);
        out = Game.run("key Z", "tick 20");
        // Both cards come back on the pull: the one stuck in the zombie and the one that darted to
        // it.
        assertTrue(out.contains("cards recalled (2)"), out);
        assertEquals(2, cards(sp), "the cards come back to the hand");
    }

    @Test
    void levelEnergyAndTargetRulesRefuse() {
        // Level 4 is one short of the level-5 unlock of the H state.
        ServerPlayer sp = gummer(4);
        String out = Game.run("key H");
        assertTrue(out.contains("Bungee Gum unlocks at Level 5"), out);
        assertFalse(BungeeGum.inState(sp));

        gummer(10);
        out = select(5);
        // At level 10 the hotbar stops at gum_pull, so select(5) does not reach a barrier.
        assertTrue(out.contains("nen_attack"), "at level 10 the list ends with the pull, no barrier: " + out);
        out = select(4);
        assertTrue(out.contains("Tether Pull"), out);
        out = Game.run("key Z", "tick 2");
        assertTrue(out.contains("No gum-stuck target to pull"), out);

        gummer(20);
        select(5);
        // Energy is drained after the barrier slot is selected, so the refusal comes from the
        // energy check; auraHands then shows nothing was spawned.
        drainEnergy(sp);
        out = Game.run("key Z", "tick 2");
        assertTrue(out.contains("Not enough energy"), out);
        assertEquals(0, auraHands(), "no barrier goes up");
    }

    @Test
    void barrierCatchesASkeletonsArrowAndFiresItBackAtTheSkeleton() {
        gummer(20);
        // The skeleton is placed at 0.5 64 8 through KitSteps.still and given m_21557_(false)
        // before the barrier goes up.
        Skeleton sk = KitSteps.still("minecraft:skeleton", Skeleton.class, 0.5, 64, 8);
        sk.m_21557_(false);
        select(5);
        Game.run("key Z");
        // the skeleton finds the player, draws and shoots; the caught arrow hangs on the sheet, gravity off
        for (int t = 0; t < 180 && KitSteps.all(Arrow.class).stream().noneMatch(Arrow::m_20068_); t += 10) Game.run("tick 10");
        String out = Game.run("key Z", "tick 20");
        assertTrue(out.contains("Bungee Barrier: fired back 1"), out);
        assertTrue(sk.m_21223_() < sk.m_21233_(), "the arrow goes back into the skeleton");
        // Clears the skeleton with the same m_146870_ call the other tests use to clear mobs, so
        // it does not outlive this test.
        sk.m_146870_();
    }
}
