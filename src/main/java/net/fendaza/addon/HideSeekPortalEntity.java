package net.fendaza.addon;

import java.util.List;
import java.util.UUID;

import net.fendaza.abilities.Combat;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.network.NetworkHooks;

import org.joml.Vector3f;

/**
 * One painted Nen circle on a wall, either an entrance or a room's exit.
 * Living things touching it are handed to {@link NenRooms}; the owner's master
 * key tunes entrances to a room and links or releases exits.
 */
public class HideSeekPortalEntity extends Entity {
    /**
     * Facing is synced as a direction index; the value 6 set in the defaults means the circle has
     * not been configured yet.
     */
    private static final EntityDataAccessor<Integer> FACING =
            SynchedEntityData.m_135353_(HideSeekPortalEntity.class, EntityDataSerializers.f_135028_);
    /**
     * Exit or entrance; this decides whether the master key links and releases, or marks and
     * tunes.
     */
    private static final EntityDataAccessor<Boolean> EXIT =
            SynchedEntityData.m_135353_(HideSeekPortalEntity.class, EntityDataSerializers.f_135035_);
    /** Id of the room this circle is tuned to, or -1. */
    private static final EntityDataAccessor<Integer> ROOM =
            SynchedEntityData.m_135353_(HideSeekPortalEntity.class, EntityDataSerializers.f_135028_);

    /** Half-size of the painted circle (blocks from its centre). */
    private static final double HALF = 1.0;
    /** Hitbox depth behind the circle's plane. */
    private static final double BACK = 0.06;
    /** Hitbox depth in front of the circle's plane. */
    private static final double FRONT = 0.55;
    /** Blue dust particle colour. */
    private static final DustParticleOptions BLUE = new DustParticleOptions(new Vector3f(0.45f, 0.75f, 1f), 1.0f);

    /**
     * Cached facing. It stays null on a client until the synced FACING arrives, and refreshBox
     * does nothing while it is null.
     */
    private Direction dir;
    /**
     * Kept on the server only and never synced; it is null for circles loaded without an "Owner"
     * tag.
     */
    private UUID owner;

    public HideSeekPortalEntity(EntityType<?> type, Level level) {
        super(type, level);
        // Disables block collision, so the box can reach into the wall behind the circle.
        f_19811_ = true;
        // No gravity, so a circle painted on a wall stays where it was placed.
        m_20242_(true);
    }

    /** Sets facing, kind, room, owner and position of a freshly painted circle. */
    public void configure(Direction facing, Vec3 centre, boolean exit, int room, UUID owner) {
        // The direction is set before the position, because setting the position rebuilds the
        // hitbox and that needs the direction.
        this.dir = facing;
        this.f_19804_.m_135381_(FACING, facing.m_122411_());
        this.f_19804_.m_135381_(EXIT, exit);
        this.f_19804_.m_135381_(ROOM, room);
        this.owner = owner;
        m_6034_(centre.f_82479_, centre.f_82480_, centre.f_82481_);
    }

    /**
     * Falls back to SOUTH while the synced index is still the unconfigured 6, so callers never get
     * null.
     */
    public Direction facing() {
        if (dir != null) return dir;
        int v = f_19804_.m_135370_(FACING);
        return v >= 0 && v < 6 ? Direction.m_122376_(v) : Direction.SOUTH;
    }

    /** True for a room's exit circle, false for an entrance. */
    public boolean isExit() {
        return this.f_19804_.m_135370_(EXIT);
    }

    /** The room this circle leads to, or -1 if it isn't tuned to a room yet. */
    public int room() {
        return this.f_19804_.m_135370_(ROOM);
    }

    /** Tune (or un-tune, with -1) the circle to lead to a different room. */
    public void setRoom(int room) {
        this.f_19804_.m_135381_(ROOM, room);
    }

    public UUID owner() {
        return owner;
    }

    @Override
    protected void m_8097_() {
        // The defaults describe an unconfigured circle: no facing, an entrance, and no room.
        this.f_19804_.m_135372_(FACING, 6); // 6 = not configured yet
        this.f_19804_.m_135372_(EXIT, false);
        this.f_19804_.m_135372_(ROOM, -1);
    }

    @Override
    public void m_7350_(EntityDataAccessor<?> key) {
        super.m_7350_(key);
        if (FACING.equals(key)) {
            int v = f_19804_.m_135370_(FACING);
            if (v >= 0 && v < 6) {
                dir = Direction.m_122376_(v);
                refreshBox();
            }
        }
    }

    @Override
    public void m_6034_(double x, double y, double z) {
        super.m_6034_(x, y, z);
        refreshBox();
    }

