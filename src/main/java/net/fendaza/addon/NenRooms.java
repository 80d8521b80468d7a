package net.fendaza.addon;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Saved data for the Nen dimension: each player's rooms, laid out one per plot on a grid,
 * together with captives, return spots and the portals players have placed.
 */
public final class NenRooms extends SavedData {

    /** The dedicated dimension, registered by this mod's own datapack. */
    public static final ResourceKey<Level> DIM = ResourceKey.m_135785_(Registries.f_256858_,
            ResourceLocation.fromNamespaceAndPath("fendaza", "nen_dimension"));

    private static final String NAME = "fendaza_nen_rooms";

    /** The floor block of every room sits at this altitude. */
    public static final int FLOOR_Y = 63;

    /** Plots per row of the dimension-wide grid. */
    private static final int GRID = 8;
    /** Distance between plot origins — comfortably more than the largest possible room. */
    private static final int SPACING = 512;

    public static final class Room {
        public final int id;
        public final UUID owner;
        public final int sx;
        public final int sy;
        public final int sz;
        /** False until the room's shell has been placed in the dimension. */
        public boolean built;
        /** Where this room's exit leads, if it has been linked to a portal. */
        public Link link;

        Room(int id, UUID owner, int sx, int sy, int sz, boolean built) {
            this.id = id;
            this.owner = owner;
            this.sx = sx;
            this.sy = sy;
            this.sz = sz;
            this.built = built;
        }

        /** X of the room interior's west edge; the wall sits one block further west. */
        public int ox() {
            // Plot ids fill rows of GRID: id 9 sits at x 512, z 512. Ids beyond 63 keep extending
            // z, since nextId never wraps.
            return (id % GRID) * SPACING;
        }

        /** Z of the room interior's north edge; the interior runs +z from here. */
        public int oz() {
            return (id / GRID) * SPACING;
        }

        public double cx() {
            return ox() + sx / 2.0;
        }

        public double cz() {
            return oz() + sz / 2.0;
        }

        public String size() {
            return sx + "x" + sy + "x" + sz;
        }

        /** Standing just inside the entrance portal, facing into the room. */
        public Vec3 entrance() {
            return new Vec3(cx(), FLOOR_Y + 1.0, oz() + 2.5);
        }

        /** The exit portal, on the wall behind the entrance. */
        public Vec3 exitCentre() {
            // The 0.06 offset sets the exit just inside the interior's north edge, so it sits flat
            // against the wall rather than inside the wall block.
            return new Vec3(cx(), FLOOR_Y + 2.0, oz() + 0.06);
        }

        /** A random interior floor spot, kept clear of walls and the two portal ends. */
        public Vec3 randomSpot(Random rnd) {
            // Math.max keeps the range positive for the smallest rooms; with sx 7 the x span is 4,
            // from ox + 1.5 to ox + 5.5. The z side skips 3.5 blocks at the entrance end and 1.5
            // at the far wall.
            return new Vec3(ox() + 1.5 + rnd.nextDouble() * Math.max(0.1, sx - 3), FLOOR_Y + 1.0,
                    oz() + 3.5 + rnd.nextDouble() * Math.max(0.1, sz - 5));
        }
    }

    /** Where an entity goes back to — dimension, position and heading. */
    public record Return(String dim, double x, double y, double z, float yaw) {
        CompoundTag toTag() {
            CompoundTag t = new CompoundTag();
            t.m_128359_("dim", dim);
            t.m_128347_("x", x);
            t.m_128347_("y", y);
            t.m_128347_("z", z);
            t.m_128350_("yaw", yaw);
            return t;
        }

        static Return fromTag(CompoundTag t) {
            return new Return(t.m_128461_("dim"), t.m_128459_("x"), t.m_128459_("y"), t.m_128459_("z"),
                    t.m_128457_("yaw"));
        }

        /** The entity's current position and heading as a return. */
        public static Return of(Entity e) {
            return new Return(e.m_9236_().m_46472_().m_135782_().toString(),
                    e.m_20185_(), e.m_20186_(), e.m_20189_(), e.m_146908_());
        }
    }

