// Stand-in for the host (Minecraft), not its code: the registered layer definitions, baked on request.
package net.minecraft.client.model.geom;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.model.geom.builders.LayerDefinition;

public class EntityModelSet {
    private final Map<ModelLayerLocation, LayerDefinition> roots = new HashMap<>();

    /** bakeLayer: a fresh part tree for each call. */
    public ModelPart m_171103_(ModelLayerLocation layer) {
        LayerDefinition def = roots.get(layer);
        if (def == null) throw new IllegalArgumentException("No model for layer " + layer);
        return def.standinBakeRoot();
    }

    /** Keeps a layer definition (the vanilla ones and those registered by mods). */
    public void standinPut(ModelLayerLocation layer, LayerDefinition def) {
        roots.put(layer, def);
    }
}
