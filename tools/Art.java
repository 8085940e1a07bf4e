/*
 * Generates at build time the graphical part of the game's resource arrays and files. fill renders
 * three glyph sets, writes their metrics into the byte array d and the short array p, draws every
 * other frame into the shared static slot tables pix, fw, fh and codes, and then serialises each
 * slot group to g0..g2, plus a one-byte file p. The glyph sets must be drawn before makeFrames,
 * because makeFrames fills fixed slots around them, and its final step copies already-drawn tiles
 * into their variant blocks. Slots that are never drawn are still written, as 1x1 transparent
 * frames.
 */
import java.awt.*;
import java.awt.geom.*;
import java.awt.image.BufferedImage;
import java.io.*;

/**
 * The graphical part of the resources: the five bitmap fonts (advance widths, glyph offsets,
 * heights, character lists, glyph tiles) and the sprite frames of "/g0".."/g2" with an empty
 * palette file "/p". Frames are plain placeholders of the sizes the drawing code expects; only
 * the glyphs show their characters, rendered from a stock font.
 *
 * Frame slots: a tile's id is its frame slot. Every frame is one record of decodeFrame:
 * u16 width, u16 height, u8 type 255 (RGBA bytes), the pixels, u8 variant count, the variant
 * transform codes (1 = 90 degrees clockwise, 2 = flip both, 3 = 270 degrees clockwise,
 * 4 = flip x, 5 = flip y). A variant takes the slots after its base, so the tiles drawn with
 * transforms (13, 24, 25, 53, 54) stand twice: plain at their own slot and, with their
 * variants, at slot packedData[1339 + tile]; for every other tile packedData[1339 + tile] is
 * the tile itself.
 */
public class Art {
    /**
     * Size of the slot tables; only slots below GROUP0_END + 2 are ever written to a file.
     */
    static final int SLOTS = 996;
    // Group 0 holds every frame and stays loaded; groups 1 (intro) and 2 (game) are one empty
    // frame each.
    static final int GROUP0_END = 879;
    static final int[] VARIANT_TILES = {13, 24, 25, 53, 54};
    /**
     * Each block takes 1 + its code count slots, so the blocks sit back to back: 861 + 4 = 865,
     * 865 + 4 = 869, 869 + 4 = 873, 873 + 2 = 875, and 875 + 4 = 879, which is GROUP0_END.
     */
    static final int[] VARIANT_SLOTS = {861, 865, 869, 873, 875};
    static final byte[][] VARIANT_CODES = {{1, 2, 3}, {1, 2, 3}, {1, 2, 3}, {5}, {5, 2, 4}};

    /**
     * Per-slot row-major ARGB pixels, width, height and variant codes; null pixels mean the slot
     * was never drawn.
     */
    static int[][] pix = new int[SLOTS][];
    static int[] fw = new int[SLOTS], fh = new int[SLOTS];
    static byte[][] codes = new byte[SLOTS][];

    // Characters of every font: space first (an unknown character maps to index 0), printable
    // ASCII, Latin-1 and a few common punctuation marks.
    static final String CHARS;
    static {
        StringBuffer sb = new StringBuffer(" ");
        // The loops give n = 1 + 94 + 96 + 10 = 201 characters, and a character's index here is
        // its glyph index in every font.
        for (char ch = 33; ch < 127; ch++) sb.append(ch);
        for (char ch = 0xa0; ch <= 0xff; ch++) sb.append(ch);
        sb.append("\u2018\u2019\u201c\u201d\u2013\u2014\u2026\u20ac\u2022\u2122");
        CHARS = sb.toString();
    }

