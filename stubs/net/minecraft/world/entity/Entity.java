// Stand-in for the host (Minecraft + Forge), not its code: the base entity: id and UUID, position, rotation,
// motion, box from dimensions, tags, Forge persistent data, synched data, NBT, removal, passengers, teleport.
package net.minecraft.world.entity;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import javax.annotation.Nullable;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageSources;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.scores.Team;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.EntityEvent;

/**
 * Entity state that Minecraft keeps in synched data, such as the shared flags, air, name, pose,
 * silence and no gravity, lives in plain fields here and reaches a client copy only through
 * standinMirrorFrom, not through packets; unlike Forge, the constructor posts no
 * EntityEvent.EntityConstructing.
 */
public abstract class Entity {
    private static int standinNextId = 1;

    private final EntityType<?> type;
    private Level level;
    private int id = standinNextId++;
    protected UUID uuid;
    public final RandomSource f_19796_ = RandomSource.m_216327_();
    protected final SynchedEntityData f_19804_;
    public int f_19797_;
    public int f_19802_;
    public float f_19789_;
    public boolean f_19812_;
    public boolean f_19864_;
    public boolean f_19794_;
    public boolean f_19811_;
    public boolean f_19862_;
    public boolean f_19863_;
    public double f_19854_, f_19855_, f_19856_;
    public float f_19859_, f_19860_;
    private Vec3 position = Vec3.f_82478_;
    private BlockPos blockPosition = BlockPos.f_121853_;
    private Vec3 deltaMovement = Vec3.f_82478_;
    private float yRot, xRot;
    private boolean onGround;
    private AABB bb = new AABB(0, 0, 0, 0, 0, 0);
    private EntityDimensions dimensions;
    private float eyeHeight;
    private Pose pose = Pose.STANDING;
    private boolean glowingTag, silent, noGravity, invulnerable;
    /** The host's shared flags: 1 crouching (shift), 3 sprinting, 5 invisible, 6 glowing. */
    private byte sharedFlags, mirroredFlags;
    private int remainingFireTicks;
    private int airSupply = 300;
    private Component customName;
    private boolean customNameVisible;
    private final Set<String> tags = new HashSet<>();
    private CompoundTag persistentData;
    private RemovalReason removalReason;
    private final List<Entity> passengers = new ArrayList<>();
    private Entity vehicle;

    public Entity(EntityType<?> type, Level level) {
        this.type = type;
        this.level = level;
        this.uuid = UUID.randomUUID();
        this.dimensions = type.standinDimensions();
        this.f_19804_ = new SynchedEntityData(this);
        this.m_8097_();
        this.m_6034_(0, 0, 0);
        EntityEvent.Size size = new EntityEvent.Size(this, Pose.STANDING, dimensions, dimensions,
                standinEyeHeight(Pose.STANDING, dimensions), standinEyeHeight(Pose.STANDING, dimensions));
        MinecraftForge.EVENT_BUS.post(size);
        this.dimensions = size.getNewSize();
        this.eyeHeight = size.getNewEyeHeight();
    }

    /**
     * Only two reasons exist here; Minecraft also has reasons for unloading and for changing
     * dimension.
     */
    public enum RemovalReason { KILLED, DISCARDED }

    @FunctionalInterface
    public interface MoveFunction { void m_20372_(Entity entity, double x, double y, double z); }

    // ---- abstract / overridable shape ----

    /** defineSynchedData */
    protected abstract void m_8097_();
    /** readAdditionalSaveData */
    protected abstract void m_7378_(CompoundTag tag);
    /** addAdditionalSaveData */
    protected abstract void m_7380_(CompoundTag tag);
    /** getAddEntityPacket: the spawn packet (the stand-in's client mirrors entities instead). */
    public Packet<ClientGamePacketListener> m_5654_() { return null; }
    /** onSyncedDataUpdated */
    public void m_7350_(EntityDataAccessor<?> key) {}

    // ---- identity ----

