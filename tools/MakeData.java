/*
 * Generates every data file of the game (formats: the readers named below, and the comments at the top of GameWorld
 * and TileMap).
 * Usage: java tools/MakeData.java src/main/resources
 *
 * uidata_n73.bin  UI layout for 240x320 (placeholders give the rects, image parts draw bars and highlights)
 * uires.bin       image 0 = a plain gold PNG
 * anim<ID>.bin    one plain-box animation per anim id (6, 52, 60, 62..92 except 65)
 * scene0.bin      map 48x40 tiles of 16 px, actors, cutscene 0, triggers
 *
 * Scene 0 actors: id, class, position in world px (feet) = tile * 16 + 8; tile (col,row) in brackets.
 *  0 PlayerHero (5)          72, 72 (4,4)   facing right; wall tiles (7,2..5), so (7,4) is 3 tiles right
 *  1 Switch lever (20)       40,120 (2,7)   drop 100% item 100, gold 20
 *  2 Switch crate (21)       88,120 (5,7)   drop 100% item 100, gold 20
 *  3 PlayerUnit kind 0 (33) 168,120 (10,7)  flags 24|0x800 (scripted)
 *  4 NPC horse keeper (0)    40,168 (2,10)  script 0: gameFlags[56] = 1
 *  5 NPC quest giver (0)     88,168 (5,10)  script 1: task 0 state 1
 *  6 NPC quest done (0)     136,168 (8,10)  script 2: task 0 state 100
 *  7 NPC goods shop (0)     184,168 (11,10) script 3: shop mode 0
 *  8 NPC equip shop (0)     232,168 (14,10) script 4: shop mode 1
 *    (an NPC triggers when the hero stands within 8 px of (x, y + 16), i.e. on the tile below it, and presses 5)
 *  9 TriggerZone(1) (1)     192,240         box 176,224 - 208,256; cutscene 0 moves the hero to 222,240
 * 10 Unit(0) (6)            360, 72 (22,4)  pit tile (23,4) on its right (Unit and Monster fall only when knocked down)
 * 11 Unit(1) (9)            520, 72 (32,4)
 * 12 Unit(2) (11)           680, 72 (42,4)
 * 13 Unit(3) (12)           360,232 (22,14)
 * 14 Monster (7)            520,232 (32,14) pit tile (31,14) on its left
 * 15 Boss(0) (8)            680,232 (42,14) attack 800, exp 8050: one level at 40; kills a hero who stands by it
 * 16 Boss(2) (10)           360,392 (22,24) dormant (action 18)
 * 17 RangedUnit (14)        520,392 (32,24)
 * 18 MeleeEnemy (15)        680,392 (42,24) its hits always slow the hero (status attack 100%, slow, level 0)
 * 19 ArcherEnemy (16)       360,552 (22,34)
 * 20 PatrolUnit(0) (17)     520,552 (32,34)
 * 21 Monster2 aiType 0 (22) 680,552 (42,34) charges at a hero in its row (160 ahead), turns after 3 charges; after 7, strikes within 48
 * 22 Monster3 kind 2 (31)    72,392 (4,24)  area 48,384 - 96,512
 * 23 SupportUnit (2)        552,232 (34,14) waypoints 24 -> 25
 * 24 waypoint (0)           552,280 (34,17) wait 15 ticks, next 25
 * 25 waypoint (0)           488,280 (30,17) last
 * 26 MeleeEnemy (15)        200,552 (12,34) pit guard, HP 9000; pit tiles cols 13..15, rows 32..36 on its right
 * Other walls: the border; a fence round the start area, col 18 rows 1..18 and row 18 cols 1..18, with doors at
 * (18,16) and (16,18) (keeps wandering enemies away from the start); col 40 rows 8..11.
 */
import java.awt.Color;
import java.awt.image.BufferedImage;
import java.awt.image.IndexColorModel;
import java.io.*;
import java.util.*;
import javax.imageio.ImageIO;

public class MakeData {
    /**
     * Lets save take a lambda that may throw IOException.
     */
    interface Body { void write(DataOutputStream o) throws IOException; }

    static File dir;

    public static void main(String[] args) throws Exception {
        dir = new File(args.length > 0 ? args[0] : "src/main/resources");
        dir.mkdirs();
        ui();
        anims();
        scene();
    }

