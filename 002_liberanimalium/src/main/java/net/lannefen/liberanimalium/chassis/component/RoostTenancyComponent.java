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
 * Keeps an animal tied to its roost: checks that the claim still holds, follows
 * the roost's root block, and searches for a roost to claim when it has none.
 */
public class RoostTenancyComponent implements IFaunaComponent {

    private FaunaBase host;

    @Override
    public void onAttach(FaunaBase self) {
        this.host = self;
    }

    @Override
    public void serverTick() {
        // Runs only on the server, and only for a live host.
        if (!(host.level() instanceof ServerLevel level) || !host.isAlive()) return;
        // Once a second, staggered by entity id.
        if (Math.floorMod(level.getGameTime() + host.getId(), 20) != 0) return;

        BlockPos held = host.getRoostPosition();
        if (held != null) {
            keep(level, held);
        } else if (!host.isBaby() && host.species().roosts()) {
            search(level);
        }
    }

    private void keep(ServerLevel level, BlockPos held) {
        // An unloaded roost cannot be checked; the claim stays as it is.
        if (!level.isLoaded(held)) return;
        if (!(level.getBlockEntity(held) instanceof RoostBlockEntity nest) || !nest.holds(host.faunaId())) {
            // No roost there, or it no longer holds this animal.
            host.setRoostPosition(null);
            return;
        }

        // The claim is kept against the roost's root block.
        RoostBlockEntity root = nest.root();
        // A claim held on another block of the roost is moved onto the root.
        if (!root.getBlockPos().equals(held)) host.setRoostPosition(root.getBlockPos());

        if (host.isTame() && !root.placedByPlayer()) {
            // A tame animal gives up roosts that were not placed by a player.
            root.release(host.faunaId());
            host.setRoostPosition(null);
            return;
        }
        // Tell the roost its occupant is still around.
        root.seen(host.faunaId());
    }

    private void search(ServerLevel level) {
        // Candidates are tried in the order Roosts.nearest gives, and the first successful claim
        // ends the search.
        for (BlockPos pos : Roosts.nearest(level, host.blockPosition())) {
            if (!(level.getBlockEntity(pos) instanceof RoostBlockEntity candidate)) continue;
            if (candidate.claim(host)) return;
        }
    }

    /**
     * Lists, for commands, why this animal would or would not claim each nearby roost.
     */
    public List<String> explain(ServerLevel level) {
        List<String> lines = new ArrayList<>();
        if (host.isBaby()) lines.add("young: the young never claim");
        if (!host.species().roosts()) lines.add("its species file does not say \"roosts\": true");

        for (BlockPos pos : Roosts.nearest(level, host.blockPosition())) {
            // A null refusal means the animal may claim that roost.
            String verdict = level.getBlockEntity(pos) instanceof RoostBlockEntity nest
                    ? nest.refusal(host) : "no roost block entity";
            lines.add(pos.toShortString() + " - " + (verdict == null ? "may claim" : verdict));
        }
        // The list is empty only for a grown animal of a roosting species with no roost found.
        if (lines.isEmpty()) lines.add("no roost within 96 blocks");
        return lines;
    }

    /** Searches for a roost right away if none is held. */
    public void searchNow(ServerLevel level) {
        if (host.getRoostPosition() == null) search(level);
    }

    @Override
    public void save(CompoundTag tag) {
        BlockPos held = host.getRoostPosition();
        // Nothing is written without a roost, and load then leaves the position untouched.
        if (held == null) return;
        tag.putInt("RoostX", held.getX());
        tag.putInt("RoostY", held.getY());
        tag.putInt("RoostZ", held.getZ());
    }

    @Override
    public void load(CompoundTag tag) {
        if (!tag.contains("RoostX")) return;
        host.setRoostPosition(new BlockPos(tag.getInt("RoostX"), tag.getInt("RoostY"), tag.getInt("RoostZ")));
    }
}
