package net.lannefen.liberanimalium.ride.render;

import net.lannefen.liberanimalium.anim.api.SignalView;
import net.lannefen.liberanimalium.anim.molang.AnimQueries;
import net.lannefen.liberanimalium.anim.molang.SpringChannels;
import net.lannefen.liberanimalium.body.anim.binding.AnimSignals;
import net.lannefen.liberanimalium.body.anim.binding.StateSnapshot;
import net.lannefen.liberanimalium.chassis.FaunaBase;
import net.lannefen.liberanimalium.compat.ClientFrame;
import net.lannefen.liberanimalium.render.BonePalettes;
import net.lannefen.liberanimalium.render.FaunaRenderer;
import net.minecraft.client.Minecraft;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Drives the rider's own body from the loads on them: rest pose plus spring delta, solved by the rig and composed onto
 * the vanilla parts. State is one record per rider in {@link RiderComponent}; it is stepped by {@link RiderLoad},
 * {@link RiderClock} and {@link RiderLook}.
 */
public final class RiderAnimator {
    private RiderAnimator() {}

    /** Debug: skip the springs — rest pose and weight blend still apply. */
    public static volatile boolean staticPreview = false;

    /** While a hand pass is open, {@link #wants} and {@link #apply} decline. */
    public static void beginHandPass() { handPass = true; }

    public static void endHandPass() { handPass = false; }

    private static boolean handPass;

    /** Index of the head in {@link #parts}. */
    private static final int HEAD_PART = 1;

    /** Whether this rider's pose is owned here: riding a fauna body whose species has a rider profile, outside a hand pass. */
    public static boolean wants(LivingEntity entity) {
        return !handPass && profileFor(entity) != null;
    }

    /** Whether this entity rides a fauna body whose species has a rider profile, regardless of any hand pass. */
    public static boolean poses(LivingEntity entity) {
        return profileFor(entity) != null;
    }

    /** The rider's profile when its vehicle is a fauna body — nothing otherwise. */
    private static RiderPoseProfile profileFor(LivingEntity entity) {
        if (entity instanceof AbstractClientPlayer player) {
            return player.getVehicle() instanceof FaunaBase body ? RiderPoses.get(species(body))
                    : null;
        }
        return null;
    }

    /** The key this fauna resolves its rider profile under: its species id. */
    public static String species(FaunaBase body) { return body.speciesId(); }

    /** The rider's seat on a body of this species. */
    public static RiderPoseProfile.Seat seat(FaunaBase body) { return RiderPoses.seat(species(body)); }

    /** Compose the six parts. {@code netHeadYaw} is unused. */
    public static boolean apply(PlayerModel<?> model, LivingEntity entity, float netHeadYaw,
                                float headPitch) {
        if (handPass) return false;
        if (!(entity instanceof AbstractClientPlayer player)) return false;
        State s = step(player, headPitch);
        if (s == null) return false;

        ModelPart[] parts = parts(model);
        for (int p = 0; p < 6; p++) read(parts[p], s.vanilla[p]);

        // Slot 3 is xRot and slot 4 is yRot. The head is set from the look, not from vanilla's
        // angles.
        s.vanilla[HEAD_PART][3] = s.lookPitch * Mth.DEG_TO_RAD;
        float follow = Mth.clamp(s.profile.headFollow, 0.0F, 1.0F);
        // The head carries the share of the twist the torso does not follow. With headFollow 0.25
        // and a twist of 40°, the head gets a further 30°.
        s.vanilla[HEAD_PART][4] =
                (s.lookYaw + (1.0F - follow) * s.twist) * Mth.DEG_TO_RAD;

        // Needs the vanilla parts read above and the delta filled by step.
        s.rig.solve(s.vanilla, s.delta, s.pose, s.profile.headFollow, s.weight, s.out);

        // Held items and the twist: the hands are re-pointed after the solve.
        holdHands(s, (FaunaBase) player.getVehicle(), ClientFrame.partialTick());

        for (int p = 0; p < 6; p++) write(s.out[p], parts[p]);
        // The overlay parts are copied only after the six base parts are written, so they follow
        // the final pose.
        model.hat.copyFrom(model.head);
        model.jacket.copyFrom(model.body);
        model.rightSleeve.copyFrom(model.rightArm);
        model.leftSleeve.copyFrom(model.leftArm);
        model.rightPants.copyFrom(model.rightLeg);
        model.leftPants.copyFrom(model.leftLeg);
        return true;
    }

