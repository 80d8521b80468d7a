// Stand-in for the host (Minecraft), not its code: the client options the mod reads and the
// vanilla key mappings: movement (W A S D, space, left shift, left control) and the perspective toggle (F5).
package net.minecraft.client;

import org.lwjgl.glfw.GLFW;

import com.mojang.blaze3d.platform.InputConstants;

import net.minecraftforge.client.settings.KeyConflictContext;

public class Options {
    public boolean f_92062_;
    public final KeyMapping standinUp = vanilla("key.forward", GLFW.GLFW_KEY_W);
    public final KeyMapping standinLeft = vanilla("key.left", GLFW.GLFW_KEY_A);
    public final KeyMapping standinDown = vanilla("key.back", GLFW.GLFW_KEY_S);
    public final KeyMapping standinRight = vanilla("key.right", GLFW.GLFW_KEY_D);
    public final KeyMapping standinJump = vanilla("key.jump", GLFW.GLFW_KEY_SPACE);
    public final KeyMapping standinSneak = vanilla("key.sneak", GLFW.GLFW_KEY_LEFT_SHIFT);
    public final KeyMapping f_92091_ = vanilla("key.sprint", GLFW.GLFW_KEY_LEFT_CONTROL);
    /** keyTogglePerspective (F5) */
    public final KeyMapping standinTogglePerspective = new KeyMapping("key.togglePerspective", KeyConflictContext.IN_GAME,
            InputConstants.Type.KEYSYM, GLFW.GLFW_KEY_F5, "key.categories.misc");
    private CameraType cameraType = CameraType.FIRST_PERSON;

    private static KeyMapping vanilla(String name, int key) {
        return new KeyMapping(name, KeyConflictContext.IN_GAME, InputConstants.Type.KEYSYM, key, "key.categories.movement");
    }

    public CameraType m_92176_() {
        return cameraType;
    }

    /** setCameraType */
    public void m_92157_(CameraType type) {
        cameraType = type;
    }
}
