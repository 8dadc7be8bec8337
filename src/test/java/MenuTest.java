import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

import org.junit.Test;

// The title pages and the main menu (GameMenu screens 0, 1 help, 2 about), driven by keys, read from the drawn text.
public class MenuTest {
    /**
     * These are in drawing order; menuText() builds the expected screen from them.
     */
    private static final String[] LABELS = {"踏入江湖", "再续征程", "江湖宝典", "关于我们", "归隐山林"};

    // What the main menu draws with entry `selected` outlined (drawn five times); -1: a title page, none outlined.
    private static String menuText(int selected) {
        StringBuffer text = new StringBuffer("\n");
        for (int i = 0; i < LABELS.length; i++) {
            // The selected entry is drawn five times (its outline), the rest once.
            for (int k = i == selected ? 5 : 1; k > 0; k--) {
                text.append(LABELS[i]).append('\n');
            }
        }
        return text.append("选择\n").toString();
    }

    private static int selected(String text) {
        for (int i = 0; i < LABELS.length; i++) {
            // startsWith is used so that a dialog drawn after the menu still lets the selection be
            // read.
            if (text.startsWith(menuText(i))) {
                return i;
            }
        }
        return -1;
    }

    // A fresh start, painted until the title pages have given way to the menu.
    private static String menu() {
        Phone.start();
        String text = "";
        // Up to 16 paints for the title pages to finish.
        for (int i = 0; i < 16 && selected(text) < 0; i++) {
            text = Phone.screenText();
        }
        return text;
    }

    // Moves to entry and presses fire; the screen it opens.
    private static String open(int entry) {
        String text = menu();
        // There are five entries that wrap, so five downs reach any of them.
        for (int i = 0; i < 5 && selected(text) != entry; i++) {
            Phone.press(Phone.DOWN);
            text = Phone.screenText();
        }
        Phone.press(Phone.FIRE);
        return Phone.screenText();
    }

    @Test
    public void titlePagesAnimateIntoTheMenuWhichOnlyThenTakesKeys() {
        Phone.start();
        Phone.press(Phone.FIRE); // on a title page: ignored, whatever entry is selected
        for (int i = 0; i < 8; i++) { // pages 0..5 take two frames each (the host may paint once more)
            assertEquals(menuText(-1), Phone.screenText());
        }
        String text = "";
        for (int i = 0; i < 6 && selected(text) < 0; i++) {
            text = Phone.screenText();
        }
        assertTrue(text, selected(text) >= 0);
        assertEquals(menuText(selected(text)), text);
    }

    @Test
    public void upAndDownMoveTheSelectionAndWrap() {
        int s = selected(menu());
        for (int i = 1; i <= 5; i++) {
            Phone.press(Phone.DOWN);
            // The selection wraps: from entry 4, one down is entry 0.
            assertEquals(menuText((s + i) % 5), Phone.screenText());
        }
        for (int i = 1; i <= 5; i++) {
            Phone.press(Phone.UP);
            // Adding 5 keeps the index non-negative while going up past entry 0.
            assertEquals(menuText((s + 5 - i) % 5), Phone.screenText());
        }
    }

    // The page scrolls its text up a step a frame, starts over past the end, and the right soft key goes back.
    private static void scrollsAndGoesBack(int entry, String title, String firstLine) {
        String text = open(entry);
        assertTrue(text, text.contains(title) && text.contains(firstLine) && text.endsWith("返回\n"));
        int offset = GameMenu.scrollOffset;
        Phone.screenText();
        assertTrue(GameMenu.scrollOffset > offset);
        // Up to 1000 paints for the text to run past its end and start over at 0.
        for (int i = 0; i < 1000 && GameMenu.scrollOffset > 0; i++) {
            Phone.screenText();
        }
        assertEquals(0, GameMenu.scrollOffset);
        Phone.press(Phone.SOFT_RIGHT);
        // Back in the menu with no entry outlined.
        assertEquals(menuText(-1), Phone.screenText());
    }

    @Test
    public void helpScrollsAndGoesBack() {
        scrollsAndGoesBack(2, "帮助", "<主菜单操作>");
    }

    @Test
    public void aboutScrollsAndGoesBack() {
        scrollsAndGoesBack(3, "关于", "<制作人>");
    }

    @Test
    public void exitAsksAndNoClosesTheDialog() {
        assertEquals(menuText(4) + "确定退出游戏吗？\n是\n否\n", open(4));
        Phone.press(Phone.DOWN); // the dialog holds the keys
        Phone.press(Phone.SOFT_RIGHT);
        assertEquals(menuText(4), Phone.screenText());
    }

    @Test
    public void exitYesEndsTheMidlet() {
        open(4);
        // The key is sent to the canvas directly, and the following tick carries out the 是.
        CMIDlet.gameWorld.keyPressed(Phone.SOFT_LEFT);
        GameWorld.tick();
        assertNull(CMIDlet.midlet);
        assertNull(CMIDlet.gameWorld);
        GameMenu.exitDialogOpen = false; // a relaunch on a phone starts with its classes fresh
    }

    @Test
    public void continueWithoutASaveSaysSo() {
        Phone.start(); // the phone holds the record store
        try {
            // This is the save's record store; deleting it leaves no save to continue.
            RecordStore.deleteRecordStore("WULIN2_V1.0.0_RMS_GAME");
        } catch (RecordStoreException e) {
            // none yet
        }
        assertEquals(menuText(1) + "没有有效的存档!\n", open(1));
        Phone.press(Phone.FIRE);
        assertEquals(menuText(1), Phone.screenText());
    }
}
