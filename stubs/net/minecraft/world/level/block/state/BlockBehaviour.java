// Stand-in for the host (Minecraft), not its code: what a block does (the hooks the host calls) and its properties.
package net.minecraft.world.level.block.state;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.level.material.PushReaction;
import net.minecraft.world.phys.BlockHitResult;

public abstract class BlockBehaviour {
    protected final Properties properties;

    protected BlockBehaviour(Properties properties) { this.properties = properties; }

    /** use: a player right-clicks the block. */
    public InteractionResult m_6227_(BlockState state, Level level, BlockPos pos, Player player, InteractionHand hand, BlockHitResult hit) {
        return InteractionResult.PASS;
    }

    /** isRandomlyTicking */
    public boolean m_6724_(BlockState state) { return false; }

    /** randomTick */
    public void m_213898_(BlockState state, ServerLevel level, BlockPos pos, RandomSource random) {}

    /** animateTick: client particles, inert. */
    public void m_214162_(BlockState state, Level level, BlockPos pos, RandomSource random) {}

    /** propagatesSkylightDown (lighting is inert) */
    public boolean m_7420_(BlockState state, BlockGetter level, BlockPos pos) { return !properties.canOcclude; }

    /** getShadeBrightness (drawing is inert) */
    public float m_7749_(BlockState state, BlockGetter level, BlockPos pos) { return properties.hasCollision ? 0.2F : 1.0F; }

    public Properties standinProperties() { return properties; }

    /** A predicate on a state at a place with one more argument. */
    public interface StateArgumentPredicate<A> {
        boolean test(BlockState state, BlockGetter level, BlockPos pos, A arg);
    }

    /** A predicate on a state at a place. */
    public interface StatePredicate {
        boolean test(BlockState state, BlockGetter level, BlockPos pos);
    }

    public static class Properties {
        public float hardness;
        public float resistance;
        public boolean hasCollision = true;
        public boolean canOcclude = true;
        public MapColor mapColor;
        public SoundType soundType;
        public PushReaction pushReaction = PushReaction.NORMAL;

        /** of */
        public static Properties m_284310_() { return new Properties(); }

        /** mapColor */
        public Properties m_284180_(MapColor color) { mapColor = color; return this; }

        /** strength (destroy time, explosion resistance) */
        public Properties m_60913_(float destroyTime, float explosionResistance) {
            hardness = destroyTime;
            resistance = Math.max(0.0F, explosionResistance);
            return this;
        }

        /** strength: the same for both */
        public Properties m_60978_(float strength) { return m_60913_(strength, strength); }

        /** sound */
        public Properties m_60918_(SoundType sound) { soundType = sound; return this; }

        /** noOcclusion */
        public Properties m_60955_() { canOcclude = false; return this; }

        /** pushReaction */
        public Properties m_278166_(PushReaction reaction) { pushReaction = reaction; return this; }

        // Spawning, redstone, suffocation and view predicates: mobs do not spawn naturally here and
        // there is no redstone, suffocation or drawing, so they are taken and not kept.
        /** isValidSpawn */
        public Properties m_60922_(StateArgumentPredicate<net.minecraft.world.entity.EntityType<?>> p) { return this; }

        /** isRedstoneConductor */
        public Properties m_60924_(StatePredicate p) { return this; }

        /** isSuffocating */
        public Properties m_60960_(StatePredicate p) { return this; }

        /** isViewBlocking */
        public Properties m_60971_(StatePredicate p) { return this; }

        public Properties standinNoCollision() { hasCollision = false; canOcclude = false; return this; }
    }
}
