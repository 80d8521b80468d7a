// Stand-in for the host (Minecraft, with Forge's context and modifier), not its code: a key
// binding with a down state and a click count. Every mapping made is known to the input, whether
// or not it was registered, as in the real game.
package net.minecraft.client;

import java.util.ArrayList;
import java.util.List;

import com.mojang.blaze3d.platform.InputConstants;

import net.minecraftforge.client.settings.KeyConflictContext;
import net.minecraftforge.client.settings.KeyModifier;

public class KeyMapping {
    private static final List<KeyMapping> ALL = new ArrayList<>();

    private final String name;
    private final KeyConflictContext context;
    private final KeyModifier modifier;
    private final InputConstants.Type type;
    private final int key;
    private boolean down;
    private int clicks;

    public KeyMapping(String name, KeyConflictContext context, InputConstants.Type type, int key, String category) {
        this(name, context, KeyModifier.NONE, type, key, category);
    }

    public KeyMapping(String name, KeyConflictContext context, KeyModifier modifier, InputConstants.Type type,
            int key, String category) {
        this.name = name;
        this.context = context;
        this.modifier = modifier;
        this.type = type;
        this.key = key;
        ALL.add(this);
    }

    public static List<KeyMapping> standinAll() {
        return ALL;
    }

    public String standinName() {
        return name;
    }

    public int standinKey() {
        return key;
    }

    public KeyModifier standinModifier() {
        return modifier;
    }

    /** Down, and its context and modifier are active. */
    public boolean m_90857_() {
        return down && context.standinActive() && modifier.standinActive();
    }

    /** Takes one pending click; false when none is left. */
    public boolean m_90859_() {
        if (clicks == 0) return false;
        clicks--;
        return true;
    }

    public void standinClick() {
        clicks++;
    }

    public void m_7249_(boolean down) {
        this.down = down;
    }

    public boolean m_90832_(int keysym, int scancode) {
        // Minecraft checks the scancode only when the keysym is unknown; here a scancode binding
        // matches its scancode whatever the keysym.
        return type == InputConstants.Type.KEYSYM ? keysym == key : scancode == key;
    }
}
