package net.lannefen.liberanimalium.fauna.move;

import java.util.UUID;
import java.util.function.Consumer;

import javax.annotation.Nullable;

import net.lannefen.liberanimalium.fauna.api.AnimalHandle;
import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.Vec3;

/**
 * The room the animal's routes work in, and whether it is shut in there.
 * <p>
 * A route search that exhausts its region, or enclosed ground found while bedding, makes the
 * pocket suspect; a flood fill ({@link PocketFill}, run through {@link PocketQueue}) then settles
 * whether the animal can get out (FREE) or not (TRAPPED). A trapped pocket lasts until the animal
 * stands outside it or a block near it changes; when the refill then comes back FREE after a
 * change someone made, that someone freed the animal.
 */
public final class Pocket {

    /** The reach a fill uses when no route search has measured one. */
    static final double SUSPECT_REACH = 16.0;

    enum State { UNKNOWN, FREE, TRAPPED }

    final AnimalHandle handle;
    private State state = State.UNKNOWN;
    /** The radius the last exhausted route search covered; 0 until one has. */
    private double reach;
    @Nullable
    private PocketFill.Cells cells;
    /** Who last changed a block by the trapped pocket, credited if it opens. */
    @Nullable
    private UUID opener;
    @Nullable
    private Consumer<UUID> freed;

    public Pocket(AnimalHandle handle) {
        this.handle = handle;
    }

    /** Called with whoever opened a trapped pocket. */
    public void onFreed(Consumer<UUID> freed) {
        this.freed = freed;
    }

    /** A route search exhausted a region of this radius: the animal may be shut in. */
    public void searched(double radius) {
        if (radius > 0.0 && Double.isFinite(radius)) reach = radius;
        if (state != State.TRAPPED) PocketQueue.request(this);
    }

    /** Something suggests the animal is enclosed; check unless already known to be trapped. */
    public void suspect() {
        if (state != State.TRAPPED) PocketQueue.request(this);
    }

    /** The reach a fill of this pocket runs to. */
    double reach() {
        return reach > 0.0 ? reach : SUSPECT_REACH;
    }

    public boolean trapped() {
        return state == State.TRAPPED;
    }

    /** The centre of the trapped pocket, or null when not trapped. */
    @Nullable
    public Vec3 centre() {
        PocketFill.Cells c = cells;
        if (state != State.TRAPPED || c == null) return null;
        return new Vec3(c.min().getX() + c.sizeX() / 2.0, c.min().getY() + c.sizeY() / 2.0,
                c.min().getZ() + c.sizeZ() / 2.0);
    }

    /**
     * The cell of the trapped pocket farthest from {@code threat}, or null when not trapped. Of
     * equally far cells, the one nearest {@code from} is taken.
     */
    @Nullable
    public BlockPos farthest(Vec3 threat, Vec3 from) {
        PocketFill.Cells c = cells;
        if (state != State.TRAPPED || c == null) return null;
        BlockPos best = null;
        double bestAway = -1.0;
        double bestNear = Double.MAX_VALUE;
        for (int i = c.bits().nextSetBit(0); i >= 0; i = c.bits().nextSetBit(i + 1)) {
            // Index order: x fastest, then z, then y, as PocketFill packs them.
            int x = i % c.sizeX();
            int z = (i / c.sizeX()) % c.sizeZ();
            int y = i / (c.sizeX() * c.sizeZ());
            BlockPos cell = c.min().offset(x, y, z);
            Vec3 at = Vec3.atBottomCenterOf(cell);
            double away = at.distanceToSqr(threat);
            double near = at.distanceToSqr(from);
            if (away > bestAway || away == bestAway && near < bestNear) {
                best = cell;
                bestAway = away;
                bestNear = near;
            }
        }
        return best;
    }

    /**
     * Where the animal stands now. Standing outside a trapped pocket means it got out. Also gives
     * the shared fill queue its turn.
     */
    public void stand(Vec3 at) {
        if (state == State.TRAPPED && !within(BlockPos.containing(at), 1)) {
            state = State.UNKNOWN;
            cells = null;
        }
        PocketQueue.pump(handle.gameTime());
    }

    /** A block changed at {@code pos}: a trapped pocket next to it must be filled again. */
    public void blockChanged(BlockPos pos, @Nullable UUID by) {
        if (state != State.TRAPPED || !within(pos, 1)) return;
        opener = by;
        state = State.UNKNOWN;
        PocketQueue.request(this);
    }

    /** A fill finished: {@code trapped} with its cells, or not. */
    void settle(boolean trapped, @Nullable PocketFill.Cells filled) {
        if (trapped) {
            state = State.TRAPPED;
            cells = filled;
            return;
        }
        state = State.FREE;
        cells = null;
        UUID by = opener;
        opener = null;
        if (by != null && freed != null) freed.accept(by);
    }

    /** Whether {@code pos} lies within the pocket's box grown by {@code margin}. */
    private boolean within(BlockPos pos, int margin) {
        PocketFill.Cells c = cells;
        if (c == null) return false;
        int x = pos.getX() - c.min().getX();
        int y = pos.getY() - c.min().getY();
        int z = pos.getZ() - c.min().getZ();
        return x >= -margin && x < c.sizeX() + margin
                && y >= -margin && y < c.sizeY() + margin
                && z >= -margin && z < c.sizeZ() + margin;
    }
}
