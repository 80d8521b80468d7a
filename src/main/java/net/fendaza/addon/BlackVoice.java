package net.fendaza.addon;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;

import net.fendaza.abilities.AbilityRegistry;
import net.fendaza.abilities.Combat;
import net.fendaza.addon.network.AddonNetwork;
import net.fendaza.addon.network.PacketBvAuto;
import net.fendaza.utils.AllianceUtils;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.ProjectileUtil;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.Tags;
import net.minecraftforge.server.ServerLifecycleHooks;

/**
 * <b>Black Voice</b> (Shalnark): a phone and its antennas.
 *
 * <ul>
 *   <li><b>H</b> -&gt; take the phone out, or put it away.</li>
 *   <li><b>Right-click</b> a mob with the phone -&gt; plant an antenna: the mob becomes an ally that
 *       follows you and defends you and your other bodies.</li>
 *   <li><b>Shift+Z</b> with the phone -&gt; move your mind into an antenna'd body. Your own body stays
 *       behind as a decoy; you have no Nen and no hands of your own, you strike with the body.
 *       <b>Z</b> brings you back.</li>
 *   <li><b>Hold Z</b> with the phone -&gt; stick the needle into yourself: Auto Pilot walks you to the
 *       nearest enemy and strikes it, with Ten doubled.</li>
 * </ul>
 */
public final class BlackVoice {

    public static final int KIT = 23;
    private static final String NAME = "Black Voice";
    private static final String AUTO = "Auto Pilot";

    /** UUID of the player this phone belongs to. */
    private static final String OWNER_TAG = "Owner";

    private BlackVoice() { }

    private static final class State {
        /** antenna'd body -> game time its antenna runs out, oldest first */
        final LinkedHashMap<UUID, Long> antennas = new LinkedHashMap<>();
        /**
         * Cooldowns and counters in ticks; serverTick counts the cooldowns down.
         */
        int implantCd, attackCd, upkeepTicks;
        /** possession: the body worn, the decoy left behind and where the own body stands */
        UUID body, decoy;
        ResourceKey<Level> homeDim;
        Vec3 home;
        float homeYaw, homePitch;
        /** Z: the raw key state, ticks held, and whether this press was already used */
        boolean zHeld, zUsed;
        int zTicks;
        /** Auto Pilot: ticks left, ticks until it may be set again, the next strike, the enemy */
        int autoTicks, autoCd, autoStrike;
        UUID autoTarget;
    }

    /**
     * Keyed by player uuid. Held in memory only, for the whole server.
     */
    private static final Map<UUID, State> STATES = new HashMap<>();
    /** antenna'd body -> owner uuid */
    private static final Map<UUID, UUID> CONTROLLER = new HashMap<>();
    /** body being worn -> the player wearing it */
    private static final Map<UUID, UUID> POSSESSED = new HashMap<>();

    public static boolean canUse(Combat c) {
        return c != null && c.getCurrentKit() == KIT;
    }

    private static State state(ServerPlayer sp) {
        return STATES.computeIfAbsent(sp.m_20148_(), k -> new State());
    }

    // ------------------------------------------------------------------ helpers

    private static void msg(ServerPlayer sp, String text) {
        sp.m_5661_(Component.m_237113_(text), true);
    }

    private static void sound(ServerLevel level, Entity at, SoundEvent ev, float vol, float pitch) {
        level.m_5594_(null, at.m_20183_(), ev, SoundSource.PLAYERS, vol, pitch);
    }

    /** Common refusals: kit, level, Forced Zetsu, stun. Returns the combat instance when the call may proceed. */
    private static Combat gate(ServerPlayer sp, int minLevel, String what) {
        Combat c = Combat.get(sp);
        if (c == null || !sp.m_6084_()) return null;
        if (!canUse(c)) {
            msg(sp, "§cYour Hatsu is not " + NAME);
            return null;
        }
        if (c.getHatsuLevel() < minLevel) {
            msg(sp, "§c" + what + " unlocks at Level " + minLevel);
            return null;
        }
        if (ExtrasHooks.hatsuForced(sp)) {
            msg(sp, "§5Forced Zetsu: the antennas go dead");
            return null;
        }
        // A stun refuses silently, with no message.
        if (HatsuEffects.isStunned(sp)) return null;
        return c;
    }

    /**
     * Nothing is taken when the energy is short.
     */
    private static boolean pay(ServerPlayer sp, Combat c, float cost) {
        if (c.getCurrentEnergy() < cost) {
            msg(sp, "§cNot enough energy");
            return false;
        }
        c.consumeEnergy(cost);
        return true;
    }

    /** Living things the user may fight: not the user, not dead, not an ally, no creative or spectator player. */
    private static boolean hostile(ServerPlayer sp, Entity e) {
        if (!(e instanceof LivingEntity le) || le == sp || !le.m_6084_()) return false;
        // Creative and spectator players are never fought.
        if (e instanceof Player p && (p.m_7500_() || p.m_5833_())) return false;
        return !AllianceUtils.isAlly(e, sp);
    }

