package net.lannefen.liberanimalium.render.vfx;

import it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.lannefen.liberanimalium.attack.client.particle.FaunaParticles;
import net.lannefen.liberanimalium.body.state.RiderMotion;
import net.lannefen.liberanimalium.chassis.FaunaBase;
import net.lannefen.liberanimalium.interop.SubLevels;
import net.lannefen.liberanimalium.render.waves.FaunaWaveManager;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;

/**
 * Spawns the FX a Fauna kicks up as it moves. Three kinds:
 * <ul>
 *   <li><b>Water wake</b> — a foaming streak trailing the body when it
 *       skims the surface, plus a rolling wave in the {@link
 *       FaunaWaveManager}.</li>
 *   <li><b>Wing wash</b> — a circular shockwave + dust / foam as each
 *       wing beats, sized by growth stage and side-offset to the
 *       body's local right.</li>
 *   <li><b>Burst</b> — a dust / debris cloud off the ground below and
 *       off the first solid block beside the body.</li>
 * </ul>
 *
 * <p>Wing wash detection is a two-pass raycast — water first (fluids),
 * ground second (collision shapes / leaves / snow). Whichever surface
 * hits gets the particles.
 */
public class FaunaFlightParticleHelper {

    // Detection distances
    private static final double MAX_GROUND_DISTANCE = 16.0;
    /**
     * Water probes reach half as far as ground probes. Intensity scales by distance over the
     * probe's own reach, so a water hit 4 blocks down counts as 0.5 of the reach, while a ground
     * hit 4 blocks down counts as 0.75.
     */
    private static final double MAX_WATER_DISTANCE = 8.0;

    // FX knobs — how many wing-wash bits per beat, how wide the wash
    // strikes, and how much extra the ground wash gets
    private static final int BASE_PARTICLE_COUNT = 12;
    /**
     * Applied only to ground wash counts. For example, 12 particles become round(12 * 1.3) = 16.
     */
    private static final float WASH_AMOUNT = 1.3f;
    private static final double WASH_RADIUS = 1.1;

    // Last sampled water position per body id — used to compute the
    // wake-trail slice between two ticks.
    private static final Int2ObjectOpenHashMap<Vec3> PREV_WATER_POS = new Int2ObjectOpenHashMap<>();

    // How far below the feet a burst looks for ground
    private static final double BURST_GROUND_REACH = 3.0;

    // Which surface a downward probe looks for
    private enum SurfaceType {
        GROUND, WATER
    }

