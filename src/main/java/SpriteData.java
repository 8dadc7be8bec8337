/*
 * Loads and draws one set of layered sprite animations. readSpriteData fills the tables from a
 * stream in a fixed order. Each action has a list of animation frames stored as two shorts in
 * pieceData: the first names a drawn frame and its duration, the second packs per-frame combat
 * values. A drawn frame is a run of packed entries, each placing one image from a SpriteSheet
 * part, and it may borrow images from the shared set in Sprite.animations[0]. Callers keep their
 * own [frame, tick] cursor and step it with advanceCursor.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;

public class SpriteData {

    /**
     * One SpriteSheet per part; partValues holds each part's default image selection, with the
     * sheet index in the high byte and the palette index in the low byte.
     */
    private SpriteSheet[] parts;
    public short partCount;
    private short[] partValues;

    /**
     * Each table entry keeps the part index in bits 13-15 and the frame within that part's sheet
     * in the low 13 bits.
     */
    private short tableCount;
    private short[] tableIndices;

    /**
     * frameData has two bytes per drawn frame, the body-box index then the attack-box index;
     * frameSizes and frameOffsets give each frame's entry count and its first entry in entries.
     */
    private short frameCount;
    private byte[] frameData;
    private byte[] frameSizes;
    private short[] frameOffsets;

    private short entryCount;
    private int[] entries;

    /**
     * cellIndex[actionId] is the offset in pieceData of that action's first frame pair, and
     * cellLengths[actionId] is its number of animation frames.
     */
    public short cellCount;
    private byte[] cellFlags;
    public byte[] cellLengths;
    public short[] cellIndex;

    private short pieceCount;
    public short[] pieceData;

    private short bodyBoxCount;
    private short[] bodyBoxes;
    private short attackBoxCount;
    private short[] attackBoxes;

    private short animCount;
    private byte[] animData;

    public SpriteData() {
    }

    /**
     * Shared result buffers for getFrameBox; each call overwrites the previous result of the same
     * box type.
     */
    private static short[] resultBufB = new short[4];
    private static short[] resultBufA = new short[4];

    public void paintWithValues(Graphics g, int actionId, int animFrame, int x, int y, boolean mirrorX, short[] partValueOverrides) {
        // setImage changes the parts themselves, so overrides stay in effect for later draws until
        // paint reapplies the defaults.
        short[] effectivePartValues = (partValueOverrides == null) ? partValues : partValueOverrides;
        for (int i = 0; i < partCount; i++) {
            int sheetIndex = effectivePartValues[i] >> 8 & 255;
            int paletteIndex = effectivePartValues[i] & 255;
            parts[i].setImage(sheetIndex, paletteIndex);
        }
        paintFrame(g, actionId, animFrame, x, y, mirrorX);
    }

    public void paint(Graphics g, int actionId, int animFrame, int x, int y, boolean mirrorX) {
        paintWithValues(g, actionId, animFrame, x, y, mirrorX, this.partValues);
    }

    public void paintFrame(Graphics g, int actionId, int animFrame, int x, int y, boolean mirrorX) {
        // The first short of the frame pair holds the drawn frame index in its low 10 bits and the
        // frame duration in bits 10-14.
        int cellValue = pieceData[cellIndex[actionId] + (animFrame << 1) + 0];
        int frame = cellValue >> 0 & 1023;
        for (int j = 0; j < frameSizes[frame]; j++) {
            int entryIndex = frameOffsets[frame] + j;
            int val = entries[entryIndex];
            // Each entry packs the piece index in bits 18-27, a 9-bit x offset in bits 9-17, a
            // 9-bit y offset in bits 0-8 and a transform code in bits 28-30.
            int piece = val >> 18 & 1023;

            int px = val >> 9 & 511;
            int py = val & 511;
            int transform = val >> 28 & 7;

            // Sign-extends the 9-bit offsets: 496 has bit 256 set, and 496 | -512 gives -16.
            if ((px & 256) != 0) {
                px |= -512;
            }
            if ((py & 256) != 0) {
                py |= -512;
            }
            SpriteData partSet = this;
            // Piece indices of 700 and above refer to the shared part set in Sprite.animations[0],
            // so 703 draws its piece 3.
            if (piece >= 700) {
                piece -= 700;
                partSet = Sprite.animations[0];
            }
            val = partSet.tableIndices[piece];
            int partIndex = val >> 13 & 7;
            int partFrame = val & 8191;
            // Mirroring swaps transform codes 0 and 4 and codes 2 and 5, maps 1 to 6 and 3 to 7,
            // then reflects the offset about the anchor: a piece at px 3 with width 10 moves to
            // -13, covering -13 to -3. For results 6 and 7 the piece height is used in place of
            // its width.
            if (mirrorX) {
                switch (transform) {
                    case 0:
                        transform = 4;
                        break;
                    case 4:
                        transform = 0;
                        break;
                    case 2:
                        transform = 5;
                        break;
                    case 5:
                        transform = 2;
                        break;
                    case 1:
                        transform = 6;
                        break;
                    case 3:
                        transform = 7;
                        break;
                }
                if (transform == 6 || transform == 7) {
                    px = -px - partSet.parts[partIndex].getHeight(partFrame);
                } else {
                    px = -px - partSet.parts[partIndex].getWidth(partFrame);
                }
            }
            // Anchor 20 is Graphics.TOP | Graphics.LEFT, so (x + px, y + py) is the piece's
            // top-left corner.
            partSet.parts[partIndex].drawFrame(g, partFrame, x + px, y + py, 20, transform);
        }
    }

    /**
     * Builds the default part values from each sheet's frame key on first use and returns a fresh
     * copy, so callers can edit the result and pass it to paintWithValues without changing the
     * defaults.
     */
    public short[] copyPartValues() {
        if (partValues == null) {
            partValues = new short[partCount];
            for (int i = 0; i < partCount; i++) {
                partValues[i] = parts[i].getFrameKey();
            }
        }

        short[] result = new short[partValues.length];
        System.arraycopy(partValues, 0, result, 0, partValues.length);
        return result;
    }

    /**
     * Type 1 gives the body box and type 2 the attack box of the current drawn frame, four shorts
     * in a shared buffer; any other type gives null. E.g. frame 5 reads frameData[10] for its body
     * box, and a box index of 3 copies bodyBoxes[12..15].
     */
    public short[] getFrameBox(byte type, int actionId, int animFrame) {
        int cellValue = pieceData[cellIndex[actionId] + (animFrame << 1) + 0];
        int frame = cellValue >> 0 & 1023;
        int index = 0;
        switch (type) {
            case 1:
                index = (frameData[(frame << 1) + 0] & 255) << 2;
                System.arraycopy(bodyBoxes, index, resultBufA, 0, 4);
                return resultBufA;
            case 2:
                index = (frameData[(frame << 1) + 1] & 255) << 2;
                System.arraycopy(attackBoxes, index, resultBufB, 0, 4);
                return resultBufB;
        }
        return null;
    }

    /**
     * The second short of the frame pair packs four 4-bit fields: hit kind in bits 0-3, miss ticks
     * in 4-7, step in 8-11 and hit flag in 12-15, so 0x1235 gives hit flag 1, step 2, miss ticks 3
     * and hit kind 5. This method is true when any of these bits is set.
     */
    public boolean isPieceVisible(int actionId, int animFrame) {
        return (pieceData[cellIndex[actionId] + (animFrame << 1) + 1]) != 0;
    }

    public int getPieceHitKind(int actionId, int animFrame) {
        return (pieceData[cellIndex[actionId] + (animFrame << 1) + 1] & 15);
    }

    public int getPieceMissTicks(int actionId, int animFrame) {
        return (pieceData[cellIndex[actionId] + (animFrame << 1) + 1] & 240) >> 4;
    }

    public int getPieceStep(int actionId, int animFrame) {
        return (pieceData[cellIndex[actionId] + (animFrame << 1) + 1] & 3840) >> 8;
    }

    public int getPieceHitFlag(int actionId, int animFrame) {
        return (pieceData[cellIndex[actionId] + (animFrame << 1) + 1] & 61440) >> 12;
    }

    // cursor[0] is the animation frame, cursor[1] the tick within that frame
    public void advanceCursor(short actionId, short[] cursor) {
        // The tick advances first and is compared with the duration in bits 10-14 of the frame's
        // first short: with duration 3 the frame shows for ticks 0, 1 and 2, and a duration of 0
        // or 1 advances the frame on every call. Past the last frame the cursor wraps to frame 0,
        // so animations loop.
        cursor[1]++;
        if (cursor[1] < (pieceData[cellIndex[actionId] + (cursor[0] << 1) + 0] >> 10 & 31)) {
            return;
        }
        cursor[1] = 0;
        cursor[0]++;
        if (cursor[0] < cellLengths[actionId]) {
            return;
        }
        cursor[0] = 0;
    }

    /**
     * Reads sections in a fixed order that must match the stream: parts, piece table, frames,
     * entries, actions, frame pairs, boxes and animation records. Offset tables hold one more
     * entry than their count, pieceData two shorts per piece, boxes four shorts each and animData
     * five bytes per record. Any read failure propagates as an exception.
     */
    public static SpriteData readSpriteData(DataInputStream dis) throws Exception {
        int i;

        SpriteData anim = new SpriteData();

        // partCount is read as a signed byte.
        anim.partCount = dis.readByte();
        anim.parts = new SpriteSheet[anim.partCount];
        for (i = 0; i < anim.partCount; i++) {
            anim.parts[i] = SpriteSheet.load(dis);
        }

        anim.tableCount = dis.readShort();
        anim.tableIndices = new short[anim.tableCount];
        for (i = 0; i < anim.tableCount; i++) {
            anim.tableIndices[i] = dis.readShort();
        }

        anim.frameCount = dis.readShort();
        anim.frameData = new byte[anim.frameCount << 1];
        dis.readFully(anim.frameData);
        anim.frameSizes = new byte[anim.frameCount];
        dis.readFully(anim.frameSizes);
        anim.frameOffsets = new short[anim.frameCount + 1];
        for (i = 0; i < anim.frameOffsets.length; i++) {
            anim.frameOffsets[i] = dis.readShort();
        }

        anim.entryCount = dis.readShort();
        anim.entries = new int[anim.entryCount];
        for (i = 0; i < anim.entryCount; i++) {
            anim.entries[i] = dis.readInt();
        }

        anim.cellCount = dis.readShort();
        anim.cellFlags = new byte[anim.cellCount];
        dis.readFully(anim.cellFlags);
        anim.cellLengths = new byte[anim.cellCount];
        dis.readFully(anim.cellLengths);
        anim.cellIndex = new short[anim.cellCount + 1];
        for (i = 0; i < anim.cellIndex.length; i++) {
            anim.cellIndex[i] = dis.readShort();
        }

        anim.pieceCount = dis.readShort();
        anim.pieceData = new short[anim.pieceCount << 1];
        for (i = 0; i < anim.pieceData.length; i++) {
            anim.pieceData[i] = dis.readShort();
        }

        anim.bodyBoxCount = dis.readShort();
        anim.attackBoxCount = dis.readShort();
        anim.bodyBoxes = new short[anim.bodyBoxCount << 2];
        anim.attackBoxes = new short[anim.attackBoxCount << 2];
        for (i = 0; i < anim.bodyBoxes.length; i++) {
            anim.bodyBoxes[i] = dis.readShort();
        }
        for (i = 0; i < anim.attackBoxes.length; i++) {
            anim.attackBoxes[i] = dis.readShort();
        }

        anim.animCount = dis.readShort();
        anim.animData = new byte[anim.animCount * 5];
        dis.readFully(anim.animData);

        // Captures the parts' initial frame keys as the defaults that paint reapplies.
        anim.copyPartValues();

        return anim;
    }

    /**
     * Releases every part's images and drops the tables; paintFrame and the lookup methods cannot
     * be used afterwards.
     */
    public void release() {
        if (parts != null) {
            for (int i = 0; i < parts.length; i++) {
                parts[i].release();
            }
            parts = null;
        }
        tableIndices = null;
        frameData = null;
        frameSizes = null;
        entries = null;
        cellFlags = null;
        cellLengths = null;
        pieceData = null;
        bodyBoxes = null;
        attackBoxes = null;
        animData = null;
    }
}
