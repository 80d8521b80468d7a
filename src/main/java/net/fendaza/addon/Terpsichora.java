package net.fendaza.addon;

import java.util.ArrayList;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

import net.fendaza.abilities.Combat;
import net.fendaza.addon.network.AddonNetwork;
import net.fendaza.addon.network.PacketTerpsichoraFx;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.entity.living.LivingDeathEvent;

/**
 * Terpsichora — Neferpitou's Hatsu (kit 10, unlocks at Hatsu level 40).
 *
 * <p>Costs 300 energy. While active (60s) the caster gets a speed and damage
 * multiplier and a doll follows behind them. If a lethal hit lands while
 * active, the death is cancelled and the caster keeps fighting for 30 more
 * seconds with a stronger boost, then dies. Withdrawing or running out
 * starts a 30s cooldown.
 */
public final class Terpsichora {
    private Terpsichora() {}

    public static final int KIT = 10;
    public static final String ID = "terpsichora";

    /**
     * Fixed id so the speed modifier can be found, swapped and removed across calls. Only one
     * Terpsichora speed modifier can be on a player at a time.
     */
    private static final UUID SPEED_ID = UUID.fromString("a1000000-0000-4000-8000-000000000042");

    /**
     * Mode numbers are sent to clients in PacketTerpsichoraFx, so the values must not change.
     */
    public static final int OFF = 0, ACTIVE = 1, DEAD = 2, MANIFEST = 3;

    private static final class State {
        int mode = OFF;
        int cooldown;       // post-use lockout, ticks
        int deadTicks;      // death-moment countdown
        int buffTicks;      // remaining active ticks
        /**
         * Counts down from 20 in tick. When it reaches zero the ACTIVE phase packet is sent.
         * sendTo reports MANIFEST while it is still above zero.
         */
        int manifest;       // >0 = dance not yet started
    }

    /**
     * Weak keys let a player's state be dropped once the player object is gone, even if clear is
     * never called.
     */
    private static final Map<Player, State> STATES = new WeakHashMap<>();

    /**
     * Creates an OFF state on first use. Read-only paths use STATES.get so that looking at a
     * player does not create an entry.
     */
    private static State state(Player p) { return STATES.computeIfAbsent(p, k -> new State()); }

    public static boolean canUse(Combat c) { return c != null && c.getCurrentKit() == KIT; }

    public static int mode(Player p) {
        State s = p == null ? null : STATES.get(p);
        return s == null ? OFF : s.mode;
    }

    /**
     * Returns the list it was given unchanged; this kit adds nothing to it.
     */
    public static String[] extend(String[] base, Combat c) { return base; }

    /** Damage multiplier for the caster's current mode. */
    public static float damageMult(Player p) {
        // The DEAD multiplier is higher than ACTIVE, matching the stronger boost of the death
        // moment. Any other mode gives 1.0, meaning no change.
        return switch (mode(p)) {
            case ACTIVE -> Tuning.TERPSI_BOOST;
            case DEAD  -> Tuning.TERPSI_DEAD_BOOST;
            default    -> 1.0f;
        };
    }

