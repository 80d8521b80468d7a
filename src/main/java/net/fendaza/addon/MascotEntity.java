/*
 * Abstract base that sets f_19794_ and m_20242_(true) in its constructor for every subclass,
 * spawns client copies through Forge's entity spawning packet, answers false to three boolean
 * queries and is hurt only by sources with one damage tag.
 */
package net.fendaza.addon;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraftforge.network.NetworkHooks;

/** Shared shell for mascots: not pickable, not pushable, invulnerable, drifting without gravity. */
public abstract class MascotEntity extends Entity {

    protected MascotEntity(EntityType<?> type, Level level) {
        super(type, level);
        this.f_19794_ = true;       // they pass through blocks
        this.m_20242_(true);
    }

    @Override protected void m_8097_() {}
    /**
     * These two overrides ignore the CompoundTag they are given, so this class writes no fields
     * into it and reads none back.
     */
    @Override protected void m_7378_(CompoundTag tag) {}
    @Override protected void m_7380_(CompoundTag tag) {}

    @Override
    public Packet<ClientGamePacketListener> m_5654_() {
        return NetworkHooks.getEntitySpawningPacket(this);
    }

    @Override public boolean m_6087_() { return false; }
    @Override public boolean m_6094_() { return false; }
    @Override public boolean m_5829_() { return false; }
    @Override
    public boolean m_6673_(DamageSource source) {
        // Returns true for every source except one carrying the DamageTypeTags.f_268738_ tag.
        return !source.m_269533_(DamageTypeTags.f_268738_);
    }
    /**
     * distSqr is already squared, so it is compared with 160 squared (25600): 25599 passes and
     * 25600 does not.
     */
    @Override public boolean m_6783_(double distSqr) { return distSqr < 160.0 * 160.0; }
}
