/*
 * Draws lightning bolts between two world points as branching chains of four-sided tubes, keeping
 * one live bolt per owner. renderLightningTargeting looks up the owner's bolt in a shared map. It
 * reuses the bolt while it is young, bending it so its ends follow moved endpoints, or else builds
 * a fresh fractal bolt and stores it. Each segment is then drawn twice, as a wide translucent glow
 * and as a narrow core. Corner data passes from one segment to the next so that joined segments
 * share corners. forget drops an owner's bolt, so the next call starts a new one.
 */
package net.lannefen.liberanimalium.render.vfx;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.lannefen.liberanimalium.compat.Verts;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.util.RandomSource;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;

public class LightningBoltRenderer {

    // Active lightning strikes indexed by owner UUID
    private static final Map<UUID, LightningStrike> ACTIVE_STRIKES = new ConcurrentHashMap<>();
    /**
     * A bolt is reused while its age is 0, 1 or 2 ticks and replaced at 3, so its shape changes
     * every third tick.
     */
    private static final int STRIKE_LIFESPAN = 2; // 2 game ticks lifespan

    public static void forget(UUID ownerUUID) {
        ACTIVE_STRIKES.remove(ownerUUID);
    }

    /**
     * Holds the last drawn segment's four end corners, relative to the render origin, plus its
     * world end point, which is matched against the next segment's start.
     */
    public static class QuadCache {
        public final Vec3 endPos;
        public final Vec3 e1, e2, e3, e4;
        public QuadCache(Vec3 endPos, Vec3 e1, Vec3 e2, Vec3 e3, Vec3 e4) {
            this.endPos = endPos;
            this.e1 = e1;
            this.e2 = e2;
            this.e3 = e3;
            this.e4 = e4;
        }
    }

    /**
     * start and end are mutable because renderLightningTargeting shifts them in place to follow
     * moving endpoints.
     */
    public static class LightningSegment {
        public Vec3 start;
        public Vec3 end;
        public final float widthScale;
        public final boolean isBranch;
        public LightningSegment(Vec3 start, Vec3 end, float widthScale, boolean isBranch) {
            this.start = start;
            this.end = end;
            this.widthScale = widthScale;
            this.isBranch = isBranch;
        }
    }

    public static class LightningStrike {
        public final List<LightningSegment> segments = new ArrayList<>();
        public final long birthTick;

        public LightningStrike(Vec3 start, Vec3 end, long birthTick) {
            this.birthTick = birthTick;
            generateFractal(start, end);
        }

        /**
         * Generates a procedural, branching fractal lightning bolt from start to end.
         */
        private void generateFractal(Vec3 start, Vec3 end) {
            RandomSource random = RandomSource.create();
            
            // Subdivide breadth-wise, one level per iteration
            List<LightningSegment> initialQueue = new LinkedList<>();
            initialQueue.add(new LightningSegment(start, end, 1.0f, false));

            int iterations = 5; // produces 32 sub-segments for the main segment
            double spreadFactor = 0.4; // Initial displacement relative to distance

            // Each pass splits every segment at a displaced midpoint, so after five passes the
            // main path has 32 segments.
            for (int i = 0; i < iterations; i++) {
                List<LightningSegment> nextQueue = new LinkedList<>();
                for (LightningSegment seg : initialQueue) {
                    Vec3 diff = seg.end.subtract(seg.start);
                    Vec3 mid = seg.start.add(diff.scale(0.5));
                    
                    // Add perpendicular random displacement
                    double displacementAmt = seg.start.distanceTo(seg.end) * spreadFactor;
                    
                    // Find an orthogonal vector to 'diff' for displacement
                    Vec3 perp = findOrthogonal(diff, random);
                    
                    // The midpoint moves up to half the displacement either way. For a 10-block
                    // bolt, the first pass moves it up to 2 blocks (10 × 0.4 × 0.5), and the next
                    // pass, on 5-block halves with spread 0.2, up to 0.5.
                    double randomOffset = displacementAmt * (random.nextDouble() - 0.5);
                    mid = mid.add(perp.scale(randomOffset));

                    LightningSegment seg1 = new LightningSegment(seg.start, mid, seg.widthScale, seg.isBranch);
                    LightningSegment seg2 = new LightningSegment(mid, seg.end, seg.widthScale, seg.isBranch);

                    nextQueue.add(seg1);
                    nextQueue.add(seg2);

                    // 25% chance to generate a branch if it's not already a branch
                    if (!seg.isBranch && i > 0 && i < iterations - 1 && random.nextFloat() < 0.25f) {
                        // The unit direction plus 1.2 times a unit perpendicular tilts the branch
                        // about 50 degrees off its parent. The branch reaches 0.6 of the parent's
                        // length.
                        Vec3 branchDir = diff.normalize().add(findOrthogonal(diff, random).scale(1.2)).normalize();
                        Vec3 branchEnd = mid.add(branchDir.scale(seg.start.distanceTo(seg.end) * 0.6));
                        nextQueue.add(new LightningSegment(mid, branchEnd, seg.widthScale * 0.5f, true));
                    }
                }
                initialQueue = nextQueue;
                spreadFactor *= 0.5; // Cohesion: gradually reduce the jaggedness on subsequent levels
            }

            segments.addAll(initialQueue);
        }

