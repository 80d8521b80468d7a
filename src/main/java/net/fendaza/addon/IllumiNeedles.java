/*
 * Runs three needle abilities for players whose current kit is 15: a disguise that copies a
 * studied living entity's appearance, and two ways of taking control of other entities, corpses
 * and people. The selector actions arm a control kind or toggle the disguise. handleRightClick
 * then spends energy, and attach records the target in the owner's State and in the shared puppet
 * maps. serverTick walks every State each tick, counting down cooldowns and dropping owners who
 * left or lost the kit, and every tenth tick steers each body through tickBody, control,
 * pickTarget and follow. release is the one path that removes a puppet from all bookkeeping, and
 * sendTo replays effects to viewers who start tracking late.
 */
package net.fendaza.addon;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;

import net.fendaza.abilities.Combat;
import net.fendaza.addon.network.AddonNetwork;
import net.fendaza.addon.network.PacketNeedleDisguise;
import net.fendaza.addon.network.PacketNeedleFx;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.ai.goal.MeleeAttackGoal;
import net.minecraft.world.entity.ai.goal.RangedAttackGoal;
import net.minecraft.world.entity.ai.goal.RangedBowAttackGoal;
import net.minecraft.world.entity.ai.goal.RangedCrossbowAttackGoal;
import net.minecraft.world.entity.ai.goal.WrappedGoal;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.common.Tags;

/**
 * <b>Illumi's Needles</b>: Body Alteration (take on a studied appearance),
 * Corpse Control (needles in the undead and corpses) and Needle People
 * (needles in living mobs).
 */
public final class IllumiNeedles {
    /**
     * Only static members; no instance is ever made.
     */
    private IllumiNeedles() {}

    /**
     * Kit number that canUse compares with the Combat's current kit; every gate and the tick loop
     * depend on it.
     */
    public static final int KIT = 15;
    /**
     * Ability ids; extend adds them to the selector list and registerAll binds each one to its
     * action, so the same strings must appear in both.
     */
    public static final String BODY_ID = "body_alteration";
    public static final String CORPSE_ID = "corpse_control";
    public static final String PEOPLE_ID = "needle_people";

    /**
     * Effect codes carried by PacketNeedleFx: OFF clears the mark, FOREHEAD marks a corpse or a
     * disguised player, SKULL marks a person; sendTo maps puppet kinds to the same codes.
     */
    public static final int OFF = 0, FOREHEAD = 1, SKULL = 2;
    /**
     * The values 1 and 2 are also stored in KIND, so ARM_CORPSE and ARM_PEOPLE double as the
     * recorded puppet kind.
     */
    private static final int ARM_NONE = 0, ARM_CORPSE = 1, ARM_PEOPLE = 2;
    /**
     * Key inside the player's PlayerPersisted compound where the studied appearance is kept;
     * state() reads it and persist() writes or removes it.
     */
    private static final String SAVE_TAG = "hxh_needles_saved";

    /**
     * Per-owner data, created on first use by state() and kept in STATES until onOwnerGone,
     * serverTick or reset drops it. cooldown is one counter shared by all three abilities, and the
     * two insertion-ordered sets list the owner's bodies by UUID.
     */
    private static final class State {
        NeedleAppearance saved;
        boolean transformed;
        int armed = ARM_NONE;
        int cooldown;
        final LinkedHashSet<UUID> corpses = new LinkedHashSet<>();
        final LinkedHashSet<UUID> people = new LinkedHashSet<>();
    }

    /**
     * Owner UUID to State. attach adds a puppet to its owner's set and to the puppet maps below in
     * one step, and release removes it from all of them together.
     */
    private static final Map<UUID, State> STATES = new HashMap<>();
    /** puppet -> owner uuid */
    private static final Map<UUID, UUID> CONTROLLER = new HashMap<>();
    /** puppet -> 1 corpse, 2 people */
    private static final Map<UUID, Integer> KIND = new HashMap<>();
    /** puppet -> entity id (kept after the entity vanishes, for the FX OFF) */
    private static final Map<UUID, Integer> IDS = new HashMap<>();
    /** puppet -> server ticks its body has been unloaded/gone (for the grace window) */
    private static final Map<UUID, Integer> MISSING = new HashMap<>();
    /** the melee goal given to needle people */
    private static final Map<UUID, Goal> GOALS = new HashMap<>();

    // ---- availability & ability list ----------------------------------------

    public static boolean canUse(Combat c) {
        // A null Combat counts as not having the needle kit.
        return c != null && c.getCurrentKit() == KIT;
    }

