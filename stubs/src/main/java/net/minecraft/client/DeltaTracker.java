/* Stand-in for Minecraft 1.21.1's net.minecraft.client.DeltaTracker: frame timing as an interface;
   Timer is the game's instance, whose tick delta and partial tick a launcher sets each frame. */
package net.minecraft.client;

public interface DeltaTracker {
    float getGameTimeDeltaTicks();

    float getGameTimeDeltaPartialTick(boolean runsNormally);

    final class Timer implements DeltaTracker {
        private float deltaTicks;
        private float partialTick;

        public Timer(float deltaTicks, float partialTick) {
            this.deltaTicks = deltaTicks;
            this.partialTick = partialTick;
        }

        /** Sets this frame's tick delta and partial tick (launcher/test hook). */
        public void set(float deltaTicks, float partialTick) {
            this.deltaTicks = deltaTicks;
            this.partialTick = partialTick;
        }

        @Override
        public float getGameTimeDeltaTicks() {
            return deltaTicks;
        }

        @Override
        public float getGameTimeDeltaPartialTick(boolean runsNormally) {
            return partialTick;
        }
    }
}
