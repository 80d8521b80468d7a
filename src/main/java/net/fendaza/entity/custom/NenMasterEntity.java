/*
 * Defines an NPC that fights monsters and anything that hurts it, using GeckoLib for walk, idle
 * and punch animations. While it has a live target, it sets a Nen flag, raises its damage
 * attribute and keeps an AuraEntity owned by itself at its position. Losing the target reverses
 * all three. The awakening calls freeze the AI and publish ARMS_OUT for the arms-out pose. A
 * main-hand interaction opens NenMasterScreen for this entity's id on the m_5776_ side.
 */
package net.fendaza.entity.custom;

import net.fendaza.addon.NpcPose;
import net.fendaza.addon.SwingUtil;
import net.fendaza.addon.mixin.NenMasterAccess;
import net.fendaza.entity.ModEntities;
import net.fendaza.entity.client.gui.NenMasterScreen;
import net.minecraft.client.Minecraft;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.SpawnGroupData;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.MeleeAttackGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.ai.goal.WaterAvoidingRandomStrollGoal;
import net.minecraft.world.entity.ai.goal.target.HurtByTargetGoal;
import net.minecraft.world.entity.ai.goal.target.NearestAttackableTargetGoal;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

import org.jetbrains.annotations.Nullable;

import software.bernie.geckolib.animatable.GeoEntity;
import software.bernie.geckolib.core.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.core.animation.AnimatableManager;
import software.bernie.geckolib.core.animation.AnimationController;
import software.bernie.geckolib.core.animation.RawAnimation;
import software.bernie.geckolib.core.object.PlayState;
import software.bernie.geckolib.util.GeckoLibUtil;

/**
 * Nen Master NPC.
 */
public class NenMasterEntity extends PathfinderMob implements GeoEntity, NpcPose, NenMasterAccess {

