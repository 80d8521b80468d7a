/*
 * Runs a mob that spends and regenerates an aura pool, switches between Nen grades as a fight
 * develops, and attacks with single, charged and barrage punches that hit every nearby foe. Each
 * server tick the loop first checks the target. Then tickNen updates the pool and picks a stance,
 * tickAttack advances any punch, the gum is ticked, speed modifiers are refreshed and the grade
 * bits are pushed to synced data, in that order. Because of that order, the modifiers and the
 * client see the grades chosen in the same tick. Damage taken records the attacker in a short foe
 * memory that area punches use to pick victims. Running the pool dry drops every grade and
 * releases the gum until enough aura returns.
 */
package net.fendaza.addon;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.fendaza.entity.ModEntities;
import net.fendaza.entity.custom.AuraEntity;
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
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

import software.bernie.geckolib.animatable.GeoEntity;
import software.bernie.geckolib.core.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.core.animation.AnimatableManager;
import software.bernie.geckolib.core.animation.AnimationController;
import software.bernie.geckolib.core.animation.RawAnimation;
import software.bernie.geckolib.core.object.PlayState;
import software.bernie.geckolib.util.GeckoLibUtil;

/**
 * Hisoka as a Nen-using mob: an aura pool paying for Ten, Ken, Ren and Ryu stances,
 * punch attacks, and his gum.
 */
public class HisokaEntity extends PathfinderMob implements GeoEntity {

    // synced so the client can read his active grades
    private static final EntityDataAccessor<Integer> NEN_FLAGS =
            SynchedEntityData.m_135353_(HisokaEntity.class, EntityDataSerializers.f_135028_);
    /**
     * Bit flags packed into NEN_FLAGS by syncFlags; Ten and Ken together give 1|4 = 5.
     */
    public static final int F_TEN = 1;
    public static final int F_REN = 2;
    public static final int F_KEN = 4;
    /**
     * Ryu is stored as (1 + ordinal) << 3, so 0 means no Ryu and any Ryu value is at least 8,
     * clear of the three low flags.
     */
    public static final int RYU_SHIFT = 3; // bits from 3 up = 1 + Ryu.ordinal()

    /** Nen type index used for the affinity lookups. */
    private static final int NEN_TYPE = HisokaTuning.NEN_TYPE;
    private static final UUID MOD_TEN_ARMOR =
            UUID.fromString("b2000000-0000-4000-8000-000000000001");
    private static final UUID MOD_TEN_TOUGH =
            UUID.fromString("b2000000-0000-4000-8000-000000000002");
    private static final UUID MOD_REN_SPEED =
            UUID.fromString("b2000000-0000-4000-8000-000000000003");
    /**
     * Fixed modifier ids let setMod find and replace the same modifier on each refresh instead of
     * stacking new ones.
     */
    private static final UUID MOD_AFF_SPEED =
            UUID.fromString("b2000000-0000-4000-8000-000000000004");
    private static final UUID MOD_ATTACK_SLOW =
            UUID.fromString("b2000000-0000-4000-8000-000000000005");
    private static final UUID MOD_TEN_SPEED =
            UUID.fromString("b2000000-0000-4000-8000-000000000006");

    /**
     * Animation state cache handed back to GeckoLib through getAnimatableInstanceCache.
     */
    private final AnimatableInstanceCache cache =
            GeckoLibUtil.createInstanceCache(this);

    /**
     * The gum is ticked with the current target, released on running dry and cleared on death or
     * removal; while busy it blocks new punches and cancels one in progress.
     */
    final HisokaGum gum = new HisokaGum(this);

    /**
     * Only one stance is held at a time; setStance maps it onto the ren, ken and ryu fields.
     */
    private enum Stance { NONE, KEN, REN, RYU }

    // ---- Nen pool -------------------------------------------------------------
    private final float maxAura = HisokaTuning.maxAura();
    /**
     * Pool starts full; loading clamps any saved value back into 0..maxAura.
     */
    private float aura = maxAura;
    /**
     * Set by runDry; while true no grade is held, upkeep stops and only slow regen runs until
     * EXHAUST_RESUME_FRACTION of the pool is back.
     */
    private boolean exhausted;
    /**
     * At most one of ren and ken is true, since setStance derives both from the single stance; ten
     * follows only the blocked check in tickNen.
     */
    private boolean ten, ren, ken;
    private RyuMode ryu;

    // ---- Stance AI ------------------------------------------------------------
    private Stance stance = Stance.NONE;
    /**
     * Ticks left before tickNen may pick a different stance; every real switch in setStance resets
     * it.
     */
    private int formCooldown;
    private int ryuBurst;     // ticks of Ryu stance left
    private int renFlare;     // ticks of announced Ren remaining
    private int renCooldown;  // ticks until Ren may flare again
    /**
     * Starts far in the past so the 40-tick Ten healing delay has already passed right after
     * spawning.
     */
    private int lastHitTick = -1000;
    /**
     * Counts ticks without a target; compared with REST_DELAY_TICKS for resting regen.
     */
    private int idleTicks;
    /**
     * Previous tick's fighting state, used to catch the tick a fight ends.
     */
    private boolean wasFighting;

