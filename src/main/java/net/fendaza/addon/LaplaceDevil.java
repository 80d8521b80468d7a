/*
 * Runs the Laplace Devil skill for each caster. onZetsu with on=true checks the kit, level,
 * cooldown and energy, then open records nearby non-allied mobs and players, spawns a double and
 * an anchor entity, moves mobs that were hunting the caster onto the double, and silences the
 * caster. tick drains energy, keeps affected mobs off the caster, lures idle hostiles to the
 * double, and calls end when a closing condition holds. end removes both entities, restores the
 * caster's voice, notifies clients and may start a cooldown. All state lives in two in-memory maps
 * keyed by caster UUID.
 */
package net.fendaza.addon;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.fendaza.abilities.Combat;
import net.fendaza.addon.network.AddonNetwork;
import net.fendaza.addon.network.PacketLaplaceFx;
import net.fendaza.utils.AllianceUtils;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Laplace Devil kit. On Zetsu a double of the caster and a hidden devil anchor are
 * conjured; non-allied mobs and players nearby are recorded as affected, mobs hunting the
 * caster are turned onto the double, and the caster goes silent while the domain is open.
 * The domain costs energy over time and closes when Zetsu ends, the caster dies or leaves
 * the dimension, or the devil is gone.
 */
public final class LaplaceDevil {

    public static final int KIT = 24;
    public static final String ID = "laplace_devil";
    private static final String NAME = "Laplace Devil";
    /**
     * This tag is kept in the caster's persistent data while the domain holds them silent, so
     * repairOnLogin can restore their voice if the in-memory session was lost.
     */
    private static final String SILENCE_TAG = "hxh_laplace_silenced";

    private LaplaceDevil() {}

    /* -------------------------------- live state -------------------------------- */

    static final class Session {
        /**
         * owner is the map key; ownerId is the caster's numeric entity id, which is what packets
         * carry, just as dblId and devilId do.
         */
        final UUID owner;
        final int ownerId;
        /**
         * Both are fixed at open. Leaving dim closes the domain, and center is used only for the
         * initial radius scan.
         */
        final ResourceKey<Level> dim;
        final Vec3 center;
        UUID devil;
        UUID dbl;
        int devilId;
        int dblId;
        /**
         * Filled once at open and never added to later, so entities that arrive afterwards are not
         * affected. hunters holds the mobs whose target was the caster at that moment.
         */
        final Set<UUID> affected = new HashSet<>();
        final Set<UUID> hunters = new HashSet<>();

        /**
         * Records whether the caster was already silent, so end lifts only a silence the domain
         * imposed.
         */
        boolean wasSilent;
        /**
         * Set when the double first goes missing, so the warning is sent once. From then on,
         * hunters that target the caster lose their target instead of being sent to the double.
         */
        boolean doubleLost;

        Session(ServerPlayer sp) {
            this.owner = sp.m_20148_();
            this.ownerId = sp.m_19879_();
            this.dim = sp.m_9236_().m_46472_();
            this.center = sp.m_20182_();
        }
    }

    private static final Map<UUID, Session> SESSIONS = new ConcurrentHashMap<>();
    /**
     * Holds the absolute game time from which each caster may open the domain again.
     */
    private static final Map<UUID, Long> READY = new ConcurrentHashMap<>();

    /* -------------------------------- helpers -------------------------------- */

    public static boolean canUse(Combat c) {
        return c != null && c.getCurrentKit() == KIT;
    }

    public static boolean isOpen(Entity e) {
        return e != null && SESSIONS.containsKey(e.m_20148_());
    }

    public static boolean owns(UUID owner, UUID entity) {
        Session s = SESSIONS.get(owner);
        return s != null && (entity.equals(s.devil) || entity.equals(s.dbl));
    }

    /** True while the viewer is among those affected by the user's open domain. */
    public static boolean isBlindedTo(Entity viewer, Entity user) {
        if (viewer == null || user == null) return false;
        Session s = SESSIONS.get(user.m_20148_());
        return s != null && s.affected.contains(viewer.m_20148_());
    }

    private static Entity find(MinecraftServer server, ResourceKey<Level> dim, UUID id) {
        if (server == null || id == null) return null;
        ServerLevel l = server.m_129880_(dim);
        return l == null ? null : l.m_8791_(id);
    }

