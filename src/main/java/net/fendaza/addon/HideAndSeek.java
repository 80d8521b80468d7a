package net.fendaza.addon;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import net.fendaza.abilities.Combat;
import net.fendaza.networking.ModMessages;
import net.fendaza.networking.PacketSyncAnimation;
import net.fendaza.utils.AllianceUtils;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.ExperienceOrb;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.Creeper;
import net.minecraft.world.entity.monster.Skeleton;
import net.minecraft.world.entity.monster.WitherSkeleton;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.entity.monster.piglin.Piglin;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.Tags;

import org.joml.Vector3f;

/**
 * Hide and Seek Hatsu (kit 20): magic circles that open onto one of the wielder's Nen rooms, and Scream, a loop that
 * sends a target, or the body part it closed round, into the selected room.
 */
public final class HideAndSeek {
    private HideAndSeek() {
    }

    public static final int KIT = 20;
    public static final String ID = "hide_and_seek";

    // ── circle ─────────────────────────────────────────────────────────────────
    private static final Map<UUID, Long> CIRCLE_READY = new ConcurrentHashMap<>();

    // ── scream ─────────────────────────────────────────────────────────────────
    public static final String SCREAM_ID = "scream";
    private static final Map<UUID, Long> SCREAM_READY = new ConcurrentHashMap<>();
    /** In-flight loops (tick-driven). At most one per master. */
    private static final Map<UUID, Scream> SCREAM = new ConcurrentHashMap<>();

    /** Where on the target the loop closed — decides what it takes home. */
    private static final int WHOLE = 0, HEAD = 1, TORSO = 2, ARM = 3, LEG = 4;

    /** One conjured loop converging on {@link #target}. */
    private static final class Scream {
        final UUID target;
        /** Which body part the loop closed around. */
        final int part;
        /** +1 = the target's right side, -1 = their left — picks the limb. */
        final int side;
        /** Where on the target's HEIGHT the loop closed, 0 = feet … 1 = crown. */
        final double fy;
        /** Base ring radius, growing with the master's Hatsu level. */
        final double radius;
        /** Ticks alive. */
        int t;

        Scream(UUID target, int part, int side, double fy, double radius) {
            this.target = target;
            this.part = part;
            this.side = side;
            this.fy = fy;
            this.radius = radius;
        }
    }

    public static boolean canUse(Combat c) {
        return c != null && c.getCurrentKit() == KIT;
    }

    // ── dispatcher registration ────────────────────────────────────────────────

    public static void registerAll(Map<String, Consumer<ServerPlayer>> abilities) {
        abilities.put(ID, HideAndSeek::circle);
        abilities.put(SCREAM_ID, HideAndSeek::scream);
    }

    // ── keybinds appended per level ─────────────────────────────────────────────

    public static String[] extend(String[] base, Combat c) {
        if (!canUse(c))
            return base;
        int lvl = c.getHatsuLevel();
        String[] out = base;
        if (lvl >= Tuning.HIDESEEK_MIN_LEVEL) {
            out = Arrays.copyOf(out, out.length + 1);
            out[out.length - 1] = ID;
        }
        if (lvl >= Tuning.SCREAM_MIN_LEVEL) {
            out = Arrays.copyOf(out, out.length + 1);
            out[out.length - 1] = SCREAM_ID;
        }
        return out;
    }

    public static String displayName(String id) {
        return switch (id) {
            case ID -> "§9 Hide and Seek";
            case SCREAM_ID -> "§9 Scream";
            default -> null;
        };
    }

    public static void clear(Player p) {
        // Drops every per-player entry so a later session starts with no loop and no cooldown.
        SCREAM.remove(p.m_20148_());
        CIRCLE_READY.remove(p.m_20148_());
        SCREAM_READY.remove(p.m_20148_());
    }

    /** Cancels a running loop and releases everything this master holds in the rooms. */
    public static void onLost(ServerPlayer sp) {
        cancelScream(sp);
        // Without a server the rooms cannot be reached; only the loop is cancelled.
        if (sp.m_20194_() == null)
            return;
        NenRooms rooms = NenRooms.get(sp.m_20194_());
        rooms.releaseAllOf(sp.m_20194_(), sp.m_20148_());
        // Every portal of this master is closed as well.
        rooms.closePortals(sp.m_20194_(), sp.m_20148_());
    }

    // ── common gates ────────────────────────────────────────────────────────────