    public static void activate(ServerPlayer sp) {
        Combat c = Combat.get(sp);
        if (c == null || !sp.m_6084_()) return;
        if (!canUse(c)) { sp.m_5661_(Component.m_237113_("§cYour Hatsu is not Neferpitou's"), true); return; }
        if (c.getHatsuLevel() < Tuning.TERPSI_MIN_LEVEL) { sp.m_5661_(Component.m_237113_("§cTerpsichora unlocks at Level 40"), true); return; }
        State s = state(sp);
        // Checked before ACTIVE so the death moment can never be restarted or reset by pressing
        // again.
        if (s.mode == DEAD) { sp.m_5661_(Component.m_237113_("§4The strings cannot be cut now"), true); return; }
        if (s.mode == ACTIVE) {
            // Whole seconds, rounded up. For example, 1199 ticks left / 20 = 59, plus 1 shows
            // "60s".
            sp.m_5661_(Component.m_237113_("§7Terpsichora's strings are still on you: " + (s.buffTicks / 20 + 1) + "s left"), true);
            return;
        }
        if (ExtrasHooks.hatsuForced(sp)) {
            sp.m_5661_(Component.m_237113_("§5Forced Zetsu: Terpsichora cannot be summoned"), true); return;
        }
        // The local cooldown is passed along. A refusal here returns without a message of its own.
        if (ChainManager.onCooldown(sp, "Terpsichora", s.cooldown)) return;
        if (c.getCurrentEnergy() < Tuning.TERPSI_SUMMON_COST) { sp.m_5661_(Component.m_237113_("§cNot enough energy"), true); return; }
        // Placed after every other check, so other skills are only cleared once this activation is
        // certain to go ahead.
        if (!PitouSkills.clearOthers(sp, ID)) return;

        // Energy is taken only after all refusals, so a failed press costs nothing.
        c.consumeEnergy(Tuning.TERPSI_SUMMON_COST);
        // Brief root while the doll manifests.
        sp.m_7292_(new MobEffectInstance(MobEffects.f_19597_, Tuning.TERPSI_FREEZE_TICKS, 9, false, false, false));
        s.mode = ACTIVE;
        s.buffTicks = Tuning.TERPSI_BUFF_TICKS;
        s.manifest = 20; // 1s standing manifest, then the dance begins
        // 1.8 becomes a +0.8 MULTIPLY_TOTAL modifier, so the final speed is 1.8 times the total.
        applySpeed(sp, Tuning.TERPSI_BOOST);
        playSound(sp, SoundEvents.f_12554_, 0.9f, 0.5f);
        sp.m_5661_(Component.m_237113_("§cTerpsichora"), true);
        send(sp, MANIFEST);
        // Uses the same ticks as buffTicks, so the doll's own life ends when the active phase does.
        // keepDoll or onLethal later switch it to no limit.
        spawnDoll(sp, s.buffTicks); // summoned in the same breath she manifests
    }

    /** Summon her doll behind the caster, bound to them. {@code life} is the
     *  dance length in ticks; -1 = no limit (death-moment dance). */
    private static void spawnDoll(ServerPlayer sp, int life) {
        if (!(sp.m_9236_() instanceof ServerLevel level)) return;
        TerpsichoraEntity doll = HxHEntities.TERPSICHORA.get().m_20615_(level);
        if (doll == null) return;
        // Uses the horizontal look direction only, made unit length and then reversed by 2.5,
        // which puts the doll 2.5 blocks behind the caster at their height.
        Vec3 back = sp.m_20154_().m_82542_(1, 0, 1).m_82541_().m_82490_(-2.5);
        doll.m_7678_(sp.m_20185_() + back.f_82479_, sp.m_20186_(),
                sp.m_20189_() + back.f_82481_, sp.m_146908_(), 0f);
        doll.setOwner(sp);
        doll.setLife(life);
        level.m_7967_(doll);
    }

    /** Make her doll last the whole death phase, spawning one if none is near. */
    private static void keepDoll(ServerPlayer sp) {
        if (!(sp.m_9236_() instanceof ServerLevel level)) return;
        boolean found = false;
        for (TerpsichoraEntity d : level.m_6443_(TerpsichoraEntity.class,
                sp.m_20191_().m_82400_(48.0), e -> e.owner() == sp)) {
            d.setLife(-1);
            found = true;
        }
        // The death moment always ends up with a doll that has no limit.
        if (!found) spawnDoll(sp, -1);
    }

    /** Voluntary withdrawal while active: starts the cooldown and removes the
     *  doll. Ignored during the death moment. */
    public static void withdraw(ServerPlayer sp) {
        State s = STATES.get(sp);
        if (s == null || s.mode != ACTIVE) return;
        // dismiss runs before the dolls are removed. If the dolls were kept, they would also
        // remove themselves on their next tick once the mode reads OFF.
        dismiss(sp, s, "§7Terpsichora withdrawn");
        if (sp.m_9236_() instanceof ServerLevel lv) {
            for (TerpsichoraEntity d : lv.m_6443_(TerpsichoraEntity.class,
                    sp.m_20191_().m_82400_(48.0), e -> e.owner() == sp)) d.m_146870_();
        }
    }

