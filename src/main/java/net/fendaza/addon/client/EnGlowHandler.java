package net.fendaza.addon.client;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import net.fendaza.addon.ClientAddonState;
import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.scores.PlayerTeam;
import net.minecraft.world.scores.Scoreboard;
import net.minecraftforge.fml.util.ObfuscationReflectionHelper;

/**
 * En radar: living entities reported by the server's pulses glow through
 * walls in a per-category colour, using client-side scoreboard teams.
 *
 * Each pulse replaces the tracked set: listed entities are (re)tracked with
 * a full TTL, anything not listed is released at once. Between pulses the
 * TTL counts down every tick; on release the entity's previous team and
 * glow state are restored.
 */
public final class EnGlowHandler {
    private EnGlowHandler() {}

    /**
     * Team names start with this prefix so that apply and release can tell the handler's own
     * colour teams apart from a team the entity already had.
     */
    private static final String PREFIX = "hxh_en_";
    /** Outline colour per category id sent by the server. */
    private static final ChatFormatting[] COLORS = {
            ChatFormatting.GREEN, ChatFormatting.RED,
            ChatFormatting.AQUA, ChatFormatting.LIGHT_PURPLE};
    /** Ticks a tracked entity keeps glowing without a new pulse. */
    private static final int TTL = 30;

    /**
     * Per-entity state. The saved team and glow state are written only once, on the first apply,
     * so later pulses cannot overwrite them with the handler's own team.
     */
    private static final class Tracked {
        int category;
        int ttl = TTL;
        boolean hadGlow; // glow state before tracking
        String prevTeam;
        boolean fresh = true; // pre-tracking state not yet recorded
    }

    private static final Map<Integer, Tracked> TRACKED = new HashMap<>();

    /**
     * May be null if neither lookup resolves. In that case setGlow falls back to the glowing tag.
     */
    private static final Method SET_FLAG;
    static {
        Method m = null;
        try {
            // The SRG name is tried first, and the plain name is the fallback. Any failure in
            // either lookup is swallowed, so class loading never throws here.
            m = ObfuscationReflectionHelper.findMethod(Entity.class, "m_20115_",
                    int.class, boolean.class);
        } catch (Throwable first) {
            try {
                m = Entity.class.getDeclaredMethod("setSharedFlag", int.class, boolean.class);
                m.setAccessible(true);
            } catch (Throwable second) {
                m = null;
            }
        }
        SET_FLAG = m;
    }

    /** Sets the shared glowing flag (bit 6) directly, falling back to the glowing tag. */
    private static void setGlow(Entity e, boolean on) {
        if (SET_FLAG != null) {
            // If the reflective call throws, control falls through to the tag setter instead of
            // propagating.
            try { SET_FLAG.invoke(e, 6, on); return; } catch (Throwable ignored) {}
        }
        e.m_146915_(on);
    }

    /** A pulse arrived: (re)track every listed living entity with a full TTL,
     *  then release everything tracked that this pulse didn't list. */
    public static void onPulse(int[] ids, byte[] cats) {
        ClientLevel level = Minecraft.m_91087_().f_91073_;
        if (level == null) return;
        Set<Integer> present = new HashSet<>();
        for (int i = 0; i < ids.length; i++) {
            Entity e = level.m_6815_(ids[i]);
            // Ids that are missing or not living entities are left out of present. If one of them
            // was tracked before, the sweep below releases it.
            if (!(e instanceof LivingEntity)) continue; // not loaded on this client
            present.add(ids[i]);
            Tracked t = TRACKED.computeIfAbsent(ids[i], k -> new Tracked());
            // Clamps out-of-range categories to 0..3, so COLORS[t.category] cannot overflow. A
            // negative byte maps to 0 and a value of 9 maps to 3.
            t.category = Math.max(0, Math.min(COLORS.length - 1, cats[i]));
            t.ttl = TTL;
            apply(e, t);
        }
        // Drop anything this pulse no longer lists.
        Iterator<Map.Entry<Integer, Tracked>> it = TRACKED.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<Integer, Tracked> en = it.next();
            if (!present.contains(en.getKey())) {
                release(level, en.getKey(), en.getValue());
                it.remove();
            }
        }
    }

    public static void tick(Minecraft mc) {
        if (TRACKED.isEmpty()) return;
        ClientLevel level = mc.f_91073_;
        if (level == null || !ClientAddonState.en) {
            clearAll();
            return;
        }
        Iterator<Map.Entry<Integer, Tracked>> it = TRACKED.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<Integer, Tracked> en = it.next();
            Tracked t = en.getValue();
            Entity e = level.m_6815_(en.getKey());
            // The entity is released when it has unloaded or its TTL has run out. With TTL 30, an
            // entity that gets no new pulse stops glowing on the 30th tick.
            if (e == null || --t.ttl <= 0) {
                release(level, en.getKey(), t);
                it.remove();
                continue;
            }
            // Keep the glow set for as long as the entity is tracked.
            if (!e.m_142038_()) setGlow(e, true);
        }
    }

    /** Puts the entity on its category's colour team and makes it glow,
     *  recording its previous team and glow state the first time. */
    private static void apply(Entity e, Tracked t) {
        Scoreboard sb = e.m_9236_().m_6188_();
        String name = e.m_6302_();
        if (t.fresh) {
            t.fresh = false;
            t.hadGlow = e.m_142038_();
            PlayerTeam cur = sb.m_83500_(name);
            // The current team is saved only if it is not one of the handler's own prefixed teams.
            // Restoring a prefixed team on release would leave the entity coloured.
            t.prevTeam = cur != null && !cur.m_5758_().startsWith(PREFIX) ? cur.m_5758_() : null;
        }
        String teamName = PREFIX + t.category;
        PlayerTeam team = sb.m_83489_(teamName);
        if (team == null) {
            // Colour teams are created lazily on this client's scoreboard, one per category, and
            // are never removed here.
            team = sb.m_83492_(teamName);
            team.m_83351_(COLORS[t.category]);
        }
        PlayerTeam cur = sb.m_83500_(name);
        // The entity is only reassigned when its team differs, which avoids churning the
        // scoreboard on every pulse.
        if (cur != team) sb.m_6546_(name, team);
        setGlow(e, true);
    }

    private static void release(ClientLevel level, int id, Tracked t) {
        Entity e = level.m_6815_(id);
        // If the entity has unloaded, nothing is restored. The caller still drops the tracking
        // entry.
        if (e == null) return;
        Scoreboard sb = level.m_6188_();
        String name = e.m_6302_();
        PlayerTeam cur = sb.m_83500_(name);
        // The entity is taken off a colour team before its previous team is restored. The previous
        // team is only restored if it still exists.
        if (cur != null && cur.m_5758_().startsWith(PREFIX)) sb.m_6519_(name, cur);
        if (t.prevTeam != null) {
            PlayerTeam prev = sb.m_83489_(t.prevTeam);
            if (prev != null) sb.m_6546_(name, prev);
        }
        // Glow is cleared only if the entity was not glowing before tracking began.
        if (!t.hadGlow) setGlow(e, false);
    }

    public static void clearAll() {
        if (TRACKED.isEmpty()) return;
        ClientLevel level = Minecraft.m_91087_().f_91073_;
        if (level != null) {
            for (Map.Entry<Integer, Tracked> en : TRACKED.entrySet()) {
                release(level, en.getKey(), en.getValue());
            }
        }
        // The map is cleared even when there is no level, so stale ids do not carry over into the
        // next world.
        TRACKED.clear();
    }
}
