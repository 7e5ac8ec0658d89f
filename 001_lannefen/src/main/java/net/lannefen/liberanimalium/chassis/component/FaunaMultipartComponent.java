package net.lannefen.liberanimalium.chassis.component;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.annotation.Nullable;

import net.lannefen.liberanimalium.anim.core.axial.AxialSpec;
import net.lannefen.liberanimalium.anim.rig.RigSpec;
import net.lannefen.liberanimalium.body.BodyPlan;
import net.lannefen.liberanimalium.body.BodyPlans;
import net.lannefen.liberanimalium.body.CullBox;
import net.lannefen.liberanimalium.body.PartIndex;
import net.lannefen.liberanimalium.body.PartReport;
import net.lannefen.liberanimalium.body.PartSpec;
import net.lannefen.liberanimalium.body.ReporterElection;
import net.lannefen.liberanimalium.body.RestChain;
import net.lannefen.liberanimalium.body.locomotion.WalkEngine;
import net.lannefen.liberanimalium.body.part.FaunaPartEntity;
import net.lannefen.liberanimalium.body.state.TransportMode;
import net.lannefen.liberanimalium.chassis.FaunaBase;
import net.lannefen.liberanimalium.network.FaunaNetwork;
import net.lannefen.liberanimalium.network.PartSyncPayload;
import net.lannefen.liberanimalium.platform.part.PartBody;
import net.lannefen.liberanimalium.platform.part.Parts;
import net.lannefen.liberanimalium.util.PerfClock;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySelector;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Per-body part management: builds the parts from the body's
 * {@link BodyPlan}, places them from the reporter's report or the rest
 * chain, and pushes entities out of them.
 */
public class FaunaMultipartComponent implements IFaunaComponent, PartIndex.Holder {
    /**
     * Set in onAttach and null before it. Both tick methods return early while it is null.
     */
    private FaunaBase body;
    private BodyPlan plan = BodyPlan.EMPTY;
    private FaunaPartEntity[] parts = new FaunaPartEntity[0];
    private final List<FaunaPartEntity> heads = new ArrayList<>();

    /**
     * For each part, the index of the part whose bone its spec's toward names, or -1 when the part
     * is not elongated or no bone matches.
     */
    private int[] towardPart = new int[0];
    @Nullable
    private PartReport report;
    @Nullable
    private Vec3[] observed;
    private int observedTick = Integer.MIN_VALUE;
    /**
     * Starts at a value no tick count reaches, so the first observation on a reporter is always
     * sent.
     */
    private int sentTick = Integer.MIN_VALUE;
    private int stillTicks;
    @Nullable
    private RigSpec composedRig;
    @Nullable
    private RigSpec composedFrom;

    private float scale = 1f;

    @Nullable
    private AABB partsUnion;
    private boolean unionDirty = true;

    /** The body's parts. */
    @Override
    public PartBody<?>[] parts() {
        return this.parts;
    }

    @Override
    public AABB partsUnion() {
        // Rebuilt lazily. Without parts the body's own box stands in, so callers always get a box.
        if (this.unionDirty || this.partsUnion == null) {
            this.partsUnion = this.parts.length == 0
                    ? this.body.getBoundingBox() : PartIndex.unionOf(this.parts);
            this.unionDirty = false;
        }
        return this.partsUnion;
    }

    /** Call after any part's size, position or presence changed. */
    public void markUnionDirty() {
        this.unionDirty = true;
    }

    /** Build the body's parts from its species part plan. */
    @Override
    public void onAttach(FaunaBase host) {
        this.body = host;
        this.plan = BodyPlans.of(host.animSpeciesId());
        this.build();
    }

    /**
     * Part i lines up with spec i, plan.slotOf(i) and the rest chain's bones[i]. Keep the plan's
     * order.
     */
    private void build() {
        List<PartSpec> specs = this.plan.parts();
        FaunaPartEntity[] built = new FaunaPartEntity[specs.size()];
        int[] toward = new int[specs.size()];
        this.heads.clear();
        for (int i = 0; i < specs.size(); i++) {
            PartSpec spec = specs.get(i);
            built[i] = new FaunaPartEntity(this.body, spec, this.scale);
            built[i].own(this);
            if (spec.head()) {
                this.heads.add(built[i]);
            }
            toward[i] = -1;
            if (spec.elongated()) {
                for (int j = 0; j < specs.size(); j++) {
                    // The first spec whose bone matches wins.
                    if (specs.get(j).bone().equals(spec.toward())) {
                        toward[i] = j;
                        break;
                    }
                }
            }
        }
        this.parts = built;
        this.towardPart = toward;
        this.unionDirty = true;
    }

