/*
 * Puppeteer keeps server-side static state for an ability that lets a player arm a waiting string,
 * bind an undead mob or corpse with it, and then steer those puppets. toggle spends energy and
 * sets the owner's ready flag. handleRightClick then spends that string through attach, which
 * records the puppet's UUID in the owner's set, CONTROLLER and IDS. serverTick runs every tick to
 * count down cooldowns and drop owners who are gone or off the kit. On every tenth tick it also
 * calls control to choose targets or move puppets. Apart from reset, puppets are unbound only
 * through release, which clears the maps and sends the OFF effect packet.
 */
package net.fendaza.addon;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.fendaza.abilities.Combat;
import net.fendaza.addon.network.AddonNetwork;
import net.fendaza.addon.network.PacketPuppeteerFx;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobType;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.common.Tags;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Neferpitou Hatsu - PUPPETEER.
 *
 * <p>Unlocks at Hatsu level 50. Toggling conjures a string; right-click an
 * undead mob or a corpse to take it on strings. Crouch-click a puppet to
 * release it, or crouch-toggle to release everything. Puppets follow their
 * master and attack what the master fights or nearby hostiles. Limit:
 * puppets plus a waiting string.
 */
public final class Puppeteer {

    /**
     * canUse compares this with the Combat kit number, so the ability exists only while that kit
     * equals 10.
     */
    public static final int KIT = 10;
    /**
     * extend appends this name to the ability list, and toggle passes it to
     * PitouSkills.clearOthers.
     */
    public static final String ID = "puppeteer";

    public static final int MIN_LEVEL = 50;
    public static final float CONJURE_COST = 150f;
    /** Reconjure cooldown (ticks). */
    public static final int COOLDOWN_TICKS = 40;
    /**
     * count includes a waiting string. With 9 puppets count is 9, so a string can be conjured.
     * Attaching it makes 10 puppets, and the next toggle is refused.
     */
    public static final int MAX_PUPPETS = 10;
    /** Radius around a puppet searched for hostile targets. */
    public static final double CONTROL_RANGE = 12.0D;
    /** Preferred following distance. */
    public static final double FOLLOW_DISTANCE = 5.0D;
    /** Puppets further than this are teleported back to the master. */
    public static final double TELEPORT_DISTANCE = 28.0D;

    /** Effect packet modes. */
    public static final int OFF = 0;
    /**
     * READY is always anchored on the player's own entity id, while ATTACHED is anchored on the
     * puppet's id.
     */
    public static final int READY = 1;
    public static final int ATTACHED = 2;

    /**
     * Holds only static members, so no instances are made.
     */
    private Puppeteer() {
    }

    // ---------------------------------------------------------------- kit

    public static boolean canUse(Combat c) {
        // A null Combat is treated as unusable, so callers can pass Combat.get results straight
        // in.
        return c != null && c.getCurrentKit() == KIT;
    }

    /**
     * When the player is ineligible, the same base array is returned. Otherwise a copy one longer
     * is returned, so ["a","b"] becomes ["a","b","puppeteer"].
     */
    public static String[] extend(String[] base, Combat c) {
        if (!canUse(c) || c.getHatsuLevel() < MIN_LEVEL) {
            return base;
        }
        String[] out = Arrays.copyOf(base, base.length + 1);
        out[base.length] = ID;
        return out;
    }

    // ------------------------------------------------------------- state
    // server thread only

    private static final class Owner {
        /**
         * While true, this string counts toward MAX_PUPPETS in count.
         */
        boolean ready;                                // string awaiting undead
        /**
         * serverTick lowers this by one on each tick. toggle and attach both reset it to
         * COOLDOWN_TICKS.
         */
        int cooldown;                                 // reconjure delay
        /**
         * Insertion order is kept, and adding the same UUID twice leaves one entry.
         */
        final LinkedHashSet<UUID> puppets = new LinkedHashSet<>();
    }

    /**
     * Keyed by the player's UUID. toggle creates the entry on first use, and onOwnerGone or
     * serverTick remove it.
     */
    private static final Map<UUID, Owner> OWNERS = new HashMap<>();
    /**
     * This reverse index must change together with Owner.puppets. attach and release update both.
     */
    private static final Map<UUID, UUID> CONTROLLER = new HashMap<>(); // puppet -> owner
    /**
     * The int captured at attach lets release still send an OFF packet after the entity can no
     * longer be found.
     */
    private static final Map<UUID, Integer> IDS = new HashMap<>();     // puppet -> entity id
    /** puppet -> ticks lost since we last saw it (death / unload cleanup). */
    private static final Map<UUID, Integer> MISSING = new HashMap<>();

