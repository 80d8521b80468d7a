package net.fendaza.addon;

import java.util.UUID;

import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/**
 * The Crazy Slots clown machine. It floats beside its owner and shows the rolled
 * number; everything else is driven by {@link CrazySlots}.
 */
public class CrazySlotsEntity extends MascotEntity {

    /** Idle → rolling → showing result. */
    public static final int PHASE_IDLE = 0, PHASE_ROLLING = 1, PHASE_LANDED = 2;

    private static final EntityDataAccessor<Integer> PHASE =
            SynchedEntityData.m_135353_(CrazySlotsEntity.class, EntityDataSerializers.f_135028_);
    private static final EntityDataAccessor<Integer> NUMBER =
            SynchedEntityData.m_135353_(CrazySlotsEntity.class, EntityDataSerializers.f_135028_);

    private UUID ownerId;
    /** Snap to position on the first tick instead of easing in. */
    private boolean placed;

    public CrazySlotsEntity(EntityType<? extends CrazySlotsEntity> type, Level level) {
        super(type, level);
    }

    @Override
    protected void m_8097_() {
        super.m_8097_();
        f_19804_.m_135372_(PHASE, PHASE_IDLE);
        f_19804_.m_135372_(NUMBER, 0);
    }

    /** Who this belongs to. */
    public void bind(Player owner) {
        this.ownerId = owner.m_20148_();
    }

    public UUID ownerId() {
        return ownerId;
    }

    public int phase()  { return f_19804_.m_135370_(PHASE); }
    public int number() { return f_19804_.m_135370_(NUMBER); }

    /** Starts the spin; the number is set later by {@link #land}. */
    public void startRolling() {
        // Clears the previous result so a rolling clown never shows the old number.
        f_19804_.m_135381_(NUMBER, 0);
        f_19804_.m_135381_(PHASE, PHASE_ROLLING);
    }

    /** Stops the spin on a number clamped to 0..9. */
    public void land(int number) {
        // Out-of-range values are clamped, so -3 shows 0 and 12 shows 9.
        f_19804_.m_135381_(NUMBER, Mth.m_14045_(number, 0, 9));
        f_19804_.m_135381_(PHASE, PHASE_LANDED);
    }

    /**
     * With CLOWN_HEIGHT 1.3 the box is 0.91 wide, and pose is ignored.
     */
    @Override
    public EntityDimensions m_6972_(Pose pose) {
        // Width is 70% of the height.
        return EntityDimensions.m_20398_(CrazySlotsTuning.CLOWN_HEIGHT * 0.7f,
                CrazySlotsTuning.CLOWN_HEIGHT);
    }

    @Override
    public void m_8119_() {
        super.m_8119_();
        // Positioning and removal run only on the server; clients follow the synced position.
        if (m_9236_().f_46443_ || !(m_9236_() instanceof ServerLevel serverLevel)) return;

        // Removed once the owner is gone or the clown is no longer tracked.
        Player owner = ownerId == null ? null : serverLevel.m_46003_(ownerId);
        // A clown that was never bound (ownerId null) is removed on its first server tick.
        if (owner == null || !owner.m_6084_() || !CrazySlots.isTrackedClown(m_20148_())) {
            m_146870_();
            return;
        }

        // 0.017453292 is pi / 180, converting degrees to radians.
        float yaw = owner.m_146908_() * 0.017453292f;
        Vec3 fwd = new Vec3(-Mth.m_14031_(yaw), 0, Mth.m_14089_(yaw));
        // right is fwd turned 90 degrees in the XZ plane, so it stays perpendicular for any yaw.
        Vec3 right = new Vec3(-fwd.f_82481_, 0, fwd.f_82479_);

        // Hover in front of the owner and off to one side, bobbing slightly.
        // Snap once on the first tick.
        float height = CrazySlotsTuning.CLOWN_HEIGHT;
        // The sine period is 2π / 0.14, which is about 45 steps of f_19797_.
        double bob = Math.sin(f_19797_ * 0.14) * 0.06;
        // The target is 1.7 blocks ahead of the owner and 0.85 to the side.
        double wantX = owner.m_20185_() + fwd.f_82479_ * 1.7 + right.f_82479_ * 0.85;
        double wantZ = owner.m_20189_() + fwd.f_82481_ * 1.7 + right.f_82481_ * 0.85;
        // The clown's base sits 0.65 * 1.3 = 0.845 below that point, moved by a bob of at most
        // ±0.06.
        double wantY = owner.m_20186_() + owner.m_20192_() - height * 0.65 + bob;

        // With 30% easing, a fixed gap shrinks to 0.7^5 ≈ 17% after five ticks.
        if (!placed) {
            placed = true;
            m_6034_(wantX, wantY, wantZ);
        } else {
            // Ease 30% of the way toward the target each tick.
            m_6034_(m_20185_() + (wantX - m_20185_()) * 0.3,
                    m_20186_() + (wantY - m_20186_()) * 0.3,
                    m_20189_() + (wantZ - m_20189_()) * 0.3);
        }

        // Turn toward the owner.
        float want = (float) (Mth.m_14136_(-(owner.m_20185_() - m_20185_()),
                owner.m_20189_() - m_20189_()) * (180 / Math.PI));
        m_146922_(Mth.m_14189_(0.3f, m_146908_(), want));
    }
}