    public BodyPlan plan() {
        return this.plan;
    }

    /** The frustum-test box of the whole body: the body box united with
        the boxes of the parts. */
    public AABB cullBox() {
        List<AABB> boxes = new ArrayList<>(this.parts.length);
        for (FaunaPartEntity part : this.parts) {
            boxes.add(part.getBoundingBox());
        }
        return CullBox.of(this.body.getBoundingBox(), boxes, this.body.getBbWidth());
    }

    public PartBody<?>[] getParts() {
        return this.parts;
    }

    public List<FaunaPartEntity> getHeadParts() {
        return this.heads;
    }

    /** The rig with the body plan's prefixes and chains applied. Composed
        once per binding. */
    public RigSpec rigFor(RigSpec binding) {
        // Bindings are compared by identity, so an equal but distinct binding composes again.
        if (this.composedRig == null || this.composedFrom != binding) {
            this.composedRig = binding.withBody(this.plan.prefixes(), this.plan.chains());
            this.composedFrom = binding;
        }
        return this.composedRig;
    }

    private static final PerfClock.Section CLOCK = PerfClock.server("parts.server");

    @Override
    public void serverTick() {
        // The clock is not started when there is nothing to place.
        if (this.body == null || this.parts.length == 0) return;
        long clock = CLOCK.start();
        try {
            this.serverTickTimed();
        } finally {
            CLOCK.end(clock);
        }
    }

    private void serverTickTimed() {
        this.rescale();
        this.elect();
        long now = this.body.level().getGameTime();
        // A missing or stale report falls back to the rest chain on the same tick.
        if (this.report != null && !this.report.stale(now)) {
            this.placeFromReport();
        } else {
            this.placeFromRest(FaunaPartEntity.Rung.FALLBACK);
        }
        this.tickStill();
        this.pushOut();
    }

    /** Whether a player stood on the body within the last ten ticks. */
    public boolean stoodOn() {
        return this.stillTicks > 0;
    }

    private void tickStill() {
        if (this.stillTicks > 0) this.stillTicks--;
        // Decrement first, then refresh. It reads 10 while a player stands on the body and counts
        // down to 0 over ten ticks after they leave.
        if (this.hasPlayerOnTop()) this.stillTicks = 10;
    }

    /** A player stands on the body's top or a walkable part's top (host
        grounded). */
    private boolean hasPlayerOnTop() {
        if (this.body.getTransportMode() != TransportMode.GROUNDED)
            return false;
        // Widened by the body box, so a player on the body still passes the gate when the parts
        // lie elsewhere.
        AABB whole = this.partsUnion().minmax(this.body.getBoundingBox());
        for (Player player : this.body.level().players()) {
            // These players cannot be standing, so they never count.
            if (player.isSpectator() || player.isPassenger()
                    || player.getAbilities().flying || player.isFallFlying())
                continue;
            if (!couldBeOnTop(whole, player.getX(), player.getY(),
                    player.getZ())) continue;
            // the body's own top counts too
            if (onTopOf(this.body.getBoundingBox(), player.getX(),
                    player.getY(), player.getZ())) return true;
            for (FaunaPartEntity part : this.parts) {
                if (!part.spec().walkable()) continue;
                if (onTopOf(part.getBoundingBox(), player.getX(),
                        player.getY(), player.getZ())) return true;
            }
        }
        return false;
    }

    /** Cheap gate before the precise top test: the feet are within a
        block of the whole assembly horizontally, and near its top. */
    static boolean couldBeOnTop(AABB whole, double x, double y, double z) {
        double margin = 1.0d;
        // Example: a box from y 64 to 68 accepts feet from 64 up to, but not including, 70.
        return x >= whole.minX - margin && x < whole.maxX + margin
                && z >= whole.minZ - margin && z < whole.maxZ + margin
                && y >= whole.minY
                && y < whole.maxY + whole.getYsize() * 0.5d;
    }

