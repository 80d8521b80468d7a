/*
 * Keeps each player's Nen addon state: skill levels and experience, lifespan, vows, and the Zetsu,
 * En, In, Gyo, Ken, Ko and Emperor Time toggles, cached per Player object and stored under one
 * compound in the player's persistent data. The toggle methods check unlock level, vow locks and
 * energy before flipping a flag, and they turn off whatever the new state excludes. Once per
 * server tick, tick() enforces jail and forced-Zetsu rules, keeps Ten on automatically, rewrites
 * attribute modifiers, and runs the per-second upkeep, En pulses and Gyo scans. Changes only set
 * the dirtySync and dirtySave flags. Tick then sends a full sync packet at most every 5 ticks and
 * saves at most every 200 ticks.
 */
package net.fendaza.addon;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import net.fendaza.abilities.Combat;
import net.fendaza.entity.custom.NenMasterEntity;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;

public final class NenAddonData {

    /**
     * Key of the compound that load and save use inside the player's persistent data, so all addon
     * values sit in one place.
     */
    public static final String TAG = "HxHCraftAddon";

    /**
     * Weak keys alone cannot free an entry, since each value holds its Player; a new Player's first
     * get drops the entries of removed players (saving them first), so a new Player object for the
     * same person loads fresh from persistent data.
     */
    private static final Map<Player, NenAddonData> CACHE = new WeakHashMap<>();

    /**
     * Returns the cached instance for this Player or builds one, and the constructor loads saved
     * data. The sweep of removed players runs only on a cache miss, so ordinary lookups skip it.
     */
    public static NenAddonData get(Player p) {
        if (!CACHE.containsKey(p)) {
            CACHE.entrySet().removeIf(e -> {
                if (!e.getKey().m_213877_()) return false;
                e.getValue().save();
                return true;
            });
        }
        return CACHE.computeIfAbsent(p, NenAddonData::new);
    }

    /**
     * Lookup without creation; it returns null for a player whose data has not been built yet.
     * Scans over other players use it so that merely seeing a player never creates or loads an
     * entry.
     */
    public static NenAddonData peek(Player p) {
        return CACHE.get(p);
    }

    private final Player player;
    /**
     * Toggle flags read and written by the setters and by tick. Only in_visible is saved among the
     * toggles, so the rest start off after a reload.
     */
    public boolean zetsu;
    public boolean en;
    public boolean in;
    public boolean gyo;
    public boolean inVisible;
    /**
     * Last In-hidden value sent to clients, as 0 or 1. It starts at -1 so the first syncInFx
     * always sends.
     */
    private int inSent = -1;
    /**
     * Key of the last Gyo packet, in the form "targetId:text". perSecond also reads it: a key
     * starting with "-1:" or an empty key means no target was in view.
     */
    private String gyoSent = "";
    private int gyoSentTick;
    public boolean emperor;
    public int bookState;
    /**
     * bookState, bookmark, activePage, stolenMask, stolenKit and hostKit are handled by other
     * classes. Here they are only reset, and only stolenMask and hostKit are saved.
     */
    public int bookmark = -1;
    public int activePage = -1;
    public int stolenMask;
    public boolean hostKit;
    public int stolenKit;
    public boolean bookHeld;
    /**
     * Remaining lifespan in years. Emperor Time spends it each second, and setLifespan clamps it
     * to the range 0 to LIFESPAN_MAX.
     */
    public float lifespan = Tuning.LIFESPAN_MAX;
    /**
     * Countdown in ticks, decremented in tick and passed to ChainManager.onCooldown when Emperor
     * Time is toggled on.
     */
    private int emperorCd;
    public float enRadius;
    /**
     * En radius the player picked, or -1 when none was picked. recomputeRadius hands it to
     * Tuning.enSelectedRadius together with the natural maximum.
     */
    public float enChosen = -1F;
    public float renSize = 1F;
    public boolean ken;
    public boolean ko;
    /**
     * Levels and experience indexed by NenSkill ordinal. Levels stay within 1 to MAX_LEVEL, and
     * experience counts toward the next level only.
     */
    private final int[] level = new int[NenSkill.values().length];
    /**
     * Insertion order is kept and duplicates are ignored, so save writes vows in the order they
     * were added.
     */
    public final java.util.LinkedHashSet<String> vows = new java.util.LinkedHashSet<>();
    public int prayers;
    public boolean chimera;
    public boolean chimeraPending;
    private final float[] xp = new float[NenSkill.values().length];
    private int formCooldown;
    /**
     * Fixed UUIDs let setMod find, compare and replace its own modifier on each attribute without
     * stacking copies.
     */
    private static final java.util.UUID AURA_SPEED = java.util.UUID.fromString("a1000000-0000-4000-8000-000000000011");
    private static final java.util.UUID AFF_SPEED = java.util.UUID.fromString("a1000000-0000-4000-8000-000000000004");
    private static final java.util.UUID AGE_HP = java.util.UUID.fromString("a1000000-0000-4000-8000-000000000006");
    private static final java.util.UUID AFF_KB = java.util.UUID.fromString("a1000000-0000-4000-8000-000000000005");
    private static final java.util.UUID EMPEROR_SPEED = java.util.UUID.fromString("a1000000-0000-4000-8000-000000000010");

    /**
     * Form switch waiting for its delay to run out; switchTicks counts down in tickSwitch and the
     * action is performed at zero.
     */
    private net.fendaza.addon.network.PacketAddonAction.Action pendingSwitch;
    private int switchTicks;

    public int hitXpCooldown;
    private int seconds;
    /**
     * Energy at the end of the previous tick. The -1 sentinel makes accountEnergy skip its first
     * call, when there is nothing to compare against.
     */
    private float lastEnergy = -1F;
    /**
     * Number of entities in the last En pulse. It decides whether an empty pulse still has to be
     * sent to clear the client, and whether En earns the higher experience rate.
     */
    private int lastPulseSize;
    private int emperorSent = -1;

    public boolean chainHand;
    private int chainHandSent = -1;

    /**
     * Lifespan used for the max-health penalty. It stops following lifespan while Emperor Time or
     * the Gon vow is active, so spending years then does not lower health until later.
     */
    private float hpLifespan = Tuning.LIFESPAN_MAX;
    private boolean dirtySync = true;
    private boolean dirtySave;

    /**
     * Every level starts at 1 before load, so a player without saved data, or with a missing skill
     * key, stays at level 1.
     */
    private NenAddonData(Player player) {
        this.player = player;
        Arrays.fill(level, 1);
        load();
    }

    /**
     * Reads the saved compound. If the key is absent, the field defaults stay as they are.
     */
    private void load() {
        CompoundTag root = player.getPersistentData();
        if (!root.m_128441_(TAG)) return;
        CompoundTag t = root.m_128469_(TAG);
        for (NenSkill s : NenSkill.values()) {
            // A missing int key reads as 0, so the clamp turns it into level 1; a saved value
            // above MAX_LEVEL is cut down to MAX_LEVEL.
            level[s.ordinal()] = Math.max(1, Math.min(NenSkill.MAX_LEVEL, t.m_128451_("lvl_" + s.name())));
            xp[s.ordinal()] = t.m_128457_("xp_" + s.name());
        }
        // Lifespan, en_chosen and ren_size are checked for presence first, because a missing float
        // would read as 0 and would wrongly mean no life left, or a zero size.
        lifespan = t.m_128441_("lifespan") ? t.m_128457_("lifespan") : Tuning.LIFESPAN_MAX;
        stolenMask = t.m_128451_("sh_stolen");
        hostKit = t.m_128471_("sh_host");
        enChosen = t.m_128441_("en_chosen") ? t.m_128457_("en_chosen") : -1F;
        renSize = t.m_128441_("ren_size") ? t.m_128457_("ren_size") : 1F;
        inVisible = t.m_128471_("in_visible");
        prayers = Math.max(0, t.m_128451_("prayers"));
        chimera = t.m_128471_("chimera");
        chimeraPending = t.m_128471_("chimera_pending");
        vows.clear();
        // Asks for the vows list as string entries. Keys not found in Vows.RULES are dropped, so
        // removed or misspelled vows disappear on load.
        ListTag vl = t.m_128437_("vows", 8);
        for (int i = 0; i < vl.size(); i++)
            if (net.fendaza.addon.Vows.RULES.containsKey(vl.m_128778_(i))) vows.add(vl.m_128778_(i));
    }

