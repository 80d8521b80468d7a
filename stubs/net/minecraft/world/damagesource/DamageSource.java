// Stand-in for the host (Minecraft), not its code: one hit: its damage type and the entities behind it.
package net.minecraft.world.damagesource;

import javax.annotation.Nullable;
import net.minecraft.core.Holder;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

public class DamageSource {
    private final Holder<DamageType> type;
    @Nullable private final Entity causing;
    @Nullable private final Entity direct;
    @Nullable private final Vec3 position;

    public DamageSource(Holder<DamageType> type, @Nullable Entity direct, @Nullable Entity causing) {
        this(type, direct, causing, null);
    }

    public DamageSource(Holder<DamageType> type, @Nullable Entity direct, @Nullable Entity causing, @Nullable Vec3 position) {
        this.type = type;
        this.direct = direct;
        this.causing = causing;
        this.position = position;
    }

    /** getEntity: who caused the hit (the shooter of a projectile). */
    @Nullable public Entity m_7639_() { return causing; }

    /** getDirectEntity: what struck (the projectile itself). */
    @Nullable public Entity m_7640_() { return direct; }

    /** getSourcePosition */
    @Nullable public Vec3 standinSourcePosition() {
        return position != null ? position : direct != null ? direct.m_20182_() : null;
    }

    /** is(tag) */
    public boolean m_269533_(TagKey<DamageType> tag) {
        return type.standinKey() != null && tag.standinContains(type.standinKey().m_135782_());
    }

    /** is(key) */
    public boolean m_276093_(ResourceKey<DamageType> key) { return type.standinKey() == key; }

    /** isCreativePlayer */
    public boolean m_19390_() { return causing instanceof Player p && p.m_150110_().f_35937_; }

    public boolean standinBypassesArmor() { return DamageTypes.standinBypassesArmor(this); }
    public boolean standinBypassesResistance() { return DamageTypes.standinBypassesResistance(this); }
    public boolean standinNoKnockback() { return DamageTypes.standinNoKnockback(this); }

    public DamageType standinType() { return type.m_203334_(); }

    /** The death message, as the chat shows it. */
    public Component standinDeathMessage(LivingEntity killed) {
        // Builds literal English text that names the causing entity (or, failing that, the direct
        // one) and puts the msgId in parentheses, e.g. "A was killed by B (mob)". The game instead
        // gives a translatable death.attack.<msgId> message.
        String name = killed.m_5446_().getString();
        Entity by = causing != null ? causing : direct;
        return by == null ? Component.m_237113_(name + " died (" + standinType().standinMsgId() + ")")
                : Component.m_237113_(name + " was killed by " + by.m_5446_().getString() + " (" + standinType().standinMsgId() + ")");
    }

    @Override public String toString() { return "DamageSource (" + standinType().standinMsgId() + ")"; }
}
