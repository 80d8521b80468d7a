// Stand-in for the host (Minecraft), not its code: a render type, known by its name (with its texture or state); drawing is inert.
package net.minecraft.client.renderer;

import java.util.ArrayList;
import java.util.List;

import com.mojang.blaze3d.vertex.VertexFormat;

import net.minecraft.resources.ResourceLocation;

/**
 * Render types here are only names: the factories build a label from a kind and texture, or from a
 * name followed by the shard list of a composite state, and both constructors ignore the vertex
 * format, draw mode, buffer size, flags and setup and clear actions, which Minecraft's render
 * types keep and use when drawing.
 */
public class RenderType extends RenderStateShard {
    public RenderType(String name, VertexFormat format, VertexFormat.Mode mode, int bufferSize,
            boolean affectsCrumbling, boolean sortOnUpload, Runnable setup, Runnable clear) {
        super(name, setup, clear);
    }

    private RenderType(String name) {
        super(name, () -> {}, () -> {});
    }

    /** create */
    public static RenderType m_173215_(String name, VertexFormat format, VertexFormat.Mode mode, int bufferSize,
            boolean affectsCrumbling, boolean sortOnUpload, CompositeState state) {
        return new RenderType(name + state);
    }

    private static RenderType entity(String kind, ResourceLocation texture) {
        return new RenderType(kind + "[texture=" + texture + "]");
    }

    /** entitySolid */
    public static RenderType m_110446_(ResourceLocation texture) { return entity("entity_solid", texture); }

    /** entityCutoutNoCull */
    public static RenderType m_110458_(ResourceLocation texture) { return entity("entity_cutout_no_cull", texture); }

    /** entityTranslucent */
    public static RenderType m_110473_(ResourceLocation texture) { return entity("entity_translucent", texture); }

    /** entityTranslucent, with or without an outline */
    public static RenderType m_110460_(ResourceLocation texture, boolean outline) {
        return entity(outline ? "entity_translucent_outline" : "entity_translucent", texture);
    }

    /** entityTranslucentEmissive */
    public static RenderType m_234338_(ResourceLocation texture) { return entity("entity_translucent_emissive", texture); }

    /** lightning */
    public static RenderType m_110502_() {
        return new RenderType("lightning");
    }

    /** debugQuads */
    public static RenderType m_269166_() {
        return new RenderType("debug_quads");
    }

    /** The state shards of a render type, by name. */
    public static final class CompositeState {
        private final List<String> shards;

        private CompositeState(List<String> shards) {
            this.shards = shards;
        }

        /** builder */
        public static Builder m_110628_() {
            return new Builder();
        }

        @Override
        public String toString() { return shards.toString(); }

        public static final class Builder {
            private final List<String> shards = new ArrayList<>();

            private Builder with(String kind, RenderStateShard shard) {
                shards.add(kind + "=" + shard);
                return this;
            }

            /** setShaderState */
            public Builder m_173292_(RenderStateShard shard) { return with("shader", shard); }

            /** setTransparencyState */
            public Builder m_110685_(RenderStateShard shard) { return with("transparency", shard); }

            /** setWriteMaskState */
            public Builder m_110687_(RenderStateShard shard) { return with("write_mask", shard); }

            /** setCullState */
            public Builder m_110661_(RenderStateShard shard) { return with("cull", shard); }

            /** createCompositeState */
            public CompositeState m_110691_(boolean outline) {
                if (outline) shards.add("outline");
                return new CompositeState(List.copyOf(shards));
            }
        }
    }
}
