/*
 * Dispatches the player's Nen abilities by string id and handles the Ten and Ren toggles on the
 * server. A static map, filled when the class loads with combat actions, the two toggles and the
 * chain abilities, is run through execute. Ten gives regeneration scaled by hatsu level. Ren
 * spawns an AuraEntity tracked per player UUID in ACTIVE_AURAS and adds jump boost, sound and an
 * animation. Both toggles read and write the Combat state from CombatManager and then send
 * PacketSyncNenStatus so the client HUD matches. Aura colour is rolled once and kept in the
 * player's persistent data.
 */
package net.fendaza.abilities;

import java.util.HashMap;
import java.util.Random;
import java.util.UUID;
import java.util.function.Consumer;

import net.fendaza.addon.ChainAbilities;
import net.fendaza.addon.HxHSounds;
import net.fendaza.addon.NenAddonData;
import net.fendaza.addon.NenGameRules;
import net.fendaza.addon.NenRarity;
import net.fendaza.addon.Tuning;
import net.fendaza.entity.ModEntities;
import net.fendaza.entity.custom.AuraEntity;
import net.fendaza.networking.ModMessages;
import net.fendaza.networking.PacketSyncAnimation;
import net.fendaza.networking.PacketSyncAuraColor;
import net.fendaza.networking.PacketSyncNenStatus;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

public class AbilityRegistry {
    /**
     * Maps ability ids to handlers. A later put with an existing id replaces the earlier entry, so
     * registration order decides which handler wins.
     */
    private static final HashMap<String, Consumer<ServerPlayer>> ABILITIES = new HashMap<>();
    /**
     * Holds at most one aura per player UUID. Entries are added and removed only inside toggleRen.
     */
    private static final HashMap<UUID, AuraEntity> ACTIVE_AURAS = new HashMap<>();
    /**
     * Fixed ids let the modifiers be removed by id. Changing them would leave modifiers already
     * applied under the old ids in place.
     */
    private static final UUID TEN_ARMOR_UUID = UUID.fromString("11111111-2222-3333-4444-555555555555");
    private static final UUID TEN_TOUGHNESS_UUID = UUID.fromString("22222222-3333-4444-5555-666666666666");
    public static final UUID REN_SPEED_UUID = UUID.fromString("33333333-4444-5555-6666-777777777777");

    static {
        // Each handler looks up the Combat when it is called, so it always acts on the current
        // state for that player entity.
        ABILITIES.put("nen_attack", player -> CombatManager.get(player).performAttack());
        ABILITIES.put("nen_strong", player -> CombatManager.get(player).chargeStrongAttack());
        ABILITIES.put("nen_strong_release", player -> CombatManager.get(player).releaseStrongAttack());
        ABILITIES.put("nen_barrage", player -> CombatManager.get(player).handleBarrage());

        ABILITIES.put("ten_toggle", player -> {
            Combat stats = CombatManager.get(player);
                    // Passing the negated current state makes this a toggle.
                    toggleTen(player, !stats.isTenActive());
        });

        ABILITIES.put("ren_toggle", player -> {
            Combat stats = CombatManager.get(player);
            toggleRen(player, !stats.isAuraActive());
        });
        // ChainAbilities receives the live map and runs after the built-ins, so any id it reuses
        // overrides them.
        ChainAbilities.registerAll(ABILITIES);
    }

    /**
     * An unknown id is only printed to standard output and nothing else happens.
     */
    public static void execute(String id, ServerPlayer player) {
        if (ABILITIES.containsKey(id)) {
            ABILITIES.get(id).accept(player);
        }else{
            System.out.println("LOG ERROR: Ability " + id + " not found!");
        }
    }

    public static void toggleTen(Player player, boolean active) {
        applyTen(player, active, false);
    }

