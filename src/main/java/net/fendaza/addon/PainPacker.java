/*
 * Runs a two-technique kit: a toggled armor and a summoned sun, both gated by a per-player pain
 * pool that addPain fills from damage taken and decayPain drains after a quiet spell. All state
 * sits in static concurrent maps and sets keyed by player UUID and shared across every caller.
 * registerAll binds the two ability ids to toggle and risingSun, and extend adds those ids to a
 * player's ability list by hatsu level. tick, called once per player tick, decays pain, upkeeps
 * the armor and ages and fires the sun, in that order. sendTo replays armor and heat visuals to a
 * new viewer, and clear and reset wipe state.
 */
package net.fendaza.addon;

import java.util.Arrays;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;

import net.fendaza.abilities.AbilityRegistry;
import net.fendaza.abilities.Combat;
import net.fendaza.addon.network.AddonNetwork;
import net.fendaza.addon.network.PacketPainFx;
import net.fendaza.networking.ModMessages;
import net.fendaza.networking.PacketSyncAnimation;
import net.fendaza.utils.AllianceUtils;
import net.minecraft.core.Holder;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * Pain Packer: an armor made of pain. It draws from a pain reserve that
 * builds whenever you are hurt. Also provides Rising Sun.
 */
public final class PainPacker {
    /**
     * Not instantiable; every member is static, so the maps below are one shared store for all
     * players.
     */
    private PainPacker() {}

    /**
     * Compared against Combat.getCurrentKit in canUse; a combat record on any other kit passes
     * none of the gates here.
     */
    public static final int KIT = 21;
    /**
     * Serves as the ability-map key in registerAll, the name appended by extend and the key
     * matched by displayName, so the three stay consistent only through these constants.
     */
    public static final String ID = "pain_packer";
    public static final String SUN_ID = "rising_sun";

    /**
     * Dust used for the armor forming burst and its idle aura; EMBER is used only on burn hits.
     */
    private static final DustParticleOptions CRIMSON =
            new DustParticleOptions(new Vector3f(0.65f, 0.08f, 0.12f), 1.2f);
    private static final DustParticleOptions EMBER =
            new DustParticleOptions(new Vector3f(1.0f, 0.55f, 0.1f), 1.0f);

    /** Tuning knobs. */
    private static final float ARMOR_COST = 120.0f;
    /**
     * Energy drawn by risingSun; ARMOR_COST is the matching draw for toggle.
     */
    private static final float SUN_COST = 350.0f;
    /**
     * Pain needed to form the armor; the armor does not spend pain, only the sun does.
     */
    private static final float ARMOR_MIN = 3.0f;
    private static final float SUN_MIN = 6.0f;
    /**
     * One point of damage becomes one point of pain before the cap.
     */
    private static final float HURT_TO_PAIN = 1.0f;
    /**
     * Upper bound of the pool, and the point where the sun's size scaling reaches its maximum.
     */
    private static final int PAIN_CAP = 60;
    /**
     * At 0.02 per tick, a full pool of 60 takes 3000 ticks to empty once decay starts.
     */
    private static final float PAIN_DECAY_PER_TICK = 0.02f;
    /**
     * Ticks of no damage before decay begins: 20 ticks per second times 30.
     */
    private static final long PAIN_HURT_GRACE = 20L * 30;
    /**
     * Ticks after forming before the armor may be formed again.
     */
    private static final int READY_COOLDOWN = 20;
    private static final int SUN_COOLDOWN = 20 * 60;
    /**
     * Ticks of heat shield kept after the sun ends, and the window refreshed each armored sun
     * tick.
     */
    private static final long HEAT_SHIELD_TAIL = 100L;
    /**
     * The sun fires on the deploy tick and then every 10 ticks, so each hit carries half a second
     * of damage.
     */
    private static final int SUN_HIT_INTERVAL = 10;
    /**
     * Minimum gap, in f_19797_ units, between pain readouts.
     */
    private static final int MSG_INTERVAL = 10;
    /**
     * The paired MIN and MAX bounds below are interpolated by the sun's pain depth in risingSun.
     */
    private static final float SUN_MIN_DIAM = 1.0f;
    private static final float SUN_MAX_DIAM = 8.0f;
    private static final float SUN_MIN_RANGE = 10.0f;
    private static final float SUN_MAX_RANGE = 60.0f;
    private static final int SUN_MIN_BURN = 200;
    private static final int SUN_MAX_BURN = 1200;
    /**
     * Feeds the sun's rise height as diameter times 0.5 times 3 on top of the tuning base.
     */
    private static final float SUN_RISE_BASE = 0.5f;

