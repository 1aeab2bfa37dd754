/*
 * Holds shared input flags, font metrics, a Random and a normalized screen size. The constructor
 * switches to full screen and snaps the measured height onto a few fixed values, setting
 * knownScreen. mapKeyCode reads that flag, so the constructor must run before it for codes 1, 2, 5
 * and 6 to be remapped.
 */
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class GameCanvas extends Canvas {
    static boolean keyUp, keyDown, keyLeft, keyRight, keyFire;

    static Font font;
    static int fontHeight;
    static int lineHeight;
    static int charWidth;
    static int cellWidth;

    static Random random = new Random();

    static {
        // charWidth is the width of one full-width character in the small system font, and cells
        // add 2 px to it.
        charWidth = (font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL)).stringWidth("宽");
        // Lines get a quarter of the font height as spacing, so a 16 px font gives a lineHeight of
        // 20.
        lineHeight = (fontHeight = font.getHeight()) + (fontHeight / 4);
        cellWidth = charWidth + 2;
    }

    static int screenWidth;
    static int screenHeight;
    static boolean knownScreen;

    public GameCanvas() {
        this.setFullScreenMode(true);
        screenWidth = this.getWidth();
        screenHeight = this.getHeight();
        // The checks run in order, and later ones see earlier results: a height of 180 becomes
        // 204, 140 becomes 149 and 100 becomes 116.
        if (screenWidth == 176 && screenHeight == 144) { screenHeight = 208; }
        if (screenHeight == 144 && screenWidth == 128) { screenHeight = 160; }
        if (screenHeight == 179) { screenHeight = 205; }
        else if (screenHeight > 160 && screenHeight < 208) { screenHeight = 204; }
        if (screenHeight > 128 && screenHeight <= 150) { screenHeight = 149; }
        if (screenHeight == 127) { screenHeight = 128; }
        if (screenHeight < 127) { screenHeight = 116; }
        if (screenHeight == 204 || screenHeight == 205 || screenHeight == 149 || screenHeight == 116 ) { knownScreen = true; }
    }

    public static int mapKeyCode(int keyCode) {
        // The sign is dropped first, so -5 and 5 map alike. Codes with no rule come back as their
        // absolute value.
        int abs = Math.abs(keyCode);
        if (knownScreen) {
            switch (abs) {
                case 1: return 1;
                case 2: return 3;
                case 5: return 4;
                case 6: return 2;
            }
        }
        switch (abs) {
            case 10: case 21: return 6;
            case 11: case 22: return 7;
            case 20: return 5;
            default: {
                if (DeviceCheck.matches("E62")) {
                    switch (abs) {
                        case 102: return '4';
                        case 103: return '5';
                        case 104: return '6';
                        case 116: return '2';
                        case 114: return '1';
                        case 121: return '3';
                        case 98: return '8';
                        case 118: return '7';
                        case 110: return '9';
                        case 109: return '0';
                        case 106: return '#';
                        case 117: return '*';
                    }
                }
            }
        }
        return abs;
    }

    protected void paint( Graphics g ) { }
}
