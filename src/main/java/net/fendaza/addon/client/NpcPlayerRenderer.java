/*
 * Draws player-shaped mobs, picking a wide-arm or slim-arm model and a texture for each mob on
 * each frame through a supplied predicate and function. The constructor hands the wide model to
 * the superclass, builds the slim one from another model layer, and adds an armor layer. Each
 * render call stores the chosen model in the superclass's shared model field, copies the mob's
 * sneaking and held-item state onto it, and only then lets the superclass draw. The mob is also
 * scaled down and lowered while sneaking.
 */
package net.fendaza.addon.client;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.function.Function;
import java.util.function.Predicate;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.HumanoidMobRenderer;
import net.minecraft.client.renderer.entity.layers.HumanoidArmorLayer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.phys.Vec3;

/**
 * Player-shaped renderer for humanoid NPCs, with the texture and arm width
 * chosen per mob.
 */
public class NpcPlayerRenderer<T extends Mob> extends HumanoidMobRenderer<T, NpcModel<T>> {
    /**
     * Same instance as the model given to the superclass, captured right after construction so it
     * can be swapped back in.
     */
    private final NpcModel<T> wide;
    private final NpcModel<T> slim;
    private final Function<T, ResourceLocation> texture;
    private final Predicate<T> isSlim;

    public NpcPlayerRenderer(EntityRendererProvider.Context ctx,
            Function<T, ResourceLocation> texture, Predicate<T> isSlim) {
        // The third argument is the superclass's shadow radius.
        super(ctx, new NpcModel<>(ctx.m_174023_(ModelLayers.f_171162_), false), 0.5F);
        // Right after the super call, the model field still holds the wide model, so this keeps a
        // reference before render calls start reassigning that field.
        this.wide = this.f_115290_;
        this.slim = new NpcModel<>(ctx.m_174023_(ModelLayers.f_171166_), true);
        this.texture = texture;
        this.isSlim = isSlim;
        // Armor is drawn with its own two humanoid models, not with the wide or slim NPC model.
        this.m_115326_(new HumanoidArmorLayer<>(this, new HumanoidModel<>(ctx.m_174023_(ModelLayers.f_171164_)),
                new HumanoidModel<>(ctx.m_174023_(ModelLayers.f_171165_)), ctx.m_266367_()));
    }

    /**
     * Builds a path under the fendaza namespace, e.g. "pain" gives textures/entity/pain.png.
     */
    public static ResourceLocation tex(String name) {
        return ResourceLocation.fromNamespaceAndPath("fendaza", "textures/entity/" + name + ".png");
    }

    @Override
    public void m_7392_(T mob, float yaw, float partialTick, PoseStack pose,
            MultiBufferSource buffers, int light) {
        // One renderer serves every mob of its type, so the model must be chosen again on each
        // call; otherwise the previous mob's wide/slim choice would carry over.
        this.f_115290_ = this.isSlim.test(mob) ? this.slim : this.wide;
        // Mirror sneaking and held items onto the model's pose.
        this.f_115290_.f_102817_ = mob.m_6047_();
        // An empty stack gives EMPTY and anything else gives ITEM, so no item-specific pose is
        // ever chosen.
        this.f_115290_.f_102816_ = mob.m_21205_().m_41619_() ? HumanoidModel.ArmPose.EMPTY : HumanoidModel.ArmPose.ITEM;
        this.f_115290_.f_102815_ = mob.m_21206_().m_41619_() ? HumanoidModel.ArmPose.EMPTY : HumanoidModel.ArmPose.ITEM;
        // Called last so the superclass draws with the model and pose fields set above.
        super.m_7392_(mob, yaw, partialTick, pose, buffers, light);
    }

    @Override
    public ResourceLocation m_5478_(T mob) {
        return this.texture.apply(mob);
    }

    @Override
    protected void m_7546_(T mob, PoseStack pose, float partialTick) {
        // Uniform 15/16 scale, e.g. anything one block tall is drawn 0.9375 blocks tall.
        float s = 0.9375F;
        pose.m_85841_(s, s, s);
    }

    @Override
    public Vec3 m_7860_(T mob, float partialTick) {
        // Sneaking mobs are drawn 0.125 blocks lower; otherwise the superclass offset applies.
        return mob.m_6047_() ? new Vec3(0.0D, -0.125D, 0.0D) : super.m_7860_(mob, partialTick);
    }
}
