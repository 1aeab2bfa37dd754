/*
 * Draws the message at the head of a shared queue as a box that grows open from mid-screen, holds,
 * then shrinks closed. Each paint call advances one frame. dismiss removes the head, and once the
 * queue is empty it sets GameScreen.scriptPaused to 0 and cooldown to 3. messageLines and a
 * nonzero stepDivisor must be set before the first paint.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class MessageBox {
    static Vector queue = new Vector();
    int frameCount;
    int maxLineWidth;
    int duration;
    int openHeight;
    String[] messageLines;
    int stepDivisor;
    String text;
    private int boxX;
    private int boxY;
    private int boxWidth;
    private int boxHeight;

    public final void paint(Graphics g) {
        if (queue.size() > 0) {
            // Frames the box stays open; -1 keeps it open and grows it for 40 frames.
            int openingFrames = this.duration;
            if (openingFrames == -1) {
                openingFrames = 40;
            }
            // After the clamp below, the box spans the full screen width and boxX is 0.
            this.boxWidth = GameCanvas.screenWidth + (GameCanvas.charWidth * 3);
            this.boxHeight = (this.messageLines.length + 1) * GameCanvas.lineHeight;
            if (this.boxWidth > GameCanvas.screenWidth) { this.boxWidth = GameCanvas.screenWidth; }
            if (this.boxHeight > GameCanvas.screenHeight) { this.boxHeight = GameCanvas.screenHeight; }
            this.boxX = (GameCanvas.screenWidth - this.boxWidth) / 2;
            // The box grows up and down from mid-screen, since y is boxY less half of
            // openHeight.
            this.boxY = GameCanvas.screenHeight / 2;

            // Opening: each frame adds boxHeight/stepDivisor.
            if (this.frameCount < openingFrames) {
                // With boxHeight 64 and stepDivisor 2, the steps are 32, 16, 8, 4, 2, 2, so the
                // box is full on the sixth frame.
                this.openHeight += this.boxHeight / this.stepDivisor;
            } else if (this.duration != -1) {
                // The box is closing. On the turning frame, stepDivisor returns to 2 so closing
                // starts with a half-height step.
                if (this.frameCount == openingFrames) { this.stepDivisor = 2; }
                // Closing from 64 leaves 32, 16, 8, 4, 2 and then 0, after which the box dismisses
                // itself.
                this.openHeight -= this.boxHeight / this.stepDivisor;
                if (this.frameCount > openingFrames && this.openHeight <= 0) { this.dismiss(); return; }
            }
            this.stepDivisor <<= 1;
            if (this.stepDivisor >= 32) { this.stepDivisor = 32; }
            if (this.openHeight >= this.boxHeight) { this.openHeight = this.boxHeight; }
            if (this.openHeight <= 1) { this.openHeight = 1; }

            int x = this.boxX;
            int y = this.boxY - (this.openHeight / 2);
            int w = this.boxWidth;
            // Rounded down to an even number so the box stays centred on boxY: 33 gives 32.
            int h = (this.openHeight / 2) << 1;
            g.setClip( x, y, w, h );
            GameScreen.drawWindow( g, x, y, w, h );
            // Only the first line is measured, so every line shares its left edge.
            final int width = GameScreen.measureText( this.messageLines[0] );
            final int height = this.messageLines.length * GameCanvas.lineHeight;
            int textX = x + ((w - width) / 2);
            int textY = y + ((h - height) / 2) - (GameCanvas.fontHeight / 4);
            g.setColor(0x6900AC);
            g.setClip( x, y + 7, w, h - 14);
            for ( int k = 0; k < this.messageLines.length; ++k )
            {
                g.drawString( this.messageLines[k], textX, 5 + textY + (k * GameCanvas.lineHeight), 0);
            }
            ++this.frameCount;
			g.setClip( 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight );
        }
    }

    public final void dismiss() {
        this.frameCount = 0;
        this.stepDivisor = 2;
        this.openHeight = 0;
        this.messageLines = null;
        this.text = null;
        // removeElementAt(0) throws if the queue is already empty.
        queue.removeElementAt(0);
        if (queue.size() == 0) {
			GameScreen.scriptPaused = 0;
			GameScreen.cooldown = 3;
		}
    }
}
