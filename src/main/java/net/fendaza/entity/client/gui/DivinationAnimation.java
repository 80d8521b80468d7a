package net.fendaza.entity.client.gui;

import com.mojang.math.Axis;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Mth;

/**
 * Procedural water divination animations: a glass of water with a floating
 * leaf, reacting according to the revealed Nen type. Everything is drawn with
 * filled rectangles.
 *
 * <h2>Frame</h2>
 * A 48×64 glass. All motion is pure: a function of elapsed ticks only.
 *
 * <pre>
 * t &lt; 24          the aura pours into the water
 * t = 24           the aura reaches the water -> reaction begins
 * t &gt; 24          type-specific reaction
 * </pre>
 *
 * <h2>Type mapping</h2>
 * <ul>
 *   <li>1 Enhancer → {@link #enhancer} (water swells, overflows)
 *   <li>2 Transmuter → {@link #transmuter} (taste cycle)
 *   <li>3 Emitter → {@link #emitter} (the water changes colour)
 *   <li>4 Conjurer → {@link #conjurer} (impurities cloud the water)
 *   <li>5 Manipulator → {@link #manipulator} (the leaf moves by itself)
 *   <li>6 Specialist → {@link #specialist} (leaf burns / water freezes / water bubbles)
 * </ul>
 */
public final class DivinationAnimation {

    /** Length of the animation in ticks. */
    public static final int DURATION = 150;

    private static final float START = 24f;

    public static final int THREAD_H = 18;
    public static final int TOTAL_H = 88;
    public static final int SIDE_PAD = 24;
    public static final int TOTAL_W = 96;

    private DivinationAnimation() {}

    /**
     * Draw the animation.
     *
     * @param type type 1..6 (determines the reaction); anything else draws plain water.
     * @param seed stable seed, so flavour/colours don't re-roll each frame.
     * @param t    elapsed ticks.
     * @param cx   screen x of the glass's left edge.
     * @param cy   screen y of the glass's top edge.
     * @param scale render scale (1 = the 48×64 design size).
     */
    public static void render(GuiGraphics g, int type, long seed, float t, int cx, int cy, float scale) {
        // Push and pop bracket the translate and scale so the caller's pose stack comes back
        // unchanged; every reaction draws in 48×64 glass units.
        g.m_280168_().m_85836_();
        g.m_280168_().m_252880_(cx, cy, 0);
        g.m_280168_().m_85841_(scale, scale, 1f);

        switch (type) {
            case 1 -> enhancer(g, t);
            case 2 -> transmuter(g, seed, t);
            case 3 -> emitter(g, seed, t);
            case 4 -> conjurer(g, seed, t);
            case 5 -> manipulator(g, t);
            case 6 -> specialist(g, seed, t);
            default -> plain(g, t);
        }

        g.m_280168_().m_85849_();
    }

    /**
     * Draw the glass as a still prop: plain water with a gently bobbing leaf,
     * no aura and no reaction.
     */
    public static void renderIdle(GuiGraphics g, float t, int cx, int cy, float scale) {
        g.m_280168_().m_85836_();
        g.m_280168_().m_252880_(cx, cy, 0);
        g.m_280168_().m_85841_(scale, scale, 1f);

        float bob = Mth.m_14031_(t * 0.08f) * 0.6f;
        water(g, 16, WATER, 1f);
        leaf(g, 24f, 17f + bob, 0f, LEAF, 1f, 1f);
        glassFrame(g);

        g.m_280168_().m_85849_();
    }

    /** Caption line matching the animation at tick {@code t}. */
    public static String caption(int type, long seed, float t) {
        if (t < START) return "Your aura slips into the water...";
        float u = t - START;
        return switch (type) {
            case 1 -> u < 40 ? "The water begins to rise..."
                                      : "The water swells and overflows the glass.";
            case 2 -> {
                if (u < 8) yield "You lift the glass to your lips...";
                int k = tasteIndex(seed, t);
                // The taste shown here comes from tasteIndex, which uses the same slots as
                // transmuter, so the caption and the tint always agree. The ellipsis stays until
                // all three slots have played.
                yield "It tastes " + TASTE_NAMES[k] + (u >= tasteEnd() ? "." : "...");
            }
            case 3 -> u < 40 ? "The water begins to change..."
                                      : "The colour of the water has changed.";
            case 4 -> u < 30 ? "Something stirs in the water..."
                                      : "Impurities cloud the water.";
            case 5 -> u < 40 ? "The leaf trembles..."
                                      : "The leaf moves by itself.";
            case 6 -> switch (specialistKind(seed)) {
                case 0 -> u < 30 ? "The leaf darkens..." : "The leaf burns to ash.";
                case 1 -> u < 30 ? "A chill creeps into the glass..."
                                         : "The water has frozen solid.";
                default -> u < 30 ? "The water begins to fizz..."
                                        : "Bubbles pour out of the water.";
            };
            default -> "";
        };
    }

