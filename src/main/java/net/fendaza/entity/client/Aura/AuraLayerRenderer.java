package net.fendaza.entity.client.Aura;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;

/**
 * Draws the aura over the player's own body.
 * - TEN (`tenActive`, no Ren and no form): slightly enlarged whole-body shroud with the player's colour texture.
 * - GUARD (no Ren active but `form != NONE`): the player's colour texture over the zones the form covers.
 * - Nothing is drawn on the body while Ren (`auraActive`) is active.
 */
public class AuraLayerRenderer extends RenderLayer<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>> {

    // Slight scale-up so the aura "sticks to the skin" and doesn't clip with the model.
    private static final float TEN_X = 1.10f;
    private static final float TEN_Z = 1.20f;
    // Base alpha of the Ten shroud.
    private static final float TEN_ALPHA = 0.60f;
    /**
     * Not read in this class.
     */
    private static final float REN_ALPHA = 0.42000002f;

    // Opacity factor for guard forms outside Gon's vow.
    private static final float FORM_OPACITY = 0.70f;

    public AuraLayerRenderer(RenderLayerParent<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>> renderer) {
        super(renderer);
    }

    /**
     * Body aura is hidden unless the local player has Nen unlocked, matching the entity renderer.
     */
    @Override
    public void m_6494_(PoseStack poseStack, MultiBufferSource bufferSource, int packedLight, AbstractClientPlayer player, float limbSwing, float limbSwingAmount, float partialTicks, float ageInTicks, float netHeadYaw, float headPitch) {
        net.minecraft.client.player.LocalPlayer clientPlayer = net.minecraft.client.Minecraft.m_91087_().f_91074_;

        if (clientPlayer != null) {
            boolean hasNen = clientPlayer.getPersistentData().m_128471_("HxHCraft_NenUnlocked");

            // Se non sbloccato, ESCI subito e non disegnare nulla!
            if (!hasNen) {
                return;
            }

            // Se è tuo, nei primi 100 tick senza colore permanente non disegnare nulla
            if (player == clientPlayer) {
                // Right after joining, the local player has no body aura until the permanent
                // colour has arrived or 100 ticks have passed.
                if (player.f_19797_ < 100 && !clientPlayer.getPersistentData().m_128441_("HxHCraft_PermanentAuraColor")) {
                    return;
                }
            }
        }

        net.fendaza.abilities.Combat stats = net.fendaza.abilities.CombatManager.get(player);
        // Players without a Combat record get no body aura.
        if (stats == null) return;

        boolean renAttivo = stats.isAuraActive();
        boolean tenAttivo = stats.isTenActive();
        // While Ren is active any guard form is ignored, so Ren hides both the form and Ten on the
        // body.
        net.fendaza.addon.AuraForm form = renAttivo ? net.fendaza.addon.AuraForm.NONE
            : net.fendaza.addon.client.AuraForms.get(player.m_19879_());
        boolean formAttiva = form != net.fendaza.addon.AuraForm.NONE;

        // Gon's vow darkens the body aura too, as in the entity renderer.
        boolean vow = net.fendaza.addon.GonVow.clientHas(player.m_19879_());
        float shade = vow ? 0.4F : 1.0F;

        // Ten on the body only when no Ren and no form
        boolean deveRenderizzareTen = tenAttivo && !renAttivo && !formAttiva;

        if (!renAttivo && !deveRenderizzareTen && !formAttiva) return;

        String prefix = stats.getAuraPrefix(player);

        if (formAttiva) {
            // GUARD: draw the aura only over the zones the form covers.
            net.minecraft.resources.ResourceLocation formTexture = net.minecraft.resources.ResourceLocation.fromNamespaceAndPath(
                "fendaza", "textures/entity/" + prefix + "aura_ten.png");
            com.mojang.blaze3d.vertex.VertexConsumer consumer =
                bufferSource.m_6299_(net.minecraft.client.renderer.RenderType.m_234338_(formTexture));
            net.minecraft.client.model.PlayerModel<AbstractClientPlayer> model = this.m_117386_();
            // Each zone's alpha and number of passes grow with its power.
            zone(poseStack, consumer, vow, form.rightArm, false, model.f_102811_, model.f_103375_);
            zone(poseStack, consumer, vow, form.leftArm, false, model.f_102812_, model.f_103374_);
            zone(poseStack, consumer, vow, form.torso, false, model.f_102810_, model.f_103378_, model.f_102808_, model.f_102809_);
            // Head and hat are drawn with the torso zone.
            zone(poseStack, consumer, vow, form.legs, true, model.f_102813_, model.f_103377_, model.f_102814_, model.f_103376_);
        }

        // TEN: whole-body shroud on top
        if (deveRenderizzareTen) {
            net.minecraft.resources.ResourceLocation tenTexture = net.minecraft.resources.ResourceLocation.fromNamespaceAndPath(
                "fendaza", "textures/entity/" + prefix + "aura_ten.png");
            com.mojang.blaze3d.vertex.VertexConsumer consumer =
                bufferSource.m_6299_(net.minecraft.client.renderer.RenderType.m_234338_(tenTexture));
            poseStack.m_85836_();
            // Widened in x and z only, so the shroud keeps the model's height.
            poseStack.m_85841_(TEN_X, 1.0f, TEN_Z);
            // Under Gon's vow the shroud is darker and more opaque.
            this.m_117386_().m_7695_(
                poseStack, consumer, 15728880, net.minecraft.client.renderer.texture.OverlayTexture.f_118083_,
                shade, shade, shade, vow ? 0.90f : TEN_ALPHA);
            poseStack.m_85849_();
        }
    }

