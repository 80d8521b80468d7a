/*
 * Runs a boss mob whose state is updated only on the server. Each tick, m_8119_ checks the target,
 * then tickNen settles aura and stance. Next, tickAttack advances the current attack, unless she
 * is held frozen while the doll is summoned. Then the Doctor Blythe heal and the Terpsichora buff
 * or revive are handled, speed modifiers are refreshed, and the state is packed into two synced
 * integers. The steps share plain fields such as act, stance, aura and the tick-based timers, and
 * the order matters: stance is chosen before the attack reads ren and ko, and syncFlags runs last.
 * Clients see only the synced values, which drive armsRaised and the animation controllers.
 */
package net.fendaza.addon;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.util.Mth;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.SpawnGroupData;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.ai.goal.WaterAvoidingRandomStrollGoal;
import net.minecraft.world.entity.ai.goal.target.HurtByTargetGoal;
import net.minecraft.world.entity.ai.goal.target.NearestAttackableTargetGoal;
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
 * <b>Neferpitou</b> boss mob.
 *
 * <ul>
 *   <li><b>Nen:</b> Ten always while aura lasts; switches between Ren, Ko and Ryu stances in combat.</li>
 *   <li><b>Doctor Blythe:</b> below 35% HP she heals herself, otherwise the lowest-HP ally nearby,
 *       60% over 5 s; 45 s cooldown.</li>
 *   <li><b>Attacks:</b> single punch, charged Strong Punch, Barrage and a long-range Pounce.</li>
 *   <li><b>Terpsichora:</b> below 70% HP or against Use Everything she summons the doll for a
 *       +80% damage/speed buff; it revives her once on death.</li>
 * </ul>
 */
public class NeferpitouEntity extends PathfinderMob implements GeoEntity, NpcPose {

    /**
     * Bit set built from the F_ constants; syncFlags rewrites it each server tick, and clients
     * read it through nenFlags.
     */
    private static final EntityDataAccessor<Integer> NEN_FLAGS =
            SynchedEntityData.m_135353_(NeferpitouEntity.class, EntityDataSerializers.f_135028_);
    /**
     * Holds one of the POUNCE_ values so the client-side movement controller can stop the walk and
     * idle loops during a crouch or leap.
     */
    private static final EntityDataAccessor<Integer> POUNCE_STATE =
            SynchedEntityData.m_135353_(NeferpitouEntity.class, EntityDataSerializers.f_135028_);

    /**
     * Bits combine with OR in syncFlags: Ten plus Ren gives 1 | 2 = 3, and Ten plus Terpsichora
     * gives 1 | 16 = 17.
     */
    public static final int F_TEN = 1, F_REN = 2, F_KO = 4, F_RYU = 8, F_TERP = 16;
    public static final int POUNCE_NONE = 0, POUNCE_CROUCH = 1, POUNCE_LEAP = 2;

    /**
     * Each attribute modifier has its own fixed ID, so setMod can find the copy it added earlier
     * and replace or remove it instead of stacking another one.
     */
    private static final UUID MOD_TEN_ARMOR = UUID.fromString("b3000000-0000-4000-8000-000000000001");
    private static final UUID MOD_TEN_TOUGH = UUID.fromString("b3000000-0000-4000-8000-000000000002");
    private static final UUID MOD_REN_SPEED = UUID.fromString("b3000000-0000-4000-8000-000000000003");
    private static final UUID MOD_ATTACK_SLOW = UUID.fromString("b3000000-0000-4000-8000-000000000005");
    private static final UUID MOD_TEN_SPEED = UUID.fromString("b3000000-0000-4000-8000-000000000006");
    private static final UUID MOD_TERP_SPEED = UUID.fromString("b3000000-0000-4000-8000-000000000007");