    /**
     * Builds a fresh compound and replaces the old one whole, so keys no longer written do not
     * survive. It also clears dirtySave, which keeps the periodic save in tick from repeating it.
     */
    public void save() {
        CompoundTag t = new CompoundTag();
        for (NenSkill s : NenSkill.values()) {
            t.m_128405_("lvl_" + s.name(), level[s.ordinal()]);
            t.m_128350_("xp_" + s.name(), xp[s.ordinal()]);
        }
        t.m_128350_("lifespan", lifespan);
        t.m_128405_("sh_stolen", stolenMask);
        t.m_128379_("sh_host", hostKit);
        t.m_128350_("en_chosen", enChosen);
        t.m_128350_("ren_size", renSize);
        t.m_128379_("in_visible", inVisible);
        ListTag vl = new ListTag();
        for (String v : vows) vl.add(StringTag.m_129297_(v));
        t.m_128365_("vows", vl);
        t.m_128405_("prayers", prayers);
        t.m_128379_("chimera", chimera);
        t.m_128379_("chimera_pending", chimeraPending);
        player.getPersistentData().m_128365_(TAG, t);
        dirtySave = false;
    }

    /**
     * Lets other classes request a client sync or a save. The actual send or write happens in the
     * next matching tick.
     */
    public void markSync() { dirtySync = true; }
    public void markSave() { dirtySave = true; }

    public int level(NenSkill s) { return level[s.ordinal()]; }

    /**
     * Level after vow adjustments. Bonuses, ranges and costs use this; raw level() is what
     * experience and saving use.
     */
    public int effLevel(NenSkill s) { return net.fendaza.addon.Vows.effLevel(player, s, level[s.ordinal()]); }

    /**
     * Tells whether the technique named by a vow key is currently on. TEN and REN come from Combat
     * and the others from this object's flags, and an unknown key counts as off.
     */
    public boolean vowActive(String key, Combat c) {
        return switch (key) {
            case "TEN" -> c.isTenActive();
            case "ZETSU" -> zetsu;
            case "REN" -> c.isAuraActive();
            case "EN" -> en;
            case "IN" -> in;
            case "GYO" -> gyo;
            case "KEN" -> ken;
            case "KO" -> ko;
            default -> false;
        };
    }

    /**
     * Turns off the technique named by a vow key. KEN and KO are cleared directly, skipping
     * toggleKen's cooldown gate, so a vow can always force them off.
     */
    public void vowSwitchOff(ServerPlayer sp, String key, String msg) {
        switch (key) {
            case "TEN" -> net.fendaza.abilities.AbilityRegistry.toggleTen(sp, false);
            case "ZETSU" -> setZetsu(sp, false, msg);
            case "REN" -> net.fendaza.abilities.AbilityRegistry.toggleRen(sp, false);
            case "EN" -> setEn(sp, false, msg);
            case "IN" -> setIn(sp, false, msg);
            case "GYO" -> setGyo(sp, false, msg);
            case "KEN" -> { if (ken) { ken = false; formOff(sp, msg); } }
            case "KO" -> { if (ko) { ko = false; formOff(sp, msg); } }
            default -> {}
        }
    }

    /**
     * Fraction of the way to the next level, for example 30 experience toward a requirement of 120
     * gives 0.25. A skill at MAX_LEVEL reports 1.
     */
    public float progress(NenSkill s) {
        int l = level[s.ordinal()];
        if (l >= NenSkill.MAX_LEVEL) return 1F;
        return xp[s.ordinal()] / NenSkill.xpToNext(l);
    }

    /**
     * Scales the gain by the affinity multiplier, by the extra Gyo/In multiplier for those two
     * skills, and by talent (server players only), then levels up as many times as the total
     * allows. For example, if level 3 needs 100 and level 4 needs 150, holding 40 and gaining 220
     * makes 260: that becomes level 4 with 160, then level 5 with 10. The debug counter counts
     * even the calls that return early.
     */
    public void addXp(NenSkill s, float amount, Combat c) {
        int i = s.ordinal();
        dbgXpCalls++;
        if (level[i] >= NenSkill.MAX_LEVEL || amount <= 0) return;
        float talentMult = player instanceof ServerPlayer ? net.fendaza.addon.NenProfile.talent(player).xpMult : 1F;
        float typeXp = (s == NenSkill.GYO || s == NenSkill.IN) ? net.fendaza.addon.Affinity.gyoInXpMult(effType(c)) : 1F;
        xp[i] += amount * net.fendaza.addon.Affinity.skillXpMult(effType(c)) * typeXp * talentMult;
        while (level[i] < NenSkill.MAX_LEVEL && xp[i] >= NenSkill.xpToNext(level[i])) {
            xp[i] -= NenSkill.xpToNext(level[i]);
            level[i]++;
            if (player instanceof ServerPlayer sp) {
                sp.m_5661_(Component.m_237113_("§a" + s.label + " increased to " + level[i]), true);
                sp.m_9236_().m_5594_(null, sp.m_20183_(), SoundEvents.f_12275_, SoundSource.PLAYERS, 0.6F, 1.4F);
            }
        }
        // At the cap, leftover experience is discarded so progress and saved data show 0.
        if (level[i] >= NenSkill.MAX_LEVEL) xp[i] = 0F;
        dirtySync = true;
        dirtySave = true;
    }

    /**
     * Sets a level directly, clamped to 1 to MAX_LEVEL, and clears its experience. An active En
     * radius is recomputed because it depends on the En level, and the result is saved at once
     * rather than waiting for the periodic save.
     */
    public void setLevel(net.fendaza.addon.NenSkill s, int newLevel) {
        int i = s.ordinal();
        level[i] = Math.max(1, Math.min(NenSkill.MAX_LEVEL, newLevel));
        xp[i] = 0F;
        if (en && player instanceof ServerPlayer) { var c = net.fendaza.abilities.Combat.get(player); if (c != null) recomputeRadius(c); }
        dirtySync = true;
        save();
    }

    /**
     * Convenience form that looks up Combat itself. It gives nothing when the player has no
     * Combat.
     */
    public void addXp(NenSkill s, float amount) {
        Combat c = Combat.get(player);
        if (c != null) addXp(s, amount, c);
    }

    /**
     * A form counts only outside Zetsu. ken and ko are kept mutually exclusive by clearForms
     * before either is set.
     */
    public boolean formActive(Combat c) { return !zetsu && (ken || ko); }

    /**
     * Base aura bonus, from the Ten level scaled by the TEN vow power and the BlackVoice
     * auto-pilot factor. The damage, durability and speed bonuses below are built from it.
     */
    public float tenBonus() { return Tuning.tenBonus(effLevel(NenSkill.TEN)) * Vows.power(player, "TEN") * BlackVoice.autoPilotMult(player); }

    /**
     * Picks one bonus by priority: Zetsu gives none, then Ko (melee only), then Ken, then Ren,
     * then plain Ten. Ko therefore wins even while Ren is also on.
     */
    public float auraDamageBonus(Combat c, boolean melee) {
        if (zetsu) return 0F;
        float b = tenBonus();
        if (ko) return melee ? b * Tuning.KO_DAMAGE_SHARE : 0F;
        if (ken) return b * Tuning.KEN_DAMAGE_SHARE;
        if (c.isAuraActive()) return b * Tuning.REN_TEN_MULT * Vows.power(player, "REN");
        if (c.isTenActive()) return b;
        return 0F;
    }

    /**
     * Ko gives no durability at all, matching the message toggleKo shows. Otherwise the same
     * priority applies as for damage.
     */
    public float auraDurabilityBonus(Combat c) {
        if (zetsu || ko) return 0F;
        float b = tenBonus();
        if (ken) return b * Tuning.KEN_DURABILITY_SHARE;
        if (c.isAuraActive()) return b * Tuning.REN_TEN_MULT * Vows.power(player, "REN");
        if (c.isTenActive()) return b;
        return 0F;
    }

    public float tenSpeedBonus() { return Tuning.tenSpeedBonus(effLevel(NenSkill.TEN)) * Vows.power(player, "TEN") * BlackVoice.autoPilotMult(player); }

    /**
     * Speed follows the same priority as durability. refreshModifiers scales the result into the
     * movement speed modifier.
     */
    public float auraSpeedBonus(Combat c) {
        if (zetsu || ko) return 0F;
        float b = tenSpeedBonus();
        if (ken) return b * Tuning.KEN_SPEED_SHARE;
        if (c.isAuraActive()) return b * Tuning.REN_TEN_MULT * Vows.power(player, "REN");
        if (c.isTenActive()) return b;
        return 0F;
    }

    public float renDamageBonus() { return tenBonus() * Tuning.REN_TEN_MULT * Vows.power(player, "REN"); }
    /**
     * Ren grants durability equal to its damage bonus.
     */
    public float renDurabilityBonus() { return renDamageBonus(); }

    public float renSpeedBonus() { return tenSpeedBonus() * Tuning.REN_TEN_MULT * Vows.power(player, "REN"); }

    public float koDamageBonus() { return tenBonus() * Tuning.KO_DAMAGE_SHARE; }

