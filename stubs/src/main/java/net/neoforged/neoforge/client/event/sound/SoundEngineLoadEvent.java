/* Stand-in skeleton for net.neoforged.neoforge.client.event.sound.SoundEngineLoadEvent: not yet written. */
package net.neoforged.neoforge.client.event.sound;

public class SoundEngineLoadEvent {
}
