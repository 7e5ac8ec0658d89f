package net.lannefen.liberanimalium.ride;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.ref.WeakReference;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.lannefen.liberanimalium.chassis.FaunaBase;
import net.lannefen.liberanimalium.body.grip.Grip;
import net.lannefen.liberanimalium.body.state.TransportMode;
import net.lannefen.start.Host;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;
import net.neoforged.fml.loading.standin.GameSession;
import org.junit.jupiter.api.Test;

/** On a tamed, saddled dragon: take off with the jump key, fly, dismount in the air with two quick presses; a ridden ability hurts (not the rider); breath spent stays spent through a save; a held use strokes it;
 * the mouse steers a rolling flight, forward refills its throttle, and after steering looking down lands it; the grip carries a mob, and a held player breaks free; a pet that perched is let go once it is gone. */
class RideTest {

    static GameSession session() {
        return Host.launcher().session();
    }

    static int summon(String id, double x, double z) {
        return Host.summon(id + " " + x + " 64 " + z);
    }

    /** Tames and saddles with the op's debug stick, then seats the player on it. */
    static FaunaBase mounted(String species, double x, double z) {
        // 60 ticks: the boarding cooldown left by an earlier dismount.
        Host.run("tp " + x + " 64 " + (z - 3), "tick 60");
        int id = summon("bookofdragons:" + species, x, z);
        Host.run("op 4", "give bookofdragons:debug_tame_stick", "use " + id,
                "give minecraft:air", "ride " + id, "tick 2");
        FaunaBase dragon = (FaunaBase) session().overworld.getEntity(id);
        assertSame(dragon, session().player.getVehicle(), "riding the " + species);
        return dragon;
    }

    /** One mouse move that turns the rider's view to the rotation (the console's look renders its frame), then the lines. */
    static void look(float xRot, float yRot, String... then) {
        var p = session().player;
        Vec3 to = Vec3.directionFromRotation(xRot, yRot).scale(10);
        Host.run(String.format(java.util.Locale.ROOT, "look %.2f %.2f %.2f", p.getX() + to.x, p.getEyeY() + to.y, p.getZ() + to.z));
        Host.run(then);
    }

    @Test
    void takesOffFliesAndDismountsInTheAir() {
        FaunaBase dragon = mounted("nightfury", 300, 300);
        double ground = dragon.getY();
        Host.run("key key.jump hold 15", "tick 20");
        assertTrue(dragon.isFlying(), "airborne after a charged jump");
        assertTrue(dragon.getY() > ground + 3, "climbed: " + dragon.getY());

        // One press in the air only arms the dismount; a second after the window only arms it again; the next within it gets off.
        Host.run("key key.bookofdragons.dismount", "tick 1");
        assertSame(dragon, session().player.getVehicle(), "one press keeps a flying rider on");
        Host.run("tick 20", "key key.bookofdragons.dismount", "tick 1");
        assertSame(dragon, session().player.getVehicle(), "a press after the window keeps a flying rider on");
        Host.run("key key.bookofdragons.dismount", "tick 2");
        assertFalse(session().player.isPassenger(), "second press dismounts");
    }

    @Test
    void riddenAbilitiesHurtWhatIsNear() {
        // Night Fury: lightning strike (and invisibility); Skrill: lightning shield burst; Monstrous Nightmare: its
        // burning coat, which spares its rider.
        for (String species : new String[]{"nightfury", "skrill", "monstrousnightmare"}) {
            double x = species.equals("skrill") ? 340 : species.equals("nightfury") ? 320 : 360;
            FaunaBase dragon = mounted(species, x, 300);
            LivingEntity target = (LivingEntity) session().overworld.getEntity(
                    summon("bookofdragons:hooligan_drifter", x + 1.5, 300));
            float before = target.getHealth();
            float rider = session().player.getHealth();
            Host.run("key key.bookofdragons.secondary_ability", "tick 2");
            assertTrue(target.getHealth() < before, species + " ability hurt the target: " + before + " -> " + target.getHealth());
            assertTrue(session().player.getHealth() >= rider, species + " ability spared the rider: " + rider + " -> " + session().player.getHealth());
            Host.run("dismount", "tick 1");
            assertFalse(session().player.isPassenger());
            if (species.equals("nightfury")) assertTrue(dragon.isInvisible(), "night fury turned invisible");
        }
    }