    // ------------------------------------------------------------------ registration
    //
    // Black Voice has no hotbar ability: H, the phone and Z drive it.

    public static String[] extend(String[] base, Combat c) {
        // Black Voice adds no abilities; the list comes back unchanged.
        return base;
    }

    public static void registerAll(Map<String, Consumer<ServerPlayer>> handlers) {
    }

    public static String displayName(String id) {
        return null;
    }

    // ------------------------------------------------------------------ the phone

    public static boolean isPhone(ItemStack st) {
        return st != null && !st.m_41619_() && BlackVoiceItems.PHONE != null && st.m_150930_(BlackVoiceItems.PHONE);
    }

    /** Whether this phone carries this player's uuid. */
    private static boolean isOwnPhone(ItemStack st, Player p) {
        // A phone without an owner tag, or with another player's uuid, does not count.
        if (!isPhone(st) || !st.m_41782_() || !st.m_41783_().m_128403_(OWNER_TAG)) return false;
        return p.m_20148_().equals(st.m_41783_().m_128342_(OWNER_TAG));
    }

    private static boolean holdingPhone(Player p) {
        return isOwnPhone(p.m_21205_(), p) || isOwnPhone(p.m_21206_(), p);
    }

    private static boolean hasPhone(Player p) {
        for (ItemStack st : p.m_150109_().f_35974_) if (isOwnPhone(st, p)) return true;
        for (ItemStack st : p.m_150109_().f_35976_) if (isOwnPhone(st, p)) return true;
        return false;
    }

    /** The phone goes into an empty hand, else into the inventory, else it is dropped at the player. */
    private static void givePhone(ServerPlayer sp) {
        ItemStack st = new ItemStack(BlackVoiceItems.PHONE);
        st.m_41784_().m_128362_(OWNER_TAG, sp.m_20148_());
        st.m_41784_().m_128359_("OwnerName", sp.m_7755_().getString());
        // Main hand first, then off hand, then inventory. If all fail, it drops at the player.
        if (sp.m_21205_().m_41619_()) sp.m_21008_(InteractionHand.MAIN_HAND, st);
        else if (sp.m_21206_().m_41619_()) sp.m_21008_(InteractionHand.OFF_HAND, st);
        else if (!sp.m_150109_().m_36054_(st)) sp.m_36176_(st, false);
    }

    /** Removes this player's phones wherever they are, and nobody else's. */
    private static void removePhones(ServerPlayer sp) {
        for (int i = 0; i < sp.m_150109_().f_35974_.size(); i++)
            if (isOwnPhone(sp.m_150109_().f_35974_.get(i), sp)) sp.m_150109_().f_35974_.set(i, ItemStack.f_41583_);
        for (int i = 0; i < sp.m_150109_().f_35976_.size(); i++)
            if (isOwnPhone(sp.m_150109_().f_35976_.get(i), sp)) sp.m_150109_().f_35976_.set(i, ItemStack.f_41583_);
    }

    /** Strips phones from a collection of drops. */
    public static void stripPhoneDrops(Collection<ItemEntity> drops) {
        // Removes every phone, whoever owns it.
        drops.removeIf(ie -> isPhone(ie.m_32055_()));
    }

    /** H: take the phone out, or put it away. */
    public static void togglePhone(ServerPlayer sp) {
        Combat c = Combat.get(sp);
        if (c == null || !sp.m_6084_()) return;
        if (!canUse(c)) { msg(sp, "§cYour Hatsu is not " + NAME); return; }
        // Putting the phone away is always allowed; the antennas stay where they are.
        if (hasPhone(sp)) {
            removePhones(sp);
            msg(sp, "§7The phone is put away");
            return;
        }
        if (gate(sp, BlackVoiceTuning.IMPLANT_MIN_LEVEL, NAME) == null) return;
        givePhone(sp);
        if (sp.m_9236_() instanceof ServerLevel level) sound(level, sp, SoundEvents.f_11713_, 0.6f, 1.6f);
        msg(sp, "§5Black Voice: §fright-click someone to plant an antenna, Shift+Z to take over a body");
    }

    // ------------------------------------------------------------------ antennas

    public static boolean isAntenna(Entity e) {
        return e != null && CONTROLLER.containsKey(e.m_20148_());
    }

    /** The player holding an antenna in this entity, or null. */
    public static UUID controllerOf(UUID entity) {
        return entity == null ? null : CONTROLLER.get(entity);
    }