    /**
     * Client-only wake driver. A body's PREV_WATER_POS entry lives only while water stays below
     * it, so a wake slice never spans a stretch of land.
     */
    public static void spawnWaterTrailParticles(FaunaBase body) {
        Level level = body.level();
        if (!level.isClientSide()) return;
        if (!body.animRig().vfx().flightWake()) return;

        if (!body.isFlying()) {
            PREV_WATER_POS.remove(body.getId());
            return;
        }

        Vec3 velocity = RiderMotion.of(body);
        double speed = velocity.horizontalDistance();
        // Probes start at mid-height of the bounding box, so every reported distance includes half
        // the body height.
        Vec3 bodyPos = body.position().add(0, body.getBbHeight() * 0.5, 0);

        SurfaceDetectionResult waterResult = detectSurfaceBelow(level, bodyPos, MAX_WATER_DISTANCE, SurfaceType.WATER);

        if (waterResult.foundSurface) {
            Vec3 curWaterPos = waterResult.hitPos;
            // At 0.08 horizontal speed or less the body counts as hovering, and no slice is laid.
            if (speed > 0.08) {
                Vec3 prevWaterPos = PREV_WATER_POS.get(body.getId());
                // A slice needs a previous sample closer than 24 blocks. A larger jump between
                // samples gets a small ripple instead of one long slice.
                if (prevWaterPos != null && prevWaterPos.distanceTo(curWaterPos) < 24.0) {
                    float swathWidth = body.getBbWidth() * 0.9f;
                    // Closeness has a floor of 0.15, so the slice always has some depth. At 2 of 8
                    // blocks depth is 0.45 * 0.75 = 0.3375. At the full 8 blocks it is 0.45 * 0.15
                    // = 0.0675. The spray strength on the next call has no floor and falls to 0.
                    float closeness = (float) Math.max(0.15, 1.0 - (waterResult.distance / MAX_WATER_DISTANCE));
                    float depth = 0.45f * closeness;
                    FaunaWaveManager.getInstance().addWakeSlice(
                            prevWaterPos, curWaterPos, swathWidth, depth, speed);
                    // Foaming wake streak — the trail behind a
                    // surface-flyer
                    WaterSpray.wake(level, body, curWaterPos, velocity, speed,
                            (float) Math.max(0.0, 1.0 - (waterResult.distance / MAX_WATER_DISTANCE)));
                } else {
                    // First sample on this body, or gap too big — drop
                    // a small ripple as a soft substitute
                    FaunaWaveManager.getInstance().addWaveForce(
                            curWaterPos.x, curWaterPos.y, curWaterPos.z, 0.2f);
                }
                // The baseline moves after the slice, so the next slice starts where this one
                // ended.
                PREV_WATER_POS.put(body.getId(), curWaterPos);
            } else {
                // Hovering / drifting: keep the slice baseline current
                // and emit a faint circular ripple every 6 ticks
                PREV_WATER_POS.put(body.getId(), curWaterPos);
                // One ripple every 6th tick keeps a hovering body from stacking a ripple on every
                // tick.
                if (body.tickCount % 6 == 0) {
                    FaunaWaveManager.getInstance().addRadialForce(
                            curWaterPos.x, curWaterPos.y, curWaterPos.z,
                            body.getBbWidth() * 0.35f, 0.25f);
                }
            }

            // A ridden body is judged by throttle. An unridden one is judged by horizontal speed
            // against 85% of its flying speed attribute. For example, with a base of 0.4 the
            // cutoff is 0.34.
            boolean isFastEnough = false;
            if (body.isVehicle()) {
                isFastEnough = body.getThrottleLevel() >= 0.85f;
            } else {
                float baseSpeed = (float) body.getAttributeValue(Attributes.FLYING_SPEED);
                isFastEnough = speed >= baseSpeed * 0.85f;
            }
            if (isFastEnough) {
                // Trail splash and flank waves appear only over water and at or above that cutoff.
                spawnWaterTrail(level, waterResult.hitPos, body, velocity);
                spawnSonicBarrierWaves(level, waterResult.hitPos, body, velocity, speed);
            }
        } else {
            // No water below — the next wake slice starts fresh
            PREV_WATER_POS.remove(body.getId());
        }
    }

    /** Spawns the wing-wash FX (shockwave + dust / spray) for one wing
     * beat. Water is checked first, ground only if no water is below. */
    public static void spawnWingWashParticles(FaunaBase body, String side) {
        Level level = body.level();
        if (!level.isClientSide()) return;
        if (!body.animRig().vfx().flightWake()) return;

        if (!body.isFlying()) return;

        Vec3 bodyPos = body.position().add(0, body.getBbHeight() * 0.5, 0);

        // The water probe stops at the first collider or water source. If it hits a solid block
        // first, no water is found and the ground probe below runs instead.
        SurfaceDetectionResult waterResult = detectSurfaceBelow(level, bodyPos, MAX_WATER_DISTANCE, SurfaceType.WATER);
        if (waterResult.foundSurface) {
            spawnSurfaceParticles(level, waterResult, body, side);
            // Wing flap shockwave — sized by growth stage and side-offset
            spawnWingFlapCircularWave(body, waterResult.hitPos, side);
            // The spray lifts where the wing is, thinning with
            // distance down.
            WaterSpray.beat(level, body, underWing(body, waterResult.hitPos, side),
                    (float) Math.max(0.0, 1.0 - (waterResult.distance / MAX_WATER_DISTANCE)));
            // A water hit ends the wash here, so ground particles never appear in the same beat.
            return;
        }

        SurfaceDetectionResult groundResult = detectSurfaceBelow(level, bodyPos, MAX_GROUND_DISTANCE, SurfaceType.GROUND);
        if (groundResult.foundSurface) {
            spawnSurfaceParticles(level, groundResult, body, side);
        }
    }

