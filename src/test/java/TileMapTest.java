/*
 * Builds tiny maps in memory and checks how TileMap reads tile flags, blocking and layer cells by
 * pixel position. Each test loads first, since TileMap is used through static calls; the last test
 * reloads to show that a set cell does not survive a new load.
 */
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import org.junit.Test;

// A 3 x 2 map of 8-pixel tiles; layer 0 flags: floor, no landing, wall / wall, pit, floor.
public class TileMapTest {
    /**
     * Writes the tile size, the width and height in tiles and the layer count, then each layer row
     * by row: with width 3, index 4 is column 1, row 1.
     */
    private static void load(byte[][] layers) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeShort(8);
        out.writeShort(3);
        out.writeShort(2);
        out.writeByte(layers.length);
        for (int i = 0; i < layers.length; i++) {
            out.write(layers[i]);
        }
        TileMap.load(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())));
    }

    @Test
    public void flagsAreReadByPixelAndOffTheMapAsWall() throws IOException {
        load(new byte[][] {{0, 1, 2, 3, 4, 0}});
        // Each case is x, y and the expected flag: pixel (23,7) lies in tile (2,0) and gives 2,
        // and any pixel off the 24 x 16 map reads 3.
        int[][] cases = {{0, 0, 0}, {7, 7, 0}, {8, 0, 1}, {23, 7, 2}, {0, 8, 3}, {15, 15, 4}, {16, 8, 0},
            {24, 0, 3}, {0, 16, 3}, {-1, 0, 3}, {0, -1, 3}};
        for (int i = 0; i < cases.length; i++) {
            assertEquals("case " + i, cases[i][2], TileMap.getTileFlags(cases[i][0], cases[i][1]));
        }
    }

    @Test
    public void blockedByWallsActorsAndTheMapEdgeNotByPits() throws IOException {
        // Layer 1 holds 5 at tile (2,1), so pixel (16,8) is blocked although its flag is 0, while
        // the pit at (8,8) is not.
        load(new byte[][] {{0, 1, 2, 3, 4, 0}, {-1, -1, -1, -1, -1, 5}});
        int[][] cases = {{0, 0, 0}, {8, 0, 0}, {16, 0, 1}, {0, 8, 1}, {8, 8, 0}, {16, 8, 1}, {-1, 0, 1}, {0, 16, 1}};
        for (int i = 0; i < cases.length; i++) {
            assertEquals("case " + i, cases[i][2], TileMap.blockedAt(cases[i][0], cases[i][1]));
        }
    }

    @Test
    public void cellsStartEmptyAndAreSetWithinTheMapOnly() throws IOException {
        load(new byte[][] {{0, 1, 2, 3, 4, 0}});
        assertEquals(-1, TileMap.cellAt((byte) 1, 16, 8));
        assertEquals(0, TileMap.cellAt((byte) 3, 16, 8));
        TileMap.setCell((byte) 1, 16, 8, (byte) 7);
        TileMap.setCell((byte) 1, 24, 8, (byte) 9); // off the map: dropped
        assertEquals(7, TileMap.cellAt((byte) 1, 16, 8));
        assertEquals(1, TileMap.blockedAt(16, 8));
        assertEquals(-1, TileMap.cellAt((byte) 1, 24, 8));
        assertEquals(-1, TileMap.cellAt((byte) 0, 0, -1));
        load(new byte[][] {{0, 1, 2, 3, 4, 0}});
        assertEquals(0, TileMap.blockedAt(16, 8));
    }
}
