/*
 * Builds a kit-setting command under a caller-chosen literal, which needs permission level 2. It
 * takes a kit word, suggested from the canonical kit names only, and optional targets that default
 * to the executor. run resolves the name once, then for each target checks fit against
 * HatsuCatalog. It clears old abilities on a kit change, sets the kit, updates the
 * "HxHCraft_HatsuAbility" persistent tag and sends PacketSyncKit. The result is the number of
 * players whose kit was set.
 */
package net.fendaza.commands;

import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;

import java.util.Collection;
import java.util.List;

import net.fendaza.abilities.Combat;
import net.fendaza.addon.HatsuCatalog;
import net.fendaza.networking.ModMessages;
import net.fendaza.networking.PacketSyncKit;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

public class KitCommand {

    private KitCommand() {}

    /**
     * Because the literal is a parameter, the same tree can be registered under more than one
     * command name.
     */
    public static LiteralArgumentBuilder<CommandSourceStack> node(String literal) {
        return Commands.m_82127_(literal)
                .requires(source -> source.m_6761_(2))
                .then(Commands.m_82129_("kit", StringArgumentType.word())
                        .suggests(HxhNames.suggest(HxhNames.KITS))
                        .executes(ctx -> run(ctx.getSource(), List.of(ctx.getSource().m_81375_()),
                                StringArgumentType.getString(ctx, "kit")))
                        .then(Commands.m_82129_("targets", EntityArgument.m_91470_())
                                .executes(ctx -> run(ctx.getSource(),
                                        EntityArgument.m_91477_(ctx, "targets"),
                                        StringArgumentType.getString(ctx, "kit")))));
    }

    private static int run(CommandSourceStack source, Collection<ServerPlayer> targets, String kitName) {
        Integer id = HxhNames.kit(kitName);
        // An unknown name fails before any target is touched and returns 0. The hint lists
        // canonical names only, not aliases or numbers.
        if (id == null) {
            source.m_81352_(Component.m_237113_("Unknown kit '" + kitName + "'. Try: "
                    + String.join(", ", HxhNames.KITS.keySet())));
            return 0;
        }

        int successCount = 0;
        for (ServerPlayer targetPlayer : targets) {
            Combat combat = Combat.get(targetPlayer);
            // A target without a Combat is skipped with no message and is not counted.
            if (combat == null) continue;

            int type = combat.getNenType();
            // Ids 0 to 2 skip the catalog check, so "none", "kit1" and "kit2" are offered to every
            // Nen type. Any higher id needs a HatsuCatalog entry for the target's current type.
            if (id > 2 && HatsuCatalog.find(type, id) == null) {
                // The bounds check keeps a type outside the label array, for example -1 or 7, from
                // indexing it and shows "unknown" instead.
                String label = type >= 0 && type < HxhNames.NEN_TYPE_LABELS.length ? HxhNames.NEN_TYPE_LABELS[type] : "unknown";
                source.m_81352_(Component.m_237113_("Can't give " + HxhNames.kitName(id)
                        + " to " + targetPlayer.m_7755_().getString()
                        + ": it does not fit their Nen type (" + label + "). Change it first with /hxh set nentype <type>."));
                continue;
            }

            // Abilities are cleared only when the kit actually changes. The clear happens before
            // setKit, so it has already run even if setKit then returns false.
            if (combat.getCurrentKit() != id) {
                HatsuCatalog.clearAll(targetPlayer, combat);
            }
            if (combat.setKit(id)) {
                String text = HatsuCatalog.textFor(id);
                // When textFor gives null, the tag is removed only for ids up to 2. For a higher
                // id, any existing tag is left unchanged.
                if (text != null) {
                    targetPlayer.getPersistentData().m_128359_("HxHCraft_HatsuAbility", text);
                } else if (id <= 2) {
                    targetPlayer.getPersistentData().m_128473_("HxHCraft_HatsuAbility");
                }
                // The client is told about the new kit only after setKit succeeds.
                ModMessages.sendToPlayer(new PacketSyncKit(id), targetPlayer);
                successCount++;
            } else {
                source.m_81352_(Component.m_237113_("Can't set the kit for "
                        + targetPlayer.m_7755_().getString() + " (Nen type isn't compatible)."));
            }
        }

        if (successCount > 0) {
            // The count is copied into a local that never changes so the feedback lambda can
            // capture it.
            int n = successCount;
            // The message echoes the name as typed, lowercased, not the canonical name. For
            // example, "Kite" shows as "kite" even though kit 29 is "crazyslots".
            source.m_288197_(() -> Component.m_237113_("Kit set to " + kitName.toLowerCase() + " for " + n + " player(s)"), true);
        }
        return successCount;
    }
}
