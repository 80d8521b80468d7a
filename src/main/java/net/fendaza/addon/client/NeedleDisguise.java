package net.fendaza.addon.client;

import com.mojang.authlib.GameProfile;
import com.mojang.authlib.minecraft.MinecraftProfileTexture;
import com.mojang.authlib.properties.Property;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.fendaza.addon.NeedleAppearance;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.player.RemotePlayer;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.resources.DefaultPlayerSkin;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderLivingEvent;
import net.minecraftforge.client.event.RenderNameTagEvent;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Client side of Body Alteration: an entity with a saved appearance is drawn as a local stand-in
 * entity (a skinned player dummy or an entity of the saved type) that mirrors its state.
 */
@Mod.EventBusSubscriber(modid = "fendaza", bus = Mod.EventBusSubscriber.Bus.FORGE, value = Dist.CLIENT)
public final class NeedleDisguise {

    private NeedleDisguise() {}

    private static final Map<Integer, NeedleAppearance> LOOKS = new HashMap<>();
    private static final Map<Integer, Stand> STANDS = new HashMap<>();
    /**
     * A re-entrancy guard: the stand's own render fires RenderLivingEvent again, and this flag
     * stops that event from being swapped once more.
     */
    private static boolean rendering;
    /** The real entity whose stand is currently being drawn. */
    private static LivingEntity renderingFor;

    /** A cached stand-in entity for one disguised entity. */
    private static final class Stand {
        final LivingEntity entity;
        final NeedleAppearance look;
        final ClientLevel level;
        /**
         * The starting value never equals a real tick count, so the first copy always advances the
         * walk animation.
         */
        int lastTick = Integer.MIN_VALUE;

        Stand(LivingEntity entity, NeedleAppearance look, ClientLevel level) {
            this.entity = entity;
            this.look = look;
            this.level = level;
        }
    }

    /** A remote player dummy with a fixed skin and model. */
    static final class SkinDummy extends RemotePlayer {
        private final ResourceLocation skin;
        private final String model;

        SkinDummy(ClientLevel level,
                  GameProfile profile,
                  ResourceLocation skin, String model) {
            super(level, profile);
            this.skin = skin;
            this.model = model;
        }

        @Override public ResourceLocation m_108560_() { return skin; }
        @Override public String m_108564_() { return model; }
    }

    public static void set(int entityId, NeedleAppearance look) {
        // Drops the cached stand on every change so it is rebuilt from the new look.
        STANDS.remove(entityId);
        if (look == null) LOOKS.remove(entityId);
        else LOOKS.put(entityId, look);
    }

    public static void clear() {
        LOOKS.clear();
        STANDS.clear();
    }

    /** The stand for this entity if it is a player dummy, otherwise null. */
    static AbstractClientPlayer standInFor(int entityId) {
        Stand st = STANDS.get(entityId);
        return st != null && st.entity instanceof AbstractClientPlayer p ? p : null;
    }

    /** Builds the stand-in: a skinned player dummy for players and NPC types, otherwise an entity
     *  of the saved type; null if none can be made. */
    private static LivingEntity build(ClientLevel level, NeedleAppearance look) {
        if (look.isPlayer()) {
            // An empty name is replaced with "Player" in the dummy's profile.
            GameProfile profile = new GameProfile(look.uuid, look.name.isEmpty() ? "Player" : look.name);
            ResourceLocation skin = DefaultPlayerSkin.m_118627_(look.uuid);
            String model = DefaultPlayerSkin.m_118629_(look.uuid);
            if (!look.skin.isEmpty()) {
                profile.getProperties().put("textures", new Property(
                        "textures", look.skin));
                // Reads the skin texture from the "textures" property just added to the profile; a
                // null texture keeps the default skin and model.
                MinecraftProfileTexture tex = Minecraft.m_91087_().m_91109_()
                        .m_118815_(profile).get(MinecraftProfileTexture.Type.SKIN);
                if (tex != null) {
                    skin = Minecraft.m_91087_().m_91109_().m_118825_(tex, MinecraftProfileTexture.Type.SKIN);
                    String m = tex.getMetadata("model");
                    // Any model metadata other than "slim" is treated as "default".
                    model = "slim".equals(m) ? "slim" : "default";
                }
            }
            return new SkinDummy(level, profile, skin, model);
        }
        // An NPC type is drawn as a player dummy wearing the NPC's skin.
        ResourceLocation npcSkin = npcSkin(look.type);
        if (npcSkin != null) {
            // A name-based UUID from the type gives every dummy of the same NPC type the same id.
            GameProfile npcProfile = new GameProfile(UUID.nameUUIDFromBytes(
                    ("hxh:" + look.type).getBytes(StandardCharsets.UTF_8)),
                    look.name.isEmpty() ? "Player" : look.name);
            return new SkinDummy(level, npcProfile, npcSkin, "default");
        }
        EntityType<?> type = ForgeRegistries.ENTITY_TYPES.getValue(look.type);
        if (type == null) return null;
        // Creates a level entity that is never added to the world; it exists only to be rendered.
        Entity e = type.m_20615_(level);
        return e instanceof LivingEntity le ? le : null;
    }

    /** The skin for an NPC type drawn as a player, or null for any other type. */
    private static ResourceLocation npcSkin(ResourceLocation type) {
        if (type == null || !"fendaza".equals(type.m_135827_())) return null;
        return switch (type.m_135815_()) {
            case "hisoka", "neferpitou", "gon", "hina", "chrollo" -> NpcPlayerRenderer.tex(type.m_135815_());
            default -> null;
        };
    }