    public int m_19879_() { return id; }
    public void standinSetId(int id) { this.id = id; }
    public UUID m_20148_() { return uuid; }
    public void standinSetUUID(UUID uuid) { this.uuid = uuid; }
    public EntityType<?> m_6095_() { return type; }
    /** getScoreboardName: the name teams list this entity under. */
    public String m_6302_() { return uuid.toString(); }
    public Level m_9236_() { return level; }
    @Nullable public MinecraftServer m_20194_() { return level.m_7654_(); }
    public DamageSources m_269291_() { return level.m_269111_(); }
    public RandomSource m_217043_() { return f_19796_; }

    public Component m_7755_() { return customName != null ? customName : type.standinDescription(); }
    /**
     * Returns the bare name, where Minecraft adds team formatting, a hover event and the UUID as
     * insertion text.
     */
    public Component m_5446_() { return m_7755_(); }
    public void m_6593_(@Nullable Component name) { this.customName = name; }
    public void m_20340_(boolean visible) { this.customNameVisible = visible; }
    @Nullable public Team m_5647_() { return level.m_6188_().m_83500_(m_6302_()); }
    /** isAlliedTo */
    public boolean m_7307_(Entity other) {
        Team team = m_5647_();
        return team != null && team == other.m_5647_();
    }

    // ---- position ----

    public double m_20185_() { return position.f_82479_; }
    public double m_20186_() { return position.f_82480_; }
    public double m_20189_() { return position.f_82481_; }
    /** getY(scale): a height within the box. */
    public double m_20227_(double scale) { return position.f_82480_ + m_20206_() * scale; }
    public double m_20208_(double scale) { return m_20185_() + m_20205_() * (2 * f_19796_.m_188500_() - 1) * scale; }
    public double m_20187_() { return m_20227_(f_19796_.m_188500_()); }
    public double m_20262_(double scale) { return m_20189_() + m_20205_() * (2 * f_19796_.m_188500_() - 1) * scale; }
    public double m_20188_() { return position.f_82480_ + eyeHeight; }
    public Vec3 m_20182_() { return position; }
    public BlockPos m_20183_() { return blockPosition; }
    public Vec3 m_146892_() { return new Vec3(m_20185_(), m_20188_(), m_20189_()); }
    public Vec3 m_20299_(float partial) {
        return new Vec3(Mth.m_14139_(partial, f_19854_, m_20185_()), Mth.m_14139_(partial, f_19855_, m_20186_()) + eyeHeight,
                Mth.m_14139_(partial, f_19856_, m_20189_()));
    }
    /** getPosition(partial): between the old and the current position. */
    public Vec3 m_20318_(float partial) {
        return new Vec3(Mth.m_14139_(partial, f_19854_, m_20185_()), Mth.m_14139_(partial, f_19855_, m_20186_()),
                Mth.m_14139_(partial, f_19856_, m_20189_()));
    }

    public void m_6034_(double x, double y, double z) {
        this.position = new Vec3(x, y, z);
        this.blockPosition = BlockPos.m_274561_(x, y, z);
        this.bb = dimensions.standinBox(x, y, z);
    }
    public void m_146884_(Vec3 pos) { m_6034_(pos.f_82479_, pos.f_82480_, pos.f_82481_); }

    /** moveTo: position and rotation, the old values too. */
    public void m_7678_(double x, double y, double z, float yRot, float xRot) {
        m_6034_(x, y, z);
        m_146922_(yRot);
        m_146926_(xRot);
        f_19854_ = x;
        f_19855_ = y;
        f_19856_ = z;
        f_19859_ = yRot;
        f_19860_ = xRot;
    }

    /** moveTo(x, y, z): keeps the rotation. */
    public void m_6027_(double x, double y, double z) { m_7678_(x, y, z, yRot, xRot); }

    /** teleportTo within the level. */
    public void m_6021_(double x, double y, double z) { m_7678_(x, y, z, yRot, xRot); }

    /** teleportTo(level, x, y, z, relative, yRot, xRot): moves to another level when needed. */
    public boolean m_264318_(ServerLevel to, double x, double y, double z, Set<RelativeMovement> relative, float yRot, float xRot) {
        // Unlike Minecraft, which removes this entity and adds a new copy to the other level, the
        // same object moves between levels here.
        if (to != level) {
            standinChangeLevel(to);
        }
        m_7678_(x, y, z, yRot, Mth.m_14036_(xRot, -90, 90));
        return true;
    }

