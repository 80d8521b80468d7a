// Stand-in for the host (Minecraft), not its code: one named piece of draw state; drawing is inert, so a
// shard is its name (its setup and clear actions are never run).
package net.minecraft.client.renderer;

public abstract class RenderStateShard {
    /** POSITION_COLOR_SHADER */
    protected static final RenderStateShard f_173091_ = shard("position_color_shader");
    /** COLOR_WRITE */
    protected static final RenderStateShard f_110115_ = shard("color_write");
    /** TRANSLUCENT_TRANSPARENCY */
    protected static final RenderStateShard f_110139_ = shard("translucent_transparency");
    /** NO_CULL */
    protected static final RenderStateShard f_110110_ = shard("no_cull");

    private final String name;

    public RenderStateShard(String name, Runnable setup, Runnable clear) {
        this.name = name;
    }

    private static RenderStateShard shard(String name) {
        return new RenderStateShard(name, () -> {}, () -> {}) {};
    }

    @Override
    public String toString() { return name; }
}