    public static boolean isPuppet(Entity e) {
        return e != null && CONTROLLER.containsKey(e.m_20148_());
    }

    /** Owner of a puppet, or null if the entity is not on strings. */
    public static UUID controllerOf(Entity e) {
        return e == null ? null : CONTROLLER.get(e.m_20148_());
    }

    /**
     * A ready string counts as one, so 3 puppets plus a ready string gives 4.
     */
    private static int count(Owner o) {
        return o.puppets.size() + (o.ready ? 1 : 0);
    }

    // ---------------------------------------------------------- undead test

    /**
     * Valid puppets: any non-boss mob of {@link MobType} undead, or any
     * non-player entity whose registry path contains "corpse" (living
     * non-mob entities excluded).
     */
    public static boolean isValidTarget(Entity e) {
        // Players, and entities that fail the m_6084_ check, are rejected before any registry
        // lookup.
        if (e == null || e instanceof Player || !e.m_6084_()) {
            return false;
        }
        ResourceLocation key = ForgeRegistries.ENTITY_TYPES.getKey(e.m_6095_());
        // A type with no registry key is never treated as a corpse.
        boolean corpseName = key != null && key.m_135815_().contains("corpse");
        if (e instanceof Mob m) {
            // The boss tag is checked first, so a boss is refused even if its path contains
            // "corpse".
            if (m.m_6095_().m_204039_(Tags.EntityTypes.BOSSES)) {
                return false; // no bosses
            }
            return m.m_6336_() == MobType.f_21641_ || corpseName;
        }
        // Living entities that are not mobs (armor stands...) never do.
        if (e instanceof LivingEntity) {
            return false;
        }
        return corpseName;
    }

    // ----------------------------------------------------------- toggle

    public static void toggle(ServerPlayer sp) {
        Combat c = Combat.get(sp);
        if (c == null || !sp.m_6084_()) {
            return;
        }
        if (!canUse(c)) {
            sp.m_5661_(Component.m_237113_("§cYour Hatsu is not Neferpitou's"), true);
            return;
        }
        if (c.getHatsuLevel() < MIN_LEVEL) {
            sp.m_5661_(Component.m_237113_("§cPuppeteer unlocks at Level " + MIN_LEVEL), true);
            return;
        }
        // The state entry is created here even when a later check refuses the conjure.
        Owner o = OWNERS.computeIfAbsent(sp.m_20148_(), u -> new Owner());

        // Sneak cancels everything: release the puppets, drop a waiting string.
        if (sp.m_6144_() && (!o.puppets.isEmpty() || o.ready)) {
            int n = o.puppets.size();
            releaseAll(sp);
            sp.m_5661_(Component.m_237113_(
                    "§7The strings fall slack" + (n > 0 ? " (" + n + " released)" : "")), true);
            return;
        }
        // Dismissing refunds no energy and leaves the cooldown set by the conjure running.
        if (o.ready) { // conjured but holding no string yet
            o.ready = false;
            send(sp, sp.m_19879_(), OFF);
            playSound(sp, SoundEvents.f_11794_, 0.7F, 0.7F);
            sp.m_5661_(Component.m_237113_("§7Puppeteer dismissed"), true);
            return;
        }
        if (ExtrasHooks.hatsuForced(sp)) {
            sp.m_5661_(Component.m_237113_("§5Forced Zetsu: the Puppeteer cannot be conjured"), true);
            return;
        }
        // Returns without a message; ChainManager receives the owner's own countdown.
        if (ChainManager.onCooldown(sp, "Puppeteer", o.cooldown)) {
            return;
        }
        if (count(o) >= MAX_PUPPETS) {
            sp.m_5661_(Component.m_237113_("§cYou cannot work more than 10 puppets"), true);
            return;
        }
        if (c.getCurrentEnergy() < CONJURE_COST) {
            sp.m_5661_(Component.m_237113_("§cNot enough energy"), true);
            return;
        }
        // Energy is taken only after every check, including this veto, has passed.
        if (!PitouSkills.clearOthers(sp, ID)) {
            return;
        }
        c.consumeEnergy(CONJURE_COST);
        o.ready = true;
        o.cooldown = COOLDOWN_TICKS;
        ChainManager.startCooldown(sp, "Puppeteer", COOLDOWN_TICKS);
        send(sp, sp.m_19879_(), READY);
        playSound(sp, SoundEvents.f_11868_, 0.9F, 0.6F);
        sp.m_5661_(Component.m_237113_("§dPuppeteer conjured §7- right-click an undead or a corpse"), true);
    }

