/*
 * Client renderer for AuraEntity, built on a GeckoLib renderer with AuraModel. Its main draw
 * override skips the model and draws a procedural flame through FlameAura. The flame's colour,
 * scale and stretch are read from the entity, and its shade and opacity from Gon's vow and from
 * whether the local player is seeing their own aura in first person. A visibility override hides
 * every aura from a client whose player lacks the Nen-unlocked flag. The texture method maps the
 * entity's colour index and type onto one of twenty colour prefixes.
 */
package net.fendaza.entity.client.Aura;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.fendaza.entity.custom.AuraEntity;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;

import org.jetbrains.annotations.Nullable;

import software.bernie.geckolib.cache.object.BakedGeoModel;
import software.bernie.geckolib.core.animatable.GeoAnimatable;
import software.bernie.geckolib.renderer.GeoEntityRenderer;

public class AuraEntityRenderer extends GeoEntityRenderer<AuraEntity> {

    public AuraEntityRenderer(EntityRendererProvider.Context renderManager) {
        super(renderManager, new AuraModel());

    }

    @Override
    public RenderType getRenderType(AuraEntity animatable, ResourceLocation texture, @Nullable MultiBufferSource bufferSource, float partialTick) {
        return RenderType.m_110460_(texture, true);
    }

    @Override
    public void preRender(PoseStack poseStack, AuraEntity animatable, BakedGeoModel model, MultiBufferSource bufferSource,
                          VertexConsumer buffer, boolean isRebind, float partialTick, int packedLight,
                          int packedOverlay, float red, float green, float blue, float alpha) {
        float dynamicScale = animatable.getAuraScale();
        // The entity's dynamic scale is multiplied by a fixed factor of 9, so a scale of 0.5 gives
        // 4.5 on every axis.
        float finalScale = 9.0f * dynamicScale;
        poseStack.m_85841_(finalScale, finalScale, finalScale);
        // Type 1 is drawn mostly see-through at 0.35, and every other type at 0.96; the alpha
        // passed in by the caller is replaced, not multiplied.
        float customAlpha = (animatable.getAuraType() == 1) ? 0.35f : 0.96f;
        super.preRender(poseStack, animatable, model, bufferSource, buffer, isRebind, partialTick, packedLight, packedOverlay, red, green, blue, customAlpha);
    }

    @Override
    protected void applyRotations(AuraEntity animatable, PoseStack poseStack, float ageInTicks, float rotationYaw, float partialTick) {
        // Nessuna rotazione: l'aura non ruota con l'entità
    }

    private boolean isRebind() { return false; }

    /**
     * Draws the aura as a flame around its owner.
     */
    @Override
    public void m_7392_(AuraEntity entity, float entityYaw, float partialTick, com.mojang.blaze3d.vertex.PoseStack poseStack,
                        net.minecraft.client.renderer.MultiBufferSource bufferSource, int packedLight) {
        net.minecraft.world.entity.LivingEntity owner = entity.getOwner();
        // A Laplace double's aura is skipped whenever LaplaceFx says that double is hidden on this
        // client, so the aura follows the double's own visibility.
        if (owner instanceof net.fendaza.addon.LaplaceDoubleEntity && !net.fendaza.addon.client.LaplaceFx.showDouble(owner.m_19879_())) {
            return; // double not shown on this client: draw nothing
        }
        // Gon's vow darkens the owner's flame.
        boolean vow = owner != null && net.fendaza.addon.GonVow.clientHas(owner.m_19879_());
        float shade = vow ? 0.4F : 1.0F; // darker flame under the vow
        float opacity = vow ? 2.2F : 1.0F; // denser flame under the vow
        // The owner's own flame seen in first person uses the inside render type at lower opacity.
        net.minecraft.client.Minecraft mcNow = net.minecraft.client.Minecraft.m_91087_();
        boolean firstPerson = owner != null && mcNow.f_91074_ == owner
            && mcNow.f_91066_.m_92176_().m_90612_();
        if (firstPerson) opacity *= FlameAura.FIRST_PERSON_OPACITY;
        // Converts ticks to seconds at 20 ticks per second, so tick 40 with a partial tick of 0.5
        // gives 2.025.
        float time = (entity.f_19797_ + partialTick) / 20.0F;
        // The seed comes from the entity id, so two auras that spawn on the same tick still
        // animate out of step.
        float seed = entity.m_19879_() * 0.37F;
        // Paired with the pop at the end, so the offset and non-uniform scale below reach only
        // this flame.
        poseStack.m_85836_();
        // Lower the flame slightly.
        poseStack.m_252880_(0.0F, -0.1F, 0.0F);
        float size = entity.getAuraScale(partialTick) * FlameAura.REN_BASE_SCALE;
        // Only the height gets the Ren stretch and the entity's barrier stretch; width and depth
        // stay at the base size.
        poseStack.m_85841_(size, size * FlameAura.REN_HEIGHT_STRETCH * entity.getBarrierStretch(), size);
        com.mojang.blaze3d.vertex.VertexConsumer buffer = bufferSource.m_6299_(
            firstPerson ? FlameRenderType.flameInside()
                : FlameRenderType.flame());
        FlameAura.draw(poseStack, buffer,
            FlameAura.Style.REN, entity.getAuraColor(), time, seed, opacity, shade);
        poseStack.m_85849_();
    }

    @Override
    public boolean m_5523_(AuraEntity animatable, net.minecraft.client.renderer.culling.Frustum camera, double camX, double camY, double camZ) {
        net.minecraft.client.Minecraft mc = net.minecraft.client.Minecraft.m_91087_();
        if (mc != null && mc.f_91074_ != null) {
            net.minecraft.client.player.LocalPlayer clientPlayer = mc.f_91074_;
            // The flag is read from the local player's persistent data, not from the aura's owner.
            boolean hasNen = clientPlayer.getPersistentData().m_128471_("HxHCraft_NenUnlocked");

            // Senza Nen sbloccato l'aura non è visibile
            if (!hasNen) return false;

            // Se l'entità ha un possessore attivo, le permettiamo di renderizzare bypassando il frustum culling.
            if (animatable.getOwner() != null) {
                // Owned auras go by the entity's own position check alone, with no camera-frustum
                // test.
                return animatable.m_6000_(camX, camY, camZ);
            }
        }

        // Per le altre entità, lascia comportarsi il motore in modo naturale
        return super.m_5523_(animatable, camera, camX, camY, camZ);
    }

    @Override
    public net.minecraft.resources.ResourceLocation m_5478_(AuraEntity animatable) {
        String[] prefissi = {"gold_orange", "light_blue", "red", "dark_blue", "green", "purple", "pink", "white", "black", "yellow", "silver", "lime", "cyan", "coral", "teal", "grey", "forest", "maroon", "indigo", "midnight"};
        int index = animatable.getAuraColor();
        // An out-of-range index falls back to 0, the first prefix, instead of throwing.
        if (index < 0 || index >= prefissi.length) index = 0;

        String prefix = prefissi[index];
        // For example, colour 2 with type 1 resolves to textures/entity/redaura_ten.png.
        String suffix = (animatable.getAuraType() == 1) ? "aura_ten" : "aura";

        return net.minecraft.resources.ResourceLocation.fromNamespaceAndPath(
                "fendaza",
                "textures/entity/" + prefix + suffix + ".png"
        );
    }

    /**
     * Lets GeckoLib's generic texture lookup use the same colour logic; it assumes the animatable
     * is an AuraEntity.
     */
    public ResourceLocation getTextureLocation(GeoAnimatable animatable) { return m_5478_((AuraEntity) animatable); }
}
