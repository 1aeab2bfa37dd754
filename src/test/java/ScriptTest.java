/*
 * Drives the whole game from a single static GameHarness, started once, by tapping keys, waiting
 * frames and reading or writing the screen's fields by name, to check the script interpreter end
 * to end. Most tests first reach a quiet field on map 1, then queue raw script lines into the live
 * scriptLines vector through run, and assert on variables, dialog panels, message boxes, sprites
 * and painted pixels. Game state carries over from test to test, so every helper waits for an idle
 * queue or a quiet field before acting. Tests that need no line run in between hold the screen's
 * monitor or use onEventThread.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Scripts in play from a new game, through the shipped content on map 1: talk to 老者 (dialogs,
 * message boxes, conditions), the 驿卒's world map, the trigger to map 50 and its locked battle,
 * the two chests and the 说书人's cut-scene. Then the rules they rest on: conditions, argument
 * parsing, the skip to 005, the queue's pause, resume and controls, the fade and the pan at once.
 */
public class ScriptTest {
	/**
	 * Tile size in pixels. Script positions are built from it, so 4 * T turns tile column 4 into
	 * world x 64.
	 */
	static final int T = 16;
	/**
	 * Shared by every test and helper. Anything a test leaves changed, such as a variable, the map
	 * or the camera, is what the next test starts from.
	 */
	static GameHarness game;

	@BeforeClass public static void newGame() {
		game = GameHarness.start();
		// logos, the sound question, the title's first key, then 开始游戏
		while (state() != 11 && state() != 5 && state() != 2) {
			if (state() == -1 || state() == 1) {
				game.tap(GameHarness.FIRE);
			}
			game.waitFrames(1);
		}
		// Waiting for an empty queue as well as state 2 keeps an opening script from running into
		// the first test.
		game.waitUntil("the field", () -> state() == 2 && lines().isEmpty());
	}

	// ---- jobs ---------------------------------------------------------------------------------

	@Test public void talkingToAnNpcShowsItsDialogThenItsMessageBox() {
		onMap1();
		// Builds "01364,112,1". The 006 resets t5n to 0 first, so the first-talk branch is taken.
		run("006t5n,0", "013" + 4 * T + "," + 7 * T + ",1");      // right of 老者 at tile (3,7)
		game.tap(GameHarness.FIRE);
		Object panel = waitPanel("老者");
		Object[] items = (Object[]) GameHarness.get(panel, "items");
		assertTrue(items.length >= 2);
		// Reads one exact packed RGB value 8 px in from the right and 10 px up from the bottom
		// while the panel is up.
		assertEquals(16510670, GameHarness.pixel(game.paintFrame(), game.screen.getWidth() - 8,
				game.screen.getHeight() - 10));
		game.tap(GameHarness.FIRE);                               // completes line 1
		assertTrue(finished(items[0]));
		assertFalse(finished(items[1]));
		game.tap(GameHarness.FIRE);                               // completes line 2
		assertTrue(finished(items[1]));
		// After both lines are typed, the panel still holds the queue.
		assertEquals(1, game.getInt("scriptPaused"));
		// The panel stays in messageQueue across several taps, so the loop taps until it is gone,
		// not a fixed number of times.
		while (messages().contains(panel)) {                      // moves on, then closes it
			game.tap(GameHarness.FIRE);
		}
		Object second = waitPanel("老者");                          // the script resumed
		while (messages().contains(second)) {
			game.tap(GameHarness.FIRE);
		}
		Object box = waitBox("记下了：说书人、驿卒、宝箱、机关。");
		game.waitFrames(3);
		// openHeight grows over frames. A value above 1 three frames after the box appears shows
		// it animating open rather than appearing whole.
		assertTrue("growing open", ((Number) GameHarness.get(box, "openHeight")).intValue() > 1);
		game.tap(GameHarness.FIRE);                               // an untimed box: dismissed
		game.waitUntil("the rest of npc5a.ms", () -> lines().isEmpty() && boxes().isEmpty());
		assertEquals(1, variable("t5n"));
		assertTrue(messages().isEmpty());                         // 023 ended it before branch 2
	}

