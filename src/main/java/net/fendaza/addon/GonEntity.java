/*
 * Drives a humanoid NPC, mostly on the server. Each server tick, m_8119_ drops a stale target,
 * rescans on an interval, then runs the vow, the aura meter and stances, melee swings, the
 * Jajanken charge and the travelling paper shot. It finishes by refreshing speed modifiers and the
 * synced flag word, in that order. chooseAttack, tryJajanken and inReach are the package-visible
 * entry points for starting attacks. Every hit passes through isFoe. Clients see charges, impacts
 * and the vow only through PacketRockFx, PacketVowFx and two synced data fields, so server state
 * changes are paired with a packet.
 */
package net.fendaza.addon;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.fendaza.addon.network.AddonNetwork;
import net.fendaza.addon.network.PacketRockFx;
import net.fendaza.addon.network.PacketVowFx;
import net.fendaza.entity.ModEntities;
import net.fendaza.entity.custom.AuraEntity;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.Pose;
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
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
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
 * Gon NPC. Keeps an aura meter that feeds Ten, Ken and Ryu, fights with his
 * fists and with Jajanken (rock, scissors, paper), and enters the
 * "use everything" vow when an aggressive Neferpitou is in sight.
 */
public class GonEntity extends PathfinderMob implements GeoEntity {

    /**
     * Packed Ten/Ken/Ryu bits, written only by syncFlags and read back through nenFlags, so
     * clients see the current stances.
     */
    private static final EntityDataAccessor<Integer> NEN_FLAGS =
            SynchedEntityData.m_135353_(GonEntity.class, EntityDataSerializers.f_135028_);
    /**
     * Synced copy of the vow flag. Clients use it to scale the hitbox in m_6972_, and
     * isUsingEverything reads it instead of the server-only vow field.
     */
    private static final EntityDataAccessor<Boolean> VOW =
            SynchedEntityData.m_135353_(GonEntity.class, EntityDataSerializers.f_135035_);

    /**
     * Bit values for NEN_FLAGS: Ten is bit 0 and Ken is bit 2. syncFlags sets only these two of
     * the three single-bit flags.
     */
    public static final int F_TEN = 1;
    public static final int F_REN = 2;
    public static final int F_KEN = 4;
    /**
     * The Ryu mode is stored as ordinal + 1 shifted left by this amount, so 0 means no Ryu and a
     * mode with ordinal 0 packs as 8.
     */
    public static final int RYU_SHIFT = 3;

    /**
     * At most one form is active; setStance derives ken and ryu from it, so Ken and Ryu can never
     * both be on.
     */
    private enum Stance { NONE, KEN, RYU }

    /**
     * Fixed at construction from GonTuning; every clamp of aura uses it as the upper bound.
     */
    private final float maxAura;
    /**
     * Current meter, kept within 0..maxAura by tickNen and by the clamp on load.
     */
    private float aura;
    /**
     * Set by runDry when the meter empties; while set, Nen is unusable and only the slow
     * exhaustion regeneration applies.
     */
    private boolean exhausted;
    private boolean ten;
    private boolean ken;
    /**
     * Null when Ryu is off; setStance only ever assigns RyuMode.OFFENCE.
     */
    private RyuMode ryu;
    private Stance stance = Stance.NONE;
    /**
     * Ticks until a voluntary stance change is allowed again; forced drops to NONE ignore it but
     * still reset it.
     */
    private int formCooldown;
    /**
     * While positive and aura is at least MIN_AURA_FOR_RYU, tickNen prefers Ryu over Ken; counts
     * down each tick.
     */
    private int ryuBurst;
    /**
     * Starts far in the past so the Ten heal, which waits 40 ticks after a hit, is not blocked
     * right after spawning.
     */
    private int lastHitTick = -1000;
    /**
     * Consecutive ticks without a target; tickNen adds rest regeneration once this passes
     * REST_DELAY_TICKS.
     */
    private int idleTicks;
    /**
     * Target presence on the previous tick, used to detect the moment a fight ends.
     */
    private boolean wasFighting;

    /**
     * Melee action in progress; NONE means free to start another via chooseAttack.
     */
    private enum Act { NONE, STRONG, BARRAGE }

    private Act act = Act.NONE;
    /**
     * Ticks spent in the current act; for STRONG it measures the charge.
     */
    private int actTicks;
    /**
     * Shared gap after any melee action or Jajanken release before chooseAttack or tryJajanken may
     * start another.
     */
    private int actCooldown;
    private int barrageCooldown;
    private int strongCooldown;
    /**
     * Ticks to wait before the next barrage punch; reset to 2, giving one punch every third tick.
     */
    private int barrageHitGap;
    /**
     * Alternates the two punch animations.
     */
    private boolean punchOne = true;
    // the slowdown tail of a swing
    private float tailSlow;
    /**
     * Tick count at which the swing slowdown stops; updateAttackSlow compares it against the
     * current tick.
     */
    private int tailSlowUntil;

    /**
     * Index of the Jajanken move being charged, or -1 when none; many checks use janMove >= 0 as
     * "charging".
     */
    private int janMove = -1;
    /**
     * Tick the charge began; the flare shrink and the resync packet measure from it.
     */
    private int janPressed;
    /**
     * Tick at which the match proper begins; before it the flare is shrinking and elapsed is
     * negative.
     */
    private int janStart;
    /**
     * Counts ticks spent out of range after full charge; reaching CHARGE_PATIENCE_TICKS forces
     * release.
     */
    private int janPatience;
    /**
     * Cooldown between Jajanken attempts, set to 10 on every attempt that gets past the first
     * checks, even if no move starts.
     */
    private int janThink;
    private boolean janVow;
    /**
     * Ensures the "Jan... ken..." line is said once per charge.
     */
    private boolean janCalled;
    /**
     * Once set, tickJajanken calls release on that same tick.
     */
    private boolean janRelease;
    /**
     * Aura entity shown during the wind-up; owned here and discarded by dropFlare.
     */
    private AuraEntity flare;
    /**
     * Per-move tick count from which that move may be used again, indexed by the Jajanken move
     * constants.
     */
    private final int[] janReady = new int[3];

    // paper's travelling shot
    private boolean shotLive;
    /**
     * Current front of the paper shot, advanced by tickShot each tick while shotLive is set.
     */
    private Vec3 shotPos = Vec3.f_82478_;
    private Vec3 shotDir = Vec3.f_82478_;
    /**
     * Distance covered so far, capped by PAPER_RANGE.
     */
    private double shotTravelled;
    private double shotRadius;
    private float shotDmg;

    /**
     * Cached Nen type fed to every Affinity lookup.
     */
    private static final int NEN_TYPE = GonTuning.NEN_TYPE;

    /**
     * Fixed ids let setMod find and replace its own modifiers on the speed and defence attributes
     * instead of stacking new ones.
     */
    private static final UUID MOD_TEN_ARMOR =
            UUID.fromString("b4000000-0000-4000-8000-000000000001");
    private static final UUID MOD_TEN_TOUGH =
            UUID.fromString("b4000000-0000-4000-8000-000000000002");
    private static final UUID MOD_AFF_SPEED =
            UUID.fromString("b4000000-0000-4000-8000-000000000004");
    private static final UUID MOD_ATTACK_SLOW =
            UUID.fromString("b4000000-0000-4000-8000-000000000005");

