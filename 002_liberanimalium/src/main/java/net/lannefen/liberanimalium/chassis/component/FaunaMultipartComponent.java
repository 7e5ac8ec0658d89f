package net.lannefen.liberanimalium.chassis.component;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

import net.lannefen.liberanimalium.anim.rig.RigSpec;
import net.lannefen.liberanimalium.body.BodyPlan;
import net.lannefen.liberanimalium.body.BodyPlans;
import net.lannefen.liberanimalium.body.PartIndex;
import net.lannefen.liberanimalium.body.PartReport;
import net.lannefen.liberanimalium.body.PartSpec;
import net.lannefen.liberanimalium.body.RestChain;
import net.lannefen.liberanimalium.body.part.FaunaPartEntity;
import net.lannefen.liberanimalium.chassis.FaunaBase;
import net.lannefen.liberanimalium.network.FaunaNetwork;
import net.lannefen.liberanimalium.network.PartSyncPayload;
import net.lannefen.liberanimalium.platform.part.PartBody;
import net.lannefen.liberanimalium.platform.part.Parts;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySelector;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * The multipart animal's part system. Builds one part per entry of the
 * host's body plan, elects the client that reports where the parts are,
 * and places the parts from that report, from the client's own observation
 * of the model, or from the rest pose when neither is available.
 */
public class FaunaMultipartComponent implements IFaunaComponent, PartIndex.Holder {

    /**
     * Null until onAttach; both tick methods return early while it is null.
     */
    private FaunaBase body;
    private BodyPlan plan = BodyPlan.EMPTY;

    /** Index-aligned with the plan's parts. */
    private FaunaPartEntity[] parts = new FaunaPartEntity[0];

    /** The parts whose spec is a head. */
    private final List<FaunaPartEntity> heads = new ArrayList<>();

    /** Per part, the index of the part it points toward, or −1 when it is not elongated. */
    private int[] towardPart = new int[0];

    /**
     * Cleared when the reporter changes, and replaced only by a report whose tick is not older.
     */
    private @Nullable PartReport report;

    /** Client side: the slot positions last observed from the model. */
    private @Nullable Vec3[] observed;
    private int observedTick = Integer.MIN_VALUE;

    /** Client side: the host tick we last sent, so we send once per tick. */
    private int sentTick = Integer.MIN_VALUE;

    /** Ticks left before the stood-on state lapses. */
    private int stillTicks;

    /** The rig composed for this body, and the binding it was composed from. */
    private @Nullable RigSpec composedRig;
    private @Nullable RigSpec composedFrom;

    /**
     * 1 means the body is as wide as its entity type; rescale() keeps it current.
     */
    private float scale = 1f;

    /** Cached union of the part boxes; rebuilt when asked after being marked dirty. */
    private @Nullable AABB partsUnion;
    private boolean unionDirty = true;

    @Override
    public PartBody<?>[] parts() {
        return parts;
    }

    @Override
    public AABB partsUnion() {
        // With no parts the union falls back to the body's own box.
        if (unionDirty || partsUnion == null) {
            partsUnion = parts.length == 0 ? body.getBoundingBox() : PartIndex.unionOf(parts);
            unionDirty = false;
        }
        return partsUnion;
    }

    /** Marks the cached union stale; it is rebuilt when next asked. */
    public void markUnionDirty() {
        unionDirty = true;
    }

    @Override
    public void onAttach(FaunaBase host) {
        body = host;
        plan = BodyPlans.of(host.animSpeciesId());
        build();
    }

    private void build() {
        List<PartSpec> specs = plan.parts();
        FaunaPartEntity[] built = new FaunaPartEntity[specs.size()];
        int[] toward = new int[specs.size()];
        heads.clear();
        for (int i = 0; i < specs.size(); i++) {
            PartSpec spec = specs.get(i);
            built[i] = new net.lannefen.liberanimalium.body.part.FaunaPartEntity(body, spec, scale);
            built[i].own(this);
            if (spec.head()) heads.add(built[i]);
            // Stays -1 when the spec is not elongated or no part's bone matches its toward bone.
            // On duplicate bone names the first match wins.
            toward[i] = -1;
            if (spec.elongated()) {
                for (int j = 0; j < specs.size(); j++) {
                    if (specs.get(j).bone().equals(spec.toward())) {
                        toward[i] = j;
                        break;
                    }
                }
            }
        }
        parts = built;
        towardPart = toward;
        // A rebuild replaces every part, so the cached union no longer describes them.
        unionDirty = true;   // the box changed under it
    }

