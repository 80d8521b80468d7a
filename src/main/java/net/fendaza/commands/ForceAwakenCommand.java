/*
 * Builds the "forceawaken" command, which needs permission level 2. It targets the executing
 * player, or the given targets when they are supplied. For each target, NenAwakening.forceAwaken
 * decides the outcome. True notifies the player and broadcasts feedback, and false is reported to
 * the source as already awakened. The command's result is the number of players actually awakened.
 */
package net.fendaza.commands;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;

import java.util.Collection;
import java.util.List;

import net.fendaza.addon.NenAwakening;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

public final class ForceAwakenCommand {

    private ForceAwakenCommand() {}

    public static LiteralArgumentBuilder<CommandSourceStack> node() {
        return Commands.m_82127_("forceawaken")
                .requires(source -> source.m_6761_(2))
                .executes(ctx -> run(ctx.getSource(), List.of(ctx.getSource().m_81375_())))
                .then(Commands.m_82129_("targets", EntityArgument.m_91470_())
                        .executes(ctx -> run(ctx.getSource(), EntityArgument.m_91477_(ctx, "targets"))));
    }

    /**
     * For example, with two targets where one was already awakened, this returns 1 and sends one
     * success line and one error line.
     */
    private static int run(CommandSourceStack source, Collection<ServerPlayer> targets) {
        int done = 0;
        for (ServerPlayer p : targets) {
            if (NenAwakening.forceAwaken(p)) {
                done++;
                p.m_213846_(Component.m_237113_("§6Your Nen has been awakened."));
                // The feedback is built lazily by the supplier, which captures p from this loop
                // pass.
                source.m_288197_(() -> Component.m_237113_("Awakened Nen for " + p.m_7755_().getString()), true);
            } else {
                source.m_81352_(Component.m_237113_(p.m_7755_().getString() + " has already awakened Nen"));
            }
        }
        return done;
    }
}
