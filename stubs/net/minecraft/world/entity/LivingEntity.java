// Stand-in for the host (Minecraft + Forge), not its code: living entities: health and attributes, hurt
// through the Forge living events, death with drops and experience, effects, equipment and hands, swing,
// jump, knockback, using an item, and the motion of a walking body (gravity, drag, the ground top).
package net.minecraft.world.entity;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import javax.annotation.Nullable;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.CombatTracker;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingDropsEvent;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.event.entity.living.LivingExperienceDropEvent;
import net.minecraftforge.event.entity.living.LivingFallEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import standin.EntityBoot;

/**
 * Health, effects, equipment and item use live in plain fields here, not in synced entity data as
 * in Minecraft. A client copy gets them from the server entity through standinMirrorFrom.
 */
public abstract class LivingEntity extends Entity {
    private final Map<Attribute, AttributeInstance> attributes;
    private final Map<MobEffect, MobEffectInstance> activeEffects = new LinkedHashMap<>();
    private final Map<EquipmentSlot, ItemStack> equipment = new EnumMap<>(EquipmentSlot.class);
    private final CombatTracker combatTracker = new CombatTracker(this);
    private float health;
    private float absorption;
    public float f_20883_, f_20884_, f_20885_, f_20886_;
    /** walkAnimation */
    public final WalkAnimationState f_267362_ = new WalkAnimationState();
    public boolean f_20911_;
    public InteractionHand f_20912_ = InteractionHand.MAIN_HAND;
    public int f_20913_;
    public int f_20916_;
    public int standinHurtDuration;
    public int f_20919_;
    public float f_20920_, f_20921_;
    protected boolean f_20890_;
    public float standinXxa, standinYya;
    /** zza: forward input */
    public float f_20902_;
    public boolean standinJumping;
    private int noJumpDelay;
    private float speed;
    private float lastHurt;
    private LivingEntity lastHurtByMob;
    private int lastHurtByMobTimestamp;
    private LivingEntity lastHurtMob;
    private int lastHurtMobTimestamp;
    protected Player standinLastHurtByPlayer;
    protected int standinLastHurtByPlayerTime;
    private ItemStack useItem = ItemStack.f_41583_;
    private InteractionHand usedHand = InteractionHand.MAIN_HAND;
    private int useItemRemaining;
    private List<ItemEntity> capturedDrops;

    protected LivingEntity(EntityType<? extends LivingEntity> type, Level level) {
        super(type, level);
        AttributeSupplier supplier = EntityBoot.supplier(type);
        this.attributes = (supplier != null ? supplier : standinDefaultAttributes().m_22265_()).standinInstances();
        this.health = m_21233_();
        this.f_20883_ = this.f_20885_ = m_146908_();
    }

    /** The attributes a type without a registered supplier gets. */
    protected AttributeSupplier.Builder standinDefaultAttributes() { return standinLivingAttributes(); }

    /** createLivingAttributes: health, knockback resistance, speed, armor and toughness at their defaults. */
    public static AttributeSupplier.Builder standinLivingAttributes() {
        // Only the five vanilla attributes are added here. Forge also adds its own attributes at
        // this point, such as swim speed, name tag distance, entity gravity and step height.
        return AttributeSupplier.standinBuilder().standinAdd(Attributes.f_22276_).standinAdd(Attributes.f_22278_)
                .standinAdd(Attributes.f_22279_).standinAdd(Attributes.f_22284_).standinAdd(Attributes.f_22285_);
    }

    @Override protected void m_8097_() {}

    // ---- attributes and health ----

    @Nullable public AttributeInstance m_21051_(Attribute attribute) { return attributes.get(attribute); }

    /** getAttributeValue; an attribute the entity lacks reads as its default. */
    public double m_21133_(Attribute attribute) {
        AttributeInstance inst = attributes.get(attribute);
        return inst != null ? inst.standinValue() : attribute.standinDefault();
    }