    /** @return true to cancel the click; false to let normal interaction run */
    public static boolean handleRightClick(ServerPlayer sp, Entity target) {
        Owner o = OWNERS.get(sp.m_20148_());
        if (o == null || target == null) {
            return false;
        }
        // Crouch-click a puppet to release it, at any time.
        if (sp.m_6144_() && o.puppets.contains(target.m_20148_())) {
            release(sp.f_8924_, target.m_20148_());
            playSound(sp, SoundEvents.f_11794_, 0.7F, 0.9F);
            sp.m_5661_(Component.m_237113_(
                    "§7Puppet released §8(" + o.puppets.size() + "/" + MAX_PUPPETS + ")"), true);
            return true;
        }
        // With no waiting string, the click is handed back to normal interaction.
        if (!o.ready) {
            return false;
        }
        // The check covers every owner's puppets, this player's included, and cancels the click.
        if (CONTROLLER.containsKey(target.m_20148_())) {
            sp.m_5661_(Component.m_237113_("§cAlready on strings"), true);
            return true;
        }
        // A non-living target that fails the check gets no message, and the click still proceeds
        // normally.
        if (!isValidTarget(target)) {
            if (target instanceof LivingEntity) {
                sp.m_5661_(Component.m_237113_(
                        "§cThe puppeteer only works on the undead and on corpses"), true);
            }
            return false;
        }
        attach(sp, o, target);
        return true;
    }

    /**
     * The caller must already have confirmed a ready string and a valid, unbound target. Both the
     * string and the cooldown are reset here.
     */
    private static void attach(ServerPlayer sp, Owner o, Entity target) {
        o.ready = false;
        o.cooldown = COOLDOWN_TICKS;
        o.puppets.add(target.m_20148_());
        CONTROLLER.put(target.m_20148_(), sp.m_20148_());
        IDS.put(target.m_20148_(), target.m_19879_());
        // Clears any stale lost-tick count left behind if this UUID was bound before.
        MISSING.remove(target.m_20148_());

        if (target instanceof Mob m) {
            // The mob's own current target is cleared so that control can assign one on the next
            // think tick.
            m.m_21530_();
            m.m_6710_(null);
        }
        // Two packets go out: OFF anchored on the owner clears the waiting string, and ATTACHED
        // anchored on the puppet starts its effect.
        send(sp, sp.m_19879_(), OFF);      // the waiting string is used up
        send(target, target.m_19879_(), ATTACHED);
        playSound(sp, SoundEvents.f_12563_, 0.5F, 1.6F);
        sp.m_9236_().m_5594_(null, target.m_20183_(), SoundEvents.f_11745_,
                SoundSource.HOSTILE, 1.0F, 0.6F);
        sp.m_5661_(Component.m_237113_(
                "§dPuppet taken §8(" + o.puppets.size() + "/" + MAX_PUPPETS + ")"), true);
    }

    /** Free one puppet and clear its effect on clients. */
    public static void release(MinecraftServer server, UUID puppet) {
        // Map entries are removed before any entity lookup. A second call for the same UUID finds
        // no id and sends no packet.
        UUID owner = CONTROLLER.remove(puppet);
        Integer id = IDS.remove(puppet);
        MISSING.remove(puppet);
        if (owner != null) {
            Owner ownerState = OWNERS.get(owner);
            if (ownerState != null) {
                ownerState.puppets.remove(puppet);
            }
        }
        // With no server, only the maps are updated.
        if (server == null) {
            return;
        }
        Entity e = find(server, puppet);
        if (e instanceof Mob m) {
            m.m_6710_(null);
        }
        // If the entity cannot be found in any level, OFF goes to each player in the server list,
        // since there are no trackers to target.
        if (id != null) {
            PacketPuppeteerFx off = new PacketPuppeteerFx(id, OFF);
            if (e != null) {
                AddonNetwork.sendToTracking(off, e);
            } else {
                for (ServerPlayer p : server.m_6846_().m_11314_()) {
                    AddonNetwork.sendToPlayer(off, p);
                }
            }
        }
    }

