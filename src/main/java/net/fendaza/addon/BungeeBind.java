/*
 * Roots a nearby foe in place for a fixed number of ticks. use() checks the caster's Hatsu, level,
 * cooldown and energy, picks a target with pick() and gap(), and records a Bound under the
 * victim's UUID. tickGlobal() then walks BOUND every server tick: it finds each victim across all
 * levels, pins it with hold(), refreshes client effects, and frees and forgets it once the bind
 * runs out. BOUND and READY_AT are static, server-wide state that clear() trims for a leaving
 * player.
 */
package net.fendaza.addon;

import java.util.Iterator;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import net.fendaza.abilities.Combat;
import net.fendaza.addon.network.AddonNetwork;
import net.fendaza.addon.network.PacketGumFx;
import net.fendaza.utils.AllianceUtils;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.boss.enderdragon.EnderDragon;
import net.minecraft.world.entity.boss.wither.WitherBoss;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * Bungee Bind (L25). Ties up a foe within 2 blocks, holding them in place for 6 seconds.
 */
public final class BungeeBind {
    private BungeeBind() {}

    public static final String ID = "gum_bind";
    private static final String NAME = "Bungee Bind";

    /** Pink dust for the bind ring. */
    private static final DustParticleOptions PINK =
            new DustParticleOptions(new Vector3f(0.92f, 0.42f, 0.84f), 1.2f);

    /**
     * caster lets clear() find the binds a player made. until is the absolute game time at which
     * tickGlobal ends the bind.
     */
    private static final class Bound {
        UUID caster;
        long until;
    }

    /**
     * Keyed by victim UUID, so one entity carries at most one bind; pick() also skips entities
     * already in here.
     */
    private static final Map<UUID, Bound> BOUND = new ConcurrentHashMap<>();
    /**
     * Caster UUID to the game time when the ability is ready again. A missing entry reads as 0,
     * which gives a remaining time of max(0, 0 - now) = 0.
     */
    private static final Map<UUID, Long> READY_AT = new ConcurrentHashMap<>();

    public static void registerAll(Map<String, Consumer<ServerPlayer>> m) {
        m.put(ID, BungeeBind::use);
    }

    /** Is this entity currently bound by Bungee Bind. */
    public static boolean isBound(Entity e) {
        return e != null && BOUND.containsKey(e.m_20148_());
    }

    public static void use(ServerPlayer sp) {
        Combat c = Combat.get(sp);
        if (c == null) return;
        if (!BungeeGum.canUse(c)) { sp.m_5661_(Component.m_237113_("§cYour Hatsu is not Bungee Gum"), true); return; }
        if (c.getHatsuLevel() < Tuning.BIND_MIN_LEVEL) { sp.m_5661_(Component.m_237113_("§cBungee Bind unlocks at Level 25"), true); return; }
        if (ExtrasHooks.hatsuForced(sp)) { sp.m_5661_(Component.m_237113_("§5Forced Zetsu: your aura will not answer"), true); return; }
        if (!(sp.m_9236_() instanceof ServerLevel level)) return;

        long now = level.m_46467_();
        // Remaining cooldown in ticks, e.g. ready at 1300 and now 1000 passes 300; ChainManager
        // decides whether that blocks the cast.
        if (ChainManager.onCooldown(sp, NAME,
                (int) Math.max(0, READY_AT.getOrDefault(sp.m_20148_(), 0L) - now))) return;

        // The target is chosen before the energy check, so a cast with nobody in reach costs
        // nothing.
        LivingEntity target = pick(sp, level);
        if (target == null) { sp.m_5661_(Component.m_237113_("§cNo one within 2 blocks to bind"), true); return; }
        if (c.getCurrentEnergy() < Tuning.BIND_COST) { sp.m_5661_(Component.m_237113_("§cNot enough energy"), true); return; }
        c.consumeEnergy(Tuning.BIND_COST);

        Bound b = new Bound();
        b.caster = sp.m_20148_();
        b.until = now + Tuning.BIND_TICKS; // 6 seconds
        BOUND.put(target.m_20148_(), b);
        BungeeGum.addBuildup(sp, target, Tuning.GUM_BUILDUP_BIND);
        AddonNetwork.sendToTrackingAndSelf(PacketGumFx.bind(target.m_19879_(), Tuning.BIND_TICKS), target);
        // Mobs lose their path and attack target at once; hold() keeps stopping navigation every
        // tick afterwards.
        if (target instanceof Mob m) { m.m_21573_().m_26573_(); m.m_6710_(null); }

        // The cooldown runs from the cast, not from the end of the bind.
        READY_AT.put(sp.m_20148_(), now + Tuning.BIND_COOLDOWN_TICKS); // 15s
        ChainManager.startCooldown(sp, NAME, Tuning.BIND_COOLDOWN_TICKS);
        sp.m_21011_(InteractionHand.MAIN_HAND, true);
        level.m_5594_(null, target.m_20183_(), SoundEvents.f_12392_, SoundSource.PLAYERS, 1.5f, 0.6f);
        level.m_5594_(null, target.m_20183_(), SoundEvents.f_12087_, SoundSource.PLAYERS, 1.2f, 0.8f);
        sp.m_5661_(Component.m_237113_("§dBungee Bind: " + target.m_7755_().getString() + " is tied up"), true);
        if (target instanceof ServerPlayer vp) {
            vp.m_5661_(Component.m_237113_("§dYou are tied up in gum..."), true);
        }
    }

