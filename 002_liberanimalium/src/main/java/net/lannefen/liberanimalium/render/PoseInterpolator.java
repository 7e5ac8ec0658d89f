/*
 * Smooths rendered bone poses between ticks for each entity, with per-entity state keyed by entity
 * id. evaluate asks the entity's PoseCadence whether a fresh sample is due. If so it keeps the
 * current pose, or writes the authoritative sample once primed, and returns true. Otherwise it
 * writes a pose blended at the partial tick and returns false. captured reads the bones' values
 * and dirty flags into the cadence, then blends unless the body is forced. Only the TICK path does
 * work; under FRAME every entry point returns without touching bones.
 */
package net.lannefen.liberanimalium.render;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import mod.azure.azurelib.common.model.AzBakedModel;
import mod.azure.azurelib.common.model.AzBone;

import net.lannefen.liberanimalium.anim.sample.PoseCadence;
import net.lannefen.liberanimalium.chassis.FaunaBase;
import net.lannefen.liberanimalium.util.PerfClock;

public final class PoseInterpolator {

    private PoseInterpolator() {
    }

    public enum Path {
        TICK,
        FRAME
    }

    private static volatile Path path = Path.TICK;

    public static Path path() {
        return path;
    }

    public static void path(Path value) {
        // A null argument falls back to TICK, so the path is never null.
        path = value == null ? Path.TICK : value;
    }

    public static final PerfClock.Section CLOCK = PerfClock.client("anim.pose");

    private static final Map<Integer, State> STATES = new ConcurrentHashMap<>();

    /**
     * Per-entity state holds the bone order, a scratch buffer of 9 floats per bone (rotation,
     * position and scale, each xyz) and one dirty-flag byte per bone.
     */
    private static final class State {

        final PoseCadence cadence = new PoseCadence();
        AzBakedModel forModel;
        AzBone[] bones = new AzBone[0];
        float[] scratch = new float[0];

        // Each bone's dirty flags (bit0 rot, bit1 pos, bit2 scale), restored after every pose write
        byte[] marks = new byte[0];

        void resolve(AzBakedModel model) {
            // Models are compared by identity. A different model rebuilds every array and resets
            // the cadence, discarding samples recorded for the old bone layout.
            if (model == forModel) return;
            forModel = model;
            // read, write, readMarks and restoreMarks all index bones in this one order, so
            // scratch and marks stay aligned with it.
            bones = model.getBonesByName().values().toArray(new AzBone[0]);
            scratch = new float[bones.length * 9];
            marks = new byte[bones.length];
            cadence.reset();
        }
    }

    private static final int MARK_ROT = 1;
    private static final int MARK_POS = 2;
    private static final int MARK_SCALE = 4;

    private static void readMarks(AzBone[] bones, byte[] marks) {
        for (int i = 0; i < bones.length; i++) {
            AzBone b = bones[i];
            int m = 0;
            if (b.hasRotationChanged()) m |= MARK_ROT;
            if (b.hasPositionChanged()) m |= MARK_POS;
            if (b.hasScaleChanged()) m |= MARK_SCALE;
            marks[i] = (byte) m;
        }
    }

    /**
     * Clearing and then re-marking leaves each bone's flags exactly as last recorded by readMarks,
     * whatever the preceding setter calls did to them.
     */
    private static void restoreMarks(AzBone[] bones, byte[] marks) {
        for (int i = 0; i < bones.length; i++) {
            AzBone b = bones[i];
            b.resetStateChanges();
            int m = marks[i];
            if ((m & MARK_ROT) != 0) b.markRotationAsChanged();
            if ((m & MARK_POS) != 0) b.markPositionAsChanged();
            if ((m & MARK_SCALE) != 0) b.markScaleAsChanged();
        }
    }

    public static boolean evaluate(FaunaBase body, AzBakedModel model, float partialTick) {
        return evaluate(body.getId(), body.tickCount, forced(body), model, partialTick);
    }

    /**
     * Whether this body bypasses the cadence (client state).
     */
    private static boolean forced(FaunaBase body) {
        // Bodies with passengers are treated as forced.
        return body.isVehicle();
    }

