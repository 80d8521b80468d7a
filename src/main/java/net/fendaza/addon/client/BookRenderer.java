package net.fendaza.addon.client;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.fendaza.addon.SkillHunter;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;

/**
 * Per-player book animation records: cover hinge, page flip, bookmark ribbon and sparkle.
 * Driven by the server's book state updates.
 */
public final class BookRenderer {
    private BookRenderer() {}

    /** Hinge angles in degrees. */
    public static final float OPEN_ANGLE = 10f;
    public static final float CLOSED_ANGLE = 88f;
    private static final float HINGE_TICKS = 8f;

    /** Per-entry state. <b>hinge</b>: current cover angle, stepped toward the open/closed angle. */
    public static final class Rec {
        byte state;       // 2 = pages revealed (open pose)
        byte mark = -1;   // bookmark page, -1 = none
        /** Cover hinge angle, stepped linearly toward OPEN_ANGLE/CLOSED_ANGLE (see {@link #step}). */
        public float hinge = CLOSED_ANGLE;
        /** Bookmark-ribbon reveal [0..1]. */
        public float ribbon;
        /** Page-flip arc progress, -1 = idle. */
        public float flip = -1f;
        float last = Float.NaN;

        public boolean open() {
            return state == 2;
        }

        public boolean hasMark() {
            return mark >= 0;
        }

        /** Advance hinge + ribbon + flip by one frame; {@code time} = world ticks + partial. */
        public void step(float time) {
            // First call (last is NaN) advances nothing; later gaps are clamped to 0..5 ticks so a
            // pause or a backwards clock cannot make the cover jump.
            float dt = Float.isNaN(last) ? 0 : Math.min(5, Math.max(0, time - last));
            last = time;
            float target = state == 2 ? OPEN_ANGLE : CLOSED_ANGLE;
            // Linear cover sweep: the full gap takes HINGE_TICKS ticks.
            float stepDeg = Math.abs(CLOSED_ANGLE - OPEN_ANGLE) * dt / HINGE_TICKS;
            // Clamped against the target, so the hinge never overshoots and stays put once it
            // reaches it.
            hinge = hinge < target ? Math.min(target, hinge + stepDeg)
                    : Math.max(target, hinge - stepDeg);
            float rt = mark >= 0 ? 1f : 0f;
            float rs = dt / RIBBON_TICKS;
            // Same clamped linear step for the ribbon: 1/14 per tick, so a full rise or fall takes
            // 14 ticks.
            ribbon = ribbon < rt ? Math.min(rt, ribbon + rs) : Math.max(rt, ribbon - rs);
            // Flip runs from 0 to 1 over 9 ticks, then resets to -1 (idle) until another flip flag
            // arrives.
            if (flip >= 0) {
                flip += dt / FLIP_TICKS;
                if (flip >= 1f) flip = -1f;
            }
        }
    }

    private static final float FLIP_TICKS = 9f;
    private static final float RIBBON_TICKS = 14f; // ≈0.7 s ribbon rise
    /** Per playerId book animation records (hinge angle, page flip, mark). */
    private static final Map<Integer, Rec> BOOKS = new HashMap<>();

    /**
     * State 0 drops the record entirely; any other state creates it on demand. Flag bit 1 restarts
     * the page flip; bit 2 restarts the ribbon from 0 and spawns sparkles.
     */
    public static void set(int entityId, byte state, byte page, byte mark, byte flags) {
        if (state == 0) {
            BOOKS.remove(entityId);
            return;
        }
        Rec r = BOOKS.computeIfAbsent(entityId, k -> new Rec());
        r.state = state;
        r.mark = mark;
        if ((flags & 1) != 0) r.flip = 0f;
        if ((flags & 2) != 0) { r.ribbon = 0; sparkle(entityId); }
    }

    /** Resolve a book stack to its animation record via the item's owner. */
    public static Rec forStack(ItemStack stack, ClientLevel level) {
        UUID owner = SkillHunter.bookOwner(stack);
        if (owner == null) return null;
        Player p = level.m_46003_(owner);
        return p == null ? null : BOOKS.get(p.m_19879_());
    }

    private static void sparkle(int entityId) {
        Minecraft mc = Minecraft.m_91087_();
        ClientLevel level = mc.f_91073_;
        if (level == null) return;
        Entity e = level.m_6815_(entityId);
        if (e == null) return;
        // Sparkles start 0.6 blocks ahead along the view direction and 0.4 below eye height.
        Vec3 p = e.m_20299_(1f)
                .m_82549_(e.m_20154_().m_82490_(0.6)).m_82520_(0, -0.4, 0);
        // 18 particles, every third one of the first type; each gets a random horizontal direction
        // at speed 0.02 to 0.07 and an upward speed of 0.03 to 0.07.
        for (int i = 0; i < 18; i++) {
            double a = level.f_46441_.m_188500_() * Math.PI * 2;
            double sp = 0.02 + level.f_46441_.m_188500_() * 0.05;
            level.m_7106_(i % 3 == 0 ? ParticleTypes.f_123809_ : ParticleTypes.f_123810_,
                    p.f_82479_, p.f_82480_, p.f_82481_, Math.cos(a) * sp, 0.03 + level.f_46441_.m_188500_() * 0.04,
                    Math.sin(a) * sp);
        }
    }

    public static void clear() {
        BOOKS.clear();
    }
}
