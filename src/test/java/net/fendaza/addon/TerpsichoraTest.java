/*
 * Checks the three abilities of kit 10 by driving input through Game.run and reading both the
 * server state (Terpsichora.mode, attributes, health, puppets) and the client records in
 * TerpsichoraFx, BlytheFx and PuppeteerFx. The first test chains Terpsichora, Doctor Blythe and
 * Puppeteer: picking each Z ability withdraws the one before it. The second forces a lethal hit
 * while she dances. The third covers the level lock, repeat presses, cooldowns and the refusal on
 * a living target. Each test calls KitSteps.setUp itself, so it does not depend on the others'
 * state.
 */
package net.fendaza.addon;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import net.fendaza.Game;
import net.fendaza.abilities.Combat;
import net.fendaza.addon.client.BlytheFx;
import net.fendaza.addon.client.PuppeteerFx;
import net.fendaza.addon.client.TerpsichoraFx;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Zombie;
import org.junit.jupiter.api.Test;
import standin.Host;

/** Kit 10 ("nerferpitou"): Terpsichora on H, Doctor Blythe and Puppeteer on Z. */
class TerpsichoraTest {

    @Test
    void terpsichoraDoctorBlytheAndPuppeteerFromTheStart() {
        KitSteps.setUp("specialist", "nerferpitou", 50);
        KitSteps.rest(800);
        ServerPlayer sp = Host.player();
        int me = sp.m_19879_();
        // The base speed and energy are read before H, so the boost and the cost can be measured
        // against them.
        double speed = sp.m_21133_(Attributes.f_22279_);
        float energy = Combat.get(sp).getCurrentEnergy();
        String out = Game.run("key H");
        assertTrue(out.contains("Terpsichora"), out);
        assertEquals(Terpsichora.ACTIVE, Terpsichora.mode(sp));
        // The message gives the cost as 300; asserting only more than 250 leaves room for energy
        // that comes back in between.
        assertTrue(Combat.get(sp).getCurrentEnergy() < energy - 250, "Terpsichora costs 300");
        assertEquals(1, KitSteps.all(TerpsichoraEntity.class).size(), "her doll stands behind the caster");
        // Right after H the client shows MANIFEST; only after 20 ticks does it move on to ACTIVE.
        assertEquals(Terpsichora.MANIFEST, TerpsichoraFx.localMode());
        Game.run("tick 20");
        assertEquals(Terpsichora.ACTIVE, TerpsichoraFx.localMode(), "the dance begins on the client");
        assertEquals(1, KitSteps.all(TerpsichoraEntity.class).size(), "her doll dances on with the caster");
        // The boost multiplies the base speed: a base of 0.1 must read 0.18, within 1e-6.
        assertEquals(speed * 1.8, sp.m_21133_(Attributes.f_22279_), 1e-6);

        KitSteps.select("Doctor Blythe");
        float hp = sp.m_21223_();
        out = Game.run("key Z", "tick");
        assertTrue(out.contains("Terpsichora withdrawn") && out.contains("Doctor Blythe"), out);
        assertEquals(Terpsichora.OFF, Terpsichora.mode(sp));
        // Withdrawing Terpsichora must bring the speed back to exactly the base value, with no
        // boost left over.
        assertEquals(speed, sp.m_21133_(Attributes.f_22279_), 1e-6);
        BlytheFx.Rec blythe = BlytheFx.all().get(me);
        assertTrue(blythe != null && blythe.ended < 0, "Doctor Blythe reaches the client");
        assertTrue(List.of(blythe.targets[0]).contains(me), "she treats her caster");
        Game.run("tick 40");
        // Over 40 ticks the gain must pass 8, which rules out the roughly 4 that natural
        // regeneration gives.
        assertTrue(sp.m_21223_() > hp + 8, "healed beyond the natural regeneration (about 4): " + hp + " -> " + sp.m_21223_());

        Zombie z = KitSteps.zombie(KitSteps.ahead(3));
        KitSteps.still(z); // stands still while the strings are aimed; its AI runs again once taken
        KitSteps.select("Puppeteer");
        out = Game.run("key Z");
        assertTrue(out.contains("Doctor Blythe withdrawn") && out.contains("Puppeteer conjured"), out);
        assertTrue(blythe.ended >= 0);
        KitSteps.aimAt(z);
        out = Game.run("use");
        // The message shows the first of ten puppet slots.
        assertTrue(out.contains("Puppet taken (1/10)"), out);
        assertTrue(Puppeteer.isPuppet(z));
        assertEquals(Puppeteer.ATTACHED, PuppeteerFx.all().get(z.m_19879_()).mode);
        z.m_21557_(false);
        Game.run("tick 40");
        // After 40 ticks, whatever the zombie targets, it must not be its master.
        assertNotEquals(sp, z.m_5448_(), "a puppet never turns on its master");
        out = Game.run("key shift+Z");
        // shift+Z releases every puppet at once and reports how many.
        assertTrue(out.contains("The strings fall slack (1 released)"), out);
        assertFalse(Puppeteer.isPuppet(z));
    }

