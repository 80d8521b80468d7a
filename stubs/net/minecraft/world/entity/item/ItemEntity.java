// Stand-in for the host (Minecraft + Forge), not its code: a dropped item stack: it falls to the ground,
// waits out its pickup delay, and a player touching it takes it (EntityItemPickupEvent first).
package net.minecraft.world.entity.item;

import java.util.UUID;
import javax.annotation.Nullable;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.player.EntityItemPickupEvent;

public class ItemEntity extends Entity {
    private ItemStack stack = ItemStack.f_41583_;
    private int age;
    private int pickupDelay;
    @Nullable private UUID thrower;

    public ItemEntity(EntityType<? extends ItemEntity> type, Level level) {
        super(type, level);
    }

    public ItemEntity(Level level, double x, double y, double z, ItemStack stack) {
        this(level, x, y, z, stack, level.f_46441_.m_188500_() * 0.2 - 0.1, 0.2, level.f_46441_.m_188500_() * 0.2 - 0.1);
    }

    public ItemEntity(Level level, double x, double y, double z, ItemStack stack, double dx, double dy, double dz) {
        this(EntityType.STANDIN_ITEM, level);
        m_6034_(x, y, z);
        m_20334_(dx, dy, dz);
        m_146922_(level.f_46441_.m_188501_() * 360);
        this.stack = stack;
    }

    /** getItem */
    public ItemStack m_32055_() { return stack; }
    /** getAge */
    public int m_32059_() { return age; }
    /** setPickUpDelay */
    public void m_32010_(int ticks) { this.pickupDelay = ticks; }
    public void standinSetThrower(@Nullable UUID thrower) { this.thrower = thrower; }

    @Override
    public void m_8119_() {
        if (stack.m_41619_()) {
            m_146870_();
            return;
        }
        super.m_8119_();
        if (pickupDelay > 0 && pickupDelay != 32767) pickupDelay--;
        if (!m_20068_()) m_20256_(m_20184_().m_82520_(0, -0.04, 0));
        m_6478_(MoverType.SELF, m_20184_());
        // Ground drag here uses a fixed 0.6 friction, while the game takes the friction of the
        // block below, so ice and slime are not modelled; stacks here also never merge or float.
        double drag = m_20096_() ? 0.6 * 0.98 : 0.98;
        m_20256_(m_20184_().m_82542_(drag, 0.98, drag));
        if (m_20096_()) m_20256_(m_20184_().m_82542_(1, -0.5, 1));
        if (!m_9236_().f_46443_ && ++age >= 6000) m_146870_();
    }

    /** playerTouch: after the delay, EntityItemPickupEvent; unless it is cancelled, what fits goes in. */
    public void standinPlayerTouch(Player player) {
        // The stack's target player is not checked, unlike the game, which lets only that player
        // take a stack that has one.
        if (m_9236_().f_46443_ || pickupDelay > 0 || m_213877_()) return;
        EntityItemPickupEvent event = new EntityItemPickupEvent(player, this);
        if (MinecraftForge.EVENT_BUS.post(event)) return;
        player.m_150109_().m_36054_(stack);
        if (stack.m_41619_()) m_146870_();
    }

    @Override protected void m_8097_() {}

    @Override
    protected void m_7380_(CompoundTag tag) {
        tag.m_128405_("Age", age);
        tag.m_128405_("PickupDelay", pickupDelay);
        if (thrower != null) tag.m_128362_("Thrower", thrower);
        if (!stack.m_41619_()) tag.m_128365_("Item", stack.standinSave(new CompoundTag()));
    }

    @Override
    protected void m_7378_(CompoundTag tag) {
        age = tag.m_128451_("Age");
        pickupDelay = tag.m_128451_("PickupDelay");
        thrower = tag.m_128403_("Thrower") ? tag.m_128342_("Thrower") : null;
        stack = ItemStack.standinOf(tag.m_128469_("Item"));
        if (stack.m_41619_()) m_146870_();
    }

    @Override
    public void standinMirrorFrom(Entity server) {
        super.standinMirrorFrom(server);
        if (server instanceof ItemEntity s) {
            if (!ItemStack.m_41728_(stack, s.stack)) stack = s.stack.m_41777_();
            age = s.age;
            pickupDelay = s.pickupDelay;
        }
    }
}
