package net.fendaza.addon;

import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;

import net.fendaza.utils.AllianceUtils;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.network.NetworkHooks;

/**
 * The summoned dragon head. The entity is the head; the body is a trail of
 * points laid along the path the head has taken, so it follows wherever the
 * head has been.
 *
 * A player passenger steers it: W flies along their look direction, S backs
 * off slowly. Without a rider it drifts to a stop, facing where it moves.
 * Moving fast, it rams non-allied living entities it touches.
 *
 * Each passenger sits at a fixed distance along the trail from the head.
 */
public class DragonHeadEntity extends Entity {
    /**
     * Trail spacing in blocks; with TRAIL_MAX 264 points the stored body reaches 264 × 0.25 = 66
     * blocks behind the head.
     */
    public static final double STEP = 0.25;
    /** number of trail points kept behind the head. */
    private static final int TRAIL_MAX = 264;
    /** where each rider sits, measured along the chain from the head. */
    private static final double[] SEATS = { 3, 9, 15, 21, 27 };
    /** where the body anchors on the head. */
    public static final double CENTRE_HEIGHT = 1.75;

    /** dive tick counter, -1 while not diving; synced to clients. */
    private static final EntityDataAccessor<Integer> DIVE =
            SynchedEntityData.m_135353_(DragonHeadEntity.class, EntityDataSerializers.f_135028_);

    private UUID owner;
    private Vec3 velocity = Vec3.f_82478_;
    /** smoothed distance the head moved per tick. */
    private double speed;

    private Vec3 lastCentre;
    /** every STEP-block-spaced point the head has been: index 0 is the most
     *  recent. Lazily seeded behind the current yaw. */
    private final ArrayDeque<Vec3> trail = new ArrayDeque<>();
    /** living entities already struck → tick they were hit. */
    private final Map<UUID, Integer> rammed = new HashMap<>();

    public DragonHeadEntity(EntityType<?> type, Level level) {
        super(type, level);
        // Skips block collision push-out so the head can pass through terrain freely.
        this.f_19811_ = true;
        // No gravity: the head stays where its own velocity leaves it.
        this.m_20242_(true);
    }

    public void setOwner(UUID id) { this.owner = id; }
    public UUID getOwnerId() { return owner; }

    /** smoothed blocks moved per tick. */
    public double speed() { return speed; }

    /** where the body hangs on the head: 1.75 above the entity position. */
    public Vec3 centre() { return m_20182_().m_82520_(0, CENTRE_HEIGHT, 0); }

    @Override
    protected void m_8097_() {
        this.f_19804_.m_135372_(DIVE, -1);
    }

    public boolean isDiving() { return this.f_19804_.m_135370_(DIVE) >= 0; }

    public int diveTicks() { return this.f_19804_.m_135370_(DIVE); }

    /** Starts the dive: throws off all riders and starts the dive counter. */
    public void startDive() {
        // Only the server starts a dive; the DIVE value then reaches clients through synced data.
        if (m_9236_().f_46443_ || isDiving()) return;
        // Riders are thrown off first, and m_7310_ refuses new ones while diving.
        m_20153_();
        this.f_19804_.m_135381_(DIVE, 0);
        m_9236_().m_6263_(null, m_20185_(), m_20186_(), m_20189_(),
                SoundEvents.f_11894_, SoundSource.PLAYERS, 5f, 0.6f);
    }

    /**
     * Nothing is saved: owner, trail and dive state are all lost on reload, and with no owner the
     * server tick removes the entity.
     */
    @Override protected void m_7378_(CompoundTag tag) {}
    @Override protected void m_7380_(CompoundTag tag) {}

    @Override public Packet<ClientGamePacketListener> m_5654_() {
        return NetworkHooks.getEntitySpawningPacket(this);
    }

