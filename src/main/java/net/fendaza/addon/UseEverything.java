package net.fendaza.addon;

import net.fendaza.abilities.Combat;
import net.fendaza.addon.network.PacketAddonAction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLCommonSetupEvent;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkRegistry;
import net.minecraftforge.network.simple.SimpleChannel;

/**
 * Network channel for the "use everything" key: each press sent by the
 * client runs the Hatsu mode action for the sending player on the server.
 */
public final class UseEverything {
    private UseEverything() {}

    /**
     * Both sides must report exactly "1", or the channel refuses to connect.
     */
    private static final String PROTOCOL = "1";

    public static final SimpleChannel CHANNEL = NetworkRegistry.newSimpleChannel(
            ResourceLocation.fromNamespaceAndPath("fendaza", "use_everything"),
            () -> PROTOCOL,
            PROTOCOL::equals,
            PROTOCOL::equals);

    /** Client → server: the key was pressed. Carries no data. */
    public static final class Press {}

    @Mod.EventBusSubscriber(modid = "fendaza", bus = Mod.EventBusSubscriber.Bus.MOD)
    public static final class Setup {
        @SubscribeEvent
        public static void common(FMLCommonSetupEvent e) {
            // Registration is queued onto the main thread through enqueueWork, not run on the
            // parallel setup thread.
            e.enqueueWork(() -> CHANNEL.messageBuilder(Press.class, 0, NetworkDirection.PLAY_TO_SERVER)
                    .encoder((m, buf) -> {})
                    .decoder(buf -> new Press())
                    .consumerMainThread((m, ctx) -> {
                        ServerPlayer sp = ctx.get().getSender();
                        // Handled on the server main thread. The sender is checked for null before
                        // use.
                        if (sp != null) PacketAddonAction.hatsuMode(sp, Combat.get(sp));
                    })
                    .add());
        }
    }
}
