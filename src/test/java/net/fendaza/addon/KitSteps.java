package net.fendaza.addon;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.fendaza.Game;
import net.fendaza.abilities.Combat;
import net.fendaza.event.ClientAbilityHandler;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;
import standin.Host;

/**
 * Typed steps and set-up shared by the kit tests: {@link #setUp} for a fresh login, {@link #player} for a
 * scene of its own with still targets summoned in front of the player.
 */
public class KitSteps {
    /**
     * Only static helpers are used; no test creates an instance.
     */
    KitSteps() {}

    /**
     * A fresh login (the kits' per-player state and cooldowns stay with the old one), Nen reset and
     * awakened, then the type, kit and level; the player looks toward +z.
     */
    static void setUp(String type, String kit, int level) {
        // The order counts: the type is reset to none before the forced awakening, and type, kit
        // and level come only after it. "look 0 0" is the +z facing that ahead() and zombieAhead()
        // count on.
        Game.run("relog", "/hxh set nentype none", "/hxh forceawaken", "/hxh set nentype " + type,
                "/hxh set kit " + kit, "/hxh set nenlevel all " + level, "/hxh set lifespan 100", "look 0 0");
    }

    /** Rests in Zetsu (Shift+F) until the player has at least {@code energy} aura again. */
    static void rest(float energy) {
        var c = net.fendaza.abilities.Combat.get(Host.player());
        // Returns without touching Shift+F, so Zetsu is never toggled when there is already enough
        // aura.
        if (c.getCurrentEnergy() >= energy) return;
        Game.run("key shift+F");
        for (int t = 0; t < 600 && c.getCurrentEnergy() < energy; t += 10) Game.run("tick 10");
        Game.run("key shift+F");
    }

    /** The selected hotbar ability as the HUD names it, colour codes dropped. */
    static String selected() {
        String s = ClientAbilityHandler.getSelectedAbilityName();
        // Drops each "§" with the character after it, so "§aLightning Palm " gives "Lightning
        // Palm". A null name (nothing selected) stays null.
        return s == null ? null : s.replaceAll("\u00a7.", "").trim();
    }

    /** Resets the hotbar list (Q) and cycles it (R) to the ability named {@code name}. */
    static void select(String name) {
        Game.run("key Q");
        // At most 40 presses. A missing name, or one more than 40 presses away, ends in the
        // AssertionError with the list.
        for (int i = 0; i < 40; i++) {
            // Checked before the first R, so the entry Q lands on is found too.
            if (name.equals(selected())) return;
            Game.run("key R");
        }
        // hotbar() presses Q itself, so the message is built from the start of the list.
        throw new AssertionError(name + " is not on the hotbar: " + hotbar());
    }

    /** The hotbar list, read by cycling it once round from the start. */
    static List<String> hotbar() {
        Game.run("key Q");
        List<String> names = new ArrayList<>();
        // The read ends when the first name comes round again, or after 40 entries. A name
        // repeated in the list would end it at the repeat.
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
        // Worked numbers: a target straight ahead (dx 0, dz 3) gives yaw 0, one at +x (dx 3, dz 0)
        // gives yaw -90. A target 1 up and 1 away gives pitch -45, looking up.
        double yaw = Math.toDegrees(Math.atan2(-dx, dz)), pitch = -Math.toDegrees(Math.atan2(dy, Math.hypot(dx, dz)));
        // Locale.ROOT keeps "." as the decimal separator whatever the default locale, as the typed
        // command expects; the same holds for ahead, zombieAhead and block.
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
        // The height is always 64, whatever height the player stands at.
        return zombie(String.format(java.util.Locale.ROOT, "%.2f 64 %.2f", p.m_20185_(), p.m_20189_() + d));
    }

    /** The command that sets the block at height y under the player (x and z of where the player stands). */
    static String block(int y, String block) {
        // floor, not a cast: x -0.5 is block -1, where (int) would give 0.
        return String.format(java.util.Locale.ROOT, "/setblock %d %d %d minecraft:%s",
                (int) Math.floor(Host.player().m_20185_()), y, (int) Math.floor(Host.player().m_20189_()), block);
    }

    /** Climbs a pillar two blocks up: jump, a block under the feet, twice. */
    static void climbPillar() {
        // The jump comes first so each block goes into the space the feet have just left. The
        // heights 64 and 65 assume the player starts on ground at 64.
        Game.run("key space", block(64, "stone"), "tick 20", "key space", block(65, "stone"), "tick 20");
    }

    /** Ko (V) burns the aura down: at level 100, then again at level 40, until it is depleted. */
    static void burnDownWithKo() {
        // The second V after the level drop is what runs the aura out within the 120 ticks; the
        // assertion only looks at the text.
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
        // The numbers are widget indexes on the successive vow pages; a change in those pages'
        // layout moves them all.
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
        // Running setupAnim is what lets the arm hooks pose the arm; the part returned holds that
        // pose.
        m.m_6973_(mc.f_91074_, 0, 0, mc.f_91074_.f_19797_, 0, 0);
        return m.f_102811_;
    }

    /** Keeps a mob where it is: no AI, and no drift from the walk its first ticks of AI may have started. */
    public static <T extends Mob> T still(T mob) {
        mob.m_21557_(true);
        // Switching off AI does not undo input or motion already set, so they are cleared by hand.
        mob.f_20902_ = 0;
        mob.standinXxa = 0;
        mob.m_20256_(Vec3.f_82478_);
        return mob;
    }

