/*
 * Makes a GeckoLib-animated pathfinding mob that serves a ChrolloEntity owner. It stores only the
 * owner's UUID and resolves it in the server level whenever needed. On each server tick it checks
 * the owner's current target every 5 ticks and copies it as its own. Once the owner has been
 * missing for over 100 ticks, it removes itself with a particle puff. Damage it takes from a
 * living attacker is reported to the owner through provoke, and the synced skin index is kept in
 * 0..SKINS-1 by floorMod.
 */
package net.fendaza.addon;

import java.util.EnumSet;
import java.util.UUID;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.ai.goal.MeleeAttackGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.ai.goal.WaterAvoidingRandomStrollGoal;
import net.minecraft.world.level.Level;

import software.bernie.geckolib.animatable.GeoEntity;
import software.bernie.geckolib.core.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.core.animation.AnimatableManager;
import software.bernie.geckolib.core.animation.AnimationController;
import software.bernie.geckolib.core.animation.RawAnimation;
import software.bernie.geckolib.core.object.PlayState;
import software.bernie.geckolib.util.GeckoLibUtil;

/** Chrollo's henchman clone: follows him, and wades in to fight whatever he fights. */
public class BystanderEntity extends PathfinderMob implements GeoEntity {
    /**
     * Number of skin variants; skin() and setSkin wrap any integer with floorMod, so setSkin(7)
     * stores 2 and setSkin(-1) stores 4.
     */
    public static final int SKINS = 5;
    /**
     * Synced integer skin index, given its starting value of 0 in m_8097_.
     */
    private static final EntityDataAccessor<Integer> SKIN =
            SynchedEntityData.m_135353_(BystanderEntity.class, EntityDataSerializers.f_135028_);