    private static Combat gate(ServerPlayer sp, int minLevel, String name) {
        Combat c = Combat.get(sp);
        if (c == null)
            return null;
        if (!canUse(c)) {
            sp.m_5661_(Component.m_237113_("§cYour Hatsu is not Hide and Seek"), true);
            return null;
        }
        if (c.getHatsuLevel() < minLevel) {
            sp.m_5661_(Component.m_237113_("§c" + name + " unlocks at Level " + minLevel), true);
            return null;
        }
        if (ExtrasHooks.hatsuForced(sp)) {
            sp.m_5661_(Component.m_237113_("§5Forced Zetsu: your aura will not answer"), true);
            return null;
        }
        if (HatsuEffects.isStunned(sp))
            return null;
        return c;
    }

    private static boolean ready(ServerPlayer sp, Map<UUID, Long> map, String name, long now) {
        long at = map.getOrDefault(sp.m_20148_(), 0L);
        // The remaining ticks are clamped at zero so a past deadline reports no cooldown; a
        // missing entry defaults to 0, which is always in the past.
        return !ChainManager.onCooldown(sp, name, (int) Math.max(0, at - now));
    }

    private static boolean pay(ServerPlayer sp, Combat c, float cost) {
        if (c.getCurrentEnergy() < cost) {
            sp.m_5661_(Component.m_237113_("§cNot enough energy"), true);
            return false;
        }
        c.consumeEnergy(cost);
        return true;
    }

    /** Sends an animation to the player and everyone tracking them. */
    private static void anim(ServerPlayer sp, String name) {
        ModMessages.sendToPlayersTrackingEntityAndSelf(new PacketSyncAnimation(sp.m_20148_(), name, false), sp);
    }

    // ── master key seeding (Lv 10) ──────────────────────────────────────────────

    private static void giveKey(ServerPlayer sp) {
        // Runs once every 40 ticks; offset 7 spreads this check away from other work done on
        // multiples of 40.
        if (sp.f_19797_ % 40 != 7)
            return;
        Combat c = Combat.get(sp);
        if (!canUse(c) || c.getHatsuLevel() < Tuning.HIDESEEK_MIN_LEVEL || HideSeekItems.KEY == null)
            return;
        if (MasterKeyItem.hasOwnKey(sp))
            return;
        // A key of this player's kept in the ender chest counts as well.
        for (int i = 0; i < sp.m_36327_().m_6643_(); i++)
            if (sp.m_20148_().equals(MasterKeyItem.ownerOf(sp.m_36327_().m_8020_(i))))
                return;
        // The key is only announced when it actually fit into the inventory; a full inventory
        // retries on the next 40-tick pass.
        if (sp.m_150109_().m_36054_(MasterKeyItem.create(sp)))
            sp.m_5661_(Component.m_237113_("§bYour Master Key"), true);
    }

    // ── Hide and Seek: the circle on the thing you look at ──────────────────────

