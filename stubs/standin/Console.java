// Stand-in for the host (Minecraft), not its code: the player's typed input, one line each.
// After a line that acts (a command, a key, a click ...) the game runs SETTLE ticks, so that the
// client's packet reaches the server, its work runs and the reply reaches the client: the result is
// printed before the next line. "tick [n]" runs n ticks; "screen", "hud", "see" and "suggest" only print.
package standin;

import java.io.BufferedReader;
import java.io.IOException;

public final class Console {
    /** Ticks for one round trip: client input, server handling, client update. */
    public static final int SETTLE = 2;

    private Console() {}

    public static void run(BufferedReader in) throws IOException {
        Out.line("[host] ready: /<command>, key <name>, hold <name> <ticks>, scroll <n>, tick [n], look <yaw> <pitch>,"
                + " use, attack, drop, select <slot>, screen, click <n>, slide <n> <value>, drag <x1> <y1> <x2> <y2>, close, hud, see,"
                + " relog, login <name>, logout <name>, suggest /<partial>, quit");
        for (String line; (line = in.readLine()) != null; ) {
            Out.line("> " + line);
            try {
                if (!exec(line)) return;
            } catch (RuntimeException e) {
                Out.line("[crash] " + e);
                e.printStackTrace();
            }
        }
    }

    /** Runs one input line; false for "quit". */
    public static boolean exec(String input) {
        String line = input.strip();
        if (line.isEmpty() || line.startsWith("#")) return true;
        if (line.startsWith("/")) {
            Host.commands().standinPerform(Host.source(), line);
            ticks(SETTLE);
            return true;
        }
        String[] w = line.split("\\s+");
        try {
            switch (w[0]) {
                case "quit" -> { return false; }
                case "tick" -> ticks(w.length > 1 ? Integer.parseInt(w[1]) : 1);
                case "screen" -> Out.line(ClientInput.screenText());
                case "hud" -> Out.line(ClientInput.hudText());
                case "see" -> Out.line(ClientInput.seeText());
                case "suggest" -> {
                    String partial = input.stripLeading().substring(w[0].length()).stripLeading().replaceFirst("^/", "");
                    Out.line("[suggest] " + String.join(" ",
                            Host.commands().standinDispatcher().getCompletionSuggestions(partial, Host.source()).getList()));
                }
                case "hold" -> {
                    int n = Integer.parseInt(w[2]);
                    ClientInput.hold(w[1], n);
                    ticks(n + SETTLE);
                }
                default -> {
                    if (!act(w)) {
                        Out.line("[input error] unknown input: " + line);
                        return true;
                    }
                    ticks(SETTLE);
                }
            }
        } catch (NumberFormatException | ArrayIndexOutOfBoundsException e) {
            Out.line("[input error] " + line + ": " + e.getMessage());
        }
        return true;
    }

    private static boolean act(String[] w) {
        switch (w[0]) {
            case "key" -> ClientInput.key(w[1]);
            case "scroll" -> ClientInput.scroll(Double.parseDouble(w[1]));
            case "look" -> ClientInput.look(Float.parseFloat(w[1]), Float.parseFloat(w[2]));
            case "use" -> ClientInput.use();
            case "attack" -> ClientInput.attack();
            case "drop" -> ClientInput.drop();
            case "select" -> ClientInput.select(Integer.parseInt(w[1]));
            case "click" -> ClientInput.click(Integer.parseInt(w[1]));
            case "slide" -> ClientInput.slide(Integer.parseInt(w[1]), Double.parseDouble(w[2]));
            case "drag" -> ClientInput.drag(Double.parseDouble(w[1]), Double.parseDouble(w[2]),
                    Double.parseDouble(w[3]), Double.parseDouble(w[4]));
            case "close" -> ClientInput.close();
            case "relog" -> Host.relog();
            case "login" -> {
                if (Host.login(w[1]) == null) Out.line("[input error] " + w[1] + " is already logged in");
            }
            case "logout" -> {
                if (!Host.logout(w[1])) Out.line("[input error] no other player named " + w[1] + " is logged in");
            }
            default -> { return false; }
        }
        return true;
    }

    private static void ticks(int n) {
        for (int i = 0; i < n; i++) Host.tick();
    }
}