	@Test public void conditionsChainAndVariablesPickTheSecondTalk() {
		onMap1();
		run("006t5n,1", "013" + 4 * T + "," + 7 * T + ",1");
		game.tap(GameHarness.FIRE);
		Object panel = waitPanel("老者");
		assertTrue(text(panel).startsWith("又见面了"));             // 004t5n=0 skipped to 005
		while (messages().contains(panel)) {
			game.tap(GameHarness.FIRE);
		}
		Object box = waitBox("老者捋了捋胡子。");                       // 019, 011 /npc5b.ms
		assertEquals(2, variable("t5n"));
		// Fire is held down, not tapped. While it is still held, frameCount must already have
		// reached duration - 1.
		game.press(GameHarness.FIRE);                             // jumps to its end
		assertTrue(((Number) GameHarness.get(box, "frameCount")).intValue()
				>= ((Number) GameHarness.get(box, "duration")).intValue() - 1);
		game.release(GameHarness.FIRE);
		game.waitUntil("the timed box closing", () -> boxes().isEmpty());
		assertTrue(lines().isEmpty());
	}

	@Test public void aTriggerChangesMapsAndALockedBattleHidesTheExit() {
		onMap1();
		run("013" + 13 * T + "," + 12 * T + ",1");                 // on trigger t5go
		assertTrue("the /pt hint over the hero", hasColour(game.paintFrame(), 0xFFFF00));
		// Fire stays down until the load state 5 appears, and is released only after that.
		game.press(GameHarness.FIRE);
		game.waitUntil("loading", () -> state() == 5);
		game.release(GameHarness.FIRE);
		game.waitUntil("map 50", () -> state() == 2 && lines().isEmpty());
		assertEquals(50, game.getInt("currentMapId"));
		waitBox("打败山贼，出口才会出现！");
		game.waitUntil("the box", () -> boxes().isEmpty());
		// The exit is the first Monster of kind 10 and the foe the first of type 1.
		Object exit = sprite(10), foe = firstOfType(1);
		assertFalse(visible(exit));
		run("013" + 16 * T + "," + 16 * T + ",1");                 // on trigger w5back
		game.press(GameHarness.FIRE);
		// Three frames of fire on w5back are meant to leave the map unchanged while the foe lives.
		game.waitFrames(3);
		game.release(GameHarness.FIRE);
		assertEquals("no exit while locked", 50, game.getInt("currentMapId"));
		assertTrue(lines().isEmpty());
		// Zeroing hp and calling onSpriteKilled on the event thread ends the battle without
		// fighting it. The exit's visible flag must then be set.
		GameHarness.set(foe, "hp", 0);
		game.onEventThread(() -> game.call("onSpriteKilled", foe));
		assertTrue(visible(exit));
		game.press(GameHarness.FIRE);
		game.waitUntil("back to map 1", () -> state() == 5);
		game.release(GameHarness.FIRE);
		game.waitUntil("map 1", () -> state() == 2 && lines().isEmpty());
		assertEquals(1, game.getInt("currentMapId"));
	}

	@Test public void theWorldMapPicksAPlaceOrCancels() {
		onMap1();
		run("013" + 11 * T + "," + 3 * T + ",1");                  // right of the 驿卒 at (10,3)
		Object hero = ((Object[]) game.get("party"))[0];
		openWorldMap();
		assertEquals(1, variable("wr"));
		assertEquals("炼狱森林", GameHarness.get(hero, "speechText"));
		assertTrue("the bubble of /bk0.png", hasColour(game.paintFrame(), 0xFFFFF0));
		game.tap(GameHarness.DOWN);
		assertEquals(2, variable("wr"));
		assertEquals("雷霆殿", GameHarness.get(hero, "speechText"));
		game.tap(GameHarness.UP);
		game.tap(GameHarness.UP);
		// wr goes 1, then 2 on DOWN, then 1 and 5 on two UPs. UP from the first place lands on the
		// last.
		assertEquals("wraps", 5, variable("wr"));
		assertEquals("炼魂大陆", GameHarness.get(hero, "speechText"));
		game.tap(GameHarness.SOFT_RIGHT);
		assertEquals(2, state());
		assertEquals(0, variable("wr"));
		// SOFT_RIGHT has already left the world map and zeroed wr. The script then goes on to its
		// refusal box.
		waitBox("那就下次吧。");
		game.waitUntil("the end of wm5.ms", () -> lines().isEmpty() && boxes().isEmpty());
		openWorldMap();
		game.tap(GameHarness.DOWN);
		game.tap(GameHarness.FIRE);
		waitBox("那里还去不了，先回试炼场吧。");
		game.waitUntil("back on map 1", () -> state() == 2 && lines().isEmpty());
		// The hero ends within 4 px of x 176, the tile column of the return spot.
		assertEquals(11 * T, ((Number) GameHarness.get(hero, "worldX")).intValue(), 4);
		assertNotNull("w5back.ms adds the 驿卒 again", game.npc("npc5b"));
	}

