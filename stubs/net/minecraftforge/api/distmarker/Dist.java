// Stand-in for the host (Forge), not its code: the physical side; the stand-in runs the client.
package net.minecraftforge.api.distmarker;

public enum Dist { CLIENT, DEDICATED_SERVER }