    /** True between an owner and an antenna'd body of theirs, and between two bodies of the same owner. */
    public static boolean areAllies(Entity a, Entity b) {
        if (a == null || b == null) return false;
        UUID ca = CONTROLLER.get(a.m_20148_());
        UUID cb = CONTROLLER.get(b.m_20148_());
        // Symmetric: either side may be the owner. Two bodies match only through the same non-null
        // controller.
        if (ca != null && (ca.equals(b.m_20148_()) || ca.equals(cb))) return true;
        return cb != null && cb.equals(a.m_20148_());
    }

    /** How many antennas a level holds: one per LEVELS_PER_ANTENNA levels, at least one, at most MAX_ANTENNAS. */
    private static int maxAntennas(int level) {
        // With 3 levels per antenna, level 7 holds 2. Levels 1 and 2 still hold 1.
        return Math.min(BlackVoiceTuning.MAX_ANTENNAS, Math.max(1, level / BlackVoiceTuning.LEVELS_PER_ANTENNA));
    }

    private static boolean takenByOther(Entity e) {
        return isAntenna(e) || IllumiNeedles.isControlled(e) || Puppeteer.isPuppet(e)
                || SkillHunter.controllerOf(e.m_20148_()) != null;
    }

    /** A main-hand right-click on an entity. True consumes the click. */
    public static boolean handleRightClick(ServerPlayer sp, Entity target) {
        // Main hand only, and only this player's own phone. A false return lets the normal
        // interaction go on.
        if (!isOwnPhone(sp.m_21205_(), sp)) return false;
        if (!(target instanceof Mob m)) {
            if (target instanceof LivingEntity) msg(sp, "§cThe antenna only takes on mobs");
            return false;
        }
        if (!m.m_6084_()) return false;
        // A boss still consumes the click, so the normal interaction does not run.
        if (m.m_6095_().m_204039_(Tags.EntityTypes.BOSSES)) {
            msg(sp, "§cA boss's will is too strong for the antenna");
            return true;
        }
        // Checked before takenByOther, which would also match the player's own antenna.
        if (sp.m_20148_().equals(CONTROLLER.get(m.m_20148_()))) {
            msg(sp, "§7That one already carries your antenna");
            return true;
        }
        if (takenByOther(m)) {
            msg(sp, "§cAlready controlled");
            return true;
        }
        Combat c = gate(sp, BlackVoiceTuning.IMPLANT_MIN_LEVEL, NAME);
        if (c == null) return true;
        State s = state(sp);
        if (ChainManager.onCooldown(sp, NAME, s.implantCd)) return true;
        int max = maxAntennas(c.getHatsuLevel());
        // The cap and the cooldown are checked before paying, so a refusal costs nothing.
        if (s.antennas.size() >= max) {
            msg(sp, "§cYou cannot hold more than " + max + " antennas");
            return true;
        }
        if (!pay(sp, c, BlackVoiceTuning.IMPLANT_COST)) return true;

        // Cost is paid before anything is recorded.
        s.implantCd = BlackVoiceTuning.IMPLANT_COOLDOWN_TICKS;
        ChainManager.startCooldown(sp, NAME, BlackVoiceTuning.IMPLANT_COOLDOWN_TICKS);
        // Expiry is stored as absolute game time: now 1000 plus 6000 antenna ticks runs out at
        // 7000.
        s.antennas.put(m.m_20148_(), sp.m_9236_().m_46467_() + BlackVoiceTuning.ANTENNA_TICKS);
        CONTROLLER.put(m.m_20148_(), sp.m_20148_());
        // keep the body from despawning and drop its old target
        m.m_21530_();
        m.m_6710_(null);

        sp.m_21011_(InteractionHand.MAIN_HAND, true);
        if (sp.m_9236_() instanceof ServerLevel level) {
            level.m_8767_(ParticleTypes.f_175830_, m.m_20185_(), m.m_20186_() + m.m_20206_() + 0.2, m.m_20189_(),
                    15, 0.2, 0.2, 0.2, 0.1);
            sound(level, m, SoundEvents.f_144074_, 1f, 1.6f);
        }
        msg(sp, "§5Antenna planted §8(" + s.antennas.size() + "/" + max + ")");
        return true;
    }

    /** Takes an antenna out: the body is free again. */
    private static void release(MinecraftServer server, UUID body) {
        // Tolerates a body with no antenna. The target is cleared only if the body can be found.
        UUID owner = CONTROLLER.remove(body);
        if (owner != null) {
            State s = STATES.get(owner);
            if (s != null) s.antennas.remove(body);
        }
        if (server != null && HisokaGum.find(server, body) instanceof Mob m) m.m_6710_(null);
    }

    private static void releaseAll(MinecraftServer server, State s) {
        // Copy, because release removes from s.antennas.
        for (UUID id : new ArrayList<>(s.antennas.keySet())) release(server, id);
    }

    // ------------------------------------------------------------------ possession

    public static boolean isPossessing(LivingEntity e) {
        if (e == null) return false;
        State s = STATES.get(e.m_20148_());
        return s != null && s.body != null;
    }

