import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.microemu.app.Headless;

// Test helper: the phone. Starts CMIDlet in MicroEmulator (headless, RMS in memory) as the host does, stops
// GameWorld's own 70 ms thread and runs its ticks one by one, with key presses as the device sends them.
public class Phone {
    /**
     * The negative codes keyPressed gets for the arrows, the centre key and the soft keys. Digit
     * keys are passed as their characters, as in press('5').
     */
    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;
    /**
     * The emulator is started once per JVM. Later starts restart the MIDlet inside the running
     * emulator.
     */
    private static boolean launched;

    // A new game world, as the MIDlet makes it at start (or after a restart).
    public static GameWorld start() {
        if (!launched) {
            launched = true;
            Headless.main(new String[] {"--usesystemclassloader", "--resizableDevice", "240", "320", "CMIDlet"});
            // Waits at most 200 × 50 ms = 10 s for the MIDlet to build its world. Past that, start
            // returns whatever CMIDlet.gameWorld holds, which may be null.
            for (int i = 0; i < 200 && CMIDlet.gameWorld == null; i++) {
                sleep();
            }
        } else {
            // The old world's thread is stopped before the restart, so it cannot tick alongside
            // the new world.
            GameWorld.shutdown();
            // Cleared so that the world returned is the one this startApp builds, not the previous
            // one.
            CMIDlet.gameWorld = null;
            if (CMIDlet.midlet == null) {
                new CMIDlet(); // the MIDlet ended (exitGame): launched anew, as the emulator does
            }
            CMIDlet.midlet.startApp();
        }
        // Runs after both branches, so no world returned from here has its 70 ms thread running.
        // Time advances only through tick().
        GameWorld.shutdown();
        // Clears key state an earlier test may have left, so one test's keys do not reach the
        // next.
        KeyState.reset();
        return CMIDlet.gameWorld;
    }

    // A fresh start, then 踏入江湖: the hero of a new game.
    public static PlayerHero newGame() {
        start();
        return fromMenu();
    }

    // From the main menu (title pages painted through) to 踏入江湖, the entry drawn five times (its outline), and fire.
    public static PlayerHero fromMenu() {
        // Five draws of the entry split the joined text into 6 pieces. Every string ends in '\n',
        // so no piece is an empty trailing one. The first 14 rounds only paint, letting the title
        // pages pass. After that each round presses down, for at most 30 rounds.
        for (int i = 0; i < 30 && screenText().split("\u8e0f\u5165\u6c5f\u6e56").length < 6; i++) {
            if (i >= 14) {
                press(DOWN);
            }
        }
        press(FIRE);
        return GameWorld.player;
    }

    // From play: the left soft key opens the game menu; down until the entry is the selected one (drawn white), fire.
    public static void gameMenu(final String entry) {
        press(SOFT_LEFT);
        // An array, so the anonymous Graphics below can set the flag.
        final boolean[] selected = {false};
        for (int i = 0; i < 6 && !selected[0]; i++) {
            CMIDlet.gameWorld.paint(new TextGraphics(Image.createImage(240, 320).getGraphics()) {
                public void drawString(String s, int x, int y, int anchor) {
                    // Replaces the recording drawString, so nothing is drawn or kept. getColor
                    // reads the colour currently set on the wrapped Graphics.
                    selected[0] |= s.equals(entry) && getColor() == 0xffffff;
                }
            });
            // Down is pressed only while the entry is not yet white. A selected entry is fired at
            // once, and at most 5 downs are tried.
            if (!selected[0]) {
                press(DOWN);
            }
        }
        press(FIRE);
    }

    // Key 5 from 14 px left of the actor until it is dead (state 8).
    public static void attackUntilDead(Sprite e) {
        // Gives up after 60 rounds even if the actor never reaches state 8.
        for (int i = 0; i < 60 && e.stats[3] != 8; i++) {
            // Set again each round at the actor's current position, so a knock-back never carries
            // it out of reach.
            GameWorld.player.setPosition((short) (e.stats[8] - 14), e.stats[9]);
            press('5');
            ticks(2);
        }
    }

    public static void ticks(int n) {
        for (int i = 0; i < n; i++) {
            GameWorld.tick();
        }
    }

    // Press and release a key, one tick each.
    public static void press(int keyCode) {
        // One tick with the key down and one after the release, so the game sees both the press
        // and the release.
        CMIDlet.gameWorld.keyPressed(keyCode);
        GameWorld.tick();
        CMIDlet.gameWorld.keyReleased(keyCode);
        GameWorld.tick();
    }