    public static void circle(ServerPlayer sp) {
        Combat c = gate(sp, Tuning.HIDESEEK_MIN_LEVEL, "Hide and Seek");
        if (c == null)
            return;
        if (!(sp.m_9236_() instanceof ServerLevel level) || sp.m_20194_() == null)
            return;

        // Crouching closes one of your circles instead.
        if (sp.m_6144_()) {
            removeCircle(sp, level);
            return;
        }
        if (!ready(sp, CIRCLE_READY, "Hide and Seek", level.m_46467_()))
            return;

        // The canvas: the face you are LOOKING at, within six blocks.
        Vec3 eye = sp.m_146892_();
        Vec3 look = sp.m_20154_();
        BlockHitResult hit = level.m_45547_(new ClipContext(eye, eye.m_82549_(look.m_82490_(Tuning.HIDESEEK_RANGE)),
            ClipContext.Block.OUTLINE, ClipContext.Fluid.NONE, sp));
        if (hit.m_6662_() != HitResult.Type.BLOCK) {
            sp.m_5661_(Component.m_237113_("§7Aim at a block to draw the circle on"), true);
            return;
        }
        Direction face = hit.m_82434_();
        Vec3 centre = circleCentre(level, hit.m_82425_(), face);
        // An exit, or someone else's circle, on this face blocks drawing here.
        for (HideSeekPortalEntity old : level.m_45976_(HideSeekPortalEntity.class, new AABB(centre, centre)
            .m_82400_(1.4)))
            if (old.facing() == face && (old.isExit() || old.owner() != null && !old.owner().equals(sp.m_20148_()))) {
                sp.m_5661_(Component.m_237113_("§7There is already a circle here"), true);
                return;
            }

        NenRooms rooms = NenRooms.get(sp.m_20194_());
        NenRooms.Room room = rooms.selectedRoom(sp.m_20148_(), c.getHatsuLevel());
        if (room == null) {
            sp.m_5661_(Component.m_237113_("§cYou cannot make a room"), true);
            return;
        }
        // Energy is spent only after every check passes, so a refused cast costs nothing.
        if (!pay(sp, c, Tuning.HIDESEEK_COST))
            return;
        // The ready tick and the chain cooldown both use 40 ticks; keep them equal or the two
        // gates disagree.
        CIRCLE_READY.put(sp.m_20148_(), level.m_46467_() + Tuning.HIDESEEK_COOLDOWN_TICKS);
        ChainManager.startCooldown(sp, "Hide and Seek", Tuning.HIDESEEK_COOLDOWN_TICKS);

        // Drawing again on the same face replaces the old circle.
        for (HideSeekPortalEntity old : level.m_45976_(HideSeekPortalEntity.class, new AABB(centre, centre)
            .m_82400_(1.4)))
            if (old.facing() == face && !old.isExit()) {
                if (old.owner() != null)
                    rooms.unregisterPortal(old.owner(), old.m_20148_());
                old.m_146870_();
            }
        HideSeekPortalEntity circle = new HideSeekPortalEntity(HxHEntities.HIDE_SEEK_PORTAL.get(), level);
        circle.configure(face, centre, false, room.id, sp.m_20148_());
        level.m_7967_(circle);
        // Registered after spawning, so the portal entity already exists in the level when the
        // rooms store it.
        rooms.registerPortal(sp.m_20194_(), sp.m_20148_(), circle);

        sp.m_21011_(InteractionHand.MAIN_HAND, true);
        level.m_6263_(null, centre.f_82479_, centre.f_82480_, centre.f_82481_, SoundEvents.f_11736_, SoundSource.PLAYERS,
            0.9f, 1.7f);
        level.m_6263_(null, centre.f_82479_, centre.f_82480_, centre.f_82481_, SoundEvents.f_11887_, SoundSource.PLAYERS,
            1.0f, 0.8f);
        sp.m_5661_(Component.m_237113_("§bHide and Seek: circle connected to " + rooms.describe(room)),
            true);
    }

    /** Closes the nearest of the player's circles (any circle in creative) along the line of sight. */
    private static void removeCircle(ServerPlayer sp, ServerLevel level) {
        Vec3 eye = sp.m_146892_();
        Vec3 end = eye.m_82549_(sp.m_20154_().m_82490_(8.0));
        HideSeekPortalEntity best = null;
        double bestD = Double.MAX_VALUE;
        for (HideSeekPortalEntity p : level.m_45976_(HideSeekPortalEntity.class,
            new AABB(eye, end).m_82400_(2.0)))
            if (!p.isExit() && (sp.m_7500_() || sp.m_20148_().equals(p.owner()))) {
                // The box is widened by 0.4 so a thin circle is still easy to aim at.
                Optional<Vec3> h = p.m_20191_().m_82400_(0.4).m_82371_(eye, end);
                if (h.isEmpty())
                    continue;
                double d = h.get().m_82557_(eye);
                if (d < bestD) {
                    bestD = d;
                    best = p;
                }
            }
        if (best == null) {
            sp.m_5661_(Component.m_237113_("§7Look at one of your circles to close it"), true);
            return;
        }
        if (best.owner() != null)
            NenRooms.get(sp.m_20194_()).unregisterPortal(best.owner(), best.m_20148_());
        level.m_6263_(null, best.m_20185_(), best.m_20186_(), best.m_20189_(), SoundEvents.f_11738_,
            SoundSource.PLAYERS, 0.8f, 1.4f);
        best.m_146870_();
        sp.m_5661_(Component.m_237113_("§bCircle closed"), true);
    }

