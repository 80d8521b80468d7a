/*
 * A stationary helper NPC bound to one owner UUID, which is kept only in a field on the server. A
 * synced integer stance gets its default during data setup, and the NpcPose methods read and write
 * it. After the first 40 ticks, the server checks once per second whether
 * MagicalEsthetician.ownsCookie still links the owner to her, and removes her if not. A main-hand
 * click from the owner sends them a PacketCookieOpen with her entity id, unless
 * MagicalEsthetician.inService says they are busy. Anyone else gets a refusal message.
 */
package net.fendaza.addon;

import java.util.UUID;

import net.fendaza.addon.network.AddonNetwork;
import net.fendaza.addon.network.PacketCookieOpen;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

/**
 * The helper NPC summoned through {@link MagicalEsthetician}. She only serves her
 * owner and is removed as soon as the owner no longer claims her.
 */
public class CookieEntity extends PathfinderMob implements NpcPose {

    /**
     * Keyed to CookieEntity, so this entry belongs to her synced data alone.
     */
    private static final EntityDataAccessor<Integer> STANCE =
            SynchedEntityData.m_135353_(CookieEntity.class, EntityDataSerializers.f_135028_);

    /** Not synced; only the server knows the owner. */
    private UUID owner;

    public CookieEntity(EntityType<? extends PathfinderMob> type, Level level) {
        super(type, level);
        m_21530_();
        m_6593_(Component.m_237113_("Cookie"));
        m_20340_(true);
    }

    public static AttributeSupplier.Builder createAttributes() {
        return Mob.m_21552_()
                .m_22268_(Attributes.f_22276_, 40.0)
                .m_22268_(Attributes.f_22279_, 0.25);
    }

    @Override
    protected void m_8097_() {
        super.m_8097_();
        // Starting stance is 0. stance() and setStance read and write this same entry.
        f_19804_.m_135372_(STANCE, 0);
    }

    @Override
    protected void m_8099_() {
        // The only goals are floating and looking around, and none of them paths her anywhere.
        this.f_21345_.m_25352_(0, new FloatGoal(this));
        this.f_21345_.m_25352_(6, new LookAtPlayerGoal(
                this, Player.class, 8.0F));
        this.f_21345_.m_25352_(7, new RandomLookAroundGoal(this));
    }

    public void setOwner(UUID owner) { this.owner = owner; }
    public UUID getOwnerId() { return owner; }

    // ---- NpcPose ------------------------------------------------------------
    @Override public int stance() { return f_19804_.m_135370_(STANCE); }
    public void setStance(int s)  { f_19804_.m_135381_(STANCE, s); }
    @Override public boolean armsOut() { return false; }

    // ---- she stays put ------------------------------------------------------
    @Override
    public boolean m_6785_(double dif) {
        return false;
    }

    /** Only damage carrying the given tag, or coming from a creative player, can hurt her. */
    @Override
    public boolean m_6673_(DamageSource source) {
        return !source.m_269533_(DamageTypeTags.f_268738_)
                && !source.m_19390_();
    }

    @Override
    public boolean m_6094_() {
        return false;
    }

    @Override
    public void m_8119_() {
        super.m_8119_();
        // This runs on the server only. Nothing is checked until the tick count passes 40. After
        // that, the check runs on multiples of 20, such as ticks 60, 80 and 100, but not 40. If
        // the owner is still null by then, she is removed at once.
        if (!m_9236_().f_46443_ && f_19797_ > 40 && f_19797_ % 20 == 0
                && (owner == null || !MagicalEsthetician.ownsCookie(owner, m_20148_()))) {
            // Cookie only exists while her owner still claims her.
            m_146870_();
        }
    }

    /** Only the owner can open her menu. */
    @Override
    protected InteractionResult m_6071_(Player player, InteractionHand hand) {
        // Only main-hand interactions are handled here; off-hand clicks go to the default
        // handling.
        if (hand != InteractionHand.MAIN_HAND) {
            return super.m_6071_(player, hand);
        }
        if (!m_9236_().f_46443_ && player instanceof ServerPlayer sp) {
            if (owner != null && owner.equals(sp.m_20148_())) {
                // If the owner is in service, the click does nothing at all: no packet and no
                // message.
                if (!MagicalEsthetician.inService(sp)) {
                    AddonNetwork.sendToPlayer(
                            new PacketCookieOpen(this.m_19879_()), sp);
                }
            } else {
                sp.m_5661_(Component.m_237113_("§dCookie §7only works for the one who called her"), true);
            }
        }
        return InteractionResult.m_19078_(m_9236_().f_46443_);
    }

    @Override
    public void m_7380_(CompoundTag tag) {
        // Nothing beyond super is written to the tag, so the owner UUID is not stored by this
        // method.
        super.m_7380_(tag);
    }
}
