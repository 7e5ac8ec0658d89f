package net.lannefen.liberanimalium.chassis.component;

import net.lannefen.liberanimalium.chassis.FaunaBase;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.Entity;

/**
 * Snaps an attached lead, with the knot-break sound, once the holder is more
 * than {@link #SLACK} blocks away.
 */
public class LeadComponent implements IFaunaComponent {
  private static final double SLACK = 6.0;

  private FaunaBase body;

  @Override
  public void onAttach(FaunaBase host) {
    this.body = host;
  }

  @Override
  public void serverTick() {
    Entity holder = body.getLeashHolder();
    // Distance is measured between entity positions; at exactly 6.0 blocks the lead holds.
    if (holder == null || body.distanceTo(holder) <= SLACK) return;
    // A null player means no nearby player is left out of hearing the sound.
    body.level().playSound(
        null,
        body.getX(),
        body.getY(),
        body.getZ(),
        SoundEvents.LEASH_KNOT_BREAK,
        body.getSoundSource(),
        1.0F,
        1.0F
    );
    body.dropLeash(true, true);
  }
}