    // ---- Ren visual: aura shell, raised only while Ren is up ---
    private AuraEntity renAura;

    // ---- Combat events (punch) ------------------------------------------------
    private enum Act { NONE, STRONG, BARRAGE }
    /**
     * Current punch event; NONE means free to choose, and isAttacking reports anything else.
     */
    private Act act = Act.NONE;
    private int actTicks;
    private int actCooldown;   // gap after a punch before the next attack
    private int barrageCooldown; // longer gap before a barrage may start again
    private int strongCooldown; // longer gap before the Strong-Type may be charged again
    private int barrageHitGap;
    private boolean punchOne = true; // alternates punch1/punch2
    /**
     * Speed penalty and the tick it lasts until, written by startSlowTail and read by
     * updateAttackSlow.
     */
    private float tailSlow;
    private int tailSlowUntil;       // speed penalty lingering just after a hit

    // ---- Foes: short memory so area hits reach everyone who is swinging at him --
    private final Map<UUID, Long> foes = new HashMap<>();

    public HisokaEntity(EntityType<? extends PathfinderMob> type, Level level) {
        super(type, level);
        this.f_21364_ = 50;
    }

    public static AttributeSupplier.Builder createAttributes() {
        // Attribute defaults for this entity type: four values from HisokaTuning and one fixed at
        // 5.0, added to the base mob builder.
        return Mob.m_21552_()
                .m_22268_(Attributes.f_22276_, HisokaTuning.MAX_HEALTH)
                .m_22268_(Attributes.f_22279_, HisokaTuning.BASE_SPEED)
                .m_22268_(Attributes.f_22281_, 5.0)
                .m_22268_(Attributes.f_22277_, HisokaTuning.FOLLOW_RANGE)
                .m_22268_(Attributes.f_22278_, HisokaTuning.KNOCKBACK_RESISTANCE);
    }

    /**
     * Registers the synced grade bits with 0, meaning no grade active, before any tick writes
     * them.
     */
    @Override
    protected void m_8097_() {
        super.m_8097_();
        this.f_19804_.m_135372_(NEN_FLAGS, 0);
    }

    @Override
    protected void m_8099_() {
        // Lower numbers take precedence, so floating and the combat goal win over strolling and
        // looking around.
        this.f_21345_.m_25352_(0, new FloatGoal(this));
        this.f_21345_.m_25352_(1, new HisokaCombatGoal(this));
        this.f_21345_.m_25352_(5, new WaterAvoidingRandomStrollGoal(this, 0.8));
        this.f_21345_.m_25352_(6, new LookAtPlayerGoal(this, Player.class, 8.0f));
        this.f_21345_.m_25352_(7, new RandomLookAroundGoal(this));
    }

    @Nullable
    @Override
    public SpawnGroupData m_6518_(ServerLevelAccessor level, DifficultyInstance difficulty,
            MobSpawnType reason, @Nullable SpawnGroupData data, @Nullable CompoundTag tag) {
        // Refills the pool at spawn before the inherited spawn setup runs.
        this.aura = this.maxAura;
        this.m_21530_();
        return super.m_6518_(level, difficulty, reason, data, tag);
    }

    @Override
    public boolean m_6785_(double distanceToClosestPlayer) {
        // Returns false whatever the distance to the nearest player.
        return false;
    }

    @Override
    public void m_7380_(CompoundTag tag) {
        // Only aura and the exhausted flag are saved; stance, timers and foe memory start from
        // their field defaults after a reload.
        super.m_7380_(tag);
        tag.m_128350_("HisokaAura", this.aura);
        tag.m_128379_("HisokaExhausted", this.exhausted);
    }

    @Override
    public void m_7378_(CompoundTag tag) {
        super.m_7378_(tag);
        if (tag.m_128441_("HisokaAura")) {
            // A missing key keeps the full pool from construction; a stored value out of range is
            // clamped, so 1.5 times maxAura loads as maxAura.
            this.aura = Math.max(0, Math.min(this.maxAura, tag.m_128457_("HisokaAura")));
        }
        this.exhausted = tag.m_128471_("HisokaExhausted");
    }

    // --- Nen surface ---------

    public float aura() { return this.aura; }

    public float maxAura() { return this.maxAura; }

    public boolean isExhausted() { return this.exhausted; }

    public boolean isAttacking() { return this.act != Act.NONE; }

    public boolean canUseNen() {
        // Both running dry and a forced Hatsu from ExtrasHooks block every grade and every aura
        // payment.
        return !this.exhausted && !ExtrasHooks.hatsuForced(this);
    }

    /**
     * Reads the bits written by syncFlags; on the client this is the last value sent by the
     * server.
     */
    public int nenFlags() { return this.f_19804_.m_135370_(NEN_FLAGS); }

    /** Damage scaling from his spirit, raised further while Ren is up. */
    public float spiritBonus() {
        // sqrt(80) is about 8.944, so the multiplier is about 1.894 normally and about 3.683 while
        // Ren is up.
        float cha = (float) Math.sqrt(80.0);
        float mult = 1.0f + cha * 0.10f;
        if (this.ren) mult += cha * 0.20f;
        return mult;
    }

    /** Total outgoing multiplier (affinity and aura grades). */
    public float outgoingMult() {
        return outgoingMult(null);
    }

