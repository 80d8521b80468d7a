/*
 * Registers, on the client-only mod event bus, the smoke monster's model layer and the renderers
 * for the smoke monster and smoke clone entity types.
 */
package net.fendaza.addon.client;

import net.fendaza.addon.HxHEntities;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.EntityRenderersEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "fendaza", bus = Mod.EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class SmokeClientModEvents {
	private SmokeClientModEvents() {
	}

	@SubscribeEvent
	public static void layers(EntityRenderersEvent.RegisterLayerDefinitions e) {
		e.registerLayerDefinition(SmokeMonsterModel.LAYER, SmokeMonsterModel::createLayer);
	}

	@SubscribeEvent
	public static void renderers(EntityRenderersEvent.RegisterRenderers e) {
		// The registered entity types are read with get() inside this event, which runs after the
		// entity registry has been filled.
		e.registerEntityRenderer(HxHEntities.SMOKE_MONSTER.get(), SmokeMonsterRenderer::new);
		e.registerEntityRenderer(HxHEntities.SMOKE_CLONE.get(), SmokeCloneRenderer::new);
	}
}
