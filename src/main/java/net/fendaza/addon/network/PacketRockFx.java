/*
 * Carries a gesture from the server to clients as three ints, four doubles and two floats, and on
 * arrival passes all nine values to JajankenFx.set on the client's main thread. The eight-argument
 * constructor fills c with 0f, so every packet has the same layout. The buffer constructor reads
 * in exactly the order toBytes writes, so a change to one side needs the same change to the other.
 */
package net.fendaza.addon.network;

import java.util.function.Supplier;

import net.fendaza.addon.client.JajankenFx;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/**
 * The gesture a player just threw, broadcast so nearby viewers can play it. {@code c}
 * defaults to 0 when not given.
 */
public class PacketRockFx {
    private final int owner;
    private final int mode;
    private final int move;
    private final double x;
    private final double y;
    private final double z;
    /**
     * This field is sent as a double, while b and c are floats, and the wire format follows these
     * types.
     */
    private final double a;
    private final float b;
    private final float c;

    /**
     * Used when no c is given; c still goes on the wire as 0f.
     */
    public PacketRockFx(int owner, int mode, int move,
                        double x, double y, double z, double a, float b) {
        this(owner, mode, move, x, y, z, a, b, 0f);
    }

    public PacketRockFx(int owner, int mode, int move,
                        double x, double y, double z, double a, float b, float c) {
        this.owner = owner;
        this.mode = mode;
        this.move = move;
        this.x = x;
        this.y = y;
        this.z = z;
        this.a = a;
        this.b = b;
        this.c = c;
    }

    public PacketRockFx(FriendlyByteBuf buf) {
        owner = buf.m_130242_();
        mode = buf.m_130242_();
        move = buf.m_130242_();
        x = buf.readDouble();
        y = buf.readDouble();
        z = buf.readDouble();
        a = buf.readDouble();
        b = buf.readFloat();
        c = buf.readFloat();
    }

    public void toBytes(FriendlyByteBuf buf) {
        buf.m_130130_(owner);
        buf.m_130130_(mode);
        buf.m_130130_(move);
        buf.writeDouble(x);
        buf.writeDouble(y);
        buf.writeDouble(z);
        buf.writeDouble(a);
        buf.writeFloat(b);
        buf.writeFloat(c);
    }

    public void handle(Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
            () -> () -> JajankenFx.set(owner, mode, move, x, y, z, a, b, c)));
        ctx.get().setPacketHandled(true);
    }
}
