// Stand-in for the host (Minecraft), not its code: a button that runs its OnPress when clicked.
package net.minecraft.client.gui.components;

import net.minecraft.network.chat.Component;

/**
 * Runs its OnPress on a left click as Minecraft's button does, but the constructor drops the
 * narration argument, so nothing is narrated.
 */
public class Button extends AbstractWidget {
    public interface OnPress {
        void m_93750_(Button button);
    }

    /** How the button describes itself to a narrator; narration is inert here. */
    public interface CreateNarration {
    }

    protected static final CreateNarration f_252438_ = new CreateNarration() { };

    protected final OnPress f_93717_;

    protected Button(int x, int y, int width, int height, Component message, OnPress onPress, CreateNarration narration) {
        super(x, y, width, height, message);
        this.f_93717_ = onPress;
    }

    public static Builder m_253074_(Component message, OnPress onPress) {
        return new Builder(message, onPress);
    }

    @Override
    protected void standinOnClick(double mx, double my) {
        f_93717_.m_93750_(this);
    }

    @Override
    public String standinKind() {
        return "button";
    }

    public static class Builder {
        private final Component message;
        private final OnPress onPress;
        private int x, y, width = 150, height = 20;

        public Builder(Component message, OnPress onPress) {
            this.message = message;
            this.onPress = onPress;
        }

        public Builder m_252987_(int x, int y, int width, int height) {
            this.x = x;
            this.y = y;
            this.width = width;
            this.height = height;
            return this;
        }

        public Button m_253136_() {
            return new Button(x, y, width, height, message, onPress, f_252438_);
        }
    }
}