    /**
     * For example, a Ten bonus of 0.4 with a Ko share of 0.5 gives a melee multiplier of 1.2.
     */
    public float koMeleeMult() { return 1F + tenBonus() * Tuning.KO_DAMAGE_SHARE; }

    /**
     * Ability ids that count as basic Nen actions; any other id is not basic.
     */
    public static boolean isBasicAbility(String id) {
        return switch (id) {
            case "nen_attack", "nen_strong", "nen_strong_release", "nen_barrage",
                    "ten_toggle", "ren_toggle" -> true;
            default -> false;
        };
    }

    /**
     * Starting a Hatsu ends voluntary Zetsu, but not Zetsu forced by Chain Jail or by a Hatsu
     * effect.
     */
    public void leaveZetsuForHatsu(ServerPlayer sp) {
        if (zetsu && !ChainManager.isJailed(sp) && !HatsuEffects.has(sp))
            setZetsu(sp, false, "§7Hatsu: you left Zetsu");
    }

    /**
     * Only Ko boosts Hatsu, by a share of its melee damage bonus. For example, a bonus of 0.4 with
     * a share of 0.5 gives 1.2.
     */
    public float hatsuFormMult(Combat c) {
        return ko ? 1F + auraDamageBonus(c, true) * Tuning.KO_HATSU_SHARE : 1F;
    }

    public float outgoingFormMult(Combat c, boolean melee) {
        return 1F + auraDamageBonus(c, melee);
    }

    /**
     * Durability divides incoming damage rather than subtracting a fixed part of it, so a bonus of
     * 0.25 gives 1/1.25 = 0.8. Ko adds its own incoming multiplier on top.
     */
    public float incomingFormMult(Combat c) {
        float m = 1F / (1F + auraDurabilityBonus(c));
        if (ko && !zetsu) m *= Tuning.KO_INCOMING_MULT;
        return m;
    }

    /**
     * Returns true when a switch between Ren, Ken and Ko is deferred instead of done now. There is
     * no delay when the player is in none of those states, when the target is the current state,
     * or when the form is still locked. The delay comes from average effective mastery, the sum of
     * all skill levels divided by the number of skills. If a switch is already pending, the target
     * is replaced but the countdown keeps running.
     */
    public boolean delaySwitch(ServerPlayer sp, Combat c, net.fendaza.addon.network.PacketAddonAction.Action target) {
        boolean ren = c.isAuraActive();
        boolean inState = ren || ken || ko;
        boolean sameAsCurrent = (target == net.fendaza.addon.network.PacketAddonAction.Action.TOGGLE_REN && ren)
                || (target == net.fendaza.addon.network.PacketAddonAction.Action.TOGGLE_KEN && ken)
                || (target == net.fendaza.addon.network.PacketAddonAction.Action.TOGGLE_KO && ko);
        if (!inState || sameAsCurrent) return false;
        if (formLocked(c, target)) return false;
        int delay = Tuning.switchDelayTicks((float) totalMastery() / net.fendaza.addon.NenSkill.values().length);
        if (delay <= 0) return false;
        if (pendingSwitch == null) switchTicks = delay;
        pendingSwitch = target;
        return true;
    }

    /**
     * Sum of effective levels over every skill.
     */
    public int totalMastery() {
        int sum = 0;
        for (net.fendaza.addon.NenSkill s : net.fendaza.addon.NenSkill.values()) sum += effLevel(s);
        return sum;
    }

    /**
     * Ken and Ko stay locked below FORM_MIN_HATSU_LEVEL; Ren is never locked here.
     */
    private static boolean formLocked(Combat c, net.fendaza.addon.network.PacketAddonAction.Action target) {
        return (target == net.fendaza.addon.network.PacketAddonAction.Action.TOGGLE_KEN
                || target == net.fendaza.addon.network.PacketAddonAction.Action.TOGGLE_KO) && c.getHatsuLevel() < Tuning.FORM_MIN_HATSU_LEVEL;
    }

    /**
     * A death cancels the pending switch. The pending action is cleared before perform runs, so
     * the same switch cannot fire twice.
     */
    private void tickSwitch(ServerPlayer sp) {
        if (pendingSwitch == null) return;
        if (!sp.m_6084_()) { pendingSwitch = null; return; }
        if (--switchTicks > 0) return;
        var action = pendingSwitch;
        pendingSwitch = null;
        net.fendaza.addon.network.PacketAddonAction.perform(sp, action);
    }

    /**
     * Starts the form cooldown whenever it lets a toggle through. A Ken or Ko activation that is
     * then refused for lack of energy has still used the cooldown.
     */
    private boolean formGate(ServerPlayer sp) {
        if (formCooldown > 0) return false;
        formCooldown = Tuning.FORM_COOLDOWN_TICKS;
        return true;
    }

    /**
     * Clears both forms, and marks a sync only when one of them was actually on.
     */
    private void clearForms() {
        if (!ken && !ko) return;
        ken = false;
        ko = false;
        dirtySync = true;
    }

    /**
     * Turning a form on ends Zetsu and Ren, so only one aura state is active at a time.
     */
    private void formOn(ServerPlayer sp, String msg, float pitch) {
        if (zetsu) setZetsu(sp, false, null);
        Combat c = Combat.get(sp);
        if (c != null && c.isAuraActive())
            net.fendaza.abilities.AbilityRegistry.toggleRen(sp, false);
        dirtySync = true;
        sp.m_5661_(Component.m_237113_(msg), true);
    }

    private void formOff(ServerPlayer sp, String msg) {
        dirtySync = true;
        sp.m_5661_(Component.m_237113_(msg), true);
    }

    /**
     * A player without Combat passes this check. Otherwise a Hatsu level below
     * FORM_MIN_HATSU_LEVEL refuses with a message.
     */
    private static boolean formUnlocked(ServerPlayer sp, String name) {
        Combat c = Combat.get(sp);
        if (c != null && c.getHatsuLevel() < Tuning.FORM_MIN_HATSU_LEVEL) {
            sp.m_5661_(Component.m_237113_("§c" + name + " unlocks at Level 20"), true);
            return false;
        }
        return true;
    }

    private static float maxAura(ServerPlayer sp) {
        Combat c = Combat.get(sp);
        return c == null ? 0F : c.getMaxEnergy();
    }

    /**
     * A player without Combat passes. Otherwise current energy must cover at least one upkeep
     * payment.
     */
    private boolean canPayForm(ServerPlayer sp, float upkeep, String name) {
        Combat c = Combat.get(sp);
        if (c != null && c.getCurrentEnergy() < upkeep) {
            sp.m_5661_(Component.m_237113_("§cNot enough energy for " + name), true);
            return false;
        }
        return true;
    }

    /**
     * Turning Ken off skips the vow and unlock checks, so a player can always drop it, subject
     * only to the form cooldown. Turning it on requires paying the Ken upkeep and replaces Ko.
     */
    public void toggleKen(ServerPlayer sp) {
        if (!ken && net.fendaza.addon.Vows.refuseLocked(sp, "KEN")) return;
        if (!ken && !formUnlocked(sp, "Ken")) return;
        if (!formGate(sp)) return;
        if (ken) {
            ken = false;
            formOff(sp, "§3Ken: Off");
            return;
        }
        if (!canPayForm(sp, Tuning.kenUpkeep(maxAura(sp)), "Ken")) return;
        clearForms();
        ken = true;
        formOn(sp, "§bKen: On §7(+" + pct(tenBonus() * Tuning.KEN_DURABILITY_SHARE) + "% durability, +"
                + pct(tenBonus() * Tuning.KEN_DAMAGE_SHARE) + "% damage)", 1.2F);
    }

    /**
     * Same rules as toggleKen, using Ko upkeep. Activating Ko ends Ken.
     */
    public void toggleKo(ServerPlayer sp) {
        if (!ko && net.fendaza.addon.Vows.refuseLocked(sp, "KO")) return;
        if (!ko && !formUnlocked(sp, "Ko")) return;
        if (!formGate(sp)) return;
        if (ko) {
            ko = false;
            formOff(sp, "§cKo: Off");
            return;
        }
        if (!canPayForm(sp, Tuning.koUpkeep(maxAura(sp)), "Ko")) return;
        clearForms();
        ko = true;
        formOn(sp, "§cKo: On §7(+" + pct(tenBonus() * Tuning.KO_DAMAGE_SHARE) + "% melee damage, no speed or durability)", 0.8F);
    }

    /**
     * Formats a fraction as a percentage with one decimal, for example 0.125 becomes "12.5".
     * Locale.ROOT keeps the decimal point the same on every server locale.
     */
    private static String pct(float fraction) { return String.format(java.util.Locale.ROOT, "%.1f", fraction * 100F); }

