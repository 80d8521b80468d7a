package net.fendaza.entity.client.Aura;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import org.joml.Matrix4f;

public final class FlameAura {

  private FlameAura() {}

  public enum Style {
    REN       (1.05f, 1.05f, 2.35f,  24, 7, 14, 0.04f, 0.17f, 0.00f, 0.38f, 1.8f, 1.0f);
    final float radius, belly, plume, wobbleBase, wobbleTop, jag, sway, tipSharpness, speed, lobes;
        // jag = discrete star-point lobes, sway = drift off-axis to build the height, tipSharpness = plume pointiness
    final int segments, bellyRings, plumeRings;
    // segments / rings = polygon count of the shell
    Style(float radius, float belly, float plume, int segments, int bellyRings, int plumeRings,
          float wobbleBase, float wobbleTop, float jag, float sway, float tipSharpness, float speed) {
      this.radius = radius; this.belly = belly; this.plume = plume;
      this.segments = segments; this.bellyRings = bellyRings; this.plumeRings = plumeRings;
      this.wobbleBase = wobbleBase; this.wobbleTop = wobbleTop; this.jag = jag; this.sway = sway;
      this.tipSharpness = tipSharpness; this.speed = speed; this.lobes = 7f;
    }
    float height() { return belly + plume; }
  }

  // ---- palettes

  private static final int[][] BASE = {
      {255, 191, 0},      // 0  vivid amber/orange
      {0, 175, 255},      // 1  vivid cyan/blue
      {196, 12, 0},       // 2  pure red
      {90, 70, 235},      // 3  vivid blue-violet
      {40, 230, 70},      // 4  vivid green
      {160, 60, 255},     // 5  pure violet
      {255, 90, 190},     // 6  saturated pink
      {245, 245, 255},    // 7  near-white
      {12, 12, 16},       // 8  near-black
      {255, 236, 70},     // 9  vivid gold
      {200, 205, 215},    // 10 silver (#C8CDD7)
      {170, 255, 60},     // 11 vivid yellow-green
      {0, 230, 230},      // 12 vivid teal
      {255, 112, 80},     // 13 vivid coral
      {0, 150, 136},      // 14 vivid teal-green
      {100, 100, 110},    // 15 dark gray
      {0, 96, 44},        // 16 dark green
      {140, 0, 34},       // 17 deep crimson
      {62, 32, 150},      // 18 clean indigo
      {26, 14, 66},       // 19 near-black violet
  };

  // ---- shells: per-shell base alpha, alpha variation and surface speed
  private static final float[] SHELL_A     = {0.17f, 0.15f, 0.14f, 0.13f, 0.11f, 0.10f};
  private static final float[] SHELL_VARY  = {1.30f, 0.72f, 1.18f, 0.80f, 1.25f, 0.78f}; // uneven pockets, average stays ~neutral
  private static final float[] SHELL_SPEED = {0.70f, 1.20f, 0.90f, 1.45f, 0.60f, 1.05f};
  // Final size: low-frequency sway so the flame "breathes"
  private static final float SIZE_AMP     = 0.10f; // ± how much the size changes
  private static final float OPACITY_AMP = 0.10f; // ± shell opacity
  private static final float[] SIZE_FREQ    = {1.3f, 1.9f, 1.1f, 2.2f, 1.6f, 1.45f};  // slow + fast = irregular swell
  private static final float[] OPACITY_FREQ = {1.7f, 1.2f, 2.1f, 1.5f, 1.0f, 1.9f}; // out-of-phase from size
  private static final int   WISPS        = 40;

  // Ren's reference scale and vertical stretch.
  public static final float REN_BASE_SCALE = 1.20f;
  public static final float REN_HEIGHT_STRETCH = 1.10f;

  // Opacity of the flame when seen from first person.
  public static final float FIRST_PERSON_OPACITY = 0.3f;

  // Flat opacity multiplier applied on top of the per-shell alphas.
  private static final float OVERALL_OPACITY = 0.7f;

  // Vertical offset that seats the flame lower.
  private static final float DROP = 0.25f;
  private static final float FLAT_BASE = 0.30f;