    /** The body plan the parts were built from. */
    public BodyPlan plan() {
        return plan;
    }

    public AABB cullBox() {
        List<net.minecraft.world.phys.AABB> boxes = new ArrayList<>(parts.length);
        for (PartBody<?> placement : parts) boxes.add(((net.minecraft.world.entity.Entity) placement).getBoundingBox());
        return net.lannefen.liberanimalium.body.CullBox.of(body.getBoundingBox(), boxes, body.getBbWidth());
    }

    public PartBody<?>[] getParts() {
        return parts;
    }

    public List<FaunaPartEntity> getHeadParts() {
        return heads;
    }

    /** The chassis rig, specialised with this body's {@code head_*} prefixes
     *  and chain declarations. Recomposed only when the binding changes. */
    public RigSpec rigFor(RigSpec binding) {
        // Compared by identity, so a new binding instance recomposes even if it is equal to the
        // old one.
        if (composedRig == null || composedFrom != binding) {
            composedRig = binding.withBody(plan.prefixes(), plan.chains());
            composedFrom = binding;
        }
        return composedRig;
    }

    private static final net.lannefen.liberanimalium.util.PerfClock.Section CLOCK =
            net.lannefen.liberanimalium.util.PerfClock.server("parts.server");

    @Override
    public void serverTick() {
        // A body with no parts skips the whole tick, including placement, stood-on tracking and
        // pushing.
        if (body == null || parts.length == 0) return;
        long t = CLOCK.start();
        try {
            serverTickTimed();
        } finally {
            CLOCK.end(t);
        }
    }

    private void serverTickTimed() {
        rescale();
        elect();
        long now = body.level().getGameTime();
        // A report is used only while it is not stale. Without a report, or once it goes stale,
        // the parts fall back to the rest pose.
        if (report != null && !report.stale(now)) {
            placeFromReport();
        } else {
            placeFromRest(net.lannefen.liberanimalium.body.part.FaunaPartEntity.Rung.FALLBACK);
        }
        tickStill();
        pushOut();
    }

    /** True while a player has stood on this body within the last ten ticks. */
    public boolean stoodOn() {
        return stillTicks > 0;
    }

    private void tickStill() {
        if (stillTicks > 0) stillTicks--;
        // This is set after the decrement, so stoodOn() stays true for ten ticks after the last
        // tick a player was seen on top.
        if (hasPlayerOnTop()) stillTicks = 10;
    }

    private boolean hasPlayerOnTop() {
        // Only a grounded body can be stood on.
        if (body.getTransportMode() != net.lannefen.liberanimalium.body.state.TransportMode.GROUNDED) return false;
        // Merged with the body box, so standing on the body counts even where no part covers it.
        AABB whole = partsUnion().minmax(body.getBoundingBox());
        for (Player player : body.level().players()) {
            if (player.isSpectator() || player.isPassenger() || player.getAbilities().flying
                    || player.isFallFlying() || !couldBeOnTop(whole, player.getX(), player.getY(), player.getZ())) continue;
            // The player has to be over the body's own box or a walkable
            // part's, not merely near the parts.
            if (onTopOf(body.getBoundingBox(), player.getX(), player.getY(), player.getZ())) return true;
            for (net.lannefen.liberanimalium.body.part.FaunaPartEntity part : parts) {
                if (part.spec().walkable()
                        && onTopOf(part.getBoundingBox(), player.getX(), player.getY(), player.getZ())) return true;
            }
        }
        return false;
    }

    /** Cheap cut: within a margin of the whole box horizontally, and between
     *  its bottom and half its height above its top. */
    static boolean couldBeOnTop(AABB whole, double x, double y, double z) {
        double margin = 1.0;
        // Example: a box 2 high with its top at y=64 lets y run from its bottom up to, but not
        // including, 65.
        return x >= whole.minX - margin && x < whole.maxX + margin
                && z >= whole.minZ - margin && z < whole.maxZ + margin
                && y >= whole.minY
                && y < whole.maxY + whole.getYsize() * 0.5;
    }

    /** Inside the space above a box's top, up to half its height, with a
     *  horizontal margin. */
    static boolean onTopOf(AABB surface, double x, double y, double z) {
        double margin = 1.0;
        // Example: a surface 2 high with its top at y=64 gives a standing space from y=64 up to
        // 65, extended 1 block on each horizontal side.
        AABB stand = new AABB(surface.minX - margin, surface.maxY,
                surface.minZ - margin, surface.maxX + margin,
                surface.maxY + surface.getYsize() * 0.5,
                surface.maxZ + margin);
        return stand.contains(x, y, z);
    }

