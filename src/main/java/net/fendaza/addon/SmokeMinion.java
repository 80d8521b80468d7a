/*
 * Abstract base for player-owned smoke minions. The owner's UUID lives in synced entity data, and
 * a cached ServerPlayer reference is looked up again by that UUID every 10 server ticks. After
 * spawning, setup() must be called to record the owner and scale health and damage by a level.
 * isAllyOfOwner backs the overrides that refuse allied targets and the filters of the targeting
 * goals. Each server tick runs down the crouch started by startCrouch. Unless keepsAlive() returns
 * true, the minion dissolves once its owner is absent or fails SmokeManipulation.canUse, or once
 * its lifetime is over.
 */
package net.fendaza.addon;

import java.util.EnumSet;
import java.util.Optional;
import java.util.UUID;

import javax.annotation.Nullable;

import net.fendaza.abilities.Combat;
import net.fendaza.utils.AllianceUtils;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.ai.goal.MeleeAttackGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.ai.goal.target.HurtByTargetGoal;
import net.minecraft.world.entity.ai.goal.target.NearestAttackableTargetGoal;
import net.minecraft.world.entity.ai.goal.target.TargetGoal;
import net.minecraft.world.entity.ai.targeting.TargetingConditions;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.level.Level;

public abstract class SmokeMinion extends PathfinderMob {

    /**
     * Owner UUID held as an Optional in synced data. Empty means no owner, which ownerId() turns
     * into null.
     */
    private static final EntityDataAccessor<Optional<UUID>> OWNER =
            SynchedEntityData.m_135353_(SmokeMinion.class, EntityDataSerializers.f_135041_);

    /**
     * Remaining ticks of the summoning crouch. While this is above zero, CrouchGoal runs and
     * isSummoning() is true, and only the server-side tick override counts it down.
     */
    private int crouchTicks;
    /**
     * Cached owner player, which can go stale. Read it through owner(). Every 10 ticks the tick
     * override looks it up again by UUID when it is null or when m_213877_ or m_9232_ is set on
     * it.
     */
    private ServerPlayer ownerRef;

    protected SmokeMinion(EntityType<? extends PathfinderMob> type, Level level) {
        super(type, level);
        this.f_21364_ = 0;
        this.m_21530_();
        this.m_21553_(false);
    }

    /**
     * Health and damage here are level-zero values that setup() overwrites per minion. f_22282_ is
     * fixed at 0.0.
     */
    public static AttributeSupplier.Builder createAttributes() {
        return Mob.m_21552_()
                .m_22268_(Attributes.f_22276_, SmokeTuning.MINION_BASE_HEALTH)
                .m_22268_(Attributes.f_22279_, SmokeTuning.MINION_SPEED)
                .m_22268_(Attributes.f_22281_, SmokeTuning.MINION_BASE_DAMAGE)
                .m_22268_(Attributes.f_22282_, 0.0)
                .m_22268_(Attributes.f_22284_, SmokeTuning.MINION_ARMOR)
                .m_22268_(Attributes.f_22277_, SmokeTuning.MINION_FOLLOW_RANGE);
    }

    @Override
    protected void m_8097_() {
        super.m_8097_();
        // OWNER starts empty, so ownerId() returns null until setup() stores a UUID.
        this.f_19804_.m_135372_(OWNER, Optional.empty());
    }

    public UUID ownerId() { return this.f_19804_.m_135370_(OWNER).orElse(null); }

    /**
     * Health is 20 + 0.2 × level and damage is 3 + 0.06 × level. For example, level 50 gives 30
     * health and 6 damage.
     */
    public void setup(ServerPlayer owner, int hatsuLevel) {
        this.f_19804_.m_135381_(OWNER, Optional.of(owner.m_20148_()));
        this.ownerRef = owner;
        set(Attributes.f_22276_, SmokeTuning.MINION_BASE_HEALTH + hatsuLevel * SmokeTuning.MINION_HEALTH_PER_LEVEL);
        set(Attributes.f_22281_, SmokeTuning.MINION_BASE_DAMAGE + hatsuLevel * SmokeTuning.MINION_DAMAGE_PER_LEVEL);
        this.m_21153_(this.m_21233_());
    }

