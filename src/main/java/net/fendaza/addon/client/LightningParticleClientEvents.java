/*
 * Registers, on the client's mod event bus, the lightning particle type with
 * LightningAuraParticle's provider so that particle is drawn from its sprite set.
 */
package net.fendaza.addon.client;

import net.fendaza.addon.HxHParticles;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RegisterParticleProvidersEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "fendaza", bus = Mod.EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class LightningParticleClientEvents {

    /**
     * Holds only static handlers, so it is never instantiated.
     */
    private LightningParticleClientEvents() {}

    @SubscribeEvent
    public static void onRegisterParticles(RegisterParticleProvidersEvent event) {
        // Sprite-set provider for the lightning aura particle.
        event.registerSpriteSet(HxHParticles.KILLUA_LIGHTNING.get(), LightningAuraParticle.Provider::new);
    }
}
