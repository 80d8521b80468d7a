package net.fendaza.addon;

import net.minecraft.nbt.ListTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/**
 * A smoke clone: copies a player's name and equipment and, as a decoy, the
 * player's health. Damage to a decoy is handled by {@link BlackVoice}.
 */
public class SmokeCloneEntity extends SmokeMinion {
    private boolean decoy;

    public SmokeCloneEntity(EntityType<? extends PathfinderMob> type, Level level) {
        super(type, level);
    }

    /** Wear copies of the player's equipment and show the player's name. */
    public void copyLook(ServerPlayer sp) {
        m_6593_(sp.m_7755_());
        m_20340_(true);
        for (EquipmentSlot slot : EquipmentSlot.values()) {
            ItemStack copy = sp.m_6844_(slot).m_41777_();
            if (!copy.m_41619_()) {
                // copied gear grants no attribute bonuses
                copy.m_41784_().m_128365_("AttributeModifiers", new ListTag());
            }
            m_8061_(slot, copy);
            // Zero drop chance, so killing the clone never yields the copied gear.
            m_21409_(slot, 0.0f);
        }
    }

    /** Turn this entity into a decoy; {@link BlackVoice#onCloneHurt} handles
     * the damage it takes. */
    public void makeDecoy(ServerPlayer sp) {
        this.decoy = true;
        // take the player's max health
        AttributeInstance hp = m_21051_(Attributes.f_22276_);
        if (hp != null) {
            hp.m_22100_(sp.m_21233_());
        }
        // and the player's current health
        m_21153_(sp.m_21223_());
        m_21557_(true);
        m_20225_(true);
    }

    @Override
    protected boolean keepsAlive() {
        // Decoys are kept alive while plain clones follow the minion rules.
        return decoy;
    }

    @Override
    public boolean m_6469_(DamageSource source, float amount) {
        if (decoy) {
            // Decoy damage is handled by BlackVoice instead of normal damage handling.
            return BlackVoice.onCloneHurt(this, source, amount);
        }
        return super.m_6469_(source, amount);
    }

    @Override
    protected SoundEvent m_7975_(DamageSource source) {
        return SoundEvents.f_12323_;
    }

    @Override
    protected SoundEvent m_5592_() {
        return SoundEvents.f_11937_;
    }
}
