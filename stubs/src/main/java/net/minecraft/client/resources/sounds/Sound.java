/* Stand-in skeleton for net.minecraft.client.resources.sounds.Sound: not yet written. */
package net.minecraft.client.resources.sounds;

public class Sound {
}
