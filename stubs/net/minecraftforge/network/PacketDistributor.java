// Stand-in for the host (Forge), not its code: who a server-to-client message goes to; a target
// reaches the one client when its player matches.
package net.minecraftforge.network;

import java.util.Objects;
import java.util.function.BiPredicate;
import java.util.function.Predicate;
import java.util.function.Supplier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;

public class PacketDistributor<T> {
    /** How far a player tracks entities of its own level (blocks). */
    private static final double TRACKING_RANGE = 128;

    public static final PacketDistributor<ServerPlayer> PLAYER = new PacketDistributor<>((target, p) -> target == p);
    public static final PacketDistributor<Entity> TRACKING_ENTITY = new PacketDistributor<>(PacketDistributor::tracks);
    public static final PacketDistributor<Entity> TRACKING_ENTITY_AND_SELF =
            new PacketDistributor<>((e, p) -> e == p || tracks(e, p));
    public static final PacketDistributor<TargetPoint> NEAR = new PacketDistributor<>(TargetPoint::reaches);
    public static final PacketDistributor<Void> ALL = new PacketDistributor<>((none, p) -> true);
    public static final PacketDistributor<ResourceKey<Level>> DIMENSION =
            new PacketDistributor<>((dim, p) -> Objects.equals(p.m_9236_().m_46472_(), dim));

    private final BiPredicate<T, ServerPlayer> reaches;

    private PacketDistributor(BiPredicate<T, ServerPlayer> reaches) {
        this.reaches = reaches;
    }

    /**
     * Tracking here means the same level and within 128 blocks. Forge instead sends to the players
     * that the server's chunk map lists as tracking the entity, and that range depends on the
     * entity type and the view distance.
     */
    private static boolean tracks(Entity e, ServerPlayer p) {
        return e != p && e.m_9236_() == p.m_9236_() && e.m_20280_(p) <= TRACKING_RANGE * TRACKING_RANGE;
    }

    public PacketTarget with(Supplier<T> input) {
        T value = input.get();
        return new PacketTarget(p -> reaches.test(value, p));
    }

    public PacketTarget noArg() {
        return new PacketTarget(p -> reaches.test(null, p));
    }

    public static class PacketTarget {
        private final Predicate<ServerPlayer> reaches;

        PacketTarget(Predicate<ServerPlayer> reaches) {
            this.reaches = reaches;
        }

        public boolean standinReaches(ServerPlayer player) { return reaches.test(player); }
    }

    public static class TargetPoint {
        private final double x, y, z, r2;
        private final ResourceKey<Level> dim;

        /** A point and a radius (despite the name) in one dimension. */
        public TargetPoint(double x, double y, double z, double r2, ResourceKey<Level> dim) {
            this.x = x;
            this.y = y;
            this.z = z;
            this.r2 = r2;
            this.dim = dim;
        }

        boolean reaches(ServerPlayer p) {
            return Objects.equals(p.m_9236_().m_46472_(), dim) && p.m_20275_(x, y, z) < r2 * r2;
        }
    }
}