    /**
     * quiet suppresses the status text, particle and animation packet, but never the regeneration
     * or the status sync. Returning early when the state already matches makes repeated calls
     * harmless. The flag is set before the side check, so it flips on either side.
     */
    public static void applyTen(Player player, boolean active, boolean quiet) {
        Level level = player.m_9236_();
        Combat stats = CombatManager.get(player);
        if (stats.isTenActive() == active) return;

        stats.setTenActive(active);

        if (active) {
            if (!level.f_46443_) { // Server Logic
                if (!quiet) {
                    player.m_5661_(Component.m_237113_("§aTen: On"), true);
                    ((ServerLevel) level).m_8767_(ParticleTypes.f_123747_, player.m_20185_(), player.m_20186_() + 1, player.m_20189_(), 1, 0, 0, 0, 0);

                    // Force tracking sync
                    ModMessages.sendToPlayersTrackingEntityAndSelf(
                            new PacketSyncAnimation(player.m_20148_(), "aura_up", false), player
                    );
                }

                int hatsuLvl = stats.getHatsuLevel();
                // Hatsu 0–19 gives amplifier 0 (Regeneration I). Hatsu 20 or more gives 1
                // (Regeneration II); for example, 45 / 20 = 2 is capped to 1 by min.
                int regenAmplifier = Math.min(1, hatsuLvl / 20); // Regeneration I, or II for High Hatsu
                // Lasts 400 ticks (20 seconds), without ambient styling or particles but with its
                // icon shown.
                player.m_7292_(new MobEffectInstance(MobEffects.f_19605_, 400, regenAmplifier, false, false, true));

                if (player instanceof ServerPlayer serverPlayer) {
                    // Sent after setTenActive, so the packet carries the new Ten state.
                    ModMessages.sendToPlayer(new PacketSyncNenStatus(
                            stats.hasNenUnlocked(),
                            stats.getNenType(),
                            stats.isTenActive(),
                            stats.isAuraActive()
                    ), serverPlayer);
                }
            }
        } else {
            if (!level.f_46443_) {
                if (!quiet) {
                    player.m_5661_(Component.m_237113_("§cTen: Off"), true);
                }

                // 1. SAFETY CHECK: Only remove modifiers if the attribute exists
                AttributeInstance armorAttr = player.m_21051_(Attributes.f_22284_);
                // Removing by id does nothing when no modifier with that id is present.
                if (armorAttr != null) armorAttr.m_22120_(TEN_ARMOR_UUID);

                AttributeInstance toughnessAttr = player.m_21051_(Attributes.f_22285_);
                if (toughnessAttr != null) toughnessAttr.m_22120_(TEN_TOUGHNESS_UUID);

                // 2. REMOVE EFFECT: Drop the Ten regeneration
                player.m_21195_(MobEffects.f_19605_);

                // 3. SYNC: Keep this even if quiet so the HUD shows status
                if (player instanceof ServerPlayer serverPlayer) {
                    ModMessages.sendToPlayer(new PacketSyncNenStatus(
                            stats.hasNenUnlocked(),
                            stats.getNenType(),
                            stats.isTenActive(),
                            stats.isAuraActive()
                    ), serverPlayer);
                }
            }
        }
    }
    /**
     * Does nothing when the player has no tracked aura.
     */
    public static void setActiveAuraScale(Player player, float scale) {
        AuraEntity aura = ACTIVE_AURAS.get(player.m_20148_());
        if (aura != null) {
            aura.setAuraScale(scale);
        }
    }
    /**
     * The off path clears the flag on either side. The on path sets it only on the server after
     * spawning the aura, so a client-side call with true changes nothing.
     */
    public static void toggleRen(Player player, boolean active) {
        Level level = player.m_9236_();
        UUID uuid = player.m_20148_();
        Combat stats = CombatManager.get(player);

        if (stats.isAuraActive() == active) return;

        if (!active) {
            // --- 1. DISABLE REN (Turning Off) ---
            // Standardize the cleanup here so it works regardless of caller
            if (ACTIVE_AURAS.containsKey(uuid)) {
                AuraEntity aura = ACTIVE_AURAS.get(uuid);
                if (aura != null) aura.m_146870_();
                ACTIVE_AURAS.remove(uuid);
            }

            stats.setAuraActive(false);

            if (!level.f_46443_) {
                player.m_5661_(Component.m_237113_("§cRen: Off"), true);
                AttributeInstance speedAttr = player.m_21051_(Attributes.f_22279_);
                if (speedAttr != null) speedAttr.m_22120_(REN_SPEED_UUID);
                player.m_21195_(MobEffects.f_19603_); // Remove Jump Boost

                if (player instanceof ServerPlayer serverPlayer) {
                    ModMessages.sendToPlayer(new PacketSyncNenStatus(
                            stats.hasNenUnlocked(), stats.getNenType(),
                            stats.isTenActive(), stats.isAuraActive()
                    ), serverPlayer);
                }
            }
        } else {
            // Ren needs at least 5 energy, but none is spent here.
            if (stats.getCurrentEnergy() < 5.0f) {
                if (!level.f_46443_) player.m_5661_(Component.m_237113_("§cNot enough energy to activate Ren!"), true);
                return;
            }

            if (!level.f_46443_) {
                // Discards any aura still tracked for this player before a new one replaces it.
                if (ACTIVE_AURAS.containsKey(uuid)) {
                    AuraEntity oldAura = ACTIVE_AURAS.remove(uuid);
                    if (oldAura != null) oldAura.m_146870_();
                }

                AuraEntity aura = new AuraEntity(ModEntities.AURA_ENTITY.get(), level);
                // The aura starts at the player's position and is linked to its owner.
                aura.m_6034_(player.m_20185_(), player.m_20186_(), player.m_20189_());
                aura.setOwner(player);

                // Sync Color
                int currentColor = getOrCreatePlayerAuraColor(player);
                // The stored colour is 1-based, with 0 meaning none yet, while the aura takes a
                // 0-based index: a stored 3 becomes index 2.
                aura.setAuraColorIndex(currentColor - 1);
                aura.setAuraType(0);

                // Sync Scale
                aura.setAuraScale(NenAddonData.get(player).renScale());
                aura.setIntroScale(NenAddonData.get(player).renIntroScale());

                // Tracking and the active flag are set only after the entity is added to the
                // level.
                level.m_7967_(aura);
                ACTIVE_AURAS.put(uuid, aura);
                stats.setAuraActive(true);

                // --- HATSU SCALING LOGIC ---
                int hatsuLvl = stats.getHatsuLevel();

                // Clear any old speed modifier
                AttributeInstance speedAttr = player.m_21051_(Attributes.f_22279_);
                // Any speed modifier left under REN_SPEED_UUID is dropped here.
                if (speedAttr != null) {
                    speedAttr.m_22120_(REN_SPEED_UUID);
                }

                // --- JUMP BOOST LOGIC ---
                // 15 levels of Hatsu = 1 level of Jump Boost
                int jumpAmplifier = hatsuLvl / 15; // 0=I, 1=II, 2=III, 3=IV

                // Hatsu 14 gives amplifier 0 (Jump I), 15 gives 1, and 45 gives 3 (Jump IV); there
                // is no cap. The duration of 999999 ticks makes it last until Ren off removes it.
                player.m_7292_(new MobEffectInstance(MobEffects.f_19603_, 999999, jumpAmplifier, false, false, true));

                // --- FX AND SOUND ---
                ((ServerLevel) level).m_8767_(ParticleTypes.f_123747_, player.m_20185_(), player.m_20186_() + 1, player.m_20189_(), 1, 0, 0, 0, 0);
                // The louder sound is chosen once renScale reaches Tuning.REN_BIG_SOUND_SIZE.
                boolean bigRen = NenAddonData.get(player).renScale() >= Tuning.REN_BIG_SOUND_SIZE;
                level.m_5594_(null, player.m_20183_(), bigRen ? HxHSounds.REN_BIG.get() : HxHSounds.REN.get(), SoundSource.PLAYERS, 1f, 1f);

                player.m_5661_(Component.m_237113_("§bRen: On"), true);

                // Sent to trackers as well, so other players see the aura-up animation.
                ModMessages.sendToPlayersTrackingEntityAndSelf(
                        new PacketSyncAnimation(player.m_20148_(), "aura_up", false), player
                );

                if (player instanceof ServerPlayer serverPlayer) {
                    ModMessages.sendToPlayer(new PacketSyncNenStatus(
                            stats.hasNenUnlocked(), stats.getNenType(),
                            stats.isTenActive(), stats.isAuraActive()
                    ), serverPlayer);
                }
            }
        }
    }

