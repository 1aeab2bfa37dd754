import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import java.util.Vector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen extends GameCanvas implements Runnable {

	private static String[] mainMenuItems = { "\u5f00\u59cb\u6e38\u620f", "\u7ee7\u7eed\u6e38\u620f",
			"\u6e38\u620f\u5e2e\u52a9", "\u6e38\u620f\u5173\u4e8e", "\u9000\u51fa\u6e38\u620f" };//start, continue, help, about, exit
	private static String[] tabNames = { "\u72b6\u6001", "\u7269\u54c1", "\u6280\u80fd", "\u4efb\u52a1", "\u7cfb\u7edf" };//state, items, skill, task, system

	private static Menu mainMenu;
	private static Menu aboutMenu2;

	private static Image[] spriteImages;
	private static Image[] effectImages; //框图素材
	private static Image[] barImages;

	static Vector sprites = new Vector();
	private static Vector bulletList = new Vector();
	private static Vector inventoryItems = new Vector();

	byte screenState;

	static Monster[] party = new Monster[3];

	private static int[] bestScores;

	private static String currentScript = "/1.ms";
	private Entity mainMenuSprite;

	private static boolean loaded = false;
	static int currentLevel;

	int cursor;
	private static byte mode;
	private boolean hasUpdated;
	static boolean directDrawing;

	private static char[] digitBuffer = "0".toCharArray();

	private int activeId;
	private boolean isRunning;
	
	private static Vector eventQueue = new Vector();

	private String[] helpLines;

	private static boolean[] achievedFlags;
	private boolean blocked;

	/**
	 * Transform values follow the MIDP Sprite TRANS_* numbering. Values 4 to 7 turn the region a
	 * quarter turn, so the clip swaps width and height.
	 */
	public static void drawTransformedImage(Graphics graphics,
			Image image, int srcX, int srcY, int width, int height,
			int destX, int destY, int transform, boolean clip) {
		if (clip) {
			if (transform < 4) {
				graphics.setClip(destX, destY, width, height);
				graphics
						.clipRect(destX, destY, width, height);
			} else {
				graphics.setClip(destX, destY, height, width);
				graphics
						.clipRect(destX, destY, height, width);
			}
		}
		if (image != null && width - srcX <= image.getWidth()
				&& height - srcY <= image.getHeight() && srcX >= 0
				&& srcY >= 0) {
			if (!directDrawing) {
				try {
					graphics.drawRegion(image, srcX, srcY, width,
							height, transform, destX, destY, 0);
				} catch (Exception x) {
					x.printStackTrace();
				}
			} else {
				// Nokia path: the whole image is drawn, shifted so the requested region lands on
				// destX/destY. Only the clip above hides the rest, so calling with clip false
				// shows the full image.
				DirectGraphics directGraph = DirectUtils
						.getDirectGraphics(graphics);
				switch (transform) {
				// Under a vertical flip the region's top edge sits image.getHeight() - height -
				// srcY from the top. For example, a 40-high image with region srcY 10, height 10
				// has its top 20 px down.
				case 1:
					directGraph.drawImage(image, destX - srcX, destY
							- (image.getHeight() - height - srcY), 0, 16384);
					break;
				case 2:
					directGraph
							.drawImage(image, destX
									- (image.getWidth() - width - srcX), destY
									- srcY, 0, 8192);
					break;
				case 3:
					directGraph.drawImage(image, destX
							- (image.getWidth() - width - srcX), destY
							- (image.getHeight() - height - srcY), 0, 180);
					break;
				// DirectGraphics turns counter-clockwise while Sprite turns clockwise. So Sprite's
				// 90-degree case maps to 270 here, and mirrored turns add FLIP_HORIZONTAL to the
				// angle.
				case 4:
					directGraph.drawImage(image, destX - srcY, destY
							- srcX, 0, 8462);
					break;
				case 5:
					directGraph.drawImage(image, destX
							- (image.getHeight() - height - srcY), destY
							- srcX, 0, 270);
					break;
				case 6:
					directGraph.drawImage(image, destX - srcY, destY
							- (image.getWidth() - width - srcX), 0, 90);
					break;
				case 7:
					directGraph.drawImage(image, destX
							- (image.getHeight() - height - srcY), destY
							- (image.getWidth() - width - srcX), 0, 8282);
					break;
				default:
					directGraph
							.drawImage(image, destX - srcX, destY - srcY,
									0, 0);
					break;
				}
			}
		}
		if (clip) {
			graphics.setClip(0, 0, GameCanvas.screenWidth,
					GameCanvas.screenHeight);
		}
	}

	private static void drawDigits(Graphics graphics, Image digits,
			String text, int x, int y, int areaWidth, int areaHeight) {
		if (digits == null) {
			return;
		}
		String tempStr = null;
		for (int j = 0; j < text.length(); j++) {
			int charCode;
			tempStr = text.substring(j, j + 1);
			// A one-character String's hashCode equals that char's code, so this gives the
			// character value.
			charCode = tempStr.hashCode();
			int tempX2 = x + j * 10;

			int tempY2 = y;
			// frames 0-9 hold the digits, then '+', '*', '#' and ':'
			int frame = charCode - 48;
			if (charCode == 42) {
				frame = 11;
			}
			if (charCode == 43) {
				frame = 10;
			}
			if (charCode == 35) {
				frame = 12;
			}
			if (charCode == 58) {
				frame = 13;
			}
			graphics.setClip(tempX2, tempY2, 10, digits.getHeight());

			if (digits != null) {
				// The strip is shifted left so only its frame shows through the 10 px clip. For
				// example, "7" is drawn at x - 70, exposing strip columns 70 to 79.
				graphics.drawImage(digits, tempX2
						- frame * 10, tempY2, 0);
			}
		}
		// The clip is reset to the full screen, not to whatever clip the caller had.
		graphics.setClip(0, 0, GameCanvas.screenWidth,
				GameCanvas.screenHeight);
	}

	public static void paintItemPanel(Graphics graphics, int x, int y,
			int height, int style) {
		Image[] images = null;

		switch (style) {
		case 1:
			images = null;
			break;
		case 2:
			images = barImages;
			break;
		case 3:
			images = null;
			break;
		default:

			break;
		}
		// images[0] is the end cap and images[1] the repeated middle piece. The clip keeps the
		// middle between the two caps.
		graphics.setClip(x, y + images[0].getHeight(),
				GameCanvas.screenWidth,
				height - (images[0].getHeight() << 1));
		int tempHeight = images[1].getHeight();
		// The loop runs one extra step (<=) to cover a partial last piece; the clip trims the
		// overflow.
		for (int i = 0; i <= height / tempHeight; i++) {
			graphics
					.drawImage(
							images[1],
							x
									+ (images[0].getWidth() - images[1]
											.getWidth()) / 2, y
									+ images[0].getHeight() + i * tempHeight, 0);
		}
		graphics.setClip(0, 0, GameCanvas.screenWidth,
				GameCanvas.screenHeight);

		// Caps are drawn last so they sit over the ends of the middle run.
		drawImage(graphics, images[0], x, y, 0);
		drawImage(graphics, images[0], x, y + height - images[0].getHeight(), 1);
	}

	public static void drawPanel(Graphics graphics, int left, int top,
			int panelWidth, int panelHeight, int style) {
		if (spriteImages[0] == null) {
			return;
		}

		Image[] array = effectImages;
		// The border size always comes from effectImages[0], whatever style is chosen.
		int first = array[0].getWidth();
		int first2 = array[0].getHeight();

		switch (style) {
		case 5:
			array = effectImages;
			Image tile = array[3];
			int innerHeight = panelHeight - (first2 << 1);
			int innerWidth = panelWidth - (first << 1);
			int innerY = top + first2;
			int innerX = left + first;

			// The tiled area is inset 4 px left and 2 px top inside the border.
			graphics.setClip(innerX + 4, innerY + 2, innerWidth - 8, innerHeight - 6);
			// tile the background, mirroring every other tile
			for (int i = 0; i < innerHeight / tile.getHeight() + 1; ++i) {
				for (int j = 0; j < innerWidth / tile.getWidth() + 1; ++j) {
					if (i % 2 == 0) {
						if (j % 2 == 0) {
							drawImage(graphics, tile, innerX + j * tile.getWidth(),
									innerY + i * tile.getHeight(), 0);
						} else {
							drawImage(graphics, tile, innerX + j * tile.getWidth(),
									innerY + i * tile.getHeight(), 2);
						}
					} else if (j % 2 == 0) {
						drawImage(graphics, tile, innerX + j * tile.getWidth(), innerY + i
								* tile.getHeight(), 1);
					} else {
						drawImage(graphics, tile, innerX + j * tile.getWidth(),
								innerY + i * tile.getHeight(), 3);
					}
				}
			}
			break;
		case 2:
			// Styles 1 to 4 fill a solid colour and null the array, so no frame is drawn. Style 0
			// frames with spriteImages; style 5 keeps effectImages and has no fill.
			array = null;
			graphics.setColor(15265417);
			graphics.fillRect(left + first, top + first2, panelWidth - (first << 1),
					panelHeight - (first2 << 1));
			break;
		case 0:
			array = spriteImages;
			graphics.setColor(16777215);
			graphics.fillRect(left + first, top + first2, panelWidth - (first << 1),
					panelHeight - (first2 << 1));
			break;
		case 1:
			array = null;
			graphics.setColor(16052474);
			graphics.fillRect(left + first, top + first2, panelWidth - (first << 1),
					panelHeight - (first2 << 1));
			break;
		case 3:
			array = null;
			graphics.setColor(16777215);
			graphics.fillRect(left + first, top + first2, panelWidth - (first << 1),
					panelHeight - (first2 << 1));
			break;
		case 4:
			array = null;
			graphics.setColor(15047424);
			graphics.fillRect(left + first, top + first2, panelWidth - (first << 1),
					panelHeight - (first2 << 1));
		}

		if (array != null) {
			int first3 = array[0].getWidth();
			int width = array[1].getWidth();
			int height2 = array[1].getHeight();
			// The edge strips are clipped to exclude the corners, so each corner is drawn once, on
			// top, at the end.
			graphics.setClip(left, top + first3, panelWidth,
					panelHeight - (first3 << 1));
			for (int i = 0; i < panelHeight / width + 1; ++i) {
				drawImage(graphics, array[1], left, top + width * i, 6);
				drawImage(graphics, array[1], left + panelWidth - height2, top
						+ width * i, 5);
			}
			graphics.setClip(left + first3, top, panelWidth - (first3 << 1),
					panelHeight);
			for (int i = 0; i < panelWidth / width + 1; ++i) {
				drawImage(graphics, array[1], left + width * i, top, 0);
				drawImage(graphics, array[1], left + width * i, top + panelHeight
						- height2, 1);
			}
			int width2 = array[0].getWidth();
			graphics.setClip(left, top, panelWidth, panelHeight);
			drawImage(graphics, array[0], left, top, 0);
			drawImage(graphics, array[0], left + panelWidth - width2, top, 2);
			drawImage(graphics, array[0], left, top + panelHeight - width2, 1);
			drawImage(graphics, array[0], left + panelWidth - width2, top + panelHeight
					- width2, 3);
			graphics.setClip(0, 0, GameCanvas.screenWidth,
					GameCanvas.screenHeight);
		}
	}

	public static void drawWindow(Graphics graphics, int left, int top,
			int boxWidth, int boxHeight) {
		if (effectImages == null) {
			return;
		}
		graphics.setColor(16510670);
		// The fill is inset 3 px left and 5 px top inside the frame.
		graphics.fillRect(left + 3, top + 5, boxWidth - 6, boxHeight - 9);
		int width = effectImages[0].getWidth();
		int height = effectImages[0].getHeight();
		int width2 = effectImages[1].getWidth();
		int height2 = effectImages[1].getHeight();
		graphics.setClip(left, top + height, boxWidth, boxHeight
				- (height << 1));
		for (int i = 0; i < boxHeight / width2 + 1; ++i) {
			// Side pieces are pushed 1 px outward on both sides.
			drawImage(graphics, effectImages[1], left - 1, top + width2 * i,
					6);
			drawImage(graphics, effectImages[1], left + boxWidth - height2 + 1,
					top + width2 * i, 5);
		}
		graphics.setClip(left + width, top, boxWidth - (width << 1),
				boxHeight);
		for (int i = 0; i < boxWidth / width2 + 1; ++i) {
			drawImage(graphics, effectImages[1], left + width2 * i, top, 0);
			drawImage(graphics, effectImages[1], left + width2 * i, top
					+ boxHeight - height2, 1);
		}
		int width3 = effectImages[0].getWidth();
		int height3 = effectImages[0].getHeight();
		graphics.setClip(left, top, boxWidth, boxHeight);
		drawImage(graphics, effectImages[0], left, top, 0);
		drawImage(graphics, effectImages[0], left + boxWidth - width3, top, 2);
		drawImage(graphics, effectImages[0], left, top + boxHeight - height3, 1);
		drawImage(graphics, effectImages[0], left + boxWidth - width3, top + boxHeight
				- height3, 3);
		graphics
				.setClip(0, 0, GameCanvas.screenWidth,
						GameCanvas.screenHeight);
	}

	private void applyConfig(String key) {
		blocked = false;
		if (key.equals("true")) {
			blocked = true;
			for (int i = 0; i < eventQueue.size(); ++i) {
				String[] event = (String[]) eventQueue.elementAt(i);
				if (event != null) {
					int mapId = parseInt(event[1]);
					
					// helpLines is read with the eventQueue index, so it must have an entry for
					// every queued event.
					if (activeId == mapId
							&& !helpLines[i].equals("1")) {
						
						for (int m = 0; m < sprites.size(); m++) {
							Entity e = (Entity) sprites
									.elementAt(m);

							// Entities of type 0 are cast to Monster; any other class with type 0
							// would fail the cast.
							if (e.type == 0) {
								Monster mon = (Monster) e;
								if (mon.kind == 10) {
									mon.visible = false;
								}
							}
						}
					}
				}
			}
		}
	}
	private void resetState(int level) {
		hasUpdated = false;

		// A fresh party is built each reset; only the first member starts visible.
		party[0] = new Monster(0);
		party[1] = new Monster(1);
		party[2] = new Monster(2);
		party[0].visible = true;

		party[1].visible = false;
		party[2].visible = false;

		bestScores = new int[5];
		for (int i = 0; i < bestScores.length; ++i) {
			bestScores[i] = Integer.MAX_VALUE;
		}
		for (int j = 0; j < bulletList.size(); ++j) {
			Entity2 effect = (Entity2) bulletList.elementAt(j);
			effect.count = 0;
			effect.value = 0;
		}

		if (level >= 0) {
			// On a successful load the menu sprite is released and the saved script runs. If the
			// load fails the menu sprite is kept and "/b.ms" runs instead.
			hasUpdated = loadGame();
			if (hasUpdated) {
				if (mainMenuSprite != null) {
					mainMenuSprite.release();
					mainMenuSprite = null;
				}
				mainMenu = null;
				loadScript(currentScript);
			} else {
				loadScript("/b.ms");
			}
		} else {
			if (mainMenuSprite != null) {
				mainMenuSprite.release();
				mainMenuSprite = null;
			}
			mainMenu = null;
			loadScript("/b.ms");
		}
		isRunning = true;
		
		// Reads "st" as it stands after the script load above.
		if (getVariable("st") != 0) {
			loadMap("/mainmap.map", "/lit.png");
		}
		for (int i = 0; i < inventoryItems.size(); ++i) {
			InventoryItem item = (InventoryItem) inventoryItems
					.elementAt(i);
			// Takes the level of the first item matching the leader's state. With no match,
			// currentLevel keeps its previous value.
			if (item.itemId == party[0].state) {
				currentLevel = item.level;
				break;
			}
		}
		// sprites is not cleared here, so earlier entries remain ahead of the leader.
		sprites.addElement(party[0]);
	}
}
