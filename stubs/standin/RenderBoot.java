// Stand-in for the host (Minecraft and Forge), not its code: the client's render registration. Posts the
// EntityRenderersEvents (layer definitions, renderers, player layers) and RegisterParticleProvidersEvent, and
// keeps what the mod registers: layer definitions in the model set, renderers in the render dispatcher,
// particle providers in the particle engine.
package standin;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.EntityModelSet;
import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.particle.ParticleEngine;
import net.minecraft.client.particle.SpriteSet;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.player.PlayerRenderer;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.resources.model.ModelManager;
import net.minecraft.core.particles.ParticleType;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraftforge.client.event.EntityRenderersEvent;
import net.minecraftforge.client.event.RegisterParticleProvidersEvent;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.registries.ForgeRegistries;

public final class RenderBoot {
    private static final ParticleEngine PARTICLES = new ParticleEngine();

    private RenderBoot() {}

    /** The layer definitions (vanilla's player and armor layers, then the mod's), the renderers (a plain one for
     *  each vanilla entity type, then the mod's; the two player renderers), then the player layers. */
    public static void renderers(IEventBus modBus) {
        Minecraft mc = Minecraft.m_91087_();
        EntityModelSet models = mc.m_167973_();
        Map<ModelLayerLocation, Supplier<LayerDefinition>> definitions = new LinkedHashMap<>();
        definitions.put(ModelLayers.f_171162_, () -> LayerDefinition.m_171565_(PlayerModel.standinMesh(false), 64, 64));
        definitions.put(ModelLayers.f_171166_, () -> LayerDefinition.m_171565_(PlayerModel.standinMesh(true), 64, 64));
        definitions.put(ModelLayers.f_171164_, () -> LayerDefinition.m_171565_(HumanoidModel.standinMesh(2), 64, 32));
        definitions.put(ModelLayers.f_171165_, () -> LayerDefinition.m_171565_(HumanoidModel.standinMesh(2), 64, 32));
        modBus.post(new EntityRenderersEvent.RegisterLayerDefinitions(definitions));
        definitions.forEach((layer, definition) -> models.standinPut(layer, definition.get()));

        Map<EntityType<?>, EntityRendererProvider<?>> providers = new LinkedHashMap<>();
        for (ResourceLocation id : ForgeRegistries.ENTITY_TYPES.getKeys()) {
            if (id.m_135827_().equals("minecraft") && !id.m_135815_().equals("player")) {
                // Every vanilla type but the player gets the same inert renderer here, unlike the
                // game, whose renderers differ by type.
                providers.put(ForgeRegistries.ENTITY_TYPES.getValue(id), VanillaRenderer::new);
            }
        }
        modBus.post(new EntityRenderersEvent.RegisterRenderers(providers));
        EntityRendererProvider.Context ctx = new EntityRendererProvider.Context(models, new ModelManager(), mc.f_91062_);
        EntityRenderDispatcher dispatcher = mc.m_91290_();
        providers.forEach((type, provider) -> dispatcher.standinRenderers().put(type, provider.standinCreate(ctx)));
        dispatcher.standinSkins().put("default", new PlayerRenderer(ctx, false));
        dispatcher.standinSkins().put("slim", new PlayerRenderer(ctx, true));
        modBus.post(new EntityRenderersEvent.AddLayers(dispatcher.standinSkins()));
    }

    /** The client particle providers, kept by particle type. */
    public static void particles(IEventBus modBus) {
        modBus.post(new RegisterParticleProvidersEvent(PARTICLES));
    }

    public static ParticleEngine particleEngine() {
        return PARTICLES;
    }

    /** The sprite set of a particle type. There is no particle art here, so the set has one sprite named after
     *  the type. */
    public static SpriteSet spriteSet(ParticleType<?> type) {
        TextureAtlasSprite sprite = new TextureAtlasSprite(ForgeRegistries.PARTICLE_TYPES.getKey(type));
        // The set gives that one sprite at any age, whereas the game's sets pick by age from the
        // particle's textures.
        return (age, lifetime) -> sprite;
    }

    /** What vanilla has for each of its own entity types: a renderer (drawing is inert) with the type's texture. */
    private static final class VanillaRenderer extends EntityRenderer<Entity> {
        VanillaRenderer(EntityRendererProvider.Context ctx) {
            super(ctx);
        }

        @Override
        public ResourceLocation m_5478_(Entity entity) {
            ResourceLocation id = ForgeRegistries.ENTITY_TYPES.getKey(entity.m_6095_());
            return new ResourceLocation(id.m_135827_(), "textures/entity/" + id.m_135815_() + ".png");
        }
    }
}
