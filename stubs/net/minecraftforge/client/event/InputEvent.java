// Stand-in for the host (Forge), not its code: input events: a use or attack click about to act,
// and the mouse wheel turned in game.
package net.minecraftforge.client.event;

import net.minecraft.client.KeyMapping;
import net.minecraft.world.InteractionHand;
import net.minecraftforge.eventbus.api.Cancelable;
import net.minecraftforge.eventbus.api.Event;

public abstract class InputEvent extends Event {
    /** A use (button 1) or attack (button 0) click about to act; cancel to stop it. */
    @Cancelable
    public static class InteractionKeyMappingTriggered extends InputEvent {
        private boolean swingHand = true;

        /**
         * Arguments dropped; Forge keeps them for isAttack, isUseItem and getHand.
         */
        public InteractionKeyMappingTriggered(int button, KeyMapping keyMapping, InteractionHand hand) {
        }

        public boolean shouldSwingHand() {
            return swingHand;
        }

        public void setSwingHand(boolean swingHand) {
            this.swingHand = swingHand;
        }
    }

    /** The mouse wheel turned while no screen is open; cancel to keep the hotbar slot. */
    @Cancelable
    public static class MouseScrollingEvent extends InputEvent {
        private final double scrollDelta;

        public MouseScrollingEvent(double scrollDelta, boolean leftDown, boolean middleDown, boolean rightDown,
                double mouseX, double mouseY) {
            this.scrollDelta = scrollDelta;
        }

        public double getScrollDelta() {
            return scrollDelta;
        }
    }
}
