/* Stand-in for Minecraft 1.21.1's net.minecraft.client.sounds.SoundBufferLibrary: opens sound files
   from the resource manager as decoded Ogg streams; no OpenAL buffers are made. */
package net.minecraft.client.sounds;

import java.io.IOException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceProvider;

public class SoundBufferLibrary {
    private final ResourceProvider resourceManager;

    public SoundBufferLibrary(ResourceProvider resourceManager) {
        this.resourceManager = resourceManager;
    }

    public CompletableFuture<AudioStream> getStream(ResourceLocation location, boolean looping) {
        return CompletableFuture.supplyAsync(() -> {
            try {
                return new JOrbisAudioStream(resourceManager.open(location));
            } catch (IOException e) {
                throw new CompletionException(e);
            }
        });
    }
}