    public static void fill(byte[] d, short[] p, int[] c, File dir) throws IOException {
        // Set before any Font or image is made, so AWT draws into BufferedImages with no display.
        System.setProperty("java.awt.headless", "true");
        int n = CHARS.length();
        // Glyph sets: small (fonts 3 and 7: dialogs, buttons, status), medium (fonts 4 and 5:
        // titles and menu rows), tile letters (font 6, dark on the light letter tile).
        int[] setOfFont = {0, 1, 1, 2, 0};
        // Each set's slots start where the previous set could at most end (89, 89 + n, 89 + 2n),
        // so sets never overlap even when every character has ink; frames 1..88 sit below them.
        int[][] sets = {
            glyphSet(new Font(Font.SANS_SERIF, Font.BOLD, 11), 0xffffff, 0x002828, 89, n, false),
            glyphSet(new Font(Font.SANS_SERIF, Font.BOLD, 14), 0xffffff, 0x002828, 89 + n, n, false),
            glyphSet(new Font(Font.SANS_SERIF, Font.BOLD, 18), 0x3c2410, -1, 89 + 2 * n, n, true),
        };
        for (int f = 0; f < 5; f++) {
            int[] s = sets[setOfFont[f]];
            int start = f * n;
            // Font f's block starts at f * n, and the same start goes into five index tables; the
            // 5n stored after the loop closes the last block, so font f spans from p[16 + f] to
            // p[17 + f].
            p[16 + f] = p[22 + f] = p[28 + f] = p[34 + f] = p[2636 + f] = (short) start;
            for (int i = 0; i < n; i++) {
                // The per-glyph planes are 1290 bytes apart, of which 5n = 1005 are used: advance,
                // x offset, and y offset, with negative offsets kept as two's-complement bytes. p
                // holds the character code and the tile id + 1.
                d[start + i] = (byte) s[i * 4];
                d[1290 + start + i] = (byte) s[i * 4 + 1];
                d[2580 + start + i] = (byte) s[i * 4 + 2];
                p[40 + start + i] = (short) CHARS.charAt(i);
                p[2642 + start + i] = (short) s[i * 4 + 3];
            }
            // The font height follows the third plane at d[3870 + f].
            d[3870 + f] = (byte) s[n * 4];
        }
        p[21] = p[27] = p[33] = p[39] = p[2641] = (short) (5 * n);

        // d[3870] is font 0's height, that is the small set, which sizes the status bar.
        makeFrames(d[3870]);

        // Group g covers slots p[1335 + g] up to, not including, p[1336 + g]: 0..878, 879 and 880.
        p[1335] = 0;
        p[1336] = GROUP0_END;
        p[1337] = GROUP0_END + 1;
        p[1338] = GROUP0_END + 2;
        // Identity map for tiles 0..981, filling p[1339..2320]; the variant tiles are then
        // repointed at their blocks.
        for (int t = 0; t <= 2320 - 1339; t++) p[1339 + t] = (short) t;
        for (int k = 0; k < VARIANT_TILES.length; k++) p[1339 + VARIANT_TILES[k]] = (short) VARIANT_SLOTS[k];

        OutputStream out = new FileOutputStream(new File(dir, "p"));
        out.write(0);
        out.close();
        for (int g = 0; g < 3; g++) {
            DataOutputStream o = new DataOutputStream(new BufferedOutputStream(
                new FileOutputStream(new File(dir, "g" + g))));
            // The bounds come from the group table just written. s also skips the slots a frame's
            // variants occupy, so those are never written as frames of their own.
            for (int s = p[1335 + g]; s < p[1336 + g]; s++) {
                // A never-drawn slot, such as 0 or 12, becomes a 1x1 transparent frame so every
                // slot in the range has a record.
                if (pix[s] == null) put(s, new int[1], 1, 1);
                o.writeShort(fw[s]);
                o.writeShort(fh[s]);
                o.writeByte(255);
                for (int i = 0; i < fw[s] * fh[s]; i++) {
                    // The ARGB int is written as R, G, B, A; writeByte keeps the low 8 bits, so no
                    // masking is needed.
                    int v = pix[s][i];
                    o.writeByte(v >> 16);
                    o.writeByte(v >> 8);
                    o.writeByte(v);
                    o.writeByte(v >>> 24);
                }
                byte[] v = codes[s] == null ? new byte[0] : codes[s];
                o.writeByte(v.length);
                o.write(v);
                s += v.length;
            }
            o.close();
        }
    }

    static void put(int slot, int[] argb, int w, int h) {
        // Stores the array as given, so a variant block's base shares its pixel array with the
        // plain tile.
        pix[slot] = argb; fw[slot] = w; fh[slot] = h;
    }

    static void put(int slot, BufferedImage im) {
        int w = im.getWidth(), h = im.getHeight();
        // Reads the whole image as row-major ARGB ints with scan width w.
        put(slot, im.getRGB(0, 0, w, h, null, 0, w), w, h);
    }