    /** Point on the water beneath the given wing — offset to the
     * body's left or right in yaw space. */
    private static Vec3 underWing(FaunaBase body, Vec3 waterPos, String side) {
        // At yaw 0 the offset axis is (-1, 0, 0). Any side value other than "left" takes the
        // positive direction.
        float yawRad = (float) Math.toRadians(body.getYRot());
        Vec3 right = new Vec3(-Math.cos(yawRad), 0.0, -Math.sin(yawRad));
        float wingOffsetDist = body.getBbWidth() * 0.45f;
        return "left".equals(side)
                ? waterPos.subtract(right.scale(wingOffsetDist))
                : waterPos.add(right.scale(wingOffsetDist));
    }

    /** Circular ripple under the wing, sized to the body width and
     * growth stage. Single-radius approximation — gives a clean
     * expanding ring instead of a tail-trailing slice on each flap. */
    private static void spawnWingFlapCircularWave(FaunaBase body, Vec3 waterPos, String side) {
        Vec3 wingWaterPos = underWing(body, waterPos, side);

        // Growth stage 2 gives 1.7, so strength is 1.4 * 1.7 = 2.38. The radius never drops below
        // 1, so a body 2 wide still gets radius 1.0, not 0.8.
        float bodyScale = 1.0f + (body.getGrowthStage() * 0.35f);
        float radius = Math.max(1.0f, body.getBbWidth() * 0.4f);
        FaunaWaveManager.getInstance().addRadialForce(
                wingWaterPos.x, wingWaterPos.y, wingWaterPos.z,
                radius, 1.4f * bodyScale);
    }

    /** Shoots a ray straight down from {@code startPos} and reports
     * whether it hit water or ground. Water mode also stops on fluid
     * sources, ground mode ignores fluids. */
    private static SurfaceDetectionResult detectSurfaceBelow(Level level, Vec3 startPos, double maxDistance, SurfaceType surfaceType) {
        Vec3 endPos = startPos.add(0, -maxDistance, 0);

        // SOURCE_ONLY makes the ray stop only on source fluid blocks. NONE lets ground probes pass
        // through all fluids.
        ClipContext.Fluid fluidMode = (surfaceType == SurfaceType.WATER)
                ? ClipContext.Fluid.SOURCE_ONLY
                : ClipContext.Fluid.NONE;

        ClipContext context = new ClipContext(
                startPos,
                endPos,
                ClipContext.Block.COLLIDER,
                fluidMode,
                CollisionContext.empty()
        );

        BlockHitResult hitResult = level.clip(context);

        if (hitResult.getType() == HitResult.Type.BLOCK) {
            BlockPos hitPos = hitResult.getBlockPos();
            BlockState blockState = level.getBlockState(hitPos);

            boolean isValidSurface = false;

            // Only the block the ray first stopped at is tested. A non-water hit in water mode
            // makes the whole probe report no surface.
            if (surfaceType == SurfaceType.WATER) {
                isValidSurface = blockState.getFluidState().is(FluidTags.WATER);
            } else {
                // Ground surface: any non-air block with a collision
                // shape, plus leaves and snow.
                isValidSurface = !blockState.isAir() &&
                                (!blockState.getCollisionShape(level, hitPos).isEmpty() ||
                                blockState.is(BlockTags.LEAVES) ||
                                blockState.is(BlockTags.SNOW));
            }

            if (isValidSurface) {
                // Translate into world space in case the hit lies in a
                // sub-level.
                Vec3 surface = SubLevels.toWorld(level, hitResult.getLocation());
                double distance = startPos.distanceTo(surface);

                // The distance is measured after translation into world space, so a translated hit
                // can land beyond maxDistance and be discarded.
                if (distance <= maxDistance) {
                    return new SurfaceDetectionResult(true, surface, surfaceType, distance, maxDistance);
                }
            }
        }

        // On a miss hitPos is null and distance is 0. Callers must check foundSurface before
        // reading hitPos.
        return new SurfaceDetectionResult(false, null, surfaceType, 0.0, maxDistance);
    }

