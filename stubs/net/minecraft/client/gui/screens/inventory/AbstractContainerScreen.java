// Stand-in for the host (Minecraft), not its code: the container screen, here only as a type.
package net.minecraft.client.gui.screens.inventory;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public abstract class AbstractContainerScreen<T> extends Screen {
    /**
     * Minecraft's also takes a menu and inventory.
     */
    protected AbstractContainerScreen(Component title) {
        super(title);
    }
}
