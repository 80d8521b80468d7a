package net.fendaza.addon;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;

import net.fendaza.abilities.Combat;
import net.fendaza.addon.network.AddonNetwork;
import net.fendaza.addon.network.PacketBookFx;
import net.fendaza.addon.network.PacketDisguise;
import net.fendaza.utils.AllianceUtils;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.Tags;

/**
 * Skill Hunter ("Bandit's Secret", kit 9) for players: the player's side of the book that
 * {@link ChrolloEntity} carries.
 *
 *  - H, or right-click on the own book: conjure the book open into the hand, close it, open it
 *    again. A closed book that is not in hand is put away by the next H.
 *  - Open and in hand, the book lists its pages on the hotbar: its own pages Gallery Fake,
 *    Convert Hands and Sun and Moon (the NPC's values), and one page per stolen Hatsu. Turning
 *    to a stolen page runs that Hatsu (the host kit) until the page is left or the book closes.
 *  - Keep Z held for a second on a page: the bookmark goes in (again: it comes out). The
 *    bookmarked page stays usable with the book closed, and a bookmarked stolen Hatsu keeps
 *    running with the book closed.
 *  - Stealing: another player who lays a hand on the dropped book loses their Hatsu to its owner.
 */
public final class SkillHunter {
    private SkillHunter() {}

    public static final int KIT = 9;
    private static final String NAME = "Skill Hunter";

    /** UUID and name of the player this book belongs to. */
    private static final String OWNER_TAG = "Owner";
    private static final String OWNER_NAME_TAG = "OwnerName";

    /** Book states, as synced and drawn: 0 = no book, 1 = closed, 2 = open. */
    private static final int CLOSED = 1, OPEN = 2;
    /** PacketBookFx flags: bit 1 turns a page, bit 2 slides the ribbon in with a sparkle. */
    private static final int FX_FLIP = 1, FX_RIBBON = 2;

    /** Shared lull after any page use, as the NPC's page cast gate. */
    private static final int PAGE_GCD_TICKS = ChrolloTuning.PAGE_GCD_TICKS;
    /** How long Z stays held on a page before the bookmark goes in. */
    private static final int BOOKMARK_HOLD_TICKS = 20;
    private static final int MAX_FAKES = 40;
    private static final double GALLERY_RANGE = 12.0, MARK_RANGE = 12.0, MARK_TOUCH = ChrolloTuning.SUN_MOON_TOUCH;

    /**
     * The pages of the book. The first three are the book's own (always there); the others each
     * hold the Hatsu of one kit and are filled by stealing it. Ordinals index {@code activePage},
     * {@code bookmark} and the bits of {@code stolenMask}, so new pages go at the end.
     */
    public enum Page {
        GALLERY_FAKE("Gallery Fake", 0, ChrolloTuning.GALLERY_COST, ChrolloTuning.GALLERY_COOLDOWN_TICKS),
        CONVERT_HANDS("Convert Hands", 0, ChrolloTuning.CONVERT_COST, ChrolloTuning.CONVERT_COOLDOWN_TICKS),
        SUN_AND_MOON("Sun and Moon", 0, ChrolloTuning.MARK_COST, ChrolloTuning.MARK_COOLDOWN_TICKS),
        CHAINS("Chains", ChainManager.CHAINS_KIT),
        DOCTOR_BLYTHE("Doctor Blythe", DoctorBlythe.KIT),
        EXPLOSIVE_ORBS("Explosive Orbs", ExplosiveOrbs.KIT),
        DRAGONS_HEAD("Dragon's Head", AuraBlast.KIT),
        BUNGEE_GUM("Bungee Gum", ExtrasHooks.GUM_KIT),
        JAJANKEN("Jajanken", Jajanken.KIT),
        NEEDLES("Illumi's Needles", IllumiNeedles.KIT),
        LIGHTNING_AURA("Lightning Aura", LightningAura.KIT),
        GUANYIN("Guanyin Bodhisattva", Guanyin.KIT),
        PAPER("Paper Manipulation", PaperManipulation.KIT),
        HAKOWARE("Hakoware", Hakoware.KIT),
        HIDE_AND_SEEK("Hide and Seek", HideAndSeek.KIT),
        PAIN_PACKER("Pain Packer", PainPacker.KIT),
        RIPPER_CYCLOTRON("Ripper Cyclotron", RipperCyclotron.KIT),
        BLACK_VOICE("Black Voice", BlackVoice.KIT),
        LAPLACE_DEVIL("Laplace Devil", LaplaceDevil.KIT),
        NEN_STITCHES("Nen Stitches", NenStitches.KIT),
        BLINKY("Blinky", Blinky.KIT),
        ESTHETICIAN("Magical Esthetician", MagicalEsthetician.KIT),
        SMOKE("Smoke Manipulation", SmokeManipulation.KIT),
        CRAZY_SLOTS("Crazy Slots", CrazySlots.KIT);

