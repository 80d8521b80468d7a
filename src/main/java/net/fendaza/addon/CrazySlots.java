package net.fendaza.addon;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;

import net.fendaza.abilities.Combat;
import net.fendaza.addon.network.AddonNetwork;
import net.fendaza.addon.network.PacketCrazySlotsFx;
import net.fendaza.utils.AllianceUtils;
import net.minecraft.core.BlockPos;
import net.minecraft.core.NonNullList;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundSetCarriedItemPacket;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.entity.projectile.ProjectileUtil;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LiquidBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.level.BlockEvent;

/**
 * Crazy Slots, a Hatsu built around a clown and its slot wheel.
 *
 * <ul>
 *   <li><b>H</b> -&gt; summon the clown, or send it away.</li>
 *   <li><b>Z</b> -&gt; roll the wheel. Each slot gives a different weapon.</li>
 *   <li><b>Z</b> with the weapon held -&gt; use it: the Scythe's Silent Waltz, the Staff's slam or a
 *       Carbine burst.</li>
 * </ul>
 *
 * <p>Each weapon stays until it has been used, after which a new roll is on cooldown.</p>
 */
public final class CrazySlots {

    public static final int KIT = 29;
    public static final String ID = "crazy_slots";
    private static final String NAME = "Crazy Slots";

    /** UUID of the player this weapon belongs to. */
    private static final String OWNER_TAG = "Owner";
    /** Bullets left in the carbine. */
    private static final String AMMO_TAG = "Ammo";

    private CrazySlots() { }

    /** The weapons the wheel can hand out, by slot number. */
    public enum Weapon {
        SCYTHE(2, "Scythe"),
        STAFF(3, "Staff"),
        CARBINE(4, "Carbine");

        public final int slot;
        public final String label;

        Weapon(int slot, String label) {
            this.slot = slot;
            this.label = label;
        }

        public static Weapon bySlot(int n) {
            for (Weapon w : values()) if (w.slot == n) return w;
            return null;
        }
    }

    private static final class State {
        UUID clown;
        int toggleCd, rollSlot;
        long readyAt;
        /** Roll animation ticks left; the wheel lands when this reaches 0. */
        int rollTicks, landTicks;
        int waltzStage, waltzTicks;
        /** Silent Waltz: the wave that clears blocks after the slash. */
        ResourceKey<Level> waveDim;
        BlockPos waveCenter;
        /** Sphere offsets, nearest first, packed as {@code x << 16 | y << 8 | z}. */
        int[] wave;
        int waveIndex, slamTicks;
        /** Carbine: the earliest game time of the next shot. */
        long nextShot;
        int burstLeft;
    }

    private static final Map<UUID, State> STATES = new HashMap<>();
    /** UUIDs of the clowns currently summoned. */
    private static final Set<UUID> CLOWNS = new HashSet<>();

    public static boolean canUse(Combat c) {
        return c != null && c.getCurrentKit() == KIT;
    }

    private static State state(ServerPlayer sp) {
        return STATES.computeIfAbsent(sp.m_20148_(), k -> new State());
    }

    /** Whether this entity id is a clown summoned by this Hatsu. */
    public static boolean isTrackedClown(UUID id) {
        return CLOWNS.contains(id);
    }

    // ------------------------------------------------------------------ helpers

    private static void msg(ServerPlayer sp, String text) {
        sp.m_5661_(Component.m_237113_(text), true);
    }

    /** Plays a sound at the entity's position. */
    private static void sound(ServerLevel level, Entity at, SoundEvent ev, float vol, float pitch) {
        level.m_5594_(null, at.m_20183_(), ev, SoundSource.PLAYERS, vol, pitch);
    }