    // ---- per-player state ----
    private static final Map<UUID, Float> PAIN = new ConcurrentHashMap<>();
    /**
     * Game time of the last damage, read by decayPain for the grace window.
     */
    private static final Map<UUID, Long> LAST_HURT = new ConcurrentHashMap<>();
    /**
     * f_19797_ value at the last pain readout, used to throttle addPain's messages.
     */
    private static final Map<UUID, Integer> LAST_PAIN_MSG = new ConcurrentHashMap<>();

    /** Players currently wearing the armor (owned by this class, not Combat). */
    private static final Set<UUID> ARMOR = ConcurrentHashMap.newKeySet();
    /** The sun is shining on the armour: heat (synced to trackers and self). */
    private static final Set<UUID> HEAT = ConcurrentHashMap.newKeySet();
    /**
     * Game time at which the armor may next form; read through ready.
     */
    private static final Map<UUID, Long> ARMOR_READY = new ConcurrentHashMap<>();
    /**
     * Game time at which the sun may next be cast; set together with a ChainManager cooldown.
     */
    private static final Map<UUID, Long> SUN_READY = new ConcurrentHashMap<>();
    /** Heat shield window: shielded until this game time. */
    private static final Map<UUID, Long> HEAT_SHIELD_UNTIL = new ConcurrentHashMap<>();
    /** Active sun per caster (at most one each). */
    private static final Map<UUID, Sun> SUNS = new ConcurrentHashMap<>();
    /**
     * Starts at 1; each sun gets a distinct id so the client can match its sun and sunEnd packets.
     */
    private static final AtomicInteger SUN_IDS = new AtomicInteger(1);

    /**
     * One active sun; everything but age is fixed at cast time.
     */
    private static final class Sun {
        final int id;
        final ResourceKey<Level> dim;
        final Vec3 pos;
        final float diameter;
        final float range;
        final float damagePerHit;
        /**
         * Ticks from cast before the sun starts burning.
         */
        final int deploy;
        /**
         * Total ticks the sun lives, deploy plus burn, so burning lasts life minus deploy ticks.
         */
        final int life;
        /**
         * Advanced once per tick by tickSun and compared against deploy and life.
         */
        int age;
        Sun(int id, ResourceKey<Level> dim, Vec3 pos, float diameter, float range,
            float damagePerHit, int deploy, int life) {
            this.id = id;
            this.dim = dim;
            this.pos = pos;
            this.diameter = diameter;
            this.range = range;
            this.damagePerHit = damagePerHit;
            this.deploy = deploy;
            this.life = life;
        }
    }

    /**
     * Null-safe, so callers may pass the result of Combat.get directly.
     */
    public static boolean canUse(Combat c) {
        return c != null && c.getCurrentKit() == KIT;
    }

    public static boolean isArmored(Player p) {
        return p != null && ARMOR.contains(p.m_20148_());
    }

    public static boolean hasSun(Player p) {
        return p != null && SUNS.containsKey(p.m_20148_());
    }

    /**
     * Returns 0 for players with no entry, which is the state decayPain leaves when a pool reaches
     * zero.
     */
    public static float pain(Player p) {
        return p == null ? 0.0f : PAIN.getOrDefault(p.m_20148_(), 0.0f);
    }

    /** The heat shield: armored and either under their own sun or still within the shield window. */
    public static boolean heatShielded(Player p) {
        // Only an armored player can be shielded; a live sun of their own shields them with no
        // time check.
        if (!isArmored(p)) return false;
        if (hasSun(p)) return true;
        // With no entry the bound defaults to 0, so any non-negative game time fails the check.
        return p.m_9236_().m_46467_() < HEAT_SHIELD_UNTIL.getOrDefault(p.m_20148_(), 0L);
    }

    /**
     * Returns base itself when the kit does not match; otherwise appends ID, then SUN_ID, each on
     * its own level threshold, copying the array per append. Example: a base of length 3 at a
     * level past both thresholds becomes length 5 ending in ID, SUN_ID.
     */
    public static String[] extend(String[] base, Combat c) {
        if (!canUse(c)) return base;
        int lvl = c.getHatsuLevel();
        String[] out = base;
        if (lvl >= PainPackerTuning.MIN_LEVEL) {
            out = Arrays.copyOf(out, out.length + 1);
            out[out.length - 1] = ID;
        }
        if (lvl >= PainPackerTuning.SUN_MIN_LEVEL) {
            out = Arrays.copyOf(out, out.length + 1);
            out[out.length - 1] = SUN_ID;
        }
        return out;
    }

