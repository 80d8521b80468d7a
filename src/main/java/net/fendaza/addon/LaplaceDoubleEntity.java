/*
 * Defines a mob that stands in for a player. copyFrom must run once with the owner; it sets the
 * owner UUID, the anchor point, the name, the equipment, the base attributes and the Nen
 * multipliers. After that, the server tick drives everything. Each tick swings at the current
 * target by hand, enters Ren while a live target exists and leaves it after a quiet spell. The
 * tick also removes the double once LaplaceDevil.owns has failed for more than 20 ticks in a row.
 * Incoming damage is divided by the Nen form factor and outgoing damage is multiplied by it.
 */
package net.fendaza.addon;

import java.util.EnumSet;
import java.util.Optional;
import java.util.UUID;

import net.fendaza.abilities.AbilityRegistry;
import net.fendaza.abilities.Combat;
import net.fendaza.entity.ModEntities;
import net.fendaza.entity.custom.AuraEntity;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.ai.goal.MeleeAttackGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.ai.goal.target.HurtByTargetGoal;
import net.minecraft.world.entity.ai.goal.target.NearestAttackableTargetGoal;
import net.minecraft.world.entity.ai.util.DefaultRandomPos;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * The "double" of Laplace's Devil. A mob that copies its owner's name,
 * equipment and base stats, fights hostile mobs near the spot it was
 * created at, and vanishes once its owner no longer owns it.
 */
public class LaplaceDoubleEntity extends PathfinderMob {

    // Owning player's UUID, kept in synced entity data.
    private static final EntityDataAccessor<Optional<UUID>> OWNER =
            SynchedEntityData.m_135353_(LaplaceDoubleEntity.class, EntityDataSerializers.f_135041_);

    // Base walking speeds of a player and of this mob, used to scale the owner's speed.
    private static final double PLAYER_BASE_SPEED = 0.1;
    private static final double MOB_WALK_SPEED = 0.23;

    /**
     * Set only by copyFrom to the owner's position at that moment. While it is null,
     * WanderNearAnchorGoal never starts.
     */
    private Vec3 anchor;          // where to loiter
    /**
     * Reset whenever LaplaceDevil.owns confirms ownership; the double is removed on the tick this
     * passes 20.
     */
    private int orphanTicks;      // consecutive ticks not owned by its owner
    /**
     * Ticks left before attackTick may swing again: set to ATTACK_GAP_TICKS (10) on each swing and
     * counted down once per server tick.
     */
    private int attackCooldown;
    /**
     * Keeps the death message to at most one broadcast per double.
     */
    private boolean announcedDeath;
    /**
     * Null whenever no aura is tracked. enterRen spawns one only while this is null, and dropRen
     * resets it.
     */
    private AuraEntity ren;       // aura shown while in Ren
    /**
     * A fixed UUID lets applyAuraState remove the previous speed modifier before adding the new
     * one, so modifiers never stack.
     */
    private static final UUID MOD_TEN_SPEED =
            UUID.fromString("c7a91000-0000-4000-8000-000000000001");
    /**
     * Nen values copied from the owner in copyFrom. With the defaults (0 bonuses, 1 for the
     * multipliers), a swing deals 5 × 1 × 1 × (1 + 0) = 5 and incoming damage is unchanged.
     */
    private float tenBonus;
    private float tenSpeed;
    private float renMult = 1.0F;
    private float spirit = 1.0F;
    private float affDealt = 1.0F;
    private float affTaken = 1.0F;
    private int auraColor;
    private float auraScale = 1.0F;
    /**
     * While true, renMult multiplies both the form bonus and the speed modifier.
     */
    private boolean inRen;
    /**
     * Consecutive ticks in Ren without a live target. Ren ends on the tick this exceeds
     * REN_LINGER_TICKS, so the 101st idle tick.
     */
    private int noTargetTicks;

