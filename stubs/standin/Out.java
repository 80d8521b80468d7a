// Stand-in for the host, not its code: where the stand-in prints what a player would see
// (chat, action bar, command feedback). Tests may swap the stream to read it.
package standin;

import java.io.PrintStream;

public final class Out {
    public static PrintStream stream = System.out;

    private Out() {}

    /** Drops the formatting codes (a section sign and the character after it). */
    public static String plain(String s) {
        return s == null ? "" : s.replaceAll("\u00a7.", "");
    }

    public static void chat(String text) { line("[chat] " + plain(text)); }

    public static void actionBar(String text) { line("[action bar] " + plain(text)); }

    public static void feedback(String text) { line("[command] " + plain(text)); }

    public static void error(String text) { line("[command error] " + plain(text)); }

    public static synchronized void line(String text) {
        stream.println(text);
        stream.flush();
    }
}
