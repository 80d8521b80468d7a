/*
 * Runs a hostile humanoid mob. After the inherited update, its server-side tick drops an invalid
 * target, then updates an aura pool and stance in tickNen, advances the melee act in tickAttack
 * and runs book usages with their lingering effects in skillHunter. It then refreshes speed
 * modifiers and finally packs the stance state into a synched integer for clients. The aura pool
 * is shared: stances drain it, and every skill pays through payAura, which refuses while
 * exhaustion or the hatsu check blocks nen. Landed damage calls provoke, which remembers the
 * attacker and brings out the book; isFoe then decides who melee swings and mark blasts can hit.
 * Summoned bystanders are tracked by UUID, shared by the gallery, convert hands, marks and brands,
 * and torn down with the book and on death.
 */
package net.fendaza.addon;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.BiConsumer;
import java.util.function.Predicate;

import net.fendaza.entity.ModEntities;
import net.fendaza.entity.custom.AuraEntity;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.SpawnGroupData;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.ai.goal.WaterAvoidingRandomStrollGoal;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.Tags;

import org.jetbrains.annotations.Nullable;

import software.bernie.geckolib.animatable.GeoEntity;
import software.bernie.geckolib.core.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.core.animation.AnimatableManager;
import software.bernie.geckolib.core.animation.AnimationController;
import software.bernie.geckolib.core.animation.RawAnimation;
import software.bernie.geckolib.core.object.PlayState;
import software.bernie.geckolib.util.GeckoLibUtil;

/**
 * Combines the pathfinding mob base with a GeckoLib animatable; the per-tick logic past the
 * inherited update runs only in a ServerLevel, and clients read just the three synched values.
 */
public class ChrolloEntity extends PathfinderMob implements GeoEntity {
    /** Synched: Ten/Ren/Ken bits plus the ryu mode. */
    private static final EntityDataAccessor<Integer> NEN_FLAGS =
            SynchedEntityData.m_135353_(ChrolloEntity.class, EntityDataSerializers.f_135028_);
    /**
     * Bit values for the low three bits of NEN_FLAGS; syncFlags ORs them together, so Ten with Ken
     * packs to 1 | 4 = 5.
     */
    public static final int F_TEN = 1;
    public static final int F_REN = 2;
    public static final int F_KEN = 4;
    /**
     * The ryu value sits from bit 3 up: a mode with ordinal 0 adds (0 + 1) << 3 = 8, so Ten plus
     * that mode packs to 9, while zero above bit 2 means no ryu.
     */
    public static final int RYU_SHIFT = 3; // ryu mode ordinal+1 stored above the flags

    /** Whether the book is currently conjured (synched to clients). */
    private static final EntityDataAccessor<Boolean> BOOK_OUT =
            SynchedEntityData.m_135353_(ChrolloEntity.class, EntityDataSerializers.f_135035_);

    /**
     * Index handed to every Affinity lookup, so all multipliers, refunds and reductions in this
     * class come from that one entry.
     */
    private static final int NEN_TYPE = 6; // chrollo index

    // ---- modifier UUIDs ----
    private static final UUID MOD_TEN_ARMOR = UUID.fromString("b2000000-0000-4000-8000-000000000001");
    /**
     * The UUIDs passed to setMod are fixed so each refresh finds and replaces its own modifier
     * instead of adding another one beside it.
     */
    private static final UUID MOD_TEN_TOUGH = UUID.fromString("b2000000-0000-4000-8000-000000000002");
    private static final UUID MOD_REN_SPEED = UUID.fromString("b2000000-0000-4000-8000-000000000003");
    private static final UUID MOD_AFF_SPEED = UUID.fromString("b2000000-0000-4000-8000-000000000004");
    private static final UUID MOD_ATTACK_SLOW = UUID.fromString("b2000000-0000-4000-8000-000000000005");
    private static final UUID MOD_TEN_SPEED = UUID.fromString("b2000000-0000-4000-8000-000000000006");

