/*
 * Exposes the OpenAL source id held inside a sound Channel, so client code can reach that source
 * directly through vettura$source().
 */
package com.ixrebex.vettura.mixin.client;

import com.mojang.blaze3d.audio.Channel;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/** Доступ к OpenAL-source звукового канала. */
@Mixin(Channel.class)
public interface SoundChannelAccessor {
    @Accessor("source")
    int vettura$source();
}
