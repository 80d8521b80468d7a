package net.fendaza.networking;

import java.util.function.Supplier;

import net.fendaza.abilities.AbilityRegistry;
import net.fendaza.addon.Blinky;
import net.fendaza.addon.ExtrasHooks;
import net.fendaza.addon.Guanyin;
import net.fendaza.addon.NenStitches;
import net.fendaza.addon.Vows;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

/**
 * Client-to-server use of the selected hotbar ability, by id. The held basic attacks arrive once
 * per tick, and "nen_strong_release" when the key goes up.
 */
public class PacketUseAbility {
        /**
         * The id is not checked here against any list; the checks below and the registry see it
         * exactly as sent.
         */
        private final String abilityId;
        public PacketUseAbility(String abilityId) {
                this.abilityId = abilityId;
        }

        public PacketUseAbility(FriendlyByteBuf buf) {
                // Reads the same string that toBytes writes.
                this.abilityId = buf.m_130277_();
        }

        public void toBytes(FriendlyByteBuf buf) {
                buf.m_130070_(this.abilityId);
        }

        public boolean handle(Supplier<NetworkEvent.Context> supplier) {
                NetworkEvent.Context context = supplier.get();
                context.enqueueWork(() -> {
                        ServerPlayer player = context.getSender();
                        // A packet without a sender is dropped.
                        if (player != null) use(player, abilityId);
                });
                context.setPacketHandled(true);
                return true;
        }

        /** One use of an ability by the player; a completed prayer delivers its ability through here too. */
        public static void use(ServerPlayer player, String abilityId) {
                // The Ten and Ren blocks come first, so a blocked toggle reaches neither the vows
                // nor the registry.
                if ("ten_toggle".equals(abilityId) && ExtrasHooks.nenBlocked(player)) return;
                if ("ren_toggle".equals(abilityId) && ExtrasHooks.renBlocked(player)) return;
                // Vow rules and prayers may refuse the use; afterAbility applies the
                // forced-after vows once it has run.
                if (Vows.blocksAbility(player, abilityId)) return;
                // A kit that takes over the basic attacks consumes them before the registry.
                if (!NenStitches.interceptBasic(abilityId, player) && !Blinky.interceptBasic(abilityId, player)
                                && !Guanyin.interceptBasic(abilityId, player)) {
                        // Reached only when no kit intercepted; && stops at the first kit that
                        // takes the id, so later kits never see it.
                        AbilityRegistry.execute(abilityId, player);
                }
                // Runs whether the registry or a kit handled the id, but never after the early
                // returns above.
                Vows.afterAbility(player, abilityId);
        }
}