    /**
     * Per-instance GeckoLib cache, built once here and handed out by getAnimatableInstanceCache.
     */
    private final software.bernie.geckolib.core.animatable.instance.AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);

    // ---- nen ----
    private enum Stance { NONE, KEN, REN, RYU }

    /**
     * Read once at construction; it must be declared before aura, whose initializer copies it so
     * every new instance starts with a full pool.
     */
    private final float maxAura = ChrolloTuning.maxAura();
    private float aura = maxAura;
    /**
     * Set by runDry when the pool empties and cleared once regen reaches the resume fraction;
     * while set, Ten is off, the stance is NONE and no page usage runs.
     */
    private boolean exhausted;
    /**
     * Rewritten from the stance and the block check on each tick; they feed the NpcAura
     * multipliers, the speed bonus and the packed flags.
     */
    private boolean ten, ren, ken;
    /**
     * Null unless the stance is RYU, in which case setStance stores OFFENCE here.
     */
    private RyuMode ryu;
    private Stance stance = Stance.NONE;
    /**
     * Ticks left before a voluntary stance change is allowed; setStance restarts it on every
     * change.
     */
    private int formCooldown;
    /**
     * Counters decremented by tickNen: renFlare keeps REN wanted during a chase, renCooldown
     * spaces chase flares, ryuBurst keeps RYU wanted while positive.
     */
    private int ryuBurst, renFlare, renCooldown;
    /**
     * Starts far in the past so spawn-time checks treat him as unhurt: 0 - (-1000) = 1000 clears
     * both the 60-tick hurtLately window and the 40-tick heal delay.
     */
    private int lastHitTick = -1000;
    /**
     * Counts ticks without a target; passing REST_DELAY_TICKS unlocks the resting regen bonus in
     * tickNen.
     */
    private int idleTicks;
    /**
     * Lets the tick catch the fighting-to-idle edge exactly once and cancel an act that was still
     * running.
     */
    private boolean wasFighting;
    /**
     * The aura entity spawned while in REN; dropRenAura discards it on leaving REN and on death or
     * removal.
     */
    private AuraEntity renAura;

    // ---- combat choreography ----
    private enum Act { NONE, STRONG, BARRAGE }

    /**
     * NONE means a new attack may be chosen; STRONG and BARRAGE are multi-tick acts advanced by
     * tickAttack.
     */
    private Act act = Act.NONE;
    /**
     * actTicks counts ticks in the current act; actCooldown gates any new choice, while the other
     * two gate only their own act.
     */
    private int actTicks, actCooldown, barrageCooldown, strongCooldown;
    /**
     * Ticks until the next barrage swipe; resetting it to 2 after each swipe makes swipes land
     * every third tick.
     */
    private int barrageHitGap;
    /** Alternates between the two punch animations. */
    private boolean punchOne = true;
    /** Temporary post-attack slow (fraction of speed) and the tick it lasts until. */
    private float tailSlow;
    /**
     * Compared with the entity tick count; the tail is over once the count reaches this value.
     */
    private int tailSlowUntil;

    // ---- target memory ----
    private final Map<UUID, Long> foes = new HashMap<>();

    /**
     * Only the type and level go to the base class; all nen and combat state starts from the field
     * initializers above.
     */
    public ChrolloEntity(EntityType<? extends PathfinderMob> t, Level l) {
        super(t, l);
        this.f_21364_ = 50;
        this.m_20049_("phantom_troupe");
    }

    public static AttributeSupplier.Builder createAttributes() {
        // Builds five base attributes; four values come from ChrolloTuning and one is fixed at
        // 5.0.
        return Mob.m_21552_().m_22268_(Attributes.f_22276_, ChrolloTuning.MAX_HEALTH)
                .m_22268_(Attributes.f_22279_, ChrolloTuning.BASE_SPEED).m_22268_(Attributes.f_22281_, 5.0)
                .m_22268_(Attributes.f_22277_, ChrolloTuning.FOLLOW_RANGE).m_22268_(Attributes.f_22278_, ChrolloTuning.KNOCKBACK_RESISTANCE);
    }

    @Override
    protected void m_8097_() {
        // Registers the synched defaults: no nen flags, book stowed, and disguise -1, which reads
        // as his own form. DISGUISE is declared further down, but static fields are set before any
        // instance exists, so it is ready here.
        super.m_8097_();
        this.f_19804_.m_135372_(NEN_FLAGS, 0);
        this.f_19804_.m_135372_(BOOK_OUT, false);
        this.f_19804_.m_135372_(DISGUISE, -1);
    }

    /** Synched disguise skin: -1 = own form, else the donor bystander's skin index. */
    private static final EntityDataAccessor<Integer> DISGUISE =
            SynchedEntityData.m_135353_(ChrolloEntity.class, EntityDataSerializers.f_135028_);

    @Override
    protected void m_8099_() {
        // Lower numbers take precedence in the goal selector, so the float goal at 0 and the
        // combat goal at 1 outrank strolling and looking around.
        this.f_21345_.m_25352_(0, new FloatGoal(this));
        this.f_21345_.m_25352_(1, new ChrolloCombatGoal(this));
        this.f_21345_.m_25352_(5, new WaterAvoidingRandomStrollGoal(this, 0.8));
        this.f_21345_.m_25352_(6, new LookAtPlayerGoal(this, Player.class, 8.0F));
        this.f_21345_.m_25352_(7, new RandomLookAroundGoal(this));
    }

    @Override
    public SpawnGroupData m_6518_(ServerLevelAccessor level,
                                  DifficultyInstance difficulty,
                                  MobSpawnType reason,
                                  @Nullable SpawnGroupData data,
                                  @Nullable CompoundTag tag) {
        // Refills the pool before the inherited spawn setup, so a freshly spawned entity starts
        // with full aura.
        this.aura = maxAura;
        this.m_21530_();
        return super.m_6518_(level, difficulty, reason, data, tag);
    }

    @Override
    public boolean m_6785_(double distance) {
        // Answers false for every distance argument.
        return false;
    }

    @Override
    public void m_7380_(CompoundTag tag) {
        // Only aura and the exhausted state are saved; stance, cooldowns, bystanders, marks and
        // puppets restart from their defaults after a reload.
        super.m_7380_(tag);
        tag.m_128350_("ChrolloAura", this.aura);
        tag.m_128379_("ChrolloExhausted", this.exhausted);
    }

    @Override
    public void m_7378_(CompoundTag tag) {
        super.m_7378_(tag);
        // Aura is overwritten only when the key exists and is clamped into 0..maxAura; a stored
        // 9999 with a maximum of 5000 loads as 5000.
        if (tag.m_128441_("ChrolloAura")) this.aura = Math.max(0, Math.min(maxAura, tag.m_128457_("ChrolloAura")));
        this.exhausted = tag.m_128471_("ChrolloExhausted");
    }

    // ---- public read-only state ----
    public float aura() {
        return this.aura;
    }

    public float maxAura() {
        return this.maxAura;
    }

    public boolean isExhausted() {
        return this.exhausted;
    }

    public boolean isAttacking() {
        // True during a multi-tick STRONG or BARRAGE; a single punch never sets an act, so it does
        // not count.
        return this.act != Act.NONE;
    }

    public boolean canUseNen() {
        // Both exhaustion and the ExtrasHooks check block nen; payAura and the page-usage gate
        // rely on this.
        return !this.exhausted && !ExtrasHooks.hatsuForced(this);
    }

    /** TEN/REN/KEN bits + ryu mode (0 none, else ordinal+1). */
    public int nenFlags() {
        // Reads the synched value, so it also works on clients; decode it with the F_ bits and
        // RYU_SHIFT.
        return this.f_19804_.m_135370_(NEN_FLAGS);
    }

    // ---- multipliers ----
    public float spiritBonus() {
        // The square root of the hatsu level scales the bonus: a level of 4 gives s = 2, so 1.2
        // without REN and 1.6 with it. It multiplies every melee hit and mark blast.
        float s = (float) Math.sqrt(ChrolloTuning.HATSU_LEVEL);
        float m = 1.0f + s * 0.1f;
        if (this.ren) m += s * 0.2f;
        return m;
    }

    public float outgoingMult() {
        return outgoingMult(null);
    }

    public float outgoingMult(DamageSource src) {
        // The Affinity factor applies to every source; the NpcAura stance factor is skipped only
        // for sources Vows reports as hatsu hits, and a null source counts as a plain hit.
        float m = Affinity.dealt(NEN_TYPE);
        if (src == null || !Vows.isHatsuHit(src))
            m *= NpcAura.outgoing(ChrolloTuning.TEN_LEVEL, this.ten, this.ren, this.ken, false);
        return m;
    }

    public float incomingMult(DamageSource src) {
        // Unlike outgoingMult, this needs a non-null source.
        float m = Affinity.taken(NEN_TYPE);
        // Each reduction is subtracted from one and the factors multiply: a 0.3 lightning
        // reduction leaves 70% of the damage before the stance factor applies.
        if (src.m_276093_(DamageTypes.f_268450_)) m *= 1f - Affinity.lightningReduction(NEN_TYPE);
        if (src.m_276093_(DamageTypes.f_268671_)) m *= 1f - Affinity.fallReduction(NEN_TYPE);
        if (Affinity.isStatusDamage(src)) m *= 1f - Affinity.statusReduction(NEN_TYPE);
        m *= NpcAura.incoming(ChrolloTuning.TEN_LEVEL, this.ten, this.ren, this.ken, false);
        return m;
    }

    boolean payAura(float cost) {
        if (!canUseNen()) return false;
        // The refund is capped at 0.5, so a usage costs at least half: a cost of 100 with a 0.3
        // refund takes 70, and with a 0.8 refund it takes 50. Nothing is deducted when the pool is
        // short.
        float c = cost * (1f - Math.min(0.5f, Affinity.abilityRefund(NEN_TYPE)));
        if (this.aura < c) return false;
        this.aura -= c;
        return true;
    }

    public boolean isFoe(Entity e) {
        // Rejects non-living entities, himself, dead entities, armor stands, other Chrollos and
        // bystanders, plus players caught by the two checks shared with validTarget.
        if (!(e instanceof LivingEntity le) || e == this || !le.m_6084_()
                || e instanceof ArmorStand || e instanceof ChrolloEntity
                || e instanceof BystanderEntity) return false;
        if (e instanceof Player p && (p.m_7500_() || p.m_5833_())) return false;
        // Past those exclusions, the current target is a foe; anyone else counts only while their
        // last provocation is within FOE_MEMORY_TICKS.
        if (e == m_5448_()) return true;
        Long t = foes.get(e.m_20148_());
        return t != null && this.m_9236_().m_46467_() - t <= ChrolloTuning.FOE_MEMORY_TICKS;
    }

    private void noteFoe(LivingEntity e) {
        // Each provocation refreshes the timestamp, so repeated hits extend the memory.
        this.foes.put(e.m_20148_(), this.m_9236_().m_46467_());
        // Above 32 entries only expired ones are pruned, so the map can stay above 32 while many
        // foes are recent, and each later note runs another pruning pass.
        if (this.foes.size() > 32) {
            long now = this.m_9236_().m_46467_();
            this.foes.values().removeIf(t -> now - t > ChrolloTuning.FOE_MEMORY_TICKS);
        }
    }

    private boolean validTarget(LivingEntity e) {
        // The same exclusions as isFoe without the memory check; applied before an attacker is
        // remembered or targeted.
        return e != this && e.m_6084_() && !(e instanceof ArmorStand)
                && !(e instanceof ChrolloEntity)
                && !(e instanceof BystanderEntity)
                && !(e instanceof Player p && (p.m_7500_() || p.m_5833_()));
    }

    @Override
    public boolean m_6469_(DamageSource source, float amount) {
        // The inherited handler decides whether the hit landed; only a landed hit on the server
        // stamps lastHitTick and can provoke.
        boolean hit = super.m_6469_(source, amount);
        if (hit && !this.m_9236_().f_46443_) {
            this.lastHitTick = this.f_19797_;
            // Only a living entity reported by the source provokes; other hits just stamp the
            // time.
            if (source.m_7639_() instanceof LivingEntity attacker) {
                provoke(attacker);
            }
        }
        return hit;
    }

    /** Fight back against anyone who hurt him (players or mobs). */
    public void provoke(LivingEntity attacker) {
        if (this.m_9236_().f_46443_ || !validTarget(attacker)) return;
        noteFoe(attacker);
        LivingEntity cur = m_5448_();
        // A live current target within 4 blocks (squared distance 16) is kept; otherwise the
        // attacker becomes the target. The attacker is remembered as a foe either way.
        if (cur == null || !cur.m_6084_() || m_20280_(cur) > 16.0)
            m_6710_(attacker);
        // Resetting the idle count and conjuring right away brings the book out as soon as he is
        // hit, before skillHunter next runs.
        this.bookIdleTicks = 0;
        if (this.m_9236_() instanceof ServerLevel sl) conjureBook(sl);
    }

    // ===================== tick =====================

    @Override
    public void m_8119_() {
        super.m_8119_();
        // Everything after the inherited tick needs a live entity in a ServerLevel.
        if (this.m_9236_().f_46443_ || !this.m_6084_() || !(this.m_9236_() instanceof ServerLevel)) return;
        LivingEntity t = this.m_5448_();
        // The target is dropped when dead, in another level, farther than 96 blocks (compared
        // squared against 96 * 96 = 9216), or a player caught by the same checks as isFoe.
        if (t != null && (!t.m_6084_() || t.m_9236_() != this.m_9236_()
                || m_20280_(t) > 96.0 * 96.0 || (t instanceof Player p && (p.m_7500_() || p.m_5833_())))) {
            this.m_6710_(null);
            t = null;
        }
        boolean fighting = t != null;
        if (fighting) this.idleTicks = 0;
        else this.idleTicks++;

        // Only the transition from fighting to idle cancels, so a STRONG charge or barrage does
        // not keep running after the fight ends.
        if (!fighting && this.wasFighting) cancelAttack();
        this.wasFighting = fighting;

        // The order matters: tickNen sets the stance flags before tickAttack and skillHunter read
        // them, and syncFlags runs last so clients see this tick's state.
        tickNen(fighting, t);
        tickAttack(t);
        skillHunter(t);
        refreshModifiers();
        syncFlags();
    }

    private void tickNen(boolean fighting, @Nullable LivingEntity t) {
        if (this.formCooldown > 0) this.formCooldown--;
        if (this.ryuBurst > 0) this.ryuBurst--;
        if (this.renFlare > 0) this.renFlare--;
        if (this.renCooldown > 0) this.renCooldown--;

        // Rates are per second; 0.05 turns them into per-tick amounts at 20 ticks a second.
        float perTick = 0.05f;
        if (this.exhausted) {
            // While exhausted he gains only the flat regen plus a share of the maximum, and no
            // stance drains.
            this.aura += (ChrolloTuning.BASE_REGEN + this.maxAura * ChrolloTuning.EXHAUST_REGEN_PCT) * perTick;
        } else {
            this.aura += (this.ten ? ChrolloTuning.tenRegenPerSecond() : ChrolloTuning.BASE_REGEN) * perTick;
            // Resting regen needs no target and more than REST_DELAY_TICKS idle ticks.
            if (!fighting && this.idleTicks > ChrolloTuning.REST_DELAY_TICKS) this.aura += this.maxAura * ChrolloTuning.REST_REGEN_PCT * perTick;
            float eff = Math.min(0.5f, Affinity.efficiency(NEN_TYPE));
            // REN drains 80 per second, reduced by 0.18 plus the refund, with the reduction capped
            // at 0.6: with no refund that is 80 * 0.82 = 65.6 per second, or 3.28 per tick, and
            // the cap keeps it at 32 per second or more.
            if (this.ren) this.aura -= (80f * (1f - Math.min(0.6f, 0.18f + Affinity.renRefund(NEN_TYPE)))) * perTick;
            // Ken and ryu share the efficiency cap of 0.5, so Ken costs at least 20 per second and
            // ryu at least 15.
            if (this.ken) this.aura -= (40f * (1f - eff)) * perTick;
            if (this.ryu != null) this.aura -= (30f * (1f - eff)) * perTick;
            // Ten heals once every 20 ticks, only below full health and only more than 40 ticks
            // after the last landed hit.
            if (this.ten && this.f_19797_ % 20 == 0 && this.m_21223_() < this.m_21233_()
                    && this.f_19797_ - this.lastHitTick > 40)
                this.m_5634_(ChrolloTuning.HEAL_PER_SECOND);
        }
        // Clamping after all gains and drains keeps the pool within 0..maxAura.
        this.aura = Math.max(0, Math.min(this.maxAura, this.aura));

        // Two thresholds give hysteresis: exhaustion starts at 0.01 or less and ends only at
        // EXHAUST_RESUME_FRACTION of the maximum, so the state cannot flicker on and off.
        if (!this.exhausted && this.aura <= 0.01f) runDry();
        else if (this.exhausted && this.aura >= this.maxAura * ChrolloTuning.EXHAUST_RESUME_FRACTION) {
            this.exhausted = false;
            this.m_9236_().m_5594_(null, this.m_20183_(), SoundEvents.f_11736_, SoundSource.HOSTILE, 0.8f, 1.4f);
        }

        // Ten is on whenever nen is usable. When blocked, the stance is forced to NONE, bypassing
        // formCooldown, and the rest of tickNen is skipped.
        boolean blocked = this.exhausted || ExtrasHooks.hatsuForced(this);
        this.ten = !blocked;
        if (blocked) {
            if (this.stance != Stance.NONE) setStance(Stance.NONE, true);
            return;
        }

        // A landed hit within KEN_AFTER_HIT_TICKS makes Ken the wanted stance and keeps new REN
        // flares from starting.
        boolean recentlyHit = this.f_19797_ - this.lastHitTick <= ChrolloTuning.KEN_AFTER_HIT_TICKS;
        if (fighting && t != null) {
            double dist = this.m_20270_(t);
            // A chase flare starts only when the target is beyond REN_CHASE_DISTANCE, he was not
            // recently hit, both timers are clear and at least 1000 aura remains; it lasts
            // REN_CHASE_TICKS and ends early within 5 blocks.
            if (this.renFlare <= 0 && this.renCooldown <= 0 && !recentlyHit && dist > ChrolloTuning.REN_CHASE_DISTANCE && this.aura >= 1000f) {
                this.renFlare = ChrolloTuning.REN_CHASE_TICKS;
                this.renCooldown = ChrolloTuning.REN_CHASE_COOLDOWN_TICKS;
            }
            if (this.renFlare > 0 && dist < 5.0) this.renFlare = 0;
        } else {
            // Without a target, any flare or burst is cleared so the next fight starts fresh.
            this.renFlare = 0;
            this.ryuBurst = 0;
        }

        // Priority runs RYU while a burst runs with enough aura, then Ken after a hit, then REN
        // during a flare with enough aura, else Ken; out of combat the wish is NONE.
        Stance want = Stance.NONE;
        if (fighting) {
            if (this.ryuBurst > 0 && this.aura >= ChrolloTuning.MIN_AURA_FOR_RYU) want = Stance.RYU;
            else if (recentlyHit) want = Stance.KEN;
            else if (this.renFlare > 0 && this.aura >= ChrolloTuning.MIN_AURA_FOR_REN) want = Stance.REN;
            else want = Stance.KEN;
        }
        // Voluntary changes wait for formCooldown, which setStance restarts on every change, so
        // switches are at least FORM_SWITCH_TICKS apart.
        if (want != this.stance && this.formCooldown <= 0) setStance(want, false);
    }

    /** Intentionally empty hook. */
    private void openRyuBurst() {
    }

    private void runDry() {
        // Empties the pool, turns the stance off silently and cancels any pending mark; the
        // exhausted flag then blocks nen until the resume threshold.
        this.exhausted = true;
        this.aura = 0;
        this.ten = false;
        this.ryuBurst = 0;
        this.renFlare = 0;
        setStance(Stance.NONE, true);
        clearMark();
        if (this.m_9236_() instanceof ServerLevel sl) {
            sl.m_5594_(null, this.m_20183_(), SoundEvents.f_11738_, SoundSource.HOSTILE, 1.0f, 0.7f);
            sl.m_8767_(ParticleTypes.f_123762_, this.m_20185_(), this.m_20186_() + 1, this.m_20189_(), 20, 0.4, 0.6, 0.4, 0.02);
        }
    }

    private void setStance(Stance s, boolean force) {
        // Repeat calls for the current stance do nothing, so they neither restart formCooldown nor
        // replay sounds.
        if (s == this.stance) return;
        Stance old = this.stance;
        this.stance = s;
        this.formCooldown = ChrolloTuning.FORM_SWITCH_TICKS;
        // All three flags are rewritten from the single stance, so at most one of REN, Ken and ryu
        // is set.
        this.ren = (s == Stance.REN);
        this.ken = (s == Stance.KEN);
        this.ryu = (s == Stance.RYU) ? RyuMode.OFFENCE : null;
        // Leaving REN removes its aura entity before the effects of the new stance play.
        if (old == Stance.REN) dropRenAura();

        if (this.m_9236_() instanceof ServerLevel sl) {
            switch (s) {
                case REN -> {
                    raiseRenAura(sl);
                    sl.m_8767_(ParticleTypes.f_123747_, this.m_20185_(), this.m_20186_() + 1, this.m_20189_(), 1, 0, 0, 0, 0);
                    sl.m_5594_(null, this.m_20183_(), SoundEvents.f_11736_, SoundSource.HOSTILE, 1.0f, 2.0f);
                }
                case KEN -> sl.m_5594_(null, this.m_20183_(), SoundEvents.f_144243_, SoundSource.HOSTILE, 0.8f, 1.2f);
                case RYU -> sl.m_5594_(null, this.m_20183_(), SoundEvents.f_144243_, SoundSource.HOSTILE, 0.8f, 1.0f);
                case NONE -> {
                    // force silences the fall-back sound; it is used when exhaustion or the hatsu
                    // block ends the stance.
                    if (!force) sl.m_5594_(null, this.m_20183_(), SoundEvents.f_11738_, SoundSource.HOSTILE, 0.4f, 1.5f);
                }
            }
        }
    }

    private void raiseRenAura(ServerLevel sl) {
        // Any previous aura entity is dropped first, so only one is tracked.
        dropRenAura();
        AuraEntity a = new AuraEntity(ModEntities.AURA_ENTITY.get(), sl);
        a.setOwner(this);
        a.setAuraColorIndex(8);
        a.setAuraType(0);
        a.setAuraScale(1.0f);
        // The entity is placed at his position with this entity as owner, then added to the level
        // before being stored.
        a.m_6034_(this.m_20185_(), this.m_20186_(), this.m_20189_());
        sl.m_7967_(a);
        this.renAura = a;
    }

    private void dropRenAura() {
        if (this.renAura != null) {
            // Only an entity not yet removed is discarded; the reference is cleared in both cases.
            if (!this.renAura.m_213877_()) this.renAura.m_146870_();
            this.renAura = null;
        }
    }

    private void syncFlags() {
        int f = (this.ten ? F_TEN : 0) | (this.ren ? F_REN : 0) | (this.ken ? F_KEN : 0)
                | ((this.ryu == null ? 0 : this.ryu.ordinal() + 1) << RYU_SHIFT);
        // Written only on change, so identical synched data is not resent.
        if (this.f_19804_.m_135370_(NEN_FLAGS) != f) this.f_19804_.m_135381_(NEN_FLAGS, f);
    }

    // ===================== attributes =====================

    private void refreshModifiers() {
        // The attack slow updates every tick to follow act changes at once; the two speed bonuses
        // refresh every 5 ticks.
        updateAttackSlow();
        if (this.f_19797_ % 5 != 0) return;
        setMod(Attributes.f_22279_, MOD_AFF_SPEED, Affinity.speedBonus(NEN_TYPE),
                AttributeModifier.Operation.MULTIPLY_TOTAL);
        setMod(Attributes.f_22279_, MOD_TEN_SPEED, NpcAura.speedBonus(ChrolloTuning.TEN_LEVEL, this.ten, this.ren, this.ken, false),
                AttributeModifier.Operation.MULTIPLY_TOTAL);
    }

    private void setMod(Attribute attr, UUID id, double amount, AttributeModifier.Operation op) {
        // An attribute missing from this entity makes the call a no-op.
        AttributeInstance inst = m_21051_(attr);
        if (inst == null) return;
        AttributeModifier cur = inst.m_22111_(id);
        // A near-zero amount means no modifier: an existing one is removed and none is added.
        if (Math.abs(amount) < 1.0E-6) {
            if (cur != null) inst.m_22120_(id);
            return;
        }
        // An unchanged amount is kept; a changed one is removed before the new one is added, so
        // the UUID never carries two modifiers.
        if (cur != null && Math.abs(cur.m_22218_() - amount) < 1.0E-6) return;
        if (cur != null) inst.m_22120_(id);
        inst.m_22118_(new AttributeModifier(id, "Chrollo Nen", amount, op));
    }

    // ===================== combat =====================

    /** Usually a single punch; sometimes a charged strong attack or a combo barrage. */
    void chooseAttack(LivingEntity t) {
        // Ignored during an act or while actCooldown runs.
        if (this.act != Act.NONE || this.actCooldown > 0) return;
        // One roll picks among three bands: with barrage weight 0.1 and strong weight 0.2, a roll
        // of 0.05 picks a barrage, 0.25 a strong attack and 0.5 a single punch. If the barrage is
        // cooling down, 0.05 also falls into the strong check.
        float roll = this.f_19796_.m_188501_();
        if (this.barrageCooldown <= 0 && roll < ChrolloTuning.PUNCH_WEIGHT_BARRAGE) {
            this.act = Act.BARRAGE;
            this.actTicks = 0;
            // A gap of 0 makes the first swipe land on the next tick.
            this.barrageHitGap = 0;
            openRyuBurst();
            return;
        }
        if (this.strongCooldown <= 0 && roll < ChrolloTuning.PUNCH_WEIGHT_BARRAGE + ChrolloTuning.PUNCH_WEIGHT_STRONG) {
            this.act = Act.STRONG;
            this.actTicks = 0;
            // Only a sound plays here; the damage waits until releaseStrong.
            this.m_9236_().m_5594_(null, this.m_20183_(), SoundEvents.f_11739_, SoundSource.HOSTILE, 0.6f, 0.6f);
            return;
        }
        singlePunch();
    }

    private void tickAttack(@Nullable LivingEntity t) {
        // All three cooldowns count down every tick, whether or not an act is running.
        if (this.actCooldown > 0) this.actCooldown--;
        if (this.barrageCooldown > 0) this.barrageCooldown--;
        if (this.strongCooldown > 0) this.strongCooldown--;
        switch (this.act) {
            case BARRAGE -> {
                this.actTicks++;
                // Swipe, then wait two ticks: the hits land on act ticks 1, 4, 7 and so on until
                // BARRAGE_TICKS.
                if (this.barrageHitGap <= 0) {
                    barragePunch();
                    this.barrageHitGap = 2;
                } else this.barrageHitGap--;
                if (this.actTicks >= ChrolloTuning.BARRAGE_TICKS) {
                    this.act = Act.NONE;
                    // A fixed 20-tick pause before the next choice follows every completed
                    // barrage, on top of its own longer cooldown.
                    this.actCooldown = 20;
                    this.barrageCooldown = ChrolloTuning.BARRAGE_COOLDOWN_TICKS;
                }
            }
            case STRONG -> {
                this.actTicks++;
                if (this.actTicks == 32) openRyuBurst();
                // Energy gathers in his hand while charging.
                if (this.actTicks % 3 == 0 && this.m_9236_() instanceof ServerLevel sl) {
                    Vec3 look = this.m_20154_();
                    // The particle count grows with the charge: 1 at the start, 1 + 1 = 2 at half
                    // charge, and 4 when full.
                    int count = 1 + (int) (3 * Math.min(1f, this.actTicks / (float) ChrolloTuning.STRONG_CHARGE_TICKS));
                    sl.m_8767_(ParticleTypes.f_123797_,
                            this.m_20185_() + look.f_82479_ * 0.7, this.m_20186_() + 1.2,
                            this.m_20189_() + look.f_82481_ * 0.7, count, 0.15, 0.15, 0.15, 0.02);
                }
                // Once fully charged (2s), release when the target is in reach,
                // gone, or after 55 ticks at the latest.
                boolean charged = this.actTicks >= ChrolloTuning.STRONG_CHARGE_TICKS;
                if (charged && (t == null || inReach(t) || this.actTicks >= ChrolloTuning.STRONG_MAX_HOLD_TICKS)) releaseStrong();
            }
        }
    }

    boolean inReach(LivingEntity t) {
        // Uses surface distance: the centre distance minus half the target's width must be within
        // REACH, and the height difference must be under 2.5 blocks.
        return this.m_20270_(t) - t.m_20205_() * 0.5 <= ChrolloTuning.REACH && Math.abs(t.m_20186_() - this.m_20186_()) < 2.5;
    }

    private void cancelAttack() {
        // An interrupted act gets a short cooldown of 30 or 50 ticks instead of its full one, so
        // it can return soon.
        if (this.act == Act.BARRAGE) this.barrageCooldown = 30;
        if (this.act == Act.STRONG) this.strongCooldown = 50;
        this.act = Act.NONE;
        this.actTicks = 0;
    }

    /** Light punch: one jab in front, modest knockback. */
    private void singlePunch() {
        // Slow tail, damage, effects and animation all happen in one tick; actCooldown then spaces
        // the next choice by PUNCH_GAP_TICKS.
        startSlowTail(ChrolloTuning.ATTACK_SLOW, ChrolloTuning.PUNCH_ANIM_TICKS);
        areaDamage(ChrolloTuning.PUNCH_RANGE, ChrolloTuning.PUNCH_DAMAGE, 0.5, false);
        punchFx(1.2, false, false);
        triggerPunchAnim();
        this.actCooldown = ChrolloTuning.PUNCH_GAP_TICKS;
    }

    /** Strong attack: damage, range and knockback scale with the charge time. */
    private void releaseStrong() {
        float progress = Math.min(1f, this.actTicks / (float) ChrolloTuning.STRONG_CHARGE_TICKS); // 0 → 1 across 2s of charge
        boolean full = progress >= 1f;
        startSlowTail(ChrolloTuning.STRONG_SLOW, ChrolloTuning.PUNCH_ANIM_TICKS); // a strong attack brakes him noticeably after
        float dmg = ChrolloTuning.PUNCH_DAMAGE + (ChrolloTuning.STRONG_DAMAGE - ChrolloTuning.PUNCH_DAMAGE) * progress;      // 5 → 15
        float range = ChrolloTuning.PUNCH_RANGE + (ChrolloTuning.STRONG_RANGE - ChrolloTuning.PUNCH_RANGE) * progress; // 1.5 → 2.0
        // Knockback follows the same interpolation, from 0.5 up to STRONG_KNOCKBACK.
        double kb = 0.5 + (ChrolloTuning.STRONG_KNOCKBACK - 0.5) * progress;
        areaDamage(range, dmg, kb, false);
        // Only a fully charged release gets the strong sound and particle.
        punchFx(1.4, full, full);
        triggerPunchAnim();
        this.act = Act.NONE;
        this.actTicks = 0;
        // A short 12-tick gap before the next choice, plus the strong attack's own cooldown.
        this.actCooldown = 12;
        this.strongCooldown = ChrolloTuning.STRONG_COOLDOWN_TICKS;
    }

    /** One swipe of the combo barrage — weaker, but ignores invulnerability frames. */
    private void barragePunch() {
        // Passing true zeroes each foe's invulnerability counter, so swipes three ticks apart all
        // land.
        areaDamage(ChrolloTuning.PUNCH_RANGE, ChrolloTuning.BARRAGE_DAMAGE, 0.5, true);
        punchFx(1.2, true, false);
        triggerPunchAnim();
    }

    /** Trigger one of the two punches, alternating between them. */
    void triggerPunchAnim() {
        triggerAnim("attack_controller", this.punchOne ? "punch1" : "punch2");
        // Flipping after each trigger makes consecutive punches alternate punch1, punch2, punch1.
        this.punchOne = !this.punchOne;
    }

    private void areaDamage(float range, float baseDamage, double knockback, boolean resetIframes) {
        // Each melee hit is scaled by spiritBonus only; outgoingMult is not applied in this
        // method.
        float total = baseDamage * spiritBonus();
        Vec3 look = this.m_20154_();
        // The box centre sits range blocks ahead along the horizontal look and 1.5 up; with range
        // 1.5 the cube is 3 blocks wide and reaches 3 blocks in front.
        Vec3 hit = this.m_20182_().m_82520_(look.f_82479_ * range, 1.5, look.f_82481_ * range);
        AABB box = new AABB(hit.f_82479_ - range, hit.f_82480_ - range, hit.f_82481_ - range,
                hit.f_82479_ + range, hit.f_82480_ + range, hit.f_82481_ + range);
        // Only entities passing isFoe are hit, so bystanders, other Chrollos and mobs that are
        // neither the target nor remembered are spared.
        for (LivingEntity e : this.m_9236_().m_6443_(LivingEntity.class, box, this::isFoe)) {
            if (resetIframes) e.f_19802_ = 0;
            e.m_6469_(this.m_269291_().m_269333_(this), total);
            // The strength is passed with the negated horizontal offset of the target from him.
            e.m_147240_(knockback, -(e.m_20185_() - this.m_20185_()), -(e.m_20189_() - this.m_20189_()));
            e.f_19864_ = true;
        }
    }

    private void punchFx(double range, boolean particles, boolean strong) {
        // Sound and particles only; the damage happens elsewhere.
        if (!(this.m_9236_() instanceof ServerLevel sl)) return;
        Vec3 look = this.m_20154_();
        double x = this.m_20185_() + look.f_82479_ * range, z = this.m_20189_() + look.f_82481_ * range;
        sl.m_5594_(null, this.m_20183_(), SoundEvents.f_12316_, SoundSource.HOSTILE, 1.0f, strong ? 0.7f : 1.0f);
        if (strong) {
            sl.m_5594_(null, this.m_20183_(), SoundEvents.f_11913_, SoundSource.HOSTILE, 0.4f, 1.5f);
            sl.m_8767_(ParticleTypes.f_235902_, x, this.m_20186_() + 1.2, z, 1, 0, 0, 0, 0);
        } else if (particles) {
            sl.m_8767_(ParticleTypes.f_123772_, x, this.m_20186_() + 1.2, z, 1, 0, 0, 0, 0);
        }
    }

    /** Set the post-attack brake for `ticks`, unless a stronger tail is already
     *  running at least as long. */
    private void startSlowTail(float amount, int ticks) {
        int until = this.f_19797_ + ticks;
        // At tick 100, with 0.5 running until 110, a 0.3 tail until 105 is ignored, while 0.3
        // until 115 replaces it because it lasts longer.
        if (this.f_19797_ < this.tailSlowUntil && amount < this.tailSlow && until <= this.tailSlowUntil) return;
        this.tailSlow = amount;
        this.tailSlowUntil = until;
    }

    private void updateAttackSlow() {
        float slow = 0f;
        // The largest of the act slow and the tail applies: 0.4 becomes a MULTIPLY_TOTAL modifier
        // of -0.4, leaving 60% of the speed, and 0 removes the modifier through setMod.
        if (this.act == Act.STRONG) slow = ChrolloTuning.STRONG_SLOW;
        if (this.act == Act.BARRAGE) slow = Math.max(slow, ChrolloTuning.BARRAGE_SLOW);
        if (this.f_19797_ < this.tailSlowUntil) slow = Math.max(slow, this.tailSlow);
        setMod(Attributes.f_22279_, MOD_ATTACK_SLOW, -slow, AttributeModifier.Operation.MULTIPLY_TOTAL);
    }

    // ===================== Hunter x Hunter skillset =====================
    // Every skill is used through the conjured book; cooldowns gate the usages.

    private int stampCooldown = 100;
    /**
     * Non-zero starting values hold these usages back after creation: the mark and convert hands
     * wait 200 ticks, which is ten seconds.
     */
    private int markCooldown = 200;
    private int galleryCooldown;
    private int blackVoiceCooldown = 100;
    private int convertCooldown = 200;
    /** Global cast gate: one book usage resolves, then a short recast lull. */
    private int pageGcd;
    /** Ticks with no foe in sight → the book is dismissed after a quiet beat. */
    private int bookIdleTicks;
    /** Ticks since the disguise started. */
    private int disguiseTicks;

    /**
     * Fuse left on the current mark; zero means no mark is up.
     */
    private int markTicks;
    /**
     * The target's position when marked; the fuse blast goes off here even if the target has
     * moved.
     */
    private Vec3 markPos;
    private UUID markTarget;
    private boolean markSun; // true = sun mark, false = moon mark
    private boolean nextSun = true; // alternate sun/moon usages
    /** Bystanders marked with the class opposite the current mark. */
    private final Map<UUID, Boolean> bystanderMarks = new HashMap<>();

    /**
     * Sun or moon brand for each summoned bystander, assigned alternately at spawn and consumed in
     * pairs by tickBrands.
     */
    private final Map<UUID, Boolean> bystanderBrand = new HashMap<>();
    private boolean nextBrandSun = true;
    /**
     * UUIDs of summoned bystanders; entities are looked up on each use and stale ids are pruned by
     * liveBystanders.
     */
    private final List<UUID> bystanders = new ArrayList<>();
    /** Black Voice: controlled mobs uuid → control-expiry gametime. */
    private final Map<UUID, Long> puppets = new HashMap<>();

    public boolean isBookOut() { return this.f_19804_.m_135370_(BOOK_OUT); }

    /**
     * Any skin index of 0 or more counts as disguised; -1 is his own form.
     */
    public boolean isDisguised() { return this.f_19804_.m_135370_(DISGUISE) >= 0; }

    /** Donor skin index, or -1 = own skin. */
    public int disguiseSkin() { return this.f_19804_.m_135370_(DISGUISE); }

    /** Conjure the book with a short burst of particles and sound. */
    private void conjureBook(ServerLevel sl) {
        // Once the book is out, further calls play no effects.
        if (isBookOut()) return;
        this.f_19804_.m_135381_(BOOK_OUT, true);
        sl.m_8767_(ParticleTypes.f_123809_, this.m_20185_(), this.m_20186_() + 1.2, this.m_20189_(), 25, 0.4, 0.4, 0.4, 0.6);
        sl.m_5594_(null, this.m_20183_(), SoundEvents.f_11713_, SoundSource.HOSTILE, 1.0f, 0.8f);
    }

    /** Stow the book and lift every lingering effect: the disguise ends, Black
     *  Voice puppets are released, bystanders fade and the mark is cancelled. */
    private void putAwayBook(ServerLevel sl) {
        // Stowing tears down every book-bound effect together, so none of them outlives the book.
        this.f_19804_.m_135381_(BOOK_OUT, false);
        endDisguise();
        releasePuppets(sl);
        fadeBystanders(sl);   // the summoned bystanders go with the book
        clearMark();
        sl.m_5594_(null, this.m_20183_(), SoundEvents.f_11714_, SoundSource.HOSTILE, 1.0f, 1.0f); // book shut
    }

    /** Runs every tick: cooldowns, lingering effects, the book, and at most one
     *  page usage per check (gated by pageGcd). */
    private void skillHunter(@Nullable LivingEntity t) {
        if (!(this.m_9236_() instanceof ServerLevel sl)) return;
        // The cooldowns and the lingering effects below advance every tick, even without a target
        // or usable nen.
        if (this.stampCooldown > 0) this.stampCooldown--;
        if (this.markCooldown > 0) this.markCooldown--;
        if (this.galleryCooldown > 0) this.galleryCooldown--;
        if (this.blackVoiceCooldown > 0) this.blackVoiceCooldown--;
        if (this.convertCooldown > 0) this.convertCooldown--;
        if (this.pageGcd > 0) this.pageGcd--;
        tickMarks(sl);
        tickBrands(sl);
        tickPuppets(sl, t);
        if (isDisguised()) {
            // While disguised, mobs that target him are pointed elsewhere every 10 ticks.
            this.disguiseTicks++;
            // While disguised, keep turning mobs that target him elsewhere.
            if (this.f_19797_ % 10 == 0) redirectAggro(sl);
        }

        // The book tracks combat: out while someone's a foe, dropped once idle.
        if (t != null) {
            // Any target resets the idle count and keeps the book out.
            this.bookIdleTicks = 0;
            conjureBook(sl);
        } else if (isBookOut() && ++this.bookIdleTicks > ChrolloTuning.BOOK_AWAY_TICKS) {
            // Reached only after more than BOOK_AWAY_TICKS consecutive ticks without a target
            // while the book is out; the pre-increment counts the current tick.
            putAwayBook(sl);
        }

        // Everything below is an actual page usage: needs a foe to point at, the
        // book out, and usable Nen. (Puppet/brand ticking above runs regardless.)
        if (t == null || !canUseNen() || !isBookOut() || this.pageGcd > 0 || this.f_19797_ % 5 != 0) return;
        // A fresh disguise holds off page usage for a while.
        if (isDisguised() && this.disguiseTicks < ChrolloTuning.CONVERT_MIN_HOLD_TICKS) return;
        // Page usage is checked at most every 5 ticks. It needs a target, usable nen, the book out
        // and the recast lull over, and a disguise younger than CONVERT_MIN_HOLD_TICKS also makes
        // it wait.
        double d = this.m_20270_(t);
        // liveBystanders also prunes the list, so the later searches see only live bystanders.
        int crowd = liveBystanders(sl);
        // True when the last landed hit was under 60 ticks ago.
        boolean hurtLately = this.f_19797_ - this.lastHitTick < 60;

        // With a big crowd around (and no mark up), the sun/moon mark comes first.
        if (crowd > 3 && this.markCooldown <= 0 && this.markTicks == 0 && d < 12 && payAura(ChrolloTuning.MARK_COST)) {
            // With more than three bystanders, the mark jumps ahead of convert hands and the
            // gallery. Each successful usage returns, so at most one resolves per check, and
            // because payAura sits in the condition, a short pool falls through to later options.
            useSunMoon(sl, t);
            return;
        }

        // Convert hands: when badly hurt, or hurt lately with a crowd around.
        if (this.convertCooldown <= 0 && !isDisguised() && ((this.m_21223_() < this.m_21233_() * 0.6f) || (hurtLately && crowd >= 3))
                && useConvertHands(sl, t))
            return;

        // The gallery runs only under MAX_BYSTANDERS; it returns false when no spot is found or
        // aura is short, letting the mark and Black Voice be tried.
        if (this.galleryCooldown <= 0 && crowd < ChrolloTuning.MAX_BYSTANDERS && useGallery(sl, t)) return;
        // The regular mark has the same conditions as the crowded branch: the mark cooldown clear,
        // no active fuse and the target within 12 blocks.
        if (this.markCooldown <= 0 && this.markTicks == 0 && d < 12 && payAura(ChrolloTuning.MARK_COST)) {
            useSunMoon(sl, t);
            return;
        }
        // Black Voice comes last and is skipped once MAX_PUPPETS are held; its own failures leave
        // no cooldown.
        if (this.blackVoiceCooldown <= 0 && this.puppets.size() < ChrolloTuning.MAX_PUPPETS) useBlackVoice(sl, t);
    }

    /** Every page use starts the recast lull and plays the book effects; it
     *  also ends the disguise unless this usage is convert hands itself. */
    private void pageUsed(ServerLevel sl, @Nullable LivingEntity t, boolean convertHands, float pitch) {
        // Every other usage breaks the disguise; convert hands passes true to keep the disguise it
        // just created.
        if (!convertHands) endDisguise();
        // Starts the recast lull that skillHunter checks before the next usage.
        this.pageGcd = ChrolloTuning.PAGE_GCD_TICKS;
        if (t != null) bookFx(sl, t);
        sl.m_5594_(null, this.m_20183_(), SoundEvents.f_11713_, SoundSource.HOSTILE, 1.0f, pitch);
    }

    /** Particles at the book and on the target. */
    private void bookFx(ServerLevel sl, LivingEntity t) {
        sl.m_8767_(ParticleTypes.f_123809_, this.m_20185_(), this.m_20186_() + 1.4, this.m_20189_(), 20, 0.4, 0.3, 0.4, 0.6);
        sl.m_8767_(ParticleTypes.f_123810_, t.m_20185_(), t.m_20186_() + 1.0, t.m_20189_(), 12, 0.3, 0.6, 0.3, 0.05);
    }

    private int liveBystanders(ServerLevel sl) {
        // Prunes UUIDs whose entity is absent from this level, is not a bystander or is dead, then
        // counts the rest.
        this.bystanders.removeIf(id -> !(sl.m_8791_(id) instanceof BystanderEntity b) || !b.m_6084_());
        return this.bystanders.size();
    }

    private @Nullable BystanderEntity nearestBystander(ServerLevel sl) {
        // A linear scan by squared distance; null when no live bystander is tracked.
        BystanderEntity best = null;
        double bd = Double.MAX_VALUE;
        for (UUID id : this.bystanders)
            if (sl.m_8791_(id) instanceof BystanderEntity b && b.m_6084_()) {
                double d2 = this.m_20280_(b);
                if (d2 < bd) {
                    bd = d2;
                    best = b;
                }
            }
        return best;
    }

    private boolean useGallery(ServerLevel sl, LivingEntity t) {
        BlockPos spot = spotForBystander(sl);
        // The spot is found before paying, so a failed search costs no aura.
        if (spot == null || !payAura(ChrolloTuning.GALLERY_COST)) return false;
        this.galleryCooldown = ChrolloTuning.GALLERY_COOLDOWN_TICKS;
        spawnBystander(sl, spot);
        pageUsed(sl, t, false, 1.4f);
        return true;
    }

    private @Nullable BystanderEntity spawnBystander(ServerLevel sl, BlockPos spot) {
        // A null from the factory is passed back as null to the caller.
        BystanderEntity b = HxHEntities.BYSTANDER.get().m_20615_(sl);
        if (b == null) return null;
        b.setOwner(this);
        // A random skin from 0 to SKINS - 1; convert hands later copies this index into DISGUISE.
        b.setSkin(this.f_19796_.m_188503_(BystanderEntity.SKINS));
        // Centred on the block, with a random yaw.
        b.m_7678_(spot.m_123341_() + 0.5, spot.m_123342_(), spot.m_123343_() + 0.5,
                this.f_19796_.m_188501_() * 360f, 0);
        b.m_21530_();
        sl.m_7967_(b);
        LivingEntity t = this.m_5448_();
        // The new bystander takes his current target, if he has one.
        if (t != null) b.m_6710_(t);
        this.bystanders.add(b.m_20148_());
        // Each new bystander gets the next brand, so two summons give one sun and one moon, the
        // pair tickBrands needs.
        this.bystanderBrand.put(b.m_20148_(), this.nextBrandSun);
        this.nextBrandSun = !this.nextBrandSun; // alternates sun, moon, sun, moon…
        sl.m_8767_(ParticleTypes.f_123809_, b.m_20185_(), b.m_20186_() + 1, b.m_20189_(), 20, 0.3, 0.6, 0.3, 0.4);
        sl.m_5594_(null, spot, SoundEvents.f_11887_, SoundSource.HOSTILE, 0.8f, 1.5f);
        return b;
    }

    private void fadeBystanders(ServerLevel sl) {
        // Fades every tracked bystander still present, then forgets all three collections so later
        // mark and brand checks find nothing.
        for (UUID id : this.bystanders)
            if (sl.m_8791_(id) instanceof BystanderEntity b) b.fade(sl);
        this.bystanders.clear();
        this.bystanderMarks.clear();
        this.bystanderBrand.clear();
    }

    // ---- Ability Hunter: convert hands ----

    /** Needs a landing spot nearby and a donor: the nearest bystander, else a
     *  freshly summoned one. */
    private boolean useConvertHands(ServerLevel sl, LivingEntity t) {
        // The landing spot comes first; without one nothing is spent.
        BlockPos dest = convertSpot(sl);
        if (dest == null) return false;
        BystanderEntity donor = nearestBystander(sl);
        BlockPos newSpot = null;
        if (donor == null) {
            // Without a donor, a new one must fit under the bystander cap and have a spot, and
            // both are checked before paying.
            if (liveBystanders(sl) >= ChrolloTuning.MAX_BYSTANDERS) return false; // bystander cap reached
            newSpot = spotForBystander(sl);
            if (newSpot == null) return false;
        }
        // Aura is paid only once both spots are known.
        if (!payAura(ChrolloTuning.CONVERT_COST)) return false;
        if (donor == null) {
            donor = spawnBystander(sl, newSpot);
            if (donor == null) return false;
        }
        this.convertCooldown = ChrolloTuning.CONVERT_COOLDOWN_TICKS;
        // The disguise copies the donor's skin index and restarts the hold timer that delays page
        // usage.
        this.f_19804_.m_135381_(DISGUISE, donor.skin());
        this.disguiseTicks = 0;
        sl.m_8767_(ParticleTypes.f_123759_, this.m_20185_(), this.m_20186_() + 0.9, this.m_20189_(), 15, 0.3, 0.5, 0.3, 0.02);
        // Particles mark both the old and the new position, with the move to the block centre of
        // dest in between.
        this.m_21573_().m_26573_();
        this.m_6021_(dest.m_123341_() + 0.5, dest.m_123342_(), dest.m_123343_() + 0.5);
        sl.m_8767_(ParticleTypes.f_123759_, this.m_20185_(), this.m_20186_() + 0.9, this.m_20189_(), 15, 0.3, 0.5, 0.3, 0.02);
        sl.m_5594_(null, this.m_20183_(), SoundEvents.f_12052_, SoundSource.HOSTILE, 1.0f, 1.0f);
        // Mobs that were targeting him switch to another nearby target.
        redirectAggro(sl);
        pageUsed(sl, t, true, 1.0f);
        return true;
    }

    /** Drop the disguise (if up). */
    private void endDisguise() {
        // Writes the synched value only when disguised, but resets the hold timer on every call.
        if (this.f_19804_.m_135370_(DISGUISE) != -1) this.f_19804_.m_135381_(DISGUISE, -1);
        this.disguiseTicks = 0;
    }

    /** Mobs within 48 blocks that target Chrollo switch to another target. */
    private void redirectAggro(ServerLevel sl) {
        // Searches a box 48 blocks larger than his bounds; a mob with no alternative keeps
        // targeting him.
        for (Mob m : sl.m_6443_(Mob.class, m_20191_().m_82400_(48), x -> x.m_5448_() == this)) {
            LivingEntity alt = altTargetFor(m);
            if (alt != null) m.m_6710_(alt);
        }
    }

    /** Nearest other living target around the mob, bystanders counted as closer.
     *  {@code null} if nobody else is around. */
    @Nullable
    public LivingEntity altTargetFor(Mob m) {
        LivingEntity alt = null;
        double best = Double.MAX_VALUE;
        for (LivingEntity e : m_9236_().m_45976_(LivingEntity.class,
                m.m_20191_().m_82400_(24))) {
            // The same exclusions as isFoe, except that bystanders stay eligible.
            if (e == this || e == m || !e.m_6084_() || e instanceof ArmorStand
                    || e instanceof ChrolloEntity
                    || (e instanceof Player p && (p.m_7500_() || p.m_5833_())))
                continue;
            // Bystanders count at a quarter of their squared distance, so they win at up to twice
            // the distance: one 8 blocks away scores 16 and beats an entity 5 blocks away, which
            // scores 25.
            double d2 = m.m_20280_(e) * (e instanceof BystanderEntity ? 0.25 : 1.0);
            if (d2 < best) {
                best = d2;
                alt = e;
            }
        }
        return alt;
    }

    // ---- spot finding ----

    /** Solid floor, empty feet and head space, no fluid, and none of the
     *  excluded floor or feet blocks. */
    private static boolean safeToStand(ServerLevel sl, BlockPos p) {
        BlockPos below = p.m_7495_();
        BlockState floor = sl.m_8055_(below), feet = sl.m_8055_(p), head = sl.m_8055_(p.m_7494_());
        // Each check returns false early, in the order floor support, open space at feet and head,
        // fluid, then the excluded floor and feet blocks.
        if (!floor.m_60783_(sl, below, Direction.UP)) return false;
        if (!feet.m_60812_(sl, p).m_83281_() || !head.m_60812_(sl, p.m_7494_()).m_83281_()) return false;
        if (!feet.m_60819_().m_76178_() || !head.m_60819_().m_76178_()) return false;
        if (floor.m_60713_(Blocks.f_50450_) || floor.m_60713_(Blocks.f_50683_)
                || floor.m_60713_(Blocks.f_50684_) || floor.m_204336_(BlockTags.f_13076_))
            return false;
        if (feet.m_204336_(BlockTags.f_13076_)
                || feet.m_60713_(Blocks.f_50685_) || feet.m_60713_(Blocks.f_50033_)
                || feet.m_60713_(Blocks.f_152499_) || feet.m_60713_(Blocks.f_50070_))
            return false;
        return true;
    }

    /** The spot itself, else the nearest safe one up to 3 blocks up or down. */
    private static @Nullable BlockPos settle(ServerLevel sl, BlockPos base) {
        if (safeToStand(sl, base)) return base;
        // Tries one up, one down, two up, two down and so on to three, so an upward offset wins
        // over a downward one at equal distance.
        for (int dy = 1; dy <= 3; dy++) {
            if (safeToStand(sl, base.m_6630_(dy))) return base.m_6630_(dy);
            if (safeToStand(sl, base.m_6625_(dy))) return base.m_6625_(dy);
        }
        return null; // no nearby valid floor
    }

    private @Nullable BlockPos spotForBystander(ServerLevel sl) {
        // Sixteen random points on a ring 2 to 5 blocks out at his height, each settled
        // vertically; the first one that settles is used.
        for (int i = 0; i < 16; i++) {
            double a = this.f_19796_.m_188500_() * Math.PI * 2;
            double r = 2 + this.f_19796_.m_188500_() * 3;
            BlockPos p = settle(sl, BlockPos.m_274561_(
                    this.m_20185_() + Math.cos(a) * r, this.m_20186_(), this.m_20189_() + Math.sin(a) * r));
            if (p != null) return p;
        }
        return null;
    }

    /** A random safe spot within 8 blocks (at most 5 along x), preferring the
     *  one closest to a live bystander. */
    private @Nullable BlockPos convertSpot(ServerLevel sl) {
        BlockPos best = null;
        double bestScore = Double.MAX_VALUE;
        double range = ChrolloTuning.CONVERT_RANGE, maxDx = ChrolloTuning.CONVERT_MAX_DX;
        // Forty samples: dx is uniform within ±CONVERT_MAX_DX and dz within the circle left for
        // that dx; with range 8 and dx 5, dz spans about ±sqrt(64 - 25) = ±6.24.
        for (int i = 0; i < 40; i++) {
            double dx = (this.f_19796_.m_188500_() * 2 - 1) * maxDx;
            double zr = Math.sqrt(Math.max(0, range * range - dx * dx));
            double dz = (this.f_19796_.m_188500_() * 2 - 1) * zr;
            BlockPos p = settle(sl, BlockPos.m_274561_(this.m_20185_() + dx, this.m_20186_(), this.m_20189_() + dz));
            if (p == null) continue;
            double ex = p.m_123341_() + 0.5 - this.m_20185_(), ey = p.m_123342_() - this.m_20186_(), ez = p.m_123343_() + 0.5 - this.m_20189_();
            // settle can move the spot up to 3 blocks, so the settled block centre is checked
            // again against the x limit and the full 3D range.
            if (Math.abs(ex) > maxDx || ex * ex + ey * ey + ez * ez > range * range) continue;
            // With no live bystander every spot scores 10000, and since only a strictly lower
            // score replaces the best, the first valid sample is kept.
            double score = 10_000; // squared distance to the nearest bystander
            for (UUID id : this.bystanders)
                if (sl.m_8791_(id) instanceof BystanderEntity b && b.m_6084_())
                    score = Math.min(score, b.m_20275_(p.m_123341_() + 0.5, p.m_123342_(), p.m_123343_() + 0.5));
            if (score < bestScore) {
                bestScore = score;
                best = p;
            }
        }
        return best;
    }

    // ---- Sun & Moon ----

    private void useSunMoon(ServerLevel sl, LivingEntity t) {
        // Arms a fuse of MARK_FUSE_TICKS at the target's current position, alternates sun and moon
        // per usage and rebuilds the bystander marks from scratch.
        this.markCooldown = ChrolloTuning.MARK_COOLDOWN_TICKS;
        this.markTicks = ChrolloTuning.MARK_FUSE_TICKS;
        this.markPos = t.m_20182_();
        this.markTarget = t.m_20148_();
        this.markSun = this.nextSun;
        this.nextSun = !this.nextSun;
        this.bystanderMarks.clear();
        applyBystanderMarks(sl);
        pageUsed(sl, t, false, 1.2f);
    }

    /** Mark bystanders within 4 blocks with the OPPOSITE class of the current
     *  mark, so the target touching one completes the pair. */
    private void applyBystanderMarks(ServerLevel sl) {
        // Distance is measured from his own position, not from the mark; bystanders already marked
        // keep their class.
        if (this.markTicks <= 0) return;
        double r2 = ChrolloTuning.SUN_MOON_SHARE_RADIUS * ChrolloTuning.SUN_MOON_SHARE_RADIUS;
        for (UUID id : this.bystanders) {
            if (this.bystanderMarks.containsKey(id)) continue;
            if (!(sl.m_8791_(id) instanceof BystanderEntity b) || !b.m_6084_() || m_20280_(b) > r2) continue;
            this.bystanderMarks.put(id, !this.markSun);
        }
    }

    private void clearMark() {
        // markPos is left in place; a markTicks value of 0 is enough to turn the mark off.
        this.markTicks = 0;
        this.markTarget = null;
        this.bystanderMarks.clear();
    }

    private void tickMarks(ServerLevel sl) {
        if (this.markTicks <= 0) return;
        Vec3 p = this.markPos;
        // Decremented before the checks, so a fuse of N ticks goes off on the Nth call.
        this.markTicks--;
        if (this.f_19797_ % 4 == 0) {
            sl.m_8767_(this.markSun ? ParticleTypes.f_123744_ : ParticleTypes.f_123745_,
                    p.f_82479_, p.f_82480_ + 0.5, p.f_82481_, 3, 0.4, 0.5, 0.4, 0.01);
            for (Map.Entry<UUID, Boolean> e : this.bystanderMarks.entrySet()) {
                Entity b = sl.m_8791_(e.getKey());
                if (b != null)
                    sl.m_8767_(e.getValue() ? ParticleTypes.f_123744_ : ParticleTypes.f_123745_,
                            b.m_20185_(), b.m_20186_() + 1, b.m_20189_(), 3, 0.3, 0.5, 0.3, 0.01);
            }
        }
        // Bystanders that come close during the mark get marked too.
        if (this.f_19797_ % 10 == 0) applyBystanderMarks(sl);
        // The mark goes off early, and bigger, when the marked target comes
        // within 2 blocks of a marked bystander.
        Entity tgt = this.markTarget == null ? null : sl.m_8791_(this.markTarget);
        // The pairing check uses the target's live position; a missing or dead target can only get
        // the fuse blast.
        if (tgt != null && tgt.m_6084_()) {
            double touch2 = ChrolloTuning.SUN_MOON_TOUCH * ChrolloTuning.SUN_MOON_TOUCH;
            for (UUID id : this.bystanderMarks.keySet()) {
                Entity b = sl.m_8791_(id);
                if (b != null && b.m_6084_() && b.m_20280_(tgt) <= touch2) {
                    // The early blast goes off at the midpoint of target and bystander with the
                    // pair bonus, then the mark clears and the fuse blast is skipped.
                    explodeMark(sl, tgt.m_20182_().m_82549_(b.m_20182_()).m_82490_(0.5), true);
                    clearMark();
                    return;
                }
            }
        }
        // The fuse has run out: a plain blast at the recorded position.
        if (this.markTicks == 0) {
            explodeMark(sl, p, false);
            clearMark();
        }
    }

    private void explodeMark(ServerLevel sl, Vec3 p, boolean pair) {
        // Damage goes through his own damage source, scaled by spiritBonus, and only to entities
        // passing isFoe.
        explodeMark(this, sl, p, pair, this::isFoe,
                (e, damage) -> e.m_6469_(this.m_269291_().m_269333_(this), damage * spiritBonus()));
    }

    /** A brand of the caster's going off: blocks broken and the caster's foes hurt, half as much again for a pair. */
    static void explodeMark(LivingEntity caster, ServerLevel sl, Vec3 p, boolean pair, Predicate<LivingEntity> foe,
            BiConsumer<LivingEntity, Float> hurt) {
        // Static so that any caster can reuse it with its own foe test and hurt action; a player
        // caster's sound plays in the player category.
        float mult = pair ? ChrolloTuning.PAIR_BONUS : 1f;
        sl.m_8767_(ParticleTypes.f_123812_, p.f_82479_, p.f_82480_ + 0.5, p.f_82481_, 1, 0, 0, 0, 0);
        sl.m_5594_(null, BlockPos.m_274446_(p), SoundEvents.f_11913_,
                caster instanceof Player ? SoundSource.PLAYERS : SoundSource.HOSTILE, 1.5f, 0.9f);
        // The pair bonus scales block radius, damage radius and damage together: a bonus of 1.5
        // turns a radius of 4 into 6.
        breakBlocks(caster, sl, p, ChrolloTuning.MARK_BLOCK_POWER * mult);
        double r = ChrolloTuning.MARK_RADIUS * mult;
        for (LivingEntity e : sl.m_6443_(LivingEntity.class,
                new AABB(p.f_82479_ - r, p.f_82480_ - r, p.f_82481_ - r,
                        p.f_82479_ + r, p.f_82480_ + r, p.f_82481_ + r), foe)) {
            // Invulnerability is cleared for each entity, so a blast just after a melee hit still
            // lands.
            e.f_19802_ = 0;
            hurt.accept(e, ChrolloTuning.MARK_DAMAGE * mult);
        }
    }

    /** Breaks blocks in a sphere with a ragged rim; air, fluids and very hard or
     *  unbreakable blocks are spared. */
    private static void breakBlocks(Entity breaker, ServerLevel sl, Vec3 p, double radius) {
        // Loops over a cube of side 2 * ceil(radius) + 1 and keeps the sphere; a radius of 3
        // checks 7 × 7 × 7 = 343 cells.
        int ir = (int) Math.ceil(radius);
        BlockPos c = BlockPos.m_274446_(p);
        for (int dx = -ir; dx <= ir; dx++) for (int dy = -ir; dy <= ir; dy++) for (int dz = -ir; dz <= ir; dz++) {
            double d = Math.sqrt(dx * dx + dy * dy + dz * dz);
            if (d > radius) continue;
            // Beyond 70% of the radius, each block is skipped with chance 0.45, drawn from the
            // breaker's random source.
            if (d > radius * 0.7 && breaker.m_217043_().m_188501_() < 0.45f) continue; // ragged rim
            BlockPos pos = c.m_7918_(dx, dy, dz);
            BlockState st = sl.m_8055_(pos);
            if (st.m_60795_() || !st.m_60819_().m_76178_()) continue; // air / fluid untouched
            float hardness = st.m_60800_(sl, pos);
            // Negative hardness and hardness of 50 or more are skipped.
            if (hardness < 0 || hardness >= 50) continue; // bedrock etc.
            sl.m_46953_(pos, true, breaker);
        }
    }

    /** Sun/moon brands on summoned bystanders: particles, and a combined
     *  explosion when a sun and a moon interlock at the target. */
    private void tickBrands(ServerLevel sl) {
        if (this.bystanderBrand.isEmpty()) return;
        // Drops brands whose bystander is gone or dead before any use, and returns if none remain.
        this.bystanderBrand.keySet().removeIf(id -> !(sl.m_8791_(id) instanceof BystanderEntity b) || !b.m_6084_());
        if (this.bystanderBrand.isEmpty()) return;
        if (this.f_19797_ % 6 == 0) {
            for (Map.Entry<UUID, Boolean> e : this.bystanderBrand.entrySet()) {
                Entity b = sl.m_8791_(e.getKey());
                if (b != null)
                    sl.m_8767_(e.getValue() ? ParticleTypes.f_123744_ : ParticleTypes.f_123745_,
                            b.m_20185_(), b.m_20186_() + 1, b.m_20189_(), 2, 0.25, 0.5, 0.25, 0.005);
            }
        }
        // A sun and a moon bystander both touching the target and each other
        // are consumed in one enlarged explosion.
        if (this.f_19797_ % 2 != 0) return;
        // Checked every second tick, and only while the current target is a live foe.
        LivingEntity tgt = this.m_5448_();
        if (tgt == null || !tgt.m_6084_() || !isFoe(tgt)) return;
        double gap = ChrolloTuning.BRAND_BOOM_GAP;
        // The target box grown by BRAND_BOOM_GAP on every side; a bystander qualifies when its own
        // box meets it.
        AABB tb = tgt.m_20191_().m_82400_(gap);
        java.util.List<BystanderEntity> suns = new java.util.ArrayList<>(), moons = new java.util.ArrayList<>();
        for (Map.Entry<UUID, Boolean> e : this.bystanderBrand.entrySet()) {
            if (!(sl.m_8791_(e.getKey()) instanceof BystanderEntity b) || !b.m_6084_()) continue;
            if (!tb.m_82381_(b.m_20191_())) continue; // not close enough to the target
            (e.getValue() ? suns : moons).add(b);
        }
        // Each sun is tried against each moon; both must be near the target and within the gap of
        // each other.
        for (BystanderEntity sun : suns) for (BystanderEntity moon : moons) {
            if (!sun.m_20191_().m_82400_(gap).m_82381_(moon.m_20191_())) continue; // must genuinely interlock
            Vec3 at = tgt.m_20182_().m_82549_(sun.m_20182_()).m_82549_(moon.m_20182_())
                    .m_82490_(1.0 / 3.0); // centre of target, sun and moon
            // Both bystanders leave the brand map and the bystander list before being discarded,
            // so no later check sees them.
            this.bystanderBrand.remove(sun.m_20148_());
            this.bystanderBrand.remove(moon.m_20148_());
            this.bystanders.remove(sun.m_20148_());
            this.bystanders.remove(moon.m_20148_());
            sun.m_146870_();
            moon.m_146870_();
            explodeMark(sl, at, true); // pair: bigger blast
            return; // one pair per check
        }
    }

    private void useBlackVoice(ServerLevel sl, LivingEntity t) {
        Mob best = null;
        double bd = Double.MAX_VALUE;
        // Picks the nearest live Enemy within a box 12 blocks larger than his bounds that is not
        // the target, not of a boss-tagged type and not already a puppet.
        for (Mob m : sl.m_45976_(Mob.class, m_20191_().m_82400_(12))) {
            if (!(m instanceof Enemy) || m == this || m == t || !m.m_6084_()
                    || m.m_6095_().m_204039_(Tags.EntityTypes.BOSSES)
                    || this.puppets.containsKey(m.m_20148_())) continue;
            double d2 = m_20280_(m);
            if (d2 < bd) {
                bd = d2;
                best = m;
            }
        }
        // Aura is paid only once a candidate exists; with none, no cooldown starts.
        if (best == null || !payAura(ChrolloTuning.BLACK_VOICE_COST)) return;
        this.blackVoiceCooldown = ChrolloTuning.BLACK_VOICE_COOLDOWN_TICKS;
        best.m_21530_();
        // Stores the game time at which control expires, which tickPuppets compares against.
        this.puppets.put(best.m_20148_(), sl.m_46467_() + ChrolloTuning.BLACK_VOICE_TICKS);
        // The puppet is set on his own target at once.
        best.m_6710_(t);
        sl.m_8767_(ParticleTypes.f_175830_, best.m_20185_(), best.m_20186_() + best.m_20206_() + 0.2, best.m_20189_(), 15, 0.2, 0.2, 0.2, 0.1);
        pageUsed(sl, t, false, 1.6f);
    }

    /** Keep controlled mobs fighting for him until they expire. */
    private void tickPuppets(ServerLevel sl, @Nullable LivingEntity t) {
        // Runs only every 10 ticks, so expiry and re-targeting take effect up to 9 ticks late.
        if (this.puppets.isEmpty() || this.f_19797_ % 10 != 0) return;
        long now = sl.m_46467_();
        Iterator<Map.Entry<UUID, Long>> it = this.puppets.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<UUID, Long> e = it.next();
            // A puppet is released when it is missing, dead or expired, or when he has no target;
            // a released mob that is still alive has its target cleared.
            if (!(sl.m_8791_(e.getKey()) instanceof Mob m) || !m.m_6084_() || now >= e.getValue() || t == null) {
                if (sl.m_8791_(e.getKey()) instanceof Mob m1 && m1.m_6084_()) m1.m_6710_(null);
                // Removing through the iterator keeps the loop valid while entries are dropped.
                it.remove();
                continue;
            }
            // Re-targets only when the puppet has switched to something else.
            if (m.m_5448_() != t) m.m_6710_(t); // re-acquire if they look away
            sl.m_8767_(ParticleTypes.f_175830_, m.m_20185_(), m.m_20186_() + m.m_20206_() + 0.25, m.m_20189_(), 2, 0.05, 0.1, 0.05, 0.0);
        }
    }

    private void releasePuppets(ServerLevel sl) {
        // Clears the target of each tracked mob still present, then forgets them all.
        for (UUID id : this.puppets.keySet())
            if (sl.m_8791_(id) instanceof Mob m) m.m_6710_(null);
        this.puppets.clear();
    }

    @Override
    public void m_6667_(DamageSource source) {
        // Puppets and bystanders are released and the aura entity dropped before the inherited
        // handler runs.
        if (this.m_9236_() instanceof ServerLevel sl) {
            releasePuppets(sl);
            fadeBystanders(sl);
        }
        cleanUp();
        super.m_6667_(source);
    }

    @Override
    public void m_142687_(Entity.RemovalReason reason) {
        // Any removal reason also drops the aura entity.
        cleanUp();
        super.m_142687_(reason);
    }

    private void cleanUp() {
        dropRenAura();
    }

    // ===================== animation =====================

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        controllers.add(new AnimationController<>(this, "movement_controller", 1, event -> {
            // When the first inherited check holds, the controller stops; otherwise it plays a
            // walk loop at full speed while moving, else an idle loop at half speed.
            if (this.m_20069_()) return PlayState.STOP;
            if (event.isMoving()) {
                event.getController().setAnimationSpeed(1.0);
                return event.setAndContinue(RawAnimation.begin().thenLoop("animation.player_clone.walk"));
            }
            event.getController().setAnimationSpeed(0.5);
            return event.setAndContinue(RawAnimation.begin().thenLoop("animation.player_clone.idle"));
        }));
        // Attacks: two one-shot punch clips, played only when triggered.
        controllers.add(new AnimationController<>(this, "attack_controller", 1,
                state -> PlayState.STOP)
                .triggerableAnim("punch1", RawAnimation.begin().thenPlay("punch1"))
                .triggerableAnim("punch2", RawAnimation.begin().thenPlay("punch2")));
    }

    public void triggerAnim(String controllerName, String animName) {
        // Punches are shown as a forced main-hand swing on the server side.
        if (!this.m_9236_().f_46443_ && animName.startsWith("punch"))
            SwingUtil.forceSwing(this, InteractionHand.MAIN_HAND);
    }

    @Override
    public software.bernie.geckolib.core.animatable.instance.AnimatableInstanceCache getAnimatableInstanceCache() {
        // Returns the cache built when the entity was constructed.
        return this.cache;
    }
}
