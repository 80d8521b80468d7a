/*
 * Runs a timed, server-side Nen awakening. start checks the player and a nearby Kite entity,
 * records a Ritual in a shared map keyed by the player's UUID, and places Kite behind the player.
 * A Forge player-tick handler then calls tick once per player tick: it pins the player, spawns
 * growing particles, calls surge at tick 70 to unlock Nen and roll a profile, and calls end at
 * tick 100. end also runs early if the player or Kite dies or goes missing, or on logout. The
 * other handlers keep the Nen profile synced across login, respawn, dimension change and cloning.
 */
package net.fendaza.addon;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.fendaza.abilities.Combat;
import net.fendaza.entity.ModEntities;
import net.fendaza.entity.custom.AuraEntity;
import net.fendaza.entity.custom.NenMasterEntity;
import net.fendaza.networking.ModMessages;
import net.fendaza.networking.PacketSyncAnimation;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Kite's Nen awakening ritual: the player is held in place with Kite standing
 * behind them for {@link #TOTAL_TICKS} ticks. At {@link #SURGE_TICK} the nodes
 * open and a new Nen profile is rolled; the type stays hidden until the player
 * does water divination.
 */
public final class NenAwakening {

    /**
     * Ritual length in ticks; end runs with completed=true when the counter reaches it, 30 ticks
     * after the surge.
     */
    public static final int TOTAL_TICKS = 100;
    /**
     * Tick on which surge fires; the tick count is also divided by it to give the 0-to-1 build-up
     * progress.
     */
    public static final int SURGE_TICK = 70;

    // Kite stands this far behind the player, along the player's facing.
    private static final double KITE_BEHIND = 0.85;
    /**
     * start refuses when Kite is farther than this from the player.
     */
    private static final double MAX_DISTANCE = 8.0;

    /**
     * Per-player ritual state. Kite is held by UUID and looked up again each tick, so a removed
     * Kite ends the ritual. ticks starts at 0 and is raised before any check, so the first tick
     * handled is 1.
     */
    private static final class Ritual {
        UUID kite;
        Vec3 anchor;
        float yaw;
        int ticks;
        AuraEntity surge;
    }

    /**
     * Active rituals keyed by the player's UUID. inRitual reports whether a key is present, and
     * start scans the values so one Kite never serves two players at once.
     */
    private static final Map<UUID, Ritual> RITUALS = new ConcurrentHashMap<>();

    private NenAwakening() {}

    public static boolean inRitual(ServerPlayer sp) {
        return RITUALS.containsKey(sp.m_20148_());
    }

    /** Starts the awakening ritual. Returns true if started. */
    public static boolean start(ServerPlayer sp, int kiteId) {
        Combat c = Combat.get(sp);
        // A missing Combat record gets the same already-open message as a player whose Nen is
        // unlocked.
        if (c == null || c.hasNenUnlocked()) {
            sp.m_213846_(Component.m_237113_("§6[Kite] §fYour nodes are already open."));
            return false;
        }
        if (inRitual(sp)) return false;
        if (!(sp.m_9236_() instanceof ServerLevel level)) return false;
        Entity e = level.m_6815_(kiteId);
        if (!(e instanceof NenMasterEntity kite) || !kite.m_6084_()
                || kite.m_20270_(sp) > MAX_DISTANCE) {
            sp.m_213846_(Component.m_237113_("§cYou are too far from Kite."));
            return false;
        }
        // Linear scan over all rituals; if any entry holds this Kite's UUID, the start is refused.
        for (Ritual r : RITUALS.values()) {
            if (kite.m_20148_().equals(r.kite)) {
                sp.m_213846_(Component.m_237113_("§cKite is busy with someone else."));
                return false;
            }
        }
        Ritual r = new Ritual();
        r.kite = kite.m_20148_();
        r.anchor = sp.m_20182_();
        r.yaw = sp.m_146908_();
        RITUALS.put(sp.m_20148_(), r);
        // Horizontal unit vector of the player's yaw: pitch 0, Y zeroed, then normalised. Kite
        // stands at the anchor minus 0.85 times this vector, so for a facing of (0, 0, 1) Kite
        // lands at the anchor's z minus 0.85.
        Vec3 facing = Vec3.m_82498_(0, r.yaw).m_82542_(1, 0, 1).m_82541_();
        kite.beginAwakening();
        kite.m_6021_(r.anchor.f_82479_ - facing.f_82479_ * KITE_BEHIND,
                r.anchor.f_82480_, r.anchor.f_82481_ - facing.f_82481_ * KITE_BEHIND);
        kite.m_146922_(r.yaw);
        kite.m_5616_(r.yaw);
        kite.m_5618_(r.yaw);
        // Both effects last 120 ticks, longer than the 100-tick ritual, so they hold until end
        // removes them.
        sp.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 120, 9, false, false, false));
        sp.m_7292_(new MobEffectInstance(MobEffects.f_19606_, 120, 4, false, false, false));
        sp.m_213846_(Component.m_237113_("§6[Kite] §fStay still. Do not fight it."));
        level.m_5594_(null, sp.m_20183_(), SoundEvents.f_276532_,
                SoundSource.PLAYERS, 1.0F, 0.5F);
        return true;
    }

    /**
     * Opens the nodes immediately without the ritual. Returns false if the
     * nodes were already open.
     */
    public static boolean forceAwaken(ServerPlayer sp) {
        Combat c = Combat.get(sp);
        if (c == null || c.hasNenUnlocked()) return false;
        c.setKit(1);
        c.updatePlayerMaxHealth();
        sp.getPersistentData().m_128379_("HxHCraft_NenUnlocked", true);
        NenProfile.setTypeRevealed(sp, false);
        NenProfile.rollAwakening(sp);
        return true;
    }

    private static void tick(ServerPlayer sp) {
        Ritual r = RITUALS.get(sp.m_20148_());
        if (r == null) return;
        if (!(sp.m_9236_() instanceof ServerLevel level)) return;
        // A null or non-NenMasterEntity result counts the same as a dead Kite and ends the ritual
        // incomplete.
        Entity ke = level.m_8791_(r.kite);
        if (!sp.m_6084_() || !(ke instanceof NenMasterEntity kite) || !kite.m_6084_()) {
            end(sp, r, false);
            return;
        }
        r.ticks++;
        // Hold the player at the ritual anchor: no horizontal or upward motion,
        // no sprinting, and teleport back if they drift away.
        Vec3 v = sp.m_20184_();
        sp.m_20334_(0, Math.min(0, v.f_82480_), 0);
        sp.f_19864_ = true;
        sp.m_6858_(false);
        if (sp.m_20182_().m_82557_(r.anchor) > 0.5) {
            sp.f_8906_.m_9774_(r.anchor.f_82479_, r.anchor.f_82480_, r.anchor.f_82481_,
                    sp.m_146908_(), sp.m_146909_());
        }
        // Kite's rotation is reset to the stored yaw every tick, so it keeps the start-time facing
        // for the whole ritual.
        kite.m_146922_(r.yaw);
        kite.m_5616_(r.yaw);
        kite.m_5618_(r.yaw);
        kite.m_6710_(null);
        Vec3 facing = Vec3.m_82498_(0, r.yaw).m_82542_(1, 0, 1).m_82541_();
        // Hand point: just behind the player, toward Kite, at torso height.
        Vec3 hand = r.anchor.m_82546_(facing.m_82490_(0.15)).m_82520_(0, 1.25, 0);
        // Progress runs from 1/70 up to 1. At tick 35 it is 0.5, so the hand burst uses 1 + 1 = 2
        // particles, the body burst 2 + 3 = 5, and the pitch formula gives 0.5 + 0.6 = 1.1.
        float progress = Math.min(1.0F, r.ticks / (float) SURGE_TICK);
        if (r.ticks < SURGE_TICK) {
            // Particles spawn every second tick; the sound plays on ticks 12, 24, 36, 48 and 60.
            if (r.ticks % 2 == 0) {
                level.m_8767_(ParticleTypes.f_123810_, hand.f_82479_, hand.f_82480_,
                        hand.f_82481_, 1 + (int) (progress * 3), 0.12, 0.12, 0.12, 0.01);
                level.m_8767_(ParticleTypes.f_123809_, sp.m_20185_(), sp.m_20186_() + 1.0,
                        sp.m_20189_(), 2 + (int) (progress * 6), 0.5, 0.8, 0.5, 0.4);
            }
            if (r.ticks % 12 == 0) {
                level.m_5594_(null, sp.m_20183_(), SoundEvents.f_276532_,
                        SoundSource.PLAYERS, 0.8F, 0.5F + progress * 1.2F);
            }
        } else if (r.ticks == SURGE_TICK) {
            surge(sp, level, r);
        } else if (r.ticks % 2 == 0) {
            // Post-surge: the flaring aura.
            level.m_8767_(ParticleTypes.f_123810_, sp.m_20185_(), sp.m_20186_() + 1.0, sp.m_20189_(),
                    6, 0.6, 1.0, 0.6, 0.15);
        }
        // This check comes after the effects, so tick 100 still gets its post-surge particles.
        if (r.ticks >= TOTAL_TICKS) end(sp, r, true);
    }

    private static void surge(ServerPlayer sp, ServerLevel level, Ritual r) {
        Combat c = Combat.get(sp);
        // If Nen is already open by now, the unlock and roll are skipped, but the aura burst below
        // still spawns.
        if (c != null && !c.hasNenUnlocked()) {
            c.setKit(1);
            c.updatePlayerMaxHealth();
            sp.getPersistentData().m_128379_("HxHCraft_NenUnlocked", true);
            NenProfile.setTypeRevealed(sp, false);
            NenProfile.rollAwakening(sp);
        }
        // Aura burst around the player.
        AuraEntity aura = new AuraEntity(ModEntities.AURA_ENTITY.get(), level);
        aura.setOwner(sp);
        aura.setAuraType(0);
        aura.setAuraScale(1.6F);
        aura.m_6034_(sp.m_20185_(), sp.m_20186_(), sp.m_20189_());
        level.m_7967_(aura);
        // Kept on the ritual so end can discard it however the ritual stops.
        r.surge = aura;
        ModMessages.sendToPlayersTrackingEntityAndSelf(
                new PacketSyncAnimation(sp.m_20148_(), "aura_up", false), sp);
        level.m_8767_(ParticleTypes.f_123747_, sp.m_20185_(), sp.m_20186_() + 1.0,
                sp.m_20189_(), 1, 0, 0, 0, 0);
        level.m_8767_(ParticleTypes.f_123810_, sp.m_20185_(), sp.m_20186_() + 1.0,
                sp.m_20189_(), 80, 0.4, 0.9, 0.4, 0.35);
        level.m_8767_(ParticleTypes.f_175830_, sp.m_20185_(), sp.m_20186_() + 1.0,
                sp.m_20189_(), 40, 0.5, 0.9, 0.5, 0.3);
        level.m_5594_(null, sp.m_20183_(), SoundEvents.f_11736_,
                SoundSource.PLAYERS, 1.5F, 0.8F);
        level.m_5594_(null, sp.m_20183_(), SoundEvents.f_12521_,
                SoundSource.PLAYERS, 0.8F, 1.2F);
    }

    private static void end(ServerPlayer sp, Ritual r, boolean completed) {
        // Removing the entry first stops any further tick for this player.
        RITUALS.remove(sp.m_20148_());
        sp.m_21195_(MobEffects.f_19597_);
        sp.m_21195_(MobEffects.f_19606_);
        if (r.surge != null && !r.surge.m_213877_()) r.surge.m_146870_();
        // Kite is released only if it can still be found in the player's current level.
        if (sp.m_9236_() instanceof ServerLevel level
                && level.m_8791_(r.kite) instanceof NenMasterEntity kite) {
            kite.endAwakening();
        }
        // Early endings (death, missing Kite, logout) send no message.
        if (completed) {
            sp.m_213846_(Component.m_237113_("§6[Kite] §fThere. Your nodes are open."
                    + " Craft a Water Divination glass and place it down, fill it with a water bucket,"
                    + " float a leaf on it, and it will tell you what kind of Nen you have."));
        }
    }

    @Mod.EventBusSubscriber(modid = "fendaza", bus = Mod.EventBusSubscriber.Bus.FORGE)
    public static final class Events {

        @SubscribeEvent
        public static void onTick(TickEvent.PlayerTickEvent e) {
            // Only the START phase is handled, so tick runs once per player tick and only for
            // server players.
            if (e.phase != TickEvent.Phase.START) return;
            if (e.player instanceof ServerPlayer sp) tick(sp);
        }

        @SubscribeEvent
        public static void onLogin(PlayerEvent.PlayerLoggedInEvent e) {
            if (e.getEntity() instanceof ServerPlayer sp) {
                // Migration runs before sync, so the client receives the migrated profile.
                NenProfile.migrateIfNeeded(sp);
                NenProfile.sync(sp);
            }
        }

        @SubscribeEvent
        public static void onRespawn(PlayerEvent.PlayerRespawnEvent e) {
            if (e.getEntity() instanceof ServerPlayer sp) NenProfile.sync(sp);
        }

        @SubscribeEvent
        public static void onDimension(PlayerEvent.PlayerChangedDimensionEvent e) {
            if (e.getEntity() instanceof ServerPlayer sp) NenProfile.sync(sp);
        }

        @SubscribeEvent
        public static void onLogout(PlayerEvent.PlayerLoggedOutEvent e) {
            if (e.getEntity() instanceof ServerPlayer sp) {
                Ritual r = RITUALS.get(sp.m_20148_());
                // A ritual cut off by logout ends incomplete; leaving before tick 70 means surge
                // never ran, so the nodes stay closed.
                if (r != null) end(sp, r, false);
            }
        }

        @SubscribeEvent
        public static void onClone(PlayerEvent.Clone e) {
            // Copies the Nen profile from the old player entity to its replacement.
            NenProfile.copy(e.getOriginal(), e.getEntity());
        }
    }
}
