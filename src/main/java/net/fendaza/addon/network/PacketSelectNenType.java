/*
 * Lets a player set their Nen type once, on the server. select checks that their Nen is unlocked,
 * that the type-select game rule is on, that no type is revealed yet and that the number is
 * between 1 and 6. It then sets the type, marks it revealed, syncs the profile and plays a sound.
 */
package net.fendaza.addon.network;

import java.util.function.Supplier;

import net.fendaza.abilities.Combat;
import net.fendaza.addon.NenGameRules;
import net.fendaza.addon.NenProfile;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraftforge.network.NetworkEvent;

/**
 * The player picks their Nen type, if the game rule allows it.
 *
 * <p>One-time: once a type is revealed, this packet is ignored.
 */
public class PacketSelectNenType {
    private final int type;

    public PacketSelectNenType(int type) {
        this.type = type;
    }

    public PacketSelectNenType(FriendlyByteBuf buf) {
        this.type = buf.m_130242_();
    }

    public void toBytes(FriendlyByteBuf buf) {
        buf.m_130130_(type);
    }

    public void handle(Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> {
            ServerPlayer sp = ctx.get().getSender();
            if (sp != null) select(sp, type);
        });
        ctx.get().setPacketHandled(true);
    }

    private static void select(ServerPlayer sp, int type) {
        Combat c = Combat.get(sp);
        if (c == null || !c.hasNenUnlocked()) {
            sp.m_213846_(Component.m_237113_("§cYour nodes are not open yet. Find Kite."));
            return;
        }
        if (sp.m_20194_() == null || !sp.m_20194_().m_129900_().m_46207_(NenGameRules.NEN_TYPE_SELECT)) {
            sp.m_213846_(Component.m_237113_("§cChoosing your Nen type is turned off."));
            // Sync runs on this refusal too, unlike the silent returns below.
            NenProfile.sync(sp);
            return;
        }
        // Players whose type is already revealed, and out-of-range numbers such as 0 or 7, return
        // here with no message.
        if (NenProfile.typeRevealed(sp)) return;
        if (type < 1 || type > 6) return;
        // Roll the awakening first if this player has none yet.
        if (NenProfile.peekTalent(sp) == null) {
            // This runs before setNenType, so the type is set only once the player has a talent
            // rolled.
            NenProfile.rollAwakening(sp);
        }
        c.setNenType(type);
        NenProfile.setTypeRevealed(sp, true);
        NenProfile.sync(sp);
        sp.m_9236_().m_5594_(null, sp.m_20183_(), SoundEvents.f_144243_,
            SoundSource.PLAYERS, 1.0f, 1.0f);
    }
}