    private static void msg(ServerPlayer sp, String text) {
        sp.m_5661_(Component.m_237113_(text), true);
    }

    /* -------------------------------- lifecycle -------------------------------- */

    /** Zetsu toggled while the Laplace Devil is in hand: open or close the domain. */
    public static void onZetsu(ServerPlayer sp, boolean on) {
        // Turning Zetsu off goes through end with a cooldown, but end does nothing when no session
        // is open, so no cooldown starts in that case.
        if (!on) {
            end(sp, "\u00a77Laplace Devil: the domain closes", true);
            return;
        }
        Combat c = Combat.get(sp);
        if (!canUse(c) || SESSIONS.containsKey(sp.m_20148_())) return;
        if (ExtrasHooks.hatsuForced(sp)) return;
        if (c.getHatsuLevel() < LaplaceDevilTuning.MIN_LEVEL) {
            msg(sp, "\u00a7cLaplace Devil unlocks at Level 10");
            return;
        }
        if (!(sp.m_9236_() instanceof ServerLevel level)) return;
        long now = level.m_46467_();
        Long ready = READY.get(sp.m_20148_());
        // Example: with ready at 1200 and now at 1000, the caster is told 200 ticks remain and
        // nothing is spent.
        if (ready != null && now < ready) {
            ChainManager.onCooldown(sp, NAME, (int) (ready - now));
            return;
        }
        if (c.getCurrentEnergy() < LaplaceDevilTuning.ACTIVATE_COST) {
            msg(sp, "\u00a7cNot enough energy for the Laplace Devil");
            return;
        }
        c.consumeEnergy(LaplaceDevilTuning.ACTIVATE_COST);

        open(sp, level);
    }

    private static void open(ServerPlayer sp, ServerLevel level) {
        Session s = new Session(sp);

        // record non-allied mobs and players near the caster; note the mobs already hunting them
        double r = LaplaceDevilTuning.RADIUS;
        for (LivingEntity e : level.m_6443_(LivingEntity.class,
                new AABB(s.center, s.center).m_82400_(r),
                x -> x != sp && x.m_6084_())) {
            if (!(e instanceof Mob || e instanceof Player)) continue;
            if (e instanceof LaplaceDoubleEntity) continue;
            // The box reaches the radius on every axis, and this check trims it to a sphere. With
            // a radius of 16, an entity 12 away on both X and Z is inside the box, but its squared
            // distance of 288 exceeds 256, so it is skipped.
            if (e.m_20238_(s.center) > r * r) continue;
            if (AllianceUtils.isAlly(e, sp)) continue;
            s.affected.add(e.m_20148_());
            if (e instanceof Mob m && m.m_5448_() == sp) s.hunters.add(m.m_20148_());
        }

        LaplaceDoubleEntity dbl = HxHEntities.LAPLACE_DOUBLE.get().m_20615_(level);
        LaplaceDevilEntity dev = HxHEntities.LAPLACE_DEVIL.get().m_20615_(level);
        // Checked before anything is registered or spawned, so a failure leaves neither a session
        // nor entities behind.
        if (dbl == null || dev == null) {
            // the entities could not be created: nothing has been spawned yet
            msg(sp, "\u00a7cThe Laplace Devil could not be conjured");
            return;
        }

        dbl.copyFrom(sp);
        dbl.m_7678_(sp.m_20185_(), sp.m_20186_(), sp.m_20189_(), sp.m_146908_(), sp.m_146909_());
        dbl.m_5616_(sp.m_6080_());
        dbl.f_20883_ = sp.f_20883_;

        dev.setOwner(sp.m_20148_());
        dev.m_7678_(sp.m_20185_(), sp.m_20186_() + LaplaceDevilTuning.DEVIL_HEIGHT, sp.m_20189_(), 0f, 0f);

        s.dbl = dbl.m_20148_();
        s.devil = dev.m_20148_();
        s.dblId = dbl.m_19879_();
        s.devilId = dev.m_19879_();
        // The session is registered before the entities join the level, so the anchor's own tick
        // already finds itself claimed through owns.
        SESSIONS.put(sp.m_20148_(), s);

        level.m_7967_(dev);
        level.m_7967_(dbl);
        s.dblId = dbl.m_19879_();
        s.devilId = dev.m_19879_();
        for (UUID id : s.hunters) {
            if (level.m_8791_(id) instanceof Mob m) m.m_6710_(dbl);
        }

        // the caster goes quiet while the double is out; the tag lets a login undo it
        s.wasSilent = sp.m_20067_();
        // An already-silent caster is left as is and gets no tag, so neither end nor a later login
        // changes their silence.
        if (!s.wasSilent) {
            sp.m_20225_(true);
            sp.getPersistentData().m_128379_(SILENCE_TAG, true);
        }

        level.m_5594_(null, dev.m_20183_(), SoundEvents.f_11736_,
                SoundSource.PLAYERS, 0.35f, 0.5f);
        msg(sp, "\u00a78Laplace Devil");
        // Clients are told only once the session is complete, so the packet carries the spawned
        // ids and each viewer's affected flag.
        broadcast(sp.m_20194_(), s, true);
    }