    /** Draws one form zone: every visible part is scaled about its pivot by the zone's size
     *  (capped at 1.25) and drawn in one or more passes whose combined alpha follows the zone's power.
     *  With {@code partial} set the parts keep their height; otherwise height grows at half the rate. */
    private static void zone(PoseStack poseStack, com.mojang.blaze3d.vertex.VertexConsumer consumer,
                             boolean vow, net.fendaza.addon.AuraForm.Zone z, boolean partial,
                             ModelPart... parts) {
        // A zone of size zero or less is not drawn at all.
        if (z.size() <= 0.0F) return;
        float size = Math.min(z.size(), 1.25f);
        // Clamp power to [0, 1].
        float power = Math.max(0.0f, Math.min(1.0f, z.power()));
        // Width and depth follow the size; height grows at half the rate unless kept.
        float sx = TEN_X * size, sz = TEN_Z * size, sy = partial ? 1.0f : 1.0f + (size - 1.0f) * 0.5f;
        // Combined alpha of the zone; from power 0.375 on, extra passes are added and the base is full.
        float firstAlpha = TEN_ALPHA + (1.0f - TEN_ALPHA) * power;
        // Example: power 0.5 gives floor(1.5), so one extra pass; power 1 gives three, which is
        // four passes in all.
        int extraLayers = Math.max(0, (int) Math.floor(power * 4f - 0.5f));
        // Outside the vow, any extra pass makes the combined alpha 1.0, then 0.70 after
        // FORM_OPACITY.
        float oldCombined = extraLayers > 0 ? 1.0f : firstAlpha;
        // Under Gon's vow the form is nearly opaque and dark.
        float newCombined = vow ? 0.95f : oldCombined * FORM_OPACITY;
        float shade = vow ? 0.40f : 1.0f;
        int layers = extraLayers + 1;
        // Per-pass alpha so that all passes together reach newCombined.
        float layerAlpha = 1.0f - (float) Math.pow(1.0f - newCombined, 1.0 / layers);
        for (ModelPart part : parts) {
            // Hidden parts are skipped so that sleeves or a hidden hat are not drawn.
            if (!part.f_104207_) continue;
            poseStack.m_85836_();
            float px = part.f_104200_ / 16f, py = part.f_104201_ / 16f, pz = part.f_104202_ / 16f;
            // Scaling is done around the part's pivot, given in sixteenths of a block, so the part
            // grows in place.
            poseStack.m_252880_(px, py, pz);
            poseStack.m_85841_(sx, sy, sz);
            poseStack.m_252880_(-px, -py, -pz);
            for (int i = 0; i < layers; i++) {
                part.m_104306_(poseStack, consumer, 15728880,
                    net.minecraft.client.renderer.texture.OverlayTexture.f_118083_,
                    shade, shade, shade, layerAlpha);
            }
            poseStack.m_85849_();
        }
    }
}