    /**
     * Aura state captured before an effect changes it, so restoreAura can put it back afterwards.
     */
    public static final class AuraSnapshot {
        public final boolean ren, ken, ko, zetsu;
        AuraSnapshot(boolean ren, boolean ken, boolean ko, boolean zetsu) {
            this.ren = ren; this.ken = ken; this.ko = ko; this.zetsu = zetsu;
        }
    }

    public AuraSnapshot snapshotAura(Combat c) { return new AuraSnapshot(c.isAuraActive(), ken, ko, zetsu); }

    /**
     * Ends Zetsu, Ren and any form at once, leaving only Ten. Unlike formOn, it sends no message.
     */
    public void clearForRockFlare(ServerPlayer sp) {
        if (zetsu) setZetsu(sp, false, null);
        Combat c = Combat.get(sp);
        if (c != null && c.isAuraActive())
            net.fendaza.abilities.AbilityRegistry.toggleRen(sp, false);
        clearForms();
    }

    /**
     * Forces Ko on, ending Zetsu, Ren and Ken. When Ko is already the only form, it returns
     * without marking a sync.
     */
    public void enforceKo(ServerPlayer sp) {
        if (zetsu) setZetsu(sp, false, null);
        Combat c = Combat.get(sp);
        if (c != null && c.isAuraActive())
            net.fendaza.abilities.AbilityRegistry.toggleRen(sp, false);
        if (ko && !ken) return;
        ken = false;
        ko = true;
        dirtySync = true;
    }

    public void dropEnforcedKo() {
        if (!ko) return;
        ko = false;
        dirtySync = true;
    }

    /**
     * Clears both forms first, then restores one state in priority order: Zetsu, then Ren, then
     * whatever form was saved. Without Combat only the clearing happens.
     */
    public void restoreAura(ServerPlayer sp, AuraSnapshot s) {
        ko = false;
        ken = false;
        dirtySync = true;
        Combat c = Combat.get(sp);
        if (c == null) return;
        if (s.zetsu) setZetsu(sp, true, null);
        else if (s.ren) { if (!c.isAuraActive()) net.fendaza.abilities.AbilityRegistry.toggleRen(sp, true); }
        else { ken = s.ken; ko = s.ko; }
    }

    public AuraForm auraForm(Combat c) {
        return formActive(c) ? AuraForm.of(ken, ko) : AuraForm.NONE;
    }

    private net.fendaza.addon.AuraForm formSent = net.fendaza.addon.AuraForm.NONE;
    private boolean quietZetsu;

    /**
     * A dead player always shows no form. A packet goes to the player and to everyone tracking
     * them only when the shown form changes.
     */
    private void syncFormVisuals(net.minecraft.server.level.ServerPlayer sp, net.fendaza.addon.AuraForm f) {
        if (!sp.m_6084_()) f = net.fendaza.addon.AuraForm.NONE;
        if (f == formSent) return;
        formSent = f;
        net.fendaza.addon.network.AddonNetwork.sendToTrackingAndSelf(
                new net.fendaza.addon.network.PacketAuraForm(sp.m_19879_(), f), sp);
    }

    public net.fendaza.addon.AuraForm formSent() { return formSent; }

    /**
     * Clears the client-side form aura right away instead of waiting for the next tick.
     */
    public void clearFormAura() {
        if (formSent != net.fendaza.addon.AuraForm.NONE) {
            formSent = net.fendaza.addon.AuraForm.NONE;
            if (player instanceof net.minecraft.server.level.ServerPlayer sp)
                net.fendaza.addon.network.AddonNetwork.sendToTrackingAndSelf(
                        new net.fendaza.addon.network.PacketAuraForm(sp.m_19879_(),
                                net.fendaza.addon.AuraForm.NONE), sp);
        }
    }

    public float zetsuPenalty() { return Tuning.zetsuDamagePenalty(effLevel(NenSkill.ZETSU)); }
    public float zetsuStealthRange() { return Tuning.zetsuStealthRange(effLevel(NenSkill.ZETSU)); }

    /**
     * The flag hides the "Zetsu: On" message, and the finally block resets it even if setZetsu
     * throws, so later calls show their messages again.
     */
    public void setZetsuQuiet(ServerPlayer sp) {
        quietZetsu = true;
        try { setZetsu(sp, true, null); } finally { quietZetsu = false; }
    }

    /**
     * Entering Zetsu shuts down everything that uses aura: Godspeed, Pain Packer armour, the Skill
     * Hunter book, En, In, Gyo, Ten, Ren and the forms. Modifiers are then recomputed so the speed
     * bonuses drop at once. Leaving Zetsu turns Ten back on through autoTen, but only for players
     * with Nen unlocked.
     */
    public void setZetsu(ServerPlayer sp, boolean on, String msg) {
        if (zetsu == on) return;
        zetsu = on;
        dirtySync = true;
        if (on) {
            if (LightningAura.isGodspeed(sp)) LightningAura.endGodspeed(sp);
            if (PainPacker.isArmored(sp)) PainPacker.endForZetsu(sp);
            if (bookState != 0) SkillHunter.clear(sp);
            if (en) setEn(sp, false, null);
            if (in) setIn(sp, false, null);
            if (gyo) setGyo(sp, false, null);
            Combat c = Combat.get(sp);
            if (c.isTenActive()) net.fendaza.abilities.AbilityRegistry.applyTen(sp, false, true);
            if (c.isAuraActive()) net.fendaza.abilities.AbilityRegistry.toggleRen(sp, false);
            clearForms();
            refreshModifiers(sp, c);
            if (!quietZetsu) sp.m_5661_(Component.m_237113_("§7Zetsu: On"), true);
            LaplaceDevil.onZetsu(sp, true);
        } else {
            LaplaceDevil.onZetsu(sp, false);
            sp.m_5661_(Component.m_237113_(msg != null ? msg : "§7Zetsu: Off"), true);
            Combat c = Combat.get(sp);
            if (c != null && c.hasNenUnlocked()) {
                autoTen(sp, c);
                refreshModifiers(sp, c);
            }
        }
    }

    /**
     * The radius is computed before the energy check because En upkeep depends on it. Turning En
     * off sends an empty pulse, so the client stops showing the sensed entities.
     */
    public void setEn(ServerPlayer sp, boolean on, String msg) {
        if (en == on) return;
        Combat c = Combat.get(sp);
        if (on) {
            if (net.fendaza.addon.Vows.refuseLocked(sp, "EN")) return;
            if (c.getHatsuLevel() < Tuning.EN_MIN_HATSU_LEVEL) {
                sp.m_5661_(Component.m_237113_("§cEn unlocks at Level 5"), true);
                return;
            }
            recomputeRadius(c);
            if (c.getCurrentEnergy() < Tuning.enUpkeep(enRadius, effLevel(NenSkill.EN))) {
                sp.m_5661_(Component.m_237113_("§cNot enough energy for En"), true);
                return;
            }
            if (zetsu) setZetsu(sp, false, null);
            en = true;
            sp.m_5661_(Component.m_237113_("§dEn: On (radius " + Math.round(enRadius) + ")"), true);
            sp.m_9236_().m_5594_(null, sp.m_20183_(), SoundEvents.f_11736_, SoundSource.PLAYERS, 0.5F, 1.8F);
        } else {
            en = false;
            sp.m_5661_(Component.m_237113_(msg != null ? msg : "§dEn: Off"), true);
            net.fendaza.addon.network.AddonNetwork.sendToPlayer(
                    new net.fendaza.addon.network.PacketEnPulse(new int[0], new byte[0]), sp);
            lastPulseSize = 0;
        }
        dirtySync = true;
    }

    /**
     * Visible mode is honoured only at or above IN_VISIBILITY_LEVEL; below it, an active In always
     * hides.
     */
    public boolean hiddenNow() {
        return in && (!inVisible || effLevel(NenSkill.IN) < Tuning.IN_VISIBILITY_LEVEL);
    }

    /**
     * Same pattern as setEn, with a fixed In upkeep. Turning In on ends Zetsu.
     */
    public void setIn(ServerPlayer sp, boolean on, String msg) {
        if (in == on) return;
        Combat c = Combat.get(sp);
        if (on) {
            if (net.fendaza.addon.Vows.refuseLocked(sp, "IN")) return;
            if (c.getHatsuLevel() < Tuning.IN_MIN_HATSU_LEVEL) {
                sp.m_5661_(Component.m_237113_("§cIn unlocks at Level 10"), true);
                return;
            }
            if (c.getCurrentEnergy() < Tuning.IN_UPKEEP) {
                sp.m_5661_(Component.m_237113_("§cNot enough energy for In"), true);
                return;
            }
            if (zetsu) setZetsu(sp, false, null);
            in = true;
            sp.m_5661_(Component.m_237113_("§5In: On"), true);
            sp.m_9236_().m_5594_(null, sp.m_20183_(), SoundEvents.f_11736_, SoundSource.PLAYERS, 0.4F, 0.6F);
        } else {
            in = false;
            sp.m_5661_(Component.m_237113_(msg != null ? msg : "§5In: Off"), true);
        }
        dirtySync = true;
    }

