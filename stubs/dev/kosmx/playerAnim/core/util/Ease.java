// Stand-in for the host (PlayerAnimator), not its code: the easing of a fade (it shapes blending weights only,
// and posing is inert).
package dev.kosmx.playerAnim.core.util;

/**
 * PlayerAnimator's Ease has more curves.
 */
public enum Ease { INOUTSINE }
