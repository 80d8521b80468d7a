// Stand-in for the host (Minecraft), not its code: hands out a vertex buffer per render type; drawing is
// inert, so every buffer drops its vertices.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.VertexConsumer;

public interface MultiBufferSource {
    /** getBuffer */
    VertexConsumer m_6299_(RenderType type);

    class BufferSource implements MultiBufferSource {
        @Override
        public VertexConsumer m_6299_(RenderType type) {
            return VertexConsumer.DROP;
        }

        /** endBatch: nothing is kept, so nothing is flushed. */
        public void m_109911_() {}

        /** endBatch(type) */
        public void m_109912_(RenderType type) {}
    }
}