    /** The abilities the selector should offer: only Illumi, only at the right level. */
    public static String[] extend(String[] base, Combat c) {
        // Other kits get the very same base array back, unchanged.
        if (!canUse(c)) return base;
        List<String> list = new ArrayList<>(Arrays.asList(base));
        // Each ability unlocks at its own minimum level and is appended in a fixed order; for
        // example, a level that meets the body and corpse thresholds but not the people one yields
        // base plus two ids.
        int lvl = c.getHatsuLevel();
        if (lvl >= Tuning.NEEDLES_BODY_MIN_LEVEL) list.add(BODY_ID);
        if (lvl >= Tuning.NEEDLES_CORPSE_MIN_LEVEL) list.add(CORPSE_ID);
        if (lvl >= Tuning.NEEDLES_PEOPLE_MIN_LEVEL) list.add(PEOPLE_ID);
        return list.toArray(new String[0]);
    }

    /**
     * Corpse Control and Needle People share arm(), differing only in the kind passed; Body
     * Alteration toggles directly.
     */
    public static void registerAll(Map<String, Consumer<ServerPlayer>> m) {
        m.put(BODY_ID, IllumiNeedles::bodyAlteration);
        m.put(CORPSE_ID, sp -> arm(sp, ARM_CORPSE));
        m.put(PEOPLE_ID, sp -> arm(sp, ARM_PEOPLE));
    }

    // ---- query API -------------------------------------------------------------

    public static boolean isControlled(Entity e) {
        // True from attach until release, for both kinds and for any owner.
        return e != null && CONTROLLER.containsKey(e.m_20148_());
    }

    public static UUID controllerOf(Entity e) {
        return e == null ? null : CONTROLLER.get(e.m_20148_());
    }

    /**
     * Creates the State on first use and loads any appearance saved in the player's data, so an
     * earlier study is still available after a relog.
     */
    private static State state(ServerPlayer sp) {
        State s = STATES.get(sp.m_20148_());
        if (s == null) {
            s = new State();
            // The studied appearance is kept in the player's persisted data (10 = compound tag).
            CompoundTag persisted = sp.getPersistentData().m_128469_("PlayerPersisted");
            if (persisted.m_128425_(SAVE_TAG, 10))
                s.saved = NeedleAppearance.load(persisted.m_128469_(SAVE_TAG));
            STATES.put(sp.m_20148_(), s);
        }
        return s;
    }

    /**
     * Stores the appearance, or removes the tag when there is none, then puts the compound back
     * under PlayerPersisted so the change reaches the player's data even if the read returned a
     * compound not yet stored there.
     */
    private static void persist(ServerPlayer sp, State s) {
        CompoundTag persisted = sp.getPersistentData().m_128469_("PlayerPersisted");
        if (s.saved != null) persisted.m_128365_(SAVE_TAG, s.saved.save());
        else persisted.m_128473_(SAVE_TAG);
        sp.getPersistentData().m_128365_("PlayerPersisted", persisted);
    }

    // ---- the common gate ------------------------------------------------------

    private static boolean gate(ServerPlayer sp, Combat c, int minLevel, String name) {
        // Checks run in this order: live player, kit, level, forced Zetsu. Every failure except
        // the first tells the player why, so callers only need to return on false.
        if (c == null || !sp.m_6084_()) return false;
        if (!canUse(c)) {
            sp.m_5661_(Component.m_237113_("§cYour Hatsu is not Illumi's Needles"), true);
            return false;
        }
        if (c.getHatsuLevel() < minLevel) {
            sp.m_5661_(Component.m_237113_("§c" + name + " unlocks at Level " + minLevel), true);
            return false;
        }
        // A forced Zetsu blocks use even for a player who meets the kit and level checks.
        if (ExtrasHooks.hatsuForced(sp)) {
            sp.m_5661_(Component.m_237113_("§5Forced Zetsu: the needles cannot be used"), true);
            return false;
        }
        return true;
    }

    // ---- Body Alteration ------------------------------------------------------