    /** Dispatcher: turns a surface hit into the proper particle family
     * (splash for water, dust for ground) with a particle count scaled
     * by how close the surface is to the body. */
    private static void spawnSurfaceParticles(Level level, SurfaceDetectionResult result, FaunaBase body, String side) {
        double distance = result.distance;

        // Falloff is squared. At 4 of 8 blocks: 0.5² = 0.25, and (int)(12 * 0.25) = 3. Past about
        // 71% of the reach the count truncates to 0. For water that is roughly 5.7 blocks, for
        // ground roughly 11.4.
        float intensity = Mth.clamp((float)(1.0 - (distance / result.maxDistance)), 0.0f, 1.0f);
        intensity = intensity * intensity;

        int particleCount = (int)(BASE_PARTICLE_COUNT * intensity);
        // The early return comes before the growth multiplier, so a large body cannot turn a zero
        // count back into particles.
        if (particleCount <= 0) return;

        float stageMultiplier = 1.0f + (body.getGrowthStage() * 0.3f);
        // Stage 2 gives 1.6. For example, 3 particles become (int)4.8 = 4.
        particleCount = (int)(particleCount * stageMultiplier);

        if (result.surfaceType == SurfaceType.WATER) {
            spawnWaterParticles(level, result.hitPos, particleCount, body);
        } else {
            // Ground gets a bigger share of particles
            int groundCount = Math.round(particleCount * WASH_AMOUNT);
            spawnGroundParticles(level, result.hitPos, groundCount, body);
        }
    }

    /** Ground variant of {@link #spawnWaterParticles} — fills a
     * ring around the impact point with a mix of fine dust
     * ({@link FaunaParticles#WING_DUST}) and chunky debris
     * ({@link FaunaParticles#WING_DEBRIS}). The mixture is derived
     * from the block at the impact via {@link WingWashGround} so a dirt
     * landing doesn't read like a stone landing. */
    private static void spawnGroundParticles(Level level, Vec3 surfacePos, int count, FaunaBase body) {
        // The block is sampled 0.1 below the hit so that a hit on a top face reads the block
        // itself rather than the space above it.
        WingWashGround ground = WingWashGround.of(level,
                BlockPos.containing(surfacePos.x, surfacePos.y - 0.1, surfacePos.z));

        var random = body.getRandom();
        double radius = body.getBbWidth() * WASH_RADIUS;

        // Fine dust — the soft cloud that puffs out
        int dust = Math.round(count * ground.dustShare);
        for (int i = 0; i < dust; i++) {
            double angle = random.nextDouble() * Math.PI * 2;
            // Dust starts between 0.15 and 0.6 of the wash radius from the centre. Its outward
            // velocity is proportional to that offset, so outer dust moves faster.
            double distance = (0.25 + random.nextDouble() * 0.75) * radius * 0.6;
            double offsetX = Math.cos(angle) * distance;
            double offsetZ = Math.sin(angle) * distance;
            level.addParticle(FaunaParticles.WING_DUST.get(),
                    surfacePos.x + offsetX,
                    surfacePos.y + 0.4,
                    surfacePos.z + offsetZ,
                    offsetX * 0.42 + (random.nextDouble() - 0.5) * 0.08,
                    0,
                    offsetZ * 0.42 + (random.nextDouble() - 0.5) * 0.08);
        }

        // Chunky debris — the heavier bits that arc out
        int debris = Math.round(count * ground.debrisShare);
        for (int i = 0; i < debris; i++) {
            double angle = random.nextDouble() * Math.PI * 2;
            double distance = random.nextDouble() * radius;
            double dirX = Math.cos(angle);
            double dirZ = Math.sin(angle);
            double out = ground.outMin + random.nextDouble() * ground.outSpan;
            level.addParticle(FaunaParticles.WING_DEBRIS.get(),
                    surfacePos.x + dirX * distance,
                    surfacePos.y + 0.15,
                    surfacePos.z + dirZ * distance,
                    dirX * out,
                    ground.upMin + random.nextDouble() * ground.upSpan,
                    dirZ * out);
        }
    }

