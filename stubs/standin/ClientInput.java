// Stand-in for the host (Minecraft and Forge), not its code: the player's input on the client as
// the console drives it: keys pressed and held (the key mappings bound to them, or the open screen),
// the mouse wheel, turning, right and left clicks on what the player aims at, the hotbar slot, and
// the open screen, HUD and the last frame's entities printed as text.
package standin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;

import org.lwjgl.glfw.GLFW;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractSliderButton;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.player.Input;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.ProjectileUtil;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.client.event.InputEvent;
import net.minecraftforge.client.event.MovementInputUpdateEvent;
import net.minecraftforge.client.gui.overlay.ForgeGui;
import net.minecraftforge.client.gui.overlay.IGuiOverlay;
import net.minecraftforge.client.settings.KeyModifier;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.registries.ForgeRegistries;

public final class ClientInput {
    /** Held keys (GLFW codes) and the ticks each stays down. */
    private static final Map<Integer, Integer> HELD = new HashMap<>();

    private ClientInput() {
    }

    private static Minecraft mc() {
        return Minecraft.m_91087_();
    }

    // ---- keys ----

    public static boolean isHeld(int key) {
        return HELD.containsKey(key);
    }

    /** Presses a key once: down for the next tick. */
    public static void key(String name) {
        hold(name, 1);
    }

    /**
     * Presses a key and keeps it down for some ticks. The name is a letter or digit, a GLFW key name
     * (space, escape, left_shift, f1 ...) or a key mapping's name, with an optional "shift+".
     */
    public static void hold(String name, int ticks) {
        String n = name.toLowerCase();
        if (n.equals("use") || n.equals("shift+use")) {
            // Sneaking reaches the server before the click, as the movement packet precedes it.
            if (n.startsWith("shift+")) { press(GLFW.GLFW_KEY_LEFT_SHIFT, ticks); applyMovement(mc()); }
            // A held use clicks only once here, whereas the game repeats the right click every 4
            // ticks while the button stays down.
            use();
            useHeld = Math.max(useHeld, ticks);
            return;
        }
        if (n.startsWith("shift+")) {
            press(GLFW.GLFW_KEY_LEFT_SHIFT, ticks);
            n = n.substring(6);
        }
        int code = code(n);
        if (code < 0) {
            Out.line("[input error] unknown key: " + name);
            return;
        }
        press(code, ticks);
    }

    /** Key names beyond letters and digits (GLFW's names, lower case). */
    private static final Map<String, Integer> NAMED = Map.ofEntries(
            Map.entry("space", GLFW.GLFW_KEY_SPACE), Map.entry("escape", GLFW.GLFW_KEY_ESCAPE),
            Map.entry("esc", GLFW.GLFW_KEY_ESCAPE), Map.entry("enter", GLFW.GLFW_KEY_ENTER),
            Map.entry("tab", GLFW.GLFW_KEY_TAB), Map.entry("backspace", GLFW.GLFW_KEY_BACKSPACE),
            Map.entry("right", GLFW.GLFW_KEY_RIGHT), Map.entry("left", GLFW.GLFW_KEY_LEFT),
            Map.entry("down", GLFW.GLFW_KEY_DOWN), Map.entry("up", GLFW.GLFW_KEY_UP),
            Map.entry("left_shift", GLFW.GLFW_KEY_LEFT_SHIFT), Map.entry("shift", GLFW.GLFW_KEY_LEFT_SHIFT),
            Map.entry("left_control", GLFW.GLFW_KEY_LEFT_CONTROL), Map.entry("ctrl", GLFW.GLFW_KEY_LEFT_CONTROL),
            Map.entry("left_alt", GLFW.GLFW_KEY_LEFT_ALT), Map.entry("alt", GLFW.GLFW_KEY_LEFT_ALT),
            Map.entry("right_shift", GLFW.GLFW_KEY_RIGHT_SHIFT), Map.entry("right_control", GLFW.GLFW_KEY_RIGHT_CONTROL),
            Map.entry("right_alt", GLFW.GLFW_KEY_RIGHT_ALT), Map.entry("f1", GLFW.GLFW_KEY_F1),
            Map.entry("f2", GLFW.GLFW_KEY_F2), Map.entry("f3", GLFW.GLFW_KEY_F3), Map.entry("f5", GLFW.GLFW_KEY_F5));