    /** Plays the sound cues that fall on the given tick. */
    public static void sounds(int type, long seed, int t) {
        // Cues fire only when t equals the tick exactly, so callers must pass each integer tick
        // once. A skipped tick loses its cue, and repeating a tick plays it twice.
        if (t == 2) ui(SoundEvents.f_144243_, 1.2f);          // aura starts
        if (t == (int) START) ui(SoundEvents.f_11739_, 1.6f); // reaction begins

        switch (type) {
            case 1 -> { // enhancer: the water swells, then overflows
                if (t == 40) ui(SoundEvents.f_11778_, 0.8f);
                if (t == 80) ui(SoundEvents.f_12540_, 1.0f);
            }
            case 2 -> { // transmuter: one sip per taste slot
                float s = START + 8;
                // One sip cue falls at the start of each taste slot, at ticks 32, 70 and 108, so
                // the sounds line up with the tint changes in transmuter.
                for (int i = 0; i < 3; i++) if (t == (int) (s + i * TASTE_TICKS))
                    ui(SoundEvents.f_11911_, 0.9f + i * 0.2f); // pitched per taste
            }
            case 3 -> { // emitter: colour change
                if (t == 40) ui(SoundEvents.f_11737_, 1.4f);
                if (t == 90) ui(SoundEvents.f_276532_, 1.0f);
            }
            case 4 -> { // conjurer: impurities appearing
                if (t == 40) ui(SoundEvents.f_11772_, 0.8f);
                if (t == 90) ui(SoundEvents.f_11996_, 0.8f);
            }
            case 5 -> { // manipulator: leaf tremble then movement
                if (t == 40) ui(SoundEvents.f_11756_, 0.7f);
                if (t == 80) ui(SoundEvents.f_11897_, 1.2f);
            }
            case 6 -> {
                switch (specialistKind(seed)) { // match the vignette's pacing
                    case 0 -> { // fire: ignite, then crumble to ash
                        if (t == 36) ui(SoundEvents.f_11874_, 1.0f);
                        if (t == 80) ui(SoundEvents.f_11937_, 1.0f);
                    }
                    case 1 -> { // ice: chill, then the freeze sets
                        if (t == 36) ui(SoundEvents.f_144203_, 0.8f);
                        if (t == 70) ui(SoundEvents.f_11986_, 1.4f);
                    }
                    default -> { // bubbles: a run of cues rising in pitch
                        for (int i = 0; i < 6; i++) if (t == 40 + i * 14)
                            ui(SoundEvents.f_11773_, 0.8f + i * 0.1f);
                    }
                }
            }
            default -> {} // plain water: nothing happens, no cue
        }
        // Tick 120, 30 ticks before the end; it plays for every type.
        if (t == DURATION - 30) ui(SoundEvents.f_144243_, 0.8f); // settle
    }

    private static void ui(SoundEvent ev, float pitch) {
        Minecraft.m_91087_().m_91106_().m_120367_(SimpleSoundInstance.m_119755_(ev, pitch, 0.7f));
    }

    // =================================================================
    // Reactions
    // =================================================================

    /** 1 ENHANCER — the water level rises and the water overflows the rim. */
    private static void enhancer(GuiGraphics g, float t) {
        // The level rises over 36 ticks and the overflow starts as that ends, so the streams
        // appear only once the water has reached the rim.
        float u = clamp01((t - START) / 36f);          // water rise window
        float overflow = clamp01((t - START - 36) / 50f); // overflow window
        // Goes from 16 to -3, so surface ends up to 3 pixels above the mouth; negative values draw
        // the bulge below, while the body itself is clamped at 0.
        int surface = Math.round(Mth.m_14179_(smooth(u), 16, -3)); // 16 → above the mouth
        water(g, Math.max(surface, 0), WATER, 1f);
        if (surface < 0) {
            // Water bulging above the lip.
            int spill = -surface;
            g.m_280509_(-1, -spill, 49, 0, WATER);
            g.m_280509_(2, -spill - 1, 46, -spill, SURFACE);
        }
        aura(g, t);
        leaf(g, 24f, surface + 1 + Mth.m_14031_(t * 0.2f) * 0.7f, Mth.m_14031_(t * 0.1f) * 0.1f, LEAF, 1f, 1f);
        glassFrame(g);

        if (overflow > 0) {
            // Two streams of overflow water run down the outside of the glass.
            int streamLen = Math.round(overflow * 68);
            for (int s = 0; s < 2; s++) {
                int sx = s == 0 ? -3 : 48;
                g.m_280509_(sx, 0, sx + 3, streamLen, WATER);
                for (int y = 0; y < streamLen; y += 6) {
                    // Max(1, …) avoids a modulo by zero when streamLen rounds to 0 at the very
                    // start of the overflow.
                    int off = (int) ((y + t * 2.5f) % Math.max(1, streamLen));
                    g.m_280509_(sx + 1, off, sx + 2, Math.min(streamLen, off + 3), SURFACE);
                }
            }
            // A pool spreads on the desk.
            int pool = Math.round(overflow * 16);
            g.m_280509_(-6 - pool, 64, 54 + pool, 67, WATER);
            g.m_280509_(-6 - pool, 64, 54 + pool, 65, SURFACE);
            // Droplets off the streams.
            for (int i = 0; i < 8; i++) {
                float fall = (t * 0.07f + i * 0.31f) % 1f;
                int x = Math.round(i % 2 == 0
                    ? -2 - fall * 8 * (0.6f + rnd(5L, i, 1))
                    : 50 + fall * 8 * (0.6f + rnd(5L, i, 1)));
                // A parabola in fall: the droplet first rises to about y -5 near fall = 0.25, then
                // drops to y 5 at fall = 1.
                int y = Math.round(-4 + 18 * fall * fall - 9 * fall);
                g.m_280509_(x, y, x + 2, y + 2, SURFACE);
            }
        }
    }

