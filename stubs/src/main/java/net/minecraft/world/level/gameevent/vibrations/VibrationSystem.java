// Stand-in for Minecraft's net.minecraft.world.level.gameevent.vibrations.VibrationSystem: only what this project calls.
package net.minecraft.world.level.gameevent.vibrations;

import java.util.Optional;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.gameevent.GameEvent;
import net.minecraft.world.level.gameevent.GameEventListener;
import net.minecraft.world.level.gameevent.PositionSource;
import net.minecraft.world.phys.Vec3;

public interface VibrationSystem {
    Data getVibrationData();

    User getVibrationUser();

    /** What a listener has heard: the vibration travelling to it and the candidates for the next one. */
    final class Data {
        /** Only the travel time is stored; a vibration still on its way is dropped on save. */
        public static final Codec<Data> CODEC = RecordCodecBuilder.create(i -> i.group(
                Codec.INT.optionalFieldOf("event_delay", 0).forGetter(Data::getTravelTimeInTicks)
        ).apply(i, Data::new));

        private VibrationInfo currentVibration;
        private int travelTimeInTicks;
        private final VibrationSelector selectionStrategy = new VibrationSelector();
        private boolean reloadVibrationParticle;

        public Data() {}

        private Data(int travelTimeInTicks) { this.travelTimeInTicks = travelTimeInTicks; }

        public VibrationSelector getSelectionStrategy() { return selectionStrategy; }

        public VibrationInfo getCurrentVibration() { return currentVibration; }

        public void setCurrentVibration(VibrationInfo info) { this.currentVibration = info; }

        public int getTravelTimeInTicks() { return travelTimeInTicks; }

        public void setTravelTimeInTicks(int ticks) { this.travelTimeInTicks = ticks; }

        public void decrementTravelTime() { travelTimeInTicks = Math.max(0, travelTimeInTicks - 1); }

        public boolean shouldReloadVibrationParticle() { return reloadVibrationParticle; }

        public void setReloadVibrationParticle(boolean reload) { this.reloadVibrationParticle = reload; }
    }

    /** The part of a listener that decides what it hears and reacts to it. */
    interface User {
        int getListenerRadius();

        PositionSource getPositionSource();

        boolean canReceiveVibration(ServerLevel level, BlockPos pos, Holder<GameEvent> event, GameEvent.Context context);

        void onReceiveVibration(ServerLevel level, BlockPos pos, Holder<GameEvent> event, Entity source, Entity projectileOwner, float distance);

        default TagKey<GameEvent> getListenableEvents() { return null; }

        default boolean canTriggerAvoidVibration() { return false; }

        default boolean requiresAdjacentChunksToBeTicking() { return false; }

        default int calculateTravelTimeInTicks(float distance) { return (int) Math.floor(distance); }

        default boolean isValidVibration(Holder<GameEvent> event, GameEvent.Context context) { return true; }

        default void onDataChanged() {}
    }

    /** Hands game events to a system's user and, when accepted, to its selection strategy. */
    class Listener implements GameEventListener {
        private final VibrationSystem system;

        public Listener(VibrationSystem system) { this.system = system; }

        @Override
        public PositionSource getListenerSource() { return system.getVibrationUser().getPositionSource(); }

        @Override
        public int getListenerRadius() { return system.getVibrationUser().getListenerRadius(); }

        /**
         * Event tags come from data packs, which the stand-in does not load, so the user's listenable-event tag
         * is not consulted; isValidVibration decides.
         */
        @Override
        public boolean handleGameEvent(ServerLevel level, Holder<GameEvent> event, GameEvent.Context context, Vec3 pos) {
            Data data = system.getVibrationData();
            User user = system.getVibrationUser();
            if (data.getCurrentVibration() != null) return false;
            if (!user.isValidVibration(event, context)) return false;
            Optional<Vec3> at = user.getPositionSource().getPosition(level);
            if (at.isEmpty()) return false;
            BlockPos origin = BlockPos.containing(pos);
            if (!user.canReceiveVibration(level, origin, event, context)) return false;
            float distance = (float) Math.sqrt(at.get().distanceToSqr(pos));
            data.getSelectionStrategy().addCandidate(new VibrationInfo(event, distance, pos, context.sourceEntity()), level.getGameTime());
            return true;
        }

        public static float distanceBetweenInBlocks(BlockPos a, BlockPos b) {
            return (float) Math.sqrt(a.distSqr(b));
        }
    }
}