        private Vec3 findOrthogonal(Vec3 vec, RandomSource random) {
            if (vec.lengthSqr() < 0.001) {
                return new Vec3(0, 1, 0);
            }
            // Cross product with a random vector generates a vector perpendicular to 'vec'
            Vec3 crossCandidate = new Vec3(-0.5 + random.nextDouble(), -0.5 + random.nextDouble(), -0.5 + random.nextDouble());
            return vec.cross(crossCandidate).normalize();
        }
    }

    public static void renderLightningTargeting(UUID ownerUUID, PoseStack poseStack, MultiBufferSource buffer, Vec3 startWorld, Vec3 endWorld, Vec3 renderOriginWorld, float[] innerColor, float[] outerColor, long currentTick) {
        LightningStrike strike = ACTIVE_STRIKES.get(ownerUUID);
        // A missing bolt, an expired one or an empty one all fall through to building a new bolt.
        if (strike != null && currentTick - strike.birthTick <= STRIKE_LIFESPAN && !strike.segments.isEmpty()) {
            // Trace endpoints if the target/origin moves, so active lightning tightly hits its target
            Vec3 currentStart = strike.segments.get(0).start;
            Vec3 currentEnd = null;
            // Scanning backward skips branch segments listed after the last main segment, so this
            // finds the main path's far end.
            for (int i = strike.segments.size() - 1; i >= 0; i--) {
                if (!strike.segments.get(i).isBranch) {
                    currentEnd = strike.segments.get(i).end;
                    break;
                }
            }
            if (currentEnd == null) {
                currentEnd = strike.segments.get(strike.segments.size() - 1).end;
            }

            Vec3 startDiff = startWorld.subtract(currentStart);
            Vec3 endDiff = endWorld.subtract(currentEnd);
            // Each point is shifted by a blend of the two endpoint moves, weighted by its position
            // along the start-to-end axis. Points that coincide get the same weight, so shared
            // joints stay joined.
            Vec3 axis = currentEnd.subtract(currentStart);
            for (int i = 0; i < strike.segments.size(); i++) {
                 LightningSegment seg = strike.segments.get(i);
                 // Projections use the axis from before this loop, clamped to 0..1. If only the
                 // start moved up by 1, a point halfway along shifts up by 0.5. Shifts are applied
                 // in place, so later calls build on them.
                 double progressStart = progressAlong(seg.start, currentStart, axis);
                 double progressEnd = progressAlong(seg.end, currentStart, axis);
                 Vec3 startOffset = startDiff.scale(1.0 - progressStart).add(endDiff.scale(progressStart));
                 Vec3 endOffset = startDiff.scale(1.0 - progressEnd).add(endDiff.scale(progressEnd));
                 seg.start = seg.start.add(startOffset);
                 seg.end = seg.end.add(endOffset);
            }
        } else {
            // Strike expired or doesn't exist, generate a new one
            strike = new LightningStrike(startWorld, endWorld, currentTick);
            ACTIVE_STRIKES.put(ownerUUID, strike);
        }

        VertexConsumer consumer = buffer.getBuffer(RenderType.lightning());
        Matrix4f matrix = poseStack.last().pose();

        // Corners sit width away along two perpendicular axes, so the main glow tube is 0.6 blocks
        // across and its core 0.24. Branch tubes are half as wide.
        float baseWidth = 0.30F;

        // 1. Render Outer Glow
        float[] transparentOuter = new float[]{outerColor[0], outerColor[1], outerColor[2], outerColor[3] * 0.35F};
        QuadCache cache = null;
        for (LightningSegment segment : strike.segments) {
            float width = baseWidth * 1.0f * segment.widthScale;
            cache = drawSegmentQuad(matrix, consumer, segment.start, segment.end, width, transparentOuter, renderOriginWorld, cache);
        }

        // 2. Render High-Intensity Inner Core
        cache = null;
        for (LightningSegment segment : strike.segments) {
            float width = baseWidth * 0.4f * segment.widthScale;
            cache = drawSegmentQuad(matrix, consumer, segment.start, segment.end, width, innerColor, renderOriginWorld, cache);
        }
    }

