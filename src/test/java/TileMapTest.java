import static org.junit.Assert.*;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;

public class TileMapTest extends Phone {
    // writes data as a resource of the test classes, where TileMap.load finds it
    static String resource(String name, int[] data) throws Exception {
        // This needs the test classes as a directory, not a jar, and write keeps only the low 8
        // bits of each int.
        FileOutputStream out = new FileOutputStream(new File(new File(TileMapTest.class.getResource("/").toURI()), name));
        for (int i = 0; i < data.length; i++) {
            out.write(data[i]);
        }
        out.close();
        return "/" + name;
    }

    @Test
    public void loadsAnLzssMapWithBackReferencesAndTileNames() throws Exception {
        // a 3x1 map of cells (base 1, overlay 2), then one tile name: id 7, "abc"
        int[] packed = {
            0, 0, 0, 17,
            // flags: six literals, a back-reference, a literal
            0xbf, 3, 1, 16, 16, 1, 2,
            // ring position 4082 (where the first cell went), 3 + 1 bytes: the other two cells
            0xf2, 0xf1,
            1,
            0x3f, 0, 7, 3, 'a', 'b', 'c'
        };
        // The unpacked size 17 is 6 literals, 4 copied bytes, 1 literal and 6 more literals, on a
        // 240x320 view of 16 px tiles.
        TileMap map = new TileMap(resource("test.map", packed), "/map/tiles.png", 240, 320, 16);
        assertEquals(3, map.mapWidth);
        assertEquals(1, map.mapHeight);
        // The copy reads bytes it is still writing, so 1, 2 becomes 1, 2, 1, 2, filling both
        // remaining cells.
        for (int x = 0; x < 3; x++) {
            assertEquals(1, map.layer1[x][0]);
            assertEquals(2, map.layer2[x][0]);
        }
        assertTrue(map.hasNames);
        assertEquals(7, map.tileIds[0]);
        assertEquals("abc", map.tileNames[0]);
        // two 16x16 tiles in the tileset: ids 0 to 2
        assertEquals(3, map.tileCount);
    }
}
