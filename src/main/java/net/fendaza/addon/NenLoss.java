package net.fendaza.addon;

import net.fendaza.abilities.AbilityRegistry;
import net.fendaza.abilities.Combat;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;

/**
 * Shared Nen-loss resolvers:
 *
 * <ul>
 *   <li>{@link #closeNodes} — the nodes close; the player can awaken again
 *       with Kite and receives a new Nen type.
 *   <li>{@link #resetCharacter} — full reset: aura colour, talent, prayers and
 *       lifespan are cleared as well.
 *   <li>{@link #rebirth} — Nen state wiped, announced as a rebirth.
 *   <li>{@link #wipe} — Nen state wiped because of Nen debt.
 * </ul>
 *
 * Every path clears all active Nen abilities, switches off Ten and Ren and
 * removes the Nen kit.
 */
public final class NenLoss {
    private NenLoss() {}

    /**
     * The nodes close. The player may re-awaken with Kite and gets a new Nen
     * type.
     */
    public static void closeNodes(ServerPlayer sp) {
        Combat c = Combat.get(sp);
        NenAddonData d = NenAddonData.get(sp);
        Vows.clearAll(sp);
        Jajanken.clear(sp);
        Guanyin.clear(sp);
        ChainManager.clear(sp);
        ChainManager.clearCooldowns(sp);
        DoctorBlythe.clear(sp);
        Terpsichora.clear(sp);
        ExplosiveOrbs.clear(sp);
        DragonHead.clear(sp);
        BungeeGum.clear(sp);
        NenStitches.clear(sp);
        Blinky.clear(sp);
        SmokeManipulation.clear(sp);
        CrazySlots.clear(sp);
        LaplaceDevil.clear(sp);
        // onLost runs only while the player can still use the ability, and it must come before
        // clear() drops that state.
        if (HideAndSeek.canUse(Combat.get(sp))) HideAndSeek.onLost(sp);
        HideAndSeek.clear(sp);
        LightningAura.clear(sp);
        PainPacker.clear(sp);
        MagicalEsthetician.clear(sp);
        RipperCyclotron.clear(sp);
        PaperManipulation.clear(sp);
        Hakoware.clear(sp);
        GumCards.clear(sp);
        SkillHunter.clear(sp);
        BlackVoice.clear(sp);

        // Switch off active Ten and Ren.
        if (c != null) {
            // Ten and Ren are toggled off through the registry before the kit is removed, so their
            // off-handling runs while Nen is still set. setTenActive then forces the flag off
            // either way.
            if (c.isTenActive()) AbilityRegistry.toggleTen(sp, false);
            if (c.isAuraActive()) AbilityRegistry.toggleRen(sp, false);
            c.setTenActive(false);
        }
        // Node state in the addon data is closed before the kit and type are zeroed.
        d.closeNodes(sp);

        if (c != null) {
            c.setKit(0);
            c.setNenType(0);
            c.updatePlayerMaxHealth();
        }

        CompoundTag persistent = sp.getPersistentData();
        persistent.m_128473_("HxHCraft_HatsuAbility");
        persistent.m_128473_("HxHCraft_LastRespinLevel");
        // The unlock and quest flags reset with the nodes.
        persistent.m_128379_("HxHCraft_NenUnlocked", false);
        persistent.m_128379_("HxHCraft_NenQuestAccepted", false);
        persistent.m_128405_("HxHCraft_BrokenWoodCount", 0);
        NenProfile.setTypeRevealed(sp, false);
        NenProfile.sync(sp);
        if (c != null) {
            // Drain all remaining energy.
            float over = c.getCurrentEnergy();
            if (over > 0) c.consumeEnergy(over);
        }

        sp.m_9236_().m_5594_(null, sp.m_20183_(), SoundEvents.f_11738_, SoundSource.PLAYERS, 0.8F, 0.6F);
        sp.m_5661_(Component.m_237113_("§4Your nodes have closed"), true);
        sp.m_213846_(Component.m_237113_("§cYour aura nodes have closed. Find Kite to awaken your Nen again; you will receive a new Nen type."));
    }