    /** Advance the rider's state and leave the evaluated delta in it; null when there is nothing to pose. */
    private static net.lannefen.liberanimalium.ride.render.RiderAnimator.State step(AbstractClientPlayer player,
                                         float headPitch) {
        if (!(player.getVehicle() instanceof FaunaBase body)) return null;
        RiderPoseProfile profile = RiderPoses.get(species(body));
        if (profile == null) return null;
        RiderComponent riders = RiderComponent.of(body);
        if (riders == null) return null;

        float partial = ClientFrame.partialTick();
        double t = body.tickCount + partial;
        long now = System.nanoTime();
        State s = riders.state(player.getId());

        // Start over on the first frame, after a long real-time gap, on a new mount or when the
        // profile object changes. The profile is compared by identity, so a reloaded profile also
        // resets the springs and the smoothed loads.
        if (s.clock.frame(t, now) || s.bodyId != body.getId() || s.profile != profile) {
            start(s, body, profile);
            s.clock.restart(t, now);
        }
        // The clock counts game ticks at 20 per second: the 5-tick cap gives at most 0.25 s per
        // spring step.
        double seconds = s.clock.dtTicks() / 20.0;

        double[] seat = seatAndAxes(s, body, partial);
        s.load.update(t, seat[0], seat[1], seat[2], s.offset[0], s.offset[1], s.offset[2], s.fwd, s.right, s.up, profile.loadSmoothingTicks);

        RiderLook.inFrame(Mth.rotLerp(partial, player.yHeadRotO, player.yHeadRot), headPitch, s.fwd, s.right, s.up, s.look);
        // The head takes at most ±85° of the look; the remainder, capped at ±60°, goes to the
        // torso. A look of 120° gives a head at 85° and a twist of 35°; a look of 200° still gives
        // a twist of only 60°.
        float lookYaw = Mth.clamp((float) s.look[0], -RiderTuning.HEAD_YAW_MAX_DEG, RiderTuning.HEAD_YAW_MAX_DEG);
        float lookPitch = (float) s.look[1];
        s.lookYaw = lookYaw;
        s.lookPitch = lookPitch;
        // The part of the look outside the head's yaw band, handed on to the torso.
        float twist = Mth.clamp((float) s.look[0] - lookYaw, -RiderTuning.WAIST_TWIST_MAX_DEG, RiderTuning.WAIST_TWIST_MAX_DEG);
        s.twist = twist;

        // Smoothstep over the blend-in: with blendInTicks 10, 5 ticks gives 0.5 and 2.5 ticks
        // gives 0.15625. A blend-in of 0 or less is full weight from the first frame.
        float blend = profile.blendInTicks <= 0.0F
                ? 1.0F : (float) (s.clock.mountedTicks() / profile.blendInTicks);
        blend = Mth.clamp(blend, 0.0F, 1.0F);
        s.weight = blend * blend * (3.0F - 2.0F * blend);

        fillVars(s, lookYaw, lookPitch);

        // The outer binding is saved and put back in the finally block, so a failing spring step
        // cannot leave this rider's signals bound for other renders.
        SignalView previous = AnimQueries.bound();
        AnimQueries.install(AnimSignals.scalarKeys());
        AnimQueries.bind(snapshot(s, body));
        RiderQueries.NS.bind(s.vars);
        try {
            s.springs.step(profile.motion, seconds, true);
            buildDelta(s, profile);
            // The delta is in radians by now.
            s.delta[RiderBone.TORSO.ordinal()][RiderBone.Dof.RY.ordinal()] += s.twist * Mth.DEG_TO_RAD;
        } finally {
            RiderQueries.NS.unbind();
            AnimQueries.bind(previous);
        }
        return s;
    }

    private static void start(State s, FaunaBase body, RiderPoseProfile profile) {
        s.bodyId = body.getId();
        s.profile = profile;
        s.load.reset();
        s.springs.reset();
        s.snapshot = null;
        // MIN_VALUE makes the next snapshot call rebuild.
        s.snapshotTick = Integer.MIN_VALUE;
    }

    private static StateSnapshot snapshot(State s, FaunaBase body) {
        // One snapshot per body tick, shared by every frame inside that tick.
        if (s.snapshot == null || s.snapshotTick != body.tickCount) {
            s.snapshot = StateSnapshot.from(body);
            s.snapshotTick = body.tickCount;
        }
        return s.snapshot;
    }

