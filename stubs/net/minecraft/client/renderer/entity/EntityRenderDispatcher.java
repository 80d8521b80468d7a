// Stand-in for the host (Minecraft), not its code: the renderers built at registration, by entity type, plus the
// player renderers by skin model; it answers which renderer an entity has, draws an entity through it and keeps
// what the last frame drew.
package net.minecraft.client.renderer.entity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.player.PlayerRenderer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.phys.Vec3;

public class EntityRenderDispatcher {
    private final Map<EntityType<?>, EntityRenderer<?>> renderers = new HashMap<>();
    private final Map<String, PlayerRenderer> skins = new HashMap<>();
    private final List<Entity> drawn = new ArrayList<>();

    /** getRenderer: a client player gets the renderer of its skin model, any other entity that of its type (or null). */
    @SuppressWarnings("unchecked")
    public <T extends Entity> EntityRenderer<? super T> m_114382_(T entity) {
        if (entity instanceof AbstractClientPlayer player) {
            PlayerRenderer r = skins.get(player.m_108564_());
            return (EntityRenderer<? super T>) (r != null ? r : skins.get("default"));
        }
        return (EntityRenderer<? super T>) renderers.get(entity.m_6095_());
    }

    /** render: the entity's renderer at the given offset from the camera (drawing itself is inert). */
    public <E extends Entity> void m_114384_(E entity, double x, double y, double z, float yaw, float partialTick,
            PoseStack pose, MultiBufferSource buffers, int light) {
        EntityRenderer<? super E> r = m_114382_(entity);
        if (r == null) return;
        Vec3 offset = r.m_7860_(entity, partialTick);
        pose.m_85836_();
        pose.m_85837_(x + offset.f_82479_, y + offset.f_82480_, z + offset.f_82481_);
        // A living renderer counts its entity as drawn once RenderLivingEvent.Pre lets it be drawn.
        if (!(r instanceof LivingEntityRenderer)) drawn.add(entity);
        // Unlike Minecraft's dispatcher, this stub draws no shadow, fire or hitbox around the
        // renderer's own render.
        r.m_7392_(entity, yaw, partialTick, pose, buffers, light);
        pose.m_85849_();
    }

    /** getPackedLightCoords: the light at the entity's block. */
    public <E extends Entity> int m_114394_(E entity, float partialTick) {
        return LevelRenderer.m_109541_(entity.m_9236_(), entity.m_20183_());
    }

    /** The renderers made at registration: by entity type, and the player renderers by skin model. */
    public Map<EntityType<?>, EntityRenderer<?>> standinRenderers() {
        return renderers;
    }

    public Map<String, PlayerRenderer> standinSkins() {
        return skins;
    }

    /** The entities the last frame drew, in order. */
    public List<Entity> standinDrawn() {
        return drawn;
    }
}