    /** Where a linked room's exit leads: the portal it was linked to and the spot beside it. */
    public record Link(UUID portal, Return spot) {}

    /** The link for a portal: in front of a wall portal, above a floor one, below a ceiling one. */
    public static Link linkFor(HideSeekPortalEntity p) {
        Direction f = p.facing();
        double x = p.m_20185_();
        double y = p.m_20186_();
        double z = p.m_20189_();
        float yaw = 0f;
        if (f.m_122434_().m_122479_()) {
            x += f.m_122429_() * 1.3;
            z += f.m_122431_() * 1.3;
            y -= 1.0;
            yaw = f.m_122435_();
        } else {
            // A floor/ceiling pad: drop the traveller just in front of it.
            if (f == Direction.UP) y += 0.1; else y -= 2.1;
        }
        return new Link(p.m_20148_(), new Return(p.m_9236_().m_46472_().m_135782_().toString(), x, y, z, yaw));
    }

    /** Someone held in a room, and by whom. */
    public record Captive(UUID owner, int room) {}

    /** What is needed to find a Key portal again, even once it has left the world. */
    private record PortalRef(UUID id, String dim) {}

    private final Map<Integer, Room> rooms = new TreeMap<>();
    private int nextId = 0;
    /** Which of their rooms each player has selected. */
    private final Map<UUID, Integer> selected = new HashMap<>();
    /** Where each entity goes back to when it leaves a room. */
    private final Map<UUID, Return> returns = new HashMap<>();
    /** Who is being held, by whom and in which room. */
    private final Map<UUID, Captive> captives = new HashMap<>();
    /** Every Key portal each player has and not yet closed — the cap's ledger. */
    private final Map<UUID, List<PortalRef>> portals = new HashMap<>();
    /** The spot each player's Key leads to by default — refreshed every time they mark a destination. */
    private final Map<UUID, Link> marks = new HashMap<>();
    /** Anti re-entry cooldown so walking onto the pad does not immediately kick you back out. */
    private static final Map<UUID, Long> LOCK = new ConcurrentHashMap<>();

    public static NenRooms get(MinecraftServer server) {
        return server.m_129783_().m_8895_().m_164861_(NenRooms::load, NenRooms::new, NAME);
    }

    public static ServerLevel nen(MinecraftServer server) {
        return server.m_129880_(DIM);
    }

    public static boolean isNen(Level level) {
        return level != null && level.m_46472_().equals(DIM);
    }

    public static NenRooms load(CompoundTag tag) {
        NenRooms d = new NenRooms();
        d.nextId = tag.m_128451_("next");
        for (Tag t : tag.m_128437_("rooms", 10)) {
            CompoundTag r = (CompoundTag) t;
            Room room = new Room(r.m_128451_("id"), r.m_128342_("owner"), r.m_128451_("sx"), r.m_128451_("sy"),
                    r.m_128451_("sz"), r.m_128471_("built"));
            if (r.m_128403_("linkId")) {
                room.link = new Link(r.m_128342_("linkId"), Return.fromTag(r.m_128469_("linkSpot")));
            }
            d.rooms.put(room.id, room);
        }
        for (Tag t : tag.m_128437_("selected", 10)) {
            CompoundTag s = (CompoundTag) t;
            d.selected.put(s.m_128342_("who"), s.m_128451_("room"));
        }
        for (Tag t : tag.m_128437_("returns", 10)) {
            CompoundTag r = (CompoundTag) t;
            d.returns.put(r.m_128342_("who"), Return.fromTag(r));
        }
        for (Tag t : tag.m_128437_("captives", 10)) {
            CompoundTag c = (CompoundTag) t;
            d.captives.put(c.m_128342_("who"), new Captive(c.m_128342_("owner"), c.m_128451_("room")));
        }
        for (Tag t : tag.m_128437_("portals", 10)) {
            CompoundTag p = (CompoundTag) t;
            d.portals.computeIfAbsent(p.m_128342_("owner"), k -> new ArrayList<>())
                    .add(new PortalRef(p.m_128342_("id"), p.m_128461_("dim")));
        }
        return d;
    }