    /**
     * Overwrites any entry already held under either id.
     */
    public static void registerAll(Map<String, Consumer<ServerPlayer>> m) {
        m.put(ID, PainPacker::toggle);
        m.put(SUN_ID, PainPacker::risingSun);
    }

    /**
     * Returns null for ids this kit does not own, leaving the name to the caller.
     */
    public static String displayName(String id) {
        if (ID.equals(id)) return "§4 Pain Packer";
        if (SUN_ID.equals(id)) return "§6 Rising Sun";
        return null;
    }

    private static void msg(ServerPlayer sp, String text) {
        sp.m_5661_(Component.m_237113_(text), true);
    }

    /**
     * Math.round rounds half up, so 2.5 shows as "3" and 2.4 as "2".
     */
    private static String num(float v) {
        return String.valueOf(Math.round(v));
    }

    /**
     * Shared technique gate: Pain Packer hatsu, level, not under forced
     * Zetsu and not stunned.
     */
    private static Combat gate(ServerPlayer sp, int minLevel, String name) {
        // Checks run in this order and stop at the first failure, so only that failure's message
        // is shown; a stun fails silently.
        Combat c = Combat.get(sp);
        if (c == null) return null;
        if (!canUse(c)) {
            msg(sp, "§cYour Hatsu is not Pain Packer");
            return null;
        }
        if (c.getHatsuLevel() < minLevel) {
            msg(sp, "§c" + name + " unlocks at Level " + minLevel);
            return null;
        }
        if (ExtrasHooks.hatsuForced(sp)) {
            msg(sp, "§5Forced Zetsu: your aura will not answer");
            return null;
        }
        if (HatsuEffects.isStunned(sp)) return null;
        return c;
    }

    private static boolean ready(ServerPlayer sp, Map<UUID, Long> map, String name, long now) {
        // A missing entry defaults to 0, which clamps the remaining time to 0 below.
        long at = map.getOrDefault(sp.m_20148_(), 0L);
        // The remaining ticks are clamped at zero and handed to ChainManager, which decides the
        // result. Example: ready at 1020, now 1000, passes 20.
        return !ChainManager.onCooldown(sp, name, (int) Math.max(0L, at - now));
    }

    private static void anim(ServerPlayer sp, String name) {
        ModMessages.sendToPlayersTrackingEntityAndSelf(
                new PacketSyncAnimation(sp.m_20148_(), name, false), sp);
    }

    private static DamageSource heatSource(ServerLevel level, ServerPlayer owner) {
        // Resolves a damage type holder from the level's registry access; the owner is both the
        // direct and the causing entity of the source.
        Holder<DamageType> type = level.m_9598_().m_175515_(Registries.f_268580_)
                .m_246971_(DamageTypes.f_268468_);
        return new DamageSource(type, owner, owner);
    }

    // ---- the pain pool ----

    /** Adds pain for damage taken. */
    public static void addPain(ServerPlayer sp, float damage) {
        // Zero or negative damage adds nothing and leaves the hurt time untouched, so it cannot
        // reset the grace window.
        if (damage <= 0.0f) return;
        UUID id = sp.m_20148_();
        float before = PAIN.getOrDefault(id, 0.0f);
        // Clamped to the cap: 58 pain plus 5 damage stores 60.
        float after = Math.min(PAIN_CAP, before + damage * HURT_TO_PAIN);
        PAIN.put(id, after);
        // Stored as game time so decayPain can measure the grace window against it.
        LAST_HURT.put(id, sp.m_9236_().m_46467_());
        Integer last = LAST_PAIN_MSG.get(id);
        // Shows a readout when none was shown before, when MSG_INTERVAL has passed, or when
        // f_19797_ fell below the stored value; the pool grows even when the message is skipped.
        if (last == null || sp.f_19797_ - last >= MSG_INTERVAL || sp.f_19797_ < last) {
            LAST_PAIN_MSG.put(id, sp.f_19797_);
            msg(sp, "§4Pain: " + num(after) + " / " + num(PAIN_CAP));
        }
    }

    /** Slow decay once the player has gone unhurt for the grace window. */
    private static void decayPain(ServerPlayer sp, long now) {
        UUID id = sp.m_20148_();
        Float p = PAIN.get(id);
        if (p == null) return;
        // A missing hurt time counts as 0, so decay starts once the game time passes the grace
        // window.
        if (now - LAST_HURT.getOrDefault(id, 0L) < PAIN_HURT_GRACE) return;
        float next = p - PAIN_DECAY_PER_TICK;
        // The entry is removed rather than stored at zero, so pain() returns 0 and tick's clear
        // check sees no pool.
        if (next <= 0.0f) PAIN.remove(id);
        else PAIN.put(id, next);
    }

