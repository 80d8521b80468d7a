package net.fendaza.abilities;

import java.util.Random;
import java.util.UUID;

import net.fendaza.addon.ClientAddonState;
import net.fendaza.addon.GonVow;
import net.fendaza.addon.HatsuCatalog;
import net.fendaza.addon.MagicalEsthetician;
import net.fendaza.addon.NenAddonData;
import net.fendaza.addon.NenProfile;
import net.fendaza.addon.NenSkill;
import net.fendaza.addon.SwingUtil;
import net.fendaza.addon.Tuning;
import net.fendaza.addon.Vows;
import net.fendaza.entity.custom.NenMasterEntity;
import net.fendaza.networking.ModMessages;
import net.fendaza.networking.PacketSyncAnimation;
import net.fendaza.networking.PacketSyncEnergy;
import net.fendaza.networking.PacketSyncHatsuExp;
import net.fendaza.networking.PacketSyncHatsuLevel;
import net.fendaza.networking.PacketSyncKit;
import net.fendaza.networking.PacketSyncNenStatus;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.boss.enderdragon.EnderDragon;
import net.minecraft.world.entity.boss.wither.WitherBoss;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Per-player combat and Nen state; tick() must be called once per game tick, and most mutators
 * only take effect server-side (client-side calls return early or skip syncing).
 */
public class Combat {

    // ===== IDENTIFICAZIONE E CORE =====
    private Player player;
    private final float spirit = 5.0f;
    private boolean isAuraActive = false;
    /**
     * Starting energy is overwritten in loadNBTData, either from the saved value or, when none is
     * saved, from getMaxEnergy().
     */
    private float currentEnergy = 1200f;
    private int currentKit = 0;

    // ===== NEN SYSTEM =====
    public static final int NEN_NONE = 0;
    public static final int NEN_ENHANCEMENT = 1;
    public static final int NEN_TRANSMUTATION = 2;
    public static final int NEN_EMISSION = 3;
    public static final int NEN_CONJURATION = 4;
    public static final int NEN_MANIPULATION = 5;
    public static final int NEN_SPECIALIZATION = 6;

    private int nenType = NEN_NONE;
    private boolean isNenUnlocked = false;
    private int hatsuLevel = 1;
    private int hatsuExp = 0;

    // ===== COMBAT STATE =====
    public boolean isBarrageActive = false;
    private int barrageTicks = 0;
    private int barragePunchCooldown = 0;
    private long lastBarrageUpdate = 0;
    private long lastSinglePunchTime = 0;
    private boolean isPunch1 = true;

    // Alternating attack combo: punch1, punch2, kick1, punch2, punch1, kick2
    private static final String[] ATTACK_COMBO = {
        "punch1", "punch2", "kick1", "punch2", "punch1", "kick2"
    };
    /**
     * Gap in wall-clock milliseconds, not ticks: a pause longer than 1.2s between attacks restarts
     * the combo at "punch1".
     */
    private static final long COMBO_RESET_MS = 1200; // reset combo if you stop attacking
    private int comboStep = 0;
    private long lastComboTime = 0;
    // Barrage alternates sides from the SECOND hit onward
    private boolean barrageRightNext = true;

    // Charged strong attack (hold to charge)
    public static final int STRONG_CHARGE_TICKS = 40; // 2s at 20 TPS for full power
    private static final float STRONG_DAMAGE = 15.0f;
    private static final float STRONG_RANGE = 2.0f;
    private static final double STRONG_KNOCKBACK = 1.4;
    private boolean isChargingStrong = false;
    private int strongChargeStartTick = 0;
    /**
     * Tick of the last chargeStrongAttack call; tickStrongCharge cancels the charge once this is
     * more than 5 ticks old.
     */
    private int strongLastKeepAliveTick = 0;

    // ===== CONSTANTS =====
    private static final UUID ATTACK_SLOW_UUID =
        UUID.fromString("33333333-4444-5555-6666-888888888801");
    private static final long ATTACK_COOLDOWN_MS = 1000;
    private static final int BARRAGE_COOLDOWN_TICKS = 20;
    private static final float ATTACK_SLOW = 0.20f;
    private static final float STRONG_SLOW = 0.50f;
    private static final float BARRAGE_SLOW = 0.40f;
    // Animation lengths (ticks) — slowness lingers exactly this long after a hit
    private static final int PUNCH_ANIM_TICKS = 9;
    private static final int KICK_ANIM_TICKS = 11;
    // The barrage slow only applies while its last keep-alive is at most this many ticks old
    private static final int BARRAGE_KEEPALIVE_TICKS = 2;
    /**
     * Strength and end tick of the post-attack slow; updateAttackSlow only applies it while the
     * current tick is before tailSlowUntilTick.
     */
    private float tailSlow = 0.0f;
    private int tailSlowUntilTick = 0;

