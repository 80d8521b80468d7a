/*
 * Runs the server side of the doll that Terpsichora spawns, with GeckoLib animating it on the
 * client. spawnDoll sets the owner and a tick lifespan. Each server tick then resolves the owner
 * by UUID, checks the owner's Terpsichora mode, counts the lifespan down and eases the doll toward
 * a point behind the owner. The owner's numeric entity id is kept in synched data so clients can
 * resolve the owner through clientOwner without the UUID.
 */
package net.fendaza.addon;

import java.util.EnumSet;
import java.util.UUID;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

import software.bernie.geckolib.animatable.GeoEntity;
import software.bernie.geckolib.core.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.core.animation.AnimatableManager;
import software.bernie.geckolib.core.animation.AnimationController;
import software.bernie.geckolib.core.animation.RawAnimation;
import software.bernie.geckolib.util.GeckoLibUtil;

/**
 * Terpsichora's doll: a GeckoLib-animated entity that floats behind its
 * owner while the Hatsu is active and is removed when the owner's mode
 * returns to off. Only damage that bypasses invulnerability can hurt it.
 */
public class TerpsichoraEntity extends PathfinderMob implements GeoEntity {

    /**
     * Holds the owner's numeric entity id for clients. The default of -1 makes clientOwner return
     * null until setOwner or the tick loop fills it in.
     */
    private static final EntityDataAccessor<Integer> OWNER_ID =
            SynchedEntityData.m_135353_(TerpsichoraEntity.class, EntityDataSerializers.f_135028_);