  // ======================================================================================
  // draw: one flame. Six cross-faded fire shells, then the wisps on top, all in the
  // element colour scaled by shade.
  // ======================================================================================
  public static void draw(PoseStack ps, VertexConsumer vc, Style style, int colour,
                          float time, float seed, float opacity, float shade) {
    opacity *= OVERALL_OPACITY;
    // Out-of-range colour indices are clamped to the first or last palette entry rather than
    // failing.
    int[] base = BASE[Math.max(0, Math.min(BASE.length - 1, colour))];
    float[] c = { base[0] * shade, base[1] * shade, base[2] * shade };
    // The pose matrix is read once and shared by every vertex of this flame.
    Matrix4f m = ps.m_85850_().m_252922_();

    float t = time * style.speed;

    // 6 animated cross-fade shells
    for (int layer = 0; layer < SHELL_A.length; layer++) {
      // + size + opacity (independent slow oscillations): shapes unchanged, just ±10%.
      // different frequency/phase per shell so the surface "boils" out-of-phase.
      float sizeF = 1.0f + SIZE_AMP * (float) Math.sin(time * SIZE_FREQ[layer]
          + seed * 1.3f + layer * 2.3f);
      float opF = 1.0f + OPACITY_AMP * (float) Math.sin(time * OPACITY_FREQ[layer]
          + seed * 0.7f + layer * 1.1f + 1.3f); // out-of-phase from the size oscillation
      // Each shell gets its own time scale and a phase step of 1.9, so the six outlines never move
      // together.
      shell(m, vc, style, layer, t * SHELL_SPEED[layer], seed + layer * 1.9f,
          c, SHELL_A[layer] * SHELL_VARY[layer] * opacity * opF, sizeF);
    }

    // animated wisp puffs ON TOP (lathed solids, camera-independent)
    wisps(m, vc, style, new float[] { base[0] * shade, base[1] * shade, base[2] * shade },
        time, (int) (seed * 1000f), opacity);
  }

  // ---- shells ----