    /**
     * Returns the next combo clip and advances the step modulo the array length, so after "kick2"
     * it wraps to "punch1"; the elapsed-time check runs first, so a stale combo always restarts at
     * index 0.
     */
    private String pickAttackAnim() {
        long now = System.currentTimeMillis();
        if (now - lastComboTime > COMBO_RESET_MS) comboStep = 0;
        String pick = ATTACK_COMBO[comboStep];
        comboStep = (comboStep + 1) % ATTACK_COMBO.length;
        lastComboTime = now;
        return pick;
    }
    /**
     * Flips sides on each call; handleBarrage resets barrageRightNext to true so every barrage
     * opens with "barrage_right".
     */
    private String nextBarrageAnim() {
        String pick = barrageRightNext ? "barrage_right" : "barrage_left";
        barrageRightNext = !barrageRightNext;
        return pick;
    }

    private int globalBarrageCooldown = 0;
    private boolean isReadyAfterLogin = false;

    private String animName;

    // ===== PLAYER DATA =====
    private boolean isTenActive = false;  // Deve essere salvato/caricato
    private String auraPrefix = "";

    // ===== GETTERS ESSENZIALI =====
    public long getLastSinglePunchTime() {
        return lastSinglePunchTime;
    }

    public void setClientEnergy(float energy) {
        this.currentEnergy = energy;
    }

    /**
     * Only the server instance pushes energy to its own client; on the client, energy arrives via
     * setClientEnergy instead.
     */
    private void syncEnergyToClient() {
        if (player instanceof ServerPlayer serverPlayer && !player.m_9236_().f_46443_) {
            ModMessages.sendToPlayer(new PacketSyncEnergy(currentEnergy), serverPlayer);
        }
    }

    /**
     * Upkeep spent since last call (accumulated in Combat.tick).
     */
    private float upkeepSpent = 0f;
    public static final int MAX_LEVEL = 100;

    /**
     * Read-and-clear: each call returns the Ren upkeep accumulated since the previous call, so two
     * callers would split the total between them.
     */
    public float takeUpkeepSpent() {
        float v = upkeepSpent;
        upkeepSpent = 0f;
        return v;
    }

    /**
     * Client and server read Ten/Ren levels from different sources (ClientAddonState vs
     * NenAddonData); without addon data the server treats both as level 1.
     */
    public float getMaxEnergy() {
        // Effective Ten/Ren levels drive caps and upkeep
        int ten, ren;
        if (player.m_9236_().f_46443_) {
            ten = Vows.effLevel(player, NenSkill.TEN,
                ClientAddonState.level[NenSkill.TEN.ordinal()]);
            ren = Vows.effLevel(player, NenSkill.REN,
                ClientAddonState.level[NenSkill.REN.ordinal()]);
        } else {
            NenAddonData d = NenAddonData.get(player);
            ten = d == null ? 1 : d.effLevel(NenSkill.TEN);
            ren = d == null ? 1 : d.effLevel(NenSkill.REN);
        }
        // Hatsu level sets the base pool
        return Tuning.maxNen(hatsuLevel, ten, ren)
            * GonVow.energyMult(player)
            * MagicalEsthetician.maxAuraMult(player)
            * Vows.maxAuraMult(player);
    }

    public float getCurrentEnergy() { return currentEnergy; }

    /**
     * Energy never drops below 0; every change is synced immediately, so per-tick callers send one
     * packet per call.
     */
    public void consumeEnergy(float amount) {
        currentEnergy = Math.max(0, currentEnergy - amount);
        syncEnergyToClient();
    }

    /**
     * Clamped to the current cap, which is recomputed on every call; if the cap shrank, this call
     * pulls energy down to it.
     */
    public void restoreEnergy(float amount) {
        float maxAura = getMaxEnergy();
        currentEnergy = Math.min(maxAura, currentEnergy + amount);
        syncEnergyToClient();
    }

    /**
     * Rolls only the five types 1..5 (ENHANCEMENT to MANIPULATION); SPECIALIZATION is never rolled
     * here. An existing type is returned unchanged.
     */
    public int rollWaterDivinationNenType() {
        if (this.nenType != NEN_NONE) return this.nenType; // Già tirato
        Random random = new Random();
        int rolledType = random.nextInt(5) + 1;
        setNenType(rolledType);
        return rolledType;
    }

    public int getHatsuLevel() { return hatsuLevel; }

    /**
     * Caps at 100 but has no lower bound. Persists the level, refreshes max health and, at level 1
     * or below, clears the respin record so canRespinNow returns true again.
     */
    public void setHatsuLevel(int newLevel) {
        this.hatsuLevel = Math.min(MAX_LEVEL, newLevel);
        this.player.getPersistentData().m_128405_("HatsuLevel", this.hatsuLevel);
        updatePlayerMaxHealth();
        
        if (this.hatsuLevel <= 1) {
            this.player.getPersistentData().m_128473_("HxHCraft_LastRespinLevel");
        }
        if (player instanceof ServerPlayer serverPlayer) {
            ModMessages.sendToPlayer(new PacketSyncHatsuLevel(hatsuLevel), serverPlayer);
        }
    }