    @Override
    public CompoundTag m_7176_(CompoundTag tag) {
        tag.m_128405_("next", nextId);
        ListTag rl = new ListTag();
        for (Room r : rooms.values()) {
            CompoundTag t = new CompoundTag();
            t.m_128405_("id", r.id);
            t.m_128362_("owner", r.owner);
            t.m_128405_("sx", r.sx);
            t.m_128405_("sy", r.sy);
            t.m_128405_("sz", r.sz);
            t.m_128379_("built", r.built);
            if (r.link != null) {
                t.m_128362_("linkId", r.link.portal());
                t.m_128365_("linkSpot", r.link.spot().toTag());
            }
            rl.add(t);
        }
        tag.m_128365_("rooms", rl);
        ListTag sl = new ListTag();
        selected.forEach((who, room) -> {
            CompoundTag t = new CompoundTag();
            t.m_128362_("who", who);
            t.m_128405_("room", room);
            sl.add(t);
        });
        tag.m_128365_("selected", sl);
        ListTag ret = new ListTag();
        returns.forEach((who, r) -> {
            CompoundTag t = r.toTag();
            t.m_128362_("who", who);
            ret.add(t);
        });
        tag.m_128365_("returns", ret);
        ListTag cl = new ListTag();
        captives.forEach((who, c) -> {
            CompoundTag t = new CompoundTag();
            t.m_128362_("who", who);
            t.m_128362_("owner", c.owner());
            t.m_128405_("room", c.room());
            cl.add(t);
        });
        tag.m_128365_("captives", cl);
        ListTag pl = new ListTag();
        portals.forEach((owner, list) -> {
            for (PortalRef p : list) {
                CompoundTag t = new CompoundTag();
                t.m_128362_("owner", owner);
                t.m_128362_("id", p.id());
                t.m_128359_("dim", p.dim());
                pl.add(t);
            }
        });
        tag.m_128365_("portals", pl);
        return tag;
    }

    // --- rooms ---

    /** How many rooms someone of this Hatsu level may own, capped at 16. */
    public static int maxRooms(int hatsuLevel) {
        // The cap is a quarter of the grid: 8 * 8 / 4 = 16. Level 26 gives 2 + 16 / 8 = 4 rooms;
        // levels 10 and below give 2.
        return Math.min(Tuning.HIDESEEK_MAX_ROOMS, Tuning.HIDESEEK_BASE_ROOMS
                + Math.max(0, hatsuLevel - Tuning.HIDESEEK_MIN_LEVEL) / Tuning.HIDESEEK_LEVELS_PER_ROOM);
    }

    // --- marks ---

    /** Where this player's Master Key leads by default, or null if it has no destination yet. */
    public Link marked(UUID owner) {
        return marks.get(owner);
    }

    public void mark(UUID owner, Link l) {
        marks.put(owner, l);
    }

    /** A doorway is gone for good — forget it, and every room link that used it. */
    private void portalGone(UUID portalId) {
        // Room links are cleared too, so a room exit never leads to a closed portal; it falls back
        // to the saved return.
        marks.values().removeIf(l -> l.portal().equals(portalId));
        for (Room r : rooms.values()) {
            if (r.link != null && r.link.portal().equals(portalId)) {
                r.link = null;
                m_77762_();
            }
        }
    }

    public Room room(int id) {
        return rooms.get(id);
    }

    public List<Room> roomsOf(UUID owner) {
        List<Room> out = new ArrayList<>();
        for (Room r : rooms.values()) {
            if (r.owner.equals(owner)) out.add(r);
        }
        return out;
    }