    private static final String[] TASTE_NAMES = {"sweet", "sour", "bitter"};
    private static final int[] TASTE_TINT = {0xFFF29AC8, 0xFFD6E84A, 0xFF5E3F26};
    /** Ticks each taste occupies. */
    private static final float TASTE_TICKS = 38f;

    /** Tick after the reaction start ({@code u} in caption) by which all three tastes have played. */
    private static float tasteEnd() { return 8 + 3 * TASTE_TICKS; }

    /** Which taste is on the tongue at a given tick. Sipping starts 8 ticks after the reaction begins. */
    private static int tasteIndex(long seed, float t) {
        float u = Math.max(0f, t - START - 8);
        int slot = Math.min(2, (int) (u / TASTE_TICKS));
        return tasteOrder(seed)[slot];
    }

    /** The seeded sip order over tastes 0=sweet,1=sour,2=bitter (same seed → same cycle). */
    private static int[] tasteOrder(long seed) {
        int[][] perms = {
            {0, 1, 2}, {1, 2, 0}, {2, 0, 1}, {0, 2, 1}, {1, 0, 2}, {2, 1, 0}
        };
        // Masking off the sign bit keeps the modulo non-negative for negative seeds, so the index
        // is always 0..5.
        return perms[(int) ((seed & 0x7FFFFFFF) % perms.length)];
    }

    /**
     * 2 TRANSMUTER — taste cycle. The water's tint and particles change through
     * sweet, sour and bitter in a seeded order, mirrored by {@link #caption};
     * the last taste is held.
     */
    private static void transmuter(GuiGraphics g, long seed, float t) {
        // One taste per slot.
        float u = Math.max(0f, t - START - 8);
        int slot = Math.min(2, (int) (u / TASTE_TICKS));
        // Capped at 1, so after the third slot the last taste is held instead of the fade running
        // past its end.
        float slotT = Math.min(1f, (u - slot * TASTE_TICKS) / TASTE_TICKS);
        int[] order = tasteOrder(seed);
        int target = TASTE_TINT[order[slot]];
        // The first slot fades from plain water blue; later slots fade from the previous taste's
        // tint.
        int prev = slot == 0 ? 0xFF3C7FB0 : TASTE_TINT[order[slot - 1]];
        // Times 3 makes the hue change finish in the first third of each 38-tick slot.
        float phase = smooth(clamp01(slotT * 3f));                 // fade the hue in quickly
        int tint = t < START + 8 ? 0xFF3C7FB0 : lerpColor(prev, target, phase);
        int waterClr = lerpColor(0xFF3C7FB0, tint, t < START + 8 ? 0f : 0.55f);
        // Forces the alpha back to 0xC0, keeping the same translucency as WATER whatever the tint
        // alpha was.
        waterClr = (waterClr & 0x00FFFFFF) | 0xC0000000;
        water(g, 16, waterClr, 1f);
        aura(g, t);

        // Taste particles.
        if (t >= START + 8) {
            int taste = order[slot];
            for (int i = 0; i < 14; i++) {
                float life = (u * 0.03f + i * 0.137f) % 1f;
                // The salt depends on the slot (i + slot * 20), so particle positions re-roll when
                // the taste changes.
                float px = 5 + rnd(seed, i + slot * 20, 3) * 36;
                switch (taste) {
                    case 0 -> {
                        float a = Mth.m_14031_(life * 3.1415927f);
                        int y = Math.round(18 + life * 38);
                        int c = withAlpha(i % 3 == 0 ? 0xFFFFC8E4 : 0xFFFFFFFF, a);
                        g.m_280509_(Math.round(px), y, Math.round(px) + 2, y + 2, c);
                        if (i % 4 == 0) { // sweet sparkles
                            g.m_280509_(Math.round(px) - 1, y + 1, Math.round(px) + 3, y + 2, c);
                            g.m_280509_(Math.round(px) + 1, y - 1, Math.round(px) + 2, y + 3, c);
                        }
                    }
                    case 1 -> {
                        float a = 1f - life;
                        int y = Math.round(15 - Mth.m_14031_(life * 3.1415927f) * 11f);
                        g.m_280509_(Math.round(px), y, Math.round(px) + 2, y + 3,
                            withAlpha(0xFFE6F25A, a));
                        // Sour: surface ripples
                        int ring = Math.round(life * 9);
                        g.m_280509_(24 - ring, 17, 24 + ring, 18,
                            withAlpha(0xFFF4FF9A, 1f - life));
                    }
                    default -> {
                        float a = Mth.m_14031_(life * 3.1415927f) * 0.8f;
                        int y = Math.round(61 - life * 42);
                        int x = Math.round(px + Mth.m_14031_(life * 9 + i) * 4);
                        g.m_280509_(x, y, x + 4, y + 3, withAlpha(0xFF2B1A10, a));
                        g.m_280509_(x + 1, y - 1, x + 3, y, withAlpha(0xFF4A3220, a));
                    }
                }
            }
        }
        float leafTilt = t >= START + 8 ? Mth.m_14031_((u) * 0.2f) * 0.12f : 0f;
        leaf(g, 24f, 17f + Mth.m_14031_(t * 0.15f) * 0.6f, leafTilt,
            tinted(LEAF, tint, t >= START + 8 ? 0.25f : 0f), 1f, 1f);
        glassFrame(g);
    }