    private static void dismiss(ServerPlayer sp, State s, String msg) {
        // Guard so that DEAD and OFF never pass through here. The death moment can only end in
        // tickDead, clear or onLogout.
        if (s.mode != ACTIVE) return;
        s.mode = OFF;
        s.buffTicks = 0;
        s.manifest = 0;
        s.cooldown = Tuning.TERPSI_COOLDOWN_TICKS; // the post-use lock
        // The lockout is kept in two places: the local counter and ChainManager. activate hands
        // the local one to ChainManager.onCooldown.
        ChainManager.startCooldown(sp, "Terpsichora", Tuning.TERPSI_COOLDOWN_TICKS);
        removeSpeed(sp);
        send(sp, OFF);
        playSound(sp, SoundEvents.f_11794_, 0.8f, 0.6f);
        if (msg != null) sp.m_5661_(Component.m_237113_(msg), true);
    }

    public static void tick(ServerPlayer sp) {
        State s = STATES.get(sp);
        if (s == null) return;
        // The cooldown keeps counting down while OFF, which is why it comes before the mode check.
        if (s.cooldown > 0) s.cooldown--;
        if (s.mode == OFF) return;

        if (s.mode == DEAD) { tickDead(sp, s); return; }

        Combat c = Combat.get(sp);
        // Losing the kit or dying while ACTIVE ends the skill normally and starts the cooldown.
        if (c == null || !canUse(c) || !sp.m_6084_()) { dismiss(sp, s, null); return; }
        if (ExtrasHooks.hatsuForced(sp)) { dismiss(sp, s, "§5Forced Zetsu: Terpsichora's strings are cut"); return; }

        // The pre-decrement only happens while manifest is positive, so the ACTIVE packet is sent
        // exactly once.
        if (s.manifest > 0 && --s.manifest == 0) send(sp, ACTIVE); // begin dancing

        // 1200 ticks gives 60 seconds. On the final tick the skill is dismissed before the speed
        // is reapplied.
        if (--s.buffTicks <= 0) { dismiss(sp, s, "§7Terpsichora's strings fall away"); return; }
        // Reapplying every tick restores the modifier if anything else removed it. applySpeed does
        // nothing when the amount already matches.
        applySpeed(sp, Tuning.TERPSI_BOOST); // keeps the modifier in place
    }

    private static void tickDead(ServerPlayer sp, State s) {
        // The countdown stops here and does nothing more until the state is cleared.
        if (!sp.m_6084_()) return; // corpse pending final death
        applySpeed(sp, Tuning.TERPSI_DEAD_BOOST);
        s.deadTicks--;
        // A message every 20 ticks, from 29s down to 1s. The starting "30s" is sent by onLethal,
        // and 0 is left for the final message.
        if (s.deadTicks % 20 == 0 && s.deadTicks > 0) {
            sp.m_5661_(Component.m_237113_("§4§lTERPSICHORA §c" + s.deadTicks / 20 + "s"), true);
        }
        if (s.deadTicks > 0) return;
        sp.m_5661_(Component.m_237113_("§4The strings go slack..."), true);
        // The large damage is followed by a direct call when the player is still standing, so the
        // death happens even if the damage is blocked or reduced.
        sp.m_6469_(sp.m_269291_().m_287172_(), Float.MAX_VALUE); // now she dies
        if (sp.m_6084_()) sp.m_6074_();
        // Clearing afterwards means the death that follows does not find a DEAD state, and
        // onLethal lets it go through.
        clear(sp);
    }

