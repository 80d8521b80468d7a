/*
 * Draws the smoke monster with a model baked from its layer, a fixed texture and a render type
 * built from that texture regardless of visibility or glow flags. Scaling is left at 1, so the
 * model keeps its built size.
 */
package net.fendaza.addon.client;

import com.mojang.blaze3d.vertex.PoseStack;

import net.fendaza.addon.SmokeMonsterEntity;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.MobRenderer;
import net.minecraft.resources.ResourceLocation;

public class SmokeMonsterRenderer extends MobRenderer<SmokeMonsterEntity, SmokeMonsterModel<SmokeMonsterEntity>>
{
    private static final ResourceLocation TEX = ResourceLocation.fromNamespaceAndPath(
            "fendaza", "textures/entity/smoke_monster.png");

    public SmokeMonsterRenderer(EntityRendererProvider.Context ctx)
    {
        // The third argument is the shadow radius, 0.45 blocks.
        super(ctx, new SmokeMonsterModel<>(ctx.m_174023_(SmokeMonsterModel.LAYER)), 0.45F);
    }

    @Override
    public ResourceLocation m_5478_(SmokeMonsterEntity e) { return TEX; }

    /** 半透明渲染。 */
    @Override
    protected RenderType m_7225_(SmokeMonsterEntity e, boolean visible, boolean invisibleToPlayer, boolean glowing)
    {
        // All state flags are ignored, so the same texture-based type is returned in every case.
        return RenderType.m_110473_(TEX);
    }

    @Override
    protected void m_7546_(SmokeMonsterEntity e, PoseStack pose, float partialTick)
    {
        // A scale of 1 on every axis leaves the pose stack's size unchanged.
        pose.m_85841_(1F, 1F, 1F);
    }
}
