/*
 * toBytes writes the Hina id and then the cooldown, and the buffer constructor reads them in that
 * order. handle builds a new HinaScreen with both values and passes it to m_91152_ on the object
 * from Minecraft.m_91087_, on the main thread.
 */
package net.fendaza.addon.network;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

// Opens the Hina screen on the client (see client/HinaScreen.java) for the
// given Hina id and cooldown.
public class PacketHinaOpen {

    private final int hinaId;
    private final int cooldown;

    public PacketHinaOpen(int hinaId, int cooldown) {
        this.hinaId = hinaId;
        this.cooldown = cooldown;
    }

    public PacketHinaOpen(FriendlyByteBuf buf) {
        this.hinaId = buf.m_130242_();
        this.cooldown = buf.m_130242_();
    }

    public void toBytes(FriendlyByteBuf buf) {
        buf.m_130130_(hinaId);
        buf.m_130130_(cooldown);
    }

    public void handle(Supplier<NetworkEvent.Context> ctx) {
        // Because the screen is built inside the inner supplier, HinaScreen and the Minecraft
        // class are touched only when the client distribution runs it.
        ctx.get().enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                () -> () -> net.minecraft.client.Minecraft.m_91087_()
                        .m_91152_(new net.fendaza.addon.client.HinaScreen(hinaId, cooldown))));
        ctx.get().setPacketHandled(true);
    }
}
