package net.lannefen.liberanimalium.fauna.api;

import java.util.UUID;

/// @param by the one who beckoned the body
public record Beckoned(UUID by) {
}