    /**
     * Attributes the entity lacks (null instance) are skipped without error.
     */
    private void set(Attribute attr, double value) {
        AttributeInstance instance = this.m_21051_(attr);
        if (instance != null) instance.m_22100_(value);
    }

    /**
     * Calling this again restarts the count. The tick override sets the pose back to STANDING when
     * the count reaches zero.
     */
    public void startCrouch(int ticks) {
        this.crouchTicks = ticks;
        this.m_20124_(Pose.CROUCHING);
    }

    public boolean isSummoning() { return crouchTicks > 0; }

    @Nullable
    protected ServerPlayer owner() {
        // The cached reference is returned only if m_6084_ is true and m_9232_ is false. Otherwise
        // callers see no owner.
        return (ownerRef != null && ownerRef.m_6084_() && !ownerRef.m_9232_()) ? ownerRef : null;
    }

    // --- ownership / alliance -------------------------------------------------

    public boolean isAllyOfOwner(Entity e) {
        // Allies are the owner itself, any minion with the same owner UUID, and anything
        // AllianceUtils counts as an ally of the owner player. The UUID match works even while
        // ownerRef is unresolved, but the AllianceUtils check is skipped while owner() is null.
        // With no owner UUID, or a null entity, nothing is an ally.
        UUID o = ownerId();
        if (o == null || e == null) return false;
        if (e.m_20148_().equals(o)) return true;
        if (e instanceof SmokeMinion m && o.equals(m.ownerId())) return true;
        ServerPlayer p = owner();
        return p != null && AllianceUtils.isAlly(e, p);
    }

    @Override
    public boolean m_7307_(Entity other) {
        // Owner allies are added to whatever the superclass already treats as allied.
        return isAllyOfOwner(other) || super.m_7307_(other);
    }

    @Override
    public boolean m_6779_(LivingEntity target) {
        // Allied targets are refused before the superclass gets to decide.
        if (isAllyOfOwner(target)) return false;
        return super.m_6779_(target);
    }

    @Override
    public void m_6710_(@Nullable LivingEntity target) {
        // An allied target is ignored and the current target stays. Null still passes through, so
        // the target can be cleared.
        if (target != null && isAllyOfOwner(target)) return;
        super.m_6710_(target);
    }

    // --- AI -------------------------------------------------------------------

    @Override
    protected void m_8099_() {
        // Lower numbers take precedence. CrouchGoal claims MOVE, LOOK and JUMP, so melee and
        // following wait while the minion is summoning.
        this.f_21345_.m_25352_(0, new FloatGoal(this));
        this.f_21345_.m_25352_(0, new CrouchGoal(this));
        this.f_21345_.m_25352_(2, new MeleeAttackGoal(this, 1.2, true));
        this.f_21345_.m_25352_(5, new FollowOwnerGoal(this));
        this.f_21345_.m_25352_(8, new RandomLookAroundGoal(this));
        // Target priority order is: defend the owner, copy the owner's attacks, retaliate, then
        // hunt nearby Enemy mobs.
        this.f_21346_.m_25352_(1, new OwnerHurtByGoal(this));
        this.f_21346_.m_25352_(2, new OwnerHurtTargetGoal(this));
        this.f_21346_.m_25352_(3, new HurtByTargetGoal(this));
        // The range check compares squared distance with AGGRO_RANGE squared, so 12 blocks becomes
        // 144.
        this.f_21346_.m_25352_(4, new NearestAttackableTargetGoal<>(this, LivingEntity.class, 10, true, false,
                e -> e instanceof Enemy && !isAllyOfOwner(e) && e.m_20280_(SmokeMinion.this) <= SmokeTuning.AGGRO_RANGE * SmokeTuning.AGGRO_RANGE));
    }

    /**
     * Runs and keeps running while crouchTicks is above zero, returns false from m_6767_, and
     * stops navigation on start. It never decrements the count itself.
     */
    private static final class CrouchGoal extends Goal {
        private final SmokeMinion mob;
        CrouchGoal(SmokeMinion mob) {
            this.mob = mob;
            m_7021_(EnumSet.of(Goal.Flag.MOVE, Goal.Flag.LOOK, Goal.Flag.JUMP));
        }
        @Override public boolean m_8036_() { return mob.crouchTicks > 0; }
        @Override public boolean m_8045_() { return mob.crouchTicks > 0; }
        @Override public boolean m_6767_() { return false; }
        @Override public void m_8056_() { mob.m_21573_().m_26573_(); }
    }