    /** A key's GLFW code from its name, or the key of the mapping so named; -1 when unknown. */
    private static int code(String n) {
        if (n.length() == 1 && Character.isLetterOrDigit(n.charAt(0))) return Character.toUpperCase(n.charAt(0));
        Integer named = NAMED.get(n);
        if (named != null) return named;
        for (KeyMapping k : KeyMapping.standinAll()) {
            if (k.standinName().equals(n) || k.standinName().endsWith("." + n)) return k.standinKey();
        }
        return -1;
    }

    private static int modifierBits() {
        int bits = 0;
        if (KeyModifier.SHIFT.standinActive()) bits |= GLFW.GLFW_MOD_SHIFT;
        if (KeyModifier.CONTROL.standinActive()) bits |= GLFW.GLFW_MOD_CONTROL;
        if (KeyModifier.ALT.standinActive()) bits |= GLFW.GLFW_MOD_ALT;
        return bits;
    }

    /** A key goes down: to the open screen, else the mappings bound to it get a click and are down. */
    private static void press(int code, int ticks) {
        HELD.merge(code, Math.max(1, ticks), Math::max);
        Screen screen = mc().f_91080_;
        if (screen != null) {
            screen.m_7933_(code, 0, modifierBits());
            return;
        }
        for (KeyMapping k : bound(code)) {
            k.standinClick();
            k.m_7249_(true);
        }
    }

    /** The mappings a key triggers: those whose modifier is held, else those without a modifier. */
    private static List<KeyMapping> bound(int code) {
        List<KeyMapping> withModifier = new ArrayList<>(), plain = new ArrayList<>();
        for (KeyMapping k : KeyMapping.standinAll()) {
            if (k.standinKey() != code) continue;
            if (k.standinModifier() == KeyModifier.NONE) plain.add(k);
            else if (k.standinModifier().standinActive()) withModifier.add(k);
        }
        return withModifier.isEmpty() ? plain : withModifier;
    }

    /** Ticks the use button stays down; letting it go stops an item in use (a click holds it one tick). */
    private static int useHeld;

    /** End of a client tick: held keys count down; a key whose time is up is released. */
    public static void endTick() {
        if (useHeld > 0 && --useHeld == 0) {
            for (Player pl : new Player[] {Host.player(), mc().f_91074_}) if (pl != null && pl.m_6117_()) pl.m_5810_();
        }
        List<Integer> released = new ArrayList<>();
        for (Iterator<Map.Entry<Integer, Integer>> it = HELD.entrySet().iterator(); it.hasNext(); ) {
            Map.Entry<Integer, Integer> e = it.next();
            e.setValue(e.getValue() - 1);
            if (e.getValue() <= 0) {
                released.add(e.getKey());
                it.remove();
            }
        }
        for (KeyMapping k : KeyMapping.standinAll()) if (released.contains(k.standinKey())) k.m_7249_(false);
    }

    // ---- movement (part of the client tick) ----

    /**
     * Reads the movement keys into the local player's input, lets the mod change it
     * (MovementInputUpdateEvent), then hands it to the server player, as the movement packet would:
     * strafe and forward impulses, jumping, sneaking, and sprinting (the sprint key while moving ahead).
     */
    public static void applyMovement(Minecraft mc) {
        LocalPlayer lp = mc.f_91074_;
        ServerPlayer sp = Host.player();
        Input in = lp.standinInput;
        in.standinRead(mc.f_91066_);
        MinecraftForge.EVENT_BUS.post(new MovementInputUpdateEvent(lp, in));
        if (sp == null) return;
        sp.standinXxa = in.f_108566_;
        sp.f_20902_ = in.f_108567_;
        sp.standinJumping = in.f_108572_;
        sp.m_20260_(in.f_108573_);
        // Sprinting here needs only the sprint key, a forward impulse and no sneaking, and it is
        // set afresh each tick. The game also requires food above 6 (or flight), no item in use
        // and no blindness, and it keeps sprinting after the key is let go.
        sp.m_6858_(mc.f_91066_.f_92091_.m_90857_() && in.f_108567_ > 0.8F && !in.f_108573_);
    }