    /** Plans a room — nothing is placed in the dimension until a visit actually needs it. */
    public Room createRoom(UUID owner, int hatsuLevel) {
        if (roomsOf(owner).size() >= maxRooms(hatsuLevel)) return null;
        // The seed mixes the owner with the next id, so the same player gets a different layout
        // for each new room but the same layout on replay of that id.
        Random rnd = new Random(owner.getLeastSignificantBits() * 31L + nextId * 0x9E3779B97F4A7C15L);
        // Always at least 7 across and odd-sized, so the room has a single centre block in
        // either direction.
        int sizeSteps = 14; // 7..33, step 2
        // rnd.nextInt(14) gives 0..13, so sx runs 7, 9, ... 33; odd sizes keep cx() on a block
        // centre, e.g. sx 9 gives ox + 4.5.
        int sx = Tuning.ROOM_MIN_SIZE + 2 * rnd.nextInt(sizeSteps);
        int sz = Tuning.ROOM_MIN_SIZE + 2 * rnd.nextInt(sizeSteps);
        // Height runs 5..17; with the floor at FLOOR_Y and the ceiling at FLOOR_Y + 1 + sy, the
        // shell stays far below build height.
        int sy = Tuning.ROOM_MIN_HEIGHT + rnd.nextInt(13);
        Room r = new Room(nextId++, owner, sx, sy, sz, false);
        rooms.put(r.id, r);
        selected.put(owner, r.id);
        m_77762_();
        return r;
    }

    /** The room this player has selected, falling back to their first room or a new one. */
    public Room selectedRoom(UUID owner, int hatsuLevel) {
        Integer id = selected.get(owner);
        Room r = id == null ? null : rooms.get(id);
        if (r != null && r.owner.equals(owner)) return r;
        List<Room> mine = roomsOf(owner);
        if (!mine.isEmpty()) {
            select(owner, mine.get(0).id);
            return mine.get(0);
        }
        return createRoom(owner, hatsuLevel);
    }

    public void select(UUID owner, int roomId) {
        selected.put(owner, roomId);
        m_77762_();
    }

    /** Selects the next room owned by this player, wrapping around. */
    public Room cycle(UUID owner) {
        List<Room> mine = roomsOf(owner);
        if (mine.isEmpty()) return null;
        Integer cur = selected.get(owner);
        int idx = 0;
        for (int i = 0; i < mine.size(); i++) {
            if (cur != null && mine.get(i).id == cur) idx = i;
        }
        Room next = mine.get((idx + 1) % mine.size());
        select(owner, next.id);
        return next;
    }

    public String describe(Room r) {
        List<Room> mine = roomsOf(r.owner);
        int idx = 1;
        for (int i = 0; i < mine.size(); i++) if (mine.get(i).id == r.id) idx = i + 1;
        return "Room " + idx + "/" + mine.size() + " (" + r.size() + ")";
    }

    /** Builds the room's shell on first use and makes sure its exit portal exists. */
    public void ensureBuilt(ServerLevel nen, Room r) {
        if (!r.built) {
            build(nen, r);
            r.built = true;
            m_77762_();
        }
        // Spawn the exit portal if there is none at its spot.
        Vec3 c = r.exitCentre();
        // The exit is looked for, not tracked, so a removed or missing exit is respawned on every
        // entry; a second one is never added while one is within 1.5 blocks.
        if (nen.m_45976_(HideSeekPortalEntity.class, new AABB(c, c).m_82400_(1.5)).isEmpty()) {
            HideSeekPortalEntity exit = new HideSeekPortalEntity(HxHEntities.HIDE_SEEK_PORTAL.get(), nen);
            exit.configure(Direction.SOUTH, c, true, r.id, null);
            nen.m_7967_(exit);
        }
    }

    /** Whether a wall coordinate lies on a guide line: the edges and every sixth block. */
    private static boolean isLine(int c, int size) {
        // Local coordinates run -1..size, so c + 1 counts from the wall; every sixth block from
        // the wall becomes a line, as do both walls.
        return c == -1 || c == size || Math.floorMod(c + 1, 6) == 0;
    }

