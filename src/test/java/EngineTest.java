/*
 * Tests engine rules of the running game by building two small data files and calling the game's
 * classes through GameHarness reflection. start writes a .dat and an .act beside the shipped
 * resources, and cleanUp removes them. Most tests build a game object with make, call its methods
 * by name, and read fields back through num and box. The menu test runs on the display's event
 * thread, where the emulator delivers keys. The ACT bytes come from shorts, which packs each int
 * as a big-endian 16-bit value.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.app.util.MIDletSystemProperties;

/**
 * Rules the jobs rest on in DataTable (.dat layout), MapDataReader (.act layout), Entity's
 * animation stepping and boxes, Menu's keys, the E62's keys and the buffered map view. The game
 * reads resources only from its own class folder, so the two small files built here are written
 * there for the class's run.
 */
public class EngineTest {
	/**
	 * Started once in start and shared by every test; GameHarness allows only one game per JVM.
	 */
	static GameHarness game;
	/**
	 * Kept so cleanUp can delete exactly the files start wrote.
	 */
	static Path dat, act;

	/** .act: 2 regions; frame 0 with no boxes and a part turned by transform 5; frame 1 with
	 * both boxes; action 0 = frames 0,1,0, action 1 = frames 1,1. */
	static final byte[] ACT = shorts(
			2, 0, 0, 10, 20, 10, 0, 6, 4,
			2, 2, 0, 0, 0, 0, 0, 0, 0, 0, 0, -5, -20, 0, 1, 3, -7, 5,
			1, -4, -10, 8, 10, 4, -8, 12, 6, 1, 2, -8, 0,
			2, 3, 0, 1, 0, 2, 1, 1);

	@BeforeClass public static void start() throws Exception {
		game = GameHarness.start();
		// The folder on disk that holds /data/sprite.dat; the .dat goes into it and the .act into
		// its parent, the class-path root.
		Path data = Paths.get(EngineTest.class.getResource("/data/sprite.dat").toURI()).getParent();
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		// 5 columns, 2 rows, 3 fields of 1, 2 and 4 bytes; records; 2 skipped bytes; text.
		b.write(new byte[] {0, 5, 0, 2, 3, 1, 2, 4,
				5, 0x01, 0x2C, 0, 1, 0, 0,
				-1, (byte) 0xFF, 0x38, (byte) 0x80, 0, 0, 1,
				'x', ';'});
		// Entries split on ';' record by record: record 0 is 甲 and ab, record 1 is 乙 and an empty
		// entry.
		b.write("甲;ab;乙;".getBytes(StandardCharsets.UTF_8)); // record 1's column 1 left unfilled
		// Files.write returns the path it wrote, so dat holds the path to delete later.
		dat = Files.write(data.resolve("h2-engine.dat"), b.toByteArray());
		act = Files.write(data.getParent().resolve("h2-engine.act"), ACT);
	}

	/**
	 * deleteIfExists does not fail on a missing file, so cleanup still runs if start stopped after
	 * writing only one file.
	 */
	@AfterClass public static void cleanUp() throws Exception {
		Files.deleteIfExists(dat);
		Files.deleteIfExists(act);
	}

	@Test public void dataTableReadsSizedSignedFieldsAndRowMajorText() throws Exception {
		Object t = make("DataTable", "/h2-engine.dat");
		// Each field is read sign-extended at its own width: 0x012C is 300, the four bytes 00 01
		// 00 00 give 65536, 0xFF in one byte is -1, and 0xFF38 in two bytes is -200.
		int[] row0 = {5, 300, 65536}, row1 = {-1, -200, 0x80000001};
		for (int f = 0; f < 3; f++) {
			assertEquals("row 0 field " + f, row0[f], GameHarness.call(t, "readValue", 0, f));
			assertEquals("row 1 field " + f, row1[f], GameHarness.call(t, "readValue", 1, f));
		}
		// getString(text column, record); the text starts after the 2 skipped bytes.
		assertEquals("甲", GameHarness.call(t, "getString", 0, 0));
		assertEquals("ab", GameHarness.call(t, "getString", 1, 0));
		assertEquals("乙", GameHarness.call(t, "getString", 0, 1));
		assertEquals(0, GameHarness.call(t, "indexOf", "ab")); // the record, found in column 1
		// The search must pass record 1's empty text entry without failing before it returns -1.
		assertEquals(-1, GameHarness.call(t, "indexOf", "zz")); // past the unfilled entry
	}