    /** Saves the appearance of the living entity with the given id. */
    public static void saveAppearance(ServerPlayer sp, int entityId) {
        Combat c = Combat.get(sp);
        if (!gate(sp, c, Tuning.NEEDLES_BODY_MIN_LEVEL, "Body Alteration")) return;
        Entity t = sp.m_9236_().m_6815_(entityId);
        if (!(t instanceof LivingEntity le) || t == sp || !t.m_6084_()) return;
        // The range is multiplied by itself, so it is compared against a squared distance and no
        // square root is needed.
        if (sp.m_20280_(t) > Tuning.NEEDLES_SAVE_RANGE * Tuning.NEEDLES_SAVE_RANGE) {
            sp.m_5661_(Component.m_237113_("§cToo far away to study them"), true);
            return;
        }
        // A new study overwrites any earlier one and is persisted at once.
        State s = state(sp);
        s.saved = NeedleAppearance.of(le);
        persist(sp, s);
        if (sp.m_9236_() instanceof ServerLevel level)
            level.m_8767_(ParticleTypes.f_123809_, t.m_20185_(), t.m_20186_() + t.m_20206_() * 0.6,
                    t.m_20189_(), 20, 0.3, 0.4, 0.3, 0.6);
        playSound(sp, SoundEvents.f_11713_, 0.8f, 1.3f);
        sp.m_5661_(Component.m_237113_("§5Appearance saved: §f" + s.saved.name
                + (s.transformed ? " §7(applied)" : " §7- press Z to take it on")), true);
        if (s.transformed) { // already wearing it - learn the new face
            sendDisguise(sp, s.saved);
            sp.refreshDisplayName();
        }
    }

    /**
     * Works as a toggle. While transformed, it reverts with no gate, cost or cooldown, so the
     * disguise can always be taken off. Otherwise it needs the gate, a saved appearance, no
     * running cooldown and NEEDLES_BODY_COST energy.
     */
    public static void bodyAlteration(ServerPlayer sp) {
        Combat c = Combat.get(sp);
        if (c == null || !sp.m_6084_()) return;
        State s = state(sp);

        if (s.transformed) { // toggle off - no gate
            revert(sp, s);
            playSound(sp, SoundEvents.f_11794_, 0.7f, 1.4f);
            sp.m_5661_(Component.m_237113_("§7The needles come out. You are yourself again"), true);
            return;
        }
        if (!gate(sp, c, Tuning.NEEDLES_BODY_MIN_LEVEL, "Body Alteration")) return;
        if (s.saved == null) {
            sp.m_5661_(Component.m_237113_("§cNobody saved yet. Select Body Alteration and right-click someone"), true);
            return;
        }
        // s.cooldown is shared with the two control abilities, so a recently placed needle also
        // blocks this.
        if (ChainManager.onCooldown(sp, "Body Alteration", s.cooldown)) return;
        if (c.getCurrentEnergy() < Tuning.NEEDLES_BODY_COST) {
            sp.m_5661_(Component.m_237113_("§cNot enough energy"), true);
            return;
        }
        c.consumeEnergy(Tuning.NEEDLES_BODY_COST);
        // The State counter and the ChainManager cooldown start together; serverTick lowers
        // s.cooldown by one each tick.
        s.transformed = true;
        s.cooldown = Tuning.NEEDLES_BODY_COOLDOWN_TICKS;
        ChainManager.startCooldown(sp, "Body Alteration", Tuning.NEEDLES_BODY_COOLDOWN_TICKS);

        // Clients get the disguise and the forehead mark; refreshDisplayName lets displayNameOf
        // supply the copied name.
        sendDisguise(sp, s.saved);
        AddonNetwork.sendToTrackingAndSelf(new PacketNeedleFx(sp.m_19879_(), FOREHEAD), sp);
        sp.refreshDisplayName();
        sp.m_21011_(InteractionHand.MAIN_HAND, true);
        playSound(sp, SoundEvents.f_11745_, 1f, 1.8f);
        playSound(sp, SoundEvents.f_144074_, 0.8f, 0.7f);
        sp.m_5661_(Component.m_237113_("§5Body Alteration: §f" + s.saved.name), true);
    }

    /**
     * Does nothing when not transformed, so serverTick and onOwnerGone can call it freely. A null
     * appearance in the packet plus the OFF effect undo what bodyAlteration sent.
     */
    private static void revert(ServerPlayer sp, State s) {
        if (!s.transformed) return;
        s.transformed = false;
        AddonNetwork.sendToTrackingAndSelf(new PacketNeedleDisguise(sp.m_19879_(), null), sp);
        AddonNetwork.sendToTrackingAndSelf(new PacketNeedleFx(sp.m_19879_(), OFF), sp);
        sp.refreshDisplayName();
    }

    private static void sendDisguise(ServerPlayer sp, NeedleAppearance a) {
        AddonNetwork.sendToTrackingAndSelf(new PacketNeedleDisguise(sp.m_19879_(), a), sp);
    }

