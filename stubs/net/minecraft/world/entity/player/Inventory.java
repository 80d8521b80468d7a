// Stand-in for the host (Minecraft), not its code: a player's inventory: 36 slots (the first nine are the
// hotbar), four armor slots, the offhand, and the selected hotbar slot.
package net.minecraft.world.entity.player;

import java.util.List;
import net.minecraft.core.NonNullList;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.ItemStack;

public class Inventory {
    public final Player standinPlayer;
    /** items */
    public final NonNullList<ItemStack> f_35974_ = NonNullList.standinWithSize(36, ItemStack.f_41583_);
    /** armor (feet, legs, chest, head) */
    public final NonNullList<ItemStack> standinArmor = NonNullList.standinWithSize(4, ItemStack.f_41583_);
    /** offhand */
    public final NonNullList<ItemStack> f_35976_ = NonNullList.standinWithSize(1, ItemStack.f_41583_);
    /** selected hotbar slot */
    public int f_35977_;
    /** The three lists in their fixed order: items, armor, offhand. */
    private final List<NonNullList<ItemStack>> standinLists = List.of(f_35974_, standinArmor, f_35976_);

    public Inventory(Player player) { this.standinPlayer = player; }

    public ItemStack standinSelected() { return f_35977_ >= 0 && f_35977_ < 9 ? f_35974_.get(f_35977_) : ItemStack.f_41583_; }

    /** add: merges into stacks of the same item, then fills empty slots; false when some is left over. */
    public boolean m_36054_(ItemStack stack) {
        if (stack.m_41619_()) return false;
        for (int pass = 0; pass < 2 && !stack.m_41619_(); pass++) {
            // The selected slot leads for empty slots too; Minecraft fills empty slots from slot 0
            // and also merges into the offhand.
            for (int i : standinOrder()) {
                ItemStack here = f_35974_.get(i);
                if (pass == 0 && !here.m_41619_() && ItemStack.m_41728_(here, stack)) {
                    int move = Math.min(stack.standinCount(), here.standinMaxStackSize() - here.standinCount());
                    if (move > 0) {
                        here.standinGrow(move);
                        stack.m_41774_(move);
                    }
                } else if (pass == 1 && here.m_41619_()) {
                    int move = Math.min(stack.standinCount(), stack.standinMaxStackSize());
                    ItemStack put = stack.m_41777_();
                    put.standinSetCount(move);
                    f_35974_.set(i, put);
                    stack.m_41774_(move);
                }
                if (stack.m_41619_()) break;
            }
        }
        return stack.m_41619_();
    }

    /** The selected slot first, then the rest in order. */
    private int[] standinOrder() {
        int[] order = new int[f_35974_.size()];
        order[0] = f_35977_;
        for (int i = 0, k = 1; i < order.length; i++) if (i != f_35977_) order[k++] = i;
        return order;
    }

    /** dropAll: every stack leaves the inventory through the player's drop. */
    public void standinDropAll() {
        for (List<ItemStack> list : standinLists) {
            for (int i = 0; i < list.size(); i++) {
                ItemStack st = list.get(i);
                if (st.m_41619_()) continue;
                list.set(i, ItemStack.f_41583_);
                standinPlayer.standinDrop(st, true, false);
            }
        }
    }

    /** Copies the other inventory's stacks (a slot whose stack matches keeps its own). */
    public void standinReplaceWith(Inventory other) {
        List<NonNullList<ItemStack>> mine = standinLists, theirs = other.standinLists;
        for (int l = 0; l < 3; l++) {
            for (int i = 0; i < mine.get(l).size(); i++) {
                ItemStack t = theirs.get(l).get(i);
                if (!ItemStack.m_41728_(t, mine.get(l).get(i))) mine.get(l).set(i, t.m_41777_());
            }
        }
        f_35977_ = other.f_35977_;
    }

    /**
     * Named compounds here; Minecraft saves one list tagged by slot, armor from 100 and offhand at
     * 150.
     */
    public CompoundTag standinSave() {
        CompoundTag tag = new CompoundTag();
        String[] names = {"Items", "Armor", "Offhand"};
        List<NonNullList<ItemStack>> lists = standinLists;
        for (int l = 0; l < 3; l++) {
            CompoundTag part = new CompoundTag();
            for (int i = 0; i < lists.get(l).size(); i++) {
                ItemStack st = lists.get(l).get(i);
                if (!st.m_41619_()) part.m_128365_(Integer.toString(i), st.standinSave(new CompoundTag()));
            }
            tag.m_128365_(names[l], part);
        }
        tag.m_128405_("Selected", f_35977_);
        return tag;
    }

    public void standinLoad(CompoundTag tag) {
        String[] names = {"Items", "Armor", "Offhand"};
        List<NonNullList<ItemStack>> lists = standinLists;
        for (int l = 0; l < 3; l++) {
            CompoundTag part = tag.m_128469_(names[l]);
            for (int i = 0; i < lists.get(l).size(); i++) {
                String k = Integer.toString(i);
                lists.get(l).set(i, part.m_128441_(k) ? ItemStack.standinOf(part.m_128469_(k)) : ItemStack.f_41583_);
            }
        }
        f_35977_ = tag.m_128451_("Selected");
    }
}
