/*
 * Tests the HUD layout editor opened with J, starting from a corrupt layout file. The sliders must
 * fall back to their defaults, and moving one writes scale and hudalpha to
 * config/fendaza_hud.properties on release. Reset restores both values, and dragging the panel
 * moves it and saves its position. Both tests share the one file, which is created before all
 * tests and deleted after them. Their order is not fixed, so the drag test reads the panel's
 * current position from the editor's output rather than assuming one.
 */
package net.fendaza.addon.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.fendaza.Game;
import net.minecraft.client.Minecraft;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The HUD layout editor (job 65, key J): its sliders are saved to config/fendaza_hud.properties. */
class HudEditScreenTest {
    /**
     * Builds config/fendaza_hud.properties against a directory held by the Minecraft instance, so
     * the setup, the reads and the cleanup all touch the same file.
     */
    private static Path file() {
        return Minecraft.m_91087_().f_91069_.toPath().resolve("config").resolve("fendaza_hud.properties");
    }

    /**
     * Reads the file from disk on every call, so each assertion sees what was last written there;
     * it throws if the file does not exist.
     */
    private static Properties saved() throws IOException {
        Properties p = new Properties();
        try (Reader in = Files.newBufferedReader(file())) {
            p.load(in);
        }
        return p;
    }

    /** The x at which the HUD panel's "Gyo:" line is drawn. */
    private static int gyoX() {
        String out = Game.run("hud");
        // HUD lines look like "(x,y) Gyo: ", and group 1 captures x; for example "(12,40) Gyo: "
        // gives 12.
        Matcher m = Pattern.compile("\\((\\d+),\\d+\\) Gyo: ").matcher(out);
        assertTrue(m.find(), out);
        return Integer.parseInt(m.group(1));
    }

    /** A corrupt file from before: the layout must fall back to its defaults. */
    @BeforeAll
    static void corruptFile() throws IOException {
        Game.boot();
        // The config folder is created first because writeString fails when the parent directory
        // is missing. Neither value can be parsed: scale is not a number and hudalpha is empty.
        Files.createDirectories(file().getParent());
        Files.writeString(file(), "scale=huge\nhudalpha=\n");
    }

    /** The test leaves no layout file behind. */
    @AfterAll
    static void deleteFile() throws IOException {
        Files.deleteIfExists(file());
    }

    @Test
    void jOpensTheEditorItsSlidersAreSavedAndResetRestoresTheDefaults() throws IOException {
        // Turning Gyo on at level 20 puts a Gyo line in the panel, whose x is the reference for
        // the later comparisons.
        Game.run("/hxh forceawaken", "/hxh set nenlevel all 20", "key Y", "tick 6");
        int x = gyoX();

        String out = Game.run("key J", "screen");
        assertTrue(out.contains("[screen] Move HUD (HudEditScreen)"), out);
        // Slider 1 at 0.333 shows Size 100%. Sliding it to 1.0 below saves scale 2.0, and Reset
        // brings back 0.333 with scale 1.0.
        assertTrue(out.contains("1. [slider] Size: 100% = 0.333"), "the corrupt file gave the defaults: " + out);
        assertTrue(out.contains("2. [slider] Opacity: 100% = 1.000"), out);
        assertTrue(out.contains(") Gyo: "), "the panel is drawn in the editor: " + out);
        // While the editor is open, the panel is drawn by the editor and not by the HUD.
        assertFalse(Game.run("hud").contains("Gyo: "), "and not on the HUD behind it");

        // Each slide is saved when it is released, so the file can be read straight afterwards.
        Game.run("slide 1 1.0", "slide 2 0.5");
        assertEquals("2.0", saved().getProperty("scale"), "saved on release");
        assertEquals("0.5", saved().getProperty("hudalpha"));
        assertTrue(Game.run("key J", "screen").contains("[screen] none open"), "J closes it");
        // Only a change of x is checked, not its new value.
        assertNotEquals(x, gyoX(), "the panel is drawn twice as big");

        // Button 3 is Reset and writes 1.0 for both keys. Button 4 then closes the editor, so the
        // HUD draws the panel again at the original x.
        out = Game.run("key J", "click 3", "screen");
        assertTrue(out.contains("1. [slider] Size: 100% = 0.333"), out);
        assertEquals("1.0", saved().getProperty("scale"));
        assertEquals("1.0", saved().getProperty("hudalpha"));
        Game.run("click 4");
        assertEquals(x, gyoX(), "Reset puts it back");
    }

    @Test
    void theDraggedPanelFollowsTheMouseAndIsSavedOnRelease() throws IOException {
        // The panel's first line, drawn under the editor's two lines of help.
        Pattern first = Pattern.compile("finish \\[#AAAAAA]\n  \\((\\d+),(\\d+)\\) ");
        // Finds the panel's first line just after the help text that ends in "finish", capturing
        // its x and y.
        Matcher m = first.matcher(Game.run("key J", "screen"));
        assertTrue(m.find());
        int x = Integer.parseInt(m.group(1)), y = Integer.parseInt(m.group(2));
        // The drag grabs 2 pixels inside the panel's corner and moves 50 right and 20 up. With
        // x=10 and y=60 it runs from (12,62) to (62,42), and the panel must land at (60,40),
        // keeping the grab offset.
        m = first.matcher(Game.run("drag " + (x + 2) + " " + (y + 2) + " " + (x + 52) + " " + (y - 18), "screen"));
        assertTrue(m.find());
        assertEquals((x + 50) + "," + (y - 20), m.group(1) + "," + m.group(2));
        // The saved position is checked only loosely, as floats: x above 0 and y below 0.5.
        assertTrue(Float.parseFloat(saved().getProperty("x")) > 0 && Float.parseFloat(saved().getProperty("y")) < 0.5f);
        // Reset and J put the layout back and close the editor, so the moved panel does not carry
        // over into the other test.
        Game.run("click 3", "key J");
    }
}