    /** The unbound foe within 2 blocks that lies closest to the look direction. */
    private static LivingEntity pick(ServerPlayer sp, ServerLevel level) {
        // The box is widened by one extra block only to gather candidates; gap() applies the exact
        // range. The winner has the largest cosine between the look vector and the direction to
        // its center. Starting bestDot at -2, below any cosine, means the first valid candidate is
        // always taken.
        double r = Tuning.BIND_RANGE;
        Vec3 eye = sp.m_146892_();
        Vec3 look = sp.m_20154_();
        LivingEntity best = null;
        double bestDot = -2;
        AABB box = sp.m_20191_().m_82400_(r + 1.0);
        for (LivingEntity e : level.m_45976_(LivingEntity.class, box)) {
            if (e == sp || !e.m_6084_() || e instanceof ArmorStand) continue;
            if (e instanceof EnderDragon || e instanceof WitherBoss) continue;
            if (AllianceUtils.isAlly(e, sp)) continue;
            if (e instanceof Player p && (p.m_7500_() || p.m_5833_())) continue;
            if (BOUND.containsKey(e.m_20148_())) continue;
            // Measured box to box, so a large mob whose center is beyond the range can still be
            // caught.
            if (gap(sp.m_20191_(), e.m_20191_()) > r) continue;
            Vec3 to = BungeeGum.centerOf(e).m_82546_(eye);
            double d = to.m_82553_();
            // A target almost at the eye counts as dead ahead (cosine 1), which avoids dividing by
            // a near-zero length.
            double dot = d < 1.0E-4 ? 1 : to.m_82490_(1.0 / d).m_82526_(look);
            if (dot > bestDot) { bestDot = dot; best = e; }
        }
        return best;
    }

    /** Euclidean gap between two boxes (0 when they overlap). */
    private static double gap(AABB a, AABB b) {
        // Example: a spans x 0..1 and b spans x 3..4: a.min - b.max = -4, b.min - a.max = 2, so dx
        // = 2. Overlapping spans give two negatives and clamp to 0.
        double dx = Math.max(0, Math.max(a.f_82288_ - b.f_82291_, b.f_82288_ - a.f_82291_));
        double dy = Math.max(0, Math.max(a.f_82289_ - b.f_82292_, b.f_82289_ - a.f_82292_));
        double dz = Math.max(0, Math.max(a.f_82290_ - b.f_82293_, b.f_82290_ - a.f_82293_));
        return Math.sqrt(dx * dx + dy * dy + dz * dz);
    }