    public float m_21223_() { return health; }
    public void m_21153_(float health) { this.health = Mth.m_14036_(health, 0, m_21233_()); }
    public float m_21233_() { return (float) m_21133_(Attributes.f_22276_); }
    /**
     * No LivingHealEvent is posted here. Forge's heal first passes the amount through that event
     * and stops when the event is cancelled or the amount is not positive.
     */
    public void m_5634_(float amount) {
        if (health > 0) m_21153_(health + amount);
    }
    public boolean standinDeadOrDying() { return health <= 0; }
    /** isFallFlying: gliding with elytra (the stand-in has none). */
    public boolean m_21255_() { return false; }
    @Override public boolean m_6084_() { return !m_213877_() && health > 0; }
    /** isPickable: a living entity can be aimed at while it is not removed. */
    @Override public boolean m_6087_() { return !m_213877_(); }
    public void standinSetAbsorption(float amount) { absorption = Math.max(0, amount); }
    public int standinArmorValue() { return Mth.m_14107_(m_21133_(Attributes.f_22284_)); }
    public MobType m_6336_() { return MobType.STANDIN_UNDEFINED; }
    public CombatTracker m_21231_() { return combatTracker; }
    /** getHurtSound (sounds are not played by the stand-in) */
    @Nullable protected SoundEvent m_7975_(DamageSource source) { return null; }
    /** getDeathSound */
    @Nullable protected SoundEvent m_5592_() { return null; }

    // ---- effects ----

    public Collection<MobEffectInstance> m_21220_() { return activeEffects.values(); }
    public boolean m_21023_(MobEffect effect) { return activeEffects.containsKey(effect); }
    @Nullable public MobEffectInstance m_21124_(MobEffect effect) { return activeEffects.get(effect); }

    /** addEffect: a new effect, or a stronger or longer one over the same effect (server only). */
    public boolean m_7292_(MobEffectInstance inst) {
        // Unlike Minecraft with Forge, there is no canBeAffected check here, so undead are not
        // immune to regeneration and poison. MobEffectEvent.Applicable and MobEffectEvent.Added
        // are not posted either.
        if (m_9236_().f_46443_) return false;
        MobEffectInstance old = activeEffects.get(inst.m_19544_());
        if (old == null) {
            activeEffects.put(inst.m_19544_(), inst);
            inst.m_19544_().standinAddModifiers(this, inst.m_19564_());
            return true;
        }
        if (!old.standinUpdate(inst)) return false;
        old.m_19544_().standinAddModifiers(this, old.m_19564_());
        return true;
    }

    public boolean m_21195_(MobEffect effect) {
        MobEffectInstance inst = activeEffects.remove(effect);
        if (inst == null) return false;
        effect.standinRemoveModifiers(this);
        return true;
    }

    public boolean m_21219_() {
        if (m_9236_().f_46443_ || activeEffects.isEmpty()) return false;
        for (MobEffect e : List.copyOf(activeEffects.keySet())) m_21195_(e);
        return true;
    }

    private void standinTickEffects() {
        if (m_9236_().f_46443_) return;
        for (MobEffectInstance inst : List.copyOf(activeEffects.values())) {
            if (!inst.standinTick(this) && activeEffects.get(inst.m_19544_()) == inst) m_21195_(inst.m_19544_());
        }
    }

    // ---- equipment and hands ----

    public ItemStack m_6844_(EquipmentSlot slot) { return equipment.getOrDefault(slot, ItemStack.f_41583_); }
    public void m_8061_(EquipmentSlot slot, ItemStack stack) { equipment.put(slot, stack); }
    public ItemStack m_21120_(InteractionHand hand) {
        return m_6844_(hand == InteractionHand.MAIN_HAND ? EquipmentSlot.MAINHAND : EquipmentSlot.OFFHAND);
    }
    public void m_21008_(InteractionHand hand, ItemStack stack) {
        m_8061_(hand == InteractionHand.MAIN_HAND ? EquipmentSlot.MAINHAND : EquipmentSlot.OFFHAND, stack);
    }
    public ItemStack m_21205_() { return m_6844_(EquipmentSlot.MAINHAND); }
    public ItemStack m_21206_() { return m_6844_(EquipmentSlot.OFFHAND); }
    public HumanoidArm m_5737_() { return HumanoidArm.RIGHT; }

