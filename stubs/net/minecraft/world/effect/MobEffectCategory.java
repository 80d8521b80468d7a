// Stand-in for the host (Minecraft), not its code: beneficial, harmful or neutral.
package net.minecraft.world.effect;

/**
 * The host's values also carry a tooltip colour; these carry none.
 */
public enum MobEffectCategory { BENEFICIAL, HARMFUL, NEUTRAL }
