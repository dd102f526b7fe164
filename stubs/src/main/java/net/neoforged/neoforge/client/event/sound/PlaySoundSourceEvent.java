/* Stand-in skeleton for net.neoforged.neoforge.client.event.sound.PlaySoundSourceEvent: not yet written. */
package net.neoforged.neoforge.client.event.sound;

public class PlaySoundSourceEvent {
}