    /** No hands of your own while your mind is in another body. */
    public static boolean isHandsLocked(Player p) {
        return isPossessing(p);
    }

    /** The player wearing this body, or null. */
    public static ServerPlayer possessorOf(UUID body) {
        UUID id = body == null ? null : POSSESSED.get(body);
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        // Null when the body is not worn, no server is running, or the wearer is offline.
        return id == null || server == null ? null : server.m_6846_().m_11259_(id);
    }

    /** Z state from the client: a press takes over a body (with Shift) or comes back; a hold sets Auto Pilot. */
    public static void setZHeld(ServerPlayer sp, boolean held) {
        State s = STATES.get(sp.m_20148_());
        // State is only created on a press by a Black Voice user, so a release or a key from
        // another kit allocates nothing.
        if (s == null) {
            if (!held || !canUse(Combat.get(sp))) return;
            s = state(sp);
        }
        // Rising edge only: repeated "held" reports while the key stays down do not count as a new
        // press.
        boolean pressed = held && !s.zHeld;
        s.zHeld = held;
        if (!held) {
            s.zTicks = 0;
            s.zUsed = false;
            return;
        }
        if (!pressed) return;
        // While possessing, any Z press comes back. Shift+Z takes over a body. A plain press does
        // nothing here; serverTick counts it as a hold toward Auto Pilot.
        if (s.body != null) {
            // zUsed marks this press as spent, so the same hold cannot also start Auto Pilot.
            s.zUsed = true;
            returnToBody(sp, "§7You come back to your body");
        } else if (sp.m_6144_()) {
            s.zUsed = true;
            possess(sp, s);
        }
    }

    /** The antenna'd body of this player in the crosshair, else the nearest one, within CONTROL_RANGE. */
    private static Mob pickBody(ServerPlayer sp, State s, ServerLevel level) {
        double range = BlackVoiceTuning.CONTROL_RANGE;
        Vec3 eye = sp.m_146892_();
        Vec3 look = sp.m_20154_();
        // The ray only hits this player's own living antenna'd mobs.
        EntityHitResult hit = ProjectileUtil.m_37304_(level, sp, eye, eye.m_82549_(look.m_82490_(range)),
                sp.m_20191_().m_82369_(look.m_82490_(range)).m_82400_(1.0),
                e -> e instanceof Mob && e.m_6084_() && s.antennas.containsKey(e.m_20148_()));
        if (hit != null && hit.m_82443_() instanceof Mob m) return m;
        Mob best = null;
        // Only bodies within CONTROL_RANGE count. On equal distance, the later (newer) antenna
        // wins.
        double bd = range * range;
        for (UUID id : s.antennas.keySet()) {
            if (!(level.m_8791_(id) instanceof Mob m) || !m.m_6084_()) continue;
            double d = m.m_20280_(sp);
            if (d <= bd) {
                bd = d;
                best = m;
            }
        }
        return best;
    }

    private static void possess(ServerPlayer sp, State s) {
        if (!holdingPhone(sp)) {
            msg(sp, "§7Hold the phone to take over a body");
            return;
        }
        Combat c = gate(sp, BlackVoiceTuning.CONTROL_MIN_LEVEL, "Taking over a body");
        if (c == null || !(sp.m_9236_() instanceof ServerLevel level)) return;
        Mob body = pickBody(sp, s, level);
        if (body == null) {
            msg(sp, "§cNo antenna'd body in range");
            return;
        }
        if (!pay(sp, c, BlackVoiceTuning.POSSESS_COST)) return;

        // the own body stays behind as a decoy with the player's look and health
        SmokeCloneEntity decoy = new SmokeCloneEntity(HxHEntities.SMOKE_CLONE.get(), level);
        decoy.copyLook(sp);
        decoy.setup(sp, c.getHatsuLevel());
        decoy.makeDecoy(sp);
        decoy.m_7678_(sp.m_20185_(), sp.m_20186_(), sp.m_20189_(), sp.m_146908_(), sp.m_146909_());
        decoy.m_5616_(sp.m_146908_());
        // If the decoy cannot be added to the level, no possession state is set.
        if (!level.m_7967_(decoy)) return;

        // Home is saved before the player is moved into the body.
        s.body = body.m_20148_();
        s.decoy = decoy.m_20148_();
        s.homeDim = level.m_46472_();
        s.home = sp.m_20182_();
        s.homeYaw = sp.m_146908_();
        s.homePitch = sp.m_146909_();
        s.upkeepTicks = 0;
        s.attackCd = 0;
        POSSESSED.put(s.body, sp.m_20148_());

        // no Nen in a borrowed body: the own Ren goes out
        if (c.isAuraActive()) AbilityRegistry.toggleRen(sp, false);
        body.m_6710_(null);
        body.m_21573_().m_26573_();
        body.m_21557_(true);
        level.m_8767_(ParticleTypes.f_175830_, body.m_20185_(), body.m_20186_() + body.m_20206_() + 0.2, body.m_20189_(),
                20, 0.3, 0.3, 0.3, 0.1);
        sound(level, sp, SoundEvents.f_11745_, 1f, 0.7f);
        sp.m_6842_(true);
        // The player is moved onto the body's spot and keeps their own look.
        sp.m_8999_(level, body.m_20185_(), body.m_20186_(), body.m_20189_(), sp.m_146908_(), sp.m_146909_());
        msg(sp, "§5You take over " + body.m_7755_().getString() + " §7- Z to come back");
    }

