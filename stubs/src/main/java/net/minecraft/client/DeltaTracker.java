// Stand-in for Minecraft's net.minecraft.client.DeltaTracker: frame timing; Timer is the settable one Minecraft hands out.
package net.minecraft.client;

public interface DeltaTracker {
    DeltaTracker ZERO = new Fixed(0f);
    DeltaTracker ONE = new Fixed(1f);

    float getGameTimeDeltaTicks();

    float getGameTimeDeltaPartialTick(boolean runsNormally);

    float getRealtimeDeltaTicks();

    class Fixed implements DeltaTracker {
        private final float value;

        public Fixed(float value) {
            this.value = value;
        }

        @Override public float getGameTimeDeltaTicks() { return value; }
        @Override public float getGameTimeDeltaPartialTick(boolean runsNormally) { return value; }
        @Override public float getRealtimeDeltaTicks() { return value; }
    }

    /** The frame timer: a launcher sets the partial tick and tick delta it wants the next frame to see. */
    class Timer implements DeltaTracker {
        private float deltaTicks = 1f;
        private float partialTick;
        private float pausedPartialTick;
        private boolean paused;

        /**
         * Starts with fixed values that change only through the setters, where the game's timer
         * advances from the clock each frame.
         */
        public Timer() {}

        @Override
        public float getGameTimeDeltaTicks() {
            return deltaTicks;
        }

        @Override
        public float getGameTimeDeltaPartialTick(boolean runsNormally) {
            if (!runsNormally) return 1f;
            return paused ? pausedPartialTick : partialTick;
        }

        @Override
        public float getRealtimeDeltaTicks() {
            // Shares the game-time delta, where the game tracks real time apart.
            return deltaTicks;
        }

        public void setPartialTick(float partialTick) {
            this.partialTick = partialTick;
        }

        public void setDeltaTicks(float deltaTicks) {
            this.deltaTicks = deltaTicks;
        }

        public void updatePauseState(boolean paused) {
            if (paused && !this.paused) pausedPartialTick = partialTick;
            this.paused = paused;
        }
    }
}