    /** 3 EMITTER — the water colour shifts toward a seeded hue. */
    private static void emitter(GuiGraphics g, long seed, float t) {
        float u = smooth(clamp01((t - START) / 70f));
        // Target hue depends on the seed so the colour reading varies; the
        // preview holds the resolved colour.
        float baseHue = 0.565f; // water blue
        float[] targets = {0.00f, 0.33f, 0.12f, 0.78f, 0.90f}; // red/green/gold/violet/rose
        // Shifting by 3 before the mask decorrelates the hue choice from the taste order, which
        // reads the low bits of the same seed.
        float target = targets[(int) (((seed >>> 3) & 0x7FFFFFFF) % targets.length)];
        // Interpolate the hue the short way around the wheel.
        float dh = target - baseHue;
        // Wraps the hue difference into [-0.5, 0.5] so the shift takes the short way round. For
        // example, blue 0.565 to red 0.0 gives -0.565, which becomes +0.435, so it passes through
        // violet rather than green.
        if (dh > 0.5f) dh -= 1f;
        if (dh < -0.5f) dh += 1f;
        float hue = baseHue + dh * u;
        // The double modulo folds a hue that went below 0 or past 1 back into [0,1). In Java, %
        // keeps the sign of the dividend, so a single % would leave negative hues negative.
        int rgb = Mth.m_14169_((hue % 1f + 1f) % 1f, 0.65f, 0.78f);
        int waterClr = 0xC0000000 | rgb;
        if (u > 0) {
            // A glow around the glass in the resolved colour.
            int halo = withAlpha(0xFF000000 | rgb, 0.22f * u);
            g.m_280509_(-6, -4, 54, 68, halo);
            g.m_280509_(-3, -2, 51, 66, halo);
        }
        water(g, 16, u > 0 ? waterClr : WATER, 1f);
        aura(g, t);

        // Colour field: a horizontal band sweeps down through the water while
        // the colour changes.
        if (u > 0 && u < 1f) {
            int band = 16 + Math.round(u * 48);
            g.m_280509_(1, Math.max(16, band - 3), 47, Math.min(63, band), withAlpha(0xFFFFFFFF, 0.25f));
        }
        // Expanding ripples from the leaf.
        for (int i = 0; i < 5; i++) {
            float life = ((t - START) * 0.025f + i * 0.2f) % 1f;
            // Checked after life is computed, but any negative t - START breaks out before
            // anything is drawn, so there are no ripples before the reaction.
            if (t < START) break;
            int rr = Math.round(2 + life * 18);
            g.m_280509_(24 - rr, 17, 24 + rr, 18, withAlpha(0xFFFFFFFF, (1f - life) * 0.5f));
        }
        leaf(g, 24f, 17f + Mth.m_14031_(t * 0.15f) * 0.6f, 0f, LEAF, 1f, 1f);
        glassFrame(g);
    }

    /** 4 CONJURER — impurities cloud the water and specks sink through it. */
    private static void conjurer(GuiGraphics g, long seed, float t) {
        float u = clamp01((t - START) / 80f);
        // Water turns cloudy as the impurities build.
        int cloudy = lerpColor(0xFF3C7FB0, 0xFF6F8A86, u * 0.7f);
        water(g, 16, cloudy & 0x00FFFFFF | 0xC0000000, 1f);
        aura(g, t);

        int objects = Math.round(Mth.m_14036_((t - START) * 0.9f, 0, 70));
        // Little solid specks appear one after another, sink from the surface
        // and settle above the floor.
        int[] palette = {0xFFE8E4D0, 0xFF8A8F90, 0xFF5E4A36, 0xFFB7A98A, 0xFF2E2E30, 0xFFD9D2B0};
        for (int i = 0; i < objects; i++) {
            float born = START + i * 1.1f;
            float age = t - born;
            if (age < 0) continue;
            float px0 = 4 + rnd(seed, i, 1) * 39;
            float rise = 0.12f + rnd(seed, i, 2) * 0.28f;
            // The sink distance is capped at 35 to 41 pixels below y 18, so the specks rest just
            // above the floor at 63, each at a slightly different depth.
            float lift = Math.min(age * rise, 41 - rnd(seed, i, 4) * 6); // cap above the floor
            // Side-to-side wobble that dies down with age.
            float drift = Mth.m_14031_(age * 0.12f + i) * 2.5f * Math.max(0, 1f - age * 0.012f);
            float px = px0 + drift;
            float py = 18 + lift;
            // Uses the same salt for both checks, so the size thresholds split one number: 30% get
            // size 3, 35% size 2 and the rest size 1.
            int sz = rnd(seed, i, 5) > 0.7f ? 3 : rnd(seed, i, 5) > 0.35f ? 2 : 1;
            // Clamped so that specks, including the size-3 ones, stay inside the glass walls even
            // during drift.
            int cx = Math.round(Mth.m_14036_(px, 2, 46 - sz));
            int cy = Math.round(py);
            g.m_280509_(cx, cy, cx + sz, cy + sz, palette[(int) (rnd(seed, i, 6) * palette.length) % palette.length]);
        }
        leaf(g, 24f, 17f + Mth.m_14031_(t * 0.15f) * 0.5f, Mth.m_14031_(t * 0.07f) * 0.06f,
            tinted(LEAF, 0xFF6F5A3A, u * 0.3f), 1f, 1f);
        glassFrame(g);
    }

