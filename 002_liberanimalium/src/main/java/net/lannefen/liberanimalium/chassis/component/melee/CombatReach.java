/*
 * Shared melee geometry: how close two bodies must be to touch, the nearest point on an entity
 * including every box of a multipart entity, the line-of-sight test a strike needs, and where a
 * bite starts from. Callers compare squared distances against contactSqr and measure reach from
 * biteOrigin to closestPoint.
 */
package net.lannefen.liberanimalium.chassis.component.melee;

import javax.annotation.Nullable;

import net.lannefen.liberanimalium.body.part.FaunaPartEntity;
import net.lannefen.liberanimalium.chassis.FaunaBase;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public final class CombatReach {

    public static final double MELEE_REACH_BASE = 2.5;

    public static final double MELEE_REACH_SCALE = 1.3;

    public static final double TRY_SHARE = 0.8;

    /**
     * 2.5 times 1.3 gives 3.25 blocks of reach beyond the two bodies' edges.
     */
    public static final double MELEE_REACH = MELEE_REACH_BASE * MELEE_REACH_SCALE;
    
    private CombatReach() {

    }

    public static double contactSqr(LivingEntity self, LivingEntity target) {
        return contactSqr(self.getBbWidth(), target.getBbWidth());

    }

    public static double contactSqr(double selfWidth, double targetWidth) {
        // Half of each width plus the fixed reach, squared so callers can compare it with squared
        // distances; widths 1.0 and 0.6 give 0.5 + 0.3 + 3.25 = 4.05, squared 16.4025.
        double reach = selfWidth / 2.0 + targetWidth / 2.0 + MELEE_REACH;
        return reach * reach;
    }

    /**
     * Clamping each axis into the box gives its point nearest to from; a point already inside the
     * box comes back unchanged.
     */
    public static Vec3 closestPoint(AABB box, Vec3 from) {
        return new Vec3(
                net.minecraft.util.Mth.clamp(from.x, box.minX, box.maxX),
                net.minecraft.util.Mth.clamp(from.y, box.minY, box.maxY),
                net.minecraft.util.Mth.clamp(from.z, box.minZ, box.maxZ));
    }

    public static Vec3 closestPoint(net.minecraft.world.entity.Entity target, Vec3 from) {
        java.util.List<AABB> boxes = new java.util.ArrayList<>();
        boxes.add(target.getBoundingBox());
        // Multipart entities add each part's box, so the nearest point can lie on a limb or neck
        // instead of the main hitbox.
        if (net.lannefen.liberanimalium.platform.part.Parts.isMultipart(target)) {
            for (net.minecraft.world.entity.Entity part : net.lannefen.liberanimalium.platform.part.Parts.partsOf(target))

                boxes.add(part.getBoundingBox());
        }
        return closestPoint(boxes, from);
    }

    public static boolean unblocked(net.lannefen.liberanimalium.fauna.api.AnimalHandle self,
            Vec3 from, net.minecraft.world.entity.Entity target) {
        // Passes only when the head is clear, the origin can see the target's nearest point and,
        // if the handle has an entity, its eye can see the centre of the target's main box.
        return self.headClear()
                && self.lineOfSight(from, closestPoint(target, from))
                && (self.entity() == null || self.lineOfSight(self.entity().getEyePosition(),
                        target.getBoundingBox().getCenter()));
    }

    public static Vec3 closestPoint(java.util.List<AABB> boxes, Vec3 from) {
        Vec3 best = null;
        double bestSq = Double.MAX_VALUE;
        for (AABB box : boxes) {
            Vec3 candidate = closestPoint(box, from);
            double sq = candidate.distanceToSqr(from);
            if (best == null || sq < bestSq) {
                best = candidate;
                bestSq = sq;
            }
        }
        // With no boxes the starting point itself is returned.
        return best == null ? from : best;
    }

    @Nullable
    public static FaunaPartEntity nearestHead(FaunaBase self, Vec3 toward) {
        java.util.List<FaunaPartEntity> heads = self.headParts();
        FaunaPartEntity best = null;
        double bestSq = Double.MAX_VALUE;
        for (FaunaPartEntity head : heads) {
            double sq = head.position().distanceToSqr(toward);
            if (sq < bestSq) {
                bestSq = sq;
                best = head;
            }
        }
        return best;
    }

    public static Vec3 aimOrigin(FaunaBase self) {
        return self.getEyePosition();
    }

    public static Vec3 biteOrigin(FaunaBase self, Vec3 toward) {
        FaunaPartEntity head = nearestHead(self, toward);
        // Falls back to the eye position when no head part exists.
        return head != null ? head.position() : self.getEyePosition();

    }
}
