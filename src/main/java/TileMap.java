import java.io.DataInputStream;
import java.io.IOException;

/*
 * Map file, big-endian (DataInputStream):
 *   short tileSize     tile width = tile height in pixels, > 0
 *   short columns      > 0
 *   short rows         > 0
 *   byte  layerCount   1..4
 *   layerCount layers, each columns*rows bytes, row-major (index = row * columns + column):
 *     layer 0  tile flags: 0 floor, 1 no landing, 2 wall, 4 pit (walls are 1|2 = 3, pits 4 without bit 1)
 *     layer 1  actor occupancy, -1 = empty
 *     layer 2  unused
 *     layer 3  projectile occupancy, 0 = empty
 *   Layers not in the file start empty: layer 1 all -1, layers 2 and 3 all 0.
 * All coordinates passed in are world pixels; off the map the flags read 3.
 */
public class TileMap {
    private static int tileSize;
    private static int columns;
    private static int rows;
    private static byte[][] layers;

    static {
        allocate(16, 15, 20);
    }

    private static void allocate(int size, int cols, int rowCount) {
        tileSize = size;
        columns = cols;
        rows = rowCount;
        layers = new byte[4][cols * rowCount];
        for (int i = 0; i < layers[1].length; ++i) {
            layers[1][i] = -1;
        }
    }

    public static void load(DataInputStream in) throws IOException {
        int size = in.readShort();
        int cols = in.readShort();
        int rowCount = in.readShort();
        int layerCount = in.readByte();
        allocate(size, cols, rowCount);
        for (int layer = 0; layer < layerCount; ++layer) {
            in.readFully(layers[layer]);
        }
    }

    public static int tileWidth() {
        return tileSize;
    }

    public static int tileHeight() {
        return tileSize;
    }

    public static int mapWidth() {
        return columns * tileSize;
    }

    public static int mapHeight() {
        return rows * tileSize;
    }

    // Index of the tile at pixel (x, y), or -1 off the map.
    private static int indexAt(int x, int y) {
        if (x < 0 || y < 0) {
            return -1;
        }
        int column = x / tileSize;
        int row = y / tileSize;
        if (column >= columns || row >= rows) {
            return -1;
        }
        return row * columns + column;
    }

    public static byte getTileFlags(int x, int y) {
        int index = indexAt(x, y);
        return index < 0 ? 3 : layers[0][index];
    }

    public static int blockedAt(int x, int y) {
        int index = indexAt(x, y);
        return index < 0 || (layers[0][index] & 2) != 0 || layers[1][index] != -1 ? 1 : 0;
    }

    public static byte cellAt(byte layer, int x, int y) {
        int index = indexAt(x, y);
        return index < 0 ? -1 : layers[layer][index];
    }

    public static void setCell(byte layer, int x, int y, byte value) {
        int index = indexAt(x, y);
        if (index >= 0) {
            layers[layer][index] = value;
        }
    }
}