    /** Fill the seat position, the body-local offset, and the seat-to-facing basis frame; returns the seat position. */
    private static double[] seatAndAxes(State s, FaunaBase body, float partial) {
        String bone = seat(body).attachBone(body.isSaddled());
        Vec3 bodyAt = body.getPosition(partial);
        Vec3 offset = BonePalettes.localOffset(body.getId(), bone);
        Matrix4f frame = BonePalettes.worldMatrix(body.getId(), bone);
        // The seat bone is not in the palette: fall back to its stand-in's parent and pivot.
        if (offset == null) {
            FaunaRenderer.SeatStandIn standIn = FaunaRenderer.seatStandIn(body, bone);
            if (standIn != null) {
                offset = BonePalettes.localOffset(body.getId(), standIn.parent(),
                        standIn.pivot());
                frame = BonePalettes.worldMatrix(body.getId(), standIn.parent());
            }
        }

        double[] c0 = s.c0, c1 = s.c1, c2 = s.c2;
        // A missing frame, or any column of zero, infinite or NaN length, drops to the yaw basis
        // below. That basis overwrites columns that were already filled.
        boolean seatAxes = frame != null
                && normalise(frame.m00(), frame.m01(), frame.m02(), c0)
                && normalise(frame.m10(), frame.m11(), frame.m12(), c1)
                && normalise(frame.m20(), frame.m21(), frame.m22(), c2);
        if (!seatAxes) {
            // At yaw 0 this gives right (-1, 0, 0), up (0, 1, 0) and forward (0, 0, 1).
            double yaw = Math.toRadians(Mth.rotLerp(partial, body.yBodyRotO, body.yBodyRot));
            double sin = Math.sin(yaw);
            double cos = Math.cos(yaw);
            c0[0] = -cos; c0[1] = 0.0; c0[2] = -sin;
            c1[0] = 0.0;  c1[1] = 1.0; c1[2] = 0.0;
            c2[0] = sin;  c2[1] = 0.0; c2[2] = -cos;
        }
        // Forward is the negated third column.
        for (int i = 0; i < 3; i++) { s.fwd[i] = -c2[i]; s.right[i] = c0[i]; s.up[i] = c1[i]; }

        s.seat[0] = bodyAt.x; s.seat[1] = bodyAt.y; s.seat[2] = bodyAt.z;
        s.offset[0] = offset == null ? 0.0 : offset.x;
        s.offset[1] = offset == null ? 0.0 : offset.y;
        s.offset[2] = offset == null ? 0.0 : offset.z;
        // The returned array is the state's own, rewritten on every call.
        return s.seat;
    }

    /** @return the rider's body yaw as vanilla would give it: the head yaw held within 85° of the mount's body yaw. */
    public static float vanillaBodyYaw(FaunaBase body, AbstractClientPlayer player,
                                       float partial) {
        float head = Mth.rotLerp(partial, player.yHeadRotO, player.yHeadRot);
        float vehicle = Mth.rotLerp(partial, body.yBodyRotO, body.yBodyRot);
        // The yaw is wrapped to ±180° before the clamp, so a difference of 350° counts as -10°.
        float offset = Mth.clamp(Mth.wrapDegrees(head - vehicle), -85.0F, 85.0F);
        float riderBody = head - offset;
        // Past 50° (2500 = 50²) the body is eased 20% back toward the head. An offset of 70° gives
        // head − 56°.
        if (offset * offset > 2500.0F) riderBody += offset * 0.2F;
        return riderBody;
    }

    private static boolean normalise(float x, float y, float z, double[] out) {
        double len = Math.sqrt((double) x * x + (double) y * y + (double) z * z);
        // The first test also rejects NaN, because NaN > x is false.
        if (!(len > 1.0e-6) || !Double.isFinite(len)) return false;
        out[0] = x / len;
        out[1] = y / len;
        out[2] = z / len;
        return true;
    }

