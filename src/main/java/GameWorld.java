/*
 * The game canvas. The constructor loads the animations, opens the main menu and starts a thread
 * that runs tick about every 70 ms under the GameWorld.class lock, then repaints. A tick either
 * refreshes the open menu screen or advances the world: it picks the active units, updates them or
 * plays their cutscene tracks, then moves projectiles, effect timers and the camera. paint takes
 * the same lock, so it never sees a half-finished tick. Scenes are built from resource files, and
 * a save record is read field by field back into the hero.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

// The game canvas: runs the 70 ms loop, the menu screens (GameMenu), the scene (map, actors, cutscenes,
// effects, triggers) and reads the save record.
// Scene file sceneN.bin: the map (TileMap.load), short slots, short n, n x 45-short actor records,
// short T, T x {short zone actor id, short L, L x {short actor id, short K, K x 9-byte keyframes}},
// short G, G x {short action, short a, short b} (0: gameFlags[a] = b, 1: task a's state = b, 2: shop mode a).
public class GameWorld extends Canvas implements Runnable {
    public static PlayerHero player;
    public static Sprite[] units = new Sprite[0];
    /**
     * Indices into units of the actors picked this tick; only the first activeUnitCount entries
     * are valid.
     */
    public static int[] activeUnits = new int[0];
    public static int activeUnitCount;
    public static Sprite[] heroes = new Sprite[1];
    public static Sprite supportUnit;
    /**
     * The zone whose cutscene is pending or playing; updateCutscene retires it with flag 256 and
     * clears it.
     */
    public static Sprite focus;
    public static Sprite focusUnit;
    public static int targetId;
    /**
     * For each cutscene, one keyframe byte array per timeline, 9 bytes per keyframe.
     */
    public static byte[][][] trackTables = new byte[0][][];
    /**
     * Index of the cutscene being played, or -1 when none is.
     */
    public static int trackIndex = -1;
    /**
     * The cutscene clock, -1 before its first tick. tickCount rises by 3 per tick and worldTime =
     * tickCount / 3, so worldTime counts the ticks since the cutscene started.
     */
    public static int worldTime = -1;
    public static int tickCount;
    public static int frameCount;
    // By class id (record [0]): bit 1 the player's attacks hit it, bits 2/4 the two enemy kinds.
    public static byte[] typeFlags = {0, 0, 0, 0, 0, 0, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 0, 0, 0, 0, 1, 0, 0, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
    // Animation id by class id.
    public static int[] spriteIds = {60, -1, 62, 63, 64, 6, 66, 67, 68, 69, 70, 71, 72, 73, 74, 75, 76, 77, 78, 79, 80, 81, 82, 83, 84, 85, 86, 87, 88, 89, 90, 91, 92, -1, -1, -1, -1, -1, -1, -1, -1, -1};
    /**
     * startGame fills these with readFully, so a save must carry exactly 64 flag bytes and 18 task
     * bytes.
     */
    public static byte[] gameFlags = new byte[64];
    public static byte[] taskStates = new byte[18];
    /**
     * The camera rectangle {left, top, right, bottom}, written by followHero.
     */
    public static short[] worldBounds = new short[4];
    public static int cameraX;
    public static int cameraY;
    public static boolean showHealth;
    public static boolean showLabels;
    public static int viewMode;
    public static boolean inBattle;
    public static boolean inputBlocked;
    public static int combo;
    public static boolean soundEnabled;
    public static boolean menuVisible;
    public static boolean dialogVisible;
    public static boolean mapCollapsed;
    public static int mapOffsetX;
    public static int mapOffsetY;
    public static int keyHintMode;
    public static boolean[] saveExists = new boolean[2];
    /**
     * Slot i holds record i + 1 of the store.
     */
    public static byte[][] saveData = new byte[2][];
    public static String[] sceneNames = {"\u9752\u77f3\u9547"};
    public static Vector textCache = new Vector();

    public static int playTime;
    public static int sceneId;
    private static byte[] savedGame;
    /**
     * Parallel to trackTables: trackZones[i] is the zone actor that starts cutscene i, and
     * trackActors[i][j] is the actor that plays timeline j.
     */
    private static short[] trackZones = new short[0];
    private static short[][] trackActors = new short[0][];
    /**
     * Rows of {action, a, b}, indexed by an actor's stats[5].
     */
    private static short[][] triggers = new short[0][];
    /**
     * Effect slots: -1 means free, a positive value is counting down, and 0 means finished but
     * held until released.
     */
    private static int[] effectTimes = {-1, -1, -1, -1, -1, -1, -1, -1};
    private static boolean menuOpen;
    private static boolean playing;
    private static boolean running;
    private static Thread loop;
    /**
     * The paint clip {x, y, w, h}, which defaults to the full 240x320 screen.
     */
    private static int[] viewport = {0, 0, 240, 320};

    public GameWorld() {
        setFullScreenMode(true);
        Sprite.animations = new SpriteData[93];
        // The extra pass at i == spriteIds.length loads animation 52. Ids of 0 or below are
        // skipped, and a failed load is printed and leaves that slot null.
        for (int i = 0; i <= spriteIds.length; i++) {
            int id = i < spriteIds.length ? spriteIds[i] : 52; // 52: the horse
            try {
                if (id > 0) {
                    Sprite.animations[id] = SpriteData.readSpriteData(openResource("anim" + id + ".bin"));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        GameMenu.init();
        GameMenu.loadImages();
        // The main menu is pushed and menuOpen set before the thread starts, so the first tick
        // already sees the menu.
        GameMenu.pushScreen(0);
        menuOpen = true;
        playing = false;
        running = true;
        loop = new Thread(this);
        loop.start();
    }

    public void run() {
        while (running) {
            long start = System.currentTimeMillis();
            synchronized (GameWorld.class) {
                // The same lock as paint. serviceRepaints then waits for the paint, so a tick and
                // a frame never overlap.
                tick();
            }
            repaint();
            serviceRepaints();
            // Sleeps out what remains of 70 ms: a tick and paint taking 50 ms sleep 20 ms, and an
            // overrun still sleeps 1 ms.
            long wait = 70 - (System.currentTimeMillis() - start);
            try {
                Thread.sleep(wait > 0 ? wait : 1);
            } catch (InterruptedException e) {
            }
        }
    }

    public static void shutdown() {
        running = false;
        // Joining from the loop thread would wait on itself forever, so that case only clears the
        // reference.
        if (loop != null && loop != Thread.currentThread()) {
            try {
                loop.join();
            } catch (InterruptedException e) {
            }
        }
        loop = null;
    }

    // One 70 ms tick: keys, then the menu screen that is up, or the world.
    public static void tick() {
        // Keys are polled first so that both the menu and the world read this tick's input.
        KeyState.poll();
        if (menuOpen) {
            GameMenu.refreshCurrent();
            return;
        }
        // Counts world ticks only; ticks spent in the menus do not add to it.
        playTime++;
        activeUnitCount = 0;
        // Reallocated only when the unit array changed size, as after loadScene.
        if (activeUnits.length != units.length) {
            activeUnits = new int[units.length];
        }
        for (int i = 0; i < units.length; i++) {
            // Only units with flag 8 set and flag 256 clear take part; the 256 that updateCutscene
            // sets on its zone drops the zone from later ticks.
            if (units[i] != null && units[i].hasFlag(8) && !units[i].hasFlag(256)) {
                activeUnits[activeUnitCount++] = i;
            }
        }
        for (int i = 0; i < activeUnitCount; i++) {
            Sprite s = units[activeUnits[i]];
            if (s == null) {
                continue;
            }
            s.advanceAnim();
            // During a cutscene, actors with a timeline follow their track and the rest update
            // normally, except the hero, who neither updates nor moves.
            if (trackIndex >= 0 && s.frameSet >= 0) {
                s.updateTrack();
            } else if (trackIndex < 0 || s != player) {
                s.update();
            }
        }
        Projectile.updateAll();
        updateCutscene();
        for (int i = 0; i < effectTimes.length; i++) {
            // Timers stop at 0, and free slots (-1) are left alone.
            if (effectTimes[i] > 0) {
                effectTimes[i]--;
            }
        }
        followHero();
        frameCount++;
        // Once the hero's stats[3] is 8 with flag 128 for more than 20 ticks, the game goes back
        // to the main menu.
        if (player.stats[3] == 8 && player.hasFlag(128) && player.stateTime > 20) {
            changeMode(2);
        } else if (trackIndex < 0 && KeyState.isPressedOrNone(4096)) {
            GameMenu.setHero(player);
            GameMenu.pushScreen(3);
            menuOpen = true;
        }
    }

    // Starts the cutscene a zone set, advances its clock, and retires the zone when every timeline has ended.
    private static void updateCutscene() {
        if (focus == null) {
            return;
        }
        if (trackIndex >= 0) {
            // On the first tick each listed actor gets its timeline index as frameSet and segment
            // 0, and the clock starts at 0; nothing else runs that tick.
            if (worldTime < 0) {
                worldTime = tickCount = 0;
                for (int t = 0; t < trackActors[trackIndex].length; t++) {
                    Sprite actor = units[trackActors[trackIndex][t]];
                    actor.frameSet = t;
                    actor.segmentIndex = 0;
                }
                return;
            }
            tickCount += 3;
            worldTime = tickCount / 3;
            for (int t = 0; t < trackActors[trackIndex].length; t++) {
                // The cutscene stays active while any actor still has frameSet >= 0.
                if (units[trackActors[trackIndex][t]].frameSet >= 0) {
                    return;
                }
            }
            trackIndex = worldTime = -1;
        }
        // Also reached at once when a focus is set with no cutscene, so that zone is retired
        // immediately.
        focus.setFlag(256);
        focus = null;
    }

    private static void followHero() {
        int w = TileMap.mapWidth();
        int h = TileMap.mapHeight();
        // Centres the hero in the 240x320 view, then clamps to the map: on a 480-wide map, hero x
        // 400 gives min(280, 240) = 240. On maps narrower than the view, max gives 0.
        cameraX = Math.max(0, Math.min(player.stats[8] - 120, w - 240));
        cameraY = Math.max(0, Math.min(player.stats[9] - 160, h - 320));
        worldBounds[0] = (short) cameraX;
        worldBounds[1] = (short) cameraY;
        worldBounds[2] = (short) (cameraX + 240);
        worldBounds[3] = (short) (cameraY + 320);
    }

    protected void paint(Graphics g) {
        synchronized (GameWorld.class) {
            // The clip is reset to the viewport each frame, so a clip left by the last frame does
            // not carry over.
            g.setClip(viewport[0], viewport[1], viewport[2], viewport[3]);
            if (playing && !menuOpen) {
                paintWorld(g);
            }
            if (menuOpen) {
                GameMenu.drawScreenStack(g);
                paintOverlay(g);
            }
        }
    }

    private static void paintWorld(Graphics g) {
        int size = TileMap.tileWidth();
        // Starts at the tile edge at or before the camera: with 16-pixel tiles and cameraX 37,
        // drawing starts at x 32, 5 pixels off screen.
        for (int y = cameraY / size * size; y < cameraY + 320; y += size) {
            for (int x = cameraX / size * size; x < cameraX + 240; x += size) {
                byte flags = TileMap.getTileFlags(x, y);
                // The wall bit (2) is tested before the pit bit (4); other non-zero flags, such as
                // 1 alone, get the darker green.
                g.setColor(flags == 0 ? 0x5a7a3a : (flags & 2) != 0 ? 0x6b5a4a : (flags & 4) != 0 ? 0x101828 : 0x4a6a2a);
                g.fillRect(x - cameraX, y - cameraY, size, size);
            }
        }
        // Sprites by their feet, the lower ones in front.
        Sprite[] order = new Sprite[activeUnitCount];
        int n = 0;
        for (int i = 0; i < activeUnitCount; i++) {
            Sprite s = units[activeUnits[i]];
            // Only units with flag 16 are drawn.
            if (s == null || !s.hasFlag(16)) {
                continue;
            }
            int j = n++;
            // Insertion sort by feet y; the strict comparison keeps units with equal y in
            // activeUnits order.
            while (j > 0 && order[j - 1].stats[9] > s.stats[9]) {
                order[j] = order[j - 1];
                j--;
            }
            order[j] = s;
        }
        g.setFont(UiStyle.smallFont);
        for (int i = 0; i < n; i++) {
            Sprite s = order[i];
            s.paint(g, s.stats[8] - cameraX, s.stats[9] - cameraY);
            if (showLabels && s != player && s.stats[0] != 4) {
                // Anchor 33 is HCENTER | BOTTOM, so the tag sits centred 40 pixels above the feet;
                // the hero and class id 4 get no label.
                Chance.drawOutlinedString(g, s.tag, s.stats[8] - cameraX, s.stats[9] - cameraY - 40, 33, 0xffffff, 0);
            }
        }
        for (int i = 0; i < Projectile.pool.length; i++) {
            Projectile p = Projectile.pool[i];
            // attributes[0] >= 0 marks a live projectile, and attributes 6 and 7 hold its
            // position.
            if (p != null && p.attributes[0] >= 0) {
                p.render(g, p.attributes[6] - cameraX, p.attributes[7] - cameraY);
            }
        }
        GameMenu.drawHud(g, 0);
    }

    protected void keyPressed(int keyCode) {
        // Runs on the UI thread outside the lock; KeyState.poll reads these bits on the next tick.
        KeyState.keyStateValue |= KeyState.keyCodeToMask(toKeyCode(keyCode));
    }

    protected void keyReleased(int keyCode) {
        KeyState.keyStateValue &= ~KeyState.keyCodeToMask(toKeyCode(keyCode));
    }

    // Device codes to the codes KeyState.keyCodeToMask takes: 1-4 arrows, 5 fire, 6/7 soft keys, digits as they are.
    private int toKeyCode(int keyCode) {
        // Non-negative codes, such as digits, pass through unchanged.
        if (keyCode >= 0) {
            return keyCode;
        }
        if (keyCode == -6 || keyCode == -7) {
            return -keyCode;
        }
        // Other negative codes go through the game-action mapping; anything unmapped becomes 0.
        switch (getGameAction(keyCode)) {
            case UP:
                return 1;
            case DOWN:
                return 2;
            case LEFT:
                return 3;
            case RIGHT:
                return 4;
            case FIRE:
                return 5;
        }
        return 0;
    }

    public static void registerSprite(Sprite s) {
        // The slot is the actor's stats[1], so units must already be sized by loadScene; the last
        // SupportUnit registered wins.
        units[s.stats[1]] = s;
        if (s instanceof SupportUnit) {
            supportUnit = s;
        }
    }

    // An actor with a script id: its trigger runs when the hero stands by it and presses 5.
    public static void checkWorldTrigger(Sprite s) {
        // The actor's point is taken one tile below its position, and key mask 16384 is required.
        if (!Chance.isNear(player.stats[8], player.stats[9], s.stats[8], s.stats[9] + TileMap.tileHeight()) || !KeyState.isPressedOrNone(16384)) {
            return;
        }
        short[] trigger = triggers[s.stats[5]];
        switch (trigger[0]) {
            case 0:
                gameFlags[trigger[1]] = (byte) trigger[2];
                break;
            case 1:
                taskStates[trigger[1]] = (byte) trigger[2];
                break;
            case 2:
                GameMenu.setHero(player);
                GameMenu.setShopMode((byte) trigger[1]);
                GameMenu.pushScreen(9);
                menuOpen = true;
                // The shop returns without setting reachedTarget, while actions 0, 1 and any other
                // code mark the actor as reached.
                return;
        }
        s.reachedTarget = true;
    }

    public static short readShort(byte hi, byte lo) {
        // Big-endian. The low byte is masked so its sign does not spread: hi 1, lo -1 gives 0x01FF
        // = 511.
        return (short) ((hi << 8) | (lo & 0xFF));
    }

    public static Sprite unitAt(int actorId) {
        return units[actorId];
    }

    public static int findFreeSlot() {
        for (int i = 0; i < units.length; i++) {
            if (units[i] == null) {
                return i;
            }
        }
        // -1 when every slot is taken.
        return -1;
    }

    public static int findIndex(int actorId) {
        for (int i = 0; i < trackZones.length; i++) {
            if (trackZones[i] == actorId) {
                return i;
            }
        }
        // -1 when no cutscene is started by that actor.
        return -1;
    }

    // Effects: the splash of a fall into a pit, 12 ticks long.
    public static int playEffect() {
        int id = 0;
        // The scan stops at the last slot, so when every slot is busy the last one is overwritten.
        while (id < effectTimes.length - 1 && effectTimes[id] >= 0) {
            id++;
        }
        effectTimes[id] = 12;
        return id;
    }

    public static boolean isEffectDone(int id) {
        // Also true for a released slot, since -1 <= 0.
        return effectTimes[id] <= 0;
    }

    public static void releaseEffect(int id) {
        effectTimes[id] = -1;
    }

    public static void drawEffect(Graphics g, int id, int x, int y) {
        if (id < 0 || effectTimes[id] < 0) {
            return;
        }
        // The radius shrinks from 16 to 4 as the timer counts down from 12; two ellipses twice as
        // wide as they are tall.
        int r = 4 + effectTimes[id];
        g.setColor(0x80a0ff);
        g.drawArc(x - r, y - r / 2, r * 2, r, 0, 360);
        g.drawArc(x - r / 2, y - r / 4, r, r / 2, 0, 360);
    }

    public static void refreshEffects() {
    }

    public static String formatNumber(int value) {
        return String.valueOf(value);
    }

    /**
     * Maps the editor codes to the MIDP Sprite transform values; for example, code 2 becomes 3,
     * TRANS_ROT180.
     */
    private static final int[] TRANSFORMS = {0, 6, 3, 5, 2, 1, 7, 4};

    // Draws a region of an image; the transform is the editor's code (0 none, 1-3 rotations, 4/5 mirrors, 6/7 both).
    public static void drawRegion(Graphics g, Image img, int sx, int sy, int w, int h, int x, int y, int anchor, int transform) {
        // Trims the region to the image: sx 48 with w 32 on a 64-wide image draws 16 columns.
        w = Math.min(w, img.getWidth() - sx);
        h = Math.min(h, img.getHeight() - sy);
        if (w > 0 && h > 0) {
            g.drawRegion(img, sx, sy, w, h, TRANSFORMS[transform & 7], x, y, anchor);
        }
    }

    public static DataInputStream openResource(String name) {
        // The leading slash looks the name up from the root of the jar; a missing resource gives
        // null.
        InputStream in = GameWorld.class.getResourceAsStream("/" + name);
        return in == null ? null : new DataInputStream(in);
    }

    public static String getSceneName(int id) {
        return sceneNames[id];
    }

    public static boolean isTaskState(int task, byte state) {
        return taskStates[task] == state;
    }

    public static void loadSaveInfo() {
        // Both slots are cleared first, so a failed read leaves them marked empty.
        for (int i = 0; i < saveExists.length; i++) {
            saveExists[i] = false;
            saveData[i] = null;
        }
        try {
            // Opened with create set to true, so a first run makes an empty store; record ids
            // start at 1.
            RecordStore store = RecordStore.openRecordStore("WULIN2_V1.0.0_RMS_GAME", true);
            for (int i = 0; i < saveExists.length && i < store.getNumRecords(); i++) {
                saveData[i] = store.getRecord(i + 1);
                saveExists[i] = saveData[i] != null;
            }
            store.closeRecordStore();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void loadRecord(String storeName, int recordId) {
        try {
            RecordStore store = RecordStore.openRecordStore(storeName, false);
            savedGame = store.getRecord(recordId);
            store.closeRecordStore();
        } catch (Exception e) {
            e.printStackTrace();
            // A null record makes startGame fail inside its try and go back to the main menu.
            savedGame = null;
        }
    }

    // Continues the record that loadRecord read: its scene, with the hero as it was saved.
    public static void startGame(int slot) {
        try {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(savedGame));
            playTime = in.readInt();
            // loadScene runs first, so the hero it creates exists before the saved fields
            // overwrite it. The reads below must keep the writer's order.
            loadScene(in.readInt());
            in.readShort();
            in.readShort();
            for (int i = 0; i < player.attrs.length; i++) {
                player.attrs[i] = in.readShort();
            }
            player.setPosition(in.readShort(), in.readShort());
            player.stats[6] = in.readShort(); // 52: saved on the horse
            PlayerHero.transformed = PlayerHero.transformLocked = player.stats[6] == 52;
            player.setDirection(in.readShort());
            player.nextItemKey = in.readShort();
            for (int n = in.readShort(); n > 0; n--) {
                String key = in.readUTF();
                Item item = new Item();
                item.displayName = in.readUTF();
                item.templateIndex = in.readShort();
                item.tier = in.readShort();
                for (int k = 0; k < item.stats.length; k++) {
                    item.stats[k] = in.readShort();
                }
                for (int k = 0; k < item.attackLevels.length; k++) {
                    item.attackLevels[k] = in.readShort();
                }
                player.items.put(key, item);
            }
            for (int i = 0; i < player.itemCounts.length; i++) {
                player.itemCounts[i] = in.readInt();
            }
            for (int i = 0; i < player.clueCounts.length; i++) {
                player.clueCounts[i] = in.readInt();
            }
            for (int i = 0; i < Item.skillState.length; i++) {
                Item.skillState[i][0] = in.readShort();
                Item.skillState[i][1] = in.readShort();
            }
            in.readFully(gameFlags);
            in.readFully(taskStates);
        } catch (Exception e) {
            e.printStackTrace();
            // Any read failure returns to the main menu with noSaveDialog set.
            changeMode(2);
            GameMenu.noSaveDialog = true;
            return;
        }
        GameMenu.setHero(player);
        menuOpen = false;
    }

    public static void setState(int state) {
        // Only state 0 is handled: a new game with fresh flags and task states, starting in scene
        // 0.
        if (state == 0) {
            playTime = 0;
            gameFlags = new byte[64];
            taskStates = new byte[18];
            loadScene(0);
            player.initSkills();
            GameMenu.setHero(player);
            menuOpen = false;
        }
    }

    // 2: back to the main menu; 4: the game menu closed; 8: the shop closed.
    public static void changeMode(int mode) {
        if (mode == 2) {
            playing = false;
            menuOpen = true;
            GameMenu.pushScreen(0);
        } else {
            // Every mode other than 2 just closes the menus.
            menuOpen = false;
        }
    }

    public static void exitGame() {
        CMIDlet midlet = CMIDlet.midlet;
        midlet.destroyApp(true);
        midlet.notifyDestroyed();
    }

    public static void prepareMenu() {
    }

    public static void setViewport(int x, int y, int w, int h) {
        // A new array, used from the next paint.
        viewport = new int[] {x, y, w, h};
    }

    // The right soft key's label: back, on every screen but the main menu and its dialogs (they label their own).
    public static void paintOverlay(Graphics g) {
        if (keyHintMode > 5) {
            g.setColor(0xffffff);
            g.setFont(UiStyle.smallFont);
            // Anchor 40 is RIGHT | BOTTOM, which pins the label to the bottom-right corner.
            g.drawString("\u8fd4\u56de", 240, 320, 40);
        }
    }

    // Builds scene id: map, actors (the hero new, unless the save fills it in), cutscenes, triggers.
    private static void loadScene(int id) {
        try {
            DataInputStream in = openResource("scene" + id + ".bin");
            // The map comes first, and TileMap.load reads its own header and layers from the
            // stream.
            TileMap.load(in);
            units = new Sprite[in.readShort()];
            // Old references are cleared before the actors are read, so none of them outlive the
            // previous scene.
            heroes[0] = player = null;
            supportUnit = focus = focusUnit = null;
            trackIndex = worldTime = -1;
            Projectile.destroyAll();
            int n = in.readShort();
            for (int i = 0; i < n; i++) {
                short[] record = new short[45];
                for (int k = 0; k < 45; k++) {
                    record[k] = in.readShort();
                }
                Sprite s = create(record[0]);
                // The first PlayerHero in the file becomes the hero, and its skills and transform
                // state are reset.
                if (s instanceof PlayerHero && player == null) {
                    heroes[0] = player = (PlayerHero) s;
                    Item.resetSkills();
                    PlayerHero.transformed = PlayerHero.transformLocked = false;
                }
                s.init(record);
                if (s instanceof PlayerUnit) {
                    ((PlayerUnit) s).setKind(record[0] - 33);
                }
            }
            int t = in.readShort();
            trackTables = new byte[t][][];
            trackZones = new short[t];
            trackActors = new short[t][];
            for (int i = 0; i < t; i++) {
                trackZones[i] = in.readShort();
                int lines = in.readShort();
                trackTables[i] = new byte[lines][];
                trackActors[i] = new short[lines];
                for (int j = 0; j < lines; j++) {
                    trackActors[i][j] = in.readShort();
                    // Each timeline holds K keyframes of 9 bytes each.
                    trackTables[i][j] = new byte[in.readShort() * 9];
                    in.readFully(trackTables[i][j]);
                }
            }
            triggers = new short[in.readShort()][3];
            for (int i = 0; i < triggers.length; i++) {
                for (int k = 0; k < 3; k++) {
                    triggers[i][k] = in.readShort();
                }
            }
            in.close();
        } catch (Exception e) {
            // A failed read is printed, and the steps below still run.
            e.printStackTrace();
        }
        sceneId = id;
        mapCollapsed = true;
        playing = true;
        followHero();
    }

    // Actor classes by class id; the constructor argument follows from the id.
    private static Sprite create(int classId) {
        // Fixed ids go to the listed classes; past 21, ids go by range: 22..28 give
        // Monster2(0..6), 29..32 give Monster3(0..3), and 33 or more give PlayerUnit(id - 33).
        switch (classId) {
            case 0:
            case 1:
                return new TriggerZone(classId);
            case 2:
                return new SupportUnit();
            case 3:
                return new PatrolUnit(1);
            case 5:
                return new PlayerHero();
            case 6:
                return new Unit(0);
            case 7:
                return new Monster();
            case 8:
                return new Boss(0);
            case 9:
                return new Unit(1);
            case 10:
                return new Boss(2);
            case 11:
                return new Unit(2);
            case 12:
                return new Unit(3);
            case 13:
                return new Boss(1);
            case 14:
                return new RangedUnit();
            case 15:
                return new MeleeEnemy();
            case 16:
                return new ArcherEnemy();
            case 17:
                return new PatrolUnit(0);
            case 18:
                return new PatrolUnit(2);
            case 19:
                return new PatrolUnit(3);
            case 20:
            case 21:
                return new Switch(classId - 20);
        }
        if (classId < 29) {
            return new Monster2(classId - 22);
        }
        if (classId < 33) {
            return new Monster3(classId - 29);
        }
        return new PlayerUnit(classId - 33);
    }
}