    /** A lethal hit while she dances is cancelled: half health and a 30-second death moment. */
    @Test
    void aLethalHitStartsTheDeathMoment() {
        // Level 40 is the lowest level that unlocks Terpsichora, as the third test's refusal at 39
        // shows.
        KitSteps.setUp("specialist", "nerferpitou", 40);
        KitSteps.rest(400);
        ServerPlayer sp = Host.player();
        Game.run("/hxh set lifespan 1", "key H", "tick 3", "key shift+F");
        KitSteps.all(Zombie.class).forEach(z -> z.m_146870_());
        // Six zombies, one block off on x and spread from z-2 to z+3, surround the player so that
        // a lethal hit comes.
        for (int i = -2; i <= 3; i++) {
            // Locale.ROOT keeps a dot as the decimal mark, so the command parses under any default
            // locale.
            Game.run(String.format(java.util.Locale.ROOT, "/summon minecraft:zombie %.1f %.1f %.1f", sp.m_20185_() + 1, sp.m_20186_(), sp.m_20189_() + i));
        }
        String out = "";
        // Polls in 10-tick steps for up to 400 ticks and stops at the first output with the
        // death-moment text; out holds only the last step's output.
        for (int t = 0; t < 400 && !out.contains("TERPSICHORA 30s"); t += 10) out = Game.run("tick 10");
        assertTrue(out.contains("TERPSICHORA 30s"), "the death moment begins within 400 ticks");
        assertTrue(sp.m_6084_());
        assertEquals(Terpsichora.DEAD, Terpsichora.mode(sp));
        // The death moment is checked on both sides: the server mode and the client's copy.
        assertEquals(Terpsichora.DEAD, TerpsichoraFx.localMode());
        out = Game.run("key H");
        assertTrue(out.contains("The strings cannot be cut now"), out);
        // The zombies are removed so that they cannot strike in later tests.
        KitSteps.all(Zombie.class).forEach(z -> z.m_146870_());
    }

    @Test
    void unlocksByLevelRefusalsAndCooldowns() {
        KitSteps.setUp("specialist", "nerferpitou", 39);
        // At level 39 the hotbar is exactly these four entries: Doctor Blythe is open, but
        // Puppeteer and Terpsichora are not.
        assertEquals(List.of("nen_attack", "nen_strong", "nen_barrage", "Doctor Blythe"), KitSteps.hotbar());
        String out = Game.run("key H");
        assertTrue(out.contains("Terpsichora unlocks at Level 40"), out);

        KitSteps.setUp("specialist", "nerferpitou", 50);
        KitSteps.rest(800);
        assertTrue(KitSteps.hotbar().contains("Puppeteer"));
        Game.run("key H");
        // A second H while the strings are on is refused and reports the time left.
        out = Game.run("key H");
        assertTrue(out.contains("Terpsichora's strings are still on you: 60s left"), out);

        KitSteps.select("Doctor Blythe");
        // After two presses the third Z is refused as recovering.
        Game.run("key Z", "key Z");
        out = Game.run("key Z");
        assertTrue(out.contains("Doctor Blythe is recovering"), out);
        // Terpsichora is recovering here because Doctor Blythe was used after it, and the first
        // test shows that using Doctor Blythe withdraws it.
        out = Game.run("key H");
        assertTrue(out.contains("Terpsichora is recovering"), out);

        // the strings take only the undead
        KitSteps.all(Zombie.class).forEach(z -> z.m_146870_());
        Game.run("/summon fendaza:gon " + KitSteps.ahead(3));
        var gon = KitSteps.all(GonEntity.class).get(0);
        KitSteps.still(gon); // stands still, so the aim holds
        Game.run("tick 2");
        KitSteps.select("Puppeteer");
        Game.run("key Z");
        KitSteps.aimAt(gon);
        out = Game.run("use");
        // A Gon is neither undead nor a corpse, so the use must be refused and no puppet made.
        assertTrue(out.contains("The puppeteer only works on the undead and on corpses"), out);
        assertFalse(Puppeteer.isPuppet(gon));
        gon.m_146870_();
    }
}