	@Test public void chestsGiveTheirRewardsOnceAndWantTheirKey() {
		onMap1();
		run("013" + 6 * T + "," + 11 * T + ",1");                  // right of chest 2 at (5,11)
		assertEquals(4, ((Number) GameHarness.get(focused(), "type")).intValue());
		// Chest 2 is tried before chest 1, so it must refuse for want of the key.
		assertEquals(Arrays.asList("缺少铜钥匙"), openChest());
		run("013" + 3 * T + "," + 11 * T + ",1");                  // right of chest 1 at (2,11)
		assertEquals(Arrays.asList("获得金钱100", "获得铜钥匙"), openChest());
		assertEquals(1, ((Number) GameHarness.get(focused(), "heading")).intValue());
		// A second fire at an opened chest yields only the empty message, so rewards are given
		// once.
		assertEquals(Arrays.asList("箱子已空"), openChest());
		run("013" + 6 * T + "," + 11 * T + ",1");
		assertEquals(Arrays.asList("使用铜钥匙", "获得小还丹", "获得回气散"), openChest());
	}

	@Test public void theTellersCutSceneRunsToItsEnd() {
		onMap1();
		run("013" + 11 * T + "," + 7 * T + ",1");                  // left of the 说书人 at (12,7)
		Object child = game.npc("npc5d"), teller = game.npc("npc5c");
		int childX = ((Number) GameHarness.get(child, "worldX")).intValue();
		game.tap(GameHarness.FIRE);
		game.waitUntil("the caption band (068)", () -> state() == 15);
		game.tap(GameHarness.SOFT_RIGHT);
		game.waitUntil("the band skipped", () -> state() == 2);
		game.waitUntil("the letterbox (034)", () -> game.getInt("letterboxState") == 1);
		game.waitUntil("the pan (027)", () -> game.getInt("scriptPaused") == 1
				&& (Boolean) game.get("panning"));
		// The expected camera x centres column 12. On a 240 px wide screen, 240 / 16 / 2 = 7 with
		// integer division, so panX = -(12 - 7) * 16 = -80.
		int panX = -(12 - game.screen.getWidth() / T / 2) * T;
		game.waitUntil("the pan's end", () -> !(Boolean) game.get("panning"));
		assertEquals(panX, game.getInt("cameraX"), 8);
		game.waitUntil("the child's move (012)", () -> messages().size() > 0);
		// Checked only once the next dialog shows. By then the 012 move has put the child exactly
		// 24 px to the right.
		assertEquals(childX + 24, ((Number) GameHarness.get(child, "worldX")).intValue());
		assertEquals(1, ((Number) GameHarness.get(teller, "heading")).intValue());   // 028
		assertEquals("说书人", GameHarness.get(messages().get(0), "title"));
		while (!messages().isEmpty()) {
			game.tap(GameHarness.FIRE);
		}
		game.waitUntil("the effect (037)", () -> (Boolean) GameHarness.get(teller, "hasEffect"));
		game.waitUntil("the centred sprite (033)", () -> game.get("centerSprite") != null);
		game.waitUntil("its removal", () -> game.get("centerSprite") == null);
		game.waitUntil("white (035)", () -> game.getInt("screenFillColor") == 0xFFFFFF);
		game.waitUntil("snow (032)", () -> game.getInt("weatherState") == 1
				&& ((Vector<?>) game.get("snowFlakes")).size() > 0);
		game.waitUntil("the wipe closing (029)", () -> game.getInt("transitionMode") == 1);
		game.waitUntil("the wipe opening", () -> game.getInt("transitionMode") == 2);
		game.waitUntil("the fade (055)", () -> (Boolean) game.get("fadeActive"));
		game.waitUntil("the fade's end", () -> !(Boolean) game.get("fadeActive"));
		game.waitUntil("waypoints (040)", () -> ((Vector<?>) GameHarness.get(child, "waypoints")).size() == 2);
		game.waitUntil("the second band", () -> state() == 15);
		// By the second band the child has walked its 040 waypoints, so it is no longer at the 012
		// spot.
		assertTrue("walked during a 012", ((Number) GameHarness.get(child, "worldX")).intValue() != childX + 24);
		game.tap(GameHarness.SOFT_RIGHT);
		game.waitUntil("the credits (041)", () -> state() == 25);
		game.waitUntil("the end", () -> state() == 2 && lines().isEmpty());
		assertEquals(0, game.getInt("scriptPaused"));
		assertEquals(0, game.getInt("letterboxState"));
	}