    public LaplaceDoubleEntity(EntityType<? extends PathfinderMob> type, Level level) {
        super(type, level);
        // No experience, never despawns, picks up no loot.
        this.f_21364_ = 0;
        this.m_21530_();
        this.m_21553_(false);
    }

    /**
     * Default attributes for the entity type. The values copyFrom sets later replace these
     * defaults; the rest keep the figures given here.
     */
    public static AttributeSupplier.Builder createAttributes() {
        return Mob.m_21552_()
                .m_22268_(Attributes.f_22276_, 20.0)
                .m_22268_(Attributes.f_22279_, MOB_WALK_SPEED) // overridden by copyFrom
                .m_22268_(Attributes.f_22281_, 1.0)
                .m_22268_(Attributes.f_22282_, 0.0)
                .m_22268_(Attributes.f_22284_, 0.0)
                .m_22268_(Attributes.f_22285_, 0.0)
                .m_22268_(Attributes.f_22277_, 40.0);
    }

    @Override
    protected void m_8097_() {
        super.m_8097_();
        // The owner slot starts empty, so ownerId returns null until copyFrom fills it.
        this.f_19804_.m_135372_(OWNER, Optional.empty());
    }

    /** Owner player UUID, or null if unset. */
    public UUID ownerId() {
        return this.f_19804_.m_135370_(OWNER).orElse(null);
    }

    @Override
    protected void m_8099_() {
        this.f_21345_.m_25352_(0, new FloatGoal(this));
        // Chase the target with this goal; the strikes themselves happen in attackTick.
        this.f_21345_.m_25352_(2, new MeleeAttackGoal(this, LaplaceDevilTuning.DOUBLE_CHASE_SPEED, true) {
            // Empty on purpose: the goal only paths toward the target and never performs its own
            // attack, so every hit comes from attackTick.
            @Override protected void m_6739_(LivingEntity t, double d) { }
        });
        // Loiter near the anchor only while no target is engaged.
        this.f_21345_.m_25352_(5, new WanderNearAnchorGoal(this));
        this.f_21345_.m_25352_(8, new RandomLookAroundGoal(this));
        // Retaliate, and target monsters within 16 blocks.
        this.f_21346_.m_25352_(1, new HurtByTargetGoal(this));
        // The distance is compared squared, and 256.0 is 16 × 16.
        this.f_21346_.m_25352_(2, new NearestAttackableTargetGoal<>(this, Monster.class, 10, true, false,
                m -> !(m instanceof LaplaceDoubleEntity) && m.m_20280_(this) <= 256.0));
    }