    // ---- using an item ----

    public void m_6672_(InteractionHand hand) {
        ItemStack stack = m_21120_(hand);
        if (stack.m_41619_() || m_6117_()) return;
        useItem = stack;
        usedHand = hand;
        useItemRemaining = stack.m_41720_().m_8105_(stack);
    }
    public boolean m_6117_() { return !useItem.m_41619_(); }
    public ItemStack m_21211_() { return useItem; }
    public InteractionHand m_7655_() { return usedHand; }
    /** getTicksUsingItem */
    public int m_21252_() { return m_6117_() ? useItem.m_41720_().m_8105_(useItem) - useItemRemaining : 0; }
    public void m_5810_() {
        useItem = ItemStack.f_41583_;
        useItemRemaining = 0;
    }

    private void standinUpdateUsingItem() {
        if (!m_6117_()) return;
        // Any other stack object stops the use here, even one of the same item. Minecraft compares
        // with ItemStack.isSameItem and keeps going on a changed stack of the same item.
        if (m_21120_(usedHand) != useItem) {
            m_5810_();
            return;
        }
        useItem.m_41720_().m_5929_(m_9236_(), this, useItem, useItemRemaining);
        // Reaching zero only clears the use. Minecraft then calls completeUsingItem, so the item's
        // finishUsingItem (eating, drinking) never runs in this stub. None of the
        // LivingEntityUseItemEvent events are posted either.
        if (--useItemRemaining <= 0) m_5810_();
    }

    // ---- swing ----

    public void m_6674_(InteractionHand hand) { m_21011_(hand, false); }

    public void m_21011_(InteractionHand hand, boolean broadcast) {
        if (!f_20911_ || f_20913_ >= standinSwingDuration() / 2 || f_20913_ < 0) {
            f_20913_ = -1;
            f_20911_ = true;
            f_20912_ = hand;
        }
    }

    /** Six ticks, longer under mining fatigue. */
    private int standinSwingDuration() {
        // Haste is not read here. In Minecraft, haste or conduit power makes the swing 6 - (1 +
        // amplifier) ticks, and that is checked before mining fatigue.
        MobEffectInstance fatigue = m_21124_(MobEffects.f_19599_);
        return fatigue == null ? 6 : 6 + (1 + fatigue.m_19564_()) * 2;
    }

    private void standinUpdateSwing() {
        int duration = standinSwingDuration();
        if (f_20911_) {
            if (++f_20913_ >= duration) {
                f_20913_ = 0;
                f_20911_ = false;
            }
        } else {
            f_20913_ = 0;
        }
        f_20921_ = (float) f_20913_ / duration;
    }

    // ---- combat memory ----

    @Nullable public LivingEntity m_21188_() { return lastHurtByMob; }
    public int m_21213_() { return lastHurtByMobTimestamp; }
    public void m_6703_(@Nullable LivingEntity mob) {
        lastHurtByMob = mob;
        lastHurtByMobTimestamp = f_19797_;
    }
    @Nullable public LivingEntity m_21214_() { return lastHurtMob; }
    public int m_21215_() { return lastHurtMobTimestamp; }
    public void standinSetLastHurtMob(Entity target) {
        lastHurtMob = target instanceof LivingEntity living ? living : null;
        lastHurtMobTimestamp = f_19797_;
    }

    /** canAttack */
    public boolean m_6779_(LivingEntity target) { return target.standinCanBeSeenAsEnemy(); }
    public boolean standinCanBeSeenAsEnemy() { return !standinIsInvulnerable() && m_6084_() && !m_5833_(); }

