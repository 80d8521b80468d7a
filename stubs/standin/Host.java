// Stand-in for the host (Minecraft and Forge), not its code: boots the game (vanilla bootstrap, the mod
// loaded as Forge loads it, the integrated server, one operator player, the client) and runs game ticks.
package standin;

import com.mojang.authlib.GameProfile;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.UUID;
import net.minecraft.client.Minecraft;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.CreativeModeTabs;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.BuildCreativeModeTabContentsEvent;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.server.ServerStartingEvent;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;
import net.minecraftforge.fml.event.lifecycle.FMLCommonSetupEvent;

public final class Host {
    /** The typing player: "Dev" with a fixed (offline-mode) UUID. */
    public static final GameProfile PROFILE = profile("Dev");

    private static MinecraftServer server;
    private static Commands commands;
    private static final Set<UUID> operators = new HashSet<>();

    private Host() {}

    /** Boots once, in the order Forge and Minecraft use. */
    public static synchronized void boot() {
        if (server != null) return;
        RegistryBoot.bootstrapVanilla();
        IEventBus modBus = new EventBus();
        ModLoader.load(modBus);
        RegistryBoot.fire(modBus);
        EntityBoot.fire(modBus);
        modBus.post(new FMLCommonSetupEvent());
        ClientBoot.keys(modBus);
        RenderBoot.renderers(modBus);
        ClientBoot.overlays(modBus);
        RenderBoot.particles(modBus);
        modBus.post(new FMLClientSetupEvent());
        // Only the vanilla tabs get this event; Forge posts it for every tab in the registry, the
        // mod's own included.
        for (ResourceKey<CreativeModeTab> tab : creativeTabs()) modBus.post(new BuildCreativeModeTabContentsEvent(tab));
        server = new MinecraftServer();
        MinecraftForge.EVENT_BUS.post(new ServerStartingEvent(server));
        commands = new Commands();
        MinecraftForge.EVENT_BUS.post(new RegisterCommandsEvent(commands.standinDispatcher()));
        operators.add(PROFILE.getId());
        server.standinLogin(PROFILE);
        Minecraft.m_91087_().standinStart();
    }

    /** The keys of the vanilla creative tabs (the ResourceKey constants of CreativeModeTabs). */
    @SuppressWarnings("unchecked")
    private static Iterable<ResourceKey<CreativeModeTab>> creativeTabs() {
        Set<ResourceKey<CreativeModeTab>> tabs = new LinkedHashSet<>();
        for (Field f : CreativeModeTabs.class.getDeclaredFields()) {
            if (Modifier.isStatic(f.getModifiers()) && f.getType() == ResourceKey.class) {
                try {
                    f.setAccessible(true);
                    tabs.add((ResourceKey<CreativeModeTab>) f.get(null));
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        return tabs;
    }

    /** One game tick: the server, its packets to the client, the client, its packets to the server. */
    public static void tick() {
        server.standinTick();
        Network.flushToClient();
        Minecraft.m_91087_().standinTick();
        Network.flushToServer();
    }

    public static MinecraftServer server() { return server; }

    /** The player on the server (null while logged out). */
    public static ServerPlayer player() {
        return server == null ? null : server.m_6846_().m_11259_(PROFILE.getId());
    }

    public static Commands commands() { return commands; }

    public static boolean isOp(UUID id) { return operators.contains(id); }

    /** Makes the player an operator or not; false when that changes nothing. */
    public static boolean setOp(UUID id, boolean op) { return op ? operators.add(id) : operators.remove(id); }

    /** The permission level of a player: 4 for an operator, else 0. */
    public static int permission(UUID id) { return isOp(id) ? 4 : 0; }

    /** The player as a command source, at its position, with its permission level. */
    public static CommandSourceStack source() {
        ServerPlayer p = player();
        // Minecraft takes an operator's level from its ops entry; here an operator always gets 4.
        return new CommandSourceStack(p, p.m_20182_(), (ServerLevel) p.m_9236_(), permission(p.m_20148_()));
    }

    /** Stops the server (ServerStoppingEvent, the player logged out, ServerStoppedEvent). */
    public static void stop() {
        server.standinStop();
    }

    /** An offline-mode profile: the UUID follows from the name. */
    private static GameProfile profile(String name) {
        return new GameProfile(UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8)), name);
    }

    /**
     * Logs another player in (not an operator, no client of its own: the local client sees it as a remote
     * player), 3 blocks in front of the typing player and facing it; null when a player of that name is on.
     */
    public static ServerPlayer login(String name) {
        if (online(name) != null) return null;
        ServerPlayer me = player(), other = server.standinLogin(profile(name));
        Vec3 at = me.m_20182_().m_82549_(Vec3.m_82498_(0.0F, me.m_146908_()).m_82490_(3.0));
        other.m_7678_(at.f_82479_, at.f_82480_, at.f_82481_, me.m_146908_() + 180.0F, 0.0F);
        return other;
    }

    /** Logs another player out; false when no such player is on (the typing player logs out through relog). */
    public static boolean logout(String name) {
        ServerPlayer other = online(name);
        if (other == null || other == player()) return false;
        server.standinLogout(other);
        return true;
    }

    private static ServerPlayer online(String name) {
        for (ServerPlayer p : server.m_6846_().m_11314_()) if (p.m_36316_().getName().equalsIgnoreCase(name)) return p;
        return null;
    }

    /** Logs the player out (what was still on the way is dropped) and back in; the client follows. */
    public static void relog() {
        server.standinLogout(player());
        Network.clear();
        server.standinLogin(PROFILE);
        Minecraft.m_91087_().standinStart();
    }
}
