package net.lannefen.bookofdragons.client.gui.book;

import com.mojang.blaze3d.pipeline.TextureTarget;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.mojang.blaze3d.vertex.VertexSorting;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.function.IntFunction;

import net.lannefen.bookofdragons.client.gui.book.spread.IBookSpread;
import net.lannefen.liberanimalium.compat.Meshes;
import net.lannefen.liberanimalium.compat.Verts;
import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.GameRenderer;

import org.joml.Matrix4f;

/**
 * The page-turn animation: one turn can throw several sheets at once, staggered in
 * time, each lifting about the spine. Each sheet's face is a captured picture of a
 * spread, so the page content curls with the paper.
 */
public final class PageTurn {

    /** How long one sheet takes to turn over, in milliseconds. */
    public static final long SHEET_MS = 480;
    public static final int MAX_SHEETS = 8;
    public static final double SPEED_UP = 1.5;
    public static final double MAX_SPEED = 3.0;
    public static final long MIN_GAP_MS = 60;
    private static final long MAX_GAP_MS = 70;
    /** The time the stagger of all sheets is spread over. */
    private static final long FAN_MS = 300;

    private static final double BEND = 1.2;
    private static final double LEAD = 0.6;
    private static final double BOW = 0.5;
    private static final double CORNER = 0.6;
    private static final double EYE = 800;
    private static final int COLUMNS = 20;
    private static final int ROWS = 8;

    private static final int PAGE_W = 192;
    private static final int BOOK_W = PAGE_W * 2;
    private static final int BOOK_H = 256;
    private static final int PAPER_TOP = 3;
    /**
     * 229, the last row of paper before the book's lower edge.
     */
    private static final int PAPER_BOTTOM = BOOK_H - 27;
    private static final float SHADOW = 0.30f;
    private static final float SHEET_Z = 300;
    private static final int OFF_PAGE = -10000;

    /**
     * The picture of the page being turned to is redrawn at most this often, so
     * content that changes during the turn still shows up.
     */
    private static final long REFRESH_MS = 150;

    private final Map<Integer, TextureTarget> pictures = new HashMap<>();
    /** Pictures no longer in use, kept for reuse. */
    private final List<TextureTarget> spare = new ArrayList<>();
    private int turnFrom = -1;
    private long lastClock;
    /** The page being turned to, and when its picture was drawn. */
    private int destination = -1;
    private long destinationDrawn;

    /** How many sheets to throw for [spreads] pages still to cover. */
    public static int sheetsFor(int spreads) {
        // Always at least one sheet, even for zero or negative spreads, and never more than
        // MAX_SHEETS.
        return Math.max(1, Math.min(MAX_SHEETS, spreads));
    }

    /** The delay between two consecutive sheets, in milliseconds. */
    public static long gap(int sheets) {
        // The stagger is spread over FAN_MS, capped at MAX_GAP_MS. With 4 sheets, 300 / 3 = 100 is
        // capped to 70; with 8 sheets it is 42. With one sheet there is no gap and no division by
        // zero.
        return sheets <= 1 ? 0 : Math.min(MAX_GAP_MS, FAN_MS / (sheets - 1));
    }

    /** Smootherstep easing: starts and ends gently. */
    private static double ease(double t) {
        if (t <= 0) {
            return 0;
        }
        if (t >= 1) {
            return 1;
        }
        // This is 6t^5 - 15t^4 + 10t^3, and ease(0.5) = 0.5.
        return t * t * t * (t * (t * 6 - 15) + 10);
    }

