// Stand-in for the host (Forge), not its code: which way a message travels.
package net.minecraftforge.network;

/**
 * Only the two play directions here; Forge also has the login ones.
 */
public enum NetworkDirection { PLAY_TO_SERVER, PLAY_TO_CLIENT }