    /** Write the query variables into the state's frame, in {@link RiderQueries.Var} order. */
    private static void fillVars(State s, float lookYaw, float lookPitch) {
        double[] v = s.vars;
        RiderLoad l = s.load;
        v[RiderQueries.Var.LOAD_FORWARD.ordinal()] = l.loadForward();
        v[RiderQueries.Var.LOAD_RIGHT.ordinal()] = l.loadRight();
        v[RiderQueries.Var.LOAD_UP.ordinal()] = l.loadUp();
        v[RiderQueries.Var.ACCEL_FORWARD.ordinal()] = l.accelForward();
        v[RiderQueries.Var.ACCEL_RIGHT.ordinal()] = l.accelRight();
        v[RiderQueries.Var.ACCEL_UP.ordinal()] = l.accelUp();
        v[RiderQueries.Var.GRAVITY_FORWARD.ordinal()] = l.gravityForward();
        v[RiderQueries.Var.GRAVITY_RIGHT.ordinal()] = l.gravityRight();
        v[RiderQueries.Var.GRAVITY_UP.ordinal()] = l.gravityUp();
        v[RiderQueries.Var.SPEED.ordinal()] = l.speed();
        // Mounted time in seconds, at 20 ticks per second.
        v[RiderQueries.Var.TIME.ordinal()] = s.clock.mountedTicks() / 20.0;
        v[RiderQueries.Var.MOUNTED.ordinal()] = s.weight;
        v[RiderQueries.Var.LOOK_YAW.ordinal()] = lookYaw;
        v[RiderQueries.Var.LOOK_PITCH.ordinal()] = lookPitch;
        v[RiderQueries.Var.BOB.ordinal()] = l.bob();
    }

    /** Fill the delta with the rest pose plus the springs, then convert rotations to radians. */
    private static void buildDelta(State s, RiderPoseProfile profile) {
        // The rest pose is copied first, so the springs add onto it rather than onto last frame's
        // delta.
        for (int b = 0; b < RiderBone.COUNT; b++)
            for (int d = 0; d < RiderBone.Dof.COUNT; d++) s.delta[b][d] = profile.pose[b][d];
        if (!staticPreview)
            s.springs.evaluate(profile.motion, 1.0, (c, value) -> s.delta[RiderBone.byKey(c.bone).ordinal()][RiderBone.Dof.byKey(c.dof).ordinal()] += (float) value);
        // The rig works in radians: convert the rotations of pose and delta.
        for (int b = 0; b < RiderBone.COUNT; b++)
            for (int d = 0; d < RiderBone.Dof.COUNT; d++) {
                // Slots 0–2 are the rotations, matching Dof.rotation(); the translations pass
                // through unchanged.
                boolean rot = d < 3;
                s.pose[b][d] = rot ? (float) Math.toRadians(profile.pose[b][d]) : profile.pose[b][d];
                if (rot) s.delta[b][d] = (float) Math.toRadians(s.delta[b][d]);
            }
    }

    // ---- Held items -----------------------------------------------------

    /** Each arm's hand in model pixels, relative to the arm's pivot. */
    private static final float[][] HAND = { {-1.0F, 10.0F, 0.0F}, {1.0F, 10.0F, 0.0F} };
    /** The two arm parts, as indices into {@link #parts}: right, left. */
    private static final int[] ARM_PART = {2, 3};
    /**
     * The player model is drawn at 15/16 scale; holdPoint divides by this to turn blocks into
     * unscaled model pixels.
     */
    private static final float MODEL_SCALE = 0.9375F;
    /** The rider model's top, in blocks above its origin. */
    private static final float MODEL_TOP = 1.501F;

    /** Point each arm at its hold point, or at where its hand would be without the twist. */
    private static void holdHands(State s, FaunaBase body, float partial) {
        // The second solve is done only when there is a twist.
        boolean twisted = s.twist != 0.0F;
        if (twisted) {
            // Solve once more without the twist, to know where the hands would be.
            for (int b = 0; b < RiderBone.COUNT; b++) System.arraycopy(s.delta[b], 0, s.still[b], 0, RiderBone.Dof.COUNT);
            // This removes exactly the radians that step added to the torso yaw.
            s.still[RiderBone.TORSO.ordinal()][RiderBone.Dof.RY.ordinal()] -= s.twist * Mth.DEG_TO_RAD;
            s.rig.solve(s.vanilla, s.still, s.pose, s.profile.headFollow, s.weight, s.held);
        }
        for (int i = 0; i < 2; i++) {
            float[] arm = s.out[ARM_PART[i]];
            RiderPoseProfile.Hold hold = s.profile.hold[i];
            Vector3f target = null;
            float weight = s.weight;
            if (hold != null) {
                target = holdPoint(s, body, hold, partial);
                weight *= hold.weight();
            }
            // Without a hold point, a twisted arm aims back at where its hand was before the
            // twist, so hands stay put while the torso turns.
            if (target == null && twisted) target = handOf(s.held[ARM_PART[i]], HAND[i], new Vector3f());
            if (target != null) pointArm(arm, HAND[i], target, weight);
        }
    }

