/*
 * Minigame draw data; get returns 0 for any index out of range.
 */
package net.lannefen.liberanimalium.qte;

public record QteRenderState(QteType type, float[] data) {
    public float get(int index) {
        return index >= 0 && index < data.length ? data[index] : 0f;
    }
}