    public void addHatsuLevel(int amount) { setHatsuLevel(this.hatsuLevel + amount); }

    public int getHatsuExp() { return hatsuExp; }
    /**
     * Negative values are clamped to 0; unlike addHatsuExp, this does not write persistent data or
     * sync.
     */
    public void setHatsuExp(int exp) { this.hatsuExp = Math.max(0, exp); }

    // ===== ESPERIENZA HATSU =====
    public int getMaxExpForLevel() { 
        // Example: level 1 needs 120 exp, level 50 needs 1100.
        return 100 + (hatsuLevel * 20); // Molto alto: +20 ogni livello (es. al Lv 100 servono 2100 exp)
    }
    
    /**
     * Gated by hasNenUnlocked, which checks the kit rather than the Nen type. At level 100,
     * experience is zeroed and not accumulated.
     */
    public void addHatsuExp(int amount) {
        if (!hasNenUnlocked()) {
            if (!player.m_9236_().f_46443_) {
                player.m_5661_(Component.m_237113_("§cYou must unlock your Nen to gain experience!"), true);
            }
            return; // Senza Nen non si prende alcun EXP
        }

        if (hatsuLevel >= MAX_LEVEL) {
            hatsuExp = 0;
            player.getPersistentData().m_128405_("HatsuExp", 0);
            return;
        }

        float talentMult = player instanceof ServerPlayer
            ? NenProfile.talent(player).xpMult : 1f;
        // The fractional remainder is carried in persistent data so scaled gains below 1 still add
        // up. Example: 0.4 + 0.4 + 0.4 yields 0, 0, then 1 with 0.2 left over.
        float scaled = amount * Tuning.levelExpMult(hatsuLevel) * talentMult
            + player.getPersistentData().m_128457_("HxHCraft_HatsuExpFrac");
        int whole = (int)scaled;
        player.getPersistentData().m_128350_("HxHCraft_HatsuExpFrac", scaled - whole);
        hatsuExp += whole;

        // Any surplus above the threshold is discarded, and at most one level is gained per call
        // however large the amount.
        if (hatsuExp >= getMaxExpForLevel()) { 
            hatsuExp = 0; 
            player.getPersistentData().m_128405_("HatsuExp", hatsuExp);
            addHatsuLevel(1); 
            // Notifica traguardo
            if (!player.m_9236_().f_46443_) {
                String grade = hatsuGrade(hatsuLevel);
                if (grade != null) {
                    player.m_5661_(Component.m_237113_("§6§lGrade: " + grade), true);
                }
                if (player instanceof ServerPlayer sp) {
                    playLevelUpSound(sp);
                }
            }
        } else {
             player.getPersistentData().m_128405_("HatsuExp", hatsuExp);
        }

        if (player instanceof ServerPlayer serverPlayer) {
            ModMessages.sendToPlayer(new PacketSyncHatsuExp(hatsuExp), serverPlayer);
        }
    }

    /** Grade unlocked when the Hatsu level reaches these milestones */
    public static String hatsuGrade(int level) {
        // Returns a grade only exactly at a milestone level; any other level returns null, so the
        // message appears only on the level-up that lands on it.
        return switch (level) {
            case 20  -> "Great";
            case 40  -> "Excellent";
            case 60  -> "Genius";
            case 100 -> "Ultimate";
            default  -> null;
        };
    }

    /** Grade for a mastery score (top-down): Ultimate at 100, Genius at 60, Excellent at 40,
     *  Great at 20, Novice below that. Mirrors {@link #hatsuGrade(int)}. */
    public static String masteryGrade(int level) {
        if (level >= 100) return "Ultimate";
        if (level >= 60)  return "Genius";
        if (level >= 40)  return "Excellent";
        if (level >= 20)  return "Great";
        return "Novice";
    }

    /** Short level-up sound */
    private void playLevelUpSound(ServerPlayer sp) {
        sp.m_9236_().m_5594_(null, sp.m_20183_(),
            SoundEvents.f_12275_, SoundSource.PLAYERS, 1f, 1f);
    }

    /** Chiamato quando il player uccide un mob o player */
    public static void handleMobKill(Player player, LivingEntity target) {
        if (player == null || target == null) return;
        Combat combat = Combat.get(player);
        if (combat == null || !combat.hasNenUnlocked()) return; // No Exp senza Nen

        int rewardExp = 20; // Base molto alta
        String entityName = target.m_6095_().m_20675_();
        
        // Matches by substring of the entity type's description id, so the order matters:
        // skeleton/spider/witch are checked before the instanceof cases, and any id containing
        // these words wins over them.
        if (entityName.contains("skeleton") || entityName.contains("spider") || entityName.contains("witch")) rewardExp = 30;
        else if (entityName.contains("enderman") || entityName.contains("zombie")
                || entityName.contains("blaze") || entityName.contains("nether_boss")) rewardExp = 50;
        else if (target instanceof EnderDragon) rewardExp = 250;
        else if (target instanceof WitherBoss) rewardExp = 250;
        else if (target instanceof NenMasterEntity) rewardExp = 500;
        else if (target instanceof Player p) {
            // Exp per PvP
            Combat targetCombat = Combat.get(p);
            // PvP reward scales with the victim's level: a level 5 victim gives 60 exp.
            rewardExp = 10 + (targetCombat.hatsuLevel * 10); 
        }

        combat.addHatsuExp(rewardExp);
    }

