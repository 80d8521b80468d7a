// Stand-in for the host (Minecraft), not its code: the integrated server: its levels (the overworld and each
// dimension in the mods' data/<ns>/dimension/*.json), players, game rules, scoreboard, a queue of work and the tick.
package net.minecraft.server;

import com.mojang.authlib.GameProfile;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.JarURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.UUID;
import java.util.jar.JarEntry;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.scores.Scoreboard;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.level.LevelEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import org.jetbrains.annotations.Nullable;

public class MinecraftServer {
    private static final Pattern DIMENSION_FILE = Pattern.compile("data/([a-z0-9_.-]+)/dimension/([a-z0-9_./-]+)\\.json");
    private static final Pattern LAYERS = Pattern.compile("\"layers\"\\s*:\\s*\\[(.*?)]", Pattern.DOTALL);
    private static final Pattern LAYER = Pattern.compile("\\{[^}]*}");
    private static final Pattern LAYER_BLOCK = Pattern.compile("\"block\"\\s*:\\s*\"([^\"]+)\"");
    private static final Pattern LAYER_HEIGHT = Pattern.compile("\"height\"\\s*:\\s*(\\d+)");

    private final Map<ResourceKey<Level>, ServerLevel> levels = new LinkedHashMap<>();
    private final PlayerList playerList = new PlayerList(this);
    private final GameRules gameRules = new GameRules();
    private final Scoreboard scoreboard = new Scoreboard();
    private final Queue<Runnable> queue = new ArrayDeque<>();
    /** The NBT and level of each player who logged out, by UUID. */
    private final Map<UUID, Saved> loggedOut = new HashMap<>();
    private int tickCount;

    private record Saved(CompoundTag nbt, ResourceKey<Level> dimension) {}

    /** Makes the levels: the overworld's flat ground, then each dimension the data on the classpath declares. */
    public MinecraftServer() {
        // The overworld here is a fixed flat ground of 128 layers from the bottom: 124 stone, 3 of
        // f_50493_ and grass on top. Minecraft generates its terrain.
        List<BlockState> flat = new ArrayList<>();
        flat.addAll(Collections.nCopies(124, Blocks.standinStone.m_49966_()));
        flat.addAll(Collections.nCopies(3, Blocks.f_50493_.m_49966_()));
        flat.add(Blocks.standinGrassBlock.m_49966_());
        addLevel(Level.STANDIN_OVERWORLD, flat);
        for (Map.Entry<ResourceLocation, String> d : dimensionFiles().entrySet()) {
            addLevel(ResourceKey.m_135785_(Registries.f_256858_, d.getKey()), ground(d.getKey(), d.getValue(), flat));
        }
    }

    private void addLevel(ResourceKey<Level> key, List<BlockState> ground) {
        ServerLevel level = new ServerLevel(this, key, ground);
        levels.put(key, level);
        MinecraftForge.EVENT_BUS.post(new LevelEvent.Load(level));
    }

    /** A flat generator's layers from the bottom up; a generator without layers stands in with the overworld's ground. */
    private static List<BlockState> ground(ResourceLocation id, String json, List<BlockState> fallback) {
        Matcher m = LAYERS.matcher(json);
        if (!m.find()) return fallback;
        List<BlockState> ground = new ArrayList<>();
        Matcher layer = LAYER.matcher(m.group(1));
        while (layer.find()) {
            Matcher b = LAYER_BLOCK.matcher(layer.group()), h = LAYER_HEIGHT.matcher(layer.group());
            if (!b.find() || !h.find()) throw new IllegalStateException("Bad layer in dimension " + id + ": " + layer.group());
            Block block = BuiltInRegistries.f_256975_.standinGet(new ResourceLocation(b.group(1)));
            if (block == null) throw new IllegalStateException("Unknown block " + b.group(1) + " in dimension " + id);
            ground.addAll(Collections.nCopies(Integer.parseInt(h.group(1)), block.m_49966_()));
        }
        return ground;
    }

