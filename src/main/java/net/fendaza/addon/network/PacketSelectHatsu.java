/*
 * Handles a client's Hatsu choice on the server. handle takes the sender and passes the requested
 * kit to select, which runs a chain of checks and stops at the first one that fails, passing a
 * reason text to the player. Only when every check passes does it clear the current abilities and
 * set the kit. It then stores the option's text in persistent data, records the respin level and
 * plays a sound.
 */
package net.fendaza.addon.network;

import java.util.function.Supplier;

import net.fendaza.abilities.Combat;
import net.fendaza.addon.HatsuCatalog;
import net.fendaza.addon.NenProfile;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraftforge.network.NetworkEvent;

/**
 * A player picks a Hatsu from the options of their Nen type.
 *
 * <p>{@link HatsuCatalog} holds the options.
 */
public class PacketSelectHatsu {
    private final int kit;

    public PacketSelectHatsu(int kit) {
        this.kit = kit;
    }

    public PacketSelectHatsu(FriendlyByteBuf buf) {
        this.kit = buf.m_130242_();
    }

    public void toBytes(FriendlyByteBuf buf) {
        buf.m_130130_(kit);
    }

    public void handle(Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> {
            ServerPlayer sp = ctx.get().getSender();
            if (sp != null) select(sp, kit);
        });
        ctx.get().setPacketHandled(true);
    }

    private static void select(ServerPlayer sp, int kit) {
        Combat c = Combat.get(sp);
        if (c == null || !c.hasNenUnlocked()) {
            sp.m_213846_(Component.m_237113_("\u00a7cYour nodes are not open yet. Find Kite."));
            return;
        }
        if (!NenProfile.typeRevealed(sp)) {
            sp.m_213846_(Component.m_237113_("\u00a7cLearn your Nen type first."));
            return;
        }
        HatsuCatalog.Option o = HatsuCatalog.find(c.getNenType(), kit);
        if (o == null) {
            sp.m_213846_(Component.m_237113_("\u00a7cThat Hatsu does not belong to your Nen type."));
            return;
        }

        if (c.getHatsuLevel() < HatsuCatalog.MIN_LEVEL) {
            sp.m_213846_(Component.m_237113_("\u00a7cYou must reach Level 10 to choose a Hatsu."));
            return;
        }
        // This is checked after the level test, so a player below MIN_LEVEL is told about the
        // level even if they re-pick their current kit.
        if (c.getCurrentKit() == kit) {
            sp.m_213846_(Component.m_237113_("\u00a77That is already your Hatsu."));
            return;
        }
        // The respin gate applies only when the current kit is above 1, so a kit of 0 or 1 skips
        // it once the earlier checks pass.
        if (c.getCurrentKit() > 1 && !c.canRespinNow()) {
            // Changing an already chosen Hatsu waits for the respin level.
            int last = sp.getPersistentData().m_128451_("HxHCraft_LastRespinLevel");
            // The reported level is 5 when the stored level is 1 or less, and otherwise last plus
            // CHANGE_EVERY_LEVELS; with last at 12 it is 12 + CHANGE_EVERY_LEVELS.
            int need = (last <= 1 ? 5 : last + HatsuCatalog.CHANGE_EVERY_LEVELS);
            sp.m_213846_(Component.m_237113_(
                "\u00a7cYour Hatsu is settled. You can change it again at Level " + need + "."));
            return;
        }

        HatsuCatalog.clearAll(sp, c);
        if (!c.setKit(kit)) {
            // Fail visibly instead of silently leaving a player who thinks they switched Hatsu.
            sp.m_213846_(Component.m_237113_("\u00a7cThat Hatsu cannot be chosen."));
            return;
        }
        CompoundTag data = sp.getPersistentData();
        data.m_128359_("HxHCraft_HatsuAbility", o.text());
        // This is recorded only after setKit succeeds, so a failed switch does not start a new
        // respin wait.
        c.recordRespinLevel();
        sp.m_213846_(Component.m_237113_(
            "\u00a7b[Water Divination] \u00a7fHatsu chosen: \u00a7e" + o.name()));
        sp.m_9236_().m_5594_(null, sp.m_20183_(), SoundEvents.f_12275_,
            SoundSource.PLAYERS, 1.0f, 1.5f);
    }
}