    /** Server-wide tick: holds every bound victim and frees those whose bind has ended. */
    public static void tickGlobal(MinecraftServer server) {
        if (BOUND.isEmpty()) return;
        Iterator<Map.Entry<UUID, Bound>> it = BOUND.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<UUID, Bound> en = it.next();
            Bound b = en.getValue();
            Entity e = find(server, en.getKey());
            // An entry ends when the victim is found in no level, is dead or not living, sits
            // outside a ServerLevel, or its time is up.
            if (!(e instanceof LivingEntity victim) || !victim.m_6084_()
                    || !(victim.m_9236_() instanceof ServerLevel level) || level.m_46467_() >= b.until) {
                // Only a victim that can still be found gets its stun and client effect removed;
                // an unfound one is just forgotten.
                if (e instanceof LivingEntity gone) free(gone);
                it.remove();
                continue;
            }
            hold(victim);
            // Every 40 game ticks, clients are resent the bind effect with the ticks left, e.g.
            // until 1120 at time 1040 sends 80.
            if (level.m_46467_() % 40 == 0) {
                AddonNetwork.sendToTrackingAndSelf(PacketGumFx.bind(victim.m_19879_(),
                        (int) (b.until - level.m_46467_())), victim);
            }
            if (level.m_46467_() % 4 == 0) {
                // Pink ring orbiting at ankle-to-chest height.
                double w = victim.m_20205_() * 0.6 + 0.2;
                // The ring turns 0.7 radians per tick. Its three motes sit 2.0944 radians (a third
                // of a turn) apart, at 0.2, 0.5 and 0.8 of the victim's height.
                double ang = level.m_46467_() * 0.7;
                for (int i = 0; i < 3; i++) {
                    double a = ang + i * 2.0944;
                    double y = victim.m_20186_() + victim.m_20206_() * (0.2 + 0.3 * i);
                    level.m_8767_(PINK, victim.m_20185_() + Math.cos(a) * w, y,
                            victim.m_20189_() + Math.sin(a) * w, 1, 0.02, 0.02, 0.02, 0.0);
                }
            }
        }
    }

    /** Pin: keep the stun effect up, stop pathing, and kill horizontal and upward motion. */
    private static void hold(LivingEntity t) {
        // With no stun effect registered, the pin relies on the velocity and navigation lines
        // alone.
        if (HatsuEffects.LIGHTNING_STUN != null) {
            MobEffectInstance cur = t.m_21124_(HatsuEffects.LIGHTNING_STUN);
            // A 12-tick stun is re-applied whenever it is missing or has fewer than 8 ticks left,
            // so it keeps running without piling up long durations.
            if (cur == null || cur.m_19557_() < 8) {
                t.m_7292_(new MobEffectInstance(HatsuEffects.LIGHTNING_STUN, 12, 0, false, false, true));
            }
        }
        if (t instanceof Mob m) m.m_21573_().m_26573_();
        // Horizontal motion is zeroed, and vertical speed is capped at 0 so the victim can still
        // fall but cannot rise.
        t.m_20334_(0, Math.min(0, t.m_20184_().f_82480_), 0);
        t.f_19864_ = true;
    }

    private static void free(LivingEntity t) {
        HatsuEffects.removeStun(t);
        AddonNetwork.sendToTrackingAndSelf(PacketGumFx.bindOff(t.m_19879_()), t);
    }

    /**
     * Returns the first level that knows the UUID, or null if none does.
     */
    private static Entity find(MinecraftServer server, UUID id) {
        for (ServerLevel l : server.m_129785_()) {
            Entity e = l.m_8791_(id);
            if (e != null) return e;
        }
        return null;
    }

    /** Free everything a player bound and forget their cooldown. */
    public static void clear(Player p) {
        // The player's cooldown and any bind on the player are dropped; the loop below then frees
        // every victim this player bound.
        UUID id = p.m_20148_();
        READY_AT.remove(id);
        // Drop any bind on the player themself.
        BOUND.remove(id);
        net.minecraft.server.MinecraftServer server = p.m_20194_();
        Iterator<Map.Entry<UUID, Bound>> it = BOUND.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<UUID, Bound> en = it.next();
            if (!id.equals(en.getValue().caster)) continue;
            // Without a server the entry is still removed, but the victim's stun and effect are
            // not cleared.
            if (server != null && find(server, en.getKey()) instanceof LivingEntity victim) free(victim);
            it.remove();
        }
    }
}
