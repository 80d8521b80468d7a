/*
 * Runs a timed ritual in which a HinaEntity stands behind a player and, at a fixed tick, strips
 * every vow restriction and spawns an aura burst. start validates the request, records a Ritual in
 * a map keyed by the player's UUID, places Hina and applies two effects. The player-tick handler
 * then advances that ritual once per server tick through tickRitual, which calls surge once and
 * finally end. end is the single exit for completion, logout, loss of either party and exceptions,
 * undoing the effects, the burst entity and Hina's ritual state. The cooldown is stored in the
 * player's persistent data as an absolute game time and is copied across player clones.
 */
package net.fendaza.addon;

import com.mojang.logging.LogUtils;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.fendaza.abilities.AbilityRegistry;
import net.fendaza.abilities.Combat;
import net.fendaza.entity.ModEntities;
import net.fendaza.entity.custom.AuraEntity;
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
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.slf4j.Logger;

/**
 * The ritual itself.
 *
 * Hina stands just behind the player, facing the same way, and channels for five seconds.
 * At the surge every restriction is removed and an aura burst of scale 5 is spawned.
 */
public final class Exorcism {
    private static final Logger LOGGER = LogUtils.getLogger();
    private Exorcism() {}

    /**
     * 60 × 60 × 20 = 72000 ticks, an hour at twenty ticks per second, added to the current game
     * time when the surge runs.
     */
    public static final int COOLDOWN_TICKS = 60 * 60 * 20;
    public static final int TOTAL_TICKS = 5 * 20;
    /**
     * Must stay below TOTAL_TICKS: with 70 and 100, channelling covers ticks 1 to 69, the surge
     * fires on tick 70 only and the after-surge particles fill ticks 71 to 100.
     */
    public static final int SURGE_TICK = 70;

    /**
     * Horizontal distance, in blocks, by which Hina is set back from the player's anchor, opposite
     * their facing.
     */
    private static final double BEHIND = 0.85;
    /**
     * Checked once in start against Hina's distance to the player, and not again during the
     * ritual.
     */
    private static final double MAX_DISTANCE = 8.0;

    /**
     * Holds the absolute game time at which the ritual may run again; an unset value reads as 0,
     * which cooldownLeft treats as ready and the clone handler skips.
     */
    private static final String KEY = "HxHCraft_HinaReadyAt";

    /**
     * Per-player ritual state: Hina's UUID, the position and yaw captured at start, and a counter
     * advanced only by tickRitual.
     */
    private static final class Ritual {
        UUID hina;
        Vec3 anchor;
        float yaw;
        int ticks;
        /** Spawned at the surge so it can be despawned cleanly if something interrupts. */
        AuraEntity surge;
    }

    /**
     * Keyed by the player's UUID, so a player has at most one ritual; Hina being used by only one
     * player is enforced separately by scanning the values.
     */
    private static final Map<UUID, Ritual> RITUALS = new ConcurrentHashMap<>();

    public static boolean inRitual(ServerPlayer sp) {
        return RITUALS.containsKey(sp.m_20148_());
    }

    /** Whether some player's ritual is using this Hina. */
    public static boolean hasRitualFor(UUID hinaUuid) {
        // Matches on the stored UUID, so it still reports a ritual whose Hina has gone until that
        // ritual's next tick ends it.
        for (Ritual r : RITUALS.values()) {
            if (hinaUuid.equals(r.hina)) {
                return true;
            }
        }
        return false;
    }

    /** Ticks left on the hour, or 0. */
    public static int cooldownLeft(ServerPlayer sp) {
        long readyAt = sp.getPersistentData().m_128454_(KEY);
        long now = sp.m_9236_().m_46467_();
        if (readyAt <= now) {
            return 0;
        }
        // Example: now 1000 and readyAt 80000 give 79000, capped to 72000, so a stored time
        // further ahead than one cooldown never reports more than an hour.
        return (int) Math.min(COOLDOWN_TICKS, readyAt - now);
    }