    /** Controlla se il player ha raggiunto il livello per poter rifare lo spin */
    public boolean canRespinNow() {
        CompoundTag data = player.getPersistentData();
        if (!data.m_128441_("HxHCraft_LastRespinLevel")) return true;
        
        int lastRespinLevel = data.m_128451_("HxHCraft_LastRespinLevel");
        if (lastRespinLevel == 1) return hatsuLevel >= 5;
        return hatsuLevel >= lastRespinLevel + HatsuCatalog.CHANGE_EVERY_LEVELS;
    }

    public void recordRespinLevel() {
        player.getPersistentData().m_128405_("HxHCraft_LastRespinLevel", hatsuLevel);
    }

    public static double maxHealthForLevel(int level) {
        // 0.41 per level beyond 1 reaches the 40 HP cap at level 99 (1 + 40/0.41 ≈ 98.6), so
        // levels 99 and 100 both give 60 HP.
        return 20.0D + Math.min(40.0D, (level - 1) * 0.41D); // Lv 1 = 20 HP, Lv 100 = 60 HP
    }

    public void updatePlayerMaxHealth() {
        if (player == null || player.m_9236_().f_46443_) return;
        AttributeInstance healthAttribute = player.m_21051_(Attributes.f_22276_);
        if (healthAttribute != null) {
            double targetMaxHealth = maxHealthForLevel(hatsuLevel);
            // A Chimera Ant reborn through Crazy Slots' staff keeps its 40 base health for good.
            if (net.fendaza.addon.CrazySlots.isChimeraAnt(player))
                targetMaxHealth = Math.max(targetMaxHealth, net.fendaza.addon.CrazySlotsTuning.CHIMERA_BASE_HEALTH);
            // Only writes when the base value differs, then clamps current health down so it never
            // exceeds the new maximum.
            if (healthAttribute.m_22115_() != targetMaxHealth) {
                healthAttribute.m_22100_(targetMaxHealth);
                if (player.m_21223_() > player.m_21233_()) {
                    player.m_21153_(player.m_21233_());
                }
            }
        }
    }

    public int getNenType() { return nenType; }

    /**
     * Any non-zero type marks Nen unlocked and NEN_NONE locks it; both are mirrored to persistent
     * data and synced with Ten and aura state.
     */
    public void setNenType(int type) {
        this.nenType = type;
        this.player.getPersistentData().m_128405_("HxHCraft_NenType", type);
        if (type != NEN_NONE) {
            this.isNenUnlocked = true;
            this.player.getPersistentData().m_128379_("HxHCraft_NenUnlocked", true);
        } else if (type == NEN_NONE) {
            this.isNenUnlocked = false;
            this.player.getPersistentData().m_128379_("HxHCraft_NenUnlocked", false);
        }
        if (player instanceof ServerPlayer sp && !player.m_9236_().f_46443_) {
            ModMessages.sendToPlayer(new PacketSyncNenStatus(isNenUnlocked, nenType, isTenActive, isAuraActive), sp);
        }
    }

    public float getScaledRegeneration() {
        float baseRegen = 0.5f;
        if (this.isTenActive()) {
            float maxRegen = 2.0f; // Molto nerfato
            float calculatedRegen = baseRegen + (hatsuLevel * 0.1f * getSpiritBonus());
            return Math.min(calculatedRegen, maxRegen);
        }
        return baseRegen;
    }

    /**
     * Depends only on currentKit, not on isNenUnlocked or nenType.
     */
    public boolean hasNenUnlocked() {
        // Il Nen è "sbloccato" se il player ha un kit (>= 1)
        return currentKit >= 1;
    }

    // ===== CONSTRUCTOR E SETTERS =====
    public Combat(Player player) {
        this.player = player;
    }

    public Player getPlayer() {
        return player;
    }

    public static Combat get(Player player) {
        return CombatManager.get(player);
    }

    private void sendAnimationPacket(String animName, boolean play) {
        if (player == null || player.m_9236_().f_46443_) return;

        // Invia il pacchetto al player e a chi lo traccia
        ModMessages.sendToPlayersTrackingEntityAndSelf(
            new PacketSyncAnimation(player.m_20148_(), animName, play),
            player
        );
    }

    public boolean setKit(int kitId) {
        // Accepts 0, 1, 2 and any id of 8 or more; 3 through 7 and negatives are rejected and
        // return false. Accepting a kit cancels combat state and turns the aura off.
        if (kitId >= 0 && (kitId < 3 || kitId > 7)) {
            this.currentKit = kitId;
            reset();
            setAuraActive(false);
            resetAura();
            if (player instanceof ServerPlayer sp && !player.m_9236_().f_46443_) {
                ModMessages.sendToPlayer(new PacketSyncKit(kitId), sp);
            }
            return true;
        }
        return false;
    }

