/*
 * Checks Chance's static helpers. It covers random rolls and their bounds, a rectangle test that
 * includes the left and top edges only, box overlap where shared edges do not count, a facing area
 * in each direction, and wrapped text drawing. The last test starts the phone's graphics if no
 * game world exists yet, then reads back the strings that Phone.TextGraphics recorded.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;

public class ChanceTest {
    @Test
    public void rollsStayInTheirBounds() {
        // lo and hi show that both 3 and 5 come up within 1000 draws, so randomBetween includes
        // its upper bound.
        boolean lo = false, hi = false;
        for (int i = 0; i < 1000; i++) {
            // Each of the three must be false on every draw: chance 0 or below never succeeds, and
            // roll(0, 5) never does.
            assertFalse(Chance.chance(0) || Chance.chance(-5) || Chance.roll(0, 5));
            assertTrue(Chance.chance(100) && Chance.roll(5, 5));
            int n = Chance.randomInt(3);
            int r = Chance.randomBetween(3, 5);
            assertTrue(n >= 0 && n < 3 && r >= 3 && r <= 5);
            lo |= r == 3;
            hi |= r == 5;
        }
        assertTrue(lo && hi);
        // The results for a zero bound and a negative bound are checked through their sum.
        assertEquals(0, Chance.randomInt(0) + Chance.randomInt(-4));
    }

    @Test
    public void pointInRectTakesLeftAndTopNotRightAndBottom() {
        // The last four arguments act as left 10, top 20, right 30, bottom 40, so the corner (29,
        // 39) is inside.
        assertTrue(Chance.pointInRect(10, 20, 10, 20, 30, 40) && Chance.pointInRect(29, 39, 10, 20, 30, 40));
        assertFalse(Chance.pointInRect(30, 20, 10, 20, 30, 40) || Chance.pointInRect(10, 40, 10, 20, 30, 40));
        assertFalse(Chance.pointInRect(9, 20, 10, 20, 30, 40) || Chance.pointInRect(10, 19, 10, 20, 30, 40));
    }

    @Test
    public void boxesThatOnlyTouchDoNotOverlap() {
        // Boxes are {left, top, right, bottom}. Each touching box shares one edge with a, such as
        // right 10 against left 10.
        short[] a = {0, 0, 10, 10};
        short[][] touching = {{10, 0, 20, 10}, {-10, 0, 0, 10}, {0, 10, 10, 20}, {0, -10, 10, 0}};
        for (int i = 0; i < touching.length; i++) {
            assertFalse("case " + i, Chance.overlaps(a, touching[i]));
        }
        // An overlap of a single pixel (9..10) counts, and so does a box lying wholly inside,
        // whichever argument comes first.
        assertTrue(Chance.overlaps(a, new short[] {9, 9, 20, 20}) && Chance.overlaps(new short[] {2, 2, 3, 3}, a));
    }

    @Test
    public void facingAreaLiesAheadInEachDirection() {
        // angle, px, py, inside; from (100, 100), 10 wide, 20 long
        int[][] cases = {
            {0, 119, 95, 1}, {0, 120, 100, 0}, {0, 99, 100, 0}, {0, 110, 105, 0},
            {64, 104, 119, 1}, {64, 100, 99, 0}, {64, 100, 120, 0}, {320, 100, 110, 1},
            {128, 80, 104, 1}, {128, 100, 100, 0}, {128, 79, 100, 0},
            {192, 95, 80, 1}, {192, 100, 100, 0}, {192, 94, 90, 0},
        };
        // An angle of 0 faces +x, 64 faces +y, 128 faces -x and 192 faces -y; 320 wraps round to
        // 64. The area reaches 20 px ahead and 5 px to each side, so at angle 0 it covers x
        // 100..119 and y 95..104. Facing 128 or 192, the start point itself lies outside.
        for (int i = 0; i < cases.length; i++) {
            int[] c = cases[i];
            assertEquals("case " + i, c[3] == 1, Chance.inFacingArea(c[0], 100, 100, 10, 20, c[1], c[2]));
        }
    }

    @Test
    public void wrappedTextSplitsAtAmpersandsAndWrapsToTheWidth() {
        if (CMIDlet.gameWorld == null) {
            Phone.start(); // the phone's graphics
        }
        Phone.TextGraphics g = new Phone.TextGraphics(Image.createImage(240, 320).getGraphics());
        Font font = g.getFont();
        int h = font.getHeight();
        int w = font.stringWidth("aaa");
        // Each ampersand ends a line, so "a&&b&" draws "a", "" and "b". The trailing ampersand
        // adds no fourth line.
        assertEquals(3 * h, Chance.drawWrappedText(g, "a&&b&", 0, new int[] {0, 0, 0, 240, 320}, Graphics.TOP | Graphics.LEFT));
        // A width of exactly "aaa" fits three characters, giving two lines.
        assertEquals(2 * h, Chance.drawWrappedText(g, "aaaaaa", 0, new int[] {0, 0, 0, w, 320}, Graphics.TOP | Graphics.LEFT));
        // One pixel narrower fits two characters, giving three lines of "aa".
        assertEquals(3 * h, Chance.drawWrappedText(g, "aaaaaa", 0, new int[] {0, 0, 0, w - 1, 320}, Graphics.TOP | Graphics.LEFT));
        // When a single character is wider than the box, each character still takes a line of its
        // own.
        assertEquals(2 * h, Chance.drawWrappedText(g, "ab", 0, new int[] {0, 0, 0, 1, 320}, Graphics.TOP | Graphics.LEFT));
        assertEquals("[a, , b, aaa, aaa, aa, aa, aa, a, b]", g.strings.toString());
        assertEquals(240, g.getClipWidth()); // the clip is given back
    }
}