	// ---- rules --------------------------------------------------------------------------------

	@Test public void conditionsCompareByTheFirstOperatorFound() {
		run("006t5n,3");
		// t5n is 3 here. "nosuch=0" holds because an unknown variable compares as 0, and "t5n>-1"
		// shows a negative operand parses.
		String[] holds = {"t5n<4", "t5n=3", "t5n>2", "t5n!2", "nosuch=0", "t5n>-1"};
		// A condition with no operator, or an empty one, fails. "t5n!=2" fails even though 3
		// differs from 2: the split happens at the first operator, the !, and leaves "=2" as the
		// operand.
		String[] fails = {"t5n<3", "t5n=4", "t5n>3", "t5n!3", "t5n", "", "t5n!=2"};
		for (String c : holds) {
			assertEquals(c, true, call("evalCondition", c));
		}
		for (String c : fails) {
			assertEquals(c, false, call("evalCondition", c));
		}
		// The flag is put back to 0 afterwards, since the game and its variables are shared with
		// later tests.
		call("setVariableFlag", "ms", 2);
		assertEquals("ms compares its flag", true, call("evalCondition", "ms=2"));
		call("setVariableFlag", "ms", 0);
	}

	@Test public void argumentsAreCommaSeparatedAfterTheCode() {
		// After the three-character code "057", arguments 1 to 4 are "1a", "-5", "" and "x".
		// Asking for 5 gives null, and as an int an empty or missing argument gives 0, a
		// non-number -1.
		String line = "0571a,-5,,x";
		assertEquals("1a", call("getArgument", line, 1));
		assertEquals("", call("getArgument", line, 3));
		assertNull(call("getArgument", line, 5));
		assertEquals(-5, call("getIntArgument", line, 2));
		assertEquals("empty", 0, call("getIntArgument", line, 3));
		assertEquals("not a number", -1, call("getIntArgument", line, 4));
		assertEquals("missing", 0, call("getIntArgument", line, 9));
	}

	@Test public void aFalse004SkipsToTheFirst005() {
		// The false 004t5n=9 skips 006t5n,7 and 004t5n=1 up to the first 005. Then 004t5n=0 holds
		// and 006t5n,5 runs, leaving 5.
		run("006t5n,0", "004t5n=9", "006t5n,7", "004t5n=1", "005", "004t5n=0", "006t5n,5", "005");
		assertEquals("no nesting: the inner 005 ends the skip", 5, variable("t5n"));
		// With no 005 after the false test, 006t5n,1 never runs and t5n keeps 5.
		run("004t5n=9", "006t5n,1");
		assertEquals("no 005: the rest is dropped", 5, variable("t5n"));
	}

	@Test public void aPausingCommandHoldsTheQueueUntilDismissed() {
		run("006t5n,0");
		// The lines are added directly rather than through run, because run waits for an empty
		// queue, which the box holds off until it is dismissed.
		lines().addAll(Arrays.asList("016p,-1", "006t5n,5"));
		waitBox("p");
		game.waitFrames(3);
		assertEquals(0, variable("t5n"));
		assertEquals(1, game.getInt("scriptPaused"));
		game.tap(GameHarness.FIRE);
		game.waitUntil("the queue resumed", () -> lines().isEmpty());
		assertEquals(5, variable("t5n"));
	}

	@Test public void command019RunsMoreLinesAnd023EmptiesTheQueue() {
		// 023 empties the queue, so the 006t5n,2 behind it never runs.
		run("006t5n,1", "023", "006t5n,2");
		assertEquals(1, variable("t5n"));
		lines().addAll(Arrays.asList("0192", "016a,-1", "006t5n,9", "016b,-1"));
		waitBox("a");
		// When box "a" is first seen, the 006t5n,9 after it has already run.
		assertEquals("run in the tick of the 019", 9, variable("t5n"));
		game.tap(GameHarness.FIRE);
		waitBox("b");
		game.tap(GameHarness.FIRE);
		game.waitUntil("the queue done", () -> lines().isEmpty() && boxes().isEmpty());
	}

