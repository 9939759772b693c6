/*
 * Renders printable ASCII without '|' plus codes 0xA1 to 0xFF (93 + 95 = 188 glyphs) from a
 * TrueType font into 40×40 ink masks. Tall glyphs are pushed down until no ink lies above row 17.
 * Each glyph's columns are measured, and the lowest ink row of all glyphs sets one shared cell
 * height. Cells are packed left to right in rows on a 256-px sheet, painted as fill with an
 * eight-neighbour outline, and saved as a PNG. A binary table with the character string and one
 * source rectangle per glyph, in the same order, goes to font.fnt.
 */
import java.awt.*;
import java.awt.image.BufferedImage;
import java.io.*;
import javax.imageio.ImageIO;

/** Writes font.png (white glyphs, black 1px outline, transparent) and font.fnt (BitmapFont). */
public class MakeFont {
    /**
     * Arguments: output directory, optional point size (default 9), and an optional font file name
     * looked up in the fixed DejaVu directory.
     */
    public static void main(String[] a) throws Exception {
        String out = a[0];
        float size = a.length > 1 ? Float.parseFloat(a[1]) : 9f;
        String ttf = a.length > 2 ? a[2] : "DejaVuSans-Bold.ttf";
        int fill = 0xFFFFFFFF, edge = 0xFF000000;
        StringBuilder cs = new StringBuilder();
        for (char c = 33; c < 127; c++) if (c != '|') cs.append(c);
        for (char c = 0xA1; c <= 0xFF; c++) cs.append(c);
        Font f = Font.createFont(Font.TRUETYPE_FONT, new File("/usr/share/fonts/truetype/dejavu/" + ttf)).deriveFont(size);
        int n = cs.length(), S = 40, top = 17, bot = -1; // rows 17..: cell 13 px high with outline
        boolean[][][] ink = new boolean[n][][];
        int[] x0 = new int[n], x1 = new int[n];
        for (int i = 0; i < n; i++) {
            ink[i] = render(f, cs.charAt(i), S);
            // accented capitals reach above the top row: drop the gap row under the accent
            // (or the accent's top row) and move the accent down
            for (boolean[][] g = ink[i]; rowTop(g) < top; ) {
                int r = rowTop(g) + 1;
                while (r < 22 && rowTop(new boolean[][] {g[r]}) == 0) r++;
                for (int y = r < 22 ? r : rowTop(g); y > 0; y--) g[y] = g[y - 1];
                g[0] = new boolean[S];
            }
            x0[i] = S; x1[i] = -1;
            for (int y = 0; y < S; y++)
                for (int x = 0; x < S; x++)
                    if (ink[i][y][x]) { x0[i] = Math.min(x0[i], x); x1[i] = Math.max(x1[i], x); bot = Math.max(bot, y); }
            // Column 8 is the x origin that render draws at.
            if (x1[i] < 0) { x0[i] = 8; x1[i] = 8; } // empty glyph (soft hyphen): 3 px wide
        }
        // Ink rows top..bot plus one outline row above and below; with bot 27 the height is 13.
        int h = bot - top + 3, maxW = 0, px = 0, py = 0, W = 256;
        int[] sx = new int[n], sy = new int[n], w = new int[n];
        for (int i = 0; i < n; i++) {
            // Ink width x1 - x0 + 1 plus one outline column on each side.
            w[i] = x1[i] - x0[i] + 3;
            maxW = Math.max(maxW, w[i]);
            // A glyph that would cross the 256-px edge starts a new row h pixels lower.
            if (px + w[i] > W) { px = 0; py += h; }
            sx[i] = px; sy[i] = py; px += w[i];
        }
        BufferedImage img = new BufferedImage(W, py + h, BufferedImage.TYPE_INT_ARGB);
        for (int i = 0; i < n; i++)
            for (int y = 0; y < h; y++)
                for (int x = 0; x < w[i]; x++) {
                    // The cell starts one pixel left of x0 and one above top, so the outline ring
                    // fits inside it.
                    int gx = x0[i] - 1 + x, gy = top - 1 + y, c = 0;
                    if (ink[i][gy][gx]) c = fill;
                    else for (int dy = -1; dy <= 1; dy++)
                        for (int dx = -1; dx <= 1; dx++)
                            if (ink[i][gy + dy][gx + dx]) c = edge;
                    img.setRGB(sx[i] + x, sy[i] + y, c);
                }
        ImageIO.write(img, "png", new File(out, "font.png"));
        DataOutputStream d = new DataOutputStream(new FileOutputStream(new File(out, "font.fnt")));
        // Character i of this string belongs to glyph record i below.
        d.writeUTF(cs.toString());
        // .pck body: fixed size (w, h), n frames in one group; record srcX, srcY, w, h, originY, originX
        d.write(new byte[] {(byte) maxW, (byte) h, (byte) n, 1});
        for (int i = 0; i < n; i++) {
            d.writeShort(sx[i]); d.writeShort(sy[i]);
            d.write(new byte[] {(byte) w[i], (byte) h, 0, 0});
        }
        d.close();
        System.out.println("font: " + n + " glyphs, height " + h + ", max width " + maxW);
    }

    static boolean[][] render(Font f, char c, int S) {
        // A white glyph on a black grey image, with the baseline at (8, 26); a sample above 127
        // counts as ink.
        BufferedImage bi = new BufferedImage(S, S, BufferedImage.TYPE_BYTE_GRAY);
        Graphics2D g = bi.createGraphics();
        g.setFont(f);
        g.setColor(Color.WHITE);
        g.drawString(String.valueOf(c), 8, 26);
        boolean[][] ink = new boolean[S][S];
        for (int y = 0; y < S; y++)
            for (int x = 0; x < S; x++) ink[y][x] = bi.getRaster().getSample(x, y, 0) > 127;
        return ink;
    }

    /**
     * A one-row array therefore gives 0 when that row has ink; 99 means no ink, so blank glyphs
     * skip the shifting loop.
     */
    static int rowTop(boolean[][] ink) {
        for (int y = 0; y < ink.length; y++) for (boolean b : ink[y]) if (b) return y;
        return 99;
    }
}
