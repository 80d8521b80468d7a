/*
 * Runs the server side of two pipe-driven abilities for kit 28, keeping one State per player UUID
 * in a static map that holds cooldown deadlines in server ticks, an exhale countdown and the UUIDs
 * of summoned minions. Deep Purple passes gate, needPipe, the cooldown check and pay, then only
 * arms the countdown; serverTick then calls blowTick each tick and summon once when the countdown
 * reaches zero. Smoky Jail toggles SmokeJail, opening it after the same checks or closing it for
 * free. serverTick drops state for players no longer online, and clear and reset remove it on
 * demand.
 */
package net.fendaza.addon;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;

import net.fendaza.abilities.Combat;
import net.fendaza.addon.network.AddonNetwork;
import net.fendaza.addon.network.PacketSmokeFx;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.phys.Vec3;

/**
 * Emission Type: Smoke Manipulation (kit 28).
 *
 * <p>Both moves need Morel's pipe (SmokePipeItem) held in either hand; the
 * pipe animation is sent to the owner and every tracking client.</p>
 * <ul>
 *   <li><b>Deep Purple (Lv.10)</b> — exhale 24 ticks of smoke, then summon
 *       smoke monsters or, with crouch held, look-alike clones around the
 *       user. Caps at 60 summoned.</li>
 *   <li><b>Smoky Jail (Lv.25)</b> — huff a cloud from the pipe and open the
 *       jail; pressing the bind again while it is open clears it.</li>
 * </ul>
 */
public final class SmokeManipulation {

    private SmokeManipulation() {}

    /**
     * canUse compares this against Combat.getCurrentKit, and every entry point goes through
     * canUse.
     */
    public static final int KIT = 28;

    /**
     * These ids are registry keys in registerAll, list entries in extend and switch labels in
     * displayName, so they must stay compile-time constants.
     */
    public static final String DEEP_PURPLE_ID = "smoke_deep_purple";
    public static final String JAIL_ID = "smoke_jail";

    public static boolean canUse(Combat c) {
        return c != null && c.getCurrentKit() == KIT;
    }

    private static final String PURPLE_NAME = "Deep Purple";
    private static final String JAIL_NAME = "Smoky Jail";

    /**
     * Cooldown fields hold absolute server tick counts. blowTicks above zero means an exhale is
     * running. minions is kept oldest first, so the cap in summon removes index 0.
     */
    private static final class State {
        long purpleCdUntil, jailCdUntil;
        int blowTicks;
        boolean blowClones;
        final List<UUID> minions = new ArrayList<>();
    }

    /**
     * Entries are created lazily by state() and removed by serverTick when the player is offline,
     * by clear, or all at once by reset.
     */
    private static final Map<UUID, State> STATES = new HashMap<>();

    private static State state(ServerPlayer p) {
        return STATES.computeIfAbsent(p.m_20148_(), u -> new State());
    }

    /**
     * Returns base unchanged for other kits. Otherwise it copies base and appends each id whose
     * level threshold is met, always Deep Purple before Smoky Jail.
     */
    public static String[] extend(String[] base, Combat c) {
        if (!canUse(c)) return base;
        List<String> o = new ArrayList<>(Arrays.asList(base));
        if (c.getHatsuLevel() >= SmokeTuning.DEEP_PURPLE_MIN_LEVEL) o.add(DEEP_PURPLE_ID);
        if (c.getHatsuLevel() >= SmokeTuning.JAIL_MIN_LEVEL) o.add(JAIL_ID);
        return o.toArray(new String[0]);
    }

    /**
     * Returns null for ids this kit does not own, so callers can fall back to other names.
     */
    public static String displayName(String id) {
        return switch (id) {
            case DEEP_PURPLE_ID -> "§5 Smoke: " + PURPLE_NAME;
            case JAIL_ID -> "§5 Smoke: " + JAIL_NAME;
            default -> null;
        };
    }

    /**
     * Map.put replaces any earlier handler registered under the same id.
     */
    public static void registerAll(Map<String, Consumer<ServerPlayer>> reg) {
        reg.put(DEEP_PURPLE_ID, SmokeManipulation::deepPurple);
        reg.put(JAIL_ID, SmokeManipulation::smokyJail);
    }

    // ===== gates + helpers ===================================================

    private static Combat gate(ServerPlayer p, int needLevel, String name) {
        // Checks run in order and the first failure returns null; a missing Combat, a failed alive
        // check or a stun fail silently, while the others explain why.
        Combat c = Combat.get(p);
        if (c == null || !p.m_6084_()) return null;
        if (!canUse(c)) { msg(p, "§cYour Hatsu is not Smoke Manipulation"); return null; }
        if (c.getHatsuLevel() < needLevel) {
            msg(p, "§c" + name + " unlocks at Level " + needLevel);
            return null;
        }
        if (ExtrasHooks.hatsuForced(p)) {
            msg(p, "§5Forced Zetsu: the smoke will not answer");
            return null;
        }
        if (HatsuEffects.isStunned(p)) return null;
        return c;
    }