    /** Moves this entity from its level to another one. */
    protected void standinChangeLevel(ServerLevel to) {
        m_8127_();
        ((ServerLevel) level).standinRemove(this);
        this.level = to;
        to.standinAdd(this);
    }

    /** canChangeDimensions */
    public boolean m_6072_() { return true; }

    public double m_20270_(Entity other) { return Math.sqrt(m_20280_(other)); }
    public double m_20280_(Entity other) { return position.m_82557_(other.position); }
    public double m_20275_(double x, double y, double z) { return position.m_82557_(new Vec3(x, y, z)); }
    public double m_20238_(Vec3 pos) { return position.m_82557_(pos); }

    // ---- rotation ----

    public float m_146908_() { return yRot; }
    public float m_146909_() { return xRot; }
    public void m_146922_(float yRot) { this.yRot = Float.isFinite(yRot) ? yRot : this.yRot; }
    public void m_146926_(float xRot) { this.xRot = Float.isFinite(xRot) ? xRot : this.xRot; }
    /** getViewYRot */
    public float m_5675_(float partial) { return partial == 1 ? yRot : Mth.m_14179_(partial, f_19859_, yRot); }
    public float standinViewXRot(float partial) { return partial == 1 ? xRot : Mth.m_14179_(partial, f_19860_, xRot); }
    public Vec3 m_20154_() { return m_20252_(1); }
    public Vec3 m_20252_(float partial) { return Vec3.m_82498_(standinViewXRot(partial), m_5675_(partial)); }

    // ---- motion ----

    public Vec3 m_20184_() { return deltaMovement; }
    public void m_20256_(Vec3 motion) { this.deltaMovement = motion; }
    public void m_20334_(double x, double y, double z) { this.deltaMovement = new Vec3(x, y, z); }
    public void m_5997_(double x, double y, double z) {
        this.deltaMovement = deltaMovement.m_82520_(x, y, z);
        this.f_19864_ = true;
    }
    public boolean m_20096_() { return onGround; }
    public void m_6853_(boolean onGround) { this.onGround = onGround; }
    public boolean m_20068_() { return noGravity; }
    public void m_20242_(boolean noGravity) { this.noGravity = noGravity; }

    /**
     * move: adds the motion to the position; a solid block under the feet stops a fall on its top
     * (the stand-in has no other collision).
     */
    public void m_6478_(MoverType mover, Vec3 motion) {
        double x = m_20185_() + motion.f_82479_, y = m_20186_() + motion.f_82480_, z = m_20189_() + motion.f_82481_;
        // Sideways movement never collides here, so horizontalCollision stays false, and
        // verticalCollision is set only on landing from a fall, not on hitting a ceiling as in
        // Minecraft.
        f_19862_ = false;
        f_19863_ = false;
        if (f_19794_) {
            m_6034_(x, y, z);
            return;
        }
        boolean landed = false;
        if (motion.f_82480_ <= 0) {
            int from = Mth.m_14107_(m_20186_() - 1.0E-7), to = Mth.m_14107_(y - 1.0E-7);
            for (int by = from; by >= to; by--) {
                if (standinSolid(Mth.m_14107_(x), by, Mth.m_14107_(z)) && y <= by + 1) {
                    y = by + 1;
                    landed = true;
                    break;
                }
            }
        }
        if (landed) {
            f_19863_ = motion.f_82480_ < 0;
            if (motion.f_82480_ < 0) deltaMovement = new Vec3(deltaMovement.f_82479_, 0, deltaMovement.f_82481_);
            standinCheckFallDamage(y - m_20186_(), true);
        } else if (motion.f_82480_ < 0) {
            f_19789_ -= (float) motion.f_82480_;
        }
        onGround = landed;
        m_6034_(x, y, z);
    }

    /** checkFallDamage: landing ends the fall (living entities take fall damage first). */
    protected void standinCheckFallDamage(double dy, boolean onGround) {
        if (onGround) f_19789_ = 0;
    }

    /** True when the block at x, y, z blocks movement. */
    protected boolean standinSolid(int x, int y, int z) {
        BlockState state = level.m_8055_(new BlockPos(x, y, z));
        // Any non-air block without fluid counts as solid, where Minecraft uses each block's
        // collision shape, so plants such as grass stop a fall here.
        return !state.m_60795_() && state.m_60819_().m_76178_();
    }