    /**
     * Draws this frame. The still pages lie flat; the turning sheets are drawn above
     * them with their shadows.
     */
    public void render(GuiGraphics graphics, Font font, IntFunction<IBookSpread> spreadAt,
                       boolean forward, int fromIndex, int toIndex, long[] starts, int[] fronts,
                       int[] backs, long clock, int leftX, int topY, float partialTick) {
        int sheets = starts.length;
        // The cache belongs to one turn. It is reset when the turn starts from another page, when
        // the clock runs backwards (a new turn) or when the GUI scale changed. Old pictures go to
        // spare for reuse rather than being destroyed.
        if (fromIndex != turnFrom || clock < lastClock || sizeChanged()) {
            spare.addAll(pictures.values());
            pictures.clear();
            turnFrom = fromIndex;
            destination = -1;
        }
        lastClock = clock;

        long now = Util.getMillis();
        // Dropping the destination's picture here makes face() capture it again this frame. This
        // happens on a new destination and then at most every REFRESH_MS.
        if (toIndex != destination || now - destinationDrawn >= REFRESH_MS) {
            TextureTarget old = pictures.remove(toIndex);
            if (old != null) {
                spare.add(old);
            }
            destination = toIndex;
            destinationDrawn = now;
        }

        Pages pages = new Pages(graphics, font, spreadAt, leftX, topY, partialTick);

        double[] angles = new double[sheets];
        for (int i = 0; i < sheets; i++) {
            // A clock before a sheet's start gives a negative t, which eases to 0. For example,
            // 240 ms into a 480 ms sheet gives t = 0.5, ease 0.5, angle PI/2.
            angles[i] = Math.PI * ease((clock - starts[i]) / (double) SHEET_MS);
        }
        // topWaiting is the lowest-indexed sheet not yet lifted and topLanded the highest-indexed
        // sheet that has landed. Sheets behind them are hidden, so they need no picture.
        int topWaiting = -1;
        int topLanded = -1;
        for (int i = 0; i < sheets; i++) {
            if (angles[i] <= 0 && topWaiting < 0) {
                topWaiting = i;
            }
            if (angles[i] >= Math.PI) {
                topLanded = i;
            }
        }

        // Turning forward, the left half keeps the page turned from and the right half shows the
        // page turned to; backward swaps them.
        Face stillLeft = pages.face(forward ? fromIndex : toIndex, false);
        Face stillRight = pages.face(forward ? toIndex : fromIndex, true);

        // Only sheets in flight, plus the first still waiting and the last landed, are drawn.
        Face[] frontFaces = new Face[sheets];
        Face[] backFaces = new Face[sheets];
        for (int i = 0; i < sheets; i++) {
            boolean shown = (angles[i] > 0 && angles[i] < Math.PI)
                    || i == topWaiting || i == topLanded;
            if (shown) {
                frontFaces[i] = pages.face(fronts[i], forward);
                backFaces[i] = pages.face(backs[i], !forward);
            }
        }

        // Queued GUI drawing is flushed so it is drawn before the blend and cull changes below.
        graphics.flush();
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        // Culling is off because mirroring x for backward turns and the curl both reverse quad
        // winding.
        RenderSystem.disableCull();

        Matrix4f flat = graphics.pose().last().pose();
        still(flat, stillLeft, leftX, topY);
        still(flat, stillRight, leftX, topY);

        graphics.pose().pushPose();
        // Sheets and their shadows are lifted to SHEET_Z so they are drawn over the still pages.
        graphics.pose().translate(0, 0, SHEET_Z);
        Matrix4f matrix = graphics.pose().last().pose();
        for (double angle : angles) {
            shadow(matrix, angle, forward, leftX, topY);
        }
        // Sheets not yet upright are drawn last to first, then those past upright first to last.
        for (int i = sheets - 1; i >= 0; i--) {
            if (frontFaces[i] != null && angles[i] < Math.PI / 2) {
                sheet(matrix, frontFaces[i], backFaces[i], angles[i], forward, leftX, topY);
            }
        }
        for (int i = 0; i < sheets; i++) {
            if (frontFaces[i] != null && angles[i] >= Math.PI / 2) {
                sheet(matrix, frontFaces[i], backFaces[i], angles[i], forward, leftX, topY);
            }
        }
        graphics.pose().popPose();

        RenderSystem.enableCull();
        RenderSystem.disableBlend();
    }