    /** The name shown for the disguised Illumi. {@code null} once there is no disguise. */
    public static Component displayNameOf(ServerPlayer sp) {
        // Uses STATES.get rather than state(), so asking for a name never creates a State; an
        // empty saved name also gives null.
        State s = STATES.get(sp.m_20148_());
        if (s == null || !s.transformed || s.saved == null || s.saved.name.isEmpty()) return null;
        return Component.m_237113_(s.saved.name);
    }

    // ---- targeting -------------------------------------------------------------

    public static boolean isCorpseTarget(Entity e) {
        // Corpse targeting follows the Puppeteer's own target rules.
        return Puppeteer.isValidTarget(e);
    }

    public static boolean isPeopleTarget(Entity e) {
        // Accepts any Mob that passes the m_6084_ check and is not tagged as a boss; living
        // entities that are not Mobs fail here.
        return e instanceof Mob m && m.m_6084_()
                && !m.m_6095_().m_204039_(Tags.EntityTypes.BOSSES);
    }

    /**
     * A target held by any owner's needles, including the clicker's own, or by the Puppeteer,
     * SkillHunter or BlackVoice controls, is refused.
     */
    private static boolean takenByOther(Entity e) {
        return isControlled(e) || Puppeteer.isPuppet(e)
                || SkillHunter.controllerOf(e.m_20148_()) != null
                || BlackVoice.isAntenna(e);
    }

    /**
     * Any value other than ARM_CORPSE gives Needle People; the name is also the ChainManager
     * cooldown key.
     */
    private static String nameOf(int armed) {
        return armed == ARM_CORPSE ? "Corpse Control" : "Needle People";
    }

    // ---- arming --------------------------------------------------------------------

    private static void arm(ServerPlayer sp, int kind) {
        // Selector action for both control kinds. Sneaking releases all bodies of this kind if
        // there are any or the kind is armed. A plain press while armed disarms. Otherwise, after
        // the gate and the corpse cap, it arms the kind and replaces any other armed kind. Arming
        // is free; energy is paid on the click.
        Combat c = Combat.get(sp);
        if (c == null || !sp.m_6084_()) return;
        State s = state(sp);
        LinkedHashSet<UUID> mine = kind == ARM_CORPSE ? s.corpses : s.people;

        if (sp.m_6144_() && (!mine.isEmpty() || s.armed == kind)) {
            // shift = unarm and release every body of this kind
            int n = mine.size();
            releaseKind(sp, s, kind);
            if (s.armed == kind) s.armed = ARM_NONE;
            sp.m_5661_(Component.m_237113_("§7The needles are drawn out"
                    + (n > 0 ? " (" + n + " freed)" : "")), true);
            return;
        }
        if (s.armed == kind) {
            s.armed = ARM_NONE;
            sp.m_5661_(Component.m_237113_("§7Needle put away"), true);
            return;
        }

        int min = kind == ARM_CORPSE ? Tuning.NEEDLES_CORPSE_MIN_LEVEL : Tuning.NEEDLES_PEOPLE_MIN_LEVEL;
        if (!gate(sp, c, min, nameOf(kind))) return;
        // Checked here and again on the click, because the count can change between arming and
        // clicking.
        if (kind == ARM_CORPSE && s.corpses.size() >= Tuning.NEEDLES_CORPSE_MAX) {
            sp.m_5661_(Component.m_237113_("§cYou cannot control more than 10 corpses"), true);
            return;
        }
        // Setting armed overwrites the other kind, so only one needle is drawn at a time.
        s.armed = kind;
        playSound(sp, SoundEvents.f_11745_, 0.6f, 1.9f);
        sp.m_5661_(Component.m_237113_(kind == ARM_CORPSE
                        ? "§5Needle drawn §7- right-click an undead or a corpse"
                        : "§5Needle drawn §7- right-click anything that is not a boss (§c2500 Nen§7)"),
                true);
    }

