/*
 * Builds the mod's single SimpleChannel and registers each packet type on it, then offers three
 * send helpers on top of INSTANCE. Message ids come from a counter handed out in registration
 * order, so both sides must run register() with the same list in the same order, or an id will map
 * to a different class. INSTANCE stays null until register() runs, so the send helpers may only be
 * used afterwards.
 */
package net.fendaza.networking;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkRegistry;
import net.minecraftforge.network.PacketDistributor;
import net.minecraftforge.network.simple.SimpleChannel;

public class ModMessages {
   /**
    * Assigned when register() builds the channel; read by the three static send methods.
    */
   public static SimpleChannel INSTANCE;

    private static int packetId = 0;
    /**
     * Post-increment, so the first call returns 0, then 1, and so on: the twelve registrations
     * below get ids 0 through 11 in source order, with PacketUseAbility at 0 and PacketSyncEnergy
     * at 11.
     */
    private static int id() {
        return packetId++;
    }

    public static void register() {
        // Both accept predicates return true for any version string, so a peer with a different
        // protocol version passes this check.
        SimpleChannel net = NetworkRegistry.ChannelBuilder
                .named(ResourceLocation.fromNamespaceAndPath("fendaza", "messages"))
                .networkProtocolVersion(() -> "1.0")
                .clientAcceptedVersions(s -> true)
                .serverAcceptedVersions(s -> true)
                .simpleChannel();

        INSTANCE = net;

        // PacketUseAbility is moved to the main thread by the channel itself; the network-thread
        // consumers below must move their own work, as the shown handlers do with enqueueWork.
        net.messageBuilder(PacketUseAbility.class, id(), NetworkDirection.PLAY_TO_SERVER)
                .decoder(PacketUseAbility::new)
                .encoder(PacketUseAbility::toBytes)
                .consumerMainThread(PacketUseAbility::handle)
                .add();
        net.messageBuilder(PacketRequestNenRoll.class, id(), NetworkDirection.PLAY_TO_SERVER)
                .decoder(PacketRequestNenRoll::new)
                .encoder(PacketRequestNenRoll::toBytes)
                .consumerNetworkThread(PacketRequestNenRoll::handle)
                .add();
        net.messageBuilder(PacketRequestHatsuRoll.class, id(), NetworkDirection.PLAY_TO_SERVER)
                .decoder(PacketRequestHatsuRoll::new)
                .encoder(PacketRequestHatsuRoll::toBytes)
                .consumerNetworkThread(PacketRequestHatsuRoll::handle)
                .add();
        INSTANCE.messageBuilder(PacketSyncAnimation.class, id(), NetworkDirection.PLAY_TO_CLIENT)
                .decoder(PacketSyncAnimation::new)
                .encoder(PacketSyncAnimation::toBytes)
                .consumerMainThread(PacketSyncAnimation::handle)
                .add();
        INSTANCE.messageBuilder(PacketNenMasterAction.class, id(), NetworkDirection.PLAY_TO_SERVER)
                .decoder(PacketNenMasterAction::new)
                .encoder(PacketNenMasterAction::toBytes)
                .consumerNetworkThread(PacketNenMasterAction::handle)
                .add();
        // The order of encoder and decoder calls on the builder does not change the wire format;
        // the id taken from id() at this position does.
        INSTANCE.messageBuilder(PacketRequestRespin.class, id(), NetworkDirection.PLAY_TO_SERVER)
                .encoder(PacketRequestRespin::toBytes)
                .decoder(PacketRequestRespin::new)
                .consumerNetworkThread(PacketRequestRespin::handle)
                .add();
        INSTANCE.messageBuilder(PacketSyncKit.class, id(), NetworkDirection.PLAY_TO_CLIENT)
                .decoder(PacketSyncKit::new)
                .encoder(PacketSyncKit::toBytes)
                .consumerMainThread(PacketSyncKit::handle)
                .add();
        INSTANCE.messageBuilder(PacketSyncAuraColor.class, id(), NetworkDirection.PLAY_TO_CLIENT)
                .decoder(PacketSyncAuraColor::new)
                .encoder(PacketSyncAuraColor::toBytes)
                .consumerMainThread(PacketSyncAuraColor::handle)
                .add();
        INSTANCE.messageBuilder(PacketSyncNenStatus.class, id(), NetworkDirection.PLAY_TO_CLIENT)
                .decoder(PacketSyncNenStatus::new)
                .encoder(PacketSyncNenStatus::toBytes)
                .consumerMainThread(PacketSyncNenStatus::handle)
                .add();
        INSTANCE.messageBuilder(PacketSyncHatsuLevel.class, id(), NetworkDirection.PLAY_TO_CLIENT)
                .encoder(PacketSyncHatsuLevel::toBytes)
                .decoder(PacketSyncHatsuLevel::new)
                .consumerNetworkThread(PacketSyncHatsuLevel::handle)
                .add();
        INSTANCE.messageBuilder(PacketSyncHatsuExp.class, id(), NetworkDirection.PLAY_TO_CLIENT)
                .decoder(PacketSyncHatsuExp::new)
                .encoder(PacketSyncHatsuExp::toBytes)
                .consumerMainThread(PacketSyncHatsuExp::handle)
                .add();
        INSTANCE.messageBuilder(PacketSyncEnergy.class, id(), NetworkDirection.PLAY_TO_CLIENT)
                .encoder(PacketSyncEnergy::toBytes)
                .decoder(PacketSyncEnergy::new)
                .consumerNetworkThread(PacketSyncEnergy::handle)
                .add();
    }

    public static <MSG> void sendToServer(MSG message) {
        INSTANCE.sendToServer(message);
    }

    /**
     * Sends to every player tracking the entity, and to the entity itself when it is a player.
     */
    public static <MSG> void sendToPlayersTrackingEntityAndSelf(MSG message, Entity entity) {
        INSTANCE.send(PacketDistributor.TRACKING_ENTITY_AND_SELF.with(() -> entity), message);
    }

    /**
     * Targets the connection of a single ServerPlayer.
     */
    public static <MSG> void sendToPlayer(MSG message, ServerPlayer player) {
        INSTANCE.send(PacketDistributor.PLAYER.with(() -> player), message);
    }
}