    /** Total outgoing multiplier for a specific hit; Hatsu hits skip the aura-grade
     *  multiplier. */
    public float outgoingMult(@Nullable DamageSource src) {
        // A null source is treated as an ordinary hit, so the no-argument overload always includes
        // the aura-grade multiplier.
        float m = Affinity.dealt(NEN_TYPE);
        if (src == null || !Vows.isHatsuHit(src)) {
            m *= NpcAura.outgoing(HisokaTuning.TEN_LEVEL, this.ten, this.ren, this.ken, false);
        }
        return m;
    }

    public float incomingMult(DamageSource src) {
        // Each matching reduction multiplies in, so they compound. With a taken factor of 1.0 and
        // a 0.2 lightning reduction, a lightning hit gives 0.8 before the grade multiplier.
        float m = Affinity.taken(NEN_TYPE);
        if (src.m_276093_(DamageTypes.f_268450_)) m *= 1.0f - Affinity.lightningReduction(NEN_TYPE);
        if (src.m_276093_(DamageTypes.f_268671_)) m *= 1.0f - Affinity.fallReduction(NEN_TYPE);
        if (Affinity.isStatusDamage(src)) m *= 1.0f - Affinity.statusReduction(NEN_TYPE);
        m *= NpcAura.incoming(HisokaTuning.TEN_LEVEL, this.ten, this.ren, this.ken, false);
        return m;
    }

    /** Pay an aura cost, reduced by the ability refund. */
    boolean payAura(float cost) {
        // Refunds above 0.5 are capped, so a 100 cost with a 0.7 refund still costs 50. If the
        // pool is short, nothing is deducted and false is returned.
        if (!canUseNen()) return false;
        float eff = Affinity.abilityRefund(NEN_TYPE);
        float c = cost * (1.0f - Math.min(0.5f, eff));
        if (this.aura < c) return false;
        this.aura -= c;
        return true;
    }

    // --- Foes --------------------------------------------

    /** His current target, or anything that hit him within the last minute. */
    public boolean isFoe(Entity e) {
        // The same exclusions as validTarget come first, so even the current target is refused if
        // it is dead, an armor stand, another Hisoka or a player failing the two player checks.
        if (!(e instanceof LivingEntity le) || e == this || !le.m_6084_()
                || e instanceof ArmorStand || e instanceof HisokaEntity) return false;
        if (e instanceof Player p) {
            if (p.m_7500_() || p.m_5833_()) return false;
        }
        // The current target counts without any memory entry; others need a hit recorded within
        // FOE_MEMORY_TICKS of world game time.
        if (e == this.m_5448_()) return true;
        Long t = this.foes.get(e.m_20148_());
        return t != null && this.m_9236_().m_46467_() - t <= HisokaTuning.FOE_MEMORY_TICKS;
    }

    private void noteFoe(LivingEntity e) {
        this.foes.put(e.m_20148_(), this.m_9236_().m_46467_());
        // Stale entries are pruned only when the map grows past 32, and only entries older than
        // the memory window go, so it can stay above 32 while all are fresh.
        if (this.foes.size() > 32) {
            long now = this.m_9236_().m_46467_();
            this.foes.values().removeIf(t -> now - t > HisokaTuning.FOE_MEMORY_TICKS);
        }
    }

    private boolean validTarget(LivingEntity e) {
        return e != this && e.m_6084_() && !(e instanceof ArmorStand)
                && !(e instanceof HisokaEntity) && !(e instanceof Player p
                && (p.m_7500_() || p.m_5833_()));
    }

    @Override
    public boolean m_6469_(DamageSource source, float amount) {
        // Bookkeeping runs only when the hit landed and only on the server.
        boolean hit = super.m_6469_(source, amount);
        if (hit && !this.m_9236_().f_46443_) {
            this.lastHitTick = this.f_19797_;
            // Only an attacker passing validTarget is remembered, so area punches can reach it
            // even while it is not the target.
            if (source.m_7639_() instanceof LivingEntity attacker && validTarget(attacker)) {
                this.noteFoe(attacker);
                // he fights back whether or not he noticed them first
                LivingEntity cur = this.m_5448_();
                // Retargets only when the current target is missing, dead or farther than 4 blocks
                // (16.0 is compared with a squared distance); a closer live target is kept.
                if (cur == null || !cur.m_6084_()
                        || this.m_20280_(cur) > 16.0) {
                    this.m_6710_(attacker);
                }
            }
        }
        return hit;
    }

    // ---- Loop ---------------------------------------------------------------------

