/*
 * Compares each watched drive's raw arousal against the value seen on the previous call for the
 * same animal, and logs a line when it falls through the alive/dead band. Previous raws are stored
 * per animal id, indexed like arbiter.rawOf, and exist only while FaunaDebug reports a watcher. On
 * a qualifying drop, terms asks the drive's own static helpers, such as RivalDrive.worstRival or
 * PlayDrive.partner, whom it would pick now, and prints the values behind that pick.
 */
package net.lannefen.liberanimalium.fauna.debug;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.lannefen.liberanimalium.fauna.api.AnimalHandle;
import net.lannefen.liberanimalium.fauna.api.RelationType;
import net.lannefen.liberanimalium.fauna.arbiter.Arbiter;
import net.lannefen.liberanimalium.fauna.core.FaunaMind;
import net.lannefen.liberanimalium.fauna.drive.Drive;
import net.lannefen.liberanimalium.fauna.drive.DriveContext;
import net.lannefen.liberanimalium.fauna.drive.EnmityDrive;
import net.lannefen.liberanimalium.fauna.drive.PlayDrive;
import net.lannefen.liberanimalium.fauna.drive.RivalDrive;
import net.lannefen.liberanimalium.fauna.know.Representation;
import net.lannefen.liberanimalium.platform.Logs;

import org.slf4j.Logger;

/**
 * Logs one line whenever a watched drive's raw arousal collapses from alive to dead — while it held the arbiter,
 * or after it had been well above the floor — saying which drive died and why, in that drive's own vocabulary.
 */
public final class DriveAutopsy {
	private static final Logger LOGGER = Logs.get("FaunaAutopsy");
	/**
	 * Band with a gap: a drop needs the previous raw at or above ALIVE and the new one at or below
	 * DEAD, so a raw wobbling between them, e.g. 0.05 then 0.03, never logs.
	 */
	private static final float ALIVE = 0.10F;
	private static final float DEAD = 0.02F;
	private static final Set<String> WATCHED = Set.of("play", "rival", "enmity", "prey");

	/** Last raw per drive, per animal. Cleared whenever nobody watches. */
	private static final Map<UUID, float[]> LAST_RAW = new HashMap<>();

	private DriveAutopsy() {}

	/**
	 * Diff the arbiter's raws against the last ones seen and log any collapse.
	 */
	public static void watch(AnimalHandle handle, FaunaMind mind) {
		// With no watcher the history is dropped, so a stale raw cannot later pair with a fresh
		// one and report a collapse that spanned the unwatched time.
		if (!FaunaDebug.anyoneWatching()) {
			if (!LAST_RAW.isEmpty()) {
				LAST_RAW.clear();
			}
			return;
		}
		Arbiter arbiter = mind.arbiter();
		List<Drive> drives = arbiter.drives();
		// Filled with -1, below ALIVE, so the first call for an animal only records raws and can
		// never report a drop.
		float[] last = LAST_RAW.computeIfAbsent(handle.faunaId(), id -> {
			float[] fresh = new float[drives.size()];
			java.util.Arrays.fill(fresh, -1F);
			return fresh;
		});
		for (int i = 0; i < drives.size(); i++) {
			Drive drive = drives.get(i);
			float raw = arbiter.rawOf(i);
			float prev = last[i];
			// Stored before the WATCHED filter so every slot stays current, even for drives that
			// never log.
			last[i] = raw;
			if (!WATCHED.contains(drive.id())) {
				continue;
			}
			boolean holderNow = arbiter.holder() == drive;
			// E.g. prev 0.18 and raw 0.01 is a genuine drop; it logs only if the drive holds the
			// arbiter now, since 0.18 is below the 0.25 bar.
			boolean genuineDrop = prev >= ALIVE && raw <= DEAD;
			// A drive that did not hold the arbiter only counts when it fell from well above the floor.
			boolean wasWanted = holderNow || prev >= 0.25F;
			if (genuineDrop && wasWanted) {
				LOGGER.debug(
					"[FAUNA-AUTOPSY] {} t={} {} collapsed raw {}->{} (smoothed {} holder={} released={}) | {}",
					shortId(handle.faunaId()), mind.context().age(), drive.id(), fmt(prev), fmt(raw),
					fmt(arbiter.scoreOf(i)), holderNow, arbiter.released(), terms(drive.id(), mind.context())
				);
			}
		}
	}