    /**
     * Turning Gyo off clears the stored key and sends an empty Gyo packet (id -1), so the client
     * drops the grade display.
     */
    public void setGyo(ServerPlayer sp, boolean on, String msg) {
        if (gyo == on) return;
        Combat c = Combat.get(sp);
        if (on) {
            if (net.fendaza.addon.Vows.refuseLocked(sp, "GYO")) return;
            if (c.getHatsuLevel() < 10) {
                sp.m_5661_(Component.m_237113_("§cGyo unlocks at Level 10"), true);
                return;
            }
            if (c.getCurrentEnergy() < Tuning.GYO_UPKEEP) {
                sp.m_5661_(Component.m_237113_("§cNot enough energy for Gyo"), true);
                return;
            }
            if (zetsu) setZetsu(sp, false, null);
            gyo = true;
            sp.m_5661_(Component.m_237113_("§eGyo: On"), true);
            sp.m_9236_().m_5594_(null, sp.m_20183_(), SoundEvents.f_11736_, SoundSource.PLAYERS, 0.4F, 1.9F);
        } else {
            gyo = false;
            sp.m_5661_(Component.m_237113_(msg != null ? msg : "§eGyo: Off"), true);
            gyoSent = "";
            net.fendaza.addon.network.AddonNetwork.sendToPlayer(
                    new net.fendaza.addon.network.PacketGyoInfo(-1, ""), sp);
        }
        dirtySync = true;
    }

    /**
     * A request for visible mode below IN_VISIBILITY_LEVEL is stored as false. It is saved because
     * in_visible is part of the persisted data.
     */
    public void setInVisible(boolean visible) {
        if (effLevel(NenSkill.IN) < Tuning.IN_VISIBILITY_LEVEL) visible = false;
        inVisible = visible;
        dirtySync = true;
        dirtySave = true;
    }

    /**
     * Sends the hidden state to the player and to trackers only when it changes.
     */
    private void syncInFx(ServerPlayer sp) {
        int now = hiddenNow() ? 1 : 0;
        if (now == inSent) return;
        inSent = now;
        net.fendaza.addon.network.AddonNetwork.sendToTrackingAndSelf(
                new net.fendaza.addon.network.PacketInFx(sp.m_19879_(), now == 1), sp);
    }

    /**
     * Casts a ray up to GYO_RANGE for another player who is not a spectator. The target's grade,
     * from their Hatsu level, is shown only if it does not rank above the grade of this player's
     * Gyo level. A target in Zetsu, or without Nen, shows an empty text.
     */
    private void gyoScan(ServerPlayer sp) {
        Entity e = ChainManager.rayEntity(sp, Tuning.GYO_RANGE, x -> x instanceof Player p && p != sp && !p.m_5833_());
        int id = -1;
        String text = "";
        if (e instanceof Player p) {
            id = p.m_19879_();
            Combat pc = Combat.get(p);
            NenAddonData od = peek(p);
            if (pc != null && pc.hasNenUnlocked() && (od == null || !od.zetsu)) {
                int target = Tuning.gradeRank(pc.getHatsuLevel());
                int mine = Tuning.gradeRank(effLevel(NenSkill.GYO));
                text = target <= mine
                        ? "§6Grade: §e" + Tuning.GRADE_NAMES[target]
                        : "§6Grade: §8???  §7(beyond your Gyo)";
            }
        }
        // Resend only when the target or text changed, or every 40 ticks as a refresh
        String key = id + ":" + text;
        if (key.equals(gyoSent) && sp.f_19797_ - gyoSentTick < 40) return;
        gyoSent = key;
        gyoSentTick = sp.f_19797_;
        net.fendaza.addon.network.AddonNetwork.sendToPlayer(
                new net.fendaza.addon.network.PacketGyoInfo(id, text), sp);
    }

    /**
     * The chosen or natural radius is scaled by the EN vow power, then capped at
     * EN_RESTRICTED_RADIUS when a vow limits range.
     */
    private void recomputeRadius(Combat c) {
        enRadius = Tuning.enSelectedRadius(enChosen,
                Tuning.enRadius(effLevel(NenSkill.EN), Affinity.enRadiusMult(effType(c)))) * Vows.power(player, "EN");
        if (Vows.enRangeLimited(player)) enRadius = Math.min(enRadius, Vows.EN_RESTRICTED_RADIUS);
    }

    /**
     * The Gon vow overrides the size. Otherwise the chosen size is limited by the Ren level's
     * maximum and never falls below 1.
     */
    public float renScale() {
        if (GonVow.isActive(player)) return GonVow.REN_SIZE;
        return Math.max(1F, Math.min(renSize, Tuning.renMaxSize(effLevel(NenSkill.REN))));
    }

    /**
     * Starting scale for Ren: a flare of 1.3 times the larger of the maximum and set sizes, pulled
     * toward the set size as In rises to 100. For example, with a set size of 1.5, a maximum of 2
     * and In 50: the flare is 2.6, and the result is 2.6 + (1.5 - 2.6) × 0.5 = 2.05.
     */
    public float renIntroScale() {
        float set = renScale();
        float flare = Math.max(Tuning.renMaxSize(effLevel(NenSkill.REN)), set) * 1.3F;
        float hidden = Math.max(0F, Math.min(1F, effLevel(NenSkill.IN) / 100F));
        return flare + (set - flare) * hidden;
    }

    /**
     * The new size is applied to an active aura immediately and is also saved.
     */
    public void setRenSize(ServerPlayer sp, float size) {
        renSize = Math.max(1F, Math.min(Tuning.renMaxSize(effLevel(NenSkill.REN)), size));
        net.fendaza.abilities.AbilityRegistry.setActiveAuraScale(sp, renScale());
        dirtySync = true;
        dirtySave = true;
    }

    /**
     * Vows change radius and size scaling, so both are recomputed here. The aura scale is pushed
     * only while Ren is active.
     */
    public void refreshAfterVowChange(ServerPlayer sp) {
        Combat c = Combat.get(sp);
        if (c == null) return;
        recomputeRadius(c);
        if (c.isAuraActive())
            net.fendaza.abilities.AbilityRegistry.setActiveAuraScale(sp, renScale());
        dirtySync = true;
        dirtySave = true;
    }

    /**
     * The choice is clamped to 1 to 1000. A live En radius updates at once, otherwise on the next
     * activation.
     */
    public void setEnChosen(float radius) {
        enChosen = Math.max(1F, Math.min(1000F, radius));
        Combat c = Combat.get(player);
        if (en && c != null) recomputeRadius(c);
        dirtySync = true;
        dirtySave = true;
    }

    // Lost lifespan lowers max health, by up to half
    private void applyLifespanHealth(ServerPlayer sp) {
        // For example, with half of LIFESPAN_MAX left, the health loss is half of AGE_MAX_HP_LOSS,
        // applied as a negative multiplier on total max health. A negative value counts as 0,
        // giving the full loss.
        if (!emperor && !GonVow.isActive(player)) hpLifespan = lifespan;
        double aged = Math.min(Tuning.AGE_MAX_HP_LOSS, (1.0 - Math.max(0F, hpLifespan) / Tuning.LIFESPAN_MAX) * Tuning.AGE_MAX_HP_LOSS);
        setMod(sp, Attributes.f_22276_, AGE_HP, "Lifespan lost", -aged, AttributeModifier.Operation.MULTIPLY_TOTAL);
        float max = sp.m_21233_();
        // Lowering max health does not lower current health, so it is trimmed here to the new
        // maximum.
        if (sp.m_6084_() && sp.m_21223_() > max) sp.m_21153_(max);
    }

    /**
     * Clamps the lifespan and stops Emperor Time if even one second can no longer be paid. The
     * health penalty is reapplied at once, even during Emperor Time, and the result is saved
     * straight away.
     */
    public void setLifespan(float years) {
        lifespan = Math.max(0F, Math.min(Tuning.LIFESPAN_MAX, years));
        if (player instanceof ServerPlayer sp) {
            if (emperor && lifespan < Tuning.EMPEROR_YEARS_PER_SECOND) setEmperor(sp, false, "§7Emperor Time ended: no life left to spend");
            hpLifespan = lifespan;
            applyLifespanHealth(sp);
        }
        dirtySync = true;
        save();
    }