    @Override public boolean m_6087_() { return !m_213877_(); }   // you can right-click to ride it
    @Override public boolean m_6094_() { return false; }
    @Override public boolean m_5829_() { return false; }
    @Override public boolean m_6469_(DamageSource source, float amount) {
        // Only damage tagged by this damage tag removes the dragon; every other hit is ignored.
        if (source.m_269533_(DamageTypeTags.f_268738_)) {
            if (!m_9236_().f_46443_) m_146870_();
            return true;
        }
        return false;
    }

    @Override public InteractionResult m_6096_(Player player, InteractionHand hand) {
        // Sneaking players and a full dragon (5 riders) are not mounted; without a resolvable
        // owner anyone may board.
        if (!m_9236_().f_46443_ && !isDiving() && !player.m_36341_() && m_20197_().size() < Tuning.DRAGON_MAX_RIDERS) {
            Player own = owner == null ? null : m_9236_().m_46003_(owner);
            if (own == null || player == own || AllianceUtils.isAlly(player, own)) {
                player.m_20329_(this);
            }
        }
        return InteractionResult.m_19078_(m_9236_().f_46443_);
    }

    /** Up to 5 riders, none while diving. */
    @Override protected boolean m_7310_(Entity passenger) {
        return !isDiving() && m_20197_().size() < Tuning.DRAGON_MAX_RIDERS;
    }

    /** Riders who get off fall slowly for 10 seconds. */
    @Override protected void m_20351_(Entity passenger) {
        super.m_20351_(passenger);
        if (!m_9236_().f_46443_ && passenger instanceof LivingEntity le) {
            // Slow falling for 200 ticks (10 s), with particles and icon hidden, so riders thrown
            // off mid-air do not take fall damage.
            le.m_7292_(new MobEffectInstance(MobEffects.f_19591_, 200, 0, false, false, false));
        }
    }

    /** Dismounting leaves the rider where they are. */
    @Override public Vec3 m_7688_(LivingEntity passenger) {
        return passenger.m_20182_();
    }

    @Override protected void m_19956_(Entity passenger, Entity.MoveFunction callback) {
        if (!m_20363_(passenger)) return;
        // Seat by PASSENGER INDEX so every rider keeps its place as others board.
        int idx = Math.max(0, m_20197_().indexOf(passenger));
        double wanted = SEATS[Math.min(idx, SEATS.length - 1)];
        ensureTrail();
        // Resample the trail FROM THE HEAD so a seat's position has nothing to
        // do with how many segments have materialised yet.
        Vec3[] pts = resample(centre(), STEP, (int) (wanted / STEP) + 2);
        // For seat 9: 9/0.25 = 36 points after the head, requesting 38 so index 36 exists even
        // with rounding.
        int s = Math.min(pts.length - 1, (int) Math.round(wanted / STEP));
        Vec3 p = pts[s];
        double radius = bodyRadius(wanted);
        // The rider is lifted by 80% of the body radius at their seat so they sit on the body, not
        // inside it.
        callback.m_20372_(passenger, p.f_82479_, p.f_82480_ + radius * 0.8 + passenger.m_6049_(), p.f_82481_);
    }

    /** The body radius at a given distance back from the head, tapering
     *  towards the tail. */
    public static double bodyRadius(double distance) {
        // The body thins to its minimum at 60 blocks back: radius 1.35 at the head, 0.18 from 60
        // on; at 30 it is about 0.86.
        double k = Math.max(0.0, 1.0 - distance / Tuning.DRAGON_LENGTH);
        return (0.12 + 0.78 * Math.pow(k, 0.7)) * Tuning.DRAGON_THICKNESS;
    }

    /** First use only: the chain lies straight out behind the current yaw. */
    private void ensureTrail() {
        if (!trail.isEmpty()) return;
        double yaw = Math.toRadians(m_146908_());
        // Minecraft yaw 0 faces +Z, so (sin, 0, -cos) is the direction behind the head.
        Vec3 back = new Vec3(Math.sin(yaw), 0, -Math.cos(yaw)); // horizontal, behind the yaw
        Vec3 c = centre();
        for (int i = 1; i <= TRAIL_MAX; i++) trail.addLast(c.m_82549_(back.m_82490_(STEP * i)));
        lastCentre = c;
    }

