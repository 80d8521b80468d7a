/*
 * Keeps a curse marker floating beside one debtor and ends it from its own server-side tick.
 * setDebtor must be called after construction to supply the debtor UUID and the absolute end time,
 * and both are saved with the entity, so a reloaded marker resumes the same curse. Each tick
 * checks, in order, for a missing debtor, the end time, a debtor who is in another dimension or
 * offline, and a dead debtor. Only then does it refresh HatsuEffects and glide toward a point
 * beside the debtor's head.
 */
package net.fendaza.addon;

import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/**
 * The curse made visible: floats over the debtor's shoulder and removes itself when the
 * curse ends, the debtor dies or stays gone for too long.
 */
public class IrsEntity extends MascotEntity {

    private java.util.UUID debtorId;
    private long until;   // absolute game time the curse ends
    /**
     * Counts the ticks the debtor has been offline. It resets to zero once the debtor is found in
     * this level; past 6000 the marker removes itself without calling curseEnded.
     */
    private int missing;
    /**
     * This flag is not saved, so the first tick after spawning or loading snaps the marker into
     * place instead of gliding.
     */
    private boolean placed;

    public IrsEntity(EntityType<? extends IrsEntity> type, Level level) { super(type, level); }

    public void setDebtor(java.util.UUID debtor, long untilGameTime) {
        this.debtorId = debtor;
        this.until = untilGameTime;
    }

    public java.util.UUID debtorId() { return debtorId; }

    public long until() { return until; }

    @Override
    public EntityDimensions m_6972_(Pose pose) {
        return EntityDimensions.m_20398_(0.54F, HakowareTuning.IRS_HEIGHT);
    }

    @Override
    protected void m_7380_(CompoundTag tag) {
        if (debtorId != null) tag.m_128362_("Debtor", debtorId);
        tag.m_128356_("Until", until);
    }

    @Override
    protected void m_7378_(CompoundTag tag) {
        if (tag.m_128403_("Debtor")) debtorId = tag.m_128342_("Debtor");
        until = tag.m_128454_("Until");
    }

    @Override
    public void m_8119_() {
        super.m_8119_();
        if (m_9236_().f_46443_ || !(m_9236_() instanceof ServerLevel sl)) return;
        if (debtorId == null) { m_146870_(); return; }
        // An end time of zero or below never expires.
        if (until > 0 && sl.m_46467_() >= until) {
            Hakoware.curseEnded(sl.m_7654_(), debtorId);
            m_146870_();
            return;
        }
        LivingEntity debtor = sl.m_8791_(debtorId) instanceof LivingEntity le ? le : null;
        if (debtor == null) {
            // debtor is in another dimension: respawn the mask next to them
            ServerPlayer p = sl.m_7654_().m_6846_().m_11259_(debtorId);
            // A debtor who is online in another level gets a fresh marker there with the same end
            // time, and this one is then removed.
            if (p != null && p.m_9236_() != sl) {
                Hakoware.spawnIrs(p, until);
                m_146870_();
                return;
            }
            if (p == null && ++missing > 6000) m_146870_();
            return;
        }
        missing = 0;
        if (!debtor.m_6084_()) { Hakoware.curseEnded(sl.m_7654_(), debtorId); m_146870_(); return; }
        if (f_19797_ % 20 == 0) HatsuEffects.apply(debtor, 100);

        double yaw = Math.toRadians(debtor.f_20883_);
        // At body yaw 0, fwd is (0,0,1) and right is (-1,0,0), so the target lies 0.7 toward -X
        // and 0.35 toward -Z of the debtor.
        Vec3 fwd = new Vec3(-Math.sin(yaw), 0, Math.cos(yaw));
        Vec3 right = new Vec3(-Math.cos(yaw), 0, -Math.sin(yaw));
        double wantX = debtor.m_20185_() + right.f_82479_ * 0.7 - fwd.f_82479_ * 0.35;
        double wantZ = debtor.m_20189_() + right.f_82481_ * 0.7 - fwd.f_82481_ * 0.35;
        double wantY = debtor.m_20186_() + debtor.m_20206_() + 0.25 + Math.sin(f_19797_ * 0.15) * 0.07;
        if (!placed) {
            placed = true;
            m_6034_(wantX, wantY, wantZ);
        } else {
            // The marker covers a quarter of the remaining gap each tick, easing toward a target
            // that keeps moving.
            m_6034_(m_20185_() + (wantX - m_20185_()) * 0.25,
                    m_20186_() + (wantY - m_20186_()) * 0.25,
                    m_20189_() + (wantZ - m_20189_()) * 0.25);
        }
        m_146922_(debtor.f_20883_);
    }
}