    /** The circle's centre: just off the clicked face, never inside the block. */
    private static Vec3 circleCentre(ServerLevel level, BlockPos pos, Direction face) {
        // 0.56 puts the centre just past the face (0.5 from the block centre) so it never sits
        // inside the block.
        double off = 0.56;
        double x = pos.m_123341_() + 0.5 + face.m_122429_() * off;
        double y = pos.m_123342_() + 0.5 + face.m_122430_() * off;
        double z = pos.m_123343_() + 0.5 + face.m_122431_() * off;
        // On a wall, bring the circle down (at most six blocks) to stand on the first solid block below.
        if (face.m_122434_().m_122479_()) {
            BlockPos f = pos.m_121945_(face);
            int i = 0;
            // Walks down through at most six non-solid blocks; if none is found the circle rests
            // six blocks below the face.
            while (i < 6 && !level.m_8055_(f.m_7495_()).m_280555_()) {
                f = f.m_7495_();
                i++;
            }
            // The centre sits one block above the last block walked, i.e. standing on the solid
            // block below it.
            y = f.m_123342_() + 1.0;
        }
        return new Vec3(x, y, z);
    }
    private static void drawCircleFx(ServerLevel level, HideSeekPortalEntity circle) {
        Direction f = circle.facing();
        Vec3 u = f.m_122434_() == Direction.Axis.X ? new Vec3(0, 0, 1) : new Vec3(1, 0, 0);
        Vec3 v = f.m_122434_() == Direction.Axis.Y ? new Vec3(0, 0, 1) : new Vec3(0, 1, 0);
        for (int i = 0; i < 48; i++) {
            double a = i * Math.PI * 2.0 / 48;
            Vec3 p = circle.m_20182_().m_82549_(u.m_82490_(Math.cos(a) * 0.95)).m_82549_(v.m_82490_(Math.sin(a) * 0.95));
            level.m_8767_(BLUE, p.f_82479_, p.f_82480_, p.f_82481_, 1, 0, 0, 0, 0);
        }
        level.m_8767_(ParticleTypes.f_123809_, circle.m_20185_(), circle.m_20186_(), circle.m_20189_(), 30, 0.6, 0.6, 0.6, 0.4);
    }

    // ── Scream: the loop closes on a thing ──────────────────────────────────────

    /** Light blue dust for the loop and its strands. */
    private static final DustParticleOptions BLUE = new DustParticleOptions(new Vector3f(0.40f, 0.70f, 1.00f), 1.1f);
    /** Dark navy dust gathered at the hands. */
    private static final DustParticleOptions NAVY = new DustParticleOptions(new Vector3f(0.04f, 0.08f, 0.22f), 1.5f);

    /** The ring at the strike, in blocks — grows with the master's Hatsu level, capped at 1.6. */
    public static double loopRadius(int level) {
        // Example: level 0 gives 0.5, level 50 gives 1.05; the 1.6 cap is reached at level 100.
        return Math.min(Tuning.SCREAM_RADIUS_MAX, Tuning.SCREAM_RADIUS_BASE + level * Tuning.SCREAM_RADIUS_PER_LEVEL);
    }

    /** Things that can be looped: living non-allied, non-boss entities (no armor stands), plus items, projectiles and
     *  experience orbs. */
    private static boolean screamable(ServerPlayer sp, Entity e) {
        if (e == sp || !e.m_6084_() || e.m_5833_())
            return false;
        if (e instanceof LivingEntity le)
            return !(e instanceof ArmorStand) && !AllianceUtils.isAlly(e, sp) && !le.m_6095_().m_204039_(Tags.EntityTypes.BOSSES);
        return e instanceof ItemEntity || e instanceof Projectile || e instanceof ExperienceOrb;
    }

    /** The crosshair target to close around, and WHERE the ring met it. Ray-based: the thing actually aimed at. */
    private record Pick(Entity entity, Vec3 hit) {
    }

    private static Pick pick(ServerPlayer sp, ServerLevel level) {
        Vec3 eye = sp.m_146892_();
        Vec3 dir = sp.m_20154_();
        Vec3 end = eye.m_82549_(dir.m_82490_(Tuning.SCREAM_RANGE));
        // The search box is the player's box swept 12 blocks along the look direction, padded by 1
        // so near misses are gathered.
        AABB box = sp.m_20191_().m_82369_(dir.m_82490_(Tuning.SCREAM_RANGE)).m_82400_(1.0);
        Entity best = null;
        Vec3 bestHit = null;
        double bestD = Double.MAX_VALUE;
        for (Entity e : level.m_6249_(sp, box, x -> screamable(sp, x))) {
            AABB bb = e.m_20191_().m_82400_(0.15);
            Optional<Vec3> h = bb.m_82371_(eye, end);
            if (h.isEmpty()) {
                // An entity whose box already contains the eye is picked with distance zero, so
                // touching targets are still hit.
                if (!bb.m_82390_(eye))
                    continue;
                h = Optional.of(eye);
            }
            double d = eye.m_82557_(h.get());
            if (d < bestD) {
                bestD = d;
                best = e;
                bestHit = h.get();
            }
        }
        if (best == null)
            return null;
        // A block in between hides the target.
        BlockHitResult wall = level.m_45547_(new ClipContext(eye, bestHit, ClipContext.Block.COLLIDER,
            ClipContext.Fluid.NONE, sp));
        // The 0.01 slack lets a wall exactly at the hit point not hide the target.
        if (wall.m_6662_() == HitResult.Type.BLOCK && wall.m_82450_().m_82557_(eye) + 0.01 < bestD)
            return null;
        return new Pick(best, bestHit);
    }