    private static void build(ServerLevel nen, Room r) {
        int ox = r.ox();
        int oz = r.oz();
        // Every chunk touched by the shell, walls included, is loaded first so setBlock never hits
        // an unloaded chunk; >> 4 is floor division by 16, so it also works for negative
        // coordinates.
        for (int cx = (ox - 1) >> 4; cx <= (ox + r.sx) >> 4; cx++) {
            for (int cz = (oz - 1) >> 4; cz <= (oz + r.sz) >> 4; cz++) nen.m_6325_(cx, cz);
        }
        BlockState white = Blocks.f_50542_.m_49966_();
        BlockState line = Blocks.f_50545_.m_49966_();
        BlockPos.MutableBlockPos p = new BlockPos.MutableBlockPos();
        for (int lx = -1; lx <= r.sx; lx++) {
            for (int ly = -1; ly <= r.sy; ly++) {
                for (int lz = -1; lz <= r.sz; lz++) {
                    boolean fx = lx == -1 || lx == r.sx;
                    boolean fy = ly == -1 || ly == r.sy;
                    boolean fz = lz == -1 || lz == r.sz;
                    // Only blocks with at least one coordinate on a face are placed; the interior
                    // is left untouched.
                    if (!(fx || fy || fz)) continue; // hollow
                    boolean grid = (fx && (isLine(ly, r.sy) || isLine(lz, r.sz)))
                            || (fy && (isLine(lx, r.sx) || isLine(lz, r.sz)))
                            || (fz && (isLine(lx, r.sx) || isLine(ly, r.sy)));
                    p.m_122178_(ox + lx, FLOOR_Y + 1 + ly, oz + lz);
                    // Flag 18 sends the change to clients without notifying neighbours, which
                    // keeps building a large shell cheap.
                    nen.m_7731_(p, grid ? line : white, 18);
                }
            }
        }
    }

    // --- movement ---

    /** Finds a clear place with solid ground near the target, or the target itself if there is none. */
    public static Vec3 safeSpot(ServerLevel level, Entity e, Vec3 want) {
        AABB base = e.m_20191_();
        Vec3 cur = e.m_20182_();
        int[] dys = {0, 1, -1, 2, -2, 3};
        for (int r = 0; r <= 3; r++) {
            for (int dx = -r; dx <= r; dx++) {
                for (int dz = -r; dz <= r; dz++) {
                    // Only the ring at Chebyshev distance r is tested, so nearer spots are always
                    // tried before farther ones.
                    if (Math.max(Math.abs(dx), Math.abs(dz)) != r) continue;
                    for (int dy : dys) {
                        Vec3 p = new Vec3(want.f_82479_ + dx, want.f_82480_ + dy, want.f_82481_ + dz);
                        AABB box = base.m_82386_(p.f_82479_ - cur.f_82479_, p.f_82480_ - cur.f_82480_,
                                p.f_82481_ - cur.f_82481_);
                        // Clear space to stand in, with something solid under the feet.
                        if (level.m_45756_(e, box) && !level.m_45756_(e, box.m_82386_(0, -0.51, 0))) {
                            return p;
                        }
                    }
                }
            }
        }
        return want;
    }

    /**
     * Moves an entity into the target level at a given position — one call for all entities,
     * without duplicating the cross-dimension plumbing. Returns whether the move succeeded.
     */
    public static boolean moveTo(Entity e, ServerLevel to, Vec3 pos, float yaw, float pitch) {
        to.m_46745_(BlockPos.m_274446_(pos)); // preload the destination chunk before the move
        // Fall distance is cleared so arriving does not carry over damage from the fall before the
        // move.
        e.f_19789_ = 0.0f;
        if (e instanceof ServerPlayer sp) {
            sp.m_8999_(to, pos.f_82479_, pos.f_82480_, pos.f_82481_, yaw, pitch);
            return true;
        }
        // A non-player that cannot change dimension is refused here, so callers can roll back
        // whatever they recorded.
        if (e.m_9236_() != to && !e.m_6072_()) {
            return false;
        }
        return e.m_264318_(to, pos.f_82479_, pos.f_82480_, pos.f_82481_, Set.of(), yaw, pitch);
    }