    private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);
    /**
     * Synced so that both sides see the pose; armsOut reads it for the NpcPose interface.
     */
    private static final EntityDataAccessor<Boolean> ARMS_OUT = SynchedEntityData.m_135353_(NenMasterEntity.class, EntityDataSerializers.f_135035_);

    @Override public boolean armsOut() { return this.f_19804_.m_135370_(ARMS_OUT); }

    /**
     * Overrides the GeckoLib trigger. On the side where f_46443_ is false, names starting with
     * "punch" only force a main-hand swing; other names, such as "awaken", do nothing here.
     */
    @Override public void triggerAnim(String controllerName, String animName) {
        if (!this.m_9236_().f_46443_) {
            if (animName.startsWith("punch")) SwingUtil.forceSwing(this, InteractionHand.MAIN_HAND);
        }
    }

    @Override
    public SpawnGroupData m_6518_(ServerLevelAccessor level, DifficultyInstance difficulty, MobSpawnType reason, @Nullable SpawnGroupData spawnData, @Nullable CompoundTag dataTag) {
        // Stats are set before super runs, so every path through this method starts from the fixed
        // master values.
        if (!this.m_9236_().f_46443_) {
            applyMasterNenScaling();
        }
        return super.m_6518_(level, difficulty, reason, spawnData, dataTag);
    }

    @Override
    protected void m_8099_() {
        super.m_8099_();
        // Retaliation outranks the monster search, so whoever hurt it becomes the target first.
        this.f_21346_.m_25352_(1, new HurtByTargetGoal(this));
        this.f_21346_.m_25352_(2, new NearestAttackableTargetGoal<>(this, Monster.class, true));

        // With a target, it closes in at 1.2 times its speed; taking a target is also what
        // switches the aura on in m_8119_.
        this.f_21345_.m_25352_(1, new MeleeAttackGoal(this, 1.2D, true));
        this.f_21345_.m_25352_(3, new FloatGoal(this));
        this.f_21345_.m_25352_(5, new WaterAvoidingRandomStrollGoal(this, 1.0D));
        this.f_21345_.m_25352_(6, new LookAtPlayerGoal(this, Player.class, 8.0F));
        this.f_21345_.m_25352_(7, new RandomLookAroundGoal(this));
    }

    private boolean awakening = false;

    /**
     * Starts the awakening pose: drops the target, stops moving, disables AI and puts the arms out.
     */
    public void beginAwakening() {
        // The flag is local and not synced; the other side learns of the pose only through
        // ARMS_OUT.
        this.awakening = true;
        this.m_6710_(null);
        this.m_21573_().m_26573_();
        this.m_21557_(true);
        this.f_19804_.m_135381_(ARMS_OUT, true);
    }

    /**
     * Ends the awakening pose and re-enables AI.
     */
    public void endAwakening() {
        this.awakening = false;
        this.f_19804_.m_135381_(ARMS_OUT, false);
        this.m_21557_(false);
    }

    /**
     * Whether the awakening pose is active.
     */
    public boolean isAwakening() { return this.awakening; }

    /**
     * Passed as the color index of the spawned aura. AuraEntity only overrides the color for
     * Player owners, so it stays 0 here.
     */
    private static final int AURA_COLOR = 0;

    /**
     * Flipped after each landed hit to alternate between "punch1" and "punch2".
     */
    private boolean isPunch1 = true;
    /**
     * Both fields are kept in memory only and are not written to any tag.
     */
    private boolean isNenActive = false;
    private AuraEntity npcMstrAura = null;

    public static AttributeSupplier.Builder createAttributes() {
        // Base values. applyMasterNenScaling later raises speed to 0.35 and overwrites damage.
        return Mob.m_21552_()
                .m_22268_(Attributes.f_22276_, 100.0D)
                .m_22268_(Attributes.f_22279_, 0.3D)
                .m_22268_(Attributes.f_22281_, 6.0D);
    }

    /**
     * Sets the master's base health, movement speed and damage.
     */
    public void applyMasterNenScaling() {
        double finalHP = 100.0;

        // 1. Health
        if (this.m_21051_(Attributes.f_22276_) != null) {
            this.m_21051_(Attributes.f_22276_).m_22100_(finalHP);
            // Current health is set along with the maximum, so the master starts at full 100.
            this.m_21153_((float)finalHP);
        }

        // 2. Speed
        if (this.m_21051_(Attributes.f_22279_) != null) {
            this.m_21051_(Attributes.f_22279_).m_22100_(0.35D);
        }

        // 3. Damage scaling via Aura logic
        updateMasterDamageBuff(false);
    }

    /**
     * Applies the scaled damage attribute for a fixed hatsu level of 50.
     * @param auraActive whether Ren (aura) is active, which adds a damage bonus.
     */
    public void updateMasterDamageBuff(boolean auraActive) {
        double BASE_DMG = 6.0;
        float SCALE = 0.1F;
        float DMG_REN_BONUS = 0.2F;
        int hatsuLvl = 50;

        // Worked numbers: sqrt(50) is about 7.071. Idle gives renFactor 1.707 and damage about
        // 10.24. With aura active the factor becomes 3.121 and damage about 18.73.
        float lvlFactor = (float) Math.sqrt(hatsuLvl);
        float renFactor = 1.0F + (lvlFactor * SCALE);

        if (auraActive) {
            renFactor += lvlFactor * DMG_REN_BONUS;
        }

        double finalDmg = BASE_DMG * renFactor;

        if (this.m_21051_(Attributes.f_22281_) != null) {
            this.m_21051_(Attributes.f_22281_).m_22100_(finalDmg);
        }
    }

    @Override
    public void m_142687_(Entity.RemovalReason reason) {
        // The owned aura is ended before this entity goes away, so no cloud is left without its
        // owner.
        if (npcMstrAura != null && !npcMstrAura.m_213877_()) {
            npcMstrAura.m_146870_();
            npcMstrAura = null;
        }
        super.m_142687_(reason);
    }

    @Override
    public boolean m_7327_(Entity target) {
        // Read from the attribute, so the aura damage buff applies to every hit.
        float damage = (float) this.m_21133_(Attributes.f_22281_);
        
        boolean didHit = target.m_6469_(this.m_269291_().m_269333_(this), damage);

        // Sound, particles and the punch name change only after a landed hit, in a ServerLevel.
        if (didHit && !this.m_9236_().m_5776_() && this.m_9236_() instanceof ServerLevel serverLev) {
            String anim = isPunch1 ? "punch1" : "punch2";
            isPunch1 = !isPunch1;

            // Punch

            this.triggerAnim("attack_controller", anim);

            serverLev.m_5594_(null, this.m_20183_(), SoundEvents.f_12316_, SoundSource.NEUTRAL, 1.0F, 0.9F);
            
            Vec3 lookFwd = this.m_20154_();
            // Impact point is 1.2 blocks ahead along the horizontal look direction and 1.2 blocks
            // up.
            double ix = this.m_20185_() + lookFwd.f_82479_ * 1.2;
            double iy = this.m_20186_() + 1.2;
            double iz = this.m_20189_() + lookFwd.f_82481_ * 1.2;
            serverLev.m_8767_(ParticleTypes.f_235902_, ix, iy, iz, 1, 0, 0, 0, 0);
        }

        // Swing arm on miss
        if (!didHit && !this.m_9236_().m_5776_()) {
            // A miss still swings the arm, so the attack is visible either way.
            SwingUtil.forceSwing(this, InteractionHand.MAIN_HAND);
        }

        return didHit;
    }

    public NenMasterEntity(EntityType<? extends PathfinderMob> entityType, Level level) {
        super(entityType, level);
    }

    @Override
    protected void m_8097_() {
        super.m_8097_();
        // Must be defined here, or armsOut would read an unregistered entry.
        this.f_19804_.m_135372_(ARMS_OUT, false);
    }

    @Override
    public void m_8119_() {
        super.m_8119_();
        
        // Server logic, handle aura
        if (!this.m_9236_().m_5776_() && this.m_9236_() instanceof ServerLevel serverLev) {
            // Aura will only be active when physically engaging (has a target).
            LivingEntity target = this.m_5448_();
            // The aura changes state only on a transition, so activate and deactivate each run
            // once per change, not on every update.
            boolean inCombat = target != null && target.m_6084_();
            
            if (inCombat && !isNenActive) {
                activateNenAura(serverLev);
            } else if (!inCombat && isNenActive) {
                deactivateNenAura();
            }
            
            // Keep the Aura synced to position
            if (isNenActive && npcMstrAura != null) {
                // If the aura was removed elsewhere, the reference is dropped. A new one appears
                // only after the state turns off and back on.
                if (npcMstrAura.m_213877_()) {
                    npcMstrAura = null;
                } else {
                    // Pinned to the master's feet; AuraEntity also moves itself toward its owner
                    // in its own update.
                    npcMstrAura.m_6034_(this.m_20185_(), this.m_20186_(), this.m_20189_());
                }
            }
        }
    }

    private void activateNenAura(ServerLevel serverLev) {
        isNenActive = true;
        updateMasterDamageBuff(true);
        
        // Spawn Aura Entity
        if (npcMstrAura == null || npcMstrAura.m_213877_()) {
            npcMstrAura = new AuraEntity(ModEntities.AURA_ENTITY.get(), serverLev);
            npcMstrAura.setOwner(this);
            npcMstrAura.setAuraColorIndex(AURA_COLOR);
            npcMstrAura.m_6034_(this.m_20185_(), this.m_20186_(), this.m_20189_());
            serverLev.m_7967_(npcMstrAura);
        }
        
        // Visual effect for activation
        serverLev.m_5594_(null, this.m_20183_(), SoundEvents.f_11736_, SoundSource.HOSTILE, 1.0F, 1.2F);
        // A single particle at body height marks the activation.
        serverLev.m_8767_(ParticleTypes.f_123747_, this.m_20185_(), this.m_20186_() + 1.0, this.m_20189_(), 1, 0, 0, 0, 0);
    }
    
    @Override
    public boolean hxh$isNenActive() { return isNenActive; }

    @Override
    public void hxh$deactivateNenAura() { deactivateNenAura(); }

    private void deactivateNenAura() {
        isNenActive = false;
        updateMasterDamageBuff(false);
        if (npcMstrAura != null) {
            // Cleared unconditionally, so a later activation always spawns a fresh aura.
            npcMstrAura.m_146870_();
            npcMstrAura = null;
        }
        
        if (this.m_9236_() instanceof ServerLevel serverLev) {
            serverLev.m_5594_(null, this.m_20183_(), SoundEvents.f_11738_, SoundSource.HOSTILE, 1.0F, 0.8F);
        }
    }

    // ── GeckoLib animation controllers ─────────────────────────────────
    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        controllers.add(new AnimationController<>(this, "movement_controller", 1, event -> {

            // When swimming, stop processing only this controller.
            if (this.m_20069_()) {
                // Stops only this controller; attack triggers keep working while in water.
                return PlayState.STOP;
            }

            // Handle walking/idle.
            if (event.isMoving()) {
                event.getController().setAnimationSpeed(1.0);
                return event.setAndContinue(RawAnimation.begin().thenLoop("animation.player_clone.walk"));
            }

            // Idle plays at half speed, while walking plays at full speed.
            event.getController().setAnimationSpeed(0.5);
            return event.setAndContinue(RawAnimation.begin().thenLoop("animation.player_clone.idle"));
        }));


        // The state handler always returns STOP, so these clips play only when triggered by name.
        controllers.add(new AnimationController<>(this, "attack_controller", 1, state -> PlayState.STOP)
                .triggerableAnim("punch1", RawAnimation.begin().thenPlay("punch1"))
                .triggerableAnim("punch2", RawAnimation.begin().thenPlay("punch2"))
                .triggerableAnim("awaken", RawAnimation.begin().thenPlay("awaken"))
        );
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return cache;
    }

    @Override
    protected InteractionResult m_6071_(Player player, InteractionHand hand) {
        // Returns SUCCESS on both sides for the main hand, but only the m_5776_ side opens the
        // screen. The off hand falls through to super.
        if (hand == InteractionHand.MAIN_HAND) {
            // Open Nen Master GUI
            if (this.m_9236_().m_5776_()) {
                ClientScreenHandler.openNenMasterScreen(this.m_19879_());
            }
            return InteractionResult.SUCCESS;
        }
        return super.m_6071_(player, hand);
    }

    private static class ClientScreenHandler {
        @OnlyIn(Dist.CLIENT)
        public static void openNenMasterScreen(int entityId) {
            Minecraft.m_91087_().m_91152_(new NenMasterScreen(entityId));
        }
    }
}
