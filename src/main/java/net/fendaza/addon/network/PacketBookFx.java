/*
 * Sends the state of an entity's book to clients: state, page, mark and flags, each held in one
 * byte, which handle passes with the entity id to BookRenderer.set on the client.
 */
package net.fendaza.addon.network;

import java.util.function.Supplier;

import net.fendaza.addon.client.BookRenderer;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

public class PacketBookFx {
    private final int entityId;
    private final byte state, page, mark, flags;

    /**
     * The int arguments are cast to byte, so only their low 8 bits survive; for example a page of
     * 300 arrives as 44.
     */
    public PacketBookFx(int entityId, int state, int page, int mark, int flags) {
        this.entityId = entityId;
        this.state = (byte) state;
        this.page = (byte) page;
        this.mark = (byte) mark;
        this.flags = (byte) flags;
    }

    public PacketBookFx(FriendlyByteBuf buf) {
        this.entityId = buf.m_130242_();
        this.state = buf.readByte();
        this.page = buf.readByte();
        this.mark = buf.readByte();
        this.flags = buf.readByte();
    }

    public void toBytes(FriendlyByteBuf buf) {
        buf.m_130130_(entityId);
        buf.writeByte(state);
        buf.writeByte(page);
        buf.writeByte(mark);
        buf.writeByte(flags);
    }

    public void handle(Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                () -> () -> BookRenderer.set(entityId, state, page, mark, flags)));
        ctx.get().setPacketHandled(true);
    }
}