    /** Not solid: entities move into it. */
    @Override
    public boolean m_5829_() {
        return false;
    }

    /** Never pushed, so it stays against its wall. */
    @Override
    public boolean m_6094_() {
        return false;
    }

    /** Box spanning HALF around the centre, thin behind the plane and deeper in
     *  front of it along the facing axis. */
    private void refreshBox() {
        if (dir == null) return;
        double x = m_20185_(), y = m_20186_(), z = m_20189_();
        double[] c = {x, y, z};
        double[] lo = {x - HALF, y - HALF, z - HALF};
        double[] hi = {x + HALF, y + HALF, z + HALF};
        // The axis ordinal picks the matching slot in the x, y, z arrays.
        int axis = dir.m_122434_().ordinal();
        // The box reaches 0.06 behind the centre and 0.55 in front of it. Facing +X from x=10, for
        // example, it spans 9.94 to 10.55 on x and 2 blocks on the other axes.
        if (dir.m_122421_() == Direction.AxisDirection.POSITIVE) {
            lo[axis] = c[axis] - BACK;
            hi[axis] = c[axis] + FRONT;
        } else {
            lo[axis] = c[axis] - FRONT;
            hi[axis] = c[axis] + BACK;
        }
        m_20011_(new AABB(lo[0], lo[1], lo[2], hi[0], hi[1], hi[2]));
    }

    @Override
    protected void m_7378_(CompoundTag tag) {
        // Facing is read without a range check, so a tag needs a valid "Facing" index.
        Direction d = Direction.m_122376_(tag.m_128451_("Facing"));
        this.dir = d;
        this.f_19804_.m_135381_(FACING, d.m_122411_());
        this.f_19804_.m_135381_(EXIT, tag.m_128471_("Exit"));
        // A missing "Room" tag means an untuned circle.
        this.f_19804_.m_135381_(ROOM, tag.m_128441_("Room") ? tag.m_128451_("Room") : -1);
        this.owner = tag.m_128403_("Owner") ? tag.m_128342_("Owner") : null;
        refreshBox();
    }

    @Override
    protected void m_7380_(CompoundTag tag) {
        // Saves through facing(), so a circle with no direction yet is written as SOUTH.
        tag.m_128405_("Facing", facing().m_122411_());
        tag.m_128379_("Exit", isExit());
        tag.m_128405_("Room", room());
        if (owner != null) tag.m_128362_("Owner", owner);
    }

    @Override
    public Packet<ClientGamePacketListener> m_5654_() {
        return NetworkHooks.getEntitySpawningPacket(this);
    }

    @Override
    public boolean m_6087_() {
        return !m_213877_();
    }

    @Override
    public void m_8119_() {
        super.m_8119_();
        // Touches are handled on the server only.
        if (!(m_9236_() instanceof ServerLevel sl)) return;
        // Every fifth of a second, hand each living thing touching the circle to NenRooms.
        if (f_19797_ % 4 == 0) {
            // Spectators, dead entities and armor stands are skipped, so only active living things
            // pass through.
            List<LivingEntity> touching = sl.m_6443_(LivingEntity.class, m_20191_(),
                    e -> e.m_6084_() && !e.m_5833_() && !(e instanceof ArmorStand));
            for (LivingEntity p : touching) NenRooms.touch(this, p);
        }
    }

    @Override
    public boolean m_6469_(DamageSource source, float amount) {
        // Clients never decide damage; a circle already removed ignores further hits.
        if (m_9236_().f_46443_ || m_213877_()) return false;
        // Damage that bypasses invulnerability always removes the circle, whoever or whatever
        // deals it.
        if (source.m_269533_(DamageTypeTags.f_268738_)) {
            // an admin's /kill (or a void fall) still clears it
            close();
            return true;
        }
        if (source.m_7639_() instanceof ServerPlayer p) {
            boolean mine = p.m_20148_().equals(owner);
            // Creative players can break any circle. The owner can break only their entrances;
            // exits survive hits from the owner too.
            if (p.m_7500_() || (mine && !isExit())) {
                close();
                return true;
            }
        }
        // Any other damage is refused and leaves the circle in place.
        return false;
    }

    private void close() {
        if (m_9236_() instanceof ServerLevel sl) {
            // The owner's portal record is dropped before the entity is removed. A circle with no
            // owner skips this step.
            if (owner != null && sl.m_7654_() != null)
                NenRooms.get(sl.m_7654_()).unregisterPortal(owner, m_20148_());
            sl.m_6263_(null, m_20185_(), m_20186_(), m_20189_(), SoundEvents.f_11738_, SoundSource.PLAYERS, 0.8f, 1.4f);
        }
        this.m_146870_();
    }

