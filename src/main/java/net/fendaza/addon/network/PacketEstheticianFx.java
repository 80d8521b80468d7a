/*
 * The pose and form factories are the only way to reach the private constructor, and form encodes
 * its boolean as 1 or 0 with a zero yaw. All four fields go over the wire in the same order in
 * toBytes and the buffer constructor. handle branches on kind to call EstheticianClient.setForm or
 * setPose on the client main thread.
 */
package net.fendaza.addon.network;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

// Drives the Esthetician client state (see client/EstheticianClient.java).
// Two kinds of update:
//
//   kind 0 (pose) — `value` = the pose, `yaw` passed along with it.
//   kind 1 (form) — `value` = 1 for on, 0 for off; `yaw` unused.
public class PacketEstheticianFx {

    /**
     * These codes are private, so code outside this class cannot build a packet with any other
     * kind.
     */
    private static final int KIND_POSE = 0;
    private static final int KIND_FORM = 1;

    private final int owner;
    private final int kind;
    private final int value;
    private final float yaw;

    private PacketEstheticianFx(int owner, int kind, int value, float yaw) {
        this.owner = owner;
        this.kind = kind;
        this.value = value;
        this.yaw = yaw;
    }

    public static PacketEstheticianFx pose(int owner, int pose, float yaw) {
        return new PacketEstheticianFx(owner, KIND_POSE, pose, yaw);
    }

    /** Form on/off. */
    public static PacketEstheticianFx form(int owner, boolean on) {
        return new PacketEstheticianFx(owner, KIND_FORM, on ? 1 : 0, 0);
    }

    public PacketEstheticianFx(FriendlyByteBuf buf) {
        this.owner = buf.m_130242_();
        this.kind = buf.m_130242_();
        this.value = buf.m_130242_();
        this.yaw = buf.readFloat();
    }

    public void toBytes(FriendlyByteBuf buf) {
        buf.m_130130_(owner);
        buf.m_130130_(kind);
        buf.m_130130_(value);
        buf.writeFloat(yaw);
    }

    public void handle(Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                () -> () -> {
                    // Any kind other than KIND_FORM falls through to setPose. A form value counts
                    // as on only when it is exactly 1.
                    if (kind == KIND_FORM) {
                        net.fendaza.addon.client.EstheticianClient.setForm(owner, value == 1);
                    } else {
                        net.fendaza.addon.client.EstheticianClient.setPose(owner, value, yaw);
                    }
                }));
        ctx.get().setPacketHandled(true);
    }
}