    /** Copy a player's current state onto this double. */
    public void copyFrom(ServerPlayer owner) {
        // Once the UUID is stored, ownerId, the ally check and the ownership test in the tick all
        // recognise the owner.
        this.f_19804_.m_135381_(OWNER, Optional.of(owner.m_20148_()));
        // The anchor is fixed here, so the double loiters around this point rather than following
        // the owner.
        this.anchor = owner.m_20182_();
        this.m_6593_(owner.m_7755_());
        // Show the owner's name and copy their equipment, which never drops.
        this.m_20340_(true);
        for (EquipmentSlot slot : EquipmentSlot.values()) {
            this.m_8061_(slot, owner.m_6844_(slot).m_41777_());
            this.m_21409_(slot, 0.0F);
        }
        // Base stats without equipment bonuses; speed ignores sprinting and is
        // scaled from player to mob walking speed.
        double base = owner.m_21133_(Attributes.f_22279_)
                / (owner.m_20142_() ? 1.3 : 1.0);
        set(Attributes.f_22276_, owner.m_21233_());
        set(Attributes.f_22284_, owner.m_21133_(Attributes.f_22284_) - itemBonus(owner, Attributes.f_22284_));
        set(Attributes.f_22285_, owner.m_21133_(Attributes.f_22285_) - itemBonus(owner, Attributes.f_22285_));
        set(Attributes.f_22281_, Math.max(1.0, owner.m_21133_(Attributes.f_22281_)
                - itemBonus(owner, Attributes.f_22281_)));
        set(Attributes.f_22278_, owner.m_21133_(Attributes.f_22278_));
        set(Attributes.f_22279_, Math.max(0.05, base / PLAYER_BASE_SPEED * MOB_WALK_SPEED));
        NenAddonData d = NenAddonData.get(owner);
        Combat c = Combat.get(owner);
        this.tenBonus = d.tenBonus();
        this.tenSpeed = d.tenSpeedBonus();
        // Twice the owner's REN vow power. It only takes effect while inRen.
        this.renMult = 2.0F * Vows.power(owner, "REN");
        // Without Combat state, spirit, affDealt and affTaken keep their current values.
        if (c != null) {
            // Spirit grows with the square root of the Hatsu level, and negative levels count as
            // 0. Example: level 25 gives 1 + 5 × 0.1 = 1.5.
            this.spirit = 1.0F + (float) Math.sqrt(Math.max(0, c.getHatsuLevel())) * 0.1F;
            int type = d.effType(c);
            this.affDealt = Affinity.dealt(type);
            this.affTaken = Affinity.taken(type);
        }
        // Stored one below the registry value and passed unchanged to the aura in enterRen.
        this.auraColor = AbilityRegistry.getOrCreatePlayerAuraColor(owner) - 1;
        this.auraScale = d.renScale();
        // Starts outside Ren, so the speed modifier is installed at its non-Ren strength.
        this.inRen = false;
        applyAuraState();
        // Health copies the owner's current health, capped at the max-health value just copied
        // from the owner.
        m_21153_(Math.min(owner.m_21223_(), m_21233_()));
    }

    /**
     * Clamps every copied value at zero, so an item bonus larger than the total never yields a
     * negative base. Speed example: a sprinting owner at 0.13 gives 0.13 / 1.3 = 0.1, then 0.1 /
     * 0.1 × 0.23 = 0.23.
     */
    private void set(Attribute attr, double value) {
        AttributeInstance instance = this.m_21051_(attr);
        if (instance != null) instance.m_22100_(Math.max(0.0, value));
    }

    /**
     * Sums only ADDITION modifiers that each non-empty stack grants in its own slot; multiplying
     * modifiers from items are not subtracted. Example: a total of 20 with 15 added by items
     * leaves 5 as the copied base.
     */
    private static double itemBonus(ServerPlayer owner, Attribute attr) {
        double sum = 0.0;
        for (EquipmentSlot slot : EquipmentSlot.values()) {
            ItemStack stack = owner.m_6844_(slot);
            if (stack.m_41619_()) continue;
            for (AttributeModifier modifier : stack.m_41638_(slot).get(attr)) {
                if (modifier.m_22217_() == AttributeModifier.Operation.ADDITION) {
                    sum += modifier.m_22218_();
                }
            }
        }
        return sum;
    }

    /**
     * Example: tenBonus 0.5 with renMult 2 gives 0.5 outside Ren and 1.0 in Ren. Outgoing damage
     * is then scaled by 1.5 or 2.0, and incoming damage is divided by the same factor.
     */
    private float formBonus() {
        return tenBonus * (inRen ? renMult : 1.0f);
    }

    /**
     * Removes the fixed-UUID modifier and re-adds it, so repeated calls replace it. MULTIPLY_TOTAL
     * scales speed by 1 plus the amount. Example: tenSpeed 0.2 with renMult 2 gives ×1.4 in Ren
     * and ×1.2 outside.
     */
    private void applyAuraState() {
        AttributeInstance speed = this.m_21051_(Attributes.f_22279_);
        if (speed != null) {
            speed.m_22120_(MOD_TEN_SPEED);
            speed.m_22118_(new AttributeModifier(MOD_TEN_SPEED, "Laplace double Nen",
                    tenSpeed * (inRen ? renMult : 1.0f),
                    AttributeModifier.Operation.MULTIPLY_TOTAL));
        }
        // Applied on every call with a positive tenSpeed, in Ren and out of it alike, with
        // duration -1.
        if (tenSpeed > 0.0f) this.m_7292_(new MobEffectInstance(
                MobEffects.f_19603_, -1, 1, false, false));
    }

