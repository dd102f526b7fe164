/* Stand-in skeleton for net.minecraft.client.sounds.SoundBufferLibrary: not yet written. */
package net.minecraft.client.sounds;

public class SoundBufferLibrary {
}
