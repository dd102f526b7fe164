/* Stand-in for Minecraft 1.21.1's com.mojang.blaze3d.audio.Channel: holds the OpenAL source id it
   was given and accepts playback calls without touching OpenAL. Implements the mod's mixin accessor
   so the source id can be read as in game. */
package com.mojang.blaze3d.audio;

import com.ixrebex.vettura.mixin.client.SoundChannelAccessor;

public class Channel implements SoundChannelAccessor {
    private final int source;
    private boolean playing;

    public Channel(int source) {
        this.source = source;
    }

    @Override
    public int vettura$source() {
        return source;
    }

    public void play() {
        playing = true;
    }

    public void stop() {
        playing = false;
    }

    public boolean playing() {
        return playing;
    }
}