  // Closed fire shell: a round belly that tapers to a pointed plume tip. In the plume the radius
  // falls as cos(u * pi / 2)^tipSharpness, so it reaches zero at the tip. Breathing, sway that
  // grows toward the tip and a low-frequency wobble animate the surface.
  private static void shell(Matrix4f m, VertexConsumer vc, Style s, int layer,
                            float t, float phase, float[] col, float alpha, float sizeF) {
    // One ring more than bellyRings + plumeRings because both ends are included; REN gives 7 + 14
    // + 1 = 22 rings.
    int segs = s.segments, rings = s.bellyRings + s.plumeRings + 1;
    float total = s.height();
    // Each ring stores segs + 1 points so the last quad can reach back to angle 0 without wrapping
    // the index.
    float[][][] pos = new float[rings][segs + 1][3]; // [ring][segment][x,y,z]
    float[] a = new float[rings];
    // slow breathing of width and height
    float breathW = 1.0f + 0.035f * (float) Math.sin(t * 2.0f + phase);
    float breathH = 1.0f + 0.050f * (float) Math.sin(t * 1.6f + phase + 1.0f);
    for (int i = 0; i < rings; i++) {
      float y, r, up;  // up = 0 belly -> 1 tip
      if (i <= s.bellyRings) {
        // Belly rings sweep phi from -pi/2 to 0, so y runs from 0 up to belly and the last belly
        // ring meets the first plume ring at y = belly.
        float phi = -1.5707964f + 1.5707964f * i / s.bellyRings;
        y = s.belly + s.belly * (float) Math.sin(phi);
        // The 0.3 exponent keeps the belly wide almost to the base; at phi = -pi/2 cos is 0, so
        // ring 0 closes to a point at y = 0.
        r = s.radius * (float) Math.pow(Math.max(0.0, Math.cos(phi)), 0.3f);
        up = 0f;
      } else {
        float u = (float) (i - s.bellyRings) / s.plumeRings;
        y = s.belly + u * s.plume;
        // At u = 1 cos is 0, so the tip ring has radius 0 whatever tipSharpness is, provided it
        // stays positive.
        r = s.radius * (float) Math.pow(Math.cos(u * Math.PI / 2.0), s.tipSharpness); // reaches zero at u = 1
        up = u;
      }
      float hNorm = y / total;
      float fade = 1.0f - 0.8f * smooth(0.45f, 1.0f, hNorm); // surface thins gently toward the tip
      float bottom = smooth(0.0f, 0.1f, hNorm); // the very base is slightly dimmer
      a[i] = alpha * fade * (0.80f + 0.20f * bottom);

      // wobble: low-amp, low-freq term + an optional sharp triangular lobe train
      float amp = s.wobbleBase + s.wobbleTop * up;
      // up squared keeps the base still and pushes the tip furthest; with REN sway 0.38 the tip
      // drifts up to about 0.38 * 1.5.
      float swayAmp = s.sway * up * up; // sway grows toward the tip, plume leads its base
      float swayX = swayAmp * ((float) Math.sin(t * 1.4f + phase) + 0.5f * (float) Math.sin(t * 2.3f + phase * 1.3f + 1.3f));
      float swayZ = swayAmp * ((float) Math.cos(t * 1.1f + phase * 1.7f) + 0.4f * (float) Math.sin(t * 2.7f + phase));
      float tipFlicker = 1.0f + 0.08f * up * (float) Math.sin(t * 5.0f + phase * 2.0f); //tip only about y
      for (int j = 0; j <= segs; j++) {
        // j % segs makes the extra point sit exactly on angle 0, closing the seam with no gap from
        // rounding.
        float th = (float) (2 * Math.PI * (j % segs) / segs);
        float wob = amp * (0.60f * (float) Math.sin(3 * th + t * 2.3f + y * 2.2f + phase)
            +        0.40f * (float) Math.sin(2 * th - t * 3.1f + y * 3.0f + phase * 0.7f));
        float jagR = 0f, lift = 0f;
        if (s.jag > 0f) {
          float tri = tri(s.lobes * th / (float) (2 * Math.PI) + t * 0.9f - y * 0.8f + phase);
          // tri - 0.5 runs from -0.5 to 0.5, so jagR spans plus or minus jag * (0.15 + up); the
          // 0.15 leaves a little jag on the belly, where up is 0.
          jagR = s.jag * (0.15f + up) * (tri - 0.5f) * 2f;
          lift = s.jag * 0.45f * up * (tri - 0.5f);
        }
        // The clamp stops large negative wobble or jag from turning the radius inside out;
        // breathing and size scale are applied after it.
        float rr = Math.max(0f, r * (1f + wob + jagR)) * breathW * sizeF;
        float yy = (y * breathH * tipFlicker + lift) * sizeF;
        // ring point offset by the sway in x and z
        float x = swayX + rr * (float) Math.cos(th);
        float z = swayZ + rr * (float) Math.sin(th);
        pos[i][j][0] = x;  pos[i][j][1] = yy - DROP;  pos[i][j][2] = z;
      }
    }
    // Quads join neighbouring rings; every corner takes its own ring's alpha, so the shell fades
    // smoothly from ring to ring.
    for (int i = 0; i < rings - 1; i++) {
      for (int j = 0; j < segs; j++) {
        put(m, vc, pos[i][j], col, a[i]);
        put(m, vc, pos[i + 1][j], col, a[i + 1]);
        put(m, vc, pos[i + 1][j + 1], col, a[i + 1]);
        put(m, vc, pos[i][j + 1], col, a[i]);
      }
    }
  }

  // Stateless integer hash to [0, 1); wisp positions are a pure function of time and seed.
  private static float hash(int a, int b, int c) {
    // Overflow on int multiplication is intended; it wraps, and the xor-shift steps spread the
    // bits.
    int h = a * 0x27d4eb2d + b * 0x165667b1 + c * 0x9e3779b1;
    h ^= h >>> 15; h *= 0x85ebca6b; h ^= h >>> 13; h *= 0xc2b2ae35; h ^= h >>> 16;
    // The top 24 bits divided by 2^24 give a float in [0, 1) with no rounding up to 1.
    return (h >>> 8) / 16777216f;
  }