    public String getAuraPrefix(Player player) {
        // Prende il colore dai dati persistenti
        int colorIndex = player.getPersistentData().m_128451_("HxHCraft_PermanentAuraColor"); 
        
        String[] prefissi = {"gold_orange", "light_blue", "red", "dark_blue", "green", "purple", "pink", "white",
            "black", "yellow", "silver", "lime", "cyan", "coral", "teal", "grey",
            "forest", "maroon", "indigo", "midnight"};
        
        // Se index è 0 o negativo, forza "gold_orange"; oltre il limite usa l'ultimo colore
        int index = (colorIndex > 0) ? Math.min(colorIndex - 1, prefissi.length - 1) : 0;
        return prefissi[index];
    }

    /**
     * Unlike setKit, leaves the aura untouched and sends no packet.
     */
    public void syncKit(int kitId) {
        this.currentKit = kitId;
        reset();
    }

    public int getCurrentKit() { 
        return currentKit;
    }
    public boolean hasNen() { 
        return true;
    }
    public void setPlayer(Player newPlayer) {
        this.player = newPlayer;
    }

    /** Ricollega questa istanza a un nuovo oggetto player. */
    public void updatePlayerReference(Player p) {
        this.player = p;
        // Resetta lo stato combat per evitare strascichi
        reset();
    }

    /**
     * Stops a charge animation that is in progress, then clears charge, barrage and slow-tail
     * state. Removes the movement slow right away, since updateAttackSlow only runs on the next
     * tick.
     */
    public void reset() {
        if (isChargingStrong) sendAnimationPacket("stop_anim", false);
        this.isChargingStrong = false;
        this.isBarrageActive = false;
        this.barrageTicks = 0;
        this.globalBarrageCooldown = 0;
        this.tailSlowUntilTick = 0;
        // Rimuove immediatamente il rallentamento server-side
        if (player != null && !player.m_9236_().f_46443_) applySlow(0.0f);
    }

    // ===== AURA STATE =====
    public void setAuraActive(boolean active) { this.isAuraActive = active; }
    public void resetAura() { this.isAuraActive = false; }
    public boolean isAuraActive() { return isAuraActive; }


    /**
     * Example: level 1 gives 1.1, level 100 gives 2.0; this multiplies every attack's damage and
     * Ten regeneration.
     */
    public float getSpiritBonus() {
        float sqrtLevel = (float) Math.sqrt(this.hatsuLevel);
        return 1.0f + (sqrtLevel * 0.1f);
    }
    // ===== METODI PRINCIPALI =====
    // Single punch. Allowed only while NOT barraging and cooldown expired (1s)
    public void performAttack() {
        if (isBarrageActive) return;
        long currentTime = System.currentTimeMillis();
        if (currentTime - lastSinglePunchTime < ATTACK_COOLDOWN_MS) return;
        executeSinglePunch();
        lastSinglePunchTime = currentTime;
    }

    // Charged strong attack: called every tick while held (keep-alive, like barrage)
    public void chargeStrongAttack() {
        if (isBarrageActive || player.m_9236_().f_46443_) return;
        strongLastKeepAliveTick = player.f_19797_;
        if (isChargingStrong) return; // already charging; just refresh keep-alive

        // A strong punch cannot start before the normal punch cooldown has elapsed,
        // but cooldown does NOT block the charge building while held.
        if (System.currentTimeMillis() - lastSinglePunchTime < ATTACK_COOLDOWN_MS) return;

        // Start a fresh charge
        isChargingStrong = true;
        strongChargeStartTick = player.f_19797_;
        sendAnimationPacket("charge_stance", false);
    }

    // Released: unleash power proportional to how long it was held
    public void releaseStrongAttack() {
        // Charge power is linear over 40 ticks: 20 held ticks gives progress 0.5. The cooldown
        // restarts from release time.
        if (!isChargingStrong) return;
        int heldTicks = player.f_19797_ - strongChargeStartTick;
        float progress = Math.min(1.0f, heldTicks / (float) STRONG_CHARGE_TICKS);
        isChargingStrong = false;
        executeStrongPunch(progress);
        lastSinglePunchTime = System.currentTimeMillis(); // start the 1s cooldown
    }

    public boolean isChargingStrongAttack() {
        return isChargingStrong;
    }

    private void tickStrongCharge() {
        // Keep-alive: the charge ends if no refresh arrived within 5 ticks
        if (player.f_19797_ - strongLastKeepAliveTick > 5 || isBarrageActive) {
            isChargingStrong = false;
            sendAnimationPacket("stop_anim", false);
            return;
        }
        // Charge particles in front of the player, intensity grows with charge progress
        if (player.m_9236_() instanceof ServerLevel sl) {
            int charged = Math.min(player.f_19797_ - strongChargeStartTick, STRONG_CHARGE_TICKS);
            float progress = charged / (float) STRONG_CHARGE_TICKS;
            Vec3 look = player.m_20154_();
            double fx = player.m_20185_() + look.f_82479_ * 0.7;
            double fy = player.m_20186_() + 1.2;
            double fz = player.m_20189_() + look.f_82481_ * 0.7;
            // Every third tick: 1 particle at no charge, up to 4 at full charge.
            if (player.f_19797_ % 3 == 0) {
                int count = 1 + (int)(progress * 3);
                sl.m_8767_(ParticleTypes.f_123797_, fx, fy, fz,
                    count, 0.15, 0.15, 0.15, 0.02);
            }
        }
    }