    /** The cached stand for this look, rebuilt when the look or level changes; the look is
     *  dropped if no stand can be built. */
    private static Stand standFor(int id, NeedleAppearance look, ClientLevel level) {
        Stand s = STANDS.get(id);
        // The look is compared by identity, so set() with a new look object forces a rebuild even
        // when its contents are equal.
        if (s != null && s.level == level && s.look == look) return s;
        LivingEntity built = null;
        // Any failure while building counts the same as an unbuildable look.
        try {
            built = build(level, look);
        } catch (Throwable t) {
            built = null;
        }
        if (built == null) {
            // Drops the look so later frames stop trying to build it and draw the real entity
            // instead.
            LOOKS.remove(id);
            STANDS.remove(id);
            return null;
        }
        s = new Stand(built, look, level);
        STANDS.put(id, s);
        return s;
    }

    /** Copies position, rotation, pose, swing and hurt animation state and equipment from the
     *  real entity onto the stand. */
    private static void copyState(Stand st, LivingEntity from) {
        LivingEntity to = st.entity;
        to.m_6034_(from.m_20185_(), from.m_20186_(), from.m_20189_());
        // Previous-tick positions and rotations are copied too, so the renderer's interpolation
        // between ticks matches the real entity.
        to.f_19854_ = from.f_19854_; to.f_19855_ = from.f_19855_; to.f_19856_ = from.f_19856_;
        to.f_20883_ = from.f_20883_; to.f_20884_ = from.f_20884_;
        to.f_20885_ = from.f_20885_; to.f_20886_ = from.f_20886_;
        to.m_146926_(from.m_146909_()); to.f_19860_ = from.f_19860_;
        to.m_146922_(from.m_146908_()); to.f_19859_ = from.f_19859_;
        // Copying tickCount keeps tick-based animations in step and serves as the once-per-tick
        // key below.
        to.f_19797_ = from.f_19797_;
        to.m_20124_(from.m_20089_());
        to.m_20260_(from.m_6144_());
        to.m_6858_(from.m_20142_());
        to.m_6853_(from.m_20096_());
        to.f_20911_ = from.f_20911_;
        to.f_20913_ = from.f_20913_;
        to.f_20912_ = from.f_20912_;
        to.f_20921_ = from.f_20921_;
        to.f_20920_ = from.f_20920_;
        to.f_20916_ = from.f_20916_;
        to.f_20919_ = from.f_20919_;
        // Advance the stand's walk animation once per tick from the real entity's horizontal movement.
        if (from.f_19797_ != st.lastTick) {
            st.lastTick = from.f_19797_;
            // Horizontal distance moved since the previous tick; for example a move of 0.2 gives
            // 0.8 after the *4, and anything at 0.25 or more is capped at 1.0.
            float moved = (float) Mth.m_184648_(from.m_20185_() - from.f_19854_, 0.0D, from.m_20189_() - from.f_19856_);
            to.f_267362_.m_267566_(Math.min(moved * 4.0f, 1.0f), 0.4f);
        }
        for (EquipmentSlot slot : EquipmentSlot.values()) {
            ItemStack want = from.m_6844_(slot);
            // Copies an item only when it differs, so unchanged equipment is not copied again
            // every frame.
            if (!ItemStack.m_41728_(to.m_6844_(slot), want)) {
                to.m_8061_(slot, want.m_41777_());
            }
        }
    }

    @SubscribeEvent
    public static void onPre(RenderLivingEvent.Pre<?, ?> e) {
        // Skips the nested event fired for the stand itself, and does no work while no look is
        // set.
        if (rendering || LOOKS.isEmpty()) return;
        LivingEntity shown = e.getEntity();
        NeedleAppearance look = LOOKS.get(shown.m_19879_());
        // Invisible entities keep their normal rendering and are not replaced.
        if (look == null || shown.m_20145_()) return;
        Minecraft mc = Minecraft.m_91087_();
        ClientLevel level = mc.f_91073_;
        if (level == null) return;
        Stand st = standFor(shown.m_19879_(), look, level);
        if (st == null) return;  // no buildable look: the real entity renders normally
        copyState(st, shown);

        // Draw the stand with its own renderer in place of the real entity.
        EntityRenderer renderer = mc.m_91290_().m_114382_(st.entity);
        // Cancelled before drawing, so the real entity is not drawn as well, even if the stand's
        // render fails.
        e.setCanceled(true);
        rendering = true;
        renderingFor = shown;
        try {
            // Rendered at the real entity's interpolated yaw.
            renderer.m_7392_(st.entity, Mth.m_14179_(
                    e.getPartialTick(), shown.f_19859_, shown.m_146908_()),
                    e.getPartialTick(), e.getPoseStack(), e.getMultiBufferSource(), e.getPackedLight());
        } catch (Throwable t) {
            // A stand that fails to render drops the look.
            LOOKS.remove(shown.m_19879_());
            STANDS.remove(shown.m_19879_());
        } finally {
            rendering = false;
            renderingFor = null;
        }
    }

    /** Hides the nametag while the stand of the camera entity is being drawn. */
    @SubscribeEvent
    public static void onNameTag(RenderNameTagEvent e) {
        // Only the stand of the camera entity loses its nametag; other disguised entities keep
        // theirs.
        if (rendering && renderingFor != null && renderingFor == Minecraft.m_91087_().m_91288_()) {
            e.setResult(Event.Result.DENY);
        }
    }

}
