/*
 * The list constructor flattens each arrow into four slots of one array. toBytes writes the speed,
 * then the arrow count, then every float, and the buffer constructor rebuilds an array of count ×
 * 4 floats. handle passes the speed and the flat array to DiveArrowFx.add on the client main
 * thread.
 */
package net.fendaza.addon.network;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

// Sends the client-side dive-arrow effects (see client/DiveArrowFx.java).
// Four floats per arrow, plus one travel speed for the whole batch.
public class PacketDiveArrowsFx {

    private final float speed;
    private final float[] data;

    public PacketDiveArrowsFx(float speed, java.util.List<float[]> arrows) {
        this.speed = speed;
        this.data = new float[arrows.size() * 4];
        for (int i = 0; i < arrows.size(); i++) {
            // Each source array must hold at least four floats or arraycopy throws, and entries
            // past the fourth are ignored. With two arrows the array has 8 floats, and arrow 1
            // sits at offsets 4 to 7.
            System.arraycopy(arrows.get(i), 0, this.data, i * 4, 4);
        }
    }

    public PacketDiveArrowsFx(FriendlyByteBuf buf) {
        this.speed = buf.readFloat();
        int n = buf.m_130242_();
        this.data = new float[n * 4];
        for (int i = 0; i < this.data.length; i++) {
            this.data[i] = buf.readFloat();
        }
    }

    public void toBytes(FriendlyByteBuf buf) {
        buf.writeFloat(this.speed);
        buf.m_130130_(this.data.length / 4);
        for (float v : this.data) {
            buf.writeFloat(v);
        }
    }

    public void handle(Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> DistExecutor.unsafeRunWhenOn(net.minecraftforge.api.distmarker.Dist.CLIENT,
                () -> () -> net.fendaza.addon.client.DiveArrowFx.add(this.speed, this.data)));
        ctx.get().setPacketHandled(true);
    }
}
