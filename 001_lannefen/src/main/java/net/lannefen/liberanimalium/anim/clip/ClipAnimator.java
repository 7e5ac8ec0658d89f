package net.lannefen.liberanimalium.anim.clip;

import com.mojang.blaze3d.Blaze3D;

import net.lannefen.liberanimalium.anim.core.clip.Clip;
import net.lannefen.liberanimalium.anim.core.clip.ClipReader;
import net.lannefen.liberanimalium.anim.core.molang.Molang;
import net.lannefen.liberanimalium.anim.core.rig.Rig;
import net.lannefen.liberanimalium.anim.core.rig.Skeleton;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.entity.Entity;

/**
 * Drives a {@link ClipPlayer} for one entity: keeps the animation clock, publishes the world
 * {@code query.*} values, and settles the pose of the rig handed in through {@link #useRig}.
 *
 * <p>The driven {@link Skeleton} holds the pose, and {@link BoneMemory} holds what the player
 * remembers between frames. Both are rebuilt only when the rig changes.
 *
 * <p>The consumer supplies {@link #clips}; code-driven animation can be added in
 * {@link #setCustomAnimations}.
 */
public abstract class ClipAnimator<T extends Entity> {

    /**
     * These variables are static, so each animate call republishes them for the entity being
     * animated before its layers sample them.
     */
    private static final Molang.Variable LIFE_TIME = Molang.variable("query.life_time");
    private static final Molang.Variable FRAME_ALPHA = Molang.variable("query.frame_alpha");
    private static final Molang.Variable TIME_OF_DAY = Molang.variable("query.time_of_day");
    private static final Molang.Variable MOON_PHASE = Molang.variable("query.moon_phase");
    private static final Molang.Variable DAY = Molang.variable("query.day");
    private static final Molang.Variable TIME_STAMP = Molang.variable("query.time_stamp");

    private final ClipPlayer player = new ClipPlayer();
    private final double resetTicks;

    private Skeleton skeleton;
    private BoneMemory memory;

    private double animTime;
    private double lastRenderTick;
    private boolean wasPaused;
    /**
     * The first tick seeds lastRenderTick, so the first delta is 0 rather than the whole time
     * since the clock began.
     */
    private boolean started;

    /**
     * @param resetTicks how long a bone eases back to rest once nothing drives it, in ticks
     */
    protected ClipAnimator(double resetTicks) {
        this.resetTicks = resetTicks;
    }

    /** Layers, transitions and clip playback — re-target clips and masks here. */
    public ClipPlayer player() {
        return player;
    }

    /** The driven entity's live rig, or {@code null} before the first rig is handed in. */
    public Skeleton skeleton() {
        return skeleton;
    }

    /** What the player remembers between frames, or {@code null} without a rig. */
    public BoneMemory memory() {
        return memory;
    }

    /**
     * Point this animator at {@code rig} — the rig the consumer resolved for <em>this</em> entity.
     *
     * <p>The driven {@link Skeleton} persists, so a rig that is the same instance as last frame
     * costs one identity check and nothing else. Only a <em>different</em> rig pays: a new
     * {@link Skeleton} and the {@link BoneMemory} sized to it.
     */
    public void useRig(Rig rig) {
        if (rig == null) {
            // No rig: drop the skeleton and its memory.
            skeleton = null;
            memory = null;
            return;
        }
        // If this is the same rig instance, the pose, eases and layer starts carry over unchanged.
        if (skeleton != null && skeleton.rig() == rig) return;

        // A different rig starts from rest, with a fresh memory sized to its bones.
        skeleton = new Skeleton(rig);
        memory = new BoneMemory(skeleton);
    }

    /** The clips available to {@code entity}, or {@code null} if it has none. */
    protected abstract ClipReader.ClipFile clips(T entity);

