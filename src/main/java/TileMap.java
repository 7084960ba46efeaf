/*
 * Loads a two-layer tile map from a compressed resource and draws the part that shows through a
 * scrolling view. load reads the whole resource and LZSS-decodes it past a 4-byte header. It then
 * parses the map and tile sizes, both layers and an optional list of named tile ids, and drops the
 * raw buffers. setScroll sets the offsets that both draw methods read. The draw methods need a
 * completed load, since they read the tileset and layer arrays that release clears.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class TileMap {
    public byte[] rawData = null;
    public byte[] compressedData = null;
    public int readPos = 0;
    public int mapWidth = 0;
    public int mapHeight = 0;
    public int tileWidth = 0;
    public int tileHeight = 0;
    /**
     * Tile ids indexed [x][y]; 0 is empty, and a negative value is drawn as its absolute value.
     */
    public byte[][] layer1;
    public byte[][] layer2;
    /**
     * Pixel offset of the map against the view, negative when scrolled right or down;
     * drawBaseLayer traces the arithmetic.
     */
    public int scrollX = 0;
    public int scrollY = 0;
    public Image tileset = null;
    public int tileCount;
    public String[] tileNames;
    public int[] tileIds;
    public boolean hasNames = false;
    public int readCount = 0;
    public boolean reading = true;
    public int cellSize = 12;
    public int viewCols;
    public int viewRows;
    public int viewWidth;
    public int viewHeight;
    /**
     * Extra vertical shift added to every drawn tile.
     */
    public int offsetY = 0;

    public TileMap(String dataPath, String tilesetPath, int width, int height, int cell) {
        this.viewWidth = width;
        this.viewHeight = height;
        this.cellSize = cell;
        this.load(dataPath, tilesetPath);
    }

    public void setScroll(int sx, int sy, int oy) {
        this.scrollX = sx;
        this.scrollY = sy;
        this.offsetY = oy;
    }

    public void load(String dataPath, String tilesetPath) {
        this.loadTileset(tilesetPath);
        int[] counts = new int[1];
        int[] copy = new int[1];
        try {
            // count the resource's bytes first, then read it again into a buffer of that size
            InputStream is = this.getClass().getResourceAsStream(dataPath);
            this.reading = true;
            this.readCount = 0;
            // counts grows by one slot per byte read, copied through copy each time. When read
            // returns -1, counts.length is the byte count plus one; a 3-byte resource ends with
            // length 4 and a 3-byte buffer below.
            while (this.reading) {
                counts[this.readCount] = is.read();
                if (counts[this.readCount] != -1) {
                    System.arraycopy(counts, 0, copy, 0, counts.length);
                    counts = null;
                    this.readCount++;
                    counts = new int[this.readCount + 1];
                    System.arraycopy(copy, 0, counts, 0, copy.length);
                    copy = null;
                    copy = new int[this.readCount + 1];
                    continue;
                }
                this.reading = false;
            }
            copy = null;
            is.close();
            is = null;
            is = this.getClass().getResourceAsStream(dataPath);
            // A missing resource gives a null stream; the resulting exception, like any read
            // error, is rethrown with the path.
            this.compressedData = new byte[counts.length - 1];
            new DataInputStream(is).readFully(this.compressedData);
            is.close();
            is = null;
        }
        catch (Exception e) {
            throw new RuntimeException(dataPath + ": " + e);
        }

        // Decoded layout: width, height, tile width and tile height as single signed bytes, then
        // one layer1/layer2 byte pair per cell, then a name count and that many entries.
        this.rawData = this.decompress(this.compressedData);
        this.readPos = 0;
        this.mapWidth = this.rawData[this.readPos++];
        this.mapHeight = this.rawData[this.readPos++];
        this.tileWidth = this.rawData[this.readPos++];
        this.tileHeight = this.rawData[this.readPos++];
        // tile ids run from 0 (empty) to the number of cells in the tileset
        this.tileCount = this.tileset.getWidth() / this.tileWidth * (this.tileset.getHeight() / this.tileHeight) + 1;
        this.layer1 = new byte[this.mapWidth][this.mapHeight];
        this.layer2 = new byte[this.mapWidth][this.mapHeight];

        for (int y = 0; y < this.mapHeight; y++) {
            for (int x = 0; x < this.mapWidth; x++) {
                // Cells are stored row by row, with y as the outer loop, but the arrays are
                // indexed [x][y].
                this.layer1[x][y] = this.rawData[this.readPos++];
                this.layer2[x][y] = this.rawData[this.readPos++];
            }
        }

        byte nameCount = this.rawData[this.readPos++];
        if (nameCount > 0) {
            this.hasNames = true;
            this.tileNames = new String[nameCount];
            this.tileIds = new int[nameCount];

            for (int i = 0; i < nameCount; i++) {
                // The id is two bytes, high byte first, because Java evaluates the operands left
                // to right. The text is len bytes decoded with the platform's default charset.
                int id = (this.rawData[this.readPos++] << 8) | (this.rawData[this.readPos++] & 0xFF);
                int len = this.rawData[this.readPos++];
                this.tileIds[i] = id;
                this.tileNames[i] = new String(this.rawData, this.readPos, len);
                this.readPos += len;
            }
        } else {
            this.hasNames = false;
        }

        this.rawData = null;
        this.compressedData = null;
        copy = null;
        this.scrollX = 0;
        this.scrollY = 0;

        // One extra column or row is allowed for a partly shown tile: 240 / 16 = 15 gives 16
        // columns. A view smaller than one tile gives 0.
        if (this.viewWidth / this.tileWidth == 0) {
            this.viewCols = this.viewWidth / this.tileWidth;
        } else {
            this.viewCols = this.viewWidth / this.tileWidth + 1;
        }

        if (this.viewHeight / this.tileHeight == 0) {
            this.viewRows = this.viewHeight / this.tileHeight;
        } else {
            this.viewRows = this.viewHeight / this.tileHeight + 1;
        }
    }

    public void loadTileset(String path) {
        this.release();
        this.tileset = this.loadImage(path);
        System.gc();
    }

    public Image loadImage(String path) {
        Image img = null;
        try {
            img = Image.createImage(path);
        }
        catch (IOException e) {
            throw new RuntimeException(path + ": " + e);
        }
        return img;
    }

    public void release() {
        this.layer1 = null;
        this.layer2 = null;
        this.tileset = null;
        System.gc();
    }

    /**
     * Draws layer1 by clipping to each tile's screen cell and shifting the whole tileset so the
     * wanted source cell lands there, then restores the caller's clip.
     */
    public void drawBaseLayer(Graphics g) {
        int tileIndex = 0;
        int tilesPerRow = this.tileset.getWidth() / this.tileWidth;
        int clipX = g.getClipX(), clipY = g.getClipY(), clipWidth = g.getClipWidth(), clipHeight = g.getClipHeight();
        g.setColor(0);

        // With scrollX -40, 16-pixel tiles and a 240-wide view: startX is 2, endX is 280 / 16 + 1
        // = 18, and offsetX is 32 - 40 = -8. So column 2 starts 8 pixels off the left edge. Cells
        // outside the map are skipped, and screen positions step by cellSize.
        int startX = -this.scrollX / this.tileWidth;
        int endX = (-this.scrollX + this.viewWidth) / this.tileWidth + 1;
        int startY = -this.scrollY / this.tileHeight;
        int endY = (-this.scrollY + this.viewHeight) / this.tileHeight + 1;
        int offsetX = -this.scrollX / this.tileWidth * this.tileWidth + this.scrollX;
        int offsetY = -this.scrollY / this.tileHeight * this.tileHeight + this.scrollY;

        for (int mx = startX; mx < endX; ++mx) {
            if (mx < 0 || mx >= this.mapWidth) continue;
            int px = offsetX + (mx - startX) * this.cellSize;
            for (int my = startY; my < endY; ++my) {
                if (my < 0 || my >= this.mapHeight) continue;
                // this.offsetY is the shift from setScroll, separate from the local offsetY
                // computed above.
                int py = offsetY + (my - startY) * this.cellSize + this.offsetY;
                tileIndex = this.layer1[mx][my];
                if (tileIndex == 0) continue;
                if (tileIndex < 0) {
                    tileIndex *= -1;
                }
                // Id n maps to grid cell n-1 of the tileset in reading order; with 8 cells per
                // row, id 11 reads from column 2, row 1.
                int srcX = (tileIndex - 1) % tilesPerRow * this.cellSize;
                int srcY = (tileIndex - 1) / tilesPerRow * this.cellSize;
                if (tileIndex == 0) continue;
                g.setClip(px, py, this.tileWidth, this.tileHeight);
                g.drawImage(this.tileset, px - srcX, py - srcY, 0);
            }
        }
        g.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    /**
     * Same walk as drawBaseLayer but over layer2. Each tile is copied with drawRegion, the clip is
     * left alone, and ids beyond the tileset's cell count are skipped.
     */
    public void drawOverlayLayer(Graphics g) {
        int tileIndex = 0;
        int tilesPerRow = this.tileset.getWidth() / this.tileWidth;
        g.setColor(0);

        int startX = -this.scrollX / this.tileWidth;
        int endX = (-this.scrollX + this.viewWidth) / this.tileWidth + 1;
        int startY = -this.scrollY / this.tileHeight;
        int endY = (-this.scrollY + this.viewHeight) / this.tileHeight + 1;
        int offsetX = -this.scrollX / this.tileWidth * this.tileWidth + this.scrollX;
        int offsetY = -this.scrollY / this.tileHeight * this.tileHeight + this.scrollY;

        for (int mx = startX; mx < endX; ++mx) {
            if (mx < 0 || mx >= this.mapWidth) continue;
            int px = offsetX + (mx - startX) * this.cellSize;
            for (int my = startY; my < endY; ++my) {
                if (my < 0 || my >= this.mapHeight) continue;
                int py = offsetY + (my - startY) * this.cellSize + this.offsetY;
                tileIndex = this.layer2[mx][my];
                if (tileIndex == 0) continue;
                if (tileIndex < 0) {
                    tileIndex *= -1;
                }
                int srcX = (tileIndex - 1) % tilesPerRow * this.cellSize;
                int srcY = (tileIndex - 1) / tilesPerRow * this.cellSize;
                if (tileIndex == 0 || tileIndex > this.tileCount - 1) continue;
                g.drawRegion(this.tileset, srcX, srcY, this.tileWidth, this.tileHeight, 0, px, py, 0);
            }
        }
    }

    /**
     * Skips a 4-byte header and LZSS-decodes the rest. keyLength is always 0 here, so that path
     * always runs; if decoding throws, the undecoded input is returned.
     */
    public byte[] decompress(byte[] data) {
        byte[] result = data;
        int keyLength = 0;
        ByteArrayInputStream bais = new ByteArrayInputStream(result);
        ByteArrayOutputStream baos = new ByteArrayOutputStream();

        try {
            // skip the 4-byte header
            byte[] header = new byte[4];
            bais.read(header);

            if (keyLength == 0) {
                this.lzssDecode(bais, baos, 0, 1);
                result = baos.toByteArray();
            }
        }
        catch (Exception e) {
            // ignored
        }
        return result;
    }

    /**
     * Decodes LZSS with a 4096-byte ring window whose write position starts at 4078. Each flag
     * byte goes into bits 0-7 with 0xFF00 above, so after eight right shifts bit 8 is clear and
     * the next flag byte is read. A set bit means one literal byte, a clear bit a two-byte
     * back-reference. Returns the number of bytes written, or -1 if none.
     */
    public int lzssDecode(ByteArrayInputStream in, ByteArrayOutputStream out, int startIndex, int compressionType) {
        int windowSize = 4096;
        int lookAhead = 18;
        int threshold = 2;
        int state = 0;
        int flags = 0;
        int readByte = 0;
        int bufferPos = 0;
        int copied = 0;
        int length = 0;
        int offset = 0;
        byte[] buffer = new byte[windowSize + lookAhead - 1];
        int bytesWritten = 0;

        if (state == 0) {
            bufferPos = windowSize - lookAhead;
            flags = 0;
        }

        while (true) {
            int data;
            if (state == 2 && copied <= length) {
                // copy one byte of the current back-reference
                byte b = buffer[offset + copied & windowSize - 1];
                buffer[bufferPos++] = b;
                out.write(b);
                ++startIndex;
                bufferPos &= windowSize - 1;
                ++copied;
                ++bytesWritten;
                continue;
            }

            flags >>>= 1;
            if ((flags & 256) == 0) {
                data = in.read();
                // Decoding stops at the first end of input, including one in the middle of a
                // literal or a pair.
                if (data == -1) break;
                flags = data | 65280;
            }
            if ((flags & 1) == 1) {
                data = in.read();
                if (data != -1) {
                    buffer[bufferPos++] = (byte) data;
                    bufferPos &= windowSize - 1;
                    out.write((byte) data);
                    ++startIndex;
                    ++bytesWritten;
                    state = 1;
                    continue;
                }
                break;
            }
            int left = in.read();
            if (left == -1) break;
            int right = in.read();
            if (right == -1) break;
            // The 12-bit offset is the first byte plus the high nibble of the second as bits 8-11.
            // The low nibble plus 2 is length, and the loop above copies length+1 bytes, 3 to 18.
            // Bytes 0x34 and 0x25 give offset 0x234 and 8 bytes.
            offset = left | (right & 240) << 4;
            length = (right & 15) + threshold;
            copied = 0;
            state = 2;
        }

        return bytesWritten == 0 ? -1 : bytesWritten;
    }
}