    /** The entities of a type within 80 blocks of the player. */
    public static <T extends Entity> List<T> all(Class<T> type) {
        // The box is the player's bounds grown by 80 blocks each way; anything further off is not
        // returned.
        return Host.server().m_129783_().m_45976_(type, Host.player().m_20191_().m_82400_(80));
    }

    /** West-east offset of the current scene: each set-up moves on to untouched ground. */
    static double ox = -40;

    /**
     * Clears the world of everything but the player, then types the set-up: awaken, no vows, Nen
     * type, kit, level; the ability selection is reset and the player looks ahead (yaw 0 = +z),
     * slightly down. The player stands at (ox + 0.5, 64, 0.5), 40 blocks east of the last scene, so
     * ground broken by an earlier test is not under this one.
     */
    static ServerPlayer player(String nenType, int kit, int level) {
        Game.boot();
        // Everything but players is removed, so leftovers from any scene cannot stand in this one.
        for (Entity e : Host.server().m_129783_().standinEntities())
            if (!(e instanceof ServerPlayer)) e.m_146870_();
        // Kit 0 first: the kit command clears a kit's state only when the kit changes. Vows sworn by
        // an earlier test are lifted.
        Game.run("/hxh forceawaken", "/hxh remove restrictions", "/hxh set nentype " + nenType,
                "/hxh set kit 0", "/hxh set kit " + kit, "/hxh set nenlevel all " + level, "key Q", "look 0 10");
        ServerPlayer sp = Host.player();
        ox += 40;
        // The move comes after the commands, and velocity is cleared so no earlier motion carries
        // the player off the spot.
        sp.m_6021_(ox + 0.5, 64, 0.5);
        sp.m_20256_(Vec3.f_82478_);
        sp.m_21153_(sp.m_21233_());
        Combat c = Combat.get(sp);
        // Refilled after the level is set, so the aura is full for the level in force.
        c.restoreEnergy(c.getMaxEnergy());
        return sp;
    }

    /** A still zombie at (ox + 0.5, 64, z), in the current scene. */
    static Zombie zombie(double z) {
        return still("minecraft:zombie", Zombie.class, 0.5, 64, z);
    }

    /**
     * Summons a mob at (ox + dx, y, z), in the current scene, and keeps it still there (no AI, no
     * drift from its first ticks), so the aim of a test holds; the armour it may have spawned with is
     * taken off, so damage is exact.
     */
    static <T extends Mob> T still(String id, Class<T> type, double dx, double y, double z) {
        double x = ox + dx;
        // The snapshot before the summon tells the new mob apart from ones already there.
        List<Entity> before = Host.server().m_129783_().standinEntities();
        Game.run("/summon " + id + " " + x + " " + y + " " + z);
        T found = null;
        for (Entity e : Host.server().m_129783_().standinEntities())
            if (type.isInstance(e) && e.m_6084_() && !before.contains(e)) found = type.cast(e);
        still(found);
        // Every slot is set, the hands as well as the armour.
        for (EquipmentSlot slot : EquipmentSlot.values()) found.m_8061_(slot, ItemStack.f_41583_);
        // Put back on the exact point, in case its first ticks moved it before it was stilled.
        found.m_6021_(x, y, z);
        return found;
    }

    /**
     * Matches screen lines such as "  3. [Button] Piano Massage": group 1 is "3", group 2 "Piano
     * Massage".
     */
    private static final Pattern WIDGET = Pattern.compile("^\\s*(\\d+)\\. \\[\\w+\\] (.*)$");

    /** Clicks the widget of the open screen whose label starts with the text; returns what was shown. */
    static String click(String label) {
        for (String line : Game.run("screen").split("\n")) {
            Matcher m = WIDGET.matcher(line);
            // A prefix match, and the first match wins, so "Piano" clicks "Piano Massage".
            if (m.matches() && m.group(2).startsWith(label)) return Game.run("click " + m.group(1));
        }
        throw new AssertionError("no widget labelled " + label + " on " + Game.run("screen"));
    }

    /** Resets the hotbar ability selection, cycles it {@code presses} times and returns the HUD. */
    static String select(int presses) {
        // Q, then `presses` R presses, then hud: 3 presses make 5 commands, 0 presses just Q and
        // hud.
        String[] keys = new String[presses + 2];
        keys[0] = "key Q";
        for (int i = 1; i <= presses; i++) keys[i] = "key R";
        keys[presses + 1] = "hud";
        return Game.run(keys);
    }

    /**
     * Empties the aura. A large drop is partly refunded on the next tick (NenAddonData counts it as
     * an ability use), so it is emptied until nothing comes back. Returns what was shown meanwhile.
     */
    static String drainEnergy(ServerPlayer sp) {
        Combat c = Combat.get(sp);
        StringBuilder out = new StringBuilder();
        // Each round empties the aura and lets one tick pass, so a refund that comes back is
        // caught by the next round.
        for (int i = 0; i < 6; i++) {
            c.consumeEnergy(c.getCurrentEnergy());
            out.append(Game.run("tick 1"));
        }
        // One more drain after the last tick, so nothing refunded then is left over.
        c.consumeEnergy(c.getCurrentEnergy());
        return out.toString();
    }
}
