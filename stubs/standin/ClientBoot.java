// Stand-in for the host (Minecraft and Forge), not its code: posts the client registration events
// on the mod bus and keeps what the mod registers (key mappings, HUD overlays in order).
package standin;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.KeyMapping;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.client.event.RegisterGuiOverlaysEvent;
import net.minecraftforge.client.event.RegisterKeyMappingsEvent;
import net.minecraftforge.client.gui.overlay.IGuiOverlay;
import net.minecraftforge.eventbus.api.IEventBus;

public final class ClientBoot {
    private static final List<KeyMapping> KEYS = new ArrayList<>();
    private static final Map<ResourceLocation, IGuiOverlay> OVERLAYS = new LinkedHashMap<>();

    private ClientBoot() {
    }

    /** RegisterKeyMappingsEvent: the mappings shown in the controls. */
    public static void keys(IEventBus modBus) {
        modBus.post(new RegisterKeyMappingsEvent(KEYS));
    }

    /** RegisterGuiOverlaysEvent: the HUD overlays, drawn in the order registered. */
    public static void overlays(IEventBus modBus) {
        modBus.post(new RegisterGuiOverlaysEvent(OVERLAYS, ModLoader.modId()));
    }

    public static Map<ResourceLocation, IGuiOverlay> registeredOverlays() {
        return OVERLAYS;
    }
}
