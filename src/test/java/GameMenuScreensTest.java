import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.Test;

// The game menu's screens in play (装备 4, 物品 5, 技能 6, 任务 7) and the shop (9), reached as a player does:
// left soft key in play, then the entry; keys in, the hero's state and the drawn text out.
public class GameMenuScreensTest {
    /**
     * These follow the game menu's order, and open(entry) indexes them: 0 is 装备 and 3 is 任务.
     */
    private static final String[] ENTRIES = {"装备", "物品", "技能", "任务", "系统", "退出"};

    // One paint: every string ("-" before a game-menu entry drawn unselected) and every image part as [w x h].
    private static String screen() {
        // Starting with a newline lets "\n长刀\n" match a string even when it is drawn first.
        final StringBuffer text = new StringBuffer("\n");
        CMIDlet.gameWorld.paint(new Phone.TextGraphics(Image.createImage(240, 320).getGraphics()) {
            public void drawString(String s, int x, int y, int anchor) {
                // Only the unselected colour 0x8AE0E6 is marked, so a selected entry shows without
                // "-".
                text.append(getColor() == 0x8AE0E6 ? "-" : "").append(s).append('\n');
            }

            public void drawRegion(Image img, int sx, int sy, int w, int h, int t, int x, int y, int anchor) {
                // Images are recorded by size only; that is how the task screen's [6x6] and
                // [14x14] marks are told apart.
                text.append('[').append(w).append('x').append(h).append("]\n");
            }
        });
        return text.toString();
    }

    // From play: the game menu's entry.
    private static String open(int entry) {
        Phone.gameMenu(ENTRIES[entry]);
        return screen();
    }

    // Down a list until the row is the selected one (drawn outlined: five times).
    private static String pick(String row) {
        String text = screen();
        // At most 8 presses; if the row never comes up, the last screen is returned and the
        // caller's assert fails.
        for (int i = 0; i < 8 && text.indexOf(row + "\n" + row + "\n" + row + "\n" + row + "\n" + row + "\n") < 0; i++) {
            Phone.press(Phone.DOWN);
            text = screen();
        }
        return text;
    }

    // Stands on the tile below the actor at (x, 168), facing it, and presses 5.
    private static String talk(PlayerHero hero, int x) {
        // 184 is 168 + 16, the next tile down; direction 2 faces up.
        hero.setPosition((short) x, (short) 184);
        hero.setDirection((short) 2);
        Phone.press('5');
        return screen();
    }

    private static void assertShows(String text, String... parts) {
        for (int i = 0; i < parts.length; i++) {
            assertTrue(parts[i] + " in:" + text, text.indexOf(parts[i]) >= 0);
        }
    }

    @Test
    public void equipmentListsBySlotEquipRaisesAttackUnequipLowersItAndTooHighALevelRefuses() {
        PlayerHero hero = Phone.newGame();
        hero.addItem(Item.createFromIds(-1, 1)); // 长刀: attack +60, level 5 (picked up, as a drop)
        Item armour = Item.createFromIds(-1, 4); // 侠衣
        // It needs one level above the hero, so equipping it must be refused.
        armour.stats[17] = (short) (hero.attrs[0] + 1); // needs a level above the hero's
        hero.addItem(armour);
        int attack = hero.attrs[8];
        String text = open(0);
        assertShows(text, "\n长刀\n", "攻击 :\n" + attack + " \n");
        assertTrue(text, text.indexOf("侠衣") < 0);
        Phone.press(Phone.RIGHT); // 防具
        text = screen();
        assertShows(text, "\n侠衣\n");
        assertTrue(text, text.indexOf("长刀") < 0);
        Phone.press(Phone.FIRE);
        // The first fire opens the item's options; the second picks 装备.
        Phone.press(Phone.FIRE); // 装备
        assertShows(screen(), "等级不够！");
        // The armour slot stays -1: nothing is worn.
        assertEquals(-1, hero.attrs[27]);
        Phone.press(Phone.FIRE);
        Phone.press(Phone.LEFT); // 武器
        Phone.press(Phone.FIRE);
        assertShows(screen(), "\n装备\n", "攻击+60;");
        Phone.press(Phone.FIRE);
        assertEquals(attack + 60, hero.attrs[8]);
        assertShows(screen(), "长刀(已装备)", "攻击 :\n" + (attack + 60) + " \n");
        Phone.press(Phone.FIRE);
        assertShows(screen(), "\n卸下\n");
        Phone.press(Phone.FIRE);
        assertEquals(attack, hero.attrs[8]);
        // The weapon slot is back to -1 after 卸下.
        assertEquals(-1, hero.attrs[26]);
        text = screen();
        assertShows(text, "\n长刀\n", "攻击 :\n" + attack + " \n");
        Phone.press(Phone.SOFT_RIGHT);
        assertShows(screen(), "\n装备\n-物品\n"); // back to the game menu
    }