    /**
     * Keeps the OWNERS entry; onOwnerGone removes it afterward.
     */
    public static void releaseAll(ServerPlayer sp) {
        Owner o = OWNERS.get(sp.m_20148_());
        if (o == null) {
            return;
        }
        // Iterates a copy because release removes from o.puppets during the loop.
        for (UUID id : new java.util.ArrayList<>(o.puppets)) {
            release(sp.f_8924_, id);
        }
        if (o.ready) {
            o.ready = false;
            send(sp, sp.m_19879_(), OFF);
        }
    }

    /** Death / deconjure / logout: let go of everything. */
    public static void onOwnerGone(ServerPlayer sp) {
        releaseAll(sp);
        OWNERS.remove(sp.m_20148_());
    }

    public static void onDeath(Entity e) {
        if (isPuppet(e)) {
            release(e.m_20194_(), e.m_20148_());
        }
    }

    /** Server stopping: forget everything. */
    public static void reset() {
        // Clears the maps only. No OFF packets are sent, and mob targets are left alone.
        OWNERS.clear();
        CONTROLLER.clear();
        IDS.clear();
        MISSING.clear();
    }

    // ---------------------------------------------------------------- AI

    public static void serverTick(MinecraftServer server) {
        if (OWNERS.isEmpty()) {
            return;
        }
        // AI work runs when the server tick count is a multiple of 10. Cooldowns still count down
        // on every tick.
        boolean think = server.m_129921_() % 10 == 0;
        // Iterates a copy because onOwnerGone and the offline branch remove OWNERS entries during
        // the loop.
        for (Map.Entry<UUID, Owner> entry : new java.util.ArrayList<>(OWNERS.entrySet())) {
            Owner o = entry.getValue();
            ServerPlayer sp = server.m_6846_().m_11259_(entry.getKey());
            if (sp == null || !sp.m_6084_()) {
                if (sp != null) {
                    onOwnerGone(sp);
                } else {
                    // Offline: let the puppets go.
                    for (UUID id : new java.util.ArrayList<>(o.puppets)) {
                        release(server, id);
                    }
                    OWNERS.remove(entry.getKey());
                }
                continue;
            }
            if (o.cooldown > 0) {
                o.cooldown--;
            }
            Combat c = Combat.get(sp);
            if (!canUse(c)) { // no longer on this kit
                onOwnerGone(sp);
                continue;
            }
            if (!think) {
                continue;
            }
            for (UUID id : new java.util.ArrayList<>(o.puppets)) {
                Entity e = find(server, id);
                if (e == null) {
                    // Each missed think tick adds 10, so release happens on the 121st consecutive
                    // miss, when the sum reaches 1210.
                    if (MISSING.merge(id, 10, Integer::sum) > 1200) {
                        release(server, id); // gone for a minute
                    }
                    continue;
                }
                // Seeing the entity again resets its lost count to zero.
                MISSING.remove(id);
                if (!e.m_6084_()) {
                    release(server, id);
                    continue;
                }
                // Puppets in another level are skipped, not released; they keep their entries.
                if (e.m_9236_() != sp.m_9236_()) {
                    continue; // different dimension: frozen until they meet
                }
                control(sp, e);
            }
        }
    }

    private static void control(ServerPlayer owner, Entity e) {
        if (e instanceof Mob m) {
            if (m.m_6060_() && !m.m_20077_()) {
                // Put out burning puppets unless they stand in lava.
                m.m_20095_();
            }
            // A null target means no candidate was found, and only then does the mob follow its
            // master.
            LivingEntity tgt = pickTarget(owner, m);
            m.m_6710_(tgt);
            if (tgt == null) {
                follow(owner, m);
            }
        } else {
            // Corpses cannot walk: drag the body toward the master.
            double dx = owner.m_20185_() - e.m_20185_();
            double dz = owner.m_20189_() - e.m_20189_();
            // The d > FOLLOW_DISTANCE test below keeps d above zero, so the division is defined.
            double d = Math.sqrt(dx * dx + dz * dz);
            if (d > FOLLOW_DISTANCE) {
                // Each step moves at most 2.5 blocks and never past the follow radius. At d = 10
                // the body moves 2.5; at d = 6 it moves 1 and stops exactly 5 away. Height is
                // unchanged.
                double step = Math.min(2.5D, d - FOLLOW_DISTANCE);
                e.m_6034_(e.m_20185_() + dx / d * step, e.m_20186_(), e.m_20189_() + dz / d * step);
            }
        }
    }