    public static void scream(ServerPlayer sp) {
        Combat c = gate(sp, Tuning.SCREAM_MIN_LEVEL, "Scream");
        if (c == null)
            return;
        if (!(sp.m_9236_() instanceof ServerLevel level) || sp.m_20194_() == null)
            return;
        // Only one loop per master; a second press while one is in flight is ignored.
        if (SCREAM.containsKey(sp.m_20148_()))
            return;
        if (!ready(sp, SCREAM_READY, "Scream", level.m_46467_()))
            return;

        Pick pick = pick(sp, level);
        if (pick == null) {
            sp.m_5661_(Component.m_237113_("§7Nothing in sight to wrap the loop around"), true);
            return;
        }
        Entity target = pick.entity();
        // The loop has to be wide enough to close round the whole target.
        double radius = loopRadius(c.getHatsuLevel());
        // The loop must span the target's half-width plus a 0.05 margin. Example: at level 25 the
        // radius is 0.775, so targets up to 1.45 blocks wide fit; a 2.0-wide target needs radius
        // 1.05, reached around level 50.
        if (target.m_20205_() * 0.5 + 0.05 > radius) {
            sp.m_5661_(Component.m_237113_("§7The loop is too small to close round "
                + target.m_7755_().getString()), true);
            return;
        }
        NenRooms rooms = NenRooms.get(sp.m_20194_());
        if (rooms.selectedRoom(sp.m_20148_(), c.getHatsuLevel()) == null) {
            sp.m_5661_(Component.m_237113_("§cYou have no room to send it to"), true);
            return;
        }
        if (!pay(sp, c, Tuning.SCREAM_COST))
            return;
        // The cooldown starts when the cast is paid, not when the loop lands, so a cancelled loop
        // still costs the full 160 ticks.
        SCREAM_READY.put(sp.m_20148_(), level.m_46467_() + Tuning.SCREAM_COOLDOWN_TICKS);
        ChainManager.startCooldown(sp, "Scream", Tuning.SCREAM_COOLDOWN_TICKS);

        // Where it met them, in body terms.
        int part = WHOLE;
        int side = 1;
        double fy = 0.5;
        // Only living things taller than one block are split into parts; anything else keeps part
        // WHOLE and is captured entire.
        if (target instanceof LivingEntity le && target.m_20206_() > Tuning.SCREAM_WHOLE_MAX_HEIGHT) {
            AABB bb = target.m_20191_();
            // Fraction of the target's height at the hit point, clamped to 0..1; the 0.01 floor on
            // the height guards against dividing by zero for a flat box.
            fy = Math.max(0, Math.min(1, (pick.hit().f_82480_ - bb.f_82289_) / Math.max(0.01, bb.m_82376_())));
            // Which side, relative to the target's body rotation.
            double rad = Math.toRadians(le.f_20883_);
            // Dot product of the hit offset with the body's right-hand axis (-cos, -sin of body
            // yaw); positive means the ring met the target on its right side.
            double lateral = (pick.hit().f_82479_ - target.m_20185_()) * (-Math.cos(rad)) + (pick.hit().f_82481_ - target.m_20189_()) * (-Math.sin(rad));
            side = lateral >= 0 ? 1 : -1;
            double half = target.m_20205_() * 0.5;
            // Bands of height: the top 22% is the head, 40%-78% is torso or an arm, below 40% a
            // leg. A hit farther than a quarter of the width from the centre line counts as an
            // arm.
            if (fy >= 0.78)
                part = HEAD;
            else if (fy >= 0.40)
                part = Math.abs(lateral) >= half * 0.5 ? ARM : TORSO;
            else
                part = LEG;
        } else if (target instanceof LivingEntity) {
            // Small living things are taken whole.
            fy = 0.5;
        }
        SCREAM.put(sp.m_20148_(), new Scream(target.m_20148_(), part, side, fy, radius));
        anim(sp, "scream_clasp");
        level.m_5594_(null, sp.m_20183_(), SoundEvents.f_11737_, SoundSource.PLAYERS, 1.2f, 1.9f);
    }

    private static void cancelScream(ServerPlayer sp) {
        // The stop animation is sent only when a loop was actually running.
        if (SCREAM.remove(sp.m_20148_()) != null)
            anim(sp, "stop_anim");
    }

