package net.fendaza.addon.client;

import net.minecraft.world.phys.Vec3;

/**
 * Pure geometry for a ribbon wrapped around the forearm: a local frame along the arm, points on a tube
 * around it, and the point where the held end sits.
 */
final class HolyWrap {
    /** Arm length along {@code ax}. */
    static final double ARM_LEN = 0.68, /** Where the band starts, as a fraction of {@link #ARM_LEN}. */
            U_START = 0.30, /** Where the band ends, as a fraction of {@link #ARM_LEN}. */
            U_END = 0.50, /** Tube cross-section radius. */
            RADIUS = 0.145, /** Length of the cross. */
            CROSS_LEN = 0.14;

    private HolyWrap() {}

    static final class Frame {
        final Vec3 shoulder, ax, left, up;

        Frame(Vec3 shoulder, Vec3 ax, Vec3 left, Vec3 up) {
            this.shoulder = shoulder;
            this.ax = ax;
            this.left = left;
            this.up = up;
        }
    }

    static Frame frame(Vec3 shoulder, Vec3 arm, float bodyYaw) {
        // Normalising the arm gives a unit axis, so ARM_LEN * u in ring() is a true distance along
        // the arm.
        Vec3 ax = arm.m_82541_();
        double yawRad = Math.toRadians(bodyYaw);
        Vec3 worldLeft = new Vec3(Math.cos(yawRad), 0, Math.sin(yawRad));
        // Remove the part of the body's left direction that runs along the arm.
        Vec3 left = worldLeft.m_82546_(ax.m_82490_(worldLeft.m_82526_(ax)));
        // If the arm runs almost exactly along the body's left direction, nothing is left after
        // the projection; a fixed world X axis stands in so the frame still has a usable side
        // vector.
        if (left.m_82556_() < 1e-6) left = new Vec3(1, 0, 0);
        else left = left.m_82541_();
        // Because left is perpendicular to ax, their cross product is perpendicular to both and
        // completes the frame.
        Vec3 up = ax.m_82537_(left);
        // Flipping keeps up on the upward side of the arm, so a theta of -PI/2 always means the
        // underside whatever way the cross product turned.
        if (up.f_82480_ < 0) up = up.m_82490_(-1);
        return new Frame(shoulder, ax, left, up.m_82541_());
    }

    /** A point on the tube: along {@code ax} by fraction {@code u}, angled {@code theta} around and {@code radius} out. */
    static Vec3 ring(Frame f, double u, double theta, double radius) {
        return f.shoulder.m_82549_(f.ax.m_82490_(ARM_LEN * u)).m_82549_(f.left.m_82490_(Math.cos(theta) * radius))
                .m_82549_(f.up.m_82490_(Math.sin(theta) * radius));
    }

    /**
     * The held point: just under the band's start, a little lower still, and pulled horizontally toward
     * the other shoulder.
     */
    static Vec3 holdPoint(Frame f, Vec3 toward) {
        // At theta = -PI/2 the cosine is 0 and the sine is -1, so this is RADIUS straight below
        // the axis at the band's start.
        Vec3 ground = ring(f, U_START, -Math.PI / 2, RADIUS);
        Vec3 bias = toward.m_82546_(f.shoulder);
        // Dropping the vertical part keeps the pull level; if toward sits directly above or below
        // the shoulder the horizontal part is zero and normalising it gives no usable direction.
        bias = new Vec3(bias.f_82479_, 0, bias.f_82481_).m_82541_();
        // Worked example: 0.10 further down along up, then 0.14 sideways toward the other
        // shoulder.
        return ground.m_82549_(f.up.m_82490_(-0.10)).m_82549_(bias.m_82490_(0.14));
    }
}