    /** True when the block at the feet holds a fluid. */
    protected boolean standinInFluid() { return !level.m_8055_(blockPosition).m_60819_().m_76178_(); }

    /** isInWater: the only fluid here is water (there is no lava), so any fluid at the feet. */
    public boolean m_20069_() { return standinInFluid(); }
    public boolean m_20072_() { return m_20069_(); }
    /** isInLava: there is no lava here. */
    public boolean m_20077_() { return false; }

    /** pick: the block the view ray from the eyes meets within the distance (a miss at its end otherwise). */
    public HitResult m_19907_(double distance, float partial, boolean fluids) {
        Vec3 from = m_20299_(partial), to = from.m_82549_(m_20252_(partial).m_82490_(distance));
        return level.m_45547_(new ClipContext(from, to, ClipContext.Block.OUTLINE, fluids ? ClipContext.Fluid.ANY : ClipContext.Fluid.NONE, this));
    }

    // ---- box and dimensions ----

    public AABB m_20191_() { return bb; }
    public void m_20011_(AABB bb) { this.bb = bb; }
    public float m_20205_() { return dimensions.standinWidth; }
    public float m_20206_() { return dimensions.standinHeight; }
    public float m_20192_() { return eyeHeight; }
    /** getEyeHeight(pose, dimensions) */
    public float standinEyeHeight(Pose pose, EntityDimensions dims) { return dims.standinHeight * 0.85F; }
    public EntityDimensions m_6972_(Pose pose) { return type.standinDimensions(); }

    /** refreshDimensions: asks getDimensions, lets EntityEvent.Size change it, rebuilds the box. */
    public void m_6210_() {
        EntityDimensions old = dimensions;
        EntityDimensions fresh = m_6972_(pose);
        EntityEvent.Size event = new EntityEvent.Size(this, pose, old, fresh, eyeHeight, standinEyeHeight(pose, fresh));
        MinecraftForge.EVENT_BUS.post(event);
        this.dimensions = event.getNewSize();
        this.eyeHeight = event.getNewEyeHeight();
        m_6034_(m_20185_(), m_20186_(), m_20189_());
    }

    public Pose m_20089_() { return pose; }
    public void m_20124_(Pose pose) {
        if (this.pose == pose) return;
        this.pose = pose;
        m_6210_();
    }

    // ---- flags ----

    /** setSharedFlag (the mod looks it up by reflection) */
    protected void m_20115_(int flag, boolean on) {
        sharedFlags = (byte) (on ? sharedFlags | 1 << flag : sharedFlags & ~(1 << flag));
    }
    private boolean standinFlag(int flag) { return (sharedFlags & 1 << flag) != 0; }

    public boolean m_6144_() { return standinFlag(1); }
    public void m_20260_(boolean down) { m_20115_(1, down); }
    public boolean m_6047_() { return pose == Pose.CROUCHING; }
    public boolean m_20142_() { return standinFlag(3); }
    public void m_6858_(boolean sprinting) { m_20115_(3, sprinting); }
    public boolean m_20145_() { return standinFlag(5); }
    /** setInvisible */
    public void m_6842_(boolean invisible) { m_20115_(5, invisible); }
    /** isCurrentlyGlowing: the client reads the shared flag. */
    public boolean m_142038_() { return level.f_46443_ ? standinFlag(6) : glowingTag; }
    /** setGlowingTag */
    public void m_146915_(boolean glowing) {
        this.glowingTag = glowing;
        m_20115_(6, glowing);
    }
    public boolean m_20067_() { return silent; }
    public void m_20225_(boolean silent) { this.silent = silent; }
    public boolean standinIsInvulnerable() { return invulnerable; }
    public void m_20331_(boolean invulnerable) { this.invulnerable = invulnerable; }
    public boolean m_5803_() { return false; }
    public boolean m_5833_() { return false; }
    public boolean m_6067_() { return false; }

    public void m_20301_(int air) { this.airSupply = air; }
    public int m_6062_() { return 300; }

    public boolean m_6060_() { return remainingFireTicks > 0; }
    /**
     * Unlike Minecraft, fire protection on a living entity's armor does not shorten the burn.
     */
    public void m_20254_(int seconds) { remainingFireTicks = Math.max(remainingFireTicks, seconds * 20); }
    public void m_20095_() { remainingFireTicks = 0; }

