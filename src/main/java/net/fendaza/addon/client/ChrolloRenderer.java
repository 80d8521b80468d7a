package net.fendaza.addon.client;

import net.fendaza.addon.ChrolloEntity;
import net.minecraft.client.renderer.entity.EntityRendererProvider;

/** Player-shaped render of Chrollo; while disguised he uses the matching bystander skin. */
public class ChrolloRenderer extends NpcPlayerRenderer<ChrolloEntity> {

    public ChrolloRenderer(EntityRendererProvider.Context ctx) {
        // A disguise skin of 0 or more picks the matching bystander texture; skins 2 and up also
        // get the second model flag.
        super(ctx,
            c -> c.disguiseSkin() >= 0
                ? tex("bystander_" + c.disguiseSkin())
                : tex("chrollo"),
            c -> c.disguiseSkin() >= 2);
        // Nen aura layer (blackaura_ten), driven by the entity's Nen flags.
        this.m_115326_(new NpcAuraLayer<>(this, tex("blackaura_ten"),
                NpcAuraLayer.standard(ChrolloEntity::nenFlags)));
        // Added after the aura layer, so the book layer renders after it.
        this.m_115326_(new ChrolloBookLayer(this));
    }
}
