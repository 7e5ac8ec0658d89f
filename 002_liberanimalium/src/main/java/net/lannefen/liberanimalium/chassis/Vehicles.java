package net.lannefen.liberanimalium.chassis;

import net.lannefen.liberanimalium.fauna.api.MoveIntent;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;

/**
 * The rules of riding. One: a body may board any player; anything else
 * needs an empty back and a cooled-off mount. Two: a body handed somewhere to
 * go gets off whatever it is riding.
 */
public final class Vehicles {

  private Vehicles() {}

  /**
   * Whether {@code body} may climb aboard {@code vehicle} right now. A player
   * always may be boarded; anything else needs an empty back and a cooled-off mount.
   */
  public static boolean mayBoard(
      FaunaBase body, Entity vehicle, int boardingCooldown) {
    // The player check comes first, so the body boards a player even with an occupied back or
    // during cooldown.
    if (vehicle instanceof Player) return true;
    return !body.isVehicle() && boardingCooldown <= 0;
  }

  /** Slip off the back when handed somewhere to go (server side only). */
  public static void leaveAtWill(FaunaBase body, MoveIntent intent) {
    // stopRiding only ever runs on the server.
    if (body.level().isClientSide()) return;
    // A null intent, or one that is not moving, keeps the body where it is.
    if (intent == null || !intent.moving()) return;
    body.stopRiding();
  }
}