    /** 5 MANIPULATOR — the leaf moves by itself; the water stays still. */
    private static void manipulator(GuiGraphics g, float t) {
        water(g, 16, WATER, 1f);
        aura(g, t);
        float u = Math.max(0f, t - START);
        // Scales all phase-1 motion from 0 to 1 over the first 20 ticks so the leaf starts from
        // rest rather than snapping to a swing.
        float settle = smooth(clamp01(u / 20f)); // motion magnitude eases in
        float lx, tilt;
        if (u < 70f) {
            // Side-to-side sweep with a slowly growing tilt.
            lx = 24f + Mth.m_14031_(u * 0.13f) * 15f * settle;
            tilt = Mth.m_14031_(u * 0.13f) * 0.9f * settle + u * 0.02f * settle;
        } else {
            // Phase 2: the leaf eases from the end of its sweep to an off-centre
            // hold point, tilted, with a tiny live shiver.
            float v = smooth(clamp01((u - 70f) / 30f));
            // 9.099999 is 70 × 0.13, the sine argument at u = 70. It must match the phase-1
            // formula so the leaf does not jump at the handover; if the 0.13 rate or the 70-tick
            // split changes, this constant must change too.
            float endX = 24f + Mth.m_14031_(9.099999f) * 15f;  // x at the end of phase 1
            lx = Mth.m_14179_(v, endX, 10f);                    // ease out to a hold point
            // The start tilt repeats phase 1's tilt at u = 70: sine term × 0.9 + 70 × 0.02 = +1.4,
            // with settle already 1 at that point.
            tilt = Mth.m_14179_(v, Mth.m_14031_(9.099999f) * 0.9f + 1.4f, -0.35f)
                + Mth.m_14031_(u * 0.4f) * 0.04f * v;           // hold a slant, with a shiver
        }
        float ly = 17f + Mth.m_14031_(u * 0.26f) * 0.9f * settle + Mth.m_14089_(u * 0.13f) * 1.2f * settle;
        // Ripples spreading from under the leaf.
        for (int i = 0; i < 4 && u > 0; i++) {
            float life = (u * 0.03f + i * 0.25f) % 1f;
            int rr = Math.round(3 + life * 10);
            g.m_280509_(Math.round(lx) - rr, 17, Math.round(lx) + rr, 18, withAlpha(0xFFFFFFFF, (1f - life) * 0.45f));
        }
        leaf(g, lx, ly, tilt, LEAF, 1f, 1f);
        glassFrame(g);
    }

    /**
     * Which of the three specialist effects this seed previews, stable per seed:
     * 0 burn, 1 freeze, otherwise bubbles.
     */
    private static int specialistKind(long seed) {
        // Shifted by 5 so the specialist effect does not track the taste or hue choice; the mask
        // keeps the result in 0..2 for any seed.
        return (int) (((seed >>> 5) & 0x7FFFFFFFL) % 3);
    }

    /** 6 SPECIALIST — the leaf burns, the water freezes, or the water bubbles over. */
    private static void specialist(GuiGraphics g, long seed, float t) {
        switch (specialistKind(seed)) {
            case 0 -> burn(g, seed, t);
            case 1 -> freeze(g, seed, t);
            default -> bubbles(g, seed, t);
        }
    }

