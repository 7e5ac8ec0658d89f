package net.lannefen.liberanimalium.anim.event;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

/**
 * One row of an event table: what a signal key plays. The clip is named either
 * via {@code play}, a key prefixed with the species' clip prefix, or via a full
 * {@code clip} id.
 *
 * <p>Two side effects can accompany the clip, both optional:</p>
 * <ul>
 *   <li>{@code sound} — the body's voice key.</li>
 *   <li>{@code particle} — a particle type id; it is emitted at each named bone
 *       that has a spot, or at the body's position when none does. Count, spread,
 *       and rise are shared by all bones.</li>
 * </ul>
 *
 * @param layer            channel the clip plays on
 * @param play             preset key; the clip is the species' clip prefix followed by this
 * @param clip             full animation clip id
 * @param optional         whether the row is marked optional
 * @param cooldown         minimum ticks between plays of this key (0 = none)
 * @param repeatEvery      if {@code > 0}, this row re-plays every {@code repeatEvery}
 *                         ticks while its state window is open, when its key names
 *                         the opening edge of that state
 * @param sound            sound key to play, or null for no sound
 * @param particle         particle type id, or null for no particle
 * @param particleCount    particles emitted per point, when {@code particle} is set
 * @param particleSpread   scatter radius, in blocks
 * @param particleRise     vertical velocity, in blocks per tick — positive rises
 * @param bones            the bone(s) the particle bursts at; empty means the body's position
 * @param linger           how many ticks this expression keeps repeating after it fires
 *                         (0 = it does not); only used together with {@code repeatEvery}
 * @param wash             wash amount handed to the body when the row plays, or 0 for none
 */
public record EventRow(String layer, String play, String clip, boolean optional,
                       String sound, String particle,
                       int cooldown, int repeatEvery,
                       int particleCount, double particleSpread, double particleRise,
                       List<String> bones, int linger, int wash) {

    /** Defaults for the three particle-only fields. */
    public static final int DEFAULT_PARTICLE_COUNT = 6;
    /**
     * Used only when the key is absent; an explicit 0 count emits no particles.
     */
    public static final double DEFAULT_PARTICLE_SPREAD = 0.35;
    public static final double DEFAULT_PARTICLE_RISE = 0.02;

    public static EventRow parse(JsonObject json) {
        // Absent keys take their defaults, and "optional" reads as false. A present key with a
        // value of the wrong JSON type makes Gson throw.
        return new EventRow(
                json.has("layer") ? json.get("layer").getAsString() : null,
                json.has("play") ? json.get("play").getAsString() : null,
                json.has("clip") ? json.get("clip").getAsString() : null,
                json.has("optional") && json.get("optional").getAsBoolean(),
                json.has("sound") ? json.get("sound").getAsString() : null,
                json.has("particle") ? json.get("particle").getAsString() : null,
                json.has("cooldown") ? json.get("cooldown").getAsInt() : 0,
                json.has("repeat_every") ? json.get("repeat_every").getAsInt() : 0,
                json.has("particle_count") ? json.get("particle_count").getAsInt() : DEFAULT_PARTICLE_COUNT,
                json.has("particle_spread") ? json.get("particle_spread").getAsDouble() : DEFAULT_PARTICLE_SPREAD,
                json.has("particle_rise") ? json.get("particle_rise").getAsDouble() : DEFAULT_PARTICLE_RISE,
                bones(json),
                json.has("linger") ? json.get("linger").getAsInt() : 0,
                json.has("wash") ? json.get("wash").getAsInt() : 0);
    }

    /** {@code bone} (one) or {@code bones} (several); {@code bone} wins when both are present. */
    private static List<String> bones(JsonObject json) {
        // A non-primitive "bone" is ignored, and "bones" is then consulted.
        if (json.has("bone") && json.get("bone").isJsonPrimitive()) {
            return List.of(json.get("bone").getAsString());
        }
        if (json.has("bones") && json.get("bones").isJsonArray()) {
            List<String> out = new ArrayList<>();
            for (JsonElement el : json.getAsJsonArray("bones")) {
                // Non-primitive array elements are skipped instead of failing the parse.
                if (el.isJsonPrimitive()) out.add(el.getAsString());
            }
            return List.copyOf(out);
        }
        return List.of();
    }

    /** Whether this row keeps repeating after it fires. */
    public boolean lingers() {
        // linger alone does nothing. The row must also have repeatEvery > 0 to linger.
        return linger > 0 && repeatEvery > 0;
    }

    /** The clip to play for this row under a species prefix, or null if the row names no animation. */
    public String resolveClip(String speciesPrefix) {
        // A full clip id takes precedence over a play key when both are set.
        if (clip != null) return clip;
        if (play != null) return speciesPrefix + play;
        return null;
    }

    /** True if the row does nothing at all (no play/clip, no sound, no particle). */
    public boolean isEmpty() {
        // layer and wash are not considered, so a row that only sets wash counts as empty.
        return play == null && clip == null && sound == null && particle == null;
    }
}