    private static void whoosh(ServerLevel level, Vec3 at) {
        level.m_6263_(null, at.f_82479_, at.f_82480_, at.f_82481_, SoundEvents.f_11852_, SoundSource.PLAYERS, 0.8f,
                0.7f);
        level.m_8767_(ParticleTypes.f_123760_, at.f_82479_, at.f_82480_ + 1.0, at.f_82481_, 30, 0.4, 0.8, 0.4, 0.2);
    }

    private static void say(Entity e, String text) {
        if (e instanceof ServerPlayer sp) {
            sp.m_5661_(Component.m_237113_(text), true);
        }
    }

    // --- touching portals ---

    /** An entity walked into a Key portal — enter the room, or step back out through an exit. */
    public static void touch(HideSeekPortalEntity portal, Entity e) {
        MinecraftServer server = e.m_20194_();
        if (server == null || e.m_20159_() || e.m_20160_()) {
            return;
        }
        long now = e.m_9236_().m_46467_();
        Long until = LOCK.get(e.m_20148_());
        // The lock keys on entity UUID with game time, so each touch within 40 ticks of the last
        // move is ignored, whichever portal it is.
        if (until != null && until > now) {
            return;
        }
        // The lock is set before any check below, so even a refused touch blocks retries for 40
        // ticks.
        LOCK.put(e.m_20148_(), now + 40L);

        ServerLevel nen = nen(server);
        if (nen == null) {
            say(e, "§cThe Nen dimension is missing (is the mod's data pack loaded?)");
            return;
        }
        NenRooms rooms = NenRooms.get(server);
        boolean captive = rooms.captives.containsKey(e.m_20148_());

        // Captives are refused at both kinds of portal; they leave only through release or
        // leave().
        if (portal.isExit()) {
            if (captive) {
                say(e, "§7The circle will not open for you");
                return;
            }
            rooms.leave(e, rooms.room(portal.room()));
            return;
        }
        if (captive) {
            say(e, "§7The circle will not open for you");
            return;
        }

        Room r = rooms.room(portal.room());
        if (r == null) {
            say(e, "§7This circle leads nowhere. Connect it to a room with a Master Key");
            return;
        }
        rooms.ensureBuilt(nen, r);

        ServerLevel from = (ServerLevel) e.m_9236_();
        // The previous return is kept so a failed move can put it back rather than leave a return
        // that was never used.
        Return prev = rooms.returns.get(e.m_20148_());
        boolean inside = isNen(from);
        if (!inside) {
            // Only an entry from OUTSIDE records a return — stepping from one doorway to another
            // inside the dimension must keep the original spot to come home to.
            Direction f = portal.facing();
            Vec3 want;
            if (f.m_122434_().m_122479_()) {
                want = new Vec3(portal.m_20185_() + f.m_122429_() * 1.3, e.m_20186_(),
                        portal.m_20189_() + f.m_122431_() * 1.3);
            } else {
                // For a floor or ceiling pad the return is two blocks along the entity's look
                // direction, horizontally only.
                want = e.m_20182_().m_82520_(e.m_20154_().f_82479_ * 2.0, 0.0, e.m_20154_().f_82481_ * 2.0);
            }
            Vec3 back = safeSpot(from, e, want);
            rooms.returns.put(e.m_20148_(),
                    new Return(from.m_46472_().m_135782_().toString(), back.f_82479_, back.f_82480_, back.f_82481_,
                            e.m_146908_()));
            rooms.m_77762_();
        }
        whoosh(from, e.m_20182_());
        Vec3 in = r.entrance();
        if (!moveTo(e, nen, in, 0f, 0f)) {
            // Inside the dimension nothing was recorded, so there is nothing to roll back.
            if (!inside) {
                if (prev == null) {
                    rooms.returns.remove(e.m_20148_());
                } else {
                    rooms.returns.put(e.m_20148_(), prev);
                }
                rooms.m_77762_();
            }
            return;
        }
        whoosh(nen, in);
        say(e, "§b" + rooms.describe(r));
    }