    /** A clip by name, or null if this entity has no such clip. */
    public Clip clip(T entity, String name) {
        ClipReader.ClipFile file = clips(entity);
        return file == null ? null : file.clip(name);
    }

    /**
     * The frame: advance the anim timer, publish {@code query.*}, update the layers, settle the
     * pose when a rig is bound, and run {@link #setCustomAnimations}.
     *
     * @param partialTick the render tick's fraction in {@code [0, 1)} — publishes
     *                    {@code query.frame_alpha}
     */
    public void animate(T entity, float partialTick) {
        // The order matters. Queries are published before layers sample molang. Settle runs after
        // the layers, so it sees which groups they wrote this frame, then closes the frame. Custom
        // animation runs on the settled pose.
        tick();                                          // advances animTime
        preAnimationSetup(entity, animTime, partialTick);        // query.* + pose
        // The memory is non-null whenever the skeleton is, because useRig sets both together.
        if (skeleton != null && skeleton.rig().size() > 0) memory.settle(animTime, resetTicks);
        setCustomAnimations(entity, partialTick);
    }

    /** Advance the shared anim timer once per render frame. */
    private void tick() {
        Minecraft minecraft = Minecraft.getInstance();
        // Blaze3D time is in seconds; ×20 gives ticks, so 1.5 s is 30 ticks.
        double now = Blaze3D.getTime() * 20D;

        if (!started) {
            lastRenderTick = now;
            started = true;
        }

        // The clock stands still while the game is paused.
        if (minecraft.isPaused()) {
            wasPaused = true;
            return;
        }

        double delta = now - lastRenderTick;
        // The first frame after a pause adds nothing, then resumes from now.
        if (wasPaused) {
            // The time spent paused does not count.
            wasPaused = false;
            delta = 0;
        }
        animTime += delta;
        lastRenderTick = now;
    }

    /** The animation clock, in ticks — published as {@code query.life_time} in seconds. */
    public double animTime() {
        return animTime;
    }

    /**
     * Publish the world {@code query.*} and drive the pose for this entity at this frame time — the
     * per-frame setup that runs before the pose is settled.
     */
    protected void preAnimationSetup(T entity, double animTime, float partialTick) {
        applyQueries(entity, animTime, partialTick);
        // Without a rig the layers are not updated at all. The voice callback binds this entity.
        if (memory != null) player.update(memory, animTime, sound -> voice(entity, sound));
    }

    /**
     * Publish the Bedrock {@code query.*} values molang can read this frame. Nothing is published
     * without a client level.
     *
     * <p>{@code query.anim_time} is published separately by each {@link ClipPlayer.Layer} as it
     * samples its clip.
     *
     * @param animTime the animation clock (ticks), behind {@code query.life_time}
     * @param partialTick the frame fraction, behind {@code query.frame_alpha}
     */
    protected void applyQueries(T entity, double animTime, float partialTick) {
        ClientLevel level = Minecraft.getInstance().level;
        // Without a level, the queries keep whatever was last published.
        if (level == null) return;

        // Ticks to seconds: an animTime of 50 gives 2.5.
        LIFE_TIME.set(animTime / 20D);
        FRAME_ALPHA.set(partialTick);
        // There are 24000 ticks to a day, so dayTime 6000 gives 0.25 here and day 0 below.
        TIME_OF_DAY.set(Math.floorMod(level.getDayTime(), 24000L) / 24000F);
        MOON_PHASE.set(level.getMoonPhase());
        // floorDiv rounds down for negative times too: -1 gives day -1.
        DAY.set(Math.floorDiv(level.getDayTime(), 24000L));
        TIME_STAMP.set(level.getGameTime());
    }

    /**
     * A sound keyframe {@code effect} came due on {@code entity}. The default does nothing;
     * override per entity.
     */
    protected void voice(T entity, String effect) {
    }

    /** Hook for implementing animations defined in code rather than .animation.json. */
    protected void setCustomAnimations(T entity, float partialTick) {
    }
}