    // Hold a key for n ticks.
    public static void hold(int keyCode, int n) {
        CMIDlet.gameWorld.keyPressed(keyCode);
        ticks(n);
        CMIDlet.gameWorld.keyReleased(keyCode);
        // The tick after the release lets the game see the key come up.
        GameWorld.tick();
    }

    // The strings the canvas draws in one paint.
    public static String screenText() {
        // 240 × 320, the screen size the emulator is started with.
        Image image = Image.createImage(240, 320);
        TextGraphics g = new TextGraphics(image.getGraphics());
        CMIDlet.gameWorld.paint(g);
        StringBuffer text = new StringBuffer();
        for (int i = 0; i < g.strings.size(); i++) {
            text.append(g.strings.elementAt(i)).append('\n');
        }
        return text.toString();
    }

    private static void sleep() {
        try {
            Thread.sleep(50);
        } catch (InterruptedException e) {
        }
    }

    // Draws on an image and keeps every string drawn.
    static class TextGraphics extends Graphics {
        final Graphics g;
        final Vector strings = new Vector();

        TextGraphics(Graphics g) {
            this.g = g;
        }

        public void drawString(String s, int x, int y, int anchor) {
            strings.addElement(s);
            g.drawString(s, x, y, anchor);
        }

        public void drawSubstring(String s, int offset, int len, int x, int y, int anchor) {
            // Records only the drawn part, offset to offset + len.
            strings.addElement(s.substring(offset, offset + len));
            g.drawSubstring(s, offset, len, x, y, anchor);
        }

        public void drawChar(char c, int x, int y, int anchor) {
            strings.addElement(String.valueOf(c));
            g.drawChar(c, x, y, anchor);
        }

        public void drawChars(char[] c, int offset, int len, int x, int y, int anchor) {
            strings.addElement(new String(c, offset, len));
            g.drawChars(c, offset, len, x, y, anchor);
        }

        public void clipRect(int x, int y, int w, int h) { g.clipRect(x, y, w, h); }
        public void setClip(int x, int y, int w, int h) { g.setClip(x, y, w, h); }
        public int getClipX() { return g.getClipX(); }
        public int getClipY() { return g.getClipY(); }
        public int getClipWidth() { return g.getClipWidth(); }
        public int getClipHeight() { return g.getClipHeight(); }
        public void translate(int x, int y) { g.translate(x, y); }
        public int getTranslateX() { return g.getTranslateX(); }
        public int getTranslateY() { return g.getTranslateY(); }
        public void setColor(int rgb) { g.setColor(rgb); }
        public void setColor(int r, int gr, int b) { g.setColor(r, gr, b); }
        public int getColor() { return g.getColor(); }
        public void setFont(Font font) { g.setFont(font); }
        public Font getFont() { return g.getFont(); }
        public void setStrokeStyle(int style) { g.setStrokeStyle(style); }
        public void drawLine(int x1, int y1, int x2, int y2) { g.drawLine(x1, y1, x2, y2); }
        public void drawRect(int x, int y, int w, int h) { g.drawRect(x, y, w, h); }
        public void fillRect(int x, int y, int w, int h) { g.fillRect(x, y, w, h); }
        public void drawRoundRect(int x, int y, int w, int h, int aw, int ah) { g.drawRoundRect(x, y, w, h, aw, ah); }
        public void fillRoundRect(int x, int y, int w, int h, int aw, int ah) { g.fillRoundRect(x, y, w, h, aw, ah); }
        public void drawArc(int x, int y, int w, int h, int s, int a) { g.drawArc(x, y, w, h, s, a); }
        public void fillArc(int x, int y, int w, int h, int s, int a) { g.fillArc(x, y, w, h, s, a); }
        public void fillTriangle(int x1, int y1, int x2, int y2, int x3, int y3) { g.fillTriangle(x1, y1, x2, y2, x3, y3); }
        public void drawImage(Image img, int x, int y, int anchor) { g.drawImage(img, x, y, anchor); }
        public void drawRegion(Image img, int sx, int sy, int w, int h, int t, int x, int y, int anchor) { g.drawRegion(img, sx, sy, w, h, t, x, y, anchor); }
        public void drawRGB(int[] rgb, int offset, int scan, int x, int y, int w, int h, boolean alpha) { g.drawRGB(rgb, offset, scan, x, y, w, h, alpha); }
    }
}
