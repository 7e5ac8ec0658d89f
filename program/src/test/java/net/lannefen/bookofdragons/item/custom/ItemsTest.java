package net.lannefen.bookofdragons.item.custom;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.regex.Matcher;
import java.util.regex.Pattern;
import net.lannefen.bookofdragons.effect.Paralysis;
import net.lannefen.liberanimalium.compat.Effects;
import net.lannefen.start.Host;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.neoforged.fml.loading.standin.GameSession;
import org.junit.jupiter.api.Test;

/** The rattlestaff, the whistle, paralysis, the scales and the plushes (placed and dispensed), used from the start. */
class ItemsTest {

    /** Moves the player to a spot of its own, away from other tests' dragons (Host.fresh empties its inventory). */
    static GameSession at(String xyz) {
        GameSession s = Host.launcher().requireSession();
        Host.run("op 2", "tp " + xyz);
        return s;
    }

    static String summon(String what) {
        return String.valueOf(Host.summon(what));
    }

    static String tamed(String at) {
        String id = summon("bookofdragons:nightfury " + at);
        Host.run("give bookofdragons:debug_tame_stick", "use " + id, "tick 2");
        return id;
    }

    static String stance(String id) {
        Matcher m = Pattern.compile("CommandStance:(\\d)b,CommandModifier:(\\d)b").matcher(Host.run("nbt " + id));
        assertTrue(m.find());
        return m.group(1) + m.group(2);
    }

    @Test
    void rattlestaffCommandsAndBinds() {
        at("3000.5 64 0.5");
        String dragon = tamed("3000.5 64 8");
        assertEquals("02", stance(dragon)); // the tame stick: STAY, REST
        Host.run("give bookofdragons:rattlestaff", "look 3000.5 90 -20");
        // Nothing aimed: a click follows, a hold stays.
        Host.run("use", "tick 1");
        assertEquals("13", stance(dragon));
        Host.run("tick 25", "key key.use hold 15");
        assertEquals("02", stance(dragon));
        // Sneaking binds the dragon aimed at.
        String bind = Host.run("tick 25", "look " + dragon, "sneak on", "use", "tick 1", "sneak off", "frame");
        assertTrue(Host.run("nbt player").contains("BoundDragons:[\""), bind);
        // Aimed at a wild creature: a hold sets the dragons on it.
        String wild = summon("bookofdragons:gronckle 3006.5 64 0.5");
        assertTrue(Host.run("tick 25", "look " + wild, "key key.use hold 15", "frame").contains("Sent 1 of your dragons after Gronckle."));
        // Aimed at the ground: a click guards the spot.
        Host.run("tick 25", "look 3000.5 63 -5", "use", "tick 1");
        assertEquals("01", stance(dragon));
        Host.run("tp 0.5 64 0.5");
    }

    @Test
    void whistleCallsAndRefuses() {
        GameSession s = at("4000.5 64 0.5");
        String dragon = tamed("4000.5 64 8");
        assertTrue(Host.run("give bookofdragons:dragon_whistle", "use " + dragon, "frame").contains("Whistle bound to Night Fury."));
        // Near: it follows. Again inside the five-second cooldown: refused.
        assertTrue(Host.run("use").contains("server CONSUME"));
        assertEquals("13", stance(dragon));
        assertTrue(Host.run("use").contains("server PASS"));
        // Off the Overworld it refuses, whatever the cooldown.
        Host.run("tick 100");
        Level nether = s.server.getLevel(Level.NETHER) != null ? s.server.getLevel(Level.NETHER) : s.server.createLevel(Level.NETHER);
        assertFalse(s.player.getMainHandItem().use(nether, s.player, InteractionHand.MAIN_HAND).getResult().consumesAction());
        assertTrue(Host.run("tick 1", "frame").contains("Stand under open sky in the Overworld"));
        // Far off, it is brought back behind the player.
        Host.run("tp 4200.5 64 0.5");
        String far = Host.run("use", "tick 2", "frame");
        assertTrue(far.contains("Night Fury is coming."), far);
        String list = Host.run("entities");
        assertTrue(list.matches("(?s).*nightfury at \\(4200\\.50, 8\\d\\.\\d\\d, -6.*"), list); // behind, in the air
        // Sneaking unbinds.
        Host.run("tick 100", "sneak on", "use", "sneak off");
        assertFalse(Host.run("nbt player").contains("BoundDragonUUID"));
        Host.run("tp 0.5 64 0.5");
    }

    @Test
    void boundWhistleTooltipNamesTheDragon() {
        GameSession s = at("4500.5 64 0.5");
        String dragon = tamed("4500.5 64 8");
        String tip = Host.run("give bookofdragons:dragon_whistle", "use " + dragon, "tooltip");
        String name = s.player.getMainHandItem().getHoverName().getString();
        assertTrue(tip.contains("[tooltip] " + name + "\n[tooltip] Bound to Night Fury\n[tooltip] Sneak and use to unbind"), tip);
        Host.run("tp 0.5 64 0.5");
    }

