/*
 * Drives the book's server side through the Host's text commands and checks the results on the
 * discovery data, owners, names and advancements. Helpers summon and tame dragons, and the tests
 * send the book's network messages from the client side. All helpers read one GameSession: its
 * server player holds the authoritative book and its local player holds the synced copy. The first
 * two tests move the player to their own corner far from the origin and move it back in a finally
 * block, so dragons from other tests neither count nor get in the way. The command test relies on
 * op level 0 being set before level 2.
 */
package net.lannefen.bookofdragons.discovery;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import java.util.List;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.lannefen.bookofdragons.client.gui.book.ClientDragonPages;
import net.lannefen.bookofdragons.client.gui.book.ClientDragonRegistry;
import net.lannefen.bookofdragons.datagen.data.DragonDiscoveryData;
import net.lannefen.bookofdragons.entity.base.dragon.DragonBase;
import net.lannefen.bookofdragons.entity.data.DragonType;
import net.lannefen.bookofdragons.network.ControlNetwork;
import net.lannefen.bookofdragons.network.message.BookReadMessage;
import net.lannefen.bookofdragons.network.message.GiveDragonMessage;
import net.lannefen.bookofdragons.network.message.ReleaseDragonMessage;
import net.lannefen.bookofdragons.network.message.RenameDragonMessage;
import net.lannefen.bookofdragons.network.message.RequestDragonPageMessage;
import net.lannefen.bookofdragons.network.message.SaveNotesMessage;
import net.lannefen.liberanimalium.variant.CreatureVariant;
import net.lannefen.start.Host;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.neoforged.fml.loading.standin.GameSession;
import org.junit.jupiter.api.Test;

/** The book's server side: discovery, milestones, the book messages and the commands. */
class BookServerTest {

    /**
     * Every helper below takes its server, overworld and both players from this one session.
     */
    static GameSession session() {
        Host.launcher();
        return Host.launcher().session();
    }

    /**
     * orElseThrow fails the test at once when a player carries no discovery data, instead of
     * passing an empty Optional along.
     */
    static DragonDiscoveryData book(Player player) {
        return DiscoveryStore.get(player).orElseThrow();
    }

    /**
     * Height is always 64, and x and z are printed as doubles, so 5002 becomes "5002.0"; the
     * result is the new entity's id.
     */
    static int summon(String species, double x, double z) {
        return Host.summon("bookofdragons:" + species + " " + x + " 64 " + z);
    }

    /**
     * The id is looked up in the overworld only, and the result is cast without a check.
     */
    static DragonBase dragon(int id) {
        return (DragonBase) session().overworld.getEntity(id);
    }

    /** Tames the dragon with the op's debug stick, as a player does. */
    static DragonBase tame(int id) {
        // Op level 2 is set before the stick is given and used. The dragon is then read back and
        // must be tame, so a failed tame stops the test here and not at some later assert.
        Host.run("op 2", "give bookofdragons:debug_tame_stick", "use " + id, "tick 2");
        DragonBase dragon = dragon(id);
        assertTrue(dragon.isTame(), "tamed");
        return dragon;
    }

