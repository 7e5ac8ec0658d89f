/*
 * Client-side press-and-hold on creature bodies through the use key. onUseKey starts a hold on a
 * tame body (PET) or a body the server has marked in MARKS, and cancels the normal use.
 * onClientTick then checks the hold on every tick. After ten ticks held it sends one start
 * HoldMessage, and end() later sends the matching stop. A short release replays the normal entity
 * interaction through tap() instead. For HAND holds, locks() and ease() let other code freeze
 * input and turn the camera toward the body's head while the local player reaches. clientInit must
 * run once before any of this fires.
 */
package net.lannefen.liberanimalium.ride.touch;

import java.util.HashMap;
import java.util.Map;

import javax.annotation.Nullable;

import net.lannefen.liberanimalium.body.anim.data.PerEntityHeadMatrixExtractor;
import net.lannefen.liberanimalium.body.part.FaunaPartEntity;
import net.lannefen.liberanimalium.body.touch.TouchState;
import net.lannefen.liberanimalium.chassis.FaunaBase;
import net.lannefen.liberanimalium.chassis.component.FaunaMultipartComponent;
import net.lannefen.liberanimalium.chassis.component.interaction.HoldMark;
import net.lannefen.liberanimalium.network.FaunaNetwork;
import net.lannefen.liberanimalium.network.HoldMessage;
import net.lannefen.liberanimalium.platform.event.ClientEvents;
import net.lannefen.liberanimalium.platform.event.ClientEvents.UseKeyResult;
import net.lannefen.liberanimalium.platform.part.PartBody;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

public final class HandHold {

    private HandHold() {}

    /**
     * Entity id to posture, filled only through mark(). NONE is never stored; marking NONE deletes
     * the entry. Tame bodies ignore this map, because modeOf returns PET for them first.
     */
    private static final Map<Integer, HoldMark> MARKS = new HashMap<>();

    /**
     * Entity id of the current hold target, or -1 when idle. mode, far, held and sent only have
     * meaning while this is 0 or more, and end() and clear() reset them all together.
     */
    private static int body = -1;
    private static HoldMark mode = HoldMark.NONE;
    /**
     * True when the hold began through the ray scan in lookedAt rather than the crosshair. It
     * keeps stillOn tracking by that same scan, and stops end() from replaying a tap on release.
     */
    private static boolean far;
    private static int held;
    private static boolean sent;

    public static void clientInit() {
        ClientEvents.USE_KEY.register(HandHold::onUseKey);
        ClientEvents.CLIENT_TICK_END.register(HandHold::onClientTick);
    }

    /**
     * Called with the posture the server reports for an entity. A repeated mark for the same id
     * overwrites the old posture.
     */
    public static void mark(final int entityId, final HoldMark posture) {
        if (posture == HoldMark.NONE) MARKS.remove(entityId);
        else MARKS.put(entityId, posture);
    }

    public static void clear() {
        MARKS.clear();
        body = -1;
        mode = HoldMark.NONE;
        held = 0;
        sent = false;
        far = false;
    }

    /**
     * True only after the start message went out for a HAND hold and the local player's gesture is
     * REACH. Before ten ticks, or in PET mode, it stays false.
     */
    public static boolean locks() {
        final LocalPlayer self = Minecraft.getInstance().player;
        return body >= 0 && sent && mode == HoldMark.HAND
                && self != null && TouchState.of(self) == TouchState.Gesture.REACH;
    }

    /**
     * The camera closes a fixed fraction of the remaining angle on each call. With dt = 0.05,
     * blend = 1 − e^(−0.4) ≈ 0.33, so about a third of the gap closes. wrapDegrees picks the short
     * way round: wanting 170 while at −170 gives −20, not 340. yRotO and xRotO shift by the same
     * delta, so partial-tick interpolation does not draw a jump back from the old angle.
     */
    public static void ease(final LocalPlayer self, final double dt) {
        if (!(self.level().getEntity(body) instanceof final FaunaBase target)) return;
        Vec3 aim = PerEntityHeadMatrixExtractor.resolveHeadPosition(target);
        // Falls back to the vanilla eye position when no head matrix resolves for this body.
        if (aim == null) aim = target.getEyePosition();
        final Vec3 to = aim.subtract(self.getEyePosition());
        final float wantYaw = (float) Math.toDegrees(Mth.atan2(to.z, to.x)) - 90.0F;
        final float wantPitch = (float) -Math.toDegrees(Mth.atan2(to.y, to.horizontalDistance()));
        final float blend = 1.0F - (float) Math.exp(-dt * 8.0);
        final float yaw = Mth.wrapDegrees(wantYaw - self.getYRot()) * blend;
        final float pitch = (Mth.clamp(wantPitch, -90.0F, 90.0F) - self.getXRot()) * blend;
        self.setYRot(self.getYRot() + yaw);
        self.yRotO += yaw;
        self.setXRot(Mth.clamp(self.getXRot() + pitch, -90.0F, 90.0F));
        self.xRotO += pitch;
    }