    private static boolean pay(ServerPlayer p, Combat c, float cost) {
        // Energy exactly equal to the cost is enough, since the check is strictly less-than.
        if (c.getCurrentEnergy() < cost) { msg(p, "§cNot enough energy"); return false; }
        c.consumeEnergy(cost);
        return true;
    }

    private static void msg(ServerPlayer p, String s) {
        // The true overlay flag shows the text above the hotbar instead of in chat.
        p.m_5661_(Component.m_237113_(s), true);
    }

    private static void sound(ServerPlayer p, SoundEvent ev, float v, float pitch) {
        // A null player argument makes the level send the sound to everyone nearby, the caster
        // included.
        p.m_9236_().m_5594_(null, p.m_20183_(), ev, SoundSource.PLAYERS, v, pitch);
    }

    /** The pipe hand, or null (with a message) when no pipe is held. */
    private static InteractionHand needPipe(ServerPlayer p) {
        InteractionHand h = SmokePipeItem.heldIn(p);
        if (h == null) msg(p, "§cHold Morel's pipe to use Smoke Manipulation");
        return h;
    }

    /** True if the pipe is in the player's LEFT arm (swapped hands flip it). */
    private static boolean pipeArmIsLeft(ServerPlayer p, InteractionHand pipeHand) {
        // Example: a right-handed player holding the pipe in the off hand gets mainLeft false, so
        // the result is true.
        boolean mainLeft = p.m_5737_() == HumanoidArm.LEFT;
        return pipeHand == InteractionHand.MAIN_HAND ? mainLeft : !mainLeft;
    }

    private static long now(ServerPlayer p) { return p.f_8924_.m_129921_(); }

    // ===== per-tick ==========================================================

    /** Mouth origin: in front of the eyes, slightly lowered to the pipe. */
    private static Vec3 mouth(ServerPlayer p) {
        // Eye position pushed 0.45 blocks along the look vector, then dropped 0.12 blocks.
        return p.m_146892_().m_82549_(p.m_20154_().m_82490_(0.45)).m_82520_(0, -0.12, 0);
    }

    // ===== Deep Purple =======================================================

    public static void deepPurple(ServerPlayer p) {
        Combat c = gate(p, SmokeTuning.DEEP_PURPLE_MIN_LEVEL, PURPLE_NAME);
        if (c == null || !(p.m_9236_() instanceof ServerLevel)) return;
        State st = state(p);
        // Pressing again mid-exhale does nothing and costs nothing.
        if (st.blowTicks > 0) return; // already blowing
        InteractionHand pipeHand = needPipe(p);
        if (pipeHand == null) return;
        long left = st.purpleCdUntil - now(p);
        if (left > 0) { ChainManager.onCooldown(p, PURPLE_NAME, (int) left); return; }
        // Payment comes after the pipe and cooldown checks, so a refusal there spends no energy.
        if (!pay(p, c, SmokeTuning.DEEP_PURPLE_COST)) return;
        // The sneak state is captured now and stored in blowClones, so summon uses it even if the
        // player stops crouching during the exhale.
        boolean clones = p.m_6144_();
        st.purpleCdUntil = now(p) + SmokeTuning.DEEP_PURPLE_COOLDOWN_TICKS;
        ChainManager.startCooldown(p, PURPLE_NAME, SmokeTuning.DEEP_PURPLE_COOLDOWN_TICKS);
        st.blowTicks = SmokeTuning.BLOW_TICKS;
        st.blowClones = clones;
        // The pipe animation as seen in-world (every tracking client incl. the
        // owner replays it on its own pipe instance).
        AddonNetwork.sendToTrackingAndSelf(
                new PacketSmokeFx(p.m_19879_(), PacketSmokeFx.BLOW, pipeArmIsLeft(p, pipeHand)), p);
        sound(p, SoundEvents.f_11784_, 1f, 0.6f);
        msg(p, clones ? "§5Deep Purple: clones" : "§5Deep Purple: smoke monsters");
    }

