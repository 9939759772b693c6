/*
 * Loads a glyph sheet image and a ".fnt" resource (a charset string followed by sprite pack data),
 * then measures, wraps and draws text in which '|' marks a line break. drawString uses
 * measureHeight and measureSegment to apply the anchor, skips lines above the clip, and draws each
 * glyph by clipping to its cell of the shared image. wrapText turns spaces into '|' so lines fit a
 * width, and keeps its last result. indexOfChar maps each character to a glyph index in group 0
 * and falls back to the opposite letter case.
 */
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class BitmapFont extends SpritePack {
    private String charset;
    /**
     * letterSpacing is added after every glyph and every space in all measuring and drawing.
     */
    private int spaceWidth, letterSpacing = 0, cachedWrapWidth;
    int lineHeight;
    private String cachedText;
    private char[] cachedChars;
    int ascent;

    public BitmapFont(String aPath, int aHeight) {
        try {
            // A failed image load is ignored, and the metrics are still read.
            image = Image.createImage("/" + aPath + ".png");
        } catch (Exception e) {
        }
        load(aPath);
    }

    public final void load(String aPath) {
        try {
            InputStream is = getClass().getResourceAsStream("/" + aPath + ".fnt");
            DataInputStream dis = new DataInputStream(is);
            charset = dis.readUTF();
            readPack(dis);
            dis.close();
        } catch (Exception e) {
        }
        // ascent is the largest originY plus height over all glyphs; spaceWidth is the largest
        // originX plus width, then halved, so a widest extent of 8 gives a space of 4.
        hasFixedSize = true;
        for (int i = 0; i < framesPerGroup; i++) {
            ascent = Math.max(ascent, originY[0][i] + heights[0][i]);
            spaceWidth = Math.max(spaceWidth, originX[0][i] + widths[0][i]);
        }
        // Lines are one pixel taller than the tallest glyph.
        lineHeight = ascent + 1;
        spaceWidth = spaceWidth >> 1;
    }

    final void drawString(Graphics g, String text, int x, int y, int anchor) {
        char[] chars = text.toCharArray();
        int i, y0, charWidth = 0, charHeight, n = chars.length, clientX = x, ox = g.getClipX(), oy = g.getClipY(), ow = g.getClipWidth(), oh = g.getClipHeight(), cx1 = ox + ow, cy1 = oy + oh;

        if ((anchor & Graphics.VCENTER) != 0) {
            y -= measureHeight(chars) >> 1;
        } else if ((anchor & Graphics.BOTTOM) != 0) {
            y -= measureHeight(chars);
        } else if ((anchor & Graphics.BASELINE) != 0) {
            // BASELINE moves the text up by its height less one ascent: two lines with ascent 9
            // and lineHeight 10 give 20 - 9 = 11.
            y -= measureHeight(chars);
            y += ascent;
        }
        // Skips lines whose bottom is above the clip top, so i stops just after the break that
        // brings a line into view.
        for (i = 0; y + ascent < oy && i < n; i++) {
            if (chars[i] == '|') y += lineHeight;
        }
        if ((anchor & Graphics.HCENTER) != 0) {
            x -= measureSegment(chars, i) >> 1;
        } else if ((anchor & Graphics.RIGHT) != 0) {
            x -= measureSegment(chars, i);
        }
        for (; i < n; i++) {
            if (chars[i] == '|') {
                x = clientX;
                y += lineHeight;
                // Stops once a line starts below the clip bottom.
                if (y > cy1) break;
                if ((anchor & Graphics.HCENTER) != 0) {
                    x -= measureSegment(chars, i + 1) >> 1;
                } else if ((anchor & Graphics.RIGHT) != 0) {
                    x -= measureSegment(chars, i + 1);
                }
                continue;
            }

            if (chars[i] == ' ') {
                charWidth = spaceWidth;
            } else {
                if (x < cx1) {
                    int id = indexOfChar(chars[i]);
                    if (id >= 0) {
                        charWidth = widths[0][id];
                        // Glyphs wholly left of the clip are not drawn, but x still advances past
                        // them.
                        if (x > -charWidth && x + charWidth > ox) {
                            y0 = originY[0][id];
                            charHeight = heights[0][id];
                            // The clip is reset to the caller's clip before each glyph is
                            // narrowed, so only this glyph's cell of the sheet is shown.
                            g.setClip(ox, oy, ow, oh);
                            g.clipRect(x, y + y0, charWidth, charHeight);
                            g.drawImage(image, x - srcX[0][id], y + y0 - srcY[0][id], Graphics.TOP | Graphics.LEFT);
                        }
                    }
                } else {
                    // rest of this line lies past the clip; skip to the line break
                    while (i + 1 < n) {
                        if (chars[i + 1] == '|') break;
                        i++;
                    }
                }
            }
            x += charWidth + letterSpacing;
        }
        // Restores the caller's clip.
        g.setClip(ox, oy, ow, oh);
    }

    final char[] wrapText(String aText, int limit) {
        // A cache hit needs the same text and the same limit, and it returns the same array as the
        // earlier call.
        if (aText.equals(cachedText) && cachedWrapWidth == limit) {
            return cachedChars;
        }
        int width = 0, wordWidth, n = aText.length(), wordEnd;
        char[] chars = aText.toCharArray();
        for (int i = 0; i < n; i++) {
            if (chars[i] == ' ') {
                // measure the next word
                wordWidth = 0;
                wordEnd = i + 1;
                // Measuring stops once the line would overflow, since that is enough to decide on
                // a break.
                while (wordEnd < n && chars[wordEnd] != ' ' && chars[wordEnd] != '|' && width + wordWidth <= limit) {
                    int id = indexOfChar(chars[wordEnd]);
                    // Characters not in the charset are measured as glyph 0.
                    wordWidth += widths[0][id < 0 ? 0 : id] + letterSpacing;
                    wordEnd++;
                }
                // With limit 50, width 40, a space of 3, no letter spacing and a 10-pixel next
                // word, 53 > 50, so this space becomes a break.
                if (width + wordWidth + spaceWidth + letterSpacing > limit) {
                    // insert a line break
                    chars[i] = '|';
                } else {
                    // measure spaces between words
                    width += spaceWidth + letterSpacing;
                }
            }
            // measure symbol width
            if (chars[i] != '|' && chars[i] != ' ') {
                int id = indexOfChar(chars[i]);
                width += widths[0][id < 0 ? 0 : id] + letterSpacing;
            } else if (chars[i] == '|') {
                // Each break, inserted or already in the text, starts a new line width at zero.
                width = 0;
            }
        }

        cachedText = aText;
        cachedChars = chars;
        cachedWrapWidth = limit;
        return chars;
    }

    /**
     * Sums widths from aLeft up to the next '|' or the end of the array.
     */
    private int measureSegment(char[] aChars, int aLeft) {
        int n = aChars.length, width = 0, id, charWidth;
        for (; aLeft < n; aLeft++) {
            if (aChars[aLeft] == ' ') {
                charWidth = spaceWidth;
            } else if (aChars[aLeft] == '|') {
                return width;
            } else {
                id = indexOfChar(aChars[aLeft]);
                charWidth = widths[0][(id < 0) ? 0 : id];
            }
            width += charWidth + letterSpacing;
        }
        return width;
    }

    final int measureLine(String aText) {
        return measureSegment(aText.toCharArray(), 0);
    }

    public final int measureWidth(String aText) {
        int maxWidth = 0, endIndex = 0, n = aText.length();
        // The first line is measured here, and the loop measures the line after each '|'.
        maxWidth = measureSegment(aText.toCharArray(), 0);

        endIndex = aText.indexOf('|');
        while (endIndex >= 0 && endIndex < n) {
            maxWidth = Math.max(maxWidth, measureSegment(aText.toCharArray(), endIndex + 1));
            endIndex = aText.indexOf('|', endIndex + 1);
        }
        return maxWidth;
    }

    final int measureHeight(char[] aChars) {
        // Text with no '|' is one line high, and each '|' adds a line.
        int n = aChars.length, height = lineHeight;
        for (int i = 0; i < n; i++) {
            if (aChars[i] == '|') {
                height += lineHeight;
            }
        }
        return height;
    }

    /**
     * Tries an exact match first, then the opposite case, and returns -1 if neither is in the
     * charset.
     */
    private int indexOfChar(char ch) {
        int index = charset.indexOf(ch);
        if (index >= 0) {
            return index;
        }
        if (Character.isLowerCase(ch)) {
            return charset.indexOf(Character.toUpperCase(ch));
        }
        if (Character.isUpperCase(ch)) {
            return charset.indexOf(Character.toLowerCase(ch));
        }
        return index;
    }
}
