// Stand-in for the host (Forge), not its code: a key mapping's modifier key, read from the keys
// the console holds.
package net.minecraftforge.client.settings;

import org.lwjgl.glfw.GLFW;

import standin.ClientInput;

public enum KeyModifier {
    CONTROL(GLFW.GLFW_KEY_LEFT_CONTROL, GLFW.GLFW_KEY_RIGHT_CONTROL),
    SHIFT(GLFW.GLFW_KEY_LEFT_SHIFT, GLFW.GLFW_KEY_RIGHT_SHIFT),
    ALT(GLFW.GLFW_KEY_LEFT_ALT, GLFW.GLFW_KEY_RIGHT_ALT),
    NONE(-1, -1);

    private final int left, right;

    KeyModifier(int left, int right) {
        this.left = left;
        this.right = right;
    }

    /** True when this modifier's key is held (NONE is always satisfied). */
    public boolean standinActive() {
        return this == NONE || ClientInput.isHeld(left) || ClientInput.isHeld(right);
    }
}