    // ---- mouse and look ----

    /** The mouse wheel: the open screen scrolls, else MouseScrollingEvent then the hotbar slot moves. */
    public static void scroll(double amount) {
        Minecraft mc = mc();
        Screen screen = mc.f_91080_;
        if (screen != null) {
            screen.m_6050_(screen.f_96543_ / 2.0, screen.f_96544_ / 2.0, amount);
            return;
        }
        if (mc.f_91074_ == null || amount == 0) return;
        int w = mc.m_91268_().standinGuiWidth(), h = mc.m_91268_().standinGuiHeight();
        if (MinecraftForge.EVENT_BUS.post(new InputEvent.MouseScrollingEvent(amount, false, false, false, w / 2.0, h / 2.0))) return;
        // Any nonzero amount moves exactly one slot here. The game adds wheel amounts up and moves
        // only once a whole step is reached, and for a spectator it changes flying speed or the
        // spectator menu instead.
        int slot = Math.floorMod(mc.f_91074_.m_150109_().f_35977_ - (int) Math.signum(amount), 9);
        select(slot);
    }

    /** Turns the player (server and client) to a yaw and pitch in degrees. */
    public static void look(float yaw, float pitch) {
        float p = Mth.m_14036_(pitch, -90.0F, 90.0F);
        for (Player pl : new Player[] {Host.player(), mc().f_91074_}) {
            if (pl == null) continue;
            pl.m_146922_(yaw);
            pl.m_146926_(p);
            pl.m_5616_(yaw);
        }
    }

    /** Selects a hotbar slot (0 to 8) on both sides. */
    public static void select(int slot) {
        if (slot < 0 || slot > 8) {
            Out.line("[input error] hotbar slots are 0 to 8");
            return;
        }
        for (Player pl : new Player[] {Host.player(), mc().f_91074_}) {
            if (pl != null) pl.m_150109_().f_35977_ = slot;
        }
    }

    /**
     * What the player aims at within reach, by a ray from the eyes: the nearest entity the ray meets
     * (3 blocks, 6 in creative) unless a block is nearer (4.5 blocks, 5 in creative), else a miss.
     */
    private static HitResult aim(Player p) {
        Level level = p.m_9236_();
        double reach = p.m_7500_() ? 5.0 : 4.5, entityReach = p.m_7500_() ? 6.0 : 3.0;
        Vec3 eye = p.m_146892_(), look = p.m_20154_();
        double far = Math.max(reach, entityReach);
        BlockHitResult block = level.m_45547_(new ClipContext(eye, eye.m_82549_(look.m_82490_(reach)),
                ClipContext.Block.OUTLINE, ClipContext.Fluid.NONE, p));
        double blockSq = block.m_6662_() == HitResult.Type.MISS ? Double.MAX_VALUE : eye.m_82557_(block.m_82450_());
        Vec3 end = eye.m_82549_(look.m_82490_(far));
        AABB sweep = p.m_20191_().m_82369_(look.m_82490_(far)).m_82377_(1.0, 1.0, 1.0);
        // The entity boxes as they are (grown by 0), an eye inside one meets it at the eye.
        EntityHitResult entity = ProjectileUtil.standinNearest(level, p, eye, end, sweep, e -> e.m_6087_() && !e.m_5833_(),
                0.0, true, entityReach * entityReach);
        if (entity != null && eye.m_82557_(entity.m_82450_()) < blockSq) return entity;
        return block;
    }

    /** The server's counterpart of a client entity (same id). */
    private static Entity onServer(Entity client) {
        return Host.player().m_9236_().m_6815_(client.m_19879_());
    }