    /**
     * GeckoLib animation state, returned by getAnimatableInstanceCache.
     */
    private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);

    // Use Everything
    private boolean vow;
    /**
     * Ticks since the vow began; the vow ends at VOW_MAX_TICKS.
     */
    private int vowTicks;
    /**
     * Last tick an aggressive Neferpitou was seen; tickVow ends the vow once this grows too old.
     */
    private int vowSeen;
    /**
     * Saved to NBT, so the wait between vows survives a reload.
     */
    private int vowCooldown;
    /**
     * Rocks started under the current vow, counted at the start of each charge, including ones
     * later aborted.
     */
    private int vowRocks;

    private static final UUID MOD_TEN_SPEED =
            UUID.fromString("b4000000-0000-4000-8000-000000000007");
    private static final UUID MOD_VOW_SPEED =
            UUID.fromString("b4000000-0000-4000-8000-000000000006");

    // attackers he remembers, with the game time of their last hit; a
    // remembered attacker counts as a foe for 1200 ticks
    private final Map<UUID, Long> foes = new HashMap<>();

    /**
     * Sets the experience reward to 30 and starts with a full meter.
     */
    public GonEntity(EntityType<? extends PathfinderMob> type, Level level) {
        super(type, level);
        this.f_21364_ = 30;
        this.maxAura = GonTuning.maxAura();
        this.aura = this.maxAura;
    }

    /**
     * Base attributes: health, speed, follow range and knockback resistance come from GonTuning,
     * and attack damage is 5.0.
     */
    public static AttributeSupplier.Builder createAttributes() {
        return Mob.m_21552_()
                .m_22268_(Attributes.f_22276_, GonTuning.MAX_HEALTH)
                .m_22268_(Attributes.f_22279_, GonTuning.BASE_SPEED)
                .m_22268_(Attributes.f_22281_, 5.0)
                .m_22268_(Attributes.f_22277_, GonTuning.FOLLOW_RANGE)
                .m_22268_(Attributes.f_22278_, GonTuning.KNOCKBACK_RESISTANCE);
    }

    /**
     * Registers both synced fields with their defaults: no flags and no vow.
     */
    @Override
    protected void m_8097_() {
        super.m_8097_();
        this.f_19804_.m_135372_(NEN_FLAGS, 0);
        this.f_19804_.m_135372_(VOW, false);
    }

    /**
     * Lower numbers win: floating first, then the combat goal, and the stroll and look goals only
     * when nothing above is running.
     */
    @Override
    protected void m_8099_() {
        this.f_21345_.m_25352_(0, new FloatGoal(this));
        this.f_21345_.m_25352_(1, new GonCombatGoal(this));
        this.f_21345_.m_25352_(5, new WaterAvoidingRandomStrollGoal(this, 0.8));
        this.f_21345_.m_25352_(6, new LookAtPlayerGoal(this, Player.class, 8.0f));
        this.f_21345_.m_25352_(7, new RandomLookAroundGoal(this));
    }

    /**
     * A natural or command spawn starts with a full meter and is made persistent.
     */
    @Override
    public SpawnGroupData m_6518_(ServerLevelAccessor level, DifficultyInstance difficulty,
                                  MobSpawnType reason, @Nullable SpawnGroupData data,
                                  @Nullable CompoundTag tag) {
        this.aura = maxAura;
        this.m_21530_();
        return super.m_6518_(level, difficulty, reason, data, tag);
    }

    /**
     * Returning false means distance never despawns him.
     */
    @Override
    public boolean m_6785_(double distanceSq) {
        return false;
    }

    /**
     * Only the meter, exhaustion and vow cooldown persist; an active vow or charge is not saved,
     * so a reloaded Gon starts outside both.
     */
    @Override
    public void m_7380_(CompoundTag tag) {
        super.m_7380_(tag);
        tag.m_128350_("GonAura", this.aura);
        tag.m_128379_("GonExhausted", this.exhausted);
        tag.m_128405_("GonVowCooldown", this.vowCooldown);
    }

    /**
     * The saved aura is clamped to 0..maxAura. Missing exhaustion or cooldown keys read as false
     * and 0.
     */
    @Override
    public void m_7378_(CompoundTag tag) {
        super.m_7378_(tag);
        if (tag.m_128441_("GonAura")) {
            this.aura = Math.max(0f, Math.min(this.maxAura, tag.m_128457_("GonAura")));
        }
        this.exhausted = tag.m_128471_("GonExhausted");
        this.vowCooldown = tag.m_128451_("GonVowCooldown");
    }

    /**
     * Under the vow the hitbox is scaled by HEIGHT_MULT on both sides, since it reads the synced
     * VOW field.
     */
    @Override
    public EntityDimensions m_6972_(Pose pose) {
        EntityDimensions dims = super.m_6972_(pose);
        return this.f_19804_.m_135370_(VOW) ? dims.m_20388_(GonVow.HEIGHT_MULT) : dims;
    }

    /**
     * Recomputes the hitbox on both sides whenever the synced VOW value changes.
     */
    @Override
    public void m_7350_(EntityDataAccessor<?> key) {
        super.m_7350_(key);
        if (VOW.equals(key)) this.m_6210_();
    }

    // ── state queries ───────────────────────────────────────────────────────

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
        return this.act != Act.NONE;
    }

    public boolean isUsingEverything() {
        return this.f_19804_.m_135370_(VOW);
    }

    public boolean janBusy() {
        // True from beginJajanken until the charge is released or aborted.
        return this.janMove >= 0;
    }

    public int nenFlags() {
        return this.f_19804_.m_135370_(NEN_FLAGS);
    }

    public boolean canUseNen() {
        // Blocked while exhausted or while ExtrasHooks reports a forced hatsu; payAura,
        // canEnterVow and tryJajanken all depend on it.
        return !this.exhausted && !ExtrasHooks.hatsuForced(this);
    }

    // ── damage multipliers ──────────────────────────────────────────────────

    /** Flat melee multiplier: 1 + sqrt(60) * 0.1. */
    public float spiritBonus() {
        // Grows with the square root of GonTuning.LEVEL, and is applied on top of outgoingMult in
        // areaDamage.
        return 1.0f + (float) Math.sqrt(GonTuning.LEVEL) * 0.1f;
    }

    /**
     * Multiplies the affinity factor by the aura factor for the current Ten and Ken state, then by
     * the vow melee factor when vowing.
     */
    public float outgoingMult() {
        float m = Affinity.dealt(NEN_TYPE);
        // Ten is up whenever he can use Nen
        m *= NpcAura.outgoing(GonTuning.TEN_LEVEL, this.ten, false, this.ken, false);
        if (this.vow) m *= GonVow.npcMeleeMult(GonTuning.TEN_LEVEL);
        return m;
    }

    /**
     * Applies affinity scaling and the lightning, fall and status reductions, each as (1 -
     * reduction). The aura factor follows, and under the vow the result is divided by the
     * durability divisor.
     */
    public float incomingMult(DamageSource src) {
        float m = Affinity.taken(NEN_TYPE);
        if (src.m_276093_(DamageTypes.f_268450_)) {
            m *= 1.0f - Affinity.lightningReduction(NEN_TYPE);
        }
        if (src.m_276093_(DamageTypes.f_268671_)) {
            m *= 1.0f - Affinity.fallReduction(NEN_TYPE);
        }
        if (Affinity.isStatusDamage(src)) {
            m *= 1.0f - Affinity.statusReduction(NEN_TYPE);
        }
        // Once the match has begun during a charge, Ten and Ken no longer protect him and the
        // knocked-open flag is passed instead, making the charge a vulnerable window.
        boolean ko = this.janMove >= 0 && this.f_19797_ >= this.janStart;
        m *= NpcAura.incoming(GonTuning.TEN_LEVEL, this.ten && !ko, false, this.ken && !ko, ko);
        if (this.vow) m /= GonVow.npcDurabilityDivisor(GonTuning.TEN_LEVEL);
        return m;
    }

    /**
     * Fails without spending when Nen is blocked or the discounted cost exceeds the meter.
     */
    private boolean payAura(float cost) {
        if (!this.canUseNen()) return false;
        // The refund is capped at half: a 20 cost with a refund of 0.3 costs 14, and with a refund
        // of 0.8 it costs 10.
        cost *= 1.0f - Math.min(0.5f, Affinity.abilityRefund(NEN_TYPE));
        if (this.aura < cost) return false;
        this.aura -= cost;
        return true;
    }

    // ── who he fights: hostile mobs and remembered attackers, never players ─

    public boolean isFoe(Entity e) {
        // Hitboxes in the area searches use this filter, so dead entities, armor stands, other
        // Gons and the entity itself are never hit.
        if (!(e instanceof LivingEntity live) || e == this || !live.m_6084_()
                || e instanceof ArmorStand
                || e instanceof GonEntity) return false;
        // Players are excluded before the current target is checked, so even a targeted player is
        // never damaged.
        if (e instanceof Player) return false;
        if (e == this.m_5448_() || e instanceof Enemy
                || e instanceof NeferpitouEntity
                || e instanceof TerpsichoraEntity) return true;
        // anything else only while the memory of its last hit is fresh
        Long t = this.foes.get(e.m_20148_());
        return t != null && this.m_9236_().m_46467_() - t <= GonTuning.FOE_MEMORY_TICKS;
    }

    /**
     * Records the game time of the latest hit; isFoe compares against it.
     */
    private void noteFoe(LivingEntity foe) {
        this.foes.put(foe.m_20148_(), this.m_9236_().m_46467_());
        // once the map grows, prune stale entries
        if (this.foes.size() > 32) {
            long now = this.m_9236_().m_46467_();
            // Only entries older than FOE_MEMORY_TICKS go, so the map may stay above 32 if all are
            // recent.
            this.foes.values().removeIf(t -> now - t > GonTuning.FOE_MEMORY_TICKS);
        }
    }

    /** Anything alive except himself, armor stands, other Gons and players. */
    private boolean validTarget(LivingEntity e) {
        // Same exclusions as isFoe without its hostility rules; used for retaliation and to decide
        // when to drop the current target.
        if (e == this || !e.m_6084_() || e instanceof ArmorStand
                || e instanceof GonEntity) return false;
        if (e instanceof Player) return false;
        return true;
    }

    // ── taking damage ───────────────────────────────────────────────────────

    @Override
    public boolean m_6469_(DamageSource source, float amount) {
        // Retaliation runs only when damage was actually applied, and only on the server.
        boolean hit = super.m_6469_(source, amount);
        if (hit && !this.m_9236_().f_46443_) {
            this.lastHitTick = this.f_19797_;
            // remember the attacker and turn on it unless busy with a close target
            if (source.m_7639_() instanceof LivingEntity attacker && this.validTarget(attacker)) {
                this.noteFoe(attacker);
                LivingEntity cur = this.m_5448_();
                // under the vow he stays on Neferpitou
                boolean keepPitou = this.vow && cur instanceof NeferpitouEntity;
                // 16.0 is a squared distance: he switches to the attacker only if the current
                // target is gone, dead, or more than 4 blocks away.
                if (!keepPitou && (cur == null || !cur.m_6084_()
                        || this.m_20280_(cur) > 16.0)) {
                    this.m_6710_(attacker);
                }
            }
        }
        return hit;
    }

    @Override
    public void m_8119_() {
        // All of the following state is server-only; clients keep only the synced fields.
        super.m_8119_();
        if (this.m_9236_().f_46443_ || !this.m_6084_()
                || !(this.m_9236_() instanceof ServerLevel)) return;

        // drop a target that died, left the dimension, is over 96 blocks away
        // or is no longer valid
        LivingEntity target = this.m_5448_();
        // 96.0 * 96.0 compares squared distances, so the cutoff is 96 blocks.
        if (target != null && (!target.m_6084_() || target.m_9236_() != this.m_9236_()
                || this.m_20280_(target) > 96.0 * 96.0 || !validTarget(target))) {
            this.m_6710_(null);
            target = null;
        }

        // Cooldowns are counted here, ahead of the subsystems that read them.
        if (this.vowCooldown > 0) this.vowCooldown--;
        if (this.janThink > 0) this.janThink--;

        // rescan twice a second
        if (this.f_19797_ % GonTuning.SCAN_INTERVAL_TICKS == 0) scan();

        // Re-read because scan may have changed the target.
        target = this.m_5448_();
        boolean fighting = target != null;
        if (fighting) {
            this.idleTicks = 0;
        } else {
            this.idleTicks++;
        }

        // fight over: drop any swing or charge in progress
        if (!fighting && this.wasFighting) {
            this.cancelAttack();
            this.abortCharge();
        }
        this.wasFighting = fighting;

        // Order matters: the vow runs before tickNen so a vow ending this tick leaves him
        // exhausted, and the attack runs before Jajanken so a live charge cancels melee first.
        // Modifiers and flags come last so they reflect this tick's final state.
        this.tickVow();
        this.tickNen(fighting);
        this.tickAttack(target);
        this.tickJajanken(target);
        this.tickShot();
        this.refreshModifiers();
        this.syncFlags();
    }

    // ── targeting: Neferpitou first ────────────────────────────────────────

    private @Nullable NeferpitouEntity findPitou(boolean aggroOnly) {
        // Picks the nearest living Neferpitou within PITOU_SIGHT_RANGE that he can see; with
        // aggroOnly it also needs that Neferpitou to have a target. Null when none qualify.
        AABB box = this.m_20191_().m_82400_(GonTuning.PITOU_SIGHT_RANGE);
        NeferpitouEntity best = null;
        double bestD = Double.MAX_VALUE;
        for (NeferpitouEntity p : this.m_9236_().m_6443_(NeferpitouEntity.class, box,
                q -> q.m_6084_() && (!aggroOnly || q.m_5448_() != null))) {
            double d = this.m_20280_(p);
            if (d < bestD && this.m_142582_(p)) {
                bestD = d;
                best = p;
            }
        }
        return best;
    }

    /**
     * Sets the target by priority: under the vow only the aggressive Neferpitou, otherwise any
     * visible Neferpitou, otherwise the nearest visible Enemy, but only when no target is set.
     */
    private void scan() {
        // an aggressive Neferpitou in sight within 64 blocks keeps the vow
        // alive and may start it
        NeferpitouEntity aggro = findPitou(true);
        if (aggro != null) {
            this.vowSeen = this.f_19797_;
            if (!this.vow && canEnterVow()) enterVow(aggro);
        }

        LivingEntity cur = this.m_5448_();

        // Returns early even when no aggressive Neferpitou was found, so the vow never retargets
        // to other mobs.
        if (this.vow) {
            // under the vow he only targets the aggressive Neferpitou
            if (aggro != null && cur != aggro) this.m_6710_(aggro);
            return;
        }

        // any Neferpitou in sight outranks every other target
        NeferpitouEntity pitou = aggro != null ? aggro : findPitou(false);
        if (pitou != null) {
            if (cur != pitou) {
                // switching targets cancels a charge in progress
                if (cur != null) this.abortCharge();
                this.m_6710_(pitou);
            }
            return;
        }

        // A non-Neferpitou target is kept until m_8119_ or m_6469_ replaces it.
        if (cur != null) return; // already fighting something

        AABB box = this.m_20191_().m_82400_(GonTuning.SIGHT_RANGE);
        LivingEntity best = null;
        double bestD = Double.MAX_VALUE;
        // Only mobs implementing Enemy are picked up here; other foes become targets through
        // retaliation.
        for (LivingEntity e : this.m_9236_().m_6443_(LivingEntity.class, box,
                c -> c instanceof Enemy && this.validTarget(c))) {
            double d = this.m_20280_(e);
            if (d < bestD && this.m_142582_(e)) {
                bestD = d;
                best = e;
            }
        }
        if (best != null) this.m_6710_(best);
    }

    // ── Use Everything ──────────────────────────────────────────────────────

    private boolean canEnterVow() {
        // Needs the vow cooldown spent, Nen usable, and ChainManager not holding him.
        return this.vowCooldown <= 0 && this.canUseNen()
                && !ChainManager.isJailed(this);
    }

    /**
     * Melee and any charge stop first, then the vow state, synced flag, speed bonus, client
     * effect, chat line and sounds are applied, and Neferpitou becomes the target.
     */
    private void enterVow(NeferpitouEntity pitou) {
        this.abortCharge();
        this.cancelAttack();
        this.vow = true;
        this.vowTicks = 0;
        this.vowRocks = 0;
        this.vowSeen = this.f_19797_;
        // The vow starts with a full meter, and tickNen keeps it full while the vow lasts.
        this.aura = this.maxAura;
        // Setting VOW triggers m_7350_ and so resizes the hitbox.
        this.f_19804_.m_135381_(VOW, true);
        this.applyVowSpeed();
        AddonNetwork.sendToTracking(new PacketVowFx(this.m_19879_(), true), this);
        say(GonVow.PHRASE);
        this.m_9236_().m_5594_(null, this.m_20183_(),
                SoundEvents.f_11736_, SoundSource.HOSTILE, 1.6f, 0.5f);
        this.m_9236_().m_5594_(null, this.m_20183_(),
                SoundEvents.f_12563_,
                SoundSource.HOSTILE, 0.6f, 1.6f);
        this.m_6710_(pitou);
    }

    /**
     * The idle, lost and spent endings all wait for janMove < 0, so a rock charge in progress
     * always finishes. A forced hatsu, ChainManager holding him, or VOW_MAX_TICKS end the vow at
     * once.
     */
    private void tickVow() {
        if (!this.vow) return;
        this.vowTicks++;
        boolean broke = ExtrasHooks.hatsuForced(this)
                || ChainManager.isJailed(this);
        // losing the target ends the vow, but never during a charge
        boolean idle = this.janMove < 0 && this.m_5448_() == null
                && this.f_19797_ - vowSeen > 20;
        boolean lost = this.janMove < 0
                && this.f_19797_ - vowSeen > GonTuning.VOW_LINGER_TICKS;
        // three rocks thrown: the vow is spent once the last one is done
        boolean spent = this.janMove < 0 && this.vowRocks >= GonTuning.VOW_MAX_ROCKS;
        // With vowSeen refreshed only by scan, idle fires 21 ticks after the last sighting once no
        // target remains, and lost fires after VOW_LINGER_TICKS even with a target.
        if (broke || idle || lost || spent || this.vowTicks >= GonTuning.VOW_MAX_TICKS) {
            this.endVow();
        }
    }

    /**
     * Guarded so it runs once per vow.
     */
    private void endVow() {
        if (!this.vow) return;
        this.vow = false;
        this.abortCharge();
        this.f_19804_.m_135381_(VOW, false);
        // Passing 0 makes setMod remove the vow speed modifier.
        this.setMod(Attributes.f_22279_,
                MOD_VOW_SPEED, 0.0,
                AttributeModifier.Operation.MULTIPLY_TOTAL);
        AddonNetwork.sendToTracking(new PacketVowFx(this.m_19879_(), false), this);
        // five minutes before the next vow, and the aura is gone
        this.vowCooldown = GonTuning.VOW_COOLDOWN_TICKS;
        runDry();
    }

    // ── aura and stances ────────────────────────────────────────────────────

    private void tickNen(boolean fighting) {
        // Both timers tick down here, once per server tick.
        if (this.formCooldown > 0) this.formCooldown--;
        if (this.ryuBurst > 0) this.ryuBurst--;
        // dt converts per-second rates into per-tick amounts at 20 ticks a second.
        float dt = 1f / 20f;

        if (this.exhausted) {
            // exhausted: slow recovery
            this.aura += (GonTuning.BASE_REGEN + this.maxAura * GonTuning.EXHAUST_REGEN_PCT) * dt;
        } else {
            this.aura += (this.ten ? GonTuning.tenRegenPerSecond() : GonTuning.BASE_REGEN) * dt;
            // extra regeneration when idle out of combat
            if (!fighting && this.idleTicks > GonTuning.REST_DELAY_TICKS) this.aura += this.maxAura * GonTuning.REST_REGEN_PCT * dt;
            // Ken and Ryu drain aura; efficiency refunds at most half
            float eff = Math.min(0.5f, Affinity.efficiency(NEN_TYPE));
            // Drain is 40 per second scaled by (1 - eff). With eff 0.2 that is 32 per second, or
            // 1.6 per tick, and the 0.5 cap keeps it at no less than 20 per second.
            if (this.ken) this.aura -= 40f * (1f - eff) * dt;
            if (this.ryu != null) this.aura -= 30f * (1f - eff) * dt;
            // with Ten up he heals 1 HP a second when not hit for 2 seconds
            if (this.ten && this.f_19797_ % 20 == 0
                    && this.m_21223_() < this.m_21233_()
                    && this.f_19797_ - this.lastHitTick > 40) {
                this.m_5634_(GonTuning.HEAL_PER_SECOND);
            }
        }
        // Clamp before the exhaustion check, so the meter can reach exactly 0.
        this.aura = Math.max(0f, Math.min(this.maxAura, this.aura));
        // the vow keeps the meter full
        if (this.vow) this.aura = this.maxAura;

        // empty: exhausted until a tenth of the meter is back
        if (!this.exhausted && this.aura <= 0.01f) {
            // 0.01 allows for float rounding left after the drain.
            runDry();
        } else if (this.exhausted && this.aura >= this.maxAura * GonTuning.EXHAUST_RESUME_FRACTION) {
            this.exhausted = false;
            this.m_9236_().m_5594_(null, this.m_20183_(),
                    SoundEvents.f_11736_,
                    SoundSource.HOSTILE, 0.8f, 1.4f);
        }

        // Ten is on whenever Nen is not blocked; the heal above read the previous tick's value.
        boolean blocked = this.exhausted || ExtrasHooks.hatsuForced(this);
        this.ten = !blocked;

        // A forced drop to NONE ignores formCooldown and plays no sound.
        if (blocked) {
            if (this.stance != Stance.NONE) this.setStance(Stance.NONE, true);
            return;
        }

        // Ken while fighting, Ryu during a burst with enough aura; stance
        // changes are spaced by formCooldown
        Stance want = Stance.NONE;
        // No form during a charge, since tickJajanken takes over and incomingMult ignores Ten and
        // Ken once the match begins.
        if (fighting && this.janMove < 0) {
            if (this.ryuBurst > 0 && this.aura >= GonTuning.MIN_AURA_FOR_RYU) want = Stance.RYU;
            else want = Stance.KEN;
        }
        // Voluntary changes wait for formCooldown, so stances cannot flicker tick to tick.
        if (want != this.stance && this.formCooldown <= 0) {
            this.setStance(want, false);
        }
    }

    private void openRyuBurst() {
        // does nothing: ryuBurst is never opened here
    }

    /** Out of aura: exhausted, Ten and forms drop. */
    private void runDry() {
        // Clears the meter and forms, and marks him exhausted until tickNen sees
        // EXHAUST_RESUME_FRACTION of the meter back. It also plays a sound and particles on the
        // server.
        this.exhausted = true;
        this.aura = 0f;
        this.ten = false;
        this.ryuBurst = 0;
        this.setStance(Stance.NONE, true);
        if (this.m_9236_() instanceof ServerLevel sl) {
            sl.m_5594_(null, this.m_20183_(),
                    SoundEvents.f_11738_, SoundSource.HOSTILE, 1.0f, 0.7f);
            sl.m_8767_(ParticleTypes.f_123762_, this.m_20185_(), this.m_20186_() + 1.0, this.m_20189_(),
                    20, 0.4, 0.6, 0.4, 0.02);
        }
    }

    /**
     * Ignores a repeat of the current stance; any real change restarts formCooldown and derives
     * ken and ryu from the stance.
     */
    private void setStance(Stance s, boolean force) {
        if (s == this.stance) return;
        this.stance = s;
        this.formCooldown = GonTuning.FORM_SWITCH_TICKS;
        this.ken = (s == Stance.KEN);
        // Only the Ryu stance sets a mode; every other stance clears it.
        this.ryu = (s == Stance.RYU) ? RyuMode.OFFENCE : null;

        if (this.m_9236_() instanceof ServerLevel sl) {
            switch (s) {
                case RYU -> sl.m_5594_(null, this.m_20183_(),
                        SoundEvents.f_144243_, SoundSource.HOSTILE, 0.8f, 1.0f);
                case KEN -> sl.m_5594_(null, this.m_20183_(),
                        SoundEvents.f_144243_, SoundSource.HOSTILE, 0.8f, 1.2f);
                case NONE -> {
                    if (!force) {
                        sl.m_5594_(null, this.m_20183_(),
                                SoundEvents.f_11738_,
                                SoundSource.HOSTILE, 0.4f, 1.5f);
                    }
                }
            }
        }
    }

    private void syncFlags() {
        // Ten with Ken and no Ryu packs as 1 | 4 = 5.
        int f = (ten ? F_TEN : 0)
                | (ken ? F_KEN : 0)
                | ((ryu == null ? 0 : ryu.ordinal() + 1) << RYU_SHIFT);
        // Writes only on change, since setting synced data marks it for resending.
        if (this.f_19804_.m_135370_(NEN_FLAGS) != f) this.f_19804_.m_135381_(NEN_FLAGS, f);
    }

    // ── attribute modifiers ─────────────────────────────────────────────────

    private void refreshModifiers() {
        // the attack slowdown is updated every tick, the rest every 5 ticks
        this.updateAttackSlow();
        // The attack slow is checked every tick because swings are short; affinity and Ten speed
        // change slowly, so they wait for multiples of 5.
        if (this.f_19797_ % 5 != 0) return;

        this.setMod(Attributes.f_22279_,
                MOD_AFF_SPEED, Affinity.speedBonus(NEN_TYPE),
                AttributeModifier.Operation.MULTIPLY_TOTAL);
        this.setMod(Attributes.f_22279_,
                MOD_TEN_SPEED, NpcAura.speedBonus(GonTuning.TEN_LEVEL, this.ten, false, this.ken, false),
                AttributeModifier.Operation.MULTIPLY_TOTAL);
        // Recomputed after the Ten bonus so the vow top-up stays matched to it.
        if (this.vow) applyVowSpeed();
    }

    /** Tops the Ten speed bonus up to the vow's total speed bonus. */
    private void applyVowSpeed() {
        // MULTIPLY_TOTAL modifiers multiply each other, so the top-up solves (1 + have)(1 + x) = 1
        // + need. With have 0.2 and need 0.5, x = 1.5 / 1.2 - 1 = 0.25; it never goes negative.
        double have = NpcAura.speedBonus(GonTuning.TEN_LEVEL, this.ten, false, this.ken, false);
        double need = GonVow.npcSpeedTotal(GonTuning.TEN_LEVEL);
        this.setMod(Attributes.f_22279_,
                MOD_VOW_SPEED, Math.max(0.0, (1.0 + need) / (1.0 + have) - 1.0),
                AttributeModifier.Operation.MULTIPLY_TOTAL);
    }

    /**
     * Keeps at most one modifier per id: removes it for a near-zero amount, leaves it for an
     * unchanged amount, and otherwise replaces it.
     */
    private void setMod(Attribute attr,
                        UUID id, double amount,
                        AttributeModifier.Operation op) {
        AttributeInstance inst = this.m_21051_(attr);
        if (inst == null) return;
        AttributeModifier cur = inst.m_22111_(id);
        // Amounts within 1e-6 of zero count as zero and remove the modifier rather than add a
        // no-op.
        if (Math.abs(amount) < 1.0e-6) {
            if (cur != null) inst.m_22120_(id);
            return;
        }
        // Skipping an equal amount avoids removing and re-adding the same modifier every refresh.
        if (cur != null && Math.abs(cur.m_22218_() - amount) < 1.0e-6) return;
        if (cur != null) inst.m_22120_(id);
        inst.m_22118_(new AttributeModifier(id, "Gon Nen", amount, op));
    }

    // ── melee ───────────────────────────────────────────────────────────────

    /** Called by the combat goal: rolls a barrage, a charged strong punch or a single punch. */
    void chooseAttack(LivingEntity t) {
        // Does nothing while another act runs, during the shared cooldown, or while charging.
        if (this.act != Act.NONE || this.actCooldown > 0 || this.janMove >= 0) return;
        // One roll picks the branch. If the barrage is cooling down, a roll under its weight falls
        // through to the strong check, which passes whenever the strong punch is ready.
        float roll = this.f_19796_.m_188501_();
        if (this.barrageCooldown <= 0 && roll < GonTuning.PUNCH_WEIGHT_BARRAGE) {
            this.act = Act.BARRAGE;
            this.actTicks = 0;
            this.barrageHitGap = 0;
            this.openRyuBurst();
        } else if (this.strongCooldown <= 0 && roll < GonTuning.PUNCH_WEIGHT_BARRAGE + GonTuning.PUNCH_WEIGHT_STRONG) {
            this.act = Act.STRONG;
            this.actTicks = 0;
            this.m_9236_().m_5594_(null, this.m_20183_(),
                    SoundEvents.f_11739_,
                    SoundSource.HOSTILE, 0.6f, 0.6f);
        } else {
            this.singlePunch();
        }
    }

    /**
     * Cooldowns tick here. BARRAGE then punches on its rhythm until BARRAGE_TICKS, and STRONG
     * charges with particles until it can release.
     */
    private void tickAttack(@Nullable LivingEntity t) {
        if (this.actCooldown > 0) this.actCooldown--;
        if (this.barrageCooldown > 0) this.barrageCooldown--;
        if (this.strongCooldown > 0) this.strongCooldown--;
        // a Jajanken charge cancels any melee attack
        if (this.janMove >= 0 && this.act != Act.NONE) this.cancelAttack();

        switch (this.act) {
            case BARRAGE -> {
                this.actTicks++;
                // The first barrage tick punches at once, since barrageHitGap starts at 0.
                if (this.barrageHitGap <= 0) {
                    this.barragePunch();
                    this.barrageHitGap = 2;
                } else {
                    this.barrageHitGap--;
                }
                // A finished barrage sets a 20-tick shared gap and its own longer cooldown.
                if (this.actTicks >= GonTuning.BARRAGE_TICKS) {
                    this.act = Act.NONE;
                    this.actCooldown = 20;
                    this.barrageCooldown = GonTuning.BARRAGE_COOLDOWN_TICKS;
                }
            }
            case STRONG -> {
                this.actTicks++;
                if (this.actTicks == 32) this.openRyuBurst();
                if (this.actTicks % 3 == 0 && this.m_9236_() instanceof ServerLevel sl) {
                    Vec3 look = this.m_20154_();
                    // more particles as the charge builds
                    int count = 1 + (int) (3.0f * Math.min(1.0f, this.actTicks / (float) GonTuning.STRONG_CHARGE_TICKS));
                    sl.m_8767_(ParticleTypes.f_123797_,
                            this.m_20185_() + look.f_82479_ * 0.7, this.m_20186_() + 1.2,
                            this.m_20189_() + look.f_82481_ * 0.7, count, 0.15, 0.15, 0.15, 0.02);
                }
                boolean charged = this.actTicks >= GonTuning.STRONG_CHARGE_TICKS;
                // A full charge releases at once without a target, on reaching the target, or when
                // held to STRONG_MAX_HOLD_TICKS.
                if (charged && (t == null || this.inReach(t) || this.actTicks >= GonTuning.STRONG_MAX_HOLD_TICKS)) {
                    this.releaseStrong();
                }
            }
            default -> { }
        }
    }

    /**
     * Measures to the target's near edge (centre distance minus half its width), and also needs
     * the height difference under 2.5 blocks.
     */
    boolean inReach(LivingEntity t) {
        return this.m_20270_(t) - t.m_20205_() * 0.5 <= GonTuning.REACH
                && Math.abs(t.m_20186_() - this.m_20186_()) < 2.5;
    }

    /**
     * An interrupted attack gets only a short cooldown (30 ticks for a barrage, 50 for a strong
     * punch) instead of the full one.
     */
    private void cancelAttack() {
        if (this.act == Act.BARRAGE) this.barrageCooldown = 30;
        if (this.act == Act.STRONG) this.strongCooldown = 50;
        this.act = Act.NONE;
        this.actTicks = 0;
    }

    /**
     * Base punch: slow tail, a small forward hit with knockback 0.5, sound, animation, then
     * PUNCH_GAP_TICKS before the next action.
     */
    private void singlePunch() {
        // brief slowdown after the swing
        this.startSlowTail(GonTuning.ATTACK_SLOW, GonTuning.PUNCH_ANIM_TICKS);
        this.areaDamage(GonTuning.PUNCH_RANGE, GonTuning.PUNCH_DAMAGE, 0.5, false);
        this.punchFx(1.2, false, false);
        this.triggerPunchAnim();
        // Single punches set only the shared gap, not a barrage or strong cooldown.
        this.actCooldown = GonTuning.PUNCH_GAP_TICKS;
    }

    /**
     * tickAttack calls this only once fully charged, so progress is 1 there: 15 base damage, range
     * 2 and full STRONG_KNOCKBACK.
     */
    private void releaseStrong() {
        float progress = Math.min(1.0f, this.actTicks / (float) GonTuning.STRONG_CHARGE_TICKS);
        boolean full = progress >= 1.0f;
        // slowdown after the swing
        this.startSlowTail(GonTuning.STRONG_SLOW, GonTuning.PUNCH_ANIM_TICKS);
        // At half charge this would give 10 damage and range 1.75.
        float dmg = 5.0f + 10.0f * progress;
        float range = 1.5f + 0.5f * progress;
        double kb = 0.5 + (GonTuning.STRONG_KNOCKBACK - 0.5) * progress;
        this.areaDamage(range, dmg, kb, false);
        this.punchFx(1.4, full, full);
        this.triggerPunchAnim();
        this.act = Act.NONE;
        this.actTicks = 0;
        this.actCooldown = 12;
        this.strongCooldown = GonTuning.STRONG_COOLDOWN_TICKS;
    }

    /**
     * Barrage hits clear invulnerability frames, so every third-tick hit lands.
     */
    private void barragePunch() {
        this.areaDamage(1.5f, GonTuning.BARRAGE_DAMAGE, 0.5, true);
        this.punchFx(1.2, true, false);
        this.triggerPunchAnim();
    }

    /**
     * On the server this ends in the triggerAnim override below.
     */
    void triggerPunchAnim() {
        this.triggerAnim("attack_controller", this.punchOne ? "punch1" : "punch2");
        this.punchOne = !this.punchOne;
    }

    /**
     * Hits every foe in a cube of half-size range centred range blocks ahead and 1.5 up. Damage is
     * base times spiritBonus times outgoingMult, with the same amount for each foe.
     */
    private void areaDamage(float range, float baseDamage, double knockback, boolean resetIframes) {
        float total = baseDamage * this.spiritBonus() * this.outgoingMult();
        Vec3 look = this.m_20154_();
        // Only the horizontal look components are used, so looking up or down does not tilt the
        // hit zone.
        Vec3 hit = this.m_20182_().m_82520_(look.f_82479_ * range, 1.5, look.f_82481_ * range);
        AABB box = new AABB(hit.f_82479_ - range, hit.f_82480_ - range, hit.f_82481_ - range,
                hit.f_82479_ + range, hit.f_82480_ + range, hit.f_82481_ + range);
        for (LivingEntity e : this.m_9236_().m_6443_(LivingEntity.class, box, this::isFoe)) {
            // every barrage hit lands, not eaten by invulnerability frames
            if (resetIframes) e.f_19802_ = 0;
            e.m_6469_(this.m_269291_().m_269333_(this), total);
            // The offsets are passed negated, which pushes the victim away from him; marking it
            // hurt makes the velocity change reach clients.
            e.m_147240_(knockback, -(e.m_20185_() - this.m_20185_()), -(e.m_20189_() - this.m_20189_()));
            e.f_19864_ = true;
        }
    }

    /**
     * Plays the swing sound, and either the strong hit's extra sound and particle or the plain
     * particle at range blocks ahead.
     */
    private void punchFx(double range, boolean particles, boolean strong) {
        if (!(this.m_9236_() instanceof ServerLevel sl)) return;
        Vec3 look = this.m_20154_();
        double x = this.m_20185_() + look.f_82479_ * range;
        double z = this.m_20189_() + look.f_82481_ * range;
        sl.m_5594_(null, this.m_20183_(),
                SoundEvents.f_12316_, SoundSource.HOSTILE,
                1.0f, strong ? 0.7f : 1.0f);
        if (strong) {
            sl.m_5594_(null, this.m_20183_(),
                    SoundEvents.f_11913_, SoundSource.HOSTILE, 0.4f, 1.5f);
            sl.m_8767_(ParticleTypes.f_235902_, x, this.m_20186_() + 1.2, z, 1, 0, 0, 0, 0);
        } else if (particles) {
            sl.m_8767_(ParticleTypes.f_123772_, x, this.m_20186_() + 1.2, z, 1, 0, 0, 0, 0);
        }
    }

    /** Slows him for a few ticks after a swing; a weaker slow never cuts short a stronger one still running. */
    private void startSlowTail(float amount, int ticks) {
        // The new tail is ignored only when a current tail is stronger and would last at least as
        // long. At tick 100 with 0.3 until 110, a 0.2 tail to 105 is ignored, but a 0.2 tail to
        // 115 replaces it.
        int until = this.f_19797_ + ticks;
        if (this.f_19797_ < this.tailSlowUntil && amount < this.tailSlow
                && until <= this.tailSlowUntil) return;
        this.tailSlow = amount;
        this.tailSlowUntil = until;
    }

    /** Refreshed by refreshModifiers: the ongoing windup plus any swing's tail. */
    private void updateAttackSlow() {
        // The largest of the strong windup, barrage and tail slows wins; they are not added
        // together.
        float slow = 0.0f;
        if (this.act == Act.STRONG) slow = GonTuning.STRONG_SLOW;
        if (this.act == Act.BARRAGE) slow = Math.max(slow, GonTuning.BARRAGE_SLOW);
        if (this.f_19797_ < this.tailSlowUntil) slow = Math.max(slow, this.tailSlow);
        // A negative MULTIPLY_TOTAL amount scales speed by (1 - slow), so 0.3 leaves 70%.
        this.setMod(Attributes.f_22279_,
                MOD_ATTACK_SLOW, -slow, AttributeModifier.Operation.MULTIPLY_TOTAL);
    }

    /**
     * Any move value other than SCISSORS or PAPER is priced as ROCK.
     */
    private static float janCost(int move) {
        return move == Jajanken.SCISSORS ? Jajanken.SCISSORS_COST : (move == Jajanken.PAPER ? Jajanken.PAPER_COST : Jajanken.ROCK_COST);
    }

    private static int janCooldown(int move) {
        return move == Jajanken.SCISSORS ? Jajanken.SCISSORS_COOLDOWN_TICKS : (move == Jajanken.PAPER ? Jajanken.PAPER_COOLDOWN_TICKS : Jajanken.ROCK_COOLDOWN_TICKS);
    }

    // ── Jajanken ────────────────────────────────────────────────────────────

    private double gap(LivingEntity t) {
        // Centre distance minus half the target's width, so large targets count as closer.
        return this.m_20270_(t) - t.m_20205_() * 0.5;
    }

    /**
     * Tries to start a Jajanken suited to the range. Returns true while a
     * charge is in progress.
     */
    boolean tryJajanken(LivingEntity t) {
        // Returns true for a charge already running, so callers can treat the charge as ongoing.
        if (this.janMove >= 0) return true;
        if (this.act != Act.NONE || this.actCooldown > 0 || !this.canUseNen()
                || this.janThink > 0) return false;
        // Set before the chance roll, so a failed roll still waits 10 ticks before the next try.
        this.janThink = 10;

        // under the vow: rock only, at most three, within 14 blocks
        if (this.vow) {
            // The vow ignores aura and the random chance and uses centre distance rather than gap,
            // but still respects the rock cooldown and the rock count.
            if (this.vowRocks >= GonTuning.VOW_MAX_ROCKS || this.f_19797_ < this.janReady[Jajanken.ROCK]
                    || this.m_20270_(t) > 14.0) return false;
            return beginJajanken(Jajanken.ROCK, true);
        }

        // Most calls end here unless the roll falls at or below JAJANKEN_CHANCE.
        if (this.f_19796_.m_188501_() > GonTuning.JAJANKEN_CHANCE) return false;
        double d = gap(t);

        // pick at random among the ready moves whose range fits
        int[] options = new int[3];
        int n = 0;
        if (d <= GonTuning.ROCK_START_DIST && ready(Jajanken.ROCK)) options[n++] = Jajanken.ROCK;                        // rock
        if (d >= GonTuning.SCISSORS_MIN_DIST && d <= GonTuning.SCISSORS_MAX_DIST && ready(Jajanken.SCISSORS)) options[n++] = Jajanken.SCISSORS;            // scissors
        if (d >= GonTuning.PAPER_MIN_DIST && d <= GonTuning.PAPER_MAX_DIST && ready(Jajanken.PAPER) && this.m_142582_(t)) {      // paper
            options[n++] = Jajanken.PAPER;
        }
        if (n == 0) return false;
        // Uniform pick among the n collected moves.
        return beginJajanken(options[this.f_19796_.m_188503_(n)], false);
    }

    /**
     * Needs the cooldown over and enough aura for the move; the aura is actually spent only in
     * release.
     */
    private boolean ready(int move) {
        return this.f_19797_ >= this.janReady[move] && this.aura >= janCost(move);
    }

    /**
     * Starts the wind-up: records the move and timings, counts a vow rock, spawns the shrinking
     * flare, stops walking, and sends phase 1 of PacketRockFx with a chat line and effects.
     */
    private boolean beginJajanken(int move, boolean isVow) {
        if (!(this.m_9236_() instanceof ServerLevel sl) || this.janMove >= 0) return false;
        this.janMove = move;
        this.janVow = isVow;
        this.janPressed = this.f_19797_;
        // the flare shrinks for 24 ticks before the match begins
        this.janStart = this.f_19797_ + Jajanken.ROCK_FLARE_TICKS;
        this.janCalled = false;
        this.janRelease = false;
        this.janPatience = 0;
        // Counted at the start, so an aborted vow charge still uses up one of the rocks.
        if (isVow) this.vowRocks++;

        // The vow flare is twice the size; shrinkFlare must use the same sizes.
        this.flare = spawnFlare(sl, isVow ? 10.0f : 5.0f);
        // stand still while charging
        this.m_21573_().m_26573_();

        // The second packet field is a phase, which this file sets to 0 for cancel, 1 for charge
        // start, 2 for rock impact, 3 for scissors, 4 for paper launch and 5 for paper blast.
        AddonNetwork.sendToTracking(new PacketRockFx(this.m_19879_(), 1, move, 0, 0, 0, 0, 0), this);
        say("First comes rock...");
        sl.m_5594_(null, this.m_20183_(), SoundEvents.f_11736_,
                SoundSource.HOSTILE, 1.0f, 0.6f);
        sl.m_8767_(ParticleTypes.f_123747_, this.m_20185_(), this.m_20186_() + 1.0, this.m_20189_(),
                1, 0, 0, 0, 0);
        return true;
    }

    /** Spawns the aura flare shown during the wind-up. */
    private AuraEntity spawnFlare(ServerLevel sl, float size) {
        // Spawns an owned aura entity at his feet; the caller stores it in flare so it can be
        // moved and later discarded.
        AuraEntity a = new AuraEntity(ModEntities.AURA_ENTITY.get(), sl);
        a.setOwner(this);
        a.setAuraColorIndex(GonTuning.AURA_COLOR_INDEX);
        a.setAuraType(0);
        a.setAuraScale(size);
        a.m_6034_(this.m_20185_(), this.m_20186_(), this.m_20189_());
        sl.m_7967_(a);
        return a;
    }

    /** The flare shrinks until the match begins, then it is dropped. */
    private void shrinkFlare() {
        if (this.flare == null) return;
        // t runs from 0 at the press to 1 at janStart, when the flare is dropped.
        double t = (this.f_19797_ - this.janPressed) / (double) Jajanken.ROCK_FLARE_TICKS;
        if (t >= 1.0 || !this.flare.m_6084_()) {
            dropFlare();
            return;
        }
        double left = 1.0 - t;
        float size = this.janVow ? 10.0f : 5.0f;
        // Quadratic shrink: halfway through, a size-5 flare is 5 * 0.25 = 1.25, with 0.02 as the
        // floor.
        this.flare.setAuraScale(Math.max(0.02f, (float) (size * left * left)));
        this.flare.m_6034_(this.m_20185_(), this.m_20186_(), this.m_20189_());
    }

    private void dropFlare() {
        if (this.flare != null) {
            // Discards the entity unless already removed, and always forgets the reference.
            if (!this.flare.m_213877_()) this.flare.m_146870_();
            this.flare = null;
        }
    }

    /** Cancels a charge in progress and tells the clients. */
    private void abortCharge() {
        // Does nothing when idle, so it is safe to call on every fight end or target switch.
        if (this.janMove < 0) return;
        this.janMove = -1;
        this.dropFlare();
        AddonNetwork.sendToTracking(
                new PacketRockFx(this.m_19879_(), 0, 0, 0, 0, 0, 0, 0), this);
    }

    /**
     * Turns body, head and view to the target in one tick instead of easing toward it.
     */
    private void faceInstant(Entity t) {
        double dx = t.m_20185_() - this.m_20185_();
        double dz = t.m_20189_() - this.m_20189_();
        // atan2 gives the angle from +X; subtracting 90 degrees converts it to the game's yaw,
        // where 0 faces +Z.
        float yaw = (float) (Mth.m_14136_(dz, dx) * (180.0 / Math.PI)) - 90.0f;
        double dy = t.m_20227_(0.5) - this.m_20188_();
        // Pitch is the negated elevation toward the target's mid-height, since negative pitch
        // looks up.
        float pitch = (float) -(Mth.m_14136_(dy, Math.sqrt(dx * dx + dz * dz)) * (180.0 / Math.PI));
        this.m_146922_(yaw);
        this.f_20883_ = yaw;
        this.m_5616_(yaw);
        this.m_146926_(pitch);
    }

    /**
     * Release ranges by edge gap, with paper also needing line of sight; any move other than
     * SCISSORS or PAPER uses the rock range.
     */
    private boolean inRangeOf(int move, LivingEntity t) {
        double d = gap(t);
        if (move == Jajanken.SCISSORS) return d <= 6.6;
        if (move == Jajanken.PAPER) return d <= 40.0 && this.m_142582_(t);
        return d <= 3.3000000000000003;
    }

    /**
     * Runs the charge each tick: holds him in place facing the target, shrinks the flare until
     * janStart, says the call line, then decides when to release.
     */
    private void tickJajanken(@Nullable LivingEntity t) {
        if (this.janMove < 0) return;
        if (!(this.m_9236_() instanceof ServerLevel sl)) return;

        // Losing the target or a forced hatsu cancels the charge, and clients are told.
        if (ExtrasHooks.hatsuForced(this) || t == null) {
            this.abortCharge();
            return;
        }

        // stand still while charging
        this.m_21573_().m_26573_();
        // Horizontal velocity is zeroed while vertical is kept, so he still falls.
        Vec3 v = this.m_20184_();
        if (v.f_82479_ != 0.0 || v.f_82481_ != 0.0) {
            this.m_20334_(0, v.f_82480_, 0);
            this.f_19864_ = true;
        }

        // keep facing the target
        this.faceInstant(t);

        // Negative during the flare wind-up, zero on the tick the match begins.
        int elapsed = this.f_19797_ - this.janStart;

        if (!this.janRelease) {
            // wind-up: the flare shrinks until the match begins
            if (elapsed < 0) {
                this.shrinkFlare();
                return;
            }
            // The flare is still present only on the first tick of the match, so this sound plays
            // once.
            if (this.flare != null) {
                this.dropFlare();
                sl.m_5594_(null, this.m_20183_(),
                        SoundEvents.f_144243_,
                        SoundSource.HOSTILE, 0.8f, 0.8f);
            }

            // The line is said once, at CALL_FRACTION of the charge time.
            if (!this.janCalled && elapsed >= (int) (Jajanken.ROCK_CHARGE_TICKS * Jajanken.CALL_FRACTION)) {
                this.janCalled = true;
                say("Jan... ken...");
            }

            if (this.janVow) {
                // the vow releases after two cycles
                if (GonVow.cyclesDone(elapsed) >= GonTuning.VOW_CYCLES_BEFORE_RELEASE) this.janRelease = true;
            } else {
                // After the full charge, patience rises only while the target is out of range,
                // because the in-range test short-circuits the increment.
                if (elapsed == Jajanken.ROCK_CHARGE_TICKS) {
                    sl.m_5594_(null, this.m_20183_(),
                            SoundEvents.f_276532_,
                            SoundSource.HOSTILE, 1.2f, 0.7f);
                }
                // from tick 80 release once in range or after 30 more ticks
                // of waiting; at the latest after 180
                if (elapsed >= Jajanken.ROCK_CHARGE_TICKS && (this.inRangeOf(this.janMove, t)
                        || ++this.janPatience >= GonTuning.CHARGE_PATIENCE_TICKS)) {
                    this.janRelease = true;
                }
                // Hard limit: the charge releases after ROCK_HOLD_LIMIT_TICKS past full charge,
                // even if in range and patience were never met.
                if (elapsed > Jajanken.ROCK_CHARGE_TICKS + Jajanken.ROCK_HOLD_LIMIT_TICKS) this.janRelease = true;
            }
        }

        if (this.janRelease) {
            this.release(t, elapsed);
        }
    }

    // ── landing the charge ──────────────────────────────────────────────────

    private void release(LivingEntity t, int elapsed) {
        // Captures the move and vow flag before clearing janMove, so release cannot run twice.
        int move = this.janMove;
        boolean isVow = this.janVow;
        // charge builds over 52 ticks under the vow, 80 otherwise
        double charge = Math.min(1.0, elapsed / (double) (isVow ? GonVow.CYCLE_TICKS : Jajanken.ROCK_CHARGE_TICKS));
        int cycles = isVow ? GonVow.cyclesDone(elapsed) : 0;
        // Cleared before paying, so a failed payment still ends the charge.
        this.janMove = -1;
        this.dropFlare();
        // A release before ROCK_MIN_CHARGE_TICKS or without enough aura sends the cancel packet
        // and sets no cooldown; vow rocks are free.
        if (elapsed < Jajanken.ROCK_MIN_CHARGE_TICKS || (!isVow && !this.payAura(janCost(move)))) {
            // released too early or can't pay: cancel the effect
            AddonNetwork.sendToTracking(new PacketRockFx(this.m_19879_(), 0, 0, 0, 0, 0, 0, 0), this);
            return;
        }
        // The cooldown starts only once a move actually lands.
        this.janReady[move] = this.f_19797_ + janCooldown(move);
        this.actCooldown = 10;
        this.faceInstant(t);

        switch (move) {
            case Jajanken.SCISSORS -> this.slash(charge);
            case Jajanken.PAPER -> this.fire(charge);
            default -> this.punch(charge, isVow, cycles);
        }
    }

    /** Base damage per move plus 60, scaled by charge (40% to 100%) and his multipliers; the vow multiplies it further. */
    private float janDamage(int move, double charge, boolean isVow) {
        // Damage adds 60 to the move's base, scales it by ROCK_MIN_CHARGE_FACTOR + 0.6 * charge,
        // then applies the aura and affinity factors and, under the vow, the hatsu multiplier.
        float base = move == Jajanken.SCISSORS ? Jajanken.SCISSORS_BASE_DAMAGE : (move == Jajanken.PAPER ? Jajanken.PAPER_BASE_DAMAGE : Jajanken.ROCK_BASE_DAMAGE);
        // At charge 0.5 the factor is ROCK_MIN_CHARGE_FACTOR + 0.3.
        float d = (base + 3.0f * 20f) * (float) (Jajanken.ROCK_MIN_CHARGE_FACTOR + 0.6f * charge);
        d *= NpcAura.koMeleeMult(GonTuning.TEN_LEVEL);
        d *= Affinity.dealt(NEN_TYPE);
        if (isVow) d *= GonVow.HATSU_DAMAGE_MULT;
        return d;
    }

    /** The mobGriefing rule only gates block damage. */
    private boolean canGrief(ServerLevel level) {
        // Reads the mobGriefing rule; creature damage is unaffected by it.
        return level.m_46469_().m_46207_(GameRules.f_46132_);
    }

    /**
     * Rock: hits the nearest foe along a 3.6-block ray that walls stop, and
     * sends a shock ring out from the impact. Under the vow the ring is far
     * wider and leaves a crater.
     */
    private void punch(double charge, boolean isVow, int cycles) {
        // The whole rock attack runs on the server: find the first foe on the ray, pick the impact
        // point, apply direct and ring damage, break blocks if allowed, then send phase 2 and
        // effects.
        if (!(this.m_9236_() instanceof ServerLevel level)) return;
        this.triggerPunchAnim();

        Vec3 eye = this.m_146892_();
        Vec3 look = this.m_20154_().m_82541_();
        Vec3 end = eye.m_82549_(look.m_82490_(Jajanken.ROCK_REACH));

        // the fist does not punch through a wall
        HitResult wall = level.m_45547_(new ClipContext(eye, end,
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, this));
        // A clear ray counts the wall as 4.6 blocks away.
        double wallDist = wall.m_6662_() == HitResult.Type.MISS
                ? 4.6 : wall.m_82450_().m_82554_(eye);

        LivingEntity target = null;
        double best = Double.MAX_VALUE;
        for (LivingEntity e : level.m_6443_(LivingEntity.class,
                new AABB(eye, end).m_82400_(1.5), this::isFoe)) {
            // Works from the foe's mid-height: proj is its distance along the look ray.
            Vec3 v = e.m_20182_().m_82520_(0, e.m_20206_() * 0.5, 0).m_82546_(eye);
            double proj = v.m_82526_(look);
            // Foes behind him, past the reach plus half their width, or more than 0.5 beyond the
            // wall are skipped.
            if (proj < 0 || proj > Jajanken.ROCK_REACH + e.m_20205_() * 0.5 || proj > wallDist + 0.5) continue;
            double perp = v.m_82546_(look.m_82490_(proj)).m_82553_();
            // perp is the sideways miss distance; the smallest proj wins, so the nearest foe on
            // the line takes the direct hit.
            if (perp > Jajanken.ROCK_HIT_WIDTH + e.m_20205_() * 0.5 || proj >= best) continue;
            best = proj;
            target = e;
        }

        // The impact is the direct target's centre, else the wall hit, else the end of the reach.
        Vec3 impact = target != null
                ? target.m_20182_().m_82520_(0, target.m_20206_() * 0.5, 0)
                : (wall.m_6662_() != HitResult.Type.MISS ? wall.m_82450_() : end);

        float dmg = this.janDamage(Jajanken.ROCK, charge, isVow);
        // Capped at 1e30 so a large cycle multiplier stays a finite float.
        if (isVow) dmg = Math.min(1e30f, dmg * GonVow.cycleMult(cycles));
        // the vow's shock ring is twenty times wider
        double radiusMult = isVow ? GonTuning.VOW_RADIUS_MULT : 1.0;

        if (target != null) {
            // Clearing invulnerability frames ensures the hit lands even right after another.
            target.f_19802_ = 0;
            target.m_6469_(this.m_269291_().m_269333_(this), dmg);
            Vec3 push = look.m_82490_(Jajanken.ROCK_KNOCKBACK).m_82520_(0, 0.45, 0);
            target.m_5997_(push.f_82479_, push.f_82480_, push.f_82481_);
            target.f_19864_ = true;
        }

        // the shock ring around the impact
        AABB shock = new AABB(impact, impact).m_82400_(Jajanken.ROCK_SHOCK_RADIUS * radiusMult);
        for (LivingEntity e : level.m_6443_(LivingEntity.class, shock, this::isFoe)) {
            // The direct target takes only the full hit, never a ring hit as well.
            if (e == target) continue;
            e.f_19802_ = 0;
            e.m_6469_(this.m_269291_().m_269333_(this), dmg * Jajanken.ROCK_SHOCK_FRACTION);
            Vec3 away = e.m_20182_().m_82546_(impact).m_82542_(1, 0, 1);
            // Horizontal push of 0.8 away from the impact; a foe standing exactly on it gets only
            // the upward 0.3.
            if (away.m_82556_() > 1.0e-4) away = away.m_82541_().m_82490_(0.8);
            e.m_5997_(away.f_82479_, 0.3, away.f_82481_);
            e.f_19864_ = true;
        }

        // Under the vow the crater's radius is scaled by radiusMult and its position nudged 0.4
        // along the look.
        if (this.canGrief(level)) {
            if (isVow) GonVow.startCrater(level, impact.m_82549_(look.m_82490_(0.4)),
                    Jajanken.ROCK_BREAK_RADIUS * radiusMult, this.m_20183_().m_123342_());
            else Jajanken.breakBlocks(level, this, impact, look);
        }
        say("G\u016b!");
        // Phase 2 carries the impact, plus radiusMult only under the vow so clients can size the
        // effect; 0 means a normal rock.
        AddonNetwork.sendToTracking(new PacketRockFx(this.m_19879_(), 2, Jajanken.ROCK,
                impact.f_82479_, impact.f_82480_, impact.f_82481_, isVow ? radiusMult : 0, 0), this);

        if (isVow) {
            // louder, bigger effects for the vow
            level.m_6263_(null, impact.f_82479_, impact.f_82480_, impact.f_82481_,
                    SoundEvents.f_11913_,
                    SoundSource.HOSTILE, 8.0f, 0.5f);
            level.m_6263_(null, impact.f_82479_, impact.f_82480_, impact.f_82481_,
                    SoundEvents.f_12555_,
                    SoundSource.HOSTILE, 6.0f, 0.6f);
            level.m_8767_(ParticleTypes.f_123812_,
                    impact.f_82479_, impact.f_82480_, impact.f_82481_, 12,
                    Jajanken.ROCK_BREAK_RADIUS * radiusMult * 0.4, 1.5, Jajanken.ROCK_BREAK_RADIUS * radiusMult * 0.4, 0);
        }
        level.m_6263_(null, impact.f_82479_, impact.f_82480_, impact.f_82481_,
                SoundEvents.f_11913_,
                SoundSource.HOSTILE, 1.6f, 0.7f);
        level.m_6263_(null, impact.f_82479_, impact.f_82480_, impact.f_82481_,
                SoundEvents.f_12057_,
                SoundSource.HOSTILE, 1.8f, 0.5f);
        level.m_6263_(null, impact.f_82479_, impact.f_82480_, impact.f_82481_,
                SoundEvents.f_11668_,
                SoundSource.HOSTILE, 0.8f, 0.6f);
        level.m_8767_(ParticleTypes.f_123813_, impact.f_82479_, impact.f_82480_, impact.f_82481_,
                2, 0.3, 0.3, 0.3, 0);
        level.m_8767_(ParticleTypes.f_123747_, impact.f_82479_, impact.f_82480_, impact.f_82481_, 1, 0, 0, 0, 0);
    }

    /** Scissors: dashes up to 3 blocks forward and cuts everything in a strip ahead. */
    private void slash(double charge) {
        // Scissors runs on the server as cut blocks, dash, strip damage, move to the dash end,
        // then effects and phase 3.
        if (!(this.m_9236_() instanceof ServerLevel level)) return;
        this.triggerPunchAnim();

        float yaw = this.m_146908_();
        double rad = Math.toRadians(yaw);
        // Yaw to a horizontal direction: yaw 0 gives (0, 0, 1), facing +Z.
        Vec3 dir = new Vec3(-Math.sin(rad), 0, Math.cos(rad));
        Vec3 start = this.m_20182_();

        // cut the blocks along the path first
        if (this.canGrief(level)) {
            Jajanken.cutBlocks(level, this, start, dir);
        }

        // Blocks are cut first, so the dash probe can pass through what was just cleared.
        double dist = 0;
        AABB box = this.m_20191_();
        // Probes in 0.25 steps up to SCISSORS_DASH; dist is the last free step, so a wall after
        // 1.1 blocks stops the dash at 1.0.
        for (double d = 0.25; d <= Jajanken.SCISSORS_DASH + 1.0e-6; d += 0.25) {
            if (!level.m_45756_(this, box.m_82383_(dir.m_82490_(d)))) break;
            dist = d;
        }
        Vec3 end = start.m_82549_(dir.m_82490_(dist));

        float dmg = this.janDamage(Jajanken.SCISSORS, charge, false);
        double length = dist + Jajanken.SCISSORS_REACH;

        // A coarse box for the search; the exact strip test follows per entity.
        AABB zone = new AABB(start, start.m_82549_(dir.m_82490_(length))).m_82377_(Jajanken.SCISSORS_WIDTH + 2 * 0.5, 2.5, Jajanken.SCISSORS_WIDTH + 2 * 0.5);
        for (LivingEntity e : level.m_6443_(LivingEntity.class, zone, this::isFoe)) {
            Vec3 v = e.m_20182_().m_82546_(start);
            // along is the horizontal distance ahead of the start point, from the dot product with
            // dir.
            double along = v.f_82479_ * dir.f_82479_ + v.f_82481_ * dir.f_82481_;
            // lateral is the sideways offset, from the cross product with dir.
            double lateral = Math.abs(v.f_82479_ * -dir.f_82481_ + v.f_82481_ * dir.f_82479_);
            double half = e.m_20205_() * 0.5;
            if (along < -0.5 || along > length + half || lateral > Jajanken.SCISSORS_WIDTH + half) continue;
            // Foes entirely below the start minus 0.5 or above the start plus 2.2 are out of the
            // cut's height.
            if (e.m_20191_().f_82292_ < start.f_82480_ - 0.5 || e.m_20191_().f_82289_ > start.f_82480_ + 2.2) continue;
            e.f_19802_ = 0;
            e.m_6469_(this.m_269291_().m_269333_(this), dmg);
            e.m_5997_(dir.f_82479_ * Jajanken.SCISSORS_KNOCKBACK, 0.3, dir.f_82481_ * Jajanken.SCISSORS_KNOCKBACK);
            e.f_19864_ = true;
        }

        // carry himself to the end of the dash
        this.m_7678_(end.f_82479_, end.f_82480_, end.f_82481_, yaw, this.m_146909_());
        // Navigation is stopped so pathing does not pull him back, exit speed carries him on, and
        // fall distance is cleared after the teleport.
        this.m_21573_().m_26573_();
        this.m_20256_(dir.m_82490_(Jajanken.SCISSORS_EXIT_SPEED));
        this.f_19864_ = true;
        this.f_19789_ = 0;

        say("Chii!");
        // Phase 3 sends the start, dash length and yaw, so clients can draw the cut.
        AddonNetwork.sendToTracking(new PacketRockFx(this.m_19879_(), 3, Jajanken.SCISSORS,
                start.f_82479_, start.f_82480_, start.f_82481_, dist, yaw), this);
        level.m_6263_(null, end.f_82479_, end.f_82480_, end.f_82481_,
                SoundEvents.f_12317_, SoundSource.HOSTILE, 1.8f, 0.6f);
        level.m_6263_(null, end.f_82479_, end.f_82480_, end.f_82481_,
                SoundEvents.f_12519_, SoundSource.HOSTILE, 1.0f, 1.4f);
        // Particles every 0.8 blocks along the full cut length.
        for (double t = 0; t <= length; t += 0.8) {
            Vec3 pt = start.m_82549_(dir.m_82490_(t));
            level.m_8767_(ParticleTypes.f_123766_,
                    pt.f_82479_, pt.f_82480_ + 1.1, pt.f_82481_, 1, 0.3, 0.2, 0.3, 0);
        }
    }

    /** Paper: launches a Nen shot that travels until it hits something. */
    private void fire(double charge) {
        // Only launches the shot; tickShot moves it and blast applies damage.
        if (!(this.m_9236_() instanceof ServerLevel level)) return;
        this.triggerPunchAnim();

        Vec3 look = this.m_20154_().m_82541_();
        // Starts 0.8 ahead of the eyes and 0.45 lower.
        Vec3 origin = this.m_146892_().m_82549_(look.m_82490_(0.8)).m_82492_(0, 0.45, 0);

        // Only one shot exists at a time; firing again replaces one still in flight.
        this.shotLive = true;
        this.shotPos = origin;
        this.shotDir = look;
        this.shotTravelled = 0;
        this.shotDmg = this.janDamage(Jajanken.PAPER, charge, false);
        // the hit radius grows with the charge
        this.shotRadius = Jajanken.PAPER_RADIUS_MIN + (Jajanken.PAPER_RADIUS_MAX - Jajanken.PAPER_RADIUS_MIN) * charge;

        say("Pa!");
        // Phase 4 sends origin, charge, yaw and pitch, so clients can draw the shot's path.
        AddonNetwork.sendToTracking(new PacketRockFx(this.m_19879_(), 4, Jajanken.PAPER,
                origin.f_82479_, origin.f_82480_, origin.f_82481_, charge, this.m_146908_(), this.m_146909_()), this);
        level.m_6263_(null, origin.f_82479_, origin.f_82480_, origin.f_82481_,
                SoundEvents.f_11874_, SoundSource.HOSTILE, 1.6f, 0.6f);
        level.m_6263_(null, origin.f_82479_, origin.f_82480_, origin.f_82481_,
                SoundEvents.f_11739_, SoundSource.HOSTILE, 1.2f, 1.6f);
    }

    /**
     * Advances the shot one step a tick. An entity hit blasts there; otherwise a wall blasts,
     * reaching maximum range blasts, or the shot moves on.
     */
    private void tickShot() {
        if (!this.shotLive || !(this.m_9236_() instanceof ServerLevel level)) return;

        // the shot moves 4 blocks a tick, up to 40 blocks
        double maxRange = Jajanken.PAPER_RANGE;
        // The last step is shortened so the shot ends exactly at maximum range.
        double step = Math.min(Jajanken.PAPER_SPEED, (maxRange - this.shotTravelled));
        Vec3 p0 = this.shotPos;
        Vec3 p1 = p0.m_82549_(this.shotDir.m_82490_(step));

        HitResult wall = level.m_45547_(new ClipContext(p0, p1,
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, this));
        // The block hit, if any, caps the segment checked against entities.
        Vec3 limit = wall.m_6662_() == HitResult.Type.MISS ? p1 : wall.m_82450_();

        LivingEntity hit = null;
        Vec3 hitAt = null;
        double best = Double.MAX_VALUE;
        for (LivingEntity e : level.m_6443_(LivingEntity.class,
                new AABB(p0, limit).m_82400_(this.shotRadius + 1.0), this::isFoe)) {
            // Growing the foe's box by the shot radius turns the segment test into a thick shot.
            AABB bb = e.m_20191_().m_82400_(this.shotRadius);
            // A shot already inside the grown box hits at its current position; otherwise the
            // entry point along the segment is used.
            Vec3 at = bb.m_82390_(p0) ? p0 : bb.m_82371_(p0, limit).orElse(null);
            if (at == null) continue;
            double d = at.m_82557_(p0);
            if (d < best) {
                best = d;
                hit = e;
                hitAt = at;
            }
        }

        // An entity hit takes priority over a wall, since the segment was already cut at the wall.
        if (hit != null) {
            this.blast(hitAt, hit);
        } else if (wall.m_6662_() != HitResult.Type.MISS) {
            this.blast(limit, null);
        } else if (this.shotTravelled + step >= maxRange - 1.0e-6) {
            // bursts at the end of its range
            this.blast(p1, null);
        } else {
            // No hit: the front moves to p1 and the range counter grows by the step.
            this.shotPos = p1;
            this.shotTravelled += step;
        }
    }

    /**
     * Clears the shot first, then damages every foe within PAPER_BLAST_RADIUS of the point, breaks
     * blocks if allowed and sends phase 5.
     */
    private void blast(Vec3 at, @Nullable LivingEntity direct) {
        this.shotLive = false;
        if (!(this.m_9236_() instanceof ServerLevel level)) return;

        double r = Jajanken.PAPER_BLAST_RADIUS;
        for (LivingEntity e : level.m_6443_(LivingEntity.class,
                new AABB(at, at).m_82400_(r), this::isFoe)) {
            double dist = e.m_20182_().m_82520_(0, e.m_20206_() * 0.5, 0).m_82554_(at);
            // The directly hit foe takes full damage; others lose up to half with distance, so a
            // foe at half the radius takes 0.75.
            float fall = (e == direct) ? 1.0f : (float) Math.max(0.5, 1.0 - 0.5 * dist / r);
            e.f_19802_ = 0;
            e.m_6469_(this.m_269291_().m_269333_(this), this.shotDmg * fall);
            Vec3 away = e.m_20182_().m_82520_(0, e.m_20206_() * 0.5, 0).m_82546_(at);
            // Pushes away from the blast, or along the shot when exactly at its centre.
            away = away.m_82556_() > 1.0e-4
                    ? away.m_82541_().m_82490_(Jajanken.PAPER_KNOCKBACK)
                    : this.shotDir.m_82490_(Jajanken.PAPER_KNOCKBACK);
            // The vertical push is 0.3 plus 30% of any upward component, never downward.
            e.m_5997_(away.f_82479_, 0.3 + Math.max(0, away.f_82480_) * 0.3, away.f_82481_);
            e.f_19864_ = true;
        }

        if (this.canGrief(level)) {
            Jajanken.breakBlocks(level, this, at, this.shotDir, Jajanken.PAPER_BREAK_RADIUS, Jajanken.PAPER_MAX_BLOCKS);
        }
        AddonNetwork.sendToTracking(new PacketRockFx(this.m_19879_(), 5, Jajanken.PAPER,
                at.f_82479_, at.f_82480_, at.f_82481_, 0, 0), this);
        level.m_6263_(null, at.f_82479_, at.f_82480_, at.f_82481_, SoundEvents.f_11913_,
                SoundSource.HOSTILE, 1.4f, 0.9f);
        level.m_8767_(ParticleTypes.f_123813_, at.f_82479_, at.f_82480_, at.f_82481_, 1, 0.2, 0.2, 0.2, 0);
        level.m_8767_(ParticleTypes.f_123747_, at.f_82479_, at.f_82480_, at.f_82481_, 1, 0, 0, 0, 0);
    }

    /**
     * Sends a "<name> text" line to each player in his level within CHAT_RANGE.
     */
    private void say(String text) {
        if (!(this.m_9236_() instanceof ServerLevel sl)) return;
        // Distances are squared on both sides of the comparison.
        Component msg = Component.m_237113_("<").m_7220_(this.m_5446_())
                .m_7220_(Component.m_237113_("> " + text));
        // heard by players within 48 blocks
        double r2 = GonTuning.CHAT_RANGE * GonTuning.CHAT_RANGE;
        for (ServerPlayer p : sl.m_6907_()) {
            if (p.m_20280_(this) <= r2) p.m_213846_(msg);
        }
    }

    /**
     * A player who starts tracking him mid-vow or mid-charge gets the state directly. The charge
     * packet carries the ticks since the press, so the client can pick up the flare in progress.
     */
    @Override
    public void m_6457_(ServerPlayer player) {
        super.m_6457_(player);
        if (this.vow) {
            AddonNetwork.sendToPlayer(
                    new PacketVowFx(this.m_19879_(), true), player);
        }
        if (this.janMove >= 0) {
            // resync a charge in progress
            AddonNetwork.sendToPlayer(
                    new PacketRockFx(this.m_19879_(), 1, this.janMove,
                            this.f_19797_ - this.janPressed, 0, 0, 0, 0), player);
        }
    }

    /**
     * Charge, flare, shot and vow are cleared before death and before removal, so no flare entity
     * or client effect outlives him.
     */
    @Override
    public void m_6667_(DamageSource source) {
        this.cleanUp();
        super.m_6667_(source);
    }

    @Override
    public void m_142687_(Entity.RemovalReason reason) {
        this.cleanUp();
        super.m_142687_(reason);
    }

    /**
     * The flare and shot are cleared on either side; packets are sent only on the server.
     */
    private void cleanUp() {
        this.dropFlare();
        this.shotLive = false;
        // Only live states are ended, so tracking clients never get a stray stop packet.
        if (!this.m_9236_().f_46443_) {
            if (this.janMove >= 0) {
                this.janMove = -1;
                AddonNetwork.sendToTracking(new PacketRockFx(this.m_19879_(), 0, 0, 0, 0, 0, 0, 0), this);
            }
            if (this.vow) {
                this.vow = false;
                AddonNetwork.sendToTracking(new PacketVowFx(this.m_19879_(), false), this);
            }
        }
    }

    // ── animation ───────────────────────────────────────────────────────────

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        // The movement controller loops the walk at normal speed while moving and the idle at half
        // speed otherwise; the check on the first line stops it.
        controllers.add(new AnimationController<>(this, "movement_controller", 1, event -> {
            if (this.m_20069_()) return PlayState.STOP;
            if (event.isMoving()) {
                event.getController().setAnimationSpeed(1.0);
                return event.setAndContinue(
                        RawAnimation.begin().thenLoop("animation.player_clone.walk"));
            }
            event.getController().setAnimationSpeed(0.5);
            return event.setAndContinue(
                    RawAnimation.begin().thenLoop("animation.player_clone.idle"));
        }));

        // This controller never plays anything by itself; only the triggerable punch1 and punch2
        // run on it.
        controllers.add(new AnimationController<>(this, "attack_controller", 1,
                state -> PlayState.STOP)
                .triggerableAnim("punch1", RawAnimation.begin().thenPlay("punch1"))
                .triggerableAnim("punch2", RawAnimation.begin().thenPlay("punch2")));
    }

    /**
     * Replaces the inherited trigger. On the server, any animation name starting with "punch"
     * becomes a main-hand swing; other names, and calls on the client, do nothing here.
     */
    @Override
    public void triggerAnim(String controllerName, String animName) {
        // on the server a punch is shown as a regular main-hand swing
        if (!this.m_9236_().f_46443_ && animName.startsWith("punch")) {
            SwingUtil.forceSwing(this, InteractionHand.MAIN_HAND);
        }
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return this.cache;
    }
}
