package net.lannefen.bookofdragons.client.gui.book;

import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.List;

import net.lannefen.liberanimalium.compat.Verts;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.network.chat.Component;

import org.joml.Matrix4f;

/**
 * Radarski grafikon: mreza prstenova oko centra, popunjena povrs duz osa i oznake osa.
 */
public final class RadarGraph {

    private static final int RINGS = 3;
    private static final float GRID_WIDTH = 0.5f;
    private static final float LINE_WIDTH = 1.0f;
    private static final float LABEL_GAP = 3f;
    /**
     * Values below 0.04 are drawn at 4% of the radius, so the filled area never collapses into the
     * centre.
     */
    private static final float FLOOR = 0.04f;

    private RadarGraph() {}

    /**
     * Crta grafikon za vrednosti {@code values[i]} u opsegu [0..1]; manje od tri ose se ne crta.
     *
     * @param labels oznake osa, istim redom kao {@code values}
     */
    public static void draw(GuiGraphics graphics, Font font, List<Component> labels, float[] values,
            int x, int y, int w, int h, float labelScale, int ink, int grid, int fill, int line) {
        int n = values.length;
        // Fewer than three axes cannot form a polygon.
        if (n < 3) {
            return;
        }
        Shape shape = Shape.of(font, labels, n, x, y, w, h, labelScale);
        float cx = shape.cx, cy = shape.cy, r = shape.r;
        float[] sx = shape.sx, sy = shape.sy;

        // Sve linije i ispuna idu u jedan bafer sa jednom matricom
        var m = graphics.pose().last().pose();
        var vc = graphics.bufferSource().getBuffer(RenderType.gui());

        // Koncentricni prstenovi i zraci
        for (int ring = 1; ring <= RINGS; ring++) {
            // Rings sit at r/3, 2r/3 and r.
            float rr = r * ring / RINGS;
            for (int i = 0; i < n; i++) {
                int j = (i + 1) % n;
                line(vc, m, cx + sx[i] * rr, cy + sy[i] * rr, cx + sx[j] * rr, cy + sy[j] * rr, GRID_WIDTH, grid);
            }
        }
        for (int i = 0; i < n; i++) {
            line(vc, m, cx, cy, cx + sx[i] * r, cy + sy[i] * r, GRID_WIDTH, grid);
        }

        // Popunjena povrs: lepeza [centar, tacka_i, tacka_i+1], vrednosti ograničene na [FLOOR..1]
        float[] px = new float[n], py = new float[n];
        for (int i = 0; i < n; i++) {
            float v = r * Math.max(FLOOR, Math.min(1f, values[i]));
            px[i] = cx + sx[i] * v;
            py[i] = cy + sy[i] * v;
        }
        for (int i = 0; i < n; i++) {
            int j = (i + 1) % n;
            // Each fan triangle goes in as a quad whose last corner repeats, because this buffer
            // takes quads.
            quad(vc, m, cx, cy, px[i], py[i], px[j], py[j], px[j], py[j], fill);
        }

        // Ivica povrsi, deblja od mreze
        for (int i = 0; i < n; i++) {
            int j = (i + 1) % n;
            line(vc, m, px[i], py[i], px[j], py[j], LINE_WIDTH, line);
        }

        // Geometrija se iscrtava pre teksta oznaka
        graphics.flush();

        // Oznake osa
        for (int i = 0; i < n && i < labels.size(); i++) {
            float[] box = shape.label(font, labels.get(i), i);
            graphics.pose().pushPose();
            graphics.pose().translate(box[0], box[1], 0);
            graphics.pose().scale(labelScale, labelScale, 1f);
            graphics.drawString(font, BookText.of(labels.get(i)), 0, 0, ink, false);
            graphics.pose().popPose();
        }
    }

    /** Indeks oznake ispod {@code (mouseX, mouseY)}, u istoj geometriji kao pri crtanju, ili {@code -1}. */
    public static int labelAt(Font font, List<Component> labels, int n, int x, int y, int w, int h,
            float labelScale, double mouseX, double mouseY) {
        // Same guard and geometry as draw, so hit boxes match the drawn labels.
        if (n < 3) {
            return -1;
        }
        Shape shape = Shape.of(font, labels, n, x, y, w, h, labelScale);
        for (int i = 0; i < n && i < labels.size(); i++) {
            float[] box = shape.label(font, labels.get(i), i);
            // kutija oznake prosirena za jedan piksel
            if (mouseX >= box[0] - 1 && mouseX < box[0] + box[2] + 1
                    && mouseY >= box[1] - 1 && mouseY < box[1] + box[3] + 1) {
                return i;
            }
        }
        return -1;
    }