    /**
     * Right-click on any entity. Returns true when the click is consumed.
     */
    public static boolean handleRightClick(ServerPlayer sp, Entity target) {
        // Players with no State are ignored at once. The steps are: sneak-release of one of the
        // player's own bodies, armed check, kit check, ownership, the kind's target rules,
        // cooldown, energy, then attach. false lets the click go on to normal handling; true
        // consumes it, including failed attempts that already sent a message.
        State s = STATES.get(sp.m_20148_());
        if (s == null || target == null) return false;

        // shift + right-click = pull this one needle back out
        if (sp.m_6144_()
                && (s.corpses.contains(target.m_20148_()) || s.people.contains(target.m_20148_()))) {
            release(sp.f_8924_, target.m_20148_());
            playSound(sp, SoundEvents.f_11794_, 0.7f, 1.2f);
            sp.m_5661_(Component.m_237113_("§7Needle removed §8(" + s.corpses.size()
                    + " corpses, " + s.people.size() + " people)"), true);
            return true;
        }

        if (s.armed == ARM_NONE) return false;
        Combat c = Combat.get(sp);
        if (!canUse(c) || !sp.m_6084_()) { // you lost the right to the needles
            s.armed = ARM_NONE;
            return false;
        }
        int kind = s.armed;
        if (takenByOther(target)) {
            sp.m_5661_(Component.m_237113_("§cAlready controlled"), true);
            return true;
        }
        // Wrong non-living targets fail silently and living ones get a reason; neither consumes
        // the click.
        if (kind == ARM_CORPSE) {
            if (!isCorpseTarget(target)) {
                if (target instanceof LivingEntity)
                    sp.m_5661_(Component.m_237113_("§cCorpse Control only works on the undead and on corpses"), true);
                return false;
            }
            if (s.corpses.size() >= Tuning.NEEDLES_CORPSE_MAX) {
                sp.m_5661_(Component.m_237113_("§cYou cannot control more than 10 corpses"), true);
                return true;
            }
        } else {
            if (!isPeopleTarget(target)) {
                if (target instanceof LivingEntity) { // tell why it failed
                    boolean boss = target.m_6095_().m_204039_(Tags.EntityTypes.BOSSES);
                    sp.m_5661_(Component.m_237113_(boss
                                    ? "§cA boss's will is too strong for the needles"
                                    : "§cThe needles can only control mobs"), true);
                }
                return false; // the click is not consumed
            }
        }
        // Cooldown and energy are checked only after the target is accepted. For example, with a
        // cost of 2500 and 2400 energy, the click is consumed and reports 2500 needed, since the
        // float cost is cut to an int.
        if (ChainManager.onCooldown(sp, nameOf(kind), s.cooldown)) return true;
        float cost = kind == ARM_CORPSE ? Tuning.NEEDLES_CORPSE_COST : Tuning.NEEDLES_PEOPLE_COST;
        if (c.getCurrentEnergy() < cost) {
            sp.m_5661_(Component.m_237113_("§cNot enough energy (" + (int) cost + " needed)"), true);
            return true;
        }
        c.consumeEnergy(cost);
        attach(sp, s, target, kind);
        return true;
    }

    /**
     * Disarms and starts the shared cooldown first, so each armed needle attaches at most one
     * body. IDS keeps the numeric id for a later OFF effect, and removing any MISSING entry starts
     * a fresh grace window.
     */
    private static void attach(ServerPlayer sp, State s, Entity target, int kind) {
        s.armed = ARM_NONE;
        s.cooldown = Tuning.NEEDLES_COOLDOWN_TICKS;
        ChainManager.startCooldown(sp, nameOf(kind), Tuning.NEEDLES_COOLDOWN_TICKS);

        (kind == ARM_CORPSE ? s.corpses : s.people).add(target.m_20148_());
        CONTROLLER.put(target.m_20148_(), sp.m_20148_());
        KIND.put(target.m_20148_(), kind);
        IDS.put(target.m_20148_(), target.m_19879_());
        MISSING.remove(target.m_20148_());

        if (target instanceof Mob m) {
            // keep the body from despawning and drop its old target
            m.m_21530_();
            m.m_6710_(null);
            // Only people may get an added attack goal; corpses keep their own goals.
            if (kind == ARM_PEOPLE) giveTeeth(m);
        }
        // needle effect: 1 = corpse, 2 = person
        AddonNetwork.sendToTrackingAndSelf(
                new PacketNeedleFx(target.m_19879_(), kind == ARM_CORPSE ? FOREHEAD : SKULL), target);
        sp.m_21011_(InteractionHand.MAIN_HAND, true);
        playSound(sp, SoundEvents.f_11745_, 1f, 1.9f);
        sp.m_9236_().m_5594_(null, target.m_20183_(), SoundEvents.f_144074_,
                SoundSource.HOSTILE, 1f, 0.6f);
        if (sp.m_9236_() instanceof ServerLevel level)
            level.m_8767_(ParticleTypes.f_123797_, target.m_20185_(), target.m_20188_(),
                    target.m_20189_(), 12, 0.2, 0.2, 0.2, 0.3);
        sp.m_5661_(Component.m_237113_(kind == ARM_CORPSE
                        ? "§5Corpse controlled §8(" + s.corpses.size() + "/10)"
                        : "§5Person controlled §8(" + s.people.size() + ")"), true);
    }

