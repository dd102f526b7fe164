/* Stand-in for Minecraft 1.21.1's com.mojang.blaze3d.audio.Channel: holds the OpenAL source id it
   was given and accepts playback calls without touching OpenAL. */
package com.mojang.blaze3d.audio;

public class Channel {
    private final int source;
    private boolean playing;

    public Channel(int source) {
        this.source = source;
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
