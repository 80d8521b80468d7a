// Stand-in for the host (Minecraft), not its code: a mesh registered for a model layer, baked into a part tree
// (textures are inert, so the texture size is not kept).
package net.minecraft.client.model.geom.builders;

import net.minecraft.client.model.geom.ModelPart;

public class LayerDefinition {
    private final MeshDefinition mesh;

    private LayerDefinition(MeshDefinition mesh) {
        this.mesh = mesh;
    }

    /** create */
    public static LayerDefinition m_171565_(MeshDefinition mesh, int texWidth, int texHeight) {
        return new LayerDefinition(mesh);
    }

    /** bakeRoot */
    public ModelPart standinBakeRoot() {
        return mesh.m_171576_().standinBake();
    }
}
