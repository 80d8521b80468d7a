/*
 * Builds Brigadier trees for operator commands that set Nen skill levels, the overall Nen level
 * held in Combat, prayer counts and lifespan. Each executable node comes in two forms. Without a
 * target selector it acts on the single player the source yields through m_81375_. With one, it
 * loops over every selected player. The apply methods write into NenAddonData or Combat for each
 * player and pass one summary message to the source through m_288197_. They return the target
 * count as the command result.
 */
package net.fendaza.addon;

import com.mojang.brigadier.arguments.FloatArgumentType;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.builder.ArgumentBuilder;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;

import java.util.Collection;
import java.util.List;

import net.fendaza.abilities.Combat;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

/**
 * {@code /nenlevel} -- set a Nen skill (or all of them) to a level from 1 to
 * 100, or the overall Nen level in {@link Combat} via {@code /nenlevel level}.
 */
public final class NenSkillCommand {
    private NenSkillCommand() {}

    public static LiteralArgumentBuilder<CommandSourceStack> levelNode() {
        // The m_6761_(2) check sits on the root literal, so the branches added below inherit it
        // and carry no check of their own.
        LiteralArgumentBuilder<CommandSourceStack> set = Commands.m_82127_("nenlevel")
                .requires(src -> src.m_6761_(2));
        // Adds one lowercased literal per enum constant, so TEN becomes "/nenlevel ten <level>". A
        // new NenSkill constant gets a subcommand with no change here.
        for (NenSkill skill : NenSkill.values()) {
            set.then(branch(skill.name().toLowerCase(), skill));
        }
        // A null skill is how apply tells "all" apart from a single skill. A constant whose
        // lowercased name were "all" or "level" would clash with these literals.
        set.then(branch("all", null));
        // The bound here is the literal 100, not NenSkill.MAX_LEVEL. The two only agree while
        // MAX_LEVEL stays 100.
        set.then(Commands.m_82127_("level")
                .then(Commands.m_82129_("level", IntegerArgumentType.integer(1, 100))
                        .executes(ctx -> applyOverall(ctx.getSource(), List.of(ctx.getSource().m_81375_()),
                                IntegerArgumentType.getInteger(ctx, "level")))
                        .then(Commands.m_82129_("targets", EntityArgument.m_91470_())
                                .executes(ctx -> applyOverall(ctx.getSource(), EntityArgument.m_91477_(ctx, "targets"),
                                        IntegerArgumentType.getInteger(ctx, "level"))))));
        return set;
    }

    /**
     * {@code /gratitude <count> [targets]} -- set a player's accumulated prayers
     * (0 to 10000).
     */
    public static LiteralArgumentBuilder<CommandSourceStack> gratitudeNode() {
        // Count is bounded 0 to Prayer.MAX_PRAYERS.
        return Commands.m_82127_("gratitude").requires(src -> src.m_6761_(2))
                .then(Commands.m_82129_("count", IntegerArgumentType.integer(0, Prayer.MAX_PRAYERS))
                        .executes(ctx -> applyGratitude(ctx.getSource(), List.of(ctx.getSource().m_81375_()),
                                IntegerArgumentType.getInteger(ctx, "count")))
                        .then(Commands.m_82129_("targets", EntityArgument.m_91470_())
                                .executes(ctx -> applyGratitude(ctx.getSource(),
                                        EntityArgument.m_91477_(ctx, "targets"),
                                        IntegerArgumentType.getInteger(ctx, "count")))));
    }

    private static int applyGratitude(CommandSourceStack src, Collection<ServerPlayer> targets, int count) {
        // Sets prayers and saves each player. Unlike the other apply methods, it sends no message
        // to the targets themselves.
        for (ServerPlayer p : targets) {
            NenAddonData d = NenAddonData.get(p);
            d.prayers = count;
            d.save();
        }
        // With exactly one target the summary names it through m_7755_(). Otherwise it gives only
        // the player count.
        String msg = targets.size() == 1
                ? "Set prayers to " + count + " for " + targets.iterator().next().m_7755_().getString()
                : "Set prayers to " + count + " for " + targets.size() + " players";
        src.m_288197_(() -> Component.m_237113_(msg), true);
        return targets.size();
    }

    /**
     * {@code lifespan <years> [targets]} -- set a player's lifespan in years
     * (0 to 100).
     */
    public static LiteralArgumentBuilder<CommandSourceStack> setLifespanNode() {
        // Absolute form: the minimum is 0 and the mode "" makes applyLifespan overwrite rather
        // than add.
        return lifespanBranch("lifespan", 0f, "");
    }

    /** {@code lifespan add <years> [targets]} -- add (or remove, negative) years. */
    public static LiteralArgumentBuilder<CommandSourceStack> addLifespanNode() {
        // Delta form under its own "lifespan" literal. The minimum of -LIFESPAN_MAX allows
        // subtraction, e.g. "add -5" on a 30-year lifespan passes 25 to setLifespan.
        return Commands.m_82127_("lifespan").requires(src -> src.m_6761_(2))
                .then(lifespanBranch("add", -Tuning.LIFESPAN_MAX, "add"));
    }

