/*
 * Builds the single Forge network channel that carries every custom message of the addon, and
 * routes outgoing messages through it. register creates the channel and binds each message class
 * to a numeric id, a direction, a byte decoder and encoder, and a handler that runs on the main
 * thread. It must run before any send helper, because each helper uses the static channel field,
 * which stays null until then. Ids come from registration order, so client and server must run
 * this same code to agree on them. The send helpers differ only in which players a message
 * reaches.
 */
package net.fendaza.addon.network;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkRegistry;
import net.minecraftforge.network.PacketDistributor;
import net.minecraftforge.network.simple.SimpleChannel;

public final class AddonNetwork {
    /**
     * Holds only static state; the private constructor keeps the class from being instantiated.
     */
    private AddonNetwork() {}

    /**
     * Set by register and read by every send helper, so calling any helper before register throws
     * a NullPointerException.
     */
    private static SimpleChannel channel;
    /**
     * The next message id to hand out; each registration takes the current value and advances it
     * by one. Starting at 0, PacketAddonAction gets 0, PacketZHold gets 1 and PacketSyncAddon gets
     * 2.
     */
    private static int nextId = 0;

    /**
     * Creates the channel and registers all 53 message types. The order of the calls below defines
     * the wire ids. Moving, inserting or removing one call shifts the id of every later message,
     * so both sides must be built from the same order.
     */
    public static void register() {
        // The channel is named by the fendaza:addon resource location and reports protocol version
        // 1.0. Both accept predicates return true for whatever version string they are given, so
        // no connection is refused on version grounds. Compatibility therefore rests on both sides
        // sharing the registration order below.
        channel = NetworkRegistry.ChannelBuilder
                .named(ResourceLocation.fromNamespaceAndPath("fendaza", "addon"))
                .networkProtocolVersion(() -> "1.0")
                .clientAcceptedVersions(s -> true)
                .serverAcceptedVersions(s -> true)
                .simpleChannel();

        // Client -> Server
        channel.messageBuilder(PacketAddonAction.class, nextId++, NetworkDirection.PLAY_TO_SERVER)
                .decoder(PacketAddonAction::new).encoder(PacketAddonAction::toBytes)
                .consumerMainThread(PacketAddonAction::handle).add();
        // Each registration gives the message class, the next id, the direction it may travel, a
        // decoder that builds the message from the buffer, an encoder that writes it back, and a
        // handler. consumerMainThread schedules the handler on the main game thread, so handlers
        // can touch world or player state.
        channel.messageBuilder(PacketZHold.class, nextId++, NetworkDirection.PLAY_TO_SERVER)
                .decoder(PacketZHold::new).encoder(PacketZHold::toBytes)
                .consumerMainThread(PacketZHold::handle).add();

        // Server-to-client messages start here with id 2. Direction is set per registration, not
        // by grouping, so some messages further down still travel to the server.
        channel.messageBuilder(PacketSyncAddon.class, nextId++, NetworkDirection.PLAY_TO_CLIENT)
                .decoder(PacketSyncAddon::new).encoder(PacketSyncAddon::toBytes)
                .consumerMainThread(PacketSyncAddon::handle).add();
        channel.messageBuilder(PacketChainFx.class, nextId++, NetworkDirection.PLAY_TO_CLIENT)
                .decoder(PacketChainFx::new).encoder(PacketChainFx::toBytes)
                .consumerMainThread(PacketChainFx::handle).add();
        channel.messageBuilder(PacketBookFx.class, nextId++, NetworkDirection.PLAY_TO_CLIENT)
                .decoder(PacketBookFx::new).encoder(PacketBookFx::toBytes)
                .consumerMainThread(PacketBookFx::handle).add();
        channel.messageBuilder(PacketDisguise.class, nextId++, NetworkDirection.PLAY_TO_CLIENT)
                .decoder(PacketDisguise::new).encoder(PacketDisguise::toBytes)
                .consumerMainThread(PacketDisguise::handle).add();
        channel.messageBuilder(PacketEmperorFx.class, nextId++, NetworkDirection.PLAY_TO_CLIENT)
                .decoder(PacketEmperorFx::new).encoder(PacketEmperorFx::toBytes)
                .consumerMainThread(PacketEmperorFx::handle).add();
        channel.messageBuilder(PacketChainHand.class, nextId++, NetworkDirection.PLAY_TO_CLIENT)
                .decoder(PacketChainHand::new).encoder(PacketChainHand::toBytes)
                .consumerMainThread(PacketChainHand::handle).add();
        channel.messageBuilder(PacketChainMark.class, nextId++, NetworkDirection.PLAY_TO_CLIENT)
                .decoder(PacketChainMark::new).encoder(PacketChainMark::toBytes)
                .consumerMainThread(PacketChainMark::handle).add();
        channel.messageBuilder(PacketEnPulse.class, nextId++, NetworkDirection.PLAY_TO_CLIENT)
                .decoder(PacketEnPulse::new).encoder(PacketEnPulse::toBytes)
                .consumerMainThread(PacketEnPulse::handle).add();
        channel.messageBuilder(PacketOrbFx.class, nextId++, NetworkDirection.PLAY_TO_CLIENT)
                .decoder(PacketOrbFx::new).encoder(PacketOrbFx::toBytes)
                .consumerMainThread(PacketOrbFx::handle).add();
        channel.messageBuilder(PacketBlastFx.class, nextId++, NetworkDirection.PLAY_TO_CLIENT)
                .decoder(PacketBlastFx::new).encoder(PacketBlastFx::toBytes)
                .consumerMainThread(PacketBlastFx::handle).add();
        channel.messageBuilder(PacketPillarFx.class, nextId++, NetworkDirection.PLAY_TO_CLIENT)
                .decoder(PacketPillarFx::new).encoder(PacketPillarFx::toBytes)
                .consumerMainThread(PacketPillarFx::handle).add();
        channel.messageBuilder(PacketCooldown.class, nextId++, NetworkDirection.PLAY_TO_CLIENT)
                .decoder(PacketCooldown::new).encoder(PacketCooldown::toBytes)
                .consumerMainThread(PacketCooldown::handle).add();
        channel.messageBuilder(PacketBlytheFx.class, nextId++, NetworkDirection.PLAY_TO_CLIENT)
                .decoder(PacketBlytheFx::new).encoder(PacketBlytheFx::toBytes)
                .consumerMainThread(PacketBlytheFx::handle).add();
        channel.messageBuilder(PacketAuraForm.class, nextId++, NetworkDirection.PLAY_TO_CLIENT)
                .decoder(PacketAuraForm::new).encoder(PacketAuraForm::toBytes)
                .consumerMainThread(PacketAuraForm::handle).add();
        // This message and the next (ids 16 and 17) travel client-to-server, even though they sit
        // among client-bound messages.
        channel.messageBuilder(PacketEnRadius.class, nextId++, NetworkDirection.PLAY_TO_SERVER)
                .decoder(PacketEnRadius::new).encoder(PacketEnRadius::toBytes)
                .consumerMainThread(PacketEnRadius::handle).add();
        channel.messageBuilder(PacketRenSize.class, nextId++, NetworkDirection.PLAY_TO_SERVER)
                .decoder(PacketRenSize::new).encoder(PacketRenSize::toBytes)
                .consumerMainThread(PacketRenSize::handle).add();

        channel.messageBuilder(PacketDiveArrowsFx.class, nextId++, NetworkDirection.PLAY_TO_CLIENT)
                .decoder(PacketDiveArrowsFx::new).encoder(PacketDiveArrowsFx::toBytes)
                .consumerMainThread(PacketDiveArrowsFx::handle).add();

        channel.messageBuilder(PacketInFx.class, nextId++, NetworkDirection.PLAY_TO_CLIENT)
                .decoder(PacketInFx::new).encoder(PacketInFx::toBytes)
                .consumerMainThread(PacketInFx::handle).add();
        channel.messageBuilder(PacketGyoInfo.class, nextId++, NetworkDirection.PLAY_TO_CLIENT)
                .decoder(PacketGyoInfo::new).encoder(PacketGyoInfo::toBytes)
                .consumerMainThread(PacketGyoInfo::handle).add();
        // Client-to-server, id 21; it follows PacketInFx at 19 and PacketGyoInfo at 20, which both
        // travel to the client.
        channel.messageBuilder(PacketInVisibility.class, nextId++, NetworkDirection.PLAY_TO_SERVER)
                .decoder(PacketInVisibility::new).encoder(PacketInVisibility::toBytes)
                .consumerMainThread(PacketInVisibility::handle).add();

        channel.messageBuilder(PacketCardFx.class, nextId++, NetworkDirection.PLAY_TO_CLIENT)
                .decoder(PacketCardFx::new).encoder(PacketCardFx::toBytes)
                .consumerMainThread(PacketCardFx::handle).add();

        channel.messageBuilder(PacketGumFx.class, nextId++, NetworkDirection.PLAY_TO_CLIENT)
                .decoder(PacketGumFx::new).encoder(PacketGumFx::toBytes)
                .consumerMainThread(PacketGumFx::handle).add();

        channel.messageBuilder(PacketTerpsichoraFx.class, nextId++, NetworkDirection.PLAY_TO_CLIENT)
                .decoder(PacketTerpsichoraFx::new).encoder(PacketTerpsichoraFx::toBytes)
                .consumerMainThread(PacketTerpsichoraFx::handle).add();

        channel.messageBuilder(PacketPuppeteerFx.class, nextId++, NetworkDirection.PLAY_TO_CLIENT)
                .decoder(PacketPuppeteerFx::new).encoder(PacketPuppeteerFx::toBytes)
                .consumerMainThread(PacketPuppeteerFx::handle).add();

        channel.messageBuilder(PacketRockFx.class, nextId++, NetworkDirection.PLAY_TO_CLIENT)
                .decoder(PacketRockFx::new).encoder(PacketRockFx::toBytes)
                .consumerMainThread(PacketRockFx::handle).add();

        channel.messageBuilder(PacketVowFx.class, nextId++, NetworkDirection.PLAY_TO_CLIENT)
                .decoder(PacketVowFx::new).encoder(PacketVowFx::toBytes)
                .consumerMainThread(PacketVowFx::handle).add();

        channel.messageBuilder(PacketNeedleFx.class, nextId++, NetworkDirection.PLAY_TO_CLIENT)
                .decoder(PacketNeedleFx::new).encoder(PacketNeedleFx::toBytes)
                .consumerMainThread(PacketNeedleFx::handle).add();
        channel.messageBuilder(PacketNeedleDisguise.class, nextId++, NetworkDirection.PLAY_TO_CLIENT)
                .decoder(PacketNeedleDisguise::new).encoder(PacketNeedleDisguise::toBytes)
                .consumerMainThread(PacketNeedleDisguise::handle).add();
        // PacketNeedleSave takes id 30, after PacketNeedleFx at 28 and PacketNeedleDisguise at 29,
        // and unlike those two it travels to the server.
        channel.messageBuilder(PacketNeedleSave.class, nextId++, NetworkDirection.PLAY_TO_SERVER)
                .decoder(PacketNeedleSave::new).encoder(PacketNeedleSave::toBytes)
                .consumerMainThread(PacketNeedleSave::handle).add();

        channel.messageBuilder(PacketSyncProfile.class, nextId++, NetworkDirection.PLAY_TO_CLIENT)
                .decoder(PacketSyncProfile::new).encoder(PacketSyncProfile::toBytes)
                .consumerMainThread(PacketSyncProfile::handle).add();
        // Client-to-server with id 32, sitting between client-bound PacketSyncProfile at 31 and
        // the server-bound selection messages at 33 and 34.
        channel.messageBuilder(PacketKiteAction.class, nextId++, NetworkDirection.PLAY_TO_SERVER)
                .decoder(PacketKiteAction::new).encoder(PacketKiteAction::toBytes)
                .consumerMainThread(PacketKiteAction::handle).add();

        channel.messageBuilder(PacketSelectNenType.class, nextId++, NetworkDirection.PLAY_TO_SERVER)
                .decoder(PacketSelectNenType::new).encoder(PacketSelectNenType::toBytes)
                .consumerMainThread(PacketSelectNenType::handle).add();
        channel.messageBuilder(PacketSelectHatsu.class, nextId++, NetworkDirection.PLAY_TO_SERVER)
                .decoder(PacketSelectHatsu::new).encoder(PacketSelectHatsu::toBytes)
                .consumerMainThread(PacketSelectHatsu::handle).add();

        channel.messageBuilder(PacketChooseVow.class, nextId++, NetworkDirection.PLAY_TO_SERVER)
                .decoder(PacketChooseVow::new).encoder(PacketChooseVow::toBytes)
                .consumerMainThread(PacketChooseVow::handle).add();
        channel.messageBuilder(PacketPrayFx.class, nextId++, NetworkDirection.PLAY_TO_CLIENT)
                .decoder(PacketPrayFx::new).encoder(PacketPrayFx::toBytes)
                .consumerMainThread(PacketPrayFx::handle).add();
        channel.messageBuilder(PacketGuanyinFx.class, nextId++, NetworkDirection.PLAY_TO_CLIENT)
                .decoder(PacketGuanyinFx::new).encoder(PacketGuanyinFx::toBytes)
                .consumerMainThread(PacketGuanyinFx::handle).add();
        channel.messageBuilder(PacketHinaOpen.class, nextId++, NetworkDirection.PLAY_TO_CLIENT)
                .decoder(PacketHinaOpen::new).encoder(PacketHinaOpen::toBytes)
                .consumerMainThread(PacketHinaOpen::handle).add();
        // PacketHinaExorcise, id 39, goes to the server, while PacketHinaOpen just before it, id
        // 38, goes to the client.
        channel.messageBuilder(PacketHinaExorcise.class, nextId++, NetworkDirection.PLAY_TO_SERVER)
                .decoder(PacketHinaExorcise::new).encoder(PacketHinaExorcise::toBytes)
                .consumerMainThread(PacketHinaExorcise::handle).add();
        channel.messageBuilder(PacketSyncVows.class, nextId++, NetworkDirection.PLAY_TO_CLIENT)
                .decoder(PacketSyncVows::new).encoder(PacketSyncVows::toBytes)
                .consumerMainThread(PacketSyncVows::handle).add();
        channel.messageBuilder(PacketSmokeFx.class, nextId++, NetworkDirection.PLAY_TO_CLIENT)
                .decoder(PacketSmokeFx::new).encoder(PacketSmokeFx::toBytes)
                .consumerMainThread(PacketSmokeFx::handle).add();

        channel.messageBuilder(PacketPaperFx.class, nextId++, NetworkDirection.PLAY_TO_CLIENT)
                .decoder(PacketPaperFx::new).encoder(PacketPaperFx::toBytes)
                .consumerMainThread(PacketPaperFx::handle).add();
        channel.messageBuilder(PacketPainFx.class, nextId++, NetworkDirection.PLAY_TO_CLIENT)
                .decoder(PacketPainFx::new).encoder(PacketPainFx::toBytes)
                .consumerMainThread(PacketPainFx::handle).add();
        channel.messageBuilder(PacketCookieOpen.class, nextId++, NetworkDirection.PLAY_TO_CLIENT)
                .decoder(PacketCookieOpen::new).encoder(PacketCookieOpen::toBytes)
                .consumerMainThread(PacketCookieOpen::handle).add();
        // PacketCookieService, id 45, travels client-to-server, the reverse of PacketCookieOpen at
        // 44.
        channel.messageBuilder(PacketCookieService.class, nextId++, NetworkDirection.PLAY_TO_SERVER)
                .decoder(PacketCookieService::new).encoder(PacketCookieService::toBytes)
                .consumerMainThread(PacketCookieService::handle).add();
        channel.messageBuilder(PacketEstheticianFx.class, nextId++, NetworkDirection.PLAY_TO_CLIENT)
                .decoder(PacketEstheticianFx::new).encoder(PacketEstheticianFx::toBytes)
                .consumerMainThread(PacketEstheticianFx::handle).add();
        channel.messageBuilder(PacketCyclotronFx.class, nextId++, NetworkDirection.PLAY_TO_CLIENT)
                .decoder(PacketCyclotronFx::new).encoder(PacketCyclotronFx::toBytes)
                .consumerMainThread(PacketCyclotronFx::handle).add();
        channel.messageBuilder(PacketBlinkyFx.class, nextId++, NetworkDirection.PLAY_TO_CLIENT)
                .decoder(PacketBlinkyFx::new).encoder(PacketBlinkyFx::toBytes)
                .consumerMainThread(PacketBlinkyFx::handle).add();
        channel.messageBuilder(PacketLaplaceFx.class, nextId++, NetworkDirection.PLAY_TO_CLIENT)
                .decoder(PacketLaplaceFx::new).encoder(PacketLaplaceFx::toBytes)
                .consumerMainThread(PacketLaplaceFx::handle).add();
        channel.messageBuilder(PacketStitchFx.class, nextId++, NetworkDirection.PLAY_TO_CLIENT)
                .decoder(PacketStitchFx::new).encoder(PacketStitchFx::toBytes)
                .consumerMainThread(PacketStitchFx::handle).add();

        channel.messageBuilder(PacketCrazySlotsFx.class, nextId++, NetworkDirection.PLAY_TO_CLIENT)
                .decoder(PacketCrazySlotsFx::new).encoder(PacketCrazySlotsFx::toBytes)
                .consumerMainThread(PacketCrazySlotsFx::handle).add();

        // Registered last, so it takes id 52; appending new messages after this line leaves every
        // earlier id unchanged.
        channel.messageBuilder(PacketBvAuto.class, nextId++, NetworkDirection.PLAY_TO_CLIENT)
                .decoder(PacketBvAuto::new).encoder(PacketBvAuto::toBytes)
                .consumerMainThread(PacketBvAuto::handle).add();
    }