    /** Starts/extends the post-attack slow tail. */
    private void startSlowTail(float amount, int ticks) {
        int until = player.f_19797_ + ticks;
        // A weaker and shorter slow must not cut an ongoing stronger/longer one short —
        // otherwise a fast release punch right after a charge would erase its slowness.
        if (player.f_19797_ < tailSlowUntilTick && amount < tailSlow && until <= tailSlowUntilTick)
            return;
        tailSlow = amount;
        tailSlowUntilTick = until;
    }

    /** Server-side: slow follows the actual combat state (attack tail, charge, barrage). */
    private void updateAttackSlow() {
        if (player.m_9236_().f_46443_) return;
        float slow = 0.0f;
        if (isChargingStrong) slow = STRONG_SLOW;
        // Barrage slow lapses once two ticks pass without a handleBarrage refresh, even though
        // isBarrageActive stays true for up to five.
        if (isBarrageActive && player.f_19797_ - lastBarrageUpdate <= BARRAGE_KEEPALIVE_TICKS)
            slow = Math.max(slow, BARRAGE_SLOW);
        if (player.f_19797_ < tailSlowUntilTick) slow = Math.max(slow, tailSlow);
        applySlow(slow);
    }

    /**
     * A single modifier under a fixed UUID; it is replaced whenever the value changes.
     * MULTIPLY_TOTAL with -slow scales speed by (1 - slow), for example 0.6 for the barrage.
     */
    private void applySlow(float slow) {
        AttributeInstance speed = player.m_21051_(Attributes.f_22279_);
        if (speed == null) return;
        AttributeModifier current = speed.m_22111_(ATTACK_SLOW_UUID);
        if (slow <= 0.0f) {
            if (current != null) speed.m_22120_(ATTACK_SLOW_UUID);
            return;
        }
        // Skip if the same modifier is already applied
        if (current != null && Math.abs(current.m_22218_() + slow) < 1e-4) return;
        if (current != null) speed.m_22120_(ATTACK_SLOW_UUID);
        speed.m_22118_(new AttributeModifier(ATTACK_SLOW_UUID,
            "Attack slow", -slow, AttributeModifier.Operation.MULTIPLY_TOTAL));
    }

    /**
     * Must be called every tick while held. The first call cancels any held charge and lands the
     * first hit immediately.
     */
    public void handleBarrage() {
        if (globalBarrageCooldown > 0) return;
        if (!isBarrageActive) {
            // Consume any held charge so it can't fire later
            if (isChargingStrong) sendAnimationPacket("stop_anim", false);
            isChargingStrong = false;
            isBarrageActive = true;
            barrageTicks = 0;
            barragePunchCooldown = 0;
            barrageRightNext = true; // first barrage hit defaults to RIGHT hand
            executeBarragePunch();
        }
        lastBarrageUpdate = player.f_19797_;
    }


    public void tick() {
        // Refresh max health once, ~3s after spawn
        if (!isReadyAfterLogin && this.player.f_19797_ > 60) {
            this.isReadyAfterLogin = true;
            updatePlayerMaxHealth();
        }

        // decrementa il cooldown globale barrage
        if (globalBarrageCooldown > 0) globalBarrageCooldown--;

        // Charged strong attack keep-alive
        if (isChargingStrong) tickStrongCharge();

        // Movement slow tracks real combat state (tail / charge / barrage)
        updateAttackSlow();

        // Durante la barrage
        if (isBarrageActive) {
            // Ends after 5 ticks without input or after 60 ticks of barrage. Once running, it hits
            // every third tick (one hit, then two ticks of cooldown).
            if (player.f_19797_ - lastBarrageUpdate > 5 || barrageTicks > 60) {
                isBarrageActive = false;
                barrageTicks = 0;
                // Cooldown applicato QUI (alla fine della barrage), non al primo colpo
                globalBarrageCooldown = BARRAGE_COOLDOWN_TICKS;
            } else {
                barrageTicks++;
                if (barragePunchCooldown <= 0) {
                    executeBarragePunch();
                    barragePunchCooldown = 2;
                } else {
                    barragePunchCooldown--;
                }
            }
        }

        // Gestione rigenerazione e upkeep del Ren
        if (!player.m_9236_().f_46443_ && player.f_19797_ % 20 == 0) {

            // Rigenera energia
            if (isTenActive) {
                float tenBonusRegen = getScaledRegeneration() * 5.5f;
                restoreEnergy(tenBonusRegen * MagicalEsthetician.regenMult(player));
            } else {
                restoreEnergy(getScaledRegeneration() * MagicalEsthetician.regenMult(player));
            }

            // GESTIONE UPKEEP REN
            if (AbilityRegistry.isRenActive(player)) {
                // Upkeep is charged before the depletion check, so Ren shuts off on the same
                // second that energy reaches 0.
                float renConsumption = Tuning.renUpkeep(getMaxEnergy());
                consumeEnergy(renConsumption);
                upkeepSpent += renConsumption;

                if (currentEnergy <= 0) {
                    AbilityRegistry.toggleRen(player, false);
                    setAuraActive(false);

                    // Forza la rimozione immediata dei buff nel caso tu spenga per mancanza di energia
                    player.m_21195_(MobEffects.f_19603_);
                    AttributeInstance speedAttr = player.m_21051_(Attributes.f_22279_);
                    if (speedAttr != null) speedAttr.m_22120_(AbilityRegistry.REN_SPEED_UUID);

                    player.m_5661_(Component.m_237113_("§cEnergy depleted! Ren deactivated."), true);
                }
            }
        }
    }

