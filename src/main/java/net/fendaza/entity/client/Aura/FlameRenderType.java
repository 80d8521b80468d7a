/*
 * Builds two shared quad render types once, when the class loads, and hands them out through
 * static getters. Both share the vertex format, buffer size, sorting flag and state shards; the
 * inside variant only adds one more shard.
 */
package net.fendaza.entity.client.Aura;

import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexFormat;

import net.minecraft.client.renderer.RenderStateShard;
import net.minecraft.client.renderer.RenderType;

// render type — position + color vertex format (the flame has no textures, alpha rides the vertex).
// Extends RenderType only to reach its protected state shards; not instantiable.
public final class FlameRenderType extends RenderType {
  private FlameRenderType() {
    // The super call is required for the class to compile. The throw that follows means no
    // instance ever escapes, so these arguments never reach drawing.
    super("hxh_flame", DefaultVertexFormat.f_85815_, VertexFormat.Mode.QUADS, 256, false, true, () -> {},
        () -> {});
    throw new IllegalStateException("not instantiable");
  }

  /**
   * sortOnUpload orders the buffered quads before upload, which matters here because every flame
   * vertex carries its own alpha.
   */
  private static final RenderType FLAME = RenderType.m_173215_(
      "hxh_flame",
      DefaultVertexFormat.f_85815_,
      VertexFormat.Mode.QUADS,
      1536,
      false, // affectsCrumbling
      true, // sortOnUpload
      RenderType.CompositeState.m_110628_()
          .m_173292_(RenderStateShard.f_173091_)
          .m_110687_(RenderStateShard.f_110115_)
          .m_110685_(RenderStateShard.f_110139_)
          .m_110691_(false) // no outline
  );

  /**
   * Identical to FLAME except for the added m_110661_ shard, so the two differ in that one state
   * only.
   */
  private static final RenderType FLAME_INSIDE = RenderType.m_173215_(
      "hxh_flame_inside",
      DefaultVertexFormat.f_85815_,
      VertexFormat.Mode.QUADS,
      1536,
      false,
      true,
      RenderType.CompositeState.m_110628_()
          .m_173292_(RenderStateShard.f_173091_)
          .m_110687_(RenderStateShard.f_110115_)
          .m_110685_(RenderStateShard.f_110139_)
          .m_110661_(RenderStateShard.f_110110_)
          .m_110691_(false)
  );

  /**
   * Returns the same cached instance on every call, so each flame quad shares one render type.
   */
  public static RenderType flame() { return FLAME; }
  public static RenderType flameInside() { return FLAME_INSIDE; }
}