    /** Sends an entity back to its saved return, or its bed, or the world spawn. */
    public void leave(Entity e) {
        leave(e, null);
    }

    /**
     * Leaves a room. If the room left through is linked, the entity goes to the link's spot;
     * otherwise to its saved return, then its bed, then the world spawn.
     */
    public void leave(Entity e, Room via) {
        MinecraftServer server = e.m_20194_();
        if (server == null) {
            return;
        }
        Return back = returns.get(e.m_20148_());
        if (via != null && via.link != null) {
            back = via.link.spot();
            // A link inside the Nen dimension leads to another room, so the way back out is kept.
            if (ResourceLocation.m_135820_(back.dim()) == null
                    || !DIM.m_135782_().toString().equals(back.dim())) {
                returns.remove(e.m_20148_());
            }
        } else {
            returns.remove(e.m_20148_());
        }
        m_77762_();
        // The lock is set at the start point too, so arriving next to a portal does not send the
        // entity straight back.
        LOCK.put(e.m_20148_(), e.m_9236_().m_46467_() + 40L);
        whoosh((ServerLevel) e.m_9236_(), e.m_20182_());
        ServerLevel dest = null;
        Vec3 pos = null;
        float yaw = e.m_146908_();
        if (back != null) {
            ResourceLocation id = ResourceLocation.m_135820_(back.dim());
            dest = id == null ? null : server.m_129880_(ResourceKey.m_135785_(Registries.f_256858_, id));
            pos = new Vec3(back.x(), back.y(), back.z());
            yaw = back.yaw();
            if (dest != null) {
                // The chunk is loaded before safeSpot so its collision checks see real blocks.
                dest.m_46745_(BlockPos.m_274446_(pos));
                pos = safeSpot(dest, e, pos);
            }
        }
        // An unknown or unloaded dimension falls through to the bed, then to the overworld spawn.
        if (dest == null) {
            if (e instanceof ServerPlayer sp && sp.m_8961_() != null) {
                dest = server.m_129880_(sp.m_8963_());
                if (dest != null) pos = Vec3.m_82539_(sp.m_8961_());
            }
            if (dest == null) {
                dest = server.m_129783_();
                pos = Vec3.m_82539_(dest.m_220360_());
            }
        }
        moveTo(e, dest, pos, yaw, 0f);
        whoosh(dest, pos);
    }

    // --- captives ---

    /** Drops an item stack at a random spot in the room. */
    public void dropIn(MinecraftServer server, Room r, ItemStack stack) {
        ServerLevel nen = nen(server);
        if (nen == null || stack.m_41619_()) return;
        ensureBuilt(nen, r);
        Vec3 p = r.randomSpot(new Random());
        ItemEntity item = new ItemEntity(nen, p.f_82479_, p.f_82480_ + 0.5, p.f_82481_, stack);
        // A short pickup delay so the item is not grabbed the instant it lands.
        item.m_32010_(10);
        nen.m_7967_(item);
    }

    public boolean isCaptive(UUID id) {
        return captives.containsKey(id);
    }

    public Captive captiveInfo(UUID id) {
        return captives.get(id);
    }

    /** Moves an entity into a room; living ones are held there as captives with their way back saved. */
    public boolean capture(MinecraftServer server, Entity e, Room r, UUID captor, boolean living) {
        ServerLevel nen = nen(server);
        if (nen == null) return false;
        ensureBuilt(nen, r);
        // An entity already in the dimension keeps whatever way back it had.
        Return back = isNen(e.m_9236_()) ? null : Return.of(e);
        ServerLevel from = (ServerLevel) e.m_9236_();
        UUID id = e.m_20148_();
        whoosh(from, e.m_20182_());
        // If the move fails nothing is recorded, so a captive entry always belongs to an entity
        // that really arrived.
        if (!moveTo(e, nen, r.randomSpot(new Random()), e.m_146908_(), 0f)) {
            return false;
        }
        if (living) {
            captives.put(id, new Captive(captor, r.id));
            if (back != null) returns.put(id, back);
            m_77762_();
        }
        return true;
    }

