/*
 * Sent to a client to drive its player while auto pilot runs: handle passes the on flag, the view
 * angles and the input bits to BlackVoiceClient.setAuto on the client side.
 */
package net.fendaza.addon.network;

import java.util.function.Supplier;

import net.fendaza.addon.client.BlackVoiceClient;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

// turns the auto pilot on a client on or off, with the look and input flags to use
public class PacketBvAuto {

    // input flag bits
    public static final int FORWARD = 1;
    public static final int JUMP = 2;
    /**
     * Bits combine with OR; for example FORWARD and SPRINT together give 5.
     */
    public static final int SPRINT = 4;

    private final boolean on;
    private final float yaw;
    private final float pitch;
    private final byte flags;

    public PacketBvAuto(boolean on, float yaw, float pitch, int flags) {
        this.on = on;
        this.yaw = yaw;
        this.pitch = pitch;
        // Narrowed to a byte, which holds all three bits since their sum is at most 7.
        this.flags = (byte) flags;
    }

    public PacketBvAuto(FriendlyByteBuf buf) {
        this.on = buf.readBoolean();
        this.yaw = buf.readFloat();
        this.pitch = buf.readFloat();
        this.flags = buf.readByte();
    }

    public void toBytes(FriendlyByteBuf buf) {
        buf.writeBoolean(on);
        buf.writeFloat(yaw);
        buf.writeFloat(pitch);
        buf.writeByte(flags);
    }

    public void handle(Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                () -> () -> BlackVoiceClient.setAuto(on, yaw, pitch, flags)));
        ctx.get().setPacketHandled(true);
    }
}