    /** Living things that should be hurt, excluding the user, armour stands, creative or spectator players and allies. */
    private static boolean hostile(ServerPlayer sp, Entity e) {
        if (!(e instanceof LivingEntity le) || le == sp || !le.m_6084_() || e instanceof ArmorStand) {
            return false;
        }
        if (e instanceof Player p && (p.m_7500_() || p.m_5833_())) return false;
        return !AllianceUtils.isAlly(e, sp);
    }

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
            msg(sp, "§5Forced Zetsu: Crazy Slots will not answer");
            return null;
        }
        if (HatsuEffects.isStunned(sp)) return null;
        return c;
    }

    private static boolean pay(ServerPlayer sp, Combat c, float cost) {
        if (c.getCurrentEnergy() < cost) {
            msg(sp, "§cNot enough energy");
            return false;
        }
        c.consumeEnergy(cost);
        return true;
    }

    /** Deals Hatsu damage, honouring the user's own damage multiplier. */
    private static void hurt(ServerPlayer sp, LivingEntity e, float amount, DamageSource src) {
        // Zeroing the invulnerability timer lets repeated Hatsu hits, such as carbine rounds two
        // ticks apart, land instead of being absorbed.
        e.f_19802_ = 0;
        Vows.hatsuHurt(e, src, amount * Vows.hatsuDamageMult(sp));
    }

    // ------------------------------------------------------------------ the weapons

    private static Item itemOf(Weapon w, boolean big) {
        return switch (w) {
            case SCYTHE -> big ? CrazySlotsItems.SCYTHE_BIG : CrazySlotsItems.SCYTHE;
            case STAFF -> CrazySlotsItems.STAFF;
            case CARBINE -> CrazySlotsItems.CARBINE;
        };
    }

    public static Weapon weaponOf(ItemStack st) {
        if (st == null || st.m_41619_()) return null;
        if (st.m_41720_() instanceof CrazyWeaponItem w) return w.weapon();
        return null;
    }

    public static boolean isWeapon(ItemStack st) {
        return weaponOf(st) != null;
    }

    /** The player this weapon belongs to, or null if untagged. */
    public static UUID ownerOf(ItemStack st) {
        if (!isWeapon(st) || !st.m_41782_() || !st.m_41783_().m_128403_(OWNER_TAG)) return null;
        return st.m_41783_().m_128342_(OWNER_TAG);
    }

    /** Whether this player owns that weapon. */
    public static boolean isOwnWeapon(ItemStack st, Player p) {
        UUID owner = ownerOf(st);
        // Untagged weapons have a null owner, and equals(null) is false, so they never count as
        // anyone's own.
        return p.m_20148_().equals(owner);
    }

    /** The hand holding this player's own weapon, or null. */
    public static InteractionHand heldHand(Player p) {
        if (isOwnWeapon(p.m_21205_(), p)) return InteractionHand.MAIN_HAND;
        if (isOwnWeapon(p.m_21206_(), p)) return InteractionHand.OFF_HAND;
        return null;
    }

    /** The weapon in this player's hand, or null if it is not theirs. */
    public static Weapon heldWeapon(Player p) {
        InteractionHand h = heldHand(p);
        return h == null ? null : weaponOf(p.m_21120_(h));
    }

    /** This player's weapon somewhere in their inventory, or null. */
    public static Weapon pendingWeapon(Player p) {
        // Checks the main inventory first and then the off-hand list, returning the first owned
        // weapon found.
        for (ItemStack st : p.m_150109_().f_35974_) {
            if (isOwnWeapon(st, p)) return weaponOf(st);
        }
        for (ItemStack st : p.m_150109_().f_35976_) {
            if (isOwnWeapon(st, p)) return weaponOf(st);
        }
        return null;
    }

    /** Removes this player's weapon wherever it is, and does nothing to anyone else's. */
    public static void removeWeapons(ServerPlayer sp) {
        Inventory inv = sp.m_150109_();
        for (int i = 0; i < inv.f_35974_.size(); i++) {
            if (isOwnWeapon(inv.f_35974_.get(i), sp)) inv.f_35974_.set(i, ItemStack.f_41583_);
        }
        for (int i = 0; i < inv.f_35976_.size(); i++) {
            if (isOwnWeapon(inv.f_35976_.get(i), sp)) inv.f_35976_.set(i, ItemStack.f_41583_);
        }
    }

    /** Strips these weapons from a collection of drops. */
    public static void stripWeaponDrops(Collection<ItemEntity> drops) {
        drops.removeIf(ie -> isWeapon(ie.m_32055_()));
    }

    private static void reform(NonNullList<ItemStack> list, ServerPlayer sp, Item to) {
        for (int i = 0; i < list.size(); i++) {
            ItemStack st = list.get(i);
            // Only this player's scythes that are not already in the target form are replaced.
            if (!isOwnWeapon(st, sp) || weaponOf(st) != Weapon.SCYTHE || st.m_150930_(to)) continue;
            ItemStack n = new ItemStack(to);
            // Copies the tag so the owner and any other data stay with the new stack.
            if (st.m_41782_()) n.m_41751_(st.m_41783_().m_6426_());
            list.set(i, n);
        }
    }

    /** Swaps this player's scythes between the big and normal forms, keeping each stack's tag. */
    private static void setScytheForm(ServerPlayer sp, boolean big) {
        Item to = itemOf(Weapon.SCYTHE, big);
        if (to == null) return;
        reform(sp.m_150109_().f_35974_, sp, to);
        reform(sp.m_150109_().f_35976_, sp, to);
    }

    /**
     * Gives the weapon to the player so it can be held. The selected slot is used if it is empty,
     * otherwise an empty hotbar slot, otherwise the off-hand, and failing all of those the weapon is
     * swapped in for whatever is selected.
     */
    static void giveWeapon(ServerPlayer sp, ItemStack st) {
        Inventory inv = sp.m_150109_();
        int slot = -1;
        // Prefers the selected slot so the weapon is in hand at once without changing the
        // selection.
        if (inv.f_35974_.get(inv.f_35977_).m_41619_()) {
            slot = inv.f_35977_;
        } else {
            for (int i = 0; i < 9; i++) {
                if (inv.f_35974_.get(i).m_41619_()) { slot = i; break; }
            }
        }
        if (slot >= 0) {
            inv.f_35974_.set(slot, st);
            if (slot != inv.f_35977_) {
                inv.f_35977_ = slot;
                // The client is told about the new selection, since changing the selected slot on
                // the server alone is not enough.
                sp.f_8906_.m_9829_(new ClientboundSetCarriedItemPacket(slot));
            }
        } else if (sp.m_21206_().m_41619_()) {
            sp.m_21008_(InteractionHand.OFF_HAND, st);
        } else {
            // No room anywhere: swap it into the selected slot so it is at least usable now.
            ItemStack old = inv.f_35974_.get(inv.f_35977_);
            inv.f_35974_.set(inv.f_35977_, st);
            // Whatever was displaced goes back into the inventory, or is dropped if there is no
            // room, so it is never lost.
            if (!inv.m_36054_(old)) sp.m_36176_(old, false);
        }
    }

    private static ItemStack newWeapon(ServerPlayer sp, Weapon w) {
        ItemStack st = new ItemStack(itemOf(w, false));
        st.m_41784_().m_128362_(OWNER_TAG, sp.m_20148_());
        st.m_41784_().m_128359_("OwnerName", sp.m_7755_().getString());
        // A new carbine starts with 30 rounds.
        if (w == Weapon.CARBINE) st.m_41784_().m_128405_(AMMO_TAG, CrazySlotsTuning.CARBINE_MAGAZINE);
        return st;
    }

    // ------------------------------------------------------------------ registration

    public static String[] extend(String[] base, Combat c) {
        // Adds this ability id only for this kit at Hatsu level 10 or higher; the input array is
        // otherwise returned unchanged.
        if (!canUse(c) || c.getHatsuLevel() < CrazySlotsTuning.MIN_LEVEL) return base;
        String[] out = Arrays.copyOf(base, base.length + 1);
        out[base.length] = ID;
        return out;
    }

    public static void registerAll(Map<String, Consumer<ServerPlayer>> handlers) {
        handlers.put(ID, CrazySlots::use);
    }

    public static String displayName(String id) {
        return ID.equals(id) ? "§d " + NAME : null;
    }

    // ------------------------------------------------------------------ the client visuals
    //
    // The effects are drawn on the client; the server only sends short notices.

    /** Whether the weapon is in the user's left arm, from the hand holding it and the main arm. */
    private static boolean armIsLeft(ServerPlayer sp) {
        InteractionHand hand = heldHand(sp);
        boolean mainIsLeft = sp.m_5737_() == HumanoidArm.LEFT;
        // The off-hand is the arm opposite the main arm.
        return hand == InteractionHand.OFF_HAND ? !mainIsLeft : mainIsLeft;
    }

    private static void fx(ServerPlayer sp, int kind, int ticks) {
        AddonNetwork.sendToTrackingAndSelf(
                new PacketCrazySlotsFx(
                        sp.m_19879_(), kind, armIsLeft(sp), ticks), sp);
    }

    // ------------------------------------------------------------------ H

    /** Live view of our clown, if the state still has one tracked here. */
    private static CrazySlotsEntity clownOf(ServerPlayer sp, State s) {
        // A clown id is only looked up in the user's current level; a clown in another dimension
        // counts as gone.
        if (s.clown == null || !(sp.m_9236_() instanceof ServerLevel level)) return null;
        return level.m_8791_(s.clown) instanceof CrazySlotsEntity e && e.m_6084_() ? e : null;
    }

    public static void toggle(ServerPlayer sp) {
        Combat c = Combat.get(sp);
        if (c == null || !sp.m_6084_()) return;
        if (!canUse(c)) { msg(sp, "§cYour Hatsu is not " + NAME); return; }
        if (c.getHatsuLevel() < CrazySlotsTuning.MIN_LEVEL) { msg(sp, "§cCrazy Slots unlocks at Level 10"); return; }
        State s = state(sp);

        // A rolled weapon blocks both summoning and dismissing until it is used.
        Weapon pending = pendingWeapon(sp);
        if (pending != null) {
            msg(sp, "§7The " + pending.label.toLowerCase(Locale.ROOT) + " stays until it has been used");
            return;
        }

        CrazySlotsEntity clown = clownOf(sp, s);
        if (clown != null) {
            // While the wheel is turning or landing the clown cannot be sent away.
            if (s.rollTicks > 0 || s.landTicks > 0) {
                msg(sp, "§7The wheel is still turning");
                return;
            }
            dismissClown(sp, s);
            msg(sp, "§7The clown leaves");
            return;
        }

        if (ExtrasHooks.hatsuForced(sp)) {
            msg(sp, "§5Forced Zetsu: Crazy Slots will not answer");
            return;
        }
        if (HatsuEffects.isStunned(sp)) return;
        if (ChainManager.onCooldown(sp, NAME, s.toggleCd)) return;
        // The remaining ticks until readyAt, which become zero or negative once the lockout has
        // passed.
        if (ChainManager.onCooldown(sp, NAME, (int) (s.readyAt - sp.m_9236_().m_46467_()))) return;

        if (!(sp.m_9236_() instanceof ServerLevel level)) return;
        if (!pay(sp, c, CrazySlotsTuning.CLOWN_COST)) return;
        s.toggleCd = CrazySlotsTuning.TOGGLE_COOLDOWN_TICKS;
        // Any leftover roll timers are cleared before a fresh summon.
        s.rollTicks = 0;
        s.landTicks = 0;

        // The clown is bound to its summoner and placed in front of them, facing back.
        CrazySlotsEntity e = new CrazySlotsEntity(HxHEntities.CRAZY_SLOTS.get(), level);
        e.bind(sp);
        Vec3 look = sp.m_20154_().m_82542_(1, 0, 1);
        // Looking straight up or down leaves almost no horizontal direction, so it falls back to
        // +Z rather than normalising a near-zero vector.
        look = look.m_82556_() < 1.0E-4 ? new Vec3(0, 0, 1) : look.m_82541_();
        Vec3 at = sp.m_20182_().m_82549_(look.m_82490_(1.7)).m_82520_(0, sp.m_20192_() - CrazySlotsTuning.CLOWN_HEIGHT * 0.65, 0);
        e.m_7678_(at.f_82479_, at.f_82480_, at.f_82481_, sp.m_146908_() + 180F, 0F);
        // The clown is only tracked if the level accepted it.
        if (level.m_7967_(e)) {
            s.clown = e.m_20148_();
            CLOWNS.add(s.clown);

            // Puffs and sparkles at the summon point.
            level.m_8767_(ParticleTypes.f_123809_, at.f_82479_, at.f_82480_ + 0.6, at.f_82481_, 30, 0.4, 0.5, 0.4, 0.5);
            level.m_8767_(ParticleTypes.f_123759_, at.f_82479_, at.f_82480_ + 0.6, at.f_82481_, 10, 0.3, 0.3, 0.3, 0.03);
            sound(level, sp, SoundEvents.f_144243_, 1.0F, 0.8F);
            sound(level, sp, SoundEvents.f_12210_.get(), 0.8F, 1.2F);

            msg(sp, "§dCrazy Slots: §fZ to roll the wheel");
        }
    }

    /** Makes the clown vanish and resets the roll. Used by H and when the roll lands. */
    private static void dismissClown(ServerPlayer sp, State s) {
        CrazySlotsEntity e = clownOf(sp, s);
        if (e != null && sp.m_9236_() instanceof ServerLevel level) {
            level.m_8767_(ParticleTypes.f_123759_, e.m_20185_(), e.m_20186_() + e.m_20206_() * 0.5, e.m_20189_(),
                    14, 0.3, 0.4, 0.3, 0.03);
            e.m_146870_();
        }
        if (s.clown != null) CLOWNS.remove(s.clown);
        s.clown = null;
        s.rollTicks = 0;
        s.landTicks = 0;
    }

    // ------------------------------------------------------------------ Z, by weapon

    public static void use(ServerPlayer sp) {
        Combat c = gate(sp, CrazySlotsTuning.MIN_LEVEL, NAME);
        if (c == null) return;
        State s = state(sp);

        // A Waltz or a Slam in progress swallows further Z presses.
        if (s.waltzStage != 0 || s.slamTicks > 0) return; // already in a special move

        Weapon held = heldWeapon(sp);
        if (held == null) {
            // A weapon that is owned but not held must be held to be used.
            Weapon pending = pendingWeapon(sp);
            if (pending != null) {
                msg(sp, "§7Hold the " + pending.label.toLowerCase(Locale.ROOT)
                        + ": it stays until it has been used");
                return;
            }
            roll(sp, c, s);
            return;
        }
        // A Carbine press only arms a burst; the shots themselves are fired from serverTick.
        switch (held) {
            case SCYTHE -> silentWaltz(sp, s);
            case STAFF -> slam(sp, s);
            case CARBINE -> {
                // A six-round burst, fired from the server tick.
                s.burstLeft = CrazySlotsTuning.CARBINE_BURST;
                msg(sp, "§8Carbine: burst");
            }
        }
    }

    // -------------------------------------------------------------------- the wheels

    private static int drawSlot(ServerPlayer sp) {
        Weapon[] all = Weapon.values();
        // Each weapon is equally likely: one in three with the current enum.
        return all[sp.m_217043_().m_188503_(all.length)].slot;
    }

    private static void roll(ServerPlayer sp, Combat c, State s) {
        CrazySlotsEntity clown = clownOf(sp, s);
        if (clown == null) {
            msg(sp, "§cPress H to summon the clown first");
            return;
        }
        // Checked before paying, so a second press during a spin costs nothing.
        if (s.rollTicks > 0 || s.landTicks > 0) return;
        if (!pay(sp, c, CrazySlotsTuning.ROLL_COST)) return;

        s.rollSlot = drawSlot(sp);
        s.rollTicks = CrazySlotsTuning.ROLL_TICKS;
        clown.startRolling();
        if (sp.m_9236_() instanceof ServerLevel level) {
            sound(level, sp, SoundEvents.f_12216_.get(), 0.8F, 0.7F);
        }
        msg(sp, "§dThe wheel spins...");
    }

    /**
     * Lands the roll: the clown vanishes and the weapon for the drawn slot is given to the user,
     * with a trail of particles from the clown to the user's hand.
     */
    private static void finishRoll(ServerPlayer sp, State s) {
        // bySlot returns null for a slot with no weapon, which is treated as a blank roll below.
        Weapon w = Weapon.bySlot(s.rollSlot);
        Vec3 from = null;
        // The clown's position is read before dismissClown removes it.
        CrazySlotsEntity clown = clownOf(sp, s);
        if (clown != null) from = clown.m_20182_().m_82520_(0, clown.m_20206_() * 0.5, 0);
        dismissClown(sp, s);

        if (!(sp.m_9236_() instanceof ServerLevel level)) return;
        if (w == null || itemOf(w, false) == null) {
            msg(sp, "§7Slot " + s.rollSlot + ": nothing");
            sound(level, sp, SoundEvents.f_12209_.get(), 1.0F, 0.5F);
            return;
        }

        giveWeapon(sp, newWeapon(sp, w));
        Vec3 p = sp.m_20182_();
        level.m_8767_(ParticleTypes.f_123809_, p.f_82479_, p.f_82480_ + 1.2, p.f_82481_, 36, 0.5, 0.6, 0.5, 0.6);
        level.m_8767_(ParticleTypes.f_123796_, p.f_82479_, p.f_82480_ + 1.0, p.f_82481_, 14, 0.4, 0.4, 0.4, 0.05);
        // A straight line of particles from the clown to just in front of the user.
        if (from != null) {
            Vec3 to = sp.m_146892_().m_82549_(sp.m_20154_().m_82490_(0.7)).m_82520_(0, -0.5, 0);
            for (int i = 0; i <= 8; i++) {
                // Nine points, t = 0, 0.125, ... 1, including both ends.
                double t = i / 8.0;
                Vec3 at = from.m_165921_(to, t);
                level.m_8767_(ParticleTypes.f_123810_, at.f_82479_, at.f_82480_, at.f_82481_, 1, 0.05, 0.05, 0.05, 0.0);
            }
        }
        sound(level, sp, SoundEvents.f_11736_, 0.6F, 1.8F);
        sound(level, sp, SoundEvents.f_12211_.get(), 1.0F, 1.5F);
        msg(sp, "§d" + s.rollSlot + ": §f" + w.label);
    }

    // -------------------------------------------------------------------- Silent Waltz

    private static void silentWaltz(ServerPlayer sp, State s) {
        if (s.waltzStage != 0) return;
        s.waltzStage = 1;
        s.waltzTicks = CrazySlotsTuning.WALTZ_ENLARGE_TICKS;
        fx(sp, 1, CrazySlotsTuning.WALTZ_ENLARGE_TICKS + CrazySlotsTuning.WALTZ_SPIN_TICKS);
        setScytheForm(sp, true);
        if (sp.m_9236_() instanceof ServerLevel level) {
            sound(level, sp, SoundEvents.f_11736_, 1.0F, 0.5F);
            sound(level, sp, SoundEvents.f_215762_, 1.0F, 0.6F);
        }
        msg(sp, "§5Silent Waltz");
    }

    private static void abortWaltz(ServerPlayer sp, State s) {
        s.waltzStage = 0;
        s.waltzTicks = 0;
        s.wave = null;
        fx(sp, 3, 0);
        setScytheForm(sp, false);
    }

    private static void waltzTick(ServerPlayer sp, State s, ServerLevel level, Combat c) {
        if (s.waltzStage == 3) {
            waveTick(sp, s, level);
            return;
        }
        // The Waltz is cancelled if the user no longer owns a scythe anywhere in their inventory.
        if (pendingWeapon(sp) != Weapon.SCYTHE) {
            abortWaltz(sp, s);
            return;
        }

        // The user is held in place while the Waltz builds.
        sp.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 4, 9, false, false, false));
        Vec3 p = sp.m_20182_();
        if (s.waltzStage == 1) {
            int total = CrazySlotsTuning.WALTZ_ENLARGE_TICKS;
            // Goes from 0 to 1 as the 30 build ticks count down; for example, 15 ticks left gives
            // 0.5 and a ring radius of 1.9.
            double grow = 1.0 - s.waltzTicks / (double) Math.max(1, total);
            if (s.waltzTicks % 2 == 0) {
                // The ring widens as it grows.
                double r = 0.6 + grow * 2.6;
                double angle = level.f_46441_.m_188500_() * Math.PI * 2;
                level.m_8767_(ParticleTypes.f_123809_,
                        p.f_82479_ + Math.cos(angle) * r, p.f_82480_ + 1 + level.f_46441_.m_188500_(),
                        p.f_82481_ + Math.sin(angle) * r, 2, 0.1, 0.1, 0.1, 0.0);
            }
            // Climbing tone.
            if (s.waltzTicks % 10 == 0) {
                sound(level, sp, SoundEvents.f_276532_, 0.8F, 0.5F + (float) grow * 0.8F);
            }
            // The timer counts down here: 30 build ticks, then 20 ticks of sweeps before the
            // slash.
            if (--s.waltzTicks <= 0) {
                s.waltzStage = 2;
                s.waltzTicks = CrazySlotsTuning.WALTZ_SPIN_TICKS;
            }
            return;
        }

        // Stage 2: sweeps circle the user.
        if (s.waltzTicks % 3 == 0) {
            sound(level, sp, SoundEvents.f_12317_, 1.0F, 0.45F);
        }
        // One full circle over the 20 ticks of stage 2.
        double ang = (1 - s.waltzTicks / (double) Math.max(1, CrazySlotsTuning.WALTZ_SPIN_TICKS)) * Math.PI * 2;
        for (int i = 0; i < 3; i++) {
            double r = 2.0 + i * 1.1;
            level.m_8767_(ParticleTypes.f_123766_,
                    p.f_82479_ + Math.cos(ang) * r, p.f_82480_ + 1.1, p.f_82481_ + Math.sin(ang) * r, 1, 0, 0, 0, 0);
        }
        if (--s.waltzTicks <= 0) slash(sp, s, level, c);
    }

    /**
     * The hurricane: damages everything hostile within 15 blocks and removes projectiles there,
     * spends the scythe, then starts the wave that clears a sphere of blocks across ticks.
     */
    private static void slash(ServerPlayer sp, State s, ServerLevel level, Combat c) {
        Vec3 centre = sp.m_20182_().m_82520_(0, sp.m_20206_() * 0.5, 0);
        double radius = CrazySlotsTuning.WALTZ_RADIUS;
        // At Hatsu level 50 this is 400 + 200 = 600 before the user's multiplier.
        float dmg = CrazySlotsTuning.WALTZ_DAMAGE + c.getHatsuLevel() * CrazySlotsTuning.WALTZ_DAMAGE_PER_LEVEL;

        AABB box = new AABB(centre, centre).m_82400_(radius);
        DamageSource src = level.m_269111_().m_269104_(sp, sp);
        for (LivingEntity e : level.m_6443_(LivingEntity.class, box,
                e -> hostile(sp, e))) {
            double d = e.m_20191_().m_82399_().m_82554_(centre);
            // Half the target's width is added to the distance test so large mobs at the edge are
            // still hit.
            if (d <= radius + e.m_20205_() * 0.5) {
                hurt(sp, e, dmg, src);
                Vec3 at = e.m_20182_().m_82520_(0, e.m_20206_() * 0.6, 0);
                level.m_8767_(ParticleTypes.f_123798_, at.f_82479_, at.f_82480_, at.f_82481_, 6, 0.25, 0.3, 0.25, 0.1);
                level.m_8767_(ParticleTypes.f_123797_, at.f_82479_, at.f_82480_, at.f_82481_, 10, 0.3, 0.3, 0.3, 0.3);
            }
        }

        // Projectiles within the radius are removed.
        for (Projectile p : level.m_6443_(
                Projectile.class, box,
                proj -> proj.m_20182_().m_82554_(centre) <= radius)) {
            p.m_146870_();
        }

        // A ring of sweeps around the centre.
        for (int i = 0; i < 16; i++) {
            double angle = (i / 16.0) * Math.PI * 2;
            level.m_8767_(ParticleTypes.f_123766_, centre.f_82479_ + Math.cos(angle) * 2.6,
                    centre.f_82480_, centre.f_82481_ + Math.sin(angle) * 2.6, 1, 0, 0, 0, 0);
        }
        sound(level, sp, SoundEvents.f_12317_, 2.0F, 0.4F);
        sound(level, sp, SoundEvents.f_215771_, 1.2F, 0.6F);
        sound(level, sp, SoundEvents.f_11894_, 0.8F, 0.5F);

        // Swing the arm holding the scythe.
        InteractionHand hand = heldHand(sp);
        sp.m_21011_(hand == null ? InteractionHand.MAIN_HAND : hand, true);
        sp.m_7292_(new MobEffectInstance(MobEffects.f_19591_, CrazySlotsTuning.WALTZ_SLOW_FALL_TICKS, 0, false, false, true));
        fx(sp, 3, 0);
        // The scythe is taken and the cooldown started before the wave begins, so the weapon is
        // spent even if the wave is cut short.
        removeWeapons(sp);
        weaponSpent(sp, s);

        // Set the wave rolling outward.
        s.waltzStage = 3;
        s.waveDim = level.m_46472_();
        // Stage 3 hands over to waveTick on the following ticks.
        s.waveCenter = BlockPos.m_274446_(centre);
        // The sphere radius matches the damage radius of 15 blocks.
        s.wave = sphere((int) radius);
        s.waveIndex = 0;
    }

    /**
     * Clears the sphere of blocks over about 24 ticks, nearest to the centre first, so the wave
     * visibly works outward.
     */
    private static void waveTick(ServerPlayer sp, State s, ServerLevel level) {
        // Ends the wave if its data is gone or the user has changed dimension, so no blocks are
        // cleared in the wrong world.
        if (s.wave == null || s.waveCenter == null || !level.m_46472_().equals(s.waveDim)) {
            s.waltzStage = 0;
            s.wave = null;
            return;
        }
        int r = CrazySlotsTuning.WALTZ_RADIUS;
        int[] off = s.wave;
        // Spreads the sphere over about 24 ticks, capped at 700 blocks per tick; a radius-15
        // sphere has about 14,000 offsets, so the cap applies and the wave takes about 20 ticks.
        int perTick = Math.min(CrazySlotsTuning.WALTZ_BLOCKS_PER_TICK, (int) Math.ceil(off.length / (double) Math.max(1, CrazySlotsTuning.WALTZ_WAVE_TICKS)));
        // At least one block per tick, so an empty or tiny array still finishes.
        int end = Math.min(off.length, s.waveIndex + Math.max(1, perTick));
        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
        while (s.waveIndex < end) {
            int packed = off[s.waveIndex];
            // Unpacks the offset from sphere(15); r here must equal the radius the sphere was
            // built with, or every block lands off-centre.
            cursor.m_122178_(s.waveCenter.m_123341_() + ((packed >> 16) & 0xFF) - r,
                    s.waveCenter.m_123342_() + ((packed >> 8) & 0xFF) - r,
                    s.waveCenter.m_123343_() + (packed & 0xFF) - r);
            if (level.m_46739_(cursor)) {
                BlockState st = level.m_8055_(cursor);
                // Skips air, fluids and unbreakable blocks (destroy speed below 0), along with
                // blocks that have a block entity.
                if (!st.m_60795_() && !(st.m_60734_() instanceof LiquidBlock)
                        && st.m_60800_(level, cursor) >= 0
                        && !st.m_155947_()) {
                    // Takes an immutable copy, because the cursor is reused and the break event
                    // and removal must not see it change.
                    BlockPos pos = cursor.m_7949_();
                    // Only breaks where the user may edit and no listener cancels the break event.
                    if (level.m_7966_(sp, pos)
                            && !MinecraftForge.EVENT_BUS.post(
                            new BlockEvent.BreakEvent(level, pos, st, sp))) {
                        // Break effects only for every 32nd block.
                        if ((s.waveIndex & 31) == 0) {
                            level.m_46796_(2001, pos, Block.m_49956_(st));
                        }
                        level.m_7471_(pos, false);
                    }
                }
            }
            s.waveIndex++;
        }
        if (s.waveIndex >= off.length) {
            s.waltzStage = 0;
            s.wave = null;
        }
    }

    /** Cached sphere offsets and the radius they were built for. */
    private static int sphereRadius = -1;
    private static int[] sphereOffsets;

    /** Sphere offsets of radius {@code r}, nearest to the centre first, packed for cheap storage. */
    private static synchronized int[] sphere(int r) {
        // Returns the cached array only when the radius matches; the array is shared, so callers
        // must not write into it.
        if (sphereOffsets != null && sphereRadius == r) return sphereOffsets;
        int side = 2 * r + 1;
        long[] keys = new long[side * side * side];
        int n = 0;
        for (int x = -r; x <= r; x++) {
            for (int y = -r; y <= r; y++) {
                for (int z = -r; z <= r; z++) {
                    int d2 = x * x + y * y + z * z;
                    if (d2 > r * r) continue;
                    // Each coordinate is shifted by r so it is never negative; this keeps each
                    // axis within its 8-bit field as long as 2r + 1 stays at most 256.
                    long packed = (((long) (x + r)) << 16) | ((y + r) << 8) | (z + r);
                    // High bits order by distance so one sort gives the wave order.
                    keys[n++] = (((long) d2) << 24) | packed;
                }
            }
        }
        Arrays.sort(keys, 0, n);
        int[] out = new int[n];
        // Drops the distance bits again, keeping only the 24-bit packed offset.
        for (int i = 0; i < n; i++) out[i] = (int) (keys[i] & 0xFFFFFF);
        sphereRadius = r;
        sphereOffsets = out;
        return out;
    }

    // -------------------------------------------------------------------- Slam

    private static void slam(ServerPlayer sp, State s) {
        s.slamTicks = CrazySlotsTuning.SLAM_WINDUP_TICKS;
        fx(sp, 2, CrazySlotsTuning.SLAM_WINDUP_TICKS);
        if (sp.m_9236_() instanceof ServerLevel level) sound(level, sp, SoundEvents.f_12316_, 1.0F, 0.6F);
        msg(sp, "§6Slam");
    }

    private static void doSlam(ServerPlayer sp, State s, ServerLevel level, Combat c) {
        // The slam fizzles if the staff is no longer in hand when it lands, and then the staff is
        // not spent.
        if (heldWeapon(sp) != Weapon.STAFF) return;
        Vec3 f = sp.m_20154_().m_82542_(1, 0, 1);
        f = f.m_82556_() < 1.0E-4 ? new Vec3(0, 0, 1) : f.m_82541_();
        Vec3 centre = sp.m_20182_().m_82549_(f.m_82490_(CrazySlotsTuning.SLAM_FORWARD));
        double radius = CrazySlotsTuning.SLAM_RADIUS;
        // At Hatsu level 50 this is 30 + 25 = 55.
        float dmg = CrazySlotsTuning.SLAM_DAMAGE + c.getHatsuLevel() * CrazySlotsTuning.SLAM_DAMAGE_PER_LEVEL;

        for (LivingEntity e : level.m_6443_(LivingEntity.class,
                new AABB(centre, centre).m_82400_(radius),
                e -> hostile(sp, e))) {
            double d = e.m_20182_().m_82554_(centre);
            if (d <= radius + e.m_20205_() * 0.5) {
                hurt(sp, e, dmg, level.m_269111_().m_269075_(sp));
                // Knocked up and away from the slam.
                e.m_147240_(CrazySlotsTuning.SLAM_KNOCKBACK, centre.f_82479_ - e.m_20185_(), centre.f_82481_ - e.m_20189_());
                e.m_20256_(e.m_20184_().m_82520_(0, 0.5, 0));
                e.f_19864_ = true;
                HatsuEffects.stun(e, CrazySlotsTuning.SLAM_STUN_TICKS);
            }
        }

        // The cracked ground: rings of block particles outward from the impact.
        BlockState ground =
                level.m_8055_(BlockPos.m_274446_(centre).m_7495_());
        // Over air, dirt is used for the crack particles so they always have a block to show.
        if (ground.m_60795_()) ground = Blocks.f_50493_.m_49966_();
        ParticleOptions crack =
                new BlockParticleOption(ParticleTypes.f_123794_, ground);
        for (int ring = 1; ring <= 3; ring++) {
            double rr = (ring * radius) / 3.0;
            for (int i = 0; i < 20; i++) {
                double angle = (i / 20.0) * Math.PI * 2;
                level.m_8767_(crack, centre.f_82479_ + Math.cos(angle) * rr, centre.f_82480_ + 0.2,
                        centre.f_82481_ + Math.sin(angle) * rr, 3, 0.2, 0.15, 0.2, 0.1);
            }
        }

        level.m_8767_(ParticleTypes.f_123813_, centre.f_82479_, centre.f_82480_ + 0.4, centre.f_82481_, 3, 0.8, 0.2, 0.8, 0.0);
        sound(level, sp, SoundEvents.f_11668_, 1.0F, 0.5F);
        sound(level, sp, SoundEvents.f_11913_, 0.8F, 0.9F);

        // Swing the arm holding the staff.
        InteractionHand hand = heldHand(sp);
        sp.m_21011_(hand == null ? InteractionHand.MAIN_HAND : hand, true);
        removeWeapons(sp);
        weaponSpent(sp, s);
    }

    // -------------------------------------------------------------------- Carbine

    /** Holding the trigger fires at the carbine's rate, one bullet per interval. */
    public static void carbineHold(ServerPlayer sp) {
        Combat c = Combat.get(sp);
        if (!canUse(c) || ExtrasHooks.hatsuForced(sp) || HatsuEffects.isStunned(sp) || sp.m_5833_()
                || heldWeapon(sp) != Weapon.CARBINE) {
            // Any failed check stops the item use, which ends the hold.
            sp.m_5810_();
            return;
        }
        State s = state(sp);
        long now = sp.m_9236_().m_46467_();
        if (now < s.nextShot) return;
        fire(sp, c, s, now);
    }

    private static void fire(ServerPlayer sp, Combat c, State s, long now) {
        InteractionHand hand = heldHand(sp);
        if (hand == null || !(sp.m_9236_() instanceof ServerLevel level)) return;
        ItemStack st = sp.m_21120_(hand);
        if (weaponOf(st) != Weapon.CARBINE) return;

        // A carbine with no ammo tag is given a full 30 rounds.
        if (!st.m_41784_().m_128441_(AMMO_TAG)) st.m_41783_().m_128405_(AMMO_TAG, CrazySlotsTuning.CARBINE_MAGAZINE);
        int ammo = st.m_41783_().m_128451_(AMMO_TAG);
        if (ammo <= 0) {
            carbineSpent(sp, s);
            return;
        }
        ammo--;
        st.m_41783_().m_128405_(AMMO_TAG, ammo);
        // Two ticks between shots, at most ten rounds per second.
        s.nextShot = now + CrazySlotsTuning.CARBINE_FIRE_INTERVAL_TICKS;

        // Raycast along the look line: a bullet is invisible, so the trail does the showing.
        Vec3 eye = sp.m_146892_();
        Vec3 look = sp.m_20154_();
        // A little random spread.
        double spread = CrazySlotsTuning.CARBINE_SPREAD;
        Vec3 dir = look.m_82520_(level.f_46441_.m_188583_() * spread, level.f_46441_.m_188583_() * spread,
                level.f_46441_.m_188583_() * spread).m_82541_();

        double range = CrazySlotsTuning.CARBINE_RANGE;
        Vec3 end = eye.m_82549_(dir.m_82490_(range));
        BlockHitResult bh = level.m_45547_(new ClipContext(eye, end, ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE, sp));
        // The entity search stops at the first block hit, so the round cannot pass through walls.
        Vec3 stop = bh.m_6662_() == HitResult.Type.MISS ? end : bh.m_82450_();
        EntityHitResult eh = ProjectileUtil.m_37304_(level, sp,
                eye, stop,
                sp.m_20191_().m_82369_(dir.m_82490_(range)).m_82400_(1.0),
                e -> hostile(sp, e));
        if (eh != null) stop = eh.m_82450_();

        // The tracer: a line of particles from the barrel to where the round stopped. The muzzle
        // sits a little out and below, so the trail reads as leaving the carbine.
        Vec3 from = eye.m_82549_(dir.m_82490_(1.2)).m_82520_(0, -0.25, 0);
        double len = from.m_82554_(stop);
        // One particle every 3 blocks, starting 1 block beyond the muzzle.
        for (double t = 1.0; t < len; t += 3.0) {
            Vec3 at = from.m_82549_(dir.m_82490_(t));
            level.m_8767_(ParticleTypes.f_123810_, at.f_82479_, at.f_82480_, at.f_82481_, 1, 0, 0, 0, 0);
        }
        level.m_5594_(null, sp.m_20183_(), SoundEvents.f_11687_, SoundSource.PLAYERS, CrazySlotsTuning.CARBINE_SOUND_VOLUME, 1.9F);

        if (eh != null && eh.m_82443_() instanceof LivingEntity target) {
            float dmg = CrazySlotsTuning.CARBINE_DAMAGE + c.getHatsuLevel() * CrazySlotsTuning.CARBINE_DAMAGE_PER_LEVEL;
            hurt(sp, target, dmg, level.m_269111_().m_269075_(sp));
            level.m_8767_(ParticleTypes.f_123797_, stop.f_82479_, stop.f_82480_, stop.f_82481_, 3, 0.1, 0.1, 0.1, 0.2);
        } else if (bh.m_6662_() == HitResult.Type.BLOCK) {
            BlockState hit = level.m_8055_(bh.m_82425_());
            level.m_8767_(new BlockParticleOption(ParticleTypes.f_123794_, hit),
                    stop.f_82479_, stop.f_82480_, stop.f_82481_, 4, 0.05, 0.05, 0.05, 0.1);
        }

        // The last round spends the carbine at once, so there is no shot at an empty magazine.
        if (ammo <= 0) carbineSpent(sp, s);
        else if (ammo % 10 == 0) msg(sp, "§8Carbine: " + ammo + " rounds left");
    }

    private static void carbineSpent(ServerPlayer sp, State s) {
        // Stop using the item so the hold-fire loop ends.
        sp.m_5810_();
        s.burstLeft = 0;
        removeWeapons(sp);
        weaponSpent(sp, s);
        msg(sp, "§7The carbine is spent");
    }

    private static void weaponSpent(ServerPlayer sp, State s) {
        // readyAt is read by toggle, so a new summon waits the same 100 ticks.
        s.readyAt = sp.m_9236_().m_46467_() + CrazySlotsTuning.AFTER_USE_COOLDOWN_TICKS;
        // A new summon is locked out for 100 ticks.
        ChainManager.startCooldown(sp, NAME, CrazySlotsTuning.AFTER_USE_COOLDOWN_TICKS);
    }

    // -------------------------------------------------------------------- the world tick

    public static void serverTick(MinecraftServer server) {
        if (server == null) return;
        // Once a second, sweep for stray weapons.
        if (server.m_129921_() % 20 == 7) sweepStrays(server);
        if (STATES.isEmpty()) return;
        // Iterates over a copy because clear and the removal below change STATES during the loop.
        for (Map.Entry<UUID, State> entry : new ArrayList<>(STATES.entrySet())) {
            State s = entry.getValue();
            ServerPlayer sp = server.m_6846_().m_11259_(entry.getKey());
            if (sp == null) {
                STATES.remove(entry.getKey());
                continue;
            }
            Combat c = Combat.get(sp);
            if (!sp.m_6084_() || !canUse(c) || ExtrasHooks.hatsuForced(sp)) {
                clear(sp);
                continue;
            }
            if (!(sp.m_9236_() instanceof ServerLevel level)) continue;
            if (s.toggleCd > 0) s.toggleCd--;

            // The clown can vanish without our say-so, so its presence is re-checked rather than trusted.
            if (s.clown != null && clownOf(sp, s) == null) {
                CLOWNS.remove(s.clown);
                s.clown = null;
                s.rollTicks = 0;
                s.landTicks = 0;
            }

            // The wheel spinning, ticking with a rising pitch.
            if (s.rollTicks > 0) {
                s.rollTicks--;
                if (s.rollTicks % 2 == 0) {
                    // The pitch rises from 0.6 towards 1.8 over the 40 spin ticks.
                    float rise = 0.6F + (1F - s.rollTicks / (float) Math.max(1, CrazySlotsTuning.ROLL_TICKS)) * 1.2F;
                    sound(level, sp, SoundEvents.f_12215_.get(), 0.7F, rise);
                }
                if (s.rollTicks == 0) {
                    CrazySlotsEntity clown = clownOf(sp, s);
                    if (clown != null) clown.land(s.rollSlot);
                    // The landing moment is held for a beat, then the weapon appears.
                    s.landTicks = CrazySlotsTuning.LAND_TICKS;
                    sound(level, sp, SoundEvents.f_12216_.get(), 1.0F, 1.4F);
                    sound(level, sp, SoundEvents.f_12275_, 0.5F, 1.6F);
                    msg(sp, "§e§l" + s.rollSlot);
                }
            } else if (s.landTicks > 0) {
                // finishRoll runs once, on the tick landTicks reaches zero.
                if (--s.landTicks == 0) finishRoll(sp, s);
            }

            // The slam lands 10 ticks after the press.
            if (s.slamTicks > 0 && --s.slamTicks == 0) doSlam(sp, s, level, c);

            if (s.waltzStage != 0) waltzTick(sp, s, level, c);

            if (s.burstLeft > 0) {
                if (heldWeapon(sp) != Weapon.CARBINE) {
                    s.burstLeft = 0;
                } else if (level.m_46467_() >= s.nextShot) {
                    s.burstLeft--;
                    fire(sp, c, s, level.m_46467_());
                }
            }
        }
    }

    /**
     * Sweeps every online player holding one of these weapons: it is taken from anyone whose Hatsu
     * is no longer Crazy Slots, and otherwise the scythe is returned to its normal form unless a
     * Waltz is running.
     */
    private static void sweepStrays(MinecraftServer server) {
        for (ServerPlayer sp : server.m_6846_().m_11314_()) {
            if (pendingWeapon(sp) == null) continue;
            // Nen unlocked but the Hatsu is another one: strip the weapon.
            Combat c = Combat.get(sp);
            // Only players who have Nen unlocked under another Hatsu lose the weapon; players with
            // no Combat are left alone.
            if (c != null && c.hasNenUnlocked() && !canUse(c)) {
                removeWeapons(sp);
                continue;
            }
            State s = STATES.get(sp.m_20148_());
            boolean active = s != null && s.waltzStage != 0;
            if (!active) {
                // Reset the scythe form in case a Waltz was dropped mid-stage.
                setScytheForm(sp, false);
            }
        }
    }

    // -------------------------------------------------------------------- Chimera Ant

    /** Whether this player has been reborn as a Chimera Ant (server side only). */
    public static boolean isChimeraAnt(Player p) {
        return p != null && !p.m_9236_().f_46443_ && NenAddonData.get(p).chimera;
    }

    /**
     * Damage multiplier for a hit dealt by a Chimera Ant: direct player attacks that are not Hatsu
     * hits deal double, everything else is left at 1x.
     */
    public static float chimeraDamageMult(ServerPlayer attacker, DamageSource src) {
        if (!isChimeraAnt(attacker)) return 1.0f;
        // Only direct player attacks by the attacker itself count; projectiles and other damage
        // types stay at 1x.
        if (!src.m_276093_(DamageTypes.f_268566_) || src.m_7640_() != attacker) {
            return 1.0f;
        }
        // Hatsu hits also carry the player-attack type; they are not doubled here.
        if (Vows.isHatsuHit(src)) return 1.0f;
        return CrazySlotsTuning.CHIMERA_ATTACK_MULT;
    }

    /** Adds the Chimera Ant tags to the player. */
    public static void applyChimeraTags(ServerPlayer sp) {
        sp.m_20049_(CrazySlotsTuning.CHIMERA_TAG);
        sp.m_20049_(CrazySlotsTuning.NEFERPITOU_TAG);
    }

    /** Called when the player dies: arms the curse if they were holding the staff. */
    public static void onDeath(ServerPlayer sp) {
        InteractionHand hand = heldHand(sp);
        // The curse is armed only if the staff, and this player's own staff, is held at death.
        if (hand != null && weaponOf(sp.m_21120_(hand)) == Weapon.STAFF) {
            NenAddonData d = NenAddonData.get(sp);
            d.chimeraPending = true;
            d.save();
        }
        // clear also takes the weapons, so the staff cannot be dropped on death.
        clear(sp);
    }

    /** Called when the player respawns: completes a pending curse. */
    public static void onRespawn(ServerPlayer sp) {
        NenAddonData d = NenAddonData.get(sp);
        if (d.chimeraPending) {
            d.chimeraPending = false;
            d.chimera = true;
            d.save();
            NenLoss.rebirth(sp);
            Combat c = Combat.get(sp);
            if (c != null) c.updatePlayerMaxHealth();
            sp.m_21153_(sp.m_21233_());
            // The curse is only completed once, because chimeraPending is reset and saved before
            // the rebirth.
            sp.m_213846_(Component.m_237113_("§5You died holding the staff. You are reborn as a Chimera Ant: 40 health, and Attack, Strong attack and Barrage deal double damage, for good."));
        }
        // The tags are reapplied on every respawn once the player is a Chimera Ant.
        if (d.chimera) applyChimeraTags(sp);
    }

    /** Clears state and takes back our weapons, on death or when the Hatsu can no longer be used. */
    public static void clear(ServerPlayer sp) {
        State s = STATES.remove(sp.m_20148_());
        if (s != null) {
            CrazySlotsEntity e = clownOf(sp, s);
            if (e != null) e.m_146870_();
            if (s.clown != null) CLOWNS.remove(s.clown);
            // If anything was mid-flight, tell the client to end the effect.
            if (s.waltzStage != 0 || s.slamTicks > 0) fx(sp, 3, 0);
        }
        removeWeapons(sp);
    }

    /** On logout: drops the state and the clown, and returns the scythe to its normal form. */
    public static void onLogout(ServerPlayer sp) {
        State s = STATES.remove(sp.m_20148_());
        if (s != null) {
            CrazySlotsEntity e = clownOf(sp, s);
            if (e != null) e.m_146870_();
            if (s.clown != null) CLOWNS.remove(s.clown);
        }
        // On logout the weapon is kept and only returned to its normal form, unlike clear, which
        // takes it.
        setScytheForm(sp, false);
    }

    /** Drops all state. */
    public static void reset() {
        // Clears only the maps; clowns already in the world are not removed here.
        STATES.clear();
        CLOWNS.clear();
    }
}