    private void executeSinglePunch() {
        // Alternating combo: punch1, punch2, kick1, punch2, punch1, kick2
        animName = pickAttackAnim();
        // Lingering slow for the actual clip length
        startSlowTail(ATTACK_SLOW, animName.startsWith("kick") ? KICK_ANIM_TICKS : PUNCH_ANIM_TICKS);

        // Danno standard
        applyAreaDamage(1.5f, 3.0f);

        spawnAttackEffects(1.2, false, false);

        // Invia l'animazione generata
        sendAnimationPacket(animName, false);
        swingArm();
    }

    /** Swings the player's main-hand arm server-side so the third-person view shows it. */
    private void swingArm() {
        if (player == null || player.m_9236_().f_46443_) return;
        SwingUtil.forceSwing(player, InteractionHand.MAIN_HAND);
    }

    /** Strong/charged punch. progress in [0,1]: 0 = tap, 1 = full charge. */
    private void executeStrongPunch(float progress) {
        // Only a full charge gets the strong sound and particle.
        boolean full = progress >= 1.0f;
        // Lingering slow for the punch clip length
        startSlowTail(STRONG_SLOW, PUNCH_ANIM_TICKS);

        // Scale from 5 damage @ 1.5 range up to the full charged hit (15 @ 2.0)
        float damage = 5.0f + (STRONG_DAMAGE - 5.0f) * progress;
        float range = 1.5f + (STRONG_RANGE - 1.5f) * progress;
        double knockback = 0.5 + (STRONG_KNOCKBACK - 0.5) * progress;
        applyAreaDamage(range, damage, knockback);
        spawnAttackEffects(1.4, full, full);
        sendAnimationPacket("punch1", false);
        swingArm();
    }

    private void executeBarragePunch() {
        // Double safety check: 'player' deve esistere ed essere lato server
        if (this.player == null || this.player.m_9236_().f_46443_) return;

        if (this.player.m_9236_() instanceof ServerLevel) {
            applyAreaDamage(1.5f, 1.5f);
            spawnAttackEffects(1.2, true, false);
            sendAnimationPacket(nextBarrageAnim(), true);
            swingArm();
        }
    }

    private void applyAreaDamage(float range, float damage) {
        applyAreaDamage(range, damage, 0.5);
    }

    private void applyAreaDamage(float range, float damage, double knockback) {
        // Scaliamo il danno con il livello spirituale del player
        float totalDamage = damage * getSpiritBonus();

        Vec3 look = player.m_20154_();
        // The box is centered range blocks ahead (horizontal look only) and 1.5 up, with
        // half-width range, so it reaches back to the player's own position.
        Vec3 hitPos = player.m_20182_().m_82520_(look.f_82479_ * range, 1.5, look.f_82481_ * range);
        AABB hitArea = new AABB(
                hitPos.f_82479_ - range, hitPos.f_82480_ - range, hitPos.f_82481_ - range,
                hitPos.f_82479_ + range, hitPos.f_82480_ + range, hitPos.f_82481_ + range
        );

        player.m_9236_().m_6249_(player, hitArea, e ->
                        e instanceof LivingEntity &&
                                e != player &&
                                !e.m_20148_().equals(player.m_20148_()))
                .forEach(target -> {
                    // 1. Applica il danno calcolato sopra (usiamo totalDamage!)
                    target.m_6469_(player.m_269291_().m_269333_(player), totalDamage);

                    // 2. Calcola direzione opposta
                    double dx = target.m_20185_() - player.m_20185_();
                    double dz = target.m_20189_() - player.m_20189_();

                    // 3. Applica knockback lontano dal player
                    ((LivingEntity) target).m_147240_(knockback, -dx, -dz);
                });
    }

