// Stand-in for the host (Minecraft), not its code: the base of every entity renderer; drawing is inert, so the
// base render only asks RenderNameTagEvent about the name tag.
package net.minecraft.client.renderer.entity;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.gui.Font;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.client.event.RenderNameTagEvent;
import net.minecraftforge.common.MinecraftForge;

public abstract class EntityRenderer<T extends Entity> {
    /** shadowRadius */
    protected float f_114477_;
    private final Font font;

    protected EntityRenderer(EntityRendererProvider.Context ctx) {
        this.font = ctx.standinFont();
    }

    /** shouldRender: the entity's own distance check (frustum culling is inert). */
    public boolean m_5523_(T entity, Frustum frustum, double camX, double camY, double camZ) {
        return entity.m_6000_(camX, camY, camZ);
    }

    /** getRenderOffset */
    public Vec3 m_7860_(T entity, float partialTick) {
        return Vec3.f_82478_;
    }

    /** render: the name tag's event (drawing the tag is inert). */
    public void m_7392_(T entity, float yaw, float partialTick, PoseStack pose, MultiBufferSource buffers, int light) {
        // The event's result is ignored here, while Forge's renderer reads it to force or deny the
        // name tag.
        MinecraftForge.EVENT_BUS.post(new RenderNameTagEvent(entity, pose, buffers, light, partialTick));
    }

    /** getTextureLocation */
    public abstract ResourceLocation m_5478_(T entity);

    /** getFont */
    public Font m_114481_() {
        return font;
    }
}
