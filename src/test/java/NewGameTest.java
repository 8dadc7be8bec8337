/*
 * Plays whole games through the Phone harness and checks the hero's state, the key handling and
 * single painted pixels. The tests cover the start of scene 0 and its HUD bar, reading an
 * animation from a stream that returns one byte per read, and walking into a wall. They also cover
 * the attack, jump and big-move states with the big move's MP cost, the view modes and potion
 * keys, camera clamping, and play time stopping in the game menu. Finally they check that quitting
 * or dying returns to the main menu and that a later game starts reset.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.util.Arrays;

import javax.microedition.lcdui.Image;

import org.junit.Test;

// A new game in scene 0 (hero at 72,72, wall tile (7,4)), play keys, camera, HUD, the game
// menu, quitting and dying back to the main menu. Colours: the map's plain tiles, the hero's box, the gold bars.
public class NewGameTest {
    /**
     * The expected 24-bit colours of the floor tile, the wall tile, the hero's box and the filled
     * part of the bars.
     */
    private static final int FLOOR = 0x5a7a3a, WALL = 0x6b5a4a, HERO = 0x6d45e6, GOLD = 0xc8a050;

    /**
     * Paints a whole frame into a fresh 240x320 image on every call, so the pixel reflects the
     * current state. The alpha byte is masked off to match the constants.
     */
    private static int pixel(int x, int y) {
        Image image = Image.createImage(240, 320);
        CMIDlet.gameWorld.paint(image.getGraphics());
        int[] rgb = new int[1];
        image.getRGB(rgb, 0, 1, x, y, 1, 1);
        return rgb[0] & 0xffffff;
    }

    // Game menu, 退出, yes: the screen that follows.
    private static String quit() {
        Phone.gameMenu("退出");
        String text = Phone.screenText();
        assertTrue(text, text.contains("确定返回主菜单?") && text.contains("是"));
        // In the confirm dialog the left soft key means yes.
        Phone.press(Phone.SOFT_LEFT);
        return Phone.screenText();
    }

    private static void idle(PlayerHero h) {
        // Waits at most 60 ticks for state 0, so a state that never ends cannot hang the test.
        for (int i = 0; i < 60 && h.stats[3] != 0; i++) {
            Phone.ticks(1);
        }
        Phone.ticks(10); // idle long enough that 5 is a plain attack (soon after a move it makes state 15)
    }

    @Test
    public void newGamePutsTheHeroAtItsPlaceWithFullHpAndPaintsMapHeroAndHud() {
        PlayerHero h = Phone.newGame();
        assertEquals(72, h.stats[8]);
        assertEquals(72, h.stats[9]);
        assertTrue(h.attrs[5] > 0 && h.attrs[4] == h.attrs[5] && h.attrs[6] == h.attrs[7]);
        assertEquals(0, GameWorld.cameraX); // hero - 120 < 0: the camera stays on the map
        assertEquals(0, GameWorld.cameraY);
        assertEquals(FLOOR, pixel(40, 40));
        assertEquals(WALL, pixel(120, 72));
        assertEquals(HERO, pixel(72, 60));
        // The HP bar spans x 4..83, so x 80 is gold only when it is nearly full. At half HP, x 40
        // stays gold and x 80 turns black.
        assertEquals(GOLD, pixel(80, 6)); // HP bar (4,4,80,6) full
        h.changeHp(-h.attrs[4] / 2);
        assertEquals(GOLD, pixel(40, 6));
        assertEquals(0, pixel(80, 6));
    }

    // The hero's animation reads the same from a stream that hands over one byte per read.
    @Test
    public void anAnimationReadsWholeFromAStreamOfShortReads() throws Exception {
        Phone.start();
        // The wrapper caps every bulk read at one byte. readSpriteData matches the loaded
        // animation 6 only if it keeps reading until each block is complete.
        SpriteData anim = SpriteData.readSpriteData(new DataInputStream(new FilterInputStream(GameWorld.openResource("anim6.bin")) {
            public int read(byte[] b, int off, int len) throws IOException {
                return super.read(b, off, Math.min(len, 1));
            }
        }));
        // Compared as strings, since assertEquals on two arrays would compare their references.
        assertEquals(Arrays.toString(Sprite.animations[6].pieceData), Arrays.toString(anim.pieceData));
    }

    @Test
    public void walkKeysMoveTheHeroAndTheWallTileStopsIt() {
        PlayerHero h = Phone.newGame();
        Phone.hold(Phone.RIGHT, 30);
        // At 16 px a tile, column 7 starts at x 112 and row 4 covers y 64..79, the hero's row at y
        // 72.
        assertTrue("x " + h.stats[8], h.stats[8] > 100 && h.stats[8] < 112); // tile (7,4) starts at x 112
        assertEquals(72, h.stats[9]);
        int x = h.stats[8];
        Phone.hold(Phone.DOWN, 3);
        assertTrue(h.stats[9] > 72);
        Phone.hold(Phone.LEFT, 3);
        assertTrue(h.stats[8] < x);
        int y = h.stats[9];
        Phone.hold(Phone.UP, 3);
        assertTrue(h.stats[9] < y);
    }

    @Test
    public void attackJumpAndBigMoveStartTheirStatesAndTheBigMoveNeedsMp() {
        PlayerHero h = Phone.newGame();
        idle(h);
        Phone.press('5');
        assertEquals(5, h.stats[3]);
        idle(h);
        Phone.press('3');
        assertEquals(9, h.stats[3]);
        idle(h);
        int mp = h.attrs[6];
        Phone.press('9');
        assertEquals(20, h.stats[3]);
        // The delta of 1 allows for a point of MP regenerating during the tick.
        assertEquals(mp - Item.getSkillCost((byte) 1), h.attrs[6], 1); // regen may add 1
        idle(h);
        h.changeMp(-h.attrs[6]);
        Phone.press('9');
        // With no MP, key 9 leaves the hero idle.
        assertEquals(0, h.stats[3]);
    }

    @Test
    public void zeroCyclesHealthAndNamesAndStarAndHashUsePotions() {
        PlayerHero h = Phone.newGame();
        // Four presses of 0 run through every view mode. Health shows in modes 2 and 3, and names
        // in modes 1 and 2.
        for (int i = 0; i < 4; i++) {
            Phone.press('0');
            int mode = GameWorld.viewMode;
            assertEquals(mode == 2 || mode == 3, GameWorld.showHealth);
            assertEquals(mode == 1 || mode == 2, GameWorld.showLabels);
            assertEquals(GameWorld.showLabels, Phone.screenText().contains("我是鬼")); // the NPCs' names
        }
        assertEquals(0, h.itemCounts[0] + h.itemCounts[1] + h.itemCounts[6] + h.itemCounts[7]);
        h.changeHp(-1500);
        int hp = h.attrs[4];
        Phone.press('*'); // none to use
        // With no potion, HP stays the same, within the 3 points that regeneration may add.
        assertEquals(hp, h.attrs[4], 3);
        h.addItemCount((short) 0, 1);
        h.addItemCount((short) 1, 1);
        // With potions 0 and 1 both held, * uses potion 0 only: its count drops to 0 and HP rises
        // by 1000.
        Phone.press('*');
        assertEquals(0, h.itemCounts[0]);
        assertEquals(1, h.itemCounts[1]);
        assertEquals(hp + 1000, h.attrs[4], 3);
        h.changeMp(-200);
        h.addItemCount((short) 7, 1);
        // Potion 7 on # refills MP to its maximum.
        Phone.press('#');
        assertEquals(0, h.itemCounts[7]);
        assertEquals(h.attrs[7], h.attrs[6]);
    }

    @Test
    public void theCameraFollowsTheHeroInsideTheMap() {
        PlayerHero h = Phone.newGame();
        Phone.hold(Phone.DOWN, 5);
        Phone.hold(Phone.RIGHT, 40);
        Phone.hold(Phone.DOWN, 40);
        assertTrue(GameWorld.cameraX > 0 && GameWorld.cameraY > 0);
        // Inside the map, the camera keeps the hero at the screen centre, 120 and 160 px in from
        // the corner of the 240x320 screen.
        assertEquals(h.stats[8] - 120, GameWorld.cameraX);
        assertEquals(h.stats[9] - 160, GameWorld.cameraY);
        // The hero's box is drawn 12 px above its position.
        assertEquals(HERO, pixel(h.stats[8] - GameWorld.cameraX, h.stats[9] - 12 - GameWorld.cameraY));
        h.setPosition((short) 740, (short) 620);
        // Near the far corner, one tick clamps the camera to the map size minus the screen size.
        Phone.ticks(1);
        assertEquals(TileMap.mapWidth() - 240, GameWorld.cameraX);
        assertEquals(TileMap.mapHeight() - 320, GameWorld.cameraY);
    }

    @Test
    public void leftSoftKeyShowsTheGameMenuWithTheHerosStatsAndRightSoftKeyResumes() {
        PlayerHero h = Phone.newGame();
        h.changeHp(-100);
        Phone.press(Phone.SOFT_LEFT);
        String text = Phone.screenText();
        assertTrue(text, text.contains("青石镇") && text.contains(h.attrs[0] + "级") && text.contains(h.getGold() + "两")
            && text.contains(h.attrs[4] + "/" + h.attrs[5]) && text.contains(h.attrs[6] + "/" + h.attrs[7]));
        int time = GameWorld.playTime;
        Phone.hold(Phone.RIGHT, 5);
        // While the game menu is open, holding a key does not advance play time.
        assertEquals(time, GameWorld.playTime);
        Phone.press(Phone.SOFT_RIGHT);
        assertEquals(FLOOR, pixel(40, 40));
        Phone.hold(Phone.RIGHT, 3);
        assertTrue(h.stats[8] > 72);
    }

    @Test
    public void quitReturnsToTheMainMenuAndASecondNewGameStartsClean() {
        PlayerHero h = Phone.newGame();
        Phone.hold(Phone.DOWN, 5);
        // HP, potions and gold are changed before quitting, so the second game must show each of
        // them reset: HP full, no potions, 500 gold.
        h.changeHp(-100);
        h.addItemCount((short) 0, 2);
        h.addGold(100);
        assertTrue(quit().contains("踏入江湖"));
        h = Phone.fromMenu();
        assertEquals(72, h.stats[8]);
        assertEquals(72, h.stats[9]);
        assertEquals(h.attrs[5], h.attrs[4]);
        assertEquals(0, h.itemCounts[0]);
        assertEquals(500, h.getGold());
        assertEquals(FLOOR, pixel(40, 40));
    }

    @Test
    public void aNewGameAfterQuittingOnTheHorseStartsOnFoot() {
        Phone.newGame();
        // Flag 56 lets key 7 mount the horse. transformed is static, so a new game has to clear
        // it.
        GameWorld.gameFlags[56] = 1; // the horse keeper's script
        Phone.press('7');
        assertTrue(PlayerHero.transformed);
        quit();
        PlayerHero h = Phone.fromMenu();
        Phone.press('3');
        // State 9, the jump, shows the hero is on foot again.
        assertEquals(9, h.stats[3]); // jumps: on foot
    }

    @Test
    public void theHerosDeathPlaysStateEightThenReturnsToTheMainMenu() {
        PlayerHero h = Phone.newGame();
        h.setPosition((short) 662, (short) 232); // by Boss(0) (680,232), not fighting back
        String text = "";
        // Ticks for up to 3000 frames until the main menu appears, painting after each tick.
        for (int i = 0; i < 3000 && !text.contains("踏入江湖"); i++) { // until its blows kill the hero
            Phone.ticks(1);
            text = Phone.screenText();
        }
        assertTrue(text, text.contains("踏入江湖") && text.contains("选择"));
        assertEquals(8, h.stats[3]);
        // More than 20 ticks in state 8 shows the death state played out before the menu appeared.
        assertTrue(h.stateTime > 20);
    }
}
