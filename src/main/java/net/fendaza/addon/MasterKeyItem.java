/*
 * Binds a key item to one player by storing that player's UUID and name in the stack's tag, either
 * through create or when an unowned key is first used. On the server, using the key checks
 * ownership and HideAndSeek.canUse, then makes a room or cycles to the next one in the server's
 * NenRooms. Using it on an entity releases a captive only when both the captive record and the key
 * name the user.
 */
package net.fendaza.addon;

import java.util.List;
import java.util.UUID;

import net.fendaza.abilities.Combat;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;

/** Hide and Seek key: selects or makes the owner's rooms, and lets captives go. */
public class MasterKeyItem extends Item {

    /**
     * OWNER holds a UUID and OWNER_NAME a display name; create, ownerOf, the claim branch in
     * m_7203_ and the tooltip all read or write these keys.
     */
    public static final String OWNER = "Owner";
    public static final String OWNER_NAME = "OwnerName";

    public MasterKeyItem(Properties props) {
        super(props);
    }

    public static ItemStack create(Player owner) {
        ItemStack stack = new ItemStack(HideSeekItems.KEY);
        CompoundTag tag = stack.m_41784_();
        tag.m_128362_(OWNER, owner.m_20148_());
        tag.m_128359_(OWNER_NAME, owner.m_36316_().getName());
        return stack;
    }

    @Nullable
    public static UUID ownerOf(ItemStack stack) {
        // Null for a null stack, another item, a stack without a tag or a tag without OWNER, so
        // callers can compare with equals directly.
        if (stack == null || !(stack.m_41720_() instanceof MasterKeyItem) || !stack.m_41782_()) return null;
        if (!stack.m_41783_().m_128403_(OWNER)) return null;
        return stack.m_41783_().m_128342_(OWNER);
    }

    public static boolean hasOwnKey(Player p) {
        // Checks each stack in f_35974_, then the stack from m_21206_. The comparison is written
        // as playerUuid.equals(owner) because ownerOf may return null.
        for (ItemStack s : p.m_150109_().f_35974_) {
            if (p.m_20148_().equals(ownerOf(s))) return true;
        }
        return p.m_20148_().equals(ownerOf(p.m_21206_()));
    }

    @Override
    public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.m_21120_(hand);
        // Without a server-side ServerPlayer and its server, nothing in the tag or rooms changes.
        if (level.f_46443_ || !(player instanceof ServerPlayer sp) || sp.m_20194_() == null) {
            return InteractionResultHolder.m_19092_(stack, level.f_46443_);
        }
        UUID owner = ownerOf(stack);
        // The claim is written before the ownership check below, so that check then passes for
        // this player.
        if (owner == null) {            // a key with no owner belongs to whoever holds it
            CompoundTag tag = stack.m_41784_();
            tag.m_128362_(OWNER, sp.m_20148_());
            tag.m_128359_(OWNER_NAME, sp.m_36316_().getName());
            owner = sp.m_20148_();
        }
        // A key owned by someone else stops here, before Hatsu or rooms are looked at.
        if (!owner.equals(sp.m_20148_())) {
            sp.m_5661_(Component.m_237113_("§7This key is not yours"), true);
            return InteractionResultHolder.m_19100_(stack);
        }
        Combat c = Combat.get(sp);
        if (!HideAndSeek.canUse(c)) {
            sp.m_5661_(Component.m_237113_("§cYour Hatsu is not Hide and Seek"), true);
            return InteractionResultHolder.m_19100_(stack);
        }
        NenRooms rooms = NenRooms.get(sp.m_20194_());
        if (sp.m_36341_()) {
            // crouching makes a new room
            NenRooms.Room made = rooms.createRoom(owner, c.getHatsuLevel());
            // createRoom returns null once the owner is at NenRooms.maxRooms for their Hatsu
            // level; the message recomputes that limit from the same level.
            if (made == null) {
                sp.m_5661_(Component.m_237113_(
                        "§cYou already have as many rooms as your level allows ("
                                + NenRooms.maxRooms(c.getHatsuLevel()) + ")"), true);
            } else {
                sp.m_5661_(Component.m_237113_("§bNew " + rooms.describe(made)
                        + " §7selected"), true);
                level.m_5594_(null, sp.m_20183_(),
                        SoundEvents.f_11739_, SoundSource.PLAYERS, 0.7F, 1.4F);
            }
        } else {
            // cycle returns null when the owner has no rooms yet.
            NenRooms.Room next = rooms.cycle(owner);
            if (next == null) {
                sp.m_5661_(Component.m_237113_(
                        "§7You have no rooms yet. Crouch and use the key to make one"), true);
            } else {
                sp.m_5661_(Component.m_237113_("§b" + rooms.describe(next)
                        + " §7selected"), true);
                level.m_5594_(null, sp.m_20183_(),
                        SoundEvents.f_11871_, SoundSource.PLAYERS, 0.6F, 1.6F);
            }
        }
        return InteractionResultHolder.m_19092_(stack, false);
    }

    @Override
    public InteractionResult m_6880_(ItemStack stack, Player player, LivingEntity target, InteractionHand hand) {
        // On the client this returns SUCCESS without checks; the release is decided on the server.
        if (player.m_9236_().f_46443_) return InteractionResult.SUCCESS;
        if (!(player instanceof ServerPlayer sp) || sp.m_20194_() == null) return InteractionResult.PASS;
        NenRooms rooms = NenRooms.get(sp.m_20194_());
        NenRooms.Captive cap = rooms.captiveInfo(target.m_20148_());
        if (cap == null) return InteractionResult.PASS;
        // The captive's owner and the key's owner must both be this player, so an owner holding
        // another player's key is refused too. Both outcomes return CONSUME.
        if (!cap.owner().equals(sp.m_20148_()) || !sp.m_20148_().equals(ownerOf(stack))) {
            sp.m_5661_(Component.m_237113_("§7This key does not hold them"), true);
            return InteractionResult.CONSUME;
        }
        rooms.release(sp.m_20194_(), target.m_20148_(), false);
        sp.m_5661_(Component.m_237113_("§bLet "
                + target.m_7755_().getString() + " go: they can use the exit now"), true);
        return InteractionResult.CONSUME;
    }

    @Override
    public void m_7373_(ItemStack stack, @Nullable Level level, List<Component> tooltip, TooltipFlag flag) {
        tooltip.add(Component.m_237113_("§7Use: select your next room. Crouch + use: make a room"));
        tooltip.add(Component.m_237113_("§7Use on a circle: connect it to the selected room (crouch: mark it)"));
        tooltip.add(Component.m_237113_("§7Use on a captive: let them go"));
        // Keys made by create or claimed on first use carry OWNER_NAME; an untagged key shows no
        // owner line.
        if (stack.m_41782_() && stack.m_41783_().m_128441_(OWNER_NAME)) {
            tooltip.add(Component.m_237113_("§8Belongs to " + stack.m_41783_().m_128461_(OWNER_NAME)));
        }
        tooltip.add(Component.m_237113_("§5Used by Hide and Seek"));
    }
}
