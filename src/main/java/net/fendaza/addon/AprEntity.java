package net.fendaza.addon;

import java.util.UUID;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/**
 * Apr, a mascot that hovers beside a target and faces its owner.
 *
 * Its size follows a synced growth value, it shows a synced debt value and
 * it can speak lines through its name tag. It stays only while the target
 * is alive and it is tracked by Hakoware, or while it is being dismissed.
 */
public class AprEntity extends MascotEntity {
    private static final EntityDataAccessor<Float> GROWTH =
        SynchedEntityData.m_135353_(AprEntity.class, EntityDataSerializers.f_135029_);
    /** Debt value synced to the client for display. */
    private static final EntityDataAccessor<Integer> DEBT =
        SynchedEntityData.m_135353_(AprEntity.class, EntityDataSerializers.f_135028_);

    private UUID ownerId;
    /** The entity Apr hovers beside. */
    private UUID targetId;
    /**
     * Server-side goal for GROWTH, clamped to 0..1; the synced value moves toward it a little each
     * tick.
     */
    private float targetGrowth;

    /**
     * Ticks left before the name tag is cleared; 50 is 2.5 seconds at 20 ticks a second.
     */
    private int speechTicks;
    /** Dismissal countdown in ticks (-1 = staying); the entity vanishes when it runs out. */
    private int leaving = -1;
    /** Which side of the target Apr floats on (chosen from the target's entity id). */
    private float side = 1.0F;
    /** Whether the entity has taken its first position. */
    private boolean placed;

    /**
     * Client-only eased copies of GROWTH, used to interpolate between frames.
     */
    private float shownGrowth;
    private float shownGrowthO;

    public AprEntity(EntityType<? extends AprEntity> type, Level level) {
        super(type, level);
    }

    @Override
    protected void m_8097_() {
        super.m_8097_();
        this.f_19804_.m_135372_(GROWTH, 0.0F);
        this.f_19804_.m_135372_(DEBT, 0);
    }

    /** Configure at materialization: who Apr serves and what it watches. */
    public void bind(LivingEntity owner, LivingEntity target) {
        this.ownerId = owner.m_20148_();
        this.targetId = target.m_20148_();
        // Even ids float on one side, odd ids on the other, so the side is fixed for a given
        // target.
        this.side = (target.m_19879_() & 1) == 0 ? 1.0F : -1.0F;
    }

    public UUID targetId() { return targetId; }
    public float growth() { return f_19804_.m_135370_(GROWTH); }
    public int debtShown() { return f_19804_.m_135370_(DEBT); }

    public void setTargetGrowth(float g) {
        this.targetGrowth = Mth.m_14036_(g, 0.0F, 1.0F);
    }

    public void setDebt(int d) {
        // Writes only on change, so an unchanged debt sends no sync update.
        if (this.f_19804_.m_135370_(DEBT) != d) this.f_19804_.m_135381_(DEBT, d);
    }

    /** Entity height for a growth fraction. */
    public static float heightFor(float growth) {
        // Growth 0 gives 0.5 blocks, growth 1 gives 5.4, and growth 0.5 gives 2.95; values outside
        // 0..1 are clamped first.
        return Mth.m_14179_(Mth.m_14036_(growth, 0.0F, 1.0F), 0.5F, 5.4F);
    }

    /** Smoothed growth for rendering. */
    public float renderGrowth(float partial) {
        return Mth.m_14179_(partial, shownGrowthO, shownGrowth);
    }

    @Override
    public EntityDimensions m_6972_(Pose pose) {
        float h = heightFor(growth());
        // Width is three quarters of height, e.g. 2.95 tall gives about 2.21 wide.
        return EntityDimensions.m_20398_(h * 0.75F, h);
    }

    @Override
    public void m_7350_(EntityDataAccessor<?> key) {
        // Growth changes the hitbox, so dimensions are refreshed whenever the synced value
        // arrives.
        if (GROWTH.equals(key)) m_6210_();
        super.m_7350_(key);
    }

    /** Speak a line in quotes. */
    public void say(String line) {
        this.m_6593_(Component.m_237113_("\u00a7e\u201c" + line + "\u201d"));
        this.m_20340_(true);
        // Restarting speech resets the countdown, so a new line gets the full 50 ticks.
        this.speechTicks = 50;
    }

