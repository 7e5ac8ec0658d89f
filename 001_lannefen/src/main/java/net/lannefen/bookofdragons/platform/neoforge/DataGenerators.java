package net.lannefen.bookofdragons.platform.neoforge;

import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.data.event.GatherDataEvent;

/**
 * Data generation, registered on the mod bus. NeoForge posts the event only in a data run, never
 * in a game.
 */
public final class DataGenerators {

  private DataGenerators() {}

  /**
   * The mod's data and assets ship as written files, and it has no data provider of its own, so a
   * data run adds nothing for it.
   */
  @SubscribeEvent
  public static void gatherData(GatherDataEvent event) {
  }
}
