/*
 * Stand-in for the Nokia UI API class com.nokia.mid.ui.DirectUtils, which MicroEmulator does not
 * provide. getDirectGraphics returns a DirectGraphics that draws through MIDP Graphics.drawRegion.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class DirectUtils {
    /**
     * Sprite TRANS_* values for a clockwise turn of 0, 90, 180 and 270 degrees, unmirrored and
     * mirrored first.
     */
    private static final int[] PLAIN = {Sprite.TRANS_NONE, Sprite.TRANS_ROT90, Sprite.TRANS_ROT180,
            Sprite.TRANS_ROT270};
    private static final int[] MIRRORED = {Sprite.TRANS_MIRROR, Sprite.TRANS_MIRROR_ROT90,
            Sprite.TRANS_MIRROR_ROT180, Sprite.TRANS_MIRROR_ROT270};

    public static DirectGraphics getDirectGraphics(final Graphics g) {
        return new DirectGraphics() {
            public void drawImage(Image img, int x, int y, int anchor, int manipulation) {
                // The result is kept as "mirror, then turn clockwise by quarter turns".
                int quarters = (4 - (manipulation & 0x1FFF) / 90 % 4) % 4;
                boolean mirrored = false;
                // A horizontal flip after a turn equals a mirror before the opposite turn.
                if ((manipulation & FLIP_HORIZONTAL) != 0) {
                    quarters = (4 - quarters) % 4;
                    mirrored = !mirrored;
                }
                // A vertical flip is a horizontal flip plus a half turn.
                if ((manipulation & FLIP_VERTICAL) != 0) {
                    quarters = (4 - quarters) % 4;
                    mirrored = !mirrored;
                    quarters = (quarters + 2) % 4;
                }
                g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(),
                        mirrored ? MIRRORED[quarters] : PLAIN[quarters], x, y, anchor);
            }
        };
    }
}