    /** Smoothstep — the squeeze ramps in and settles instead of arriving like a wall. */
    private static double ease(double v) {
        v = Math.max(0, Math.min(1, v));
        return v * v * (3 - 2 * v);
    }

    /// {left hand, right hand, chest, horizontal axis toward the player's right}
    private static Vec3[] hands(ServerPlayer sp) {
        Vec3 look = sp.m_20154_();
        double rad = Math.toRadians(sp.m_146908_());
        Vec3 right = new Vec3(-Math.cos(rad), 0, -Math.sin(rad));
        Vec3 chest = sp.m_146892_().m_82549_(look.m_82490_(0.6)).m_82520_(0, -0.45, 0);
        return new Vec3[]{ chest.m_82546_(right.m_82490_(0.14)), chest.m_82549_(right.m_82490_(0.14)), chest, right };
    }

    /** Where the loop finally closes: on the target's axis, at the height where it met them. */
    private static Vec3 goal(Entity target, Scream s) {
        AABB bb = target.m_20191_();
        return new Vec3(target.m_20185_(), bb.f_82289_ + s.fy * bb.m_82376_(), target.m_20189_());
    }

    /** A horizontal ring of n particles. */
    private static void ring(ServerLevel level, Vec3 c, double r, int n, double phase) {
        for (int i = 0; i < n; i++) {
            double a = phase + i * Math.PI * 2.0 / n;
            level.m_8767_(BLUE, c.f_82479_ + Math.cos(a) * r, c.f_82480_, c.f_82481_ + Math.sin(a) * r, 1, 0, 0, 0, 0);
        }
    }

    /** One wobbling strand of particles between a hand and the ring. */
    private static void strand(ServerLevel level, Vec3 from, Vec3 to, double time) {
        int n = 9;
        for (int i = 0; i <= n; i++) {
            double k = (double) i / n;
            double wob = Math.sin(k * Math.PI) * 0.14 * Math.sin(time * 0.6 + k * 5);
            Vec3 p = from.m_165921_(to, k).m_82520_(0, wob, 0);
            level.m_8767_(BLUE, p.f_82479_, p.f_82480_, p.f_82481_, 1, 0.01, 0.01, 0.01, 0);
        }
    }

    // ── per-tick driver ─────────────────────────────────────────────────────────

    public static void tick(ServerPlayer sp) {
        giveKey(sp);
        Scream s = SCREAM.get(sp.m_20148_());
        if (s == null)
            return;
        if (!(sp.m_9236_() instanceof ServerLevel level) || sp.m_20194_() == null) {
            cancelScream(sp);
            return;
        }
        Entity target = level.m_8791_(s.target);
        // Any of these cancels the loop before it closes: caster dead, stunned or forced into
        // Zetsu, target gone, or more than 18 blocks away.
        if (!sp.m_6084_() || HatsuEffects.isStunned(sp) || ExtrasHooks.hatsuForced(sp) || target == null
            || !target.m_6084_() || target.m_20270_(sp) > 18.0) {
            cancelScream(sp);
            return;
        }
        s.t++;
        Vec3[] h = hands(sp);
        Vec3 goal = goal(target, s);

        // Phases run back to back: ticks 1-10 clasp, 11-16 travel, 17-24 squeeze; the loop closes
        // on tick 24.
        int clasp = Tuning.SCREAM_CLASP_TICKS;   // ~0.5s: the bridge spans out between the hands
        int travel = Tuning.SCREAM_TRAVEL_TICKS;   // ~0.3s: the ring reaches the thing
        int hold = Tuning.SCREAM_HOLD_TICKS;     // ~0.4s: the squeeze

        if (s.t <= clasp) {
            // Dust gathers at both hands and a line arcs up between them.
            double k = (double) s.t / clasp;
            level.m_8767_(NAVY, h[0].f_82479_, h[0].f_82480_, h[0].f_82481_, 3, 0.04, 0.04, 0.04, 0);
            level.m_8767_(NAVY, h[1].f_82479_, h[1].f_82480_, h[1].f_82481_, 3, 0.04, 0.04, 0.04, 0);
            for (int i = 0; i <= 10; i++) {
                double u = i / 10.0;
                Vec3 p = h[0].m_165921_(h[1], u).m_82520_(0, Math.sin(u * Math.PI) * 0.2 * k, 0);
                level.m_8767_(BLUE, p.f_82479_, p.f_82480_, p.f_82481_, 1, 0, 0, 0, 0);
            }
            if (s.t == 1)
                level.m_5594_(null, sp.m_20183_(), SoundEvents.f_12288_, SoundSource.PLAYERS, 0.35f, 1.8f);
            return;
        }

        Vec3 c;
        double rad;
        if (s.t <= clasp + travel) {
            // The ring travels from the chest to the target.
            double k = ease((double) (s.t - clasp) / travel);
            c = h[2].m_165921_(goal, k);
            // Example: the ring starts 1.4 times the base radius and eases down to 1.0 times by
            // the end of travel.
            rad = s.radius * (1.4 - 0.4 * k);   // wide on the way, settling to the base radius
        } else {
            // The ring has closed round the target and tightens.
            double k = Math.min(1, (double) (s.t - clasp - travel) / hold);
            c = goal;
            // The final radius is 85% of the target's half-width, never below 0.12, so the ring
            // visibly bites in.
            double snug = Math.max(0.12, target.m_20205_() * 0.5 * 0.85);
            rad = s.radius + (snug - s.radius) * k;   // shrinks down to just inside the target's width
            if (s.t % 2 == 0)
                level.m_6263_(null, c.f_82479_, c.f_82480_, c.f_82481_, SoundEvents.f_11737_, SoundSource.PLAYERS, 0.5f,
                    1.2f + (float) k);
        }
        ring(level, c, rad, 26, s.t * 0.45);
        // Each strand ends on the ring's left or right edge along the player's right axis, so the
        // ring looks held from both hands.
        strand(level, h[0], c.m_82546_(h[3].m_82490_(rad)), s.t);      // both strands hold the ring
        strand(level, h[1], c.m_82549_(h[3].m_82490_(rad)), s.t);
        level.m_8767_(NAVY, h[0].f_82479_, h[0].f_82480_, h[0].f_82481_, 2, 0.04, 0.04, 0.04, 0);
        level.m_8767_(NAVY, h[1].f_82479_, h[1].f_82480_, h[1].f_82481_, 2, 0.04, 0.04, 0.04, 0);

        if (s.t >= clasp + travel + hold) {
            // Removed before close runs so the loop cannot fire twice and a new Scream can start
            // straight away.
            SCREAM.remove(sp.m_20148_());
            anim(sp, "stop_anim");
            close(sp, level, s, target, goal);
        }
    }

