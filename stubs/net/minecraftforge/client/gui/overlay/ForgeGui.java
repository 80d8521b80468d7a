// Stand-in for the host (Forge), not its code: the in-game gui an overlay receives (the overlays here ask nothing of it).
package net.minecraftforge.client.gui.overlay;

public class ForgeGui {
}