    /**
     * Checks run in order: no running ritual, a server level, Hina alive within range, unlocked
     * Nen, something to lift, no cooldown and Hina being free; the first two and the Nen check
     * return silently, the rest explain themselves in chat.
     */
    public static void start(ServerPlayer sp, int hinaId) {
        if (inRitual(sp)) {
            return;
        }
        if (!(sp.m_9236_() instanceof ServerLevel level)) {
            return;
        }
        Combat c = Combat.get(sp);
        NenAddonData d = NenAddonData.get(sp);
        // Looks up the network id the caller supplies; the instanceof test below rejects any other
        // entity type.
        Entity e = level.m_6815_(hinaId);
        if (!(e instanceof HinaEntity hina) || !hina.m_6084_() || hina.m_20270_(sp) > MAX_DISTANCE) {
            sp.m_213846_(Component.m_237113_("§cYou are too far from Hina."));
            return;
        }
        if (c == null || !c.hasNenUnlocked()) {
            return;
        }
        // Having either a vow or a nonzero prayer count is enough to proceed.
        if (d.vows.isEmpty() && d.prayers == 0) {
            sp.m_213846_(Component.m_237113_("§d[Hina] §fYou have nothing sworn. There is nothing for me to lift."));
            return;
        }
        if (cooldownLeft(sp) > 0) {
            sp.m_213846_(Component.m_237113_("§d[Hina] §fI have not recovered yet. Come back in a little while."));
            return;
        }
        // Other player may be channeling at the time
        for (Ritual r : RITUALS.values()) {
            if (hina.m_20148_().equals(r.hina)) {
                sp.m_213846_(Component.m_237113_("§cHina is busy with someone else."));
                return;
            }
        }

        // The ritual is put in the map before Hina is moved, so the busy scan above sees it for
        // any later start call.
        Ritual r = new Ritual();
        r.hina = hina.m_20148_();
        r.anchor = sp.m_20182_();
        r.yaw = sp.m_146908_();
        RITUALS.put(sp.m_20148_(), r);

        // Pitch is zero and the vertical part is cleared before normalising, so Hina's offset is
        // purely horizontal and she stands at the player's height, 0.85 blocks behind.
        Vec3 facing = Vec3.m_82498_(0f, r.yaw).m_82542_(1.0, 0.0, 1.0).m_82541_();
        hina.beginRitual();
        hina.m_6021_(r.anchor.f_82479_ - facing.f_82479_ * BEHIND, r.anchor.f_82480_,
                r.anchor.f_82481_ - facing.f_82481_ * BEHIND);
        // All three rotations take the player's captured yaw so Hina faces the same way.
        hina.m_146922_(r.yaw);
        hina.m_5616_(r.yaw);
        hina.m_5618_(r.yaw);

        // Hold the player in place and shield them for the length of the ritual
        sp.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 120, 9, false, false, false));
        // Both last 120 ticks, longer than the 100-tick ritual, so they cover all of it; end
        // removes them on every exit, including an early one.
        sp.m_7292_(new MobEffectInstance(MobEffects.f_19606_, 120, 4, false, false, false));

        LOGGER.info("[Hina] ritual started for {} (hina {})", sp.m_7755_().getString(),
                hina.m_20148_());
        sp.m_213846_(Component.m_237113_("§d[Hina] §fStay still. Let it go."));
        level.m_5594_(null, sp.m_20183_(), SoundEvents.f_276532_, SoundSource.PLAYERS, 1.0f, 0.5f);
    }

    @Mod.EventBusSubscriber(modid = "fendaza", bus = Mod.EventBusSubscriber.Bus.FORGE)
    public static final class ExorcismEvents {
        /**
         * Only the START phase and only server players, so each ritual advances once per server
         * tick.
         */
        @SubscribeEvent
        public static void onExorcismTick(TickEvent.PlayerTickEvent e) {
            if (e.phase != TickEvent.Phase.START || !(e.player instanceof ServerPlayer sp)) {
                return;
            }
            tick(sp);
        }

        @SubscribeEvent
        public static void onExorcismLogout(PlayerEvent.PlayerLoggedOutEvent e) {
            if (e.getEntity() instanceof ServerPlayer sp) {
                // Logging out mid-ritual ends it as not completed, so no closing message is sent.
                Ritual r = RITUALS.get(sp.m_20148_());
                if (r != null) {
                    end(sp, r, false); // Effects and the entity would otherwise persist
                }
            }
        }

        @SubscribeEvent
        public static void onExorcismClone(PlayerEvent.Clone e) {
            long at = e.getOriginal().getPersistentData().m_128454_(KEY);
            if (at != 0L) {
                e.getEntity().getPersistentData().m_128356_(KEY, at); // Carry the cooldown over to the new player
            }
        }
    }

    /**
     * Any throwable from a ritual tick is logged, shown to the player and turned into an
     * uncompleted end, so the ritual leaves the map instead of failing again every tick.
     */
    private static void tick(ServerPlayer sp) {
        Ritual r = RITUALS.get(sp.m_20148_());
        if (r == null) {
            return;
        }
        try {
            tickRitual(sp, r);
        } catch (Throwable t) {
            LOGGER.error("Hina's ritual failed", t);
            sp.m_213846_(Component.m_237113_("§c[Hina] The ritual failed: " + t));
            end(sp, r, false);
        }
    }

    private static void tickRitual(ServerPlayer sp, Ritual r) {
        if (!(sp.m_9236_() instanceof ServerLevel level)) {
            return;
        }
        // Hina is looked up by UUID every tick; if she is gone or dead, or the player has died,
        // the ritual ends early without completion.
        Entity he = level.m_8791_(r.hina);
        if (!sp.m_6084_() || !(he instanceof HinaEntity hina) || !hina.m_6084_()) {
            LOGGER.warn("[Hina] ritual ended early at tick {}: player alive={}, hina entity={}",
                    r.ticks, sp.m_6084_(), he);
            end(sp, r, false);
            return;
        }
        // Incremented before everything else, so the first tick of a ritual sees 1.
        r.ticks++;
        if (r.ticks == 1 || r.ticks % 20 == 0) {
            LOGGER.info("[Hina] ritual tick {}", r.ticks);
        }

        // Keep the player where they stood
        Vec3 v = sp.m_20184_();
        // Horizontal motion is cleared every tick and only downward vertical motion is kept, so
        // the player can fall but cannot walk or rise.
        sp.m_20334_(0.0, Math.min(0.0, v.f_82480_), 0.0);
        sp.f_19864_ = true; // Sends the motion change so they stand still clientside
        sp.m_6858_(false);
        // A player who still drifts past the threshold from the anchor is teleported back through
        // their connection, keeping their current view angles.
        if (sp.m_20182_().m_82557_(r.anchor) > 0.5) {
            sp.f_8906_.m_9774_(r.anchor.f_82479_, r.anchor.f_82480_, r.anchor.f_82481_,
                    sp.m_146908_(), sp.m_146909_());
        }
        // Reapplied every tick, so Hina keeps the captured yaw for the whole ritual.
        hina.m_146922_(r.yaw);
        hina.m_5616_(r.yaw);
        hina.m_5618_(r.yaw);

        Vec3 facing = Vec3.m_82498_(0f, r.yaw).m_82542_(1.0, 0.0, 1.0).m_82541_();
        // A point 0.15 blocks behind the anchor and 1.25 up, where the channelling particles
        // appear.
        Vec3 hand = r.anchor.m_82546_(facing.m_82490_(0.15)).m_82520_(0.0, 1.25, 0.0);
        // Ramps from 0 to 1 at the surge; e.g. tick 48 gives about 0.69, so the hand emits 1 + 2 =
        // 3 particles, the body 2 + 4 = 6, and the sound plays at pitch about 0.5 + 0.82 = 1.32.
        float progress = Math.min(1f, r.ticks / (float) SURGE_TICK);

        if (r.ticks < SURGE_TICK) {
            if (r.ticks % 2 == 0) {
                level.m_8767_(ParticleTypes.f_123810_, hand.f_82479_, hand.f_82480_, hand.f_82481_,
                        1 + (int) (progress * 3), 0.12, 0.12, 0.12, 0.01);
                level.m_8767_(ParticleTypes.f_123809_, sp.m_20185_(), sp.m_20186_() + 1.0,
                        sp.m_20189_(), 2 + (int) (progress * 6), 0.5, 0.8, 0.5, 0.4);
            }
            if (r.ticks % 12 == 0) {
                level.m_5594_(null, sp.m_20183_(), SoundEvents.f_276532_, SoundSource.PLAYERS,
                        0.8f, 0.5f + progress * 1.2f);
            }
        } else if (r.ticks == SURGE_TICK) {
            // Equality means the surge runs exactly once, on tick 70.
            surge(sp, level, r);
        } else if (r.ticks % 2 == 0) {
            // Lasts 30 ticks
            level.m_8767_(ParticleTypes.f_123810_, sp.m_20185_(), sp.m_20186_() + 1.0,
                    sp.m_20189_(), 6, 0.6, 1.0, 0.6, 0.15);
        }

        // Checked after the per-tick effects, so tick 100 still draws its particles before the
        // completed end.
        if (r.ticks >= TOTAL_TICKS) {
            end(sp, r, true);
        }
    }

    private static void surge(ServerPlayer sp, ServerLevel level, Ritual r) {
        // The important bit, so do it first
        try {
            Vows.removeAllRestrictions(sp);
            sp.getPersistentData().m_128356_(KEY, level.m_46467_() + COOLDOWN_TICKS);
        } catch (Throwable t) {
            LOGGER.error("Hina could not remove the restrictions", t);
            sp.m_213846_(Component.m_237113_("§c[Hina] Something went wrong and nothing was removed: " + t));
        }

        //Aura Burst
        AuraEntity aura = new AuraEntity(ModEntities.AURA_ENTITY.get(), level);
        aura.setOwner(sp);
        aura.setAuraColorIndex(AbilityRegistry.getOrCreatePlayerAuraColor(sp) - 1);
        aura.setAuraType(0);
        aura.setAuraScale(5.0f);
        aura.m_6034_(sp.m_20185_(), sp.m_20186_(), sp.m_20189_());
        level.m_7967_(aura);
        // On a completed ritual the burst therefore lives 30 ticks, being discarded by end at tick
        // 100.
        r.surge = aura;

        // Plays the aura_up animation for the player and everyone tracking them.
        ModMessages.sendToPlayersTrackingEntityAndSelf(
                new PacketSyncAnimation(sp.m_20148_(), "aura_up", false), sp);

        level.m_8767_(ParticleTypes.f_123747_, sp.m_20185_(), sp.m_20186_() + 1.0,
                sp.m_20189_(), 1, 0.0, 0.0, 0.0, 0.0);
        level.m_8767_(ParticleTypes.f_123810_, sp.m_20185_(), sp.m_20186_() + 1.0,
                sp.m_20189_(), 80, 0.4, 0.9, 0.4, 0.35);
        level.m_8767_(ParticleTypes.f_175830_, sp.m_20185_(), sp.m_20186_() + 1.0,
                sp.m_20189_(), 40, 0.5, 0.9, 0.5, 0.30);
        level.m_5594_(null, sp.m_20183_(), SoundEvents.f_11736_, SoundSource.PLAYERS, 1.5f, 0.8f);
        level.m_5594_(null, sp.m_20183_(), SoundEvents.f_12521_, SoundSource.PLAYERS, 0.8f, 1.2f);
    }

    /**
     * Removes the map entry first, so inRitual and hasRitualFor report false before Hina is
     * released and later ticks find nothing to advance; the two effects are cleared whether or not
     * the ritual completed.
     */
    private static void end(ServerPlayer sp, Ritual r, boolean completed) {
        LOGGER.info("[Hina] ritual end, completed={}, ticks={}", completed, r.ticks);
        RITUALS.remove(sp.m_20148_());
        // Ensure no restricting effects persist
        sp.m_21195_(MobEffects.f_19597_);
        sp.m_21195_(MobEffects.f_19606_);
        // Discarded only if it has not already been removed.
        if (r.surge != null && !r.surge.m_213877_()) {
            r.surge.m_146870_();
        }
        if (sp.m_9236_() instanceof ServerLevel level
                && level.m_8791_(r.hina) instanceof HinaEntity hina) {
            hina.endRitual();
        }
        // Only a completed ritual gets the closing message; early and failed ends send nothing
        // here.
        if (completed) {
            sp.m_213846_(Component.m_237113_("§d[Hina] §fIt is done. Nothing you swore binds you any more."
                    + " I need an hour to rest before I can do this again."));
        }
    }
}
