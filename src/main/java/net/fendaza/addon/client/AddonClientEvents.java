/*
 * Handles the client tick and logout for the addon. At the end of each client tick it turns queued
 * key presses into server packets or screen changes, advances the En glow, gum and card effects,
 * and reports changes of the Z key to the server. When there is no player or level it only clears
 * the En glow. zHeld holds the last Z state sent, and logout resets it together with every
 * client-side effect and state store, so nothing carries into the next session.
 */
package net.fendaza.addon.client;

import org.lwjgl.glfw.GLFW;

import com.mojang.blaze3d.platform.InputConstants;

import net.fendaza.addon.ClientAddonState;
import net.fendaza.addon.network.AddonNetwork;
import net.fendaza.addon.network.PacketAddonAction;
import net.fendaza.addon.network.PacketZHold;
import net.fendaza.event.ClientAbilityHandler;
import net.minecraft.client.Minecraft;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Registered on the Forge event bus for the client only, so these static methods receive game tick
 * and network events.
 */
@Mod.EventBusSubscriber(modid = "fendaza", bus = Mod.EventBusSubscriber.Bus.FORGE, value = Dist.CLIENT)
public final class AddonClientEvents {

    /**
     * Last Z state reported to the server, shared by onTick and onLogout.
     */
    private static boolean zHeld;

    private AddonClientEvents() {}

    @SubscribeEvent
    public static void onTick(TickEvent.ClientTickEvent e) {
        // Handles only the END phase, so the work runs once per tick.
        if (e.phase != TickEvent.Phase.END) return;
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91074_ == null || mc.f_91073_ == null) { EnGlowHandler.clearAll(); return; }

        while (AddonKeys.ZETSU.m_90859_()) send(PacketAddonAction.Action.TOGGLE_ZETSU);
        while (AddonKeys.REN.m_90859_()) send(PacketAddonAction.Action.TOGGLE_REN);
        while (AddonKeys.EN.m_90859_()) send(PacketAddonAction.Action.TOGGLE_EN);
        while (AddonKeys.IN.m_90859_()) send(PacketAddonAction.Action.TOGGLE_IN);
        while (AddonKeys.GYO.m_90859_()) send(PacketAddonAction.Action.TOGGLE_GYO);
        while (AddonKeys.KEN.m_90859_()) send(PacketAddonAction.Action.TOGGLE_KEN);
        while (AddonKeys.KO.m_90859_()) send(PacketAddonAction.Action.TOGGLE_KO);

        while (AddonKeys.RESET_SCROLL.m_90859_()) ClientAbilityHandler.resetSelection();
        while (AddonKeys.SKILLS.m_90859_()) mc.m_91152_(new net.fendaza.addon.client.NenSkillsScreen());
        while (AddonKeys.HUD_EDIT.m_90859_()) mc.m_91152_(new HudEditScreen());

        // Effect ticks run only while a player and a level exist, after the key presses are
        // handled.
        EnGlowHandler.tick(mc);
        net.fendaza.addon.client.GumFx.tick(mc);
        net.fendaza.addon.client.CardFx.tick(mc);

        // report Z press/release to the server; only counts while no screen is open
        boolean zDown = mc.f_91080_ == null
                && InputConstants.m_84830_(mc.m_91268_().m_85439_(), GLFW.GLFW_KEY_Z);
        // Only changes are sent, so holding Z produces one press packet and one release packet;
        // opening a screen while Z is down counts as a release.
        if (zDown != zHeld) {
            zHeld = zDown;
            AddonNetwork.sendToServer(new PacketZHold(zDown));
        }
    }

    /**
     * Wraps one toggle action in a packet to the server.
     */
    private static void send(PacketAddonAction.Action a) {
        AddonNetwork.sendToServer(new PacketAddonAction(a));
    }

    @SubscribeEvent
    public static void onLogout(ClientPlayerNetworkEvent.LoggingOut e) {
        EnGlowHandler.clearAll();
        ChainFx.clear();
        ChainMarks.clear();
        BlytheFx.clear();
        TerpsichoraFx.clear();
        OrbFx.clear();
        BlastFx.clear();
        PrayFx.clear();
        PillarFx.clear();
        DiveArrowFx.clear();
        net.fendaza.addon.client.GumFx.clear();
        net.fendaza.addon.client.CardFx.clear();
        net.fendaza.addon.client.InFx.clear();
        net.fendaza.addon.client.PaperFx.clear();
        SmokeFx.clear();
        net.fendaza.addon.client.PainFx.clear();
        net.fendaza.addon.client.BlinkyFx.clear();
        net.fendaza.addon.client.CrazySlotsFx.clear();
        net.fendaza.addon.client.BlinkyRenderer.clear();
        net.fendaza.addon.client.GyoInfoHud.clear();
        net.fendaza.addon.client.BookRenderer.clear();
        DisguiseHandler.clear();
        EmperorEyes.clear();
        ChainHand.clear();
        AuraForms.clear();
        ClientAddonState.reset();
        ClientCooldowns.clear();
        // Reset so the first Z press in the next session is reported; if the key was held at
        // logout, zHeld would otherwise stay true and suppress that packet.
        zHeld = false;
    }
}
