// Stand-in for the host (Minecraft), not its code: a use of a held item on a block.
package net.minecraft.world.item.context;

import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;

public class UseOnContext {
    private final Player player;
    private final InteractionHand hand;
    private final BlockHitResult hit;

    public UseOnContext(Player player, InteractionHand hand, BlockHitResult hit) {
        this.player = player;
        this.hand = hand;
        this.hit = hit;
    }

    public Player standinPlayer() { return player; }

    public InteractionHand standinHand() { return hand; }

    /**
     * The level is the player's here, so a null player fails, unlike Minecraft.
     */
    public Level standinLevel() { return player.m_9236_(); }

    public ItemStack standinStack() { return player.m_21120_(hand); }

    public BlockHitResult standinHit() { return hit; }

    /** The block clicked. */
    public BlockPos standinClickedPos() { return hit.m_82425_(); }
}
