// Stand-in for the host (Forge), not its code: posted before an entity teleports (cancel: it stays). The
// two kinds the mod listens to come from ender pearls and chorus fruit, which the stand-in does not have.
package net.minecraftforge.event.entity;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.eventbus.api.Cancelable;

@Cancelable
public class EntityTeleportEvent extends EntityEvent {
    /**
     * The target is dropped here; Forge keeps it, and listeners may change it.
     */
    public EntityTeleportEvent(Entity entity, double targetX, double targetY, double targetZ) {
        super(entity);
    }

    /** A chorus fruit teleports its eater. */
    @Cancelable
    public static class ChorusFruit extends EntityTeleportEvent {
        public ChorusFruit(LivingEntity entity, double targetX, double targetY, double targetZ) {
            super(entity, targetX, targetY, targetZ);
        }
    }

    /** An ender pearl lands and teleports its thrower. */
    @Cancelable
    public static class EnderPearl extends EntityTeleportEvent {
        private final ServerPlayer player;

        public EnderPearl(ServerPlayer entity, double targetX, double targetY, double targetZ, float attackDamage) {
            super(entity, targetX, targetY, targetZ);
            this.player = entity;
        }

        public ServerPlayer getPlayer() { return player; }
    }
}
