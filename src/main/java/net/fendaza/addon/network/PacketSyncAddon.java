/*
 * Snapshots a player's Nen addon state on the server and sends it as a fixed run of booleans,
 * bytes, floats and one int, followed by a level and progress pair per skill. On the client, every
 * value is copied into the static fields of ClientAddonState. Build it from NenAddonData when
 * sending. The buffer constructor rebuilds it on receipt, and handle schedules apply on the client
 * main thread.
 */
package net.fendaza.addon.network;

import java.util.function.Supplier;

import net.fendaza.addon.ClientAddonState;
import net.fendaza.addon.NenAddonData;
import net.fendaza.addon.NenSkill;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/** Server -> client push of the player's Nen addon state into the client cache. */
public class PacketSyncAddon {

    private final boolean zetsu, en, emperor;
    private final float lifespan;
    private final byte bookState, bookmark;
    private final byte activePage, stolenKit;
    private final int stolenMask;
    private final boolean hostKit, bookHeld;
    private final float enRadius, enChosen, renSize;
    private final boolean ken, ko, in, gyo, inVisible;
    /**
     * Indexed by NenSkill ordinal. No skill count goes over the wire, so both sides need the same
     * NenSkill constants in the same order, or the per-skill reads drift.
     */
    private final int[] level = new int[NenSkill.values().length];
    private final float[] progress = new float[NenSkill.values().length];

    public PacketSyncAddon(NenAddonData data) {
        this.zetsu = data.zetsu;
        this.en = data.en;
        this.emperor = data.emperor;
        this.lifespan = data.lifespan;
        // These byte casts keep only the low eight bits, so the four values arrive unchanged only
        // within -128 to 127; for example 200 arrives as -56.
        this.bookState = (byte) data.bookState;
        this.bookmark = (byte) data.bookmark;
        this.activePage = (byte) data.activePage;
        this.stolenKit = (byte) data.stolenKit;
        this.stolenMask = data.stolenMask;
        this.hostKit = data.hostKit;
        this.bookHeld = data.bookHeld;
        this.enRadius = data.enRadius;
        this.enChosen = data.enChosen;
        this.renSize = data.renSize;
        this.ken = data.ken;
        this.ko = data.ko;
        this.in = data.in;
        this.gyo = data.gyo;
        this.inVisible = data.inVisible;
        for (NenSkill s : NenSkill.values()) {
            level[s.ordinal()] = data.level(s);
            progress[s.ordinal()] = data.progress(s);
        }
    }

    /**
     * Reads in exactly the order toBytes writes, so a new field must be added at the same position
     * in both methods.
     */
    public PacketSyncAddon(FriendlyByteBuf buf) {
        this.zetsu = buf.readBoolean();
        this.en = buf.readBoolean();
        this.emperor = buf.readBoolean();
        this.lifespan = buf.readFloat();
        this.bookState = buf.readByte();
        this.bookmark = buf.readByte();
        this.activePage = buf.readByte();
        this.stolenKit = buf.readByte();
        this.stolenMask = buf.readInt();
        this.hostKit = buf.readBoolean();
        this.bookHeld = buf.readBoolean();
        this.enRadius = buf.readFloat();
        this.enChosen = buf.readFloat();
        this.renSize = buf.readFloat();
        this.ken = buf.readBoolean();
        this.ko = buf.readBoolean();
        this.in = buf.readBoolean();
        this.gyo = buf.readBoolean();
        this.inVisible = buf.readBoolean();
        for (int i = 0; i < level.length; i++) {
            // Levels travel as shorts, so only values from -32768 to 32767 arrive unchanged.
            level[i] = buf.readShort();
            progress[i] = buf.readFloat();
        }
    }

    public void toBytes(FriendlyByteBuf buf) {
        buf.writeBoolean(zetsu);
        buf.writeBoolean(en);
        buf.writeBoolean(emperor);
        buf.writeFloat(lifespan);
        buf.writeByte(bookState);
        buf.writeByte(bookmark);
        buf.writeByte(activePage);
        buf.writeByte(stolenKit);
        buf.writeInt(stolenMask);
        buf.writeBoolean(hostKit);
        buf.writeBoolean(bookHeld);
        buf.writeFloat(enRadius);
        buf.writeFloat(enChosen);
        buf.writeFloat(renSize);
        buf.writeBoolean(ken);
        buf.writeBoolean(ko);
        buf.writeBoolean(in);
        buf.writeBoolean(gyo);
        buf.writeBoolean(inVisible);
        for (int i = 0; i < level.length; i++) {
            buf.writeShort(level[i]);
            buf.writeFloat(progress[i]);
        }
    }

    public void handle(Supplier<NetworkEvent.Context> ctx) {
        // apply runs on the main thread and only on the client dist, so it is never reached on a
        // server.
        ctx.get().enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> apply()));
        ctx.get().setPacketHandled(true);
    }

    /**
     * Overwrites every cached value, so the client holds only the latest packet's state and
     * nothing is merged.
     */
    private void apply() {
        ClientAddonState.zetsu = zetsu;
        ClientAddonState.en = en;
        ClientAddonState.emperor = emperor;
        ClientAddonState.lifespan = lifespan;
        ClientAddonState.bookState = bookState;
        ClientAddonState.bookmark = bookmark;
        ClientAddonState.activePage = activePage;
        ClientAddonState.stolenKit = stolenKit;
        ClientAddonState.stolenMask = stolenMask;
        ClientAddonState.hostKit = hostKit;
        ClientAddonState.bookHeld = bookHeld;
        ClientAddonState.enRadius = enRadius;
        ClientAddonState.enChosen = enChosen;
        ClientAddonState.renSize = renSize;
        ClientAddonState.ken = ken;
        ClientAddonState.ko = ko;
        ClientAddonState.in = in;
        ClientAddonState.gyo = gyo;
        ClientAddonState.inVisible = inVisible;
        // Copies into the existing ClientAddonState arrays instead of replacing them; arraycopy
        // throws if those arrays are shorter than the skill count.
        System.arraycopy(level, 0, ClientAddonState.level, 0, level.length);
        System.arraycopy(progress, 0, ClientAddonState.progress, 0, progress.length);
    }
}
