/*
 * Client-to-server request with no payload that reveals the sender's Nen type. The server refuses
 * players whose Combat lacks hasNenUnlocked and does nothing if the type is already revealed. When
 * no type or talent exists yet, it rolls an awakening first, then marks the type revealed, syncs
 * it and plays a sound at the player's position.
 */
package net.fendaza.networking;

import java.util.function.Supplier;

import net.fendaza.abilities.Combat;
import net.fendaza.addon.NenProfile;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraftforge.network.NetworkEvent;

public class PacketRequestNenRoll {
    public PacketRequestNenRoll() {}
    public PacketRequestNenRoll(FriendlyByteBuf buffer) {}
    public void toBytes(FriendlyByteBuf buffer) {}
    public boolean handle(Supplier<NetworkEvent.Context> supplier) {
        NetworkEvent.Context context = supplier.get();
        context.enqueueWork(() -> {
            ServerPlayer player = context.getSender();
            if (player == null) return;
            Combat combat = Combat.get(player);
            if (combat == null || !combat.hasNenUnlocked()) {
                player.m_213846_(Component.m_237113_("§cYour nodes are not open yet. Find Kite."));
                return;
            }
            // Once the type is revealed, repeat requests do nothing, so a second request cannot
            // re-roll.
            if (NenProfile.typeRevealed(player)) return;
            // Rolling only fills gaps: a player who already has a type and a talent keeps both.
            if (combat.getNenType() == Combat.NEN_NONE || NenProfile.peekTalent(player) == null) NenProfile.rollAwakening(player);
            NenProfile.setTypeRevealed(player, true);
            NenProfile.sync(player);
            player.m_9236_().m_5594_(null, player.m_20183_(), SoundEvents.f_144243_, SoundSource.PLAYERS, 1.0f, 1.0f);
        });
        context.setPacketHandled(true);
        return true;
    }
}
