/* Stand-in skeleton for net.neoforged.neoforge.client.event.sound.PlayStreamingSourceEvent: not yet written. */
package net.neoforged.neoforge.client.event.sound;

public class PlayStreamingSourceEvent {
}
