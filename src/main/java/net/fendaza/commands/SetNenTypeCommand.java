/*
 * Registers a command that sets the Nen type of the sender or of chosen target players from a name
 * looked up in HxhNames. The node passes the type word and the players to run. run resolves the
 * name to an index once and uses it both for the label and for each player. The index equal to
 * Combat.NEN_NONE does not set a type: it hands each player to NenLoss.resetCharacter instead.
 */
package net.fendaza.commands;

import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;

import java.util.Collection;
import java.util.List;

import net.fendaza.abilities.Combat;
import net.fendaza.abilities.CombatManager;
import net.fendaza.addon.NenLoss;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

public class SetNenTypeCommand {
    private SetNenTypeCommand() {}

    public static LiteralArgumentBuilder<CommandSourceStack> node() {
        return Commands.m_82127_("nentype")
                .requires(source -> source.m_6761_(2))
                .then(Commands.m_82129_("type", StringArgumentType.word())
                        .suggests(HxhNames.suggest(HxhNames.NEN_TYPES))
                        // self execution (targets omitted)
                        .executes(ctx -> run(ctx.getSource(), List.of(ctx.getSource().m_81375_()),
                                StringArgumentType.getString(ctx, "type")))
                        // explicit targets
                        .then(Commands.m_82129_("targets", EntityArgument.m_91470_())
                                .executes(ctx -> run(ctx.getSource(), EntityArgument.m_91477_(ctx, "targets"),
                                        StringArgumentType.getString(ctx, "type")))));
    }

    private static int run(CommandSourceStack source, Collection<ServerPlayer> targets, String typeName) {
        Integer type = HxhNames.nenType(typeName);
        if (type == null) {
            source.m_81352_(Component.m_237113_("Unknown nen type '" + typeName + "'. Try: "
                    + String.join(", ", HxhNames.NEN_TYPES.keySet())));
            return 0;
        }
        // The label is read by the resolved index, so NEN_TYPE_LABELS must have an entry for every
        // value that nenType can return.
        String label = HxhNames.NEN_TYPE_LABELS[type];
        for (ServerPlayer target : targets) {
            // Type 0 resets the whole character instead of setting a type.
            if (type == Combat.NEN_NONE) {
                NenLoss.resetCharacter(target);
                source.m_288197_(() -> Component.m_237113_("Reset " + target.m_7755_().getString()
                        + " completely (restrictions, gratitude, levels, colour, talent, Nen type). They must awaken at Kite again."), true);
                // Skips the type setter, so a reset player gets no private chat line, only the
                // feedback sent to the source.
                continue;
            }
            Combat combat = CombatManager.get(target);
            // The Combat object comes from CombatManager for each target, and the type is written
            // straight into it.
            combat.setNenType(type);
            target.m_213846_(Component.m_237113_("§bYour Nen-Type has been set to: §6" + label));
            source.m_288197_(() -> Component.m_237113_("Nen-Type set to " + label + " for " + target.m_7755_().getString()), true);
        }
        // Reset players count too, so the result equals the number of targets whenever the name
        // resolved.
        return targets.size();
    }
}
