/*
 * Sets up one network channel named bookofdragons:main and registers every message type the mod
 * sends between client and server. register() pairs each message's string id with its class and
 * its encode, decode and handle methods, and picks the direction with toServer or toClient. The
 * static send helpers pass a message straight to the shared channel with no checks or changes.
 * Strip.say, for instance, sends its StripLineMessage to one server player through sendToPlayer.
 */
package net.lannefen.bookofdragons.network;

import net.lannefen.bookofdragons.network.message.BookReadMessage;
import net.lannefen.bookofdragons.network.message.BookStripMessage;
import net.lannefen.bookofdragons.network.message.DiscoveryLevelUpdateMessage;
import net.lannefen.bookofdragons.network.message.DragonPageMessage;
import net.lannefen.bookofdragons.network.message.GiveDragonMessage;
import net.lannefen.bookofdragons.network.message.OpenDragonGUIFromBookMessage;
import net.lannefen.bookofdragons.network.message.OpenDragonGUIMessage;
import net.lannefen.bookofdragons.network.message.PaintedDragonsMessage;
import net.lannefen.bookofdragons.network.message.PinDragonMessage;
import net.lannefen.bookofdragons.network.message.PinnedPlacesMessage;
import net.lannefen.bookofdragons.network.message.ReleaseDragonMessage;
import net.lannefen.bookofdragons.network.message.RemovePaintedMessage;
import net.lannefen.bookofdragons.network.message.RenameDragonMessage;
import net.lannefen.bookofdragons.network.message.RequestDragonPageMessage;
import net.lannefen.bookofdragons.network.message.RequestPaintedMessage;
import net.lannefen.bookofdragons.network.message.RequestTamedDragonsMessage;
import net.lannefen.bookofdragons.network.message.SaveNotesMessage;
import net.lannefen.bookofdragons.network.message.StripLineMessage;
import net.lannefen.bookofdragons.network.message.SyncDiscoveryDataMessage;
import net.lannefen.bookofdragons.network.message.SyncTamedDragonsMessage;
import net.lannefen.liberanimalium.platform.Services;
import net.lannefen.liberanimalium.platform.net.Channel;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;

public class ControlNetwork {
    /**
     * Handed to the channel when it is created, together with the channel name and a false flag;
     * it is not used anywhere else in this class.
     */
    private static final String PROTOCOL_VERSION = "7";
    /**
     * Created once, when the class is first initialised. Every registration and every send helper
     * below uses this one instance, so all messages share a single channel.
     */
    private static final Channel INSTANCE = Services.network()
            .channel(ResourceLocation.fromNamespaceAndPath("bookofdragons", "main"), PROTOCOL_VERSION, false);