    @Test
    public void aPotionRestoresHpAndItsCountDropsQuestItemsShowTheirText() {
        PlayerHero hero = Phone.newGame();
        hero.addItemCount((short) 0, 2); // 九转玉露丸 x2 (picked up, as a drop)
        hero.clueCounts[4] = 1; // quest item 白马 (nothing in play gives quest items yet)
        // HP goes far enough below the maximum that the 1000 HP potion is not cut short by it.
        hero.attrs[4] -= 1500;
        int hp = hero.attrs[4];
        String text = open(1);
        assertShows(text, "九转玉露丸\n", "X2\n", "生命 :\n" + hp + "/");
        Phone.press(Phone.FIRE);
        assertShows(screen(), "\n使用\n", "回复生命值1000点");
        Phone.press(Phone.FIRE);
        assertEquals(hp + 1000, hero.attrs[4]);
        assertEquals(1, hero.itemCounts[0]);
        assertShows(screen(), "X1\n", "生命 :\n" + (hp + 1000) + "/");
        Phone.press(Phone.RIGHT); // 其他
        assertShows(screen(), "\n白马\n");
        Phone.press(Phone.FIRE);
        assertShows(screen(), "按“7”键可骑乘");
    }

    @Test
    public void aSkillPointRaisesASkillAndTheThreeRefusalsShow() {
        PlayerHero hero = Phone.newGame();
        Phone.attackUntilDead(GameWorld.units[15]); // Boss(0): level 41, and its skill point
        // 17 makes it count as maxed, for the second refusal.
        Item.skillState[1][0] = 17; // 血战八方 at the top level
        assertShows(open(2), "剩余技能点:\n1\n");
        String[][] refusals = {{"洗髓经", "尚未习得该技能"}, {"血战八方", "技能等级已达到顶峰"}};
        for (int i = 0; i < refusals.length; i++) {
            Phone.press(Phone.LEFT); // the list
            pick(refusals[i][0]);
            Phone.press(Phone.RIGHT); // the upgrade column
            Phone.press(Phone.FIRE);
            assertShows(screen(), refusals[i][1]);
            // Closes the refusal before the next row is tried.
            Phone.press(Phone.FIRE);
        }
        Phone.press(Phone.LEFT);
        pick("月缺刀法");
        Phone.press(Phone.RIGHT);
        Phone.press(Phone.FIRE);
        assertEquals(8, Item.getSkillLevel((byte) 0));
        assertEquals(0, hero.attrs[25]);
        assertShows(screen(), "剩余技能点:\n0\n");
        Phone.press(Phone.FIRE);
        assertShows(screen(), "没有足够的技能点");
        assertEquals(8, Item.getSkillLevel((byte) 0));
        Phone.press(Phone.FIRE);
        Phone.press(Phone.LEFT);
        Phone.press(Phone.FIRE); // the skill's text
        // getSkillLevel 8 is shown here as 9级.
        assertShows(screen(), "[当前级别:9级]");
    }