  /**
   * Inverse of the shell profile: gives the undeformed radius at height y so wisps start close to
   * the surface.
   */
  private static float profileRadius(Style s, float y) {
    if (y <= s.belly) {
      // The asin argument is clamped to [-1, 1] so y below 0 cannot produce NaN.
      float phi = (float) Math.asin(Math.max(-1f, Math.min(1f, (y - s.belly) / s.belly)));
      return s.radius * (float) Math.pow(Math.max(0.0, Math.cos(phi)), 0.3f);
    }
    float u = Math.min(1f, (y - s.belly) / s.plume);
    return s.radius * (float) Math.pow(Math.max(0.0, Math.cos(u * Math.PI / 2.0)), s.tipSharpness);
  }

  private static void wisps(Matrix4f m, VertexConsumer vc, Style s, float[] col, float time,
                            int seedI, float opacity) {
    float total = s.height();
    for (int k = 0; k < WISPS; k++) {
      float life = 1.5f + 1.7f * hash(seedI, k, 11);
      // Each wisp repeats every life seconds; the hash offset staggers their start times. cyc
      // counts completed cycles.
      float x = time / life + hash(seedI, k, 12);
      int cyc = (int) Math.floor(x);
      float f = x - cyc;
      int rs = seedI * 31 + k;
      // ---- per-cycle character ROLLED FRESH: shape, size, bend, arc, speed ----
      float th = 6.2831855f * hash(rs, cyc, 1);
      float y0 = (0.08f + 0.62f * hash(rs, cyc, 2)) * total;
      float r0 = profileRadius(s, y0) * 0.92f;
      float out = 0.25f + 0.55f * hash(rs, cyc, 3);
      float up = 0.45f + 0.85f * hash(rs, cyc, 4);
      float swirl = (hash(rs, cyc, 5) - 0.5f) * 0.9f;
      // min(2, …) keeps the type at 2 or below even if hash * 3 rounds up to 3.
      int type = Math.min(2, (int) (hash(rs, cyc, 6) * 3f)); // 0 swoosh / 1 mush / 2 sliver
      float big = hash(rs, cyc, 7);
      float bend = (hash(rs, cyc, 8) - 0.5f) * 0.9f;
      float spin = 6.2831855f * hash(rs, cyc, 9);
      float cx = (float) Math.cos(th), sz = (float) Math.sin(th);
      float a = f * life;
      float wob = 0.05f * (float) Math.sin(a * 4f + hash(rs, cyc, 10) * 6f);
      float px = cx * (r0 + out * a + wob) - sz * swirl * a;
      float py = y0 - DROP + up * a;
      float pz = sz * (r0 + out * a + wob) + cx * swirl * a;
      // flight axis = outward + up + swirl: each wisp points along its own arc
      float vx = cx * out - sz * swirl, vy = up, vz = sz * out + cx * swirl;
      // vl is never zero because up is at least 0.45.
      float vl = (float) Math.sqrt(vx * vx + vy * vy + vz * vz);
      vx /= vl; vy /= vl; vz /= vl;
      float length, radius; int sides, rings;
      if (type == 1) { length = 0.14f + 0.30f * big * big; radius = length * 0.5f; sides = 7; rings = 5; }
      else if (type == 2) { length = 0.30f + 0.85f * big * big; radius = length * 0.11f; sides = 4; rings = 4; }
      else { length = 0.22f + 0.75f * big * big; radius = length * 0.26f; sides = 6; rings = 6; }
      float shrink = 0.35f + 0.65f * (float) Math.sin(Math.PI * f); // END-pinch ONLY, never flattens
      // Fades in over the first 15% of a cycle and out from 35%, reaching 0 at f = 1 so restarts
      // never pop.
      float env = smooth(0f, 0.15f, f) * (1f - smooth(0.35f, 1f, f));
      float alpha = 0.30f * opacity * env;
      // Puffs that are nearly invisible are skipped and cost no vertices.
      if (alpha <= 0.002f) continue;
      lathe(m, vc, col, px, py, pz, vx, vy, vz, length * shrink, radius * shrink, type,
          type == 0 ? bend : 0f, spin + a * 1.6f, alpha, sides, rings);
    }
  }

