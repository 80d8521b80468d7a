// Stand-in for the host (Minecraft), not its code: makes a renderer from the shared render context.
package net.minecraft.client.renderer.entity;

import net.minecraft.client.gui.Font;
import net.minecraft.client.model.geom.EntityModelSet;
import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.resources.model.ModelManager;
import net.minecraft.world.entity.Entity;

@FunctionalInterface
public interface EntityRendererProvider<T extends Entity> {
    EntityRenderer<T> standinCreate(Context ctx);

    /**
     * The Context here holds only the model set, the model manager and the font, while the game's
     * context also carries the render dispatchers, item renderer and resource manager.
     */
    class Context {
        private final EntityModelSet models;
        private final ModelManager modelManager;
        private final Font font;

        public Context(EntityModelSet models, ModelManager modelManager, Font font) {
            this.models = models;
            this.modelManager = modelManager;
            this.font = font;
        }

        /** bakeLayer */
        public ModelPart m_174023_(ModelLayerLocation layer) {
            return models.m_171103_(layer);
        }

        /** getModelManager */
        public ModelManager m_266367_() {
            return modelManager;
        }

        public Font standinFont() {
            return font;
        }
    }
}