    /**
     * Each call has the same shape: an id string, the message class, an encoder that writes the
     * message, a decoder that rebuilds it on the receiving side, and a handler that runs once it
     * has been decoded. The ids all differ, and a new message needs its own entry here.
     */
    public static void register() {
        // Sent from the client to the server, like every message registered through toServer.
        INSTANCE.toServer("open_dragon_gui_from_book",
                OpenDragonGUIFromBookMessage.class,
                OpenDragonGUIFromBookMessage::encode,
                OpenDragonGUIFromBookMessage::decode,
                OpenDragonGUIFromBookMessage::handle);

        // Sent from the server to the client, like every message registered through toClient.
        INSTANCE.toClient("sync_discovery_data",
                SyncDiscoveryDataMessage.class,
                SyncDiscoveryDataMessage::encode,
                SyncDiscoveryDataMessage::decode,
                SyncDiscoveryDataMessage::handle);

        INSTANCE.toClient("discovery_level_update",
                DiscoveryLevelUpdateMessage.class,
                DiscoveryLevelUpdateMessage::encode,
                DiscoveryLevelUpdateMessage::decode,
                DiscoveryLevelUpdateMessage::handle);

        INSTANCE.toClient("sync_tamed_dragons",
                SyncTamedDragonsMessage.class,
                SyncTamedDragonsMessage::encode,
                SyncTamedDragonsMessage::decode,
                SyncTamedDragonsMessage::handle);

        INSTANCE.toServer("open_dragon_gui",
                OpenDragonGUIMessage.class,
                OpenDragonGUIMessage::encode,
                OpenDragonGUIMessage::decode,
                OpenDragonGUIMessage::handle);

        INSTANCE.toServer("save_notes",
                SaveNotesMessage.class,
                SaveNotesMessage::encode,
                SaveNotesMessage::decode,
                SaveNotesMessage::handle);

        INSTANCE.toServer("book_read",
                BookReadMessage.class,
                BookReadMessage::encode,
                BookReadMessage::decode,
                BookReadMessage::handle);

        // Request and reply come as separate messages, each with its own direction:
        // request_tamed_dragons goes to the server, and sync_tamed_dragons comes back to the
        // client.
        INSTANCE.toServer("request_tamed_dragons",
                RequestTamedDragonsMessage.class,
                RequestTamedDragonsMessage::encode,
                RequestTamedDragonsMessage::decode,
                RequestTamedDragonsMessage::handle);

        // Answered by the dragon_page message registered below, which goes the other way.
        INSTANCE.toServer("request_dragon_page",
                RequestDragonPageMessage.class,
                RequestDragonPageMessage::encode,
                RequestDragonPageMessage::decode,
                RequestDragonPageMessage::handle);

        INSTANCE.toClient("dragon_page",
                DragonPageMessage.class,
                DragonPageMessage::encode,
                DragonPageMessage::decode,
                DragonPageMessage::handle);

        INSTANCE.toServer("release_dragon",
                ReleaseDragonMessage.class,
                ReleaseDragonMessage::encode,
                ReleaseDragonMessage::decode,
                ReleaseDragonMessage::handle);

        INSTANCE.toServer("give_dragon",
                GiveDragonMessage.class,
                GiveDragonMessage::encode,
                GiveDragonMessage::decode,
                GiveDragonMessage::handle);

        INSTANCE.toServer("rename_dragon",
                RenameDragonMessage.class,
                RenameDragonMessage::encode,
                RenameDragonMessage::decode,
                RenameDragonMessage::handle);

        // Carries the single strip lines that Strip.say sends to a server player. A client-side
        // player is handled directly and gets no packet.
        INSTANCE.toClient("strip_line",
                StripLineMessage.class,
                StripLineMessage::encode,
                StripLineMessage::decode,
                StripLineMessage::handle);

        INSTANCE.toClient("book_strip",
                BookStripMessage.class,
                BookStripMessage::encode,
                BookStripMessage::decode,
                BookStripMessage::handle);

        INSTANCE.toServer("pin_dragon",
                PinDragonMessage.class,
                PinDragonMessage::encode,
                PinDragonMessage::decode,
                PinDragonMessage::handle);

        INSTANCE.toClient("pinned_places",
                PinnedPlacesMessage.class,
                PinnedPlacesMessage::encode,
                PinnedPlacesMessage::decode,
                PinnedPlacesMessage::handle);

        // Answered by painted_dragons, which goes to the client.
        INSTANCE.toServer("request_painted",
                RequestPaintedMessage.class,
                RequestPaintedMessage::encode,
                RequestPaintedMessage::decode,
                RequestPaintedMessage::handle);

        INSTANCE.toClient("painted_dragons",
                PaintedDragonsMessage.class,
                PaintedDragonsMessage::encode,
                PaintedDragonsMessage::decode,
                PaintedDragonsMessage::handle);

        INSTANCE.toServer("remove_painted",
                RemovePaintedMessage.class,
                RemovePaintedMessage::encode,
                RemovePaintedMessage::decode,
                RemovePaintedMessage::handle);

    }

    /**
     * MSG has no bound, so the compiler accepts any object here. Only a message of a class
     * registered with toServer fits this direction.
     */
    public static <MSG> void sendToServer(MSG message) {
        INSTANCE.sendToServer(message);
    }

    /**
     * Goes to every connected client through the channel's sendToAll.
     */
    public static <MSG> void sendToAllClients(MSG message) {
        INSTANCE.sendToAll(message);
    }

    /**
     * Reaches the clients that the channel counts as tracking the given entity.
     */
    public static <MSG> void sendToClientsTracking(MSG message, Entity entityToTrack) {
        INSTANCE.sendToTracking(message, entityToTrack);
    }
    /**
     * Same as sendToClientsTracking, except that it calls the channel's sendToTrackingAndSelf.
     */
    public static <MSG> void sendToClientsTrackingAndSelf(MSG message, Entity entityToTrack) {
        INSTANCE.sendToTrackingAndSelf(message, entityToTrack);
    }

    /**
     * Targets clients in the given level within the given radius of the point x, y, z. Which
     * clients count as near is left to the channel.
     */
    public static <MSG> void sendToClientsNear(MSG message, ServerLevel level, double x, double y, double z, double radius) {
        INSTANCE.sendToNear(message, level, x, y, z, radius);
    }

    /**
     * Reaches exactly one player. This is the path Strip.say uses for the whistle's outcome lines.
     */
    public static <MSG> void sendToPlayer(MSG message, ServerPlayer player) {
        INSTANCE.sendToPlayer(message, player);
    }
}