    /**
     * Gives a needle person a melee attack goal when it has attack damage
     * but no attack goal of its own.
     */
    private static void giveTeeth(Mob m) {
        // Needs a PathfinderMob, because MeleeAttackGoal takes one, and an attack-damage attribute
        // instance.
        if (!(m instanceof PathfinderMob pm) || pm.m_21051_(Attributes.f_22281_) == null) return;
        // mobs that already carry their own attack goal keep it
        boolean armed = pm.f_21345_.m_148105_().stream().map(WrappedGoal::m_26015_)
                .anyMatch(g -> g instanceof MeleeAttackGoal
                        || g instanceof RangedAttackGoal
                        || g instanceof RangedBowAttackGoal
                        || g instanceof RangedCrossbowAttackGoal);
        if (armed) return;
        // MeleeAttackGoal with speed 1.2 and true keeps chasing the target even when it cannot be
        // seen. It is added at priority 2 and stored in GOALS so release can remove exactly this
        // instance.
        Goal teeth = new MeleeAttackGoal(pm, 1.2, true);
        pm.f_21345_.m_25352_(2, teeth);
        GOALS.put(m.m_20148_(), teeth);
    }

    // ---- release ------------------------------------------------------------------------

    public static void release(MinecraftServer server, UUID puppet) {
        // All bookkeeping is cleared first, so a second call or an unknown UUID finds no id and
        // sends no effect. With a null server, only the bookkeeping is undone. The goal is removed
        // and the target cleared only if the entity is still found as a Mob.
        UUID owner = CONTROLLER.remove(puppet);
        KIND.remove(puppet);
        Integer id = IDS.remove(puppet);
        MISSING.remove(puppet);
        Goal teeth = GOALS.remove(puppet);
        if (owner != null) {
            State s = STATES.get(owner);
            if (s != null) {
                s.corpses.remove(puppet);
                s.people.remove(puppet);
            }
        }
        if (server == null) return;
        Entity e = find(server, puppet);
        if (e instanceof Mob m) {
            m.m_6710_(null);
            if (teeth != null) m.f_21345_.m_25363_(teeth); // take the given goal back
        }
        // switch the needle effect off; with the body gone, tell every player
        if (id != null) {
            // The id kept in IDS lets the mark be cleared even after the entity itself can no
            // longer be found.
            PacketNeedleFx off = new PacketNeedleFx(id, OFF);
            if (e != null) AddonNetwork.sendToTracking(off, e);
            else for (ServerPlayer p : server.m_6846_().m_11314_())
                AddonNetwork.sendToPlayer(off, p);
        }
    }

    /**
     * Iterates a copy because release removes from the set being walked.
     */
    private static void releaseKind(ServerPlayer sp, State s, int kind) {
        for (UUID id : new ArrayList<>(kind == ARM_CORPSE ? s.corpses : s.people))
            release(sp.f_8924_, id);
    }

    /** Releases every body of the player, undoes the disguise and forgets the player. */
    public static void onOwnerGone(ServerPlayer sp) {
        // Also called from serverTick. Once the State is removed, the next use starts with no
        // bodies and reloads only the persisted appearance.
        State s = STATES.get(sp.m_20148_());
        if (s == null) return;
        for (UUID id : new ArrayList<>(s.corpses)) release(sp.f_8924_, id);
        for (UUID id : new ArrayList<>(s.people)) release(sp.f_8924_, id);
        revert(sp, s);
        STATES.remove(sp.m_20148_());
    }

    /** Releases a controlled entity when it dies. */
    public static void onDeath(Entity e) {
        // Covers puppets only; an owner who stops passing the m_6084_ check is handled in
        // serverTick.
        if (isControlled(e)) release(e.m_20194_(), e.m_20148_());
    }

    /**
     * Clears all in-memory control without sending effects or touching entities; the appearance
     * stored in player data stays.
     */
    public static void reset() {
        STATES.clear();
        CONTROLLER.clear();
        KIND.clear();
        IDS.clear();
        MISSING.clear();
        GOALS.clear();
    }

    // ---- the control loop -------------------------------------------------------------------

