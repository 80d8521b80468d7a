package net.fendaza.addon;

import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraftforge.network.NetworkHooks;

/**
 * Server-side anchor of the Laplace Devil: no physics, no gravity, invulnerable, silent and
 * not pickable. It removes itself once its owner's session no longer claims it.
 */
public class LaplaceDevilEntity extends Entity {

    private UUID owner;

    public LaplaceDevilEntity(EntityType<?> type, Level level) {
        super(type, level);
        // Sets no physics and no gravity, then invulnerable and silent, as the class description
        // states.
        f_19794_ = true;
        f_19811_ = true;
        m_20242_(true);
        m_20331_(true);
        m_20225_(true);
    }

    public void setOwner(UUID owner) { this.owner = owner; }

    public UUID getOwnerId() { return owner; }

    @Override
    protected void m_8097_() {}

    /**
     * Nothing is saved, so a reloaded anchor has no owner and removes itself.
     */
    @Override
    protected void m_7378_(CompoundTag tag) {}

    @Override
    protected void m_7380_(CompoundTag tag) {}

    @Override
    public boolean m_6087_() { return false; }

    @Override
    public boolean m_6094_() { return false; }

    @Override
    public boolean m_6469_(DamageSource source, float amount) { return false; }

    @Override
    public void m_8119_() {
        // Reuses the tick counter as a grace counter: after more than 20 unclaimed ticks, about
        // one second, it is removed.
        if (!m_9236_().f_46443_ && (owner == null || !LaplaceDevil.owns(owner, m_20148_()))) {
            // orphaned anchor: removed after a short grace period
            if (++f_19797_ > 20) m_146870_();
        }
    }

    @Override
    public Packet<ClientGamePacketListener> m_5654_() {
        return NetworkHooks.getEntitySpawningPacket(this);
    }
}