    public boolean m_6087_() { return false; }
    public boolean m_6094_() { return false; }
    public boolean m_5829_() { return false; }
    /** isAttackable */
    public boolean standinAttackable() { return true; }
    /** skipAttackInteraction */
    public boolean standinSkipAttackInteraction(Entity attacker) { return false; }
    /**
     * Always true, where Minecraft compares the distance with a limit scaled by the box size.
     */
    public boolean m_6783_(double distSqr) { return true; }
    public boolean m_6000_(double x, double y, double z) { return true; }

    // ---- tags and persistent data ----

    public Set<String> m_19880_() { return tags; }
    public boolean m_20049_(String tag) { return tags.size() < 1024 && tags.add(tag); }

    /** Forge: data kept with the entity and saved under "ForgeData". */
    public CompoundTag getPersistentData() {
        if (persistentData == null) persistentData = new CompoundTag();
        return persistentData;
    }

    // ---- life ----

    public void m_8119_() { standinBaseTick(); }

    /** baseTick: fire burns down and hurts each second. */
    public void standinBaseTick() {
        if (remainingFireTicks > 0) {
            // Unlike Minecraft, a fire-immune type burns down one tick at a time rather than four,
            // and water does not put the fire out.
            if (!level.f_46443_ && remainingFireTicks % 20 == 0) m_6469_(m_269291_().m_269387_(), 1);
            remainingFireTicks--;
        }
        // A fixed limit, where Minecraft acts below 64 blocks under the level's minimum build
        // height.
        if (m_20186_() < -128) standinOnBelowWorld();
    }

    protected void standinOnBelowWorld() { m_146870_(); }

    /**
     * What the level does for each entity it ticks: old position and rotation (a client copy has them
     * from the server), tickCount, tick, then the passengers.
     */
    public void standinLevelTick() {
        if (!level.f_46443_) {
            f_19854_ = m_20185_();
            f_19855_ = m_20186_();
            f_19856_ = m_20189_();
            f_19859_ = yRot;
            f_19860_ = xRot;
        }
        f_19797_++;
        m_8119_();
        for (Entity p : List.copyOf(passengers)) {
            if (p.m_213877_() || p.vehicle != this) continue;
            // The passenger ticks keeping its motion, where Minecraft's rideTick sets the
            // passenger's motion to zero first.
            p.standinLevelTick();
            standinPositionRider(p);
        }
    }

    /** hurt: a plain entity takes no damage, it is only marked as hit (living entities override). */
    public boolean m_6469_(DamageSource source, float amount) {
        if (!m_6673_(source)) f_19812_ = true;
        return false;
    }

    /** isInvulnerableTo */
    public boolean m_6673_(DamageSource source) {
        return m_213877_() || invulnerable && !source.m_269533_(DamageTypeTags.f_268738_) && !source.m_19390_()
                || type.standinFireImmune() && source.m_269533_(DamageTypeTags.f_268745_);
    }

    public InteractionResult m_6096_(Player player, InteractionHand hand) { return InteractionResult.PASS; }

    public void m_6074_() {
        m_142687_(RemovalReason.KILLED);
    }

    public void m_146870_() { m_142687_(RemovalReason.DISCARDED); }

    public void m_142687_(RemovalReason reason) {
        if (removalReason == null) removalReason = reason;
        m_8127_();
        for (Entity p : List.copyOf(passengers)) p.m_8127_();
    }

    public boolean m_213877_() { return removalReason != null; }
    public boolean m_6084_() { return !m_213877_(); }

    public void m_6457_(ServerPlayer player) {}
    /** lerpTo: a client copy is placed where the server says. */
    public void m_6453_(double x, double y, double z, float yRot, float xRot, int steps, boolean teleport) {
        m_6034_(x, y, z);
        m_146922_(yRot);
        m_146926_(xRot);
    }

    // ---- passengers ----

