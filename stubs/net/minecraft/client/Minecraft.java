// Stand-in for the host (Minecraft), not its code: the client: the local player and client level
// (mirrors of the server's player and level), the open screen, options, font, window, sounds
// (inert), the client's work queue, and the client tick with the frame drawn after it.
package net.minecraft.client;

import java.io.File;
import java.util.ArrayDeque;
import java.util.Queue;

import com.mojang.blaze3d.platform.Window;

import dev.kosmx.playerAnim.minecraftApi.PlayerAnimationAccess;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.model.geom.EntityModelSet;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.RenderBuffers;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderDispatcher;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.client.resources.SkinManager;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.ScreenEvent;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;
import standin.ClientInput;
import standin.Host;

public class Minecraft {
    private static Minecraft instance;

    public ClientLevel f_91073_;
    public LocalPlayer f_91074_;
    public Screen f_91080_;
    public final Options f_91066_ = new Options();
    public final Font f_91062_ = new Font();
    public final File f_91069_ = new File("run");
    public final GameRenderer f_91063_ = new GameRenderer();
    private final Window window = new Window();
    private final SoundManager soundManager = new SoundManager();
    private final RenderBuffers renderBuffers = new RenderBuffers();
    private final SkinManager skinManager = new SkinManager();
    private final EntityModelSet entityModels = new EntityModelSet();
    private final EntityRenderDispatcher entityRenderers = new EntityRenderDispatcher();
    private final BlockEntityRenderDispatcher blockEntityRenderers = new BlockEntityRenderDispatcher();
    private final Queue<Runnable> queue = new ArrayDeque<>();
    private ClientPacketListener connection;
    /** The server player the local player copies. */
    private ServerPlayer source;
    /** The local player's rotation as last copied from the server; a change since is the client's. */
    private float mirroredYRot, mirroredXRot;

    public static Minecraft m_91087_() {
        if (instance == null) instance = new Minecraft();
        return instance;
    }

    public Window m_91268_() {
        return window;
    }

    public SoundManager m_91106_() {
        return soundManager;
    }

    public RenderBuffers m_91269_() {
        return renderBuffers;
    }

    public SkinManager m_91109_() {
        return skinManager;
    }

    /** getEntityModels: the model layers baked from the registered layer definitions. */
    public EntityModelSet m_167973_() {
        return entityModels;
    }

    /** getEntityRenderDispatcher */
    public EntityRenderDispatcher m_91290_() {
        return entityRenderers;
    }

    /** getBlockEntityRenderDispatcher */
    public BlockEntityRenderDispatcher m_167982_() {
        return blockEntityRenderers;
    }

    public ClientPacketListener m_91403_() {
        return connection;
    }

    /** getCameraEntity: the camera follows the local player. */
    public Entity m_91288_() {
        // Always the local player; Minecraft's camera entity can be a spectated entity.
        return f_91074_;
    }

    /** isPaused: a pausing screen is open. */
    public boolean m_91104_() {
        return f_91080_ != null && f_91080_.m_7043_();
    }

    /** getFrameTime: no frames are drawn between ticks, so every frame is at a tick's start. */
    public float m_91296_() {
        return 0.0F;
    }

    /** Puts work on the client's queue; it runs at the start of the next client tick. */
    public void standinExecute(Runnable work) {
        queue.add(work);
    }

    /** setScreen: ScreenEvent.Opening may cancel or replace a new screen; the old one is removed. */
    public void m_91152_(Screen screen) {
        // A null screen simply closes here; Minecraft swaps in the title or death screen when
        // there is no level or the player is dying.
        if (screen != null) {
            ScreenEvent.Opening opening = new ScreenEvent.Opening(f_91080_, screen);
            if (MinecraftForge.EVENT_BUS.post(opening)) return;
            screen = opening.getNewScreen();
        }
        Screen old = f_91080_;
        if (old != null && old != screen) old.m_7861_();
        f_91080_ = screen;
        if (screen != null) {
            // Minecraft's releaseAll also zeroes pending clicks; here they stay to be taken later.
            for (KeyMapping k : KeyMapping.standinAll()) k.m_7249_(false);
            screen.standinInit(this, window.standinGuiWidth(), window.standinGuiHeight());
        }
    }