  private static float profile(int type, float u) { // radius multiplier per body shape
    switch (type) {
      case 1 -> { return (float) Math.sin(Math.PI * u); }
      case 2 -> { return 1f - Math.abs(2f * u - 1f); }
      default -> { return (float) Math.sin(Math.PI * Math.pow(u, 0.6)); } // long quick swoosh
    }
  }

  private static void lathe(Matrix4f m, VertexConsumer vc, float[] col,
                            float cx, float cy, float cz, float ax, float ay, float az,
                            float length, float radius, int type, float bend, float spin,
                            float alpha, int sides, int rings) {
    // orthonormal frame around the flight axis
    float rx = Math.abs(ay) > 0.9f ? 1f : 0f, ry = Math.abs(ay) > 0.9f ? 0f : 1f;
    float e1x = ay * 0 - az * ry, e1y = az * rx - ax * 0, e1z = ax * ry - ay * rx;
    float l1 = (float) Math.sqrt(e1x * e1x + e1y * e1y + e1z * e1z);
    e1x /= l1; e1y /= l1; e1z /= l1;
    // e2 = axis × e1; both are unit length and perpendicular to the axis, which completes the
    // frame.
    float e2x = ay * e1z - az * e1y, e2y = az * e1x - ax * e1z, e2z = ax * e1y - ay * e1x;
    float[][][] pos = new float[rings + 1][sides + 1][3];
    float[] al = new float[rings + 1];
    for (int i = 0; i <= rings; i++) {
      float u = (float) i / rings;
      float along = (u - 0.5f) * length;
      float lateral = bend * length * (float) Math.sin(Math.PI * u); // arcs the body sideways between its ends
      float r = radius * profile(type, u);
      float bx = cx + ax * along + e1x * lateral;
      float by = cy + ay * along + e1y * lateral;
      float bz = cz + az * along + e1z * lateral;
      // The ends keep 45% of alpha and the middle gets the full value.
      al[i] = alpha * (0.45f + 0.55f * (float) Math.sin(Math.PI * u));
      for (int j = 0; j <= sides; j++) {
        float ang = (float) (2 * Math.PI * (j % sides) / sides) + spin;
        float c = (float) Math.cos(ang) * r, sn = (float) Math.sin(ang) * r;
        pos[i][j][0] = bx + e1x * c + e2x * sn;
        pos[i][j][1] = by + e1y * c + e2y * sn;
        pos[i][j][2] = bz + e1z * c + e2z * sn;
      }
    }
    for (int i = 0; i < rings; i++) {
      for (int j = 0; j < sides; j++) {
        // Each quad is sent twice, the second time in reverse winding, so the wisp is visible from
        // both sides.
        put(m, vc, pos[i][j], col, al[i]);
        put(m, vc, pos[i + 1][j], col, al[i + 1]);
        put(m, vc, pos[i + 1][j + 1], col, al[i + 1]);
        put(m, vc, pos[i][j + 1], col, al[i]);
        put(m, vc, pos[i][j + 1], col, al[i]);
        put(m, vc, pos[i + 1][j + 1], col, al[i + 1]);
        put(m, vc, pos[i + 1][j], col, al[i + 1]);
        put(m, vc, pos[i][j], col, al[i]);
      }
    }
  }

  private static void put(Matrix4f m, VertexConsumer vc, float[] p, float[] col, float alpha) {
    // Alpha is clamped to 0..255; values above 1 saturate instead of wrapping.
    int al = Math.max(0, Math.min(255, (int) (alpha * 255f)));
    vc.m_252986_(m, p[0], p[1], p[2]).m_6122_((int) col[0], (int) col[1], (int) col[2], al).m_5752_();
  }

  private static float smooth(float e0, float e1, float x) {
    // Callers must pass e0 != e1, otherwise the division gives NaN or infinity.
    float k = Math.max(0f, Math.min(1f, (x - e0) / (e1 - e0)));
    return k * k * (3f - 2f * k);
  }

  private static float tri(float x) { // triangular wave 1..0..1
    // At x = 0.5 the value is 0 and at whole numbers it is 1, giving a sharp-cornered repeating
    // lobe.
    return Math.abs(2f * (x - (float) Math.floor(x)) - 1f);
  }
}
