/*
 * Owns the mod's one network channel and records every packet type on it, each under a string id
 * with its direction and its encode, decode and handle functions. register must run once the
 * channel exists and before any packet is sent. It ends by handing the channel to every consumer
 * added through extend, so extend calls only take effect if they come before register. The static
 * send helpers just forward to the matching channel method. DataSync, for example, reaches clients
 * through sendToPlayer.
 */
package net.lannefen.liberanimalium.network;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import net.lannefen.liberanimalium.platform.Services;
import net.lannefen.liberanimalium.platform.net.Channel;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;

public final class FaunaNetwork {
    /**
     * A string version handed to the platform when the channel is built. It must change whenever
     * any packet's wire layout changes.
     */
    private static final String PROTOCOL_VERSION = "8";

    /**
     * Built during class initialisation, before MORE and before any call to register. The channel
     * id is the faunaengine namespace with the path main; the meaning of the last argument is left
     * to the platform's channel method.
     */
    private static final Channel INSTANCE = Services.network().channel(
            ResourceLocation.fromNamespaceAndPath("faunaengine", "main"),
            PROTOCOL_VERSION, false
    );

    /**
     * Holds only static state and helpers, so it is never instantiated.
     */
    private FaunaNetwork() {
    }

    /**
     * Each toServer entry is a packet a client sends and the server handles. Each toClient entry
     * goes the other way. Sending a class that was never registered here or through extend has no
     * codec on this channel.
     */
    public static void register() {
        INSTANCE.toServer(
                "control_boost",
                ControlMessageBoost.class,
                ControlMessageBoost::encode,
                ControlMessageBoost::decode,
                ControlMessageBoost::handle
        );

        INSTANCE.toServer(
                "control_brake",
                ControlMessageBrake.class,
                ControlMessageBrake::encode,
                ControlMessageBrake::decode,
                ControlMessageBrake::handle
        );

        INSTANCE.toServer(
                "control_lock",
                ControlMessageLock.class,
                ControlMessageLock::encode,
                ControlMessageLock::decode,
                ControlMessageLock::handle
        );

        INSTANCE.toServer(
                "control_fins",
                ControlMessageFins.class,
                ControlMessageFins::encode,
                ControlMessageFins::decode,
                ControlMessageFins::handle
        );

        INSTANCE.toServer(
                "control_primary_attack",
                ControlMessagePrimaryAttack.class,
                ControlMessagePrimaryAttack::encode,
                ControlMessagePrimaryAttack::decode,
                ControlMessagePrimaryAttack::handle
        );

        INSTANCE.toServer(
                "control_secondary_ability",
                ControlMessageSecondaryAbility.class,
                ControlMessageSecondaryAbility::encode,
                ControlMessageSecondaryAbility::decode,
                ControlMessageSecondaryAbility::handle
        );

        INSTANCE.toServer(
                "control_sprint",
                ControlMessageSprint.class,
                ControlMessageSprint::encode,
                ControlMessageSprint::decode,
                ControlMessageSprint::handle
        );

        // Despite sitting among the sync packets, part_sync is registered to travel toward the
        // server.
        INSTANCE.toServer(
                "part_sync",
                PartSyncPayload.class,
                PartSyncPayload::encode,
                PartSyncPayload::decode,
                PartSyncPayload::handle
        );

        INSTANCE.toServer(
                "flight_tells_sync",
                FlightTellsSyncMessage.class,
                FlightTellsSyncMessage::encode,
                FlightTellsSyncMessage::decode,
                FlightTellsSyncMessage::handle
        );

        INSTANCE.toServer(
                "control_throttle_sync",
                ControlMessageThrottleSync.class,
                ControlMessageThrottleSync::encode,
                ControlMessageThrottleSync::decode,
                ControlMessageThrottleSync::handle
        );

        // The first server-to-client packet in the list. Client-bound and server-bound entries are
        // interleaved rather than grouped.
        INSTANCE.toClient(
                "sync_omni_attack_definitions",
                SyncOmniAttackDefinitionsPacket.class,
                SyncOmniAttackDefinitionsPacket::encode,
                SyncOmniAttackDefinitionsPacket::decode,
                SyncOmniAttackDefinitionsPacket::handle
        );

        INSTANCE.toServer(
                "control_roll",
                ControlMessageRoll.class,
                ControlMessageRoll::encode,
                ControlMessageRoll::decode,
                ControlMessageRoll::handle
        );

        // This is the packet DataSync.send builds, one per registered data set, and delivers
        // through sendToPlayer.
        INSTANCE.toClient(
                "sync_data",
                SyncDataPacket.class,
                SyncDataPacket::encode,
                SyncDataPacket::decode,
                SyncDataPacket::handle
        );

        INSTANCE.toServer(
                "set_command",
                SetCommandMessage.class,
                SetCommandMessage::encode,
                SetCommandMessage::decode,
                SetCommandMessage::handle
        );

        // hand_hold carries a client's hold start or stop. hold_mark, just below, carries a body's
        // hold mark back out to clients.
        INSTANCE.toServer(
                "hand_hold",
                HoldMessage.class,
                HoldMessage::encode,
                HoldMessage::decode,
                HoldMessage::handle
        );

        INSTANCE.toClient(
                "hold_mark",
                HoldMarkMessage.class,
                HoldMarkMessage::encode,
                HoldMarkMessage::decode,
                HoldMarkMessage::handle
        );

        INSTANCE.toServer(
                "cycle_stance",
                CycleStanceMessage.class,
                CycleStanceMessage::encode,
                CycleStanceMessage::decode,
                CycleStanceMessage::handle
        );

        INSTANCE.toServer(
                "fauna_debug_toggle",
                FaunaDebugToggleMessage.class,
                FaunaDebugToggleMessage::encode,
                FaunaDebugToggleMessage::decode,
                FaunaDebugToggleMessage::handle
        );

        INSTANCE.toClient(
                "sync_qte",
                SyncQtePacket.class,
                SyncQtePacket::encode,
                SyncQtePacket::decode,
                SyncQtePacket::handle
        );

        INSTANCE.toClient(
                "fauna_expression_event",
                FaunaExpressionEventMessage.class,
                FaunaExpressionEventMessage::encode,
                FaunaExpressionEventMessage::decode,
                FaunaExpressionEventMessage::handle
        );

        INSTANCE.toClient(
                "touch_gesture",
                TouchGestureMessage.class,
                TouchGestureMessage::encode,
                TouchGestureMessage::decode,
                TouchGestureMessage::handle
        );

        // The tame key is the one control here whose handler resolves the ridden body rather than
        // the driven one.
        INSTANCE.toServer(
                "control_tame_key",
                ControlMessageTameKey.class,
                ControlMessageTameKey::encode,
                ControlMessageTameKey::decode,
                ControlMessageTameKey::handle
        );

        INSTANCE.toServer(
                "control_wall_hit",
                ControlMessageWallHit.class,
                ControlMessageWallHit::encode,
                ControlMessageWallHit::decode,
                ControlMessageWallHit::handle
        );

        INSTANCE.toServer(
                "control_dismount",
                ControlMessageDismount.class,
                ControlMessageDismount::encode,
                ControlMessageDismount::decode,
                ControlMessageDismount::handle
        );

        INSTANCE.toServer(
                "control_grab",
                ControlMessageGrab.class,
                ControlMessageGrab::encode,
                ControlMessageGrab::decode,
                ControlMessageGrab::handle
        );

        INSTANCE.toServer(
                "control_struggle",
                ControlMessageStruggle.class,
                ControlMessageStruggle::encode,
                ControlMessageStruggle::decode,
                ControlMessageStruggle::handle
        );

        INSTANCE.toClient(
                "clear_attack_particles",
                ClearAttackParticlesMessage.class,
                ClearAttackParticlesMessage::encode,
                ClearAttackParticlesMessage::decode,
                ClearAttackParticlesMessage::handle
        );

        INSTANCE.toServer(
                "control_dodge",
                ControlMessageDodge.class,
                ControlMessageDodge::encode,
                ControlMessageDodge::decode,
                ControlMessageDodge::handle
        );

        INSTANCE.toServer(
                "ride_place",
                RidePlaceMessage.class,
                RidePlaceMessage::encode,
                RidePlaceMessage::decode,
                RidePlaceMessage::handle
        );

        INSTANCE.toClient(
                "dodge_refused",
                DodgeRefusedMessage.class,
                DodgeRefusedMessage::encode,
                DodgeRefusedMessage::decode,
                DodgeRefusedMessage::handle
        );

        INSTANCE.toServer(
                "grip_stance",
                GripStancePayload.class,
                GripStancePayload::encode,
                GripStancePayload::decode,
                GripStancePayload::handle
        );

        INSTANCE.toClient(
                "breath_emit",
                BreathEmitMessage.class,
                BreathEmitMessage::encode,
                BreathEmitMessage::decode,
                BreathEmitMessage::handle
        );

        INSTANCE.toClient(
                "grip_deck",
                GripDeckPayload.class,
                GripDeckPayload::encode,
                GripDeckPayload::decode,
                GripDeckPayload::handle
        );

        // Its handler applies the knock only when it runs on a client.
        INSTANCE.toClient(
                "blast_knock",
                BlastKnockMessage.class,
                BlastKnockMessage::encode,
                BlastKnockMessage::decode,
                BlastKnockMessage::handle
        );

        // Runs after all built-in entries, in the order the consumers were added through extend.
        for (Consumer<Channel> packets : MORE) packets.accept(INSTANCE);
    }