    /** Pushes nearby entities away from the centre of the first part they
     *  touch, rather than from the box centre. */
    private void pushOut() {
        AABB union = partsUnion();
        List<Entity> nearby = body.level().getEntities(body,
                union.inflate(0.2, 0, 0.2), EntitySelector.pushableBy(body));
        for (Entity other : nearby) {
            // Parts are entities too; they are not pushed.
            if (Parts.isPart(other)) continue;
            // This skips the body itself and anything riding with it.
            if (other.getRootVehicle() == body.getRootVehicle()) continue;
            for (FaunaPartEntity part : parts) {
                AABB reach = part.getBoundingBox().inflate(0.2, 0, 0.2);
                if (reach.intersects(other.getBoundingBox())) {
                    Vec3 shove = shoveFrom(part.centre(), other.position());
                    other.push(shove.x, 0, shove.z);
                    // Each entity is pushed by at most one part per tick.
                    break;
                }
            }
        }
    }

    /** Horizontal push away from a part's centre, weakening beyond one block. */
    static Vec3 shoveFrom(Vec3 centre, Vec3 at) {
        double dx = at.x - centre.x;
        double dz = at.z - centre.z;
        // Chebyshev distance: the larger of the two axis offsets.
        double distance = Mth.absMax(dx, dz);
        // This avoids dividing by a near-zero distance; an entity at the centre gets no push.
        if (distance < 0.01) return Vec3.ZERO;
        dx /= distance;
        dz /= distance;
        double inverse = Math.min(1.0, 1.0 / distance);
        return new Vec3(dx * inverse * 0.05, 0.0, dz * inverse * 0.05);
    }

    /** Keeps the reporter current: the controlling rider is preferred, the
     *  other candidates are the non-spectating players by distance. A change
     *  of reporter drops the report held from the previous one. */
    private void elect() {
        // Election runs only on the server.
        if (!(body.level() instanceof net.minecraft.server.level.ServerLevel level)) return;
        // -1 stands for "no player is the controlling rider".
        int rider = -1;
        Entity controlling = body.getControllingPassenger();
        if (controlling instanceof Player player) rider = player.getId();
        List<net.lannefen.liberanimalium.body.ReporterElection.Candidate> candidates = new ArrayList<>();
        for (net.minecraft.server.level.ServerPlayer p : level.players()) {
            if (p.isSpectator()) continue;   // spectators never report
            candidates.add(new net.lannefen.liberanimalium.body.ReporterElection.Candidate(p.getId(), p.distanceToSqr(body)));
        }
        int elected = net.lannefen.liberanimalium.body.ReporterElection.elect(body.partReporter(), rider, candidates);
        if (elected != body.partReporter()) {
            body.setPartReporter(elected);
            // Until the new reporter sends a report, the parts use the rest pose.
            report = null;   // the previous reporter's data no longer applies
        }
    }

    /**
     * Accepts one report of the tracked slot positions.
     *
     * - only this body's own reporter may speak, so a forged id cannot move
     *   the parts;
     * - it must be a well-formed quantized bundle for this plan's report
     *   slots ({@link PartReport#accept});
     * - it must not be older than what we hold, so a late report cannot wind
     *   the parts back.
     *
     * Anything else is dropped, and the last accepted report stands.
     */
    public void accept(int senderId, long tick, short[] raw) {
        if (senderId != body.partReporter()) return;
        // A bundle whose slot count does not match this plan is rejected.
        if (!PartReport.accept(raw, plan.reportSlots().size())) return;
        // An equal tick replaces the held report; only a strictly older one is dropped.
        if (report != null && tick < report.tick()) return;
        report = new PartReport(tick, PartReport.decode(raw));
    }

    /** The entity id of the player elected to report part positions. */
    public int reporter() {
        return body.partReporter();
    }

    /** How old the held report is, in ticks (-1 if we have none). */
    public long reportAge() {
        return report == null ? -1 : body.level().getGameTime() - report.tick();
    }

    // === placement ladder =====================================================

