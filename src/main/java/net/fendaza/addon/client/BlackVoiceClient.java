/*
 * Drives the local player's movement and view from values passed to setAuto while auto mode is on.
 * setAuto stores a target yaw and pitch and three movement bits. While the mode is on,
 * onMovementInput replaces the player's input, onClick and onScreen block interaction keys and
 * container screens, and onTick eases the view toward the target and holds one key mapping.
 * Switching the mode off, or logging out, runs release to clear the bits and let that key go.
 */
package net.fendaza.addon.client;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.player.Input;
import net.minecraft.util.Mth;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.InputEvent;
import net.minecraftforge.client.event.MovementInputUpdateEvent;
import net.minecraftforge.client.event.ScreenEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "fendaza", bus = Mod.EventBusSubscriber.Bus.FORGE, value = Dist.CLIENT)
public final class BlackVoiceClient {

    private BlackVoiceClient() {}

    private static boolean on;
    private static float wantYaw;
    private static float wantPitch;
    private static boolean forward;
    private static boolean jump;
    private static boolean sprint;

    /**
     * moveFlags is a bit set: 1 walks forward, 2 jumps and 4 sprints, so 5 means forward plus
     * sprint. release runs only on an on-to-off change, so repeated calls with active false do
     * nothing more.
     */
    public static void setAuto(boolean active, float yaw, float pitch, int moveFlags) {
        boolean wasOn = on;
        on = active;
        wantYaw = yaw;
        wantPitch = pitch;
        forward = (moveFlags & 1) != 0;
        jump = (moveFlags & 2) != 0;
        sprint = (moveFlags & 4) != 0;
        if (!on && wasOn) release();
    }

    public static boolean active() {
        return on;
    }

    private static void release() {
        forward = false;
        jump = false;
        sprint = false;
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91066_ != null) mc.f_91066_.f_92091_.m_7249_(false);
    }

    @SubscribeEvent
    public static void onMovementInput(MovementInputUpdateEvent e) {
        if (!on) return;
        // Every boolean input other than forward and jump is forced false and the second float is
        // set to 0, so the player's own keys have no effect. The first float is 1 only while
        // walking forward.
        Input in = e.getInput();
        in.f_108568_ = forward;
        in.f_108569_ = false;
        in.f_108570_ = false;
        in.f_108571_ = false;
        in.f_108567_ = forward ? 1.0f : 0.0f;
        in.f_108566_ = 0.0f;
        in.f_108572_ = jump;
        in.f_108573_ = false;
    }

    @SubscribeEvent
    public static void onClick(InputEvent.InteractionKeyMappingTriggered e) {
        if (!on) return;
        // Cancelling stops the triggered action, and turning off the swing also hides the arm
        // swing.
        e.setCanceled(true);
        e.setSwingHand(false);
    }

    @SubscribeEvent
    public static void onScreen(ScreenEvent.Opening e) {
        if (on && e.getNewScreen() instanceof AbstractContainerScreen<?>) {
            e.setCanceled(true);
        }
    }

    @SubscribeEvent
    public static void onTick(TickEvent.ClientTickEvent e) {
        if (e.phase != TickEvent.Phase.START || !on) return;
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91074_ == null) return;

        // The key mapping is held down only while sprint and forward are both set.
        mc.f_91066_.f_92091_.m_7249_(sprint && forward);

        float yaw = mc.f_91074_.m_146908_();
        float pitch = mc.f_91074_.m_146909_();
        // Each tick closes 55% of the remaining gap. Yaw uses the wrapped difference so it turns
        // the short way: from -170 toward 170 the gap is -20, not 340, giving a step to -181.
        // Pitch is clamped to ±90.
        float dYaw = Mth.m_14177_(wantYaw - yaw);
        float dPitch = wantPitch - pitch;
        float step = 0.55f;
        mc.f_91074_.m_146922_(yaw + dYaw * step);
        mc.f_91074_.m_146926_(Mth.m_14036_(pitch + dPitch * step, -90.0f, 90.0f));
        // Setting the previous yaw and pitch equal to the new values leaves nothing to interpolate
        // between ticks, so the view snaps to each tick's angle.
        mc.f_91074_.f_19859_ = mc.f_91074_.m_146908_();
        mc.f_91074_.f_19860_ = mc.f_91074_.m_146909_();
    }

    @SubscribeEvent
    public static void onLogout(ClientPlayerNetworkEvent.LoggingOut e) {
        // Clears auto mode unconditionally so it does not carry over to the next connection.
        on = false;
        release();
    }
}