	@Test public void mapDataReaderReadsSectionsInFileOrder() throws Exception {
		Object r = make("MapDataReader", (Object) ACT);
		// The counts follow the first short of each section: 2 regions of 4 shorts, 2 frames, then
		// 2 groups, each group given as a length and then its indices.
		Object[] regions = (Object[]) GameHarness.get(r, "regions");
		Object[] frames = (Object[]) GameHarness.get(r, "frames");
		Object[] groups = (Object[]) GameHarness.get(r, "groups");
		assertEquals(2, regions.length);
		assertEquals("10,0,6,4", box(regions[1]));
		assertEquals(2, frames.length);
		assertEquals("-4,-10,8,10", box(GameHarness.get(frames[1], "hitbox")));
		assertEquals("4,-8,12,6", box(GameHarness.get(frames[1], "attackBox")));
		int[][] parts = (int[][]) GameHarness.get(frames[0], "parts");
		assertEquals(2, parts.length);
		assertArrayEquals(new int[] {1, 3, -7, 5}, parts[1]);
		assertEquals(2, groups.length);
		assertArrayEquals(new int[] {0, 1, 0}, (int[]) GameHarness.get(groups[0], "indices"));
		assertArrayEquals(new int[] {1, 1}, (int[]) GameHarness.get(groups[1], "indices"));
	}

	@Test public void setAnimationKeepsTheRunningAnimationAndRestartsAnother() throws Exception {
		// Action 0 runs frames 0,1,0 and action 1 runs frames 1,1, so frameTotal is 3 or 2.
		Object e = entity();
		GameHarness.call(e, "setAnimation", 0);
		GameHarness.call(e, "advanceFrame");
		// Asking again for the running action keeps frame 1 rather than restarting; only a
		// different index resets frame to 0.
		GameHarness.call(e, "setAnimation", 0);
		assertEquals(1, num(e, "frame"));
		assertEquals(3, num(e, "frameTotal"));
		GameHarness.call(e, "setAnimation", 1);
		assertEquals(0, num(e, "frame"));
		assertEquals(2, num(e, "frameTotal"));
	}

	@Test public void advanceFrameWrapsToLoopFrameAndHoldsTheLastStep() throws Exception {
		Object e = entity();
		GameHarness.call(e, "setAnimation", 0);
		// The first two steps go from frame 0 to frame 2; after the last step the animation wraps
		// to loopFrame, so the steps are 1, 2, 1.
		GameHarness.set(e, "loopFrame", 1);
		int[] steps = new int[3];
		for (int i = 0; i < 3; i++) {
			GameHarness.call(e, "advanceFrame");
			steps[i] = num(e, "frame");
		}
		assertArrayEquals(new int[] {1, 2, 1}, steps);
		GameHarness.set(e, "loopFrame", 9); // past the end: the last step is held
		GameHarness.call(e, "advanceFrame");
		GameHarness.call(e, "advanceFrame");
		assertEquals(2, num(e, "frame"));
		// The value 9 is past the last step, so loopFrame is pulled back to 2 and the frame stays
		// on the last step.
		assertEquals(2, num(e, "loopFrame"));
	}

	@Test public void monsterEndsItsAttackWhenTheAnimationEnds() throws Exception {
		// advanceFrame runs Monster's own finishAnimation: an enemy's attack (aiState 7) ends.
		Object m = make("Monster");
		GameHarness.call(m, "loadSprite", "/pt.png", "/h2-engine.act", 1);
		GameHarness.set(m, "type", (byte) 1);
		GameHarness.set(m, "aiState", (byte) 7);
		// Action 1 has two steps: the first advance reaches the last step while the attack
		// continues, and the second ends the animation.
		GameHarness.call(m, "setAnimation", 1);
		GameHarness.call(m, "advanceFrame");
		assertEquals(7, num(m, "aiState"));
		GameHarness.call(m, "advanceFrame");
		assertEquals(0, num(m, "aiState"));
		assertEquals(0, num(m, "frame"));
	}

	@Test public void boxesAndPartsFollowTheCurrentFrame() throws Exception {
		Object e = entity();
		GameHarness.call(e, "setAnimation", 0);
		assertNull(GameHarness.call(e, "getHitbox"));
		assertNull(GameHarness.call(e, "getAttackBox"));
		// Frame 0 has all-zero boxes, so both boxes come back null; its part 1 places region 1
		// (6x4) at 3,-7, and transform 5 turns it to 4 wide and 6 tall.
		assertEquals("3,-7,4,6", box(GameHarness.call(e, "getRegion", 1))); // 6x4 clip turned
		GameHarness.call(e, "advanceFrame");
		assertEquals("-4,-10,8,10", box(GameHarness.call(e, "getHitbox")));
		assertEquals("4,-8,12,6", box(GameHarness.call(e, "getAttackBox")));
		// Frame 1's only part places region 1 at 2,-8 with no transform, so the box keeps its 6x4
		// size.
		assertEquals("2,-8,6,4", box(GameHarness.call(e, "getRegion", 0)));
	}

