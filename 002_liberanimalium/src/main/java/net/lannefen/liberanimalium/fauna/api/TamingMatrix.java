package net.lannefen.liberanimalium.fauna.api;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.function.Predicate;

import javax.annotation.Nullable;

import net.minecraft.resources.ResourceLocation;

/**
 * A species' acceptance matrix (taming.matrix): row key -> {@link Valence}.
 * Row keys are {@code act:<family>} or {@code item:<id>} / {@code item:#<tag>}
 * (tags resolve when queried). Keys are stored lower-cased.
 */
public final class TamingMatrix {

	/** Known act families. */
	public static final String ACT_GROOM = "groom";
	public static final String ACT_LIVE_PREY = "live_prey";

	public static final TamingMatrix EMPTY = new TamingMatrix(Map.of());

	private final Map<String, Valence> rows;

	private TamingMatrix(Map<String, Valence> rows) {
		this.rows = Collections.unmodifiableMap(new LinkedHashMap<>(rows));
	}

	public boolean isEmpty() {
		return rows.isEmpty();
	}

	/** The raw rows ({@code act:}/{@code item:} keys). */
	public Map<String, Valence> rows() {
		return rows;
	}

	/**
	 * The valence for an offered item: the matrix row if any, else
	 * {@code fallbackForLadder}.
	 */
	public Valence item(@Nullable ResourceLocation id,
						Predicate<ResourceLocation> isInTag,
						Valence fallbackForLadder) {
		Valence row = row(id, isInTag);
		return row == null ? fallbackForLadder : row;
	}

	/**
	 * The matrix's own answer: the explicit {@code item:<id>} row, else the
	 * first matching {@code item:#<tag>} row, else null.
	 */
	@Nullable
	public Valence row(@Nullable ResourceLocation id,
			Predicate<ResourceLocation> isInTag) {
		if (id != null) {
			// ResourceLocation text is already lower-case, so it meets the lower-cased stored
			// keys.
			Valence exact = rows.get("item:" + id);
			if (exact != null) {
				return exact;
			}
		}
		for (Map.Entry<String, Valence> row : rows.entrySet()) {
			// Act rows and exact item rows are passed over.
			if (!row.getKey().startsWith("item:#")) {
				continue;
			}
			// A malformed tag gives null, and its row is skipped rather than thrown.
			ResourceLocation tag = ResourceLocation.tryParse(row.getKey().substring("item:#".length()));
			if (tag != null && isInTag.test(tag)) {
				return row.getValue();
			}
		}
		return null;
	}

	/** The row for an act family such as {@link #ACT_GROOM}, or null. */
	@Nullable
	public Valence act(String family) {
		// Lower-cased to match how parse stores keys.
		return rows.get("act:" + family.toLowerCase(Locale.ROOT));
	}

	public static TamingMatrix parse(@Nullable JsonObject matrix) {
		if (matrix == null) {
			return EMPTY;
		}
		Map<String, Valence> rows = new LinkedHashMap<>();
		for (Map.Entry<String, JsonElement> e : matrix.entrySet()) {
			// Non-primitive values are skipped.
			if (!e.getValue().isJsonPrimitive()) {
				continue;
			}
			// Keys differing only in case collapse into one; the later one wins.
			rows.put(e.getKey().toLowerCase(Locale.ROOT), Valence.parse(e.getValue().getAsString()));
		}
		// No usable rows returns the shared EMPTY.
		return rows.isEmpty() ? EMPTY : new TamingMatrix(rows);
	}

	/** A matrix from ready-made rows. */
	public static TamingMatrix of(Map<String, Valence> rows) {
		// Keys are stored as given, not lower-cased, so rows must already be lower-case to be
		// found.
		return rows.isEmpty() ? EMPTY : new TamingMatrix(rows);
	}
}