    /** Close the domain, optionally putting the skill on cooldown. */
    public static void end(ServerPlayer sp, String message, boolean cooldown) {
        // Removing the session first makes repeated calls return early, so cleanup and cooldown
        // happen once per session.
        Session s = SESSIONS.remove(sp.m_20148_());
        if (s == null) return;
        MinecraftServer server = sp.m_20194_();
        Entity dbl = find(server, s.dim, s.dbl);
        Entity dev = find(server, s.dim, s.devil);
        ServerLevel level = server == null ? null : server.m_129880_(s.dim);
        if (level != null) {
            for (UUID id : s.affected) {
                // Only affected mobs that currently target the double lose their target; all
                // others keep theirs.
                if (level.m_8791_(id) instanceof Mob m && dbl != null && m.m_5448_() == dbl) {
                    m.m_6710_(null);
                }
            }
            if (dbl != null) {
                level.m_8767_(ParticleTypes.f_123759_, dbl.m_20185_(), dbl.m_20186_() + 0.9,
                        dbl.m_20189_(), 12, 0.3, 0.5, 0.3, 0.02);
            }
        }
        if (dbl != null) dbl.m_146870_();
        if (dev != null) dev.m_146870_();
        // The voice is restored only if the domain took it, while the tag is cleared in every
        // case.
        if (!s.wasSilent) sp.m_20225_(false);
        sp.getPersistentData().m_128473_(SILENCE_TAG);
        broadcast(server, s, false);
        if (cooldown) {
            // The cooldown counts from the caster's current level time; for example, at time 5000
            // a 600-tick cooldown stores 5600.
            long now = sp.m_9236_().m_46467_();
            READY.put(sp.m_20148_(), now + LaplaceDevilTuning.COOLDOWN_TICKS);
            ChainManager.startCooldown(sp, NAME, LaplaceDevilTuning.COOLDOWN_TICKS);
        }
        if (message != null) msg(sp, message);
    }

    /** Tear the domain down without a cooldown. */
    public static void clear(Entity e) {
        if (e instanceof ServerPlayer sp) end(sp, null, false);
    }

    /**
     * Drops every session and cooldown without running end, so no entity is removed, no voice is
     * restored and no packet is sent. Orphaned anchors then remove themselves because owns no
     * longer finds them.
     */
    public static void reset() {
        SESSIONS.clear();
        READY.clear();
    }

    /** Restore the voice the domain took if its tag is still set at login. */
    public static void repairOnLogin(ServerPlayer sp) {
        if (sp.getPersistentData().m_128471_(SILENCE_TAG)) {
            sp.m_20225_(false);
            sp.getPersistentData().m_128473_(SILENCE_TAG);
        }
    }

    /* -------------------------------- per-tick -------------------------------- */