    /**
     * The stream is closed, and so flushed, even when body throws.
     */
    static void save(String name, Body body) throws IOException {
        try (DataOutputStream o = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(new File(dir, name))))) {
            body.write(o);
        }
    }

    /**
     * Each value is written as a big-endian short. Only its low 16 bits are kept.
     */
    static void shorts(DataOutputStream o, int... v) throws IOException {
        for (int s : v) o.writeShort(s);
    }

    /** A w x h PNG of one colour, indexed (colour type 3) with a PLTE chunk. */
    static byte[] png(int w, int h, int rgb) throws IOException {
        // A one-entry palette. The casts keep the red, green and blue bytes of rgb.
        IndexColorModel cm = new IndexColorModel(8, 1, new byte[]{(byte) (rgb >> 16)}, new byte[]{(byte) (rgb >> 8)}, new byte[]{(byte) rgb});
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(w, h, BufferedImage.TYPE_BYTE_INDEXED, cm), "png", out);
        return out.toByteArray();
    }

    // ---------------------------------------------------------------- UI (read by GameMenu.loadUiData, loadImageData)
    static List<short[]> parts = new ArrayList<>();
    /**
     * Keyed by id << 16 | state << 8 | frame. For example, 131328 is id 2, state 1, frame 0. Each
     * value is a list of (part, x, y) triplets.
     */
    static Map<Integer, List<Short>> frames = new HashMap<>();

    /** Index of the part {img, 0, 0, w, h}, or of the placeholder {-1, 0, 0, 0, w, h} when img < 0. */
    static int part(int img, int w, int h) {
        // A placeholder is 6 shorts with w and h at [4] and [5]; an image part is 5 shorts. An
        // equal part already in the list is reused rather than added again.
        short[] p = img < 0 ? new short[]{-1, 0, 0, 0, (short) w, (short) h} : new short[]{(short) img, 0, 0, (short) w, (short) h};
        for (int i = 0; i < parts.size(); i++) if (Arrays.equals(parts.get(i), p)) return i;
        parts.add(p);
        return parts.size() - 1;
    }

    static void put(int key, int part, int x, int y) {
        frames.computeIfAbsent(key, k -> new ArrayList<>()).addAll(List.of((short) part, (short) x, (short) y));
    }

    /** Placeholder triplets giving the rects (left, top, w, h)... of a frame, in order. */
    static void rects(int key, int... r) {
        // Positions are given from the screen centre (120, 160). The top rect T (0, 4, 240, 20)
        // has its centre at (120, 14), which gives (0, -146).
        for (int i = 0; i < r.length; i += 4) put(key, part(-1, r[i + 2], r[i + 3]), r[i] + r[i + 2] / 2 - 120, r[i + 1] + r[i + 3] / 2 - 160);
    }

    /** A plain image part drawn centred where the frame is drawn. */
    static void image(int key, int w, int h) {
        put(key, part(0, w, h), 0, 0);
    }

    static int[] r(int... v) { return v; }

    static int[] cat(int[]... a) {
        int[] out = new int[0];
        for (int[] x : a) {
            int n = out.length;
            out = Arrays.copyOf(out, n + x.length);
            System.arraycopy(x, 0, out, n, x.length);
        }
        return out;
    }

    /** n rects of size w x h from (x, y), each moved by (dx, dy). */
    static int[] grid(int x, int y, int w, int h, int dx, int dy, int n) {
        // Four ints (x, y, w, h) per rect.
        int[] out = new int[4 * n];
        for (int i = 0; i < n; i++) System.arraycopy(r(x + i * dx, y + i * dy, w, h), 0, out, 4 * i, 4);
        return out;
    }

    static void ui() throws IOException {
        int[] T = r(0, 4, 240, 20), M = r(0, 292, 240, 20), stats = new int[0], skills = new int[0];
        for (int k = 0; k < 6; k++) {
            stats = cat(stats, r(4, 28 + 18 * k, 56, 16, 60, 28 + 18 * k, 64, 16));
            skills = cat(skills, r(16, 140 + 20 * k, 120, 18, 140, 140 + 20 * k, 40, 18));
        }
        int[] dialog = r(20, 90, 200, 140, 30, 200, 80, 22, 130, 200, 80, 22, 30, 100, 180, 90);
        for (int p = 0; p < 7; p++) rects(327680 + p, cat(grid(70, 150, 100, 24, 0, 28, 5), r(20, 40, 200, 80)));
        rects(0, cat(T, r(0, 28, 240, 20, 10, 56, 220, 230)));
        rects(131072, cat(T, grid(8, 32, 64, 22, 0, 26, 6), r(96, 32, 136, 100, 80, 140, 160, 18, 80, 160, 160, 18),
                r(80, 180, 60, 18, 140, 180, 96, 18, 80, 200, 60, 18, 140, 200, 96, 18, 80, 220, 60, 18, 140, 220, 96, 18), M));
        int[] lists = cat(r(176, 28, 56, 56), grid(4, 166, 220, 20, 0, 22, 3), r(228, 166, 8, 64), M);
        rects(131328, cat(T, stats, grid(4, 140, 56, 20, 58, 0, 4), lists));
        rects(131584, cat(T, stats, grid(4, 140, 56, 20, 58, 0, 2), lists));
        rects(132096, cat(T, stats, grid(4, 140, 10, 18, 0, 20, 6), skills, r(4, 264, 120, 18, 128, 264, 40, 18), M));
        rects(131840, cat(T, r(0, 26, 240, 18), grid(4, 48, 220, 22, 0, 24, 5), r(228, 48, 8, 118), M));
        rects(132352, cat(T, grid(0, 0, 2, 2, 0, 0, 3), r(0, 40, 240, 20, 0, 64, 240, 60), M));
        rects(65536, cat(T, grid(4, 26, 56, 20, 58, 0, 2), r(120, 50, 116, 18), grid(4, 72, 220, 24, 0, 26, 7), r(228, 72, 8, 180), M));
        rects(131335, dialog);
        rects(65548, dialog);
        rects(132102, r(20, 60, 200, 200, 30, 68, 180, 20, 30, 92, 180, 160));
        // The centre of (4, 4, 80, 6) is (44, 7), which gives (44 - 120, 7 - 160) = (-76, -153).
        // The second bar's centre (44, 15) gives -145.
        put(196609, part(0, 80, 6), -76, -153); // HP and MP bar colour under the rects (4,4,80,6), (4,12,80,6)
        put(196609, part(0, 80, 6), -76, -145);
        rects(196609, r(4, 4, 80, 6, 4, 12, 80, 6));
        rects(196608, r(186, 4, 50, 50));
        int[][] images = {{2, 56, 20}, {3, 8, 8}, {7, 6, 6}, {8, 6, 6}, {328192, 100, 24}, {131333, 56, 20}, {131334, 220, 20},
                {131841, 220, 22}, {131842, 6, 6}, {131843, 14, 14}, {132100, 120, 18}, {65537, 80, 22}, {65538, 56, 20}, {65546, 220, 24}};
        for (int[] i : images) image(i[0], i[1], i[2]);
        for (int n = 0; n < 13; n++) image(256 + n, 32, 32);
        for (int n = 0; n < 8; n++) image(512 + n, 32, 32);
        int[][] shape = {{9, 13, 8}, {13}, {1, 8, 1, 4, 7, 1}, {2}, {}, {7, 0, 1}}; // frames per [id][state]
        // Frames with no entries get this 2 × 2 placeholder at the rect (0, 0, 2, 2), so every
        // frame is written with at least one triplet.
        List<Short> filler = List.of((short) part(-1, 2, 2), (short) -119, (short) -159);
        // An array, so the lambda can count into it.
        int[] used = {0};
        save("uidata_n73.bin", o -> {
            // The parts first, each prefixed by its length. Then per id its state count, per state
            // its frame count, and per frame its length-prefixed shorts.
            o.writeShort(parts.size());
            for (short[] p : parts) {
                o.writeShort(p.length);
                shorts(o, toInts(p));
            }
            o.writeShort(shape.length);
            for (int id = 0; id < shape.length; id++) {
                o.writeShort(shape[id].length);
                for (int st = 0; st < shape[id].length; st++) {
                    o.writeShort(shape[id][st]);
                    for (int f = 0; f < shape[id][st]; f++) {
                        // Only keys whose id, state and frame fall inside shape are written.
                        List<Short> t = frames.get(id << 16 | st << 8 | f);
                        if (t != null) used[0]++;
                        o.writeShort((t == null ? filler : t).size());
                        for (short s : t == null ? filler : t) o.writeShort(s);
                    }
                }
            }
        });
        // A key outside shape would be left out of the file without notice. Counting the keys
        // written catches it here.
        if (used[0] != frames.size()) throw new IllegalStateException("UI key outside the frame map");
        byte[] img = png(240, 32, 0xC8A050);
        save("uires.bin", o -> {
            shorts(o, 1, 1, 0);
            o.writeInt(img.length);
            o.write(img);
        });
    }

    static int[] toInts(short[] s) {
        int[] out = new int[s.length];
        for (int i = 0; i < s.length; i++) out[i] = s[i];
        return out;
    }

    // ---------------------------------------------------------------- animations (read by SpriteData.readSpriteData)
    static void anims() throws IOException {
        int[] none = {};
        anim(6, 65, r(24, 45), r(55, 57));            // player; 62-64 are the status icons
        anim(52, 15, r(6, 8), r(12, 14));             // horse
        anim(60, 2, none, none);                      // NPC
        anim(62, 10, none, none);                     // SupportUnit
        for (int id : r(63, 77, 78, 79)) anim(id, 7, none, none); // PatrolUnit
        anim(64, 14, none, none);                     // Pickup
        for (int id : r(66, 69, 71)) anim(id, 36, r(6, 8), r(24, 29)); // Unit(0/1/2)
        anim(72, 21, r(6, 8), r(18, 20));             // Unit(3)
        anim(67, 22, r(6, 8, 21, 21), r(18, 20));     // Monster
        anim(68, 15, r(6, 8), r(12, 14));             // Boss(0)
        anim(70, 20, r(6, 8), none);                  // Boss(2)
        anim(73, 18, r(6, 8), none);                  // Boss(1)
        anim(74, 39, r(6, 11), r(27, 29));            // RangedUnit
        anim(75, 22, r(6, 8, 21, 21), r(18, 20));     // MeleeEnemy
        anim(76, 22, r(6, 8, 21, 21), r(18, 20));     // ArcherEnemy
        for (int id : r(80, 81)) anim(id, 2, none, none); // Switch lever, crate
        int[] monster2Attack = {3, 1, 2, -1, -1, -1, 2}; // the state-5 action of each aiType
        for (int ai = 0; ai < 7; ai++) anim(82 + ai, 4, r(monster2Attack[ai], monster2Attack[ai]), none);
        for (int id = 89; id <= 92; id++) anim(id, 4, r(0, 2), none); // Monster3; kind 2 fires action 1
    }

    static boolean in(int[] ranges, int a) {
        for (int i = 0; i < ranges.length; i += 2) if (a >= ranges[i] && a <= ranges[i + 1]) return true;
        return false;
    }

    /**
     * A box animation: one 16x24 region drawn at (-8,-24); frame 0 has the body box only, frame 1 adds the attack box.
     * Every action has 1 piece of 4 ticks with piece word 0x1401 (hit kind 1, step 4, hit flag 1); attack actions show frame 1, deaths get 5 pieces.
     */
    static void anim(int id, int count, int[] attacks, int[] deaths) throws IOException {
        // Each id gets its own hue, so the boxes can be told apart on screen.
        byte[] png = png(16, 24, Color.HSBtoRGB(id * 0.618f % 1, 0.7f, 0.9f));
        // ISO-8859-1 maps each byte to one char, so the index found is the byte offset in the PNG.
        int at = new String(png, "ISO-8859-1").indexOf("PLTE");
        // The byte before "PLTE" is the low byte of the big-endian chunk length. A one-entry
        // palette is 3 bytes, so that byte alone holds the length.
        byte[] plte = Arrays.copyOfRange(png, at + 4, at + 4 + png[at - 1]); // palette 0 = the PLTE data
        // Packs the offset (-8, -24) as two 9-bit fields: (504 << 9) | 488 = 258536.
        int entry = ((-8 & 511) << 9) | (-24 & 511);
        save("anim" + id + ".bin", o -> {
            o.writeByte(1);                                  // one sheet
            shorts(o, 1, 16, 24, 0, 0);                      // one region 16x24 at (0,0)
            o.writeByte(1);                                  // one image with one palette
            o.writeByte(1);
            o.writeShort(plte.length);
            o.write(plte);
            o.writeInt(png.length);
            o.write(png);
            shorts(o, 1, 0);                                 // tableIndices: sheet 0, region 0
            o.writeShort(2);                                 // frames: [body box, attack box]
            o.write(new byte[]{0, 0, 0, 1, 1, 1});
            shorts(o, 0, 1, 2, 2);                           // frameOffsets, then 2 entries
            o.writeInt(entry);
            o.writeInt(entry);
            int[] len = new int[count];
            int total = 0;
            // Death actions get 5 pieces, all other actions 1.
            for (int a = 0; a < count; a++) total += len[a] = in(deaths, a) ? 5 : 1;
            o.writeShort(count);
            o.write(new byte[count]);
            for (int l : len) o.writeByte(l);
            // Writes count + 1 offsets, at 2 shorts per piece. Lengths 1, 5, 1 give the offsets 0,
            // 2, 12, 14.
            for (int a = 0, off = 0; a <= count; a++) {
                o.writeShort(off);                           // cellIndex: offset in shorts
                if (a < count) off += 2 * len[a];
            }
            o.writeShort(total);
            // The first word packs the attack frame in bit 0 and the tick count from bit 10. A
            // 4-tick attack piece gives 1 | 4 << 10 = 4097.
            for (int a = 0; a < count; a++)
                for (int f = 0; f < len[a]; f++) // the lever's opening (80, action 1) takes one tick: Switch drops on its end
                    shorts(o, (in(attacks, a) ? 1 : 0) | (id == 80 && a == 1 ? 1 : 4) << 10, 0x1401);
            shorts(o, 1, 2, -8, -24, 8, 0, 0, 0, 0, 0, -28, -40, 28, 16); // bodyBoxes, attackBoxes
            o.writeShort(0);
        });
    }

    // ---------------------------------------------------------------- scene 0
    static List<short[]> actors = new ArrayList<>();

    /** A record for a live visible actor at tile (tx, ty), facing left. */
    static short[] actor(int cls, int anim, int tx, int ty) {
        // 45 shorts per record. The feet position is tile × 16 + 8, so tile (4, 4) becomes 72,72.
        short[] s = new short[45];
        set(s, 0, cls, actors.size(), 24, 0, 0, -1, anim, 0, tx * 16 + 8, ty * 16 + 8);
        actors.add(s);
        return s;
    }

    static short[] set(short[] s, int from, int... v) {
        for (int i = 0; i < v.length; i++) s[from + i] = (short) v[i];
        return s;
    }

    /** An enemy (slots as its class's initState reads them), dropping item `drop` (and 20 gold, 20 exp). */
    static short[] enemy(int cls, int anim, int tx, int ty, int drop) {
        short[] s = actor(cls, anim, tx, ty);
        set(s, 15, 100, 3, -1, 96, 64, 96, 64, 24, 24, 30, 10, 20, 0, 0, 100, drop, 20, 20, 0, 0, 0, -1, 3, -1, 10, 0, 5, 1, 0, 0);
        if (cls == 8 || cls == 10 || cls == 16) set(s, 42, 5, 1, 0); // Boss and Archer read pause/number/colour one later
        if (cls == 16) set(s, 39, 0, 10, 0);                         // Archer: cooldown at [40], parry at [41]
        return s;
    }

    static void scene() throws IOException {
        set(actor(5, 6, 4, 4), 14, 1, 6, 10, 0);               // 0 hero: right, walk 6, run 10, scene 0
        set(actor(20, 80, 2, 7), 14, 3, 100, 100, 20);         // 1 lever
        set(actor(21, 81, 5, 7), 14, 3, 100, 100, 20);         // 2 crate
        set(set(actor(33, 66, 10, 7), 2, 24 | 0x800), 14, 3, 6, 10, 0); // 3 scripted PlayerUnit kind 0
        // NPCs stand at columns 2, 5, 8, 11 and 14 of row 10. Slot 5 holds script i.
        for (int i = 0; i < 5; i++) set(actor(0, 60, 2 + 3 * i, 10), 5, i); // 4..8 NPCs with scripts 0..4
        set(set(actor(1, -1, 0, 0), 2, 8), 8, 192, 240, 176, 224, 208, 256); // 9 cutscene zone
        enemy(6, 66, 22, 4, 100);
        enemy(9, 69, 32, 4, 0);
        enemy(11, 71, 42, 4, 101);
        enemy(12, 72, 22, 14, 4);
        enemy(7, 67, 32, 14, 102);
        set(set(enemy(8, 68, 42, 14, 8), 24, 800), 32, 8050); // Boss(0): attack 800, exp 8050
        set(enemy(10, 70, 22, 24, 103), 7, 18);                // dormant Boss(2)
        enemy(14, 74, 32, 24, 12);
        set(enemy(15, 75, 42, 24, 104), 34, 100, 0, 0);      // status attack: 100%, slow, level 0
        enemy(16, 76, 22, 34, 2);
        set(set(enemy(17, 77, 32, 34, 105), 15, 2), 22, 1);   // PatrolUnit(0): speed 2, HP-bar number 1
        set(enemy(22, 82, 42, 34, 106), 15, 2, 160, 16, 48, 48, 20); // Monster2: speed, charge lane, reach, attack
        short[] m3 = enemy(31, 91, 4, 24, 107);                  // Monster3 kind 2
        set(m3, 10, 48, 384, 96, 512);
        set(m3, 15, 4);
        set(m3, 20, 20, 0, 0);
        set(actor(2, 62, 34, 14), 15, 2, 96, 64, 0, 0, 0, 0, 1, 0, 24); // 23 escort: speed, detect box, number, colour, waypoint 24
        set(set(actor(0, -1, 34, 17), 2, 8), 14, 25, 0, 2, -1);  // 24 waypoint: next 25, wait 15 ticks on arrival
        set(set(actor(0, -1, 30, 17), 2, 8), 14, -1, 0, 0, -1);  // 25 last waypoint
        set(enemy(15, 75, 12, 34, 100), 15, 9000);             // 26 pit guard

        // Row-major, one byte per tile at y × 48 + x. 3 is a wall and 4 a pit.
        byte[] map = new byte[48 * 40];
        for (int y = 0; y < 40; y++) for (int x = 0; x < 48; x++) if (x == 0 || y == 0 || x == 47 || y == 39) map[y * 48 + x] = 3;
        for (int y = 2; y <= 5; y++) map[y * 48 + 7] = 3;
        // Skipping i = 16 leaves the two doors in the fence.
        for (int i = 1; i <= 18; i++) {                          // fence round the start area, doors (18,16) and (16,18)
            if (i != 16) map[i * 48 + 18] = map[18 * 48 + i] = 3;
        }
        for (int y = 8; y <= 11; y++) map[y * 48 + 40] = 3;
        map[4 * 48 + 23] = 4;
        map[14 * 48 + 31] = 4;
        for (int y = 32; y <= 36; y++) for (int x = 13; x <= 15; x++) map[y * 48 + x] = 4;
        save("scene0.bin", o -> {
            // Tile size 16, 48 columns, 40 rows and one layer: the same header TileMap.load reads
            // in TileMapTest.
            shorts(o, 16, 48, 40);
            o.writeByte(1);
            o.write(map);
            shorts(o, 64, actors.size());
            for (short[] s : actors) shorts(o, toInts(s));
            shorts(o, 1, 9, 1, 0, 3);                           // cutscene 0: zone 9, one timeline on actor 0, 3 keys
            // Values above 127 need the byte cast. The pairs 0,192 and 0,240 read back as the
            // big-endian shorts 192 and 240, and later 222 and 240: the positions TriggerTest
            // checks.
            o.write(new byte[]{0, 0, 0, 0, 0, (byte) 192, 0, (byte) 240, 1});
            o.write(new byte[]{0, 10, 0, 0, 0, (byte) 222, 0, (byte) 240, 1});
            o.write(new byte[]{0, 11, 0, 0, 0, (byte) 222, 0, (byte) 240, 9}); // the end key (8) is not applied
            shorts(o, 5, 0, 56, 1, 1, 0, 1, 1, 0, 100, 2, 0, 0, 2, 1, 0); // triggers 0..4
        });
    }
}