    /** hasLineOfSight: no colliding block between the two eyes (within 128 blocks). */
    public boolean m_142582_(Entity other) {
        if (other.m_9236_() != m_9236_()) return false;
        Vec3 from = m_146892_(), to = other.m_146892_();
        if (to.m_82554_(from) > 128) return false;
        return m_9236_().m_45547_(new ClipContext(from, to, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, this)).m_6662_() == HitResult.Type.MISS;
    }

    // ---- damage ----

    @Override
    public boolean m_6469_(DamageSource source, float amount) {
        // This stub's hurt has no shield blocking, no fire resistance check for fire damage and no
        // totem of undying before death; Minecraft's hurt has all three.
        if (m_6673_(source) || m_9236_().f_46443_ || standinDeadOrDying()) return false;
        if (MinecraftForge.EVENT_BUS.post(new LivingAttackEvent(this, source, amount))) return false;
        boolean full = true;
        if (f_19802_ > 10) {
            if (amount <= lastHurt) return false;
            standinActuallyHurt(source, amount - lastHurt);
            lastHurt = amount;
            full = false;
        } else {
            lastHurt = amount;
            f_19802_ = 20;
            standinActuallyHurt(source, amount);
            standinHurtDuration = 10;
            f_20916_ = standinHurtDuration;
        }
        Entity attacker = source.m_7639_();
        if (attacker instanceof LivingEntity living) m_6703_(living);
        if (attacker instanceof Player p) {
            standinLastHurtByPlayerTime = 100;
            standinLastHurtByPlayer = p;
        }
        if (full) {
            f_19812_ = true;
            Vec3 from = source.standinSourcePosition();
            if (from != null && !source.standinNoKnockback()) {
                double dx = from.f_82479_ - m_20185_(), dz = from.f_82481_ - m_20189_();
                while (dx * dx + dz * dz < 1.0E-4) {
                    dx = (Math.random() - Math.random()) * 0.01;
                    dz = (Math.random() - Math.random()) * 0.01;
                }
                m_147240_(0.4, dx, dz);
            }
        }
        if (standinDeadOrDying()) m_6667_(source);
        return true;
    }

    /** actuallyHurt: LivingHurtEvent, armor, resistance, absorption, LivingDamageEvent, then health. */
    protected void standinActuallyHurt(DamageSource source, float amount) {
        if (m_6673_(source)) return;
        LivingHurtEvent hurt = new LivingHurtEvent(this, source, amount);
        if (MinecraftForge.EVENT_BUS.post(hurt)) return;
        amount = hurt.getAmount();
        if (amount <= 0) return;
        // Armor and resistance follow Minecraft's formulas here. Enchantment protection is not
        // applied, and worn armor takes no durability damage.
        if (!source.standinBypassesArmor()) {
            float armor = standinArmorValue(), toughness = (float) m_21133_(Attributes.f_22285_);
            float f = 2 + toughness / 4;
            float cut = Mth.m_14036_(armor - amount / f, armor * 0.2F, 20);
            amount *= 1 - cut / 25;
        }
        MobEffectInstance resistance = m_21124_(MobEffects.f_19606_);
        if (resistance != null && !source.standinBypassesResistance()) {
            amount = Math.max(amount * (25 - (resistance.m_19564_() + 1) * 5) / 25F, 0);
        }
        float left = Math.max(amount - absorption, 0);
        standinSetAbsorption(absorption - (amount - left));
        LivingDamageEvent damage = new LivingDamageEvent(this, source, left);
        if (MinecraftForge.EVENT_BUS.post(damage)) return;
        amount = damage.getAmount();
        if (amount != 0) {
            combatTracker.standinRecord(source, amount);
            m_21153_(health - amount);
        }
    }

