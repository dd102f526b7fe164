/* Stand-in for NeoForge 21.1's net.neoforged.neoforge.client.extensions.common.IClientItemExtensions: an
   item's client hooks; the mod supplies its own item renderer. */
package net.neoforged.neoforge.client.extensions.common;

import javax.annotation.Nullable;

import net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer;

public interface IClientItemExtensions {
    /** The renderer for items with a custom model; the stand-in has no vanilla one, so null. */
    @Nullable
    default BlockEntityWithoutLevelRenderer getCustomRenderer() {
        return null;
    }
}