    /**
     * Returns at once if already in Ren, so the tick can call it on every targeted tick without
     * spawning a second aura.
     */
    private void enterRen() {
        if (inRen) return;
        inRen = true;
        applyAuraState();
        // The aura spawns only on the server and only when none is tracked. It is placed 0.1 above
        // the double's feet with the double as its owner.
        if (this.m_9236_() instanceof ServerLevel level && ren == null) {
            AuraEntity aura = new AuraEntity(ModEntities.AURA_ENTITY.get(), level);
            aura.setOwner(this);
            aura.setAuraColorIndex(auraColor);
            aura.setAuraType(0);
            aura.setAuraScale(auraScale);
            aura.m_6034_(this.m_20185_(), this.m_20186_() + 0.1, this.m_20189_());
            level.m_7967_(aura);
            ren = aura;
        }
    }

    /**
     * Counterpart of enterRen: it restores non-Ren speed and removes the aura.
     */
    private void leaveRen() {
        if (!inRen) return;
        inRen = false;
        applyAuraState();
        dropRen();
    }

    /**
     * Removes the aura unless it is already removed, and forgets it either way.
     */
    private void dropRen() {
        if (ren != null && !ren.m_213877_()) ren.m_146870_();
        ren = null;
    }

    @Override
    public void m_142687_(Entity.RemovalReason reason) {
        // The aura is dropped first, so it never outlives the double, whatever the removal reason.
        dropRen();
        super.m_142687_(reason);
    }

    /**
     * Damage outside the excluded tag is scaled before normal handling. Example: 10 damage with
     * affTaken 1 and formBonus 1 becomes 10 × 1 / 2 = 5.
     */
    @Override
    public boolean m_6469_(DamageSource source, float amount) {
        if (!source.m_269533_(DamageTypeTags.f_268738_)) {
            amount *= affTaken / (1.0f + formBonus());
        }
        boolean hit = super.m_6469_(source, amount);
        // After a landed hit, a living attacker that is neither this double nor an ally becomes
        // the target. The owner counts as an ally, so the owner's hits never turn the double on
        // them.
        if (hit && !this.m_9236_().f_46443_
                && source.m_7639_() instanceof LivingEntity attacker
                && attacker != this && attacker.m_6084_()
                && !this.m_7307_(attacker)) {
            this.m_6710_(attacker);
        }
        return hit;
    }

