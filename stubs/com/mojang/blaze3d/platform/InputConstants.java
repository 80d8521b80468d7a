// Stand-in for the host (Minecraft), not its code: key types and raw key polling, which reads the
// keys the console holds down.
package com.mojang.blaze3d.platform;

public class InputConstants {
    public enum Type { KEYSYM, SCANCODE, MOUSE }

    /** True while the key (a GLFW key code) is held down. */
    public static boolean m_84830_(long window, int key) {
        // Window ignored, unlike Minecraft's.
        return standin.ClientInput.isHeld(key);
    }
}