    public List<Entity> m_20197_() { return List.copyOf(passengers); }
    @Nullable public Entity standinFirstPassenger() { return passengers.isEmpty() ? null : passengers.get(0); }
    @Nullable public Entity standinVehicle() { return vehicle; }
    public boolean m_20159_() { return vehicle != null; }
    public boolean m_20160_() { return !passengers.isEmpty(); }
    public boolean m_20363_(Entity e) { return passengers.contains(e); }
    /**
     * Compares direct vehicles only, where Minecraft compares root vehicles, so riders at
     * different levels of a stack differ here.
     */
    public boolean m_20365_(Entity e) { return vehicle != null && vehicle == e.vehicle; }
    /**
     * Minecraft's base entity returns null here and leaves control to vehicles that override it;
     * this stub gives the first living passenger.
     */
    @Nullable public LivingEntity standinControllingPassenger() { return standinFirstPassenger() instanceof LivingEntity l ? l : null; }

    public boolean m_20329_(Entity vehicle) { return m_7998_(vehicle, false); }

    public boolean m_7998_(Entity vehicle, boolean force) {
        if (vehicle == this.vehicle || vehicle == this) return false;
        for (Entity v = vehicle.vehicle; v != null; v = v.vehicle) if (v == this) return false;
        // Unlike Forge, no mount event is posted and the rider is not asked whether it can ride,
        // so only the vehicle's check can refuse.
        if (!force && !vehicle.m_7310_(this)) return false;
        if (m_20159_()) m_8127_();
        m_20124_(Pose.STANDING);
        this.vehicle = vehicle;
        vehicle.standinAddPassenger(this);
        return true;
    }

    /** ejectPassengers */
    public void m_20153_() {
        for (Entity p : List.copyOf(passengers)) p.m_8127_();
    }

    public void m_8127_() {
        if (vehicle == null) return;
        Entity old = vehicle;
        standinDetach();
        // Every entity, on either side, is moved to the dismount spot, where Minecraft moves only
        // living entities and only on the server.
        Vec3 to = old.m_7688_(this instanceof LivingEntity l ? l : null);
        m_6021_(to.f_82479_, to.f_82480_, to.f_82481_);
    }

    /** Leaves the vehicle where it is. */
    private void standinDetach() {
        Entity old = vehicle;
        vehicle = null;
        old.m_20351_(this);
    }

    protected void standinAddPassenger(Entity passenger) { passengers.add(passenger); }
    protected void m_20351_(Entity passenger) { passengers.remove(passenger); }
    protected boolean m_7310_(Entity passenger) { return passengers.isEmpty(); }

    /** getDismountLocationForPassenger */
    public Vec3 m_7688_(LivingEntity passenger) { return new Vec3(m_20185_(), m_20191_().f_82292_, m_20189_()); }
    /** getPassengersRidingOffset */
    public double standinPassengersRidingOffset() { return dimensions.standinHeight * 0.75; }
    /** getMyRidingOffset */
    public double m_6049_() { return 0; }
    public void standinPositionRider(Entity passenger) { m_19956_(passenger, Entity::m_6034_); }
    protected void m_19956_(Entity passenger, MoveFunction move) {
        if (!m_20363_(passenger)) return;
        move.m_20372_(passenger, m_20185_(), m_20186_() + standinPassengersRidingOffset() + passenger.m_6049_(), m_20189_());
    }

    // ---- NBT ----

    public CompoundTag standinSaveWithoutId(CompoundTag tag) {
        // Position, motion and rotation are saved as separate numbers, not as Minecraft's Pos,
        // Motion and Rotation lists, so the game's entity tags do not load here.
        tag.m_128347_("PosX", m_20185_());
        tag.m_128347_("PosY", m_20186_());
        tag.m_128347_("PosZ", m_20189_());
        tag.m_128347_("MotionX", deltaMovement.f_82479_);
        tag.m_128347_("MotionY", deltaMovement.f_82480_);
        tag.m_128347_("MotionZ", deltaMovement.f_82481_);
        tag.m_128350_("Yaw", yRot);
        tag.m_128350_("Pitch", xRot);
        tag.m_128350_("FallDistance", f_19789_);
        // Fire and Air are ints here; Minecraft stores them as shorts.
        tag.m_128405_("Fire", remainingFireTicks);
        tag.m_128405_("Air", airSupply);
        tag.m_128379_("OnGround", onGround);
        tag.m_128379_("Invulnerable", invulnerable);
        tag.m_128362_("UUID", uuid);
        // The name is stored as plain text, where Minecraft stores it as JSON.
        if (customName != null) tag.m_128359_("CustomName", customName.getString());
        if (customNameVisible) tag.m_128379_("CustomNameVisible", true);
        if (silent) tag.m_128379_("Silent", true);
        if (noGravity) tag.m_128379_("NoGravity", true);
        if (glowingTag) tag.m_128379_("Glowing", true);
        if (!tags.isEmpty()) {
            ListTag t = new ListTag();
            for (String s : tags) t.add(StringTag.m_129297_(s));
            tag.m_128365_("Tags", t);
        }
        if (persistentData != null) tag.m_128365_("ForgeData", persistentData.m_6426_());
        m_7380_(tag);
        return tag;
    }

