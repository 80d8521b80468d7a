package net.fendaza.addon;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import net.fendaza.Game;
import net.fendaza.event.ClientAbilityHandler;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.phys.AABB;
import standin.Host;

/** Typed steps shared by the kit tests (ChainManagerTest, SkillHunterTest, TerpsichoraTest, ...). */
final class KitSteps {
    private KitSteps() {}

    /**
     * A fresh login (the kits' per-player state and cooldowns stay with the old one), Nen reset and
     * awakened, then the type, kit and level; the player looks toward +z.
     */
    static void setUp(String type, String kit, int level) {
        Game.run("relog", "/hxh set nentype none", "/hxh forceawaken", "/hxh set nentype " + type,
                "/hxh set kit " + kit, "/hxh set nenlevel all " + level, "/hxh set lifespan 100", "look 0 0");
    }

    /** Rests in Zetsu (Shift+F) until the player has at least {@code energy} aura again. */
    static void rest(float energy) {
        var c = net.fendaza.abilities.Combat.get(Host.player());
        if (c.getCurrentEnergy() >= energy) return;
        Game.run("key shift+F");
        for (int t = 0; t < 600 && c.getCurrentEnergy() < energy; t += 10) Game.run("tick 10");
        Game.run("key shift+F");
    }

    /** The selected hotbar ability as the HUD names it, colour codes dropped. */
    static String selected() {
        String s = ClientAbilityHandler.getSelectedAbilityName();
        return s == null ? null : s.replaceAll("\u00a7.", "").trim();
    }

    /** Resets the hotbar list (Q) and cycles it (R) to the ability named {@code name}. */
    static void select(String name) {
        Game.run("key Q");
        for (int i = 0; i < 40; i++) {
            if (name.equals(selected())) return;
            Game.run("key R");
        }
        throw new AssertionError(name + " is not on the hotbar: " + hotbar());
    }

    /** The hotbar list, read by cycling it once round from the start. */
    static List<String> hotbar() {
        Game.run("key Q");
        List<String> names = new ArrayList<>();
        String first = selected();
        do {
            names.add(selected());
            Game.run("key R");
        } while (!first.equals(selected()) && names.size() < 40);
        return names;
    }

    /** Turns the player (typed "look") toward the middle of the entity. */
    static void aimAt(Entity e) {
        var p = Host.player();
        double dx = e.m_20185_() - p.m_20185_(), dz = e.m_20189_() - p.m_20189_();
        double dy = e.m_20186_() + e.m_20206_() * 0.5 - p.m_20188_();
        double yaw = Math.toDegrees(Math.atan2(-dx, dz)), pitch = -Math.toDegrees(Math.atan2(dy, Math.hypot(dx, dz)));
        Game.run(String.format(java.util.Locale.ROOT, "look %.2f %.2f", yaw, pitch));
    }

    /** "x y z" of the point {@code blocks} ahead of the player along +z (where setUp makes him look). */
    static String ahead(double blocks) {
        var p = Host.player();
        return String.format(java.util.Locale.ROOT, "%.2f %.2f %.2f", p.m_20185_(), p.m_20186_(), p.m_20189_() + blocks);
    }

    /** Removes the zombies left from before, summons one {@code d} blocks ahead (+z) of wherever the player now stands, at y 64. */
    static Zombie zombieAhead(double d) {
        var p = Host.player();
        return zombie(String.format(java.util.Locale.ROOT, "%.2f 64 %.2f", p.m_20185_(), p.m_20189_() + d));
    }

    /** The command that sets the block at height y under the player (x and z of where the player stands). */
    static String block(int y, String block) {
        return String.format(java.util.Locale.ROOT, "/setblock %d %d %d minecraft:%s",
                (int) Math.floor(Host.player().m_20185_()), y, (int) Math.floor(Host.player().m_20189_()), block);
    }

    /** Climbs a pillar two blocks up: jump, a block under the feet, twice. */
    static void climbPillar() {
        Game.run("key space", block(64, "stone"), "tick 20", "key space", block(65, "stone"), "tick 20");
    }

    /** Ko (V) burns the aura down: at level 100, then again at level 40, until it is depleted. */
    static void burnDownWithKo() {
        String out = Game.run("/hxh set nenlevel all 100", "key V", "tick 160", "/hxh set nenlevel all 40", "key V", "tick 120");
        assertTrue(out.contains("Energy depleted! Ko deactivated."), out);
    }

    /** Back at level 100, two seconds in Zetsu (Shift+F) give the aura back. */
    static void refillInZetsu() {
        Game.run("/hxh set nenlevel all 100", "key shift+F", "tick 40", "key shift+F");
    }

    /**
     * Swears rule {@code rule} of a kind (1 Condition, 3 Vow) on the basic Attack through the vow
     * pages, closes them and runs the lines {@code then}; returns what was shown.
     */
    static String swearOnAttack(int kind, int rule, String... then) {
        List<String> lines = new ArrayList<>(List.of("key O", "click 6", "click 9", "click 9", "click 9", "click 9", "click 9",
                "click 5", "click " + kind, "click " + rule, "click 1", "close"));
        lines.addAll(List.of(then));
        return Game.run(lines.toArray(new String[0]));
    }

    /** Removes the zombies left from before, summons one at x y z and returns it. */
    static Zombie zombie(String at) {
        for (Zombie old : all(Zombie.class)) old.m_146870_();
        Game.run("/summon minecraft:zombie " + at);
        return all(Zombie.class).get(0);
    }

    /**
     * The local player's right arm as the player model poses it for drawing: the mod's arm hooks
     * (BlinkyFx, SmokeFx, ...) run at the end of setupAnim. The local player needs third person (key f5).
     */
    static net.minecraft.client.model.geom.ModelPart rightArm() {
        net.minecraft.client.Minecraft mc = net.minecraft.client.Minecraft.m_91087_();
        net.minecraft.client.model.PlayerModel<net.minecraft.client.player.LocalPlayer> m = new net.minecraft.client.model.PlayerModel<>(
                mc.m_167973_().m_171103_(net.minecraft.client.model.geom.ModelLayers.f_171162_), false);
        m.m_6973_(mc.f_91074_, 0, 0, mc.f_91074_.f_19797_, 0, 0);
        return m.f_102811_;
    }

    /** Keeps a mob where it is: no AI, and no drift from the walk its first ticks of AI may have started. */
    static <T extends net.minecraft.world.entity.Mob> T still(T mob) {
        mob.m_21557_(true);
        mob.f_20902_ = 0;
        mob.standinXxa = 0;
        mob.m_20256_(net.minecraft.world.phys.Vec3.f_82478_);
        return mob;
    }

    static <T extends Entity> List<T> all(Class<T> type) {
        return Host.server().m_129783_().m_45976_(type, new AABB(-80, -70, -80, 80, 300, 80));
    }
}