    /** Body-local {@code (x, y, z)} through a bone, out into the seat frame of this rider, in model pixels — or null when the bone does not resolve. */
    private static Vector3f holdPoint(State s, FaunaBase body, RiderPoseProfile.Hold hold,
                                      float partial) {
        Vec3 bone = BonePalettes.worldPosition(body.getId(), hold.bone(),
                body.getPosition(partial));
        Matrix4f frame = BonePalettes.worldMatrix(body.getId(), hold.bone());
        if (bone == null || frame == null) return null;
        double[] a = new double[3], b = new double[3], c = new double[3];
        if (!normalise(frame.m00(), frame.m01(), frame.m02(), a)
                || !normalise(frame.m10(), frame.m11(), frame.m12(), b)
                || !normalise(frame.m20(), frame.m21(), frame.m22(), c)) return null;
        // Hold offsets run along the bone's unit axes, so the bone's scale does not stretch them.
        double wx = bone.x + a[0] * hold.x() + b[0] * hold.y() + c[0] * hold.z();
        double wy = bone.y + a[1] * hold.x() + b[1] * hold.y() + c[1] * hold.z();
        double wz = bone.z + a[2] * hold.x() + b[2] * hold.y() + c[2] * hold.z();
        // world = origin + right*localX + up*localY - fwd*localZ, inverted.
        RiderPoseProfile.Seat seat = s.profile.seat;
        // The rider's seat origin in the world: the same sum whose inverse the lines below take.
        double ox = s.seat[0] + s.offset[0] + s.right[0] * seat.x() + s.up[0] * seat.y()
                - s.fwd[0] * seat.z();
        double oy = s.seat[1] + s.offset[1] + s.right[1] * seat.x() + s.up[1] * seat.y()
                - s.fwd[1] * seat.z();
        double oz = s.seat[2] + s.offset[2] + s.right[2] * seat.x() + s.up[2] * seat.y()
                - s.fwd[2] * seat.z();
        double dx = wx - ox, dy = wy - oy, dz = wz - oz;
        double lx = dx * s.right[0] + dy * s.right[1] + dz * s.right[2];
        double ly = dx * s.up[0] + dy * s.up[1] + dz * s.up[2];
        double lz = -(dx * s.fwd[0] + dy * s.fwd[1] + dz * s.fwd[2]);
        // 16 model pixels per block, divided by the model scale. Model space has x mirrored and y
        // downward from the top: ly = 0 gives y = 24.016 px.
        return new Vector3f((float) (-16.0 * lx / MODEL_SCALE), (float) (16.0 * (MODEL_TOP - ly / MODEL_SCALE)),
                (float) (16.0 * lz / MODEL_SCALE));
    }

    /** The hand's position through this arm: the hand vector rotated by the part's Z-Y-X rotation, plus the part's position. */
    private static Vector3f handOf(float[] part, float[] hand, Vector3f dest) {
        // rotationZYX takes its angles as (z, y, x), hence part[5], part[4], part[3].
        new Quaternionf().rotationZYX(part[5], part[4], part[3]).transform(dest.set(hand[0], hand[1], hand[2]));
        return dest.add(part[0], part[1], part[2]);
    }

    /** Turn the arm so the hand aims at {@code target}: the current rotation followed by the turn from the current hand direction to the wanted one, scaled by {@code weight}. */
    private static void pointArm(float[] part, float[] hand, Vector3f target, float weight) {
        Quaternionf q = new Quaternionf().rotationZYX(part[5], part[4], part[3]);
        Vector3f now = q.transform(new Vector3f(hand[0], hand[1], hand[2])).normalize();
        Vector3f want = new Vector3f(target).sub(part[0], part[1], part[2]);
        if (want.lengthSquared() < 1.0e-6F) return; // hand on the shoulder: keep the pose.
        want.normalize();
        Quaternionf turn = new Quaternionf().rotationTo(now, want);
        // A slerp from identity by the weight, premultiplied onto the current rotation: 0 keeps
        // the pose and 1 aims fully.
        new Quaternionf().slerp(turn, Mth.clamp(weight, 0.0F, 1.0F)).mul(q, q);
        Vector3f euler = new Vector3f();
        RiderRig.toModelPartAngles(q, euler);
        part[3] = euler.x; part[4] = euler.y; part[5] = euler.z;
    }