    public void m_147240_(double strength, double x, double z) {
        // Forge posts LivingKnockBackEvent first and uses the strength and direction from it. This
        // stub pushes without posting that event.
        strength *= 1 - m_21133_(Attributes.f_22278_);
        if (strength <= 0) return;
        f_19864_ = true;
        Vec3 v = m_20184_();
        Vec3 push = new Vec3(x, 0, z).m_82541_().m_82490_(strength);
        m_20334_(v.f_82479_ / 2 - push.f_82479_, m_20096_() ? Math.min(0.4, v.f_82480_ / 2 + strength) : v.f_82480_, v.f_82481_ / 2 - push.f_82481_);
    }

    @Override
    protected void standinCheckFallDamage(double dy, boolean onGround) {
        if (onGround && f_19789_ > 0) standinCauseFallDamage(f_19789_, 1, m_269291_().standinFall());
        super.standinCheckFallDamage(dy, onGround);
    }

    /** causeFallDamage: LivingFallEvent, then one point per block past three (less with jump boost). */
    public boolean standinCauseFallDamage(float distance, float multiplier, DamageSource source) {
        LivingFallEvent event = new LivingFallEvent(this, distance, multiplier);
        if (MinecraftForge.EVENT_BUS.post(event)) return false;
        MobEffectInstance jump = m_21124_(MobEffects.f_19603_);
        float reduction = jump == null ? 0 : jump.m_19564_() + 1;
        int damage = (int) Math.ceil((event.getDistance() - 3 - reduction) * event.getDamageMultiplier());
        if (damage <= 0) return false;
        m_6469_(source, damage);
        return true;
    }

    // ---- death ----

    public void m_6667_(DamageSource source) {
        if (MinecraftForge.EVENT_BUS.post(new LivingDeathEvent(this, source))) return;
        if (m_213877_() || f_20890_) return;
        f_20890_ = true;
        if (!m_9236_().f_46443_) standinDropAllDeathLoot(source);
        m_20124_(Pose.DYING);
    }

    /** Drops (equipment, inventory) and experience, through LivingDropsEvent and LivingExperienceDropEvent. */
    protected void standinDropAllDeathLoot(DamageSource source) {
        capturedDrops = new ArrayList<>();
        standinDropEquipment();
        standinDropExperience();
        List<ItemEntity> drops = capturedDrops;
        capturedDrops = null;
        // The looting level is always 0 here, and no loot table is rolled. Minecraft with Forge
        // drops from the loot table and the custom death loot before the equipment, and takes the
        // looting level from ForgeHooks.
        LivingDropsEvent event = new LivingDropsEvent(this, source, drops, 0, standinLastHurtByPlayerTime > 0);
        if (!MinecraftForge.EVENT_BUS.post(event)) for (ItemEntity e : drops) m_9236_().m_7967_(e);
    }

    protected void standinDropEquipment() {}

    protected int standinExperienceReward() { return 0; }

    protected boolean standinAlwaysDropsExperience() { return false; }

    protected void standinDropExperience() {
        if (!(m_9236_() instanceof ServerLevel level)) return;
        if (!standinAlwaysDropsExperience() && standinLastHurtByPlayerTime <= 0) return;
        LivingExperienceDropEvent event = new LivingExperienceDropEvent(this, standinLastHurtByPlayer, standinExperienceReward());
        if (MinecraftForge.EVENT_BUS.post(event)) return;
        ExperienceOrb.standinAward(level, m_20182_(), event.getDroppedExperience());
    }

    /** spawnAtLocation: an ItemEntity here, into the death drops while they are collected. */
    @Nullable
    public ItemEntity standinSpawnAtLocation(ItemStack stack, float dy) {
        if (stack.m_41619_() || m_9236_().f_46443_) return null;
        ItemEntity item = new ItemEntity(m_9236_(), m_20185_(), m_20186_() + dy, m_20189_(), stack);
        item.m_32010_(10);
        standinAddDrop(item);
        return item;
    }