    /**
     * Lethal hit gate. True = death cancelled; a 30s death moment begins.
     * False = let it kill (not active, already in the death moment, or a
     * source that cannot be saved from).
     */
    public static boolean onLethal(ServerPlayer sp, LivingDeathEvent event) {
        State s = STATES.get(sp);
        // Only ACTIVE is saved. A second lethal hit during DEAD returns false and kills.
        if (s == null || s.mode != ACTIVE) return false;
        // Sources with this tag are never cancelled. This is the same tag the doll accepts damage
        // from.
        if (event.getSource().m_269533_(DamageTypeTags.f_268738_)) return false;
        Combat c = Combat.get(sp);
        if (c == null || !canUse(c)) return false;

        event.setCanceled(true);
        s.mode = DEAD;
        s.deadTicks = Tuning.TERPSI_DEAD_TICKS;
        s.manifest = 0;
        // The doll stays for the whole death moment.
        keepDoll(sp);
        // Half of max health, but never less than 1, so the caster cannot be revived with zero
        // health.
        sp.m_21153_(Math.max(1f, sp.m_21233_() * Tuning.TERPSI_REVIVE_HEALTH)); // back to half health
        sp.m_20095_();
        sp.f_19789_ = 0f;
        sp.m_20301_(sp.m_6062_());        // refill air
        sp.f_19802_ = 20;                 // brief invulnerability
        // The effects are copied first because removing entries while going through the live
        // collection would change it mid-loop.
        for (MobEffectInstance e : new ArrayList<>(sp.m_21220_())) {
            if (e.m_19544_().m_19483_() == MobEffectCategory.HARMFUL) sp.m_21195_(e.m_19544_());
        }
        applySpeed(sp, Tuning.TERPSI_DEAD_BOOST);
        send(sp, DEAD);
        playSound(sp, SoundEvents.f_12563_, 0.9f, 0.6f);
        playSound(sp, SoundEvents.f_11894_, 0.8f, 0.5f);
        sp.m_5661_(Component.m_237113_("§4§lTERPSICHORA §c30s"), true);
        return true;
    }

    /**
     * Removes the state entirely, which also drops any cooldown. A packet is only sent when
     * clients could be showing an effect.
     */
    public static void clear(Player p) {
        State s = STATES.remove(p);
        if (p instanceof ServerPlayer sp) {
            removeSpeed(sp);
            if (s != null && s.mode != OFF) send(sp, OFF);
        }
    }

    /** Logout: a caster in the death moment dies before the state is cleared. */
    public static void onLogout(Player p) {
        State s = STATES.get(p);
        // Logging out cannot be used to escape the death moment.
        if (s != null && s.mode == DEAD && p.m_6084_()) {
            p.m_6469_(p.m_269291_().m_287172_(), Float.MAX_VALUE);
            if (p.m_6084_()) p.m_6074_();
        }
        clear(p);
    }

    private static void applySpeed(ServerPlayer sp, float mult) {
        AttributeInstance inst = sp.m_21051_(Attributes.f_22279_);
        if (inst == null) return;
        double amount = mult - 1.0;
        AttributeModifier cur = inst.m_22111_(SPEED_ID);
        // Compared with a small tolerance so that the repeated call from tick does not remove and
        // re-add the modifier.
        if (cur != null && Math.abs(cur.m_22218_() - amount) < 1.0e-6) return; // no-op resync
        if (cur != null) inst.m_22120_(SPEED_ID);
        inst.m_22118_(new AttributeModifier(SPEED_ID, "Terpsichora speed", amount,
                AttributeModifier.Operation.MULTIPLY_TOTAL));
    }

    private static void removeSpeed(ServerPlayer sp) {
        AttributeInstance inst = sp.m_21051_(Attributes.f_22279_);
        if (inst != null && inst.m_22111_(SPEED_ID) != null) inst.m_22120_(SPEED_ID);
    }

    private static void send(ServerPlayer sp, int mode) {
        AddonNetwork.sendToTrackingAndSelf(new PacketTerpsichoraFx(sp.m_19879_(), mode), sp);
    }

    /** Login/track sync of the current phase to a newly-seeing viewer. */
    public static void sendTo(ServerPlayer owner, ServerPlayer viewer) {
        State s = STATES.get(owner);
        if (s == null || s.mode == OFF) return;
        // A viewer who starts watching during the first 20 ticks gets MANIFEST rather than ACTIVE,
        // matching what the caster's own clients were sent.
        AddonNetwork.sendToPlayer(new PacketTerpsichoraFx(owner.m_19879_(),
                s.mode == ACTIVE && s.manifest > 0 ? MANIFEST : s.mode), viewer);
    }

    private static void playSound(ServerPlayer sp, SoundEvent ev, float vol, float pitch) {
        sp.m_9236_().m_5594_(null, sp.m_20183_(), ev, SoundSource.PLAYERS, vol, pitch);
    }
}
