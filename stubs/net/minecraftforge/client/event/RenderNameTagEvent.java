// Stand-in for the host (Forge), not its code: fired before an entity's name tag is drawn; its result decides
// whether the tag shows (drawing is inert).
package net.minecraftforge.client.event;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.world.entity.Entity;
import net.minecraftforge.event.entity.EntityEvent;
import net.minecraftforge.eventbus.api.HasResult;

@HasResult
public class RenderNameTagEvent extends EntityEvent {
    public RenderNameTagEvent(Entity entity, PoseStack poseStack, MultiBufferSource buffers,
            int packedLight, float partialTick) {
        super(entity);
    }
}