    public static void serverTick(MinecraftServer server) {
        // For each owner: release everything if the owner is offline or fails the m_6084_ check,
        // count down the cooldown, drop everything if the kit changed, and strip the armed needle
        // and disguise under forced Zetsu. Then, on every tenth server tick only, steer the
        // bodies.
        if (STATES.isEmpty()) return;
        boolean think = server.m_129921_() % 10 == 0; // bodies do not need 20 brains a second
        // Iterates a copy of the entries because onOwnerGone and the offline branch remove from
        // STATES during the loop.
        for (Map.Entry<UUID, State> en : new ArrayList<>(STATES.entrySet())) {
            State s = en.getValue();
            ServerPlayer sp = server.m_6846_().m_11259_(en.getKey());
            if (sp == null || !sp.m_6084_()) {
                if (sp != null) {
                    onOwnerGone(sp);
                } else { // owner offline - let every body go
                    // With no player object there is nothing to revert or message, so the bodies
                    // are released through the server and the State is dropped directly.
                    for (UUID id : new ArrayList<>(s.corpses)) release(server, id);
                    for (UUID id : new ArrayList<>(s.people)) release(server, id);
                    STATES.remove(en.getKey());
                }
                continue;
            }
            if (s.cooldown > 0) s.cooldown--;

            Combat c = Combat.get(sp);
            if (!canUse(c)) { onOwnerGone(sp); continue; }
            // Forced Zetsu leaves the bodies attached; only the armed needle and the disguise are
            // lost.
            if (ExtrasHooks.hatsuForced(sp)) {
                s.armed = ARM_NONE;
                if (s.transformed) {
                    revert(sp, s);
                    sp.m_5661_(Component.m_237113_("§5Forced Zetsu: the needles fall out"), true);
                }
            }
            // Cooldowns and the forced-Zetsu check run every tick; steering runs on think ticks
            // only.
            if (!think) continue;

            for (UUID id : new ArrayList<>(s.corpses)) tickBody(server, sp, id, ARM_CORPSE);
            for (UUID id : new ArrayList<>(s.people)) tickBody(server, sp, id, ARM_PEOPLE);
        }
    }

    /**
     * Runs only on think ticks, so each call adds 10 to MISSING. The sum first exceeds 1200 on the
     * 121st call in a row, about a minute at 20 ticks a second, and then the body is released.
     * Finding the entity again resets the count.
     */
    private static void tickBody(MinecraftServer server, ServerPlayer owner, UUID id, int kind) {
        Entity e = find(server, id);
        if (e == null) { // gone from the loaded world - the entity might come back
            if (MISSING.merge(id, 10, Integer::sum) > 1200) release(server, id); // gone for a minute
            return;
        }
        MISSING.remove(id);
        if (!e.m_6084_()) { release(server, id); return; }
        // A body in another level stays attached but is not steered until the owner is in the same
        // level.
        if (e.m_9236_() != owner.m_9236_()) return; // wait for the owner to get there

        control(owner, e, kind);
    }

    /**
     * A Mob body gets a target on each think tick, or follows the owner when there is none. Any
     * other entity is moved toward the owner on the x-z plane.
     */
    private static void control(ServerPlayer owner, Entity e, int kind) {
        if (e instanceof Mob m) {
            // corpses are put out when burning, unless they stand in lava
            if (kind == ARM_CORPSE && m.m_6060_() && !m.m_20077_()) m.m_20095_();
            LivingEntity tgt = pickTarget(owner, m);
            m.m_6710_(tgt);
            if (tgt == null) follow(owner, m);
        } else {
            // other bodies are pulled along to stay close to the owner
            double dx = owner.m_20185_() - e.m_20185_(), dz = owner.m_20189_() - e.m_20189_();
            double d = Math.sqrt(dx * dx + dz * dz);
            if (d > Tuning.NEEDLES_FOLLOW_DISTANCE) {
                // The step is capped at 2.5 blocks per think tick and never overshoots the follow
                // distance. For example, with a follow distance of 3 and d = 4, the body moves 1
                // block; with d = 10, it moves 2.5. Height is left unchanged.
                double step = Math.min(2.5, d - Tuning.NEEDLES_FOLLOW_DISTANCE);
                e.m_6034_(e.m_20185_() + dx / d * step, e.m_20186_(), e.m_20189_() + dz / d * step);
            }
        }
    }

