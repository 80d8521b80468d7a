package net.fendaza.addon;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.fendaza.Game;
import net.fendaza.abilities.Combat;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;
import standin.Host;

/**
 * Set-up shared by the kit tests (13-18): a player given a Nen type, a kit and a level through the
 * commands, standing at the start spot with a full aura, and still targets summoned in front of them.
 */
final class KitScene {
    private KitScene() {}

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
        for (Entity e : Host.server().m_129783_().standinEntities())
            if (!(e instanceof ServerPlayer)) e.m_146870_();
        // Kit 0 first: the kit command clears a kit's state only when the kit changes. Vows sworn by
        // an earlier test are lifted.
        Game.run("/hxh forceawaken", "/hxh remove restrictions", "/hxh set nentype " + nenType,
                "/hxh set kit 0", "/hxh set kit " + kit, "/hxh set nenlevel all " + level, "key Q", "look 0 10");
        ServerPlayer sp = Host.player();
        ox += 40;
        sp.m_6021_(ox + 0.5, 64, 0.5);
        sp.m_20256_(Vec3.f_82478_);
        sp.m_21153_(sp.m_21233_());
        Combat c = Combat.get(sp);
        c.restoreEnergy(c.getMaxEnergy());
        return sp;
    }

    /**
     * Summons a mob at (ox + dx, y, z), in the current scene, and keeps it still there (no AI, no
     * drift from its first ticks), so the aim of a test holds; the armour it may have spawned with is
     * taken off, so damage is exact.
     */
    static <T extends Mob> T still(String id, Class<T> type, double dx, double y, double z) {
        double x = ox + dx;
        List<Entity> before = Host.server().m_129783_().standinEntities();
        Game.run("/summon " + id + " " + x + " " + y + " " + z);
        T found = null;
        for (Entity e : Host.server().m_129783_().standinEntities())
            if (type.isInstance(e) && e.m_6084_() && !before.contains(e)) found = type.cast(e);
        KitSteps.still(found);
        for (EquipmentSlot slot : EquipmentSlot.values()) found.m_8061_(slot, ItemStack.f_41583_);
        found.m_6021_(x, y, z);
        return found;
    }

    private static final Pattern WIDGET = Pattern.compile("^\\s*(\\d+)\\. \\[\\w+\\] (.*)$");

    /** Clicks the widget of the open screen whose label starts with the text; returns what was shown. */
    static String click(String label) {
        for (String line : Game.run("screen").split("\n")) {
            Matcher m = WIDGET.matcher(line);
            if (m.matches() && m.group(2).startsWith(label)) return Game.run("click " + m.group(1));
        }
        throw new AssertionError("no widget labelled " + label + " on " + Game.run("screen"));
    }

    /** Resets the hotbar ability selection, cycles it {@code presses} times and returns the HUD. */
    static String select(int presses) {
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
        for (int i = 0; i < 6; i++) {
            c.consumeEnergy(c.getCurrentEnergy());
            out.append(Game.run("tick 1"));
        }
        c.consumeEnergy(c.getCurrentEnergy());
        return out.toString();
    }
}