    // ===== NBT =====
    public void loadNBTData(CompoundTag nbt) {
        // AuraPrefix is read only when a kit id was saved.
        if (nbt.m_128441_("CurrentKitId")) {
            this.currentKit = nbt.m_128451_("CurrentKitId");
            this.auraPrefix = nbt.m_128461_("AuraPrefix");
        }

        if (nbt.m_128441_("IsTenActive")) {
            this.isTenActive = nbt.m_128471_("IsTenActive");
        }
        
        if (nbt.m_128441_("HxHCraft_LastRespinLevel")) {
            int lastRespin = nbt.m_128451_("HxHCraft_LastRespinLevel");
            if (player != null) player.getPersistentData().m_128405_("HxHCraft_LastRespinLevel", lastRespin);
        }

        // Se ha un kit (>= 1), deve avere il Nen SBLOCCATO (ma non per forza un type)
        if (currentKit >= 1) {
            this.isNenUnlocked = true;
            if (player != null) player.getPersistentData().m_128379_("HxHCraft_NenUnlocked", true);
        }
        
        // Caricamento dati Nen specifici (Type e Status)
        if (nbt.m_128441_("HxHCraft_NenType")) {
            // The saved unlocked flag overrides the kit-based unlock set just above.
            this.nenType = nbt.m_128451_("HxHCraft_NenType");
            this.isNenUnlocked = nbt.m_128471_("HxHCraft_NenUnlocked");
            if (player != null) {
                player.getPersistentData().m_128405_("HxHCraft_NenType", this.nenType);
                player.getPersistentData().m_128379_("HxHCraft_NenUnlocked", this.isNenUnlocked);
            }
        }
        
        // Carichiamo il livello e l'esperienza Hatsu
        this.hatsuLevel = nbt.m_128451_("HatsuLevel");
        if (this.hatsuLevel == 0) this.hatsuLevel = 1;
        if (this.hatsuLevel > MAX_LEVEL) this.hatsuLevel = MAX_LEVEL;
        if (nbt.m_128441_("HatsuExp")) this.hatsuExp = nbt.m_128451_("HatsuExp");

        if (nbt.m_128441_("HxHCraft_CurrentEnergy")) {
            this.currentEnergy = nbt.m_128457_("HxHCraft_CurrentEnergy");
        } else {
            // Computed from the level just loaded, which is why this follows the level load.
            this.currentEnergy = getMaxEnergy();
        }
        
        updatePlayerMaxHealth();
    }

    public void saveNBTData(CompoundTag nbt) {
        nbt.m_128405_("CurrentKitId", currentKit);
        nbt.m_128359_("AuraPrefix", auraPrefix);
        nbt.m_128379_("IsTenActive", isTenActive);

        // Salvataggio Nen Data
        nbt.m_128405_("HxHCraft_NenType", this.nenType);
        nbt.m_128379_("HxHCraft_NenUnlocked", this.isNenUnlocked);
        nbt.m_128405_("HatsuLevel", this.hatsuLevel);
        nbt.m_128405_("HatsuExp", this.hatsuExp);

        nbt.m_128350_("HxHCraft_CurrentEnergy", this.currentEnergy);
        
        // Copiamo il tracciamento di respin nel CompoundTag se c'è
        if (player != null && player.getPersistentData().m_128441_("HxHCraft_LastRespinLevel")) {
            nbt.m_128405_("HxHCraft_LastRespinLevel", player.getPersistentData().m_128451_("HxHCraft_LastRespinLevel"));
        }
    }

    /**
     * Plays a pitch-0.7 hit sound and extra effects when strong. The particles flag is ignored
     * when strong is set.
     */
    private void spawnAttackEffects(double range, boolean particles, boolean strong) {
        if (player.m_9236_().f_46443_ || !(player.m_9236_() instanceof ServerLevel sl)) return;

        Vec3 look = player.m_20154_();
        double x = player.m_20185_() + look.f_82479_ * range;
        double z = player.m_20189_() + look.f_82481_ * range;

        sl.m_5594_(
                null,
                player.m_20183_(),
                SoundEvents.f_12316_,
                SoundSource.PLAYERS,
                1.0f,
                strong ? 0.7f : 1.0f
        );

        if (strong) {
            sl.m_5594_(
                    null,
                    player.m_20183_(),
                    SoundEvents.f_11913_,
                    SoundSource.PLAYERS,
                    0.4f,
                    1.5f
            );
            sl.m_8767_(
                    ParticleTypes.f_235902_,
                    x,
                    player.m_20186_() + 1.2,
                    z,
                    1,
                    0, 0, 0,
                    0
            );
        } else if (particles) {
            sl.m_8767_(
                    ParticleTypes.f_123772_,
                    x,
                    player.m_20186_() + 1.2,
                    z,
                    1,
                    0, 0, 0,
                    0
            );
        }
    }

    public void setReadyAfterLogin(boolean ready) {
        this.isReadyAfterLogin = ready;
    }

    // --- METODI PER IL TEN ---

    public boolean isTenActive() {
        return this.isTenActive;
    }

    public void setTenActive(boolean active) {
        this.isTenActive = active;
    }
        

}