    /**
     * Works in three distance bands. Beyond the teleport distance, the body is put at the owner's
     * height with a random offset of (r - 0.5) * 3 on x and z and its navigation halted. Between
     * the follow and teleport distances, it is sent toward the owner at speed 1.2. Closer than
     * that, its navigation is halted.
     */
    private static void follow(ServerPlayer owner, Mob m) {
        double d = m.m_20270_(owner);
        if (d > Tuning.NEEDLES_TELEPORT_DISTANCE) { // too far to walk - teleport next to the owner
            m.m_6021_(owner.m_20185_() + (m.m_217043_().m_188500_() - 0.5) * 3,
                    owner.m_20186_(), owner.m_20189_() + (m.m_217043_().m_188500_() - 0.5) * 3);
            m.m_21573_().m_26573_();
        } else if (d > Tuning.NEEDLES_FOLLOW_DISTANCE) {
            m.m_21573_().m_5624_(owner, 1.2);
        } else {
            m.m_21573_().m_26573_();
        }
    }

    /** What an undirected body throws itself at: the owner's own
     *  quarrel first (within a few seconds), else the nearest hostile, else
     *  nobody. */
    private static LivingEntity pickTarget(ServerPlayer owner, Mob m) {
        // The window is 200 ticks, ten seconds at 20 ticks a second. For example, if the owner's
        // quarrel is stamped at tick 1000, bodies take it up while the owner's tick count is below
        // 1200.
        LivingEntity t = owner.m_21214_();
        if (okTarget(owner, m, t) && (owner.f_19797_ - owner.m_21215_()) < 200)
            return t;
        t = owner.m_21188_();
        if (okTarget(owner, m, t) && (owner.f_19797_ - owner.m_21213_()) < 200)
            return t;
        // The fallback searches Enemy entities within NEEDLES_CONTROL_RANGE of the body's box and
        // keeps the nearest by squared distance; on a tie, the first one found wins.
        List<LivingEntity> near = m.m_9236_().m_6443_(LivingEntity.class,
                m.m_20191_().m_82400_(Tuning.NEEDLES_CONTROL_RANGE), x -> x instanceof Enemy && okTarget(owner, m, x));
        LivingEntity best = null;
        double bd = Double.MAX_VALUE;
        for (LivingEntity x : near) {
            double d = x.m_20280_(m);
            if (d < bd) { bd = d; best = x; }
        }
        return best;
    }

    /**
     * Rejects null, the body itself, the owner, any body of the same owner, and players passing
     * m_7500_ or m_5833_. Anything left is decided by the mob's own m_6779_ test.
     */
    private static boolean okTarget(ServerPlayer owner, Mob m, LivingEntity t) {
        if (t == null || !t.m_6084_() || t == m || t == owner) return false;
        if (owner.m_20148_().equals(controllerOf(t))) return false; // never the owner's other bodies
        if (t instanceof Player pl && (pl.m_7500_() || pl.m_5833_())) return false;
        return m.m_6779_(t);
    }

    /**
     * Searches each loaded level in turn; null means the entity is not loaded anywhere, which
     * tickBody treats as possibly coming back.
     */
    private static Entity find(MinecraftServer server, UUID id) {
        for (ServerLevel lvl : server.m_129785_()) {
            Entity e = lvl.m_8791_(id);
            if (e != null) return e;
        }
        return null;
    }

    /** A player who starts tracking late still has to get the show: replay the needles. */
    public static void sendTo(ServerPlayer viewer, Entity target) {
        // A puppet gets its needle mark. Otherwise, a disguised player gets both the disguise and
        // the forehead mark. Anything else gets nothing.
        if (target == null) return;
        Integer kind = KIND.get(target.m_20148_());
        if (kind != null) {
            AddonNetwork.sendToPlayer(
                    new PacketNeedleFx(target.m_19879_(), kind == ARM_CORPSE ? FOREHEAD : SKULL), viewer);
        } else if (target instanceof ServerPlayer p) {
            State s = STATES.get(p.m_20148_());
            if (s != null && s.transformed && s.saved != null) {
                AddonNetwork.sendToPlayer(new PacketNeedleDisguise(p.m_19879_(), s.saved), viewer);
                AddonNetwork.sendToPlayer(new PacketNeedleFx(p.m_19879_(), FOREHEAD), viewer);
            }
        }
    }

    /**
     * Shared helper; every ability sound comes from the player's position in the PLAYERS category.
     */
    private static void playSound(ServerPlayer sp, SoundEvent ev, float vol, float pitch) {
        sp.m_9236_().m_5594_(null, sp.m_20183_(), ev, SoundSource.PLAYERS, vol, pitch);
    }
}
