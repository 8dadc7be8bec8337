/*
 * Static helpers shared by the game: one Random for dice rolls, integer trigonometry on a 256-step
 * circle read from quarter-wave lookup tables, rectangle and facing-box hit tests, and MIDP
 * Graphics helpers for outlined text, wrapped text, gradients and translucent fills. Every method
 * is stateless apart from the shared generator.
 */
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class Chance {
    /**
     * A single generator feeds every random helper below, so callers on different threads draw
     * from one sequence.
     */
    private static final Random random = new Random();
    // sin of 0..64 (a quarter turn of 256) times 1024
    private static final short[] sines = new short[] {0, 25, 50, 75, 100, 125, 150, 175, 200, 224, 249, 273, 297, 321, 345, 369, 392, 415, 438, 460, 483, 505, 526, 548, 569, 590, 610, 630, 650, 669, 688, 706, 724, 742, 759, 775, 792, 807, 822, 837, 851, 865, 878, 891, 903, 915, 926, 936, 946, 955, 964, 972, 980, 987, 993, 999, 1004, 1009, 1013, 1016, 1019, 1021, 1023, 1024, 1024};
    // angle of atan(k / 32) for k = 0..32
    private static final byte[] arcTangents = new byte[] {0, 1, 3, 4, 5, 6, 8, 9, 10, 11, 12, 13, 15, 16, 17, 18, 19, 20, 21, 22, 23, 24, 25, 25, 26, 27, 28, 29, 29, 30, 31, 31, 32};

    public static int randomInt(int n) {
        if (n <= 0) {
            return 0;
        }
        // The unsigned shift clears the sign bit so the remainder lands in 0..n-1; with n = 6 the
        // result is 0..5, and n <= 0 returns 0 instead of dividing by zero.
        return (random.nextInt() >>> 1) % n;
    }

    public static int randomBetween(int lo, int hi) {
        // Both ends are inclusive: randomBetween(3, 5) calls randomInt(3) and returns 3, 4 or 5.
        return lo + randomInt(hi - lo + 1);
    }

    public static boolean chance(int percent) {
        // A percent of 100 or more is always true because randomInt(100) stays below 100, and 0 or
        // less is always false.
        return percent > 0 && randomInt(100) < percent;
    }

    public static boolean roll(int n, int outOf) {
        // roll(1, 4) is true only when randomInt gives 0, so one time in four; if outOf <= 0,
        // randomInt returns 0 and any n > 0 succeeds.
        return randomInt(outOf) < n;
    }

    public static boolean pointInRect(int x, int y, int left, int top, int right, int bottom) {
        // Half-open test: the left and top edges count, the right and bottom edges do not.
        return left <= x && x < right && top <= y && y < bottom;
    }

    public static boolean overlaps(short[] a, short[] b) {
        // Both arrays are {left, top, right, bottom}; the strict comparisons mean rectangles that
        // only share an edge do not overlap.
        return a[0] < b[2] && b[0] < a[2] && a[1] < b[3] && b[1] < a[3];
    }

    // Box reaching length ahead of (x, y) in the facing direction, width wide and centred on the facing line.
    public static boolean inFacingArea(int angle, int x, int y, int width, int length, int px, int py) {
        // Only the exact angles 64, 128 and 192 choose their own box; any other angle uses the
        // right-facing box. Facing down (64) from (100, 100) with width 10 and length 30, the box
        // is x 95..105, y 100..130.
        int half = width >> 1;
        switch (angle & 255) {
        case 64:
            return pointInRect(px, py, x - half, y, x - half + width, y + length);
        case 128:
            return pointInRect(px, py, x - length, y - half, x, y - half + width);
        case 192:
            return pointInRect(px, py, x - half, y - length, x - half + width, y);
        default:
            return pointInRect(px, py, x, y - half, x + length, y - half + width);
        }
    }

    public static boolean isNear(int x1, int y1, int x2, int y2) {
        // This is a square test, not a circle: with 16-pixel tiles the points must be within 8
        // pixels on each axis.
        int near = TileMap.tileWidth() >> 1;
        return Math.abs(x1 - x2) <= near && Math.abs(y1 - y2) <= near;
    }

    public static void offsetRect(short[] rect, int dx, int dy) {
        // Both corners move, so width and height stay the same; each sum is truncated to a short.
        rect[0] = (short)(rect[0] + dx);
        rect[1] = (short)(rect[1] + dy);
        rect[2] = (short)(rect[2] + dx);
        rect[3] = (short)(rect[3] + dy);
    }

    // 0 = right, 64 = down, 128 = left, 192 = up
    public static int angleOf(int dx, int dy) {
        // The smaller component times 32 over the larger one indexes arcTangents, which keeps the
        // index within 0..32. For dx = 10, dy = -10 the index is 32, giving 32, and then 256 - 32
        // = 224 (up-right).
        int ax = Math.abs(dx);
        int ay = Math.abs(dy);
        int angle;
        if (ax >= ay) {
            // When dx and dy are both zero, the ax == 0 guard returns angle 0 instead of dividing
            // by zero.
            angle = ax == 0 ? 0 : arcTangents[ay * 32 / ax];
        } else {
            // For steep vectors the angle is measured back from straight down: dx = 0, dy = 5
            // gives 64 - 0 = 64.
            angle = 64 - arcTangents[ax * 32 / ay];
        }
        if (dx < 0) {
            // Mirrors the angle across the vertical axis for vectors pointing left.
            angle = 128 - angle;
        }
        if (dy < 0) {
            // Screen y grows downward, so vectors with dy < 0 get angles above 128.
            angle = 256 - angle;
        }
        // The mask folds 256 back to 0. For dx = 100, dy = -1 the index is 0, then 256 - 0 = 256,
        // which becomes 0.
        return angle & 255;
    }

    private static int sin(int angle) {
        // The 65-entry table covers one quarter. Angles 65..128 read it backward, and 129..255
        // read it negated: sin(192) = -sines[64] = -1024.
        angle &= 255;
        if (angle <= 64) {
            return sines[angle];
        } else if (angle <= 128) {
            return sines[128 - angle];
        } else if (angle <= 192) {
            return -sines[angle - 128];
        }
        return -sines[256 - angle];
    }

    public static int offsetX(int distance, int angle) {
        // Cosine is sine shifted a quarter turn, and the division truncates toward zero.
        // offsetX(100, 0) = 100 and offsetX(100, 128) = -100.
        return distance * sin(angle + 64) / 1024;
    }

    public static int offsetY(int distance, int angle) {
        // offsetY(100, 64) = 100 * 1024 / 1024 = 100, which is straight down on screen.
        return distance * sin(angle) / 1024;
    }

    public static void drawOutlinedString(Graphics g, String s, int x, int y, int anchor, int color, int outlineColor) {
        // Four copies shifted one pixel in outlineColor are drawn first, then the text goes on
        // top; g is left set to color.
        g.setColor(outlineColor);
        g.drawString(s, x - 1, y, anchor);
        g.drawString(s, x + 1, y, anchor);
        g.drawString(s, x, y - 1, anchor);
        g.drawString(s, x, y + 1, anchor);
        g.setColor(color);
        g.drawString(s, x, y, anchor);
    }

    // rect = {id, x, y, w, h}
    public static void drawTextBox(Graphics g, Font font, String s, int[] rect) {
        // The caller's font is saved here and restored afterwards.
        Font previous = g.getFont();
        g.setFont(font);
        // Centred at x + w / 2, and vertically by (h - font height) / 2. For rect {id, 0, 0, 100,
        // 30} and a 12-pixel font, the text is drawn at (50, 9), red on a black outline.
        drawOutlinedString(g, s, rect[1] + rect[3] / 2, rect[2] + (rect[4] - font.getHeight()) / 2, Graphics.HCENTER | Graphics.TOP, 0xFF0000, 0);
        g.setFont(previous);
    }

    // Lines are split at '&' and wrapped to rect[3]; drawn clipped to the rect. Returns the height of all lines.
    public static int drawWrappedText(Graphics g, String text, int yOffset, int[] rect, int anchor) {
        Font font = g.getFont();
        int lineHeight = font.getHeight();
        int x = (anchor & Graphics.HCENTER) != 0 ? rect[1] + rect[3] / 2 : rect[1];
        // clipRect can only narrow the clip, so the caller's clip is saved here and restored at
        // the end.
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipW = g.getClipWidth();
        int clipH = g.getClipHeight();
        g.clipRect(rect[1], rect[2], rect[3], rect[4]);
        int length = text.length();
        int lines = 0;
        int lineStart = 0;
        for (int i = 0; i <= length; ++i) {
            boolean end = i == length || text.charAt(i) == '&';
            // Character i stays on the line while the width through i fits rect[3]. The i ==
            // lineStart case keeps at least one character per line, even when it is wider than the
            // box.
            if (!end && (i == lineStart || font.substringWidth(text, lineStart, i - lineStart + 1) <= rect[3])) {
                continue;
            }
            // A trailing '&' does not add an empty last line: "abc&" draws one line. Empty text
            // still draws one empty line and returns one line height.
            if (i == length && lineStart == length && lines > 0) {
                break;
            }
            g.drawString(text.substring(lineStart, i), x, rect[2] + yOffset + lines * lineHeight, anchor);
            ++lines;
            // An '&' break skips the '&' itself, while a width break starts the next line with
            // character i.
            lineStart = end ? i + 1 : i;
        }
        g.setClip(clipX, clipY, clipW, clipH);
        // The height counts every line, including lines the clip hid below the rect.
        return lines * lineHeight;
    }

    // Gradient from color1 to color2, top to bottom (vertical) or left to right.
    public static void drawPanel(Graphics g, int[] rect, int color1, int color2, boolean vertical) {
        // One one-pixel stripe per row or column, with each channel interpolated by i / steps; the
        // last stripe stops one step short of color2. From 0 to 255 over 4 rows, red goes 0, 63,
        // 127, 191.
        int steps = vertical ? rect[4] : rect[3];
        for (int i = 0; i < steps; ++i) {
            int r = (color1 >> 16 & 255) + ((color2 >> 16 & 255) - (color1 >> 16 & 255)) * i / steps;
            int gr = (color1 >> 8 & 255) + ((color2 >> 8 & 255) - (color1 >> 8 & 255)) * i / steps;
            int b = (color1 & 255) + ((color2 & 255) - (color1 & 255)) * i / steps;
            g.setColor(r, gr, b);
            if (vertical) {
                g.fillRect(rect[1], rect[2] + i, rect[3], 1);
            } else {
                g.fillRect(rect[1] + i, rect[2], 1, rect[4]);
            }
        }
    }

    public static void fillTranslucentRect(Graphics g, int x, int y, int w, int h, int argb) {
        // drawRGB with processAlpha true blends the top byte of argb, and one row buffer is reused
        // for all h rows.
        int[] row = new int[w];
        for (int i = 0; i < w; ++i) {
            row[i] = argb;
        }
        for (int j = 0; j < h; ++j) {
            g.drawRGB(row, 0, w, x, y + j, w, 1, true);
        }
    }

    public static String padNumber(int value, int radix, int width, char pad) {
        // Pads only on the left and never truncates: padNumber(255, 16, 4, '0') gives "00ff".
        StringBuffer buffer = new StringBuffer(Integer.toString(value, radix));
        while (buffer.length() < width) {
            buffer.insert(0, pad);
        }
        return buffer.toString();
    }

    public static void reset(Vector cache) {
        cache.removeAllElements();
    }
}