	@Test public void menuKeysMoveWrapSelectAndClose() throws Exception {
		Object menu = make("Menu", 0, 0, null, new String[] {"a", "b", "c"}, 0);
		game.onEventThread(() -> {
			assertTrue((Boolean) GameHarness.call(menu, "handleKey", 1)); // up from the top wraps
			assertEquals(2, num(menu, "selected"));
			GameHarness.call(menu, "handleKey", 2); // down from the bottom wraps
			assertEquals(0, num(menu, "selected"));
			GameHarness.call(menu, "handleKey", 2);
			assertEquals(1, num(menu, "selected"));
			// As the screen's confirm menu, row 1 ("cancel") closes it back to returnState.
			GameHarness.set(menu, "returnState", (byte) game.getInt("screenState"));
			// Installed as the sell-confirm menu, so confirming row 1 clears that field of the
			// screen.
			game.set("sellConfirmMenu", menu);
			assertTrue((Boolean) GameHarness.call(menu, "handleKey", 5));
			assertNull(game.get("sellConfirmMenu"));
			GameHarness.set(menu, "closable", false);
			assertTrue((Boolean) GameHarness.call(menu, "handleKey", 7));
			GameHarness.set(menu, "closable", true);
			assertFalse((Boolean) GameHarness.call(menu, "handleKey", 7));
		});
	}

	@Test public void theE62sQwertyLettersTypeTheKeypadDigits() {
		String platform = MIDletSystemProperties.getProperty("microedition.platform");
		// The old value is put back in finally, so no other test sees the E62 setting.
		MIDletSystemProperties.setProperty("microedition.platform", "NokiaE62");
		try {
			Class<?> canvas = game.gameClass("GameCanvas");
			assertEquals((int) '4', GameHarness.call(canvas, "mapKeyCode", (int) 'f'));
			assertEquals((int) '5', GameHarness.call(canvas, "mapKeyCode", (int) 'g')); // fire
		} finally {
			MIDletSystemProperties.setProperty("microedition.platform", platform);
		}
	}

	/** The buffered map view (Nokia handsets): tiles 1 red and 2 green, 0 empty; 5 columns of 16
	 * px under a 32 px view. */
	@Test public void tileMapViewDrawsEmptyCellsAtItsPlaceAndReachesTheEdge() throws Exception {
		Image tiles = Image.createImage(32, 16);
		Graphics g = tiles.getGraphics();
		g.setColor(0xFF0000);
		g.fillRect(0, 0, 16, 16);
		g.setColor(0x00FF00);
		g.fillRect(16, 0, 16, 16);
		Object view = make("TileMapView", 32, 16, 16);
		// One row, {1,0,1,1,2}, is 80 px wide, so with a 32 px view the scroll limit is 80 - 32 =
		// 48.
		GameHarness.call(view, "setMap", tiles, new byte[][] {{1, 0, 1, 1, 2}}, new byte[1][5]);
		Image shown = Image.createImage(48, 16);
		// Drawn at x 8: pixel 4 is left of the view and stays white, pixel 12 lies in column 0
		// (tile 1, red), and pixel 30 lies in column 1 (empty), which is painted black.
		GameHarness.call(view, "paint", shown.getGraphics(), 8, 0);
		assertEquals("left of x", 0xFFFFFF, GameHarness.pixel(shown, 4, 0));
		assertEquals(0xFF0000, GameHarness.pixel(shown, 12, 0));
		assertEquals("the empty cell", 0x000000, GameHarness.pixel(shown, 30, 0));
		GameHarness.call(view, "scrollBy", 25, 0);
		GameHarness.call(view, "scrollBy", 25, 0); // past the limit, 48
		// Two scrolls of 25 would reach 50; the value is clamped to 48.
		assertEquals(48, num(view, "scrollX"));
		GameHarness.call(view, "paint", shown.getGraphics(), 0, 0);
		// At scroll 48, pixel 31 shows map x 79, which is in column 4, tile 2 (green).
		assertEquals("the last column", 0x00FF00, GameHarness.pixel(shown, 31, 0));
	}

	static Object entity() throws Exception {
		return make("Entity", "/pt.png", "/h2-engine.act", 1);
	}

	/**
	 * Takes the first declared constructor with that many parameters and does not check types, so
	 * overloads with the same count depend on reflection's order; setAccessible lets it reach
	 * non-public constructors.
	 */
	static Object make(String name, Object... args) throws Exception {
		for (java.lang.reflect.Constructor<?> c : game.gameClass(name).getDeclaredConstructors()) {
			if (c.getParameterCount() == args.length) {
				c.setAccessible(true);
				return c.newInstance(args);
			}
		}
		throw new AssertionError("no constructor " + name + "/" + args.length);
	}

	/**
	 * Widens a byte, short or int field to int, so every assertion can compare plain ints.
	 */
	static int num(Object o, String field) {
		return ((Number) GameHarness.get(o, field)).intValue();
	}

	static String box(Object r) {
		// Formats a box as "x,y,width,height"; a null box stays null, so it can be compared with
		// assertNull.
		return r == null ? null : num(r, "x") + "," + num(r, "y") + "," + num(r, "width") + "," + num(r, "height");
	}

	static byte[] shorts(int... v) {
		byte[] b = new byte[v.length * 2];
		for (int i = 0; i < v.length; i++) {
			// Writes the high byte first; for example -5 becomes 0xFF, 0xFB, and bits above 16 are
			// dropped.
			b[2 * i] = (byte) (v[i] >> 8);
			b[2 * i + 1] = (byte) v[i];
		}
		return b;
	}
}