    /**
     * While a hold is active, every use press is cancelled, so a held key never reaches vanilla
     * use logic.
     */
    private static UseKeyResult onUseKey(final InteractionHand hand) {
        if (body >= 0) return UseKeyResult.CANCEL_WITHOUT_SWING;
        if (hand != InteractionHand.MAIN_HAND) return UseKeyResult.PASS;
        final Minecraft mc = Minecraft.getInstance();
        final LocalPlayer self = mc.player;
        if (self == null || !standing(self) || !self.getMainHandItem().isEmpty()) {
            return UseKeyResult.PASS;
        }

        FaunaBase target = aimed(mc);
        HoldMark pose = target == null ? HoldMark.NONE : modeOf(target);
        boolean snatch = false;
        // The snatch path applies only when the crosshair hit nothing at all and both hands are
        // empty. It scans hand-marked bodies up to 32 blocks along the view ray.
        if (target == null && mc.hitResult != null
                && mc.hitResult.getType() == HitResult.Type.MISS && bothEmpty(self)) {
            target = lookedAt(mc, self);
            pose = HoldMark.HAND;
            snatch = true;
        }
        if (target == null || pose == HoldMark.NONE) return UseKeyResult.PASS;
        // A body that already claims this player as held is left to vanilla.
        if (target.claimsHeld(self)) return UseKeyResult.PASS;
        // HAND holds need both hands empty, while PET only needs an empty main hand, as checked
        // above.
        if (pose == HoldMark.HAND && !bothEmpty(self)) return UseKeyResult.PASS;

        // Records the hold and cancels the use. If the key is released before ten ticks, end()
        // replays the cancelled interaction through tap().
        body = target.getId();
        mode = pose;
        far = snatch;
        held = 0;
        sent = false;
        return UseKeyResult.CANCEL_WITHOUT_SWING;
    }

    /**
     * Any broken condition ends the hold silently. A released key ends it with a possible tap.
     * Otherwise held counts up, and at 10 ticks (half a second at 20 ticks per second) sent guards
     * a single start message.
     */
    private static void onClientTick() {
        if (body < 0) return;
        final Minecraft mc = Minecraft.getInstance();
        final LocalPlayer self = mc.player;
        final Entity raw = mc.level == null ? null : mc.level.getEntity(body);
        if (self == null || !(raw instanceof final FaunaBase target) || !target.isAlive()
                || mc.screen != null || !standing(self) || !self.getMainHandItem().isEmpty()
                || modeOf(target) != mode || !stillOn(mc, self, target)) {
            end(mc, false);
            return;
        }
        if (!mc.options.keyUse.isDown()) {
            end(mc, true);
            return;
        }
        if (++held >= 10 && !sent) {
            sent = true;
            FaunaNetwork.sendToServer(new HoldMessage(body, true));
        }
    }

    /**
     * Once a HAND hold is sent, the player only has to stay within 32 blocks (1024 is 32 squared).
     * Before that, the aim must stay on the body by the same test that started the hold. A PET
     * hold also drops if the body starts claiming the player.
     */
    private static boolean stillOn(final Minecraft mc,
                                   final LocalPlayer self,
                                   final FaunaBase target) {
        if (mode == HoldMark.HAND) {
            if (!bothEmpty(self)) return false;
            if (sent) return self.distanceToSqr(target) <= 1024.0;
            return far ? lookedAt(mc, self) == target : aimed(mc) == target;
        }
        return aimed(mc) == target && !target.claimsHeld(self);
    }

    /**
     * Copies body and far before resetting them. A sent hold always gets its stop message. An
     * unsent hold replays the tap only on a real key release, never after a failed check or a
     * snatch.
     */
    private static void end(final Minecraft mc, final boolean released) {
        final int was = body;
        final boolean within = far;
        body = -1;
        if (sent) FaunaNetwork.sendToServer(new HoldMessage(was, false));
        else if (released && !within) tap(mc);
        mode = HoldMark.NONE;
        far = false;
        sent = false;
        held = 0;
    }