    // ── the cast landing ────────────────────────────────────────────────────────

    private static void close(ServerPlayer sp, ServerLevel level, Scream s, Entity target, Vec3 at) {
        Combat c = Combat.get(sp);
        if (c == null || sp.m_20194_() == null)
            return;

        // The caster says "Close." to every player within 40 blocks.
        net.minecraft.network.chat.Component said = net.minecraft.network.chat.Component
            .m_237110_("chat.type.text", sp.m_5446_(), net.minecraft.network.chat.Component.m_237113_("Close."));
        for (ServerPlayer p : level.m_6907_())
            if (p.m_20280_(sp) < 1600.0)
                p.m_213846_(said);

        NenRooms rooms = NenRooms.get(sp.m_20194_());
        NenRooms.Room room = rooms.selectedRoom(sp.m_20148_(), c.getHatsuLevel());
        if (room == null)
            return;
        // The room is built before anything is dropped or moved into it.
        rooms.ensureBuilt(NenRooms.nen(sp.m_20194_()), room);
        level.m_6263_(null, at.f_82479_, at.f_82480_, at.f_82481_, SoundEvents.f_11852_, SoundSource.PLAYERS, 1.0f, 0.5f);
        level.m_6263_(null, at.f_82479_, at.f_82480_, at.f_82481_, SoundEvents.f_11738_, SoundSource.PLAYERS, 1.0f, 1.6f);
        level.m_8767_(ParticleTypes.f_123760_, at.f_82479_, at.f_82480_, at.f_82481_, 50, 0.3, 0.3, 0.3, 0.6);
        level.m_8767_(ParticleTypes.f_123747_, at.f_82479_, at.f_82480_, at.f_82481_, 1, 0, 0, 0, 0);

        // A part cut from a non-living thing cannot happen; non-living targets always take the
        // whole-catch branch below.
        if (s.part != WHOLE && target instanceof LivingEntity le) {
            // A body part: the gear on it (and for a head, a skull) goes into the room, and the target is hurt.
            float mult = Vows.power(sp, SCREAM_ID);
            DamageSource src = level.m_269111_().m_269104_(sp, sp);
            float max = le.m_21233_();
            String what;
            switch (s.part) {
                case HEAD -> {
                    what = "head";
                    take(rooms, sp, room, le, EquipmentSlot.HEAD);
                    dropHead(rooms, sp, room, le);
                    // A head hit deals the target's full maximum health, scaled by the vow
                    // multiplier; torso 60%, an arm or a leg 25%.
                    hurt(le, src, max * Tuning.SCREAM_HEAD_FRACTION * mult);
                }
                case TORSO -> {
                    what = "torso";
                    take(rooms, sp, room, le, EquipmentSlot.CHEST);
                    hurt(le, src, max * Tuning.SCREAM_TORSO_FRACTION * mult);
                    le.m_7292_(new MobEffectInstance(MobEffects.f_19613_, Tuning.SCREAM_LIMB_DEBUFF_TICKS, 1));
                    le.m_7292_(new MobEffectInstance(MobEffects.f_19597_, Tuning.SCREAM_LIMB_DEBUFF_TICKS, 1));
                }
                case ARM -> {
                    what = s.side > 0 ? "right arm" : "left arm";
                    // The side and the target's main arm decide whether the main or off hand item is taken.
                    boolean main = (s.side > 0) == (le.m_5737_() == HumanoidArm.RIGHT);
                    take(rooms, sp, room, le, main ? EquipmentSlot.MAINHAND : EquipmentSlot.OFFHAND);
                    hurt(le, src, max * Tuning.SCREAM_ARM_FRACTION * mult);
                    le.m_7292_(new MobEffectInstance(MobEffects.f_19613_, Tuning.SCREAM_LIMB_DEBUFF_TICKS, 2));
                    le.m_7292_(new MobEffectInstance(MobEffects.f_19599_, Tuning.SCREAM_LIMB_DEBUFF_TICKS, 1));
                }
                default -> {
                    what = s.side > 0 ? "right leg" : "left leg";
                    take(rooms, sp, room, le, EquipmentSlot.LEGS);
                    take(rooms, sp, room, le, EquipmentSlot.FEET);
                    hurt(le, src, max * Tuning.SCREAM_LEG_FRACTION * mult);
                    le.m_7292_(new MobEffectInstance(MobEffects.f_19597_, Tuning.SCREAM_LIMB_DEBUFF_TICKS, 3));
                }
            }
            sp.m_5661_(Component.m_237113_("§9" + target.m_7755_().getString() + "'s " + what
                + " is in " + rooms.describe(room)), true);
            return;
        }

        // A whole catch moves the target itself into the room.
        boolean living = target instanceof LivingEntity;
        if (rooms.capture(sp.m_20194_(), target, room, sp.m_20148_(), living))
            sp.m_5661_(Component.m_237113_("§9" + target.m_7755_().getString() + " is in "
                + rooms.describe(room)), true);
        else
            sp.m_5661_(Component.m_237113_("§7It slipped out of the loop"), true);
    }