    /**
     * Sends a message from the client to the server over the channel. The message's class must be
     * one registered above, and the same holds for every helper below.
     */
    public static <M> void sendToServer(M msg) {
        channel.sendToServer(msg);
    }

    /**
     * Reaches every player whose client is tracking e, plus e itself when it is a player. The
     * supplier only wraps e and is read when the message is dispatched.
     */
    public static <M> void sendToTrackingAndSelf(M msg, Entity e) {
        channel.send(PacketDistributor.TRACKING_ENTITY_AND_SELF.with(() -> e), msg);
    }

    /**
     * Works like sendToTrackingAndSelf but without e itself, so a player passed here does not
     * receive its own message.
     */
    public static <M> void sendToTracking(M msg, Entity e) {
        channel.send(PacketDistributor.TRACKING_ENTITY.with(() -> e), msg);
    }

    /**
     * Reaches players in level's dimension who are within radius of pos. The target point takes
     * pos's three components, then radius, then level's dimension key, in the order the
     * TargetPoint constructor expects.
     */
    public static <M> void sendToNear(M msg, ServerLevel level, Vec3 pos, double radius) {
        channel.send(PacketDistributor.NEAR.with(() ->
                new PacketDistributor.TargetPoint(pos.f_82479_, pos.f_82480_, pos.f_82481_, radius, level.m_46472_())), msg);
    }

    /**
     * Delivers the message over the given player's connection only, with no other recipients.
     */
    public static <M> void sendToPlayer(M msg, ServerPlayer player) {
        channel.send(PacketDistributor.PLAYER.with(() -> player), msg);
    }
}
