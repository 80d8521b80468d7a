package net.fendaza.addon.client;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.function.ToIntFunction;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Mob;

/** Nen aura drawn over an NPC, visible only to players who have unlocked Nen. The look
 *  of each NPC comes from its {@link Style}. */
public class NpcAuraLayer<T extends Mob> extends RenderLayer<T, NpcModel<T>> {

    /**
     * The array layout is index 0 scale X, 1 scale Z, 2 alpha, 3 green, 4 blue.
     */
    public interface Style<T> { float[] look(T npc); } // {scaleX, scaleZ, alpha, green, blue}; null = no aura

    /** Aura look from entity flags: bit 1 shows the aura unless bit 2 is set; bit 4 or any
     *  higher bits give the larger, stronger form. */
    public static <T extends Mob> Style<T> standard(ToIntFunction<T> flags) {
        return npc -> {
            int f = flags.applyAsInt(npc);
            if ((f & 1) != 0 && (f & 2) == 0) {
                // Shifting right by 3 checks every bit from 8 upward, so any such bit selects the
                // strong form just as bit 4 does.
                boolean form = (f & 4) != 0 || (f >> 3) != 0;
                return new float[]{form ? 1.2f : 1.1f, form ? 1.3f : 1.2f, form ? 0.85f : 0.6f, 1f, 1f};
            }
            return null;
        };
    }

    private final ResourceLocation tex;
    private final Style<T> style;

    public NpcAuraLayer(RenderLayerParent<T, NpcModel<T>> parent, ResourceLocation tex, Style<T> style) {
        super(parent);
        this.tex = tex;
        this.style = style;
    }

    @Override
    public void m_6494_(PoseStack pose, MultiBufferSource buffers, int light, T npc,
                        float limbSwing, float limbSwingAmount, float partialTick, float ageInTicks,
                        float netHeadYaw, float headPitch) {
        if (npc.m_20145_()) return; // invisible mobs show no aura
        Minecraft mc = Minecraft.m_91087_();
        // Visibility depends on the viewing player's own unlock flag, not the NPC's.
        boolean mine = mc.f_91074_ != null && mc.f_91074_.getPersistentData().m_128471_("HxHCraft_NenUnlocked");
        if (!mine) return; // learn Nen to see Nen
        float[] s = style.look(npc);
        if (s == null) return;
        RenderType type = RenderType.m_234338_(tex);
        // Push and pop keep the widening scale from leaking into later layers; height stays at 1.
        pose.m_85836_();
        pose.m_85841_(s[0], 1.0F, s[1]);
        // Full-bright, tinted and translucent over the model.
        this.m_117386_().m_7695_(pose, buffers.m_6299_(type), 15728880, OverlayTexture.f_118083_,
                1.0F, s[3], s[4], s[2]);
        pose.m_85849_();
    }
}
