package net.fendaza.addon.client;

import net.fendaza.addon.CookieEntity;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.world.phys.Vec3;

/** Player-shaped render of Cookie using the in-mod {@code cookie} texture. */
public class CookieRenderer extends NpcPlayerRenderer<CookieEntity> {

    public CookieRenderer(EntityRendererProvider.Context ctx) {
        super(ctx, c -> tex("cookie"), c -> true);
    }

    /** While seated (server {@code stance != 0}) the model is sunk ~0.55 block so he sits on the ground. */
    @Override
    public Vec3 m_7860_(CookieEntity cookie, float partialTick) {
        // Any nonzero stance shifts the model down 0.55 block; stance 0 falls back to the default
        // offset.
        if (cookie.stance() != 0) return new Vec3(0.0, -0.55f, 0.0);
        return super.m_7860_(cookie, partialTick);
    }
}