    /** Ends a possession: the body is let go, the decoy vanishes and the player stands where it stood. */
    public static void returnToBody(ServerPlayer sp, String message) {
        State s = STATES.get(sp.m_20148_());
        if (s == null || s.body == null) return;
        MinecraftServer server = sp.f_8924_;
        // Unmapped first, so the body no longer counts as worn while it is being let go.
        POSSESSED.remove(s.body);
        if (HisokaGum.find(server, s.body) instanceof Mob m) {
            m.m_21557_(false);
            m.m_21573_().m_26573_();
        }
        ServerLevel homeLevel = server.m_129880_(s.homeDim);
        Vec3 at = s.home;
        float yaw = s.homeYaw;
        // The decoy's current spot and level win over the saved home. If the decoy is gone, the
        // player lands at home. With no home level, there is no teleport.
        if (HisokaGum.find(server, s.decoy) instanceof SmokeCloneEntity decoy) {
            at = decoy.m_20182_();
            yaw = decoy.m_146908_();
            if (decoy.m_9236_() instanceof ServerLevel dl) homeLevel = dl;
            decoy.m_146870_();
        }
        s.body = null;
        s.decoy = null;
        sp.m_6842_(false);
        if (homeLevel != null) sp.m_8999_(homeLevel, at.f_82479_, at.f_82480_, at.f_82481_, yaw, s.homePitch);
        if (sp.m_9236_() instanceof ServerLevel level) sound(level, sp, SoundEvents.f_11745_, 0.8f, 1.4f);
        if (message != null) msg(sp, message);
    }

    /** Damage to the decoy is damage to the player's own body; it pulls the mind back first. */
    public static boolean onCloneHurt(SmokeCloneEntity self, DamageSource source, float amount) {
        ServerPlayer owner = null;
        MinecraftServer server = self.m_20194_();
        for (Map.Entry<UUID, State> en : STATES.entrySet()) {
            // The owner is found by a scan over every state, matching the decoy uuid.
            if (self.m_20148_().equals(en.getValue().decoy)) {
                owner = server == null ? null : server.m_6846_().m_11259_(en.getKey());
                break;
            }
        }
        // a decoy nobody comes back to just fades
        if (owner == null) {
            self.dissolve();
            return false;
        }
        // the owner's own blows, or his bodies', do not count
        Entity by = source.m_7639_();
        // Returning false ignores the hit.
        if (by == owner || areAllies(owner, by)) return false;
        // The mind comes back before the damage lands, so the hit is taken in the player's own
        // body.
        if (BlackVoiceTuning.BODY_HURT_BREAKS_CONTROL) returnToBody(owner, "§cYour body is hurt. You come back to it");
        return owner.m_6469_(source, amount);
    }

    /** A left-click while possessing: the body strikes instead of the player. True cancels the vanilla attack. */
    public static boolean onPossessedAttack(ServerPlayer sp, Entity target) {
        State s = STATES.get(sp.m_20148_());
        if (s == null || s.body == null) return false;
        Entity body = HisokaGum.find(sp.f_8924_, s.body);
        // Still returns true, so the player's own hands stay locked even when the body is missing.
        if (!(body instanceof Mob m) || !m.m_6084_()) return true;
        // from inside the body the crosshair finds the body itself: look past it
        if (target == body || target == sp) {
            Vec3 eye = sp.m_146892_();
            Vec3 look = sp.m_20154_();
            double reach = 3.0;
            EntityHitResult hit = ProjectileUtil.m_37304_(sp.m_9236_(), sp, eye, eye.m_82549_(look.m_82490_(reach)),
                    sp.m_20191_().m_82369_(look.m_82490_(reach)).m_82400_(1.0),
                    e -> e != body && e instanceof LivingEntity && e.m_6084_());
            target = hit == null ? null : hit.m_82443_();
        }
        // No target or still on cooldown: the vanilla attack is cancelled and nothing is struck.
        if (target == null || s.attackCd > 0) return true;
        s.attackCd = BlackVoiceTuning.ATTACK_COOLDOWN_TICKS;
        m.m_21011_(InteractionHand.MAIN_HAND, true);
        // Only bodies with an attack damage attribute use their own attack.
        if (m.m_21051_(Attributes.f_22281_) != null) {
            m.m_7327_(target);
        } else {
            // bodies with no attack of their own still hit a little
            target.m_6469_(m.m_269291_().m_269333_(m), BlackVoiceTuning.FALLBACK_ATTACK_DAMAGE);
        }
        return true;
    }