        public final String label;
        /** The kit this page was stolen from; 0 for the book's own pages. */
        public final int kit;
        final float cost;
        final int cooldown;
        /** Hotbar ability id. */
        final String id;

        Page(String label, int kit) {
            this(label, kit, 0f, 0);
        }

        Page(String label, int kit, float cost, int cooldown) {
            this.label = label;
            this.kit = kit;
            this.cost = cost;
            this.cooldown = cooldown;
            // DRAGONS_HEAD becomes "skill_hunter_dragons_head". Locale.ROOT keeps the lowercasing
            // the same whatever the server locale is.
            this.id = "skill_hunter_" + name().toLowerCase(Locale.ROOT);
        }

        static Page of(int index) {
            // -1 or any out-of-range index gives null, so -1 stands for "no page".
            return index >= 0 && index < values().length ? values()[index] : null;
        }

        static Page ofKit(int kit) {
            // Kit 0 never matches, so an own page can't be stolen. If two pages share a kit, the
            // first one wins.
            for (Page p : values()) if (p.kit != 0 && p.kit == kit) return p;
            return null;
        }

        static Page ofId(String id) {
            for (Page p : values()) if (p.id.equals(id)) return p;
            return null;
        }
    }

    private static final class Brand {
        final boolean sun;
        int fuse = ChrolloTuning.MARK_FUSE_TICKS;

        Brand(boolean sun) {
            this.sun = sun;
        }
    }

    private static final class State {
        /** Game time each page is ready again, by page ordinal. */
        final long[] readyAt = new long[Page.values().length];
        long gcdUntil;
        boolean zHeld;
        /** The page Z was pressed on, while Z stays held; bookmarks it after BOOKMARK_HOLD_TICKS. */
        Page holdPage;
        int holdTicks;
        /** Convert Hands: the entity whose looks were swapped with ours. */
        UUID partner;
        int partnerId;
        boolean nextSun = true;
        final Map<UUID, Brand> brands = new HashMap<>();
        final List<UUID> fakes = new ArrayList<>();
    }

    private static final Map<UUID, State> STATES = new HashMap<>();
    /** Gallery fakes: fake UUID -> owner UUID. */
    private static final Map<UUID, UUID> FAKES = new HashMap<>();

    private static State state(ServerPlayer sp) {
        return STATES.computeIfAbsent(sp.m_20148_(), k -> new State());
    }

    /** Kit 9, or a Skill Hunter running a stolen Hatsu; the client reads its synced mirror. */
    public static boolean isHunter(Player p, Combat c) {
        if (c == null) return false;
        if (c.getCurrentKit() == KIT) return true;
        // While a stolen Hatsu runs, the current kit is not KIT, so hostKit keeps the player
        // counted as a Skill Hunter.
        return p.m_9236_().f_46443_ ? ClientAddonState.hostKit : NenAddonData.get(p).hostKit;
    }

    private static boolean has(int stolenMask, Page p) {
        // Own pages (kit 0) are always present. A stolen page tests the bit at its ordinal, so
        // BUNGEE_GUM (ordinal 7) is bit 128. The mask is an int, and 1 << 32 wraps to 1, so at
        // most 32 pages fit.
        return p.kit == 0 || (stolenMask & (1 << p.ordinal())) != 0;
    }

    // ------------------------------------------------------------------ helpers

    private static void msg(ServerPlayer sp, String text) {
        sp.m_5661_(Component.m_237113_(text), true);
    }

    private static void sound(ServerPlayer sp, SoundEvent ev, float vol, float pitch) {
        sp.m_9236_().m_5594_(null, sp.m_20183_(), ev, SoundSource.PLAYERS, vol, pitch);
    }

    private static long now(ServerPlayer sp) {
        return sp.m_9236_().m_46467_();
    }

    private static boolean pay(ServerPlayer sp, Combat c, float cost) {
        if (c.getCurrentEnergy() < cost) {
            msg(sp, "§cNot enough energy");
            return false;
        }
        c.consumeEnergy(cost);
        return true;
    }

    /** Tells the player and everyone tracking them how the book looks now. */
    private static void fx(ServerPlayer sp, NenAddonData d, int flags) {
        AddonNetwork.sendToTrackingAndSelf(
                new PacketBookFx(sp.m_19879_(), d.bookState, d.activePage, d.bookmark, flags), sp);
    }

    // ------------------------------------------------------------------ the book item

    private static boolean isBook(ItemStack st) {
        return st != null && !st.m_41619_() && st.m_41720_() instanceof SkillHunterBookItem;
    }

    /** The player this book belongs to, or null if untagged. */
    public static UUID bookOwner(ItemStack st) {
        // Null for a non-book, a book with no tag, or a tag without an owner.
        if (!isBook(st) || !st.m_41782_() || !st.m_41783_().m_128403_(OWNER_TAG)) return null;
        return st.m_41783_().m_128342_(OWNER_TAG);
    }

