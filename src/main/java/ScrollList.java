/*
 * Shows wrapped text in a box with an optional window background, a yellow title and a scroll bar.
 * handleKey only moves scrollIndex, and paint clamps it into range before drawing, so the index is
 * in range only after a paint. The arrow image is loaded by the first instance and shared by all.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ScrollList {
    private boolean dirty = true;
    boolean showBackground = true;
    private boolean enabled = true;
    private int scrollIndex = 0;
    String title;
    String[] lines;
    private int x;
    private int y;
    private int width;
    private int height;
    private int textX;
    private int textY;
    private int textWidth;
    private int textHeight;
    byte padding;

    public ScrollList(String title, String text, int x, int y, int width, int height, int extra) {
        this.title = title;
        // Lines break on '|' and at the box width less three character widths.
        this.lines = GameScreen.splitText(text, width - GameCanvas.charWidth * 3, '|');
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        // Loaded only once. If it stays null, paint draws no bar or arrows.
        if (scrollArrowImage == null) {
            scrollArrowImage = GameScreen.loadImage("/barS1.png");
        }
    }

    static Image scrollArrowImage;

    public final void paint( Graphics g) {
        // Determine the text area based on title presence
        if (this.title != null) {
            this.textX = this.x + 3;
            this.textY = this.y + 20;
            this.textWidth = this.width - 6;
            // With a title, text starts 20 px down and the area is 36 px shorter. Without one, the
            // area loses two font heights.
            this.textHeight = this.height - 36;
        } else {
            this.textX = this.x + 3;
            this.textY = this.y;
            this.textWidth = this.width - 6;
            this.textHeight = this.height - (GameCanvas.fontHeight << 1);
        }

        if (this.showBackground) {
            GameScreen.drawWindow(g, this.x, this.y, this.width, this.height);
        }
        if (this.title != null) {
            GameScreen.drawOutlinedText(g, this.title, this.x + 2, this.y + 2, 0xFFFF00, 0);
        }
        // Count the rows that fit, leaving two line heights of margin
        int numRows = 0;
        // numRows is the smallest n with lineHeight*n >= textHeight - 2*lineHeight. For example,
        // with lineHeight 15 and textHeight 100 this gives 5 rows. Any height up to two lines
        // gives 0 rows.
        while (GameCanvas.lineHeight * numRows < this.textHeight - (GameCanvas.lineHeight << 1)) {
            numRows++;
        }
        // The upper clamp runs first so that a short list ends at 0: 3 lines with 5 rows give -2,
        // then 0.
        if (this.scrollIndex >= (this.lines.length - numRows)) {
            this.scrollIndex = this.lines.length - numRows;
        }
        if (this.scrollIndex <= 0) {
            this.scrollIndex = 0;
        }
        int totalRows = this.lines.length;
        int scrollTrackHeight = 0;
        int scrollTrackX = (this.x + this.width) - 20;
        int scrollTrackY = 0;
        if (scrollArrowImage != null) {
            scrollTrackHeight = (this.textHeight - (scrollArrowImage.getHeight() << 1)) - 35;
            scrollTrackY = (this.textY + scrollArrowImage.getHeight()) + 5;
        }
        // The thumb moves in proportion to the scroll: with a 60 px track and scrollIndex 2 of a
        // possible 4, it sits 30 px down. The divisor becomes 1 when everything fits, which avoids
        // division by zero.
        int scrollThumbY = scrollTrackY + ((this.scrollIndex * scrollTrackHeight) / (totalRows - numRows == 0 ? 1 : totalRows - numRows));
        // The bar appears only when there are more lines than rows.
        if (totalRows > numRows) {
            int thumbHeight = 25;
            if (scrollArrowImage != null) {
                // The track is drawn thumbHeight px taller so the thumb, at its lowest position,
                // ends flush with it.
                GameScreen.drawVerticalBar(g, scrollTrackX, scrollTrackY, scrollTrackHeight + thumbHeight, 3);
                GameScreen.drawVerticalBar(g, scrollTrackX + 1, scrollThumbY, thumbHeight, 2);
                GameScreen.drawImage(g, scrollArrowImage, scrollTrackX - 2, scrollTrackY - scrollArrowImage.getHeight() - 1, 0);
                GameScreen.drawImage(g, scrollArrowImage, scrollTrackX - 2, scrollTrackY + scrollTrackHeight + thumbHeight + 1, 1);
            }
        }
        for (int row = this.scrollIndex; row < this.scrollIndex + numRows; ++row) {
            if (row < this.lines.length) {
                g.setColor(0);
                // Rows are drawn relative to scrollIndex, so the first visible line sits at textY.
                g.drawString( this.lines[row], this.textX, this.textY + (row * GameCanvas.lineHeight) - (this.scrollIndex * GameCanvas.lineHeight), 0);
            }
        }
    }

    /**
     * Up (1 or '2') and down (2 or '8') change scrollIndex without checks. 7 returns false and
     * every other key returns true.
     */
    public final boolean handleKey(int keyCode) {
        switch (keyCode) {
            case 1:
            case '2':
                this.scrollIndex--;
                break;
            case 2:
            case '8':
                this.scrollIndex++;
                break;
            case 7:
                return false;
        }
        return true;
    }
}
