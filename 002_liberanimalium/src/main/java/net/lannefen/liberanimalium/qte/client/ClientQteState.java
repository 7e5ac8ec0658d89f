package net.lannefen.liberanimalium.qte.client;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nullable;

import net.lannefen.liberanimalium.qte.QteRenderState;
import net.lannefen.liberanimalium.qte.QteType;

/**
 * Kliensoldali QTE-allapotok entitasonkent. Egy entitasra egy
 * aktualis {@link QteRenderState}; a {@link QteOverlay} ezt keresi
 * az entitas-id szerint.
 */
public final class ClientQteState {

    /**
     * Concurrent map, so set, clear and get need no outside locking. Each entity id holds one
     * state, and a later set replaces the earlier one.
     */
    private static final Map<Integer, QteRenderState> BY_ENTITY =
            new ConcurrentHashMap<>();

    /**
     * Static holder only; never instantiated.
     */
    private ClientQteState() {}

    /** Felveszi/frissiti egy entitas aktualis QTE-allapotat. */
    public static void set(int entityId, QteRenderState state) {
        BY_ENTITY.put(entityId, state);
    }

    /** Eltavolitja egy entitas QTE-allapotat. */
    public static void clear(int entityId) {
        BY_ENTITY.remove(entityId);
    }

    /** Egy entitas aktualis allapota, vagy {@code null} ha nincs aktiv QTE. */
    @Nullable
    public static QteRenderState get(int entityId) {
        return BY_ENTITY.get(entityId);
    }

    /** {@code true} ha az entitas TAME_CIRCLE QTE-t futtat. */
    public static boolean tameCircleActiveFor(int entityId) {
        QteRenderState state = BY_ENTITY.get(entityId);
        // Returns false both when no QTE is stored and when the stored QTE is of another type.
        return state != null && state.type() == net.lannefen.liberanimalium.qte.QteType.TAME_CIRCLE;
    }
}
