/*
 * Reads and writes BlendMode's private static lastApplied field from outside the class through
 * static accessors.
 */
package com.ixrebex.vettura.mixin.client;

import com.mojang.blaze3d.shaders.BlendMode;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/**
 * Exposes BlendMode's private static "lastApplied" tracker.
 */
@Mixin(value = BlendMode.class)
public interface BlendModeAccessor
{
    @Accessor("lastApplied")
    static BlendMode vettura$lastApplied()
    {
        // Mixin replaces this body with the field access, so the throw only fires if the accessor
        // was not applied.
        throw new AssertionError();
    }

    @Accessor("lastApplied")
    static void vettura$setLastApplied(BlendMode value)
    {
        throw new AssertionError();
    }
}