    private static void tickPossession(ServerPlayer sp, State s, Combat c) {
        Entity e = HisokaGum.find(sp.f_8924_, s.body);
        if (!(e instanceof Mob body) || !body.m_6084_()) {
            returnToBody(sp, "§7The body is gone. You come back to your own");
            return;
        }
        // The distance is measured from the saved home spot, not from where the decoy is now.
        // Changing dimension also ends the possession.
        if (s.home != null && (sp.m_9236_().m_46472_() != s.homeDim
                || sp.m_20238_(s.home) > BlackVoiceTuning.CONTROL_RANGE * BlackVoiceTuning.CONTROL_RANGE)) {
            returnToBody(sp, "§7Too far from your body. You come back to it");
            return;
        }
        // Upkeep is charged once per 20 ticks. possess resets the counter, so the first charge
        // falls 20 ticks after taking over.
        if (++s.upkeepTicks >= 20) {
            s.upkeepTicks = 0;
            if (c.getCurrentEnergy() < BlackVoiceTuning.POSSESS_UPKEEP) {
                returnToBody(sp, "§cNot enough energy to stay in the body");
                return;
            }
            c.consumeEnergy(BlackVoiceTuning.POSSESS_UPKEEP);
        }
        // effect changes make the host recompute visibility, so the hiding is kept up every tick
        sp.m_6842_(true);
        // the body goes wherever the mind walks it
        if (body.m_9236_() == sp.m_9236_()) {
            body.m_7678_(sp.m_20185_(), sp.m_20186_(), sp.m_20189_(), sp.m_146908_(), sp.m_146909_());
            body.m_5616_(sp.m_146908_());
            body.m_5618_(sp.m_146908_());
            body.m_20256_(Vec3.f_82478_);
        }
        if (s.attackCd > 0) s.attackCd--;
    }

    // ------------------------------------------------------------------ Auto Pilot

    public static boolean isAutoPilot(Player p) {
        if (p == null) return false;
        State s = STATES.get(p.m_20148_());
        return s != null && s.autoTicks > 0;
    }

    /** Ten and Ren are stronger while the needle has the controls. */
    public static float autoPilotMult(Player p) {
        return isAutoPilot(p) ? BlackVoiceTuning.AUTOPILOT_TEN_REN_MULT : 1.0f;
    }

    private static void startAutoPilot(ServerPlayer sp, State s) {
        Combat c = gate(sp, BlackVoiceTuning.AUTOPILOT_MIN_LEVEL, AUTO);
        if (c == null) return;
        if (ChainManager.onCooldown(sp, AUTO, s.autoCd)) return;
        if (!pay(sp, c, BlackVoiceTuning.AUTOPILOT_COST)) return;
        s.autoTicks = BlackVoiceTuning.AUTOPILOT_TICKS;
        s.autoStrike = 0;
        s.autoTarget = null;
        sp.m_21011_(InteractionHand.MAIN_HAND, true);
        if (sp.m_9236_() instanceof ServerLevel level) {
            level.m_8767_(ParticleTypes.f_175830_, sp.m_20185_(), sp.m_20188_() + 0.3, sp.m_20189_(),
                    20, 0.2, 0.2, 0.2, 0.1);
            sound(level, sp, SoundEvents.f_144074_, 1f, 0.6f);
        }
        msg(sp, "§5Auto Pilot: §fthe needle has the controls");
    }

    private static void stopAutoPilot(ServerPlayer sp, State s, String message) {
        s.autoTicks = 0;
        s.autoTarget = null;
        s.autoCd = BlackVoiceTuning.AUTOPILOT_COOLDOWN_TICKS;
        ChainManager.startCooldown(sp, AUTO, BlackVoiceTuning.AUTOPILOT_COOLDOWN_TICKS);
        // A packet with false hands the controls back to the client.
        AddonNetwork.sendToPlayer(new PacketBvAuto(false, 0f, 0f, 0), sp);
        if (message != null) msg(sp, message);
    }

