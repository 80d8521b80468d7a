package net.fendaza.event;

import net.fendaza.abilities.Combat;
import net.fendaza.addon.ChainAbilities;
import net.fendaza.addon.ExtrasHooks;
import net.fendaza.networking.ModMessages;
import net.fendaza.networking.PacketUseAbility;
import net.minecraft.client.Minecraft;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.InputEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Client-side selection on the local player's ability list (mouse wheel, cycle key, reset key) and
 * the use of the selected ability with the use key.
 */
@Mod.EventBusSubscriber(modid = "fendaza", bus = Mod.EventBusSubscriber.Bus.FORGE, value = Dist.CLIENT)
public class ClientAbilityHandler {
        /** Base list of the kits that keep their own; ExtrasHooks.menuSet replaces it for addon kits. */
        private static final String[] BASE = {"nen_attack", "nen_strong", "nen_barrage", "ten_toggle", "ren_toggle"};
        /** Taken modulo the list length when read, so it stays valid while the list changes. */
        private static int selected;
        /**
         * Use key state from the previous call; a press or a release is a change between two
         * calls.
         */
        private static boolean wasHeld;
        /** The id chosen on the press, kept until the release so the selection can move meanwhile. */
        private static String heldId;

        /** Empty without Nen (kit 0). */
        private static String[] abilities() {
                // A null Combat gives the empty list, the same as having no Nen.
                Combat c = Combat.get(Minecraft.m_91087_().f_91074_);
                return c == null || !c.hasNenUnlocked() ? new String[0] : ExtrasHooks.menuSet(BASE, c);
        }

        private static String selectedId() {
                String[] list = abilities();
                // floorMod keeps the index in range after scrolling has made selected negative;
                // for example, -1 on a list of 5 picks index 4.
                return list.length == 0 ? null : list[Math.floorMod(selected, list.length)];
        }

        /**
         * Called every tick with the use key's state. The press sends the selected id; the charge and
         * the barrage are repeated every tick while held, and the charge is released when the key goes up.
         */
        public static void useSelected(boolean held) {
                // A fresh press fixes the id. With an empty list it is null, and nothing is sent
                // until the next press.
                if (held && !wasHeld) heldId = selectedId();
                // A tap sends once, on the press tick; the strong attack and the barrage send
                // again on every tick the key stays down.
                if (held && heldId != null
                                && (!wasHeld || heldId.equals("nen_strong") || heldId.equals("nen_barrage"))) {
                        ModMessages.sendToServer(new PacketUseAbility(heldId));
                }
                // Only the strong charge needs an explicit end. It is sent once, on the tick the
                // key goes up.
                if (!held && wasHeld && "nen_strong".equals(heldId)) {
                        ModMessages.sendToServer(new PacketUseAbility("nen_strong_release"));
                }
                // Updated last so every check above compares against the previous tick's state.
                wasHeld = held;
        }

        public static void resetSelection() {
                selected = 0;
        }

        /** The display name of the selected ability, or its id when it has none; null when there is none. */
        public static String getSelectedAbilityName() {
                String id = selectedId();
                if (id == null) return null;
                String name = ChainAbilities.displayName(id);
                return name != null ? name : id;
        }

        @SubscribeEvent
        public static void onClientTick(TickEvent.ClientTickEvent event) {
                // Advances once for each true result, with no upper bound; the modulo on read
                // keeps any value usable.
                if (event.phase == TickEvent.Phase.END) {
                        while (ModKeyBindings.CYCLE_ABILITY_KEY.m_90859_()) selected++;
                }
        }

        /** Posted only in game (no screen open); it moves the selection instead of the hotbar slot. */
        @SubscribeEvent
        public static void onScroll(InputEvent.MouseScrollingEvent event) {
                // The event is cancelled only when there is a list, so the wheel keeps its normal
                // use without Nen.
                if (abilities().length == 0) return;
                // Only the sign counts, so a large delta still moves one step. A negative delta
                // moves forward in the list.
                selected -= (int) Math.signum(event.getScrollDelta());
                event.setCanceled(true);
        }
}