    // ---- the armour ----

    public static void toggle(ServerPlayer sp) {
        // Dissolving needs only the kit, not gate, so an armored player can drop the armor while
        // stunned or under forced Zetsu.
        Combat c = Combat.get(sp);
        if (c == null || !canUse(c)) return;
        if (isArmored(sp)) {
            end(sp, "§7Pain Packer: the armor dissolves");
            return;
        }
        c = gate(sp, PainPackerTuning.MIN_LEVEL, "Pain Packer");
        if (c == null) return;
        if (!(sp.m_9236_() instanceof ServerLevel level)) return;
        if (!ready(sp, ARMOR_READY, "Pain Packer", level.m_46467_())) return;
        // Pain is checked before energy, so a player short on both sees the pain message.
        float pain = pain(sp);
        if (pain < ARMOR_MIN) {
            msg(sp, "§cYou have not been hurt enough: Pain Packer needs " + num(ARMOR_MIN)
                    + " pain (you have " + num(pain) + ")");
            return;
        }
        if (c.getCurrentEnergy() < ARMOR_COST) {
            msg(sp, "§cNot enough energy");
            return;
        }

        // The armor needs the aura: force Ren on while forming.
        if (!c.isAuraActive()) {
            // Asks the registry to raise Ren, then reads the aura flag again, since the call alone
            // does not prove Ren came up.
            AbilityRegistry.toggleRen(sp, true);
            if (!c.isAuraActive()) {
                msg(sp, "§cPain Packer needs Ren, and your Ren will not come up");
                return;
            }
        }
        // Energy is spent only after every check has passed, so a failed attempt costs nothing.
        c.consumeEnergy(ARMOR_COST);
        ARMOR_READY.put(sp.m_20148_(), level.m_46467_() + READY_COOLDOWN);
        // The set entry comes before the packet, so a sendTo triggered right after already sees
        // the armor.
        ARMOR.add(sp.m_20148_());
        AddonNetwork.sendToTrackingAndSelf(PacketPainFx.armor(sp.m_19879_(), true), sp);
        msg(sp, "§4Pain Packer: the armor forms §7(Ren is forced on)");
        level.m_5594_(null, sp.m_20183_(), SoundEvents.f_11669_, SoundSource.PLAYERS, 0.8f, 0.6f);
        level.m_5594_(null, sp.m_20183_(), SoundEvents.f_11705_, SoundSource.PLAYERS, 0.8f, 0.7f);
        level.m_8767_(CRIMSON, sp.m_20185_(), sp.m_20186_() + 1.0, sp.m_20189_(), 50, 0.5, 0.9, 0.5, 0.0);
        level.m_8767_(ParticleTypes.f_123744_, sp.m_20185_(), sp.m_20186_() + 1.0, sp.m_20189_(), 20, 0.4, 0.8, 0.4, 0.03);
    }

    /** Dissolve the armour now. */
    public static void end(ServerPlayer sp, String message) {
        // Set removal doubles as the armored check, so a repeat call sends no packet and plays no
        // effects.
        if (!ARMOR.remove(sp.m_20148_())) return;
        AddonNetwork.sendToTrackingAndSelf(PacketPainFx.armor(sp.m_19879_(), false), sp);
        if (message != null) msg(sp, message);
        // HEAT is left as it is here; tickSun turns it off on its next tick because the caster is
        // no longer armored.
        if (sp.m_9236_() instanceof ServerLevel level) {
            level.m_5594_(null, sp.m_20183_(), SoundEvents.f_11677_, SoundSource.PLAYERS, 0.8f, 0.7f);
            level.m_8767_(ParticleTypes.f_123762_, sp.m_20185_(), sp.m_20186_() + 1.0, sp.m_20189_(), 20, 0.4, 0.8, 0.4, 0.02);
        }
    }

    /**
     * Same effect as toggling off, with the standard dissolve message.
     */
    public static void endForZetsu(ServerPlayer sp) {
        end(sp, "§7Pain Packer: the armor dissolves");
    }