    @Test
    void breathSpentBeforeASaveStaysSpentAfterTheLoad() {
        FaunaBase dragon = mounted("deadlynadder", 360, 340);
        Host.run("tick 80", "key key.attack hold 20", "dismount", "tick 1");
        float left = fuel(Host.run("nbt " + dragon.getId()));
        Matcher loaded = Pattern.compile("#(\\d+) bookofdragons:deadlynadder").matcher(Host.run("save", "load"));
        assertTrue(loaded.find());
        float after = fuel(Host.run("tick 1", "nbt " + loaded.group(1)));
        assertTrue(Math.abs(after - left) < 3, "fuel " + left + " before the save, " + after + " a tick after the load");
    }

    static float fuel(String nbt) {
        Matcher m = Pattern.compile("OAH_CurrentFuel:([0-9.]+)").matcher(nbt);
        assertTrue(m.find(), nbt);
        return Float.parseFloat(m.group(1));
    }

    @Test
    void aPetThatPerchedIsLetGoOnceItIsGone() {
        WeakReference<FaunaBase> pet = perchedAndGone();
        for (int i = 0; i < 20 && pet.get() != null; i++) System.gc();
        assertNull(pet.get(), "the pet is still held after leaving the shoulder and the world");
    }

    /** A terror tamed, perched on the player's shoulder (its footing taken there), then set down and killed. */
    private static WeakReference<FaunaBase> perchedAndGone() {
        Host.run("tp 500 64 497");
        int id = summon("bookofdragons:terrible_terror", 500, 498);
        Host.run("op 4", "give bookofdragons:debug_tame_stick", "use " + id, "give minecraft:air", "tick 5");
        FaunaBase pet = (FaunaBase) session().overworld.getEntity(id);
        assertTrue(pet.perchOn(session().player.getUUID()));
        assertTrue(pet.footing() != null);
        pet.leavePerch();
        Host.run("kill " + id, "tick 40");
        return new WeakReference<>(pet);
    }

    @Test
    void holdingUseOnATamedDragonStrokesIt() {
        Host.run("tp 400.5 64 400.5");
        int id = summon("bookofdragons:gronckle", 402.5, 402.5);
        Host.run("op 4", "give bookofdragons:debug_tame_stick", "use " + id, "give minecraft:air", "look " + id);
        // A held use on it strokes it after half a second; each stroke makes its keeper more familiar.
        Host.run("key key.use hold 100");
        Matcher familiar = Pattern.compile("Social:\\[\\{Id:[^}]*,K:([0-9.E-]+)f").matcher(Host.run("nbt " + id));
        assertTrue(familiar.find());
        assertTrue(Float.parseFloat(familiar.group(1)) > 0, familiar.group());
    }

    @Test
    void blowsToTheTailGroundTheDragon() {
        Host.run("tp 420.5 64 420.5");
        int id = summon("bookofdragons:nightfury", 422.5, 422.5);
        Host.run("op 4", "give bookofdragons:debug_tame_stick", "use " + id, "give minecraft:air");
        FaunaBase dragon = (FaunaBase) session().overworld.getEntity(id);
        int tail = dragon.getParts()[0].getId();
        // Each punch on the tail adds to its wound; at the species' limit the dragon is grounded until it mends.
        String nbt = "";
        for (int i = 0; i < 20 && !nbt.contains("WoundGroundedTicks:1"); i++) nbt = Host.run("attack " + tail, "tick 10", "nbt " + id);
        assertTrue(nbt.contains("WoundGroundedTicks:1"), nbt);
        // 60 ticks: the boarding cooldown left by an earlier dismount.
        Host.run("tick 60", "ride " + id, "tick 2");
        assertSame(dragon, session().player.getVehicle());
        Host.run("key key.jump hold 15", "tick 20");
        assertFalse(dragon.isFlying(), "a lame dragon does not take off");
        Host.run("dismount");
    }

    @Test
    void rollingFlightFollowsTheMouse() {
        FaunaBase dragon = mounted("nightfury", 460, 300);
        Host.run("key key.jump hold 15", "tick 20");
        assertTrue(dragon.isFlying(), "airborne after a charged jump");
        // Sneaking in flight keeps the rider on (PlayerDismountMixin).
        Host.run("sneak on", "tick 5", "sneak off", "tick 1");
        assertSame(dragon, session().player.getVehicle(), "sneak in flight keeps the rider");
        // With barrel roll on the mouse steers the flight (MouseHandlerMixin); left alone it climbs at pitch -45, heading 0.
        float yaw = dragon.getYRot(), turned = 0, pitched = 0;
        for (int i = 0; i < 16; i++) {
            var p = session().player;
            look(Math.max(-80, p.getXRot() - (i < 6 ? 0 : 20)), p.getYRot() - (i < 6 ? 15 : 0), "tick 4");
            turned = Math.max(turned, Math.abs(net.minecraft.util.Mth.wrapDegrees(dragon.getYRot() - yaw)));
            pitched = Math.max(pitched, Math.abs(dragon.getXRot() + 45));
        }
        assertTrue(turned > 5, "turned from " + yaw + " by " + turned);
        assertTrue(pitched > 10, "pitched off the climb by " + pitched);
        Host.run("key key.bookofdragons.dismount", "tick 1", "key key.bookofdragons.dismount", "tick 2");
        assertFalse(session().player.isPassenger(), "R twice dismounts");
    }