    private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);
    /**
     * Null until setOwner is called; because only the UUID is kept, owner() must look the entity
     * up again on each use.
     */
    private UUID owner;
    /**
     * Counts consecutive server ticks with no living owner and is reset to 0 whenever owner()
     * finds one.
     */
    private int orphanTicks;
    private boolean punchOne = true;

    public BystanderEntity(EntityType<? extends PathfinderMob> type, Level level) {
        super(type, level);
        this.f_21364_ = 0; // drops no experience
    }

    /**
     * The mob base attributes with four overrides; ChrolloEvents builds this into the attribute
     * set for the bystander type.
     */
    public static AttributeSupplier.Builder createAttributes() {
        return Mob.m_21552_().m_22268_(Attributes.f_22276_, 20.0)
                .m_22268_(Attributes.f_22279_, 0.23)
                .m_22268_(Attributes.f_22281_, 3.0)
                .m_22268_(Attributes.f_22277_, 35.0);
    }

    @Override
    protected void m_8097_() {
        super.m_8097_();
        this.f_19804_.m_135372_(SKIN, 0);
    }

    @Override
    protected void m_8099_() {
        // Lower numbers take precedence among goals that conflict, so floating beats melee, melee
        // beats following the owner, and following beats strolling.
        this.f_21345_.m_25352_(0, new FloatGoal(this));
        this.f_21345_.m_25352_(2, new MeleeAttackGoal(this, 1.25, false));
        this.f_21345_.m_25352_(5, new FollowChrolloGoal(this));
        this.f_21345_.m_25352_(6, new WaterAvoidingRandomStrollGoal(this, 0.6));
        this.f_21345_.m_25352_(8, new RandomLookAroundGoal(this));
    }

    /** Never despawns for being far from players. */
    @Override
    public boolean m_6785_(double distance) {
        return false;
    }

    public int skin() {
        // Wraps again on read, so even a raw value written without setSkin yields a valid index.
        return Math.floorMod(this.f_19804_.m_135370_(SKIN), SKINS);
    }

    public void setSkin(final int skin) {
        this.f_19804_.m_135381_(SKIN, Math.floorMod(skin, SKINS));
    }

    public void setOwner(final ChrolloEntity chrollo) {
        this.owner = chrollo.m_20148_();
    }

    private ChrolloEntity owner() {
        // On a client level, or before setOwner, there is no owner to resolve.
        if (this.owner == null || !(this.m_9236_() instanceof ServerLevel sl)) return null;
        // Only a ChrolloEntity that is still alive counts; a missing, dead or different entity
        // gives null, which callers treat as orphaned.
        return sl.m_8791_(this.owner) instanceof ChrolloEntity c && c.m_6084_() ? c : null;
    }

    @Override
    public boolean m_7307_(final Entity other) {
        // allied with Chrollo and the other clones
        return other instanceof ChrolloEntity || other instanceof BystanderEntity || super.m_7307_(other);
    }

    @Override
    public boolean m_6469_(final DamageSource source, final float amount) {
        // The superclass runs first so that provoke is sent only for hits that actually landed.
        boolean hit = super.m_6469_(source, amount);
        // Requires the server side and a damage source that yields a living entity.
        if (hit && !this.m_9236_().f_46443_ && source.m_7639_() instanceof LivingEntity attacker) {
            // attacking a clone provokes Chrollo
            ChrolloEntity o = owner();
            // Without a living owner the hit is not reported to anyone.
            if (o != null) o.provoke(attacker);
        }
        return hit;
    }

    @Override
    public boolean m_7327_(final Entity target) {
        return super.m_7327_(target);
    }

    @Override
    public void m_8119_() {
        super.m_8119_();
        // Everything below is server-only; clients run just the superclass tick.
        if (this.m_9236_().f_46443_ || !(this.m_9236_() instanceof ServerLevel sl)) return;
        // sprint while following a path or holding a target
        boolean run = !this.m_21573_().m_26571_() || this.m_5448_() != null;
        // The flag is written only when it differs, and the movement animation reads it to choose
        // speed 1.7 or 1.0.
        if (this.m_20142_() != run) this.m_6858_(run);
        ChrolloEntity o = owner();
        if (o == null) {
            // fade away after more than 100 ticks without a living owner
            if (++this.orphanTicks > 100) fade(sl);
            return;
        }
        // Any tick with a live owner restarts the countdown, so only an unbroken 101-tick gap
        // fades the clone.
        this.orphanTicks = 0;
        // if Chrollo is fighting anyone, attack that entity as well
        if (this.f_19797_ % 5 == 0) {
            LivingEntity t = o.m_5448_();
            // A dead target, the clone itself and other bystanders are all refused; in those
            // cases, or with no owner target, the clone's own target is cleared.
            if (t != null && t.m_6084_() && t != this && !(t instanceof BystanderEntity)) {
                // Sets the target only when it changed, so the same target is not reassigned every
                // 5 ticks.
                if (this.m_5448_() != t) this.m_6710_(t);
            } else if (this.m_5448_() != null) this.m_6710_(null);
        }
    }

    public void fade(final ServerLevel sl) {
        // Spawns 12 particles 0.9 above the feet before removing the entity.
        sl.m_8767_(ParticleTypes.f_123759_, this.m_20185_(), this.m_20186_() + 0.9,
                this.m_20189_(), 12, 0.3, 0.5, 0.3, 0.02);
        this.m_146870_();
    }

    /** Walk back to Chrollo while there is no target and he is far away. */
    private static final class FollowChrolloGoal extends Goal {
        private final BystanderEntity mob;
        /**
         * Starts at 0, so the first m_8037_ call decrements to -1 and paths at once.
         */
        private int repath;

        FollowChrolloGoal(final BystanderEntity mob) {
            this.mob = mob;
            this.m_7021_(EnumSet.of(Flag.MOVE));
        }

        @Override
        public boolean m_8036_() {
            ChrolloEntity o = mob.owner();
            // Requires no target and a distance value above 64; m_8045_ keeps going down to 16, so
            // the clone walks well inside the start range before stopping.
            return o != null && mob.m_5448_() == null && mob.m_20280_(o) > 64.0;
        }

        @Override
        public boolean m_8045_() {
            ChrolloEntity o = mob.owner();
            return o != null && mob.m_5448_() == null && mob.m_20280_(o) > 16.0;
        }

        @Override
        public void m_8037_() {
            ChrolloEntity o = mob.owner();
            // Returns while the countdown is still positive after decrementing, so a new path is
            // requested at most once every 10 ticks.
            if (o == null || --repath > 0) return;
            repath = 10;
            mob.m_21573_().m_5624_(o, 1.25);
        }

        @Override
        public void m_8041_() {
            // Stops navigation once the goal ends, such as when a target appears or the owner
            // comes close.
            mob.m_21573_().m_26573_();
        }
    }

    // ── Animation ───────────────────────────────────────────────────────────

    @Override
    public void registerControllers(final AnimatableManager.ControllerRegistrar controllers) {
        // Loops the walk animation while moving and the idle animation otherwise, each with a
        // 1-tick transition.
        controllers.add(new AnimationController<>(this, "movement_controller", 1, event -> {
            // no movement animation while in water
            if (m_20069_()) return PlayState.STOP;
            if (event.isMoving()) {
                event.getController().setAnimationSpeed(m_20142_() ? 1.7 : 1.0);
                return event.setAndContinue(RawAnimation.begin().thenLoop("animation.player_clone.walk"));
            }
            // Idle plays at half speed.
            event.getController().setAnimationSpeed(0.5);
            return event.setAndContinue(RawAnimation.begin().thenLoop("animation.player_clone.idle"));
        }));
        // punch animations only play when triggered
        controllers.add(new AnimationController<BystanderEntity>(this, "attack_controller", 1,
                state -> PlayState.STOP)
                .triggerableAnim("punch1", RawAnimation.begin().thenPlay("punch1"))
                .triggerableAnim("punch2", RawAnimation.begin().thenPlay("punch2")));
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return this.cache;
    }
}
