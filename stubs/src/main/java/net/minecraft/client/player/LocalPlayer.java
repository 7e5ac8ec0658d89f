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
        input.tick(isShiftKeyDown(), 0.3f);
        NeoForge.EVENT_BUS.post(new MovementInputUpdateEvent(this, input));
        xxa = input.leftImpulse;
        zza = input.forwardImpulse;
        setJumping(input.jumping);
        setShiftKeyDown(input.shiftKeyDown);
        super.aiStep();
    }
}