    @Test
    void rollingFlightLandsWhenTheRiderLooksDown() {
        FaunaBase dragon = mounted("nightfury", 600, 300);
        Host.run("key key.jump hold 15", "tick 20");
        assertTrue(dragon.isFlying(), "airborne after a charged jump");
        // Left alone the throttle bleeds away; held forward it rises again.
        Host.run("tick 60");
        float bled = dragon.getThrottleLevel();
        Host.run("key key.forward hold 20");
        assertTrue(dragon.getThrottleLevel() > bled + 0.2f, "forward raised the throttle: " + bled + " -> " + dragon.getThrottleLevel());
        // Steered left, then right, with the mouse: the rolls it gives level out as the frames go by.
        for (int i = 0; i < 6; i++) look(session().player.getXRot(), session().player.getYRot() + (i < 3 ? -15 : 15), "tick 4");
        // Looking down each frame brings it down; on the ground it lands and one press dismounts. The view follows the
        // dragon, which turns many degrees per degree of mouse: easing the view a fortieth of the way to a 45° dive settles
        // the nose there (fixed 3° steps overshot into loops and climbs until the throttle had bled away and it hovered).
        for (int i = 0; i < 400 && dragon.isFlying(); i++) {
            var p = session().player;
            look(p.getXRot() + (45 - p.getXRot()) / 40, p.getYRot(), "tick 1");
        }
        assertSame(TransportMode.GROUNDED, dragon.getTransportMode(), "landed at " + dragon.position());
        Host.run("key key.bookofdragons.dismount", "tick 2");
        assertFalse(session().player.isPassenger(), "dismounted on the ground");
    }

    @Test
    void grabCarriesAMobAndAHeldPlayerBreaksFree() {
        FaunaBase dragon = mounted("nightfury", 500, 300);
        Host.run("key key.jump hold 15", "tick 20");
        // The grab key held over a villager takes it (HeldEntityMixin makes every entity a Held).
        Vec3 at = dragon.position();
        LivingEntity villager = (LivingEntity) session().overworld.getEntity(Host.summon(String.format(java.util.Locale.ROOT,
                "minecraft:villager %.2f %.2f %.2f", at.x, at.y - 1, at.z + 0.5)));
        // The jump key let go, the dragon climbs on without its boost: give it time to lift the villager above where it was.
        Host.run("key key.bookofdragons.grab hold 3", "tick 30");
        assertTrue(Grip.held(villager), "held");
        assertTrue(villager.distanceTo(dragon) < 4 && villager.getY() > at.y, "carried up with the dragon: " + villager.position() + " / " + dragon.position());
        assertFalse(villager.isPushable(), "not pushable while held");
        double carried = villager.getY();
        Host.run("key key.bookofdragons.grab", "tick 20");
        assertFalse(Grip.held(villager), "let go");
        assertTrue(villager.getY() < carried - 1, "dropped: " + carried + " -> " + villager.getY());
        // A dragon on the ground that takes the player (GripComponent.force, the code's own way) holds them in a
        // break-free prompt: the arrows it shows, pressed in order, free the player.
        Host.run("dismount", "tp 520.5 64 300.5", "tick 20");
        int id = summon("bookofdragons:nightfury", 522, 300);
        Host.run("give bookofdragons:debug_tame_stick", "use " + id, "give minecraft:air", "tick 2");
        FaunaBase holder = (FaunaBase) session().overworld.getEntity(id);
        assertTrue(holder.grip().force(true).startsWith("takes Dev"));
        String frame = Host.run("tick 2", "frame");
        Matcher arrows = Pattern.compile("\\[frame\\] \\(\\d+,\\d+\\) ([←→↑↓]) ").matcher(frame);
        int shown = 0;
        while (arrows.find()) {
            shown++;
            String key = switch (arrows.group(1)) {
                case "←" -> "key.left";
                case "→" -> "key.right";
                case "↑" -> "key.forward";
                default -> "key.back";
            };
            assertTrue(Grip.held(session().player), "held until the last arrow");
            Host.run("key " + key, "tick 1");
        }
        assertTrue(shown >= 3, "the break-free arrows show in the frame: " + frame);
        Host.run("tick 2");
        assertFalse(Grip.held(session().player), "the pressed arrows free the player");
    }
}
