// Stand-in for the host (PlayerAnimator), not its code: the player animations from the resources
// (assets/<namespace>/player_animation/<name>.json), read when first asked for. Only the timing is read: the
// length (emote "endTick", or GeckoLib-style "animation_length" in seconds) and whether it loops.
package dev.kosmx.playerAnim.minecraftApi;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import dev.kosmx.playerAnim.core.data.KeyframeAnimation;

import net.minecraft.resources.ResourceLocation;

public final class PlayerAnimationRegistry {
    private static final Map<ResourceLocation, KeyframeAnimation> LOADED = new HashMap<>();
    private static final Pattern END_TICK = Pattern.compile("\"endTick\"\\s*:\\s*(\\d+)");
    private static final Pattern LENGTH = Pattern.compile("\"animation_length\"\\s*:\\s*([0-9.]+)");
    private static final Pattern LOOP = Pattern.compile("\"(?:isLoop|loop)\"\\s*:\\s*\"?(true|loop)");

    private PlayerAnimationRegistry() {}

    /** getAnimation: the animation of that name, or null when there is no such resource. */
    public static KeyframeAnimation getAnimation(ResourceLocation id) {
        return LOADED.computeIfAbsent(id, PlayerAnimationRegistry::load);
    }

    private static KeyframeAnimation load(ResourceLocation id) {
        String path = "assets/" + id.m_135827_() + "/player_animation/" + id.m_135815_() + ".json";
        try (InputStream in = PlayerAnimationRegistry.class.getClassLoader().getResourceAsStream(path)) {
            if (in == null) return null;
            String json = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            Matcher end = END_TICK.matcher(json), seconds = LENGTH.matcher(json);
            int endTick = end.find() ? Integer.parseInt(end.group(1))
                    : seconds.find() ? Math.round(Float.parseFloat(seconds.group(1)) * 20) : 0;
            return new KeyframeAnimation(id.toString(), endTick, LOOP.matcher(json).find());
        } catch (IOException e) {
            return null;
        }
    }
}