	@Test public void theQueueRunsOnOneThreadAtATime() throws InterruptedException {
		run("006t5n,0");
		// The game thread needs this same monitor to run a script line. Holding it for 300 ms
		// therefore keeps the new line queued but unexecuted until the block exits.
		synchronized (game.screen) {          // as a key closing a dialog runs it
			lines().add("006t5n,4");
			Thread.sleep(300);
			assertEquals("the game thread waits", 0, variable("t5n"));
		}
		game.waitUntil("then runs it", () -> variable("t5n") == 4);
	}

	@Test public void aFadeStartsBlackAndEndsAfterItsFrames() {
		onMap1();
		run("006t5n,0");
		// Added directly so the check of t5n can happen while the 055 still holds the queue.
		lines().addAll(Arrays.asList("05510", "006t5n,6"));
		game.waitUntil("the fade", () -> (Boolean) game.get("fadeActive"));
		// The sampled point is the HP orb in the bottom-left corner, a spot that is lit once the
		// fade has ended.
		int x = 8, y = game.screen.getHeight() - 8;               // the HP orb
		int dark = GameHarness.pixel(game.paintFrame(), x, y);
		assertEquals(0, variable("t5n"));
		game.waitUntil("its end", () -> !(Boolean) game.get("fadeActive"));
		game.waitUntil("the script going on", () -> lines().isEmpty());
		assertEquals(6, variable("t5n"));
		int clear = GameHarness.pixel(game.paintFrame(), x, y);
		// Compares red channels. If the clear red is 192, the faded red must be under 48.
		assertTrue(Integer.toHexString(dark), (dark >> 16) < (clear >> 16) / 4);
	}

	@Test public void aPanAtOnceStopsOnTheTargetRowOfTilesTallerThanWide() {
		onMap1();
		Class<?> screen = game.screen.getClass();
		int x = game.getInt("cameraX"), y = game.getInt("cameraY");
		// On a 320 px high screen, 320 / 32 / 2 = 5 rows, so the expected camera y is -(20 - 5) *
		// 32 = -480.
		int rows = game.screen.getHeight() / 32 / 2;               // half a screen of 32 px rows
		synchronized (game.screen) {                              // no script line runs meanwhile
			game.onEventThread(() -> {                            // nor a paint
				// tileHeight is static and is set to 32 only for the 027 call, then set back to T.
				// The monitor and the event thread keep any line or paint from seeing the
				// temporary value.
				GameHarness.set(screen, "tileHeight", 32);
				call("startScroll", 12, 20, 6, 1);                // 027 with sync 1
				GameHarness.set(screen, "tileHeight", T);
			});
		}
		assertEquals(-(20 - rows) * 32, game.getInt("cameraY"), 6);
		// Scrolls the camera back by the difference, so later tests start from the camera this
		// test found.
		game.onEventThread(() -> call("scrollCamera", x - game.getInt("cameraX"),
				y - game.getInt("cameraY")));
	}

	// ---- helpers ------------------------------------------------------------------------------

	static int state() {
		return game.getInt("screenState");
	}

	@SuppressWarnings("unchecked")
	static Vector<Object> lines() {
		// Returns the game's own vector, so adding to it queues lines straight into the
		// interpreter.
		return (Vector<Object>) game.get("scriptLines");
	}

	@SuppressWarnings("unchecked")
	static Vector<Object> messages() {
		return (Vector<Object>) game.get("messageQueue");
	}

	@SuppressWarnings("unchecked")
	static Vector<Object> boxes() {
		// The box queue is a static field of the MessageBox class, not of the screen.
		return (Vector<Object>) GameHarness.get(game.gameClass("MessageBox"), "queue");
	}

	static Vector<?> sprites() {
		return (Vector<?>) game.get("sprites");
	}

	/** Queues script lines at once and waits until the game has run them all. */
	static void run(String... script) {
		// Waiting for idle first keeps new lines from mixing with a script still running. The
		// final frame lets the last line's effects settle before the caller asserts.
		game.waitUntil("an idle queue", () -> lines().isEmpty());
		lines().addAll(Arrays.asList(script));
		game.waitUntil("the lines run", () -> lines().isEmpty());
		game.waitFrames(1);
	}