    @Test
    void meetingTamingAndKillingFillTheBookAndReachMilestones() {
        // Far from the other tests' dragons, with a fresh book.
        Host.run("tp 5000 64 5000");
        // The finally block returns the player to the origin even when an assert fails, so later
        // tests do not start 5000 blocks out.
        try {
            ServerPlayer player = session().player;
            // An empty tag resets the book, so discoveries from earlier tests cannot satisfy the
            // checks below.
            book(player).loadFromNBT(new CompoundTag());
            int near = summon("terrible_terror", 5002, 5002);
            summon("hideous_zippleback", 5000, 5040); // beyond 32 blocks
            // The terror stands about 3 blocks from the player and the zippleback 40 blocks away,
            // so after these ticks only the first may count as met.
            Host.run("tick 25");
            DragonDiscoveryData data = book(player);
            assertTrue(data.hasEncountered(DragonType.TERRIBLE_TERROR));
            assertFalse(data.hasEncountered(DragonType.HIDEOUS_ZIPPLEBACK));
            assertFalse(data.hasTamed(DragonType.TERRIBLE_TERROR));
            // A variant worn by a dragon in range is seen.
            JsonObject variant = new JsonObject();
            variant.addProperty("entity", "bookofdragons:terrible_terror");
            // The variant is parsed from a JSON object that names only its entity. The book should
            // list it as seen once the dragon is in range on a later scan.
            dragon(near).applyVariant(CreatureVariant.parse(ResourceLocation.parse("bookofdragons:test/ember"), variant));

            tame(near);
            Host.run("tick 25");
            assertTrue(data.hasTamed(DragonType.TERRIBLE_TERROR));
            assertTrue(data.isBonded(DragonType.TERRIBLE_TERROR));
            assertTrue(data.hasSeenVariant("bookofdragons:test/ember"));

            int prey = summon("terrible_terror", 4998, 5000);
            // The loop attacks every 11 ticks and stops as soon as the kill is recorded. After 80
            // rounds the assert below fails.
            for (int i = 0; i < 80 && !data.hasKilled(DragonType.TERRIBLE_TERROR); i++) {
                Host.run("attack " + prey, "tick 11");
            }
            assertTrue(data.hasKilled(DragonType.TERRIBLE_TERROR), "a player kill is recorded");

            // The client's copy follows, and the milestones fired.
            DragonDiscoveryData client = book(session().localPlayer);
            // Nothing is sent by hand here, so the local player's copy must already have been
            // synced from the server.
            assertTrue(client.hasTamed(DragonType.TERRIBLE_TERROR) && client.hasKilled(DragonType.TERRIBLE_TERROR));
            // Respawning keeps the book and syncs it and the tamed list to the client again.
            client.loadFromNBT(new CompoundTag());
            // The client copy and the tamed list are emptied so that only the respawn sync can
            // fill them again.
            ClientDragonRegistry.update(List.of());
            // A tamed dragon enters the server's registry on its next 200-tick update.
            Host.run("tick 200", "kill player", "respawn");
            // A respawn replaces the server player, so the book is fetched again from the session
            // instead of reusing the old data reference.
            assertTrue(book(session().player).isBonded(DragonType.TERRIBLE_TERROR));
            assertTrue(client.hasKilled(DragonType.TERRIBLE_TERROR) && client.hasSeenVariant("bookofdragons:test/ember"));
            // The tamed list entry is matched by the UUID of the dragon tamed earlier.
            assertTrue(ClientDragonRegistry.getDragons().stream().anyMatch(r -> r.uuid().equals(dragon(near).getUUID())));
            var awarded = session().player.getAdvancements().awarded();
            assertTrue(awarded.contains("bookofdragons:root/met"), awarded.toString());
            assertTrue(awarded.contains("bookofdragons:tamed/tamed"), awarded.toString());
            assertTrue(awarded.contains("bookofdragons:bonded/bonded"), awarded.toString());
        } finally {
            Host.run("tp 0.5 64 0.5");
        }
    }

