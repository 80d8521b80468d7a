package net.fendaza.addon.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.fendaza.addon.ChrolloEntity;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.cache.object.BakedGeoModel;
import software.bernie.geckolib.renderer.GeoRenderer;
import software.bernie.geckolib.renderer.layer.GeoRenderLayer;

/**
 * Draws the <b>ten</b> aura over Chrollo's body: his model re-rendered, slightly scaled up and
 * translucent, with the {@code blackaura_ten} texture at full brightness. It is only shown to a
 * local player who has unlocked Nen. While a form flag is set the aura is larger and more opaque.
 */
public class ChrolloAuraLayer extends GeoRenderLayer<ChrolloEntity> {
    private static final ResourceLocation TEN =
            ResourceLocation.fromNamespaceAndPath("fendaza", "textures/entity/blackaura_ten.png");

    public ChrolloAuraLayer(GeoRenderer<ChrolloEntity> renderer) {
        super(renderer);
    }

    @Override
    public void render(PoseStack poseStack, ChrolloEntity npc, BakedGeoModel model, RenderType renderType,
            MultiBufferSource buffers, VertexConsumer buffer, float partialTick, int packedLight, int packedOverlay) {
        int flags = npc.nenFlags();
        // Bit 1 must be set and bit 2 clear; nothing is drawn while invisible.
        if ((flags & 1) == 0 || (flags & 2) != 0
                || npc.m_20145_()) {
            return;
        }
        Minecraft mc = Minecraft.m_91087_();
        // The aura is shown only to a local player whose persistent data marks Nen as unlocked.
        if (mc.f_91074_ == null || !mc.f_91074_.getPersistentData().m_128471_("HxHCraft_NenUnlocked")) {
            return;
        }

        // The form flag is bit 4 or any higher bit.
        boolean form = (flags & 4) != 0 || (flags >> 3) != 0;
        float sx = form ? 1.20f : 1.10f;
        float sz = form ? 1.30f : 1.20f;

        float alpha = form ? 0.85f : 0.60f;

        // Fullbright: the aura is drawn at maximum light regardless of the surroundings.
        RenderType type = RenderType.m_234338_(TEN);
        poseStack.m_85836_();
        // Widened in X and Z only, so the shell keeps the body's height.
        poseStack.m_85841_(sx, 1.0f, sz);
        getRenderer().reRender(model, poseStack, buffers, npc, type,
                buffers.m_6299_(type), partialTick, 15728880, packedOverlay,
                1.0f, 1.0f, 1.0f, alpha);
        // Pops what the push above added, so the scale does not leak into later layers.
        poseStack.m_85849_();
    }
}
