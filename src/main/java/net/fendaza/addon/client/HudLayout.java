package net.fendaza.addon.client;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

import net.minecraft.client.Minecraft;

/**
 * The one place that decides where the HUD panel is, how big it is, and how opaque.
 *
 * <p>Position is stored as <b>fractions of the spare screen space</b>, never pixels, so the panel keeps
 * its relative place when the window is resized.
 */
public final class HudLayout {
    private HudLayout() {}

    /** Keep the panel this far from the nearest screen edge, so it cannot be dragged out of reach. */
    public static final int MARGIN = 4;

    /** Default sits at left/middle. */
    public static final float DEFAULT_FX = 0f, DEFAULT_FY = 0.5f;

    /**
     * These are fractions from 0 to 1, not pixel positions; x() and y() turn them into pixels for
     * the current window.
     */
    public static float fx = DEFAULT_FX, fy = DEFAULT_FY;

    public static final float DEFAULT_SCALE = 1.0f;

    /**
     * Opacity is the alpha of the whole panel — background, border and text together. 0 is fully
     * transparent, 1 is fully opaque.
     */
    public static final float DEFAULT_OPACITY = 1.0f;

    public static float scale = DEFAULT_SCALE, opacity = DEFAULT_OPACITY;

    private static boolean loaded;

    private static Path file() {
        return Minecraft.m_91087_().f_91069_.toPath().resolve("config").resolve("fendaza_hud.properties");
    }

    public static void ensureLoaded() {
        if (loaded) return;
        // This is set before the file is read, so a missing or corrupt file is not read again on
        // every call.
        loaded = true;
        Path f = file();
        if (!Files.exists(f)) return;
        try (InputStream in = Files.newInputStream(f)) {
            java.util.Properties props = new java.util.Properties();
            props.load(in);
            fx = clamp01(Float.parseFloat(props.getProperty("x", "0")));
            fy = clamp01(Float.parseFloat(props.getProperty("y", Float.toString(DEFAULT_FY))));
            // The same 0.5 to 2.0 range as the Size slider, so a hand-edited value cannot go
            // beyond what the editor allows.
            scale = Math.max(0.5f, Math.min(2.0f,
                    Float.parseFloat(props.getProperty("scale", "1"))));
            opacity = clamp01(Float.parseFloat(props.getProperty("hudalpha", Float.toString(DEFAULT_OPACITY))));
        } catch (IOException | NumberFormatException ignored) {
            // a corrupt file falls back to the defaults
        }
    }

    public static void save() {
        Path f = file();
        try {
            Files.createDirectories(f.getParent());
            java.util.Properties props = new java.util.Properties();
            props.setProperty("x", Float.toString(fx));
            props.setProperty("y", Float.toString(fy));
            props.setProperty("scale", Float.toString(scale));
            props.setProperty("hudalpha", Float.toString(opacity));
            try (OutputStream out = Files.newOutputStream(f)) {
                // Only the four fields are saved; loaded is left as it is.
                props.store(out, "FendaZa HUD panel position");
            }
        } catch (IOException ignored) {
            // a failed save must never break the HUD
        }
    }

    public static void reset() {
        fx = DEFAULT_FX;
        fy = DEFAULT_FY;
        scale = DEFAULT_SCALE;
        opacity = DEFAULT_OPACITY;
        save();
    }

    public static float scale() {
        ensureLoaded();
        return scale;
    }

    public static float opacity() {
        ensureLoaded();
        return opacity;
    }

    /**
     * The panel's top-left for the current window. Only the spare space is divided up, so the panel never
     * runs off the screen no matter where the fraction points.
     */
    public static int x(int screenW, int panelW) {
        ensureLoaded();
        // Example: on a 400-wide screen with a 124-wide panel the spare space is 400-124-8 = 268,
        // so fx = 0.5 puts the left edge at 4+134 = 138. If the panel is wider than the spare
        // space allows, the result is MARGIN.
        return MARGIN + Math.round(fx * Math.max(0, screenW - panelW - 2 * MARGIN));
    }

    public static int y(int screenH, int panelH) {
        ensureLoaded();
        return MARGIN + Math.round(fy * Math.max(0, screenH - panelH - 2 * MARGIN));
    }

    /** Store a dragged position, clamped so the panel stays fully on screen. */
    public static void setPos(int px, int py, int screenW, int screenH, int panelW, int panelH) {
        // This is the reverse of x()/y(). Dividing by at least 1 avoids division by zero when the
        // panel fills the screen, and clamping keeps a drag past the edge at 0 or 1.
        fx = clamp01((float) (px - MARGIN) / (float) Math.max(1, screenW - panelW - 2 * MARGIN));
        fy = clamp01((float) (py - MARGIN) / (float) Math.max(1, screenH - panelH - 2 * MARGIN));
    }

    private static float clamp01(float v) {
        return Math.max(0f, Math.min(1f, v));
    }
}
