import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

import org.junit.Test;

// 系统 in the game menu saves (GameMenu.prepareSave) and shows the record; 再续征程 after a restart resumes it.
public class SaveTest {
    // A fresh start (as after a restart: the classes start fresh), the title pages, then the main menu entry.
    private static void pick(String entry) {
        Phone.start();
        // Static game state carries over between starts in one JVM. It is reset here to match a
        // freshly loaded class: 64 flags, 18 task states, no play time.
        GameWorld.gameFlags = new byte[64];
        GameWorld.taskStates = new byte[18];
        GameWorld.playTime = 0;
        // Sixteen paints carry the title pages through to the main menu.
        for (int i = 0; i < 16; i++) {
            Phone.screenText();
        }
        // The -1 limit keeps trailing empty pieces, so 6 pieces means exactly five draws. At most
        // 5 downs are tried.
        for (int i = 0; i < 5 && Phone.screenText().split(entry, -1).length != 6; i++) {
            Phone.press(Phone.DOWN); // until the entry is outlined (drawn five times)
        }
        // Unlike Phone.press, no tick follows the release. The screen a caller reads is the one a
        // single tick after fire left.
        CMIDlet.gameWorld.keyPressed(Phone.FIRE);
        GameWorld.tick();
        CMIDlet.gameWorld.keyReleased(Phone.FIRE);
    }

    // In play: the game menu's 系统; the save screen.
    private static String save() {
        Phone.gameMenu("系统");
        return Phone.screenText();
    }

    // The save store, emptied (closed first: where a record cannot be read, the game leaves it open).
    private static RecordStore emptyStore() throws RecordStoreException {
        // Open-and-close creates the store if it is missing, so deleteRecordStore finds a closed
        // store and does not throw for a missing one.
        RecordStore.openRecordStore("WULIN2_V1.0.0_RMS_GAME", true).closeRecordStore();
        RecordStore.deleteRecordStore("WULIN2_V1.0.0_RMS_GAME");
        return RecordStore.openRecordStore("WULIN2_V1.0.0_RMS_GAME", true);
    }

    // Everything a continued game must get back.
    private static String state(PlayerHero h) {
        StringBuffer s = new StringBuffer(Arrays.toString(h.attrs));
        s.append(" at ").append(h.stats[8]).append(',').append(h.stats[9]).append(" dir ").append(h.stats[14])
                .append(" anim ").append(h.stats[6]).append(PlayerHero.transformed);
        // Items are keyed by the decimal strings "0" up to nextItemKey. A missing key would make
        // item null here.
        for (int k = 0; k <= h.nextItemKey; k++) {
            Item item = (Item) h.items.get(String.valueOf(k));
            s.append(" item ").append(item.displayName).append(Arrays.toString(item.stats))
                    .append(Arrays.toString(item.attackLevels)).append(item.templateIndex).append('/').append(item.tier);
        }
        return s.append(h.items.size()).append(Arrays.toString(h.itemCounts)).append(Arrays.toString(h.clueCounts))
                .append(Arrays.deepToString(Item.skillState)).append(Arrays.toString(GameWorld.gameFlags))
                .append(Arrays.toString(GameWorld.taskStates)).append(" scene ").append(GameWorld.sceneId)
                .append(" time ").append(GameWorld.playTime).toString();
    }

    @Test
    public void savedGameContinuesAfterARestart() {
        pick("踏入江湖");
        PlayerHero hero = GameWorld.player;
        try {
            // No store means the first save adds record 1, and the second save sets it.
            RecordStore.deleteRecordStore("WULIN2_V1.0.0_RMS_GAME");
        } catch (RecordStoreException e) {
            // none yet
        }
        save(); // adds record 1
        Phone.press(Phone.SOFT_RIGHT); // back to the game menu
        Phone.press(Phone.SOFT_RIGHT); // back to play
        hero.setLevel((short) 41, false);
        hero.setGold(1234);
        hero.addItem(Item.createFromTemplate((byte) 0));
        hero.addItem(Item.createFromTemplate((byte) 6));
        assertTrue(hero.equipItem(0)); // 冰魄短刃 worn, 天蚕侠衣 in the bag
        hero.itemCounts[0] = 3;
        hero.clueCounts[4] = 1;
        Item.upgradeSkill((byte) 2);
        GameWorld.gameFlags[56] = 1;
        Phone.press('7'); // rides the horse
        GameWorld.taskStates[0] = 100;
        Phone.hold(Phone.DOWN, 6);
        // With one tick more, 53186 ticks × 70 ms = 3723.02 s, shown as 01:02:03.
        GameWorld.playTime = 53185; // + the tick that opens the menu: 3723 s
        String screen = save(); // sets record 1
        assertTrue(screen, screen.contains("青石镇\n级别:41\n总时间:01:02:03\n金钱:1234两\n"));
        // Captured before the restart and compared field by field afterwards.
        String saved = state(hero);

        pick("再续征程");
        PlayerHero back = GameWorld.player;
        // A different object, so the match below can only come from the saved record.
        assertNotSame(hero, back);
        assertEquals(saved, state(back));
        int y = back.stats[9];
        Phone.hold(Phone.DOWN, 3); // play goes on
        // Play resumed: holding down moved the hero down.
        assertTrue(back.stats[9] > y);
    }

    @Test
    public void aSaveThatCannotBeWrittenSaysSo() throws RecordStoreException {
        pick("踏入江湖");
        RecordStore store = emptyStore();
        // Record ids start at 1 and are not reused. After these two adds and the delete, the only
        // record is id 2.
        store.addRecord(new byte[1], 0, 1);
        store.addRecord(new byte[1], 0, 1);
        store.deleteRecord(1); // one record, but no record 1 to set
        store.closeRecordStore();
        assertTrue(save().contains("存档失败!"));
        Phone.press(Phone.FIRE);
        assertFalse(Phone.screenText().contains("存档失败!"));
        // Leaves an empty store behind for the other tests.
        emptyStore().closeRecordStore();
    }

    @Test
    public void aTruncatedSaveLeavesTheMainMenuUpAndSaysSo() throws RecordStoreException {
        Phone.start(); // the phone holds the record store
        RecordStore store = emptyStore();
        // Ten zero bytes, shorter than any full save.
        store.addRecord(new byte[10], 0, 10); // time, scene, and no more
        store.closeRecordStore();
        pick("再续征程");
        String screen = Phone.screenText();
        assertTrue(screen, screen.contains("再续征程") && screen.contains("没有有效的存档!"));
        Phone.press(Phone.SOFT_RIGHT);
        assertFalse(Phone.screenText().contains("没有有效的存档!"));
    }
}