    /**
     * FIRE — the leaf catches flame, chars black, then crumbles to ash that
     * drifts away. The water itself is unchanged.
     */
    private static void burn(GuiGraphics g, long seed, float t) {
        float u = Math.max(0f, t - START);
        // The water does nothing.
        water(g, 16, WATER, 1f);
        aura(g, t);

        float charAt = 40f;   // ignition -> char: the leaf blackens
        float ashAt = 70f;    // char -> ash: it breaks down
        float char_ = clamp01(u / charAt);
        // Ash progress runs only after charring is complete, from u 40 to 70; ash = 1 hides the
        // leaf and its debris entirely.
        float ash = clamp01((u - charAt) / (ashAt - charAt));

        if (ash < 1f) {
            // Leaf, burning up: the body blackens; flame licks off it while intact.
            int tipCol = char_ < 0.5f
                ? lerpColor(LEAF, 0xFF6B4A1E, char_ * 2f)
                : lerpColor(0xFF6B4A1E, 0xFF1B1410, (char_ - 0.5f) * 2f);
            if (ash <= 0f) {
                leaf(g, 24f, 17f, 0f, tipCol, 1f, 1f);
                // Flame flickering off the intact leaf, growing as it chars.
                if (u > 4) {
                    int flame = Math.round(1 + char_ * 7);
                    for (int i = 0; i < 6; i++) {
                        int fx = Math.round(14 + i * 4);
                        float f = flame * (0.6f + 0.4f * Mth.m_14031_(t * 0.7f + i * 1.9f));
                        g.m_280509_(fx, 16 - Math.round(f), fx + 3, 16, withAlpha(0xFFFF8A1E, 0.9f));
                        g.m_280509_(fx + 1, 16 - Math.round(f * 0.6f), fx + 2, 16, 0xFFFFE08A);
                    }
                }
            } else {
                // Crumbled to ash and drifting away from where the leaf was.
                for (int i = 0; i < 8; i++) {
                    float spread = (rnd(seed, i, 1) - 0.5f) * 26f * ash;
                    float fall = ash * ash * (6f + rnd(seed, i, 2) * 14f);
                    float a = 1f - ash;                       // fade as it drifts off
                    // Each flake pushes and pops its own matrix so its rotation does not spill
                    // onto the next flake or the smoke.
                    g.m_280168_().m_85836_();
                    g.m_280168_().m_252880_(16f + i * 2.3f + spread, 17f + fall, 0f);
                    g.m_280168_().m_252781_(Axis.f_252403_.m_252961_(ash * (rnd(seed, i, 3) - 0.5f) * 8f));
                    g.m_280509_(-2, -2, 3, 2, withAlpha(0xFF1B1410, a));
                    g.m_280509_(-2, -2, 0, 0, withAlpha(0xFFFF7A1A, a * 0.8f));
                    g.m_280168_().m_85849_();
                }
            }
        }

        // Smoke and embers curling up (thinner past u = 100).
        if (u > 6) {
            for (int i = 0; i < 12; i++) {
                float life = (u * 0.025f + i * 0.083f) % 1f;
                // After u = 100, every even particle is skipped, halving the smoke.
                if (u > 100 && i % 2 == 0) continue;
                float x = 12 + rnd(seed, i, 4) * 24 + Mth.m_14031_(life * 6 + i) * 3f;
                float y = 14 - life * 22;
                if (i % 3 == 0) {
                    g.m_280509_(Math.round(x), Math.round(y), Math.round(x) + 3, Math.round(y) + 3,
                        withAlpha(0xFF6E6A66, (1f - life) * 0.55f));
                } else {
                    g.m_280509_(Math.round(x), Math.round(y), Math.round(x) + 1, Math.round(y) + 1,
                        withAlpha(0xFFFFA030, 1f - life));
                }
            }
        }
        glassFrame(g);
    }

    /**
     * FREEZE — ice spreads down from the surface until the water is a solid
     * slab, then frost creeps over the glass and the leaf turns pale.
     */
    private static void freeze(GuiGraphics g, long seed, float t) {
        float u = smooth(clamp01((t - START) / 55f));   // ice spreads, then holds
        water(g, 16, WATER, 1f);

        // The front descends from 16 to 63, the inner floor, at u = 1; the bright line below is
        // drawn only while the front is above it.
        int level = 16 + Math.round(u * 47);             // freezing front descends to the bottom

        if (u > 0f) {
            // Solidified body: pale ice slab from the surface down to the front.
            g.m_280509_(1, 16, 47, level, 0xE0C8EAF8);
            // Glaze on the frozen surface.
            g.m_280509_(1, 16, 47, 18, 0xFFF4FCFF);
            // Frost crystals frozen inside the slab.
            for (int i = 0; i < 9; i++) {
                float fx = 4 + rnd(seed, i, 1) * 40;
                float fy = 19 + rnd(seed, i, 2) * 40;
                // Crystals appear only above the freezing front, so they show up as the ice
                // reaches them.
                if (fy > level) continue;                 // not frozen yet
                int L = 4 + (int) (rnd(seed, i, 3) * 9);
                g.m_280509_(Math.round(fx), Math.round(fy), Math.round(fx) + L, Math.round(fy) + 1, 0xFFFFFFFF);
                g.m_280509_(Math.round(fx) + L / 2, Math.round(fy) - L / 3, Math.round(fx) + L / 2 + 1,
                    Math.round(fy) + L / 3, 0xFFE6F7FF);
            }
            // Bright line at the freezing front.
            if (level < 63) g.m_280509_(1, level, 47, level + 1, 0xFFFFFFFF);
        }

        aura(g, t);
        leaf(g, 24f, 17f, 0f, tinted(LEAF, 0xFFE8F6FF, u * 0.8f), 1f, 1f);
        glassFrame(g);

        // Frost spreads over the rim once the ice is well along.
        if (u > 0.3f) {
            float frost = clamp01((u - 0.3f) / 0.7f);
            int frostClr = withAlpha(0xFFFFFFFF, 0.55f * frost);
            g.m_280509_(-1, 0, 2, Math.round(64 * frost), frostClr);      // left rim
            g.m_280509_(46, 0, 49, Math.round(64 * frost), frostClr);     // right rim
            g.m_280509_(-1, 61, 49, 64, withAlpha(0xFFFFFFFF, 0.6f * frost)); // bottom
            // Rime motes.
            for (int i = 0; i < 10; i++) {
                float life = (t * 0.03f + i * 0.1f) % 1f;
                int x = Math.round(rnd(seed, i, 7) * 48);
                g.m_280509_(x, Math.round(-2 - life * 12), x + 1, Math.round(-2 - life * 12) + 1,
                    withAlpha(0xFFFFFFFF, (1f - life) * frost));
            }
        }
    }

