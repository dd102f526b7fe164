/* Stand-in for NeoForge 21.1's net.neoforged.fml.event.lifecycle.FMLClientSetupEvent: the client setup step on the
   mod bus. Work handed to enqueueWork waits until the launcher runs it on the main thread after the post, in order,
   as FML's deferred work queue does; a task that throws stops the start. */
package net.neoforged.fml.event.lifecycle;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;

public class FMLClientSetupEvent extends Event implements IModBusEvent {
    private final List<Runnable> work = new ArrayList<>();

    public CompletableFuture<Void> enqueueWork(Runnable work) {
        CompletableFuture<Void> done = new CompletableFuture<>();
        this.work.add(() -> {
            work.run();
            done.complete(null);
        });
        return done;
    }

    /** Runs the queued work in order (launcher hook). */
    public void runQueuedWork() {
        for (Runnable task : work) task.run();
        work.clear();
    }
}