    /** Keeps Ren up while armored; the armor falls away under forced or chosen Zetsu. */
    private static void tickArmor(ServerPlayer sp, ServerLevel level, Combat c) {
        UUID id = sp.m_20148_();
        if (!ARMOR.contains(id)) return;
        // A null result skips the chosen-Zetsu test, leaving only the forced check.
        NenAddonData d = NenAddonData.peek(sp);
        if (ExtrasHooks.hatsuForced(sp) || (d != null && d.zetsu)) {
            end(sp, "§7Pain Packer: the armor falls away");
            return;
        }
        // Ren stays on while the armor is worn.
        if (!c.isAuraActive()) {
            // Ren is raised again each tick the aura is down; the armor ends only when that fails.
            AbilityRegistry.toggleRen(sp, true);
            if (!c.isAuraActive()) {
                end(sp, "§cPain Packer ends: your aura is spent");
                return;
            }
        }
        // Emits the idle aura on every fourth value of f_19797_.
        if (sp.f_19797_ % 4 == 0) {
            level.m_8767_(CRIMSON, sp.m_20185_(), sp.m_20186_() + 0.9, sp.m_20189_(), 2, 0.35, 0.8, 0.35, 0.0);
        }
        // Uses heatShielded, so this also runs in the tail window after the sun has gone out.
        if (heatShielded(sp) && sp.m_6060_()) sp.m_20095_();
    }

    // ---- the sun ----

    public static void risingSun(ServerPlayer sp) {
        // Uses the sun's level threshold; beyond the gate, checks run as dimension, one sun per
        // caster, cooldown, pain, then energy.
        Combat c = gate(sp, PainPackerTuning.SUN_MIN_LEVEL, "Rising Sun");
        if (c == null) return;
        if (!(sp.m_9236_() instanceof ServerLevel level)) return;
        if (SUNS.containsKey(sp.m_20148_())) {
            msg(sp, "§6Your sun is still in the sky");
            return;
        }
        if (!ready(sp, SUN_READY, "Rising Sun", level.m_46467_())) return;
        float pain = pain(sp);
        if (pain < SUN_MIN) {
            msg(sp, "§cYou have not suffered enough: Rising Sun needs " + num(SUN_MIN)
                    + " pain (you have " + num(pain) + ")");
            return;
        }
        if (c.getCurrentEnergy() < SUN_COST) {
            msg(sp, "§cNot enough energy");
            return;
        }
        // Energy is spent before the position is worked out; nothing after this point refunds it.
        c.consumeEnergy(SUN_COST);

        // Depth of pain past the minimum, 0 to 1: pain 33 gives (33 - 6) / 54 = 0.5. The 0.001
        // floor keeps the divisor above zero if the two constants meet.
        float deep = Mth.m_14036_((pain - SUN_MIN) / Math.max(0.001f, PAIN_CAP - SUN_MIN), 0.0f, 1.0f);
        // At depth 0.5 this gives diameter 4.5, range 35 and burn 700 ticks.
        float diameter = Mth.m_14179_(deep, SUN_MIN_DIAM, SUN_MAX_DIAM);
        float range = Mth.m_14179_(deep, SUN_MIN_RANGE, SUN_MAX_RANGE);
        int burn = Math.round(Mth.m_14179_(deep, SUN_MIN_BURN, SUN_MAX_BURN));
        // Interpolated by depth, then raised linearly by hatsu level.
        float dps = Mth.m_14179_(deep, PainPackerTuning.SUN_DPS_MIN, PainPackerTuning.SUN_DPS_MAX) + c.getHatsuLevel() * PainPackerTuning.SUN_DPS_PER_LEVEL;
        dps *= Vows.power(sp, "rising_sun");
        // Scaled to one hit per SUN_HIT_INTERVAL ticks: dps 8 gives 4 per hit, two hits per 20
        // ticks.
        float perHit = dps * SUN_HIT_INTERVAL / 20.0f;

        Vec3 from = sp.m_20182_().m_82520_(0, sp.m_20206_(), 0);
        // Bigger suns rise higher: diameter 4.5 adds 6.75 to the tuning base.
        double height = PainPackerTuning.SUN_HEIGHT_BASE + diameter * SUN_RISE_BASE * 3.0f;
        // Traces upward to the top edge of the planned sun, against block colliders with fluids
        // ignored.
        BlockHitResult up = level.m_45547_(new ClipContext(from, from.m_82520_(0, height + diameter * 0.5, 0),
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, sp));
        if (up.m_6662_() != HitResult.Type.MISS) {
            // A ceiling lowers the sun so its top sits 0.5 below the hit, but never under 2.
            // Example: hit 10 above, diameter 4, gives 10 - 2 - 0.5 = 7.5.
            height = Math.max(2.0, up.m_82450_().f_82480_ - from.f_82480_ - diameter * 0.5 - 0.5);
        }
        Vec3 pos = from.m_82520_(0, height, 0);

        // Casting spends the whole pool, so the next sun must be earned from fresh damage.
        PAIN.remove(sp.m_20148_());
        // Both this map and ChainManager get the cooldown; ready consults ChainManager with the
        // time left here.
        SUN_READY.put(sp.m_20148_(), level.m_46467_() + SUN_COOLDOWN);
        ChainManager.startCooldown(sp, "Rising Sun", SUN_COOLDOWN);
        int deploy = PainPackerTuning.SUN_DEPLOY_TICKS;
        Sun sun = new Sun(SUN_IDS.getAndIncrement(), level.m_46472_(), pos,
                diameter, range, perHit, deploy, deploy + burn);
        SUNS.put(sp.m_20148_(), sun);

        // Sent to players within 256 of the sun; the packet carries a start point near the caster
        // plus deploy and life so the client can show the rise.
        AddonNetwork.sendToNear(PacketPainFx.sun(sun.id,
                new Vec3(sp.m_20185_(), sp.m_20188_() + 0.4, sp.m_20189_()), pos, diameter, range, deploy, sun.life),
                level, pos, 256.0);
        sp.m_21011_(InteractionHand.MAIN_HAND, true);
        anim(sp, "aura_up");
        level.m_5594_(null, sp.m_20183_(), SoundEvents.f_11874_, SoundSource.PLAYERS, 1.2f, 0.6f);
        level.m_5594_(null, sp.m_20183_(), SoundEvents.f_11705_, SoundSource.PLAYERS, 1.0f, 0.5f);
        level.m_8767_(ParticleTypes.f_123744_, sp.m_20185_(), sp.m_20188_() + 0.4, sp.m_20189_(), 25, 0.2, 0.2, 0.2, 0.15);
        // Only the message differs here; whether the caster is burned is decided on each hit in
        // burn.
        if (isArmored(sp)) {
            msg(sp, "§6Rising Sun: " + num(diameter) + " blocks, " + num(range) + " block reach §7(the armor shields you from the heat)");
        } else {
            msg(sp, "§6Rising Sun: " + num(diameter) + " blocks, " + num(range) + " block reach §c(no armor: the heat will burn you too)");
        }
    }

