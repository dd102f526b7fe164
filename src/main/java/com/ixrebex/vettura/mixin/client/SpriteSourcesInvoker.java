/*
 * Lets outside code call SpriteSources' private static register, passing an id and a codec and
 * getting back the new SpriteSourceType.
 */
package com.ixrebex.vettura.mixin.client;

import com.mojang.serialization.Codec;

import net.minecraft.client.renderer.texture.atlas.SpriteSource;
import net.minecraft.client.renderer.texture.atlas.SpriteSourceType;
import net.minecraft.client.renderer.texture.atlas.SpriteSources;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

/**
 * Exposes SpriteSources' private static register(String, Codec).
 */
@Mixin(value = SpriteSources.class)
public interface SpriteSourcesInvoker
{
    @Invoker("register")
    static SpriteSourceType vettura$register(final String id, final Codec<? extends SpriteSource> codec)
    {
        // Mixin substitutes the call to register, so reaching this throw means the invoker was not
        // applied.
        throw new AssertionError();
    }
}
