import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;

public class SpriteData {

    private SpriteSheet[] parts;
    public short partCount;
    private short[] partValues;

    private short tableCount;
    private short[] tableIndices;

    private short frameCount;
    private byte[] frameData;
    private byte[] frameSizes;
    private short[] frameOffsets;

    private short entryCount;
    private int[] entries;

    public short cellCount;
    private byte[] cellFlags;
    public byte[] cellLengths;
    public short[] cellIndex;

    private short pieceCount;
    public short[] pieceData;

    private short paletteCountA;
    private short[] paletteA;
    private short paletteCountB;
    private short[] paletteB;

    private short animCount;
    private byte[] animData;

    public SpriteData() {
    }

    private static short[] resultBufB = new short[4];
    private static short[] resultBufA = new short[4];

    public void paintWithValues(Graphics g, int actionId, int animFrame, int x, int y, boolean mirrorX, short[] partValueOverrides) {
        short[] effectivePartValues = (partValueOverrides == null) ? partValues : partValueOverrides;
        for (int i = 0; i < partCount; i++) {
            int rightMask = effectivePartValues[i] >> 8 & 255;
            int leftMask = effectivePartValues[i] & 255;
            parts[i].setFrame(rightMask, leftMask);
        }
        paintFrame(g, actionId, animFrame, x, y, mirrorX);
    }

    public void paint(Graphics g, int actionId, int animFrame, int x, int y, boolean mirrorX) {
        paintWithValues(g, actionId, animFrame, x, y, mirrorX, this.partValues);
    }

    public void paintFrame(Graphics g, int actionId, int animFrame, int x, int y, boolean mirrorX) {
        int cellValue = pieceData[cellIndex[actionId] + (animFrame << 1) + 0];
        int i = cellValue >> 0 & 1023;
        for (int j = 0; j < frameSizes[i]; j++) {
            int entryIndex = frameOffsets[i] + j;
            int val = entries[entryIndex];
            int piece = val >> 18 & 1023;

            int px = val >> 9 & 511;
            int py = val & 511;
            int transform = val >> 28 & 7;

            if ((px & 256) != 0) {
                px |= -512;
            }
            if ((py & 256) != 0) {
                py |= -512;
            }
            SpriteData partSet = this;
            if (piece >= 700) {
                piece -= 700;
                partSet = Sprite.animations[0];
            }
            val = partSet.tableIndices[piece];
            int backRegion = val >> 13 & 7;
            int backFrame = val & 8191;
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
                    px = -px - partSet.parts[backRegion].getHeight(backFrame);
                } else {
                    px = -px - partSet.parts[backRegion].getWidth(backFrame);
                }
            }
            partSet.parts[backRegion].drawFrame(g, backFrame, x + px, y + py, 20, transform);
        }
    }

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

    public short[] getPalette(byte type, int actionId, int animFrame) {
        int cellValue = pieceData[cellIndex[actionId] + (animFrame << 1) + 0];
        int i = cellValue >> 0 & 1023;
        int index = 0;
        switch (type) {
            case 1:
                index = (frameData[(i << 1) + 0] & 255) << 2;
                System.arraycopy(paletteA, index, resultBufA, 0, 4);
                return resultBufA;
            case 2:
                index = (frameData[(i << 1) + 1] & 255) << 2;
                System.arraycopy(paletteB, index, resultBufB, 0, 4);
                return resultBufB;
        }
        return null;
    }

    public boolean isPieceVisible(int actionId, int animFrame) {
        return (pieceData[cellIndex[actionId] + (animFrame << 1) + 1]) != 0;
    }

    public int getPieceSlotA(int actionId, int animFrame) {
        return (pieceData[cellIndex[actionId] + (animFrame << 1) + 1] & 15);
    }

    public int getPieceSlotB(int actionId, int animFrame) {
        return (pieceData[cellIndex[actionId] + (animFrame << 1) + 1] & 240) >> 4;
    }

    public int getPieceSlotC(int actionId, int animFrame) {
        return (pieceData[cellIndex[actionId] + (animFrame << 1) + 1] & 3840) >> 8;
    }

    public int getPieceSlotD(int actionId, int animFrame) {
        return (pieceData[cellIndex[actionId] + (animFrame << 1) + 1] & 61440) >> 12;
    }

    // cursor[0] is the animation frame, cursor[1] the tick within that frame
    public void advanceCursor(short actionId, short[] cursor) {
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

    public static SpriteData readSpriteData(DataInputStream dis) throws Exception {
        int i;

        SpriteData mff = new SpriteData();

        mff.partCount = (short) dis.readByte();
        mff.parts = new SpriteSheet[mff.partCount];
        for (i = 0; i < mff.partCount; i++) {
            mff.parts[i] = SpriteSheet.load(dis);
        }

        mff.tableCount = dis.readShort();
        mff.tableIndices = new short[mff.tableCount];
        for (i = 0; i < mff.tableCount; i++) {
            mff.tableIndices[i] = dis.readShort();
        }

        mff.frameCount = dis.readShort();
        mff.frameData = new byte[mff.frameCount << 1];
        dis.readFully(mff.frameData);
        mff.frameSizes = new byte[mff.frameCount];
        dis.readFully(mff.frameSizes);
        mff.frameOffsets = new short[mff.frameCount + 1];
        for (i = 0; i < mff.frameOffsets.length; i++) {
            mff.frameOffsets[i] = dis.readShort();
        }

        mff.entryCount = dis.readShort();
        mff.entries = new int[mff.entryCount];
        for (i = 0; i < mff.entryCount; i++) {
            mff.entries[i] = dis.readInt();
        }

        mff.cellCount = dis.readShort();
        mff.cellFlags = new byte[mff.cellCount];
        dis.readFully(mff.cellFlags);
        mff.cellLengths = new byte[mff.cellCount];
        dis.readFully(mff.cellLengths);
        mff.cellIndex = new short[mff.cellCount + 1];
        for (i = 0; i < mff.cellIndex.length; i++) {
            mff.cellIndex[i] = dis.readShort();
        }

        mff.pieceCount = dis.readShort();
        mff.pieceData = new short[mff.pieceCount << 1];
        for (i = 0; i < mff.pieceData.length; i++) {
            mff.pieceData[i] = dis.readShort();
        }

        mff.paletteCountA = dis.readShort();
        mff.paletteCountB = dis.readShort();
        mff.paletteA = new short[mff.paletteCountA << 2];
        mff.paletteB = new short[mff.paletteCountB << 2];
        for (i = 0; i < mff.paletteA.length; i++) {
            mff.paletteA[i] = dis.readShort();
        }
        for (i = 0; i < mff.paletteB.length; i++) {
            mff.paletteB[i] = dis.readShort();
        }

        mff.animCount = dis.readShort();
        mff.animData = new byte[mff.animCount * 5];
        dis.readFully(mff.animData);

        mff.copyPartValues();

        return mff;
    }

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
        paletteA = null;
        paletteB = null;
        animData = null;
    }
}
