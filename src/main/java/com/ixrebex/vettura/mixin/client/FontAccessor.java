/*
 * Mixin accessor exposing Font's fonts field, the function that maps a font ResourceLocation to
 * its FontSet, so callers can look up glyph sets directly.
 */
package com.ixrebex.vettura.mixin.client;

import java.util.function.Function;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.font.FontSet;
import net.minecraft.resources.ResourceLocation;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(Font.class)
public interface FontAccessor {
    @Accessor("fonts")
    Function<ResourceLocation, FontSet> vettura$fonts();
}