    private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);

    // ---------------- Nen ----------------
    private enum Stance { NONE, KO, REN, RYU }

    private final float maxAura = NeferpitouTuning.maxAura();
    /**
     * Starts full and is clamped to [0, maxAura] at the end of every tickNen pass.
     */
    private float aura = maxAura;
    /**
     * Set by runDry when aura empties. While it is true, Nen is off and regen uses the exhaustion
     * formula until aura climbs back to EXHAUST_RESUME_FRACTION of max.
     */
    private boolean exhausted;
    private boolean ten;
    /**
     * ren, ko and ryu mirror the current stance and are set only by setStance; ten is set by
     * tickNen and runDry. syncFlags packs all four.
     */
    private boolean ren, ko;
    private RyuMode ryu;
    private int ryuBurst;
    private Stance stance = Stance.NONE;
    /**
     * Ticks before tickNen may change stance again. Every setStance call resets it, but setStance
     * calls from m_6469_, startRen, tryPounce and startLeap do not check it.
     */
    private int formCooldown;

    /** Ticks spent in Ko; a long enough Ko before Ren sets the Ko bonus flag. */
    private int koTicks;
    private int koBonusLeft;     // set when switching Ko→Ren after a held Ko
    private int renUntil;        // Ren held open until this tick
    /**
     * Starts far in the past, so a freshly spawned mob does not count as recently hit for the Ren
     * choice or the 40-tick heal delay.
     */
    private int lastHitTick = -1000;
    private int idleTicks;          // ticks without a target
    private boolean wasFighting;        // edge detector to drop a wind-up when the target is lost
    /**
     * Visual aura spawned when she enters Ren and removed when she leaves Ren, dies or is removed.
     * raiseRenAura drops the previous one first, so at most one is tracked.
     */
    private net.fendaza.entity.custom.AuraEntity renAura;

    // ---------------- Attack system ----------------
    private enum Act { NONE, STRONG, BARRAGE, POUNCE_CROUCH, POUNCE_LEAP }
    /**
     * Only one attack runs at a time: chooseAttack and tryPounce both do nothing unless act is
     * NONE.
     */
    private Act act = Act.NONE;
    /**
     * Counts ticks since the current act began and is reset to 0 whenever act changes.
     */
    private int actTicks;
    /**
     * Countdowns in ticks, all decremented in tickAttack, so they stay paused during the
     * Terpsichora freeze, when tickAttack is skipped.
     */
    private int actCooldown, barrageCooldown, strongCooldown, barrageHitGap;
    /** Alternate two punch animations on consecutive melee swings. */
    private boolean punchOne = true;
    private int pounceCooldown;

    /** Brief self-slow after a punch. */
    private float tailSlow;
    /**
     * Tick until which tailSlow applies; compared against the mob's own tick counter.
     */
    private int tailSlowUntil;

    /** Leap state. */
    private Vec3 leapDir = Vec3.f_82478_;
    /**
     * Maximum number of leap ticks, fixed in startLeap.
     */
    private int leapMax;
    /**
     * UUIDs already struck during the current leap, so each foe takes pounce damage at most once
     * per leap. It is cleared both when a leap starts and when it ends.
     */
    private final Set<UUID> leapHit = new HashSet<>();

    // ---------------- Blythe ----------------
    private UUID blythePatient;
    private int blytheLeft;            // ticks of regeneration remaining
    /**
     * Counts down every tick, including while a heal is being channelled, so the cooldown overlaps
     * the heal itself.
     */
    private int blytheCooldown;
    /**
     * Health restored to the patient on each channel tick; set by startBlytheHeal.
     */
    private float blythePerTick;

    // ---------------- Terpsichora ----------------
    private UUID terpId;
    /**
     * Fallback for terpsichoraActive when the doll cannot be found by terpId: the doll counts as
     * active until this tick.
     */
    private int terpUntil;
    private int terpCooldown;
    /**
     * The damage and speed buff window, tracked apart from whether the doll entity is still alive.
     */
    private int terpBuffUntil;
    /**
     * Set once by the revive and saved to NBT. Afterwards terpMult is 2.5, Blythe can no longer be
     * cast, and the next death goes through.
     */
    private boolean terpRevived;
    /** Brief freeze while the doll is summoned. */
    private int terpFreezeUntil;

    // recent attackers, remembered for 60 s
    private final java.util.Map<UUID, Long> foes = new java.util.HashMap<>();

    public NeferpitouEntity(EntityType<? extends PathfinderMob> type, Level level) {
        super(type, level);
        this.f_21364_ = 500;
        this.m_20049_("chimera_ant");
    }

    // ---------------- Attributes & goals ----------------

    public static AttributeSupplier.Builder createAttributes() {
        // Health, speed, follow range and knockback resistance come from NeferpitouTuning, while
        // base attack damage is a fixed 5.0. areaDamage and tickLeap compute their own damage and
        // do not read that attribute.
        return Mob.m_21552_()
                .m_22268_(Attributes.f_22276_, NeferpitouTuning.MAX_HEALTH)
                .m_22268_(Attributes.f_22279_, NeferpitouTuning.BASE_SPEED)
                .m_22268_(Attributes.f_22281_, 5.0)
                .m_22268_(Attributes.f_22277_, NeferpitouTuning.FOLLOW_RANGE)
                .m_22268_(Attributes.f_22278_, NeferpitouTuning.KNOCKBACK_RESISTANCE);
    }

    @Override
    protected void m_8097_() {
        super.m_8097_();
        // Both synced values start at 0, meaning no Nen flags and POUNCE_NONE.
        this.f_19804_.m_135372_(NEN_FLAGS, 0);
        this.f_19804_.m_135372_(POUNCE_STATE, 0);
    }

    @Override
    protected void m_8099_() {
        // Lower numbers take precedence, so floating and the combat goal outrank strolling and
        // idle looking.
        this.f_21345_.m_25352_(0, new FloatGoal(this));
        this.f_21345_.m_25352_(1, new NeferpitouCombatGoal(this));
        this.f_21345_.m_25352_(5, new WaterAvoidingRandomStrollGoal(this, 0.8));
        this.f_21345_.m_25352_(6, new LookAtPlayerGoal(this, Player.class, 8f));
        this.f_21345_.m_25352_(7, new RandomLookAroundGoal(this));
        // Retaliation against attackers comes before seeking players, and players are picked only
        // when validTarget accepts them.
        this.f_21346_.m_25352_(1, new HurtByTargetGoal(this));
        this.f_21346_.m_25352_(2, new NearestAttackableTargetGoal<>(this, Player.class, 10, true, false,
                e -> validTarget(e)));
    }

    @Override
    public SpawnGroupData m_6518_(ServerLevelAccessor level, DifficultyInstance difficulty,
                                  MobSpawnType reason, @Nullable SpawnGroupData data, @Nullable CompoundTag tag) {
        // A spawn always begins with full aura, whatever value the field held before.
        this.aura = maxAura;
        this.m_21530_();
        return super.m_6518_(level, difficulty, reason, data, tag);
    }

    @Override
    public boolean m_6785_(double distance) { return false; }

    // ---------------- Save ----------------

    @Override
    public void m_7380_(CompoundTag tag) {
        // Only aura, exhaustion and the revive flag persist. Stance, the current attack, all
        // cooldowns and the Blythe and Terpsichora timers start fresh after a reload.
        super.m_7380_(tag);
        tag.m_128350_("PitouAura", this.aura);
        tag.m_128379_("PitouExhausted", this.exhausted);
        tag.m_128379_("PitouRevived", this.terpRevived);
    }

    @Override
    public void m_7378_(CompoundTag tag) {
        super.m_7378_(tag);
        // The stored aura is pulled back into [0, maxAura]. If the key is absent, aura keeps its
        // full starting value.
        if (tag.m_128441_("PitouAura")) this.aura = Math.max(0, Math.min(maxAura, tag.m_128457_("PitouAura")));
        this.exhausted = tag.m_128471_("PitouExhausted");
        this.terpRevived = tag.m_128471_("PitouRevived");
    }

    // ---------------- State accessors ----------------

    public float aura() { return aura; }
    public float maxAura() { return maxAura; }
    public boolean isExhausted() { return exhausted; }
    public boolean isAttacking() { return act != Act.NONE; }
    public boolean isPouncing() { return act == Act.POUNCE_CROUCH || act == Act.POUNCE_LEAP; }
    /**
     * Reads the synced value, so it is correct on the client too, unlike isPouncing, which reads
     * server-only state.
     */
    public int pounceState() { return this.f_19804_.m_135370_(POUNCE_STATE); }
    public int nenFlags() { return this.f_19804_.m_135370_(NEN_FLAGS); }

    /** Arms are raised while Terpsichora is active. */
    public boolean armsRaised() { return (nenFlags() & F_TERP) != 0; }

    @Override
    public boolean armsOut() { return false; }

    @Override
    public boolean tPose() { return armsRaised(); }

    /**
     * The same two conditions make tickNen force Stance.NONE and switch Ten off.
     */
    public boolean canUseNen() { return !exhausted && !ExtrasHooks.hatsuForced(this); }

    // ---------------- Aura bonus / stance accessors (NpcAura-driven) ----------------

    /** Outgoing damage bonus from aura; Ren adds more. */
    public float spiritBonus() {
        // s is about 17.32, so the base multiplier is 1 + 1.732 = 2.732, and Ren raises it by
        // 3.464 to about 6.196. Current aura does not change it.
        float s = (float) Math.sqrt(300.0);
        float m = 1f + s * 0.10f;
        if (ren) m += s * 0.20f;
        // Ko has no aura +% bonus
        return m;
    }

    public float incomingMult(DamageSource src) {
        // Ten is passed as false while in Ko even though the ten field stays true. ryuOutMult and
        // the speed bonus in refreshModifiers pass the same arguments.
        return NpcAura.incoming(NeferpitouTuning.TEN_LEVEL, ten && !ko, ren, false, ko);
    }

    private float ryuOutMult() {
        return NpcAura.outgoing(NeferpitouTuning.TEN_LEVEL, ten && !ko, ren, false, ko);
    }

    // ---------------- Combat / alliance ----------------

    public boolean isFoe(Entity e) {
        // Applies the same exclusions as validTarget, and the entity must also be the current
        // target or have hit her within the foe memory. Punch and leap victims are picked with
        // this check.
        if (!(e instanceof LivingEntity le) || e == this || !le.m_6084_() || e instanceof ArmorStand) return false;
        if (isAlly(le)) return false;
        if (e instanceof TerpsichoraEntity) return false;
        if (e instanceof Player p && (p.m_7500_() || p.m_5833_())) return false;
        if (e == this.m_5448_()) return true;
        Long t = foes.get(e.m_20148_());
        // Measured against the level time stored by noteFoe, not against this mob's own tick
        // counter, so the memory keeps running while she is idle.
        return t != null && m_9236_().m_46467_() - t <= NeferpitouTuning.FOE_MEMORY_TICKS; // 60 s
    }

    public boolean isAlly(LivingEntity e) {
        if (e == this) return false;
        // Any other NeferpitouEntity or HisokaEntity counts. Excluding self means findLowAlly
        // never picks her, so self-healing goes only through the health check in tickBlythe.
        return e instanceof NeferpitouEntity || e instanceof HisokaEntity;
    }

    private void noteFoe(LivingEntity e) {
        // A repeat hit refreshes the existing entry's time instead of adding a new one.
        foes.put(e.m_20148_(), m_9236_().m_46467_());
        // Pruning happens only once the map passes 32 entries and removes only expired ones, so if
        // every entry is still fresh the map keeps growing.
        if (foes.size() > 32) {
            long now = m_9236_().m_46467_();
            foes.values().removeIf(t -> now - t > NeferpitouTuning.FOE_MEMORY_TICKS);
        }
    }

    /**
     * Used by the player-target goal and by m_6469_ to decide whether an attacker may become the
     * target.
     */
    private boolean validTarget(LivingEntity e) {
        if (e == this || !e.m_6084_() || e instanceof ArmorStand) return false;
        if (isAlly(e)) return false;
        if (e instanceof TerpsichoraEntity) return false;
        if (e instanceof Player p && (p.m_7500_() || p.m_5833_())) return false;
        return true;
    }

    @Override
    public boolean m_6469_(DamageSource source, float amount) {
        // Only hits the superclass accepted, and only on the server, update hit time, foe memory
        // and stance.
        boolean hit = super.m_6469_(source, amount);
        if (hit && !m_9236_().f_46443_) {
            lastHitTick = f_19797_;
            // defend: aggro the attacker if the current target is gone or far, and switch to Ren
            if (source.m_7639_() instanceof LivingEntity attacker && validTarget(attacker)) {
                noteFoe(attacker);
                LivingEntity cur = this.m_5448_();
                // Switches to the attacker only if there is no living target or the current one
                // measures over 16.0 by the same call that the tick compares with 96.0 * 96.0.
                if (cur == null || !cur.m_6084_() || m_20280_(cur) > 16.0) this.m_6710_(attacker);
            }
            // Jumps straight to Ren without checking formCooldown. Ren and Ryu are left alone, and
            // so is the crouch, so a bracing pounce is not broken.
            if (canUseNen() && stance != Stance.REN && stance != Stance.RYU && aura >= NeferpitouTuning.MIN_AURA_FOR_REN
                    && act != Act.POUNCE_CROUCH) {
                setStance(Stance.REN, false);
            }
        }
        return hit;
    }

    // ---------------- Per-tick core ----------------

    @Override
    public void m_8119_() {
        super.m_8119_();
        // All state changes below happen on the server only, so clients see only the synced flags
        // and animations.
        if (m_9236_().f_46443_ || !m_6084_() || !(m_9236_() instanceof ServerLevel)) return;

        LivingEntity t = this.m_5448_();
        // Drops a target that is dead, in another level, beyond 96.0 * 96.0 by the distance call,
        // or a player matching the same two checks validTarget uses.
        if (t != null && (!t.m_6084_() || t.m_9236_() != m_9236_() || m_20280_(t) > 96.0 * 96.0
                || t instanceof Player p && (p.m_7500_() || p.m_5833_()))) {
            this.m_6710_(null);
            t = null;
        }
        boolean fighting = t != null;
        if (fighting) idleTicks = 0; else idleTicks++;
        // target dropped mid-wind-up → cut the swing clean
        if (!fighting && wasFighting) cancelAttack();
        // Edge detector: cancelAttack runs only on the tick the target is lost, not on every idle
        // tick.
        wasFighting = fighting;

        // Stance is settled before the attack step, so damage multipliers and the Ren checks see
        // this tick's ren and ko.
        tickNen(fighting);
        // brief freeze while Terpsichora is summoned
        if (f_19797_ < terpFreezeUntil) {
            // Navigation stops, any attack is cancelled, and horizontal motion is zeroed while
            // only downward speed is kept, so she neither walks nor rises during the freeze.
            this.m_21573_().m_26573_();
            cancelAttack();
            this.m_20334_(0, Math.min(0, this.m_20184_().f_82480_), 0);
        } else {
            // Skipped during the freeze, so attack cooldowns do not count down then.
            tickAttack(t);
        }
        tickBlythe();
        tickTerpsichora(fighting, t);
        refreshModifiers();
        // Runs last so the synced flags reflect everything changed earlier this tick.
        syncFlags();
    }

    private void tickNen(boolean fighting) {
        if (formCooldown > 0) formCooldown--;

        if (stance == Stance.KO) koTicks++;
        if (ryuBurst > 0) ryuBurst--;

        // Rates are per second and converted at 20 ticks per second; for example, a rate of 10
        // adds 0.5 each tick.
        float perTick = 0.05f;
        if (exhausted) {
            // While exhausted, regen is BASE_REGEN plus a fixed share of max aura per second, and
            // Nen costs are skipped.
            aura += (NeferpitouTuning.BASE_REGEN + maxAura * NeferpitouTuning.EXHAUST_REGEN_PCT) * perTick;
        } else {
            aura += (ten ? NeferpitouTuning.tenRegenPerSecond() : NeferpitouTuning.BASE_REGEN) * perTick;
            // After REST_DELAY_TICKS without a target, she also regains a share of max aura on top
            // of normal regen.
            if (!fighting && idleTicks > NeferpitouTuning.REST_DELAY_TICKS) aura += maxAura * NeferpitouTuning.REST_REGEN_PCT * perTick;
            // The factor is 1 - min(0.6, 0.9) = 0.4, so Ren costs 40% of REN_BASE_UPKEEP per
            // second.
            if (ren)  aura -= Tuning.REN_BASE_UPKEEP * (1f - java.lang.Math.min(0.6f, 0.1f * 9f)) * perTick;
            // Ko and Ryu drain flat amounts per tick rather than per second: Ko costs 22 and Ryu
            // 30 aura per second.
            if (ko)   aura -= 1.1f;
            // Ryu costs a flat amount per tick
            if (ryu != null)     aura -= 1.5f;
            // Ten heals once every 20 ticks, only while she is hurt and more than 40 ticks after
            // her last hit.
            if (ten && f_19797_ % 20 == 0 && m_21223_() < m_21233_() && f_19797_ - lastHitTick > 40)
                m_5634_(NeferpitouTuning.HEAL_PER_SECOND);
        }
        // Clamped after all gains and costs, so a large drain in one tick stops at 0 instead of
        // going negative.
        aura = Math.max(0, Math.min(maxAura, aura));

        // Exhaustion starts at 0.01 or below rather than exactly 0, so small float leftovers still
        // count as empty.
        if (!exhausted && aura <= 0.01f) runDry();
        else if (exhausted && aura >= maxAura * NeferpitouTuning.EXHAUST_RESUME_FRACTION) {
            exhausted = false;
            m_9236_().m_5594_(null, m_20183_(), SoundEvents.f_11736_,
                    net.minecraft.sounds.SoundSource.HOSTILE, 0.8f, 1.4f);
        }

        // When blocked, Ten goes off and the stance is forced to NONE without the drop sound,
        // ignoring formCooldown.
        boolean blocked = exhausted || ExtrasHooks.hatsuForced(this);
        ten = !blocked;
        if (blocked) {
            if (stance != Stance.NONE) setStance(Stance.NONE, true);
            return;
        }

        if (!fighting) ryuBurst = 0;

        // Out of combat she wants NONE. In combat, an open Ryu burst wins, then Ren while recently
        // hit or attacking with enough aura, and Ko otherwise.
        Stance want = Stance.NONE;
        boolean pouncing = (act == Act.POUNCE_CROUCH || act == Act.POUNCE_LEAP);
        if (fighting && ryuBurst > 0 && !pouncing && aura >= NeferpitouTuning.MIN_AURA_FOR_RYU) {
            want = Stance.RYU;
        } else if (fighting) {
            // Ren while recently hit or attacking; otherwise Ko
            boolean recentlyHit = f_19797_ - lastHitTick <= NeferpitouTuning.REN_AFTER_HIT_TICKS;
            // Counts as attacking during a Strong charge, a barrage or a leap, or while renUntil
            // from startRen or the barrage has not run out.
            boolean attacking = act == Act.STRONG || act == Act.BARRAGE || act == Act.POUNCE_LEAP || f_19797_ < renUntil;
            if (recentlyHit || attacking) {
                // During the pounce crouch, or with aura below MIN_AURA_FOR_REN, she stays in Ko
                // instead of Ren.
                if (act != Act.POUNCE_CROUCH && aura >= NeferpitouTuning.MIN_AURA_FOR_REN) want = Stance.REN;
                else want = Stance.KO;   // mid-crouch or low aura
            } else {
                want = Stance.KO;   // not engaged → drop to defence
            }
        }
        // Since each switch resets formCooldown, a stance chosen here is held for at least
        // FORM_SWITCH_TICKS unless a direct setStance call changes it sooner.
        if (want != stance && formCooldown <= 0) setStance(want, false);
    }

    private void runDry() {
        // Sets aura to exactly 0 and drops to NONE with the force flag, so the stance-drop sound
        // is replaced by the louder exhaustion sound and smoke below.
        this.exhausted = true;
        this.aura = 0;
        this.ten = false;
        this.ryuBurst = 0;
        setStance(Stance.NONE, true);
        if (m_9236_() instanceof ServerLevel sl) {
            sl.m_5594_(null, m_20183_(), net.minecraft.sounds.SoundEvents.f_11738_,
                    net.minecraft.sounds.SoundSource.HOSTILE, 1.0f, 0.7f);
            sl.m_8767_(net.minecraft.core.particles.ParticleTypes.f_123762_,
                    m_20185_(), m_20186_() + 1.0, m_20189_(), 20, 0.4, 0.6, 0.4, 0.02);
        }
    }

    private void setStance(Stance s, boolean force) {
        // Asking for the current stance does nothing, so formCooldown is not reset and koTicks
        // keeps counting.
        if (s == stance) return;
        Stance old = stance;
        stance = s; formCooldown = NeferpitouTuning.FORM_SWITCH_TICKS;

        // Ko held for at least a second before Ren sets the Ko bonus flag
        if (old == Stance.KO && s == Stance.REN && koTicks >= NeferpitouTuning.KO_CHARGE_TICKS) koBonusLeft = 1;
        // koTicks is reset only on entering Ko and increases only while in Ko, so the charge check
        // reads the length of the Ko just left.
        if (s == Stance.KO) koTicks = 0;

        this.ren = s == Stance.REN;
        this.ko = s == Stance.KO;
        this.ryu = s == Stance.RYU ? RyuMode.OFFENCE : null;

        // The Ren aura is removed before the new stance's effects, so a switch out of Ren never
        // leaves its aura behind.
        if (old == Stance.REN) dropRenAura();
        // Sounds, particles and the Ren aura entity are produced only when the level is a
        // ServerLevel.
        if (m_9236_() instanceof ServerLevel sl) switch (s) {
            case REN -> {
                raiseRenAura(sl);
                sl.m_8767_(net.minecraft.core.particles.ParticleTypes.f_123747_, m_20185_(), m_20186_() + 1.0, m_20189_(), 1, 0, 0, 0, 0);
                sl.m_5594_(null, m_20183_(), net.minecraft.sounds.SoundEvents.f_11736_, net.minecraft.sounds.SoundSource.HOSTILE, 1.0f, 2.0f);
            }
            case KO -> sl.m_5594_(null, m_20183_(), net.minecraft.sounds.SoundEvents.f_144243_, net.minecraft.sounds.SoundSource.HOSTILE, 0.8f, 0.8f);
            case RYU -> sl.m_5594_(null, m_20183_(), net.minecraft.sounds.SoundEvents.f_144243_, net.minecraft.sounds.SoundSource.HOSTILE, 0.8f, 1.0f);
            // A forced drop to NONE stays silent, since runDry plays its own sound and the blocked
            // path in tickNen needs none.
            case NONE -> { if (!force) sl.m_5594_(null, m_20183_(), net.minecraft.sounds.SoundEvents.f_11738_, net.minecraft.sounds.SoundSource.HOSTILE, 0.4f, 1.5f); }
        }
    }

    /** Damage multiplier for the Ko→Ren bonus; currently neutral. */
    private float takeKoBonus() {
        return 1f;
    }

    private void raiseRenAura(ServerLevel sl) {
        // Dropping first keeps a single tracked aura even if Ren is raised twice.
        dropRenAura();
        net.fendaza.entity.custom.AuraEntity a =
                new net.fendaza.entity.custom.AuraEntity(
                        net.fendaza.entity.ModEntities.AURA_ENTITY.get(), sl);
        a.setOwner(this);
        a.setAuraColorIndex(NeferpitouTuning.AURA_COLOR_INDEX);
        a.setAuraType(0);
        a.setAuraScale(1.4f);
        // Spawned at her feet; setOwner links it to her.
        a.m_6034_(m_20185_(), m_20186_(), m_20189_());
        sl.m_7967_(a);
        renAura = a;
    }

    private void dropRenAura() {
        // Removes the aura only if it is not already removed, and always clears the reference.
        if (renAura != null) { if (!renAura.m_213877_()) renAura.m_146870_(); renAura = null; }
    }

    private void syncFlags() {
        // Packs this tick's Nen state; Terpsichora counts from terpsichoraActive, not from the
        // buff timer.
        int f = (ten ? F_TEN : 0) | (ren ? F_REN : 0) | (ko ? F_KO : 0)
                | (ryu != null ? F_RYU : 0) | (terpsichoraActive() ? F_TERP : 0);
        // Writes only when the value changed, avoiding needless updates of the synced data.
        if (this.f_19804_.m_135370_(NEN_FLAGS) != f) this.f_19804_.m_135381_(NEN_FLAGS, f);
        // A barrage or Strong Punch maps to POUNCE_NONE, so only the two pounce phases show on the
        // client.
        int p = act == Act.POUNCE_CROUCH ? POUNCE_CROUCH : act == Act.POUNCE_LEAP ? POUNCE_LEAP : POUNCE_NONE;
        if (this.f_19804_.m_135370_(POUNCE_STATE) != p) this.f_19804_.m_135381_(POUNCE_STATE, p);
    }

    /** Live modifiers: attack slow, Ten/Terp speed. */
    private void refreshModifiers() {
        // The attack slow is updated every tick, while the Ten and Terpsichora speed modifiers are
        // updated every 5 ticks.
        updateAttackSlow();
        if (f_19797_ % 5 != 0) return;
        setMod(Attributes.f_22279_, MOD_TEN_SPEED, NpcAura.speedBonus(NeferpitouTuning.TEN_LEVEL, ten && !ko, ren, false, ko),
                AttributeModifier.Operation.MULTIPLY_TOTAL);
        // The bonus is terpMult minus 1: 0.8 while buffed, 1.5 after the revive, and 0 otherwise,
        // which removes the modifier.
        setMod(Attributes.f_22279_, MOD_TERP_SPEED, terpMult() - 1f,
                AttributeModifier.Operation.MULTIPLY_TOTAL);
    }

    private void setMod(net.minecraft.world.entity.ai.attributes.Attribute attr, UUID id,
                        double amount, AttributeModifier.Operation op) {
        // No attribute instance means nothing to change.
        AttributeInstance inst = this.m_21051_(attr);
        if (inst == null) return;
        AttributeModifier cur = inst.m_22111_(id);
        // An amount near zero removes any existing modifier instead of keeping a zero one.
        if (Math.abs(amount) < 1e-6) { if (cur != null) inst.m_22120_(id); return; }
        // An unchanged amount within 1e-6 leaves the modifier in place, so the every-tick attack
        // slow does not churn.
        if (cur != null && Math.abs(cur.m_22218_() - amount) < 1e-6) return;
        // A changed amount replaces the old modifier under the same ID instead of adding a second
        // copy.
        if (cur != null) inst.m_22120_(id);
        inst.m_22118_(new AttributeModifier(id, "Neferpitou Nen", amount, op));
    }

    // ---------------- Attacks ----------------

    void chooseAttack(LivingEntity t) {
        // Refuses while any attack or pounce runs or the gap after the last swing is still
        // counting down.
        if (act != Act.NONE || actCooldown > 0) return;
        // Every choice first opens the Ren window and may switch to Ren, even for a single punch.
        startRen();

        // With both cooldowns ready: below 0.25 gives a barrage (25%), below 0.45 a Strong Punch
        // (20%), and anything else a punch (55%). With only the barrage cooling down, the Strong
        // Punch takes the whole 45%.
        float roll = f_19796_.m_188501_();
        if (barrageCooldown <= 0 && roll < 0.25f) {
            act = Act.BARRAGE; actTicks = 0; barrageHitGap = 0;
            openRyuBurst();
        } else if (strongCooldown <= 0 && roll < 0.45f) {
            act = Act.STRONG; actTicks = 0;
            openRyuBurst();
            m_9236_().m_5594_(null, m_20183_(), SoundEvents.f_11739_,
                    net.minecraft.sounds.SoundSource.HOSTILE, 0.6f, 0.5f);
        } else {
            singlePunch();
        }
    }

    private void openRyuBurst() {
        // no-op: attacks currently don't open a Ryu burst
    }

    private void startRen() {
        // Keeps tickNen choosing Ren for REN_AFTER_ATTACK_TICKS after the attack is chosen.
        renUntil = f_19797_ + NeferpitouTuning.REN_AFTER_ATTACK_TICKS;
        if (canUseNen() && stance != Stance.REN && stance != Stance.RYU && aura >= NeferpitouTuning.MIN_AURA_FOR_REN)
            setStance(Stance.REN, false);
    }

    // ---- per-frame attack progression ----

    private void tickAttack(@Nullable LivingEntity t) {
        // Cooldowns count down here, before the switch, so a cooldown set this tick starts
        // counting on the next one.
        if (actCooldown > 0) actCooldown--;
        if (barrageCooldown > 0) barrageCooldown--;
        if (strongCooldown > 0) strongCooldown--;
        if (pounceCooldown > 0) pounceCooldown--;

        switch (act) {
            case STRONG -> {
                actTicks++;
                // charging particles in front of her, growing with the charge
                if (actTicks % 3 == 0 && m_9236_() instanceof ServerLevel sl) {
                    net.minecraft.world.phys.Vec3 look = this.m_20154_();
                    // The particle count grows with charge: halfway gives 1 + (int) 1.5 = 2, and
                    // full charge gives 4.
                    int count = 1 + (int) (3 * Math.min(1f, actTicks / (float) NeferpitouTuning.STRONG_CHARGE_TICKS));
                    sl.m_8767_(net.minecraft.core.particles.ParticleTypes.f_123797_,
                            m_20185_() + look.f_82479_ * 0.7, m_20186_() + 1.2,
                            m_20189_() + look.f_82481_ * 0.7, count, 0.15, 0.15, 0.15, 0.02);
                }
                // fires once fully charged (30 t) and the target is in reach, or at 45 t regardless
                boolean charged = actTicks >= NeferpitouTuning.STRONG_CHARGE_TICKS;
                // Once charged, the punch fires at once if there is no target or the target is in
                // reach. Otherwise it is held until STRONG_MAX_HOLD_TICKS.
                if (charged && (t == null || inReach(t) || actTicks >= NeferpitouTuning.STRONG_MAX_HOLD_TICKS)) releaseStrong();
            }
            case BARRAGE -> {
                actTicks++;
                // The gap alternates 1 and 0, so hits land on ticks 1, 3, 5 and so on. A
                // BARRAGE_TICKS of 20 would give 10 punches.
                if (barrageHitGap <= 0) { barragePunch(); barrageHitGap = 1; }
                else barrageHitGap--;
                // Keeps Ren wanted through the barrage and for 10 ticks after its last tick.
                renUntil = f_19797_ + 10;
                // The barrage ends with a 16-tick gap before the next attack choice and its own
                // longer cooldown.
                if (actTicks >= NeferpitouTuning.BARRAGE_TICKS) { act = Act.NONE; actCooldown = 16; barrageCooldown = NeferpitouTuning.BARRAGE_COOLDOWN_TICKS; }
            }
            case POUNCE_CROUCH -> tickCrouch(t);
            case POUNCE_LEAP -> tickLeap(t);
            default -> {}
        }
    }

    boolean inReach(LivingEntity t) {
        // Reach is measured from her to the near edge of the target (distance minus half its
        // width), and a height difference of 2.5 or more never counts.
        return m_20270_(t) - t.m_20205_() * 0.5 <= NeferpitouTuning.REACH && Math.abs(t.m_20186_() - m_20186_()) < 2.5;
    }

    /** Drop the current attack cleanly. */
    private void cancelAttack() {
        // An interrupted barrage or Strong Punch gets a short cooldown instead of its normal one.
        // An interrupted leap goes through endLeap, and an interrupted crouch just ends.
        if (act == Act.BARRAGE) barrageCooldown = 25;
        if (act == Act.STRONG) strongCooldown = 40;
        if (act == Act.POUNCE_LEAP) endLeap();
        act = Act.NONE; actTicks = 0;
    }

    private void singlePunch() {
        // Each single punch adds a brief slow, deals area damage, plays effects and the
        // alternating animation, then sets the gap before the next attack choice.
        startSlowTail(NeferpitouTuning.ATTACK_SLOW, NeferpitouTuning.PUNCH_ANIM_TICKS);
        areaDamage(NeferpitouTuning.PUNCH_RANGE, NeferpitouTuning.PUNCH_DAMAGE, 0.5, false);
        punchFx(1.2, false, false);
        triggerPunchAnim();
        actCooldown = NeferpitouTuning.PUNCH_GAP_TICKS;
    }

    /**
     * Releases the charged <b>Strong Punch</b>; damage, range and knockback scale with charge.
     */
    private void releaseStrong() {
        // releaseStrong is called only once actTicks reaches STRONG_CHARGE_TICKS, so progress is 1
        // here. The blends then give STRONG_DAMAGE, STRONG_RANGE and knockback 0.5 + 1.1 = 1.6.
        float progress = Math.min(1f, actTicks / (float) NeferpitouTuning.STRONG_CHARGE_TICKS);
        boolean full = progress >= 1f;
        startSlowTail(NeferpitouTuning.STRONG_SLOW, NeferpitouTuning.PUNCH_ANIM_TICKS);
        float dmg = NeferpitouTuning.PUNCH_DAMAGE + (NeferpitouTuning.STRONG_DAMAGE - NeferpitouTuning.PUNCH_DAMAGE) * progress;
        float range = NeferpitouTuning.PUNCH_RANGE + (NeferpitouTuning.STRONG_RANGE - NeferpitouTuning.PUNCH_RANGE) * progress;
        double kb = 0.5 + 1.1 * progress;
        areaDamage(range, dmg, kb, false);
        punchFx(1.4, full, full);
        triggerPunchAnim();

        // Clears the attack and sets a 10-tick gap plus the full Strong cooldown.
        act = Act.NONE; actTicks = 0; actCooldown = 10; strongCooldown = NeferpitouTuning.STRONG_COOLDOWN_TICKS;
    }

    private void barragePunch() {
        // Barrage hits pass true so each victim's invulnerability field is zeroed before the hit;
        // effects use the plain crit-style particle path.
        areaDamage(NeferpitouTuning.PUNCH_RANGE, NeferpitouTuning.BARRAGE_DAMAGE, 0.5, true);
        punchFx(1.2, true, false);
        triggerPunchAnim();
    }

    /** Alternates the two punch animations. */
    void triggerPunchAnim() {
        // Picks the name from punchOne and then flips it, so consecutive swings alternate punch1,
        // punch2, punch1.
        triggerAnim("attack_controller", punchOne ? "punch1" : "punch2");
        punchOne = !punchOne;
    }

    /**
     * Damages foes in a cube of half-size {@code range} centred {@code range} blocks in front of her
     * at chest height.
     */
    private void areaDamage(float range, float baseDamage, double knockback, boolean resetIframes) {
        Vec3 look = this.m_20154_();
        // For example, a range of 2 puts the centre 2 blocks ahead at chest height, and the box
        // spans 4 blocks, from her own position to 4 blocks ahead.
        Vec3 hit = m_20182_().m_82520_(look.f_82479_ * range, 1.5, look.f_82481_ * range);
        AABB box = new AABB(hit.f_82479_ - range, hit.f_82480_ - range, hit.f_82481_ - range,
                hit.f_82479_ + range, hit.f_82480_ + range, hit.f_82481_ + range);
        // Victims are filtered by isFoe, so allies, the doll and players matching the two
        // validTarget checks are never hit.
        List<LivingEntity> victims = m_9236_().m_6443_(LivingEntity.class, box, this::isFoe);
        if (victims.isEmpty()) return;
        // Computed once for all victims by multiplying base damage by the aura, tuning, Ko, Ryu
        // and Terpsichora factors; with no victims, the early return skips all of it.
        float total = baseDamage * spiritBonus() * NeferpitouTuning.DAMAGE_MULT * takeKoBonus()
                * ryuOutMult() * terpMult();
        for (LivingEntity e : victims) {
            if (resetIframes) e.f_19802_ = 0;     // barrage hits despite i-frames
            e.m_6469_(this.m_269291_().m_269333_(this), total);
            e.m_147240_(knockback, -(e.m_20185_() - m_20185_()), -(e.m_20189_() - m_20189_()));
            e.f_19864_ = true;
        }
    }

    private void punchFx(double range, boolean particles, boolean strong) {
        if (!(m_9236_() instanceof ServerLevel sl)) return;
        Vec3 look = this.m_20154_();
        // Effects appear range blocks ahead on the horizontal look direction.
        double x = m_20185_() + look.f_82479_ * range, z = m_20189_() + look.f_82481_ * range;
        sl.m_5594_(null, m_20183_(), SoundEvents.f_12316_,
                net.minecraft.sounds.SoundSource.HOSTILE, 1.0f, strong ? 0.6f : 0.9f);
        // The strong branch adds a second sound and a bigger particle, and it takes priority over
        // the plain particle flag.
        if (strong) {
            sl.m_5594_(null, m_20183_(), SoundEvents.f_11913_,
                    net.minecraft.sounds.SoundSource.HOSTILE, 0.4f, 1.5f);
            sl.m_8767_(net.minecraft.core.particles.ParticleTypes.f_235902_,
                    x, m_20186_() + 1.2, z, 1, 0, 0, 0, 0);
        } else if (particles) {
            sl.m_8767_(net.minecraft.core.particles.ParticleTypes.f_123772_,
                    x, m_20186_() + 1.2, z, 1, 0, 0, 0, 0);
        }
    }

    private void startSlowTail(float amount, int ticks) {
        int until = f_19797_ + ticks;
        // A new slow is skipped only if the current one is still active, stronger, and lasts at
        // least as long. A weaker but longer slow still replaces it, so the slow drops to the new
        // amount.
        if (f_19797_ < tailSlowUntil && amount < tailSlow && until <= tailSlowUntil) return;
        tailSlow = amount; tailSlowUntil = until;
    }

    /**
     * Slows her movement while charging the Strong Punch (40%) or barraging (30%), and briefly
     * after each punch.
     */
    private void updateAttackSlow() {
        // Takes the largest of the charge slow, the barrage slow and a lingering punch slow. As a
        // MULTIPLY_TOTAL modifier, a slow of 0.4 leaves 60% speed.
        float slow = 0f;
        if (act == Act.STRONG) slow = NeferpitouTuning.STRONG_SLOW;           // charging
        if (act == Act.BARRAGE) slow = Math.max(slow, NeferpitouTuning.BARRAGE_SLOW);
        if (f_19797_ < tailSlowUntil) slow = Math.max(slow, tailSlow);   // post-punch slow lingering
        setMod(Attributes.f_22279_, MOD_ATTACK_SLOW, -slow, AttributeModifier.Operation.MULTIPLY_TOTAL);
    }

    // ---- Pounce: crouch → leap ----

    boolean tryPounce(LivingEntity t) {
        // A pounce starts only with no attack running, the pounce cooldown done, and from the
        // ground; the final check also rejects a start.
        if (act != Act.NONE || pounceCooldown > 0 || !m_20096_() || m_20072_()) return false;
        double d = m_20270_(t);
        // The distance to the target must be above POUNCE_MIN_DISTANCE and at most
        // POUNCE_MAX_DISTANCE.
        if (d <= NeferpitouTuning.POUNCE_MIN_DISTANCE || d > NeferpitouTuning.POUNCE_MAX_DISTANCE) return false;
        act = Act.POUNCE_CROUCH; actTicks = 0;
        this.m_21573_().m_26573_();
        // Braces in Ko only with at least 500 aura, ignoring formCooldown.
        if (canUseNen() && aura >= 500f) setStance(Stance.KO, true);  // brace for the pounce
        m_9236_().m_5594_(null, m_20183_(), SoundEvents.f_215772_,
                net.minecraft.sounds.SoundSource.HOSTILE, 1.0f, 1.4f);
        return true;
    }

    private void tickCrouch(@Nullable LivingEntity t) {
        actTicks++;
        // Every crouch tick stops navigation and zeroes horizontal motion while allowing falling,
        // so she stays in place.
        this.m_21573_().m_26573_();
        Vec3 dm = this.m_20184_();
        this.m_20334_(0, Math.min(0, dm.f_82480_), 0);
        // Losing the target ends the crouch with a 40-tick pounce cooldown, without leaping.
        if (t == null || !t.m_6084_()) {
            act = Act.NONE; actTicks = 0; pounceCooldown = 40;
            return;
        }
        // She keeps turning toward the target through the crouch, so the leap starts facing it.
        lookAtFlat(t.m_20182_().m_82546_(this.m_20182_()));
        if (m_9236_() instanceof ServerLevel sl && actTicks % 4 == 0) {
            sl.m_8767_(net.minecraft.core.particles.ParticleTypes.f_123797_,
                    m_20185_(), m_20186_() + 0.3, m_20189_(), 3, 0.4, 0.1, 0.4, 0.02);
        }
        // The leap aims at the target's position when the crouch ends, not where it was when the
        // crouch started.
        if (actTicks >= NeferpitouTuning.POUNCE_CROUCH_TICKS) startLeap(t);
    }

    private void startLeap(LivingEntity t) {
        // Lead the target by its velocity over the travel time (capped at 8 ticks), keeping a
        // slight upward rise.
        Vec3 from = this.m_20182_().m_82520_(0, this.m_20206_() * 0.5, 0);
        double dist = from.m_82554_(t.m_20182_());
        double travelTicks = dist / NeferpitouTuning.POUNCE_SPEED;
        // For example, at 12 blocks with a POUNCE_SPEED of 1.5 the travel time is 8 ticks, so the
        // aim leads the target by 8 ticks of its current velocity; farther leaps still lead by
        // only 8.
        double pull = Math.min(8.0, travelTicks);
        Vec3 aim = t.m_20182_().m_82520_(0, t.m_20206_() * 0.5, 0)
                .m_82549_(t.m_20184_().m_82490_(pull));
        leapDir = aim.m_82546_(from).m_82541_();
        // If the direction rises less than POUNCE_MIN_RISE, it is rebuilt with exactly that rise
        // and its horizontal part scaled so it stays a unit vector. A rise of 0.2 leaves a
        // horizontal length of about 0.98.
        if (leapDir.f_82480_ < NeferpitouTuning.POUNCE_MIN_RISE) {
            Vec3 flat = new Vec3(leapDir.f_82479_, 0, leapDir.f_82481_);
            double len = flat.m_82553_();
            // A straight-up or straight-down aim has no horizontal part to keep, so the direction
            // is left unchanged.
            if (len > 1e-4) {
                double rise = NeferpitouTuning.POUNCE_MIN_RISE;
                leapDir = new Vec3(flat.f_82479_ / len * Math.sqrt(1 - rise * rise), rise,
                        flat.f_82481_ / len * Math.sqrt(1 - rise * rise));
            }
        }
        // a quick little hop off the ground
        this.m_6478_(net.minecraft.world.entity.MoverType.SELF, new Vec3(0, NeferpitouTuning.POUNCE_HOP, 0));
        // Leap length covers the distance plus POUNCE_OVERSHOOT at POUNCE_SPEED, rounded up and
        // capped at 80 ticks. For example, (12 + 3) / 1.5 gives 10 ticks.
        leapMax = (int) Math.min(80, Math.ceil((dist + NeferpitouTuning.POUNCE_OVERSHOOT) / NeferpitouTuning.POUNCE_SPEED));
        leapHit.clear();
        act = Act.POUNCE_LEAP; actTicks = 0;
        // Keeps Ren wanted for the whole leap plus the normal after-attack window.
        renUntil = f_19797_ + leapMax + NeferpitouTuning.REN_AFTER_ATTACK_TICKS;   // keeps Ren up through the leap
        if (canUseNen() && aura >= NeferpitouTuning.MIN_AURA_FOR_REN) setStance(Stance.REN, false);
        // Switched on for the leap and switched back off in endLeap.
        this.m_20242_(true);
        m_9236_().m_5594_(null, m_20183_(), SoundEvents.f_11913_,
                net.minecraft.sounds.SoundSource.HOSTILE, 1.0f, 1.8f);
        if (m_9236_() instanceof ServerLevel sl) {
            sl.m_8767_(net.minecraft.core.particles.ParticleTypes.f_123813_,
                    m_20185_(), m_20186_() + 0.3, m_20189_(), 2, 0.3, 0.1, 0.3, 0.0);
        }
    }

    private void tickLeap(@Nullable LivingEntity t) {
        actTicks++;
        faceDirection(leapDir);
        this.f_19789_ = 0;   // no fall damage from the leap

        // Inflated by 1.3 and stretched one tick of travel ahead, so a fast leap cannot pass over
        // a foe between two ticks.
        AABB box = this.m_20191_().m_82400_(1.3).m_82369_(leapDir.m_82490_(NeferpitouTuning.POUNCE_SPEED));
        List<LivingEntity> hit = m_9236_().m_6443_(LivingEntity.class, box,
                e -> isFoe(e) && !leapHit.contains(e.m_20148_()));
        if (!hit.isEmpty()) {
            // The same multiplier chain as areaDamage, except the tuning DAMAGE_MULT factor is not
            // applied.
            float dmg = NeferpitouTuning.POUNCE_DAMAGE * spiritBonus() * takeKoBonus()
                    * ryuOutMult() * terpMult();
            for (LivingEntity e : hit) {
                leapHit.add(e.m_20148_());
                // Zeroes each victim's invulnerability field so the pounce lands even right after
                // another hit; leapHit still limits it to once per leap.
                e.f_19802_ = 0;
                e.m_6469_(this.m_269291_().m_269333_(this), dmg);
                e.m_147240_(NeferpitouTuning.POUNCE_KNOCKBACK, -leapDir.f_82479_, -leapDir.f_82481_);
                e.f_19864_ = true;
            }
            if (m_9236_() instanceof ServerLevel sl) {
                sl.m_8767_(net.minecraft.core.particles.ParticleTypes.f_123812_,
                        m_20185_() + leapDir.f_82479_, m_20186_() + 1.0, m_20189_() + leapDir.f_82481_,
                        1, 0, 0, 0, 0);
                sl.m_8767_(net.minecraft.core.particles.ParticleTypes.f_235902_,
                        m_20185_(), m_20186_() + 1.0, m_20189_(), 1, 0, 0, 0, 0);
                sl.m_5594_(null, m_20183_(), SoundEvents.f_11913_,
                        net.minecraft.sounds.SoundSource.HOSTILE, 1.5f, 0.8f);
            }
        }

        // The leap ends at leapMax ticks or, from the third tick on, when either of the two
        // movement flags is set.
        boolean done = actTicks >= leapMax
                || (actTicks > 2 && (this.f_19862_ || this.f_19863_));
        if (!done) {
            // Velocity is set each tick rather than added to, so the leap keeps a constant speed
            // along leapDir.
            this.m_20256_(leapDir.m_82490_(NeferpitouTuning.POUNCE_SPEED));
            this.f_19812_ = true;
        } else endLeap();
    }

    private void endLeap() {
        // Gives back a quarter-speed drift along the leap, clears the pitch, and sets a 20-tick
        // attack gap plus the full pounce cooldown.
        this.m_20242_(false);
        leapHit.clear();
        this.m_20256_(leapDir.m_82490_(0.25));
        this.f_19789_ = 0;
        this.m_146926_(0);
        act = Act.NONE; actTicks = 0; actCooldown = 20; pounceCooldown = NeferpitouTuning.POUNCE_COOLDOWN_TICKS;
    }

    private void lookAtFlat(Vec3 v) {
        // Converts the angle from radians to degrees and subtracts 90 to get the yaw, then copies
        // it to the two head and body rotation fields, so body and head turn together.
        float yaw = (float) (Mth.m_14136_(v.f_82481_, v.f_82479_) * (180F / Math.PI)) - 90F;
        this.m_146922_(yaw); this.f_20883_ = yaw; this.f_20885_ = yaw;
    }

    private void faceDirection(Vec3 d) {
        lookAtFlat(d);
        double h = Math.sqrt(d.f_82479_ * d.f_82479_ + d.f_82481_ * d.f_82481_);
        // Pitch is the negative angle of the vertical part over the horizontal length, so a rising
        // leap tilts her upward.
        this.m_146926_((float) -(Mth.m_14136_(d.f_82480_, h) * (180F / Math.PI)));
    }

    // ---------------- Doctor Blythe ----------------

    private void tickBlythe() {
        if (blytheCooldown > 0) blytheCooldown--;

        // active channelled heal
        if (blythePatient != null) {
            // The patient is looked up by UUID each tick. An unloaded or dead patient, or a
            // finished channel, clears the heal.
            Entity e = m_9236_() instanceof ServerLevel sl ? sl.m_8791_(blythePatient) : null;
            if (e instanceof LivingEntity p && p.m_6084_() && blytheLeft > 0) {
                blytheLeft--;
                p.m_5634_(blythePerTick);
                if (m_9236_() instanceof ServerLevel sl && f_19797_ % 4 == 0) {
                    sl.m_8767_(net.minecraft.core.particles.ParticleTypes.f_123750_,
                            p.m_20185_(), p.m_20186_() + p.m_20206_() * 0.6, p.m_20189_(), 2, 0.4, 0.5, 0.4, 0);
                }
                // Returning here means no new Blythe cast is looked for while a heal is being
                // channelled.
                return;
            }
            blythePatient = null;
            return;
        }

        // New casts are looked for only every 10 ticks once the cooldown is done.
        if (blytheCooldown > 0 || f_19797_ % 10 != 0) return;

        LivingEntity patient = null;
        // Her own low health takes priority; otherwise the most-hurt nearby ally below its
        // threshold is chosen.
        if (m_21223_() < m_21233_() * NeferpitouTuning.BLYTHE_SELF_HEALTH_FRACTION) patient = this;
        else patient = findLowAlly();

        // After the Terpsichora revive, Blythe is never cast again.
        if (patient != null && !terpRevived) {
            // Doctor Blythe and the Terpsichora buff are never stacked — summoning Blythe
            // drops any active Terpsichora buff
            if (terpBuffed()) {
                // Dropping an active Terpsichora buff also clears its doll timer and sets a
                // 200-tick Terpsichora cooldown.
                terpBuffUntil = 0; terpUntil = 0; terpCooldown = 200;
                PitouIntegration.dismissTerpsichora(this);
            }
            // The cooldown is set before the summon call, so the cast cannot repeat on the next
            // check even if the summon does nothing.
            blytheCooldown = NeferpitouTuning.BLYTHE_COOLDOWN_TICKS;
            PitouIntegration.summonDoctorBlythe(this, patient);
        }
    }

    @Nullable
    private LivingEntity findLowAlly() {
        AABB box = this.m_20191_().m_82400_(NeferpitouTuning.BLYTHE_ALLY_RANGE);
        // The threshold starts at BLYTHE_ALLY_HEALTH_FRACTION, so only allies below it qualify.
        // Each lower ratio replaces the pick, and on ties the first found is kept.
        LivingEntity worst = null; float worstRatio = NeferpitouTuning.BLYTHE_ALLY_HEALTH_FRACTION;
        for (LivingEntity e : m_9236_().m_6443_(LivingEntity.class, box, this::isAlly)) {
            float r = e.m_21223_() / e.m_21233_();
            if (r < worstRatio) { worstRatio = r; worst = e; }
        }
        return worst;
    }

    /** Starts Blythe's channelled regen: 60% of the patient's max health over 5 s. */
    public void startBlytheHeal(LivingEntity patient) {
        blythePatient = patient.m_20148_();
        blytheLeft = NeferpitouTuning.BLYTHE_TICKS;
        // For example, a 40-health patient, a fraction of 0.6 and 100 ticks give 0.24 health per
        // tick, or 24 in total.
        blythePerTick = patient.m_21233_() * NeferpitouTuning.BLYTHE_HEAL_FRACTION / NeferpitouTuning.BLYTHE_TICKS;
        m_9236_().m_5594_(null, patient.m_20183_(), SoundEvents.f_12513_,
                net.minecraft.sounds.SoundSource.HOSTILE, 0.6f, 1.6f);
    }

    // ---------------- Terpsichora ----------------

    public boolean terpsichoraActive() {
        // A live doll found by terpId counts as active. A missing or dead one clears terpId and
        // falls back to the timer.
        if (terpId != null && m_9236_() instanceof ServerLevel sl) {
            Entity e = sl.m_8791_(terpId);
            if (e != null && e.m_6084_()) return true;
            terpId = null;
        }
        return f_19797_ < terpUntil;   // otherwise fall back to the registered duration
    }

    public boolean terpBuffed() { return terpRevived || f_19797_ < terpBuffUntil; }

    private float terpMult() { return terpRevived ? 2.5f : terpBuffed() ? 1.8f : 1.0f; }

    public void registerTerpsichora(@Nullable Entity doll, int durationTicks) {
        // A duration of -1 sets terpUntil one tick in the past, so activity then depends only on
        // the doll entity staying alive.
        terpId = doll == null ? null : doll.m_20148_();
        terpUntil = f_19797_ + durationTicks;
    }

    private void tickTerpsichora(boolean fighting, @Nullable LivingEntity t) {
        // The cooldown still counts down after the revive, though that path no longer checks it.
        if (terpCooldown > 0) terpCooldown--;

        // After the revive, every 10 ticks a missing doll is summoned again with no time limit,
        // unless Hatsu is forced.
        if (terpRevived) {
            // after the revive, keep the doll summoned
            if (f_19797_ % 10 == 0 && !terpsichoraActive() && !ExtrasHooks.hatsuForced(this))
                PitouIntegration.summonTerpsichora(this, t, -1);
            return;
        }

        // A new buff needs combat, no running buff, a finished cooldown and no forced Hatsu.
        if (!fighting || terpBuffed() || terpCooldown > 0 || ExtrasHooks.hatsuForced(this)) return;

        boolean low = m_21223_() < m_21233_() * NeferpitouTuning.TERP_HEALTH_FRACTION;
        boolean everything = t != null && PitouIntegration.isUsingUseEverything(t);
        // It triggers on low health or when the target is using Use Everything; either one is
        // enough.
        if (!low && !everything) return;

        // +80% for 60 s; 70 s cooldown
        terpCooldown = 20 * 70;
        // The buff window runs from this tick; terpMult reads it for damage and speed.
        terpBuffUntil = f_19797_ + NeferpitouTuning.TERP_BUFF_TICKS;
        // cancel any Blythe heal in progress
        blythePatient = null; blytheLeft = 0;
        // brief freeze while the doll is summoned
        terpFreezeUntil = f_19797_ + 10;
        // The doll's own time limit is TERP_FLASH_TICKS, which is separate from the buff window.
        PitouIntegration.summonTerpsichora(this, t, NeferpitouTuning.TERP_FLASH_TICKS);
    }

    /** Terpsichora brings her back once, at 20% HP. */
    private void reviveWithTerpsichora() {
        // The flag is set first, so the summon and death paths that follow treat her as revived.
        terpRevived = true;
        PitouIntegration.dismissTerpsichora(this);
        terpId = null;
        // For example, 200 maximum health with a REVIVE_HEALTH_FRACTION of 0.2 restores 40 health.
        m_21153_(m_21233_() * NeferpitouTuning.REVIVE_HEALTH_FRACTION);
        m_20095_();
        this.f_19789_ = 0;
        // Sets the invulnerability field to 20 right after the revive, then drops any running
        // attack.
        this.f_19802_ = 20;
        m_21219_();
        cancelAttack();
        if (m_9236_() instanceof ServerLevel sl) {
            sl.m_5594_(null, m_20183_(), net.minecraft.sounds.SoundEvents.f_12563_,
                    net.minecraft.sounds.SoundSource.HOSTILE, 0.9f, 0.6f);
            sl.m_5594_(null, m_20183_(), net.minecraft.sounds.SoundEvents.f_11894_,
                    net.minecraft.sounds.SoundSource.HOSTILE, 0.8f, 0.5f);
            sl.m_8767_(net.minecraft.core.particles.ParticleTypes.f_123745_,
                    m_20185_(), m_20186_() + 1.0, m_20189_(), 40, 0.5, 0.9, 0.5, 0.05);
        }
        // summon the doll again without a time limit
        PitouIntegration.summonTerpsichora(this, m_5448_(), -1);
    }

    @Override
    public void m_6667_(DamageSource source) {
        // On the server, the first death from a source outside that damage tag becomes a revive
        // and skips the normal death. The next death, or one from a tagged source, proceeds.
        if (!m_9236_().f_46443_ && !terpRevived
                && !source.m_269533_(DamageTypeTags.f_268738_)) {
            reviveWithTerpsichora();
            return;
        }
        // Cleanup runs before the superclass death, so the Ren aura and doll are gone with her.
        cleanUp();
        super.m_6667_(source);
    }

    @Override
    public void m_142687_(Entity.RemovalReason reason) {
        // Also cleans up on every removal, not only on death.
        cleanUp();
        super.m_142687_(reason);
    }

    private void cleanUp() {
        // Removing the aura is not limited to the server; dismissing the doll happens only there.
        dropRenAura();
        // dismiss the doll along with her
        if (!m_9236_().f_46443_ && terpsichoraActive())
            PitouIntegration.dismissTerpsichora(this);
    }

    // ---------------- Animation ----------------

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        controllers.add(new AnimationController<>(this, "movement_controller", 1, event -> {
            // In water or during either pounce phase, the walk and idle loops stop.
            if (m_20069_() || pounceState() != POUNCE_NONE) return PlayState.STOP;
            if (event.isMoving()) {
                event.getController().setAnimationSpeed(1);
                return event.setAndContinue(RawAnimation.begin().thenLoop("animation.player_clone.walk"));
            }
            // Idle plays at half speed, while walking plays at full speed.
            event.getController().setAnimationSpeed(0.5);
            return event.setAndContinue(RawAnimation.begin().thenLoop("animation.player_clone.idle"));
        }));

        // arms raised while Terpsichora is active — layered on top
        controllers.add(new AnimationController<>(this, "terp_controller", 4, event ->
                armsRaised()
                        ? event.setAndContinue(RawAnimation.begin().thenPlayAndHold("terp_arms"))
                        : PlayState.STOP));

        // This controller never plays anything by itself; only triggered punch1 and punch2 run.
        controllers.add(new AnimationController<>(this, "attack_controller", 1, state -> PlayState.STOP)
                .triggerableAnim("punch1",
                        RawAnimation.begin().thenPlay("punch1"))
                .triggerableAnim("punch2",
                        RawAnimation.begin().thenPlay("punch2")));
    }

    /** Server-side: punch animations force a main-hand swing. */
    public void triggerAnim(String controllerName, String animName) {
        // On the client, or for any name not starting with "punch", the call returns without doing
        // anything.
        if (m_9236_().f_46443_ || !animName.startsWith("punch")) return;
        SwingUtil.forceSwing(this, InteractionHand.MAIN_HAND);
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() { return cache; }
}
