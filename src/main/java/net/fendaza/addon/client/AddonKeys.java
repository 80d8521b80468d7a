/*
 * Declares the addon's keybindings, each active only in-game and grouped under one controls
 * category. On the mod event bus it registers them, two core ability keys and the two HUD
 * overlays. The mappings are created when the class loads, and AddonClientEvents reads their
 * queued presses on each client tick.
 */
package net.fendaza.addon.client;

import org.lwjgl.glfw.GLFW;

import com.mojang.blaze3d.platform.InputConstants;

import net.minecraft.client.KeyMapping;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RegisterGuiOverlaysEvent;
import net.minecraftforge.client.event.RegisterKeyMappingsEvent;
import net.minecraftforge.client.settings.KeyConflictContext;
import net.minecraftforge.client.settings.KeyModifier;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** Addon keybinds (in-game context) and the registration of the addon HUD overlays. */
@Mod.EventBusSubscriber(modid = "fendaza", bus = Mod.EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class AddonKeys {

    /**
     * Translation key that names the controls-menu group for every mapping below.
     */
    public static final String CATEGORY = "key.category.fendaza";

    /** Nen technique toggles. */
    public static final KeyMapping ZETSU = key("key.fendaza.nen_zetsu", GLFW.GLFW_KEY_F, KeyModifier.SHIFT);
    /**
     * Shares F with ZETSU, which also needs Shift.
     */
    public static final KeyMapping REN = key("key.fendaza.nen_ren", GLFW.GLFW_KEY_F);
    public static final KeyMapping EN = key("key.fendaza.nen_en", GLFW.GLFW_KEY_G);
    public static final KeyMapping IN = key("key.fendaza.in", GLFW.GLFW_KEY_I);
    public static final KeyMapping GYO = key("key.fendaza.gyo", GLFW.GLFW_KEY_Y);

    public static final KeyMapping KEN = key("key.fendaza.nen_ken", GLFW.GLFW_KEY_C);
    public static final KeyMapping KO = key("key.fendaza.nen_ko", GLFW.GLFW_KEY_V);
    public static final KeyMapping RESET_SCROLL = key("key.fendaza.reset_scroll", GLFW.GLFW_KEY_Q);
    public static final KeyMapping SKILLS = key("key.fendaza.skills", GLFW.GLFW_KEY_O);
    public static final KeyMapping HUD_EDIT = key("key.fendaza.hud_edit", GLFW.GLFW_KEY_J);

    private AddonKeys() {}

    /** Key without a modifier. */
    private static KeyMapping key(String name, int code) {
        // Defaults to no modifier key.
        return key(name, code, KeyModifier.NONE);
    }

    private static KeyMapping key(String name, int code, KeyModifier modifier) {
        // KEYSYM makes code a GLFW key code; IN_GAME limits the binding to play with no screen
        // open.
        return new KeyMapping(name, KeyConflictContext.IN_GAME, modifier,
                InputConstants.Type.KEYSYM, code, CATEGORY);
    }

    @SubscribeEvent
    public static void register(RegisterKeyMappingsEvent e) {
        e.register(ZETSU);
        e.register(REN);
        e.register(EN);
        e.register(IN);
        e.register(GYO);
        e.register(KEN);
        e.register(KO);
        e.register(RESET_SCROLL);
        e.register(SKILLS);
        e.register(HUD_EDIT);
        // Two mappings declared in ModKeyBindings are registered here as well.
        e.register(net.fendaza.event.ModKeyBindings.USE_ABILITY_KEY);
        e.register(net.fendaza.event.ModKeyBindings.CYCLE_ABILITY_KEY);
    }

    @SubscribeEvent
    public static void overlays(RegisterGuiOverlaysEvent e) {
        // Both overlays are drawn above all vanilla HUD layers.
        e.registerAboveAll("addon_hud", AddonHud.OVERLAY);
        e.registerAboveAll("gyo_info", net.fendaza.addon.client.GyoInfoHud.OVERLAY);
    }
}
