/* Stand-in skeleton for net.minecraft.client.sounds.AudioStream: not yet written. */
package net.minecraft.client.sounds;

public interface AudioStream {
}