    /**
     * Follows vanilla's order: interactAt on the precise hit point first, then a plain interact if
     * that was not consumed. The arm swings only when the result both consumed the action and asks
     * for a swing.
     */
    private static void tap(final Minecraft mc) {
        final LocalPlayer self = mc.player;
        if (self == null || mc.gameMode == null) return;
        if (!(mc.hitResult instanceof final EntityHitResult hit)) return;
        final Entity entity = hit.getEntity();
        InteractionResult result = mc.gameMode.interactAt(self, entity, hit, InteractionHand.MAIN_HAND);
        if (!result.consumesAction()) {
            result = mc.gameMode.interact(self, entity, InteractionHand.MAIN_HAND);
        }
        if (result.consumesAction() && result.shouldSwing()) {
            self.swing(InteractionHand.MAIN_HAND);
        }
    }

    private static HoldMark modeOf(final FaunaBase entity) {
        return entity.isTame()
                ? HoldMark.PET
                : MARKS.getOrDefault(entity.getId(), HoldMark.NONE);
    }

    /**
     * Hitting a part entity counts as hitting its parent body, so a hold started on a limb still
     * matches the body id.
     */
    private static @Nullable FaunaBase aimed(final Minecraft mc) {
        if (mc.level == null || !(mc.hitResult instanceof final EntityHitResult hit)) return null;
        Entity hovered = hit.getEntity();
        if (hovered instanceof final FaunaPartEntity part) hovered = part.getParent();
        return hovered instanceof final FaunaBase target ? target : null;
    }

    /**
     * The nearest hand-marked body along the view ray, within 32 blocks, checking
     * its own box and every part's box, that no block hides.
     */
    private static @Nullable FaunaBase lookedAt(final Minecraft mc, final LocalPlayer self) {
        if (mc.level == null) return null;
        final Vec3 eye = self.getEyePosition();
        final Vec3 end = eye.add(self.getViewVector(1.0F).scale(32.0));
        FaunaBase best = null;
        double nearest = Double.MAX_VALUE;
        // Only HAND entries are candidates. Ids whose entity is not loaded, or is not a creature
        // body, are skipped.
        for (final Map.Entry<Integer, HoldMark> mark : MARKS.entrySet()) {
            if (mark.getValue() != HoldMark.HAND) continue;
            if (!(mc.level.getEntity(mark.getKey()) instanceof final FaunaBase target)) continue;
            // Takes the nearest entry point among the body box and all its part boxes, so a long
            // body is found through any part.
            Vec3 hit = met(target.getBoundingBox(), eye, end);
            final FaunaMultipartComponent parts =
                    target.componentRegistry.get(FaunaMultipartComponent.class);
            if (parts != null) {
                for (final PartBody<?> part : parts.getParts()) {
                    final Vec3 partHit = met(part.getBoundingBox(), eye, end);
                    if (partHit != null && (hit == null
                            || eye.distanceToSqr(partHit) < eye.distanceToSqr(hit))) {
                        hit = partHit;
                    }
                }
            }
            if (hit == null) continue;
            final double range = eye.distanceToSqr(hit);
            // A candidate not closer than the best one so far is skipped before the block ray
            // trace runs.
            if (range >= nearest) continue;
            final HitResult wall = mc.level.clip(new ClipContext(
                    eye, hit, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, self));
            // The 1.0E-4 margin lets a block face at the same spot as the box entry still count as
            // visible.
            if (wall.getType() == HitResult.Type.BLOCK
                    && eye.distanceToSqr(wall.getLocation()) < range - 1.0E-4) continue;
            nearest = range;
            best = target;
        }
        return best;
    }

    /**
     * Inflating by 0.5 on each side turns a 1-block box into one 2 blocks wide. An eye already
     * inside it returns the eye itself, at distance zero. Otherwise the result is the first point
     * where the eye-to-end segment enters the box, or null.
     */
    private static @Nullable Vec3 met(final AABB wall, final Vec3 eye, final Vec3 end) {
        // Half a block of slack around the box.
        final AABB grace = wall.inflate(0.5);
        if (grace.contains(eye)) return eye;
        return grace.clip(eye, end).orElse(null);
    }

    private static boolean standing(final LocalPlayer self) {
        return !self.isPassenger() && !self.isShiftKeyDown() && !self.isSpectator();
    }

    private static boolean bothEmpty(final LocalPlayer self) {
        return self.getMainHandItem().isEmpty() && self.getOffhandItem().isEmpty();
    }
}
