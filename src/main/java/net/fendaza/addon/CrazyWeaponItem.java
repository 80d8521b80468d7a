/*
 * Item shared by the Crazy Slots weapon kinds, where the CrazySlots.Weapon value given at
 * construction decides what every override below does. Only the carbine reacts to use: when
 * CrazySlots.isOwnWeapon accepts the holder, a held use starts, and each use tick seen by a
 * ServerPlayer is passed to CrazySlots.carbineHold. Tooltips are built from the stack's OwnerName
 * and Ammo tags plus fixed lines per weapon kind.
 */
package net.fendaza.addon;

import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.UseAnim;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;

/**
 * Weapon item for the Crazy Slots weapons (scythe, staff, carbine).
 * The carbine fires while right-click is held.
 */
public class CrazyWeaponItem extends Item {

    private final CrazySlots.Weapon weapon;
    /**
     * Stored and exposed through isBig only; nothing else in this class reads it.
     */
    private final boolean big;

    public CrazyWeaponItem(Properties props, CrazySlots.Weapon weapon, boolean big) {
        super(props);
        this.weapon = weapon;
        this.big = big;
    }

    public CrazySlots.Weapon weapon() { return weapon; }
    public boolean isBig() { return big; }

    // ------------- Carbine: hold to fire -------------

    @Override
    public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.m_21120_(hand);
        // Both conditions must hold; a scythe, a staff, or a carbine that isOwnWeapon rejects
        // falls through to the other result with no held use started.
        if (weapon == CrazySlots.Weapon.CARBINE && CrazySlots.isOwnWeapon(stack, player)) {
            player.m_6672_(hand);
            return InteractionResultHolder.m_19096_(stack);
        }
        return InteractionResultHolder.m_19098_(stack);
    }

    @Override
    public int m_8105_(ItemStack stack) {
        // The same 72000 is returned for every weapon kind, not only the carbine.
        return 72000;
    }

    @Override
    public UseAnim m_6164_(ItemStack stack) {
        return UseAnim.NONE; // no bow pulling
    }

    @Override
    public void m_5929_(Level level, LivingEntity entity, ItemStack stack, int timeLeft) {
        // Only a ServerPlayer holding the carbine, with level.f_46443_ false, reaches carbineHold;
        // other holders and weapon kinds do nothing here.
        if (weapon == CrazySlots.Weapon.CARBINE && !level.f_46443_ && entity instanceof ServerPlayer sp) {
            CrazySlots.carbineHold(sp);
        }
    }

    @Override
    public boolean shouldCauseReequipAnimation(ItemStack oldStack, ItemStack newStack, boolean slotChanged) {
        // The carbine's ammo counter lives in NBT, so changing it must not replay the
        // equip animation.
        return slotChanged || !oldStack.m_150930_(newStack.m_41720_());
    }

    @Override
    public void m_7373_(ItemStack stack, @Nullable Level level, List<Component> tip, TooltipFlag flag) {
        // m_41782_ is checked before m_41783_ is dereferenced, so a stack without tag data simply
        // shows no owner line.
        if (stack.m_41782_() && stack.m_41783_().m_128441_("OwnerName")) {
            tip.add(Component.m_237113_("§7Crazy Slots of " + stack.m_41783_().m_128461_("OwnerName")));
        }
        switch (weapon) {
            case SCYTHE -> {
                tip.add(Component.m_237113_("§82: Scythe"));
                tip.add(Component.m_237113_("§8Z: Silent Waltz (the only way to use it)"));
                tip.add(Component.m_237113_("§8It cannot be put away until it is used"));
            }
            case STAFF -> {
                tip.add(Component.m_237113_("§83: Staff"));
                tip.add(Component.m_237113_("§8Z: slam"));
                tip.add(Component.m_237113_("§cDie holding it and you are reborn a Chimera Ant"));
            }
            case CARBINE -> {
                tip.add(Component.m_237113_("§84: Carbine (suppressed)"));
                tip.add(Component.m_237113_("§8Hold right-click: fire. Z: burst"));
                // The rounds line appears only once an Ammo tag exists on the stack.
                if (stack.m_41782_() && stack.m_41783_().m_128441_("Ammo"))
                    tip.add(Component.m_237113_("§8Rounds left: " + stack.m_41783_().m_128451_("Ammo")));
            }
            // Any other weapon value adds no lines beyond the owner line.
            default -> { }
        }
    }
}
