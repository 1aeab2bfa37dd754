/*
 * Draws a growing prefix of a string in fixed-width cells until all of it shows; finish() skips
 * straight to the full text.
 */
import javax.microedition.lcdui.Graphics;

// Reveals a string one more character on each draw call.
final class TypewriterText {
	private char[] chars;
	private String text;
	private int visibleCount;
	boolean finished;

	public TypewriterText(MenuPanel owner, String text) {
		this.text = text;
		this.chars = this.text.toCharArray();
	}

	public final void drawVisible(Graphics graphics, int x, int y) {
		for (int i = 0; i < this.visibleCount; ++i) {
			graphics.drawChar(this.chars[i], x + i * GameCanvas.cellWidth, y, 0);
		}
		// Counted after drawing, so the first call draws nothing: "abc" shows 0, 1, 2, then 3
		// characters.
		visibleCount++;
		if (this.visibleCount >= this.chars.length) {
			// Clamping keeps the loop index within the char array on later calls.
			this.visibleCount = this.chars.length;
			this.finished = true;
		}
	}

	public final void finish() {
		this.visibleCount = this.chars.length;
		this.finished = true;
	}
}