    /**
     * Recomputes chainHand every tick from kit and unlock state. A packet goes out only when the
     * value changes, and the -1 start forces the first send.
     */
    private void syncChainHand(ServerPlayer sp, Combat c) {
        chainHand = c.hasNenUnlocked() && c.getCurrentKit() == ChainManager.CHAINS_KIT;
        int now = chainHand ? 1 : 0;
        if (now == chainHandSent) return;
        chainHandSent = now;
        net.fendaza.addon.network.AddonNetwork.sendToTrackingAndSelf(
                new net.fendaza.addon.network.PacketChainHand(sp.m_19879_(), chainHand), sp);
    }

    /**
     * Sends the Emperor effect change, then reapplies modifiers, so the Emperor speed bonus
     * appears or disappears in the same tick.
     */
    private void syncEmperorFx(ServerPlayer sp, Combat c) {
        int now = emperor ? 1 : 0;
        if (now == emperorSent) return;
        emperorSent = now;
        net.fendaza.addon.network.AddonNetwork.sendToTrackingAndSelf(
                new net.fendaza.addon.network.PacketEmperorFx(sp.m_19879_(), emperor), sp);
        if (c.hasNenUnlocked()) refreshModifiers(sp, c);
    }

    // Emperor Time counts as its own type (99) for affinity lookups
    public int effType(Combat c) { return emperor ? Affinity.ALL : c.getNenType(); }

    /**
     * Turning Emperor Time off always succeeds. Turning it on requires the chains kit, the level,
     * no cooldown, at least one second of lifespan and no jail, and it ends Zetsu. A wrong kit or
     * a jail refuses without any message here.
     */
    public void toggleEmperor(ServerPlayer sp, Combat c) {
        if (emperor) {
            setEmperor(sp, false, "§7Emperor Time ended");
            return;
        }
        if (c.getCurrentKit() != ChainManager.CHAINS_KIT) return;
        if (c.getHatsuLevel() < Tuning.EMPEROR_MIN_LEVEL) { sp.m_5661_(Component.m_237113_("§cEmperor Time unlocks at Level 30"), true); return; }
        if (ChainManager.onCooldown(sp, "Emperor Time", emperorCd)) return;
        if (lifespan < Tuning.EMPEROR_YEARS_PER_SECOND) { sp.m_5661_(Component.m_237113_("§cYou have no life left to spend"), true); return; }
        if (ChainManager.isJailed(sp)) return;
        if (zetsu) setZetsu(sp, false, null);
        emperor = true;
        dirtySync = true;
        sp.m_5661_(Component.m_237113_("§4§lEMPEROR TIME"), true);
        sp.m_9236_().m_5594_(null, sp.m_20183_(), SoundEvents.f_11894_, SoundSource.PLAYERS, 0.8F, 1.4F);
    }

    /**
     * Resets every level and all experience, then closes all techniques. Lifespan and vows are
     * kept.
     */
    public void wipeForNenLoss(ServerPlayer sp) {
        Arrays.fill(level, 1);
        Arrays.fill(xp, 0F);
        closeNodes(sp);
    }

    /**
     * Resets every toggle and every Skill Hunter field, clears the client's En and Gyo displays,
     * and removes the form aura. A full sync is then sent immediately, so dirtySync is cleared to
     * avoid sending a second one. Lifespan, vows, prayers and chimera state are left untouched.
     */
    public void closeNodes(ServerPlayer sp) {
        zetsu = false;
        en = false;
        in = false;
        gyo = false;
        emperor = false;
        emperorCd = 0;
        ken = false;
        ko = false;
        bookState = 0;
        bookmark = -1;
        activePage = -1;
        stolenMask = 0;
        hostKit = false;
        stolenKit = 0;
        bookHeld = false;

        enChosen = -1F;

        enRadius = 0F;
        renSize = 1F;

        inVisible = false;
        hitXpCooldown = 0;
        lastPulseSize = 0;
        gyoSent = "";
        net.fendaza.addon.network.AddonNetwork.sendToPlayer(
                new net.fendaza.addon.network.PacketEnPulse(new int[0], new byte[0]), sp);
        net.fendaza.addon.network.AddonNetwork.sendToPlayer(
                new net.fendaza.addon.network.PacketGyoInfo(-1, ""), sp);
        clearFormAura();
        dirtySync = false;
        net.fendaza.addon.network.AddonNetwork.sendToPlayer(
                new net.fendaza.addon.network.PacketSyncAddon(this), sp);
        save();
    }

    /**
     * Health is not reapplied here; the next tick's applyLifespanHealth restores it, since Emperor
     * Time is cleared now.
     */
    public void resetLifespan() {
        lifespan = Tuning.LIFESPAN_MAX;
        emperor = false;
        emperorCd = 0;
        dirtySync = true;
        save();
    }

    /**
     * Turning Emperor Time off starts the cooldown both locally and in ChainManager. Turning it on
     * only sets the flag, because the checks live in toggleEmperor.
     */
    public void setEmperor(ServerPlayer sp, boolean on, String msg) {
        if (emperor == on) return;
        emperor = on;
        dirtySync = true;
        if (!on) {
            emperorCd = Tuning.EMPEROR_COOLDOWN_TICKS;
            ChainManager.startCooldown(sp, "Emperor Time", Tuning.EMPEROR_COOLDOWN_TICKS);
            dirtySave = true;
            if (msg != null) sp.m_5661_(Component.m_237113_(msg), true);
            sp.m_9236_().m_5594_(null, sp.m_20183_(), SoundEvents.f_11738_, SoundSource.PLAYERS, 0.6F, 0.7F);
        }
    }

    /**
     * Runs once per second while Emperor Time is active and saves every time, so spent years are
     * not lost in a crash. Below 0.001 years the lifespan is set to 0, Emperor Time ends silently
     * with its cooldown, and the player takes Float.MAX_VALUE damage.
     */
    private void emperorSecond(ServerPlayer sp) {
        lifespan = Math.max(0F, lifespan - Tuning.EMPEROR_YEARS_PER_SECOND);
        dirtySync = true;
        save();
        if (lifespan <= 0.001F) {
            lifespan = 0F;
            setEmperor(sp, false, null);
            sp.m_5661_(Component.m_237113_("§4Your lifespan is exhausted..."), true);
            sp.m_6469_(sp.m_9236_().m_269111_().m_287172_(), Float.MAX_VALUE);
        }
    }

    /**
     * Builds readable lines from the event handler counters, the tick counters, Combat state, the
     * toggles, what is holding Ten down, talent, energy and every skill's level with its
     * experience to one decimal.
     */
    public java.util.List<String> debugReport(ServerPlayer sp) {
        Combat c = Combat.get(sp);
        java.util.List<String> out = new java.util.ArrayList<>();
        out.add("event handler: START calls=" + net.fendaza.addon.AddonServerEvents.Game.dbgStartCalls
                + " (server player: " + net.fendaza.addon.AddonServerEvents.Game.dbgStartServer
                + ")  END calls=" + net.fendaza.addon.AddonServerEvents.Game.dbgEndCalls
                + "  last error=" + net.fendaza.addon.AddonServerEvents.Game.dbgError);
        out.add("tick() calls: " + dbgTicks + "  (combat null: " + dbgNoCombat + ")  past the unlocked check: "
                + dbgPastUnlock + "  perSecond calls: " + dbgSeconds + "  addXp calls: " + dbgXpCalls);
        if (c == null) {
            out.add("Combat is null");
            return out;
        }
        out.add("kit=" + c.getCurrentKit() + " nenUnlocked=" + c.hasNenUnlocked()
                + " nenType=" + c.getNenType() + " Level=" + c.getHatsuLevel()
                + " tenActive=" + c.isTenActive() + " renActive=" + c.isAuraActive());
        out.add("zetsu=" + zetsu + " en=" + en + " in=" + in + " gyo=" + gyo
                + " ken=" + ken + " ko=" + ko + " emperor=" + emperor);
        out.add("holds Ten down: jailed=" + ChainManager.isJailed(sp)
                + " forcedZetsu=" + HatsuEffects.has(sp)
                + " vowBlock=" + Vows.tenBlocked(sp, this)
                + " hatsuForced=" + ExtrasHooks.hatsuForced(sp)
                + " possessing=" + BlackVoice.isPossessing(sp)
                + " vows=" + vows.size());
        out.add("talent=" + net.fendaza.addon.NenProfile.talent(sp).label
                + " (xp x" + net.fendaza.addon.NenProfile.talent(sp).xpMult + ")"
                + "  energy=" + Math.round(c.getCurrentEnergy()) + "/" + Math.round(c.getMaxEnergy()));
        StringBuilder sb = new StringBuilder("skills: ");
        for (NenSkill s : NenSkill.values())
            sb.append(s.label).append(' ').append(level[s.ordinal()])
                    .append(" (").append(Math.round(xp[s.ordinal()] * 10) / 10F).append(" xp)  ");
        out.add(sb.toString());
        return out;
    }