	/** Back on map 1 in the field, through the shipped return script. */
	static void onMap1() {
		// Keys act only when the field shows no script, box, dialog, pause or wipe.
		game.waitUntil("a quiet field", () -> state() == 2 && lines().isEmpty() && boxes().isEmpty()
				&& messages().isEmpty() && game.getInt("scriptPaused") == 0
				&& game.getInt("transitionMode") == 0);                 // no wipe: keys work
		// The return script runs only when the hero is on another map.
		if (game.getInt("currentMapId") != 1) {
			run("011/w5back.ms");
			game.waitUntil("map 1", () -> state() == 2 && lines().isEmpty());
		}
	}

	static Object call(String method, Object... args) {
		return game.call(method, args);
	}

	static int variable(String name) {
		return (Integer) call("getVariable", name);
	}

	static Object waitPanel(String speaker) {
		// Only the head of messageQueue is checked, so a dialog queued behind another is not
		// found.
		game.waitUntil("a dialog of " + speaker, () -> messages().size() > 0
				&& speaker.equals(GameHarness.get(messages().get(0), "title")));
		return messages().get(0);
	}

	static Object waitBox(String text) {
		game.waitUntil("the message " + text, () -> boxes().size() > 0
				&& text.equals(GameHarness.get(boxes().get(0), "text")));
		return boxes().get(0);
	}

	static boolean finished(Object typewriter) {
		return (Boolean) GameHarness.get(typewriter, "finished");
	}

	static String text(Object panel) {
		StringBuilder b = new StringBuilder();
		for (Object t : (Object[]) GameHarness.get(panel, "items")) {
			b.append((String) GameHarness.get(t, "text"));
		}
		return b.toString();
	}

	static void openWorldMap() {
		game.tap(GameHarness.FIRE);
		Object panel = waitPanel("驿卒");
		while (messages().contains(panel)) {
			game.tap(GameHarness.FIRE);
		}
		game.waitUntil("the world map", () -> state() == 9);
	}

	/** Fire at the chest in reach; the message boxes it queues, in order. */
	static List<String> openChest() {
		List<String> seen = new ArrayList<>();
		game.tap(GameHarness.FIRE);
		game.waitUntil("the chest's messages", () -> {
			if (boxes().isEmpty()) {
				return !seen.isEmpty();
			}
			String t = (String) GameHarness.get(boxes().get(0), "text");
			if (seen.isEmpty() || !seen.get(seen.size() - 1).equals(t)) {
				seen.add(t);
			}
			return false;
		});
		return seen;
	}

	static Object focused() {
		int i = game.getInt("focusedActorIndex");
		// A negative index means no actor is in reach, and the test fails here.
		assertTrue("an actor in reach", i >= 0);
		return sprites().get(i);
	}

	static boolean isMonster(Object o) {
		// Matches the exact class name only, so subclasses of Monster are not counted.
		return o.getClass().getName().equals("Monster");
	}

	/**
	 * The first Monster in sprite order whose kind matches. A missing one fails the test rather
	 * than returning null.
	 */
	static Object sprite(int kind) {
		for (Object o : sprites()) {
			if (isMonster(o) && ((Number) GameHarness.get(o, "kind")).intValue() == kind) {
				return o;
			}
		}
		throw new AssertionError("no sprite of kind " + kind);
	}

	static Object firstOfType(int type) {
		for (Object o : sprites()) {
			if (isMonster(o) && ((Number) GameHarness.get(o, "type")).intValue() == type) {
				return o;
			}
		}
		throw new AssertionError("no sprite of type " + type);
	}

	/** A map-object or 057 actor by its image. */
	static boolean visible(Object monster) {
		return (Boolean) GameHarness.get(monster, "visible");
	}

	static boolean hasColour(Image image, int rgb) {
		int[] px = new int[image.getWidth() * image.getHeight()];
		// Copies the whole frame into ARGB ints. Masking off alpha makes the match exact on the 24
		// colour bits alone.
		image.getRGB(px, 0, image.getWidth(), 0, 0, image.getWidth(), image.getHeight());
		for (int p : px) {
			if ((p & 0xFFFFFF) == rgb) {
				return true;
			}
		}
		return false;
	}
}