    /**
     * Called each server tick. The cooldown always counts down first; a swing then needs a live
     * target whose distance minus half its width is at most 2, with a height gap of at most 2.5.
     */
    private void attackTick() {
        if (attackCooldown > 0) attackCooldown--;
        LivingEntity t = this.m_5448_();
        if (t == null || !t.m_6084_() || attackCooldown > 0) return;
        if (this.m_20270_(t) - t.m_20205_() * 0.5 > 2.0
                || Math.abs(t.m_20186_() - this.m_20186_()) > 2.5) return;
        this.m_21563_().m_24960_(t, 60.0f, 60.0f);
        attackCooldown = LaplaceDevilTuning.ATTACK_GAP_TICKS;
        this.m_6674_(InteractionHand.MAIN_HAND);
        float range = LaplaceDevilTuning.ATTACK_RANGE;
        // Example: spirit 1.5, affDealt 1 and formBonus 0.5 give 5 × 1.5 × 1 × 1.5 = 11.25 per
        // victim.
        float total = LaplaceDevilTuning.ATTACK_DAMAGE * spirit * affDealt * (1.0f + formBonus());
        Vec3 dir = new Vec3(t.m_20185_() - this.m_20185_(), 0,
                t.m_20189_() - this.m_20189_());
        // When the target stands almost exactly above or below, the horizontal offset is near
        // zero. In that case the double's own direction vector is used, so normalising never
        // divides by a tiny length.
        dir = dir.m_82556_() < 1.0e-4 ? this.m_20154_() : dir.m_82541_();
        // The hit centre lies ATTACK_RANGE (1.5) ahead of the double and 1.5 above its feet. The
        // box reaches 1.5 on every side, giving a 3-block cube.
        Vec3 hit = this.m_20182_().m_82520_(dir.f_82479_ * range,
                1.5, dir.f_82481_ * range);
        AABB box = new AABB(hit.f_82479_ - range, hit.f_82480_ - range,
                hit.f_82481_ - range, hit.f_82479_ + range,
                hit.f_82480_ + range, hit.f_82481_ + range);
        UUID owner = ownerId();
        // Every entity in the box that isAttackable accepts takes the full damage, so hostiles
        // next to the target are hit too.
        for (LivingEntity entity : this.m_9236_().m_6443_(LivingEntity.class, box,
                other -> isAttackable(other, t, owner))) {
            entity.m_6469_(this.m_269291_().m_269333_(this), total);
            // The arguments are the negated double-to-victim offset, which pushes victims away
            // from the double.
            entity.m_147240_(LaplaceDevilTuning.ATTACK_KNOCKBACK, -(entity.m_20185_() - this.m_20185_()),
                    -(entity.m_20189_() - this.m_20189_()));
            entity.f_19864_ = true;
        }
        this.m_9236_().m_5594_(null, this.m_20183_(), SoundEvents.f_12316_,
                SoundSource.HOSTILE, 1.0f, 1.0f);
    }

    /**
     * Checks run in order. The double itself, dead entities, other doubles and armour stands are
     * refused. Next the owner, matched by UUID, is refused. Then the current target is accepted.
     * Anything else is accepted only if it is an Enemy and not a Player.
     */
    private boolean isAttackable(LivingEntity other, LivingEntity target,
            @javax.annotation.Nullable UUID owner) {
        if (other == this || !other.m_6084_()
                || other instanceof LaplaceDoubleEntity
                || other instanceof ArmorStand) return false;
        if (owner != null && other.m_20148_().equals(owner)) return false;
        if (other == target) return true;
        return other instanceof Enemy && !(other instanceof Player);
    }

    /**
     * While the owner is online on this server, the double shows the owner's current display name.
     * Otherwise, or with no owner set, it falls back to the default name.
     */
    @Override
    public Component m_5446_() {
        UUID owner = ownerId();
        if (owner != null && this.m_9236_().m_7654_() != null) {
            ServerPlayer player = this.m_9236_().m_7654_().m_6846_()
                    .m_11259_(owner);
            if (player != null) return player.m_5446_();
        }
        return super.m_5446_();
    }

    @Override
    public void m_6667_(DamageSource source) {
        super.m_6667_(source);
        // The message is sent only on the server, once, and only if f_20890_ is still set after
        // the superclass death handling.
        if (this.m_9236_().f_46443_ || announcedDeath || !this.f_20890_) return;
        announcedDeath = true;
        // Broadcast only when the game rule allows it and a server is present.
        if (this.m_9236_().m_46469_().m_46207_(GameRules.f_46142_)
                && this.m_9236_().m_7654_() != null) {
            this.m_9236_().m_7654_().m_6846_().m_240416_(
                    this.m_21231_().m_19293_(), false);
        }
    }

    @Override
    public boolean m_7307_(Entity other) {
        // The owner always counts as an ally.
        UUID owner = this.ownerId();
        // && binds tighter than ||, so this reads as "owner matches" or the superclass result;
        // with no owner set, only the superclass decides.
        return owner != null && other.m_20148_().equals(owner) || super.m_7307_(other);
    }