    /** Feet standing in a band above the box top, half the box's height
        tall. */
    static boolean onTopOf(AABB surface, double x, double y, double z) {
        double margin = 1.0d;
        // Example: a box with maxY 70 and height 2 gives the band y 70 to 71, one block wider than
        // the box on every horizontal side.
        AABB above = new AABB(surface.minX - margin, surface.maxY,
                surface.minZ - margin, surface.maxX + margin,
                surface.maxY + surface.getYsize() * 0.5d, surface.maxZ + margin);
        return above.contains(x, y, z);
    }

    /** Entities inside any part get shoved out, along the horizontal
        only. */
    private void pushOut() {
        AABB union = this.partsUnion();
        // Inflated horizontally only, to match the per-part reach below.
        List<Entity> nearby = this.body.level().getEntities(
                this.body, union.inflate(0.2d, 0.0d, 0.2d),
                EntitySelector.pushableBy(this.body));
        for (var entity : nearby) {
            // Other parts, and anything sharing the body's root vehicle such as its riders, are
            // never shoved.
            if (Parts.isPart(entity)
                    || entity.getRootVehicle() == this.body.getRootVehicle())
                continue;
            for (FaunaPartEntity part : this.parts) {
                AABB reach = part.getBoundingBox().inflate(0.2d, 0.0d, 0.2d);
                if (reach.intersects(entity.getBoundingBox())) {
                    Vec3 shove = shoveFrom(part.centre(), entity.position());
                    entity.push(shove.x, 0.0d, shove.z);
                    // At most one shove per entity per tick, even when it touches several parts.
                    break;
                }
            }
        }
    }

    /** The horizontal push: away from the part's centre, weaker the
        farther from it. */
    static Vec3 shoveFrom(Vec3 centre, Vec3 at) {
        double dx = at.x - centre.x;
        double dz = at.z - centre.z;
        // absMax takes the larger absolute component rather than the Euclidean length, so after
        // the division the larger component is ±1.
        double distance = Mth.absMax(dx, dz);
        // Entities at the centre get no push, which also keeps the divisions below finite.
        if (distance < 0.01d) return Vec3.ZERO;
        dx /= distance;
        dz /= distance;
        // Example: dx 2, dz 1 gives distance 2, direction (1, 0.5) and inverse 0.5, so the push is
        // (0.025, 0.0125). Within one block the inverse caps at 1, giving at most 0.05 per axis.
        double inverse = Math.min(1.0d, 1.0d / distance);
        return new Vec3(dx * inverse * 0.05d, 0.0d, dz * inverse * 0.05d);
    }

    // ---------------------------------------------------------------
    // Part report
    // ---------------------------------------------------------------

    /** A report from a client; only the elected reporter's is kept. */
    public void accept(int senderId, long tick, short[] raw) {
        // Reports from any client other than the elected reporter are dropped.
        if (senderId != this.body.partReporter()) return;
        if (!PartReport.accept(raw, this.plan.reportSlots().size())) return;
        // A report with an equal tick replaces the held one. Only an older tick is refused.
        if (this.report != null && tick < this.report.tick()) return; // reordered
        this.report = new PartReport(tick, PartReport.decode(raw));
    }

    /** The reporter's entity id. */
    public int reporter() {
        return this.body.partReporter();
    }

    /** Report age in ticks, or -1 without one. */
    public long reportAge() {
        return this.report == null ? -1L
                : this.body.level().getGameTime() - this.report.tick();
    }

    /** Re-run the election. A new reporter drops the held report. */
    private void elect() {
        // The election runs only on the server.
        if (!(this.body.level() instanceof ServerLevel level)) return;
        // -1 when no player controls the body.
        int rider = -1;
        Entity controlling = this.body.getControllingPassenger();
        if (controlling instanceof Player player) rider = player.getId();
        List<ReporterElection.Candidate> candidates = new ArrayList<>();
        for (ServerPlayer player : level.players()) {
            if (player.isSpectator()) continue;
            candidates.add(new ReporterElection.Candidate(
                    player.getId(), player.distanceToSqr(this.body)));
        }
        int elected = ReporterElection.elect(
                this.body.partReporter(), rider, candidates);
        if (elected != this.body.partReporter()) {
            this.body.setPartReporter(elected);
            // Drops the previous reporter's data, so the rest chain places the parts until the new
            // reporter sends.
            this.report = null;
        }
    }

    // ---------------------------------------------------------------
    // Placement ladder
    // ---------------------------------------------------------------