    /** Every data/<ns>/dimension/<path>.json on the classpath (folders and jars), by dimension id. */
    private static Map<ResourceLocation, String> dimensionFiles() {
        Map<ResourceLocation, String> found = new LinkedHashMap<>();
        try {
            Enumeration<URL> roots = MinecraftServer.class.getClassLoader().getResources("data");
            while (roots.hasMoreElements()) {
                URL root = roots.nextElement();
                if (root.getProtocol().equals("file")) {
                    Path base = Paths.get(root.toURI()).getParent();
                    try (Stream<Path> files = Files.walk(base.resolve("data"))) {
                        for (Path f : (Iterable<Path>) files.sorted()::iterator) {
                            add(found, base.relativize(f).toString().replace(File.separatorChar, '/'), () -> Files.readString(f));
                        }
                    }
                } else if (root.openConnection() instanceof JarURLConnection jar) {
                    for (JarEntry e : Collections.list(jar.getJarFile().entries())) {
                        add(found, e.getName(), () -> {
                            try (InputStream in = jar.getJarFile().getInputStream(e)) {
                                return new String(in.readAllBytes(), StandardCharsets.UTF_8);
                            }
                        });
                    }
                }
            }
        } catch (IOException | java.net.URISyntaxException e) {
            throw new IllegalStateException("Cannot read the dimensions in the data on the classpath", e);
        }
        return found;
    }

    private interface Text { String read() throws IOException; }

    private static void add(Map<ResourceLocation, String> found, String path, Text text) throws IOException {
        Matcher m = DIMENSION_FILE.matcher(path);
        if (m.matches()) found.put(new ResourceLocation(m.group(1), m.group(2)), text.read());
    }

    /** overworld */
    public ServerLevel m_129783_() { return levels.get(Level.STANDIN_OVERWORLD); }

    /** getLevel: null when there is no such dimension. */
    @Nullable
    public ServerLevel m_129880_(ResourceKey<Level> key) { return levels.get(key); }

    /** getAllLevels */
    public Iterable<ServerLevel> m_129785_() { return levels.values(); }

    /** getPlayerList */
    public PlayerList m_6846_() { return playerList; }

    /** getGameRules */
    public GameRules m_129900_() { return gameRules; }

    public Scoreboard standinScoreboard() { return scoreboard; }

    /** getTickCount */
    public int m_129921_() { return tickCount; }

    /** Puts work on the server's queue; it runs at the start of the next server tick. */
    public void standinExecute(Runnable work) { queue.add(work); }

    /** One server tick: queued work, ServerTickEvent START, each level, ServerTickEvent END. */
    public void standinTick() {
        for (int n = queue.size(); n > 0; n--) queue.poll().run();
        MinecraftForge.EVENT_BUS.post(new TickEvent.ServerTickEvent(TickEvent.Phase.START, () -> true, this));
        tickCount++;
        for (ServerLevel level : levels.values()) level.standinTick();
        MinecraftForge.EVENT_BUS.post(new TickEvent.ServerTickEvent(TickEvent.Phase.END, () -> true, this));
    }

    /**
     * A player joins: restored from the NBT kept at their last logout, else placed at the spawn; joins the level
     * and the player list, then PlayerLoggedInEvent.
     */
    public ServerPlayer standinLogin(GameProfile profile) {
        Saved saved = loggedOut.remove(profile.getId());
        ServerLevel level = saved == null || m_129880_(saved.dimension) == null ? m_129783_() : m_129880_(saved.dimension);
        ServerPlayer player = new ServerPlayer(this, level, profile);
        player.f_8906_ = new ServerGamePacketListenerImpl(this, player);
        if (saved != null) player.standinLoad(saved.nbt);
        else player.m_7678_(0.5, 64.0, 0.5, 0.0F, 0.0F);
        playerList.standinAdd(player);
        level.m_7967_(player);
        MinecraftForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(player));
        return player;
    }

    /** A player leaves: PlayerLoggedOutEvent, PlayerEvent.SaveToFile, then their NBT is kept for the next login. */
    public void standinLogout(ServerPlayer player) {
        MinecraftForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedOutEvent(player));
        MinecraftForge.EVENT_BUS.post(new PlayerEvent.SaveToFile(player, new File("playerdata"), player.m_20148_().toString()));
        // This is kept only in memory, so it is lost with this server object. Minecraft writes the
        // player's data to disk.
        loggedOut.put(player.m_20148_(), new Saved(player.standinSaveWithoutId(new CompoundTag()), player.m_9236_().m_46472_()));
        player.standinSetDisconnected();
        // Removed from the level as the game does (isRemoved then holds for what still points at it).
        player.m_142687_(net.minecraft.world.entity.Entity.RemovalReason.DISCARDED);
        player.m_9236_().standinRemove(player);
        playerList.standinRemove(player);
    }

    /** The server stops: ServerStoppingEvent, every player logged out, ServerStoppedEvent. */
    public void standinStop() {
        MinecraftForge.EVENT_BUS.post(new ServerStoppingEvent(this));
        for (ServerPlayer p : new ArrayList<>(playerList.m_11314_())) standinLogout(p);
        MinecraftForge.EVENT_BUS.post(new ServerStoppedEvent(this));
    }
}