    public static boolean isOwnerBook(ItemStack st, Player p) {
        // Untagged books have a null owner and are nobody's own.
        return p.m_20148_().equals(bookOwner(st));
    }

    /** Books never drop: the book goes with its owner. */
    public static void stripBookDrops(Collection<ItemEntity> drops) {
        // Every Skill Hunter book is stripped, not only the dying player's own.
        drops.removeIf(ie -> isBook(ie.m_32055_()));
    }

    private static void removeBooks(ServerPlayer sp) {
        Inventory inv = sp.m_150109_();
        // Only books tagged to this player are removed. Another player's book stays in the
        // inventory.
        for (int i = 0; i < inv.f_35974_.size(); i++) {
            if (isOwnerBook(inv.f_35974_.get(i), sp)) inv.f_35974_.set(i, ItemStack.f_41583_);
        }
        for (int i = 0; i < inv.f_35976_.size(); i++) {
            if (isOwnerBook(inv.f_35976_.get(i), sp)) inv.f_35976_.set(i, ItemStack.f_41583_);
        }
    }

    /**
     * Puts the book in the hand: the selected slot if it is empty, else an empty hotbar slot
     * (selected), else the off-hand, else swapped in for what is selected.
     */
    private static void giveBook(ServerPlayer sp) {
        // Only the two hands are checked. A copy elsewhere in the inventory doesn't stop a new
        // one.
        if (isOwnerBook(sp.m_21205_(), sp) || isOwnerBook(sp.m_21206_(), sp)) return;
        ItemStack st = new ItemStack(SkillHunterItems.BOOK);
        st.m_41784_().m_128362_(OWNER_TAG, sp.m_20148_());
        st.m_41784_().m_128359_(OWNER_NAME_TAG, sp.m_7755_().getString());
        CrazySlots.giveWeapon(sp, st);
    }

    // ------------------------------------------------------------------ H

    /** The player's combat when the book answers it; a player of another Hatsu is told so. */
    private static Combat gate(ServerPlayer sp) {
        Combat c = Combat.get(sp);
        if (c == null || !sp.m_6084_()) return null;
        if (!isHunter(sp, c)) {
            msg(sp, "§cYour Hatsu is not " + NAME);
            return null;
        }
        return c;
    }

    public static void toggleBook(ServerPlayer sp) {
        Combat c = gate(sp);
        if (c == null) return;
        NenAddonData d = NenAddonData.get(sp);
        // H cycles: none → open (new book), open → closed, closed in hand → open, and closed out
        // of hand → put away.
        if (d.bookState == 0) {
            // Forced Zetsu only blocks conjuring. Closing, reopening and putting away still work.
            if (ExtrasHooks.hatsuForced(sp)) {
                msg(sp, "§5Forced Zetsu: the book will not come");
                return;
            }
            giveBook(sp);
            d.bookState = OPEN;
            d.bookHeld = true;
            // -1 so no stolen page runs right after conjuring.
            d.activePage = -1;
            fx(sp, d, FX_RIBBON);
            if (sp.m_9236_() instanceof ServerLevel sl) {
                sl.m_8767_(ParticleTypes.f_123809_, sp.m_20185_(), sp.m_20186_() + 1.2, sp.m_20189_(), 25, 0.4, 0.4, 0.4, 0.6);
            }
            sound(sp, SoundEvents.f_11713_, 1.0f, 0.8f);
            msg(sp, "§5Bandit's Secret: §fthe book opens");
        } else if (d.bookState == OPEN) {
            d.bookState = CLOSED;
            fx(sp, d, 0);
            sound(sp, SoundEvents.f_11714_, 1.0f, 1.0f);
            Page mark = Page.of(d.bookmark);
            msg(sp, mark != null ? "§5Bandit's Secret: §7closed on the bookmark (" + mark.label + ")"
                    : "§5Bandit's Secret: §7closed");
        } else if (d.bookHeld) {
            d.bookState = OPEN;
            fx(sp, d, 0);
            sound(sp, SoundEvents.f_11713_, 1.0f, 1.0f);
            msg(sp, "§5Bandit's Secret: §fthe book opens");
        } else {
            // A closed book that is not in hand is put away.
            putAway(sp, d, STATES.get(sp.m_20148_()));
            msg(sp, "§7The book fades");
        }
        d.markSync();
    }

    /** Stows the book and lifts what hangs on it: the disguise, the fakes, the brands, the host kit. */
    private static void putAway(ServerPlayer sp, NenAddonData d, State s) {
        if (s != null) {
            endDisguise(sp, s);
            releaseFakes(sp.m_20194_(), s);
            s.brands.clear();
            s.holdPage = null;
        }
        removeBooks(sp);
        // fx and the closing sound only play if there was a book to put away.
        boolean had = d.bookState != 0;
        d.bookState = 0;
        // Stowing the book loses the bookmark.
        d.bookmark = -1;
        d.activePage = -1;
        d.bookHeld = false;
        // Returns the kit to Skill Hunter if a stolen Hatsu was running.
        runKit(sp, Combat.get(sp), d, 0);
        if (had) {
            fx(sp, d, 0);
            sound(sp, SoundEvents.f_11714_, 1.0f, 1.0f);
        }
        d.markSync();
    }