    /** Extends the trail up to the head's current centre, one point per STEP
     *  of travel, and drops the oldest points past TRAIL_MAX. */
    private void recordTrail() {
        ensureTrail();
        Vec3 c = centre();
        // Walk from the newest point towards the head, dropping a point
        // every STEP of travel — so a 3-block move leaves 12 segments.
        Vec3 newest = trail.peekFirst();
        Vec3 move = c.m_82546_(newest);
        double dist = move.m_82553_();
        if (dist >= STEP) {
            Vec3 dir = move.m_82490_(1.0 / dist);
            while (dist >= STEP) {
                newest = newest.m_82549_(dir.m_82490_(STEP));
                trail.addFirst(newest);
                dist -= STEP;
            }
            while (trail.size() > TRAIL_MAX) trail.removeLast();
        }
        // Smoothed per-tick movement of the head.
        speed = Mth.m_14139_(0.3, speed, c.m_82554_(lastCentre));
        lastCentre = c;
    }

    /**
     * {@code count} chain points from {@code head}, every {@code step} blocks
     * along the trail. Pure trail-walking, so it gives the same result on
     * both sides.
     */
    public Vec3[] resample(Vec3 head, double step, int count) {
        ensureTrail();
        // At least one slot is allocated so out[0] always holds the head, even for count 0 or
        // less.
        Vec3[] out = new Vec3[Math.max(1, count)];
        out[0] = head;
        int n = 1;
        Vec3 from = head;
        double carry = step;
        Iterator<Vec3> it = trail.iterator();
        while (n < out.length && it.hasNext()) {
            Vec3 point = it.next();
            double seg = from.m_82554_(point);
            // The 1e-9 guard stops a zero-length segment from dividing by zero or looping forever.
            while (n < out.length && seg >= carry && seg > 1e-9) {
                from = from.m_82549_(point.m_82546_(from).m_82490_(carry / seg));
                out[n++] = from;
                carry = step;
                seg = from.m_82554_(point);
            }
            // Leftover distance carries into the next segment, so points stay evenly spaced across
            // corners.
            carry -= seg;
            from = point;
        }
        while (n < out.length) out[n++] = from; // trail ran out: repeat the last point
        return out;
    }

    @Override
    public void m_8119_() {
        super.m_8119_();
        if (!m_9236_().f_46443_) serverTick();
        // The trail is recorded on both sides from the same positions, which keeps client
        // rendering and server seat placement in agreement.
        recordTrail();
    }

    /** The first player passenger steers. */
    private Player driver() {
        for (Entity e : m_20197_()) if (e instanceof Player p) return p;
        return null;
    }

    private void serverTick() {
        Player own = owner == null ? null : m_9236_().m_46003_(owner);
        // An owner gone, dead or elsewhere removes the dragon, which also covers unsaved dragons
        // after reload.
        if (own == null || !own.m_6084_() || own.m_9236_() != m_9236_()) {
            m_146870_(); // owner gone, dead or in another level
            return;
        }
        if (isDiving()) { diveTick(own); return; }

        Player rider = driver();
        // Where the head wants to go:
        Vec3 desired = Vec3.f_82478_;
        if (rider != null) {
            // Fly along the rider's look direction; turn towards their facing.
            Vec3 look = rider.m_20154_();
            // Forward flight aims for 1.9 blocks per tick; backing off is a quarter of that.
            if (rider.f_20902_ > 0) desired = look.m_82490_(Tuning.DRAGON_SPEED);
            else if (rider.f_20902_ < 0) desired = look.m_82490_(-Tuning.DRAGON_SPEED / 4);
            // Yaw eases 25% per tick using the wrapping rotation helper so turns go the short way
            // across ±180°.
            m_146922_(Mth.m_14189_(0.25f, m_146908_(), rider.m_146908_()));
            m_146926_(Mth.m_14179_(0.25f, m_146909_(), rider.m_146909_()));
        } else if (velocity.m_82556_() > 0.01) {
            // Without a rider, face the direction of travel.
            m_146922_((float) (Mth.m_14136_(-velocity.f_82479_, velocity.f_82481_) * (180.0 / Math.PI)));
            m_146926_((float) -(Math.asin(Mth.m_14008_(velocity.m_82541_().f_82480_, -1, 1)) * (180.0 / Math.PI)));
        }

        // momentum, then the actual move; collisions halve the velocity.
        velocity = velocity.m_165921_(desired, rider != null ? 0.12 : 0.08);
        if (velocity.m_82556_() > 1.0E-4) {
            m_6478_(MoverType.SELF, velocity);
            // Horizontal or vertical collision halves speed instead of stopping it dead.
            if (f_19862_ || f_19863_) velocity = velocity.m_82490_(0.5);
        }
        ram(own);
    }