    static BufferedImage image(int w, int h) {
        return new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
    }

    /**
     * Antialiased drawing with fractional metrics off, so FontMetrics advances are whole pixels.
     */
    static Graphics2D gfx(BufferedImage im) {
        Graphics2D g = im.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        g.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS, RenderingHints.VALUE_FRACTIONALMETRICS_OFF);
        return g;
    }

    static Color rgba(int rgb, int a) {
        // Bits above the low 24 of rgb are ignored.
        return new Color((rgb >> 16) & 255, (rgb >> 8) & 255, rgb & 255, a);
    }

    /** A rectangle filled with one colour and an outline of another (-1: none). */
    static BufferedImage box(int w, int h, int fill, int fillAlpha, int line) {
        // Outlining at w - 1 and h - 1 keeps the one-pixel border inside the image.
        BufferedImage im = image(w, h);
        Graphics2D g = gfx(im);
        g.setColor(rgba(fill, fillAlpha));
        g.fillRect(0, 0, w, h);
        if (line != -1) {
            g.setColor(rgba(line, 255));
            g.drawRect(0, 0, w - 1, h - 1);
        }
        g.dispose();
        return im;
    }

    /** A rounded button face: lighter on top, so the flip-y variant looks pressed. */
    static BufferedImage roundFace(int w, int h, int rgb) {
        BufferedImage im = image(w, h);
        Graphics2D g = gfx(im);
        g.setPaint(new GradientPaint(0, 0, rgba(rgb, 255).brighter(), 0, h, rgba(rgb, 255).darker()));
        g.fill(new RoundRectangle2D.Float(0.5f, 0.5f, w - 1, h - 1, 10, 10));
        g.setColor(new Color(230, 240, 240));
        g.draw(new RoundRectangle2D.Float(0.5f, 0.5f, w - 1.5f, h - 1.5f, 10, 10));
        g.dispose();
        return im;
    }

    /** Centred text on an image (placeholder labels of icons and badges). */
    static void label(Graphics2D g, String s, int w, int h, int size, int rgb) {
        g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, size));
        FontMetrics m = g.getFontMetrics();
        g.setColor(rgba(rgb, 255));
        // x centres the string's width. y centres ascent + descent in h and moves to the baseline:
        // h 56, ascent 22, descent 6 gives (56 - 28) / 2 + 22 = 36.
        g.drawString(s, (w - m.stringWidth(s)) / 2, (h - m.getAscent() - m.getDescent()) / 2 + m.getAscent());
    }

    /**
     * Rounded square in bg with s centred in white at the given point size.
     */
    static BufferedImage icon(int w, int h, int bg, String s, int size) {
        BufferedImage im = image(w, h);
        Graphics2D g = gfx(im);
        g.setColor(rgba(bg, 255));
        g.fill(new RoundRectangle2D.Float(0, 0, w, h, 6, 6));
        label(g, s, w, h, size, 0xffffff);
        g.dispose();
        return im;
    }

    static void makeFrames(int smallHeight) {
        Font digitFont = new Font(Font.SANS_SERIF, Font.BOLD, 15);
        // 1..10: digits 0..9, 11: colon (11 px wide: measureTime adds 11), all 11x15.
        for (int t = 1; t <= 11; t++) {
            BufferedImage im = image(11, 15);
            Graphics2D g = gfx(im);
            g.setFont(digitFont);
            FontMetrics m = g.getFontMetrics();
            // Tile t shows digit t - 1 (tile 1 is '0', tile 10 is '9'), and tile 11 the colon.
            String s = t == 11 ? ":" : String.valueOf((char) ('0' + t - 1));
            // x centres the string in 11 px, and 13 is the baseline in the 15 px height.
            outlined(im, g, s, (11 - m.stringWidth(s)) / 2, 13, 0xffffff, 0x002828);
            put(t, im);
        }
        // 13: arrow pointing right (13x18; turned 90 degrees it points down).
        BufferedImage arrow = image(13, 18);
        Graphics2D g = gfx(arrow);
        g.setColor(new Color(255, 230, 90));
        // The tip is at (12, 9), halfway down the 18 px height.
        g.fillPolygon(new int[] {1, 12, 1}, new int[] {1, 9, 17}, 3);
        g.setColor(new Color(60, 40, 0));
        g.drawPolygon(new int[] {1, 12, 1}, new int[] {1, 9, 17}, 3);
        put(13, arrow);
        // 14: selection bar, tiled.
        put(14, box(8, 8, 0x3aa890, 255, -1));
        // 15 back, 16 cancel, 17 confirm soft-key icons; 18..20 their pressed images.
        for (int k = 0; k < 2; k++) {
            int bg = k == 0 ? 0x205060 : 0x60a0b0;
            put(15 + 3 * k, softIcon(bg, 0));
            put(16 + 3 * k, softIcon(bg, 1));
            put(17 + 3 * k, softIcon(bg, 2));
        }
        // 21 lit gauge cell, 22 unlit (8x12, 10 px apart).
        put(21, box(8, 12, 0xffd040, 255, 0x604000));
        put(22, box(8, 12, 0x304850, 255, 0x90a0a0));
        // 23 panel fill (tiled), 24 top-left corner 5x5, 25 top edge 45x5 (edges repeat every
        // 45 px); the other corners and edges are their turned variants.
        put(23, box(16, 16, 0x142d3c, 230, -1));
        BufferedImage corner = image(5, 5);
        g = gfx(corner);
        g.setColor(new Color(190, 225, 225));
        // A quarter pie of radius 5 centred at (5, 5) from 90 to 180 degrees, so it fills the 5x5
        // image's top-left quarter; a radius-3 inner quarter in the panel colour leaves a rim.
        g.fill(new Arc2D.Float(0, 0, 10, 10, 90, 90, Arc2D.PIE));
        g.setColor(new Color(20, 45, 60, 230));
        g.fill(new Arc2D.Float(2, 2, 6, 6, 90, 90, Arc2D.PIE));
        put(24, corner);
        BufferedImage edge = image(45, 5);
        g = gfx(edge);
        g.setColor(new Color(190, 225, 225));
        g.fillRect(0, 0, 45, 2);
        g.setColor(new Color(20, 45, 60, 230));
        g.fillRect(0, 2, 45, 3);
        put(25, edge);
        // 26: line under a carousel title (218x1).
        put(26, box(218, 1, 0xc0e0e0, 255, -1));
        // 27: achievement not earned, 28..47: the 20 achievements, 48: reward (56x56).
        put(27, icon(56, 56, 0x404848, "?", 28));
        // Background 0x207050 + i * 0x0b0300, labelled i + 1; at most 0xf1a950 for i = 19, so no
        // channel carries into the next.
        for (int i = 0; i < 20; i++) put(28 + i, icon(56, 56, 0x207050 + (i * 0x0b0300), String.valueOf(i + 1), 24));
        put(48, icon(56, 56, 0x806020, "*", 32));
        // 49: table band under the rack, 336x124.
        BufferedImage band = box(336, 124, 0x6e4628, 255, -1);
        g = gfx(band);
        g.setColor(new Color(150, 100, 60));
        g.fillRect(0, 0, 336, 3);
        put(49, band);
        // 50: letter tile 32x36 (face 32x32 over a 4 px edge), 51: its shadow.
        BufferedImage tile = image(32, 36);
        g = gfx(tile);
        g.setColor(new Color(190, 150, 95));
        // The darker rect is drawn 4 px lower first and the light face over it, so a 4 px edge
        // shows below the face.
        g.fill(new RoundRectangle2D.Float(0, 4, 32, 32, 8, 8));
        g.setColor(new Color(245, 232, 195));
        g.fill(new RoundRectangle2D.Float(0, 0, 32, 32, 8, 8));
        g.setColor(new Color(120, 90, 50));
        g.draw(new RoundRectangle2D.Float(0.5f, 0.5f, 31, 34.5f, 8, 8));
        put(50, tile);
        BufferedImage shadow = image(32, 36);
        g = gfx(shadow);
        g.setColor(new Color(0, 0, 0, 90));
        g.fill(new RoundRectangle2D.Float(0, 0, 32, 36, 8, 8));
        put(51, shadow);
        // 52: empty rack place 32x32.
        put(52, box(32, 32, 0x000000, 70, 0x3c2818));
        // 53: text-button body 32x22, tiled; 54: its left end 12x22 (mirrored for the right).
        BufferedImage body = image(32, 22);
        g = gfx(body);
        g.setPaint(new GradientPaint(0, 0, new Color(110, 160, 200), 0, 22, new Color(30, 70, 110)));
        g.fillRect(0, 0, 32, 22);
        g.setColor(new Color(230, 240, 240));
        g.drawLine(0, 0, 31, 0);
        g.drawLine(0, 21, 31, 21);
        put(53, body);
        BufferedImage end = image(12, 22);
        g = gfx(end);
        g.setPaint(new GradientPaint(0, 0, new Color(110, 160, 200), 0, 22, new Color(30, 70, 110)));
        // A 24-wide rounded rect in a 12-wide image keeps only its rounded left half; the cut side
        // meets the body square.
        g.fill(new RoundRectangle2D.Float(0, 0, 24, 22, 12, 12));
        g.setColor(new Color(230, 240, 240));
        g.draw(new RoundRectangle2D.Float(0.5f, 0.5f, 24, 21, 12, 12));
        put(54, end);
        // 55 clear (16x17), 56 submit (15x13), 57 hint (19x13); 856..858 their grey images.
        int[][] small = {{55, 16, 17}, {56, 15, 13}, {57, 19, 13}};
        String[] marks = {"x", ">", "?"};
        for (int i = 0; i < 3; i++) {
            put(small[i][0], icon(small[i][1], small[i][2], 0x2080c0, marks[i], 11));
            // The same mark and size as the active icon, on grey, so each grey frame lines up with
            // its blue one.
            put(856 + i, icon(small[i][1], small[i][2], 0x606868, marks[i], 11));
        }
        // 58..62: round buttons 32x33, 63..67 pressed.
        for (int k = 0; k < 5; k++) {
            put(58 + k, roundButton(0x2a7aa8, k));
            // Same five numbered circles in a darker colour.
            put(63 + k, roundButton(0x154060, k));
        }
        // 68: the shine that slides over a new tile; 69..88: badges for 1..20 letter points.
        BufferedImage shine = image(24, 24);
        g = gfx(shine);
        g.setColor(new Color(255, 255, 255, 130));
        g.fillPolygon(new int[] {0, 8, 24, 24, 16, 0}, new int[] {16, 24, 8, 0, 0, 16}, 6);
        put(68, shine);
        for (int pts = 1; pts <= 20; pts++) {
            // One-digit badges are 9 px wide and two-digit ones 13 px; slot 68 + pts puts 1 point
            // at 69 and 20 at 88.
            int w = pts < 10 ? 9 : 13;
            BufferedImage b = image(w, 9);
            g = gfx(b);
            g.setColor(new Color(140, 40, 30));
            g.fill(new RoundRectangle2D.Float(0, 0, w, 9, 4, 4));
            label(g, String.valueOf(pts), w, 9, 8, 0xffffff);
            put(68 + pts, b);
        }
        // 846..849 left and 850..853 right halves of the falling intro figure (32x44 each, four
        // poses), 854 its shadow.
        for (int k = 0; k < 4; k++) {
            put(846 + k, figureHalf(true, k));
            put(850 + k, figureHalf(false, k));
        }
        BufferedImage shade = image(60, 8);
        g = gfx(shade);
        g.setColor(new Color(0, 0, 0, 80));
        g.fillOval(0, 0, 60, 8);
        put(854, shade);
        // 855: the status bar band, 336 wide, as tall as the status panel (8 + font 3 + 15).
        BufferedImage status = box(336, 8 + smallHeight + 15, 0x0c3c44, 255, -1);
        g = gfx(status);
        g.setColor(new Color(190, 225, 225));
        g.fillRect(0, status.getHeight() - 2, 336, 2);
        put(855, status);
        // 859, 860: the two intro logos (their ids are in "/b1").
        put(859, logo(0x1e6e8c));
        put(860, logo(0x8c5a1e));
        // The transformed tiles again, each followed by its variants.
        for (int k = 0; k < VARIANT_TILES.length; k++) {
            // Runs after all five tiles are drawn: each block's base shares the tile's pixels, and
            // its codes mark the slots that follow as variants.
            int s = VARIANT_SLOTS[k], t = VARIANT_TILES[k];
            put(s, pix[t], fw[t], fh[t]);
            codes[s] = VARIANT_CODES[k];
        }
    }

    /**
     * kind 0 draws a left chevron, 1 a cross, and anything else a check mark, all with a 3 px
     * round stroke.
     */
    static BufferedImage softIcon(int bg, int kind) {
        BufferedImage im = image(24, 23);
        Graphics2D g = gfx(im);
        g.setColor(rgba(bg, 220));
        g.fill(new RoundRectangle2D.Float(0, 0, 24, 23, 8, 8));
        g.setStroke(new BasicStroke(3, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
        if (kind == 0) {
            g.setColor(new Color(255, 230, 90));
            g.drawPolyline(new int[] {14, 7, 14}, new int[] {5, 11, 17}, 3);
        } else if (kind == 1) {
            g.setColor(new Color(255, 110, 100));
            g.drawLine(7, 6, 17, 16);
            g.drawLine(17, 6, 7, 16);
        } else {
            g.setColor(new Color(120, 240, 120));
            g.drawPolyline(new int[] {6, 10, 18}, new int[] {11, 16, 6}, 3);
        }
        g.dispose();
        return im;
    }

    static BufferedImage roundButton(int rgb, int k) {
        // A 32 px circle in a 33 px high image, numbered k + 1.
        BufferedImage im = image(32, 33);
        Graphics2D g = gfx(im);
        g.setPaint(new GradientPaint(0, 0, rgba(rgb, 255).brighter(), 0, 32, rgba(rgb, 255).darker()));
        g.fillOval(0, 0, 32, 32);
        g.setColor(new Color(230, 240, 240));
        g.drawOval(0, 0, 31, 31);
        label(g, String.valueOf(k + 1), 32, 32, 14, 0xffffff);
        g.dispose();
        return im;
    }

    static BufferedImage figureHalf(boolean left, int pose) {
        BufferedImage im = image(32, 44);
        Graphics2D g = gfx(im);
        // Both halves draw the same 56-wide face; the right half is shifted 32 px left, so its
        // image holds the face's other part. pose moves both pupils right and reshapes the mouth
        // arc.
        int ox = left ? 0 : -32;
        g.setColor(new Color(240, 170, 60));
        g.fillOval(ox + 4, 2, 56, 40);
        g.setColor(new Color(90, 50, 10));
        g.drawOval(ox + 4, 2, 55, 39);
        g.setColor(Color.white);
        g.fillOval(ox + 16, 10, 12, 12);
        g.fillOval(ox + 36, 10, 12, 12);
        g.setColor(Color.black);
        g.fillOval(ox + 19 + pose, 14, 5, 5);
        g.fillOval(ox + 39 + pose, 14, 5, 5);
        g.drawArc(ox + 20, 20 - pose, 24, 12 + pose, 200, 140);
        g.dispose();
        return im;
    }

    static BufferedImage logo(int rgb) {
        // Gradient rounded plate with a 2 px light border.
        BufferedImage im = image(170, 48);
        Graphics2D g = gfx(im);
        g.setPaint(new GradientPaint(0, 0, rgba(rgb, 255).brighter(), 0, 48, rgba(rgb, 255).darker()));
        g.fill(new RoundRectangle2D.Float(0, 0, 170, 48, 16, 16));
        g.setColor(new Color(240, 240, 230));
        g.setStroke(new BasicStroke(2));
        g.draw(new RoundRectangle2D.Float(1, 1, 168, 46, 16, 16));
        g.dispose();
        return im;
    }

    /** Draws s at (x, baseline y) in fill colour with a one-pixel outline (-1: none). */
    static void outlined(BufferedImage im, Graphics2D g, String s, int x, int y, int fill, int line) {
        // Draws s once into a white mask, then sets every pixel of im from the mask alone,
        // overwriting what was there.
        int w = im.getWidth(), h = im.getHeight();
        BufferedImage mask = image(w, h);
        Graphics2D m = gfx(mask);
        m.setFont(g.getFont());
        m.setColor(Color.white);
        m.drawString(s, x, y);
        m.dispose();
        int[] a = new int[w * h];
        for (int yy = 0; yy < h; yy++)
            for (int xx = 0; xx < w; xx++) a[yy * w + xx] = mask.getRGB(xx, yy) >>> 24;
        for (int yy = 0; yy < h; yy++) {
            for (int xx = 0; xx < w; xx++) {
                int af = a[yy * w + xx], ao = 0;
                if (line != -1) {
                    // Outline alpha is the largest mask alpha in the 3x3 neighbourhood, a
                    // one-pixel dilation of the text.
                    for (int dy = -1; dy <= 1; dy++)
                        for (int dx = -1; dx <= 1; dx++) {
                            int X = xx + dx, Y = yy + dy;
                            if (X >= 0 && Y >= 0 && X < w && Y < h && a[Y * w + X] > ao) ao = a[Y * w + X];
                        }
                }
                // Fill over outline: af 128 and ao 255 give A = 128 + 255 * 127 / 255 = 255.
                int A = af + ao * (255 - af) / 255;
                // Fully transparent pixels are cleared and skip the division by A.
                if (A == 0) { im.setRGB(xx, yy, 0); continue; }
                int rgb = 0;
                for (int sh = 16; sh >= 0; sh -= 8) {
                    int cf = (fill >> sh) & 255, co = line == -1 ? 0 : (line >> sh) & 255;
                    // Each channel is the alpha-weighted mix of fill and outline colours divided
                    // by A, giving a non-premultiplied value.
                    int v = (cf * af + co * ao * (255 - af) / 255) / A;
                    rgb |= v << sh;
                }
                im.setRGB(xx, yy, A << 24 | rgb);
            }
        }
    }

    /**
     * Renders CHARS in font into frame slots first, first + 1, ... (characters without ink get
     * no frame). Returns per character advance, x offset, y offset, tile id + 1 (0 = none), and
     * at [n * 4] the font height.
     */
    static int[] glyphSet(Font font, int fill, int line, int first, int n, boolean capsCentred) {
        // The 1x1 image only supplies a Graphics2D with the same hints, for reading metrics.
        BufferedImage probe = image(1, 1);
        Graphics2D pg = gfx(probe);
        pg.setFont(font);
        FontMetrics m = pg.getFontMetrics();
        // The cell: from top to top + height; capital letters sit on the baseline.
        int ascent = m.getAscent(), height, top;
        if (capsCentred) {
            // Tile letters: the cell is the capital height, so a centred cell centres the
            // letter; accents reach above it.
            int cap = (int) Math.round(font.createGlyphVector(pg.getFontRenderContext(), "H")
                .getVisualBounds().getHeight());
            // With cap 13 and ascent 17, height is 15 and top is 3: one row of margin above the
            // capital's top and one at the baseline.
            height = cap + 2;
            top = ascent - cap - 1;
        } else {
            // Otherwise the cell is the full line height less one, starting at row 1.
            height = ascent + m.getDescent() - 1;
            top = 1;
        }
        // An outline widens each advance by one pixel.
        int pad = line == -1 ? 0 : 1;
        int[] r = new int[n * 4 + 1];
        int slot = first;
        for (int i = 0; i < n; i++) {
            char ch = CHARS.charAt(i);
            int adv = m.charWidth(ch) + pad;
            r[i * 4] = adv;
            // A 4 px margin on every side keeps outlines and overhanging ink inside the image; the
            // offsets subtract it again.
            int w = adv + 8, h = ascent + m.getDescent() + 8;
            BufferedImage im = image(w, h);
            Graphics2D g = gfx(im);
            g.setFont(font);
            outlined(im, g, String.valueOf(ch), 4, 4 + ascent, fill, line);
            g.dispose();
            // x1 stays -1 for a character with no ink, such as space, which then keeps offsets and
            // tile id 0 and uses no slot.
            int x0 = w, y0 = h, x1 = -1, y1 = -1;
            for (int y = 0; y < h; y++)
                for (int x = 0; x < w; x++)
                    if ((im.getRGB(x, y) >>> 24) != 0) {
                        if (x < x0) x0 = x;
                        if (x > x1) x1 = x;
                        if (y < y0) y0 = y;
                        if (y > y1) y1 = y;
                    }
            if (x1 < 0) continue;
            put(slot, im.getSubimage(x0, y0, x1 - x0 + 1, y1 - y0 + 1));
            r[i * 4 + 1] = x0 - 4;
            // The y offset is measured from the cell top: ink top - margin - top.
            r[i * 4 + 2] = y0 - 4 - top;
            // Stored as slot + 1, so 0 can mean no frame.
            r[i * 4 + 3] = slot + 1;
            slot++;
        }
        r[n * 4] = height;
        return r;
    }
}