	/** Why this drive thinks it is dead, naming the actual quantity that failed. */
	private static String terms(String id, DriveContext context) {
		long now = context.age();
		return switch (id) {
			case "rival" -> {
				Representation rep = RivalDrive.worstRival(context);
				// With no election, whyNoCandidate lists every known RIVAL with the inputs of the
				// choice, or says that none holds that type.
				if (rep == null) {
					yield "no rival elected: " + whyNoCandidate(context, RelationType.RIVAL);
				}
				double distance = context.estimate(rep).distanceTo(context.position());
				yield "rep=" + shortId(rep.id())
					+ " held=" + fmt(RivalDrive.held(context, rep))
					+ " alarm=" + fmt(rep.alarm())
					+ " find=" + fmt(rep.find(now))
					+ " gradient=" + fmt(RivalDrive.gradientOf(context, rep))
					+ " dist=" + fmt((float) distance)
					+ " settled=" + context.settledWith(rep.id())
					+ " dispute=" + context.disputeOpenWith(rep.id());
			}
			case "play" -> {
				Representation rep = PlayDrive.partner(context);
				if (rep == null) {
					yield "no partner: " + whyNoPartner(context);
				}
				double distance = context.estimate(rep).distanceTo(context.position());
				yield "rep=" + shortId(rep.id())
					+ " find=" + fmt(rep.find(now))
					+ " dist=" + fmt((float) distance)
					+ " playing=" + context.playingWith(rep.id())
					+ " played=" + context.playedWith(rep.id());
			}
			case "enmity" -> {
				Representation rep = EnmityDrive.worstEnemy(context, null);
				if (rep == null) {
					yield "no enemy elected (evicted, or relation no longer ATTACKS)";
				}
				double distance = context.estimate(rep).distanceTo(context.position());
				yield "rep=" + shortId(rep.id())
					+ " menace=" + fmt(EnmityDrive.menace(context, rep))
					+ " intensity=" + fmt(rep.relation().intensity())
					+ " presence=" + fmt(rep.presence())
					+ " find=" + fmt(rep.find(now))
					+ " alarm=" + fmt(rep.alarm())
					+ " dist=" + fmt((float) distance)
					+ " unreachable=" + rep.unreachableAt(now, 200);
			}
			case "prey" -> "hunger-side collapse; see the prey election on the panel";
			default -> "";
		};
	}

	/**
	 * Entries are comma-joined only for reps of the given type; any entry means candidates existed
	 * but all scored zero.
	 */
	private static String whyNoCandidate(DriveContext context, RelationType type) {
		StringBuilder out = new StringBuilder();
		for (Representation rep : context.known()) {
			if (rep.relation().type() != type) {
				continue;
			}
			if (out.length() > 0) {
				out.append(", ");
			}
			out.append(shortId(rep.id()))
				.append("[alarm=").append(fmt(rep.alarm()))
				.append(" settled=").append(context.settledWith(rep.id()))
				.append(" dispute=").append(context.disputeOpenWith(rep.id()))
				.append(" find=").append(fmt(rep.find(context.age())))
				.append(']');
		}
		return out.length() > 0 ? "candidates all score 0: " + out : "NO rep holds type " + type + " (flipped away, or evicted)";
	}

	private static String whyNoPartner(DriveContext context) {
		// Every known rep is listed whatever its relation type; empty knowledge gives a fixed
		// message.
		StringBuilder out = new StringBuilder();
		for (Representation rep : context.known()) {
			if (out.length() > 0) {
				out.append(", ");
			}
			out.append(shortId(rep.id()))
				.append("[played=").append(context.playedWith(rep.id()))
				.append(" playing=").append(context.playingWith(rep.id()))
				.append(" type=").append(rep.relation().type())
				.append(" find=").append(fmt(rep.find(context.age())))
				.append(']');
		}
		return out.length() > 0 ? out.toString() : "nothing is known at all";
	}

	private static String shortId(UUID id) {
		// The canonical UUID string starts with eight hex digits before the first hyphen; only
		// those are kept, so distinct ids sharing them print alike.
		String s = id.toString();
		return s.substring(0, 8);
	}

	private static String fmt(float value) {
		// Locale.ROOT keeps a dot as the decimal separator whatever the default locale; 0.1F
		// prints as 0.100.
		return String.format(Locale.ROOT, "%.3f", value);
	}

}
