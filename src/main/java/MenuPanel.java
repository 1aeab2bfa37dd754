/*
 * Builds a text panel anchored to the bottom of the screen: the text is wrapped into lines, each
 * held by a TypewriterText, and the panel is sized for two rows.
 */
import javax.microedition.lcdui.Image;

public final class MenuPanel {
    int style;
    String title;
    private String[] itemTexts;
    TypewriterText[] items;
    /**
     * Read when the panel is built, so it is 0 unless a GameCanvas was constructed earlier.
     */
    private int maxWidth = GameCanvas.screenWidth;
    private int selected = -1;
    private int scroll;
    int y;
    int width;
    int height;
    int textColor = 6881452;
    private int rowCount = 2;
    int topLine;
    int padding = 8;

    public MenuPanel() {
    }

    public MenuPanel(String title, String text, int slack, int style) {
        this.title = title;
        int textWidth;
        // Division binds before the shift. For example, with screen 176, charWidth 12 and padding
        // 8, textWidth is 148 and extraSpacing is 24, so lines wrap at 124.
        int extraSpacing = (textWidth = GameCanvas.screenWidth - GameCanvas.charWidth - (this.padding << 1)) / GameCanvas.charWidth << 1;
        this.itemTexts = GameScreen.splitLines( text, textWidth - extraSpacing );
        this.items = new TypewriterText[this.itemTexts.length];
        for (int i = 0; i < this.items.length; i++) {
            this.items[ i ] = new TypewriterText( this, this.itemTexts[ i ] );
        }
        this.style = style;
        this.width = GameCanvas.screenWidth;
        // Height is two lines plus padding on both sides: with lineHeight 20 this is 56, so y is
        // screenHeight less 56.
        this.height = (this.rowCount * GameCanvas.lineHeight) + (this.padding << 1);
        this.scroll = 0;
        this.y = GameCanvas.screenHeight - this.height;
    }

    static Image cornerImage;
    static Image frameImage;
}