    private static void follow(ServerPlayer owner, Mob m) {
        double d = m.m_20270_(owner);
        // Teleporting lands within 1.5 blocks of the owner on x and z at the owner's height, then
        // any path is cleared.
        if (d > TELEPORT_DISTANCE) {
            // Too far: pull them back next to the master.
            m.m_6021_(owner.m_20185_() + (m.m_217043_().m_188500_() - 0.5D) * 3.0D,
                    owner.m_20186_(),
                    owner.m_20189_() + (m.m_217043_().m_188500_() - 0.5D) * 3.0D);
            m.m_21573_().m_26573_();
        } else if (d > FOLLOW_DISTANCE) {
            // Between 5 and 28 blocks, the mob paths toward the owner at speed 1.2. Inside 5
            // blocks it stops moving.
            m.m_21573_().m_5624_(owner, 1.2D);
        } else {
            m.m_21573_().m_26573_();
        }
    }

    /**
     * Target choice: what the master recently hit, then what recently hit
     * the master, then the nearest hostile in range.
     */
    private static LivingEntity pickTarget(ServerPlayer owner, Mob m) {
        // The owner's recent targets win only within 200 ticks of the matching timestamp, and only
        // when okTarget accepts them.
        LivingEntity t = owner.m_21214_();
        if (okTarget(owner, m, t) && owner.f_19797_ - owner.m_21215_() < 200) {
            return t;
        }
        t = owner.m_21188_();
        if (okTarget(owner, m, t) && owner.f_19797_ - owner.m_21213_() < 200) {
            return t;
        }
        // The search box is the puppet's bounding box grown by CONTROL_RANGE, and only Enemy
        // instances that pass okTarget are kept.
        List<LivingEntity> near = m.m_9236_().m_6443_(LivingEntity.class,
                m.m_20191_().m_82400_(CONTROL_RANGE),
                x -> x instanceof Enemy && okTarget(owner, m, x));
        LivingEntity best = null;
        double bd = Double.MAX_VALUE;
        // The nearest candidate is picked by comparing squared distances. An empty list returns
        // null.
        for (LivingEntity x : near) {
            double d = x.m_20280_(m);
            if (d < bd) {
                bd = d;
                best = x;
            }
        }
        return best;
    }

    private static boolean okTarget(ServerPlayer owner, Mob m, LivingEntity t) {
        if (t == null || !t.m_6084_() || t == m || t == owner) {
            return false;
        }
        // Puppets bound to another owner remain valid targets.
        if (owner.m_20148_().equals(controllerOf(t))) {
            return false; // never the master's own puppets
        }
        if (t instanceof Player p && (p.m_7500_() || p.m_5833_())) {
            return false;
        }
        return m.m_6779_(t);
    }

    /**
     * Levels are scanned in server order, and the first match is returned; null means no level
     * holds the UUID.
     */
    private static Entity find(MinecraftServer server, UUID id) {
        for (ServerLevel lvl : server.m_129785_()) {
            Entity e = lvl.m_8791_(id);
            if (e != null) {
                return e;
            }
        }
        return null;
    }

    // --------------------------------------------------------------- net

    private static void send(Entity around, int anchor, int mode) {
        // Reaches both the players tracking the entity and, when it is a player, that player too.
        AddonNetwork.sendToTrackingAndSelf(new PacketPuppeteerFx(anchor, mode), around);
    }

    /** Someone started watching an entity: replay its state to just them. */
    public static void sendTo(ServerPlayer viewer, Entity target) {
        if (target == null) {
            return;
        }
        // A puppet's ATTACHED state takes priority. Otherwise a player viewer is told about a
        // waiting string, if one is armed.
        if (CONTROLLER.containsKey(target.m_20148_())) {
            AddonNetwork.sendToPlayer(new PacketPuppeteerFx(target.m_19879_(), ATTACHED), viewer);
        } else if (target instanceof ServerPlayer p) {
            Owner o = OWNERS.get(p.m_20148_());
            if (o != null && o.ready) {
                AddonNetwork.sendToPlayer(new PacketPuppeteerFx(p.m_19879_(), READY), viewer);
            }
        }
    }

    private static void playSound(ServerPlayer sp, SoundEvent ev, float vol, float pitch) {
        // Passing null as the player lets the sound reach everyone nearby, including the owner.
        sp.m_9236_().m_5594_(null, sp.m_20183_(), ev, SoundSource.PLAYERS, vol, pitch);
    }
}