    /** Into the death drops while they are collected, else into the level. */
    public void standinAddDrop(ItemEntity item) {
        if (capturedDrops != null) capturedDrops.add(item);
        else if (!m_9236_().f_46443_) m_9236_().m_7967_(item);
    }

    /** tickDeath: the body stays 20 ticks, then is removed. */
    protected void standinTickDeath() {
        if (++f_20919_ >= 20 && !m_9236_().f_46443_ && !m_213877_()) m_142687_(RemovalReason.KILLED);
    }

    @Override
    protected void standinOnBelowWorld() { m_6469_(m_269291_().standinOutOfWorld(), 4); }

    // ---- tick ----

    @Override
    public void m_8119_() {
        if (MinecraftForge.EVENT_BUS.post(new LivingEvent.LivingTickEvent(this))) return;
        super.m_8119_();
        standinUpdateUsingItem();
        m_8107_();
        float moved = (float) Math.sqrt((m_20185_() - f_19854_) * (m_20185_() - f_19854_) + (m_20189_() - f_19856_) * (m_20189_() - f_19856_));
        f_267362_.m_267566_(Math.min(moved * 4, 1), 0.4F);
        if (m_9236_().f_46443_) return;
        standinUpdateSwing();
        if (standinXxa * standinXxa + f_20902_ * f_20902_ > 0 || standinControllingPassenger() != null) f_20883_ = m_146908_();
        else f_20883_ += Mth.m_14036_(Mth.m_14177_(f_20885_ - f_20883_), -50, 50);
        if (m_20159_() && standinVehicle() instanceof LivingEntity) f_20883_ = m_146908_();
    }

    @Override
    public void standinBaseTick() {
        boolean server = !m_9236_().f_46443_;
        if (server) f_20920_ = f_20921_;
        super.standinBaseTick();
        if (f_20916_ > 0) f_20916_--;
        if (f_19802_ > 0) f_19802_--;
        if (standinDeadOrDying()) standinTickDeath();
        if (standinLastHurtByPlayerTime > 0) standinLastHurtByPlayerTime--;
        else standinLastHurtByPlayer = null;
        if (lastHurtMob != null && !lastHurtMob.m_6084_()) lastHurtMob = null;
        if (lastHurtByMob != null && (!lastHurtByMob.m_6084_() || f_19797_ - lastHurtByMobTimestamp > 100)) lastHurtByMob = null;
        standinTickEffects();
        if (server) {
            f_20886_ = f_20885_;
            f_20884_ = f_20883_;
        }
    }

    /** getYHeadRot */
    public float m_6080_() { return f_20885_; }
    /** setYHeadRot */
    public void m_5616_(float yHeadRot) { f_20885_ = yHeadRot; }
    /** setYBodyRot */
    public void m_5618_(float yBodyRot) { f_20883_ = yBodyRot; }

    /** aiStep: the server runs the AI hook, then jumping and the motion of the body. */
    public void m_8107_() {
        if (noJumpDelay > 0) noJumpDelay--;
        Vec3 v = m_20184_();
        m_20334_(Math.abs(v.f_82479_) < 0.003 ? 0 : v.f_82479_, Math.abs(v.f_82480_) < 0.003 ? 0 : v.f_82480_,
                Math.abs(v.f_82481_) < 0.003 ? 0 : v.f_82481_);
        if (standinDeadOrDying()) {
            standinJumping = false;
            standinXxa = 0;
            f_20902_ = 0;
        } else if (!m_9236_().f_46443_) {
            standinServerAiStep();
        }
        if (standinJumping) {
            if (m_20096_() && noJumpDelay == 0) {
                standinJumpFromGround();
                noJumpDelay = 10;
            }
        } else {
            noJumpDelay = 0;
        }
        standinXxa *= 0.98F;
        f_20902_ *= 0.98F;
        if (!m_9236_().f_46443_ && !m_20159_()) standinTravel(new Vec3(standinXxa, standinYya, f_20902_));
    }

