/* Stand-in skeleton for net.minecraft.sounds.SoundEvent: not yet written. */
package net.minecraft.sounds;

public class SoundEvent {
}