    /** The enemy Auto Pilot goes for: the one it had while still in range, else the nearest. */
    private static LivingEntity autoTarget(ServerPlayer sp, State s) {
        double range = BlackVoiceTuning.AUTOPILOT_SEARCH_RANGE;
        // The previous enemy is kept only while it is in the same level, still fightable and
        // within range; otherwise a new one is picked.
        if (s.autoTarget != null && HisokaGum.find(sp.f_8924_, s.autoTarget) instanceof LivingEntity t
                && t.m_9236_() == sp.m_9236_() && hostile(sp, t) && t.m_20280_(sp) <= range * range) {
            return t;
        }
        LivingEntity attacker = sp.m_21188_();
        List<LivingEntity> near = sp.m_9236_().m_6443_(LivingEntity.class, sp.m_20191_().m_82400_(range),
                x -> (x instanceof Enemy || x == attacker) && hostile(sp, x) && x.m_20280_(sp) <= range * range);
        LivingEntity best = null;
        double bd = Double.MAX_VALUE;
        for (LivingEntity x : near) {
            double d = x.m_20280_(sp);
            if (d < bd) {
                bd = d;
                best = x;
            }
        }
        // Remembered so the next tick sticks to it. Null when nobody qualifies.
        s.autoTarget = best == null ? null : best.m_20148_();
        return best;
    }

    private static void tickAutoPilot(ServerPlayer sp, State s) {
        // Decrement first: with autoTicks set to N, the Nth call ends it, so the steering runs N-1
        // times.
        if (--s.autoTicks <= 0) {
            stopAutoPilot(sp, s, "§7Auto Pilot: the needle comes out");
            return;
        }
        if (s.autoStrike > 0) s.autoStrike--;
        LivingEntity t = autoTarget(sp, s);
        if (t == null) {
            // nobody to fight: stand still
            AddonNetwork.sendToPlayer(new PacketBvAuto(true, sp.m_146908_(), sp.m_146909_(), 0), sp);
            return;
        }
        double dx = t.m_20185_() - sp.m_20185_();
        double dz = t.m_20189_() - sp.m_20189_();
        // Aims from the eye at the target's mid-height.
        double dy = t.m_20186_() + t.m_20206_() * 0.5 - sp.m_20188_();
        // Converts the angle of (dx, dz) to degrees. Minus 90 because yaw 0 faces +Z: a target
        // straight along +Z gives 90 - 90 = 0, and one along +X gives -90.
        float yaw = (float) (Mth.m_14136_(dz, dx) * (180.0 / Math.PI)) - 90.0f;
        // Negated because looking up is a negative pitch. A target above the eye (dy > 0) gives a
        // pitch below zero.
        float pitch = (float) -(Mth.m_14136_(dy, Math.sqrt(dx * dx + dz * dz)) * (180.0 / Math.PI));
        double dist = sp.m_20270_(t);
        int flags = 0;
        // Walks while farther than the stop range and sprints while still out of striking range.
        if (dist > BlackVoiceTuning.AUTOPILOT_STOP_RANGE) flags |= PacketBvAuto.FORWARD;
        if (dist > BlackVoiceTuning.AUTOPILOT_ATTACK_RANGE) flags |= PacketBvAuto.SPRINT;
        if (sp.f_19862_ && (flags & PacketBvAuto.FORWARD) != 0) flags |= PacketBvAuto.JUMP;
        AddonNetwork.sendToPlayer(new PacketBvAuto(true, yaw, pitch, flags), sp);

        // One strike every AUTOPILOT_ATTACK_INTERVAL ticks. The damage is the player's own attack
        // damage attribute value.
        if (dist <= BlackVoiceTuning.AUTOPILOT_ATTACK_RANGE && s.autoStrike <= 0) {
            s.autoStrike = BlackVoiceTuning.AUTOPILOT_ATTACK_INTERVAL;
            sp.m_21011_(InteractionHand.MAIN_HAND, true);
            t.m_6469_(sp.m_269291_().m_269075_(sp), (float) sp.m_21133_(Attributes.f_22281_));
        }
    }

    // ------------------------------------------------------------------ allies

    /** Something within ALLY_SCAN_RANGE of the body that is after the owner or one of the owner's bodies. */
    private static LivingEntity threat(ServerPlayer owner, Mob m) {
        List<Mob> near = m.m_9236_().m_6443_(Mob.class, m.m_20191_().m_82400_(BlackVoiceTuning.ALLY_SCAN_RANGE),
                x -> x != m && x.m_5448_() != null && hostile(owner, x)
                        && (x.m_5448_() == owner || owner.m_20148_().equals(CONTROLLER.get(x.m_5448_().m_20148_()))));
        Mob best = null;
        double bd = Double.MAX_VALUE;
        for (Mob x : near) {
            double d = x.m_20280_(m);
            if (d < bd) {
                bd = d;
                best = x;
            }
        }
        return best;
    }