    @Override
    public void m_8119_() {
        super.m_8119_();
        // Everything below runs on the server only.
        if (this.m_9236_().f_46443_) return;
        attackTick();
        // A live target puts the double into Ren at once and resets the idle count. Without one,
        // Ren lasts until the count exceeds REN_LINGER_TICKS.
        if (m_5448_() != null && m_5448_().m_6084_()) {
            noTargetTicks = 0;
            enterRen();
        } else if (inRen && ++noTargetTicks
                > LaplaceDevilTuning.REN_LINGER_TICKS) {
            noTargetTicks = 0;
            leaveRen();
        }
        // Vanish once the owner no longer owns this double.
        UUID owner = ownerId();
        // LaplaceDevil.owns is asked about the owner UUID together with this double's UUID; a
        // passing check resets orphanTicks.
        if (owner != null && LaplaceDevil.owns(owner, this.m_20148_())) {
            orphanTicks = 0;
            return;
        }
        // A double with no owner, or one it no longer owns, is removed with a particle burst on
        // the 21st failing tick in a row.
        if (++orphanTicks > 20 && this.m_9236_() instanceof ServerLevel sl) {
            sl.m_8767_(ParticleTypes.f_123759_,
                    this.m_20185_(), this.m_20186_() + 0.9, this.m_20189_(),
                    12, 0.3, 0.5, 0.3, 0.02);
            this.m_146870_();
        }
    }

    /** Local idle loiter: wander near the anchor whenever no target is engaged. */
    private static final class WanderNearAnchorGoal extends Goal {
        private final LaplaceDoubleEntity mob;
        /**
         * Number of start checks to wait between wanders; start sets it to 40 through 119.
         */
        private int wait;

        WanderNearAnchorGoal(LaplaceDoubleEntity mob) {
            this.mob = mob;
            this.m_7021_(EnumSet.of(Goal.Flag.MOVE));
        }

        /**
         * Can start only with an anchor set, no target and finished navigation, and only once the
         * wait has counted down. Each check that gets past the target test decrements the wait.
         */
        @Override public boolean m_8036_() {
            if (mob.anchor == null || mob.m_5448_() != null) return false;
            if (--wait > 0) return false;
            return mob.m_21573_().m_26571_();
        }

        /**
         * Stops once a target appears or the path finishes.
         */
        @Override public boolean m_8045_() {
            return mob.m_5448_() == null && !mob.m_21573_().m_26571_();
        }

        /**
         * Beyond DOUBLE_WANDER (6 blocks) from the anchor, the double walks straight back.
         * Otherwise it picks a random nearby spot and keeps it only if it lies within 8 blocks of
         * the anchor; a missing or distant spot also sends it to the anchor.
         */
        @Override public void m_8056_() {
            wait = 40 + mob.m_217043_().m_188503_(80);
            double r = LaplaceDevilTuning.DOUBLE_WANDER;
            Vec3 pos = mob.m_20238_(mob.anchor) > r * r
                    ? mob.anchor
                    : DefaultRandomPos.m_148403_(mob, 5, 3);
            if (pos != null && pos.m_82557_(mob.anchor) <= (r + 2.0) * (r + 2.0)) {
                mob.m_21573_().m_26519_(pos.f_82479_, pos.f_82480_, pos.f_82481_, 1.0);
            } else {
                mob.m_21573_().m_26519_(mob.anchor.f_82479_, mob.anchor.f_82480_, mob.anchor.f_82481_, 1.0);
            }
        }

        /**
         * Clears the path so the chase goal takes over movement when a target appears.
         */
        @Override public void m_8041_() {
            mob.m_21573_().m_26573_();
        }
    }

    // Never despawns because of distance.
    public boolean m_6785_(double distance) { return false; }

}