    @Test
    public void aTaskGivenByATalkIsListedWithItsTextAndMarkedWhenDone() {
        PlayerHero hero = Phone.newGame();
        talk(hero, 88); // actor 5 gives task 0
        String text = open(3);
        // [6x6] marks an open task; [14x14] appears only once it is done.
        assertShows(text, "\n少林学艺\n", "[6x6]");
        assertTrue(text, text.indexOf("[14x14]") < 0);
        Phone.press(Phone.FIRE);
        assertShows(screen(), "玄悲指出聂凡");
        Phone.press(Phone.SOFT_RIGHT);
        Phone.press(Phone.SOFT_RIGHT);
        // Three right soft keys back out of the text, the task screen and the game menu to play.
        Phone.press(Phone.SOFT_RIGHT);
        talk(hero, 136); // actor 6: task 0 done
        assertShows(open(3), "\n少林学艺\n", "[14x14]");
    }

    // Buy (fire: 购买, fire: 确定购买吗?, fire) or sell the selected row the same way.
    private static void trade(String confirm) {
        Phone.press(Phone.FIRE);
        Phone.press(Phone.FIRE);
        assertShows(screen(), confirm);
        Phone.press(Phone.FIRE);
    }

    @Test
    public void theGoodsShopTakesThePriceGivesHalfBackRefusesWithoutMoneyAndLeavesToPlay() {
        PlayerHero hero = Phone.newGame();
        assertEquals(500, hero.getGold());
        assertShows(talk(hero, 184), "九转玉露丸\n", " 500\n"); // actor 7
        pick("九转玉露丸");
        trade("确定购买吗?");
        // The potion costs all 500 starting gold.
        assertEquals(0, hero.getGold());
        assertEquals(1, hero.itemCounts[0]);
        Phone.press(Phone.FIRE);
        Phone.press(Phone.FIRE);
        // With 0 gold the same purchase is refused and nothing is added.
        assertShows(screen(), "没有足够的金钱!");
        assertEquals(1, hero.itemCounts[0]);
        Phone.press(Phone.FIRE);
        Phone.press(Phone.RIGHT); // 出售
        pick("九转玉露丸X1");
        trade("确定卖出吗?");
        // Selling pays half the price: 500 gives 250.
        assertEquals(250, hero.getGold());
        assertEquals(0, hero.itemCounts[0]);
        Phone.press(Phone.SOFT_RIGHT);
        int x = hero.stats[8];
        // Walking again shows the right soft key left the shop for play.
        Phone.hold(Phone.LEFT, 6);
        assertTrue(hero.stats[8] < x);
    }

    @Test
    public void theEquipmentShopSellsOnlyUnwornItemsAndRefusesWhenTheBagIsFull() {
        PlayerHero hero = Phone.newGame();
        hero.addItem(Item.createFromIds(-1, 1)); // key 0: 长刀
        hero.addItem(Item.createFromIds(-1, 4)); // key 1: 侠衣, price 80
        hero.equipItem(0);
        assertShows(talk(hero, 232), "冰魄短刃\n", " 230\n"); // actor 8
        Phone.press(Phone.RIGHT); // 出售: the worn 长刀 is not offered
        String text = screen();
        // 侠衣's price of 80 sells for 40.
        assertShows(text, "侠衣X1\n", " 40\n");
        assertTrue(text, text.indexOf("长刀") < 0);
        trade("确定卖出吗?");
        assertEquals(540, hero.getGold());
        assertEquals(null, hero.getItem(1));
        Phone.press(Phone.LEFT); // 购买
        pick("冰魄短刃");
        trade("确定购买吗?");
        // 500 plus 40 from the sale, less 230 for 冰魄短刃.
        assertEquals(310, hero.getGold());
        assertEquals(2, hero.items.size());
        // Fills the bag to 51 items; at that size a purchase is refused and no gold is taken.
        while (hero.items.size() <= 50) {
            hero.addItem(Item.createFromIds(-1, 1));
        }
        trade("确定购买吗?");
        assertShows(screen(), "装备栏已满!");
        assertEquals(310, hero.getGold());
        assertEquals(51, hero.items.size());
    }
}
