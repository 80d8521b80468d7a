// Stand-in for the host (Minecraft), not its code: the game window (854 x 480 at gui scale 2),
// with a handle and its gui-scaled size.
package com.mojang.blaze3d.platform;

public class Window {
    private final long handle = 1L;
    private final int width = 854, height = 480, guiScale = 2;

    public long m_85439_() {
        return handle;
    }

    public int standinGuiWidth() {
        return width / guiScale;
    }

    public int standinGuiHeight() {
        return height / guiScale;
    }
}