    /** Frees every captured picture. */
    public void close() {
        for (TextureTarget picture : pictures.values()) {
            picture.destroyBuffers();
        }
        for (TextureTarget picture : spare) {
            picture.destroyBuffers();
        }
        pictures.clear();
        spare.clear();
        turnFrom = -1;
        destination = -1;
    }

    private static int pictureWidth() {
        // Pixel size is GUI size times scale, rounded up. At scale 2 that is 768 by 512.
        return (int) Math.ceil(BOOK_W * Minecraft.getInstance().getWindow().getGuiScale());
    }

    private static int pictureHeight() {
        return (int) Math.ceil(BOOK_H * Minecraft.getInstance().getWindow().getGuiScale());
    }

    /** Whether the cached pictures no longer match the current GUI scale. */
    private boolean sizeChanged() {
        // Checking one picture is enough, since after a reset all are created at the current size.
        Iterator<TextureTarget> iterator = pictures.values().iterator();
        if (iterator.hasNext()) {
            TextureTarget picture = iterator.next();
            return picture.width != pictureWidth() || picture.height != pictureHeight();
        }
        return false;
    }

    /** A captured page picture; texture 0 means there is none and nothing is drawn. */
    private record Face(int texture, boolean right) {}

    /** Looks up the picture of a spread, capturing it when it is not cached. */
    private final class Pages {

        private final GuiGraphics graphics;
        private final Font font;
        private final IntFunction<IBookSpread> spreadAt;
        private final int leftX;
        private final int topY;
        private final float partialTick;

        Pages(GuiGraphics graphics, Font font, IntFunction<IBookSpread> spreadAt,
              int leftX, int topY, float partialTick) {
            this.graphics = graphics;
            this.font = font;
            this.spreadAt = spreadAt;
            this.leftX = leftX;
            this.topY = topY;
            this.partialTick = partialTick;
        }

        Face face(int index, boolean right) {
            TextureTarget picture = pictures.get(index);
            if (picture == null) {
                IBookSpread spread = spreadAt.apply(index);
                if (spread == null) {
                    // A missing spread gets texture 0 and nothing is cached, so it is looked up
                    // again next frame.
                    return new Face(0, right);
                }
                // A spare picture is taken from the end of the list and resized only if the GUI
                // scale differs.
                picture = spare.isEmpty() ? null : spare.remove(spare.size() - 1);
                int w = pictureWidth();
                int h = pictureHeight();
                if (picture == null) {
                    picture = new TextureTarget(w, h, false, Minecraft.ON_OSX);
                } else if (picture.width != w || picture.height != h) {
                    picture.resize(w, h, Minecraft.ON_OSX);
                }
                capture(picture, spread);
                pictures.put(index, picture);
            }
            return new Face(picture.getColorTextureId(), right);
        }

        /**
         * Draws a spread into a target of its own, with the mouse placed off the page.
         */
        private void capture(TextureTarget picture, IBookSpread spread) {
            graphics.flush();
            // A transparent clear leaves nothing drawn outside the spread's parchment.
            picture.setClearColor(0, 0, 0, 0);
            picture.clear(Minecraft.ON_OSX);
            picture.bindWrite(true);

            Matrix4f screen = new Matrix4f(RenderSystem.getProjectionMatrix());
            VertexSorting sorting = RenderSystem.getVertexSorting();
            // This maps the book rectangle onto the whole target. x = leftX lands at -1 and leftX
            // + BOOK_W at 1. y is flipped so topY lands at 1, at the top.
            Matrix4f book = new Matrix4f(screen)
                    .m00(2f / BOOK_W)
                    .m30(-(2f * leftX + BOOK_W) / BOOK_W)
                    .m11(-2f / BOOK_H)
                    .m31((2f * topY + BOOK_H) / BOOK_H);
            RenderSystem.setProjectionMatrix(book, sorting);

            // The parchment of both pages goes under the spread.
            BookDepth.drawSheet(graphics, false, leftX, topY);
            BookDepth.drawSheet(graphics, true, leftX, topY);
            // The mouse is placed at OFF_PAGE so no hover state is baked into the picture.
            spread.render(graphics, font, leftX, topY, OFF_PAGE, OFF_PAGE, partialTick);
            graphics.flush();

            // The screen projection and main target are restored so later GUI drawing goes to the
            // screen.
            RenderSystem.setProjectionMatrix(screen, sorting);
            Minecraft.getInstance().getMainRenderTarget().bindWrite(true);
        }
    }