    /** Rung one: the fresh report, world space rebased on the body. */
    private void placeFromReport() {
        Vec3 bodyAt = this.body.position();
        List<PartSpec> specs = this.plan.parts();
        for (int i = 0; i < this.parts.length; i++) {
            int slot = this.plan.slotOf(i);
            // Report points are relative to the body and are rebased on its current position.
            Vec3 bone = this.report.world(slot, bodyAt);
            Vec3 toward = specs.get(i).elongated()
                    ? this.report.world(slot + 1, bodyAt) : null;
            this.parts[i].place(bone, toward, FaunaPartEntity.Rung.REPORT);
        }
    }

    /** The rest chain, solved from the body's facing and head look. */
    private void placeFromRest(FaunaPartEntity.Rung rung) {
        float bodyYaw = WalkEngine.travelFacing(this.body, this.body.steeredByRider());
        Vec3[] bones = RestChain.solve(this.plan, this.body.position(),
                bodyYaw, this.body.getHeadTrackingSystem().getSmoothedHeadYaw(),
                this.body.getHeadTrackingSystem().getSmoothedHeadPitch(),
                AxialSpec.Look.DEFAULT);
        for (int i = 0; i < this.parts.length; i++) {
            // The rest chain yields one bone per part, so towardPart indexes it directly.
            Vec3 toward = this.towardPart[i] >= 0 ? bones[this.towardPart[i]] : null;
            this.parts[i].place(bones[i], toward, rung);
        }
    }

    /** A tracked anchor's world point: the model's last observation on
        the client, the fresh report on the server, otherwise null. */
    @Nullable
    public Vec3 trackedPoint(String name) {
        int slot = this.plan.trackedSlot(name);
        if (slot < 0) return null;
        // On the client only the model's observation is used, however old. It is never cleared.
        if (this.body.level().isClientSide()) {
            return this.observed != null && slot < this.observed.length
                    ? this.observed[slot] : null;
        }
        if (this.report != null
                && !this.report.stale(this.body.level().getGameTime())) {
            return this.report.world(slot, this.body.position());
        }
        return null;
    }

    @Override
    public void clientTick() {
        if (this.body == null || this.parts.length == 0) return;
        this.rescale();
        this.tickStill();
        // no observation for more than five ticks: the rest chain
        if ((long) this.body.tickCount - this.observedTick > 5L) {
            this.placeFromRest(FaunaPartEntity.Rung.FALLBACK);
        }
    }

    /** The model's observation: places the parts, and when this client is
        the reporter, sends it to the server at most once per tick. */
    public void observe(Vec3[] slots, int localId) {
        // A slot count that does not match the plan is ignored whole: nothing is placed or sent.
        if (slots.length != this.plan.reportSlots().size()) return;
        this.observed = slots;
        this.observedTick = this.body.tickCount;
        List<PartSpec> specs = this.plan.parts();
        for (int i = 0; i < this.parts.length; i++) {
            int slot = this.plan.slotOf(i);
            Vec3 toward = specs.get(i).elongated() ? slots[slot + 1] : null;
            this.parts[i].place(slots[slot], toward, FaunaPartEntity.Rung.MODEL);
        }
        // Only the elected reporter's client sends, and at most once per body tick count.
        if (this.body.partReporter() == localId
                && this.sentTick != this.body.tickCount) {
            this.sentTick = this.body.tickCount;
            FaunaNetwork.sendToServer(new PartSyncPayload(this.body.getId(),
                    this.body.level().getGameTime(),
                    PartReport.encode(Arrays.asList(slots), this.body.position())));
        }
    }

    // ---------------------------------------------------------------
    // Scale
    // ---------------------------------------------------------------

    private void rescale() {
        float typeWidth = this.body.getType().getWidth();
        // Example: a type width of 2 and a box width of 3 give a scale of 1.5. A non-positive type
        // width gives 1.
        float now = typeWidth <= 0.0F ? 1.0F : this.body.getBbWidth() / typeWidth;
        // Changes under 0.001 are ignored, so the parts are not resized every tick.
        if (Math.abs(now - this.scale) < 1e-3f) return;
        this.scale = now;
        for (FaunaPartEntity part : this.parts) {
            part.resize(this.scale);
        }
    }

    /**
     * Nothing is stored: onAttach rebuilds the parts from the species plan.
     */
    @Override
    public void save(CompoundTag tag) {}

    @Override
    public void load(CompoundTag tag) {}
}