    @Test
    void paralysisHoldsThePlayerThenGrantsImmunity() {
        GameSession s = at("5000.5 64 0.5");
        // A trader, which does not strike back: a dragon's tail whip would knock the held player away.
        String trader = summon("bookofdragons:hooligan_drifter 5002.5 64 0.5");
        var sting = Effects.instance(ResourceLocation.parse("bookofdragons:paralysis"), 40, 0).orElseThrow();
        assertTrue(s.player.addEffect(sting, null));
        String hit = Host.run("attack " + trader);
        assertTrue(hit.matches("(?s).*health (\\S+) -> \\1\\b.*"), hit);
        String use = Host.run("give bookofdragons:cliff_roost_map", "use");
        assertTrue(use.contains("server PASS"), use); // the map is not used
        assertTrue(Host.run("nbt player").contains("cliff_roost_map"));
        Host.run("key key.forward hold 10");
        assertEquals(5000.5, s.player.getX(), 1e-6);
        // Over after 40 ticks; a new catch is refused for 80 ticks from the first.
        Host.run("tick 42");
        assertFalse(Paralysis.is(s.player));
        s.player.addEffect(Effects.instance(ResourceLocation.parse("bookofdragons:paralysis"), 40, 0).orElseThrow(), null);
        assertFalse(Paralysis.is(s.player));
        Host.run("tick 40");
        s.player.addEffect(Effects.instance(ResourceLocation.parse("bookofdragons:paralysis"), 5, 0).orElseThrow(), null);
        assertTrue(Paralysis.is(s.player));
        Host.run("tick 7", "tp 0.5 64 0.5");
    }

    @Test
    void stingerStingParalysesTheMobItElects() {
        GameSession s = at("5500.5 64 0.5");
        String stinger = summon("bookofdragons:speed_stinger 5500.5 64 3.5");
        Host.run("give bookofdragons:debug_tame_stick", "use " + stinger, "tick 2");
        String mob = summon("minecraft:villager 5506.5 64 8.5");
        LivingEntity villager = (LivingEntity) s.overworld.getEntity(Integer.parseInt(mob));
        // Sturdy enough that the stinger's bites and the sting itself do not kill it before the checks below.
        villager.getAttribute(net.minecraft.world.entity.ai.attributes.Attributes.MAX_HEALTH).setBaseValue(200);
        villager.setHealth(200);
        // Sent at the villager with the rattlestaff's attack command; once the fight has held it a while, the sting lands.
        String sent = Host.run("give bookofdragons:rattlestaff", "tick 25", "look " + mob, "key key.use hold 15", "frame");
        assertTrue(sent.contains("Sent 1 of your dragons after Villager."), sent);
        for (int t = 0; t < 600 && !Paralysis.is(villager); t += 5) Host.run("tick 5");
        String stung = Host.run("nbt " + mob);
        assertTrue(stung.contains("id:\"bookofdragons:paralysis\"") && stung.contains("NoAI:1b"), stung);
        // The stinger gone (its bites and bumps, also while it dies, would move the villager), the villager is held in place.
        Host.run("kill " + stinger, "tick 40");
        Vec3 held = villager.position();
        Host.run("tick 30");
        assertEquals(held, villager.position());
        // Over after 100 ticks, the AI given back; a new catch is refused for 200 ticks from the sting.
        String over = Host.run("tick 65", "nbt " + mob);
        assertFalse(over.contains("NoAI:1b") || over.contains("bookofdragons:paralysis\","), over);
        villager.addEffect(Effects.instance(ResourceLocation.parse("bookofdragons:paralysis"), 40, 0).orElseThrow(), null);
        assertFalse(Paralysis.is(villager));
        Host.run("tp 0.5 64 0.5");
    }

    @Test
    void scalesPileUpAndPlushesPlay() {
        GameSession s = at("6000.5 64 0.5");
        Host.run("give bookofdragons:nightfury_scales 3", "useon 6002 63 2");
        assertTrue(Host.run("useon 6002 64 2").contains("amount=2"));
        Host.run("give bookofdragons:sheep_plush", "useon 6004 63 0", "tick 5");
        Matcher placed = Pattern.compile("#(\\d+) bookofdragons:sheep_plush at \\(6004\\.50, 64").matcher(Host.run("entities"));
        assertTrue(placed.find(), "placed");
        String plush = placed.group(1);
        assertFalse(Host.run("nbt player").contains("sheep_plush"));
        assertTrue(Host.run("use " + plush).contains("server SUCCESS")); // a squeeze
        Host.run("give minecraft:red_dye", "use " + plush);
        assertTrue(Host.run("nbt " + plush).contains("Color:14b")); // dyed red
        Host.run("attack " + plush, "tick 5");
        assertTrue(s.overworld.getEntity(Integer.parseInt(plush)).getX() > 6005.0); // knocked away from the player
        Host.run("use " + plush + " sneak", "tick 1");
        assertTrue(s.overworld.getEntity(Integer.parseInt(plush)) == null);
        assertTrue(Host.run("nbt player").contains("bookofdragons:sheep_plush"));
        Host.run("tp 0.5 64 0.5");
    }

    @Test
    void dispensersStandPlushesOrDropThemAtABlockedFront() {
        // Placed by a player looking east, both dispensers face west; the second one's front is blocked.
        at("6100.5 64 0.5");
        Host.run("look 6110 65.6 0.5", "give minecraft:dispenser 3", "useon 6103 63 0", "useon 6103 63 2", "useon 6102 63 2",
                "give bookofdragons:sheep_plush 2", "dispenser 6103 64 0 fill", "give bookofdragons:sheep_plush 2", "dispenser 6103 64 2 fill");
        assertTrue(Host.run("dispenser 6103 64 0 fire", "tick 2").contains("holds 1 bookofdragons:sheep_plush"));
        assertTrue(Host.run("entities").contains("bookofdragons:sheep_plush at (6102.50, 64.00, 0.50)"), "a plush stands in front");
        assertTrue(Host.run("dispenser 6103 64 2 fire", "tick 2").contains("holds 1 bookofdragons:sheep_plush"));
        Matcher dropped = Pattern.compile("#(\\d+) minecraft:item at \\(610\\d\\.").matcher(Host.run("entities"));
        assertTrue(dropped.find(), "one plush dropped as an item");
        assertTrue(Host.run("nbt " + dropped.group(1)).contains("Item:{id:\"bookofdragons:sheep_plush\",count:1}"));
        Host.run("tp 0.5 64 0.5");
    }
}
