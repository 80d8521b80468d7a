// Stand-in for the host (Minecraft), not its code: the local player's movement input of a tick,
// read from the movement keys (the mod may change it through MovementInputUpdateEvent).
package net.minecraft.client.player;

import net.minecraft.client.Options;

public class Input {
    public float f_108566_;
    public float f_108567_;
    public boolean f_108568_;
    public boolean f_108569_;
    public boolean f_108570_;
    public boolean f_108571_;
    public boolean f_108572_;
    public boolean f_108573_;

    /** Reads the held movement keys; sneaking slows the impulses to 30 %. */
    public void standinRead(Options options) {
        f_108568_ = options.standinUp.m_90857_();
        f_108569_ = options.standinDown.m_90857_();
        f_108570_ = options.standinLeft.m_90857_();
        f_108571_ = options.standinRight.m_90857_();
        f_108572_ = options.standinJump.m_90857_();
        f_108573_ = options.standinSneak.m_90857_();
        f_108567_ = f_108568_ == f_108569_ ? 0 : f_108568_ ? 1 : -1;
        f_108566_ = f_108570_ == f_108571_ ? 0 : f_108570_ ? 1 : -1;
        if (f_108573_) {
            // Fixed 30 % here; Minecraft adds the Swift Sneak bonus to it.
            f_108567_ *= 0.3F;
            f_108566_ *= 0.3F;
        }
    }
}
