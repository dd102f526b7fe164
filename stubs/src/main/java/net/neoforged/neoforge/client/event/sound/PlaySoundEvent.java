/* Stand-in skeleton for net.neoforged.neoforge.client.event.sound.PlaySoundEvent: not yet written. */
package net.neoforged.neoforge.client.event.sound;

public class PlaySoundEvent {
}
