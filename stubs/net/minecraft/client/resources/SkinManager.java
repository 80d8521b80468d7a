// Stand-in for the host (Minecraft), not its code: reads skin and cape textures from a profile's "textures"
// property (Base64 JSON) and names the texture each one is loaded under (textures themselves are inert).
package net.minecraft.client.resources;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.EnumMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.mojang.authlib.GameProfile;
import com.mojang.authlib.minecraft.MinecraftProfileTexture;
import com.mojang.authlib.properties.Property;

import net.minecraft.resources.ResourceLocation;

public class SkinManager {
    private static final Pattern TEXTURE = Pattern.compile(
            "\"(SKIN|CAPE|ELYTRA)\"\\s*:\\s*\\{\\s*\"url\"\\s*:\\s*\"([^\"]+)\"(?:\\s*,\\s*\"metadata\"\\s*:\\s*\\{\\s*\"model\"\\s*:\\s*\"([^\"]+)\")?");

    /** getInsecureSkinInformation: the textures the profile's first "textures" property names. */
    public Map<MinecraftProfileTexture.Type, MinecraftProfileTexture> m_118815_(GameProfile profile) {
        Map<MinecraftProfileTexture.Type, MinecraftProfileTexture> textures = new EnumMap<>(MinecraftProfileTexture.Type.class);
        for (Property property : profile.getProperties().get("textures")) {
            String json;
            try {
                json = new String(Base64.getDecoder().decode(property.getValue()), StandardCharsets.UTF_8);
            } catch (IllegalArgumentException e) {
                return textures;
            }
            // This stub reads "url" only when it comes first and "model" only as the first
            // metadata key; Minecraft parses the JSON in any order.
            Matcher m = TEXTURE.matcher(json);
            while (m.find()) {
                Map<String, String> metadata = m.group(3) == null ? Map.of() : Map.of("model", m.group(3));
                textures.put(MinecraftProfileTexture.Type.valueOf(m.group(1)), new MinecraftProfileTexture(m.group(2), metadata));
            }
            break;
        }
        return textures;
    }

    /** registerTexture: the name the texture is kept under, from its hash. */
    public ResourceLocation m_118825_(MinecraftProfileTexture texture, MinecraftProfileTexture.Type type) {
        String kind = type.name().toLowerCase(Locale.ROOT);
        return new ResourceLocation("minecraft", kind + "s/" + texture.getHash().toLowerCase(Locale.ROOT));
    }
}
