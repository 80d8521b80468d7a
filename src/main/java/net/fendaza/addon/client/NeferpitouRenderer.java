package net.fendaza.addon.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.fendaza.addon.NeferpitouEntity;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.util.Mth;

/**
 * Renders Neferpitou as a player-model NPC with the pink aura layer, and
 * bends the body for the pounce wind-up and leap.
 */
public class NeferpitouRenderer extends NpcPlayerRenderer<NeferpitouEntity> {

    public NeferpitouRenderer(EntityRendererProvider.Context ctx) {
        super(ctx, n -> tex("neferpitou"), n -> false);
        // aura parameters for the current Nen flags, or null when no aura is shown
        m_115326_(new NpcAuraLayer<>(this, tex("pinkaura_ten"), npc -> {
            int flags = npc.nenFlags();
            // Returning null hides the aura; the same flag rules as the standalone aura layer.
            if ((flags & NeferpitouEntity.F_TEN) == 0 || (flags & NeferpitouEntity.F_REN) != 0) return null;
            boolean ko = (flags & NeferpitouEntity.F_KO) != 0;
            boolean ryu = (flags & NeferpitouEntity.F_RYU) != 0;
            float c = ko ? 0.55f : 1f;
            // The array is X scale, Z scale, alpha, then green and blue tint.
            return new float[]{
                ko || ryu ? 1.2f : 1.1f, ko || ryu ? 1.3f : 1.2f,
                ko ? 0.9f : ryu ? 0.85f : 0.6f, c, c
            };
        }));
    }

    @Override
    protected void m_7523_(NeferpitouEntity npc, PoseStack pose, float ageInTicks, float rotationYaw,
                                 float partialTick) {
        super.m_7523_(npc, pose, ageInTicks, rotationYaw, partialTick);
        int state = npc.pounceState();
        if (state == NeferpitouEntity.POUNCE_CROUCH) {
            // wind-up: lean forward and squash down
            pose.m_85837_(0, 0.5, 0);
            pose.m_252781_(Axis.f_252529_.m_252977_(-58f));
            pose.m_85837_(0, -0.5, 0);
            // The squash is applied after the rotation, so it acts along the leaned body's own
            // axis.
            pose.m_85841_(1f, 0.7f, 1f);
        } else if (state == NeferpitouEntity.POUNCE_LEAP) {
            // leap: lay the body along the entity's pitch
            float pitch = Mth.m_14179_(partialTick, npc.f_19860_, npc.m_146909_());
            pose.m_85837_(0, 0.9, 0);
            // -90 lays the body flat and the entity's pitch tilts it further; the pivot is 0.9 up.
            pose.m_252781_(Axis.f_252529_.m_252977_(-(90f + pitch)));
            pose.m_85837_(0, -0.9, 0);
        }
    }
}
