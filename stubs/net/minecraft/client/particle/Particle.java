// Stand-in for the host (Minecraft), not its code: a client particle with position, motion, gravity, age and
// lifetime; client particles are inert (the host spawns none), so this is what the mod's particles build on.
package net.minecraft.client.particle;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;

public abstract class Particle {
    protected final ClientLevel f_107208_;
    /** random */
    protected final RandomSource f_107223_ = RandomSource.m_216327_();
    /** x, y, z */
    protected double f_107212_, f_107213_, f_107214_;
    /** xd, yd, zd: motion per tick */
    protected double f_107215_, f_107216_, f_107217_;
    /** age, lifetime in ticks */
    protected int f_107224_, f_107225_;
    /** gravity: how much of the usual fall is applied each tick */
    protected float f_107226_;
    /** hasPhysics: collides with blocks (collision is not simulated here) */
    protected boolean f_107219_ = true;
    /** removed */
    protected boolean f_107220_;

    protected Particle(ClientLevel level, double x, double y, double z) {
        this.f_107208_ = level;
        this.f_107212_ = x;
        this.f_107213_ = y;
        this.f_107214_ = z;
        // Fixed here; Minecraft's lifetime is random.
        this.f_107225_ = 20;
    }

    /** tick: ages the particle, lets it fall by its gravity and moves it by its motion; at the end of its life
     *  it is removed. */
    public void m_5989_() {
        if (f_107224_++ >= f_107225_) {
            m_107274_();
            return;
        }
        f_107216_ -= 0.04 * f_107226_;
        // Minecraft then multiplies the motion by its friction, 0.98 by default; not here.
        f_107212_ += f_107215_;
        f_107213_ += f_107216_;
        f_107214_ += f_107217_;
    }

    /** remove */
    public void m_107274_() {
        f_107220_ = true;
    }

    /** getRenderType */
    public abstract ParticleRenderType m_7556_();

    /** getLightColor: the light at the particle's block. */
    public int m_6355_(float partialTick) {
        return LevelRenderer.m_109541_(f_107208_, BlockPos.m_274561_(f_107212_, f_107213_, f_107214_));
    }
}
