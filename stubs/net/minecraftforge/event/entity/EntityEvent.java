// Stand-in for the host (Forge), not its code: the base of the entity events, and Size (posted by
// refreshDimensions; the listener may change the new size and eye height).
package net.minecraftforge.event.entity;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.Pose;
import net.minecraftforge.eventbus.api.Event;

public class EntityEvent extends Event {
    private final Entity entity;

    public EntityEvent(Entity entity) { this.entity = entity; }

    public Entity getEntity() { return entity; }

    public static class Size extends EntityEvent {
        private final Pose pose;
        private EntityDimensions newSize;
        private float newEyeHeight;

        /**
         * oldSize and oldEyeHeight are dropped here; Forge keeps them for getOldSize and
         * getOldEyeHeight.
         */
        public Size(Entity entity, Pose pose, EntityDimensions oldSize, EntityDimensions newSize, float oldEyeHeight, float newEyeHeight) {
            super(entity);
            this.pose = pose;
            this.newSize = newSize;
            this.newEyeHeight = newEyeHeight;
        }

        public EntityDimensions getNewSize() { return newSize; }
        public float getNewEyeHeight() { return newEyeHeight; }
        public void setNewEyeHeight(float eyeHeight) { this.newEyeHeight = eyeHeight; }

        public void setNewSize(EntityDimensions size) { setNewSize(size, false); }

        /** With updateEyeHeight, the eye height follows the new size as the entity computes it. */
        public void setNewSize(EntityDimensions size, boolean updateEyeHeight) {
            this.newSize = size;
            if (updateEyeHeight) this.newEyeHeight = getEntity().standinEyeHeight(pose, size);
        }
    }
}
