package net.lannefen.liberanimalium.chassis.component;

import java.util.ArrayList;
import java.util.List;

import net.lannefen.liberanimalium.chassis.FaunaBase;
import net.lannefen.liberanimalium.roost.RoostBlockEntity;
import net.lannefen.liberanimalium.roost.Roosts;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;

/**
 * Keeps a body's roost claim current: the stored roost is checked
 * periodically, and a roosting species without one tries to claim a
 * nearby roost.
 */
public class RoostTenancyComponent implements IFaunaComponent {

    private FaunaBase host;

    @Override
    public void onAttach(FaunaBase host) { this.host = host; }

    @Override
    public void serverTick() {
        // Runs only on the server for a living body. floorMod keeps the remainder in 0..19 even
        // when the sum is negative, so bodies spread over the 20 ticks by id.
        if (!(host.level() instanceof ServerLevel sl) || !host.isAlive()) return;

        // Once every 20 ticks, staggered by entity id.
        if (Math.floorMod(sl.getGameTime() + host.getId(), 20) != 0) return;

        BlockPos held = host.getRoostPosition();
        if (held != null) {
            // A body with a stored roost never searches on this tick, even if keep clears the
            // claim.
            keep(sl, held);
            return;
        }

        if (!host.species().roosts()) return;
        search(sl);
    }

    /**
     * Confirms the stored roost still stands and holds this body. Otherwise
     * the stored position is cleared; a tame body in a roost not built by
     * its owner releases the claim.
     */
    private void keep(ServerLevel sl, BlockPos pos) {
        if (!sl.isLoaded(pos)) return; // unloaded: keep the claim as it is

        // A missing roost, or one that no longer lists this body, drops only the local claim.
        if (!(sl.getBlockEntity(pos) instanceof RoostBlockEntity be) || !be.holds(host.faunaId())) {
            host.setRoostPosition(null);
            return;
        }

        RoostBlockEntity root = be.root();
        // The claim is stored at the root block, so a position pointing at another part is moved
        // there.
        if (!root.getBlockPos().equals(pos)) host.setRoostPosition(root.getBlockPos());

        // A tame body only keeps a roost built by its owner.
        if (host.isTame() && !root.builtByOwnerOf(host)) {
            // The roost's own record is released before the local position is cleared.
            root.release(host.faunaId());
            host.setRoostPosition(null);
            return;
        }

        root.seen(host.faunaId());
    }

    private void search(ServerLevel sl) {
        // This is the same query as in explain(), so its report covers the roosts tried here, in
        // the same order.
        for (BlockPos pos : Roosts.nearest(sl, host.blockPosition(), 8, 4)) {
            if (!(sl.getBlockEntity(pos) instanceof RoostBlockEntity be)) continue;
            if (be.claim(host)) return; // first roost that accepts the claim takes it
        }
    }

    /**
     * For each nearby roost, nearest first, why it would or would not take
     * this body.
     */
    public List<String> explain(ServerLevel sl) {
        List<String> out = new ArrayList<>();
        if (!host.species().roosts())
            out.add("its species file does not say \"roosts\": true");
        for (BlockPos pos : Roosts.nearest(sl, host.blockPosition(), 8, 4)) {
            String why = sl.getBlockEntity(pos) instanceof RoostBlockEntity be
                ? be.refusal(host) : "no roost block entity";
            out.add(pos.toShortString() + " - " + (why == null ? "may claim" : why));
        }
        // Only reachable for a roosting species, since the species line fills the list otherwise.
        if (out.isEmpty())
            out.add("no roost within 8 blocks");
        return out;
    }

    /** Searches for a roost right away if the body has none. */
    public void searchNow(ServerLevel sl) {
        // Unlike serverTick, this ignores the species roosts flag and the 20-tick schedule.
        if (host.getRoostPosition() == null) search(sl);
    }

    // ── persistence ───────────────────────────────────────────────────

    @Override
    public void save(CompoundTag tag) {
        BlockPos held = host.getRoostPosition();
        // No roost writes no keys, and load then leaves the current position untouched.
        if (held == null) return;
        tag.putInt("RoostX", held.getX());
        tag.putInt("RoostY", held.getY());
        tag.putInt("RoostZ", held.getZ());
    }

    @Override
    public void load(CompoundTag tag) {
        if (tag.contains("RoostX"))
            host.setRoostPosition(new BlockPos(
                tag.getInt("RoostX"), tag.getInt("RoostY"), tag.getInt("RoostZ")));
    }
}