    private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);

    /**
     * This is the server-side key for owner(). Numeric entity ids can change across unload and
     * rejoin, but the UUID stays the same.
     */
    private UUID ownerUuid;
    private int hitCooldown;
    /** Remaining ticks before the doll vanishes; -1 = no limit. */
    private int life = -1;

    public TerpsichoraEntity(EntityType<? extends PathfinderMob> type, Level level) {
        super(type, level);
        this.f_21364_ = 0; // drops no experience
    }

    public static AttributeSupplier.Builder createAttributes() {
        return Mob.m_21552_()
                .m_22268_(Attributes.f_22276_, 20)
                .m_22268_(Attributes.f_22279_, 0.34)
                .m_22268_(Attributes.f_22277_, 64)
                .m_22268_(Attributes.f_22281_, 1);
    }

    @Override
    protected void m_8097_() { super.m_8097_(); f_19804_.m_135372_(OWNER_ID, -1); }

    @Override
    protected void m_8099_() {
        this.f_21345_.m_25352_(0, new FloatGoal(this));
        this.f_21345_.m_25352_(1, new DanceGoal());
    }

    public void setLife(int ticks) { this.life = ticks; }

    /**
     * Both identities are set together: the UUID drives server lookups and the synched id drives
     * client lookups.
     */
    public void setOwner(LivingEntity owner) {
        this.ownerUuid = owner.m_20148_();
        this.f_19804_.m_135381_(OWNER_ID, owner.m_19879_());
    }

    @Nullable
    public LivingEntity owner() {
        // This returns null when the level is not a ServerLevel, when the UUID is unset or
        // unresolved, or when the owner is dead. The tick loop treats that null as a reason to
        // remove the doll.
        if (ownerUuid != null && m_9236_() instanceof ServerLevel sl
                && sl.m_8791_(ownerUuid) instanceof LivingEntity le && le.m_6084_()) return le;
        return null;
    }

    @Nullable
    public LivingEntity clientOwner() {
        int id = f_19804_.m_135370_(OWNER_ID);
        // An id of -1 or one that resolves to a non-living entity gives null, so callers must
        // handle a missing owner.
        return id >= 0 && m_9236_().m_6815_(id) instanceof LivingEntity le ? le : null;
    }

    @Override
    public void m_8119_() {
        super.m_8119_();
        // All of the following is server-only. Clients only animate the doll and read the synched
        // owner id.
        if (m_9236_().f_46443_) return; // the clip animates her client-side

        LivingEntity own = owner();
        if (own == null) { m_146870_(); return; } // her person is gone

        // Keep the synched owner id fresh (unload/join re-binds client-side).
        if (f_19804_.m_135370_(OWNER_ID) != own.m_19879_()) f_19804_.m_135381_(OWNER_ID, own.m_19879_());

        // The doll lives only while the owner's Terpsichora is on.
        if (own instanceof Player pl) {
            int m = Terpsichora.mode(pl);
            if (m == Terpsichora.OFF) { m_146870_(); return; }
            // Setting -1 here, as well as in keepDoll, means a doll spawned with a finite life
            // still outlasts the whole death phase.
            if (m == Terpsichora.DEAD) life = -1; // death moment: no time limit
        }

        // Skipped while life is -1. A life of N lasts N+1 ticks. For example, with life = 1, the
        // first decrement leaves 0 and the doll stays; the next decrement reaches -1 and the doll
        // vanishes.
        if (life >= 0 && --life < 0) { vanish(); return; }

        // Glide toward the spot 2.5 blocks behind the owner and face their way.
        {
            // The owner's look vector is flattened to the horizontal plane, normalised and
            // reversed to length 2.5, so the target ignores pitch.
            Vec3 back = own.m_20154_().m_82542_(1, 0, 1).m_82541_().m_82490_(-2.5);
            double tx = own.m_20185_() + back.f_82479_, tz = own.m_20189_() + back.f_82481_;
            m_20242_(true);
            // Each tick covers 35% of the remaining gap on every axis. A doll 10 blocks off ends
            // up 6.5 blocks off after one tick, and the gap shrinks geometrically rather than
            // snapping.
            m_6034_(m_20185_() + (tx - m_20185_()) * 0.35,
                    m_20186_() + (own.m_20186_() - m_20186_()) * 0.35,
                    m_20189_() + (tz - m_20189_()) * 0.35);
            m_146922_(own.m_146908_()); f_20883_ = own.m_146908_(); f_20885_ = own.m_146908_();
            m_21573_().m_26573_();
        }
    }

    /** Life ran out: particles and a sound, then removal. */
    private void vanish() {
        // Particles and sound need a ServerLevel. Removal happens regardless.
        if (m_9236_() instanceof ServerLevel sl) {
            sl.m_8767_(ParticleTypes.f_123759_,
                    m_20185_(), m_20186_() + 2.5, m_20189_(), 24, 0.8, 1.6, 0.8, 0.02);
            sl.m_5594_(null, m_20183_(), SoundEvents.f_11794_, SoundSource.HOSTILE, 0.6f, 0.8f);
        }
        m_146870_();
    }

    @Override
    public boolean m_6673_(DamageSource source) {
        // Every source without this tag reports immunity, so only tagged damage can reach the
        // doll.
        return !source.m_269533_(DamageTypeTags.f_268738_);
    }

    @Override
    public boolean m_6094_() {
        return false;
    }

    @Override
    public boolean m_6785_(double d) {
        return false;
    }

    // ---- the dance ----------------------------------------------------------

    private final class DanceGoal extends Goal {
        private int repath;
        DanceGoal() { m_7021_(EnumSet.of(Goal.Flag.MOVE, Goal.Flag.LOOK)); }
        @Override public boolean m_8036_() { return false; }

        @Override
        public void m_8037_() {
            LivingEntity o = owner(); if (o == null) return;
            LivingEntity t = m_5448_();
            // A live target takes priority over the owner. When there is none, the goal falls back
            // to the owner.
            LivingEntity goal = (t != null && t.m_6084_()) ? t : o;
            m_21563_().m_24960_(goal, 40f, 40f);
            // Movement stops inside 4.0 blocks of the owner or 3.5 of a target. Outside that
            // distance, a new path at speed 1.3 is requested only every 5 ticks, through the
            // repath countdown.
            double stop = goal == o ? 4.0 : 3.5;
            if (m_20270_(goal) > stop) {
                if (--repath <= 0) { repath = 5; m_21573_().m_5624_(goal, 1.3); }
            } else m_21573_().m_26573_();
        }
    }

    // ---- GeoEntity ----------------------------------------------------------

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        // One controller loops the idle clip with a 5-tick transition, so no other animation state
        // is driven from here.
        controllers.add(new AnimationController<>(this, "idle", 5,
                e -> e.setAndContinue(RawAnimation.begin().thenLoop("animation.terpsichora.idle"))));
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() { return cache; }
}