    /** The half that lies still under the sheets. */
    private static void still(Matrix4f matrix, Face face, int leftX, int topY) {
        if (face.texture() == 0) {
            return;
        }
        int spine = leftX + PAGE_W;
        RenderSystem.setShader(GameRenderer::getPositionTexColorShader);
        RenderSystem.setShaderTexture(0, face.texture());
        BufferBuilder buffer = Meshes.immediate(VertexFormat.Mode.QUADS, DefaultVertexFormat.POSITION_TEX_COLOR);
        double outer = face.right() ? spine + PAGE_W : spine - PAGE_W;
        double[][] corners = {{spine, topY}, {spine, topY + BOOK_H},
                {outer, topY + BOOK_H}, {outer, topY}};
        for (double[] c : corners) {
            Verts.posTexColor(buffer, matrix, (float) c[0], (float) c[1], 0,
                    texU(c[0], leftX), texV(c[1], topY), 1, 1, 1, 1);
        }
        Meshes.draw(buffer);
    }

    private static float texU(double pageX, int leftX) {
        return (float) ((pageX - leftX) / BOOK_W);
    }

    private static float texV(double pageY, int topY) {
        // v is flipped because the captured texture's first row is the bottom of the book.
        return (float) (1 - (pageY - topY) / BOOK_H);
    }

    /**
     * One sheet: a grid COLUMNS cells wide and ROWS rows deep, curled away from the
     * spine and drawn front and back.
     */
    private static void sheet(Matrix4f matrix, Face front, Face back, double angle,
                              boolean forward, int leftX, int topY) {
        double[][] x = new double[ROWS + 1][COLUMNS + 1];
        double[][] z = new double[ROWS + 1][COLUMNS + 1];
        double[][] lean = new double[ROWS + 1][COLUMNS];
        double seg = PAGE_W / (double) COLUMNS;

        // The curl is zero at angle 0, PI/2 and PI. At PI/4 it is 1.2 * (0.6 - 0.354), about
        // 0.295.
        double bend = BEND * (LEAD * Math.sin(2 * angle) - BOW * Math.sin(angle));
        for (int r = 0; r <= ROWS; r++) {
            // The factor runs from 0.7 at the top row to 1.3 at the bottom, so the lower corner
            // curls most.
            double corner = 0.7 + CORNER * r / ROWS;
            for (int c = 0; c < COLUMNS; c++) {
                // The power of 1.6 puts the curl near the free edge. The cell next to the spine
                // barely bends.
                double a = angle + bend * corner * Math.pow((c + 0.5) / COLUMNS, 1.6);
                lean[r][c] = a;
                // Each step is seg long along direction a, so every row keeps its full PAGE_W
                // length and starts at the spine.
                x[r][c + 1] = x[r][c] + Math.cos(a) * seg;
                z[r][c + 1] = z[r][c] + Math.sin(a) * seg;
            }
        }

        grid(matrix, front, true, x, z, lean, seg, forward, leftX, topY);
        grid(matrix, back, false, x, z, lean, seg, forward, leftX, topY);
    }