    @Test
    void bookMessagesActOnlyForTheOwner() {
        Host.run("tp 6000 64 6000");
        GameSession s = session();
        // The second player is built directly, placed in the player list and removed in the
        // finally block.
        ServerPlayer friend = new ServerPlayer(s.server, s.overworld, UUID.randomUUID(), "Friend");
        try {
            s.server.getPlayerList().placeNewPlayer(friend);
            friend.moveTo(6000.5, 64, 6025.5, 0, 0);
            ServerPlayer dev = s.player;
            DragonBase mine = tame(summon("nightfury", 6003, 6003));
            DragonBase theirs = dragon(summon("gronckle", 5997, 6003));
            // adopt gives the gronckle an owner other than the test player, which the owner checks
            // below need.
            theirs.adopt(friend.getUUID());

            // The book opens on one's own dragon.
            String opened = Host.run("give bookofdragons:book_of_dragons", "use " + mine.getId(), "screen", "close");
            assertTrue(opened.contains("BookOfDragonsScreen"), opened);

            // The page is answered for one's own dragon only.
            ControlNetwork.sendToServer(new RequestDragonPageMessage(mine.getUUID()));
            ControlNetwork.sendToServer(new RequestDragonPageMessage(theirs.getUUID()));
            assertNotNull(ClientDragonPages.get(mine.getUUID()));
            assertNull(ClientDragonPages.get(theirs.getUUID()));

            // Notes are cleaned and kept; a read species is no longer unread.
            ControlNetwork.sendToServer(SaveNotesMessage.species(DragonType.NIGHTFURY, List.of("wing\u00a7c", "")));
            // Notes for a variant the player has never seen are not stored.
            ControlNetwork.sendToServer(SaveNotesMessage.variant("bookofdragons:never_seen", List.of("x")));
            ControlNetwork.sendToServer(new BookReadMessage(DragonType.NIGHTFURY));
            assertEquals(List.of("wingc"), book(dev).notes(DragonType.NIGHTFURY));
            assertTrue(book(dev).variantNotes("bookofdragons:never_seen").isEmpty());
            assertFalse(book(dev).unread(DragonType.NIGHTFURY));

            // Rename: cut to 24 characters, shown in the client's list; another's dragon is refused.
            ControlNetwork.sendToServer(new RenameDragonMessage(mine.getUUID(), "  Toothless the Unholy Offspring  "));
            ControlNetwork.sendToServer(new RenameDragonMessage(theirs.getUUID(), "Mine now"));
            assertEquals("Toothless the Unholy Off", mine.getCustomName().getString());
            assertNull(theirs.getCustomName());
            assertTrue(ClientDragonRegistry.getDragons().stream()
                    .anyMatch(r -> r.displayName().equals("Toothless the Unholy Off")));

            // Give: refused beyond 16 blocks, done within; release frees one's own dragon.
            ControlNetwork.sendToServer(new GiveDragonMessage(mine.getUUID(), friend.getUUID()));
            assertEquals(dev.getUUID(), mine.getOwnerUUID());
            // The friend starts about 25 blocks from the player, then moves to 18.5 and then 10.5,
            // which crosses the 16-block limit for giving.
            friend.moveTo(6000.5, 64, 6018.5, 0, 0);
            ControlNetwork.sendToServer(new GiveDragonMessage(mine.getUUID(), friend.getUUID()));
            assertEquals(dev.getUUID(), mine.getOwnerUUID(), "18 blocks is beyond 16");
            friend.moveTo(6000.5, 64, 6010.5, 0, 0);
            ControlNetwork.sendToServer(new GiveDragonMessage(mine.getUUID(), friend.getUUID()));
            assertEquals(friend.getUUID(), mine.getOwnerUUID());
            // Releasing a dragon the player does not own leaves it tame. A fresh dragon is tamed
            // for the successful release, since the first one now belongs to the friend.
            ControlNetwork.sendToServer(new ReleaseDragonMessage(theirs.getUUID()));
            assertTrue(theirs.isTame());
            DragonBase other = tame(summon("nightfury", 6003, 5997));
            ControlNetwork.sendToServer(new ReleaseDragonMessage(other.getUUID()));
            assertFalse(other.isTame());
        } finally {
            // Removing the extra player keeps later tests to a single player.
            s.server.getPlayerList().remove(friend);
            Host.run("tp 0.5 64 0.5");
        }
    }

    @Test
    void commandsNeedPermissionTwo() {
        int id = summon("speed_stinger", 0, -8);
        UUID uuid = dragon(id).getUUID();
        ServerPlayer player = session().player;
        book(player).loadFromNBT(new CompoundTag());
        // With op level 0, each of the three commands should answer with result 0.
        String denied = Host.run("op 0", "/dragonbook fill all", "/geneshuffle " + uuid + " 1",
                "/fauna force pose perched");
        // split with limit -1 keeps trailing empty pieces, so three occurrences give four pieces
        // and the count is 3.
        assertEquals(3, denied.split("command result 0", -1).length - 1, denied);
        assertFalse(book(player).hasTamed(DragonType.SPEED_STINGER));

        // "nosuch" is not a species, so that fill only prints its error. The pose command is
        // checked with level 2 as well.
        String out = Host.run("op 2", "/dragonbook fill speed_stinger", "/dragonbook fill nosuch Dev",
                "/fauna force pose loafing");
        assertTrue(book(player).hasTamed(DragonType.SPEED_STINGER) && !book(player).facts(DragonType.SPEED_STINGER).isEmpty());
        assertFalse(book(player).hasTamed(DragonType.NIGHTFURY));
        assertTrue(out.contains("No such dragon species.") && out.contains("pose loafing held"), out);

        String before = genotype(id);
        // A shuffle running for 4 ticks must change the genotype. After stop, 4 more ticks must
        // leave it unchanged.
        Host.run("/geneshuffle " + uuid + " 2", "tick 4");
        String shuffled = genotype(id);
        assertNotEquals(before, shuffled);
        Host.run("/geneshuffle stop");
        String stopped = genotype(id);
        Host.run("tick 4");
        assertEquals(stopped, genotype(id));
    }

    static String genotype(int id) {
        // The match takes the whole printed byte array "Genotype:[B;...]" and returns it as a
        // string, so genotypes are compared as text.
        Matcher m = Pattern.compile("Genotype:\\[B;[^\\]]*\\]").matcher(Host.run("nbt " + id));
        assertTrue(m.find());
        return m.group();
    }
}
