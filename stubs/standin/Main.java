// Stand-in for the host (Minecraft), not its code: the start: boots the game with the mod, then reads
// the player's typed input from System.in (see standin.Console) until "quit" or the end, then stops.
package standin;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

public final class Main {
    private Main() {}

    public static void main(String[] args) throws IOException {
        Host.boot();
        Console.run(new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8)));
        Host.stop();
    }
}