    @Override
    public void m_8119_() {
        // All Nen and combat logic runs on the server only, after the inherited tick.
        super.m_8119_();
        if (this.m_9236_().f_46443_ || !this.m_6084_()) return;
        if (!(this.m_9236_() instanceof ServerLevel)) return;

        LivingEntity t = this.m_5448_();
        if (t != null) {
            // Drops a target that died, changed level, is over 96 blocks away (squared distance
            // against 96 squared) or is a player failing the two player checks.
            if (!t.m_6084_() || t.m_9236_() != this.m_9236_() || this.m_20280_(t) > 96.0 * 96.0
                    || (t instanceof Player p && (p.m_7500_() || p.m_5833_()))) {
                this.m_6710_(null);
                t = null;
            }
        }
        boolean fighting = t != null;
        if (fighting) this.idleTicks = 0; else this.idleTicks++;
        // Acting on the falling edge cancels a charge or barrage once, with the shorter cancel
        // cooldowns.
        if (!fighting && this.wasFighting) {
            // fight is over: drop any attack in progress
            cancelAttack();
        }
        this.wasFighting = fighting;

        // tickNen sets the grade booleans that refreshModifiers and syncFlags read this same tick,
        // and tickAttack checks gum.busy before the gum advances.
        tickNen(fighting, t);
        tickAttack(t);
        this.gum.tick(t);
        refreshModifiers();
        syncFlags();
    }

    // ---- Nen AI ---------------------------------------------------------------------

    private void tickNen(boolean fighting, @Nullable LivingEntity t) {
        // All stance timers count down here once per tick, before any of them is checked or reset
        // below.
        if (this.formCooldown > 0) this.formCooldown--;
        if (this.ryuBurst > 0) this.ryuBurst--;
        if (this.renFlare > 0) this.renFlare--;
        if (this.renCooldown > 0) this.renCooldown--;

        // Converts the per-second rates below into per-tick amounts at 20 ticks per second.
        final float dt = 1 / 20f;

        // ---- pool: regen / upkeep ----
        if (this.exhausted) {
            // While exhausted, no upkeep is charged and neither Ten regen nor the rest bonus
            // applies; only base regen plus a percentage of the pool returns.
            this.aura += (HisokaTuning.BASE_REGEN
                    + this.maxAura * HisokaTuning.EXHAUST_REGEN_PCT) * dt; // natural breath, slow
        } else {
            this.aura += (this.ten ? HisokaTuning.tenRegenPerSecond() : HisokaTuning.BASE_REGEN) * dt;
            if (!fighting && this.idleTicks > HisokaTuning.REST_DELAY_TICKS) {
                // resting out of combat: extra regen
                this.aura += this.maxAura * HisokaTuning.REST_REGEN_PCT * dt;
            }
            // efficiency reduces Ken and Ryu upkeep, capped at half so drains always cost something
            float eff = Math.min(0.5f, Affinity.efficiency(NEN_TYPE));
            // Ren upkeep is 80 per second, less a refund of 0.24 plus the Ren refund, capped at
            // 0.6. With no extra refund that is 80 * 0.76 = 60.8 per second, about 3.04 per tick.
            if (this.ren) this.aura -= (80.0f
                    * (1.0f - Math.min(0.6f, 0.24000001f + Affinity.renRefund(NEN_TYPE)))) * dt;
            // Ken costs 40 and Ryu 30 per second before efficiency; an efficiency of 0.5 halves
            // them to 20 and 15.
            if (this.ken) this.aura -= 40.0f * (1.0f - eff) * dt;
            if (this.ryu != null) this.aura -= 30.0f * (1.0f - eff) * dt;
            // Ten heals him slowly once he hasn't been hit for two seconds
            if (this.ten && this.f_19797_ % 20 == 0 && this.m_21223_() < this.m_21233_()
                    && this.f_19797_ - this.lastHitTick > 40) {
                // Heals only on every 20th tick, only below max health and only after more than 40
                // ticks since the last hit, so about HEAL_PER_SECOND each second.
                this.m_5634_(HisokaTuning.HEAL_PER_SECOND);
            }
        }
        // Clamped after both regen and drains so the exhaustion check sees a value in 0..maxAura.
        this.aura = Math.max(0, Math.min(this.maxAura, this.aura));

        // ---- exhaustion ----
        if (!this.exhausted && this.aura <= 0.01f) {
            // Running dry triggers at 0.01 or below, so a tiny float remainder after the drains
            // still counts as empty.
            runDry();
        } else if (this.exhausted && this.aura >= this.maxAura * HisokaTuning.EXHAUST_RESUME_FRACTION) {
            // Exhaustion ends only once the pool reaches EXHAUST_RESUME_FRACTION of maxAura, with
            // a sound as the tell.
            this.exhausted = false;
            this.m_9236_().m_5594_(null, this.m_20183_(), SoundEvents.f_11736_,
                    SoundSource.HOSTILE, 0.8f, 1.4f);
        }

        // Ten is on whenever nothing blocks Nen. When blocked, the stance is forced to NONE
        // without waiting for formCooldown and without the drop sound.
        boolean blocked = this.exhausted || ExtrasHooks.hatsuForced(this);
        this.ten = !blocked;
        if (blocked) {
            if (this.stance != Stance.NONE) setStance(Stance.NONE, true);
            return;
        }

        // ---- choose the grade; each switch is a visible tell ----
        boolean recentlyHit = this.f_19797_ - this.lastHitTick <= HisokaTuning.KEN_AFTER_HIT_TICKS;
        // A Ren flare starts only when none is running and it is off cooldown, he was not just
        // hit, the target is beyond REN_CHASE_DISTANCE and at least 1000 aura is left.
        if (fighting && t != null) {
            double dist = this.m_20270_(t);
            // Ren: flares only while the target is far away.
            if (this.renFlare <= 0 && this.renCooldown <= 0 && !recentlyHit
                    && dist > HisokaTuning.REN_CHASE_DISTANCE && this.aura >= 1000.0f) {
                // The cooldown starts together with the flare, so it counts from the flare's
                // start, not its end.
                this.renFlare = HisokaTuning.REN_CHASE_TICKS;   // 2s of warning aura
                this.renCooldown = HisokaTuning.REN_CHASE_COOLDOWN_TICKS;
            }
            // Closing within 5 blocks ends the flare early, which drops the Ren choice below; the
            // cooldown keeps running.
            if (this.renFlare > 0 && dist < 5.0) this.renFlare = 0; // too late, commit

        } else {
            // Out of combat both timed grades end at once.
            this.renFlare = 0;
            this.ryuBurst = 0;
        }

        // Priority order: Ryu while a burst runs and aura suffices, then Ken after a recent hit,
        // then Ren during a flare with enough aura, else Ken; with no target, NONE.
        Stance want = Stance.NONE;
        if (fighting) {
            if (this.ryuBurst > 0 && this.aura >= HisokaTuning.MIN_AURA_FOR_RYU) want = Stance.RYU;
            else if (recentlyHit) want = Stance.KEN;       // just hit: Ken
            else if (this.renFlare > 0 && this.aura >= HisokaTuning.MIN_AURA_FOR_REN) want = Stance.REN;
            else want = Stance.KEN;                        // default: Ken
        }
        // A wanted change waits for formCooldown, so each grade is held at least
        // FORM_SWITCH_TICKS.
        if (want != this.stance && this.formCooldown <= 0) {
            setStance(want, false);
        }
    }