    private static void endSun(ServerPlayer sp) {
        // Removal first makes a second call a no-op.
        Sun s = SUNS.remove(sp.m_20148_());
        if (s == null) return;
        setHeat(sp, false);
        // Starts the tail window even when unarmored; heatShielded still requires the armor.
        HEAT_SHIELD_UNTIL.put(sp.m_20148_(), sp.m_9236_().m_46467_() + HEAT_SHIELD_TAIL);
        if (sp.m_9236_() instanceof ServerLevel level) {
            AddonNetwork.sendToNear(PacketPainFx.sunEnd(s.id), level, s.pos, 256.0);
            level.m_6263_(null, s.pos.f_82479_, s.pos.f_82480_, s.pos.f_82481_,
                    SoundEvents.f_11937_, SoundSource.PLAYERS, 3.0f, 0.5f);
        }
        msg(sp, "§7The sun goes out");
    }

    private static void setHeat(ServerPlayer sp, boolean on) {
        // Set add or remove reports whether membership changed, so a packet goes out only on a
        // real change.
        boolean changed = on ? HEAT.add(sp.m_20148_()) : HEAT.remove(sp.m_20148_());
        if (changed) {
            AddonNetwork.sendToTrackingAndSelf(PacketPainFx.heat(sp.m_19879_(), on), sp);
        }
    }