    /**
     * Whether this body's rig is blended at the partial tick, client state.
     */
    public static boolean blended(FaunaBase body) {
        return path == Path.TICK && !forced(body);
    }

    public static boolean evaluate(int entityId, int tickCount, boolean forced, AzBakedModel model,
                                   float partialTick) {
        // With the FRAME path or no model, true is returned and no pose is written.
        if (path != Path.TICK || model == null) return true;
        long t0 = CLOCK.start();
        try {
            State state = STATES.computeIfAbsent(entityId, id -> new State());
            state.resolve(model);
            // The cadence is given the bone count along with the tick and the forced flag.
            if (state.cadence.due(tickCount, state.bones.length, forced)) {
                if (state.cadence.primed()) {
                    state.cadence.authoritative(state.scratch);
                    write(state.bones, state.scratch);
                    restoreMarks(state.bones, state.marks);
                } // Unprimed: keep the pose the base renderer just evaluated
                return true;
            }
            // When no sample is due, the blended pose overwrites the bones and their flags are
            // restored afterwards.
            state.cadence.blend(partialTick, state.scratch);
            write(state.bones, state.scratch);
            restoreMarks(state.bones, state.marks);
            return false;
        } finally {
            CLOCK.end(t0);
        }
    }

    public static void captured(FaunaBase body, AzBakedModel model, float partialTick) {
        captured(body.getId(), body.tickCount, forced(body), model, partialTick);
    }

    public static void captured(int entityId, int tickCount, boolean forced, AzBakedModel model,
                                float partialTick) {
        if (path != Path.TICK || model == null) return;
        State state = STATES.get(entityId);
        // Only state left by an earlier evaluate for the same model is used. Otherwise the capture
        // is dropped, so a first frame records nothing.
        if (state == null || state.forModel != model) return;
        long t0 = CLOCK.start();
        try {
            read(state.bones, state.scratch);
            readMarks(state.bones, state.marks);
            state.cadence.capture(state.scratch, state.bones.length, tickCount);
            // A forced body still records its sample but keeps the pose as read, with no blend
            // written.
            if (forced) return;
            state.cadence.blend(partialTick, state.scratch);
            write(state.bones, state.scratch);
            restoreMarks(state.bones, state.marks);
        } finally {
            CLOCK.end(t0);
        }
    }

    /**
     * Re-reads only the dirty flags, so later restores reproduce the flags as they stand now; the
     * pose is left untouched.
     */
    public static void refreshMarks(int entityId, AzBakedModel model) {
        if (path != Path.TICK || model == null) return;
        State state = STATES.get(entityId);
        if (state == null || state.forModel != model) return;
        readMarks(state.bones, state.marks);
    }

    public static void forget(int entityId) {
        // The next evaluate for this id starts from a new State with a fresh cadence.
        STATES.remove(entityId);
    }

    public static void clear() {
        STATES.clear();
    }

    public static int tracked() {
        return STATES.size();
    }

    /**
     * out must hold bones.length * 9 floats, which resolve guarantees for the state's scratch
     * buffer.
     */
    private static void read(AzBone[] bones, float[] out) {
        int i = 0;
        for (AzBone b : bones) {
            out[i++] = b.getRotX();
            out[i++] = b.getRotY();
            out[i++] = b.getRotZ();
            out[i++] = b.getPosX();
            out[i++] = b.getPosY();
            out[i++] = b.getPosZ();
            out[i++] = b.getScaleX();
            out[i++] = b.getScaleY();
            out[i++] = b.getScaleZ();
        }
    }

    private static void write(AzBone[] bones, float[] in) {
        int i = 0;
        for (AzBone b : bones) {
            b.setRotX(in[i++]);
            b.setRotY(in[i++]);
            b.setRotZ(in[i++]);
            b.setPosX(in[i++]);
            b.setPosY(in[i++]);
            b.setPosZ(in[i++]);
            b.setScaleX(in[i++]);
            b.setScaleY(in[i++]);
            b.setScaleZ(in[i++]);
        }
    }
}
