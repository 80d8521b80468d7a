package net.fendaza.addon;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.LivingEntity;

public final class SwingUtil {
    private SwingUtil() {}

    /**
     * Restarts the arm swing on the server, even while a swing is already running, and
     * broadcasts it to tracking players. Client-side this is a no-op.
     */
    public static void forceSwing(LivingEntity e, InteractionHand hand) {
        if (e.m_9236_().f_46443_) return;
        // Clearing the swing state lets the following call restart an ongoing swing. Without this,
        // the call would be ignored mid-swing.
        e.f_20911_ = false;
        e.f_20913_ = 0;
        e.m_21011_(hand, true);
    }
}
