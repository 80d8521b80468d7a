/*
 * Carries one Nen action requested by a client to the server and applies it to the sending player.
 * The client builds the packet with an Action, toBytes writes it, the buffer constructor reads it
 * back, and handle queues run on the server thread with the sender. run refuses the action with a
 * message when Nen is locked, the player is jailed, possessing a body or on auto pilot. It may
 * defer Ren, Ken and Ko through NenAddonData.delaySwitch, and otherwise hands off to perform,
 * whose HATSU case goes to hatsuMode to pick one power.
 */
package net.fendaza.addon.network;

import java.util.function.Supplier;

import net.fendaza.abilities.AbilityRegistry;
import net.fendaza.abilities.Combat;
import net.fendaza.addon.BlackVoice;
import net.fendaza.addon.Blinky;
import net.fendaza.addon.BungeeGum;
import net.fendaza.addon.ChainManager;
import net.fendaza.addon.CrazySlots;
import net.fendaza.addon.GonVow;
import net.fendaza.addon.Guanyin;
import net.fendaza.addon.Hakoware;
import net.fendaza.addon.Jajanken;
import net.fendaza.addon.LightningAura;
import net.fendaza.addon.MagicalEsthetician;
import net.fendaza.addon.NenAddonData;
import net.fendaza.addon.NenStitches;
import net.fendaza.addon.PainPacker;
import net.fendaza.addon.SkillHunter;
import net.fendaza.addon.Terpsichora;
import net.fendaza.addon.Tuning;
import net.fendaza.addon.Vows;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

public class PacketAddonAction {

    /**
     * Each constant is one key request; the writer and the reader both go through this enum, so
     * the two sides must agree on its constants.
     */
    public enum Action {
        TOGGLE_REN,
        TOGGLE_ZETSU,
        TOGGLE_EN,
        TOGGLE_KEN,
        TOGGLE_KO,
        HATSU,
        TOGGLE_IN,
        TOGGLE_GYO
    }

    private final Action action;

    public PacketAddonAction(Action action) {
        this.action = action;
    }

    public PacketAddonAction(FriendlyByteBuf buf) {
        // Reads back the constant that toBytes wrote, using the same enum encoding on the
        // receiving side.
        this.action = buf.m_130066_(Action.class);
    }

    public void toBytes(FriendlyByteBuf buf) {
        buf.m_130068_(action);
    }

