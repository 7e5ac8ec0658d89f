/*
 * Enforces the paralysis rules through NeoForge game-bus listeners that all delegate to Paralysis.
 * On the server, the effect-event listeners gate and track the effect: Applicable can refuse it,
 * Added records it with its duration, and both Expired and Remove release it. Entities joining a
 * level are also checked: those sent by a paralysed entity are dropped, and entities loaded from
 * disk have a lapsed paralysis released. The interaction listeners have no side check and cancel
 * knockback, damage credited to a paralysed source, and attacks and clicks by a paralysed player.
 * On a client, an extra listener stills the player's movement input.
 */
package net.lannefen.bookofdragons.platform.neoforge;

import net.lannefen.bookofdragons.client.ParalysisInput;
import net.lannefen.bookofdragons.effect.Paralysis;
import net.lannefen.liberanimalium.platform.Services;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.LivingEntity;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.MovementInputUpdateEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.entity.living.LivingKnockBackEvent;
import net.neoforged.neoforge.event.entity.living.MobEffectEvent;
import net.neoforged.neoforge.event.entity.player.AttackEntityEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;

/**
 * NeoForge listeners that enforce {@link net.lannefen.bookofdragons.effect.Paralysis}'s rules.
 */
public final class ParalysisEventsNeoForge {

  private ParalysisEventsNeoForge() {
  }

  /**
   * Everything is added to NeoForge.EVENT_BUS, the game bus, because these are game events rather
   * than mod lifecycle events.
   */
  public static void register() {
    IEventBus bus = NeoForge.EVENT_BUS;
    bus.addListener(ParalysisEventsNeoForge::onApplicable);
    bus.addListener(ParalysisEventsNeoForge::onAdded);
    bus.addListener(ParalysisEventsNeoForge::onExpired);
    bus.addListener(ParalysisEventsNeoForge::onRemove);
    bus.addListener(ParalysisEventsNeoForge::onJoin);
    bus.addListener(ParalysisEventsNeoForge::onKnockBack);
    bus.addListener(ParalysisEventsNeoForge::onIncomingDamage);
    bus.addListener(ParalysisEventsNeoForge::onAttackEntity);
    bus.addListener(ParalysisEventsNeoForge::onRightClickItem);
    bus.addListener(ParalysisEventsNeoForge::onRightClickBlock);
    bus.addListener(ParalysisEventsNeoForge::onEntityInteract);
    bus.addListener(ParalysisEventsNeoForge::onEntityInteractSpecific);
    bus.addListener(ParalysisEventsNeoForge::onLeftClickBlock);
    // Client holds the only reference to client classes, so a dedicated server never loads them.
    if (Services.platform().isClient()) Client.register();
  }

  // ---- bookkeeping ----

  private static void onApplicable(MobEffectEvent.Applicable event) {
    // Bookkeeping runs on the logical server only; client-side copies of the effect return here.
    if (event.getEntity().level().isClientSide()) return;
    // Other effects pass through untouched.
    if (!Paralysis.is(event.getEffectInstance())) return;
    // Refuse the effect while the entity may not take a new paralysis.
    if (!Paralysis.mayTake(event.getEntity())) {
      // If the entity may take paralysis, the result is left alone and the normal rules decide.
      event.setResult(MobEffectEvent.Applicable.Result.DO_NOT_APPLY);
    }
  }

  private static void onAdded(MobEffectEvent.Added event) {
    if (event.getEntity().level().isClientSide()) return;
    MobEffectInstance inst = event.getEffectInstance();
    if (!Paralysis.is(inst)) return;
    // The duration is the effect instance's tick count, handed on so Paralysis can track when it
    // ends.
    Paralysis.take(event.getEntity(), inst.getDuration());
  }

  /**
   * Expiry by timeout and removal by any other means both lead to the same release.
   */
  private static void onExpired(MobEffectEvent.Expired event) {
    if (event.getEntity().level().isClientSide()) return;
    if (!Paralysis.is(event.getEffectInstance())) return;
    Paralysis.release(event.getEntity());
  }

  private static void onRemove(MobEffectEvent.Remove event) {
    if (event.getEntity().level().isClientSide()) return;
    if (!Paralysis.is(event.getEffectInstance())) return;
    Paralysis.release(event.getEntity());
  }

  private static void onJoin(EntityJoinLevelEvent event) {
    if (event.getLevel().isClientSide()) return;
    // Cancelling the join keeps the entity out of the level entirely, for example a projectile
    // fired by a paralysed mob.
    if (Paralysis.sentByParalysed(event.getEntity())) {
      event.setCanceled(true);
      return;
    }
    // loadedFromDisk separates entities returning from storage from fresh spawns, which carry no
    // stale paralysis.
    if (event.loadedFromDisk() && event.getEntity() instanceof LivingEntity living) {
      // A paralysis that ran out while the entity was unloaded is released on load.
      Paralysis.releaseIfOver(living);
    }
  }

  // ---- it cannot interact with the world either ----

  private static void onKnockBack(LivingKnockBackEvent event) {
    // The paralysed entity cannot be pushed by hits.
    if (Paralysis.is(event.getEntity())) event.setCanceled(true);
  }

  private static void onIncomingDamage(LivingIncomingDamageEvent event) {
    // The check is on the damage source, so a paralysed entity cannot deal damage, while damage to
    // it still lands.
    if (Paralysis.byParalysed(event.getSource())) event.setCanceled(true);
  }

  private static void onAttackEntity(AttackEntityEvent event) {
    // The event entity is the attacking player, so a paralysed player's melee swing is cancelled.
    if (Paralysis.is(event.getEntity())) event.setCanceled(true);
  }

  /**
   * For each click and interact event below, the entity is the acting player, and any paralysed
   * player is blocked.
   */
  private static void onRightClickItem(PlayerInteractEvent.RightClickItem event) {
    if (Paralysis.is(event.getEntity())) event.setCanceled(true);
  }

  private static void onRightClickBlock(PlayerInteractEvent.RightClickBlock event) {
    if (Paralysis.is(event.getEntity())) event.setCanceled(true);
  }

  private static void onEntityInteract(PlayerInteractEvent.EntityInteract event) {
    if (Paralysis.is(event.getEntity())) event.setCanceled(true);
  }

  private static void onEntityInteractSpecific(PlayerInteractEvent.EntityInteractSpecific event) {
    if (Paralysis.is(event.getEntity())) event.setCanceled(true);
  }

  private static void onLeftClickBlock(PlayerInteractEvent.LeftClickBlock event) {
    if (Paralysis.is(event.getEntity())) event.setCanceled(true);
  }

  /** Client-only listeners, kept apart so a dedicated server never loads them. */
  private static final class Client {

    /**
     * Runs once on a client, from the outer register().
     */
    static void register() {
      NeoForge.EVENT_BUS.addListener(Client::onMovementInput);
    }

    private static void onMovementInput(MovementInputUpdateEvent event) {
      // Called on every movement input update; ParalysisInput receives the local player and the
      // input to change.
      ParalysisInput.still(event.getEntity(), event.getInput());
    }
  }
}