    /** Clears the invulnerability window so the hit always lands. */
    private static void hurt(LivingEntity le, DamageSource src, float amount) {
        // Zeroing the invulnerability timer lets this hit land even right after another hit.
        le.f_19802_ = 0;
        Vows.hatsuHurt(le, src, amount);
    }

    /** Strips the item in the slot and drops it into the room. */
    private static void take(NenRooms rooms, ServerPlayer sp, NenRooms.Room room, LivingEntity le, EquipmentSlot slot) {
        ItemStack s = le.m_6844_(slot);
        if (s.m_41619_())
            return;
        // The slot is emptied before the stack goes to the room, so the item is moved, not copied.
        le.m_8061_(slot, ItemStack.f_41583_);
        rooms.dropIn(sp.m_20194_(), room, s);
    }

    /** The head itself: a player head for players, the matching skull where the mob has one. */
    private static void dropHead(NenRooms rooms, ServerPlayer sp, NenRooms.Room room, LivingEntity le) {
        ItemStack head = null;
        if (le instanceof Player p) {
            head = new ItemStack(Items.f_42680_);
            // The player's profile name is stored so the head shows that player's skin.
            head.m_41784_().m_128359_("SkullOwner", p.m_36316_().getName());
        } else if (le instanceof WitherSkeleton)
            head = new ItemStack(Items.f_42679_);
        else if (le instanceof Skeleton)
            head = new ItemStack(Items.f_42678_);
        else if (le instanceof Zombie)
            head = new ItemStack(Items.f_42681_);
        else if (le instanceof Creeper)
            head = new ItemStack(Items.f_42682_);
        else if (le instanceof Piglin)
            head = new ItemStack(Items.f_260451_);
        // Mobs without a matching skull drop no head; their gear and damage still apply.
        if (head != null)
            rooms.dropIn(sp.m_20194_(), room, head);
    }
}