    /** Geometrija grafikona, zajednicka za crtanje i proveru pogotka. */
    private record Shape(float cx, float cy, float r, float[] sx, float[] sy, float labelH, float labelScale) {

        static Shape of(Font font, List<Component> labels, int n, int x, int y, int w, int h, float labelScale) {
            float labelW = 0;
            for (Component label : labels) {
                labelW = Math.max(labelW, font.width(BookText.of(label)) * labelScale);
            }
            float labelH = BookText.line(font) * labelScale;
            // Leaves room for the widest label plus the gap at the sides, and one label height
            // plus 1 above and below, with a minimum of 6. For example w=100 with the widest label
            // at 20 gives 50-20-3=27.
            float r = Math.max(6f, Math.min(w / 2f - labelW - LABEL_GAP, h / 2f - labelH - 1f));
            float[] sx = new float[n];
            float[] sy = new float[n];
            for (int i = 0; i < n; i++) {
                double a = angle(i, n);
                sx[i] = (float) Math.cos(a);
                sy[i] = (float) Math.sin(a);
            }
            return new Shape(x + w / 2f, y + h / 2f, r, sx, sy, labelH, labelScale);
        }

        /** Kutija {@code [x, y, sirina, visina]} oznake ose {@code i}. */
        float[] label(Font font, Component label, int i) {
            float tw = font.width(BookText.of(label)) * labelScale;
            float lx = cx + sx[i] * (r + LABEL_GAP);
            float ly = cy + sy[i] * (r + LABEL_GAP);
            // Poravnanje od centra prema strani na kojoj je osa
            float tx = sx[i] > 0.3f ? lx : sx[i] < -0.3f ? lx - tw : lx - tw / 2f;
            float ty = sy[i] < -0.3f ? ly - labelH : sy[i] > 0.3f ? ly : ly - labelH / 2f;
            return new float[] {tx, ty, tw, labelH};
        }
    }

    /** Prva osa je gore, ostale idu u smeru kazaljke na satu. */
    private static double angle(int i, int n) {
        // Screen y grows downward, so -π/2 points up and increasing i turns clockwise. With n=4
        // the axes run up, right, down, left.
        return -Math.PI / 2 + 2 * Math.PI * i / n;
    }

    /** Debela linija kao cetvorougao, pomeren za polovinu sirine duz normale. */
    private static void line(VertexConsumer vc, Matrix4f m, float x0, float y0, float x1, float y1,
            float width, int argb) {
        float dx = x1 - x0, dy = y1 - y0;
        float len = (float) Math.sqrt(dx * dx + dy * dy);
        // A zero-length segment has no direction to offset along and would divide by zero.
        if (len < 1e-4f) {
            return;
        }
        // Unit normal scaled to half the width; width 1 offsets each side by 0.5.
        float nx = -dy / len * width / 2f, ny = dx / len * width / 2f;
        quad(vc, m, x0 + nx, y0 + ny, x0 - nx, y0 - ny, x1 - nx, y1 - ny, x1 + nx, y1 + ny, argb);
    }

    /**
     * Cetvorougao jedne boje; temena se po potrebi preuredjuju tako da obilazak uvek ima isti smer.
     */
    private static void quad(VertexConsumer vc, Matrix4f m, float x0, float y0, float x1, float y1,
            float x2, float y2, float x3, float y3, int argb) {
        float a = (argb >>> 24 & 0xFF) / 255f, r = (argb >> 16 & 0xFF) / 255f,
              g = (argb >> 8 & 0xFF) / 255f, b = (argb & 0xFF) / 255f;
        // Dvostruka povrsina sa znakom odredjuje smer obilaska
        float turn = x0 * y1 - x1 * y0 + (x1 * y2 - x2 * y1)
                + (x2 * y3 - x3 * y2) + (x3 * y0 - x0 * y3);
        // Swapping corners 1 and 3 brings every quad to the same winding, whatever order the
        // caller passed.
        if (turn > 0) {  // zamena temena 1 i 3 obrce smer
            float tx = x1, ty = y1;
            x1 = x3; y1 = y3; x3 = tx; y3 = ty;
        }
        Verts.posColor(vc, m, x0, y0, 0f, r, g, b, a);
        Verts.posColor(vc, m, x1, y1, 0f, r, g, b, a);
        Verts.posColor(vc, m, x2, y2, 0f, r, g, b, a);
        Verts.posColor(vc, m, x3, y3, 0f, r, g, b, a);
    }

}