    /**
     * Called once per server tick while blowTicks is above zero, before serverTick decrements it.
     */
    private static void blowTick(ServerPlayer p, ServerLevel sl, State st) {
        Vec3 m = mouth(p);
        // The exhale: a dense column from the mouth…
        sl.m_8767_(ParticleTypes.f_123777_, m.f_82479_, m.f_82480_, m.f_82481_, 4, 0.05, 0.05, 0.05, 0.03);
        // …and growing ground smoke spreading around the user.
        double t = 1.0 - (st.blowTicks / (double) SmokeTuning.BLOW_TICKS);
        // blowTicks counts down, so t grows from 0. With 24 blow ticks: blowTicks 24 gives r 0.8,
        // 12 gives t 0.5 and r 2.3, and the last call at 1 gives r about 3.68.
        double r = 0.8 + 3.0 * t;
        sl.m_8767_(ParticleTypes.f_123796_, p.m_20185_(), p.m_20186_() + 0.2, p.m_20189_(),
                18, r, 0.15, r, 0.01);
        sl.m_8767_(ParticleTypes.f_123777_, p.m_20185_(), p.m_20186_() + 0.1, p.m_20189_(),
                4, r, 0.1, r, 0.0);
        // With 24 blow ticks this fires at 24, 18, 12 and 6, so four times.
        if (st.blowTicks % 6 == 0) {
            sound(p, SoundEvents.f_11937_, 0.5f, 0.7f);
        }
    }

    private static void summon(ServerPlayer p, ServerLevel sl, State st) {
        MinecraftServer server = sl.m_7654_();
        Combat c = Combat.get(p);
        // Falls back to level 1 if the Combat data is gone by summon time.
        int hatsuLv = c == null ? 1 : c.getHatsuLevel();
        int count = SmokeTuning.GROUP_SIZE;
        // Cap: dissolve the oldest until we have room.
        pruneMinions(server, st);
        // Dead or vanished minions are pruned first so they do not take up room. Example with a
        // cap of 60: 58 tracked plus a group of 4 dissolves the two oldest. The empty-list guard
        // lets a full group spawn even if it alone exceeds the cap.
        while (!st.minions.isEmpty() && st.minions.size() + count > SmokeTuning.MAX_MINIONS) {
            // The UUID is dropped from the list even when no matching SmokeMinion is found.
            Entity old = findEntity(server, st.minions.remove(0));
            if (old instanceof SmokeMinion sm) sm.dissolve();
        }
        for (int i = 0; i < count; i++) {
            SmokeMinion m = st.blowClones
                    ? new SmokeCloneEntity(HxHEntities.SMOKE_CLONE.get(), sl)
                    : new SmokeMonsterEntity(HxHEntities.SMOKE_MONSTER.get(), sl);
            if (m instanceof SmokeCloneEntity cl) cl.copyLook(p);
            m.setup(p, hatsuLv);
            // Spread evenly on a ring 2–4.5 blocks around the user.
            double ang = (i + sl.f_46441_.m_188500_() * 0.8) / count * Math.PI * 2.0;
            double radius = SmokeTuning.SPAWN_RADIUS_MIN
                    + sl.f_46441_.m_188500_() * (SmokeTuning.SPAWN_RADIUS_MAX - SmokeTuning.SPAWN_RADIUS_MIN);
            double tx = p.m_20185_() + Math.cos(ang) * radius;
            double tz = p.m_20189_() + Math.sin(ang) * radius;
            // Snap to the ground near the user's height.
            double ty = groundY(sl, tx, p.m_20186_(), tz);
            // Uses the player's yaw, so minions face the same way as the user, with pitch 0.
            m.m_7678_(tx, ty, tz, p.m_146908_(), 0);
            m.startCrouch(SmokeTuning.CROUCH_TICKS);
            // Only entities the level accepted are tracked and counted toward the cap.
            if (sl.m_7967_(m)) {
                st.minions.add(m.m_20148_());
                sl.m_8767_(ParticleTypes.f_123796_, tx, ty + 0.7, tz, 8, 0.3, 0.5, 0.3, 0.02);
            }
        }
        sound(p, SoundEvents.f_12642_, 1.2f, 0.6f);
    }

    /** Snap a spawn column to the ground near the user's level (scan +2 to -4). */
    private static double groundY(ServerLevel sl, double x, double nearY, double z) {
        // Scans top-down from 2 above to 4 below the floored height, so the highest fitting spot
        // in that range wins and its integer block Y is returned.
        int bx = (int) Math.floor(x), bz = (int) Math.floor(z);
        int start = (int) Math.floor(nearY);
        for (int dy = 2; dy >= -4; dy--) {
            BlockPos pos = new BlockPos(bx, start + dy, bz);
            boolean free = sl.m_8055_(pos).m_60812_(sl, pos).m_83281_();
            boolean above = sl.m_8055_(pos.m_7494_()).m_60812_(sl, pos.m_7494_()).m_83281_();
            // The block underneath must have a non-empty collision shape.
            boolean below = !sl.m_8055_(pos.m_7495_()).m_60812_(sl, pos.m_7495_()).m_83281_();
            if (free && above && below) return pos.m_123342_(); // two free blocks on solid ground
        }
        return nearY; // no ground nearby — fall back to the user's height
    }

