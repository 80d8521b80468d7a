// Stand-in for the host (Minecraft), not its code: the vanilla commands the start needs: /summon, /give,
// /setblock, /op, /deop and /gamerule, with vanilla's messages.
package standin;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;
import java.util.Collection;
import java.util.concurrent.CompletableFuture;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.IForgeRegistry;

/**
 * Registers six commands on a Brigadier dispatcher. Each handler reads its parsed arguments from
 * the context, acts on the source's level, the server or the host, and sends vanilla-worded
 * feedback. Any failure is thrown as a CommandSyntaxException.
 */
public final class VanillaCommands {
    private VanillaCommands() {}

    public static void register(CommandDispatcher<CommandSourceStack> d) {
        // Unlike vanilla /summon, this takes no NBT argument and does not check that the position
        // lies inside the world's spawnable bounds.
        d.register(Commands.m_82127_("summon").requires(s -> s.m_6761_(2))
                .then(Commands.m_82129_("entity", new Id(ForgeRegistries.ENTITY_TYPES))
                        .executes(c -> summon(c, c.getSource().standinPosition))
                        .then(Commands.m_82129_("pos", new CoordinatesType(true))
                                .executes(c -> summon(c, at(c, "pos"))))));
        // Unlike vanilla /give, the item takes no NBT and the count has no upper limit, whereas
        // vanilla refuses more than 100 stacks' worth.
        d.register(Commands.m_82127_("give").requires(s -> s.m_6761_(2))
                .then(Commands.m_82129_("targets", EntityArgument.m_91470_())
                        .then(Commands.m_82129_("item", new Id(ForgeRegistries.ITEMS))
                                .executes(c -> give(c, 1))
                                .then(Commands.m_82129_("count", IntegerArgumentType.integer(1))
                                        .executes(c -> give(c, IntegerArgumentType.getInteger(c, "count")))))));
        // Unlike vanilla /setblock, the block takes no state properties or NBT, and there is no
        // destroy, keep or replace mode.
        d.register(Commands.m_82127_("setblock").requires(s -> s.m_6761_(2))
                .then(Commands.m_82129_("pos", new CoordinatesType(false))
                        .then(Commands.m_82129_("block", new Id(ForgeRegistries.BLOCKS))
                                .executes(VanillaCommands::setblock))));
        // Targets are entity selectors here, so only players who are online can be named, whereas
        // vanilla /op and /deop take game profiles.
        d.register(Commands.m_82127_("op").requires(s -> s.m_6761_(3))
                .then(Commands.m_82129_("targets", EntityArgument.m_91470_()).executes(c -> op(c, true))));
        d.register(Commands.m_82127_("deop").requires(s -> s.m_6761_(3))
                .then(Commands.m_82129_("targets", EntityArgument.m_91470_()).executes(c -> op(c, false))));
        var gamerule = Commands.m_82127_("gamerule").requires(s -> s.m_6761_(2));
        for (String rule : GameRules.standinNames()) {
            gamerule.then(Commands.m_82127_(rule)
                    .executes(c -> gamerule(c, rule, null))
                    .then(Commands.m_82129_("value", StringArgumentType.word())
                            .executes(c -> gamerule(c, rule, StringArgumentType.getString(c, "value")))));
        }
        d.register(gamerule);
    }

    private static int summon(CommandContext<CommandSourceStack> c, Vec3 pos) throws CommandSyntaxException {
        ResourceLocation id = c.getArgument("entity", ResourceLocation.class);
        EntityType<?> type = ForgeRegistries.ENTITY_TYPES.getValue(id);
        if (type == null) throw new CommandSyntaxException("Can't find element '" + id + "' of type 'minecraft:entity_type'");
        if (!type.standinCanSummon()) throw new CommandSyntaxException("Can't summon entity of type " + id);
        ServerLevel level = c.getSource().standinLevel;
        Entity entity = type.m_20615_(level);
        if (entity == null) throw new CommandSyntaxException("Unable to summon entity");
        entity.m_7678_(pos.f_82479_, pos.f_82480_, pos.f_82481_, entity.m_146908_(), entity.m_146909_());
        if (entity instanceof Mob mob) {
            mob.m_6518_(level, level.standinDifficultyAt(BlockPos.m_274446_(pos)), MobSpawnType.COMMAND, null, null);
        }
        if (!level.m_7967_(entity)) throw new CommandSyntaxException("Unable to summon entity due to duplicate UUIDs");
        c.getSource().m_288197_(() -> Component.m_237113_("Summoned new " + entity.m_5446_().getString()), true);
        return 1;
    }

    private static int give(CommandContext<CommandSourceStack> c, int count) throws CommandSyntaxException {
        ResourceLocation id = c.getArgument("item", ResourceLocation.class);
        Item item = ForgeRegistries.ITEMS.containsKey(id) ? ForgeRegistries.ITEMS.getValue(id) : null;
        if (item == null) throw new CommandSyntaxException("Unknown item '" + id + "'");
        Collection<ServerPlayer> targets = EntityArgument.m_91477_(c, "targets");
        int max = new ItemStack(item).standinMaxStackSize();
        for (ServerPlayer p : targets) {
            for (int left = count; left > 0; ) {
                int n = Math.min(max, left);
                left -= n;
                ItemStack stack = new ItemStack(item, n);
                p.m_150109_().m_36054_(stack);
                if (!stack.m_41619_()) p.m_36176_(stack, false);
            }
        }
        String what = count + " [" + new ItemStack(item).standinHoverName().getString() + "]";
        String to = targets.size() == 1 ? targets.iterator().next().m_7755_().getString() : targets.size() + " players";
        c.getSource().m_288197_(() -> Component.m_237113_("Gave " + what + " to " + to), true);
        return targets.size();
    }

