package net.lannefen.liberanimalium.chassis.component;

import net.lannefen.liberanimalium.body.physics.PhysicsSheet;
import net.lannefen.liberanimalium.chassis.FaunaBase;
import net.lannefen.liberanimalium.compat.Modifiers;
import net.minecraft.world.entity.player.Player;

/**
 * The fins switch: held by the controlling rider, gated by tameness,
 * flight and bond level, and scaling the flying speed while on.
 */
public class FinComponent implements IFaunaComponent {
    /** The {@code fins} gate key in the species gates. */
    public static final String FINS = "fins";
    
    private FaunaBase body;
    /** Last applied state, so the modifier changes only on transitions. */
    private boolean applied;

    @Override
    public void onAttach(FaunaBase host) {
        this.body = host;
    }

    /** Whether the body has fins and they are switched on. */
    public static boolean split(FaunaBase body) {
        // A body without a FinComponent never counts as split, whatever its data entry says.
        if (body.componentRegistry.get(FinComponent.class) == null
                || !body.getData(FaunaBase.DATA_FINS)) {
            return false;
        }
        return true;
    }

    /** Server flow: the rider's input, gated. */
    public void hold(Player rider,
            boolean on) {
        // Input from anyone other than the controlling passenger is ignored.
        if (this.body.getControllingPassenger() != rider) return;
        // A species without a fins gate can never switch fins on. Switching off always writes
        // false.
        Integer level = (Integer) this.body.species().drives().gates()
                .get(FINS);
        this.body.setData(FaunaBase.DATA_FINS, on
                && level != null
                && this.body.isTame()
                && this.body.isFlying()
                && this.body.bondLevel(rider.getUUID()) >= level);
    }

    /** The fins cannot stay on once the body stops flying or loses its
        player controller. */
    @Override
    public void serverTick() {
        // Runs before apply(), so the modifier is removed on the same tick the state is forced
        // off.
        if (this.body.getData(FaunaBase.DATA_FINS)
                && !(this.body.isFlying()
                && this.body.getControllingPassenger()
                instanceof Player)) {
            this.body.setData(FaunaBase.DATA_FINS, false);
        }
        this.apply();
    }

    @Override
    public void clientTick() {
        this.apply();
    }

    /** Both sides: the flying speed modifier follows the fins state. */
    private void apply() {
        boolean on = this.body.getData(FaunaBase.DATA_FINS);
        // applied starts false, so nothing is applied until the fins first turn on.
        if (on == this.applied) return;
        Modifiers.scaleFlyingSpeed(
                this.body, FINS, PhysicsSheet.of(this.body).fins().speed(),
                on);
        this.applied = on;
    }
}