    private static void tickSun(ServerPlayer sp, ServerLevel level) {
        Sun s = SUNS.get(sp.m_20148_());
        if (s == null) return;
        // The sun ends when the m_6084_ check fails or the caster's level key no longer equals the
        // one stored at cast.
        if (!sp.m_6084_() || sp.m_9236_().m_46472_() != s.dim) {
            endSun(sp);
            return;
        }
        s.age++;
        // With deploy D and burn 700 the sun ends on the tick age reaches D + 700, so hits can
        // land at ages D through D + 699.
        if (s.age >= s.life) {
            endSun(sp);
            return;
        }
        if (s.age == s.deploy) {
            // The deployment bloom.
            level.m_6263_(null, s.pos.f_82479_, s.pos.f_82480_, s.pos.f_82481_,
                    SoundEvents.f_12090_, SoundSource.PLAYERS, 4.0f, 0.5f);
            level.m_6263_(null, s.pos.f_82479_, s.pos.f_82480_, s.pos.f_82481_,
                    SoundEvents.f_11913_, SoundSource.PLAYERS, 3.0f, 0.5f);
            level.m_6263_(null, s.pos.f_82479_, s.pos.f_82480_, s.pos.f_82481_,
                    SoundEvents.f_11736_, SoundSource.PLAYERS, 3.0f, 0.5f);
            level.m_8767_(ParticleTypes.f_123747_, s.pos.f_82479_, s.pos.f_82480_, s.pos.f_82481_, 1, 0.0, 0.0, 0.0, 0.0);
            // Ring of 24 points at half the diameter plus 0.5; with a particle count of 0 the
            // offsets act as a direction scaled by 0.6, pushing the ring outward.
            int ring = 24;
            double rad = s.diameter * 0.5 + 0.5;
            for (int i = 0; i < ring; i++) {
                double a = Math.PI * 2.0 * i / ring;
                level.m_8767_(ParticleTypes.f_123744_, s.pos.f_82479_ + Math.cos(a) * rad,
                        s.pos.f_82480_, s.pos.f_82481_ + Math.sin(a) * rad, 0, Math.cos(a), 0.0, Math.sin(a), 0.6);
            }
        }
        // Before deployment the sun makes no ambient sound, heat or hits.
        if (s.age < s.deploy) return;

        // These cues key on total age, not age since deployment, so the first one can come at any
        // point after deploy.
        if (s.age % 60 == 0) {
            level.m_6263_(null, s.pos.f_82479_, s.pos.f_82480_, s.pos.f_82481_,
                    SoundEvents.f_11936_, SoundSource.PLAYERS, 4.0f, 0.6f);
        }
        if (s.age % 90 == 0) {
            level.m_6263_(null, s.pos.f_82479_, s.pos.f_82480_, s.pos.f_82481_,
                    SoundEvents.f_12090_, SoundSource.PLAYERS, 2.0f, 0.4f);
        }
        if (s.age % 25 == 0) {
            level.m_6263_(null, s.pos.f_82479_, s.pos.f_82480_, s.pos.f_82481_,
                    SoundEvents.f_12089_, SoundSource.PLAYERS, 1.5f, 1.3f + level.f_46441_.m_188501_() * 0.5f);
        }

        // The heat: an armored caster glows and is shielded from their own sun.
        boolean armored = isArmored(sp);
        // Brings HEAT into line with the armor state either way, so taking the armor off mid-sun
        // clears the glow.
        if (armored != HEAT.contains(sp.m_20148_())) setHeat(sp, armored);
        if (armored && sp.f_19797_ % 4 == 0) {
            level.m_8767_(ParticleTypes.f_123744_, sp.m_20185_(), sp.m_20186_() + 1.0, sp.m_20189_(), 3, 0.35, 0.8, 0.35, 0.02);
            level.m_8767_(ParticleTypes.f_175834_, sp.m_20185_(), sp.m_20186_() + 1.8, sp.m_20189_(), 2, 0.2, 0.2, 0.2, 0.04);
        }
        if (armored) {
            // Renewed every tick while armored, so the shield lasts HEAT_SHIELD_TAIL ticks past
            // the last armored tick.
            HEAT_SHIELD_UNTIL.put(sp.m_20148_(), level.m_46467_() + HEAT_SHIELD_TAIL);
            if (sp.m_6060_()) sp.m_20095_();
        }

        // Hits on the deploy tick and every 10 ticks after: with deploy 40, ages 40, 50, 60 and so
        // on.
        if ((s.age - s.deploy) % SUN_HIT_INTERVAL != 0) return;
        burn(sp, level, s, armored);
    }