    private void openRyuBurst() {
    }

    private void runDry() {
        // Zeroes the pool and every timed grade, drops the stance with force so no extra drop
        // sound plays, and lets the gum go.
        this.exhausted = true;
        this.aura = 0.0f;
        this.ten = false;
        this.ryuBurst = 0;
        this.renFlare = 0;
        setStance(Stance.NONE, true);
        this.gum.release();
        if (this.m_9236_() instanceof ServerLevel sl) {
            sl.m_5594_(null, this.m_20183_(), SoundEvents.f_11738_,
                    SoundSource.HOSTILE, 1.0f, 0.7f);
            sl.m_8767_(ParticleTypes.f_123762_, this.m_20185_(), this.m_20186_() + 1.0,
                    this.m_20189_(), 20, 0.4, 0.6, 0.4, 0.02);
        }
    }

    /**
     * Returns early when the stance is unchanged, so formCooldown and the effects restart only on
     * a real change.
     */
    private void setStance(Stance s, boolean force) {
        if (s == this.stance) return;
        Stance old = this.stance;
        this.stance = s;
        this.formCooldown = HisokaTuning.FORM_SWITCH_TICKS;
        // The grade fields are set before the server check, so the state changes even where no
        // effect can be played.
        this.ren = s == Stance.REN;
        this.ken = s == Stance.KEN;
        this.ryu = s == Stance.RYU ? RyuMode.OFFENCE : null;
        // Leaving Ren always removes the shell, whatever the new stance.
        if (old == Stance.REN) dropRenAura();
        if (!(this.m_9236_() instanceof ServerLevel sl)) return;
        switch (s) {
            case REN -> {
                raiseRenAura(sl);
                sl.m_8767_(ParticleTypes.f_123747_, this.m_20185_(),
                        this.m_20186_() + 1.0, this.m_20189_(), 1, 0, 0, 0, 0);
                sl.m_5594_(null, this.m_20183_(), SoundEvents.f_11736_,
                        SoundSource.HOSTILE, 1.0f, 2.0f);
            }
            case KEN -> sl.m_5594_(null, this.m_20183_(), SoundEvents.f_144243_,
                    SoundSource.HOSTILE, 0.8f, 1.2f);
            case RYU -> sl.m_5594_(null, this.m_20183_(), SoundEvents.f_144243_,
                    SoundSource.HOSTILE, 0.8f, 1.0f);
            // A forced drop to NONE stays silent; runDry plays its own sound.
            case NONE -> {
                if (!force) sl.m_5594_(null, this.m_20183_(), SoundEvents.f_11738_,
                        SoundSource.HOSTILE, 0.4f, 1.5f);
            }
        }
    }

    /** Spawns the aura shell around him while Ren is up. */
    private void raiseRenAura(ServerLevel sl) {
        // Removes any earlier shell first so renAura tracks at most one.
        dropRenAura();
        AuraEntity a = new AuraEntity(ModEntities.AURA_ENTITY.get(), sl);
        a.setOwner(this);
        a.setAuraColorIndex(6);
        a.setAuraType(0);
        a.setAuraScale(1.0f);
        // The shell starts at his position with him as owner, and dropRenAura discards it when Ren
        // ends, on death or on removal.
        a.m_6034_(this.m_20185_(), this.m_20186_(), this.m_20189_());
        sl.m_7967_(a);
        this.renAura = a;
    }

    private void dropRenAura() {
        if (this.renAura != null) {
            // Discards only if not already removed, then always clears the reference.
            if (!this.renAura.m_213877_()) this.renAura.m_146870_();
            this.renAura = null;
        }
    }