    /**
     * Searches every loaded level, so minions in other dimensions are still found. Returns null
     * when none matches.
     */
    private static Entity findEntity(MinecraftServer server, UUID id) {
        for (ServerLevel l : server.m_129785_()) {
            Entity e = l.m_8791_(id);
            if (e != null) return e;
        }
        return null;
    }

    private static void pruneMinions(MinecraftServer server, State st) {
        Iterator<UUID> it = st.minions.iterator();
        while (it.hasNext()) {
            Entity e = findEntity(server, it.next());
            // Missing entities and those failing the alive check are both forgotten.
            if (e == null || !e.m_6084_()) it.remove();
        }
    }

    // ===== Smoky Jail ========================================================

    public static void smokyJail(ServerPlayer p) {
        Combat c = gate(p, SmokeTuning.JAIL_MIN_LEVEL, JAIL_NAME);
        if (c == null || !(p.m_9236_() instanceof ServerLevel sl)) return;
        State st = state(p);
        // The toggle check comes before the pipe, cooldown and cost checks, so closing needs no
        // pipe and is free.
        if (SmokeJail.isOpen(p.m_20148_())) {
            SmokeJail.close(p.m_20148_());
            msg(p, "§5The smoke clears");
            return;
        }
        InteractionHand pipeHand = needPipe(p);
        if (pipeHand == null) return;
        long left = st.jailCdUntil - now(p);
        if (left > 0) { ChainManager.onCooldown(p, JAIL_NAME, (int) left); return; }
        if (!pay(p, c, SmokeTuning.JAIL_COST)) return;
        // The cooldown starts when the jail opens, not when it closes.
        st.jailCdUntil = now(p) + SmokeTuning.JAIL_COOLDOWN_TICKS;
        ChainManager.startCooldown(p, JAIL_NAME, SmokeTuning.JAIL_COOLDOWN_TICKS);
        AddonNetwork.sendToTrackingAndSelf(
                new PacketSmokeFx(p.m_19879_(), PacketSmokeFx.JAIL, pipeArmIsLeft(p, pipeHand)), p);
        Vec3 m = mouth(p);
        sl.m_8767_(ParticleTypes.f_123796_, p.m_20185_(), p.m_20186_() + 0.3, p.m_20189_(), 260, 4.0, 0.4, 4.0, 0.05);
        sl.m_8767_(ParticleTypes.f_123777_, m.f_82479_, m.f_82480_, m.f_82481_, 40, 0.3, 0.2, 0.3, 0.08);
        SmokeJail.open(p, sl);
        msg(p, "§5Smoky Jail §7(Z again to clear it)");
    }

    // ===== tick driver =======================================================

    /** Guard so repeated calls within one server tick run only once. */
    private static int lastTick = -1;

    public static void serverTick(MinecraftServer server) {
        if (server == null) return;
        if (server.m_129921_() == lastTick) return;
        lastTick = server.m_129921_();
        // The jail ticks even when no player has State.
        SmokeJail.tick(server);
        if (STATES.isEmpty()) return;
        Iterator<Map.Entry<UUID, State>> it = STATES.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<UUID, State> en = it.next();
            State st = en.getValue();
            // A null result means the UUID is not in the online player list.
            ServerPlayer p = server.m_6846_().m_11259_(en.getKey());
            if (p == null) {
                // Player offline: dissolve their minions.
                dissolveAll(server, st);
                it.remove();
                continue;
            }
            if (st.blowTicks > 0 && p.m_9236_() instanceof ServerLevel sl) {
                // Death or a kit change cancels the exhale without summoning; the energy and
                // cooldown already spent stay spent.
                if (!p.m_6084_() || !canUse(Combat.get(p))) {
                    st.blowTicks = 0; // stopped blowing (death or kit change)
                    continue;
                }
                blowTick(p, sl, st);
                // The pre-decrement makes summon run exactly once, on the tick the countdown
                // reaches zero.
                if (--st.blowTicks == 0) summon(p, sl, st);
            }
        }
    }

    private static void dissolveAll(MinecraftServer server, State st) {
        // Each tracked UUID is looked up across all levels. Only live SmokeMinion entities get
        // dissolve, and the list is cleared afterwards either way.
        for (UUID u : st.minions) {
            Entity e = findEntity(server, u);
            if (e instanceof SmokeMinion sm) sm.dissolve();
        }
        st.minions.clear();
    }

    public static void clear(ServerPlayer p) {
        // The jail is closed even for players who never had State.
        SmokeJail.close(p.m_20148_());
        State st = STATES.remove(p.m_20148_());
        // Minions are dissolved only when the player still has a server reference; otherwise the
        // State is just dropped.
        if (st != null && p.m_20194_() != null) dissolveAll(p.m_20194_(), st);
    }

    public static void reset() {
        // Only forgets tracked minions without dissolving them, and resets the tick guard so the
        // next serverTick call runs.
        STATES.clear();
        lastTick = -1;
        SmokeJail.reset();
    }
}
