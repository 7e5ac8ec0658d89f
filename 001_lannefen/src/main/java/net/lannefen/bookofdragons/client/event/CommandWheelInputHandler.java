package net.lannefen.bookofdragons.client.event;

import net.lannefen.liberanimalium.body.part.FaunaPartEntity;
import net.lannefen.liberanimalium.chassis.FaunaBase;
import net.lannefen.liberanimalium.network.CycleStanceMessage;
import net.lannefen.liberanimalium.network.FaunaNetwork;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;

// Latches so a held / multi-tick click cycles the stance exactly once.
public final class CommandWheelInputHandler {
    // A key-hold resolves to one stance change, not one per tick.
    private static boolean latched = false;

    private CommandWheelInputHandler() {}

    public static void clientInit() {
        net.lannefen.liberanimalium.platform.event.ClientEvents.USE_KEY.register(CommandWheelInputHandler::onUseInteraction);
        net.lannefen.liberanimalium.platform.event.ClientEvents.CLIENT_TICK_END.register(CommandWheelInputHandler::onClientTick);
    }

    public static net.lannefen.liberanimalium.platform.event.ClientEvents.UseKeyResult onUseInteraction(InteractionHand hand) {
        // Only the main-hand pass is handled, so the off-hand pass of the same click neither
        // cycles nor is cancelled.
        if (hand != InteractionHand.MAIN_HAND) {
            return net.lannefen.liberanimalium.platform.event.ClientEvents.UseKeyResult.PASS;
        }
        Minecraft mc = Minecraft.getInstance();
        LocalPlayer player = mc.player;
        if (player == null || mc.level == null) {
            return net.lannefen.liberanimalium.platform.event.ClientEvents.UseKeyResult.PASS;
        }
        // A plain use without sneaking passes through. Only shift+use on a picked, owned dragon is
        // taken.
        if (!player.isShiftKeyDown()) return net.lannefen.liberanimalium.platform.event.ClientEvents.UseKeyResult.PASS;

        // Not while riding
        if (player.isPassenger()) return net.lannefen.liberanimalium.platform.event.ClientEvents.UseKeyResult.PASS;

        FaunaBase dragon = pickedOwnedDragon(mc, player);
        if (dragon == null) return net.lannefen.liberanimalium.platform.event.ClientEvents.UseKeyResult.PASS;

        // A dragon that claims what the player holds gets the click untouched; the latch
        // stays unset so another dragon can still be cycled.
        if (dragon.claimsHeld(player)) {
            return net.lannefen.liberanimalium.platform.event.ClientEvents.UseKeyResult.PASS;
        }

        // While latched, further calls still cancel the click but send nothing. One hold gives
        // exactly one stance change.
        if (!latched) {
            latched = true;
            // Ask the server to cycle this dragon's stance.
            FaunaNetwork.sendToServer(new CycleStanceMessage(dragon.getUUID()));
        }
        // Swallow this click from the world so shift+use doesn't still fire it.
        return net.lannefen.liberanimalium.platform.event.ClientEvents.UseKeyResult.CANCEL_WITHOUT_SWING;
    }

    public static void onClientTick() {
        if (!latched) return;
        Minecraft mc = Minecraft.getInstance();

        // The latch clears once the use key is released, or when the world or player is gone. The
        // next press can then cycle again.
        if (mc.level == null || mc.player == null || !mc.options.keyUse.isDown()) latched = false;
    }

    private static FaunaBase pickedOwnedDragon(Minecraft mc, LocalPlayer player) {
        HitResult hit = mc.hitResult;
        if (!(hit instanceof EntityHitResult ehr)) return null;
        Entity e = ehr.getEntity();
        // A hitbox part resolves to its parent dragon.
        if (e instanceof FaunaPartEntity part) e = part.getParent();
        if (!(e instanceof FaunaBase dragon)) return null;
        // Only tamed dragons owned by this player qualify. For anything else the click passes
        // through.
        if (!dragon.isTame()) return null;
        if (!dragon.isOwnedBy(player)) return null;
        return dragon;
    }
}