    // ------------------------------------------------------------------ pages

    public static String[] extend(String[] base, Combat c, int bookState, int bookmark, int stolenMask,
            boolean bookHeld) {
        if (c == null || bookState == 0) return base;
        List<String> out = new ArrayList<>(Arrays.asList(base));
        for (Page p : Page.values()) {
            if (!has(stolenMask, p)) continue;
            // Open in hand: every page; otherwise only the bookmarked one.
            if ((bookState == OPEN && bookHeld) || p.ordinal() == bookmark) out.add(p.id);
        }
        return out.toArray(new String[0]);
    }

    public static void registerAll(Map<String, Consumer<ServerPlayer>> abilities) {
        // Every page is registered, stolen or not. usePage rejects the empty ones.
        for (Page p : Page.values()) abilities.put(p.id, sp -> usePage(sp, p));
    }

    public static String displayName(String id) {
        if (!id.startsWith("skill_hunter_")) return null;
        Page p = Page.ofId(id);
        return p == null ? null : "§5 Book: " + p.label;
    }

    private static void usePage(ServerPlayer sp, Page page) {
        Combat c = gate(sp);
        if (c == null) return;
        NenAddonData d = NenAddonData.get(sp);
        if (d.bookState == 0) {
            msg(sp, "§cConjure the book first (H)");
            return;
        }
        if (!has(d.stolenMask, page)) {
            msg(sp, "§cThat page is empty");
            return;
        }
        boolean reading = d.bookState == OPEN && d.bookHeld;
        if (!reading && d.bookmark != page.ordinal()) {
            msg(sp, "§cHold the book open to read that page");
            return;
        }
        State s = state(sp);
        // Z stays held on this page: the bookmark goes in after a second (see tick).
        if (reading) {
            s.holdPage = page;
            s.holdTicks = 0;
        }
        if (ExtrasHooks.hatsuForced(sp)) {
            msg(sp, "§5Forced Zetsu: the book will not open");
            return;
        }
        // A stunned player is refused with no message.
        if (HatsuEffects.isStunned(sp)) return;
        if (now(sp) < s.gcdUntil) return;

        if (page.kit != 0) {
            // A stolen page: turning to it runs that Hatsu (see runKit).
            if (d.activePage != page.ordinal()) {
                d.activePage = page.ordinal();
                pageUsed(sp, d, s, false, 1.0f);
                msg(sp, "§5Bandit's Secret: §f" + page.label);
            }
            return;
        }
        if (ChainManager.onCooldown(sp, page.label, (int) (s.readyAt[page.ordinal()] - now(sp)))) return;
        boolean used = switch (page) {
            case GALLERY_FAKE -> galleryFake(sp, c, s);
            case CONVERT_HANDS -> convertHands(sp, c, s);
            case SUN_AND_MOON -> sunAndMoon(sp, c, s);
            default -> false;
        };
        if (!used) return;
        // sunAndMoon flips nextSun, so nextSun is true right after the moon. The first use (sun)
        // starts no cooldown, and the second (moon) starts it.
        if (page != Page.SUN_AND_MOON || s.nextSun) { // the sun's brand waits for its moon
            s.readyAt[page.ordinal()] = now(sp) + page.cooldown;
            ChainManager.startCooldown(sp, page.label, page.cooldown);
        }
        d.activePage = page.ordinal();
        pageUsed(sp, d, s, page == Page.CONVERT_HANDS, page == Page.GALLERY_FAKE ? 1.4f
                : page == Page.SUN_AND_MOON ? 1.2f : 1.0f);
    }

    /** Every page use starts the lull and turns the page; any page but Convert Hands ends the disguise. */
    private static void pageUsed(ServerPlayer sp, NenAddonData d, State s, boolean convertHands, float pitch) {
        // Convert Hands ends the old swap itself before making a new one.
        if (!convertHands) endDisguise(sp, s);
        s.gcdUntil = now(sp) + PAGE_GCD_TICKS;
        fx(sp, d, FX_FLIP);
        d.markSync();
        sound(sp, SoundEvents.f_11713_, 1.0f, pitch);
    }

    /** Z on a page: held long enough, the bookmark goes in, or comes out if it was already there. */
    public static void setZHeld(ServerPlayer sp, boolean held) {
        if (!isHunter(sp, Combat.get(sp))) return;
        State s = state(sp);
        s.zHeld = held;
        // Letting go of Z cancels a pending bookmark.
        if (!held) s.holdPage = null;
    }