    /** BUBBLES — effervescence builds, water fizzes and bubbles pour out. */
    private static void bubbles(GuiGraphics g, long seed, float t) {
        float u = Math.max(0f, t - START);
        float fizz = clamp01(u / 30f);
        int waterClr = lerpColor(0xFF3C7FB0, 0xFF6FB6D8, fizz * 0.5f); // lighter, effervescent blue
        water(g, 16, waterClr & 0x00FFFFFF | 0xC0000000, 1f);
        aura(g, t);

        // Rising bubbles.
        int bubbles = Math.round(Mth.m_14036_(u * 0.5f, 0, 46));
        for (int i = 0; i < bubbles; i++) {
            // Each bubble rises and recycles to the floor so the field stays
            // continuously populated.
            float speed = 0.5f + rnd(seed, i, 2) * 0.7f;
            // A bubble rises 48 pixels per cycle, from y 60 to 12; the check below hides it once
            // it passes the surface at 17.
            float cycle = 48f / speed;
            // Adding cycle and taking % again keeps life non-negative while u - i*1.7 is still
            // negative; this is how later bubbles get a staggered start.
            float life = ((u - i * 1.7f) % cycle + cycle) % cycle;
            float px = 4 + rnd(seed, i, 1) * 37 + Mth.m_14031_(life * 0.2f + i) * 1.8f;
            float py = 60 - life * speed;
            if (py < 17f) continue;
            int sz = rnd(seed, i, 5) > 0.6f ? 5 : rnd(seed, i, 5) > 0.3f ? 4 : 3;
            int cx = Math.round(px);
            int cy = Math.round(py);
            // Bubble: outline + glint.
            g.m_280509_(cx, cy, cx + sz, cy + 1, 0xCCFFFFFF);       // rim
            g.m_280509_(cx, cy + sz - 1, cx + sz, cy + sz, 0x99FFFFFF);
            g.m_280509_(cx, cy, cx + 1, cy + sz, 0xCCFFFFFF);
            g.m_280509_(cx + sz - 1, cy, cx + sz, cy + sz, 0x99FFFFFF);
            g.m_280509_(cx + 1, cy + 1, cx + 2, cy + 2, 0xFFFFFFFF); // glint
        }
        // Foam and droplets popping at the surface.
        for (int i = 0; i < 10 && u > 6; i++) {
            float life = (u * 0.06f + i * 0.1f) % 1f;
            float px = 5 + rnd(seed, i, 9) * 38;
            g.m_280509_(Math.round(px) - 2, 15, Math.round(px) + 3, 17, withAlpha(0xFFFFFFFF, 0.8f));
            if (life < 0.5f) {
                g.m_280509_(Math.round(px), Math.round(14 - Mth.m_14031_(life * 2 * 3.1415927f) * 5),
                    Math.round(px) + 1, Math.round(14 - Mth.m_14031_(life * 2 * 3.1415927f) * 5) + 1, 0xFFCFEFFF);
            }
        }
        // The leaf bobs as bubbles push up under it.
        leaf(g, 24f + Mth.m_14031_(u * 0.5f) * 1.2f * fizz, 17f + Mth.m_14031_(u * 0.7f) * 1.1f * fizz,
            Mth.m_14031_(u * 0.45f) * 0.12f * fizz, LEAF, 1f, 1f);
        glassFrame(g);
    }

    /** Unknown type — plain water, no reaction. */
    private static void plain(GuiGraphics g, float t) {
        water(g, 16, WATER, 1f);
        aura(g, t);
        leaf(g, 24f, 17f, 0f, LEAF, 1f, 1f);
        glassFrame(g);
    }

    // =================================================================
    // Shared primitives
    // =================================================================

    private static final int WATER = 0xC03C7FB0;
    private static final int SURFACE = 0xFF7FC0E8;
    private static final int FRAME = 0xFFB8D8E8;
    private static final int LEAF = 0xFF3F9A4A;
    private static final int LEAF_DARK = 0xFF2E7A38;

    /** Water body from {@code top} (y) to the bottom, with a surface line. */
    private static void water(GuiGraphics g, int top, int color, float alpha) {
        // The interior spans x 1..47 and y up to 63, inside the 1-pixel frame. The alpha parameter
        // is not applied.
        g.m_280509_(1, top, 47, 63, color);
        g.m_280509_(1, top, 47, top + 2, SURFACE);
    }