    private static void tickAntennas(MinecraftServer server, ServerPlayer sp, State s) {
        long now = sp.m_9236_().m_46467_();
        // Iterate over a copy, because release removes entries from s.antennas.
        for (Map.Entry<UUID, Long> en : new ArrayList<>(s.antennas.entrySet())) {
            UUID id = en.getKey();
            Entity e = HisokaGum.find(server, id);
            // An antenna ends when its time is up or its body is dead. An unloaded body (null) is
            // only freed once its time runs out.
            if (now >= en.getValue() || (e != null && !e.m_6084_())) {
                // If this body is being worn, the mind comes back before the antenna entry goes.
                if (id.equals(s.body)) returnToBody(sp, "§7The antenna runs out. You come back to your body");
                release(server, id);
                // Only a body that is still alive gets the message; a dead one ended by death.
                if (e != null && e.m_6084_()) msg(sp, "§7An antenna runs out");
                continue;
            }
            // unloaded, worn right now, or in another world: leave it be
            if (!(e instanceof Mob m) || id.equals(s.body) || m.m_9236_() != sp.m_9236_()) continue;
            LivingEntity t = m.m_5448_();
            // A target that is no longer fightable (an ally, dead, creative or spectator) is
            // dropped before looking for a new threat.
            if (t != null && !hostile(sp, t)) t = null;
            if (t == null) t = threat(sp, m);
            m.m_6710_(t);
            if (t == null) {
                // ALLY_FOLLOW_DIST_SQ is a squared distance, compared with a squared distance.
                if (m.m_20280_(sp) > BlackVoiceTuning.ALLY_FOLLOW_DIST_SQ) m.m_21573_().m_5624_(sp, 1.2);
                else m.m_21573_().m_26573_();
            }
        }
    }

    // ------------------------------------------------------------------ the world tick

    public static void serverTick(MinecraftServer server) {
        if (server == null || STATES.isEmpty()) return;
        // Antennas are handled once every 10 ticks. Their expiry can therefore run up to 9 ticks
        // late.
        boolean think = server.m_129921_() % 10 == 0;
        // Iterate over a copy, because clear and the logout branch remove entries from STATES
        // during the loop.
        for (Map.Entry<UUID, State> en : new ArrayList<>(STATES.entrySet())) {
            State s = en.getValue();
            ServerPlayer sp = server.m_6846_().m_11259_(en.getKey());
            // The player is no longer on the server: every antenna is freed and the state is
            // dropped.
            if (sp == null) {
                releaseAll(server, s);
                STATES.remove(en.getKey());
                continue;
            }
            Combat c = Combat.get(sp);
            // Dead players keep their state, but nothing of it ticks, cooldowns included.
            if (!sp.m_6084_()) continue;
            // Switching to another kit drops everything, the phone included.
            if (!canUse(c)) {
                clear(sp);
                continue;
            }
            if (s.implantCd > 0) s.implantCd--;
            if (s.autoCd > 0) s.autoCd--;

            if (s.body != null) tickPossession(sp, s, c);
            if (s.autoTicks > 0) tickAutoPilot(sp, s);

            // holding Z with the phone, standing up, sticks the needle in
            if (s.zHeld && !s.zUsed && s.body == null && s.autoTicks <= 0 && !sp.m_6144_() && holdingPhone(sp)) {
                if (++s.zTicks >= BlackVoiceTuning.AUTOPILOT_NEEDLE_HOLD_TICKS) {
                    s.zUsed = true;
                    startAutoPilot(sp, s);
                }
            } else {
                s.zTicks = 0;
            }

            if (think) tickAntennas(server, sp, s);
        }
    }

    // ------------------------------------------------------------------ lifecycle

    /** An antenna'd body died: the mind inside comes back, the antenna is gone. */
    public static void onDeath(LivingEntity e) {
        UUID owner = CONTROLLER.get(e.m_20148_());
        if (owner == null) return;
        MinecraftServer server = e.m_20194_();
        ServerPlayer sp = server == null ? null : server.m_6846_().m_11259_(owner);
        // The mind only comes back if this dying body is the one being worn.
        if (sp != null && POSSESSED.containsKey(e.m_20148_())) returnToBody(sp, "§7The body dies. You come back to your own");
        release(server, e.m_20148_());
    }

    /** The owner died or left: back to the own body, Auto Pilot off, every antenna out. */
    public static void onOwnerGone(ServerPlayer sp) {
        State s = STATES.get(sp.m_20148_());
        if (s == null) return;
        // Come back first while the state is still there, then turn off Auto Pilot, free the
        // antennas, and drop the state last.
        returnToBody(sp, null);
        if (s.autoTicks > 0) stopAutoPilot(sp, s, null);
        releaseAll(sp.f_8924_, s);
        STATES.remove(sp.m_20148_());
    }

    /** Drops everything of this player's Black Voice, the phone included. */
    public static void clear(ServerPlayer sp) {
        onOwnerGone(sp);
        removePhones(sp);
    }

    /** Drops all state. */
    public static void reset() {
        // Only the maps are cleared; no mob, decoy or phone is touched.
        STATES.clear();
        CONTROLLER.clear();
        POSSESSED.clear();
    }
}