    /**
     * Counters shown only by debugReport.
     */
    private int dbgTicks;
    private int dbgNoCombat;
    private int dbgPastUnlock;
    private int dbgSeconds;
    private int dbgXpCalls;

    /**
     * Sync helpers and the health penalty run even for players without Nen. Everything after the
     * unlock check needs Nen. The order matters: energy is accounted before upkeep is charged,
     * forced states are applied before autoTen, and modifiers are refreshed after the states that
     * feed them.
     */
    public void tick(ServerPlayer sp) {
        dbgTicks++;
        Combat c = Combat.get(sp);
        if (c == null) { dbgNoCombat++; return; }
        syncEmperorFx(sp, c);
        syncChainHand(sp, c);
        syncInFx(sp);
        applyLifespanHealth(sp);

        // Without Nen, every technique flag is cleared, and the aura and Emperor speed modifiers
        // and the jump boost are removed. The affinity modifiers are left as they are.
        if (!c.hasNenUnlocked()) {
            if (formSent != net.fendaza.addon.AuraForm.NONE) syncFormVisuals(sp, net.fendaza.addon.AuraForm.NONE);
            if (zetsu || en || in || gyo || emperor || bookState != 0 || ken || ko) {
                zetsu = false;
                en = false;
                in = false;
                gyo = false;
                emperor = false;
                ken = false;
                ko = false;
                bookState = 0;
                bookmark = -1;
                activePage = -1;
                dirtySync = true;
            }
            setMod(sp, Attributes.f_22279_, AURA_SPEED, "Aura speed", 0, AttributeModifier.Operation.MULTIPLY_TOTAL);
            setMod(sp, Attributes.f_22279_, EMPEROR_SPEED, "Emperor Time speed", 0, AttributeModifier.Operation.MULTIPLY_TOTAL);
            applyJump(sp, 0);
            return;
        }

        dbgPastUnlock++;
        // Tick count of the player, used to space work: Vows every 2 ticks, Gyo scans and sync
        // every 5, En pulses every 10, upkeep every 20, saves every 200.
        int t = sp.f_19797_;

        if (formCooldown > 0) formCooldown--;
        tickSwitch(sp);

        if (hitXpCooldown > 0) hitXpCooldown--;
        if (emperorCd > 0) emperorCd--;

        SkillHunter.tick(sp, c, this);
        accountEnergy(c);

        // Emperor Time breaks as soon as the player is jailed or switches off the chains kit.
        if (emperor && (ChainManager.isJailed(sp) || c.getCurrentKit() != ChainManager.CHAINS_KIT)) {
            setEmperor(sp, false, "§7Emperor Time broken");
        }

        // A Hatsu effect outside jail blocks forms, Ten and Ren every tick. autoTen also refuses
        // while it lasts, so Ten stays off.
        if (!ChainManager.isJailed(sp) && HatsuEffects.has(sp)) {
            clearForms();
            if (c.isTenActive()) net.fendaza.abilities.AbilityRegistry.toggleTen(sp, false);
            if (c.isAuraActive()) net.fendaza.abilities.AbilityRegistry.toggleRen(sp, false);
        }
        // Jail forces Zetsu and seals Ten, Ren and En. Outside jail, having Ten or Ren active
        // breaks Zetsu instead, so the two never coexist.
        if (ChainManager.isJailed(sp)) {
            clearForms();
            if (c.isTenActive()) net.fendaza.abilities.AbilityRegistry.toggleTen(sp, false);
            if (c.isAuraActive()) net.fendaza.abilities.AbilityRegistry.toggleRen(sp, false);
            if (en) setEn(sp, false, "§7Chain Jail seals your En");
            if (!zetsu) setZetsu(sp, true, null);
        } else if (zetsu && (c.isTenActive() || c.isAuraActive())) {
            setZetsu(sp, false, "§7Zetsu broken");
        }

        // Ren wins over a form when both are active, for example when Ren was started by another
        // path after a form.
        if (formActive(c) && c.isAuraActive()) {
            clearForms();
            sp.m_5661_(Component.m_237113_("§bRen replaces your aura form"), true);
        }
        syncFormVisuals(sp, auraForm(c));

        if (t % 2 == 0) net.fendaza.addon.Vows.tick(sp, this, c);
        autoTen(sp, c);
        refreshModifiers(sp, c);

        if (t % 20 == 0) perSecond(sp, c);
        if (en && t % 10 == 0) pulse(sp, c);
        if (gyo && t % 5 == 0) gyoScan(sp);

        if (dirtySync && t % 5 == 0) {
            dirtySync = false;
            net.fendaza.addon.network.AddonNetwork.sendToPlayer(
                    new net.fendaza.addon.network.PacketSyncAddon(this), sp);
        }
        // Saves only when something persistent changed, and at most every 200 ticks.
        if (dirtySave && t % 200 == 0) save();

        // Stored last, so the energy changes made during this tick are part of the baseline, and
        // the next accountEnergy sees only what happened between ticks.
        lastEnergy = c.getCurrentEnergy();
    }

    /**
     * Turns Ten on whenever it is off and nothing is blocking it: Zetsu, jail, a Hatsu effect, or
     * a vow.
     */
    private void autoTen(ServerPlayer sp, Combat c) {
        if (c.isTenActive()) return;
        boolean blocked = zetsu || ChainManager.isJailed(sp) || HatsuEffects.has(sp) || Vows.tenBlocked(sp, this);
        if (blocked) return;
        net.fendaza.abilities.AbilityRegistry.applyTen(sp, true, true);
    }

    // A large energy drop since last tick (beyond upkeep) counts as an ability use: refund part and grant Hatsu xp
    private void accountEnergy(Combat c) {
        // Drops below 14 count as ordinary drain. The refund is capped at half the drop, and the
        // Hatsu experience is drop/50 capped at 10. For example, a drop of 100 with a 30% refund
        // restores 30 and grants 2 experience; a drop of 600 grants 10.
        float cur = c.getCurrentEnergy();
        if (lastEnergy >= 0) {
            float drop = lastEnergy - cur - c.takeUpkeepSpent();
            if (drop >= 14.0F) {
                float pct = Math.min(0.5F, Tuning.hatsuRefund(effLevel(NenSkill.HATSU)) * Vows.power(player, "HATSU")
                        + Affinity.abilityRefund(effType(c)));
                if (pct > 0F) c.restoreEnergy(drop * pct);
                addXp(NenSkill.HATSU, Math.min(10F, drop / 50F), c);
            }
        }
    }

