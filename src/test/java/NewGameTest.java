import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * 开始游戏 with no save loads /script/b.ms into the field of /map/1.map; the hero walks
 * (and runs), the followers trail him, the HUD and the mini-map show. One game for the class; the
 * tests run in name order. The screen is 176x220; colours are those of the shipped placeholders.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class NewGameTest {
	static GameHarness game;
	static final int WALL = 0x8A7860, HERO = 0x3080FF, FOL1 = 0x30D060, FOL2 = 0xE0A020,
			HP = 0xE02020, MP = 0x2050E0, HATCH = 0xA0A0A0, LIT = 0x40A040, BOSS = 0xFF2020;
	static final int W = 176, H = 220, TILE = 16;

	@BeforeClass public static void start() {
		game = GameHarness.start();
		game.waitUntil("sound question", () -> state() == -1);
		game.tap(GameHarness.SOFT_RIGHT);
		game.waitUntil("title", () -> state() == 1);
		game.tap(GameHarness.FIRE); // the first key shows the menu, on 开始游戏
	}

	static int state() {
		return game.getInt("screenState");
	}

	static Object hero() {
		return member(0);
	}

	static Object member(int i) {
		return ((Object[]) game.get("party"))[i];
	}

	static int of(Object o, String field) {
		return ((Number) GameHarness.get(o, field)).intValue();
	}


	/** Magenta pixels (the map name's colour, smoothed) in the top right corner. */
	static int magenta(Image im) {
		int[] rgb = new int[45 * 24];
		im.getRGB(rgb, 0, 45, W - 45, 0, 45, 24);
		int n = 0;
		for (int p : rgb) {
			if ((p >> 16 & 0xFF) > 0xC0 && (p >> 8 & 0xFF) < 0x60 && (p & 0xFF) > 0xC0) {
				n++;
			}
		}
		return n;
	}

	/** Runs a script line the way a script runs it: queued, taken by the game loop. */
	static void run(String line) {
		Vector<Object> lines = (Vector<Object>) game.get("scriptLines");
		lines.addElement(line);
		game.waitUntil(line, lines::isEmpty);
		game.waitFrames(2);
	}

	/** Command 013: the leader to a tile, the camera reset and walked along with him. */
	static void place(int col, int row) {
		run("013" + col + "," + row + ",0");
		assertEquals(col * TILE, of(hero(), "worldX"));
		assertEquals(row * TILE, of(hero(), "worldY"));
	}

	/** Holds a key for n frames, then releases it and lets one frame pass. */
	static void hold(int key, int frames) {
		game.press(key);
		game.waitFrames(frames);
		game.release(key);
		game.waitFrames(2);
	}

	static boolean wall(int col, int row) {
		return (Byte) game.call("getFrontTile", col, row, 0) < 0;
	}

	/** 开始游戏 with no save: state 11, then 5 while b.ms runs one line a frame (the bar
	 * divides by the index of its 010 line, at least 2), then the field with the map name at the
	 * top right for 20 frames. */
	@Test public void a_newGameLoadsIntoField() {
		assertEquals(0, GameHarness.get(game.get("mainMenu"), "selected"));
		game.press(GameHarness.FIRE);
		game.waitUntil("loading", () -> state() != 1);
		game.release(GameHarness.FIRE);
		int first = state();
		assertTrue("state " + first, first == 11 || first == 5);
		game.waitUntil("script", () -> state() == 5 && game.getInt("enterGameLineIndex") > 0);
		int end = game.getInt("enterGameLineIndex");
		assertTrue(end >= 2);
		int start = game.getInt("frameCounter");
		Image bar = game.paintFrame();
		assertTrue("加载资源中 text", W * 14 - GameHarness.count(bar, 0, 0, H - 14, W, 14) > 50);
		game.waitUntil("field", () -> state() != 5);
		int frames = game.getInt("frameCounter") - start;
		assertTrue("one line a frame: " + frames + " frames for " + end + " lines", frames >= end - 1);
		assertEquals(2, state());
		assertEquals("试炼场", game.get("currentMapName"));
		// The name (magenta) shows through the opening wipe for 20 frames, then goes.
		int named = 0;
		for (int i = 0; i < 16; i++) {
			named = Math.max(named, magenta(game.shownFrame()));
			game.waitFrames(1);
		}
		assertTrue(named > 10);
		game.waitFrames(8);
		assertEquals(0, magenta(game.shownFrame()));
	}

	/** The map of command 002 is drawn (walls in the tileset's colour, floor black), the hero
	 * stands at the tile of command 013, and the followers shown by 018 walk the hero's path
	 * behind him. */
	@Test public void b_fieldMapHeroAndFollowers() {
		game.waitUntil("wipe over", () -> game.getInt("transitionMode") == 0);
		assertEquals(6 * TILE, of(hero(), "worldX"));
		assertEquals(7 * TILE, of(hero(), "worldY"));
		Image im = game.shownFrame();
		assertTrue(wall(0, 0) && wall(4, 3) && !wall(1, 1));
		assertEquals(WALL, GameHarness.pixel(im, 2, 2));
		assertEquals(WALL, GameHarness.pixel(im, 4 * TILE + 8, 3 * TILE + 8));
		assertEquals(0, GameHarness.pixel(im, TILE + 8, TILE + 8));
		assertTrue(GameHarness.count(im, HERO, 6 * TILE - 8, 7 * TILE - 30, 40, 45) > 50);

		assertTrue((Boolean) GameHarness.get(member(1), "visible"));
		assertTrue((Boolean) GameHarness.get(member(2), "visible"));
		game.press(GameHarness.DOWN);
		game.waitFrames(8);
		int x0 = of(hero(), "worldX"), x1 = of(member(1), "worldX"), x2 = of(member(2), "worldX");
		int y0 = of(hero(), "worldY"), y1 = of(member(1), "worldY"), y2 = of(member(2), "worldY");
		Image walking = game.shownFrame();
		game.release(GameHarness.DOWN);
		game.waitFrames(2);
		assertTrue(x0 == x1 && x0 == x2);
		assertTrue(y0 + " " + y1 + " " + y2, y0 > y1 && y1 > y2 && y2 > 7 * TILE);
		assertTrue(GameHarness.count(walking, FOL1, 0, 0, W, H) > 0);
		assertTrue(GameHarness.count(walking, FOL2, 0, 0, W, H) > 0);
		// A follower hidden by 018 stays where it is.
		run("0182,1");
		int hidden = of(member(2), "worldY");
		hold(GameHarness.UP, 4);
		assertTrue(of(member(1), "worldY") < y1);
		assertEquals(hidden, of(member(2), "worldY"));
		run("0182,0");
	}

	/** Arrows and 2/4/6/8 move the hero by his speed while held (one set of key flags);
	 * release stops him; two taps of left or right within 8 frames make him run (speed 13), one
	 * tap does not. */
	@Test public void c_walkAndRun() {
		place(6, 8);
		int[] keys = {GameHarness.DOWN, GameHarness.UP, GameHarness.RIGHT, GameHarness.LEFT,
				'8', '2', '6', '4'};
		int[][] dirs = {{0, 1}, {0, -1}, {1, 0}, {-1, 0}, {0, 1}, {0, -1}, {1, 0}, {-1, 0}};
		for (int k = 0; k < keys.length; k++) {
			int x = of(hero(), "worldX"), y = of(hero(), "worldY");
			game.press(keys[k]);
			game.waitFrames(3);
			boolean held = (Boolean) GameHarness.get(game.gameClass("GameCanvas"),
					dirs[k][0] != 0 ? (dirs[k][0] > 0 ? "keyRight" : "keyLeft")
							: (dirs[k][1] > 0 ? "keyDown" : "keyUp"));
			game.release(keys[k]);
			game.waitFrames(9); // let one tap's run window pass
			int dx = of(hero(), "worldX") - x, dy = of(hero(), "worldY") - y;
			assertTrue("key " + k + " held", held);
			int along = dx * dirs[k][0] + dy * dirs[k][1], across = dx * dirs[k][1] + dy * dirs[k][0];
			assertTrue("key " + k + ": " + dx + "," + dy, along >= 8 && across == 0);
			assertEquals(0, (dx + dy) % 4);
			assertFalse((Boolean) game.get("running"));
		}
		int x = of(hero(), "worldX");
		game.waitFrames(3);
		assertEquals(x, of(hero(), "worldX"));

		place(6, 8);
		game.tap(GameHarness.RIGHT);
		game.press(GameHarness.RIGHT);
		game.waitFrames(3);
		boolean running = (Boolean) game.get("running");
		x = of(hero(), "worldX");
		game.waitFrames(3);
		int ran = of(hero(), "worldX") - x, speed = of(hero(), "moveSpeed");
		game.release(GameHarness.RIGHT);
		game.waitFrames(2);
		assertTrue(running);
		assertEquals(13, speed);
		assertTrue("ran " + ran, ran >= 26 && ran % 13 == 0);
		assertFalse((Boolean) game.get("running"));
		assertEquals(4, of(hero(), "moveSpeed"));
	}

	/** HP and MP orbs fill in proportion from the bottom; rage and experience bars fill
	 * from the left; the key slots show the cool-down hatching after skill 1; the points panel
	 * sits at the top. */
	@Test public void d_hud() {
		place(6, 8);
		Object hero = hero();
		int maxHp = of(hero, "maxHp"), maxMp = of(hero, "maxMp");
		GameHarness.set(hero, "hp", maxHp);
		GameHarness.set(hero, "mp", maxMp);
		Image full = game.paintFrame();
		assertEquals(HP, GameHarness.pixel(full, 15, 182));
		assertEquals(MP, GameHarness.pixel(full, 150, 182));
		assertEquals(0x303030, GameHarness.pixel(full, 60, 14));
		GameHarness.set(hero, "hp", maxHp / 2);
		GameHarness.set(hero, "mp", maxMp / 4);
		Image part = game.paintFrame();
		assertNotEquals(HP, GameHarness.pixel(part, 15, 194));
		assertEquals(HP, GameHarness.pixel(part, 15, 198));
		assertNotEquals(MP, GameHarness.pixel(part, 150, 204));
		assertEquals(MP, GameHarness.pixel(part, 150, 208));

		game.set("rage", 0);
		game.set("earnedExperience", 0);
		Image empty = game.paintFrame();
		game.set("rage", 50);
		game.set("earnedExperience", 250);
		Image half = game.paintFrame();
		for (int y : new int[] {210, 216}) { // rage bar, experience bar (90 px wide from x 43)
			assertNotEquals(GameHarness.pixel(empty, 50, y), GameHarness.pixel(half, 50, y));
			assertEquals(GameHarness.pixel(empty, 120, y), GameHarness.pixel(half, 120, y));
		}
		game.set("rage", 0);
		game.set("earnedExperience", 0);

		assertEquals(0, GameHarness.count(empty, HATCH, 40, 188, 88, 19));
		game.tap('1');
		Image cooling = game.paintFrame();
		assertTrue(GameHarness.count(cooling, HATCH, 42, 188, 19, 19) > 20);
		assertEquals(0, GameHarness.count(cooling, HATCH, 64, 188, 19, 19));
		GameHarness.set(hero, "hp", maxHp);
		GameHarness.set(hero, "mp", maxMp);
		game.waitUntil("skill over", () -> of(hero(), "aiState") < 2);
	}

	/** After a new game (062) the mini-map shows at the top right with the boss-area
	 * marker; key 0 hides it and shows it again. */
	@Test public void e_miniMapToggles() {
		assertTrue((Boolean) game.get("miniMapShown"));
		Image shown = game.paintFrame();
		assertTrue(GameHarness.count(shown, LIT, 128, 0, 48, 40) > 100);
		assertTrue(GameHarness.count(shown, BOSS, 128, 0, 48, 40) > 10);
		game.tap('0');
		Image hidden = game.paintFrame();
		assertEquals(0, GameHarness.count(hidden, LIT, 128, 0, 48, 40));
		assertEquals(0, GameHarness.count(hidden, BOSS, 128, 0, 48, 40));
		game.tap('0');
		assertTrue(GameHarness.count(game.paintFrame(), LIT, 128, 0, 48, 40) > 100);
	}

	/** Rule: a tile with a negative id blocks; the hero stops one step short of it. */
	@Test public void f_wallsBlock() {
		place(6, 7);
		assertTrue(wall(6, 4));
		hold(GameHarness.UP, 12);
		int y = of(hero(), "worldY");
		assertEquals(5 * TILE, y);
		assertFalse(wall(6, y / TILE));
		assertTrue(wall(6, (y - 4) / TILE));
	}

	/** Rule: the camera scrolls past the dead zone and stops within one step of each map edge,
	 * after which the hero walks on over the screen up to the border wall. */
	@Test public void g_cameraStopsAtMapEdges() {
		int mapW = 30 * TILE, mapH = 30 * TILE, step = 4;
		place(8, 2);
		hold(GameHarness.LEFT, 30);
		hold(GameHarness.UP, 8);
		assertEquals(0, game.getInt("cameraX"));
		assertEquals(0, game.getInt("cameraY"));
		assertEquals(WALL, GameHarness.pixel(game.paintFrame(), 4, 60));

		place(14, 26);
		assertEquals(0, of(hero(), "screenX") - of(hero(), "worldX") - game.getInt("cameraX"));
		int cam = game.getInt("cameraX");
		assertTrue(cam > W - mapW + step);
		hold(GameHarness.RIGHT, 70);
		cam = game.getInt("cameraX");
		assertTrue("camera " + cam, cam > W - mapW - step && cam <= W - mapW + step);
		assertTrue(of(hero(), "screenX") > W / 5 * 3);
		hold(GameHarness.DOWN, 12);
		int camY = game.getInt("cameraY");
		assertTrue("camera " + camY, camY > H - mapH - step && camY <= H - mapH + step);
		assertTrue(wall(of(hero(), "worldX") / TILE, (of(hero(), "worldY") + step) / TILE));
		Image edge = game.paintFrame();
		assertEquals(WALL, GameHarness.pixel(edge, W - 4, 60));
	}

	/** Rule: the loading bar ends at the 010 line: 100% there (not before) starts the wipe that
	 * opens the field, and keys wait for it. */
	@Test public void h_loadingBarEndsAt010() {
		// As a trigger tile runs its script: b.ms again, which places the hero at (6, 7). The bar
		// is painted each frame, and this test paints it too: it runs the script again in the
		// rare case that none of its own paints fell on the 010 line's frame.
		boolean end = false;
		for (int run = 0; run < 3 && !end; run++) {
			game.waitUntil("wipe over", () -> game.getInt("transitionMode") == 0);
			game.call("loadScript", (Object) "/b.ms");
			int last = game.getInt("enterGameLineIndex");
			game.waitUntil("loading", () -> state() == 5);
			while (state() == 5) {
				int tick = game.getInt("scriptLineIndex");
				game.paintFrame();
				if (state() == 5 && game.getInt("scriptLineIndex") == tick) {
					assertEquals("bar at line " + tick + " of " + last, tick == last ? 2 : 0,
							game.getInt("transitionMode"));
					end |= tick == last;
				}
			}
		}
		assertTrue(end);
		assertEquals(2, state());
		assertEquals(2, game.getInt("transitionMode"));
		assertTrue(game.getInt("transitionOffset") < 0);
		game.press(GameHarness.RIGHT);
		game.waitFrames(2);
		game.release(GameHarness.RIGHT);
		assertEquals(6 * TILE, of(hero(), "worldX"));
		game.waitUntil("wipe over", () -> game.getInt("transitionMode") == 0);
		hold(GameHarness.RIGHT, 2);
		assertTrue(of(hero(), "worldX") > 6 * TILE);
	}

	/** Rule: the HUD divides by the hero's maximum HP and MP and by the key slots' cool-downs
	 * (skill.dat rows 1-4, column 3): all above 0 on the shipped data, so a field frame draws the
	 * HUD to its last piece, the MP orb. */
	@Test public void i_hudDivisorsAboveZero() {
		assertTrue(of(hero(), "maxHp") > 0);
		assertTrue(of(hero(), "maxMp") > 0);
		for (int v : (int[]) game.get("skillCooldownLengths")) {
			assertTrue(v > 0);
		}
		assertEquals(MP, GameHarness.pixel(game.paintFrame(), 150, 214));
	}
}