    /** Dust / debris burst around the body.
     *
     * Pass 1 — a puff on the ground just below the feet, if any is
     * within reach.
     * Pass 2 — a spray off the first solid block found beside the
     * body (front, the two sides, then back). */
    public static void burst(FaunaBase body, int count) {
        Level level = body.level();
        if (!level.isClientSide()) return;
        // A zero or negative count skips both the ground probe and the wall probe.
        if (count <= 0) return;

        Vec3 feet = body.position();
        // The probe starts 0.5 above the feet with reach 3, so ground up to 2.5 below the feet
        // counts.
        SurfaceDetectionResult ground = detectSurfaceBelow(level, feet.add(0, 0.5, 0), BURST_GROUND_REACH, SurfaceType.GROUND);
        if (ground.foundSurface) {
            spawnGroundParticles(level, ground.hitPos, count, body);
        }

        // 2) Wall burst: the first solid block next to the body emits
        // particles aimed back at the body.
        double half = body.getBbWidth() * 0.5;
        Vec3 centre = feet.add(0, body.getBbHeight() * 0.5, 0);
        float yaw = body.getYRot() * Mth.DEG_TO_RAD;
        // Forward is (-sin yaw, 0, cos yaw). For example, at yaw 0 it is (0, 0, 1).
        Vec3 ahead = new Vec3(-Math.sin(yaw), 0, Math.cos(yaw));
        // Front, the two sides, back — only the first hit emits.
        Vec3[] sides = { ahead, new Vec3(ahead.z, 0, -ahead.x),
                new Vec3(-ahead.z, 0, ahead.x), ahead.scale(-1) };
        for (Vec3 side : sides) {
            // Each probe point sits half a block beyond the edge of the bounding box in that
            // direction.
            BlockPos at = BlockPos.containing(centre.add(side.scale(half + 0.5)));
            BlockState state = level.getBlockState(at);
            if (state.isAir() || state.getCollisionShape(level, at).isEmpty()) continue;
            // Particles start at the box edge, with the direction flipped so they fly back toward
            // the body.
            spawnWallParticles(level, centre.add(side.scale(half)), side.scale(-1), count, body,
                    WingWashGround.of(level, at));
            return;
        }
    }

    /** Sprays dust and debris off a single block face, mixed by the
     * block's composition as supplied by {@link WingWashGround#of}.
     * Spawn points spread across the face so one burst reads as
     * several impacts rather than a single point. */
    private static void spawnWallParticles(Level level, Vec3 face, Vec3 out, int count,
                                           FaunaBase body, WingWashGround ground) {
        RandomSource random = body.getRandom();
        double across = body.getBbWidth() * 0.5;
        double tall = body.getBbHeight() * 0.5;
        // This is the out vector turned 90° in the horizontal plane, so spawn points spread across
        // the face.
        Vec3 along = new Vec3(out.z, 0, -out.x);

        int dust = Math.round(count * ground.dustShare);
        int debris = Math.round(count * ground.debrisShare);

        // The first dust iterations emit dust and the rest emit debris. Dust gets 0.6 of the drawn
        // outward speed.
        for (int i = 0; i < dust + debris; i++) {
            double a = (random.nextDouble() * 2 - 1) * across;
            double h = (random.nextDouble() * 2 - 1) * tall;
            Vec3 at = face.add(along.scale(a)).add(0, h, 0);
            double speed = ground.outMin + random.nextDouble() * ground.outSpan;
            if (i < dust) {
                level.addParticle(FaunaParticles.WING_DUST.get(), at.x, at.y, at.z,
                        out.x * speed * 0.6 + along.x * a * 0.1, 0,
                        out.z * speed * 0.6 + along.z * a * 0.1);
            } else {
                level.addParticle(FaunaParticles.WING_DEBRIS.get(), at.x, at.y, at.z,
                        out.x * speed + along.x * a * 0.1,
                        ground.upMin + random.nextDouble() * ground.upSpan,
                        out.z * speed + along.z * a * 0.1);
            }
        }
    }