    /**
     * The work is queued rather than run inline so player state changes on the main thread; if
     * getSender gives null nothing happens. The packet is marked handled either way.
     */
    public void handle(Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> {
            ServerPlayer sp = ctx.get().getSender();
            if (sp != null) run(sp);
        });
        ctx.get().setPacketHandled(true);
    }

    private void run(ServerPlayer sp) {
        // Guards run in a fixed order and the first failing one decides the message: locked Nen,
        // then jail, then possession, then auto pilot.
        Combat c = Combat.get(sp);
        if (c == null || !c.hasNenUnlocked()) {
            sp.m_5661_(Component.m_237113_("\u00a7cUnlock your Nen first"), true);
            return;
        }
        // a jailed player can use no Nen action
        if (ChainManager.isJailed(sp)) {
            sp.m_5661_(Component.m_237113_("\u00a77Chains bind you"), true);
            return;
        }
        // while possessing another body the own Nen is unavailable
        if (BlackVoice.isPossessing(sp)) {
            sp.m_5661_(Component.m_237113_(
                    "\u00a77You have no Nen in this body. Press Z to come back"), true);
            return;
        }
        if (BlackVoice.isAutoPilot(sp)) {
            sp.m_5661_(Component.m_237113_(
                    "\u00a75Auto Pilot: the needle has the controls"), true);
            return;
        }
        NenAddonData d = NenAddonData.get(sp);
        // Only Ren, Ken and Ko can be deferred; when delaySwitch returns true the switch is not
        // performed now and the player gets the waiting message instead.
        if ((action == Action.TOGGLE_REN || action == Action.TOGGLE_KEN || action == Action.TOGGLE_KO)
                && d.delaySwitch(sp, c, action)) {
            sp.m_5661_(Component.m_237113_("\u00a77Switching aura..."), true);
            return;
        }
        // Reached only after every guard passed and no delay was taken.
        perform(sp, action);
    }

    // the bare switch, without the possession and delay checks of run
    public static void perform(ServerPlayer sp, Action action) {
        Combat c = Combat.get(sp);
        // Only the Nen and jail guards are repeated here, and they fail silently with no message,
        // unlike in run.
        if (c == null || !c.hasNenUnlocked() || ChainManager.isJailed(sp)) return;
        NenAddonData d = NenAddonData.get(sp);
        switch (action) {
            case TOGGLE_REN -> {
                // The vow lock and the level floor are checked only when turning Ren on; turning
                // it off is never blocked by them.
                if (!c.isAuraActive()) {
                    if (Vows.refuseLocked(sp, "REN")) return;
                    if (c.getHatsuLevel() < Tuning.REN_MIN_HATSU_LEVEL) {
                        sp.m_5661_(
                                Component.m_237113_("\u00a7cRen unlocks at Level 3"), true);
                        return;
                    }
                }
                // Zetsu is cleared first so it is not left on while Ren toggles, and the given
                // text is shown for that.
                if (d.zetsu) d.setZetsu(sp, false, "\u00a77Zetsu: Off");
                AbilityRegistry.execute("ren_toggle", sp);
            }
            case TOGGLE_ZETSU -> {
                // The vow lock applies only when entering Zetsu; leaving it is always allowed.
                if (!d.zetsu && Vows.refuseLocked(sp, "ZETSU")) return;
                d.setZetsu(sp, !d.zetsu, null);
            }
            // En, In and Gyo just flip their flag with no vow or level check here, while Ken and
            // Ko leave the whole toggle to NenAddonData.
            case TOGGLE_EN -> d.setEn(sp, !d.en, null);
            case TOGGLE_KEN -> d.toggleKen(sp);
            case TOGGLE_KO -> d.toggleKo(sp);
            case TOGGLE_IN -> d.setIn(sp, !d.in, null);
            case TOGGLE_GYO -> d.setGyo(sp, !d.gyo, null);
            // HATSU goes to hatsuMode, which runs its own guards again, including the HATSU vow
            // lock.
            case HATSU -> hatsuMode(sp, c);
        }
    }

    // route to whichever Hatsu power this player actually has,
    // one branch per power so each keeps its own rules and text
    public static void hatsuMode(ServerPlayer sp, Combat c) {
        // The guards mirror run but add the HATSU vow lock between jail and possession; since this
        // method is public static it checks Nen itself rather than relying on a caller.
        if (c == null || !c.hasNenUnlocked()) {
            sp.m_5661_(Component.m_237113_("\u00a7cUnlock your Nen first"), true);
            return;
        }
        if (ChainManager.isJailed(sp)) {
            sp.m_5661_(Component.m_237113_("\u00a77Chains bind you"), true);
            return;
        }
        if (Vows.refuseLocked(sp, "HATSU")) return;
        if (BlackVoice.isPossessing(sp)) {
            sp.m_5661_(Component.m_237113_(
                    "\u00a77You have no Nen in this body. Press Z to come back"), true);
            return;
        }
        if (BlackVoice.isAutoPilot(sp)) {
            sp.m_5661_(Component.m_237113_(
                    "\u00a75Auto Pilot: the needle has the controls"), true);
            return;
        }
        NenAddonData d = NenAddonData.get(sp);
        // Branches are tested top to bottom and only the first power whose check passes is used,
        // so a player who meets two checks gets the earlier one and moving a branch changes which
        // power they trigger. Most branches leave Zetsu before toggling.
        if (BlackVoice.canUse(c)) {
            d.leaveZetsuForHatsu(sp);
            BlackVoice.togglePhone(sp);
        } else if (SkillHunter.isHunter(sp, c)) {
            d.leaveZetsuForHatsu(sp);
            SkillHunter.toggleBook(sp);
        } else if (ChainManager.canUseChains(c)) {
            d.leaveZetsuForHatsu(sp);
            ChainManager.emperorTime(sp);
        } else if (LightningAura.canUse(c)) {
            d.leaveZetsuForHatsu(sp);
            LightningAura.toggleGodspeed(sp);
        } else if (Hakoware.canUse(c)) {
            d.leaveZetsuForHatsu(sp);
            Hakoware.toggle(sp);
        } else if (Jajanken.canUse(c)) {
            d.leaveZetsuForHatsu(sp);
            // The Jajanken check leads to GonVow.toggle, not to a Jajanken method.
            GonVow.toggle(sp);
        } else if (Guanyin.canUse(c)) {
            d.leaveZetsuForHatsu(sp);
            Guanyin.summon(sp);
        } else if (PainPacker.canUse(c)) {
            d.leaveZetsuForHatsu(sp);
            PainPacker.toggle(sp);
        } else if (MagicalEsthetician.canUse(c)) {
            // below level 30 the form switch keeps Zetsu
            if (c.getHatsuLevel() >= 30) d.leaveZetsuForHatsu(sp);
            MagicalEsthetician.toggleForm(sp);
        } else if (Blinky.canUse(c)) {
            d.leaveZetsuForHatsu(sp);
            Blinky.toggle(sp);
        } else if (CrazySlots.canUse(c)) {
            d.leaveZetsuForHatsu(sp);
            CrazySlots.toggle(sp);
        } else if (NenStitches.canUse(c)) {
            d.leaveZetsuForHatsu(sp);
            NenStitches.toggle(sp);
        } else if (BungeeGum.canUse(c)) {
            // only entering the state leaves Zetsu
            if (!BungeeGum.inState(sp)) d.leaveZetsuForHatsu(sp);
            BungeeGum.toggleState(sp);
        } else if (Terpsichora.canUse(c)) {
            // Below TERPSI_MIN_LEVEL Zetsu is kept while activating, like the level check on the
            // Esthetician branch.
            if (c.getHatsuLevel() >= Tuning.TERPSI_MIN_LEVEL) d.leaveZetsuForHatsu(sp);
            Terpsichora.activate(sp);
        } else {
            // Reached when no power check passed, so nothing is toggled.
            sp.m_5661_(Component.m_237113_(
                    "\u00a7cYour Hatsu has no mode to switch"), true);
        }
    }
}
