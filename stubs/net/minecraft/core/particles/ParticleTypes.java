// Stand-in for the host (Minecraft), not its code: the vanilla particle types the mod names, registered when
// this class initialises. Block and item carry their vanilla ids; the others are registered under their
// field names, as the stand-in does not know their vanilla ids (particles are not shown here).
package net.minecraft.core.particles;

import net.minecraft.core.Registry;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Holds only the particle types listed here; the host class defines every vanilla particle type,
 * plus a codec for particle options.
 */
public final class ParticleTypes {
    public static final SimpleParticleType f_123744_ = register("f_123744_", new SimpleParticleType(false));
    public static final SimpleParticleType f_123745_ = register("f_123745_", new SimpleParticleType(false));
    public static final SimpleParticleType f_123746_ = register("f_123746_", new SimpleParticleType(false));
    public static final SimpleParticleType f_123747_ = register("f_123747_", new SimpleParticleType(false));
    public static final SimpleParticleType f_123748_ = register("f_123748_", new SimpleParticleType(false));
    public static final SimpleParticleType f_123750_ = register("f_123750_", new SimpleParticleType(false));
    /**
     * The item and block types are built here from the limiter flag alone. The host also gives
     * them an options reader and a codec, so their options cannot be parsed or encoded through
     * these types.
     */
    public static final ParticleType<ItemParticleOption> f_123752_ = register("item", new ParticleType<>(false));
    public static final SimpleParticleType f_123756_ = register("f_123756_", new SimpleParticleType(false));
    public static final SimpleParticleType f_123758_ = register("f_123758_", new SimpleParticleType(false));
    public static final SimpleParticleType f_123759_ = register("f_123759_", new SimpleParticleType(false));
    public static final SimpleParticleType f_123760_ = register("f_123760_", new SimpleParticleType(false));
    public static final SimpleParticleType f_123762_ = register("f_123762_", new SimpleParticleType(false));
    public static final SimpleParticleType f_123765_ = register("f_123765_", new SimpleParticleType(false));
    public static final SimpleParticleType f_123766_ = register("f_123766_", new SimpleParticleType(false));
    public static final SimpleParticleType f_123772_ = register("f_123772_", new SimpleParticleType(false));
    public static final SimpleParticleType f_123777_ = register("f_123777_", new SimpleParticleType(false));
    public static final SimpleParticleType f_123790_ = register("f_123790_", new SimpleParticleType(false));
    public static final ParticleType<BlockParticleOption> f_123794_ = register("block", new ParticleType<>(false));
    public static final SimpleParticleType f_123796_ = register("f_123796_", new SimpleParticleType(false));
    public static final SimpleParticleType f_123797_ = register("f_123797_", new SimpleParticleType(false));
    public static final SimpleParticleType f_123798_ = register("f_123798_", new SimpleParticleType(false));
    public static final SimpleParticleType f_123809_ = register("f_123809_", new SimpleParticleType(false));
    public static final SimpleParticleType f_123810_ = register("f_123810_", new SimpleParticleType(false));
    public static final SimpleParticleType f_123812_ = register("f_123812_", new SimpleParticleType(false));
    public static final SimpleParticleType f_123813_ = register("f_123813_", new SimpleParticleType(false));
    public static final SimpleParticleType f_175828_ = register("f_175828_", new SimpleParticleType(false));
    public static final SimpleParticleType f_175830_ = register("f_175830_", new SimpleParticleType(false));
    public static final SimpleParticleType f_175834_ = register("f_175834_", new SimpleParticleType(false));
    public static final SimpleParticleType f_235902_ = register("f_235902_", new SimpleParticleType(false));

    private ParticleTypes() {}

    private static <T extends ParticleType<?>> T register(String id, T type) {
        return Registry.standinRegister(ForgeRegistries.Keys.PARTICLE_TYPES, id, type);
    }
}
