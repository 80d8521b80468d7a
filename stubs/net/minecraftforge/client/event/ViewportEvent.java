// Stand-in for the host (Forge), not its code: fired while the camera is set up for a frame (drawing is inert).
package net.minecraftforge.client.event;

import net.minecraft.client.Camera;
import net.minecraftforge.eventbus.api.Event;

public abstract class ViewportEvent extends Event {
    private final Camera camera;
    private final double partialTick;

    protected ViewportEvent(Camera camera, double partialTick) {
        this.camera = camera;
        this.partialTick = partialTick;
    }

    public Camera getCamera() { return camera; }

    public double getPartialTick() { return partialTick; }

    public static class ComputeCameraAngles extends ViewportEvent {
        /**
         * Forge's adds settable yaw, pitch and roll.
         */
        public ComputeCameraAngles(Camera camera, double partialTick) {
            super(camera, partialTick);
        }
    }
}