    private void syncFlags() {
        int f = (this.ten ? F_TEN : 0) | (this.ren ? F_REN : 0) | (this.ken ? F_KEN : 0)
                | ((this.ryu == null ? 0 : 1 + this.ryu.ordinal()) << RYU_SHIFT);
        // Writes only on change, so the synced value is not marked dirty every tick.
        if (this.f_19804_.m_135370_(NEN_FLAGS) != f) this.f_19804_.m_135381_(NEN_FLAGS, f);
    }

    // ---- Attribute modifiers (speed bonuses refreshed every 5 ticks; no-op diffing) ----------

    private void refreshModifiers() {
        // The attack slow is refreshed every tick, the two speed bonuses only every fifth tick.
        updateAttackSlow();
        if (this.f_19797_ % 5 != 0) return;
        setMod(Attributes.f_22279_, MOD_AFF_SPEED, Affinity.speedBonus(NEN_TYPE),
                AttributeModifier.Operation.MULTIPLY_TOTAL);
        setMod(Attributes.f_22279_, MOD_TEN_SPEED,
                NpcAura.speedBonus(HisokaTuning.TEN_LEVEL, this.ten, this.ren, this.ken, false),
                AttributeModifier.Operation.MULTIPLY_TOTAL);
    }

    private void setMod(Attribute attr, UUID id,
            double amount, AttributeModifier.Operation op) {
        AttributeInstance inst = this.m_21051_(attr);
        // An attribute this entity lacks is skipped silently.
        if (inst == null) return;
        AttributeModifier cur = inst.m_22111_(id);
        // A zero amount (within 1e-6) removes the modifier instead of leaving a no-op one.
        if (Math.abs(amount) < 1.0e-6) {
            if (cur != null) inst.m_22120_(id);
            return;
        }
        // An unchanged amount leaves the existing modifier alone; a changed one is removed first,
        // so only one modifier per id sits on the attribute.
        if (cur != null && Math.abs(cur.m_22218_() - amount) < 1.0e-6) return;
        if (cur != null) inst.m_22120_(id);
        inst.m_22118_(new AttributeModifier(id, "Hisoka Nen", amount, op));
    }

    // ---- Punch events ----------------------------------------------------------------

    /** Picks a barrage, a charged strong punch or a single punch when he is free to attack. */
    void chooseAttack(LivingEntity t) {
        // Starts only when no event runs, the post-punch gap is over and the gum is idle.
        if (this.act != Act.NONE || this.actCooldown > 0 || this.gum.busy()) return;
        float roll = this.f_19796_.m_188501_();
        // One roll decides. With barrage and strong weights of, say, 0.3 and 0.2, a roll of 0.1
        // starts a barrage, 0.4 a strong punch and 0.7 a single punch. If the barrage is cooling,
        // 0.1 falls through to the strong branch.
        if (this.barrageCooldown <= 0 && roll < HisokaTuning.PUNCH_WEIGHT_BARRAGE) {
            this.act = Act.BARRAGE;
            this.actTicks = 0;
            this.barrageHitGap = 0;
            openRyuBurst();
        } else if (this.strongCooldown <= 0
                && roll < HisokaTuning.PUNCH_WEIGHT_BARRAGE + HisokaTuning.PUNCH_WEIGHT_STRONG) {
            // Starting a charge only sets state and plays a cue; tickAttack builds the charge and
            // releaseStrong lands it.
            this.act = Act.STRONG;
            this.actTicks = 0;
            this.m_9236_().m_5594_(null, this.m_20183_(), SoundEvents.f_11739_,
                    SoundSource.HOSTILE, 0.6f, 0.6f);
        } else {
            singlePunch();
        }
    }

    private void tickAttack(@Nullable LivingEntity t) {
        // Cooldowns tick before the busy-gum cancel, so cooldowns set by that cancel start
        // counting next tick.
        if (this.actCooldown > 0) this.actCooldown--;
        if (this.barrageCooldown > 0) this.barrageCooldown--;
        if (this.strongCooldown > 0) this.strongCooldown--;
        // a busy gum cancels any punch in progress
        if (this.gum.busy() && this.act != Act.NONE) cancelAttack();

        switch (this.act) {
            case BARRAGE -> {
                this.actTicks++;
                // Hits land on the first tick and then every third tick, as the gap is set to 2
                // and counted down to 0: ticks 1, 4, 7 and so on.
                if (this.barrageHitGap <= 0) {
                    barragePunch();
                    this.barrageHitGap = 2;
                } else {
                    this.barrageHitGap--;
                }
                // Ending a barrage sets a 20-tick gap before any attack plus the full barrage
                // cooldown.
                if (this.actTicks >= HisokaTuning.BARRAGE_TICKS) {
                    this.act = Act.NONE;
                    this.actCooldown = 20;
                    this.barrageCooldown = HisokaTuning.BARRAGE_COOLDOWN_TICKS;
                }
            }
            case STRONG -> {
                this.actTicks++;
                if (this.actTicks == 32) openRyuBurst();
                // Every third tick a charge puff grows: count is 1 plus floor(3 * progress), so 1
                // at the start, 2 from a third, 3 from two thirds and 4 once fully charged.
                if (this.actTicks % 3 == 0 && this.m_9236_() instanceof ServerLevel sl) {
                    Vec3 look = this.m_20154_();
                    int count = 1 + (int) (3 * Math.min(1.0f,
                            this.actTicks / (float) HisokaTuning.STRONG_CHARGE_TICKS));
                    sl.m_8767_(ParticleTypes.f_123797_, this.m_20185_() + look.f_82479_ * 0.7,
                            this.m_20186_() + 1.2, this.m_20189_() + look.f_82481_ * 0.7,
                            count, 0.15, 0.15, 0.15, 0.02);
                }
                // Once fully charged he releases if he has no target, the target is in reach, or
                // he has held for STRONG_MAX_HOLD_TICKS; before full charge nothing releases.
                boolean charged = this.actTicks >= HisokaTuning.STRONG_CHARGE_TICKS;
                if (charged && (t == null || inReach(t)
                        || this.actTicks >= HisokaTuning.STRONG_MAX_HOLD_TICKS)) {
                    releaseStrong();
                }
            }
            default -> { }
        }
    }