    private static void grid(Matrix4f matrix, Face face, boolean frontSide,
                             double[][] x, double[][] z, double[][] lean, double seg,
                             boolean forward, int leftX, int topY) {
        if (face.texture() == 0) {
            return;
        }
        RenderSystem.setShader(GameRenderer::getPositionTexColorShader);
        RenderSystem.setShaderTexture(0, face.texture());
        BufferBuilder buffer = Meshes.immediate(VertexFormat.Mode.QUADS, DefaultVertexFormat.POSITION_TEX_COLOR);

        for (int r = 0; r < ROWS; r++) {
            for (int c = 0; c < COLUMNS; c++) {
                double a = (lean[r][c] + lean[r + 1][c]) / 2;
                // A cell is drawn on the front while it still faces the lifting side and on the
                // back after. Each cell is drawn exactly once.
                if ((Math.cos(a) >= 0) != frontSide) {
                    continue;
                }
                // Brightness runs from 1 when flat down to 0.6 when upright.
                float light = (float) (0.6 + 0.4 * Math.abs(Math.cos(a)));
                vertex(buffer, matrix, face, x, z, r, c, seg, forward, leftX, topY, light);
                vertex(buffer, matrix, face, x, z, r + 1, c, seg, forward, leftX, topY, light);
                vertex(buffer, matrix, face, x, z, r + 1, c + 1, seg, forward, leftX, topY, light);
                vertex(buffer, matrix, face, x, z, r, c + 1, seg, forward, leftX, topY, light);
            }
        }
        Meshes.draw(buffer);
    }

    /**
     * One corner of the grid, through the eye. The page's texture is sampled by
     * UNROLLED position - how far from the spine along the paper - not by where the
     * corner now stands, so the writing lies along the curl.
     */
    private static void vertex(BufferBuilder buffer, Matrix4f matrix, Face face,
                               double[][] x, double[][] z, int r, int c, double seg,
                               boolean forward, int leftX, int topY, float light) {
        int spine = leftX + PAGE_W;
        double middle = topY + BOOK_H / 2.0;
        double pageY = topY + BOOK_H * r / (double) ROWS;

        // Perspective scales a corner by how near it stands. z = 160 gives 800 / 640 = 1.25. z
        // stays within PAGE_W, so the divisor never reaches zero.
        double near = EYE / (EYE - z[r][c]);
        // A forward sheet lies right of the spine; a backward one is mirrored left.
        double sx = spine + (forward ? x[r][c] : -x[r][c]) * near;
        double sy = middle + (pageY - middle) * near;

        // Texture x follows the unrolled distance c * seg from the spine, not the projected sx.
        double pageX = face.right() ? spine + c * seg : spine - c * seg;
        Verts.posTexColor(buffer, matrix, (float) sx, (float) sy, 0,
                texU(pageX, leftX), texV(pageY, topY), light, light, light, 1);
    }

    /**
     * The shadow a lifted sheet casts on the paper, darkest at the spine and fading
     * out toward the sheet's projected edge.
     */
    private static void shadow(Matrix4f matrix, double angle, boolean forward, int leftX, int topY) {
        double lift = Math.sin(angle);
        // A sheet lying almost flat casts no shadow.
        if (lift <= 0.01) {
            return;
        }
        int spine = leftX + PAGE_W;
        double reach = Math.abs(Math.cos(angle)) * PAGE_W;
        boolean onLiftingSide = Math.cos(angle) >= 0;
        // The shadow falls on whichever side of the spine the sheet currently leans over.
        double sign = forward == onLiftingSide ? 1 : -1;
        float far = (float) (spine + sign * reach);
        float alpha = (float) (SHADOW * lift);

        RenderSystem.setShader(GameRenderer::getPositionColorShader);
        BufferBuilder buffer = Meshes.immediate(VertexFormat.Mode.QUADS, DefaultVertexFormat.POSITION_COLOR);
        float top = topY + PAPER_TOP;
        float bottom = topY + PAPER_BOTTOM;
        // At z -1 the shadow is drawn under the sheets in the lifted pose.
        Verts.posColor(buffer, matrix, spine, top, -1, 0, 0, 0, alpha);
        Verts.posColor(buffer, matrix, spine, bottom, -1, 0, 0, 0, alpha);
        Verts.posColor(buffer, matrix, far, bottom, -1, 0, 0, 0, 0);
        Verts.posColor(buffer, matrix, far, top, -1, 0, 0, 0, 0);
        Meshes.draw(buffer);
    }
}
