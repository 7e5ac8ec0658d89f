// Stand-in for Minecraft's net.minecraft.client.player.LocalPlayer: the player this client controls, steered by the movement keys.
package net.minecraft.client.player;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.neoforged.neoforge.client.event.MovementInputUpdateEvent;
import net.neoforged.neoforge.common.NeoForge;

public class LocalPlayer extends AbstractClientPlayer {
    protected final Minecraft minecraft;
    public Input input;

    public LocalPlayer(Minecraft minecraft, ClientLevel level) {
        super(level);
        this.minecraft = minecraft;
        this.input = new KeyboardInput(minecraft.options);
    }

    /** Drops the client's menu (the closing screen's removed() tidies it) and tells the server to close its side. */
    @Override
    public void closeContainer() {
        containerMenu = null;
        net.neoforged.neoforge.network.registration.NetworkRegistry.closeContainerOnServer(this);
    }

    /** The drop key: the server player drops the selected stack (or one item); true when there was something to drop. */
    public boolean drop(boolean fullStack) {
        if (getInventory().getSelected().isEmpty()) return false;
        net.minecraft.server.level.ServerPlayer server = net.neoforged.neoforge.network.registration.NetworkRegistry.serverPlayerOf(this);
        return server == null || server.drop(fullStack);
    }

    /** The client moves its own player (and what the player drives). */
    @Override
    public boolean isControlledByLocalInstance() {
        return true;
    }

    @Override
    public boolean isLocalPlayer() {
        return true;
    }

    /** Reads this tick's movement input (posting NeoForge's MovementInputUpdateEvent), then moves as a living entity. */
    @Override
    public void aiStep() {
        boolean wasJumping = input.jumping;
        input.tick(isShiftKeyDown(), 0.3f);
        NeoForge.EVENT_BUS.post(new MovementInputUpdateEvent(this, input));
        xxa = input.leftImpulse;
        zza = input.forwardImpulse;
        setJumping(input.jumping);
        setShiftKeyDown(input.shiftKeyDown);
        rideJump(wasJumping);
        super.aiStep();
    }

    private int jumpRidingTicks;
    private float jumpRidingScale;

    /** Riding a jumping vehicle: holding jump charges the jump, letting go makes the vehicle jump (here and on the server). */
    private void rideJump(boolean wasJumping) {
        net.minecraft.world.entity.PlayerRideableJumping jumpable = getVehicle() instanceof net.minecraft.world.entity.PlayerRideableJumping j
                && j.canJump() ? j : null;
        if (jumpable == null || jumpable.getJumpCooldown() != 0) {
            jumpRidingScale = 0.0F;
            return;
        }
        if (jumpRidingTicks < 0 && ++jumpRidingTicks == 0) jumpRidingScale = 0.0F;
        if (wasJumping && !input.jumping) {
            jumpRidingTicks = -10;
            int power = net.minecraft.util.Mth.floor(jumpRidingScale * 100.0F);
            jumpable.onPlayerJump(power);
            net.minecraft.server.level.ServerPlayer server = net.neoforged.neoforge.network.registration.NetworkRegistry.serverPlayerOf(this);
            if (server != null) server.connection.handleRidingJump(power);
        } else if (!wasJumping && input.jumping) {
            jumpRidingTicks = 0;
            jumpRidingScale = 0.0F;
        } else if (wasJumping) {
            jumpRidingTicks++;
            jumpRidingScale = jumpRidingTicks < 10 ? jumpRidingTicks * 0.1F : 0.8F + 2.0F / (jumpRidingTicks - 9) * 0.1F;
        }
    }

    public float getJumpRidingScale() {
        return jumpRidingScale;
    }
}