    /** Right click: on each hand in turn, the entity or block aimed at, then the held item. */
    public static void use() {
        LocalPlayer lp = mc().f_91074_;
        ServerPlayer sp = Host.player();
        if (lp == null || sp == null || mc().f_91080_ != null) return;
        useHeld = Math.max(useHeld, 1);
        HitResult hit = aim(lp);
        for (InteractionHand hand : InteractionHand.values()) {
            InputEvent.InteractionKeyMappingTriggered trigger = new InputEvent.InteractionKeyMappingTriggered(1, null, hand);
            if (MinecraftForge.EVENT_BUS.post(trigger)) {
                if (trigger.shouldSwingHand()) swing(hand);
                return;
            }
            if (hit instanceof EntityHitResult eh) {
                Entity server = onServer(eh.m_82443_());
                InteractionResult r = lp.standinInteractOn(eh.m_82443_(), hand);
                if (server != null) sp.standinInteractOn(server, hand);
                if (r.standinConsumesAction()) {
                    swing(hand);
                    return;
                }
            } else if (hit instanceof BlockHitResult bh && bh.m_6662_() == HitResult.Type.BLOCK) {
                InteractionResult r = useOn(lp, hand, bh);
                useOn(sp, hand, bh);
                if (r.standinConsumesAction()) {
                    swing(hand);
                    return;
                }
                if (r == InteractionResult.FAIL) return;
            }
            if (!lp.m_21120_(hand).m_41619_()) {
                InteractionResult r = useItem(lp, hand);
                useItem(sp, hand);
                if (r.standinConsumesAction()) return;
            }
        }
    }

    private static void swing(InteractionHand hand) {
        mc().f_91074_.m_6674_(hand);
        Host.player().m_6674_(hand);
    }

    /** RightClickBlock, then the block's use (unless sneaking with an item), then the item's useOn. */
    private static InteractionResult useOn(Player p, InteractionHand hand, BlockHitResult hit) {
        PlayerInteractEvent.RightClickBlock event = new PlayerInteractEvent.RightClickBlock(p, hand, hit.m_82425_(), hit);
        // Only cancelling is read here. Forge also lets RightClickBlock deny just the block's use
        // or just the item's use while the click goes on.
        if (MinecraftForge.EVENT_BUS.post(event)) return event.getCancellationResult();
        Level level = p.m_9236_();
        ItemStack stack = p.m_21120_(hand);
        boolean bypass = p.m_36341_() && !(p.m_21205_().m_41619_() && p.m_21206_().m_41619_());
        if (!bypass) {
            InteractionResult r = level.m_8055_(hit.m_82425_()).standinUse(level, p, hand, hit);
            if (r.standinConsumesAction()) return r;
        }
        if (stack.m_41619_()) return InteractionResult.PASS;
        return stack.standinUseOn(new UseOnContext(p, hand, hit));
    }

    /** RightClickItem, then the held item's use; a changed stack goes back into the hand. */
    private static InteractionResult useItem(Player p, InteractionHand hand) {
        PlayerInteractEvent.RightClickItem event = new PlayerInteractEvent.RightClickItem(p, hand);
        if (MinecraftForge.EVENT_BUS.post(event)) return event.getCancellationResult();
        ItemStack stack = p.m_21120_(hand);
        // No item cooldown is checked here, while the game passes on an item that is still on
        // cooldown.
        InteractionResultHolder<ItemStack> h = stack.standinUse(p.m_9236_(), p, hand);
        if (h.standinObject() != stack) p.m_21008_(hand, h.standinObject());
        return h.standinResult();
    }