    /** The dive, server-side: slow down, burst at tick 50, hand over to
     *  {@link DragonDive} at tick 70. */
    private void diveTick(Player own) {
        // The dive bleeds 20% of speed each tick, so the head is nearly still by the burst.
        velocity = velocity.m_82490_(0.8);
        if (velocity.m_82556_() > 1.0E-4) m_6478_(MoverType.SELF, velocity);
        int t = this.f_19804_.m_135370_(DIVE) + 1;
        this.f_19804_.m_135381_(DIVE, t);
        if (t == Tuning.DIVE_RING_TICKS && m_9236_() instanceof ServerLevel sl) {
            sl.m_8767_(ParticleTypes.f_123810_, m_20185_(), centre().f_82480_, m_20189_(),
                    120, 3.0, 0.5, 3.0, 0.25);
            m_9236_().m_6263_(null, m_20185_(), m_20186_(), m_20189_(),
                    SoundEvents.f_11738_, SoundSource.PLAYERS, 4f, 0.5f);
        }
        // Removal happens right after handing over, so the follow-up effect starts only once.
        if (t >= Tuning.DIVE_RING_TICKS + Tuning.DIVE_DISSIPATE_TICKS && m_9236_() instanceof ServerLevel sl) {
            DragonDive.start(sl, centre(), owner);
            m_146870_();
        }
    }

    /** Only at speed does the head do damage: it hits non-allied living
     *  entities in reach, each at most once every 10 ticks. */
    private void ram(Player own) {
        // Ramming needs at least 0.8 blocks per tick of actual velocity, not the smoothed speed.
        if (velocity.m_82553_() < 0.8) return;
        int now = f_19797_;
        for (LivingEntity e : m_9236_().m_45976_(LivingEntity.class, m_20191_().m_82400_(0.6))) {
            if (e == own || e.m_20365_(this) || m_20363_(e) || AllianceUtils.isAlly(e, own)) continue;
            Integer hit = rammed.get(e.m_20148_());
            // Each target can be hit again only after 10 ticks.
            if (hit != null && now - hit < 10) continue;
            rammed.put(e.m_20148_(), now);
            Vows.hatsuHurt(e, m_9236_().m_269111_().m_269075_(own),
                    Tuning.DRAGON_RAM_DAMAGE * Vows.power(own, DragonHead.ID));
            Vec3 push = velocity.m_82541_().m_82490_(1.8).m_82520_(0, 0.4, 0);
            e.m_5997_(push.f_82479_, push.f_82480_, push.f_82481_);
            e.f_19864_ = true;
        }
        // Once more than 64 targets are tracked the record is wiped, which can let a recent target
        // be hit again early.
        if (rammed.size() > 64) rammed.clear();
    }

    /** Removes the dragon (server side only). */
    public void dismiss() {
        if (!m_9236_().f_46443_) m_146870_();
    }
}