    /**
     * Full reset: restrictions and Hatsu effects removed, Nen state wiped, and
     * prayers, lifespan, permanent aura colour and talent cleared, so the next
     * awakening rolls everything anew.
     */
    public static void resetCharacter(ServerPlayer sp) {
        Vows.removeAllRestrictions(sp);
        HatsuEffects.remove(sp);
        wipeState(sp);
        NenAddonData d = NenAddonData.get(sp);
        d.prayers = 0;
        // Prayer state held under the player's UUID is dropped along with the saved count.
        Prayer.forget(sp.m_20148_());
        d.resetLifespan();
        CompoundTag persistent = sp.getPersistentData();
        persistent.m_128473_("HxHCraft_PermanentAuraColor");
        persistent.m_128473_("HxHCraft_HinaReadyAt");
        NenProfile.clearTalent(sp);
        NenProfile.setTypeRevealed(sp, false);
        // Marked for sync and saved before the aura colour and profile are sent, so the client
        // receives the cleared values.
        d.markSync();
        d.save();
        AbilityRegistry.syncAuraColor(sp);
        NenProfile.sync(sp);
        sp.m_9236_().m_5594_(null, sp.m_20183_(), SoundEvents.f_11738_, SoundSource.PLAYERS, 0.8F, 0.6F);
        sp.m_5661_(Component.m_237113_("§4Your Nen has been reset"), true);
        sp.m_213846_(Component.m_237113_("§cYour Nen has been reset completely. Find Kite to awaken it again: your aura colour, talent and Nen type will all be rolled anew."));
    }

    /** Wipes the Nen state and shows a "Reborn" status message. */
    public static void rebirth(ServerPlayer sp) {
        wipeState(sp);
        sp.m_9236_().m_5594_(null, sp.m_20183_(), SoundEvents.f_12563_, SoundSource.PLAYERS, 0.5F, 1.6F);
        sp.m_5661_(Component.m_237113_("§5Reborn"), true);
    }

    /** Wipes the Nen state after too much Nen debt. */
    public static void wipe(ServerPlayer sp) {
        wipeState(sp);
        sp.m_9236_().m_5594_(null, sp.m_20183_(), SoundEvents.f_12556_, SoundSource.PLAYERS, 0.8F, 0.6F);
        sp.m_5661_(Component.m_237113_("§4Your Nen is gone"), true);
        sp.m_213846_(Component.m_237113_("§4Your Nen debt was too much. Your Nen is gone: you are a fresh player again, with every Nen skill and level at 1. Find Kite to awaken it again."));
    }

    /** The shared reset under every Nen-loss consequence: all Nen state off. */
    private static void wipeState(ServerPlayer sp) {
        Combat c = Combat.get(sp);
        NenAddonData d = NenAddonData.get(sp);
        Vows.clearAll(sp);
        Jajanken.clear(sp);
        Guanyin.clear(sp);
        ChainManager.clear(sp);
        ChainManager.clearCooldowns(sp);
        DoctorBlythe.clear(sp);
        Terpsichora.clear(sp);
        ExplosiveOrbs.clear(sp);
        DragonHead.clear(sp);
        BungeeGum.clear(sp);
        NenStitches.clear(sp);
        Blinky.clear(sp);
        SmokeManipulation.clear(sp);
        CrazySlots.clear(sp);
        LaplaceDevil.clear(sp);
        if (HideAndSeek.canUse(Combat.get(sp))) HideAndSeek.onLost(sp);
        HideAndSeek.clear(sp);
        MagicalEsthetician.clear(sp);
        LightningAura.clear(sp);
        PainPacker.clear(sp);
        RipperCyclotron.clear(sp);
        PaperManipulation.clear(sp);
        Hakoware.clear(sp);
        GumCards.clear(sp);
        SkillHunter.clear(sp);
        BlackVoice.clear(sp);
        // Switch off active Ten and Ren.
        if (c != null) {
            if (c.isTenActive()) AbilityRegistry.toggleTen(sp, false);
            if (c.isAuraActive()) AbilityRegistry.toggleRen(sp, false);
            c.setTenActive(false);
        }
        d.wipeForNenLoss(sp);
        if (c != null) {
            c.setKit(0);
            c.setNenType(0);
            c.setHatsuLevel(1);
            c.setHatsuExp(0);
            c.updatePlayerMaxHealth();
        }
        // Persistent Hatsu data back to level 1, no ability.
        CompoundTag persistent = sp.getPersistentData();
        persistent.m_128405_("HatsuLevel", 1);
        persistent.m_128405_("HatsuExp", 0);
        persistent.m_128473_("HxHCraft_HatsuExpFrac");
        persistent.m_128473_("HxHCraft_HatsuAbility");
        persistent.m_128473_("HxHCraft_LastRespinLevel");
        persistent.m_128379_("HxHCraft_NenUnlocked", false);
        persistent.m_128379_("HxHCraft_NenQuestAccepted", false);
        persistent.m_128405_("HxHCraft_BrokenWoodCount", 0);
        // Cap energy at the new maximum.
        if (c != null) {
            // Only energy above the new maximum is consumed. For example, 120 energy against a
            // maximum of 80 drains 40, and energy already at or below the maximum is left alone.
            float over = c.getCurrentEnergy() - c.getMaxEnergy();
            if (over > 0) c.consumeEnergy(over);
        }
    }
}