    /**
     * Left click: the entity aimed at is attacked (client copy, then the server entity); a block gets
     * LeftClickBlock (client, then server) and, in creative, is broken.
     */
    public static void attack() {
        LocalPlayer lp = mc().f_91074_;
        ServerPlayer sp = Host.player();
        if (lp == null || sp == null || mc().f_91080_ != null) return;
        HitResult hit = aim(lp);
        InputEvent.InteractionKeyMappingTriggered trigger =
                new InputEvent.InteractionKeyMappingTriggered(0, null, InteractionHand.MAIN_HAND);
        if (MinecraftForge.EVENT_BUS.post(trigger)) {
            if (trigger.shouldSwingHand()) swing(InteractionHand.MAIN_HAND);
            return;
        }
        if (hit instanceof EntityHitResult eh) {
            Entity server = onServer(eh.m_82443_());
            lp.standinAttack(eh.m_82443_());
            if (server != null) sp.standinAttack(server);
        } else if (hit instanceof BlockHitResult bh && bh.m_6662_() == HitResult.Type.BLOCK) {
            if (MinecraftForge.EVENT_BUS.post(new PlayerInteractEvent.LeftClickBlock(lp, bh.m_82425_(), bh.m_82434_()))) return;
            boolean kept = MinecraftForge.EVENT_BUS.post(new PlayerInteractEvent.LeftClickBlock(sp, bh.m_82425_(), bh.m_82434_()));
            // In creative a click breaks the block; mining over time in survival is not modelled.
            if (!kept && sp.m_7500_()) ((ServerLevel) sp.m_9236_()).standinBreakBlock(sp, bh.m_82425_());
        }
        swing(InteractionHand.MAIN_HAND);
    }

    /** The drop key: one of the selected item leaves the slot, then is tossed ahead through ItemTossEvent. */
    public static void drop() {
        ServerPlayer sp = Host.player();
        if (sp == null || mc().f_91080_ != null) return;
        ItemStack selected = sp.m_150109_().standinSelected(), one = selected.m_41777_();
        if (selected.m_41619_()) return;
        // Always one item leaves the slot here, while the game drops the whole stack when Control
        // is held with the drop key.
        one.standinSetCount(1);
        selected.m_41774_(1);
        sp.m_36176_(one, true);
    }

    // ---- the screen ----

    private static AbstractWidget widget(int n) {
        Screen screen = mc().f_91080_;
        if (screen == null) {
            Out.line("[input error] no screen is open");
            return null;
        }
        List<AbstractWidget> widgets = screen.standinWidgets();
        if (n < 1 || n > widgets.size()) {
            Out.line("[input error] no widget " + n + " (the screen has " + widgets.size() + ")");
            return null;
        }
        return widgets.get(n - 1);
    }

    /** The open screen: its title, its widgets numbered from 1, then the text it draws outside them. */
    public static String screenText() {
        Screen screen = mc().f_91080_;
        if (screen == null) return "[screen] none open";
        GuiGraphics g = new GuiGraphics();
        screen.m_88315_(g, -1, -1, 0.0F);
        StringBuilder out = new StringBuilder("[screen] " + screen.standinTitle().getString()
                + " (" + screen.getClass().getSimpleName() + ")");
        List<AbstractWidget> widgets = screen.standinWidgets();
        List<GuiGraphics.Drawn> texts = g.standinTexts();
        for (int i = 0; i < widgets.size(); i++) {
            AbstractWidget w = widgets.get(i);
            out.append("\n  ").append(i + 1).append(". [").append(w.standinKind()).append("] ")
                    .append(w.m_6035_().getString());
            // A blank button shows the text the screen draws on top of it.
            if (w.m_6035_().getString().isEmpty()) {
                StringJoiner on = new StringJoiner(" ");
                for (GuiGraphics.Drawn d : texts) {
                    if (centreInside(w, d)) on.add(d.text());
                }
                out.append(on);
            }
            if (w instanceof AbstractSliderButton s) out.append(String.format(" = %.3f", s.standinValue()));
            if (!w.f_93623_) out.append(" (inactive)");
        }
        for (GuiGraphics.Drawn d : texts) {
            if (!insideWidget(widgets, d)) out.append("\n  ").append(d);
        }
        return out.toString();
    }

    private static boolean insideWidget(List<AbstractWidget> widgets, GuiGraphics.Drawn d) {
        for (AbstractWidget w : widgets) {
            if (centreInside(w, d)) return true;
        }
        return false;
    }

    /** True when the centre of the drawn text lies inside the widget. */
    private static boolean centreInside(AbstractWidget w, GuiGraphics.Drawn d) {
        return w.standinContains(d.x() + d.w() / 2.0, d.y() + d.h() / 2.0);
    }

