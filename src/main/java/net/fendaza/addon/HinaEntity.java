/*
 * Defines a persistent NPC that is hard to hurt, asks the client to open her screen on
 * right-click, and shows a ritual pose through the synced ARMS_OUT flag. beginRitual stops her,
 * switches AI off and raises the flag; endRitual lowers it and restores AI. Once a second the
 * server tick checks that Exorcism still has a ritual for her UUID, and calls endRitual if not.
 * GeckoLib controllers pick walk or idle loops and hold a triggerable one-shot.
 */
package net.fendaza.addon;

import net.fendaza.addon.network.AddonNetwork;
import net.fendaza.addon.network.PacketHinaOpen;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.ai.goal.WaterAvoidingRandomStrollGoal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

import software.bernie.geckolib.animatable.GeoEntity;
import software.bernie.geckolib.core.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.core.animation.AnimatableManager;
import software.bernie.geckolib.core.animation.AnimationController;
import software.bernie.geckolib.core.animation.RawAnimation;
import software.bernie.geckolib.core.object.PlayState;
import software.bernie.geckolib.util.GeckoLibUtil;

/**
 * Hina, an NPC that opens her screen on right-click.
 *
 * <p>While an <em>Exorcism</em> ritual runs for her, her arms stretch out and her AI
 * is switched off so she stays in place.
 */
public class HinaEntity extends PathfinderMob implements GeoEntity, NpcPose {

    /** Synced so the client can draw the arms-out pose. */
    private static final EntityDataAccessor<Boolean> ARMS_OUT =
            SynchedEntityData.m_135353_(HinaEntity.class, EntityDataSerializers.f_135035_);

    private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);

    public HinaEntity(EntityType<? extends PathfinderMob> type, Level level) {
        super(type, level);
        m_21530_(); // she shouldn't despawn
    }

    /**
     * Built into the attribute map registered in HinaEvents: mob defaults plus 40 max health and
     * 0.25 movement speed.
     */
    public static AttributeSupplier.Builder createAttributes() {
        return Mob.m_21552_()
                .m_22268_(Attributes.f_22276_, 40.0)
                .m_22268_(Attributes.f_22279_, 0.25);
    }

    @Override
    protected void m_8097_() {
        // The super call registers the inherited data first; ARMS_OUT starts false so a new Hina
        // stands normally until beginRitual.
        super.m_8097_();
        this.f_19804_.m_135372_(ARMS_OUT, false);
    }

    @Override
    public boolean armsOut() {
        return this.f_19804_.m_135370_(ARMS_OUT);
    }

    @Override
    protected void m_8099_() {
        // Lower numbers win when goals compete for the same flags, so keeping afloat in water
        // comes before strolling, looking at players and idle glancing.
        this.f_21345_.m_25352_(0, new FloatGoal(this));
        this.f_21345_.m_25352_(5, new WaterAvoidingRandomStrollGoal(this, 0.6));
        this.f_21345_.m_25352_(6, new LookAtPlayerGoal(this, Player.class, 8.0f));
        this.f_21345_.m_25352_(7, new RandomLookAroundGoal(this));
    }

    @Override
    public boolean m_6785_(double distanceToClosestPlayer) {
        return false;
    }

    @Override
    public boolean m_6673_(DamageSource source) {
        // Invulnerable to everything except damage tagged to bypass invulnerability or, through
        // m_19390_, damage from a creative-mode player.
        return !source.m_269533_(DamageTypeTags.f_268738_) && !source.m_19390_();
    }

    @Override
    public void m_8119_() {
        super.m_8119_();
        // Ritual bookkeeping runs only on the server; the client just reads the synced flag.
        if (m_9236_().f_46443_) return;
        // A ritual that ended without calling endRitual leaves her rooted,
        // so settle back once no ritual is running for her.
        if (this.f_19797_ % 20 == 0 && armsOut() && !Exorcism.hasRitualFor(m_20148_())) {
            endRitual();
        }
    }

    /** Stop, switch off the AI and hold the arms out for the ritual. */
    public void beginRitual() {
        // Dropping the current path before switching AI off leaves no half-finished walk to resume
        // when endRitual turns AI back on.
        this.m_21573_().m_26573_();
        this.m_21557_(true);
        this.f_19804_.m_135381_(ARMS_OUT, true);
    }

    /** Lower the arms and resume normal AI. */
    public void endRitual() {
        this.f_19804_.m_135381_(ARMS_OUT, false);
        this.m_21557_(false);
    }

    @Override
    protected InteractionResult m_6071_(Player player, InteractionHand hand) {
        // Off-hand clicks fall through to default handling so one click does not send the open
        // packet twice.
        if (hand != InteractionHand.MAIN_HAND) {
            return super.m_6071_(player, hand);
        }
        if (!m_9236_().f_46443_ && player instanceof ServerPlayer sp) {
            // A player already in a ritual gets nothing; otherwise the packet carries her network
            // id and the player's remaining Exorcism cooldown for the screen.
            if (!Exorcism.inRitual(sp)) {
                AddonNetwork.sendToPlayer(
                        new PacketHinaOpen(m_19879_(), Exorcism.cooldownLeft(sp)), sp);
            }
        }
        // sidedSuccess gives SUCCESS on the client and CONSUME on the server, so the click ends
        // here on both sides even when no packet was sent.
        return InteractionResult.m_19078_(m_9236_().f_46443_);
    }

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        // Idle/walk loop; nothing plays while in water.
        controllers.add(new AnimationController<>(this, "movement_controller", 1, event -> {
            if (m_20069_()) return PlayState.STOP;
            if (event.isMoving()) {
                event.getController().setAnimationSpeed(1.0);
                return event.setAndContinue(RawAnimation.begin().thenLoop("animation.player_clone.walk"));
            }
            // Idle plays at half speed; walking sets speed back to 1 because the controller keeps
            // the last value set.
            event.getController().setAnimationSpeed(0.5);
            return event.setAndContinue(RawAnimation.begin().thenLoop("animation.player_clone.idle"));
        }));
        // One-shot "awaken" animation, played only when triggered.
        controllers.add(new AnimationController<>(this, "attack_controller", 1, state -> PlayState.STOP)
                .triggerableAnim("awaken", RawAnimation.begin().thenPlay("awaken")));
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return cache;
    }
}