    /** The server's AI for this tick (mobs run their goals here). */
    protected void standinServerAiStep() {}

    public void standinSetSpeed(float speed) { this.speed = speed; }

    /** travel: input turned by the yaw, the move, then gravity and drag. */
    protected void standinTravel(Vec3 input) {
        // Gravity is fixed here at 0.08, or 0.01 under slow falling. Forge reads it from its
        // entity gravity attribute.
        double gravity = 0.08;
        if (m_20184_().f_82480_ <= 0 && m_21023_(MobEffects.f_19591_)) {
            gravity = 0.01;
            f_19789_ = 0;
        }
        boolean ground = m_20096_();
        // The ground is taken as friction 0.6 everywhere here. Minecraft reads the block below
        // (ice 0.98, slime 0.8) and scales ground speed by 0.216 / friction³, which equals 1 only
        // at 0.6. Water, lava, climbing and elytra are not handled in this stub.
        float drag = ground ? 0.6F * 0.91F : 0.91F;
        standinMoveRelative(ground ? speed : 0.02F, input);
        m_6478_(MoverType.SELF, m_20184_());
        Vec3 v = m_20184_();
        double vy = m_20068_() ? v.f_82480_ : v.f_82480_ - gravity;
        m_20334_(v.f_82479_ * drag, vy * 0.98, v.f_82481_ * drag);
    }

    /** moveRelative: adds the input, scaled and turned by the yaw, to the motion. */
    public void standinMoveRelative(float scale, Vec3 input) {
        double len = input.m_82556_();
        if (len < 1.0E-7) return;
        Vec3 in = (len > 1 ? input.m_82541_() : input).m_82490_(scale);
        float sin = Mth.m_14031_(m_146908_() * (float) (Math.PI / 180)), cos = Mth.m_14089_(m_146908_() * (float) (Math.PI / 180));
        m_20256_(m_20184_().m_82520_(in.f_82479_ * cos - in.f_82481_ * sin, in.f_82480_, in.f_82481_ * cos + in.f_82479_ * sin));
    }

    /** jumpFromGround: up by the jump power, a push ahead when sprinting, then LivingJumpEvent. */
    public void standinJumpFromGround() {
        // The jump here ignores the block jump factor; in Minecraft, a honey block halves the 0.42
        // base power.
        MobEffectInstance boost = m_21124_(MobEffects.f_19603_);
        // The host sends the amplifier to the client (which makes the jump) as a byte.
        double power = 0.42 + (boost == null ? 0 : 0.1 * ((byte) boost.m_19564_() + 1));
        Vec3 v = m_20184_();
        m_20334_(v.f_82479_, power, v.f_82481_);
        if (m_20142_()) {
            float r = m_146908_() * (float) (Math.PI / 180);
            m_20256_(m_20184_().m_82520_(-Mth.m_14031_(r) * 0.2, 0, Mth.m_14089_(r) * 0.2));
        }
        f_19864_ = true;
        MinecraftForge.EVENT_BUS.post(new LivingEvent.LivingJumpEvent(this));
    }

    // ---- NBT ----