    private static void glassFrame(GuiGraphics g) {
        g.m_280509_(0, 0, 48, 1, FRAME);
        g.m_280509_(0, 63, 48, 64, FRAME);
        g.m_280509_(0, 0, 1, 64, FRAME);
        g.m_280509_(47, 0, 48, 64, FRAME);
        g.m_280509_(8, 64, 40, 67, FRAME);
    }

    /** The aura stream pouring down into the water; gone by {@code START + 14}. */
    private static void aura(GuiGraphics g, float t) {
        if (t >= START + 14) return;
        // Full strength until START, then fades linearly over 14 ticks; the early return above
        // stops drawing once it reaches zero.
        float life = t < START ? 1f : 1f - (t - START) / 14f;
        float flicker = 0.6f + 0.4f * Mth.m_14031_(t * 0.6f);
        // The stream grows to its full 34 pixels by about tick 19, so it reaches y 16, the water
        // line, before START.
        int tall = Math.round(Math.min(1f, t / (START * 0.8f)) * 34);
        int mx = 24;
        g.m_280509_(mx - 1, -18, mx + 1, -18 + tall, withAlpha(0xFFFFD27F, 0.85f * life * flicker));
        g.m_280509_(mx - 3, -18, mx + 3, -18 + tall, withAlpha(0xFFFFB347, 0.18f * life * flicker));
        // The ripple shows only once the stream is long enough to touch the water.
        if (tall >= 33) {                       // ripple where it hits the water
            int r = Math.round(3 + ((t % 8) * 1.5f));
            g.m_280509_(mx - r, 17, mx + r, 18, withAlpha(0xFFFFE9B0, 0.5f * life));
        }
    }

    /** Leaf shape centred on (cx, cy), rotated and scaled, in the given colour. */
    private static void leaf(GuiGraphics g, float cx, float cy, float rotZ, int color, float alpha, float scale) {
        // The leaf uses its own pose push, so rotation happens about the leaf centre rather than
        // the glass origin.
        g.m_280168_().m_85836_();
        g.m_280168_().m_252880_(cx, cy, 0);
        g.m_280168_().m_252781_(Axis.f_252403_.m_252961_(rotZ));
        g.m_280168_().m_85841_(scale, scale, 1f);
        // Solid silhouette first, then the darker vein and tip accents over it.
        g.m_280509_(-11, -3, 12, 1, color);   // main body
        g.m_280509_(-8, -4, 8, -3, color);    // top body
        g.m_280509_(-8, 1, 8, 2, darker(color)); // bottom body (shade)
        g.m_280509_(-13, -2, -11, -1, darker(color)); // left tip accent
        g.m_280509_(-9, -1, 10, 0, darker(color)); // vein
        g.m_280168_().m_85849_();
    }

    private static int darker(int c) {
        // Darkens each colour channel to 3/4 and keeps alpha as it was.
        int a = (c >>> 24), r = ((c >> 16) & 0xFF) * 3 / 4, gg = ((c >> 8) & 0xFF) * 3 / 4, b = (c & 0xFF) * 3 / 4;
        return (a << 24) | (r << 16) | (gg << 8) | b;
    }

    private static int tinted(int base, int tint, float amount) {
        // The result is always forced opaque, whatever alpha the tint has.
        return lerpColor(base, tint, amount) | 0xFF000000;
    }

    private static int lerpColor(int a, int b, float t) {
        // Clamps t, so callers may pass values outside 0..1 (such as slotT * 3) without
        // overshooting the colour.
        t = clamp01(t);
        int r = Math.round(Mth.m_14179_(t, (a >> 16) & 0xFF, (b >> 16) & 0xFF));
        int gg = Math.round(Mth.m_14179_(t, (a >> 8) & 0xFF, (b >> 8) & 0xFF));
        int bl = Math.round(Mth.m_14179_(t, a & 0xFF, b & 0xFF));
        int al = Math.round(Mth.m_14179_(t, a >>> 24, b >>> 24));
        return (al << 24) | (r << 16) | (gg << 8) | bl;
    }

    private static int withAlpha(int c, float a) {
        // Scales the existing alpha rather than replacing it, so translucent base colours stay
        // proportionally fainter.
        int al = Math.round((c >>> 24) * clamp01(a));
        return (al << 24) | (c & 0x00FFFFFF);
    }

    private static float clamp01(float v) { return v < 0 ? 0 : Math.min(v, 1); }
    private static float smooth(float v) { return v * v * (3 - 2 * v); }

    /** Stateless hash → [0,1), so flavour is stable per seed. */
    private static float rnd(long seed, int i, int salt) {
        // Mixes seed, index and salt into one 64-bit value; the salt lets one particle draw
        // several independent numbers (x, speed, size) from the same seed and index.
        long h = seed * 0x9E3779B97F4A7C15L + i * 0xBF58476D1CE4E5B9L + salt * 0x94D049BB133111EBL;
        h ^= h >>> 30; h *= 0xBF58476D1CE4E5B9L; h ^= h >>> 27; h *= 0x94D049BB133111EBL; h ^= h >>> 31;
        // Keeps the top 24 bits and divides by 2^24, so the result is in [0,1) and never reaches
        // 1; that lets callers multiply by a length and index an array without going out of
        // bounds.
        return (h >>> 40) / (float) (1 << 24);
    }
}
