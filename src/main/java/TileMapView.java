/*
 * Scrolls a tile map through an off-screen ring buffer two tiles larger than the view on each
 * axis, redrawing only an edge column or row as the view moves. setMap fills the buffer from the
 * map's top-left tiles. scrollBy clamps the new position and redraws a column or row once the view
 * leaves the margin. paint copies the buffer to the screen in up to four pieces to undo the wrap.
 * bufferOffsetX and bufferOffsetY give the map pixel at the buffer's first column and row, and
 * taken modulo the buffer size they give its ring position.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TileMapView {
    /**
     * Buffer size is the view rounded up to whole tiles plus the two-tile margin: a 170 px view
     * with 16 px tiles gives 176 + 32 = 208, or 13 tiles.
     */
    private final int bufferWidth;
    private final int bufferHeight;
    private final int tilesPerBufferX;
    private final int tilesPerBufferY;
    private final int viewWidth;
    private final int viewHeight;
    private final int margin;
    private int tileSize;
    private Image buffer;
    private Graphics bufferGraphics;
    private int tilesetColumns;
    private int mapColumns;
    private int mapRows;
    private int maxScrollX;
    private int maxScrollY;
    /**
     * The map pixel shown at the view's top-left. scrollBy never sets it below 0 or past
     * maxScroll.
     */
    public int scrollX;
    public int scrollY;
    /**
     * Map pixel of the buffer's first tile column and row. scrollBy moves them only by whole
     * tiles.
     */
    public int bufferOffsetX;
    public int bufferOffsetY;
    private Image tileset;
    private byte[][] tileIds;
    private byte[][] tileFlags;

    public TileMapView(int viewWidth, int viewHeight, int tileSize) {
        this.viewWidth = viewWidth;
        this.viewHeight = viewHeight;
        this.tileSize = tileSize;
        this.margin = tileSize << 1;
        int width = 0;

        for (int off = 0; off < this.viewWidth; off += tileSize) {
            width += tileSize;
        }
        this.bufferWidth = this.margin + width;
        int height = 0;
        for (int off = 0; off < this.viewHeight; off += tileSize) {
            height += tileSize;
        }
        this.bufferHeight = this.margin + height;
        this.tilesPerBufferX = this.bufferWidth / tileSize;
        this.tilesPerBufferY = this.bufferHeight / tileSize;
        this.buffer = Image.createImage(this.bufferWidth, this.bufferHeight);
        this.bufferGraphics = this.buffer.getGraphics();
    }

    public final void setMap(Image tileset, byte[][] tileIds, byte[][] tileFlags) {
        this.tileset = tileset;
        this.tileIds = tileIds;
        this.tileFlags = tileFlags;
        // Rows come from tileIds and columns from its first row, so every row is taken to be as
        // long as the first.
        this.mapRows = this.tileIds.length;
        this.mapColumns = this.tileIds[0].length;
        // The last scroll offset that keeps the view inside the map: 40 columns of 16 px with a
        // 176 px view give 464.
        this.maxScrollX = this.mapColumns * this.tileSize - this.viewWidth;
        this.maxScrollY = this.mapRows * this.tileSize - this.viewHeight;
        this.tilesetColumns = tileset.getWidth() / this.tileSize;
        // Draws map tiles from 0 onward at the buffer's top-left, the layout that matches both
        // buffer offsets at 0.
        this.renderBuffer();
    }

    public final void renderBuffer() {
        for (int row = 0; row < this.tilesPerBufferY; row++) {
            for (int col = 0; col < this.tilesPerBufferX; col++) {
                int srcX = this.getTileX(row, col);
                int srcY = this.getTileY(row, col);
                int flag = this.getFlag(row, col);
                int dstX = col * this.tileSize;
                int dstY = row * this.tileSize;
                if (srcX < 0) { this.bufferGraphics.fillRect(dstX, dstY, this.tileSize, this.tileSize); continue; }
                this.bufferGraphics.drawRegion( this.tileset, srcX, srcY, this.tileSize, this.tileSize, flag, dstX, dstY, 0);
            }
        }
    }

    public final void paint(Graphics graphics, int x, int y) {
        // Where the view's top-left lies in the ring, because map pixel p is kept at p modulo the
        // buffer size.
        int srcX = this.scrollX % this.bufferWidth;
        int srcY = this.scrollY % this.bufferHeight;

        // With bufferWidth 208, viewWidth 176 and scrollX 100, 108 px come from ring x 100 and the
        // remaining 68 px from ring x 0.
        int firstWidth = this.bufferWidth - srcX;
		int firstHeight = this.bufferHeight - srcY;

		// The buffer wraps around, so it is drawn in up to four pieces
		int wrappedWidth = this.viewWidth - firstWidth;
		int wrappedHeight = this.viewHeight - firstHeight;
		drawTilePart(graphics, this.buffer, srcX, srcY, firstWidth, firstHeight, 0, x, y, 0);
		drawTilePart(graphics, this.buffer, 0, srcY, wrappedWidth, firstHeight, 0, x + firstWidth, y, 0);
		drawTilePart(graphics, this.buffer, srcX, 0, firstWidth, wrappedHeight, 0, x, y + firstHeight, 0);
		drawTilePart(graphics, this.buffer, 0, 0, wrappedWidth, wrappedHeight, 0, x + firstWidth, y + firstHeight, 0);
    }

    public final void scrollBy(int dx, int dy) {
        // Each call redraws at most one column and one row, so steps larger than a tile can leave
        // part of the view showing stale tiles.
        int newX = dx + this.scrollX;
        int newY = dy + this.scrollY;
        // On overshoot that axis is pinned at its limit; the buffer is still brought up to date.
        if (newX > this.maxScrollX) { newX = this.maxScrollX; }
        if (newY > this.maxScrollY) { newY = this.maxScrollY; }
        // The whole move is rejected if either axis would go below zero (so a map smaller than
        // the view never scrolls).
        if (newX < 0 || newY < 0) return;

        this.scrollX = newX;
        this.scrollY = newY;

        // When moving right past the margin, the map column just beyond the buffer's right edge is
        // drawn into the ring slot of its leftmost column, and then the offset moves one tile.
        // With 16 px tiles and bufferWidth 208, scrollX 33 from offset 0 draws map column 13 at
        // ring x 0 and sets the offset to 16.
        if (this.scrollX > this.bufferOffsetX + this.margin) {
            int nextCol = (this.bufferOffsetX + this.bufferWidth) / this.tileSize;
            // At the map's right edge there is no next column, so the offset stays put.
            if (nextCol < this.mapColumns) {
                this.drawBufferColumn(nextCol, this.getStartTileY(), this.getRowsLeft(), this.getOffsetX(), this.getOffsetY());
                this.bufferOffsetX += this.tileSize;
            }
        }
        // When moving left, the offset steps back first so that the start tile and ring slot below
        // name the newly needed column, which overwrites the rightmost one.
        if (this.scrollX < this.bufferOffsetX) {
            this.bufferOffsetX -= this.tileSize;
            this.drawBufferColumn(this.getStartTileX(), this.getStartTileY(), this.getRowsLeft(), this.getOffsetX(), this.getOffsetY());
        }
        // The same rules apply vertically, redrawing one buffer row from the current start column.
        if (this.scrollY > this.bufferOffsetY + this.margin) {
            int nextRow = (this.bufferOffsetY + this.bufferHeight) / this.tileSize;
            if (nextRow < this.mapRows) {
                this.drawBufferRow(this.getStartTileX(), nextRow, this.getColumnsLeft(), this.getOffsetX(), this.getOffsetY());
                this.bufferOffsetY += this.tileSize;
            }
        }
        if (this.scrollY < this.bufferOffsetY) {
            this.bufferOffsetY -= this.tileSize;
            this.drawBufferRow(this.getStartTileX(), this.getStartTileY(), this.getColumnsLeft(), this.getOffsetX(), this.getOffsetY());
        }
    }

    private int getFlag(int row, int col) {
        return this.tileFlags != null && row >= 0 && col >= 0 && row < this.tileFlags.length && col < this.tileFlags[0].length ? this.tileFlags[row][col] : 0;
    }

    private int getTileX(int row, int col) {
        if (this.tileIds != null && row >= 0 && col >= 0 && row < this.tileIds.length && col < this.tileIds[0].length) {
            // Ids are 1-based and the sign is ignored. With 8 tileset columns and 16 px tiles, id
            // 10 maps to source 16,16. Cells outside the map use the tile at the tileset origin. Id 0
            // is an empty cell: -1, and the buffer shows black there, as the screen does without
            // a buffer.
            int absId = Math.abs(this.tileIds[row][col]);
            if (absId == 0) { return -1; }
            else { return ((absId - 1) % this.tilesetColumns) * this.tileSize; }
        } else { return 0; }
    }

    private int getTileY(int row, int col) {
        // Uses the same bounds and empty-id test as getTileX, since callers check only srcX for
        // the empty marker.
        if (this.tileIds != null && row >= 0 && col >= 0 && row < this.tileIds.length && col < this.tileIds[0].length) {
            int absId = Math.abs(this.tileIds[row][col]);
            if (absId == 0) { return -1; }
            else { return ((absId - 1) / this.tilesetColumns) * this.tileSize; }
        } else { return 0; }
    }

    private void drawTilePart(Graphics graphics, Image image, int srcX, int srcY, int width, int height, int anchor, int dstX, int dstY, int flags) {
        // Skips a piece with nothing to show, as when the view does not reach the wrap point, and
        // trims one that runs past the view.
        if (width <= 0 || height <= 0) { return; }
        if (width > this.viewWidth) { width = this.viewWidth; }
        if (height > this.viewHeight) { height = this.viewHeight; }
        graphics.drawRegion(image, srcX, srcY, width, height, 0, dstX, dstY, 0);
    }

    /**
     * The first loop fills from offsetY down to the buffer bottom, and the second loop wraps to
     * the top, giving tilesPerBufferY tiles in all.
     */
    private void drawBufferColumn(int column, int startRow, int rowCount, int offsetX, int offsetY) {
        // With bufferHeight 240, 16 px tiles and offsetY 48, rowCount is 12, giving tiles at y 48
        // to 224. The last 3 of the 15 then wrap to y 0, 16 and 32.
        for (int row = 0; row < rowCount; row++) {
            int srcX = this.getTileX(startRow + row, column);
            int srcY = this.getTileY(startRow + row, column);
            int flag = this.getFlag(startRow + row, column);
            int dstY = (row * this.tileSize) + offsetY;
            // Empty cells are filled with the buffer's current colour so the slot does not keep
            // the tile it held before.
            if (srcX < 0) { this.bufferGraphics.fillRect(offsetX, dstY, this.tileSize, this.tileSize); continue; }
            this.bufferGraphics.drawRegion(this.tileset, srcX, srcY, this.tileSize, this.tileSize, flag, offsetX, dstY, 0);
        }
        // Rows past the wrap point continue from the top of the buffer
        for (int row = rowCount; row < this.tilesPerBufferY; row++) {
            int srcX = this.getTileX(startRow + row, column);
            int srcY = this.getTileY(startRow + row, column);
            int flag = this.getFlag(startRow + row, column);
            int dstY = (row - rowCount) * this.tileSize;
            if (srcX < 0) { this.bufferGraphics.fillRect(offsetX, dstY, this.tileSize, this.tileSize); continue; }
            this.bufferGraphics.drawRegion(this.tileset, srcX, srcY, this.tileSize, this.tileSize, flag, offsetX, dstY, 0);
        }
    }

    /**
     * Works like drawBufferColumn along the other axis: colCount tiles run from offsetX to the
     * right edge, and the rest wrap to the left.
     */
    private void drawBufferRow(int startColumn, int row, int colCount, int offsetX, int offsetY) {
        for (int col = 0; col < colCount; col++) {
            int srcX = this.getTileX(row, startColumn + col);
            int srcY = this.getTileY(row, startColumn + col);
            int flag = this.getFlag(row, startColumn + col);
            int dstX = (col * this.tileSize) + offsetX;
            if (srcX < 0) { this.bufferGraphics.fillRect(dstX, offsetY, this.tileSize, this.tileSize); continue; }
            this.bufferGraphics.drawRegion(this.tileset, srcX, srcY, this.tileSize, this.tileSize, flag, dstX, offsetY, 0);
        }
        // Columns past the wrap point continue from the left edge of the buffer
        for (int col = colCount; col < this.tilesPerBufferX; col++) {
            int srcX = this.getTileX(row, startColumn + col);
            int srcY = this.getTileY(row, startColumn + col);
            int flag = this.getFlag(row, startColumn + col);
            int dstX = (col - colCount) * this.tileSize;
            if (srcX < 0) { this.bufferGraphics.fillRect(dstX, offsetY, this.tileSize, this.tileSize); continue; }
            this.bufferGraphics.drawRegion(this.tileset, srcX, srcY, this.tileSize, this.tileSize, flag, dstX, offsetY, 0);
        }
    }

    /**
     * Map tile at the buffer's logical top-left.
     */
    private int getStartTileX() { return this.bufferOffsetX / this.tileSize; }
    private int getStartTileY() { return this.bufferOffsetY / this.tileSize; }
    /**
     * Ring position of that tile inside the buffer image.
     */
    private int getOffsetX() { return this.bufferOffsetX % this.bufferWidth; }
    private int getOffsetY() { return this.bufferOffsetY % this.bufferHeight; }
    /**
     * Number of tiles from the ring position to the buffer's bottom or right edge, before the
     * wrap.
     */
    private int getRowsLeft() { return (this.bufferHeight - (this.bufferOffsetY % this.bufferHeight)) / this.tileSize; }
    private int getColumnsLeft() { return (this.bufferWidth - (this.bufferOffsetX % this.bufferWidth)) / this.tileSize; }
}
