/*
 * Renders Gon with the NPC player renderer and a fixed gon texture, adds an aura layer driven by
 * the entity's nen flags, and scales the model uniformly by the vow's interpolated draw scale,
 * leaving it untouched at exactly 1.
 */
package net.fendaza.addon.client;

import com.mojang.blaze3d.vertex.PoseStack;

import net.fendaza.addon.GonEntity;
import net.minecraft.client.renderer.entity.EntityRendererProvider;

public class GonRenderer extends NpcPlayerRenderer<GonEntity> {
    public GonRenderer(EntityRendererProvider.Context ctx) {
        super(ctx, g -> tex("gon"), g -> false);
        m_115326_(new NpcAuraLayer<>(this, tex("greenaura_ten"), NpcAuraLayer.standard(GonEntity::nenFlags)));
    }

    @Override
    protected void m_7523_(GonEntity npc, PoseStack pose, float ageInTicks, float rotationYaw, float partialTick) {
        super.m_7523_(npc, pose, ageInTicks, rotationYaw, partialTick);
        float s = GonVowClient.scale(npc, partialTick);
        if (s != 1f) pose.m_85841_(s, s, s);
    }
}