    private static LiteralArgumentBuilder<CommandSourceStack> lifespanBranch(String name, float minYears, String mode) {
        // The mode string is only compared with "add"; any other value means an absolute set.
        return Commands.m_82127_(name).requires(src -> src.m_6761_(2))
                .then(Commands.m_82129_("years", FloatArgumentType.floatArg(minYears, Tuning.LIFESPAN_MAX))
                        .executes(ctx -> applyLifespan(ctx.getSource(), List.of(ctx.getSource().m_81375_()),
                                FloatArgumentType.getFloat(ctx, "years"), "add".equals(mode)))
                        .then(Commands.m_82129_("targets", EntityArgument.m_91470_())
                                .executes(ctx -> applyLifespan(ctx.getSource(), EntityArgument.m_91477_(ctx, "targets"),
                                        FloatArgumentType.getFloat(ctx, "years"), "add".equals(mode)))));
    }

    private static int applyLifespan(CommandSourceStack src, Collection<ServerPlayer> targets, float years,
            boolean add) {
        for (ServerPlayer p : targets) {
            NenAddonData d = NenAddonData.get(p);
            // The new value is built from d.lifespan before setLifespan runs. The messages below
            // read d.lifespan afterwards, so they show whatever setLifespan stored.
            d.setLifespan(add ? d.lifespan + years : years);
            if (p != src.m_81373_()) {
                // Rounds to one decimal: 27.46 → 274.6 → 275 → 27.5.
                p.m_213846_(Component.m_237113_("§aLifespan is now "
                        + Math.round(d.lifespan * 10f) / 10f + " years"));
            }
        }
        // For one target, the stored lifespan is read back through NenAddonData.get rather than
        // from the requested years.
        String msg = targets.size() == 1
                ? targets.iterator().next().m_7755_().getString() + " now has "
                        + Math.round(NenAddonData.get(targets.iterator().next()).lifespan * 10f) / 10f
                        + " years of lifespan"
                : "Changed lifespan for " + targets.size() + " players";
        src.m_288197_(() -> Component.m_237113_(msg), true);
        return targets.size();
    }

    /**
     * Builds "<name> <level 1..MAX_LEVEL> [targets]". A null skill is passed through unchanged to
     * apply.
     */
    private static ArgumentBuilder<CommandSourceStack, ?> branch(String name, NenSkill skill) {
        return Commands.m_82127_(name)
                .then(Commands.m_82129_("level", IntegerArgumentType.integer(1, NenSkill.MAX_LEVEL))
                        .executes(ctx -> apply(ctx.getSource(), List.of(ctx.getSource().m_81375_()), skill,
                                IntegerArgumentType.getInteger(ctx, "level")))
                        .then(Commands.m_82129_("targets", EntityArgument.m_91470_())
                                .executes(ctx -> apply(ctx.getSource(), EntityArgument.m_91477_(ctx, "targets"), skill,
                                        IntegerArgumentType.getInteger(ctx, "level")))));
    }

    /** Sets one skill (or all of them) to a level. */
    private static int apply(CommandSourceStack src, Collection<ServerPlayer> targets, NenSkill skill, int level) {
        // Label for the messages; the "all" branch has no single skill to name.
        String what = skill == null ? "Level and all Nen skills" : skill.label;
        for (ServerPlayer p : targets) {
            NenAddonData d = NenAddonData.get(p);
            if (skill == null) {
                // The "all" form sets every skill and also pushes the same level into Combat's
                // hatsu level when a Combat exists.
                for (NenSkill s : NenSkill.values()) {
                    d.setLevel(s, level);
                }
                Combat c = Combat.get(p);
                if (c != null) {
                    c.setHatsuLevel(level);
                }
            } else {
                // A single-skill set leaves Combat untouched.
                d.setLevel(skill, level);
            }
            // Targets other than the source's own entity (m_81373_) are told directly. The source
            // gets the summary below instead.
            if (p != src.m_81373_()) {
                p.m_213846_(Component.m_237113_("§a" + what + " set to level " + level));
            }
        }
        String msg = targets.size() == 1
                ? "Set " + what + " to level " + level + " for " + targets.iterator().next().m_7755_().getString()
                : "Set " + what + " to level " + level + " for " + targets.size() + " players";
        src.m_288197_(() -> Component.m_237113_(msg), true);
        return targets.size();
    }

    /** {@code /nenlevel level <level>} -- sets the overall Nen level. */
    private static int applyOverall(CommandSourceStack src, Collection<ServerPlayer> targets, int level) {
        for (ServerPlayer p : targets) {
            Combat c = Combat.get(p);
            // Players with no Combat are skipped, but the summary and return value still count
            // them through targets.size().
            if (c == null) continue;
            // This is the same call the "all" branch makes. So "/nenlevel level N" matches the
            // Combat half of "/nenlevel all N" but leaves every skill level alone.
            c.setHatsuLevel(level);
            if (p != src.m_81373_()) {
                p.m_213846_(Component.m_237113_("§eYour Nen level has been set to §b" + level + "§e!"));
            }
        }
        String msg = targets.size() == 1
                ? "Set Nen level to " + level + " for " + targets.iterator().next().m_7755_().getString()
                : "Set Nen level to " + level + " for " + targets.size() + " players";
        src.m_288197_(() -> Component.m_237113_(msg), true);
        return targets.size();
    }
}
