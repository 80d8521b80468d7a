package net.fendaza.addon;

/** The kit set-up is in {@link KitSteps}; this name stays only for PaperManipulationTest, which still imports it. */
final class KitScene extends KitSteps {
    private KitScene() {}
}
