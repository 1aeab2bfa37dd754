import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/**
 * The game starts as MicroEmulator starts it (logos, the sound question, the title with
 * its main menu), opens and closes help and about, and 退出游戏 ends the MIDlet. One game for the
 * class; the tests run in name order, each going on from where the one before left the title.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StartTest {
	static GameHarness game;
	/** Placeholder colours of the shipped content: logo1.png, the mainMenu pointer, the selected
	 * menu row, the rB31/rB32 scroll bar pieces. */
	static final int LOGO = 0x808080, POINTER = 0xFFD040, ROW = 0x3060C0, BAR_CAP = 0x6B4A2B,
			BAR_MID = 0xA07030;

	@BeforeClass public static void start() {
		game = GameHarness.start();
	}

	static int state() {
		return game.getInt("screenState");
	}


	/** Pixels inside the rectangle that differ from the background colour (text is smoothed). */
	static int ink(Image im, int background, int x, int y, int w, int h) {
		return w * h - GameHarness.count(im, background, x, y, w, h);
	}

	static Object menu() {
		return game.get("mainMenu");
	}

	static int selected() {
		return (Integer) GameHarness.get(menu(), "selected");
	}

	/** Moves the title menu to the row (it does not wrap). */
	static void moveTo(int row) {
		assertEquals(1, state());
		for (int i = 0; i < 5 && selected() != row; i++) {
			game.tap(selected() < row ? GameHarness.DOWN : GameHarness.UP);
		}
		assertEquals(row, selected());
	}

	/** The constructor loads the tables and queues a.ms; the logo shows on white (keys do
	 * nothing there), then the sound question comes. */
	@Test public void a_startShowsLogoThenSoundQuestion() {
		assertEquals(0, state());
		game.waitFrames(1);
		Image logo = game.shownFrame();
		assertEquals(0xFFFFFF, GameHarness.pixel(logo, 2, 2));
		assertEquals(LOGO, GameHarness.pixel(logo, 88, 110));
		game.tap(GameHarness.FIRE);
		game.tap(GameHarness.SOFT_LEFT);
		assertEquals(0, state());
		for (String table : new String[] {"Monster", "InventoryItem", "LevelConfig", "ItemStats"}) {
			assertNotNull(table, GameHarness.get(game.gameClass(table), "table"));
		}
		game.waitUntil("sound question", () -> state() != 0);
		assertEquals(-1, state());
		assertFalse((Boolean) game.get("musicOn"));
		// a.ms has run behind the logo: the variables the engine reads are declared.
		Vector<?> vars = (Vector<?>) game.get("scriptVariables");
		StringBuilder names = new StringBuilder();
		for (Object v : vars) {
			names.append(GameHarness.get(v, "name")).append(' ');
		}
		assertTrue(names.toString(), names.toString().startsWith("st gs ms gut wr buy money rnd box sp "));
		// The question is drawn in white on black, in the middle and along the soft keys.
		game.waitFrames(1);
		Image q = game.shownFrame();
		assertTrue(ink(q, 0, 40, 100, 96, 20) > 20);
		assertTrue(ink(q, 0, 0, 190, 30, 30) > 5);
		assertTrue(ink(q, 0, 146, 190, 30, 30) > 5);
	}

	/** Left soft key = music on, right = off, fire keeps what is set; other keys wait; each
	 * answer builds the main menu (state 1). */
	@Test public void b_soundQuestionSetsMusicAndOpensTitle() {
		assertEquals(-1, state());
		game.tap(GameHarness.DOWN);
		assertEquals(-1, state());
		game.tap(GameHarness.SOFT_LEFT);
		assertEquals(1, state());
		assertTrue((Boolean) game.get("musicOn"));
		assertNotNull(menu());

		game.set("screenState", (byte) -1);
		game.tap(GameHarness.SOFT_RIGHT);
		assertEquals(1, state());
		assertFalse((Boolean) game.get("musicOn"));

		for (boolean music : new boolean[] {true, false}) {
			game.set("screenState", (byte) -1);
			game.set("musicOn", music);
			game.tap(GameHarness.FIRE);
			assertEquals(1, state());
			assertEquals(music, game.get("musicOn"));
		}
	}

	/** The title shows no menu until the first key, which only shows it; up/down (and 2/8)
	 * move the selection and the pointer sprite takes the row's animation; left/right and back do
	 * nothing. */
	@Test public void c_mainMenuFirstKeyThenUpDownMovePointer() {
		assertEquals(1, state());
		Image title = game.paintFrame();
		assertEquals(0, GameHarness.count(title, POINTER, 0, 120, 176, 100));
		assertEquals(0, GameHarness.count(title, ROW, 0, 120, 176, 100));

		game.tap(GameHarness.DOWN);
		assertEquals(0, selected());
		Image shown = game.paintFrame();
		assertTrue(GameHarness.count(shown, POINTER, 0, 120, 176, 100) > 0);
		assertTrue(GameHarness.count(shown, ROW, 0, 120, 176, 100) > 0);

		int[] keys = {GameHarness.DOWN, '8', GameHarness.DOWN, GameHarness.UP, '2', '2', '2', '2'};
		int[] rows = {1, 2, 3, 2, 1, 0, 0, 0};
		Object pointer = game.get("mainMenuSprite");
		for (int i = 0; i < keys.length; i++) {
			game.tap(keys[i]);
			assertEquals("key " + i, rows[i], selected());
			game.paintFrame();
			assertEquals("pointer animation after key " + i, rows[i], GameHarness.get(pointer, "action"));
		}
		game.tap(GameHarness.DOWN);
		for (int key : new int[] {GameHarness.LEFT, GameHarness.RIGHT, GameHarness.SOFT_RIGHT}) {
			game.tap(key);
			assertEquals(1, state());
			assertEquals(1, selected());
		}
		assertTrue(GameHarness.count(game.paintFrame(), ROW, 0, 120, 176, 100) > 0);
	}

	static final int PAGE = 0xFBEECE;

	/** 游戏帮助 opens the help page (state 17) with its text and scroll bar; up/down (and
	 * 2/8) scroll; the right soft key or fire goes back to the title. 游戏关于 opens the about page
	 * (state 6) and closes the same way. */
	@Test public void d_helpAndAboutOpenScrollAndClose() {
		moveTo(2);
		game.tap(GameHarness.FIRE);
		assertEquals(17, state());
		Object help = game.get("helpPageScroll");
		Image top = game.paintFrame();
		assertTrue("help text", ink(top, PAGE, 3, 22, 140, 180) > 1000);
		assertTrue("scroll bar", GameHarness.count(top, BAR_MID, 150, 20, 26, 190) > 0
				&& GameHarness.count(top, BAR_CAP, 150, 20, 26, 190) > 0);
		int[] keys = {GameHarness.DOWN, '8', GameHarness.UP, '2', '2'};
		int[] rows = {1, 2, 1, 0, 0};
		for (int i = 0; i < keys.length; i++) {
			game.tap(keys[i]);
			game.paintFrame();
			assertEquals("key " + i, rows[i], GameHarness.get(help, "scrollIndex"));
		}
		game.tap(GameHarness.DOWN);
		Image scrolled = game.paintFrame();
		assertNotEquals(ink(top, PAGE, 3, 22, 140, 16), ink(scrolled, PAGE, 3, 22, 140, 16));
		game.tap(GameHarness.SOFT_RIGHT);
		assertEquals(1, state());
		assertNull(game.get("helpPageScroll"));
		game.tap(GameHarness.FIRE);
		assertEquals(17, state());
		game.tap(GameHarness.FIRE);
		assertEquals(1, state());

		moveTo(3);
		game.tap(GameHarness.FIRE);
		assertEquals(6, state());
		assertTrue("about text", ink(game.paintFrame(), PAGE, 3, 22, 140, 80) > 500);
		game.tap(GameHarness.DOWN);
		game.tap(GameHarness.UP);
		assertEquals(6, state());
		game.tap(GameHarness.SOFT_RIGHT);
		assertEquals(1, state());
		assertNull(game.get("creditsScroll"));
		game.tap(GameHarness.FIRE);
		assertEquals(6, state());
		game.tap(GameHarness.FIRE);
		assertEquals(1, state());
		assertEquals(3, selected());
	}

	/** 退出游戏 ends the MIDlet: MicroEmulator drops its context (notifyDestroyed). */
	@Test public void e_exitEndsMidlet() {
		assertNotNull(MIDletBridge.getMIDletContext(game.midlet));
		moveTo(4);
		game.press(GameHarness.FIRE);
		Class<?> midlet = game.gameClass("GameMidlet");
		game.waitUntil("exit", () -> GameHarness.get(midlet, "instance") == null);
		assertNull(MIDletBridge.getMIDletContext(game.midlet));
	}
}
