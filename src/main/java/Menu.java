import javax.microedition.lcdui.Graphics;

/**
 * A list of rows with one selected. Up or left and down or right move the selection, fire reports
 * it to GameScreen.onMenuSelect, and key 7 closes a closable menu. The style picks the
 * GameScreen.drawPanel background.
 */
public final class Menu {
    int x;
    int y;
    int width;
    int height;
    int selected;
    /**
     * First row shown; selected is always scrollTop + cursorRow.
     */
    int scrollTop;
    int cursorRow;
    /**
     * Screen state restored when the menu closes. Only callers use it.
     */
    byte returnState;
    String[] itemTexts;
    byte rowWidth;
    byte rowHeight;
    /**
     * Whether the menu has focus. The selected row is highlighted only then.
     */
    boolean visible = true;
    boolean closable = true;
    boolean wrapAround = true;
    /**
     * A menu that does not scroll shows only its selected row, as the title menu does.
     */
    boolean scrollable = true;
    InventoryItem currentItem;
    String itemList;
    private String title;
    private int style;
    private int pageRows;

    public Menu(int x, int y, String title, String[] items, int style) {
        this.x = x;
        this.y = y;
        this.title = title;
        this.itemTexts = items;
        this.style = style;
        int widest = 0;
        for (int i = 0; i < items.length; i++) {
            if (GameScreen.measureText(items[i]) > widest) {
                widest = GameScreen.measureText(items[i]);
            }
        }
        this.rowWidth = (byte) widest;
        this.rowHeight = (byte) GameCanvas.fontHeight;
        if (GameScreen.measureText(title) > widest) {
            widest = GameScreen.measureText(title);
        }
        // At most half a screen of rows is shown; the others scroll into view.
        this.pageRows = Math.min(items.length, GameCanvas.screenHeight / 2 / GameCanvas.fontHeight);
        this.width = widest + (GameCanvas.charWidth << 1);
        this.height = this.panelHeight(this.pageRows);
    }

    private int panelHeight(int rows) {
        if (this.title != null) {
            rows++;
        }
        return rows * this.rowHeight + GameCanvas.fontHeight / 2;
    }

    /**
     * Codes 1, 3, '2' and '4' move up, 2, 4, '6' and '8' down, and 5, 6 and '5' select. It returns
     * false only for 7 on a closable menu.
     */
    public final boolean handleKey(int keyCode) {
        switch (keyCode) {
            case 1:
            case 3:
            case '2':
            case '4':
                this.move(-1);
                break;
            case 2:
            case 4:
            case '6':
            case '8':
                this.move(1);
                break;
            case 5:
            case 6:
            case '5':
                GameMidlet.instance.gameScreen.onMenuSelect(this, this.selected);
                break;
            case 7:
                if (this.closable) {
                    return false;
                }
                break;
        }
        return true;
    }

    private void move(int step) {
        int count = this.itemTexts.length;
        if (count == 0) {
            return;
        }
        this.selected += step;
        if (this.selected < 0) {
            this.selected = this.wrapAround ? count - 1 : 0;
        } else if (this.selected >= count) {
            this.selected = this.wrapAround ? 0 : count - 1;
        }
        // The shown window follows the selection.
        if (this.selected < this.scrollTop) {
            this.scrollTop = this.selected;
        } else if (this.selected >= this.scrollTop + this.pageRows) {
            this.scrollTop = this.selected - this.pageRows + 1;
        }
        this.cursorRow = this.selected - this.scrollTop;
    }

    public final void paint(Graphics g) {
        int rows = this.pageRows;
        int row = this.scrollTop;
        if (!this.scrollable) {
            rows = 1;
            row = this.selected;
        }
        int textX = this.x + GameCanvas.charWidth;
        int textY = this.y + GameCanvas.fontHeight / 4;
        GameScreen.drawPanel(g, this.x, this.y, this.width, this.panelHeight(rows), this.style);
        if (this.title != null) {
            GameScreen.drawOutlinedText(g, this.title, textX, textY, 0xFFFF00, 0);
            textY += this.rowHeight;
        }
        for (int last = row + rows; row < last && row < this.itemTexts.length; row++) {
            g.setColor(0);
            if (row == this.selected && this.visible) {
                g.setColor(0x3060C0);
                // rowWidth is a byte, so widths up to 255 are read unsigned.
                g.fillRect(textX - 2, textY, (this.rowWidth & 0xFF) + 4, this.rowHeight);
                g.setColor(0xFFFFFF);
            }
            g.drawString(this.itemTexts[row], textX, textY, 0);
            textY += this.rowHeight;
        }
    }
}