    /**
     * Starts when m_5448_() is null, the owner shares the minion's level, and the squared distance
     * exceeds 81 (9 blocks). It continues until the squared distance falls to 12.0, about 3.46
     * blocks, so a gap separates the start and stop points.
     */
    private static final class FollowOwnerGoal extends Goal {
        private final SmokeMinion mob;
        /**
         * Ticks until the next path request. It is reset to 0 on start, so the first tick paths at
         * once.
         */
        private int recalc;
        FollowOwnerGoal(SmokeMinion mob) {
            this.mob = mob;
            m_7021_(EnumSet.of(Goal.Flag.MOVE));
        }
        @Override public boolean m_8036_() {
            ServerPlayer o = mob.owner();
            return o != null && o.m_9236_() == mob.m_9236_() && mob.m_5448_() == null
                    && mob.m_20280_(o) > SmokeTuning.FOLLOW_START * SmokeTuning.FOLLOW_START;
        }
        @Override public boolean m_8045_() {
            ServerPlayer o = mob.owner();
            return o != null && o.m_9236_() == mob.m_9236_() && mob.m_5448_() == null
                    && mob.m_20280_(o) > 12.0;
        }
        @Override public void m_8056_() { recalc = 0; }
        @Override public void m_8041_() { mob.m_21573_().m_26573_(); }
        @Override public void m_8037_() {
            ServerPlayer o = mob.owner();
            if (o == null) return;
            mob.m_21563_().m_24960_(o, 10.0F, mob.m_8132_());
            double dist = mob.m_20280_(o);
            // Beyond 32 blocks (squared 1024) the minion does not walk. It is placed at a random
            // angle on a 2.5-block circle around the owner, at the owner's height, and its path is
            // cleared.
            if (dist > SmokeTuning.TELEPORT_DISTANCE * SmokeTuning.TELEPORT_DISTANCE) {
                double angle = mob.m_217043_().m_188500_() * Math.PI * 2;
                mob.m_7678_(o.m_20185_() + Math.cos(angle) * 2.5, o.m_20186_(), o.m_20189_() + Math.sin(angle) * 2.5,
                        mob.m_146908_(), 0f);
                mob.m_21573_().m_26573_();
                return;
            }
            // A new path is requested at most every 10 ticks, with speed factor 1.3.
            if (--recalc <= 0) {
                recalc = 10;
                mob.m_21573_().m_5624_(o, 1.3);
            }
        }
    }

    /** Attack whatever the owner attacked. */
    private static final class OwnerHurtTargetGoal extends TargetGoal {
        private final SmokeMinion mob;
        private LivingEntity victim;
        /**
         * The owner's m_21215_ value when this goal last fired. The goal starts only once that
         * value changes, so each owner attack triggers it once.
         */
        private int stamp;
        OwnerHurtTargetGoal(SmokeMinion mob) {
            super(mob, false);
            this.mob = mob;
            m_7021_(EnumSet.of(Goal.Flag.TARGET));
        }
        @Override public boolean m_8036_() {
            ServerPlayer o = mob.owner();
            if (o == null) return false;
            // victim is overwritten on every check, even when the goal does not start, and m_8056_
            // then uses it.
            victim = o.m_21214_();
            return o.m_21215_() != stamp
                    && victim != null && this.m_26150_(victim, TargetingConditions.f_26872_);
        }
        @Override public void m_8056_() {
            mob.m_6710_(victim);
            ServerPlayer o = mob.owner();
            if (o != null) stamp = o.m_21215_();
            super.m_8056_();
        }
    }

