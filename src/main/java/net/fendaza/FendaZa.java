/*
 * Wires the mod into the Forge loader. The constructor attaches the deferred registers for items,
 * entities, blocks, sounds and particles to the mod event bus. It then adds the common-setup and
 * creative-tab listeners there, and registers this instance on the game event bus so its
 * @SubscribeEvent methods run. Common setup queues packet registration and a spawn-placement rule
 * for NEN_MASTER. Command registration builds a single /hxh tree from the command classes' nodes.
 */
package net.fendaza;

import com.mojang.logging.LogUtils;

import net.fendaza.addon.HxHEntities;
import net.fendaza.addon.HxHParticles;
import net.fendaza.addon.HxHSounds;
import net.fendaza.addon.NenSkillCommand;
import net.fendaza.block.ModBlocks;
import net.fendaza.commands.DebugCommand;
import net.fendaza.commands.ForceAwakenCommand;
import net.fendaza.commands.KitCommand;
import net.fendaza.commands.RemoveRestrictionsCommand;
import net.fendaza.commands.SetAuraCommand;
import net.fendaza.commands.SetNenTypeCommand;
import net.fendaza.commands.TalentCommand;
import net.fendaza.entity.ModEntities;
import net.fendaza.items.ModItem;
import net.fendaza.networking.ModMessages;
import net.minecraft.commands.Commands;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.SpawnPlacements;
import net.minecraft.world.item.CreativeModeTabs;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.BuildCreativeModeTabContentsEvent;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.server.ServerStartingEvent;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLCommonSetupEvent;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;

import org.slf4j.Logger;

@Mod(FendaZa.MOD_ID)
public class FendaZa {
    public static final String MOD_ID = "fendaza";
    private static final Logger LOGGER = LogUtils.getLogger();

    public FendaZa(FMLJavaModLoadingContext context) {
        // Every register call below needs this mod bus, not the game bus, and must run here during
        // construction so the registers are attached before registry events fire.
        IEventBus modEventBus = context.getModEventBus();

        // --- 1. Content Registration ---
        ModItem.register(modEventBus);
        ModEntities.register(modEventBus);
        ModBlocks.BLOCKS.register(modEventBus);
        // HxHEntities supplies two registers, entities and items, and each must be attached
        // separately.
        HxHEntities.ENTITIES.register(modEventBus);
        HxHEntities.ITEMS.register(modEventBus);
        HxHSounds.SOUNDS.register(modEventBus);
        HxHParticles.PARTICLES.register(modEventBus);

        // --- 2. Lifecycle Hooks (The work is deferred until setup phase) ---
        modEventBus.addListener(this::commonSetup);

        // Register us for server and other game events we are interested in.
        MinecraftForge.EVENT_BUS.register(this);

        // Register the items to creative tabs
        modEventBus.addListener(this::addCreative);
    }

    /**
     * Setup events can run in parallel across mods, so the body is handed to enqueueWork to run
     * later on the main thread.
     */
    private void commonSetup(final FMLCommonSetupEvent event) {
        // Packets are registered here, before any message handler could need them.
        event.enqueueWork(() -> {
            // Register packets
            ModMessages.register();

            // Spawn Placements
            SpawnPlacements.m_21754_(
                    ModEntities.NEN_MASTER.get(),
                    SpawnPlacements.Type.ON_GROUND,
                    Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                    Mob::m_217057_
            );
        });
    }

    // Add the mod items to their creative tabs
    private void addCreative(BuildCreativeModeTabContentsEvent event) {
        // Tab keys are shared constants, so comparing them by identity is enough to pick the tab.
        if (event.getTabKey() == CreativeModeTabs.f_256788_) {
            event.m_246342_(new ItemStack(ModItem.NEN_GLASS.get()));
        }

        if (event.getTabKey() == CreativeModeTabs.f_256731_) {
            // The spawn egg uses the item-like overload, while the glass above is wrapped in an
            // ItemStack first.
            event.m_246326_(ModItem.NEN_MASTER_SPAWN_EGG.get());
        }
    }

    @SubscribeEvent
    public void onServerStarting(ServerStartingEvent event) {

    }

    /**
     * Every command stands under /hxh: the setters under /hxh set. Trees with the same literal
     * (the two talent and the two lifespan trees) merge under their parent.
     */
    @SubscribeEvent
    public void onRegisterCommands(RegisterCommandsEvent event) {
        // KitCommand.node is called twice with different literals, so the same kit handler is
        // reachable under both "kit" and "hatsu".
        event.getDispatcher().register(Commands.m_82127_("hxh")
                .then(Commands.m_82127_("set")
                        .then(SetNenTypeCommand.node())
                        .then(SetAuraCommand.node())
                        .then(KitCommand.node("kit"))
                        .then(KitCommand.node("hatsu"))
                        .then(TalentCommand.node())
                        .then(TalentCommand.getNode())
                        .then(NenSkillCommand.levelNode())
                        .then(NenSkillCommand.gratitudeNode())
                        .then(NenSkillCommand.setLifespanNode())
                        .then(NenSkillCommand.addLifespanNode()))
                .then(RemoveRestrictionsCommand.node())
                .then(ForceAwakenCommand.node())
                .then(DebugCommand.node()));
    }

}
