/*
 * Defines a cloud entity that follows a living owner and draws an aura around it. Color, scale,
 * type, owner id, hand tag and intro scale are kept in synced data entries. The owner itself is
 * held only as a plain reference, which the side where the level's f_46443_ is true rebuilds from
 * OWNER_ID. On each update the cloud moves to the owner's position plus a hand offset. A nonzero
 * hand hands offset, scale and stretch over to BarrierPose, timed by f_19797_. When the owner is
 * missing or removed, the other side calls m_146870_ on the cloud.
 */
package net.fendaza.entity.custom;

import net.fendaza.addon.BarrierPose;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.network.NetworkHooks;

import software.bernie.geckolib.animatable.GeoEntity;
import software.bernie.geckolib.core.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.core.animation.AnimatableManager;
import software.bernie.geckolib.core.animation.AnimationController;
import software.bernie.geckolib.core.animation.RawAnimation;
import software.bernie.geckolib.core.object.PlayState;
import software.bernie.geckolib.util.GeckoLibUtil;

public class AuraEntity extends Entity implements GeoEntity {
    /**
     * GeckoLib animation state for this entity, returned by getAnimatableInstanceCache.
     */
    private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);
    /**
     * Not synced; only its id travels through OWNER_ID, so on the f_46443_ side this stays null
     * until m_8119_ finds the entity by that id.
     */
    private LivingEntity owner;
    /**
     * setAuraColorIndex and setAuraColor both write this one entry, so whichever runs last wins.
     */
    private static final EntityDataAccessor<Integer> AURA_COLOR = SynchedEntityData.m_135353_(AuraEntity.class, EntityDataSerializers.f_135028_);
    private static final EntityDataAccessor<Float> AURA_SCALE = SynchedEntityData.m_135353_(AuraEntity.class, EntityDataSerializers.f_135029_);
    private static final EntityDataAccessor<Integer> AURA_TYPE = SynchedEntityData.m_135353_(AuraEntity.class, EntityDataSerializers.f_135028_);
    /**
     * Holds -1 until setOwner gets a non-null entity; m_8119_ treats -1 as "no owner to look up".
     */
    private static final EntityDataAccessor<Integer> OWNER_ID = SynchedEntityData.m_135353_(AuraEntity.class, EntityDataSerializers.f_135028_);
    /**
     * Zero marks a normal aura; any other value is passed to BarrierPose as a hand, and 3 also
     * registers the cloud as the torso node.
     */
    private static final EntityDataAccessor<Integer> HAND = SynchedEntityData.m_135353_(AuraEntity.class, EntityDataSerializers.f_135028_);
    // Full intro size; eased back to getAuraScale() over INTRO_TICKS when the aura appears.
    // Only the normal (non-barrier) aura uses this.
    private static final EntityDataAccessor<Float> INTRO_SCALE = SynchedEntityData.m_135353_(AuraEntity.class, EntityDataSerializers.f_135029_);
    /**
     * Length of the intro ease, compared against f_19797_ plus the partial tick.
     */
    public static final int INTRO_TICKS = 80;

    public AuraEntity(EntityType<?> type, Level level) {
        super(type, level);
        this.f_19794_ = true;
    }

    public void setAuraColorIndex(int index) {
        this.f_19804_.m_135381_(AURA_COLOR, index);
    }

    public int getAuraColorIndex() {
        return this.f_19804_.m_135370_(AURA_COLOR);
    }

    public void setOwner(LivingEntity entity) {
        this.owner = entity;
        // A null argument clears only the local reference; OWNER_ID keeps its previous value.
        if (entity != null) this.f_19804_.m_135381_(OWNER_ID, entity.m_19879_());
    }

    public LivingEntity getOwner() {
        return owner;
    }

    @Override
    protected void m_8097_() {
        // Starting values for every entry read by the getters, so no read ever finds an entry
        // unset.
        this.f_19804_.m_135372_(AURA_COLOR, 1);
        this.f_19804_.m_135372_(AURA_TYPE, 0);
        this.f_19804_.m_135372_(AURA_SCALE, 1.0F);
        // Zero disables the intro: for any non-negative target scale, the intro <= target check
        // returns the plain scale at once.
        this.f_19804_.m_135372_(INTRO_SCALE, 0.0F);
        this.f_19804_.m_135372_(OWNER_ID, -1);
        this.f_19804_.m_135372_(HAND, 0);
    }

    /** Tag this cloud as a hand node for the composite barrier; 0 means a normal aura. */
    public void setHand(int hand) {
        this.f_19804_.m_135381_(HAND, hand);
    }

    public int getHand() {
        return this.f_19804_.m_135370_(HAND);
    }

    /** Offset toward this cloud's hand; zero for the normal aura or when there is no owner. */
    private Vec3 handOffset() {
        int h = getHand();
        // A normal aura, or a cloud with no resolved owner, sits right on the owner target point.
        if (h == 0 || owner == null) return Vec3.f_82478_;
        return BarrierPose.blobOffset(owner, f_19797_, h);
    }

    /** Per-frame stretch factor of a barrier cloud; 1.0 for the normal aura. */
    public float getBarrierStretch() {
        int h = getHand();
        // The stretch is driven by the same hand and tick values that BarrierPose uses for scale
        // and offset.
        return h == 0 ? 1.0f : BarrierPose.blobStretch(h, f_19797_);
    }

    public void setAuraScale(float scale) {
        this.f_19804_.m_135381_(AURA_SCALE, scale);
    }

    /** Set the (bigger) scale the "appear" intro starts from. */
    public void setIntroScale(float scale) {
        this.f_19804_.m_135381_(INTRO_SCALE, scale);
    }

    /**
     * Normal-aura scale, eased from the bigger INTRO down to the real size over INTRO_TICKS. Barrier
     * clouds always get their plain scale.
     */
    public float getAuraScale(float partialTicks) {
        float target = getAuraScale();
        float intro = this.f_19804_.m_135370_(INTRO_SCALE);
        // Barrier clouds never ease, and an intro no larger than the target has nothing to shrink
        // from.
        if (intro <= target || getHand() != 0) return target;
        // Example with intro 3.0, target 1.0, f_19797_ 40 and partial 0: t is 0.5 and smoothstep
        // gives 0.5, so the result is 3.0 + (1.0 - 3.0) * 0.5 = 2.0.
        float t = (this.f_19797_ + partialTicks) / (float) INTRO_TICKS;
        // From tick 80 on, the scale is exactly the target, so the ease ends without overshoot.
        if (t >= 1.0f) return target;
        float e = t * t * (3.0f - 2.0f * t); // smoothstep
        return intro + (target - intro) * e;
    }

    /** Barrier clouds animate their own scale (BarrierPose); the normal aura keeps the stored value. */
    public float getAuraScale() {
        int hand = getHand();
        // For barrier clouds the stored AURA_SCALE is ignored here, so setAuraScale has no visible
        // effect on them.
        if (hand != 0) return BarrierPose.blobScale(hand, f_19797_);
        return this.f_19804_.m_135370_(AURA_SCALE);
    }

    public void setAuraColor(int color) {
        this.f_19804_.m_135381_(AURA_COLOR, color);
    }

    public int getAuraColor() {
        return this.f_19804_.m_135370_(AURA_COLOR);
    }

    public void setAuraType(int type) {
        this.f_19804_.m_135381_(AURA_TYPE, type);
    }

    public int getAuraType() {
        return this.f_19804_.m_135370_(AURA_TYPE);
    }

    @Override
    public void m_8119_() {
        super.m_8119_();
        // Lookup runs only while the reference is null. If the id finds nothing or a non-living
        // entity, it is tried again on the next update.
        if (this.m_9236_().f_46443_ && this.owner == null) {
            int ownerId = this.f_19804_.m_135370_(OWNER_ID);
            if (ownerId != -1) {
                Entity e = this.m_9236_().m_6815_(ownerId);
                if (e instanceof LivingEntity) this.owner = (LivingEntity) e;
            }
        }
        if (this.owner != null && !this.owner.m_213877_()) {
            if (this.owner instanceof Player player) {
                // The persistent value is stored plus one, so 0 means unset. Example: a stored 5
                // becomes color 4. Only Player owners are read, during the first five ticks or
                // while the color is 0.
                if (this.f_19797_ < 5 || this.getAuraColor() == 0) {
                    CompoundTag persistentData = player.getPersistentData();
                    int localAuraColor = persistentData.m_128451_("HxHCraft_PermanentAuraColor");
                    if (localAuraColor != 0) {
                        this.setAuraColor(localAuraColor - 1);
                    }
                }
            }
            if (this.m_9236_().f_46443_ && this.getHand() == 3) {
                // Keyed by the owner's id, so a later torso cloud for the same owner replaces an
                // earlier one in the map.
                BarrierPose.CLIENT.put(this.owner.m_19879_(), this); // this blob is the torso node
            }
            // Target is the owner's position, lifted slightly and shifted toward this cloud's hand.
            Vec3 hOff = this.handOffset();
            double targetX = this.owner.m_20185_() + hOff.f_82479_;
            double targetY = this.owner.m_20186_() + 0.10 + hOff.f_82480_;
            double targetZ = this.owner.m_20189_() + hOff.f_82481_;
            // Only the f_46443_ side smooths the motion; the other side snaps straight to the
            // target.
            if (this.m_9236_().f_46443_) {
                Vec3 ownerVel = this.owner.m_20184_();
                double speedSq = ownerVel.m_82556_();
                // Fast movement gets a stiffer pull; normal movement keeps a soft lag.
                double follow = speedSq > 0.7 ? 0.95 : 0.60;
                // At higher speeds, lead the target along the owner's motion.
                double leadX = speedSq > 0.6 ? ownerVel.f_82479_ * 0.30 : 0.0;
                double leadY = speedSq > 0.6 ? ownerVel.f_82480_ * 0.30 : 0.0;
                double leadZ = speedSq > 0.6 ? ownerVel.f_82481_ * 0.30 : 0.0;
                double lerpedX = Mth.m_14139_(follow, this.m_20185_(), targetX + leadX);
                double lerpedY = Mth.m_14139_(follow, this.m_20186_(), targetY + leadY);
                double lerpedZ = Mth.m_14139_(follow, this.m_20189_(), targetZ + leadZ);
                this.m_6034_(lerpedX, lerpedY, lerpedZ);
            } else {
                this.m_6034_(targetX, targetY, targetZ);
            }
        } else if (!this.m_9236_().f_46443_) {
            // On the f_46443_ side a missing owner only leaves the cloud in place; the other side
            // ends it here.
            this.m_146870_();
        }
    }

    @Override
    public void m_6453_(double x, double y, double z, float yaw, float pitch, int posRotationIncrements, boolean teleport) {}

    @Override
    public boolean m_20068_() { return true; }

    @Override
    public boolean m_6000_(double x, double y, double z) { return true; }

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar data) {
        // Transition length 0. Whenever the controller is stopped it restarts the looping "idle"
        // clip, so the cloud always idles.
        data.add(new AnimationController<>(this, "aura_controller", 0, event -> {
            if (event.getController().getAnimationState() == AnimationController.State.STOPPED)
                return event.setAndContinue(RawAnimation.begin().thenLoop("idle"));
            return PlayState.CONTINUE;
        }));
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return cache;
    }

    @Override
    public boolean m_6087_() { return false; }
    @Override
    public boolean m_6094_() { return false; }
    @Override
    public boolean m_5829_() { return false; }
    @Override
    protected void m_7378_(CompoundTag compound) {}
    @Override
    protected void m_7380_(CompoundTag compound) {}

    @Override
    public Packet<ClientGamePacketListener> m_5654_() {
        // Forge's spawn packet for modded entities.
        return NetworkHooks.getEntitySpawningPacket(this);
    }

    @Override
    public boolean m_6783_(double distance) {
        // Render within 64 blocks (distance is squared)
        double maxRenderDist = 4096.0;
        return distance < maxRenderDist;
    }
}
