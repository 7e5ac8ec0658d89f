package net.lannefen.liberanimalium.chassis.component;

import java.util.List;

import net.lannefen.liberanimalium.anim.rig.Cascade;
import net.lannefen.liberanimalium.chassis.FaunaBase;
import net.minecraft.nbt.CompoundTag;

/**
 * Client-side per-bone bend accumulators, driven by the angular velocity from the flight rotation
 * component.
 */
public class FaunaSpineCascadeComponent implements IFaunaComponent {
    private FaunaBase body;

    public record Segment(String bone, boolean lead, boolean limb, boolean left,
            double strength, double decay, double maxBend) {}

    private List<Segment> segments = List.of();
    private net.minecraft.world.phys.Vec3[] accum = new net.minecraft.world.phys.Vec3[0];
    private net.minecraft.world.phys.Vec3[] prevAccum = new net.minecraft.world.phys.Vec3[0];
    
    // Map from bone name to its index for fast lookups during rendering
    private final java.util.Map<String, Integer> boneIndex = new java.util.HashMap<>();

    /** The cascade spec the segments were built from — a new instance
     *  means the binding was reloaded and the segments are rebuilt. */
    private net.lannefen.liberanimalium.anim.rig.CascadeSpec resolvedFrom;

    /**
     * Per-bone float[6] values written by one animation stage for later
     * stages to read. Not thread-safe.
     */
    private final java.util.Map<String, float[]> written = new java.util.HashMap<>();

    /**
     * The values written onto a bone. Created on first touch: the first
     * three values start as NaN, the last three as zero.
     */
    public float[] writtenOn(String bone) {
        // NaN in the first three values means no stage has written them yet.
        return written.computeIfAbsent(bone, b -> new float[] { Float.NaN, Float.NaN, Float.NaN, 0, 0, 0 });
    }

    /** Debug state: client ticks run and the last angular velocity read. */
    public int debugTickCount = 0;
    public net.minecraft.world.phys.Vec3 debugLastOmega = net.minecraft.world.phys.Vec3.ZERO;

    @Override
    public void onAttach(FaunaBase body) {
        this.body = body;
    }

    /** Builds the segment list from the binding's cascade declaration: the
     *  groups' bones that have a row, then the limbs. Rebuilt only when the
     *  spec instance changes. */
    private void resolve() {
        var spec = net.lannefen.liberanimalium.body.anim.binding.AnimationBindingLoader
                .get(body.animBindingKey()).rig.cascade();
        // Compared by identity: a reloaded spec, even an equal one, triggers a rebuild.
        if (spec == resolvedFrom) return;
        resolvedFrom = spec;
        var built = new java.util.ArrayList<Segment>();
        for (var group : spec.groups()) {
            for (String bone : group.bones()) {
                var row = group.rowFor(bone);
                // Bones in a group without a row get no segment.
                if (row == null) continue;
                built.add(new Segment(bone, group.lead(), false, false, row.strength(), row.decay(), row.maxBend()));
            }
        }
        for (var entry : spec.limbs()) {
            var limb = entry.getValue();
            built.add(new Segment(entry.getKey(), false, true, limb.left(),
                    limb.strength(), limb.decay(), limb.maxBend()));
        }
        // Limbs follow the spine segments. If a bone name repeats, boneIndex keeps the later
        // index.
        segments = List.copyOf(built);
        accum = new net.minecraft.world.phys.Vec3[segments.size()];
        prevAccum = new net.minecraft.world.phys.Vec3[segments.size()];
        boneIndex.clear();
        for (int i = 0; i < segments.size(); i++) {
            // Rebuilding resets every accumulator to zero, so bends start over after a reload.
            accum[i] = net.minecraft.world.phys.Vec3.ZERO;
            prevAccum[i] = net.minecraft.world.phys.Vec3.ZERO;
            boneIndex.put(segments.get(i).bone(), i);
        }
    }

    @Override
    public void clientTick() {
        // Without a rotation component the accumulators stay as they are and resolve() is not
        // called.
        var rotComp = body.componentRegistry.get(FaunaFlightRotationComponent.class);
        if (rotComp == null) return;
        resolve();
        if (segments.isEmpty()) return;

        net.minecraft.world.phys.Vec3 omega = rotComp.getLocalOmegaAtLag(0, 0f);
debugLastOmega = omega;
debugTickCount++;
boolean grounded = !body.isFlying();
        for (int i = 0; i < segments.size(); i++) {
            var s = segments.get(i);
            // Saved before the update, so getAccumForBone can interpolate between the two ticks.
            prevAccum[i] = accum[i];
            accum[i] = s.limb()
                    ? Cascade.limb(accum[i], omega, s.strength(), s.decay(),
                            s.maxBend(), s.left(), grounded)
                    : Cascade.spine(accum[i], omega, s.strength(), s.decay(),
                            s.maxBend(), s.lead());
        }
    }

    /**
     * Get the current state of the accumulator mapped to a specific named bone for rendering.
     * Partial tick interpolated.
     */
    public net.minecraft.world.phys.Vec3 getAccumForBone(String boneName, float partialTick) {
        Integer idx = boneIndex.get(boneName);
        // A bone with no segment gets no bend.
        if (idx == null) return net.minecraft.world.phys.Vec3.ZERO;
        net.minecraft.world.phys.Vec3 prev = prevAccum[idx];
        net.minecraft.world.phys.Vec3 curr = accum[idx];
        // A partialTick of 0 gives the previous tick's value; 1 gives the current one.
        return new net.minecraft.world.phys.Vec3(
            net.minecraft.util.Mth.lerp(partialTick, prev.x, curr.x),
            net.minecraft.util.Mth.lerp(partialTick, prev.y, curr.y),
            net.minecraft.util.Mth.lerp(partialTick, prev.z, curr.z)
        );
    }
    
    /**
     * Exposes the raw segment list.
     */
    public List<Segment> getSegments() {
        return segments;
    }

    @Override
    public void save(CompoundTag nbt) {}

    @Override
    public void load(CompoundTag nbt) {}
}
