/*
 * Reuses the NPC player renderer with tex("hisoka") and an always-false test, then adds an
 * NpcAuraLayer fed the pink Ten texture and each entity's Nen flags.
 */
package net.fendaza.addon.client;

import net.fendaza.addon.HisokaEntity;
import net.minecraft.client.renderer.entity.EntityRendererProvider;

public class HisokaRenderer extends NpcPlayerRenderer<HisokaEntity> {
    public HisokaRenderer(EntityRendererProvider.Context ctx) {
        super(ctx, h -> tex("hisoka"), h -> false);
        m_115326_(new NpcAuraLayer<>(this, tex("pinkaura_ten"), NpcAuraLayer.standard(HisokaEntity::nenFlags)));
    }
}