    private static void spawnWaterParticles(Level level, Vec3 surfacePos, int count, FaunaBase body) {
        // Water gets an extra ring of splash particles — it reads as
        // "wake bow" rather than the dust cloud the ground surface gets.
        int waterCount = (int)(count * 1.5);
        // Use the helper for radial distribution
        spawnRadialParticles(level, surfacePos, waterCount, body,
                ParticleTypes.SPLASH, 0.35, 0.25, 0.2);
    }

    private static void spawnWaterTrail(Level level, Vec3 waterPos, FaunaBase body, Vec3 velocity) {
        float bodyWidth = body.getBbWidth();

        Vec3 normalizedVelocity = velocity.normalize();
        Vec3 perpendicular = new Vec3(-normalizedVelocity.z, 0, normalizedVelocity.x);

        int particlesAcrossWidth = 7;

        for (int i = 0; i < particlesAcrossWidth; i++) {
            // t runs from -0.5 to 0.5 in steps of 1/6. The seven points span ±0.4 of the body
            // width across the heading.
            double t = (double) i / (particlesAcrossWidth - 1) - 0.5;
            double offsetDistance = t * bodyWidth * 0.8;

            Vec3 offset = perpendicular.scale(offsetDistance);
            double spawnX = waterPos.x + offset.x;
            double spawnY = waterPos.y + 0.1;
            double spawnZ = waterPos.z + offset.z;

            double velocityX = (-normalizedVelocity.x * 0.1) + ((body.getRandom().nextDouble() - 0.5) * 0.1);
            double velocityY = 0.15 + (body.getRandom().nextDouble() * 0.1);
            double velocityZ = (-normalizedVelocity.z * 0.1) + ((body.getRandom().nextDouble() - 0.5) * 0.1);

            if (i % 2 == 0) {
                level.addParticle(ParticleTypes.SPLASH,
                        spawnX, spawnY, spawnZ,
                        velocityX, velocityY, velocityZ);
            } else {
                level.addParticle(ParticleTypes.SPLASH,
                        spawnX, spawnY, spawnZ,
                        velocityX, velocityY, velocityZ);
            }
        }

        // Five more splashes at random spots across the same width add a looser spray.
        for (int i = 0; i < 5; i++) {
            double randomOffset = (body.getRandom().nextDouble() - 0.5) * bodyWidth * 0.8;
            Vec3 offset = perpendicular.scale(randomOffset);
            double spawnX = waterPos.x + offset.x;
            double spawnY = waterPos.y + 0.1;
            double spawnZ = waterPos.z + offset.z;

            double velocityX = (body.getRandom().nextDouble() - 0.5) * 0.2;
            double velocityY = 0.2 + (body.getRandom().nextDouble() * 0.15);
            double velocityZ = (body.getRandom().nextDouble() - 0.5) * 0.2;

            level.addParticle(ParticleTypes.SPLASH,
                    spawnX, spawnY, spawnZ,
                    velocityX, velocityY, velocityZ);
        }
    }

    /**
     * Holds the last clamped speed scale per entity id, written on every flank-wave spawn.
     */
    public static final Map<Integer, Float> BODY_SPEED_SCALES = new ConcurrentHashMap<>();