    /**
     * Joins the server's player: a client level for its dimension and a local player with its id,
     * UUID and name, then ClientPlayerNetworkEvent.LoggingIn. A second call logs the old one out first.
     */
    public void standinStart() {
        if (f_91074_ != null) {
            MinecraftForge.EVENT_BUS.post(new ClientPlayerNetworkEvent.LoggingOut(f_91074_));
            m_91152_(null);
            f_91074_ = null;
            f_91073_ = null;
            connection = null;
        }
        ServerPlayer sp = Host.player();
        if (sp == null) return;
        connection = new ClientPacketListener();
        f_91073_ = new ClientLevel(sp.m_9236_());
        f_91074_ = copyOf(sp);
        MinecraftForge.EVENT_BUS.post(new ClientPlayerNetworkEvent.LoggingIn(f_91074_));
    }

    private LocalPlayer copyOf(ServerPlayer sp) {
        LocalPlayer p = new LocalPlayer(f_91073_, sp.m_36316_());
        p.standinSetId(sp.m_19879_());
        p.standinSetUUID(sp.m_20148_());
        p.standinMirrorFrom(sp);
        f_91073_.m_7967_(p);
        source = sp;
        mirroredYRot = p.m_146908_();
        mirroredXRot = p.m_146909_();
        return p;
    }

    /**
     * One client tick: the queued work, ClientTickEvent START, this tick's input, the level mirrored
     * from the server and ticked, the screen's tick, ClientTickEvent END, then a frame.
     */
    public void standinTick() {
        // A respawn reaches the client before what the server sent after it (packets keep their order).
        if (f_91074_ != null) followServerPlayer();
        for (Runnable work; (work = queue.poll()) != null; ) work.run();
        MinecraftForge.EVENT_BUS.post(new TickEvent.ClientTickEvent(TickEvent.Phase.START));
        // handleKeybinds: F5 cycles the camera perspective.
        while (f_91066_.standinTogglePerspective.m_90859_()) f_91066_.m_92157_(f_91066_.m_92176_().m_90614_());
        if (f_91074_ != null) {
            followServerPlayer();
            sendRotation();
            ClientInput.applyMovement(this);
            mirror();
            if (!m_91104_()) f_91073_.standinTick();
            PlayerAnimationAccess.standinTick();
            f_91063_.m_109153_().standinSetup(f_91074_, 1.0F);
            f_91074_.standinFovModifier();
        }
        if (f_91080_ != null) f_91080_.m_86600_();
        MinecraftForge.EVENT_BUS.post(new TickEvent.ClientTickEvent(TickEvent.Phase.END));
        ClientInput.endTick();
        if (f_91074_ != null) f_91063_.standinRender(this, m_91296_());
    }

    /** The player was replaced on the server (respawn) or moved to another dimension: follow it. */
    private void followServerPlayer() {
        ServerPlayer sp = Host.player();
        if (sp == null || sp == source && sp.m_9236_().m_46472_() == f_91073_.m_46472_()) return;
        LocalPlayer old = f_91074_;
        f_91073_.standinRemove(old);
        if (sp.m_9236_().m_46472_() != f_91073_.m_46472_()) f_91073_ = new ClientLevel(sp.m_9236_());
        f_91074_ = copyOf(sp);
        MinecraftForge.EVENT_BUS.post(new ClientPlayerNetworkEvent.Clone(old, f_91074_));
    }

    /** The client owns its player's rotation: a turn made on the client goes to the server player. */
    private void sendRotation() {
        if (f_91074_.m_146908_() != mirroredYRot || f_91074_.m_146909_() != mirroredXRot) {
            source.m_146922_(f_91074_.m_146908_());
            source.m_146926_(f_91074_.m_146909_());
            source.m_5616_(f_91074_.m_146908_());
        }
    }

    private void mirror() {
        f_91073_.standinMirror(source.m_9236_(), f_91074_);
        f_91074_.standinMirrorFrom(source);
        mirroredYRot = f_91074_.m_146908_();
        mirroredXRot = f_91074_.m_146909_();
    }
}
