/*
 * Runs the game's menu screens (main menu, help, about, the in-game system menu, equipment, items,
 * skills, tasks, save and shop), the in-game HUD and the mini map, all drawn from layout data read
 * from resources. Screens are numbered 0 to 9: pushScreen records one on indexStack and runs its
 * init, refreshCurrent routes input to the top screen through updateScreen, and drawScreenStack
 * paints every stacked screen from bottom to top. All screens share static state: small byte-array
 * cursors (pagers for lists, selectors for tabs and buttons), the hero's formatted stats in
 * statValues, one scrollPos/scrollLimit pair for description boxes, and boolean flags that layer
 * modal dialogs over a screen. init must run before any layout lookup, loadImages must fill
 * uiImages before frames are drawn, and setHero must run before any screen that reads the hero.
 * List rows are String arrays whose first cell begins with a numeric id and a space, which
 * parseLeadingInt reads back.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public class GameMenu {
    /**
     * One row per sprite part. For drawable parts, [0] indexes uiImages and [1] to [4] give the
     * source x, y, width and height, with an optional transform in [5]. A negative [0] marks a
     * layout placeholder, whose width and height buildRectCache reads from [4] and [5] instead.
     */
    public static short[][] spriteTable;
    /**
     * Indexed [id][state][frame]. Each entry is a flat run of (part index, x offset, y offset)
     * triples, with offsets taken from the frame's centre.
     */
    public static short[][][][] frameMap;
    /**
     * Maps the decimal string of a packed key (id << 16 | state << 8 | frame) to that frame's
     * placeholder rectangles. It is filled once by buildRectCache.
     */
    private static Hashtable rectCache;
    /**
     * Rectangles in this class are laid out as [0] type, [1] x, [2] y, [3] width, [4] height. This
     * one covers the whole 240x320 screen, so drawUiFrameAt centres a frame at (120, 160).
     */
    private static final int[] fullScreenRect = { 0, 0, 0, 240, 320 };
    public static int bgTopColor = 0;
    public static int bgColor = 0x082418;
    public static int textColor = 0x0F0F0F;
    public static int selectColor = 0xFFFFFF;
    /**
     * Filled by loadImages at the indices given in the image resource. Indices that the resource
     * does not list stay null.
     */
    private static Image[] uiImages = new Image[16];
    /**
     * The screen stack: indexStack holds up to 15 screen ids, stackTop is -1 when it is empty, and
     * curIndex is the screen that refreshCurrent updates.
     */
    private static int prevIndex;
    private static int curIndex;
    private static int selectedIndex;
    private static int[] indexStack = new int[15];
    private static int stackTop = -1;
    private static PlayerHero hero;
    private static final String[] statLabels = { "等级 :", "生命 :", "内力 :", "经验 :", "金钱:", "攻击 :", "防御 :", "回血 :", "会心 :" };
    /**
     * Filled by refreshStats in the same order as statLabels, so that label i and value i belong
     * together on every stat panel.
     */
    private static String[] statValues = new String[statLabels.length];
    private static final String[] menuLabels = { "踏入江湖", "再续征程", "江湖宝典", "关于我们", "归隐山林" };
    /**
     * Selector for the five main-menu entries. Like every selector, it is [0] selected entry, [1]
     * entry count and [2] orientation.
     */
    private static byte[] menuState = new byte[3];
    public static boolean soundPromptOpen;
    public static boolean exitDialogOpen;
    public static boolean noSaveDialog;
    /**
     * frameTick and menuFrame drive the main menu's intro animation. The frame advances once every
     * two draws and stops at 6, and selector input is accepted only from then on.
     */
    private static int frameTick;
    private static int menuFrame;
    private static final String[] helpTopics = { "1. 游戏简介", "2. 操作指南", "3. 主角属性", "4. 技能提升", "5. 装备系统", "6. 关于任务", "7. 即时战斗", "8. 附加属性" };
    private static byte[] helpTopicState = new byte[3];
    private static final String[] contactInfo = { "云帆-中国地区发行商", "网址：", "www.publisher.example", "客服电话：", "000-00000000-000", "客服邮箱：", "support@publisher.example" };
    private static final String[] bracketTags = { "<", ">" };
    private static byte[] aboutState = new byte[3];
    private static byte[] systemState;
    private static boolean systemConfirm;
    private static final String[] systemItems = { "装备", "物品", "技能", "任务", "系统", "退出" };
    private static String exitConfirmText = "确定返回主菜单?&尚未保存的游戏进度将丢失!";
    public static final byte[][] gridLayouts = { { 2, 2, 16, 16, 17, 17 }, { 11, 11, 18, 18, 19, 19 } };
    /**
     * Output buffer for SpriteData.advanceCursor. drawSpriteAt reads element [0] as the frame to
     * paint.
     */
    private static short[] resultBuf = new short[2];
    private static byte[] equipState;
    private static byte[][] equipCursors;
    /**
     * Shared by the equipment and item screens. Each update copies the current tab selector's
     * entry into it before using it as a list index.
     */
    private static int selectedTab;
    /**
     * The lowest value scrollPos may reach. The draw methods set it to box height minus text
     * height when a description overflows its box, and each popup resets it to 0 when it opens.
     */
    private static int scrollLimit;
    private static int selectedItemId;
    private static final String[] categoryNames = { "武器", "防具", "靴子", "饰品" };
    private static boolean isEquipSlot;
    private static final String[] levelReqTexts = { "无等级需求", "等级需求" };
    public static final String[] equipActions = { "装备", "扔掉", "返回", "脱掉" };
    private static final String[] equipMessages = { "此装备已穿无法丢弃！", "是否扔掉？", "等级不够！" };
    private static String[] equipLines = new String[categoryNames.length];
    /**
     * Rows per equipment category. Each row is {"key name", "X" + stats[18], description}, and
     * worn items carry a suffix on the name, which updateEquipMenu tests with endsWith.
     */
    private static String[][][] equipItems;
    private static boolean equipActionOpen;
    private static boolean equipMsgOpen;
    private static boolean isEquipped;
    private static byte[] equipActionState;
    private static byte[] itemTabState;
    private static byte[][] itemCursors;
    private static final String[] itemTabs = { "药品", "其他" };
    public static final String[] shortcutLabels = { "使用", "快捷键" };
    /**
     * [0] holds consumables built from hero.itemCounts and [1] holds clue entries built from
     * hero.clueCounts. Rows use the same three-cell layout as the other lists.
     */
    private static String[][][] itemEntries;
    private static boolean itemActionOpen;
    private static boolean itemUseOpen;
    private static boolean useResultOpen;
    private static byte[] itemActionState;
    private static final String[] skillNames = Item.skillNames;
    public static boolean skillDetailMode;
    private static byte[] skillState;
    private static boolean skillOpen;
    private static boolean skillMsgOpen;
    private static boolean skillMaxOpen;
    private static boolean noPointsDialog;
    /**
     * Vertical text offset of the open description popup, always between scrollLimit and 0. Each
     * update in which a direction key is held moves it by 8 pixels.
     */
    private static int scrollPos;
    private static final String[] taskHeaders = { "任务表：", "任务说明" };
    private static byte[] taskCursor;
    private static String[][] taskList;
    private static boolean taskDetailOpen;
    private static final String[] onOffLabels = { "开", "关" };
    /**
     * Per save slot: scene name, level line and play-time line, built by loadSaveSlots. A slot
     * stays null until a save for it exists.
     */
    public static String[][] saveSlots;
    private static boolean saveFailedDialog;
    private static byte[] saveMenuState;
    private static byte[] shopState;
    private static final String[] shopActions = { "购买", "出售" };
    private static final String[] cartActions = { "购买", "返回" };
    private static final String[] sellActions = { "出售", "返回" };
    private static byte[] shopTabState;
    private static byte[] buyConfirmState;
    private static byte[] sellConfirmState;
    private static byte[][] shopCursors;
    private static String[][][] shopEntries;
    /**
     * Set by setShopMode before the shop screen opens. initShop treats modes 0, 2, 4 and 6 as
     * lists of consumable ids and modes 1, 3, 5, 7 and 8 as lists of Item objects.
     */
    private static byte shopMode;
    /**
     * True when the goods list holds Item objects. It also makes the sell list show bag items
     * instead of consumable counts.
     */
    private static boolean useBagList;
    private static Item[] bagItems;
    /**
     * Price cell of the row being bought or sold, parsed when the player confirms. It is later
     * subtracted from or added to the hero's gold.
     */
    private static int pendingPrice;
    private static boolean noMoneyDialog;
    private static boolean buyConfirm;
    private static boolean buyDialog;
    private static boolean sellConfirm;
    private static boolean sellDialog;
    private static boolean fullBagDialog;
    public static boolean paused = false;
    private static byte musicVolume = 50;
    public static boolean musicOn = true;
    private static byte[] menuCursorPos = new byte[] { 0, 0 };
    public static boolean showHints = true;
    public static boolean dirty = false;
    /**
     * Pixel offset of the scrolling help and about text. pushScreen resets it, so the text
     * restarts each time a screen is entered.
     */
    public static int scrollOffset;
    /**
     * Remaining HUD frames of the mana-bar flash. triggerFlash caps it at 8, and drawHud counts it
     * down.
     */
    public static int flashTimer;

    static {
        // Orientation 1 makes a selector follow the vertical keys and 0 the horizontal keys, so
        // vertical lists and horizontal tab rows can run side by side on one screen.
        initSelector(menuState, menuLabels.length, 1);
        initSelector(helpTopicState, helpTopics.length, 1);
        initSelector(aboutState, 2, 1);
        systemState = new byte[3];
        initSelector(systemState, systemItems.length, 1);

        equipState = new byte[3];
        // Equipment screens use a horizontal category selector together with one vertical pager
        // per category. Each pager starts empty with three rows per page, and the column flag 1
        // draws only the name.
        initSelector(equipState, categoryNames.length, 0);
        equipCursors = new byte[categoryNames.length][];
        for (int i = 0; i < equipCursors.length; i++) {
            equipCursors[i] = new byte[7];
            initPager(equipCursors[i], 0, 3, (byte) -1, (byte) 1);
        }
        equipItems = new String[categoryNames.length][][];

        equipActionState = new byte[3];
        initSelector(equipActionState, 2, 0);
        itemTabState = new byte[3];
        initSelector(itemTabState, itemTabs.length, 0);
        itemCursors = new byte[itemTabs.length][];
        for (int i = 0; i < itemTabs.length; i++) {
            itemCursors[i] = new byte[7];
            // Item pagers use column flag 2, so drawItemList also draws the count cell
            // right-aligned.
            initPager(itemCursors[i], 0, 3, (byte) -1, (byte) 2);
        }
        itemEntries = new String[itemTabs.length][][];

        itemActionState = new byte[3];
        initSelector(itemActionState, 2, 0);
        skillState = new byte[3];
        initSelector(skillState, skillNames.length, 1);

        taskCursor = new byte[7];
        // Five rows per page, matching the five row rectangles that drawTaskMenu passes to
        // drawItemList.
        initPager(taskCursor, 0, 5, (byte) -1, (byte) 1);
        saveMenuState = new byte[3];
        shopState = new byte[3];
        initSelector(shopState, 2, 0);
        saveSlots = new String[2][];
        shopTabState = new byte[3];
        initSelector(shopTabState, shopActions.length, 0);
        buyConfirmState = new byte[3];
        initSelector(buyConfirmState, shopActions.length, 0);
        sellConfirmState = new byte[3];
        initSelector(sellConfirmState, shopActions.length, 0);
        shopCursors = new byte[shopActions.length][];
        shopCursors[0] = new byte[7];
        // Buy and sell lists both use seven rows per page, matching the seven row rectangles in
        // drawShop.
        initPager(shopCursors[0], 0, 7, (byte) -1, (byte) 2);
        shopCursors[1] = new byte[7];
        initPager(shopCursors[1], 0, 7, (byte) -1, (byte) 2);
        shopEntries = new String[shopActions.length][][];
    }

    // Pager layout: [0] row on page, [1] page, [2] page count, [3] rows per page,
    // [4] rows on last page, [5] and [6] list flags ([6] selects the columns drawn).
    private static void initPager(byte[] page, int total, int perPage, byte dirFlagA, byte columns) {
        page[0] = 0;
        page[1] = 0;
        // Page count is the total divided by rows per page, rounded up. For example, 7 items at 3
        // per page give 2 + 1 = 3 pages and 1 row on the last page, while 6 items give 2 pages
        // with the last page full (3 rows, set just below). 0 items give 0 pages.
        byte pages = (byte) (total / perPage);
        if (total % perPage != 0)
            pages++;
        page[2] = pages;
        page[3] = (byte) perPage;
        byte last = (byte) (total % perPage);
        if (total != 0 && total % perPage == 0)
            last = page[3];
        page[4] = last;
        page[5] = dirFlagA;
        page[6] = columns;
    }

    /**
     * Refits a pager to a new list length after a list is rebuilt, keeping rows per page and
     * flags. It tries to keep the cursor on the same or the nearest earlier row.
     */
    private static void resizePager(byte[] page, int total) {
        // An empty list gets page count 0. This makes updatePager ignore movement and makes
        // drawItemList and drawListCursor draw nothing.
        if (total == 0) {
            page[0] = 0;
            page[1] = 0;
            page[2] = 0;
            page[4] = 0;
            return;
        }
        byte oldPages = page[2];
        // When the cursor sits on the last row of the last page and the list shrank, the cursor
        // moves back one row, wrapping to perPage - 1. For example, with 5 items at 3 per page and
        // the cursor at index 4 (page 1, row 1), a shrink to 4 moves it to row 0.
        if (page[1] == page[2] - 1 && total < (page[2] - 1) * page[3] + page[4] && page[0] == page[4] - 1)
            page[0] = --page[0] < 0 ? (byte) (page[3] - 1) : page[0];
        byte pages = (byte) (total / page[3]);
        if (total % page[3] != 0)
            pages++;
        page[2] = pages;
        // If the page count dropped and the list ended inside the old last page, the page moves
        // back by one, stopping at 0.
        if (pages < oldPages && total < (oldPages - 1) * page[3] + page[4])
            page[1] = --page[1] < 0 ? (byte) 0 : page[1];
        byte last = (byte) (total % page[3]);
        if (total % page[3] == 0)
            last = page[3];
        page[4] = last;
        // A cursor index that is still greater than the new total is reset to the first row of the
        // first page by initPager.
        if (pagerIndex(page) > (page[2] - 1) * page[3] + page[4])
            initPager(page, total, page[3], page[5], page[6]);
    }

    /**
     * Total item count rebuilt from the page count and the last page's size. For example, 3 pages
     * of 3 with 1 on the last give 7. With 0 pages the result is negative, so every caller first
     * checks page[2].
     */
    private static int pagerTotal(byte[] page) {
        return (page[2] - 1) * page[3] + page[4];
    }

    // Moves the pager cursor; returns -1 on confirm, -2 on cancel, otherwise 0.
    private static int updatePager(byte[] page) {
        // Key mask 2 moves down and 1 moves up. Moving past a page's last row goes to the next
        // page, and past the last page back to page 0.
        if (KeyState.isPressedOrNone(2)) {
            if (page[2] <= 0)
                return 0;
            page[0]++;
            // The limit is the actual row count of the current page, so a short last page wraps
            // early. For example, 7 items at 3 per page with the cursor at index 6 (page 2, row 0)
            // wrap to page 0, row 0 when moving down.
            if (page[0] > rowsOnPage(page) - 1) {
                page[0] = 0;
                page[1]++;
                if (page[1] > page[2] - 1)
                    page[1] = 0;
            }
        } else if (KeyState.isPressedOrNone(1)) {
            if (page[2] <= 0)
                return 0;
            page[0]--;
            if (page[0] < 0) {
                page[1]--;
                // Moving up from the very first row jumps to the last row of the last page, using
                // page[4] rather than the full rows per page.
                if (page[1] < 0) {
                    page[1] = (byte) (page[2] - 1);
                    page[0] = (byte) (page[4] - 1);
                } else
                    page[0] = (byte) (page[3] - 1);
            }
        } else {
            // Confirm and cancel are only checked when no movement key moved the cursor in this
            // update.
            if (KeyState.isPressedOrNone(20480))
                return -1;
            if (KeyState.isPressedOrNone(8192))
                return -2;
        }
        return 0;
    }

    /**
     * The last page may hold fewer rows than page[3]. Its row count is kept in page[4].
     */
    private static byte rowsOnPage(byte[] page) {
        return page[1] == page[2] - 1 ? page[4] : page[3];
    }

    /**
     * Flat index of the cursor in the whole list. For example, page 2, row 1 at 3 per page gives
     * 7.
     */
    private static byte pagerIndex(byte[] page) {
        return (byte) (page[1] * page[3] + page[0]);
    }

    /**
     * Draws the rows of the pager's current page into the given row rectangles, then the scroll
     * thumb. The selected row gets frame selectedBg and green outlined text, other rows get frame
     * plainBg and white text, and -1 skips a frame. Anchor 20 is TOP|LEFT and 24 is TOP|RIGHT in
     * MIDP Graphics.
     */
    private static final void drawItemList(Graphics graphics, byte[] page, String[][] texts, int[][] rows, int[] scrollRect, int selectedBg, int plainBg, int cursorKey) {
        if (page[2] <= 0)
            return;
        byte pageIndex = page[1];
        byte perPage = page[3];
        String text1 = null;
        String text2 = null;
        graphics.setFont(UiStyle.smallFont);
        for (int row = 0; row < page[3]; row++) {
            int[] rect = rows[row];
            int itemIndex = perPage * pageIndex + row;
            // Stops at the list total, so on a short last page the remaining row rectangles stay
            // empty.
            if (itemIndex >= pagerTotal(page))
                break;
            if (page[6] == 1) {
                String first = texts[itemIndex][0];
                // The first cell starts with "id ", and everything after the first space is shown,
                // so the id stays hidden from the player.
                text1 = first.substring(first.indexOf(" ") + 1);
            } else if (page[6] == 2) {
                String first = texts[itemIndex][0];
                text1 = first.substring(first.indexOf(" ") + 1);
                text2 = texts[itemIndex][1];
            } else if (page[6] == 3) {
                String first = texts[itemIndex][0];
                text1 = first.substring(first.indexOf(" ") + 1);
                text2 = texts[itemIndex][1];
            }
            if (row == page[0]) {
                if (selectedBg != -1)
                    drawUiFrameAt(graphics, selectedBg, rows[row]);
                if (text1 != null)
                    Chance.drawOutlinedString(graphics, text1, rect[1] + 3, rect[2] + (rect[4] - graphics.getFont().getHeight()) / 2, 20, 0x5DF800, 0);
                if (text2 != null)
                    Chance.drawOutlinedString(graphics, text2, rect[1] + rect[3] - 3, rect[2] + (rect[4] - graphics.getFont().getHeight()) / 2, 24, 0x5DF800, 0);
            } else {
                graphics.setColor(0xFFFFFF);
                if (plainBg != -1)
                    drawUiFrameAt(graphics, plainBg, rows[row]);
                if (text1 != null)
                    graphics.drawString(text1, rect[1] + 3, rect[2] + (rect[4] - graphics.getFont().getHeight()) / 2, 20);
                if (text2 != null)
                    graphics.drawString(text2, rect[1] + rect[3] - 3, rect[2] + (rect[4] - graphics.getFont().getHeight()) / 2, 24);
            }
        }
        drawListCursor(graphics, page, scrollRect, cursorKey);
    }

    /**
     * Places the scroll thumb along rect's height in proportion to the cursor's index. For
     * example, with 7 items, a track 60 pixels tall and index 3, cy = top + 3 * 60 / 6 = top + 30.
     */
    private static final void drawListCursor(Graphics graphics, byte[] page, int[] rect, int cursorKey) {
        if (page[2] <= 0)
            return;
        byte firstRow = page[0];
        byte pageIndex = page[1];
        byte perPage = page[3];
        byte total = (byte) pagerTotal(page);
        int rowIndex = perPage * pageIndex + firstRow;
        int cx = rect[1] + rect[3] / 2;
        int cy = rect[2];
        // A single-item list keeps the thumb at the top, which also avoids dividing by total - 1 =
        // 0.
        if (total == 1)
            cy += 0;
        else
            cy += rowIndex * rect[4] / (total - 1);
        // A rectangle with zero width and height makes drawUiFrameAt centre the frame exactly on
        // (cx, cy).
        drawUiFrameAt(graphics, cursorKey, new int[] { 0, cx, cy, 0, 0 });
    }

    // Selector layout: [0] selected entry, [1] entry count, [2] 0 = horizontal, 1 = vertical.
    private static void initSelector(byte[] page, int count, int orientation) {
        page[0] = 0;
        page[1] = (byte) count;
        page[2] = (byte) orientation;
    }

    /**
     * Moves the selection with the keys of its orientation and wraps at both ends. For example,
     * with 5 entries, moving back from 0 gives 4. Unlike updatePager, confirm (-1) and cancel (-2)
     * are reported in the same update as any movement.
     */
    private static int updateSelector(byte[] page) {
        int result = 0;
        if ((page[2] == 0 && KeyState.isPressedOrNone(4)) || (page[2] == 1 && KeyState.isPressedOrNone(1)))
            page[0] = --page[0] < 0 ? (byte) (page[1] - 1) : page[0];
        if ((page[2] == 0 && KeyState.isPressedOrNone(8)) || (page[2] == 1 && KeyState.isPressedOrNone(2)))
            page[0] = ++page[0] > page[1] - 1 ? (byte) 0 : page[0];
        if (KeyState.isPressedOrNone(20480))
            result = -1;
        else if (KeyState.isPressedOrNone(8192))
            result = -2;
        return result;
    }

    /**
     * loadUiData must fill spriteTable and frameMap before buildRectCache scans them. All stack
     * slots are cleared to -1 so the screen stack starts empty.
     */
    public static void init() {
        loadUiData("uidata_n73.bin");
        selectedIndex = curIndex = prevIndex = stackTop = -1;
        for (int i = indexStack.length - 1; i >= 0; i--)
            indexStack[i] = -1;
        buildRectCache();
    }

    /**
     * Slots whose image data is missing stay null. drawUiFrame prints a message when a frame
     * refers to one.
     */
    public static void loadImages() {
        byte[][] images = loadImageData("uires.bin");
        for (int i = 0; i < images.length; i++) {
            if (images[i] != null)
                uiImages[i] = Image.createImage(images[i], 0, images[i].length);
        }
    }

    /**
     * Returns null for a key that has no placeholder rectangles, so screens index the result
     * without a check only for layouts known to have them.
     */
    private static int[][] getRects(int key) {
        return (int[][]) rectCache.get(String.valueOf(key));
    }

    // Collects the placeholder parts (negative image id) of every frame as layout rectangles.
    private static void buildRectCache() {
        // First collects the placeholder parts (negative image index) keyed by part index. Then
        // each frame's triples that reference one are converted into screen rectangles.
        rectCache = new Hashtable();
        Hashtable hashtable = new Hashtable();
        for (int i = 0; i < spriteTable.length; i++) {
            if (spriteTable[i][0] < 0)
                hashtable.put(String.valueOf(i), spriteTable[i]);
        }
        // With no placeholder parts at all the cache stays empty, and every getRects call returns
        // null.
        if (hashtable.size() == 0)
            return;
        for (int id = 0; id < frameMap.length; id++) {
            for (int state = 0; state < frameMap[id].length; state++) {
                for (int frame = 0; frame < frameMap[id][state].length; frame++) {
                    Vector vector = new Vector();
                    int count = frameMap[id][state][frame].length / 3;
                    int loops = count == 0 ? 1 : count;
                    for (int j = 0; j < loops; j++) {
                        String key = String.valueOf(frameMap[id][state][frame][j * 3]);
                        if (hashtable.containsKey(key)) {
                            short[] part = (short[]) hashtable.get(key);
                            short partType = part[0];
                            short width = part[4];
                            short height = part[5];
                            short x = frameMap[id][state][frame][j * 3 + 1];
                            short y = frameMap[id][state][frame][j * 3 + 2];
                            // Converts a centre-based offset into a top-left screen position,
                            // using (120, 160) as the screen centre. For example, a 40x20 part at
                            // offset (-50, 10) becomes x = -50 - 20 + 120 = 50 and y = 10 - 10 +
                            // 160 = 160. Element [0] keeps the placeholder's type value.
                            vector.addElement(new int[] { partType, x - (width >> 1) + 120, y - (height >> 1) + 160, width, height });
                        }
                    }
                    if (vector.size() != 0) {
                        int[][] rects = new int[vector.size()][5];
                        int src = 0;
                        int dst = 0;
                        while (dst < rects.length) {
                            rects[dst] = (int[]) vector.elementAt(src);
                            dst++;
                            src++;
                        }
                        // Key packing example: id 2, state 1, frame 0 gives 2 << 16 | 1 << 8 =
                        // 131328, the key drawEquipMenu looks up.
                        rectCache.put(String.valueOf(id << 16 | state << 8 | frame), rects);
                    }
                }
            }
        }
    }

    /**
     * Unpacks the key into id, state and frame, then draws each part of that frame centred on (x +
     * offset). Parts appear in list order, so later parts paint over earlier ones.
     */
    public static void drawUiFrame(Graphics graphics, int key, int x, int y) {
        int id = key >> 16 & 0xFF;
        int state = key >> 8 & 0xFF;
        int frame = key >> 0 & 0xFF;
        short[] parts = frameMap[id][state][frame];
        int pos = 0;
        for (int length = parts.length; pos < length;) {
            short partId = parts[pos++];
            short[] part = spriteTable[partId];
            // Placeholder parts only carry layout, so both of their offsets are skipped and
            // nothing is drawn.
            if (part[0] < 0) {
                pos++;
                pos++;
                continue;
            }
            short transform;
            if (part.length > 5)
                transform = part[5];
            else
                transform = 0;
            short offsetX = parts[pos++];
            short offsetY = parts[pos++];
            if (uiImages[part[0]] == null) {
                System.out.println("UI image=null! subImgID=" + partId);
                System.out.println("\tid=" + id + "  state=" + state + "  frameID=" + frame);
            }
            // Subtracting half the source width and height turns the centre-based position into a
            // top-left one for anchor 20 (TOP|LEFT).
            GameWorld.drawRegion(graphics, uiImages[part[0]], part[1], part[2], part[3], part[4], x + offsetX - (part[3] >> 1), y + offsetY - (part[4] >> 1), 20, transform);
        }
    }

    /**
     * Centres the frame on the rectangle's centre, (x + w/2, y + h/2).
     */
    public static void drawUiFrameAt(Graphics graphics, int key, int[] rect) {
        drawUiFrame(graphics, key, rect[1] + (rect[3] >> 1), rect[2] + (rect[4] >> 1));
    }

    public static void drawUiLayer(Graphics graphics, int key) {
        drawUiFrameAt(graphics, key, fullScreenRect);
    }

    /**
     * Draws a translucent box at (10, 106), 220 by 106 pixels, with the message on the
     * BASELINE|HCENTER anchor (65) at the screen centre. The optional labels sit at the box's
     * bottom corners, using BOTTOM|LEFT (36) and BOTTOM|RIGHT (40).
     */
    public static final void drawDialogBox(Graphics graphics, String text, String left, String right) {
        Chance.fillTranslucentRect(graphics, 10, 106, 220, 106, 0x80404040);
        graphics.setColor(0xFFFFFF);
        graphics.drawString(text, 120, 160, 65);
        if (left != null)
            graphics.drawString(left, 15, 212, 36);
        if (right != null)
            graphics.drawString(right, 225, 212, 40);
    }

    /**
     * Reads the digits before the first space, as in "12 name" giving 12. A non-numeric prefix
     * returns 0. Text without any space makes substring throw, and that exception is not caught
     * here.
     */
    private static int parseLeadingInt(String text) {
        try {
            return Integer.parseInt(text.substring(0, text.indexOf(" ")), 10);
        } catch (NumberFormatException ex) {
            ex.printStackTrace();
            return 0;
        }
    }

    public static final String[] toStringArray(Vector vector) {
        String[] strings = new String[vector.size()];
        for (int i = 0; i < strings.length; i++)
            strings[i] = (String) vector.elementAt(i);
        return strings;
    }

    /**
     * Converts a Vector of row Vectors into String rows. It then empties the outer Vector, so
     * callers cannot read it again.
     */
    public static final String[][] toStringArray2D(Vector vector) {
        String[][] rows = new String[vector.size()][];
        for (int i = 0; i < rows.length; i++)
            rows[i] = toStringArray((Vector) vector.elementAt(i));
        vector.removeAllElements();
        return rows;
    }

    /**
     * Every stat, equipment, item, skill, save and shop screen reads this hero, so it must be set
     * before they open.
     */
    public static void setHero(PlayerHero player) {
        hero = player;
    }

    /**
     * Only the top screen receives input. Screens further down the stack are still drawn by
     * drawScreenStack but never updated.
     */
    public static void refreshCurrent() {
        updateScreen(curIndex);
    }

    public static void drawScreenStack(Graphics graphics) {
        for (int i = 0; i <= stackTop; i++)
            drawScreen(graphics, indexStack[i]);
    }

    /**
     * If the screen is already on the stack, the stack is cut back to it, dropping the screens
     * above, instead of adding a duplicate. For example, a stack [3, 4] with 3 pushed becomes [3].
     * Either way the help scroll is reset and the screen's init runs again.
     */
    public static void pushScreen(int screen) {
        int found = 0;
        int i = 0;
        for (; i <= stackTop; i++) {
            if (indexStack[i] != screen)
                continue;
            found = 1;
            stackTop = i;
            curIndex = indexStack[stackTop];
            if (stackTop > 0)
                prevIndex = indexStack[stackTop - 1];
            else
                prevIndex = -1;
            break;
        }
        if (found == 0) {
            prevIndex = curIndex;
            curIndex = screen;
            stackTop++;
            indexStack[stackTop] = curIndex;
        }
        // Most callers pop the current screen first, so the stack usually holds a single screen
        // while menus are navigated.
        scrollOffset = 0;
        showScreen(curIndex);
    }

    /**
     * Popping the last screen leaves curIndex at -1. updateScreen and drawScreen have no case for
     * -1, so nothing is updated or drawn.
     */
    private static void popScreen() {
        stackTop--;
        if (stackTop >= 0) {
            curIndex = indexStack[stackTop];
            if (stackTop > 0)
                prevIndex = indexStack[stackTop - 1];
            else
                prevIndex = -1;
        } else {
            curIndex = -1;
            if (stackTop < -1)
                stackTop = -1;
        }
    }

    /**
     * Formats hero attributes into strings once, so the draw methods do not rebuild them each
     * frame. Every screen that can change these values calls this again afterwards.
     */
    private static void refreshStats() {
        statValues[0] = hero.attrs[0] + "级";
        // attrs[4] over attrs[5]; drawHud uses the same pair as the filled fraction of the first
        // bar. attrs[6] over attrs[7] feed the second bar the same way.
        statValues[1] = hero.attrs[4] + "/" + hero.attrs[5];
        statValues[2] = hero.attrs[6] + "/" + hero.attrs[7];
        statValues[3] = hero.attrs[10] + "/" + hero.attrs[24];
        statValues[4] = hero.getGold() + "两";
        statValues[5] = hero.attrs[8] + " ";
        statValues[6] = hero.attrs[9] + " ";
        statValues[7] = hero.attrs[30] + "";
        statValues[8] = hero.attrs[32] + "%";
    }

    private static final void initMainMenu() {
        menuFrame = 0;
        frameTick = 0;
        // Resets the intro animation to its first frame and sets the viewport to the full 240x320
        // screen.
        GameWorld.setViewport(0, 0, 240, 320);
    }

    /**
     * Modal dialogs are checked in a fixed order: exit confirmation, then the no-save notice, then
     * the sound prompt. Each one returns early, so the menu underneath never sees the same key
     * press.
     */
    private static final void updateMainMenu() {
        GameWorld.prepareMenu();
        if (exitDialogOpen) {
            GameWorld.keyHintMode = 3;
            if (KeyState.isPressedOrNone(20480)) {
                popScreen();
                GameWorld.exitGame();
            } else if (KeyState.isPressedOrNone(8192))
                exitDialogOpen = false;
            return;
        }
        if (noSaveDialog) {
            GameWorld.keyHintMode = 4;
            if (KeyState.isPressedOrNone(20480) || KeyState.isPressedOrNone(8192))
                noSaveDialog = false;
            return;
        }
        if (soundPromptOpen) {
            if (KeyState.isPressedOrNone(20480) || KeyState.isPressedOrNone(8192)) {
                soundPromptOpen = false;
                // The confirm mask is read a second time to tell the two keys apart. Confirm turns
                // sound on, and cancel turns it off.
                if (KeyState.isPressedOrNone(20480))
                    GameWorld.soundEnabled = true;
                else
                    GameWorld.soundEnabled = false;
                popScreen();
                GameWorld.setState(0);
            }
            return;
        }
        GameWorld.keyHintMode = 5;
        int result = 0;
        // Input stays disabled until the intro animation has reached frame 6.
        if (menuFrame == 6)
            result = updateSelector(menuState);
        switch (result) {
            case -1: {
                switch (menuState[0]) {
                    case 0:
                        popScreen();
                        GameWorld.setState(0);
                        break;
                    case 1:
                        // The save summary is reloaded before the check. Record 1 is loaded only
                        // when slot 0 holds a save, otherwise the no-save notice opens.
                        GameWorld.loadSaveInfo();
                        if (GameWorld.saveExists[0]) {
                            popScreen();
                            GameWorld.loadRecord("WULIN2_V1.0.0_RMS_GAME", 1);
                            GameWorld.startGame(0);
                        } else
                            noSaveDialog = true;
                        break;
                    case 2:
                        // Help and about replace the main menu on the stack. Cancelling either of
                        // them pushes screen 0 again.
                        popScreen();
                        pushScreen(1);
                        break;
                    case 3:
                        popScreen();
                        pushScreen(2);
                        break;
                    case 4:
                        exitDialogOpen = true;
                        break;
                }
                break;
            }
        }
    }

    private static final void drawMainMenu(Graphics graphics) {
        graphics.setColor(0);
        graphics.fillRect(0, 0, 240, 320);
        // 327680 is 5 << 16, so this draws id 5, state 0 with the current animation frame. The
        // same key gives the label rectangles.
        drawUiLayer(graphics, 327680 + menuFrame);
        int[][] rects = getRects(327680 + menuFrame);
        graphics.setColor(0xFFFFFF);
        graphics.setFont(UiStyle.smallFont);
        graphics.drawString("", 237, 3, 24);
        if (menuFrame == 6) {
            graphics.setFont(UiStyle.smallFont);
            // The last rectangle of the layout is not a label, so only rects.length - 1 entries
            // are drawn.
            for (int i = 0; i < rects.length - 1; i++) {
                graphics.setColor(textColor);
                if (i == menuState[0]) {
                    // Highlight frame 328192 is 5 << 16 | 2 << 8 (id 5, state 2, frame 0). It is
                    // drawn 18 pixels to the left of the selected entry's rectangle.
                    drawUiFrameAt(graphics, 328192, new int[] { rects[i][0], rects[i][1] - 18, rects[i][2], rects[i][3], rects[i][4] });
                    Chance.drawOutlinedString(graphics, menuLabels[i], rects[i][1] + rects[i][3] / 2 - 9, rects[i][2] + (rects[i][4] - graphics.getFont().getHeight()) / 2, 17, selectColor, 0);
                } else
                    graphics.drawString(menuLabels[i], rects[i][1] + rects[i][3] / 2, rects[i][2] + (rects[i][4] - graphics.getFont().getHeight()) / 2, 17);
            }
        } else {
            graphics.setColor(textColor);
            graphics.setFont(UiStyle.smallFont);
            for (int i = 0; i < rects.length - 1; i++)
                graphics.drawString(menuLabels[i], rects[i][1] + rects[i][3] / 2, rects[i][2] + (rects[i][4] - graphics.getFont().getHeight()) / 2, 17);
        }
        // The animation advances during drawing, one frame for every two draws, and holds at frame
        // 6.
        frameTick++;
        if (frameTick >= 2) {
            menuFrame++;
            if (menuFrame >= 7)
                menuFrame = 6;
            frameTick = 0;
        }
        graphics.setColor(0xFFFFFF);
        graphics.setFont(UiStyle.smallFont);
        graphics.drawString("选择", 0, 320, 36);
        if (exitDialogOpen) {
            Chance.fillTranslucentRect(graphics, 10, 106, 220, 106, 0x80404040);
            graphics.setColor(0xFFFFFF);
            graphics.drawString("确定退出游戏吗？", 120, 160, 65);
            graphics.drawString("是", 15, 212, 36);
            graphics.drawString("否", 225, 212, 40);
        }
        if (noSaveDialog) {
            Chance.fillTranslucentRect(graphics, 10, 106, 220, 106, 0x80404040);
            graphics.setColor(0xFFFFFF);
            graphics.drawString("没有有效的存档!", 120, 160, 65);
        }
        GameWorld.paintOverlay(graphics);
    }

    private static final void initHelp() {
        // Clears the shared text cache and the key state, so a key still held from the previous
        // screen is not read as a new press.
        Chance.reset(GameWorld.textCache);
        KeyState.reset();
    }

    private static final void updateHelp() {
        GameWorld.keyHintMode = 7;
        switch (updateSelector(helpTopicState)) {
            case -2:
                popScreen();
                pushScreen(0);
                break;
        }
    }

    private static final void drawHelp(Graphics graphics) {
        Chance.drawPanel(graphics, new int[] { 0, 0, 0, 240, 320 }, bgTopColor, bgColor, true);
        drawUiLayer(graphics, 0);
        int[][] rects = getRects(0);
        graphics.setColor(0xFFFFFF);
        // The text starts at the bottom of rects[2] and moves up 2 pixels per draw. Once it has
        // fully passed the box plus 5 pixels, scrollOffset wraps to 0 and the text restarts from
        // the bottom.
        int textHeight = Chance.drawWrappedText(graphics, "<主菜单操作>&方向键：移动选项&左软键：确定，右软键：返回&<游戏操作>&2,4,6,8键及方向键四方向移动&5键：攻击和对话&3键：跳跃，9键：大招&0键:查看怪物血和名称&*键:使用金疮药&#键:使用百年人参&左软键：调出游戏菜单", rects[2][4] - scrollOffset, rects[2], 17);
        scrollOffset += 2;
        if (scrollOffset > rects[2][4] + textHeight + 5)
            scrollOffset = 0;
        graphics.setColor(0xF3D385);
        graphics.setFont(UiStyle.smallFont);
        graphics.drawString("帮助", rects[1][1] + rects[1][3] / 2, rects[1][2] - (rects[1][4] - graphics.getFont().getHeight()) / 2, 17);
        graphics.drawString("刀剑江湖录", rects[0][1] + rects[0][3] / 2, rects[0][2] - (rects[0][4] - graphics.getFont().getHeight()) / 2, 17);
    }

    private static final void initAbout() {
        Chance.reset(GameWorld.textCache);
        KeyState.reset();
    }

    private static final void updateAbout() {
        GameWorld.keyHintMode = 6;
        switch (updateSelector(aboutState)) {
            case -2:
                popScreen();
                pushScreen(0);
                break;
        }
    }

    private static final void drawAbout(Graphics graphics) {
        Chance.drawPanel(graphics, new int[] { 0, 0, 0, 240, 320 }, bgTopColor, bgColor, true);
        drawUiLayer(graphics, 0);
        int[][] rects = getRects(0);
        graphics.setColor(0xF3D385);
        graphics.drawString("刀剑江湖录", rects[0][1] + rects[0][3] / 2, rects[0][2] + (rects[0][4] - graphics.getFont().getHeight()) / 2, 17);
        graphics.setColor(0xFFFFFF);
        // Uses the same upward scroll as the help screen, restarting after the text height plus
        // the box height plus 5 pixels.
        int textHeight = Chance.drawWrappedText(graphics, "云帆&-中国地区发行商&www.publisher.example&000-00000000-000&support@publisher.example&&&<制作人>&赵甲&&<策划>&赵甲&钱乙&&<程序>&孙丙&吴丁&&<美术>&郑戊&冯己&褚庚&卫辛&&<测试>&蒋壬", rects[2][4] - scrollOffset, rects[2], 17);
        scrollOffset += 2;
        if (scrollOffset > textHeight + rects[2][4] + 5)
            scrollOffset = 0;
        graphics.setColor(0xF3D385);
        graphics.drawString("关于", rects[1][1] + rects[1][3] / 2, rects[1][2] + (rects[1][4] - graphics.getFont().getHeight()) / 2, 17);
    }

    private static final void initSystemMenu() {
        refreshSystemStats();
    }

    private static void refreshSystemStats() {
        refreshStats();
    }

    /**
     * While the return-to-main-menu confirmation is open, confirm closes it and switches to mode
     * 2, and cancel only closes it.
     */
    private static final void updateSystemMenu() {
        if (systemConfirm) {
            GameWorld.keyHintMode = 8;
            if (KeyState.isPressedOrNone(20480)) {
                systemConfirm = false;
                popScreen();
                GameWorld.changeMode((byte) 2);
            } else if (KeyState.isPressedOrNone(8192))
                systemConfirm = false;
            return;
        }
        GameWorld.keyHintMode = 9;
        switch (updateSelector(systemState)) {
            case -2:
                // Cancel closes the system menu and switches to mode 4.
                popScreen();
                GameWorld.changeMode((byte) 4);
                break;
            case -1: {
                switch (systemState[0]) {
                    case 0:
                        popScreen();
                        // Entries 0 to 3 open screens 4 to 7 in the same order. Because the system
                        // menu is popped first, each of those returns with pushScreen(3).
                        pushScreen(4);
                        break;
                    case 1:
                        popScreen();
                        pushScreen(5);
                        break;
                    case 2:
                        popScreen();
                        pushScreen(6);
                        break;
                    case 3:
                        popScreen();
                        pushScreen(7);
                        break;
                    case 4:
                        popScreen();
                        // The save entry writes the game right away, then opens screen 8, whose
                        // init reads the written data back for the slot summary.
                        prepareSave(true);
                        pushScreen(8);
                        break;
                    case 5: {
                        // The exit entry hides the game's menu and dialog overlays and raises the
                        // confirmation. The actual return happens in the branch at the top of this
                        // method.
                        SupportUnit.barWidth = 20;
                        GameWorld.menuVisible = false;
                        GameWorld.dialogVisible = false;
                        systemConfirm = true;
                        break;
                    }
                }
                break;
            }
        }
    }

    private static final void drawSystemMenu(Graphics graphics) {
        Chance.drawPanel(graphics, new int[] { 0, 0, 0, 240, 320 }, bgTopColor, bgColor, true);
        // Layout key 131072 is 2 << 16 (id 2, state 0, frame 0). Rectangles 1 to 6 hold the
        // entries, 7 the hero sprite, 8 the scene name, 9 the level, 10 to 15 three label/value
        // pairs and 16 the gold line.
        drawUiLayer(graphics, 131072);
        int[][] rects = getRects(131072);
        int[] titleRect = rects[0];
        graphics.setColor(0xF3D385);
        graphics.setFont(UiStyle.smallFont);
        graphics.drawString("刀剑江湖录", titleRect[1] + titleRect[3] / 2, titleRect[2], 17);
        for (int i = 0; i < systemItems.length; i++) {
            int[] itemRect = rects[i + 1];
            if (i == systemState[0]) {
                drawUiFrameAt(graphics, 2, itemRect);
                graphics.setColor(0xFFFFFF);
            } else
                graphics.setColor(0x8AE0E6);
            graphics.drawString(systemItems[i], itemRect[1] + itemRect[3] / 2, itemRect[2] + (itemRect[4] - graphics.getFont().getHeight()) / 2, 17);
        }
        drawSpriteAt(graphics, rects[7]);
        int[] rect8 = rects[8];
        Chance.drawOutlinedString(graphics, GameWorld.getSceneName(hero.attrs[19]), rect8[1] + rect8[3] / 2, rect8[2] + (rect8[4] - graphics.getFont().getHeight()) / 2, 17, 0xFFFFFF, 0);
        int[] rect9 = rects[9];
        graphics.setColor(0x30AEF7);
        graphics.drawString(statValues[0], rect9[1] + rect9[3] / 2, rect9[2] + (rect9[4] - graphics.getFont().getHeight()) / 2, 17);
        int[] rect10 = rects[10];
        graphics.setColor(0xFFFFFF);
        graphics.drawString(statLabels[1], rect10[1] + rect10[3] / 2, rect10[2] + (rect10[4] - graphics.getFont().getHeight()) / 2, 17);
        int[] rect11 = rects[11];
        graphics.drawString(statValues[1], rect11[1] + rect11[3] / 2, rect11[2] + (rect11[4] - graphics.getFont().getHeight()) / 2, 17);
        int[] rect12 = rects[12];
        graphics.drawString(statLabels[2], rect12[1] + rect12[3] / 2, rect12[2] + (rect12[4] - graphics.getFont().getHeight()) / 2, 17);
        int[] rect13 = rects[13];
        graphics.drawString(statValues[2], rect13[1] + rect13[3] / 2, rect13[2] + (rect13[4] - graphics.getFont().getHeight()) / 2, 17);
        int[] rect14 = rects[14];
        graphics.drawString(statLabels[3], rect14[1] + rect14[3] / 2, rect14[2] + (rect14[4] - graphics.getFont().getHeight()) / 2, 17);
        int[] rect15 = rects[15];
        graphics.drawString(statValues[3], rect15[1] + rect15[3] / 2, rect15[2] + (rect15[4] - graphics.getFont().getHeight()) / 2, 17);
        graphics.setColor(0xF3D385);
        int[] rect16 = rects[16];
        graphics.drawString(statLabels[4] + statValues[4], rect16[1] + rect16[3] / 2, rect16[2] + (rect16[4] - graphics.getFont().getHeight()) / 2, 17);
        if (systemConfirm) {
            Chance.fillTranslucentRect(graphics, 10, 106, 220, 106, 0x80404040);
            graphics.setColor(0xFFFFFF);
            // Shares the dialog box geometry with drawDialogBox but wraps its two-part text inside
            // the box starting 20 pixels down.
            Chance.drawWrappedText(graphics, exitConfirmText, 20, new int[] { 0, 10, 106, 220, 106 }, 17);
            graphics.drawString("是", 15, 212, 36);
            graphics.drawString("否", 225, 212, 40);
        }
    }

    /**
     * Draws a light line one pixel above y and a darker line at y, giving an etched separator.
     */
    private static final void drawDivider(Graphics graphics, int x1, int x2, int y) {
        graphics.setColor(0x878786);
        graphics.drawLine(x1, y - 1, x2, y - 1);
        graphics.setColor(0x464646);
        graphics.drawLine(x1, y, x2, y);
    }

    /**
     * Draws the player's current animation at frame slot 5 and advances it on every draw, so the
     * portrait animates while the menu is open.
     */
    private static final void drawSpriteAt(Graphics graphics, int[] rect) {
        short animId = GameWorld.player.stats[6];
        SpriteData spriteData = Sprite.animations[animId];
        spriteData.advanceCursor((short) 5, resultBuf);
        // Horizontally centred in the rectangle, with the sprite's reference point 15 pixels above
        // its bottom edge.
        spriteData.paint(graphics, 5, resultBuf[0], rect[1] + (rect[3] >> 1), rect[2] + rect[4] - 15, false);
    }

    private static final void initEquipMenu() {
        refreshEquipment();
    }

    /**
     * Rebuilds the four category lists from the hero's items, a table of key to Item. An item
     * counts as worn when its key equals attrs[26] to attrs[29], one per category. Because
     * Hashtable enumeration order is not defined, list order can change between rebuilds.
     */
    private static final void refreshEquipment() {
        Item weapon = hero.getItem(hero.attrs[26]);
        equipLines[0] = categoryNames[0] + "：" + (weapon != null ? weapon.getName() : " ");
        Item armor = hero.getItem(hero.attrs[27]);
        equipLines[1] = categoryNames[1] + "：" + (armor != null ? armor.getName() : " ");
        Item boots = hero.getItem(hero.attrs[28]);
        equipLines[2] = categoryNames[2] + "：" + (boots != null ? boots.getName() : " ");
        Item accessory = hero.getItem(hero.attrs[29]);
        equipLines[3] = categoryNames[3] + "：" + (accessory != null ? accessory.getName() : " ");
        Vector weaponRows = new Vector();
        Vector armorRows = new Vector();
        Vector bootRows = new Vector();
        Vector accessoryRows = new Vector();
        Enumeration enumeration = hero.items.keys();
        while (enumeration.hasMoreElements()) {
            String key = (String) enumeration.nextElement();
            Item entry = (Item) hero.items.get(key);
            int parsed = Integer.parseInt(key);
            Vector row = new Vector();
            if (parsed == hero.attrs[26] || parsed == hero.attrs[27] || parsed == hero.attrs[28] || parsed == hero.attrs[29])
                row.addElement(key + " " + entry.getName() + "(已装备)");
            else
                row.addElement(key + " " + entry.getName());
            row.addElement("X" + entry.stats[18]);
            row.addElement(entry.describe());
            // Items whose kind is outside 0 to 3 are left out of every list.
            short kind = entry.getKind();
            if (kind == 0)
                weaponRows.addElement(row);
            else if (kind == 1)
                armorRows.addElement(row);
            else if (kind == 2)
                bootRows.addElement(row);
            else if (kind == 3)
                accessoryRows.addElement(row);
        }
        equipItems[0] = toStringArray2D(weaponRows);
        equipItems[1] = toStringArray2D(armorRows);
        equipItems[2] = toStringArray2D(bootRows);
        equipItems[3] = toStringArray2D(accessoryRows);
        // Equipping or unequipping can change each list's length, so every pager is refitted to
        // keep its cursor in range.
        resizePager(equipCursors[0], equipItems[0].length);
        resizePager(equipCursors[1], equipItems[1].length);
        resizePager(equipCursors[2], equipItems[2].length);
        resizePager(equipCursors[3], equipItems[3].length);
        refreshStats();
    }

    /**
     * Three layers are handled in order: the message after a failed equip, the action popup, and
     * the category/list view. The popup reads the item id from the selected row on every update.
     */
    private static final void updateEquipMenu() {
        if (equipMsgOpen) {
            GameWorld.keyHintMode = 14;
            if (KeyState.anyPressed())
                equipMsgOpen = false;
            return;
        }
        if (equipActionOpen) {
            GameWorld.keyHintMode = 15;
            byte slot = equipState[0];
            byte cursor = pagerIndex(equipCursors[slot]);
            int itemId = parseLeadingInt(equipItems[slot][cursor][0]);
            int keyResult = updateSelector(equipActionState);
            // Holding a direction key scrolls the description 8 pixels per update, clamped to
            // [scrollLimit, 0]. For example, a limit of -40 is reached after five updates.
            if (KeyState.isHeld(2)) {
                scrollPos -= 8;
                if (scrollPos < scrollLimit)
                    scrollPos = scrollLimit;
            } else if (KeyState.isHeld(1)) {
                scrollPos += 8;
                if (scrollPos > 0)
                    scrollPos = 0;
            }
            switch (keyResult) {
                case -2:
                    equipActionOpen = false;
                    break;
                case -1: {
                    switch (equipActionState[0]) {
                        case 0: {
                            // The first action unequips a worn item and otherwise tries to equip
                            // it. A refused equip raises the message layer instead of refreshing.
                            if (isEquipSlot) {
                                hero.unequipItem(itemId);
                                equipActionOpen = false;
                                refreshEquipment();
                            } else if (!hero.equipItem(itemId)) {
                                equipMsgOpen = true;
                                equipActionOpen = false;
                            } else {
                                equipActionOpen = false;
                                refreshEquipment();
                            }
                            break;
                        }
                        case 1:
                            equipActionOpen = false;
                            break;
                    }
                    break;
                }
            }
            return;
        }
        GameWorld.keyHintMode = 16;
        // The horizontal keys switch categories through the selector, while the vertical keys move
        // within the category's own pager. Each category keeps its own cursor.
        updateSelector(equipState);
        selectedTab = equipState[0];
        switch (updatePager(equipCursors[selectedTab])) {
            case -2:
                popScreen();
                pushScreen(3);
                break;
            case -1: {
                // Confirm on an empty category opens nothing. The description scroll is still
                // reset.
                if (equipCursors[selectedTab][2] > 0) {
                    equipActionOpen = true;
                    String[] entry = equipItems[selectedTab][pagerIndex(equipCursors[selectedTab])];
                    selectedItemId = parseLeadingInt(entry[0]);
                    isEquipped = entry[0].endsWith("(已装备)");
                    if (selectedItemId == hero.attrs[26] || selectedItemId == hero.attrs[27] || selectedItemId == hero.attrs[29] || selectedItemId == hero.attrs[28])
                        isEquipSlot = true;
                    else
                        isEquipSlot = false;
                }
                scrollLimit = scrollPos = 0;
                break;
            }
        }
    }

    private static final void drawEquipMenu(Graphics graphics) {
        Chance.drawPanel(graphics, new int[] { 0, 0, 0, 240, 320 }, bgTopColor, bgColor, true);
        // Layout key 131328 is 2 << 16 | 1 << 8 (id 2, state 1). Rectangles 1 to 12 hold six
        // label/value stat pairs, 13 to 16 the categories, 17 the icon, 18 to 20 the list rows, 21
        // the scroll track and 22 the gold line.
        int[][] rects = getRects(131328);
        drawUiLayer(graphics, 131328);
        Item item = null;
        int[] titleRect = rects[0];
        graphics.setColor(0xF3D385);
        graphics.setFont(UiStyle.smallFont);
        graphics.drawString("刀剑江湖录", titleRect[1] + titleRect[3] / 2, titleRect[2] + (titleRect[4] - graphics.getFont().getHeight()) / 2, 17);
        graphics.setColor(0xFFFFFF);
        int[] r1 = rects[1];
        graphics.drawString(statLabels[1], r1[1] + r1[3] / 2, r1[2] + (r1[4] - graphics.getFont().getHeight()) / 2, 17);
        int[] r2 = rects[2];
        graphics.drawString(statValues[1], r2[1] + r2[3] / 2, r2[2] + (r2[4] - graphics.getFont().getHeight()) / 2, 17);
        int[] r3 = rects[3];
        graphics.drawString(statLabels[2], r3[1] + r3[3] / 2, r3[2] + (r3[4] - graphics.getFont().getHeight()) / 2, 17);
        int[] r4 = rects[4];
        graphics.drawString(statValues[2], r4[1] + r4[3] / 2, r4[2] + (r4[4] - graphics.getFont().getHeight()) / 2, 17);
        int[] r5 = rects[5];
        graphics.drawString(statLabels[5], r5[1] + r5[3] / 2, r5[2] + (r5[4] - graphics.getFont().getHeight()) / 2, 17);
        int[] r6 = rects[6];
        graphics.drawString(statValues[5], r6[1] + r6[3] / 2, r6[2] + (r6[4] - graphics.getFont().getHeight()) / 2, 17);
        int[] r7 = rects[7];
        graphics.drawString(statLabels[6], r7[1] + r7[3] / 2, r7[2] + (r7[4] - graphics.getFont().getHeight()) / 2, 17);
        int[] r8 = rects[8];
        graphics.drawString(statValues[6], r8[1] + r8[3] / 2, r8[2] + (r8[4] - graphics.getFont().getHeight()) / 2, 17);
        int[] r9 = rects[9];
        graphics.drawString(statLabels[7], r9[1] + r9[3] / 2, r9[2] + (r9[4] - graphics.getFont().getHeight()) / 2, 17);
        int[] r10 = rects[10];
        graphics.drawString(statValues[7], r10[1] + r10[3] / 2, r10[2] + (r10[4] - graphics.getFont().getHeight()) / 2, 17);
        int[] r11 = rects[11];
        graphics.drawString(statLabels[8], r11[1] + r11[3] / 2, r11[2] + (r11[4] - graphics.getFont().getHeight()) / 2, 17);
        int[] r12 = rects[12];
        graphics.drawString(statValues[8], r12[1] + r12[3] / 2, r12[2] + (r12[4] - graphics.getFont().getHeight()) / 2, 17);
        for (int i = 0; i < categoryNames.length; i++) {
            int[] catRect = rects[13 + i];
            if (i == equipState[0]) {
                drawUiFrameAt(graphics, 131333, catRect);
                Chance.drawOutlinedString(graphics, categoryNames[i], catRect[1] + catRect[3] / 2, catRect[2] + (catRect[4] - graphics.getFont().getHeight()) / 2, 17, 0xFFFFFF, 0);
            } else {
                graphics.setColor(0x9E9795);
                graphics.drawString(categoryNames[i], catRect[1] + catRect[3] / 2, catRect[2] + (catRect[4] - graphics.getFont().getHeight()) / 2, 17);
            }
        }
        byte slot = equipState[0];
        String[][] entries = equipItems[slot];
        int[] r17 = rects[17];
        if (entries.length != 0) {
            // The icon key is 256 + stats[15], which is id 0, state 1 with frame stats[15].
            item = hero.getItem(parseLeadingInt(entries[pagerIndex(equipCursors[slot])][0]));
            drawUiFrameAt(graphics, 256 + item.stats[15], r17);
        }
        drawItemList(graphics, equipCursors[slot], equipItems[slot], new int[][] { rects[18], rects[19], rects[20] }, rects[21], 131334, -1, 3);
        int statIndex;
        switch (slot) {
            case 0:
                statIndex = 26;
                break;
            case 1:
                statIndex = 27;
                break;
            case 2:
                statIndex = 28;
                break;
            default:
                statIndex = 29;
                break;
        }
        Item equipped = hero.getItem(hero.attrs[statIndex]);
        // Arrows compare the selected item with the one currently worn in that slot.
        if (item != null) {
            // Frame 8 is drawn beside a stat when the selected item beats the worn one (or has a
            // positive value when nothing is worn), and frame 7 when it is lower. Equal values
            // draw nothing. From top to bottom, the compared fields are stats 7, 8, 0, 1, 9 and
            // 10.
            if ((equipped == null && item.stats[7] > 0) || (equipped != null && item.stats[7] > equipped.stats[7]))
                drawUiFrameAt(graphics, 8, new int[] { 0, r1[1] + r1[3] + 6, r1[2] + r1[4] / 2, 0, 0 });
            else if (equipped != null && item.stats[7] < equipped.stats[7])
                drawUiFrameAt(graphics, 7, new int[] { 0, r1[1] + r1[3] + 6, r1[2] + r1[4] / 2, 0, 0 });
            if ((equipped == null && item.stats[8] > 0) || (equipped != null && item.stats[8] > equipped.stats[8]))
                drawUiFrameAt(graphics, 8, new int[] { 0, r3[1] + r3[3] + 6, r3[2] + r3[4] / 2, 0, 0 });
            else if (equipped != null && item.stats[8] < equipped.stats[8])
                drawUiFrameAt(graphics, 7, new int[] { 0, r3[1] + r3[3] + 6, r3[2] + r3[4] / 2, 0, 0 });
            if ((equipped == null && item.stats[0] > 0) || (equipped != null && item.stats[0] > equipped.stats[0]))
                drawUiFrameAt(graphics, 8, new int[] { 0, r5[1] + r5[3] + 6, r5[2] + r5[4] / 2, 0, 0 });
            else if (equipped != null && item.stats[0] < equipped.stats[0])
                drawUiFrameAt(graphics, 7, new int[] { 0, r5[1] + r5[3] + 6, r5[2] + r5[4] / 2, 0, 0 });
            if ((equipped == null && item.stats[1] > 0) || (equipped != null && item.stats[1] > equipped.stats[1]))
                drawUiFrameAt(graphics, 8, new int[] { 0, r7[1] + r7[3] + 6, r7[2] + r7[4] / 2, 0, 0 });
            else if (equipped != null && item.stats[1] < equipped.stats[1])
                drawUiFrameAt(graphics, 7, new int[] { 0, r7[1] + r7[3] + 6, r7[2] + r7[4] / 2, 0, 0 });
            if ((equipped == null && item.stats[9] > 0) || (equipped != null && item.stats[9] > equipped.stats[9]))
                drawUiFrameAt(graphics, 8, new int[] { 0, r9[1] + r9[3] + 6, r9[2] + r9[4] / 2, 0, 0 });
            else if (equipped != null && item.stats[9] < equipped.stats[9])
                drawUiFrameAt(graphics, 7, new int[] { 0, r9[1] + r9[3] + 6, r9[2] + r9[4] / 2, 0, 0 });
            if ((equipped == null && item.stats[10] > 0) || (equipped != null && item.stats[10] > equipped.stats[10]))
                drawUiFrameAt(graphics, 8, new int[] { 0, r11[1] + r11[3] + 6, r11[2] + r11[4] / 2, 0, 0 });
            else if (equipped != null && item.stats[10] < equipped.stats[10])
                drawUiFrameAt(graphics, 7, new int[] { 0, r11[1] + r11[3] + 6, r11[2] + r11[4] / 2, 0, 0 });
        }
        int[] r22 = rects[22];
        graphics.setColor(0xF3D385);
        graphics.drawString(statLabels[4] + statValues[4], r22[1] + r22[3] / 2, r22[2] + (r22[4] - graphics.getFont().getHeight()) / 2, 17);
        if (equipActionOpen) {
            int[][] actionRects = getRects(131335);
            Chance.drawPanel(graphics, actionRects[0], bgTopColor, bgColor, true);
            drawUiLayer(graphics, 131335);
            String[] actionLabels = { "卸下", "返回" };
            // The first button's label changes depending on whether the selected item is currently
            // worn.
            if (!isEquipSlot)
                actionLabels[0] = "装备";
            for (int i2 = 0; i2 < actionLabels.length; i2++) {
                int[] actRect = actionRects[1 + i2];
                if (i2 == equipActionState[0]) {
                    drawUiFrameAt(graphics, 131333, actRect);
                    Chance.drawOutlinedString(graphics, actionLabels[i2], actRect[1] + actRect[3] / 2, actRect[2] + (actRect[4] - graphics.getFont().getHeight()) / 2, 17, 0xFFFFFF, 0);
                } else {
                    graphics.setColor(0xFFFFFF);
                    graphics.drawString(actionLabels[i2], actRect[1] + actRect[3] / 2, actRect[2] + (actRect[4] - graphics.getFont().getHeight()) / 2, 17);
                }
            }
            int[] descRect = actionRects[3];
            graphics.setColor(0xFFFFFF);
            graphics.setFont(UiStyle.smallFont);
            // The description is the selected row's third cell, drawn scrolled by scrollPos.
            int textHeight = Chance.drawWrappedText(graphics, equipItems[equipState[0]][pagerIndex(equipCursors[equipState[0]])][2], scrollPos, descRect, 17);
            // With overflowing text, frame 7 marks more text below (at the start), frame 8 marks
            // more text above (at the end), and both appear in between. scrollLimit is set here
            // for the next update. For example, a 60-pixel box with 100 pixels of text gives -40.
            if (textHeight > descRect[4]) {
                if (scrollPos == 0)
                    drawUiFrameAt(graphics, 7, new int[] { 0, descRect[1] + descRect[3], descRect[2] + descRect[4], 1, 1 });
                else if (scrollPos == descRect[4] - textHeight)
                    drawUiFrameAt(graphics, 8, new int[] { 0, descRect[1] + descRect[3], descRect[2], 1, 1 });
                else {
                    drawUiFrameAt(graphics, 7, new int[] { 0, descRect[1] + descRect[3], descRect[2] + descRect[4], 1, 1 });
                    drawUiFrameAt(graphics, 8, new int[] { 0, descRect[1] + descRect[3], descRect[2], 1, 1 });
                }
                scrollLimit = descRect[4] - textHeight;
            }
        }
        if (equipMsgOpen) {
            Chance.fillTranslucentRect(graphics, 10, 106, 220, 106, 0x80404040);
            graphics.setColor(0xFFFFFF);
            graphics.drawString(equipMessages[2], 120, 160, 65);
        }
    }

    private static final void initItemMenu() {
        refreshItems();
    }

    /**
     * Only entries with a positive count are listed. Clue rows show the bare count, while
     * consumable rows prefix the count with "X".
     */
    private static final void refreshItems() {
        Vector potionRows = new Vector();
        Vector clueRows = new Vector();
        for (int i = 0; i < hero.itemCounts.length; i++) {
            if (hero.itemCounts[i] > 0) {
                Vector row = new Vector();
                row.addElement(i + " " + Item.itemDescriptions[i][0]);
                row.addElement("X" + hero.itemCounts[i]);
                row.addElement("<" + Item.itemDescriptions[i][0] + ">&" + Item.itemDescriptions[i][1]);
                potionRows.addElement(row);
            }
        }
        for (int i = 0; i < hero.clueCounts.length; i++) {
            if (hero.clueCounts[i] > 0) {
                Vector row = new Vector();
                row.addElement(i + " " + Item.clueTexts[i][0]);
                row.addElement(String.valueOf(hero.clueCounts[i]));
                row.addElement("<" + Item.clueTexts[i][0] + ">&" + Item.clueTexts[i][1]);
                clueRows.addElement(row);
            }
        }
        itemEntries[0] = toStringArray2D(potionRows);
        itemEntries[1] = toStringArray2D(clueRows);
        resizePager(itemCursors[0], itemEntries[0].length);
        resizePager(itemCursors[1], itemEntries[1].length);
        refreshStats();
    }

    /**
     * Three layers are handled in order: the use popup for consumables, the popup for clue
     * entries, and the result layer. Each layer returns before the tab and list input below it.
     */
    private static final void updateItemMenu() {
        if (itemActionOpen) {
            GameWorld.keyHintMode = 10;
            int keyResult = updateSelector(itemActionState);
            if (KeyState.isHeld(2)) {
                scrollPos -= 8;
                if (scrollPos < scrollLimit)
                    scrollPos = scrollLimit;
            } else if (KeyState.isHeld(1)) {
                scrollPos += 8;
                if (scrollPos > 0)
                    scrollPos = 0;
            }
            switch (keyResult) {
                case -2:
                    itemActionOpen = false;
                    break;
                case -1: {
                    switch (itemActionState[0]) {
                        case 0: {
                            // This popup only opens from tab 0, so the consumable list together
                            // with the current tab's cursor picks the item. After use the lists
                            // are rebuilt and the popup closes.
                            int itemId = parseLeadingInt(itemEntries[0][pagerIndex(itemCursors[selectedTab])][0]);
                            hero.useItem(itemId);
                            refreshItems();
                            itemActionOpen = false;
                            return;
                        }
                        case 1:
                            itemActionOpen = false;
                            return;
                        default:
                            return;
                    }
                }
            }
            return;
        }
        if (itemUseOpen) {
            GameWorld.keyHintMode = 11;
            int keyResult = updateSelector(itemActionState);
            if (KeyState.isHeld(2)) {
                scrollPos -= 8;
                if (scrollPos < scrollLimit)
                    scrollPos = scrollLimit;
            } else if (KeyState.isHeld(1)) {
                scrollPos += 8;
                if (scrollPos > 0)
                    scrollPos = 0;
            }
            switch (keyResult) {
                case -2:
                    itemUseOpen = false;
                    break;
                case -1: {
                    switch (itemActionState[0]) {
                        case 0:
                            // On the clue popup, the first button only raises useResultOpen and
                            // does not change any counts.
                            useResultOpen = true;
                            return;
                        case 1:
                            itemUseOpen = false;
                            return;
                        default:
                            return;
                    }
                }
            }
            return;
        }
        if (useResultOpen) {
            GameWorld.keyHintMode = 12;
            if (KeyState.anyPressed())
                useResultOpen = false;
            return;
        }
        GameWorld.keyHintMode = 13;
        // The horizontal keys switch between the two tabs, and the vertical keys move in the
        // chosen tab's pager.
        updateSelector(itemTabState);
        selectedTab = itemTabState[0];
        switch (updatePager(itemCursors[selectedTab])) {
            case -2:
                popScreen();
                pushScreen(3);
                break;
            case -1: {
                if (itemEntries[selectedTab].length > 0) {
                    // Consumables open the use popup and clue entries open the other popup. Both
                    // start with the description scrolled to the top.
                    if (selectedTab == 0)
                        itemActionOpen = true;
                    else
                        itemUseOpen = true;
                    scrollPos = 0;
                    scrollLimit = 0;
                }
                break;
            }
        }
    }

    private static final void drawItemMenu(Graphics graphics) {
        Chance.drawPanel(graphics, new int[] { 0, 0, 0, 240, 320 }, bgTopColor, bgColor, true);
        // Layout key 131584 is 2 << 16 | 2 << 8 (id 2, state 2). It shares the stat-pair positions
        // 1 to 12 with the equipment layout. Tabs are at 13 and 14, the icon at 15, rows at 16 to
        // 18, the track at 19 and gold at 20.
        int[][] rects = getRects(131584);
        drawUiLayer(graphics, 131584);
        int[] titleRect = rects[0];
        graphics.setColor(0xF3D385);
        graphics.setFont(UiStyle.smallFont);
        graphics.drawString("刀剑江湖录", titleRect[1] + titleRect[3] / 2, titleRect[2] + (titleRect[4] - graphics.getFont().getHeight()) / 2, 17);
        graphics.setColor(0xFFFFFF);
        int[] r1 = rects[1];
        graphics.drawString(statLabels[1], r1[1] + r1[3] / 2, r1[2] + (r1[4] - graphics.getFont().getHeight()) / 2, 17);
        int[] r2 = rects[2];
        graphics.drawString(statValues[1], r2[1] + r2[3] / 2, r2[2] + (r2[4] - graphics.getFont().getHeight()) / 2, 17);
        int[] r3 = rects[3];
        graphics.drawString(statLabels[2], r3[1] + r3[3] / 2, r3[2] + (r3[4] - graphics.getFont().getHeight()) / 2, 17);
        int[] r4 = rects[4];
        graphics.drawString(statValues[2], r4[1] + r4[3] / 2, r4[2] + (r4[4] - graphics.getFont().getHeight()) / 2, 17);
        int[] r5 = rects[5];
        graphics.drawString(statLabels[5], r5[1] + r5[3] / 2, r5[2] + (r5[4] - graphics.getFont().getHeight()) / 2, 17);
        int[] r6 = rects[6];
        graphics.drawString(statValues[5], r6[1] + r6[3] / 2, r6[2] + (r6[4] - graphics.getFont().getHeight()) / 2, 17);
        int[] r7 = rects[7];
        graphics.drawString(statLabels[6], r7[1] + r7[3] / 2, r7[2] + (r7[4] - graphics.getFont().getHeight()) / 2, 17);
        int[] r8 = rects[8];
        graphics.drawString(statValues[6], r8[1] + r8[3] / 2, r8[2] + (r8[4] - graphics.getFont().getHeight()) / 2, 17);
        int[] r9 = rects[9];
        graphics.drawString(statLabels[7], r9[1] + r9[3] / 2, r9[2] + (r9[4] - graphics.getFont().getHeight()) / 2, 17);
        int[] r10 = rects[10];
        graphics.drawString(statValues[7], r10[1] + r10[3] / 2, r10[2] + (r10[4] - graphics.getFont().getHeight()) / 2, 17);
        int[] r11 = rects[11];
        graphics.drawString(statLabels[8], r11[1] + r11[3] / 2, r11[2] + (r11[4] - graphics.getFont().getHeight()) / 2, 17);
        int[] r12 = rects[12];
        graphics.drawString(statValues[8], r12[1] + r12[3] / 2, r12[2] + (r12[4] - graphics.getFont().getHeight()) / 2, 17);
        for (int i = 0; i < itemTabs.length; i++) {
            int[] tabRect = rects[13 + i];
            if (i == itemTabState[0]) {
                drawUiFrameAt(graphics, 2, tabRect);
                Chance.drawOutlinedString(graphics, itemTabs[i], tabRect[1] + tabRect[3] / 2, tabRect[2] + (tabRect[4] - graphics.getFont().getHeight()) / 2, 17, 0xFFFFFF, 0);
            } else {
                graphics.setColor(0x9E9795);
                graphics.drawString(itemTabs[i], tabRect[1] + tabRect[3] / 2, tabRect[2] + (tabRect[4] - graphics.getFont().getHeight()) / 2, 17);
            }
        }
        byte tab = itemTabState[0];
        if (itemEntries[tab].length != 0) {
            int itemId = parseLeadingInt(itemEntries[tab][pagerIndex(itemCursors[tab])][0]);
            // Only consumables get an icon: key 512 + id, which is id 0, state 2 with frame id.
            if (tab == 0)
                drawUiFrameAt(graphics, 512 + itemId, rects[15]);
            drawItemList(graphics, itemCursors[tab], itemEntries[tab], new int[][] { rects[16], rects[17], rects[18] }, rects[19], 131334, -1, 3);
        }
        int[] r20 = rects[20];
        graphics.setColor(0xF3D385);
        graphics.drawString(statLabels[4] + statValues[4], r20[1] + r20[3] / 2, r20[2] + (r20[4] - graphics.getFont().getHeight()) / 2, 17);
        if (itemActionOpen || itemUseOpen) {
            // Both popups reuse the equipment screen's action panel layout 131335.
            int[][] actionRects = getRects(131335);
            Chance.drawPanel(graphics, actionRects[0], bgTopColor, bgColor, true);
            drawUiLayer(graphics, 131335);
            String[] labels = { "使用", "返回" };
            for (int i = 0; i < labels.length; i++) {
                int[] actRect = actionRects[1 + i];
                if (i == itemActionState[0]) {
                    drawUiFrameAt(graphics, 131333, actRect);
                    Chance.drawOutlinedString(graphics, labels[i], actRect[1] + actRect[3] / 2, actRect[2] + (actRect[4] - graphics.getFont().getHeight()) / 2, 17, 0xFFFFFF, 0);
                } else {
                    graphics.setColor(0xFFFFFF);
                    graphics.drawString(labels[i], actRect[1] + actRect[3] / 2, actRect[2] + (actRect[4] - graphics.getFont().getHeight()) / 2, 17);
                }
            }
            int[] descRect = actionRects[3];
            int textHeight = Chance.drawWrappedText(graphics, itemEntries[tab][pagerIndex(itemCursors[tab])][2], scrollPos, descRect, 17);
            if (textHeight > descRect[4]) {
                if (scrollPos == 0)
                    drawUiFrameAt(graphics, 7, new int[] { 0, descRect[1] + descRect[3], descRect[2] + descRect[4], 1, 1 });
                else if (scrollPos == descRect[4] - textHeight)
                    drawUiFrameAt(graphics, 8, new int[] { 0, descRect[1] + descRect[3], descRect[2], 1, 1 });
                else {
                    drawUiFrameAt(graphics, 7, new int[] { 0, descRect[1] + descRect[3], descRect[2] + descRect[4], 1, 1 });
                    drawUiFrameAt(graphics, 8, new int[] { 0, descRect[1] + descRect[3], descRect[2], 1, 1 });
                }
                scrollLimit = descRect[4] - textHeight;
            }
        }
    }

    private static final void initSkillMenu() {
        refreshSkills();
        skillDetailMode = false;
    }

    private static final void refreshSkills() {
        refreshStats();
    }

    /**
     * The three message layers and the description popup are each closed before the skill list
     * sees input again. The description closes on confirm or cancel, and scrolls otherwise.
     */
    private static final void updateSkillMenu() {
        if (skillMaxOpen) {
            GameWorld.keyHintMode = 19;
            if (KeyState.anyPressed())
                skillMaxOpen = false;
            return;
        }
        if (skillMsgOpen) {
            GameWorld.keyHintMode = 20;
            if (KeyState.anyPressed())
                skillMsgOpen = false;
            return;
        }
        if (noPointsDialog) {
            GameWorld.keyHintMode = 21;
            if (KeyState.anyPressed())
                noPointsDialog = false;
            return;
        }
        if (skillOpen) {
            GameWorld.keyHintMode = 22;
            if (!KeyState.isPressedOrNone(20480) && !KeyState.isPressedOrNone(8192)) {
                if (KeyState.isHeld(2)) {
                    scrollPos -= 8;
                    if (scrollPos < scrollLimit)
                        scrollPos = scrollLimit;
                } else if (KeyState.isHeld(1)) {
                    scrollPos += 8;
                    if (scrollPos > 0)
                        scrollPos = 0;
                }
            } else
                skillOpen = false;
            return;
        }
        GameWorld.keyHintMode = 23;
        int keyResult = updateSelector(skillState);
        // The horizontal keys switch between browsing (mask 4) and point-spending mode (mask 8),
        // while the vertical keys move through the skills.
        if (KeyState.isPressedOrNone(8))
            skillDetailMode = true;
        if (KeyState.isPressedOrNone(4))
            skillDetailMode = false;
        byte skill = skillState[0];
        switch (keyResult) {
            case -2:
                popScreen();
                pushScreen(3);
                break;
            case -1: {
                if (skillDetailMode) {
                    // If spending fails, the first matching reason is shown: skill not learned, no
                    // points left in attrs[25], or level 17 or more. When none of these holds, no
                    // message appears.
                    if (hero.spendSkillPoint(skill))
                        refreshSkills();
                    else if (!Item.isLearned(skill))
                        skillMsgOpen = true;
                    else if (hero.attrs[25] <= 0)
                        noPointsDialog = true;
                    else if (Item.getSkillLevel(skill) >= 17)
                        skillMaxOpen = true;
                } else {
                    skillOpen = true;
                    scrollPos = 0;
                    scrollLimit = 0;
                }
                break;
            }
        }
    }

    private static final void drawSkillMenu(Graphics graphics) {
        Chance.drawPanel(graphics, new int[] { 0, 0, 0, 240, 320 }, bgTopColor, bgColor, true);
        // Layout key 132096 is 2 << 16 | 4 << 8. Skill i uses rectangle 19 + 2i for its name and
        // 20 + 2i for its level, and rectangles 31 to 33 hold the points label, the points value
        // and gold.
        int[][] rects = getRects(132096);
        drawUiLayer(graphics, 132096);
        int[] titleRect = rects[0];
        graphics.setColor(0xF3D385);
        graphics.setFont(UiStyle.smallFont);
        graphics.drawString("刀剑江湖录", titleRect[1] + titleRect[3] / 2, titleRect[2] + (titleRect[4] - graphics.getFont().getHeight()) / 2, 17);
        graphics.setColor(0xFFFFFF);
        int[] r1 = rects[1];
        graphics.drawString(statLabels[1], r1[1] + r1[3] / 2, r1[2] + (r1[4] - graphics.getFont().getHeight()) / 2, 17);
        int[] r2 = rects[2];
        graphics.drawString(statValues[1], r2[1] + r2[3] / 2, r2[2] + (r2[4] - graphics.getFont().getHeight()) / 2, 17);
        int[] r3 = rects[3];
        graphics.drawString(statLabels[2], r3[1] + r3[3] / 2, r3[2] + (r3[4] - graphics.getFont().getHeight()) / 2, 17);
        int[] r4 = rects[4];
        graphics.drawString(statValues[2], r4[1] + r4[3] / 2, r4[2] + (r4[4] - graphics.getFont().getHeight()) / 2, 17);
        int[] r5 = rects[5];
        graphics.drawString(statLabels[5], r5[1] + r5[3] / 2, r5[2] + (r5[4] - graphics.getFont().getHeight()) / 2, 17);
        int[] r6 = rects[6];
        graphics.drawString(statValues[5], r6[1] + r6[3] / 2, r6[2] + (r6[4] - graphics.getFont().getHeight()) / 2, 17);
        int[] r7 = rects[7];
        graphics.drawString(statLabels[6], r7[1] + r7[3] / 2, r7[2] + (r7[4] - graphics.getFont().getHeight()) / 2, 17);
        int[] r8 = rects[8];
        graphics.drawString(statValues[6], r8[1] + r8[3] / 2, r8[2] + (r8[4] - graphics.getFont().getHeight()) / 2, 17);
        int[] r9 = rects[9];
        graphics.drawString(statLabels[7], r9[1] + r9[3] / 2, r9[2] + (r9[4] - graphics.getFont().getHeight()) / 2, 17);
        int[] r10 = rects[10];
        graphics.drawString(statValues[7], r10[1] + r10[3] / 2, r10[2] + (r10[4] - graphics.getFont().getHeight()) / 2, 17);
        int[] r11 = rects[11];
        graphics.drawString(statLabels[8], r11[1] + r11[3] / 2, r11[2] + (r11[4] - graphics.getFont().getHeight()) / 2, 17);
        int[] r12 = rects[12];
        graphics.drawString(statValues[8], r12[1] + r12[3] / 2, r12[2] + (r12[4] - graphics.getFont().getHeight()) / 2, 17);
        byte skill = skillState[0];
        for (int i = 0; i < skillNames.length; i++) {
            int color = 0xFFFFFF;
            // Skills not yet learned are drawn in grey.
            if (!Item.isLearned((byte) i))
                color = 0x7F7A79;
            int[] skillRect = rects[19 + i * 2];
            if (i == skill) {
                if (!skillDetailMode) {
                    drawUiFrameAt(graphics, 132100, skillRect);
                    Chance.drawOutlinedString(graphics, skillNames[i], skillRect[1] + skillRect[3] / 2, skillRect[2] + (skillRect[4] - graphics.getFont().getHeight()) / 2, 17, color, 0);
                } else {
                    graphics.setColor(color);
                    graphics.drawString(skillNames[i], skillRect[1] + skillRect[3] / 2, skillRect[2] + (skillRect[4] - graphics.getFont().getHeight()) / 2, 17);
                    // The expression reduces to rectangle 13 + i. For example, skill 2 gets frame
                    // 5 in rectangle 15, marking point-spending mode instead of the name
                    // highlight.
                    drawUiFrameAt(graphics, 5, rects[19 + 2 * i - 6 - i]);
                }
            } else {
                graphics.setColor(color);
                graphics.drawString(skillNames[i], skillRect[1] + skillRect[3] / 2, skillRect[2] + (skillRect[4] - graphics.getFont().getHeight()) / 2, 17);
            }
            short level = Item.getSkillLevel((byte) i);
            int[] levelRect = rects[19 + i * 2 + 1];
            graphics.drawString(level + "", levelRect[1] + levelRect[3] / 2, levelRect[2] + (levelRect[4] - graphics.getFont().getHeight()) / 2, 17);
        }
        int[] pointsRect = rects[31];
        graphics.setColor(0xFFFFFF);
        graphics.drawString("剩余技能点:", pointsRect[1] + pointsRect[3], pointsRect[2] + (pointsRect[4] - graphics.getFont().getHeight()) / 2, 24);
        int[] pointsValueRect = rects[32];
        graphics.drawString("" + hero.attrs[25], pointsValueRect[1] + pointsValueRect[3] / 2, pointsValueRect[2] + (pointsValueRect[4] - graphics.getFont().getHeight()) / 2, 17);
        int[] r33 = rects[33];
        graphics.setColor(0xF3D385);
        graphics.drawString(statLabels[4] + statValues[4], r33[1] + r33[3] / 2, r33[2] + (r33[4] - graphics.getFont().getHeight()) / 2, 17);
        if (skillMsgOpen) {
            Chance.fillTranslucentRect(graphics, 10, 106, 220, 106, 0x80404040);
            graphics.setColor(0xFFFFFF);
            graphics.drawString("尚未习得该技能", 120, 160, 65);
        }
        if (skillMaxOpen) {
            Chance.fillTranslucentRect(graphics, 10, 106, 220, 106, 0x80404040);
            graphics.setColor(0xFFFFFF);
            graphics.drawString("技能等级已达到顶峰", 120, 160, 65);
        }
        if (skillOpen) {
            // Layout key 132102 is 2 << 16 | 4 << 8 | 6. The task screen reuses it for its own
            // detail popup.
            int[][] detailRects = getRects(132102);
            Chance.drawPanel(graphics, detailRects[0], bgTopColor, bgColor, true);
            drawUiLayer(graphics, 132102);
            graphics.setColor(0xFFFFFF);
            int[] nameRect = detailRects[1];
            graphics.drawString(Item.skillNames[skill], nameRect[1] + nameRect[3] / 2, nameRect[2] + (nameRect[4] - graphics.getFont().getHeight()) / 2, 17);
            int[] descRect = detailRects[2];
            int textHeight = Chance.drawWrappedText(graphics, Item.describeSkill(skill), scrollPos, descRect, 20);
            if (textHeight > descRect[4]) {
                if (scrollPos == 0)
                    drawUiFrameAt(graphics, 7, new int[] { 0, descRect[1] + descRect[3], descRect[2] + descRect[4], 1, 1 });
                else if (scrollPos == descRect[4] - textHeight)
                    drawUiFrameAt(graphics, 8, new int[] { 0, descRect[1] + descRect[3], descRect[2], 1, 1 });
                else {
                    drawUiFrameAt(graphics, 7, new int[] { 0, descRect[1] + descRect[3], descRect[2] + descRect[4], 1, 1 });
                    drawUiFrameAt(graphics, 8, new int[] { 0, descRect[1] + descRect[3], descRect[2], 1, 1 });
                }
                scrollLimit = descRect[4] - textHeight;
            }
        }
        if (noPointsDialog) {
            Chance.fillTranslucentRect(graphics, 10, 106, 220, 106, 0x80404040);
            graphics.setColor(0xFFFFFF);
            graphics.drawString("没有足够的技能点", 120, 160, 65);
        }
    }

    private static final void initTaskMenu() {
        Vector vector = new Vector();
        // Checks all 18 tasks and lists those for which isTaskState(i, 0) is false. Each task's
        // title and text sit at eventTexts[2i] and [2i + 1].
        for (int i = 0; i < 18; i++) {
            if (!GameWorld.isTaskState(i, (byte) 0)) {
                Vector row = new Vector();
                row.addElement(i + " " + Item.eventTexts[i << 1]);
                row.addElement(" ");
                row.addElement(Item.eventTexts[(i << 1) + 1]);
                vector.addElement(row);
            }
        }
        taskList = toStringArray2D(vector);
        // The task list is rebuilt each time the screen opens, so the pager is refitted to the new
        // count and the detail scroll is reset.
        resizePager(taskCursor, taskList.length);
        scrollPos = 0;
    }

    private static final void updateTaskMenu() {
        if (taskDetailOpen) {
            GameWorld.keyHintMode = 17;
            if (!KeyState.isPressedOrNone(20480) && !KeyState.isPressedOrNone(8192)) {
                if (KeyState.isHeld(2)) {
                    scrollPos -= 8;
                    if (scrollPos < scrollLimit)
                        scrollPos = scrollLimit;
                } else if (KeyState.isHeld(1)) {
                    scrollPos += 8;
                    if (scrollPos > 0)
                        scrollPos = 0;
                }
            } else
                taskDetailOpen = false;
            return;
        }
        GameWorld.keyHintMode = 18;
        // Confirm opens the detail popup only when the list has at least one page.
        switch (updatePager(taskCursor)) {
            case -2:
                popScreen();
                pushScreen(3);
                break;
            case -1:
                if (taskCursor[2] > 0) {
                    taskDetailOpen = true;
                    scrollPos = 0;
                    scrollLimit = 0;
                }
                break;
        }
    }

    private static final void drawTaskMenu(Graphics graphics) {
        Chance.drawPanel(graphics, new int[] { 0, 0, 0, 240, 320 }, bgTopColor, bgColor, true);
        // Layout key 131840 is 2 << 16 | 3 << 8. Rectangles 2 to 6 are the task rows, 7 the scroll
        // track and 8 the gold line.
        int[][] rects = getRects(131840);
        drawUiLayer(graphics, 131840);
        int[] titleRect = rects[0];
        graphics.setColor(0xCA993A);
        graphics.setFont(UiStyle.smallFont);
        graphics.drawString("刀剑江湖录", titleRect[1] + titleRect[3] / 2, titleRect[2] + (titleRect[4] - graphics.getFont().getHeight()) / 2, 17);
        int[] r1 = rects[1];
        graphics.setColor(0xFFFFFF);
        graphics.drawString("任务表", r1[1] + r1[3] / 2, r1[2] + (r1[4] - graphics.getFont().getHeight()) / 2, 17);
        int[] r8 = rects[8];
        graphics.setColor(0xF3D385);
        graphics.drawString(statLabels[4] + statValues[4], r8[1] + r8[3] / 2, r8[2] + (r8[4] - graphics.getFont().getHeight()) / 2, 17);
        drawItemList(graphics, taskCursor, taskList, new int[][] { rects[2], rects[3], rects[4], rects[5], rects[6] }, rects[7], 131841, -1, 3);
        byte page = taskCursor[1];
        byte perPage = taskCursor[3];
        // Completion mark for each visible task.
        for (int i = 0; i < taskCursor[3]; i++) {
            int[] taskRect = rects[2 + i];
            int itemIndex = perPage * page + i;
            if (itemIndex >= pagerTotal(taskCursor))
                break;
            // Each visible task gets frame 131843 when isTaskState(id, 100) holds and 131842
            // otherwise. The frame is placed in the row's rightmost 20 pixels.
            if (GameWorld.isTaskState(parseLeadingInt(taskList[itemIndex][0]), (byte) 100))
                drawUiFrameAt(graphics, 131843, new int[] { 0, taskRect[1] + taskRect[3] - 20, taskRect[2], 20, taskRect[4] });
            else
                drawUiFrameAt(graphics, 131842, new int[] { 0, taskRect[1] + taskRect[3] - 20, taskRect[2], 20, taskRect[4] });
        }
        if (taskDetailOpen) {
            int[][] detailRects = getRects(132102);
            Chance.drawPanel(graphics, detailRects[0], bgTopColor, bgColor, true);
            drawUiLayer(graphics, 132102);
            graphics.setColor(0xFFFFFF);
            int[] nameRect = detailRects[1];
            String text = taskList[pagerIndex(taskCursor)][0];
            graphics.drawString(text.substring(text.indexOf(" ") + 1), nameRect[1] + nameRect[3] / 2, nameRect[2] + (nameRect[4] - graphics.getFont().getHeight()) / 2, 17);
            int[] descRect = detailRects[2];
            int textHeight = Chance.drawWrappedText(graphics, taskList[pagerIndex(taskCursor)][2], scrollPos, descRect, 17);
            if (textHeight > descRect[4]) {
                if (scrollPos == 0)
                    drawUiFrameAt(graphics, 7, new int[] { 0, descRect[1] + descRect[3], descRect[2] + descRect[4], 1, 1 });
                else if (scrollPos == descRect[4] - textHeight)
                    drawUiFrameAt(graphics, 8, new int[] { 0, descRect[1] + descRect[3], descRect[2], 1, 1 });
                else {
                    drawUiFrameAt(graphics, 7, new int[] { 0, descRect[1] + descRect[3], descRect[2] + descRect[4], 1, 1 });
                    drawUiFrameAt(graphics, 8, new int[] { 0, descRect[1] + descRect[3], descRect[2], 1, 1 });
                }
                scrollLimit = descRect[4] - textHeight;
            }
        }
    }

    private static final void initSaveMenu() {
        loadSaveSlots();
    }

    /**
     * Reads the header that prepareSave writes at the start of each slot: int play time, int scene
     * id, a skipped short, and short level. If reading fails, the values from the previous slot
     * (or 0) are used for the summary.
     */
    private static void loadSaveSlots() {
        GameWorld.loadSaveInfo();
        int playTime = 0;
        int sceneId = 0;
        short level = 0;
        for (int i = 0; i < saveSlots.length; i++) {
            if (GameWorld.saveExists[i]) {
                ByteArrayInputStream byteStream = new ByteArrayInputStream(GameWorld.saveData[i]);
                DataInputStream input = new DataInputStream(byteStream);
                try {
                    playTime = input.readInt();
                    sceneId = input.readInt();
                    input.readShort();
                    level = input.readShort();
                    byteStream.close();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                // Play time times 70, divided by 1000, gives seconds. For example, 5000 gives 350
                // seconds, which is 0 h, 5 min and 50 s.
                int totalSeconds = playTime * 70 / 1000;
                int hours = totalSeconds / 3600;
                int minutes = (totalSeconds % 3600) / 60;
                int seconds = totalSeconds % 60;
                saveSlots[i] = new String[] { GameWorld.sceneNames[sceneId], "级别:" + level, "总时间:" + Chance.padNumber(hours, 10, 2, '0') + ":" + Chance.padNumber(minutes, 10, 2, '0') + ":" + Chance.padNumber(seconds, 10, 2, '0') };
            }
        }
    }

    // Writes the game to record 1: the header loadSaveSlots reads, then the hero and the story (GameWorld.startGame).
    public static final void prepareSave(boolean flag) {
        // Passing false skips saving entirely.
        if (!flag)
            return;
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeInt(GameWorld.playTime);
            out.writeInt(GameWorld.sceneId);
            out.writeShort(0);
            // The level is written twice: once in the header that loadSaveSlots reads for the
            // summary, and again as attrs[0] within the full attribute run. Any change here must
            // keep the field order the loader expects.
            out.writeShort(hero.attrs[0]);
            for (int i = 0; i < hero.attrs.length; i++)
                out.writeShort(hero.attrs[i]);
            out.writeShort(hero.stats[8]);
            out.writeShort(hero.stats[9]);
            out.writeShort(hero.stats[6]);
            out.writeShort(hero.stats[14]);
            out.writeShort(hero.nextItemKey);
            // The number of items comes before the item entries so the reader knows how many to
            // expect. Each entry holds key, name, template, tier, every stat and every attack
            // level.
            out.writeShort(hero.items.size());
            for (Enumeration keys = hero.items.keys(); keys.hasMoreElements();) {
                String key = (String) keys.nextElement();
                Item item = (Item) hero.items.get(key);
                out.writeUTF(key);
                out.writeUTF(item.displayName);
                out.writeShort(item.templateIndex);
                out.writeShort(item.tier);
                for (int i = 0; i < item.stats.length; i++)
                    out.writeShort(item.stats[i]);
                for (int i = 0; i < item.attackLevels.length; i++)
                    out.writeShort(item.attackLevels[i]);
            }
            for (int i = 0; i < hero.itemCounts.length; i++)
                out.writeInt(hero.itemCounts[i]);
            for (int i = 0; i < hero.clueCounts.length; i++)
                out.writeInt(hero.clueCounts[i]);
            for (int i = 0; i < Item.skillState.length; i++) {
                out.writeShort(Item.skillState[i][0]);
                out.writeShort(Item.skillState[i][1]);
            }
            out.write(GameWorld.gameFlags);
            out.write(GameWorld.taskStates);
            byte[] data = bytes.toByteArray();
            // Record ids in a RecordStore start at 1. The first save adds that record and later
            // saves overwrite it, and the finally block closes the store even when writing fails.
            RecordStore store = RecordStore.openRecordStore("WULIN2_V1.0.0_RMS_GAME", true);
            try {
                if (store.getNumRecords() == 0)
                    store.addRecord(data, 0, data.length);
                else
                    store.setRecord(1, data, 0, data.length);
            } finally {
                store.closeRecordStore();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            // Any failure while building or writing the data shows the save-failed notice on the
            // save screen.
            saveFailedDialog = true;
        }
    }

    private static final void updateSaveMenu() {
        GameWorld.keyHintMode = 24;
        if (saveFailedDialog) {
            if (KeyState.anyPressed())
                saveFailedDialog = false;
            return;
        }
        // Only cancel does anything here: it returns to the system menu.
        switch (updateSelector(saveMenuState)) {
            case -2:
                popScreen();
                pushScreen(3);
                break;
        }
    }

    private static final void drawSaveMenu(Graphics graphics) {
        Chance.drawPanel(graphics, new int[] { 0, 0, 0, 240, 320 }, bgTopColor, bgColor, true);
        // Layout key 132352 is 2 << 16 | 5 << 8. Only slot 0's summary is drawn, on three lines
        // spaced UiStyle.lineHeight apart.
        int[][] rects = getRects(132352);
        drawUiLayer(graphics, 132352);
        int[] titleRect = rects[0];
        graphics.setColor(0xCA993A);
        graphics.setFont(UiStyle.smallFont);
        graphics.drawString("刀剑江湖录", titleRect[1] + titleRect[3] / 2, titleRect[2] + (titleRect[4] - graphics.getFont().getHeight()) / 2, 17);
        int[] r4 = rects[4];
        Chance.drawOutlinedString(graphics, "存档", r4[1] + r4[3] / 2, r4[2] + (r4[4] - graphics.getFont().getHeight()) / 2, 17, 0xFFFFFF, 0);
        drawDivider(graphics, 3, 237, r4[2]);
        drawDivider(graphics, 3, 237, r4[2] + r4[4]);
        int[] r5 = rects[5];
        graphics.setColor(0xFFFFFF);
        if (GameWorld.saveExists[0]) {
            graphics.drawString(saveSlots[0][0], r5[1] + (r5[3] >> 1), r5[2], 17);
            graphics.drawString(saveSlots[0][1], r5[1] + r5[3] / 2, r5[2] + UiStyle.lineHeight, 17);
            graphics.drawString(saveSlots[0][2], r5[1] + r5[3] / 2, r5[2] + UiStyle.lineHeight * 2, 17);
        }
        int[] r6 = rects[6];
        graphics.setColor(0xF3D385);
        graphics.drawString(statLabels[4] + statValues[4], r6[1] + r6[3] / 2, r6[2] + (r6[4] - graphics.getFont().getHeight()) / 2, 17);
        if (saveFailedDialog)
            drawDialogBox(graphics, "存档失败!", null, null);
    }

    private static final void initShop() {
        // The shop always opens on the buy tab. Buy rows are built from shopMode, then the sell
        // list is built from the hero's belongings.
        shopTabState[0] = 0;
        Vector vector = new Vector();
        switch (shopMode) {
            case 0:
            case 2:
            case 4:
            case 6: {
                useBagList = false;
                bagItems = null;
                byte[] group = Item.copyGroup(shopMode);
                for (int i = 0; i < group.length; i++) {
                    byte id = group[i];
                    Vector row = new Vector();
                    // The id leads the first cell so that buying can parse it back. The price cell
                    // starts with a space and is trimmed before parsing.
                    row.addElement(id + " " + Item.itemDescriptions[id][0]);
                    row.addElement(" " + Item.prices[id]);
                    row.addElement(Item.itemDescriptions[id][1]);
                    vector.addElement(row);
                }
                break;
            }
            case 1:
            case 3:
            case 5:
            case 7:
            case 8: {
                useBagList = true;
                bagItems = Item.listGroup(shopMode);
                for (int i = 0; i < bagItems.length; i++) {
                    Item entry = bagItems[i];
                    Vector row = new Vector();
                    // Here the leading number is the position in bagItems, not an item key.
                    // updateShop uses it to index bagItems when buying.
                    row.addElement(i + " " + entry.getName());
                    row.addElement(" " + entry.getPrice());
                    row.addElement(entry.describe());
                    vector.addElement(row);
                }
                break;
            }
        }
        shopEntries[0] = toStringArray2D(vector);
        resizePager(shopCursors[0], shopEntries[0].length);
        refreshSellList();
    }

    // Sell list: unequipped bag items in equipment shops, owned consumables otherwise; sale price is half.
    private static final void refreshSellList() {
        Vector vector = new Vector();
        if (useBagList) {
            Enumeration enumeration = hero.items.keys();
            while (enumeration.hasMoreElements()) {
                String key = (String) enumeration.nextElement();
                int parsed = Integer.parseInt(key);
                // Worn items (keys equal to attrs[26] to attrs[29]) are never offered for sale.
                if (parsed != hero.attrs[26] && parsed != hero.attrs[27] && parsed != hero.attrs[28] && parsed != hero.attrs[29]) {
                    Item entry = (Item) hero.items.get(key);
                    Vector row = new Vector();
                    row.addElement(key + " " + entry.getName() + "X" + entry.stats[18]);
                    // The sale price is half the item's price, rounded down by the shift. For
                    // example, 75 sells for 37.
                    row.addElement(" " + (entry.getPrice() >> 1));
                    row.addElement(" " + entry.describe());
                    vector.addElement(row);
                }
            }
        } else {
            for (int i = 0; i < Item.itemDescriptions.length; i++) {
                if (hero.itemCounts[i] > 0) {
                    Vector row = new Vector();
                    row.addElement(i + " " + Item.itemDescriptions[i][0] + "X" + hero.itemCounts[i]);
                    row.addElement(" " + (Item.prices[i] >> 1));
                    row.addElement(Item.itemDescriptions[i][1]);
                    vector.addElement(row);
                }
            }
        }
        shopEntries[1] = toStringArray2D(vector);
        resizePager(shopCursors[1], shopEntries[1].length);
        refreshStats();
    }

    public static final void setShopMode(byte mode) {
        shopMode = mode;
    }

    /**
     * Modal layers take priority in a fixed order: not enough money, bag full, buy yes/no, sell
     * yes/no, buy popup, sell popup. Only when none is open do the tab and list handle keys.
     */
    private static final void updateShop() {
        int result = 0;
        if (noMoneyDialog) {
            GameWorld.keyHintMode = 25;
            if (KeyState.anyPressed())
                noMoneyDialog = false;
            return;
        }
        if (fullBagDialog) {
            GameWorld.keyHintMode = 26;
            if (KeyState.anyPressed())
                fullBagDialog = false;
            return;
        }
        if (buyDialog) {
            GameWorld.keyHintMode = 27;
            if (KeyState.isPressedOrNone(20480)) {
                if (shopEntries[0].length > 0) {
                    int itemId = parseLeadingInt(shopEntries[0][pagerIndex(shopCursors[0])][0]);
                    boolean added;
                    // Gold is taken only when adding the item succeeds. A refusal shows the
                    // bag-full notice and leaves gold unchanged.
                    if (useBagList)
                        added = hero.addItem(bagItems[itemId]);
                    else
                        added = hero.addItemCount((short) itemId, 1);
                    if (added) {
                        hero.setGold(hero.getGold() - pendingPrice);
                        // Only the sell list is rebuilt after a purchase. The goods list stays
                        // fixed for the whole shop visit.
                        refreshSellList();
                    } else
                        fullBagDialog = true;
                }
                buyDialog = false;
            } else if (KeyState.isPressedOrNone(8192))
                buyDialog = false;
            return;
        }
        if (sellDialog) {
            GameWorld.keyHintMode = 28;
            if (KeyState.isPressedOrNone(20480)) {
                int itemId = parseLeadingInt(shopEntries[1][pagerIndex(shopCursors[1])][0]);
                sellDialog = false;
                sellConfirm = false;
                // Bag items are removed by their key, which leads the row. Consumables lose one
                // unit, and in both cases the half price chosen earlier is added to gold.
                if (useBagList)
                    hero.items.remove(String.valueOf(itemId));
                else
                    hero.addItemCount((short) itemId, -1);
                hero.addGold(pendingPrice);
                refreshSellList();
            } else if (KeyState.isPressedOrNone(8192))
                sellDialog = false;
            return;
        }
        if (buyConfirm) {
            GameWorld.keyHintMode = 29;
            int keyResult = updateSelector(buyConfirmState);
            if (KeyState.isHeld(2)) {
                scrollPos -= 8;
                if (scrollPos < scrollLimit)
                    scrollPos = scrollLimit;
            } else if (KeyState.isHeld(1)) {
                scrollPos += 8;
                if (scrollPos > 0)
                    scrollPos = 0;
            }
            switch (keyResult) {
                case -2:
                    buyConfirm = false;
                    break;
                case -1:
                    if (buyConfirmState[0] == 0) {
                        // The price is checked against gold before the yes/no dialog. Too little
                        // gold shows the notice instead and closes the popup.
                        pendingPrice = Integer.parseInt(shopEntries[0][pagerIndex(shopCursors[0])][1].trim());
                        if (hero.getGold() >= pendingPrice) {
                            buyDialog = true;
                            buyConfirm = false;
                            break;
                        }
                        noMoneyDialog = true;
                        buyConfirm = false;
                        break;
                    }
                    if (buyConfirmState[0] == 1)
                        buyConfirm = false;
                    break;
            }
            return;
        }
        if (sellConfirm) {
            GameWorld.keyHintMode = 30;
            int keyResult = updateSelector(sellConfirmState);
            if (KeyState.isHeld(2)) {
                scrollPos -= 8;
                if (scrollPos < scrollLimit)
                    scrollPos = scrollLimit;
            } else if (KeyState.isHeld(1)) {
                scrollPos += 8;
                if (scrollPos > 0)
                    scrollPos = 0;
            }
            switch (keyResult) {
                case -2:
                    sellConfirm = false;
                    break;
                case -1:
                    if (sellConfirmState[0] == 0) {
                        sellDialog = true;
                        sellConfirm = false;
                        break;
                    }
                    if (sellConfirmState[0] == 1)
                        sellConfirm = false;
                    break;
            }
            return;
        }
        // The horizontal keys switch between buy and sell, and each tab's pager keeps its own
        // cursor.
        updateSelector(shopTabState);
        GameWorld.keyHintMode = 31;
        switch (shopTabState[0]) {
            case 0:
                switch (updatePager(shopCursors[0])) {
                    case -2:
                        popScreen();
                        GameWorld.changeMode((byte) 8);
                        return;
                    case -1:
                        if (shopEntries[0].length > 0) {
                            buyConfirm = true;
                            scrollPos = 0;
                            scrollLimit = 0;
                        }
                        return;
                    default:
                        return;
                }
            case 1: {
                int keyResult = updatePager(shopCursors[1]);
                if (keyResult == -1 && shopEntries[1].length > 0) {
                    // The half price is stored when the sell popup opens, so the amount credited
                    // is the one shown in the row.
                    pendingPrice = Integer.parseInt(shopEntries[1][pagerIndex(shopCursors[1])][1].trim());
                    sellConfirm = true;
                    scrollPos = 0;
                    scrollLimit = 0;
                    break;
                }
                if (keyResult == -2) {
                    popScreen();
                    GameWorld.changeMode((byte) 8);
                }
                break;
            }
        }
    }

    private static final void drawShop(Graphics graphics) {
        Chance.drawPanel(graphics, new int[] { 0, 0, 0, 240, 320 }, bgTopColor, bgColor, true);
        // Layout key 65536 is 1 << 16. Rectangles 1 and 2 are the tabs, 3 the price header, 4 to
        // 10 the rows, 11 the scroll track and 12 the gold line.
        int[][] rects = getRects(65536);
        drawUiLayer(graphics, 65536);
        int[] titleRect = rects[0];
        graphics.setColor(0xF3D385);
        graphics.setFont(UiStyle.smallFont);
        graphics.drawString("刀剑江湖录", titleRect[1] + titleRect[3] / 2, titleRect[2] + (titleRect[4] - graphics.getFont().getHeight()) / 2, 17);
        for (int i = 0; i < shopActions.length; i++) {
            int[] actRect = rects[1 + i];
            if (i == shopTabState[0]) {
                drawUiFrameAt(graphics, 65538, actRect);
                Chance.drawOutlinedString(graphics, shopActions[i], actRect[1] + actRect[3] / 2, actRect[2] + (actRect[4] - graphics.getFont().getHeight()) / 2, 17, 0xFFFFFF, 0);
            } else {
                graphics.setColor(0x9E9795);
                graphics.drawString(shopActions[i], actRect[1] + actRect[3] / 2, actRect[2] + (actRect[4] - graphics.getFont().getHeight()) / 2, 17);
            }
        }
        int[] priceRect = rects[3];
        graphics.setColor(0xFFFFFF);
        graphics.drawString("价格", priceRect[1] + priceRect[3], priceRect[2] + (priceRect[4] - graphics.getFont().getHeight()) / 2, 24);
        int[] r12 = rects[12];
        graphics.setColor(0xF3D385);
        graphics.drawString(statLabels[4] + statValues[4], r12[1] + r12[3] / 2, r12[2] + (r12[4] - graphics.getFont().getHeight()) / 2, 17);
        byte tab = shopTabState[0];
        drawItemList(graphics, shopCursors[tab], shopEntries[tab], new int[][] { rects[4], rects[5], rects[6], rects[7], rects[8], rects[9], rects[10] }, rects[11], 65546, -1, 3);
        if (buyConfirm) {
            // Both popups use layout 65548 (1 << 16 | 12) and show the description of the selected
            // row in the current tab.
            int[][] dialogRects = getRects(65548);
            Chance.drawPanel(graphics, dialogRects[0], bgTopColor, bgColor, true);
            drawUiLayer(graphics, 65548);
            for (int i = 0; i < cartActions.length; i++) {
                int[] btnRect = dialogRects[i + 1];
                if (i == buyConfirmState[0]) {
                    drawUiFrameAt(graphics, 65537, btnRect);
                    Chance.drawOutlinedString(graphics, cartActions[i], btnRect[1] + btnRect[3] / 2, btnRect[2] + (btnRect[4] - graphics.getFont().getHeight()) / 2, 17, 0xFFFFFF, 0);
                } else {
                    graphics.setColor(0xFFFFFF);
                    graphics.drawString(cartActions[i], btnRect[1] + btnRect[3] / 2, btnRect[2] + (btnRect[4] - graphics.getFont().getHeight()) / 2, 17);
                }
            }
            int[] descRect = dialogRects[3];
            graphics.setColor(0xFFFFFF);
            int textHeight = Chance.drawWrappedText(graphics, shopEntries[tab][pagerIndex(shopCursors[tab])][2], scrollPos, descRect, 17);
            if (textHeight > descRect[4]) {
                if (scrollPos == 0)
                    drawUiFrameAt(graphics, 7, new int[] { 0, descRect[1] + descRect[3], descRect[2] + descRect[4], 1, 1 });
                else if (scrollPos == descRect[4] - textHeight)
                    drawUiFrameAt(graphics, 8, new int[] { 0, descRect[1] + descRect[3], descRect[2], 1, 1 });
                else {
                    drawUiFrameAt(graphics, 7, new int[] { 0, descRect[1] + descRect[3], descRect[2] + descRect[4], 1, 1 });
                    drawUiFrameAt(graphics, 8, new int[] { 0, descRect[1] + descRect[3], descRect[2], 1, 1 });
                }
                scrollLimit = descRect[4] - textHeight;
            }
        }
        if (sellConfirm) {
            int[][] dialogRects = getRects(65548);
            Chance.drawPanel(graphics, dialogRects[0], bgTopColor, bgColor, true);
            drawUiLayer(graphics, 65548);
            for (int i = 0; i < sellActions.length; i++) {
                int[] btnRect = dialogRects[i + 1];
                if (i == sellConfirmState[0]) {
                    drawUiFrameAt(graphics, 65537, btnRect);
                    Chance.drawOutlinedString(graphics, sellActions[i], btnRect[1] + btnRect[3] / 2, btnRect[2] + (btnRect[4] - graphics.getFont().getHeight()) / 2, 17, 0xFFFFFF, 0);
                } else {
                    graphics.setColor(0xFFFFFF);
                    graphics.drawString(sellActions[i], btnRect[1] + btnRect[3] / 2, btnRect[2] + (btnRect[4] - graphics.getFont().getHeight()) / 2, 17);
                }
            }
            int[] descRect = dialogRects[3];
            graphics.setColor(0xFFFFFF);
            int textHeight = Chance.drawWrappedText(graphics, shopEntries[tab][pagerIndex(shopCursors[tab])][2], scrollPos, descRect, 17);
            if (textHeight > descRect[4]) {
                if (scrollPos == 0)
                    drawUiFrameAt(graphics, 7, new int[] { 0, descRect[1] + descRect[3], descRect[2] + descRect[4], 1, 1 });
                else if (scrollPos == descRect[4] - textHeight)
                    drawUiFrameAt(graphics, 8, new int[] { 0, descRect[1] + descRect[3], descRect[2], 1, 1 });
                else {
                    drawUiFrameAt(graphics, 7, new int[] { 0, descRect[1] + descRect[3], descRect[2] + descRect[4], 1, 1 });
                    drawUiFrameAt(graphics, 8, new int[] { 0, descRect[1] + descRect[3], descRect[2], 1, 1 });
                }
                scrollLimit = descRect[4] - textHeight;
            }
        }
        if (buyDialog)
            drawDialogBox(graphics, "确定购买吗?", "是", "否");
        if (sellDialog)
            drawDialogBox(graphics, "确定卖出吗?", "是", "否");
        if (noMoneyDialog)
            drawDialogBox(graphics, "没有足够的金钱!", null, null);
        if (fullBagDialog)
            drawDialogBox(graphics, "装备栏已满!", null, null);
    }

    public static void drawHud(Graphics graphics, int mode) {
        // Frame 196609 (3 << 16 | 1) draws both bars full. Black rectangles then cover their empty
        // parts: with 30 of 120 on an 80-pixel bar, 20 pixels stay visible and 60 are covered.
        drawUiLayer(graphics, 196609);
        int[][] bars = getRects(196609);
        int hpWidth = GameWorld.player.attrs[4] * bars[0][3] / GameWorld.player.attrs[5];
        graphics.setColor(0);
        graphics.fillRect(bars[0][1] + hpWidth, bars[0][2], bars[0][3] - hpWidth, bars[0][4]);
        int mpWidth = GameWorld.player.attrs[6] * bars[1][3] / GameWorld.player.attrs[7];
        graphics.setColor(0);
        graphics.fillRect(bars[1][1] + mpWidth, bars[1][2], bars[1][3] - mpWidth, bars[1][4]);
        // The timer is lowered before the test, so a full timer of 8 from triggerFlash whitens the
        // second bar for seven frames.
        if (flashTimer > 0)
            flashTimer--;
        if (flashTimer > 0) {
            graphics.setColor(0xFFFFFF);
            graphics.fillRect(bars[1][1], bars[1][2], mpWidth, bars[1][4]);
        }
        // Slides the mini map in or out by two pixels per frame.
        if (!GameWorld.mapCollapsed) {
            // The map moves 2 pixels per frame, diagonally in x and y, so sliding fully between
            // offsets 0 and 50 takes 25 frames.
            if (GameWorld.mapOffsetX < 50) {
                GameWorld.mapOffsetX += 2;
                GameWorld.mapOffsetY -= 2;
            }
            graphics.translate(GameWorld.mapOffsetX, GameWorld.mapOffsetY);
        } else {
            if (GameWorld.mapOffsetX > 0) {
                GameWorld.mapOffsetX -= 2;
                GameWorld.mapOffsetY += 2;
            }
            graphics.translate(GameWorld.mapOffsetX, GameWorld.mapOffsetY);
        }
        int[][] frameRects = getRects(196608);
        drawUiLayer(graphics, 196608);
        drawMiniMap(graphics, frameRects[0]);
        // Subtracting the current translation returns the origin to (0, 0) for whatever is drawn
        // after the HUD.
        graphics.translate(-graphics.getTranslateX(), -graphics.getTranslateY());
    }

    /**
     * Repeated calls do not stack past 8 frames.
     */
    public static void triggerFlash() {
        flashTimer += 8;
        if (flashTimer > 8)
            flashTimer = 8;
    }

    private static void drawMiniMap(Graphics graphics, int[] r) {
        // Drawing is clipped to the map box plus 2 pixels, so markers near the edge stay inside.
        graphics.setClip(r[1], r[2], r[3] + 2, r[4] + 2);
        graphics.setColor(0x03292A);
        graphics.drawRoundRect(r[1], r[2], r[3], r[4], 8, 8);
        for (int i = GameWorld.units.length - 1; i >= 0; i--) {
            if (GameWorld.units[i] != null) {
                Sprite sprite = GameWorld.units[i];
                // Units marked with -99 are skipped, and only units with flag 16 get a marker.
                if (sprite.stats[0] == -99)
                    continue;
                if (sprite.hasFlag(16)) {
                    int kind = -1;
                    // Types 17 to 36 get a purple dot, type 4 a white dot drawn every third frame
                    // so it blinks, and other types with typeFlags bit 2 or 4 set get a red cross.
                    if (sprite.stats[0] >= 17 && sprite.stats[0] <= 36) {
                        kind = 0;
                    } else if (sprite.stats[0] == 4) {
                        kind = 1;
                    } else {
                        byte flags = GameWorld.typeFlags[sprite.stats[0]];
                        if ((flags & 2) == 2 || (flags & 4) == 4)
                            kind = 2;
                    }
                    if (kind != -1) {
                        // World position is scaled into the box. For example, x 480 on a map 960
                        // wide in a 60-pixel box gives left + 30.
                        int px = r[1] + sprite.stats[8] * r[3] / TileMap.mapWidth();
                        int py = r[2] + sprite.stats[9] * r[4] / TileMap.mapHeight();
                        switch (kind) {
                            case 0:
                                graphics.setColor(0x9900CC);
                                graphics.fillRect(px - 1, py - 1, 2, 2);
                                break;
                            case 1:
                                if (GameWorld.frameCount % 3 == 0) {
                                    graphics.setColor(0xFFFFFF);
                                    graphics.fillRect(px - 1, py - 1, 2, 2);
                                }
                                break;
                            case 2:
                                graphics.setColor(0xFF0000);
                                graphics.drawLine(px - 1, py - 1, px + 1, py + 1);
                                graphics.drawLine(px + 1, py - 1, px - 1, py + 1);
                                break;
                        }
                    }
                }
            }
            for (int i2 = 0; i2 >= 0; i2--) {
                if (GameWorld.heroes[i2].hasFlag(16)) {
                    int px = r[1] + GameWorld.heroes[i2].stats[8] * r[3] / TileMap.mapWidth();
                    int py = r[2] + GameWorld.heroes[i2].stats[9] * r[4] / TileMap.mapHeight();
                    graphics.setColor(0xFFFF33);
                    graphics.fillRect(px - 1, py - 1, 3, 3);
                }
            }
        }
    }

    public static final void drawPanelLayer(Graphics graphics, int key) {
        // The clip is set to the layout's first rectangle and left that way for whatever the
        // caller draws next.
        int[] r = getLayout(key)[0];
        graphics.setClip(r[1], r[2], r[3], r[4]);
        Chance.drawPanel(graphics, r, 0x000922, 0x184262, true);
        drawUiLayer(graphics, key);
    }

    public static final int[][] getLayout(int key) {
        return getRects(key);
    }

    /**
     * Screen ids here must match those in updateScreen and drawScreen. An id with no case does
     * nothing in any of the three.
     */
    private static void showScreen(int screen) {
        switch (screen) {
            case 0:
                initMainMenu();
                break;
            case 1:
                initHelp();
                break;
            case 2:
                initAbout();
                break;
            case 3:
                initSystemMenu();
                break;
            case 4:
                initEquipMenu();
                break;
            case 5:
                initItemMenu();
                break;
            case 6:
                initSkillMenu();
                break;
            case 7:
                initTaskMenu();
                break;
            case 8:
                initSaveMenu();
                break;
            case 9:
                initShop();
                break;
        }
    }

    private static void updateScreen(int screen) {
        switch (screen) {
            case 0:
                updateMainMenu();
                break;
            case 1:
                updateHelp();
                break;
            case 2:
                updateAbout();
                break;
            case 3:
                updateSystemMenu();
                break;
            case 4:
                updateEquipMenu();
                break;
            case 5:
                updateItemMenu();
                break;
            case 6:
                updateSkillMenu();
                break;
            case 7:
                updateTaskMenu();
                break;
            case 8:
                updateSaveMenu();
                break;
            case 9:
                updateShop();
                break;
        }
    }

    private static void drawScreen(Graphics graphics, int screen) {
        switch (screen) {
            case 0:
                drawMainMenu(graphics);
                break;
            case 1:
                drawHelp(graphics);
                break;
            case 2:
                drawAbout(graphics);
                break;
            case 3:
                drawSystemMenu(graphics);
                break;
            case 4:
                drawEquipMenu(graphics);
                break;
            case 5:
                drawItemMenu(graphics);
                break;
            case 6:
                drawSkillMenu(graphics);
                break;
            case 7:
                drawTaskMenu(graphics);
                break;
            case 8:
                drawSaveMenu(graphics);
                break;
            case 9:
                drawShop(graphics);
                break;
        }
    }

    /**
     * Reads a short count of parts, then for each part a short length followed by that many
     * shorts. Next come the nested counts and values for frameMap. An exception leaves whatever
     * had been read so far.
     */
    private static void loadUiData(String fileName) {
        try {
            DataInputStream stream = GameWorld.openResource(fileName);
            spriteTable = new short[stream.readShort()][];
            for (int i = 0; i < spriteTable.length; i++) {
                spriteTable[i] = new short[stream.readShort()];
                for (int j = 0; j < spriteTable[i].length; j++)
                    spriteTable[i][j] = stream.readShort();
            }
            frameMap = new short[stream.readShort()][][][];
            for (int i = 0; i < frameMap.length; i++) {
                frameMap[i] = new short[stream.readShort()][][];
                for (int j = 0; j < frameMap[i].length; j++) {
                    frameMap[i][j] = new short[stream.readShort()][];
                    for (int k = 0; k < frameMap[i][j].length; k++) {
                        frameMap[i][j][k] = new short[stream.readShort()];
                        for (int l = 0; l < frameMap[i][j][k].length; l++)
                            frameMap[i][j][k][l] = stream.readShort();
                    }
                }
            }
            stream.close();
        } catch (Exception ex) {
            System.out.println("readDataInfo()");
        }
    }

    /**
     * Reads a short slot count, a short entry count, and then for each entry a short slot index,
     * an int length and the image bytes. Slots that are not listed stay null, and any failure
     * returns null.
     */
    private static byte[][] loadImageData(String fileName) {
        try {
            DataInputStream stream = GameWorld.openResource(fileName);
            byte[][] images = new byte[stream.readShort()][];
            short count = stream.readShort();
            for (int i = 0; i < count; i++) {
                short index = stream.readShort();
                byte[] data = new byte[stream.readInt()];
                stream.readFully(data);
                images[index] = data;
            }
            stream.close();
            return images;
        } catch (Exception ex) {
            System.out.println("readPicInfo()");
            return null;
        }
    }
}