    /**
     * Sets someone free — with sendHome, if they are in the dimension right now, they are sent
     * back; later arrivals are not chased.
     */
    public void release(MinecraftServer server, UUID id, boolean sendHome) {
        // Only a real captive is released; an unknown id changes nothing and sends no one home.
        if (captives.remove(id) == null) return;
        m_77762_();
        if (!sendHome) return;
        ServerLevel nen = nen(server);
        Entity e = nen == null ? null : nen.m_8791_(id);
        if (e != null) {
            leave(e);
        }
    }

    public void releaseAllOf(MinecraftServer server, UUID owner) {
        // Ids are gathered first because release() removes from captives, which cannot be done
        // while iterating it.
        List<UUID> ids = new ArrayList<>();
        captives.forEach((who, c) -> {
            if (c.owner().equals(owner)) ids.add(who);
        });
        for (UUID id : ids) {
            release(server, id, true);
        }
    }

    /** Frees everyone held in a room without sending them back, and returns how many. */
    public int releaseRoom(MinecraftServer server, int roomId) {
        List<UUID> ids = new ArrayList<>();
        captives.forEach((who, c) -> {
            if (c.room() == roomId) ids.add(who);
        });
        for (UUID id : ids) {
            // These captives stay where they are; with sendHome false, release() never moves them.
            release(server, id, false);
        }
        return ids.size();
    }

    public void forget(UUID id) {
        if (captives.remove(id) != null) m_77762_();
        if (returns.remove(id) != null) m_77762_();
    }

    // --- portals ---

    /** Records a freshly placed Key portal, closing the oldest ones over the cap of eight. */
    public void registerPortal(MinecraftServer server, UUID owner, HideSeekPortalEntity portal) {
        List<PortalRef> list = portals.computeIfAbsent(owner, k -> new ArrayList<>());
        list.add(new PortalRef(portal.m_20148_(), portal.m_9236_().m_46472_().m_135782_().toString()));
        // The oldest portal, first in the list, is closed first; its marks and room links are
        // forgotten even when the entity itself cannot be found.
        while (list.size() > Tuning.HIDESEEK_MAX_PORTALS) {
            PortalRef old = list.remove(0);
            portalGone(old.id());
            Entity e = findPortal(server, old);
            // Only a portal in a loaded level can be found here; one that is not found leaves the
            // ledger anyway, since it was already removed from the list.
            if (e != null) e.m_146870_();
        }
        m_77762_();
    }

    public void unregisterPortal(UUID owner, UUID portalId) {
        portalGone(portalId);
        List<PortalRef> list = portals.get(owner);
        if (list == null) return;
        Iterator<PortalRef> it = list.iterator();
        while (it.hasNext()) {
            if (it.next().id().equals(portalId)) it.remove();
        }
        m_77762_();
    }

    /** Closes every Key portal a player owns, in whatever dimension it is. */
    public void closePortals(MinecraftServer server, UUID owner) {
        List<PortalRef> list = portals.remove(owner);
        if (list == null) return;
        for (PortalRef p : list) {
            // The whole list is detached first, so portalGone and removal see each portal exactly
            // once.
            portalGone(p.id());
            Entity e = findPortal(server, p);
            if (e != null) e.m_146870_();
        }
        m_77762_();
    }

    private static Entity findPortal(MinecraftServer server, PortalRef p) {
        ResourceLocation id = ResourceLocation.m_135820_(p.dim());
        ServerLevel lvl = id == null ? null : server.m_129880_(ResourceKey.m_135785_(Registries.f_256858_, id));
        return lvl == null ? null : lvl.m_8791_(p.id());
    }
}
