/*
 * Builds the "remove restrictions" command, which needs permission level 2. It takes optional
 * targets and defaults to the executor. For each player, Vows.removeAllRestrictions returns how
 * many restrictions it removed. A positive count notifies the player and broadcasts feedback, and
 * zero is reported to the source as an error. The result counts players, not restrictions.
 */
package net.fendaza.commands;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;

import java.util.Collection;
import java.util.List;

import net.fendaza.addon.Vows;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

public final class RemoveRestrictionsCommand {

    private RemoveRestrictionsCommand() {}

    public static LiteralArgumentBuilder<CommandSourceStack> node() {
        return Commands.m_82127_("remove")
                .requires(source -> source.m_6761_(2))
                .then(Commands.m_82127_("restrictions")
                        .executes(ctx -> run(ctx.getSource(), List.of(ctx.getSource().m_81375_())))
                        .then(Commands.m_82129_("targets", EntityArgument.m_91470_())
                                .executes(ctx -> run(ctx.getSource(), EntityArgument.m_91477_(ctx, "targets")))));
    }

    /**
     * For example, if player A had 3 restrictions and player B had none, this returns 1,
     * broadcasts "Removed 3 restriction(s) from A" and sends an error for B.
     */
    private static int run(CommandSourceStack source, Collection<ServerPlayer> targets) {
        int done = 0;
        for (ServerPlayer p : targets) {
            // n is a fresh local on each pass, so the feedback supplier captures this player's own
            // count.
            int n = Vows.removeAllRestrictions(p);
            if (n > 0) {
                done++;
                p.m_213846_(Component.m_237113_("§dAll your Nen restrictions have been removed."));
                source.m_288197_(() -> Component.m_237113_("Removed " + n + " restriction(s) from " + p.m_7755_().getString()), true);
            } else {
                source.m_81352_(Component.m_237113_(p.m_7755_().getString() + " has no Nen restrictions"));
            }
        }
        return done;
    }
}