    @Override
    protected void m_7380_(CompoundTag tag) {
        tag.m_128350_("Health", health);
        tag.m_128350_("AbsorptionAmount", absorption);
        tag.m_128405_("HurtTime", f_20916_);
        tag.m_128405_("DeathTime", f_20919_);
        // The saved layout differs from Minecraft's. Attributes go in a compound keyed by
        // description id, not a list of Name and Base entries. HurtTime and DeathTime are saved as
        // ints, not shorts.
        CompoundTag attrs = new CompoundTag();
        attributes.forEach((a, inst) -> attrs.m_128347_(a.standinDescriptionId(), inst.m_22115_()));
        tag.m_128365_("Attributes", attrs);
        ListTag effects = new ListTag();
        for (MobEffectInstance inst : activeEffects.values()) {
            CompoundTag e = new CompoundTag();
            e.m_128359_("Id", String.valueOf(net.minecraftforge.registries.ForgeRegistries.MOB_EFFECTS.getKey(inst.m_19544_())));
            e.m_128405_("Amplifier", inst.m_19564_());
            e.m_128405_("Duration", inst.m_19557_());
            e.m_128379_("Ambient", inst.m_19571_());
            e.m_128379_("ShowParticles", inst.m_19572_());
            e.m_128379_("ShowIcon", inst.m_19575_());
            effects.add(e);
        }
        tag.m_128365_("ActiveEffects", effects);
    }

    @Override
    protected void m_7378_(CompoundTag tag) {
        standinSetAbsorption(tag.m_128457_("AbsorptionAmount"));
        CompoundTag attrs = tag.m_128469_("Attributes");
        attributes.forEach((a, inst) -> {
            if (attrs.m_128441_(a.standinDescriptionId())) inst.m_22100_(attrs.m_128459_(a.standinDescriptionId()));
        });
        ListTag effects = tag.m_128437_("ActiveEffects", 10);
        for (int i = 0; i < effects.size(); i++) {
            CompoundTag e = effects.m_128728_(i);
            MobEffect effect = net.minecraftforge.registries.ForgeRegistries.MOB_EFFECTS.getValue(new net.minecraft.resources.ResourceLocation(e.m_128461_("Id")));
            if (effect != null) {
                MobEffectInstance inst = new MobEffectInstance(effect, e.m_128451_("Duration"), e.m_128451_("Amplifier"),
                        e.m_128471_("Ambient"), e.m_128471_("ShowParticles"), e.m_128471_("ShowIcon"));
                activeEffects.put(effect, inst);
                effect.standinAddModifiers(this, inst.m_19564_());
            }
        }
        // The saved health is taken as it is here. Minecraft sets it through setHealth, which
        // clamps it between 0 and max health.
        if (tag.m_128441_("Health")) health = tag.m_128457_("Health");
        f_20916_ = tag.m_128451_("HurtTime");
        f_20919_ = tag.m_128451_("DeathTime");
    }

    // ---- client mirror ----

    @Override
    public void standinMirrorFrom(Entity server) {
        super.standinMirrorFrom(server);
        if (!(server instanceof LivingEntity s)) return;
        s.attributes.forEach((a, inst) -> {
            AttributeInstance mine = attributes.get(a);
            if (mine != null) mine.standinCopyFrom(inst);
        });
        health = s.health;
        absorption = s.absorption;
        activeEffects.clear();
        s.activeEffects.forEach((e, inst) -> activeEffects.put(e, new MobEffectInstance(inst)));
        s.equipment.forEach((slot, theirs) -> {
            if (!ItemStack.m_41728_(theirs, m_6844_(slot))) equipment.put(slot, theirs.m_41777_());
        });
        f_20883_ = s.f_20883_;
        f_20884_ = s.f_20884_;
        f_20885_ = s.f_20885_;
        f_20886_ = s.f_20886_;
        f_20911_ = s.f_20911_;
        f_20912_ = s.f_20912_;
        f_20913_ = s.f_20913_;
        f_20916_ = s.f_20916_;
        standinHurtDuration = s.standinHurtDuration;
        f_20919_ = s.f_20919_;
        f_20920_ = s.f_20920_;
        f_20921_ = s.f_20921_;
        f_20890_ = s.f_20890_;
        f_19802_ = s.f_19802_;
        f_20902_ = s.f_20902_;
        standinXxa = s.standinXxa;
        useItem = s.useItem.m_41619_() ? ItemStack.f_41583_ : m_21120_(s.usedHand);
        usedHand = s.usedHand;
        useItemRemaining = s.useItemRemaining;
    }
}