    /**
     * Called every 20 ticks. The seconds counter spaces Ten experience to once per 4 seconds.
     * Emperor Time is paid before the alive check, so it also drains while the player is dead.
     */
    private void perSecond(ServerPlayer sp, Combat c) {
        dbgSeconds++;
        seconds++;
        if (emperor) emperorSecond(sp);
        if (!sp.m_6084_()) return;
        int type = effType(c);

        if (c.isTenActive()) {
            c.restoreEnergy(Tuning.tenRegen(effLevel(NenSkill.TEN)) * Vows.power(player, "TEN")
                    * (1.0F + Affinity.regenBonus(type)) * MagicalEsthetician.regenMult(player));
            if (seconds % 4 == 0) addXp(NenSkill.TEN, 1F, c);
        }

        // Refunds part of Ren upkeep, at 0.3% per effective Ren level plus affinity, capped at
        // 60%. For example, level 100 with no affinity refunds 30%.
        if (c.isAuraActive()) {
            float refund = Tuning.renUpkeep(c.getMaxEnergy())
                    * Math.min(0.6F, effLevel(NenSkill.REN) * 0.003F + Affinity.renRefund(type));
            if (refund > 0F) c.restoreEnergy(refund);
            addXp(NenSkill.REN, 1F, c);
        }

        float bonus = Affinity.regenBonus(type);
        if (bonus > 0F) c.restoreEnergy(c.getScaledRegeneration() * bonus);

        // Upkeep for the active form, reduced by affinity efficiency (capped at half). When energy
        // cannot cover it, the form ends instead of partly paying.
        if (formActive(c)) {
            float base = ko ? Tuning.koUpkeep(c.getMaxEnergy()) : Tuning.kenUpkeep(c.getMaxEnergy());
            float cost = base * (1F - Math.min(0.5F, Affinity.efficiency(type)));
            if (c.getCurrentEnergy() < cost) {
                String name = ko ? "Ko" : "Ken";
                clearForms();
                sp.m_5661_(Component.m_237113_("§cEnergy depleted! " + name + " deactivated."), true);
            } else c.consumeEnergy(cost);
        }

        // Zetsu regenerates from a flat rate plus a share of max energy. Mobs within 16 blocks
        // that target the player from beyond the stealth range lose their target. Experience
        // doubles when any hostile is near.
        if (zetsu) {
            float p = MagicalEsthetician.regenMult(player);
            c.restoreEnergy(Tuning.zetsuRegen(effLevel(NenSkill.ZETSU), effLevel(NenSkill.TEN)) * Vows.power(player, "ZETSU") * p);
            c.restoreEnergy(c.getMaxEnergy() * Tuning.ZETSU_REGEN_PCT * p);
            float gain = 0.5F;
            float range = zetsuStealthRange();
            AABB box = sp.m_20191_().m_82400_(16.0);
            for (Mob m : sp.m_9236_().m_45976_(Mob.class, box)) {
                if (m instanceof Enemy) gain = 1.0F;
                if (m.m_5448_() == sp && m.m_20280_(sp) > range * range) m.m_6710_(null);
            }
            addXp(NenSkill.ZETSU, gain, c);
        }

        if (in) {
            float inCost = Tuning.IN_UPKEEP * (1F - Math.min(0.5F, Affinity.efficiency(type)));
            if (c.getCurrentEnergy() < inCost)
                setIn(sp, false, "§cEnergy depleted! In deactivated.");
            else {
                c.consumeEnergy(inCost);
                addXp(NenSkill.IN, 1F, c);
            }
        }

        if (gyo) {
            float gyoCost = Tuning.GYO_UPKEEP * (1F - Math.min(0.5F, Affinity.efficiency(type)));
            if (c.getCurrentEnergy() < gyoCost)
                setGyo(sp, false, "§cEnergy depleted! Gyo deactivated.");
            else {
                c.consumeEnergy(gyoCost);
                // Gyo earns 1.5 when the last scan found a target and 1 otherwise.
                addXp(NenSkill.GYO, gyoSent.startsWith("-1:") || gyoSent.isEmpty() ? 1F : 1.5F, c);
            }
        }

        if (en) {
            recomputeRadius(c);
            float cost = Tuning.enUpkeep(enRadius, effLevel(NenSkill.EN))
                    * (1F - Math.min(0.5F, Affinity.efficiency(type)));
            if (c.getCurrentEnergy() < cost)
                setEn(sp, false, "§cEnergy depleted! En deactivated.");
            else {
                c.consumeEnergy(cost);
                addXp(NenSkill.EN, lastPulseSize > 0 ? 1.5F : 1F, c);
            }
            // En marks a sync every second because its radius may have changed with levels or
            // vows.
            dirtySync = true;
        }
    }

    /**
     * The box finds candidates cheaply, and the squared-distance check then trims them to a sphere
     * of radius r. Other players are skipped if they are spectators, if they are in Zetsu beyond 3
     * blocks, or if their In level reaches this player's En level times the affinity threshold.
     * The nearest entities come first, limited to EN_MAX_ENTITIES.
     */
    private void pulse(ServerPlayer sp, Combat c) {
        double r = enRadius;
        AABB box = sp.m_20191_().m_82400_(r);
        List<LivingEntity> found = new ArrayList<>();
        for (LivingEntity e : sp.m_9236_().m_45976_(LivingEntity.class, box)) {
            if (e == sp || !e.m_6084_() || e instanceof ArmorStand) continue;
            double d2 = e.m_20280_(sp);
            if (d2 > r * r) continue;
            if (e instanceof Player p) {
                if (p.m_5833_()) continue;
                NenAddonData od = peek(p);
                if (od != null && od.zetsu && d2 > 9.0) continue;
                Combat pc = Combat.get(p);
                if (pc != null && pc.hasNenUnlocked() && od != null && od.in) {
                    float threshold = net.fendaza.addon.Affinity.enImmune(od.effType(pc)) ? Affinity.MANIPULATOR_EN_THRESHOLD : Affinity.BASE_EN_THRESHOLD;
                    if (od.effLevel(NenSkill.IN) >= effLevel(NenSkill.EN) * threshold) continue;
                }
            }
            found.add(e);
        }
        found.sort((a, b) -> Double.compare(a.m_20280_(sp), b.m_20280_(sp)));
        if (found.size() > Tuning.EN_MAX_ENTITIES) found = found.subList(0, Tuning.EN_MAX_ENTITIES);

        int[] ids = new int[found.size()];
        byte[] cats = new byte[found.size()];
        for (int i = 0; i < ids.length; i++) {
            ids[i] = found.get(i).m_19879_();
            cats[i] = (byte) categorize(found.get(i));
        }
        // An empty pulse is sent only once, right after a non-empty one, to clear the client, and
        // then nothing is sent until something appears.
        if (ids.length > 0 || lastPulseSize > 0) {
            net.fendaza.addon.network.AddonNetwork.sendToPlayer(
                    new net.fendaza.addon.network.PacketEnPulse(ids, cats), sp);
        }
        lastPulseSize = ids.length;
    }

    /**
     * Player is checked first, so a player is never put in the hostile category. Categories are 3
     * for Nen users and Nen masters, 2 for other players, 1 for hostiles and 0 for the rest.
     */
    private static int categorize(LivingEntity e) {
        if (e instanceof Player p) {
            Combat pc = Combat.get(p);
            return pc != null && pc.hasNenUnlocked() ? 3 : 2;
        }
        if (e instanceof NenMasterEntity) return 3;
        if (e instanceof Enemy) return 1;
        return 0;
    }

    /**
     * Runs every tick, but setMod skips unchanged values, so the attributes are touched only when
     * a bonus changes. The Godspeed jump level overrides the Ten one, and the Ten jump is given
     * only while some aura speed bonus exists.
     */
    private void refreshModifiers(ServerPlayer sp, Combat c) {
        int type = effType(c);
        double auraSpeed = auraSpeedBonus(c) * Tuning.BUFF_SPEED_SCALE;
        setMod(sp, Attributes.f_22279_, AURA_SPEED, "Aura speed", auraSpeed, AttributeModifier.Operation.MULTIPLY_TOTAL);
        setMod(sp, Attributes.f_22279_, AFF_SPEED, "Affinity speed", Affinity.speedBonus(type), AttributeModifier.Operation.MULTIPLY_TOTAL);
        setMod(sp, Attributes.f_22279_, EMPEROR_SPEED, "Emperor Time speed", emperor ? 0.5 : 0, AttributeModifier.Operation.MULTIPLY_TOTAL);
        setMod(sp, Attributes.f_22278_, AFF_KB, "Affinity knockback", Affinity.knockbackResist(type), AttributeModifier.Operation.ADDITION);
        applyJump(sp, LightningAura.isGodspeed(sp) ? Tuning.GODSPEED_JUMP_BOOST_LEVEL : (auraSpeed > 0 ? Tuning.TEN_JUMP_BOOST_LEVEL : 0));
    }

    /**
     * True while the jump boost on the player was applied by applyJump, so it removes only its own
     * effect.
     */
    private boolean jumpGiven;

    /**
     * Recognises its own effect as ambient and hidden, as created below, and never removes a
     * stronger effect it did not give. An effect of the same strength with more than 10 ticks left
     * is kept. Otherwise a 30-tick effect is added, and since this runs each tick, the boost stays
     * unbroken while the level holds.
     */
    private void applyJump(ServerPlayer sp, int level) {
        MobEffectInstance cur = sp.m_21124_(MobEffects.f_19603_);
        if (level <= 0) {
            if (jumpGiven && cur != null && cur.m_19571_() && !cur.m_19572_()) sp.m_21195_(MobEffects.f_19603_);
            jumpGiven = false;
            return;
        }
        int amp = level - 1;
        boolean ours = jumpGiven && cur != null && cur.m_19571_() && !cur.m_19572_();
        if (cur != null && cur.m_19564_() > amp) {
            if (!ours) return;
            sp.m_21195_(MobEffects.f_19603_);
        }
        if (cur != null && cur.m_19564_() == amp && cur.m_19557_() > 10) {
            jumpGiven = true;
            return;
        }
        sp.m_7292_(new MobEffectInstance(MobEffects.f_19603_, 30, amp, true, false, false));
        jumpGiven = true;
    }

    /**
     * A near-zero amount removes the modifier. An equal value leaves it in place. Any other value
     * removes the old one first, so the UUID is free before the replacement is added.
     */
    private static void setMod(Player p, net.minecraft.world.entity.ai.attributes.Attribute attr, java.util.UUID id,
                               String name, double amount, AttributeModifier.Operation op) {
        AttributeInstance inst = p.m_21051_(attr);
        if (inst == null) return;
        AttributeModifier cur = inst.m_22111_(id);
        if (Math.abs(amount) < 1e-6) {
            if (cur != null) inst.m_22120_(id);
            return;
        }
        if (cur != null && Math.abs(cur.m_22218_() - amount) < 1e-6) return;
        if (cur != null) inst.m_22120_(id);
        inst.m_22118_(new AttributeModifier(id, name, amount, op));
    }
}