    private static void spawnSonicBarrierWaves(Level level, Vec3 waterPos, FaunaBase body, Vec3 velocity, double speed) {
        float baseSpeed = (float) body.getAttributeValue(Attributes.FLYING_SPEED);
        // The scale is 0 at half the flying speed attribute and 1 at the full value. With base 0.4
        // and speed 0.3: (0.3 - 0.2) / 0.2 = 0.5. Clamped to 0.1..1.
        float rawScale = (float)((speed - (baseSpeed * 0.5f)) / (baseSpeed * 0.5f));
        float speedScale = Mth.clamp(rawScale, 0.1f, 1.0f);

        // Cache compute speed scaling
        BODY_SPEED_SCALES.put(body.getId(), speedScale);

        // The angle is 30° plus 10° per unit of speed, capped at 50°. At speed 1 it is 40°, and
        // outward speed is 1 * tan 40° * 0.4 ≈ 0.34.
        double baseAngle = Math.toRadians(30.0 + speed * 10.0);
        baseAngle = Math.min(baseAngle, Math.toRadians(50.0));

        Vec3 normalizedVelocity = velocity.normalize();
        Vec3 perpendicular = new Vec3(-normalizedVelocity.z, 0, normalizedVelocity.x);

        float bodyWidth = body.getBbWidth();

        double outwardSpeed = speed * Math.tan(baseAngle) * 0.4;

        // side takes only -1 and +1, one pass per flank.
        for (int side = -1; side <= 1; side += 2) {
            Vec3 sideOffset = perpendicular.scale(bodyWidth * 0.5 * side);
            
            // Two to six particles per flank. For example, a scale of 0.5 gives 2 + 2 = 4.
            int particlesToSpawn = 2 + (int)(speedScale * 4);

            for (int i = 0; i < particlesToSpawn; i++) {
                // Backward scatter uses the full 3D movement length, not the horizontal speed
                // passed in.
                double backwardScatter = body.getRandom().nextDouble() * body.getDeltaMovement().length() * 1.5;
                Vec3 scatterOffset = normalizedVelocity.scale(-backwardScatter);

                double jitterX = (body.getRandom().nextDouble() - 0.5) * bodyWidth * 0.6 * speedScale;
                double jitterZ = (body.getRandom().nextDouble() - 0.5) * bodyWidth * 0.6 * speedScale;

                double spawnX = waterPos.x + sideOffset.x + scatterOffset.x + jitterX;
                // Spawn height dips up to 0.4 below the water surface at full scale.
                double spawnY = waterPos.y - 0.4 * speedScale + (body.getRandom().nextDouble() - 0.5) * 0.2;
                double spawnZ = waterPos.z + sideOffset.z + scatterOffset.z + jitterZ;

                double randomVelScale = 0.5 + body.getRandom().nextDouble() * 1.0;

                double velX = perpendicular.x * side * outwardSpeed * randomVelScale + (body.getRandom().nextDouble() - 0.5) * 0.3;
                double velY = 0.05 + body.getRandom().nextDouble() * 0.15 * speedScale;
                double velZ = perpendicular.z * side * outwardSpeed * randomVelScale + (body.getRandom().nextDouble() - 0.5) * 0.3;

                level.addParticle(ParticleTypes.SPLASH,
                        spawnX, spawnY, spawnZ,
                        velX * 1.5, velY * 1.5, velZ * 1.5);
            }
        }
    }

    private static void spawnRadialParticles(
            Level level,
            Vec3 surfacePos,
            int count,
            FaunaBase body,
            ParticleOptions particleType,
            double velocityScale,
            double randomness,
            double upwardVelocity
    ) {
        float bodyWidth = body.getBbWidth();
        double spawnRadius = bodyWidth * 0.8;

        for (int i = 0; i < count; i++) {
            double angle = body.getRandom().nextDouble() * Math.PI * 2;
            double distance = body.getRandom().nextDouble() * spawnRadius;

            double offsetX = Math.cos(angle) * distance;
            double offsetZ = Math.sin(angle) * distance;

            double spawnX = surfacePos.x + offsetX;
            double spawnY = surfacePos.y + 0.1;
            double spawnZ = surfacePos.z + offsetZ;

            double velocityX = offsetX * velocityScale;
            double velocityY = upwardVelocity;
            double velocityZ = offsetZ * velocityScale;

            velocityX += (body.getRandom().nextDouble() - 0.5) * randomness;
            velocityZ += (body.getRandom().nextDouble() - 0.5) * randomness;

            level.addParticle(particleType, spawnX, spawnY, spawnZ,
                    velocityX, velocityY, velocityZ);
        }
    }

    /** Result of one shot of {@link #detectSurfaceBelow}: whether a
     * surface was hit, where, what kind, and how far from the body
     * (used by callers to scale particle count). */
    private record SurfaceDetectionResult(
            boolean foundSurface,
            Vec3 hitPos,
            SurfaceType surfaceType,
            double distance,
            double maxDistance
    ) {}
}
