/*
 * Builds the "debug" command node, which needs permission level 2. It sends the executing player
 * each line of their NenAddonData debug report as a separate chat message with the "[hxh debug]"
 * prefix.
 */
package net.fendaza.commands;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;

import net.fendaza.addon.NenAddonData;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

public final class DebugCommand {

    private DebugCommand() {}

    public static LiteralArgumentBuilder<CommandSourceStack> node() {
        return Commands.m_82127_("debug")
                .requires(src -> src.m_6761_(2))
                .executes(ctx -> {
                    ServerPlayer sp = ctx.getSource().m_81375_();
                    for (String line : NenAddonData.get(sp).debugReport(sp)) {
                        sp.m_213846_(Component.m_237113_("§7[hxh debug] §f" + line));
                    }
                    // The result is 1 however many report lines were sent, even zero.
                    return 1;
                });
    }
}