    public void standinLoad(CompoundTag tag) {
        m_7678_(tag.m_128459_("PosX"), tag.m_128459_("PosY"), tag.m_128459_("PosZ"), tag.m_128457_("Yaw"), tag.m_128457_("Pitch"));
        m_20334_(tag.m_128459_("MotionX"), tag.m_128459_("MotionY"), tag.m_128459_("MotionZ"));
        f_19789_ = tag.m_128457_("FallDistance");
        remainingFireTicks = tag.m_128451_("Fire");
        if (tag.m_128441_("Air")) airSupply = tag.m_128451_("Air");
        onGround = tag.m_128471_("OnGround");
        invulnerable = tag.m_128471_("Invulnerable");
        if (tag.m_128403_("UUID")) uuid = tag.m_128342_("UUID");
        customName = tag.m_128441_("CustomName") ? Component.m_237113_(tag.m_128461_("CustomName")) : null;
        customNameVisible = tag.m_128471_("CustomNameVisible");
        silent = tag.m_128471_("Silent");
        noGravity = tag.m_128471_("NoGravity");
        m_146915_(tag.m_128471_("Glowing"));
        tags.clear();
        ListTag t = tag.m_128437_("Tags", 8);
        for (int i = 0; i < t.size(); i++) tags.add(t.m_128778_(i));
        if (tag.m_128441_("ForgeData")) persistentData = tag.m_128469_("ForgeData").m_6426_();
        m_7378_(tag);
    }

    // ---- client mirror ----

    /**
     * Copies the server entity's state onto this client copy: position (old and new), rotation, motion,
     * ground and pose flags, synched data (through set, so onSyncedDataUpdated runs), the vehicle, name, size.
     */
    public void standinMirrorFrom(Entity server) {
        f_19854_ = server.f_19854_;
        f_19855_ = server.f_19855_;
        f_19856_ = server.f_19856_;
        f_19859_ = server.f_19859_;
        f_19860_ = server.f_19860_;
        deltaMovement = server.deltaMovement;
        onGround = server.onGround;
        f_19789_ = server.f_19789_;
        if (server.sharedFlags != mirroredFlags) {
            // As the host sends only changed data, a flag the client set stays until the server's change.
            sharedFlags = mirroredFlags = server.sharedFlags;
        }
        glowingTag = server.glowingTag;
        silent = server.silent;
        noGravity = server.noGravity;
        remainingFireTicks = server.remainingFireTicks;
        airSupply = server.airSupply;
        customName = server.customName;
        customNameVisible = server.customNameVisible;
        f_19804_.standinCopyFrom(server.f_19804_);
        Entity ride = server.vehicle == null ? null : level.m_6815_(server.vehicle.m_19879_());
        if (ride != vehicle) {
            if (vehicle != null) standinDetach();
            if (ride != null) m_7998_(ride, true);
        }
        pose = server.pose;
        dimensions = server.dimensions;
        eyeHeight = server.eyeHeight;
        m_6453_(server.m_20185_(), server.m_20186_(), server.m_20189_(), server.yRot, server.xRot, 3, false);
    }

    @Override
    public String toString() {
        // Uses the default locale and leaves out the level and the x=, y=, z= labels of
        // Minecraft's form.
        return getClass().getSimpleName() + "['" + m_7755_().getString() + "'/" + id + ", " + String.format("%.2f, %.2f, %.2f", m_20185_(), m_20186_(), m_20189_()) + "]";
    }
}