    @Override
    public InteractionResult m_6096_(Player player, InteractionHand hand) {
        ItemStack held = player.m_21120_(hand);
        // Only the master key does anything here; any other item passes the click through.
        if (!(held.m_41720_() instanceof MasterKeyItem)) {
            return InteractionResult.PASS;
        }
        // The client reports success right away so the hand swings, and all the real work happens
        // on the server.
        if (m_9236_().f_46443_) return InteractionResult.SUCCESS;
        if (!(player instanceof ServerPlayer sp) || sp.m_20194_() == null) {
            return InteractionResult.CONSUME;
        }
        // Only the key's owner may use it.
        UUID keyOwner = MasterKeyItem.ownerOf(held);
        // A key with no owner is refused the same way as a key that belongs to someone else.
        if (keyOwner == null || !keyOwner.equals(sp.m_20148_())) {
            sp.m_5661_(Component.m_237113_("§7This key is not yours"), true);
            return InteractionResult.CONSUME;
        }
        NenRooms rooms = NenRooms.get(sp.m_20194_());

        if (isExit()) {
            // On one of the owner's exits: crouch-use releases whoever is held in
            // the room; otherwise the exit is linked to the marked circle,
            // unlinked again, or described.
            NenRooms.Room r = rooms.room(room());
            // On an exit, ownership is checked through the room it leads to, not through the
            // circle's owner field.
            if (r == null || !r.owner.equals(keyOwner)) {
                sp.m_5661_(Component.m_237113_("§7This is not one of your rooms"), true);
                return InteractionResult.CONSUME;
            }
            if (sp.m_36341_()) {
                int n = rooms.releaseRoom(sp.m_20194_(), r.id);
                sp.m_5661_(Component.m_237113_("§b" + (n == 0
                        ? "Nobody is held in this room" : "Let " + n + " go: they can leave now")), true);
            } else {
                // A marked circle takes priority over unlinking, so using the key again with a
                // mark set relinks the exit instead of clearing it.
                NenRooms.Link marked = rooms.marked(keyOwner);
                if (marked != null) {
                    r.link = marked;
                    // Marks the saved data dirty, because the link was changed directly on the
                    // room.
                    rooms.m_77762_();
                    sp.m_5661_(Component.m_237113_("§bThis exit now leads to the circle you marked"), true);
                } else if (r.link != null) {
                    r.link = null;
                    rooms.m_77762_();
                    sp.m_5661_(Component.m_237113_(
                            "§bThis exit leads back to wherever each visitor came from again"), true);
                } else {
                    sp.m_5661_(Component.m_237113_("§b" + rooms.describe(r)
                            + " §7(mark a circle with crouch + key, then use the key here to link the exit to it)"),
                            true);
                }
            }
            return InteractionResult.CONSUME;
        }

        // Entrances with no owner can be tuned by anyone who holds their own key.
        if (owner != null && !owner.equals(sp.m_20148_())) {
            sp.m_5661_(Component.m_237113_("§7This circle is not yours"), true);
            return InteractionResult.CONSUME;
        }

        // On an entrance: crouch-use marks this circle as a link target;
        // otherwise the circle is tuned to the owner's selected room.
        if (sp.m_36341_()) {
            rooms.mark(keyOwner, NenRooms.linkFor(this));
            m_9236_().m_6263_(null, m_20185_(), m_20186_(), m_20189_(), SoundEvents.f_11871_,
                    SoundSource.PLAYERS, 0.8f, 1.2f);
            sp.m_5661_(Component.m_237113_(
                    "§bCircle marked. Use the key on a room's exit to link the exit to it"), true);
            return InteractionResult.CONSUME;
        }
        Combat cb = Combat.get(sp);
        // With no Combat data, the lookup uses Hatsu level 0.
        NenRooms.Room sel = rooms.selectedRoom(keyOwner, cb == null ? 0 : cb.getHatsuLevel());
        if (sel == null) {
            sp.m_5661_(Component.m_237113_(
                    "§7You have no room yet. Crouch and use the key in the air to make one"), true);
            return InteractionResult.CONSUME;
        }
        setRoom(sel.id);
        m_9236_().m_6263_(null, m_20185_(), m_20186_(), m_20189_(), SoundEvents.f_11871_,
                SoundSource.PLAYERS, 0.8f, 1.6f);
        sp.m_5661_(Component.m_237113_("§bCircle connected to " + rooms.describe(sel)), true);
        return InteractionResult.CONSUME;
    }
}
