/*
 * Drives a block through a three-step stage kept in its block state. A placed block starts EMPTY,
 * a held Items.f_42447_ moves it to WATER, and a held item whose block is in tag
 * BlockTags.f_13035_ moves it to READY. Using a READY block checks the player's Combat kit, syncs
 * their NenProfile and opens WaterDivinationScreen. Each step's world change runs on the branch
 * where level.m_5776_() is false, and the screen opens on the branch where it is true.
 */
package net.fendaza.block;

import net.fendaza.abilities.Combat;
import net.fendaza.addon.NenProfile;
import net.fendaza.entity.client.gui.WaterDivinationScreen;
import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

public class NenWaterGlassBlock extends Block {

    /**
     * Only values 0 to 2 are allowed, one for each of the EMPTY, WATER and READY constants below.
     */
    public static final IntegerProperty STAGE = IntegerProperty.m_61631_("stage", 0, 2);
    public static final int EMPTY = 0;
    public static final int WATER = 1;
    public static final int READY = 2;

    public NenWaterGlassBlock(BlockBehaviour.Properties properties) {
        super(properties);
        // The default state is READY, but placement below gives EMPTY, so READY applies only where
        // the default state is used without a placement.
        m_49959_(f_49792_.m_61090_().m_61124_(STAGE, READY));
    }

    @Override
    protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) {
        // STAGE must be registered here, or the state carries no stage value and every read or
        // write of STAGE in this class has nothing to act on.
        builder.m_61104_(STAGE);
    }

    @Override
    public BlockState m_5573_(BlockPlaceContext context) {
        // A glass placed by a player always starts EMPTY, whatever the default state is.
        return m_49966_().m_61124_(STAGE, EMPTY);
    }

    @Override
    public InteractionResult m_6227_(BlockState state, Level level, BlockPos pos, Player player,
                                     InteractionHand hand, BlockHitResult hit) {
        int stage = state.m_61143_(STAGE);
        ItemStack held = player.m_21120_(hand);

        // Only a held Items.f_42447_ advances from EMPTY. Any other item, or an empty hand, just
        // sends the hint text and returns SUCCESS.
        if (stage == EMPTY) {
            if (held.m_150930_(Items.f_42447_)) {
                // The state change, item swap and sound all sit behind the same !m_5776_() check.
                // The return passes that flag to m_19078_ so both sides give a result for the same
                // click.
                if (!level.m_5776_()) {
                    level.m_7731_(pos, state.m_61124_(STAGE, WATER), 3);
                    // When the ability flag f_35937_ is set, the held item stays as it was.
                    if (!player.m_150110_().f_35937_) {
                        // The whole stack in that hand is replaced by a single new Items.f_42446_,
                        // not just one item of it.
                        player.m_21008_(hand, new ItemStack(Items.f_42446_));
                    }
                    level.m_5594_(null, pos, SoundEvents.f_11778_, SoundSource.BLOCKS, 1.0f, 1.0f);
                }
                return InteractionResult.m_19078_(level.m_5776_());
            }
            if (!level.m_5776_()) {
                player.m_5661_(Component.m_237113_("§bThe glass is empty. Right-click it with a water bucket."), true);
            }
            return InteractionResult.SUCCESS;
        }

        if (stage == WATER) {
            // The held item is turned into its block, and that block's default state is tested
            // against BlockTags.f_13035_. Only a match moves WATER to READY.
            if (Block.m_49814_(held.m_41720_()).m_49966_().m_204336_(BlockTags.f_13035_)) {
                if (!level.m_5776_()) {
                    level.m_7731_(pos, state.m_61124_(STAGE, READY), 3);
                    if (!player.m_150110_().f_35937_) {
                        // One item is taken from the held stack unless f_35937_ is set.
                        held.m_41774_(1);
                    }
                    level.m_5594_(null, pos, SoundEvents.f_11839_, SoundSource.BLOCKS, 1.0f, 1.2f);
                }
                return InteractionResult.m_19078_(level.m_5776_());
            }
            if (!level.m_5776_()) {
                player.m_5661_(Component.m_237113_("§bThe glass is full. Float a leaf on it: right-click with a leaf block."), true);
            }
            return InteractionResult.SUCCESS;
        }

        // A READY glass is usable only when the player has a Combat and a current kit of at least
        // 1. Kit 0, which HxhNames calls "none", or a missing Combat gets the refusal message
        // instead.
        Combat combat = Combat.get(player);
        if (combat == null || combat.getCurrentKit() < 1) {
            if (!level.m_5776_()) {
                player.m_213846_(Component.m_237113_("§cYou aren't ready yet! Find a teacher."));
            }
            return InteractionResult.SUCCESS;
        }
        // The profile sync runs only for a ServerPlayer, and it runs before the screen check
        // below.
        if (player instanceof ServerPlayer sp) {
            NenProfile.sync(sp);
        }
        if (level.m_5776_()) {
            ClientScreenHandler.openWaterDivinationScreen();
        }
        return InteractionResult.SUCCESS;
    }

    // Keeps client-only screen classes out of the server-side code path.
    private static class ClientScreenHandler {
        @OnlyIn(Dist.CLIENT)
        public static void openWaterDivinationScreen() {
            Minecraft.m_91087_().m_91152_(new WaterDivinationScreen());
        }
    }
}