    /** A mouse click (press and release) at the centre of widget n. */
    public static void click(int n) {
        AbstractWidget w = widget(n);
        if (w == null) return;
        Screen screen = mc().f_91080_;
        double x = w.m_252754_() + w.f_93618_ / 2.0, y = w.m_252907_() + w.f_93619_ / 2.0;
        screen.m_6375_(x, y, 0);
        if (mc().f_91080_ == screen) screen.m_6348_(x, y, 0);
    }

    /** Sets slider n to a value (0 to 1) through the slider's own setter, then releases the mouse on it. */
    public static void slide(int n, double value) {
        AbstractWidget w = widget(n);
        if (w == null) return;
        if (!(w instanceof AbstractSliderButton s)) {
            Out.line("[input error] widget " + n + " is not a slider");
            return;
        }
        if (!w.f_93623_) {
            Out.line("[input error] slider " + n + " is inactive");
            return;
        }
        s.standinSetValue(value);
        mc().f_91080_.m_6348_(w.m_252754_() + w.f_93618_ / 2.0, w.m_252907_() + w.f_93619_ / 2.0, 0);
    }

    /** A mouse drag on the open screen: press at (x1, y1), move to (x2, y2) with the button down, release there. */
    public static void drag(double x1, double y1, double x2, double y2) {
        Screen screen = mc().f_91080_;
        if (screen == null) {
            Out.line("[input error] no screen is open");
            return;
        }
        screen.m_6375_(x1, y1, 0);
        if (mc().f_91080_ != screen) return;
        screen.m_7979_(x2, y2, 0, x2 - x1, y2 - y1);
        screen.m_6348_(x2, y2, 0);
    }

    /** Closes the open screen the way the screen closes itself. */
    public static void close() {
        Screen screen = mc().f_91080_;
        if (screen != null) screen.m_7379_();
    }

    // ---- the HUD ----

    /** Draws every registered overlay, in order, into a recording GuiGraphics; the text each drew. */
    public static String hudText() {
        Minecraft mc = mc();
        ForgeGui gui = new ForgeGui();
        int w = mc.m_91268_().standinGuiWidth(), h = mc.m_91268_().standinGuiHeight();
        StringBuilder out = new StringBuilder("[hud]");
        for (Map.Entry<ResourceLocation, IGuiOverlay> e : ClientBoot.registeredOverlays().entrySet()) {
            GuiGraphics g = new GuiGraphics();
            e.getValue().render(gui, g, mc.m_91296_(), w, h);
            out.append("\n  ").append(e.getKey()).append(':');
            List<GuiGraphics.Drawn> texts = g.standinTexts();
            for (GuiGraphics.Drawn d : texts) out.append("\n    ").append(d);
            if (texts.isEmpty()) out.append(g.standinDrawn().isEmpty() ? " (nothing drawn)" : " (shapes only)");
        }
        return out.toString();
    }

    // ---- the last frame ----

    /** One line for each entity the last frame drew: type, name (when not the type's own), position, health, effects. */
    public static String seeText() {
        StringBuilder out = new StringBuilder("[see]");
        for (Entity e : mc().m_91290_().standinDrawn()) {
            out.append("\n  ").append(ForgeRegistries.ENTITY_TYPES.getKey(e.m_6095_()));
            String name = e.m_7755_().getString();
            if (!name.equals(e.m_6095_().standinDescription().getString())) out.append(" \"").append(name).append('"');
            out.append(String.format(" at %.2f %.2f %.2f", e.m_20185_(), e.m_20186_(), e.m_20189_()));
            if (!(e instanceof LivingEntity living)) continue;
            out.append(String.format(", health %.1f/%.1f", living.m_21223_(), living.m_21233_()));
            for (MobEffectInstance fx : living.m_21220_()) {
                out.append(", ").append(ForgeRegistries.MOB_EFFECTS.getKey(fx.m_19544_())).append(' ')
                        .append(fx.m_19564_() + 1).append(" (").append(fx.m_19557_()).append(" ticks)");
            }
        }
        return out.length() == 5 ? "[see] nothing in view" : out.toString();
    }
}
