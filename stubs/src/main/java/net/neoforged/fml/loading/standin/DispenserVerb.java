// Stand-in host: the console verb for a placed dispenser: fill it with the held stack (as a player does through its menu)
// or fire it (what a redstone pulse does; the stand-in has no redstone).
package net.neoforged.fml.loading.standin;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.level.block.DispenserBlock;
import net.minecraft.world.level.block.entity.DispenserBlockEntity;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Adds the dispenser console verb. It reads three coordinates and fill or fire, then either
 * inserts the player's main-hand stack and keeps the leftover in hand, or dispenses once. It then
 * syncs the client and logs the non-empty slots.
 */
final class DispenserVerb {
    private DispenserVerb() {
    }

    static void registerVerbs(Launcher launcher) {
        launcher.addVerb("dispenser", "dispenser <x y z> fill|fire: put the held stack into the dispenser there, or fire it as a redstone pulse does", (host, args) -> {
            GameSession s = host.requireSession();
            String[] a = args.trim().split("\\s+");
            if (a.length < 4 || !(a[3].equals("fill") || a[3].equals("fire"))) throw new IllegalArgumentException("dispenser <x y z> fill|fire");
            BlockPos pos = new BlockPos(Integer.parseInt(a[0]), Integer.parseInt(a[1]), Integer.parseInt(a[2]));
            BlockState state = s.overworld.getBlockState(pos);
            if (!(state.getBlock() instanceof DispenserBlock block) || !(s.overworld.getBlockEntity(pos) instanceof DispenserBlockEntity dispenser)) {
                throw new IllegalArgumentException("no dispenser at " + pos.toShortString());
            }
            if (a[3].equals("fill")) {
                s.player.setItemInHand(InteractionHand.MAIN_HAND, dispenser.insertItem(s.player.getMainHandItem()));
            } else {
                block.dispenseFrom(s.overworld, state, pos);
            }
            s.syncClient();
            s.printNewMessages();
            List<String> held = new ArrayList<>();
            for (int i = 0; i < dispenser.getContainerSize(); i++) if (!dispenser.getItem(i).isEmpty()) held.add(dispenser.getItem(i).toString());
            host.log("dispenser " + pos.toShortString() + " facing " + state.getValue(DispenserBlock.FACING) + " " + a[3] + ": holds " + (held.isEmpty() ? "nothing" : String.join(", ", held)));
        });
    }
}