    /**
     * Depart with an optional farewell: the line is shown, and when the
     * countdown runs out a particle burst plays and the entity is removed.
     */
    public void dismiss(String line) {
        if (line != null) say(line);
        // Calling it again restarts the countdown.
        this.leaving = 40; // 2 seconds of speaking/hovering before departing
    }

    /** Whether the dismissal countdown is running. */
    public boolean isLeaving() { return leaving >= 0; }

    @Override
    public void m_8119_() {
        super.m_8119_();
        // The client only eases the shown size, closing 20% of the gap each tick, and does no
        // server logic.
        if (m_9236_().f_46443_) {
            shownGrowthO = shownGrowth;
            shownGrowth += (growth() - shownGrowth) * 0.2F;
            return;
        }
        if (!(m_9236_() instanceof ServerLevel sl)) return;
        if (speechTicks > 0 && --speechTicks == 0) {
            m_6593_(null);
            m_20340_(false);
        }
        // Removal happens when the count goes from 0 to -1, that is 41 ticks after dismiss sets
        // 40.
        if (leaving >= 0 && --leaving < 0) {
            sl.m_8767_(ParticleTypes.f_123759_, m_20185_(), m_20186_() + m_20206_() * 0.5, m_20189_(), 14, 0.3, 0.3, 0.3, 0.02);
            m_146870_();
            return;
        }
        // Approach the growth target by at most 0.02 per tick.
        float g = growth();
        // The 0.004 dead band stops writes and resyncs once the value is close enough.
        if (Math.abs(g - targetGrowth) > 0.004F) {
            f_19804_.m_135381_(GROWTH, g + Mth.m_14036_(targetGrowth - g, -0.02F, 0.02F));
        }

        LivingEntity target = (targetId != null && sl.m_8791_(targetId) instanceof LivingEntity t && t.m_6084_()) ? t : null;
        // A leaving entity is not removed for being untracked, so its farewell can finish; a dead
        // or missing target still removes it at once.
        if (target == null || (leaving < 0 && !Hakoware.isTracked(m_20148_()))) {
            m_146870_(); // target gone or no longer tracked: remove
            return;
        }

        // Hover beside the target, on one side of the owner-to-target line,
        // easing toward that spot after the first placement.
        LivingEntity owner = (ownerId != null && sl.m_8791_(ownerId) instanceof LivingEntity o) ? o : null;
        float h = heightFor(growth());
        Vec3 line = owner != null
            ? target.m_20182_().m_82546_(owner.m_20182_()).m_82542_(1.0, 0.0, 1.0)
            : new Vec3(0.0, 0.0, 1.0);
        // If owner and target are almost on the same column, a fixed direction avoids normalizing
        // a near-zero vector.
        line = line.m_82556_() < 1.0e-4 ? new Vec3(0.0, 0.0, 1.0) : line.m_82541_();
        Vec3 perp = new Vec3(-line.f_82481_, 0.0, line.f_82479_).m_82490_(side);
        // The distance grows with the target's width and Apr's own height, so a larger Apr does
        // not overlap the target.
        double out = target.m_20205_() * 0.5 + h * 0.4 + 0.35;
        // The bob is at most 0.12 blocks and smaller for small sizes.
        double bob = Math.sin(f_19797_ * 0.12) * Math.min(0.12, h * 0.1);
        double wantX = target.m_20185_() + perp.f_82479_ * out;
        double wantZ = target.m_20189_() + perp.f_82481_ * out;
        // Center the body near the target's upper part, never below its feet.
        double wantY = Math.max(target.m_20186_(), target.m_20186_() + target.m_20206_() * 0.8 - h * 0.5) + bob;
        // The first placement jumps straight to the spot; after that Apr moves 30% of the way each
        // tick.
        if (!placed) {
            placed = true;
            this.m_6034_(wantX, wantY, wantZ);
        } else {
            this.m_6034_(
                m_20185_() + (wantX - m_20185_()) * 0.3,
                m_20186_() + (wantY - m_20186_()) * 0.3,
                m_20189_() + (wantZ - m_20189_()) * 0.3);
        }
        if (owner != null) {
            // Converts atan2 from radians to degrees to get the yaw that faces the owner; the turn
            // is then eased 30% per tick.
            float want = (float)(Mth.m_14136_(-(owner.m_20185_() - m_20185_()), owner.m_20189_() - m_20189_()) * 57.29577951308232);
            this.m_146922_(Mth.m_14189_(0.3F, m_146908_(), want));
        }
    }
}
