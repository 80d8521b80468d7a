/*
 * Registers a command that sets a player's permanent aura colour, for the sender or for chosen
 * target players, from a colour name looked up in HxhNames. The command node only passes the
 * colour word and the resolved players into run, which does the lookup and the update. run stores
 * the colour id in the player's persistent data and then calls AbilityRegistry to refresh the
 * active colour and sync it.
 */
package net.fendaza.commands;

import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;

import java.util.Collection;
import java.util.List;

import net.fendaza.abilities.AbilityRegistry;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

public class SetAuraCommand {
    private SetAuraCommand() {}

    public static LiteralArgumentBuilder<CommandSourceStack> node() {
        return Commands.m_82127_("auracolour")
                .requires(source -> source.m_6761_(2))
                .then(Commands.m_82129_("colour", StringArgumentType.word())
                        .suggests(HxhNames.suggest(HxhNames.AURA_COLOURS))
                        // self execution (targets omitted)
                        .executes(ctx -> run(ctx.getSource(), List.of(ctx.getSource().m_81375_()),
                                StringArgumentType.getString(ctx, "colour")))
                        // explicit targets
                        .then(Commands.m_82129_("targets", EntityArgument.m_91470_())
                                .executes(ctx -> run(ctx.getSource(), EntityArgument.m_91477_(ctx, "targets"),
                                        StringArgumentType.getString(ctx, "colour")))));
    }

    private static int run(CommandSourceStack source, Collection<ServerPlayer> targets, String colourName) {
        // A null id means the name isn't in HxhNames' colour table; the error lists every known
        // key, and returning 0 reports that no player was changed.
        Integer colourId = HxhNames.auraColour(colourName);
        if (colourId == null) {
            source.m_81352_(Component.m_237113_("Unknown aura colour '" + colourName + "'. Try: "
                    + String.join(", ", HxhNames.AURA_COLOURS.keySet())));
            return 0;
        }
        for (ServerPlayer target : targets) {
            target.getPersistentData().m_128405_("HxHCraft_PermanentAuraColor", colourId);
            // Both AbilityRegistry calls come after the persistent-data write, so they run once
            // the new colour id is stored.
            AbilityRegistry.updateActiveAuraColor(target);
            AbilityRegistry.syncAuraColor(target);
            source.m_288197_(() -> Component.m_237113_("Aura colour set to " + colourName.toLowerCase()
                    + " for " + target.m_7755_().getString()), true);
        }
        // The count of affected players, which is every target once the name has resolved.
        return targets.size();
    }
}