    /**
     * Written to by extend and read only inside register. A consumer added after register has run
     * is never called.
     */
    private static final List<Consumer<Channel>> MORE =
            new ArrayList<>();

    /**
     * Register packets beyond the engine's own set. Each consumer is handed the channel at the
     * end of {@link #register()}.
     */
    public static void extend(Consumer<Channel> packets) {
        // Only stores the consumer; nothing is registered until register next runs.
        MORE.add(packets);
    }

    /**
     * The send helpers add no logic; the routing for each target set is done entirely by the
     * channel.
     */
    public static <MSG> void sendToServer(MSG message) {
        INSTANCE.sendToServer(message);
    }

    public static <MSG> void sendToAllClients(MSG message) {
        INSTANCE.sendToAll(message);
    }

    public static <MSG> void sendToClientsTracking(MSG message, Entity entityToTrack) {
        INSTANCE.sendToTracking(message, entityToTrack);
    }

    /**
     * Reaches players tracking the entity and also the entity itself when it is a player.
     */
    public static <MSG> void sendToClientsTrackingAndSelf(MSG message, Entity entityToTrack) {
        INSTANCE.sendToTrackingAndSelf(message, entityToTrack);
    }

    /**
     * The position and radius select recipients within the given level only.
     */
    public static <MSG> void sendToClientsNear(MSG message, ServerLevel level, double x, double y, double z, double radius) {
        INSTANCE.sendToNear(message, level, x, y, z, radius);
    }

    public static <MSG> void sendToPlayer(MSG message, ServerPlayer player) {
        INSTANCE.sendToPlayer(message, player);
    }
}