    private static QuadCache drawSegmentQuad(Matrix4f matrix, VertexConsumer consumer, Vec3 startWorld, Vec3 endWorld, float width, float[] color, Vec3 renderOriginWorld, QuadCache cache) {
        // Vertices are offsets from renderOriginWorld, which the pose matrix then places.
        Vec3 start = startWorld.subtract(renderOriginWorld);
        Vec3 end = endWorld.subtract(renderOriginWorld);
        
        float r = color[0];
        float g = color[1];
        float b = color[2];
        float a = color[3];

        Vec3 segmentDir = end.subtract(start);
        // Segments shorter than 0.01 are skipped. The earlier cache is returned unchanged so the
        // next segment can still join to it.
        if (segmentDir.lengthSqr() < 0.0001) return cache;
        segmentDir = segmentDir.normalize();

        Vec3 upRef = new Vec3(0, 1, 0);
        // A near-vertical segment would give a near-zero cross product with straight up, so the X
        // axis serves as the reference instead.
        if (Math.abs(segmentDir.dot(upRef)) > 0.99) {
            upRef = new Vec3(1, 0, 0);
        }

        Vec3 right = segmentDir.cross(upRef).normalize().scale(width);
        Vec3 up = segmentDir.cross(right).normalize().scale(width);

        // Reuse the previous segment's end corners when it joins this one, so the tube stays seamless
        boolean useCache = cache != null && cache.endPos.distanceToSqr(startWorld) < 0.0001;

        Vec3 s1, s2, s3, s4;
        if (useCache) {
            s1 = cache.e1;
            s2 = cache.e2;
            s3 = cache.e3;
            s4 = cache.e4;
        } else {
            s1 = start.add(right).add(up);
            s2 = start.add(right).subtract(up);
            s3 = start.subtract(right).subtract(up);
            s4 = start.subtract(right).add(up);
        }

        Vec3 e1 = end.add(right).add(up);
        Vec3 e2 = end.add(right).subtract(up);
        Vec3 e3 = end.subtract(right).subtract(up);
        Vec3 e4 = end.subtract(right).add(up);

        // Render faces
        // Face 1
        addVertex(matrix, consumer, s1.x, s1.y, s1.z, r, g, b, a);
        addVertex(matrix, consumer, e1.x, e1.y, e1.z, r, g, b, a);
        addVertex(matrix, consumer, e2.x, e2.y, e2.z, r, g, b, a);
        addVertex(matrix, consumer, s2.x, s2.y, s2.z, r, g, b, a);

        // Face 2
        addVertex(matrix, consumer, s2.x, s2.y, s2.z, r, g, b, a);
        addVertex(matrix, consumer, e2.x, e2.y, e2.z, r, g, b, a);
        addVertex(matrix, consumer, e3.x, e3.y, e3.z, r, g, b, a);
        addVertex(matrix, consumer, s3.x, s3.y, s3.z, r, g, b, a);

        // Face 3
        addVertex(matrix, consumer, s3.x, s3.y, s3.z, r, g, b, a);
        addVertex(matrix, consumer, e3.x, e3.y, e3.z, r, g, b, a);
        addVertex(matrix, consumer, e4.x, e4.y, e4.z, r, g, b, a);
        addVertex(matrix, consumer, s4.x, s4.y, s4.z, r, g, b, a);

        // Face 4
        addVertex(matrix, consumer, s4.x, s4.y, s4.z, r, g, b, a);
        addVertex(matrix, consumer, e4.x, e4.y, e4.z, r, g, b, a);
        addVertex(matrix, consumer, e1.x, e1.y, e1.z, r, g, b, a);
        addVertex(matrix, consumer, s1.x, s1.y, s1.z, r, g, b, a);

        return new QuadCache(endWorld, e1, e2, e3, e4);
    }

    private static double progressAlong(Vec3 p, Vec3 origin, Vec3 axis) {
        double lenSq = axis.lengthSqr();
        // A zero-length axis gives every point progress 0, so all points take the start shift.
        if (lenSq < 1.0E-8) return 0.0;
        return Math.max(0.0, Math.min(1.0, p.subtract(origin).dot(axis) / lenSq));
    }

    private static void addVertex(Matrix4f matrix, VertexConsumer consumer, double x, double y, double z, float r, float g, float b, float a) {
        Verts.posColor(consumer, matrix, (float) x, (float) y, (float) z, r, g, b, a);
    }
}
