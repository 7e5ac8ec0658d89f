/*
 * Owns the single packet channel shared by the mod, named liberanimalium:main with protocol
 * version 8, and binds every message type to it. register() pairs each built-in message class with
 * its encode, decode and handle methods, tagged by direction, then applies the consumers queued by
 * extend(). The static send helpers forward a message to the matching Channel method, so callers
 * never hold the channel themselves. Because the queued consumers are only read inside register(),
 * extend() has to run first for its packets to be bound.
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
     * The private constructor means the class is used only through its static members.
     */
    private FaunaNetwork() {}

    /**
     * Handed to the channel factory as the protocol version, next to the channel name.
     */
    private static final String PROTOCOL_VERSION = "8";

    /**
     * Built once during class initialization through the platform network service. Every
     * registration and send in this class therefore goes through this one Channel object.
     */
    private static final Channel INSTANCE = Services.network().channel(
            ResourceLocation.fromNamespaceAndPath("liberanimalium", "main"), PROTOCOL_VERSION, false);

    /**
     * Each call binds a string id to a message class and its three static methods, and the ids
     * written here are all distinct. The MORE loop runs last. Calling register() a second time
     * would run every registration and every queued consumer again.
     */
    public static void register() {
        // toServer entries carry C2S messages, whose handlers read ctx.sender() as the player, as
        // FlightTellsSyncMessage and GripStancePayload do. toClient entries, such as
        // DodgeRefusedMessage and GripDeckPayload, are S2C messages handled on the client.
        INSTANCE.toServer("control_boost", ControlMessageBoost.class,
                ControlMessageBoost::encode, ControlMessageBoost::decode, ControlMessageBoost::handle);
        INSTANCE.toServer("control_brake", ControlMessageBrake.class,
                ControlMessageBrake::encode, ControlMessageBrake::decode, ControlMessageBrake::handle);
        INSTANCE.toServer("control_free_look", ControlMessageFreeLook.class,
                ControlMessageFreeLook::encode, ControlMessageFreeLook::decode, ControlMessageFreeLook::handle);
        INSTANCE.toServer("control_primary_attack", ControlMessagePrimaryAttack.class,
                ControlMessagePrimaryAttack::encode, ControlMessagePrimaryAttack::decode, ControlMessagePrimaryAttack::handle);
        INSTANCE.toServer("control_secondary_ability", ControlMessageSecondaryAbility.class,
                ControlMessageSecondaryAbility::encode, ControlMessageSecondaryAbility::decode, ControlMessageSecondaryAbility::handle);
        INSTANCE.toServer("control_sprint", ControlMessageSprint.class,
                ControlMessageSprint::encode, ControlMessageSprint::decode, ControlMessageSprint::handle);
        INSTANCE.toServer("part_sync", PartSyncPayload.class,
                PartSyncPayload::encode, PartSyncPayload::decode, PartSyncPayload::handle);
        INSTANCE.toServer("flight_tells_sync", FlightTellsSyncMessage.class,
                FlightTellsSyncMessage::encode, FlightTellsSyncMessage::decode, FlightTellsSyncMessage::handle);
        INSTANCE.toServer("control_throttle_sync", ControlMessageThrottleSync.class,
                ControlMessageThrottleSync::encode, ControlMessageThrottleSync::decode, ControlMessageThrottleSync::handle);
        INSTANCE.toClient("sync_omni_attack_definitions", SyncOmniAttackDefinitionsPacket.class,
                SyncOmniAttackDefinitionsPacket::encode, SyncOmniAttackDefinitionsPacket::decode,
                SyncOmniAttackDefinitionsPacket::handle);
        INSTANCE.toServer("control_roll", ControlMessageRoll.class,
                ControlMessageRoll::encode, ControlMessageRoll::decode, ControlMessageRoll::handle);
        INSTANCE.toClient("sync_data", SyncDataPacket.class,
                SyncDataPacket::encode, SyncDataPacket::decode, SyncDataPacket::handle);
        INSTANCE.toServer("set_command", SetCommandMessage.class,
                SetCommandMessage::encode, SetCommandMessage::decode, SetCommandMessage::handle);
        INSTANCE.toServer("cycle_stance", CycleStanceMessage.class,
                CycleStanceMessage::encode, CycleStanceMessage::decode, CycleStanceMessage::handle);
        INSTANCE.toServer("fauna_debug_toggle", FaunaDebugToggleMessage.class,
                FaunaDebugToggleMessage::encode, FaunaDebugToggleMessage::decode, FaunaDebugToggleMessage::handle);
        INSTANCE.toClient("sync_qte", SyncQtePacket.class,
                SyncQtePacket::encode, SyncQtePacket::decode, SyncQtePacket::handle);
        INSTANCE.toClient("fauna_expression_event", FaunaExpressionEventMessage.class,
                FaunaExpressionEventMessage::encode, FaunaExpressionEventMessage::decode,
                FaunaExpressionEventMessage::handle);
        INSTANCE.toClient("touch_gesture", TouchGestureMessage.class,
                TouchGestureMessage::encode, TouchGestureMessage::decode, TouchGestureMessage::handle);
        INSTANCE.toServer("control_tame_key", ControlMessageTameKey.class,
                ControlMessageTameKey::encode, ControlMessageTameKey::decode, ControlMessageTameKey::handle);
        INSTANCE.toServer("control_wall_hit", ControlMessageWallHit.class,
                ControlMessageWallHit::encode, ControlMessageWallHit::decode, ControlMessageWallHit::handle);
        INSTANCE.toServer("control_dismount", ControlMessageDismount.class,
                ControlMessageDismount::encode, ControlMessageDismount::decode, ControlMessageDismount::handle);
        INSTANCE.toServer("control_grab", ControlMessageGrab.class,
                ControlMessageGrab::encode, ControlMessageGrab::decode, ControlMessageGrab::handle);
        INSTANCE.toServer("control_struggle", ControlMessageStruggle.class,
                ControlMessageStruggle::encode, ControlMessageStruggle::decode, ControlMessageStruggle::handle);
        INSTANCE.toClient("clear_attack_particles", ClearAttackParticlesMessage.class,
                ClearAttackParticlesMessage::encode, ClearAttackParticlesMessage::decode,
                ClearAttackParticlesMessage::handle);
        INSTANCE.toServer("control_dodge", ControlMessageDodge.class,
                ControlMessageDodge::encode, ControlMessageDodge::decode, ControlMessageDodge::handle);
        INSTANCE.toServer("ride_place", RidePlaceMessage.class,
                RidePlaceMessage::encode, RidePlaceMessage::decode, RidePlaceMessage::handle);
        INSTANCE.toClient("dodge_refused", DodgeRefusedMessage.class,
                DodgeRefusedMessage::encode, DodgeRefusedMessage::decode, DodgeRefusedMessage::handle);
        INSTANCE.toServer("grip_stance", GripStancePayload.class,
                GripStancePayload::encode, GripStancePayload::decode, GripStancePayload::handle);
        // The fully qualified names refer to the same class in this package that a plain
        // BreathEmitMessage would.
        INSTANCE.toClient("breath_emit", net.lannefen.liberanimalium.network.BreathEmitMessage.class,
                net.lannefen.liberanimalium.network.BreathEmitMessage::encode,
                net.lannefen.liberanimalium.network.BreathEmitMessage::decode,
                net.lannefen.liberanimalium.network.BreathEmitMessage::handle);
        INSTANCE.toClient("grip_deck", GripDeckPayload.class,
                GripDeckPayload::encode, GripDeckPayload::decode, GripDeckPayload::handle);
        // Packets contributed through extend() register after the built-in ones.
        for (Consumer<Channel> packets : MORE) packets.accept(INSTANCE);
    }

    /**
     * Holds consumers queued by extend() in insertion order. register() applies them to INSTANCE
     * in that order after the built-in packets. A consumer added after register() has finished is
     * stored but is not applied by that earlier call.
     */
    private static final List<Consumer<Channel>> MORE = new ArrayList<>();

    /**
     * Contributes extra packets to the shared channel — must be called before {@link #register()} runs.
     */
    public static void extend(Consumer<Channel> packets) {
        // There is no duplicate check, so adding the same consumer twice makes register() apply it
        // twice.
        MORE.add(packets);
    }

    // --- Send helpers ---

    public static <MSG> void sendToServer(MSG message) {
        // Generic in MSG, so any object can be passed. Nothing here checks it against the classes
        // bound in register(); the channel receives it unchanged.
        INSTANCE.sendToServer(message);
    }

    public static <MSG> void sendToAllClients(MSG message) {
        // Forwards to the channel's sendToAll with no filtering on this side.
        INSTANCE.sendToAll(message);
    }

    public static <MSG> void sendToClientsTracking(MSG message, Entity entityToTrack) {
        // Passes entityToTrack along as the tracked entity. Which clients receive the message is
        // decided inside Channel.sendToTracking.
        INSTANCE.sendToTracking(message, entityToTrack);
    }

    public static <MSG> void sendToClientsTrackingAndSelf(MSG message, Entity entityToTrack) {
        // Forwards in the same way as sendToClientsTracking, but through sendToTrackingAndSelf
        // instead.
        INSTANCE.sendToTrackingAndSelf(message, entityToTrack);
    }

    public static <MSG> void sendToClientsNear(MSG message, ServerLevel level,
                                               double x, double y, double z, double radius) {
        // The level, centre point and radius pass through unchanged, and the distance test happens
        // inside the channel.
        INSTANCE.sendToNear(message, level, x, y, z, radius);
    }

    public static <MSG> void sendToPlayer(MSG message, ServerPlayer player) {
        // Targets one player by forwarding the message and player to sendToPlayer as given.
        INSTANCE.sendToPlayer(message, player);
    }
}
