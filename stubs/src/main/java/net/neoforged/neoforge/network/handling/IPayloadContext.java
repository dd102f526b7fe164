/* Stand-in for NeoForge 21.1's net.neoforged.neoforge.network.handling.IPayloadContext: what a payload handler is told: the player on the receiving side and a main-thread queue. */
package net.neoforged.neoforge.network.handling;

import java.util.concurrent.CompletableFuture;

import net.minecraft.world.entity.player.Player;

public interface IPayloadContext {
    /** The sender on the server; the local player on the client. */
    Player player();

    /** Runs the work on the receiving side's main thread (at once when already there). */
    CompletableFuture<Void> enqueueWork(Runnable work);
}