    /** Defend the owner — attack whatever struck the owner. */
    private static final class OwnerHurtByGoal extends TargetGoal {
        private final SmokeMinion mob;
        private LivingEntity attacker;
        /**
         * Same single-trigger stamp as in OwnerHurtTargetGoal, but keyed on the owner's m_21213_.
         */
        private int stamp;
        OwnerHurtByGoal(SmokeMinion mob) {
            super(mob, false);
            this.mob = mob;
            m_7021_(EnumSet.of(Goal.Flag.TARGET));
        }
        @Override public boolean m_8036_() {
            ServerPlayer o = mob.owner();
            if (o == null) return false;
            attacker = o.m_21188_();
            return o.m_21213_() != stamp
                    && attacker != null && this.m_26150_(attacker, TargetingConditions.f_26872_);
        }
        @Override public void m_8056_() {
            mob.m_6710_(attacker);
            ServerPlayer o = mob.owner();
            if (o != null) stamp = o.m_21213_();
            super.m_8056_();
        }
    }

    // --- visuals & life -------------------------------------------------------

    @Override
    public void m_8107_() {
        super.m_8107_();
        // On the client side only, when f_19796_.m_188503_(3) is 0, a smoke particle is emitted
        // with a small upward drift.
        if (m_9236_().f_46443_ && f_19796_.m_188503_(3) == 0) {
            m_9236_().m_7106_(ParticleTypes.f_123796_, m_20208_(0.5), m_20187_(), m_20262_(0.5), 0.0, 0.01, 0.0);
        }
    }

    @Override
    public void m_8119_() {
        super.m_8119_();
        // Everything below runs on the server only.
        if (m_9236_().f_46443_) return;
        if (crouchTicks > 0) {
            crouchTicks--;
            if (crouchTicks == 0) this.m_20124_(Pose.STANDING);
        }

        // When ownerRef is missing or flagged, it is looked up again by ownerId(). The result can
        // be null, which owner() and the lifetime check treat as no owner.
        if (f_19797_ % 10 == 0 && m_9236_() instanceof ServerLevel sl && ownerId() != null) {
            if (ownerRef == null || ownerRef.m_213877_()) {
                ownerRef = sl.m_7654_().m_6846_().m_11259_(ownerId());
            } else if (ownerRef.m_9232_()) {
                ownerRef = sl.m_7654_().m_6846_().m_11259_(ownerId());
            }
        }

        // Checked every 20 ticks. After a 40-tick grace, a missing owner or one failing
        // SmokeManipulation.canUse dissolves the minion. Otherwise it dissolves at the first check
        // past 1200, which is tick 1220.
        if (!keepsAlive() && f_19797_ % 20 == 0) {
            ServerPlayer o = owner();
            if (f_19797_ > 40 && (o == null || !SmokeManipulation.canUse(Combat.get(o)))) {
                dissolve();
            } else if (f_19797_ > SmokeTuning.MINION_LIFETIME_TICKS) {
                dissolve();
            }
        }
    }

    /** Minions that should be allowed to linger override this. */
    protected boolean keepsAlive() { return false; }

    public void dissolve() {
        // Effects play only on the server and only while m_213877_() is false, so a repeated call
        // adds no second burst. Removal runs either way.
        if (m_9236_() instanceof ServerLevel sl && !m_213877_()) {
            sl.m_8767_(ParticleTypes.f_123796_, m_20185_(), m_20186_() + m_20206_() * 0.5, m_20189_(),
                    14, 0.3, 0.5, 0.3, 0.03);
            sl.m_5594_(null, m_20183_(), SoundEvents.f_11937_,
                    SoundSource.HOSTILE, 0.5f, 1.4f);
        }
        m_146870_();
    }

    @Override
    public boolean m_6469_(DamageSource source, float amount) {
        // The small puff appears only when the hit landed.
        boolean hit = super.m_6469_(source, amount);
        if (hit && m_9236_() instanceof ServerLevel sl) {
            sl.m_8767_(ParticleTypes.f_123796_, m_20185_(), m_20186_() + m_20206_() * 0.6, m_20189_(),
                    4, 0.2, 0.3, 0.2, 0.02);
        }
        return hit;
    }

    @Override
    public void m_6667_(DamageSource cause) {
        super.m_6667_(cause);
        // The server turns death into an immediate dissolve, with its burst and sound.
        if (!m_9236_().f_46443_) dissolve();
    }

    @Override public boolean m_6785_(double d) { return false; }
    @Override public boolean m_6094_() { return true; }
}
