/* Stand-in skeleton for net.minecraft.client.sounds.JOrbisAudioStream: not yet written. */
package net.minecraft.client.sounds;

public class JOrbisAudioStream {
}