    public static void tick(ServerPlayer sp) {
        Session s = SESSIONS.get(sp.m_20148_());
        if (s == null) return;
        NenAddonData d = NenAddonData.peek(sp);
        Combat c = Combat.get(sp);
        // Death, missing addon data, Zetsu being off or a change of dimension each close the
        // domain with a cooldown.
        if (!sp.m_6084_() || d == null || !d.zetsu || !sp.m_9236_().m_46472_().equals(s.dim)) {
            end(sp, "\u00a77Laplace Devil: the domain closes", true);
            return;
        }
        if (!canUse(c)) {
            // kit switched off: close without cooldown
            end(sp, null, false);
            return;
        }
        MinecraftServer server = sp.m_20194_();
        ServerLevel level = server == null ? null : server.m_129880_(s.dim);
        if (level == null) return;
        Entity dev = level.m_8791_(s.devil);
        // Losing the anchor ends the whole domain, whereas losing the double below only flags it.
        if (dev == null || !dev.m_6084_()) {
            end(sp, "\u00a77Laplace Devil: the domain collapses", true);
            return;
        }
        Entity dbl = level.m_8791_(s.dbl);
        if ((dbl == null || !dbl.m_6084_()) && !s.doubleLost) {
            s.doubleLost = true;
            msg(sp, "\u00a78Your double has fallen");
        }

        // upkeep: energy drained once a second
        if (sp.f_19797_ % 20 == 0) {
            c.consumeEnergy(LaplaceDevilTuning.UPKEEP_PER_SECOND);
            // This check comes after the drain, so the domain closes on the tick energy reaches
            // zero or below, and that second's cost is still paid.
            if (c.getCurrentEnergy() <= 0f) {
                end(sp, "\u00a7cLaplace Devil: out of energy", true);
                return;
            }
        }

        // every 5 ticks keep affected mobs off the caster; once a second idle hostiles in
        // range that can see the living double go for it
        if (sp.f_19797_ % 5 == 0) {
            // draw can be true only on ticks that are multiples of 20 (which are also multiples of
            // 5) and only while the double is alive.
            boolean draw = sp.f_19797_ % 20 == 0
                    && dbl instanceof LivingEntity dl && dl.m_6084_();
            double range = LaplaceDevilTuning.DOUBLE_DRAW_RANGE;
            for (UUID id : s.affected) {
                if (!(level.m_8791_(id) instanceof Mob m) || !m.m_6084_()) continue;
                if (m.m_5448_() == sp) {
                    // Hunters are sent back to the double unless it was lost; any other affected
                    // mob targeting the caster simply loses its target.
                    m.m_6710_(s.hunters.contains(id) && !s.doubleLost ? (LivingEntity) dbl : null);
                }
                if (m.m_21188_() == sp) m.m_6703_(null);
                // Only hostile mobs with no target, within range by squared distance and able to
                // see the double, are drawn to it. With a range of 10, that means a squared
                // distance of 100 or less.
                if (draw && m.m_5448_() == null && m instanceof Enemy
                        && dbl.m_20280_(m) <= range * range && m.m_142582_(dbl)) {
                    m.m_6710_((LivingEntity) dbl);
                }
            }
        }
    }

    /* -------------------------------- client sync -------------------------------- */

    private static void broadcast(MinecraftServer server, Session s, boolean active) {
        if (server == null) return;
        for (ServerPlayer viewer : server.m_6846_().m_11314_()) {
            // Opening notifies only players in the domain's dimension, while closing notifies
            // every online player. The last packet flag tells each viewer whether they themselves
            // are affected.
            if (active && !viewer.m_9236_().m_46472_().equals(s.dim)) continue;
            AddonNetwork.sendToPlayer(new PacketLaplaceFx(s.ownerId, s.dblId, s.devilId,
                    active, s.affected.contains(viewer.m_20148_())), viewer);
        }
    }

    /** Late clients (join / start tracking) get the current visual state. */
    public static void sendTo(ServerPlayer viewer, Entity target) {
        // The owner is taken from the anchor, the double or the player itself, so tracking any of
        // the three resends the active state.
        UUID owner = null;
        if (target instanceof LaplaceDevilEntity dv) owner = dv.getOwnerId();
        else if (target instanceof LaplaceDoubleEntity db) owner = db.ownerId();
        else if (target instanceof Player p) owner = p.m_20148_();
        Session s = owner == null ? null : SESSIONS.get(owner);
        // With no open session nothing is sent, so late clients only ever receive active packets
        // from this method.
        if (s == null) return;
        AddonNetwork.sendToPlayer(new PacketLaplaceFx(s.ownerId, s.dblId, s.devilId, true,
                s.affected.contains(viewer.m_20148_())), viewer);
    }
}
