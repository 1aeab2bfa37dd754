/*
 * Stand-in for the Nokia UI API interface com.nokia.mid.ui.DirectGraphics, which MicroEmulator does
 * not provide. Only the member the game calls, with the manipulation constants its values use.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Image;

public interface DirectGraphics {
    int FLIP_HORIZONTAL = 0x2000;
    int FLIP_VERTICAL = 0x4000;
    /** Rotations are counter-clockwise. */
    int ROTATE_90 = 90;
    int ROTATE_180 = 180;
    int ROTATE_270 = 270;

    /**
     * Draws the whole image turned by the rotation in manipulation and then flipped by its flip
     * bits, anchored at (x, y) like Graphics.drawImage.
     */
    void drawImage(Image img, int x, int y, int anchor, int manipulation);
}