    // ---- The six parts ---------------------------------------------------

    private static ModelPart[] parts(PlayerModel<?> m) {
        // HEAD_PART, ARM_PART and the State arrays of six all rely on this order.
        return new ModelPart[] { m.body, m.head, m.rightArm, m.leftArm, m.rightLeg, m.leftLeg };
    }

    /**
     * Slots 0–2 hold the position and slots 3–5 the rotation, the layout read, write, handOf and
     * pointArm share.
     */
    private static void read(ModelPart p, float[] o) {
        o[0] = p.x; o[1] = p.y; o[2] = p.z;
        o[3] = p.xRot; o[4] = p.yRot; o[5] = p.zRot;
    }

    private static void write(float[] o, ModelPart p) {
        p.x = o[0]; p.y = o[1]; p.z = o[2];
        p.xRot = o[3]; p.yRot = o[4]; p.zRot = o[5];
    }

    // ---- The debug surface ----------------------------------------------

    /** The rider's state when {@code playerId} is riding a fauna body and has been posed, else null. */
    private static State find(int playerId) {
        // Reads only through peek, so a debug query never creates rider state.
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null || !(mc.level.getEntity(playerId) instanceof AbstractClientPlayer player))
            return null;
        if (!(player.getVehicle() instanceof FaunaBase body)) return null;
        RiderComponent riders = RiderComponent.of(body);
        return riders == null ? null : riders.peek(playerId);
    }

    /** Whether {@code playerId} has rider state on its current mount. */
    public static boolean posed(int playerId) { return find(playerId) != null; }

    public static double var(int playerId, RiderQueries.Var var) {
        State s = find(playerId);
        return s == null ? 0.0 : s.vars[var.ordinal()];
    }

    /** One spring's current value; 0 when the player is not posed. */
    public static double spring(int playerId, String name) {
        State s = find(playerId);
        return s == null ? 0.0 : s.springs.value(name);
    }

    /** One pose channel's current value; 0 when the player is not posed. */
    public static double channel(int playerId, String key) {
        State s = find(playerId);
        return s == null ? 0.0 : s.springs.channel(key);
    }

    public static float weight(int playerId) {
        State s = find(playerId);
        return s == null ? 0.0F : s.weight;
    }

    /** Push the local player's named spring; returns a reply line. */
    public static String kick(String name, double unitsPerSecond) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null) return "no player";
        State s = find(mc.player.getId());
        if (s == null) return "not posed - ride a body whose species has a rider_poses file, in third person";
        if (!s.springs.kick(name, unitsPerSecond))
            return "no spring '" + name + "' - this rider's springs: " + s.springs.names();
        return "kicked spring." + name + " by " + unitsPerSecond + "/s";
    }

    /** All inputs and products of one rider's frame. */
    static final class State {
        /**
         * MIN_VALUE differs from any real id on the first step, forcing a start.
         */
        int bodyId = Integer.MIN_VALUE;
        RiderPoseProfile profile;
        final RiderClock clock = new RiderClock();
        float weight;
        final RiderLoad load = new RiderLoad();
        final SpringChannels springs = new SpringChannels();
        final double[] vars = new double[RiderQueries.Var.COUNT];
        final RiderRig rig = new RiderRig();
        final float[][] vanilla = new float[6][RiderBone.Dof.COUNT];
        final float[][] delta = new float[RiderBone.COUNT][RiderBone.Dof.COUNT];
        final float[][] pose = new float[RiderBone.COUNT][RiderBone.Dof.COUNT];
        final float[][] out = new float[6][RiderBone.Dof.COUNT];
        // Scratch reused every frame.
        final double[] fwd = new double[3], right = new double[3], up = new double[3];
        final double[] c0 = new double[3], c1 = new double[3], c2 = new double[3];
        final double[] seat = new double[3], offset = new double[3];
        final double[] look = new double[2];
        float lookYaw, lookPitch, twist;
        final float[][] still = new float[RiderBone.COUNT][RiderBone.Dof.COUNT];      // the delta without the twist
        final float[][] held = new float[6][RiderBone.Dof.COUNT];      // the parts solved from that delta
        StateSnapshot snapshot;
        int snapshotTick = Integer.MIN_VALUE;
    }
}
