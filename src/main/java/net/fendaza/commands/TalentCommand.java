/*
 * Builds two command trees under the literal "talent": one writes a talent tier to players and one
 * reads it back. Tier names are the id fields of the Talent enum. set resolves the name with
 * Talent.byId and then stores it and syncs it through NenProfile. get uses NenProfile.peekTalent,
 * which may return null for a player who has no tier yet. Each path defaults to the sender when no
 * targets are given.
 */
package net.fendaza.commands;

import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import net.fendaza.addon.NenProfile;
import net.fendaza.addon.Talent;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

/**
 * {@code /talent <tier> [targets]} — set a player's talent tier.
 * Also {@code /talent get [targets]} to read it. Requires permission level 2.
 */
public final class TalentCommand {
    private TalentCommand() {}

    public static LiteralArgumentBuilder<CommandSourceStack> node() {
        // The id list is built once, when the node is built, and is then reused for every tab
        // suggestion.
        List<String> names = Arrays.stream(Talent.values()).map(t -> t.id).toList();
        return Commands.m_82127_("talent")
            .requires(source -> source.m_6761_(2))
            // /talent <tier> — set yourself
            .then(Commands.m_82129_("tier", StringArgumentType.word())
                .suggests((ctx, b) -> SharedSuggestionProvider.m_82970_(names, b))
                .executes(ctx -> set(ctx.getSource(), java.util.List.of(ctx.getSource().m_81375_()), StringArgumentType.getString(ctx, "tier")))
                // /talent <tier> <player> — set another
                .then(Commands.m_82129_("targets", EntityArgument.m_91470_())
                    .executes(ctx -> set(ctx.getSource(), EntityArgument.m_91477_(ctx, "targets"), StringArgumentType.getString(ctx, "tier")))));
    }

    /**
     * This tree is rooted at the same "talent" literal as node(), so both builders must be
     * registered for both forms to be available.
     */
    public static LiteralArgumentBuilder<CommandSourceStack> getNode() {
        return Commands.m_82127_("talent")
            .requires(source -> source.m_6761_(2))
            // /talent get — read your own
            .then(Commands.m_82127_("get")
                .executes(ctx -> get(ctx.getSource(), java.util.List.of(ctx.getSource().m_81375_())))
                .then(Commands.m_82129_("targets", EntityArgument.m_91470_())
                    .executes(ctx -> get(ctx.getSource(), EntityArgument.m_91477_(ctx, "targets")))));
    }

    private static int set(CommandSourceStack source, Collection<ServerPlayer> targets, String tierName) {
        // The input is lowercased before lookup, so "RARE" and "rare" give the same result as long
        // as the ids are lowercase.
        Talent t = Talent.byId(tierName.toLowerCase());
        if (t == null) {
            source.m_81352_(Component.m_237113_("Unknown talent '" + tierName + "'. Try: "
                + String.join(", ", Arrays.stream(Talent.values()).map(x -> x.id).toList())));
            // Returns 0 so the command reports that no player was changed.
            return 0;
        }
        for (ServerPlayer p : targets) {
            NenProfile.setTalent(p, t);
            // sync follows setTalent so that the value sent out is the one just stored.
            NenProfile.sync(p);
            source.m_288197_(() -> Component.m_237113_("Talent of " + p.m_7755_().getString() + " set to " + t.label), true);
        }
        return targets.size();
    }

    private static int get(CommandSourceStack source, Collection<ServerPlayer> targets) {
        for (ServerPlayer p : targets) {
            Talent t = NenProfile.peekTalent(p);
            // Passes false as the broadcast flag, so a lookup is reported only to the sender.
            source.m_288197_(() -> Component.m_237113_(p.m_7755_().getString() + ": "
                + (t != null ? t.label : "not rolled yet (rolls when their Nen awakens)")), false);
        }
        // One count for each player who was read, including players whose talent is still null.
        return targets.size();
    }
}