    /**
     * A stored 0 is treated as no colour yet. The rolled value is written back, so later calls
     * return the same colour. Rare colours are allowed only when the level has a server and the
     * gamerule is on.
     */
    public static int getOrCreatePlayerAuraColor(Player player) {
        int color = player.getPersistentData().m_128451_("HxHCraft_PermanentAuraColor");
        if (color == 0) {
            // Check if rare colours gamerule is on
            boolean rare = player.m_9236_().m_7654_() != null
                    && player.m_9236_().m_7654_().m_129900_().m_46207_(NenGameRules.RARE_COLOURS);
            color = NenRarity.rollColour(new Random(), rare);
            player.getPersistentData().m_128405_("HxHCraft_PermanentAuraColor", color);
        }
        return color;
    }

    /**
     * Sends the stored value without rolling one, so it can send 0 before
     * getOrCreatePlayerAuraColor has run.
     */
    public static void syncAuraColor(ServerPlayer player) {
        int color = player.getPersistentData().m_128451_("HxHCraft_PermanentAuraColor");
        ModMessages.sendToPlayer(new PacketSyncAuraColor(color), player);
    }

    public static void updateActiveAuraColor(Player player) {
        UUID uuid = player.m_20148_();
        if (ACTIVE_AURAS.containsKey(uuid)) {
            AuraEntity aura = ACTIVE_AURAS.get(uuid);

            // Check if aura is not null AND if it is currently alive in the world
            if (aura != null && aura.m_6084_()) {
                // Uses the same 1-based to 0-based shift as toggleRen.
                int newColor = getOrCreatePlayerAuraColor(player) - 1;
                aura.setAuraColorIndex(newColor);
            }
        }
    }

    public static boolean isRenActive(Player player) {
        // Uses Combat.get rather than CombatManager.get and returns false when that gives null.
        Combat combat = Combat.get(player);
        return combat != null && combat.isAuraActive();
    }
}