    private static void bookmark(ServerPlayer sp, NenAddonData d, Page page) {
        // The same page again takes the bookmark out, and a different page moves it.
        if (d.bookmark == page.ordinal()) {
            d.bookmark = -1;
            fx(sp, d, 0);
            msg(sp, "§7Bookmark taken out");
        } else {
            d.bookmark = page.ordinal();
            fx(sp, d, FX_RIBBON);
            msg(sp, "§5Bookmark: §f" + page.label);
        }
        d.markSync();
    }

    // ------------------------------------------------------------------ Gallery Fake

    /** A fake copy of the creature looked at steps out beside the user and fights for them. */
    private static boolean galleryFake(ServerPlayer sp, Combat c, State s) {
        if (!(sp.m_9236_() instanceof ServerLevel sl)) return false;
        // Bosses and anything that is not a mob can't be copied.
        Entity hit = ChainManager.rayEntity(sp, GALLERY_RANGE, e -> e instanceof Mob m && m.m_6084_()
                && !m.m_6095_().m_204039_(Tags.EntityTypes.BOSSES));
        if (!(hit instanceof Mob original)) {
            msg(sp, "§cLook at a creature to copy it");
            return false;
        }
        // Drops ids that tickGlobal has already removed from FAKES, so only live fakes count
        // toward MAX_FAKES (40).
        s.fakes.removeIf(id -> !FAKES.containsKey(id));
        if (s.fakes.size() >= MAX_FAKES) {
            msg(sp, "§cThe gallery is full");
            return false;
        }
        // Aura is paid only once there is something to copy.
        if (!pay(sp, c, Page.GALLERY_FAKE.cost)) return false;
        if (!(original.m_6095_().m_20615_(sl) instanceof Mob fake)) return false;
        Vec3 look = sp.m_20154_().m_82542_(1, 0, 1);
        // The look is flattened to horizontal. Looking straight up or down falls back to +z, and
        // the fake stands 2 blocks ahead at foot height.
        look = look.m_82556_() < 1.0E-4 ? new Vec3(0, 0, 1) : look.m_82541_();
        Vec3 at = sp.m_20182_().m_82549_(look.m_82490_(2.0));
        // The fake takes the player's yaw, with pitch 0.
        fake.m_7678_(at.f_82479_, at.f_82480_, at.f_82481_, sp.m_146908_(), 0);
        fake.m_21530_();
        if (!sl.m_7967_(fake)) return false;
        FAKES.put(fake.m_20148_(), sp.m_20148_());
        s.fakes.add(fake.m_20148_());
        sl.m_8767_(ParticleTypes.f_123809_, fake.m_20185_(), fake.m_20186_() + 1, fake.m_20189_(), 20, 0.3, 0.6, 0.3, 0.4);
        sl.m_5594_(null, fake.m_20183_(), SoundEvents.f_11887_, SoundSource.PLAYERS, 0.8f, 1.5f);
        msg(sp, "§5Gallery Fake: §fa copy of " + original.m_7755_().getString());
        return true;
    }

    public static boolean isFake(LivingEntity e) {
        return e != null && FAKES.containsKey(e.m_20148_());
    }

    /** The owner of a mob the book controls, or null. */
    public static UUID controllerOf(UUID entity) {
        return FAKES.get(entity);
    }

    private static void releaseFakes(MinecraftServer server, State s) {
        for (UUID id : s.fakes) {
            // The FAKES entry goes even when the entity can't be found or the server is null.
            FAKES.remove(id);
            Entity e = server == null ? null : HisokaGum.find(server, id);
            if (e != null) dissolve(e);
        }
        s.fakes.clear();
    }

    private static void dissolve(Entity e) {
        if (e.m_9236_() instanceof ServerLevel sl) {
            sl.m_8767_(ParticleTypes.f_123759_, e.m_20185_(), e.m_20186_() + e.m_20206_() * 0.5, e.m_20189_(), 14, 0.3, 0.4, 0.3, 0.03);
        }
        e.m_146870_();
    }