    /**
     * Places the parts at the positions the reporter's model gave.
     */
    private void placeFromReport() {
        Vec3 bodyAt = body.position();
        List<PartSpec> specs = plan.parts();
        for (int i = 0; i < parts.length; i++) {
            // An elongated part points at the slot after its own, so the plan must give such a
            // part a following slot.
            int slot = plan.slotOf(i);
            Vec3 bone = report.world(slot, bodyAt);
            Vec3 toward = specs.get(i).elongated() ? report.world(slot + 1, bodyAt) : null;
            parts[i].place(bone, toward, net.lannefen.liberanimalium.body.part.FaunaPartEntity.Rung.REPORT);
        }
    }

    /**
     * The fallback: the rest shape ({@link RestChain}) solved from the
     * body's facing and head tracking.
     */
    private void placeFromRest(net.lannefen.liberanimalium.body.part.FaunaPartEntity.Rung rung) {
        float bodyYaw = net.lannefen.liberanimalium.body.locomotion.WalkEngine.travelFacing(body, body.steeredByRider());
        Vec3[] bones = RestChain.solve(plan, body.position(), bodyYaw, body.getHeadTrackingSystem().getSmoothedHeadYaw(), body.getHeadTrackingSystem().getSmoothedHeadPitch(),
                net.lannefen.liberanimalium.anim.rig.HeadTrackSpec.DEFAULT);
        for (int i = 0; i < parts.length; i++) {
            // The rest pose takes the toward point from the bone of the part found in build().
            Vec3 toward = towardPart[i] >= 0 ? bones[towardPart[i]] : null;
            parts[i].place(bones[i], toward, rung);
        }
    }

    // === query surfaces =======================================================

    /**
     * A world point of a tracked slot, by name. Server: from the held report.
     * Client: from our own observation of the model.
     *
     * @return the point, or null where it is unknown
     */
    public @Nullable Vec3 trackedPoint(String name) {
        int slot = plan.trackedSlot(name);
        if (slot < 0) return null;
        if (body.level().isClientSide()) {
            // On the client this is null until observe() has run, or when the slot lies past the
            // observed array.
            return observed != null && slot < observed.length ? observed[slot] : null;
        }
        if (report == null || report.stale(body.level().getGameTime())) return null;
        return report.world(slot, body.position());
    }

    // === client observation ===================================================

    @Override
    public void clientTick() {
        if (body == null || parts.length == 0) return;
        rescale();
        tickStill();
        // Parts are normally placed by observe(); fall back to the rest pose
        // when the model has not been observed for a few ticks.
        if ((long) body.tickCount - observedTick > 5) {
            placeFromRest(net.lannefen.liberanimalium.body.part.FaunaPartEntity.Rung.FALLBACK);
        }
    }

    /**
     * Places the parts at the slot positions the model rendered. When this
     * client is the reporter, also sends them to the server, once per tick.
     */
    public void observe(net.minecraft.world.phys.Vec3[] slots, int localId) {
        // A bundle of the wrong length is ignored, and the parts keep their last placement.
        if (slots.length != plan.reportSlots().size()) return;
        observed = slots;
        observedTick = body.tickCount;
        List<PartSpec> specs = plan.parts();
        for (int i = 0; i < parts.length; i++) {
            int slot = plan.slotOf(i);
            Vec3 toward = specs.get(i).elongated() ? slots[slot + 1] : null;
            parts[i].place(slots[slot], toward, net.lannefen.liberanimalium.body.part.FaunaPartEntity.Rung.MODEL);
        }
        // observe() can run more than once per tick; sentTick limits sending to one per tick.
        if (body.partReporter() == localId && sentTick != body.tickCount) {
            sentTick = body.tickCount;
            // The level game time is sent as the report tick; the server compares it with the held
            // report and uses it to judge staleness.
            FaunaNetwork.sendToServer(new PartSyncPayload(body.getId(), body.level().getGameTime(),
                    PartReport.encode(java.util.Arrays.asList(slots), body.position())));
        }
    }

    /** Resizes the parts when the body's width relative to its type changes. */
    private void rescale() {
        float typeWidth = body.getType().getWidth();
        // Example: a type width of 2 and a bounding width of 3 give scale 1.5. A type width of
        // zero or less gives 1.
        float now = typeWidth <= 0 ? 1f : body.getBbWidth() / typeWidth;
        // Changes below 0.001 are ignored, so float noise does not resize the parts every tick.
        if (Math.abs(now - scale) < 0.001f) return;
        scale = now;
        for (FaunaPartEntity part : parts) part.resize(scale);
    }

    /**
     * Parts are not saved; onAttach rebuilds them from the body plan.
     */
    @Override
    public void save(CompoundTag tag) {
    }

    @Override
    public void load(CompoundTag tag) {
    }
}
