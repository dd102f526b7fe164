/* Stand-in for NeoForge 21.1's net.neoforged.neoforge.client.event.sound.SoundEngineLoadEvent: posted when
   the sound engine (re)loads. */
package net.neoforged.neoforge.client.event.sound;

import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;

public class SoundEngineLoadEvent extends Event implements IModBusEvent {
    public SoundEngineLoadEvent() {
    }
}
