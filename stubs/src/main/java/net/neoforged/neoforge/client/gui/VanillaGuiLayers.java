/* Stand-in for NeoForge 21.1's net.neoforged.neoforge.client.gui.VanillaGuiLayers: the ids of the vanilla
   HUD layers the mod places its own layers against or watches for, in vanilla draw order. */
package net.neoforged.neoforge.client.gui;

import net.minecraft.resources.ResourceLocation;

public final class VanillaGuiLayers {
    public static final ResourceLocation CAMERA_OVERLAYS = ResourceLocation.fromNamespaceAndPath("minecraft", "camera_overlays");
    public static final ResourceLocation CROSSHAIR = ResourceLocation.fromNamespaceAndPath("minecraft", "crosshair");
    public static final ResourceLocation HOTBAR = ResourceLocation.fromNamespaceAndPath("minecraft", "hotbar");
    public static final ResourceLocation EFFECTS = ResourceLocation.fromNamespaceAndPath("minecraft", "effects");

    private VanillaGuiLayers() {
    }
}
