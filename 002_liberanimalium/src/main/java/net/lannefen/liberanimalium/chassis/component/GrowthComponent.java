package net.lannefen.liberanimalium.chassis.component;

import net.lannefen.liberanimalium.chassis.FaunaBase;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.Pose;

/**
 * The growth profile: stage and progress toward the next stage, recalculating stats and
 * dimensions as the body matures. Also drives the spawn-in scale-up.
 */
public class GrowthComponent implements IFaunaComponent {
    /** Ticks the spawn-in scale-up plays. */
    public static final int SPAWN_ANIMATION_DURATION = 30;

    protected FaunaBase body;
    private int progress; // server-side clock toward the next stage

    @Override public void onAttach(FaunaBase host) { this.body = host; }

    @Override
    public void serverTick() {
        handleGrowth();
        // The spawn-in scale-up counts down on the server.
        if (getSpawnScaleTicks() > 0) setSpawnScaleTicks(getSpawnScaleTicks() - 1);
    }

    @Override
    public void save(CompoundTag tag) {
        tag.putInt("GrowthStage", getGrowthStage());
        tag.putInt("GrowthProgress", getGrowthProgress());
        tag.putInt("SpawnScaleTicks", getSpawnScaleTicks());
    }

    @Override
    public void load(CompoundTag tag) {
        // Each key is optional, so a missing key keeps the current value; restoring the stage also
        // refreshes dimensions and stats.
        if (tag.contains("GrowthStage")) setGrowthStage(tag.getInt("GrowthStage"));
        if (tag.contains("GrowthProgress")) setGrowthProgress(tag.getInt("GrowthProgress"));
        if (tag.contains("SpawnScaleTicks")) setSpawnScaleTicks(tag.getInt("SpawnScaleTicks"));
    }

    // ================= MATURATION LOGIC =================

    public void handleGrowth() {
        // Stage 2 is the adult stage, the same boundary isBaby uses, so progress stops counting
        // once grown.
        if (getGrowthStage() >= 2) return; // fully grown / adult
        // Progress counts on the server; the synched copy is refreshed every 20 ticks and on
        // each stage-up.
        progress++;
        // Reaching growthTicksPerStage moves up one stage and resets both the local clock and the
        // synched copy to 0.
        if (progress >= body.growthTicksPerStage()) {
            setGrowthStage(getGrowthStage() + 1);
            setGrowthProgress(0);
        } else if (progress % 20 == 0) body.getEntityData().set(FaunaBase.getGrowthProgressData(), progress);
    }

    public int getGrowthStage() { return body.getEntityData().get(FaunaBase.getGrowthStageData()); }

    public void setGrowthStage(int stage) {
        body.getEntityData().set(FaunaBase.getGrowthStageData(), stage);
        // Dimensions and stats follow the stage, so every stage write, including one from load,
        // recomputes both.
        body.refreshDimensions();
        body.recalculateStats();
    }

    // The client reads the synched copy; the server returns its own clock.
    public int getGrowthProgress() {
        return body.level().isClientSide() ? body.getEntityData().get(FaunaBase.getGrowthProgressData()) : progress;
    }
    public void setGrowthProgress(int progress) {
        this.progress = progress;
        body.getEntityData().set(FaunaBase.getGrowthProgressData(), progress);
    }

    // Remaining ticks of the spawn-in scale-up, kept in synched data so the client can read it.
    public int getSpawnScaleTicks() { return body.getEntityData().get(FaunaBase.getSpawnScaleTicksData()); }
    public void setSpawnScaleTicks(int ticks) { body.getEntityData().set(FaunaBase.getSpawnScaleTicksData(), ticks); }

    /** Starts the spawn-in scale-up ({@link #SPAWN_ANIMATION_DURATION} ticks). */
    public void startSpawnAnimation() {
        setSpawnScaleTicks(SPAWN_ANIMATION_DURATION);
    }

    public boolean isBaby() {
        return getGrowthStage() < 2;
    }

    /** Dimensions for the current growth stage, scaled by the body's {@code bodyScale}. */
    public EntityDimensions getDimensions(Pose pPose) {
        // The per-stage dimensions are multiplied by bodyScale, so a scale of 1.5 makes every
        // stage 1.5 times wider and taller.
        return body.dimensionsAtStage(getGrowthStage()).scale(body.bodyScale());
    }
}