    /**
     * Fakes go when their owner is gone, dead or without the book; the others take on what the
     * owner recently hit, else what recently hit the owner.
     */
    public static void tickGlobal(MinecraftServer server) {
        // Runs once every 10 server ticks.
        if (FAKES.isEmpty() || server.m_129921_() % 10 != 0) return;
        Iterator<Map.Entry<UUID, UUID>> it = FAKES.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<UUID, UUID> en = it.next();
            Entity e = HisokaGum.find(server, en.getKey());
            ServerPlayer owner = server.m_6846_().m_11259_(en.getValue());
            NenAddonData d = owner == null ? null : NenAddonData.peek(owner);
            // A fake dissolves when it is missing or dead, or when its owner is offline, dead, has
            // no addon data or has the book stowed. peek() creates no data.
            if (!(e instanceof Mob fake) || !fake.m_6084_() || owner == null || !owner.m_6084_()
                    || d == null || d.bookState == 0) {
                if (e != null && e.m_6084_()) dissolve(e);
                it.remove();
                continue;
            }
            LivingEntity t = owner.m_21214_();
            // 200 ticks is 10 seconds at 20 ticks per second. The owner's recent target comes
            // first, then the owner's recent attacker. With neither, the fake keeps whatever
            // target it had.
            if (!foeFor(owner, fake, t) || owner.f_19797_ - owner.m_21215_() >= 200) {
                t = owner.m_21188_();
                if (!foeFor(owner, fake, t) || owner.f_19797_ - owner.m_21213_() >= 200) t = null;
            }
            if (t != null && fake.m_5448_() != t) fake.m_6710_(t);
        }
    }

    private static boolean foeFor(ServerPlayer owner, Mob fake, LivingEntity t) {
        // A fake never targets itself, its owner, or another fake of the same owner.
        return t != null && t.m_6084_() && t != fake && t != owner
                && !owner.m_20148_().equals(controllerOf(t.m_20148_()));
    }

    // ------------------------------------------------------------------ Convert Hands

    /** Swaps looks with the creature looked at; mobs after the user turn on the one who now looks like them. */
    private static boolean convertHands(ServerPlayer sp, Combat c, State s) {
        Entity hit = ChainManager.rayEntity(sp, ChrolloTuning.CONVERT_RANGE, e -> e instanceof LivingEntity le && le.m_6084_()
                && !(e instanceof ArmorStand));
        if (!(hit instanceof LivingEntity partner)) {
            msg(sp, "§cLook at someone within 8 blocks to trade looks with");
            return false;
        }
        if (!pay(sp, c, Page.CONVERT_HANDS.cost)) return false;
        endDisguise(sp, s);
        s.partner = partner.m_20148_();
        s.partnerId = partner.m_19879_();
        // Two packets, one per direction: each entity is drawn as the other.
        AddonNetwork.sendToTrackingAndSelf(new PacketDisguise(sp.m_19879_(), s.partnerId, true), sp);
        AddonNetwork.sendToTrackingAndSelf(new PacketDisguise(s.partnerId, sp.m_19879_(), true), sp);
        if (sp.m_9236_() instanceof ServerLevel sl) {
            sl.m_8767_(ParticleTypes.f_123759_, sp.m_20185_(), sp.m_20186_() + 0.9, sp.m_20189_(), 15, 0.3, 0.5, 0.3, 0.02);
            sl.m_8767_(ParticleTypes.f_123759_, partner.m_20185_(), partner.m_20186_() + 0.9, partner.m_20189_(), 15, 0.3, 0.5, 0.3, 0.02);
        }
        sound(sp, SoundEvents.f_12052_, 1.0f, 1.0f);
        redirectAggro(sp, partner);
        msg(sp, "§5Convert Hands: §fyou look like " + partner.m_7755_().getString());
        return true;
    }

    private static void redirectAggro(ServerPlayer sp, LivingEntity partner) {
        // Mobs within 48 blocks that target the user switch to the partner, except the partner
        // itself. tick() repeats this every 10 ticks while the swap holds.
        for (Mob m : sp.m_9236_().m_6443_(Mob.class, sp.m_20191_().m_82400_(48), x -> x.m_5448_() == sp)) {
            if (m != partner) m.m_6710_(partner);
        }
    }

    private static void endDisguise(ServerPlayer sp, State s) {
        // Null state or no partner: nothing to undo.
        if (s == null || s.partner == null) return;
        AddonNetwork.sendToTrackingAndSelf(new PacketDisguise(sp.m_19879_(), s.partnerId, false), sp);
        AddonNetwork.sendToTrackingAndSelf(new PacketDisguise(s.partnerId, sp.m_19879_(), false), sp);
        s.partner = null;
        s.partnerId = 0;
    }

    // ------------------------------------------------------------------ Sun and Moon

    /**
     * Brands the creature looked at, sun and moon in turn. A brand goes off after three seconds;
     * a sun and a moon brought within two blocks of each other go off together, bigger.
     */
    private static boolean sunAndMoon(ServerPlayer sp, Combat c, State s) {
        Entity hit = ChainManager.rayEntity(sp, MARK_RANGE, e -> e instanceof LivingEntity le && le.m_6084_()
                && !(e instanceof ArmorStand));
        if (!(hit instanceof LivingEntity target)) {
            msg(sp, "§cLook at someone to brand");
            return false;
        }
        if (!pay(sp, c, Page.SUN_AND_MOON.cost)) return false;
        boolean sun = s.nextSun;
        // nextSun only flips once the cost is paid. Branding an already branded target replaces
        // its brand and restarts its fuse.
        s.nextSun = !s.nextSun;
        s.brands.put(target.m_20148_(), new Brand(sun));
        msg(sp, (sun ? "§6Sun" : "§9Moon") + " §fbrand on " + target.m_7755_().getString());
        return true;
    }

    private static void tickBrands(ServerPlayer sp, State s) {
        if (s.brands.isEmpty() || !(sp.m_9236_() instanceof ServerLevel sl)) return;
        Iterator<Map.Entry<UUID, Brand>> it = s.brands.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<UUID, Brand> en = it.next();
            if (!(sl.m_8791_(en.getKey()) instanceof LivingEntity e) || !e.m_6084_()) {
                it.remove();
                continue;
            }
            Brand b = en.getValue();
            // Particles every 4 ticks, but the fuse counts down every tick.
            if (sp.f_19797_ % 4 == 0) {
                sl.m_8767_(b.sun ? ParticleTypes.f_123744_ : ParticleTypes.f_123745_,
                        e.m_20185_(), e.m_20186_() + 1, e.m_20189_(), 3, 0.3, 0.5, 0.3, 0.01);
            }
            if (--b.fuse <= 0) {
                it.remove();
                // A lone brand that runs out goes off alone at the target's feet.
                explode(sp, sl, e.m_20182_(), false);
            }
        }
        // Pairs are checked every other tick.
        if (sp.f_19797_ % 2 != 0) return;
        // One sun and moon pair per check: the blast centres between them.
        for (Map.Entry<UUID, Brand> a : s.brands.entrySet()) {
            if (!a.getValue().sun || !(sl.m_8791_(a.getKey()) instanceof LivingEntity sunE)) continue;
            for (Map.Entry<UUID, Brand> b : s.brands.entrySet()) {
                if (b.getValue().sun || !(sl.m_8791_(b.getKey()) instanceof LivingEntity moonE)) continue;
                // Squared compare: sun and moon count as touching within MARK_TOUCH blocks.
                if (sunE.m_20280_(moonE) > MARK_TOUCH * MARK_TOUCH) continue;
                s.brands.remove(sunE.m_20148_());
                s.brands.remove(moonE.m_20148_());
                // The blast centres at the midpoint: a sun at x 0 and a moon at x 1.5 blow at x
                // 0.75.
                explode(sp, sl, sunE.m_20182_().m_82549_(moonE.m_20182_()).m_82490_(0.5), true);
                // Returning right after removing two entries keeps both loops off a map that was
                // just changed. Any other pair waits for the next check.
                return;
            }
        }
    }

    private static void explode(ServerPlayer sp, ServerLevel sl, Vec3 p, boolean pair) {
        // Damage is scaled by the user's Hatsu damage multiplier. The caster, armor stands, allies
        // and players failing the mode checks are spared.
        ChrolloEntity.explodeMark(sp, sl, p, pair, e -> e != sp && e.m_6084_() && !(e instanceof ArmorStand)
                        && !(e instanceof Player pl && (pl.m_7500_() || pl.m_5833_()))
                        && !AllianceUtils.isAlly(e, sp),
                (e, damage) -> Vows.hatsuHurt(e, sl.m_269111_().m_269075_(sp), damage * Vows.hatsuDamageMult(sp)));
    }

    // ------------------------------------------------------------------ stealing

    /**
     * Someone's hand on a dropped book: the owner picks it up as usual, anyone else never does,
     * and a player whose Hatsu has a page loses it to the book's owner.
     */
    public static boolean onBookTouched(Player toucher, ItemEntity item) {
        ItemStack st = item.m_32055_();
        if (!isBook(st)) return false;
        UUID owner = bookOwner(st);
        // Returning false lets the pickup go ahead as usual. This covers the owner and books with
        // no owner tag.
        if (owner == null || owner.equals(toucher.m_20148_())) return false;
        if (toucher instanceof ServerPlayer victim && victim.m_20194_() != null) {
            ServerPlayer hunter = victim.m_20194_().m_6846_().m_11259_(owner);
            // A steal needs the owner online. Either way the toucher can't take the book.
            if (hunter != null) steal(hunter, victim);
        }
        return true;
    }

    private static void steal(ServerPlayer hunter, ServerPlayer victim) {
        Combat hc = Combat.get(hunter), vc = Combat.get(victim);
        // The owner must still be a Skill Hunter and the toucher must have Nen unlocked.
        if (hc == null || vc == null || !vc.hasNenUnlocked() || !isHunter(hunter, hc)) return;
        // Only from an owner whose book is out, and never a Skill Hunter's own Hatsu.
        NenAddonData hd = NenAddonData.get(hunter);
        // No steal while the owner's book is stowed. A Skill Hunter victim is never robbed, even
        // one running a stolen Hatsu.
        if (hd.bookState == 0 || isHunter(victim, vc)) return;
        Page page = Page.ofKit(vc.getCurrentKit());
        if (page == null) return;
        // Stealing a page already held leaves the mask unchanged, but the victim still loses their
        // Hatsu.
        hd.stolenMask |= 1 << page.ordinal();
        hd.markSync();
        // Saved right away rather than marked for a later save.
        hd.save();
        // The victim loses the Hatsu as if it had never been chosen.
        HatsuCatalog.clearAll(victim, vc);
        vc.setKit(1);
        victim.getPersistentData().m_128473_("HxHCraft_HatsuAbility");
        if (hunter.m_9236_() instanceof ServerLevel sl) {
            sl.m_8767_(ParticleTypes.f_123809_, victim.m_20185_(), victim.m_20186_() + 1, victim.m_20189_(), 30, 0.4, 0.6, 0.4, 0.6);
        }
        victim.m_9236_().m_5594_(null, victim.m_20183_(), SoundEvents.f_11713_, SoundSource.PLAYERS, 1.0f, 0.6f);
        fx(hunter, hd, FX_FLIP);
        hunter.m_213846_(Component.m_237113_("§5Skill Hunter: §f" + victim.m_7755_().getString()
                + " laid a hand on the book. Page stolen: §d" + page.label));
        victim.m_213846_(Component.m_237113_("§4" + hunter.m_7755_().getString()
                + "'s book has stolen your Hatsu: " + page.label));
    }

    // ------------------------------------------------------------------ the host kit

    /** The stolen Hatsu to run: the open page in hand, else the bookmarked page; 0 for none. */
    private static int wantedKit(NenAddonData d) {
        if (d.bookState == 0) return 0;
        Page open = Page.of(d.activePage), mark = Page.of(d.bookmark);
        // The open page wins only while the book is open in hand. A bookmark runs in any book
        // state. With Bungee Gum bookmarked and Chains open in hand, Chains runs; closing the book
        // runs Bungee Gum.
        if (d.bookState == OPEN && d.bookHeld && open != null && open.kit != 0 && has(d.stolenMask, open)) {
            return open.kit;
        }
        if (mark != null && mark.kit != 0 && has(d.stolenMask, mark)) return mark.kit;
        return 0;
    }

    /** Switches the player's kit to the stolen one, or back to Skill Hunter. */
    private static void runKit(ServerPlayer sp, Combat c, NenAddonData d, int want) {
        if (c == null) return;
        if (want != 0) {
            // setKit only runs on a change, so the kit isn't reset every tick.
            if (c.getCurrentKit() != want) c.setKit(want);
            if (!d.hostKit || d.stolenKit != want) {
                d.hostKit = true;
                d.stolenKit = want;
                d.markSync();
                d.markSave();
            }
        } else if (d.hostKit) {
            c.setKit(KIT);
            d.hostKit = false;
            d.stolenKit = 0;
            d.markSync();
            d.markSave();
            msg(sp, "§7The stolen Hatsu goes back into the book");
        }
    }

    // ------------------------------------------------------------------ ticks

    public static void tick(ServerPlayer sp, Combat c, NenAddonData d) {
        if (!isHunter(sp, c)) {
            // A player who is no longer a Skill Hunter but still has a book out loses everything.
            if (d.bookState != 0) clear(sp);
            return;
        }
        State s = STATES.get(sp.m_20148_());
        if (d.bookState == 0) {
            // A book left from before (a relog) goes, and so does a stolen Hatsu still running.
            removeBooks(sp);
            runKit(sp, c, d, 0);
            return;
        }
        // Only the two hands count as holding the book.
        boolean held = isOwnerBook(sp.m_21205_(), sp) || isOwnerBook(sp.m_21206_(), sp);
        if (held != d.bookHeld) {
            d.bookHeld = held;
            d.markSync();
        }
        runKit(sp, c, d, wantedKit(d));
        // No State means no page was used yet, so there is no hold, disguise or brand to tick.
        if (s == null) return;
        if (s.holdPage != null) {
            if (!s.zHeld || d.bookState != OPEN || !d.bookHeld) {
                s.holdPage = null;
            } else if (++s.holdTicks == BOOKMARK_HOLD_TICKS) {
                bookmark(sp, d, s.holdPage);
                s.holdPage = null;
            }
        }
        if (s.partner != null) {
            // A partner in another level counts as gone.
            Entity partner = sp.m_9236_() instanceof ServerLevel sl ? sl.m_8791_(s.partner) : null;
            if (!(partner instanceof LivingEntity le) || !le.m_6084_()) {
                endDisguise(sp, s);
                msg(sp, "§7Convert Hands: your own face again");
            } else if (sp.f_19797_ % 10 == 0) {
                redirectAggro(sp, le);
            }
        }
        tickBrands(sp, s);
    }

    /** Closes the book and drops everything of this player's: on death, logout, Zetsu, Nen loss or a new Hatsu. */
    public static void clear(Player p) {
        // The state is removed before the type check, so any player's entry is dropped.
        State s = STATES.remove(p.m_20148_());
        if (!(p instanceof ServerPlayer sp)) return;
        NenAddonData d = NenAddonData.peek(sp);
        if (d != null) {
            putAway(sp, d, s);
        } else if (s != null) {
            endDisguise(sp, s);
            releaseFakes(sp.m_20194_(), s);
        }
    }
}