    private static int setblock(CommandContext<CommandSourceStack> c) throws CommandSyntaxException {
        ResourceLocation id = c.getArgument("block", ResourceLocation.class);
        Block block = ForgeRegistries.BLOCKS.containsKey(id) ? ForgeRegistries.BLOCKS.getValue(id) : null;
        if (block == null) throw new CommandSyntaxException("Unknown block type '" + id + "'");
        BlockPos pos = BlockPos.m_274446_(at(c, "pos"));
        if (!c.getSource().standinLevel.m_7731_(pos, block.m_49966_(), 3)) throw new CommandSyntaxException("Could not set the block");
        c.getSource().m_288197_(() -> Component.m_237113_("Changed the block at "
                + pos.m_123341_() + ", " + pos.m_123342_() + ", " + pos.m_123343_()), true);
        return 1;
    }

    private static int op(CommandContext<CommandSourceStack> c, boolean op) throws CommandSyntaxException {
        int changed = 0;
        for (ServerPlayer p : EntityArgument.m_91477_(c, "targets")) {
            if (Host.setOp(p.m_20148_(), op)) {
                changed++;
                String name = p.m_7755_().getString();
                c.getSource().m_288197_(() -> Component.m_237113_(op ? "Made " + name + " a server operator"
                        : "Made " + name + " no longer a server operator"), true);
            }
        }
        if (changed == 0) {
            throw new CommandSyntaxException(op ? "Nothing changed. The player already is an operator"
                    : "Nothing changed. The player is not an operator");
        }
        return changed;
    }

    private static int gamerule(CommandContext<CommandSourceStack> c, String rule, String value) throws CommandSyntaxException {
        GameRules rules = Host.server().m_129900_();
        if (value != null) {
            try {
                rules.standinSet(rule, value);
            } catch (IllegalArgumentException e) {
                throw new CommandSyntaxException(e.getMessage());
            }
        }
        String now = rules.standinGet(rule);
        c.getSource().m_288197_(() -> Component.m_237113_("Gamerule " + rule
                + (value != null ? " is now set to: " : " is currently set to: ") + now), true);
        return 1;
    }

    private static Vec3 at(CommandContext<CommandSourceStack> c, String name) {
        return c.getArgument(name, Coordinates.class).resolve(c.getSource().standinPosition);
    }

    /** A registry id ("stone" means "minecraft:stone"), completed from the registry's ids. */
    private record Id(IForgeRegistry<?> registry) implements ArgumentType<ResourceLocation> {
        @Override
        public ResourceLocation parse(StringReader reader) throws CommandSyntaxException {
            int start = reader.getCursor();
            while (reader.canRead() && reader.peek() != ' ') reader.skip();
            ResourceLocation id = ResourceLocation.m_135820_(reader.getString().substring(start, reader.getCursor()));
            if (id == null) {
                reader.setCursor(start);
                throw new CommandSyntaxException("Invalid ID", reader);
            }
            return id;
        }

        @Override
        public <S> CompletableFuture<Suggestions> listSuggestions(CommandContext<S> context, SuggestionsBuilder builder) {
            String typed = builder.getRemainingLowerCase();
            for (ResourceLocation id : registry.getKeys()) {
                if (id.toString().startsWith(typed) || id.m_135815_().startsWith(typed)) builder.suggest(id.toString());
            }
            return builder.buildFuture();
        }
    }

    /** Three coordinates, each absolute or relative to the source's position. */
    private record Coordinates(double[] value, boolean[] relative) {
        Vec3 resolve(Vec3 base) {
            return new Vec3(value[0] + (relative[0] ? base.f_82479_ : 0), value[1] + (relative[1] ? base.f_82480_ : 0),
                    value[2] + (relative[2] ? base.f_82481_ : 0));
        }
    }

    /**
     * Reads "x y z", each "2", "2.5", "~" or "~2.5". With center (an entity position), a whole absolute
     * x or z means the middle of that block.
     */
    private record CoordinatesType(boolean center) implements ArgumentType<Coordinates> {
        @Override
        public Coordinates parse(StringReader reader) throws CommandSyntaxException {
            double[] v = new double[3];
            boolean[] rel = new boolean[3];
            for (int i = 0; i < 3; i++) {
                if (i > 0) {
                    if (!reader.canRead() || reader.peek() != ' ') throw new CommandSyntaxException("Incomplete (expected 3 coordinates)", reader);
                    reader.skip();
                }
                rel[i] = reader.canRead() && reader.peek() == '~';
                if (rel[i]) reader.skip();
                // Only plain and "~" forms are read, so vanilla's local "^" coordinates fail here.
                // A block position also accepts decimals, which vanilla refuses for absolute block
                // coordinates.
                if (reader.canRead() && reader.peek() != ' ') {
                    int start = reader.getCursor();
                    v[i] = reader.readDouble();
                    boolean whole = reader.getString().substring(start, reader.getCursor()).indexOf('.') < 0;
                    if (center && !rel[i] && i != 1 && whole) v[i] += 0.5;
                } else if (!rel[i]) {
                    throw new CommandSyntaxException("Expected a coordinate", reader);
                }
            }
            return new Coordinates(v, rel);
        }
    }
}