    boolean inReach(LivingEntity t) {
        // Distance minus half the target's width must be within REACH, and the height gap under
        // 2.5; a 0.6-wide target 2.3 away counts as 2.0.
        return this.m_20270_(t) - t.m_20205_() * 0.5 <= HisokaTuning.REACH
                && Math.abs(t.m_20186_() - this.m_20186_()) < 2.5;
    }

    private void cancelAttack() {
        // Cancelled events get short cooldowns of 30 and 50 ticks instead of the full ones.
        if (this.act == Act.BARRAGE) this.barrageCooldown = 30;
        if (this.act == Act.STRONG) this.strongCooldown = 50;
        this.act = Act.NONE;
        this.actTicks = 0;
    }

    private void singlePunch() {
        // brief slow while the punch lands
        startSlowTail(HisokaTuning.ATTACK_SLOW, HisokaTuning.PUNCH_ANIM_TICKS);
        // Single punches use base punch damage with knockback 0.5; areaDamage scales the damage by
        // spiritBonus.
        areaDamage(HisokaTuning.PUNCH_RANGE, HisokaTuning.PUNCH_DAMAGE, 0.5, false);
        punchFx(1.2, false, false);
        triggerPunchAnim();
        // act stays NONE, so only this gap separates a single punch from the next attack choice.
        this.actCooldown = HisokaTuning.PUNCH_GAP_TICKS; // snap out fast, but never a free double
    }

    private void releaseStrong() {
        // Reached only from a charged tick, so progress is 1 here: 15 damage before spiritBonus
        // (about 28.4 with it outside Ren), range 2.0 and full STRONG_KNOCKBACK.
        float progress = Math.min(1.0f, this.actTicks / (float) HisokaTuning.STRONG_CHARGE_TICKS);
        boolean full = progress >= 1.0f;
        // heavier slow after the strong punch
        startSlowTail(HisokaTuning.STRONG_SLOW, HisokaTuning.PUNCH_ANIM_TICKS);
        float dmg = 5.0f + 10.0f * progress;
        float range = 1.5f + 0.5f * progress;
        double kb = 0.5 + (HisokaTuning.STRONG_KNOCKBACK - 0.5) * progress;
        areaDamage(range, dmg, kb, false);
        punchFx(1.4, full, full);
        triggerPunchAnim();
        this.act = Act.NONE;
        this.actTicks = 0;
        // A short 12-tick gap before any attack, while the strong cooldown blocks another charge
        // for longer.
        this.actCooldown = 12;
        this.strongCooldown = HisokaTuning.STRONG_COOLDOWN_TICKS;
    }

    private void barragePunch() {
        // Barrage hits use a fixed 1.5 range and may clear the victim's hurt cooldown so each
        // third-tick hit can land.
        areaDamage(1.5f, HisokaTuning.BARRAGE_DAMAGE, 0.5,
                HisokaTuning.BARRAGE_IGNORES_IFRAMES); // i-frames reset per hit
        punchFx(1.2, true, false);
        triggerPunchAnim();
    }

    /** Alternates between the punch1 and punch2 animations. */
    void triggerPunchAnim() {
        // The flag flips after each call, so consecutive punches alternate names even across
        // different punch types.
        this.triggerAnim("attack_controller", this.punchOne ? "punch1" : "punch2");
        this.punchOne = !this.punchOne;
    }

    private void areaDamage(float range, float baseDamage, double knockback, boolean resetIframes) {
        // Every punch is scaled by spiritBonus here, so Ren raises all punch damage.
        float total = baseDamage * spiritBonus();
        Vec3 look = this.m_20154_();
        // The hit box is a cube of side twice the range, centred range blocks ahead along the look
        // and 1.5 up; range 2 reaches about 4 blocks ahead.
        Vec3 hit = this.m_20182_().m_82520_(look.f_82479_ * range, 1.5, look.f_82481_ * range);
        AABB box = new AABB(hit.f_82479_ - range, hit.f_82480_ - range, hit.f_82481_ - range,
                hit.f_82479_ + range, hit.f_82480_ + range, hit.f_82481_ + range);
        // Only entities isFoe accepts are hit, so bystanders inside the box are spared while
        // anyone who recently hit him is included.
        for (LivingEntity e : this.m_9236_().m_6443_(
                LivingEntity.class, box, this::isFoe)) {
            // Clearing the hurt cooldown first lets a rapid hit land even inside the previous
            // hit's invulnerability window.
            if (resetIframes) e.f_19802_ = 0;
            e.m_6469_(this.m_269291_().m_269333_(this), total);
            // Passing the negated offset from him to the victim pushes victims away from him.
            e.m_147240_(knockback, -(e.m_20185_() - this.m_20185_()), -(e.m_20189_() - this.m_20189_()));
            e.f_19864_ = true;
        }
    }

