package net.fendaza.addon.mixin;

/**
 * Lets the addon turn off the Nen Master's aura, e.g. while its Hatsu is forced off.
 */
public interface NenMasterAccess {

    /** Whether the aura is up. */
    boolean hxh$isNenActive();

    /** Drops the aura. */
    void hxh$deactivateNenAura();
}
