package net.fendaza.addon;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.HalfTransparentBlock;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.level.material.PushReaction;

/**
 * Smoke block used by {@link SmokeJail}. It lets skylight through, gives off an
 * occasional particle, and removes itself on a random tick once its position
 * is no longer tracked.
 */
public class SmokeBlock extends HalfTransparentBlock {

    public SmokeBlock() {
        // Unbreakable and blast-proof, no occlusion, can't be pushed; the
        // predicates below all answer false.
        super(BlockBehaviour.Properties.m_284310_()
                .m_284180_(MapColor.f_283889_)
                .m_60913_(-1.0F, 3600000.0F)
                .m_60918_(SoundType.f_56745_)
                .m_60955_()
                .m_278166_(PushReaction.BLOCK)
                .m_60922_((state, level, pos, type) -> false)
                .m_60924_((state, level, pos) -> false)
                .m_60960_((state, level, pos) -> false)
                .m_60971_((state, level, pos) -> false));
    }

    @Override
    public boolean m_7420_(BlockState state, BlockGetter level, BlockPos pos) {
        return true;
    }

    @Override
    public float m_7749_(BlockState state, BlockGetter level, BlockPos pos) {
        return 1.0F;
    }

    /** An occasional rising particle above the block. */
    @Override
    public void m_214162_(BlockState state, Level level, BlockPos pos, RandomSource random) {
        // About one tick in 40 shows a particle.
        if (random.m_188503_(40) != 0) {
            return;
        }
        level.m_7106_(ParticleTypes.f_123777_, pos.m_123341_() + random.m_188500_(),
                pos.m_123342_() + 1.0, pos.m_123343_() + random.m_188500_(), 0.0, 0.02, 0.0);
    }

    /** Random ticks let untracked blocks clean themselves up. */
    @Override
    public boolean m_6724_(BlockState state) {
        return true;
    }

    /** Removes the block once SmokeJail no longer tracks this position. */
    @Override
    public void m_213898_(BlockState state, ServerLevel level, BlockPos pos, RandomSource random) {
        // Positions SmokeJail still holds survive, and any orphan, e.g. left after a restart,
        // vanishes on its next random tick.
        if (!SmokeJail.isTracked(level, pos)) {
            // False means no item drop.
            level.m_7471_(pos, false);
        }
    }
}