    /** The burn ticks: allies are spared; blocked line of sight only weakens the heat. */
    private static void burn(ServerPlayer sp, ServerLevel level, Sun s, boolean armored) {
        // A cube of half-size range gathers candidates; the distance check below trims it to a
        // sphere.
        AABB box = new AABB(s.pos, s.pos).m_82400_(s.range);
        DamageSource src = heatSource(level, sp);
        for (LivingEntity le : level.m_6443_(LivingEntity.class, box,
                e -> e.m_6084_() && !(e instanceof ArmorStand))) {
            // The armored caster is shielded; allies and creative or
            // spectator players are never burned.
            if (le == sp) {
                // An unarmored caster falls through and is burned by their own sun.
                if (armored) continue;
            } else if (AllianceUtils.isAlly(le, sp)
                    || (le instanceof Player p && (p.m_7500_() || p.m_5833_()))) {
                continue;
            }
            Vec3 mid = le.m_20182_().m_82520_(0, le.m_20206_() * 0.5, 0);
            double dist = mid.m_82554_(s.pos);
            if (dist > s.range) continue;
            // Linear falloff from full damage at the center to half at the edge: distance 17.5 in
            // a range of 35 gives 0.75.
            float falloff = 1.0f - 0.5f * (float) (dist / s.range);
            // Traces from the sun to the target, with the target passed as the trace's entity.
            BlockHitResult line = level.m_45547_(new ClipContext(s.pos, mid,
                    ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, le));
            // Without line of sight the heat still gets through, at 35%.
            boolean open = line.m_6662_() == HitResult.Type.MISS;
            // Example: 4 per hit at falloff 0.75 with open sight gives 3; a blocked line
            // multiplies by the shelter factor.
            float amount = s.damagePerHit * falloff * (open ? 1.0f : PainPackerTuning.SUN_SHELTER_MULT);
            if (amount <= 0.0f) continue;
            // Velocity is saved before the hit and restored after, so the burn leaves the target's
            // motion as it was.
            Vec3 keep = le.m_20184_();
            le.f_19802_ = 0;
            // The caster is hurt through a source from the level's damage sources; everyone else
            // goes through Vows.hatsuHurt with the owner-linked heat source.
            if (le == sp) sp.m_6469_(level.m_269111_().m_269387_(), amount);
            else Vows.hatsuHurt(le, src, amount);
            le.m_20256_(keep);
            // Ignition needs open sight; sheltered targets take the reduced damage only.
            if (open) le.m_20254_(PainPackerTuning.SUN_IGNITE_SECONDS);
            double w = le.m_20205_() * 0.5;
            level.m_8767_(ParticleTypes.f_123744_, le.m_20185_(), le.m_20186_() + le.m_20206_() * 0.5, le.m_20189_(),
                    5, w, le.m_20206_() * 0.3, w, 0.02);
            level.m_8767_(EMBER, le.m_20185_(), le.m_20186_() + le.m_20206_() * 0.5, le.m_20189_(),
                    3, w, le.m_20206_() * 0.3, w, 0.0);
        }
    }

    // ---- the hub lifecycle ----

    public static void tick(ServerPlayer sp) {
        // Only server levels run this kit's ticks.
        if (!(sp.m_9236_() instanceof ServerLevel level)) return;
        UUID id = sp.m_20148_();
        Combat c = Combat.get(sp);
        if (!canUse(c)) {
            // Hatsu is no longer Pain Packer: clear everything, without a message.
            if (ARMOR.contains(id) || SUNS.containsKey(id) || PAIN.containsKey(id)) clear(sp);
            return;
        }
        // Armor upkeep runs before the sun, so armor dropped this tick already counts as unarmored
        // in tickSun.
        decayPain(sp, level.m_46467_());
        tickArmor(sp, level, c);
        tickSun(sp, level);
    }

    /**
     * Replays armor and heat to a single viewer; sun state is not part of this replay.
     */
    public static void sendTo(ServerPlayer owner, ServerPlayer viewer) {
        if (ARMOR.contains(owner.m_20148_())) {
            AddonNetwork.sendToPlayer(PacketPainFx.armor(owner.m_19879_(), true), viewer);
        }
        if (HEAT.contains(owner.m_20148_())) {
            AddonNetwork.sendToPlayer(PacketPainFx.heat(owner.m_19879_(), true), viewer);
        }
    }

    public static void clear(Player p) {
        UUID id = p.m_20148_();
        // Server players get end packets for whatever was active; any other player is cleared
        // silently.
        if (p instanceof ServerPlayer sp) {
            if (ARMOR.remove(id)) {
                AddonNetwork.sendToTrackingAndSelf(PacketPainFx.armor(sp.m_19879_(), false), sp);
            }
            if (HEAT.remove(id)) {
                AddonNetwork.sendToTrackingAndSelf(PacketPainFx.heat(sp.m_19879_(), false), sp);
            }
            Sun s = SUNS.remove(id);
            if (s != null && sp.m_9236_() instanceof ServerLevel level) {
                AddonNetwork.sendToNear(PacketPainFx.sunEnd(s.id), level, s.pos, 256.0);
            }
        } else {
            ARMOR.remove(id);
            HEAT.remove(id);
            SUNS.remove(id);
        }
        // Cooldowns and the shield window go too, so a cleared player can form the armor and cast
        // the sun again at once.
        PAIN.remove(id);
        LAST_HURT.remove(id);
        LAST_PAIN_MSG.remove(id);
        ARMOR_READY.remove(id);
        SUN_READY.remove(id);
        HEAT_SHIELD_UNTIL.remove(id);
    }

    /**
     * Empties every map and set with no packets, so clients keep whatever visuals they last got.
     */
    public static void reset() {
        PAIN.clear();
        LAST_HURT.clear();
        LAST_PAIN_MSG.clear();
        ARMOR.clear();
        HEAT.clear();
        ARMOR_READY.clear();
        SUN_READY.clear();
        HEAT_SHIELD_UNTIL.clear();
        SUNS.clear();
    }
}
