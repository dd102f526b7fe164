/* Stand-in for Minecraft 1.21.1's net.minecraft.sounds.SoundSource: the volume categories sounds are played in. */
package net.minecraft.sounds;

public enum SoundSource {
    MASTER("master"), MUSIC("music"), RECORDS("record"), WEATHER("weather"), BLOCKS("block"), HOSTILE("hostile"),
    NEUTRAL("neutral"), PLAYERS("player"), AMBIENT("ambient"), VOICE("voice");

    private final String name;

    SoundSource(final String name) {
        this.name = name;
    }

    public String getName() { return name; }
}