    private void punchFx(double range, boolean particles, boolean strong) {
        if (!(this.m_9236_() instanceof ServerLevel sl)) return;
        Vec3 look = this.m_20154_();
        // Effects sit range blocks ahead along the look direction, 1.2 blocks up.
        double x = this.m_20185_() + look.f_82479_ * range;
        double z = this.m_20189_() + look.f_82481_ * range;
        // Strong releases play the punch sound at a lower pitch plus an extra sound and particle;
        // otherwise a particle shows only when requested.
        sl.m_5594_(null, this.m_20183_(), SoundEvents.f_12316_,
                SoundSource.HOSTILE, 1.0f, strong ? 0.7f : 1.0f);
        if (strong) {
            sl.m_5594_(null, this.m_20183_(), SoundEvents.f_11913_,
                    SoundSource.HOSTILE, 0.4f, 1.5f);
            sl.m_8767_(ParticleTypes.f_235902_, x, this.m_20186_() + 1.2, z, 1, 0, 0, 0, 0);
        } else if (particles) {
            sl.m_8767_(ParticleTypes.f_123772_, x, this.m_20186_() + 1.2, z, 1, 0, 0, 0, 0);
        }
    }

    private void startSlowTail(float amount, int ticks) {
        // A weaker slow that ends no later than the current one is ignored, and anything stronger,
        // equal or longer replaces it. A 0.2 slow to tick 105 leaves a 0.4 slow to tick 110 in
        // place.
        int until = this.f_19797_ + ticks;
        if (this.f_19797_ < this.tailSlowUntil && amount < this.tailSlow
                && until <= this.tailSlowUntil) return;
        this.tailSlow = amount;
        this.tailSlowUntil = until;
    }

    // Movement penalty while charging or barraging, and for a short tail after a punch.
    private void updateAttackSlow() {
        // Takes the largest of the charge, barrage and tail slows and applies it as a negative
        // total multiplier; 0 removes the modifier through setMod.
        float slow = 0.0f;
        if (this.act == Act.STRONG) slow = HisokaTuning.STRONG_SLOW;
        if (this.act == Act.BARRAGE) slow = Math.max(slow, HisokaTuning.BARRAGE_SLOW);
        if (this.f_19797_ < this.tailSlowUntil) slow = Math.max(slow, this.tailSlow);
        setMod(Attributes.f_22279_, MOD_ATTACK_SLOW, -slow,
                AttributeModifier.Operation.MULTIPLY_TOTAL);
    }

    // ---- Death -------------------------------------------------------------------------

    @Override
    public void m_6667_(DamageSource source) {
        // Both death and removal clean up, so the Ren shell and the gum do not outlive him either
        // way.
        cleanUp();
        super.m_6667_(source);
    }

    @Override
    public void m_142687_(RemovalReason reason) {
        cleanUp();
        super.m_142687_(reason);
    }

    private void cleanUp() {
        dropRenAura();
        // Gum clearing runs only on the server; the shell reference is dropped on either side.
        if (!this.m_9236_().f_46443_) this.gum.clear();
    }

    // ---- Animation ---------------------------------------------------------------------

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        // Stops when the first check holds; otherwise walk loops at full speed while moving and
        // idle loops at half speed.
        controllers.add(new AnimationController<>(this, "movement_controller", 1, event -> {
            if (this.m_20069_()) return PlayState.STOP;
            if (event.isMoving()) {
                event.getController().setAnimationSpeed(1.0);
                return event.setAndContinue(RawAnimation.begin().thenLoop("animation.player_clone.walk"));
            }
            event.getController().setAnimationSpeed(0.5);
            return event.setAndContinue(RawAnimation.begin().thenLoop("animation.player_clone.idle"));
        }));
        // punch animations are triggerAnim-only (triggerable); idle while nothing plays
        controllers.add(new AnimationController<>(this, "attack_controller", 1,
                state -> PlayState.STOP).triggerableAnim("punch1",
                RawAnimation.begin().thenPlay("punch1")).triggerableAnim("punch2",
                RawAnimation.begin().thenPlay("punch2")));
    }

    /** Punches are shown as a forced main-hand swing, sent from the server. */
    @Override
    public void triggerAnim(String controllerName, String animName) {
        // Replaces the triggering entirely. On the server, a name starting with punch becomes a
        // forced main-hand swing through SwingUtil; other names and client calls do nothing here.
        if (!this.m_9236_().f_46443_ && animName.startsWith("punch")) {
            SwingUtil.forceSwing(this, InteractionHand.MAIN_HAND);
        }
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return cache;
    }
}
