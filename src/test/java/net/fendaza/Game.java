package net.fendaza;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;

import standin.Console;
import standin.Host;
import standin.Out;

/**
 * The test fixture: boots the mod through the start itself (what standin.Main does) and feeds it typed
 * lines, returning what the player was shown. Each test class runs in its own JVM (see pom.xml), so it
 * starts from a new world.
 */
public final class Game {
    /**
     * Boots once per JVM; later calls reuse the same world and its state.
     */
    private static boolean booted;

    private Game() {}

    public static synchronized void boot() {
        if (!booted) {
            Host.boot();
            booted = true;
        }
    }

    /** Runs each line as typed input and returns the printed output, formatting codes removed. */
    public static String run(String... lines) {
        boot();
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        PrintStream old = Out.stream;
        // Output is captured by swapping Out.stream; the finally restores it even when a line
        // throws.
        Out.stream = new PrintStream(buf, true, StandardCharsets.UTF_8);
        try {
            for (String line : lines) Console.exec(line);
        } finally {
            Out.stream = old;
        }
        return buf.toString(StandardCharsets.UTF_8);
    }
}
