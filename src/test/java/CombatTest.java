import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Combat in one new game: the arena /map/6.map is reached through the trigger under the
 * signpost on map 1 (b6go). Tests that need a calm field hold the enemy AI with the script wait
 * flag scriptPaused (the AI block of run() skips while it is 1).
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CombatTest {
	/**
	 * Static so every test acts on the same game; nothing restarts it between tests.
	 */
	static GameHarness game;
	static final int FIRE = GameHarness.FIRE;

	/**
	 * screenState -1 is the sound question and 1 the title; from the title, FIRE, UP and FIRE lead
	 * to the field, screenState 2.
	 */
	@BeforeClass public static void start() {
		game = GameHarness.start();
		game.waitUntil("title", () -> game.getInt("screenState") == -1 || game.getInt("screenState") == 1);
		if (game.getInt("screenState") == -1) {
			game.tap(FIRE); // the sound question: music stays off
		}
		game.waitUntil("title", () -> game.getInt("screenState") == 1);
		game.tap(FIRE);
		game.tap(GameHarness.UP);
		game.tap(FIRE);
		game.waitUntil("field", () -> game.getInt("screenState") == 2);
		settle();
	}

	/**
	 * Tiles are 16 px, so the walks go 320 px right, 240 down and 80 left: from (6,7) that is
	 * (26,7), then (26,22), then (21,22).
	 */
	@Test public void a_signpostTriggerOpensTheArenaWithEnemiesFromAllThreeSources() {
		// walk from the start tile (6,7) to the trigger at (21,22): right, down past the walls, left
		walk(GameHarness.RIGHT, 20 * 16);
		walk(GameHarness.DOWN, 15 * 16);
		walk(GameHarness.LEFT, 5 * 16);
		// FIRE is held until the map id turns 6, so the trigger cannot miss a short tap.
		game.press(FIRE);
		game.waitUntil("arena", () -> game.getInt("currentMapId") == 6);
		game.release(FIRE);
		settle();
		assertEquals("/66a.ms", game.get("currentScript"));
		assertEquals(2, var("sp"));
		// the map object, 003 and 064's two
		assertEquals(4, enemies().size());
		assertEquals(4, game.getInt("aliveCount"));
		assertFalse("021 hides the exit", (Boolean) GameHarness.get(kind(10), "visible"));
	}

	/**
	 * The first tap starts the swing (aiState 7); each later tap waits until the swing reaches
	 * step 3 (step 4 before the last) and raises comboStage to 1, 2, then 3. A tap then a hold of
	 * LEFT makes the hero run, and FIRE while running is the dash, aiState 8.
	 */
	@Test public void b_fireSwingsAndChainsFourStagesAndDashesWhileRunning() {
		calm();
		Object hero = hero();
		game.tap(FIRE);
		assertEquals(7, num(hero, "aiState"));
		for (int stage = 1; stage <= 3; stage++) {
			int from = stage == 3 ? 4 : 3;
			game.waitUntil("frame " + from, () -> num(hero, "frame") >= from);
			game.tap(FIRE);
			assertEquals(stage, ((Number) game.get("comboStage")).intValue());
		}
		idle();
		game.tap(GameHarness.LEFT);
		game.press(GameHarness.LEFT);
		try {
			game.waitUntil("running", () -> (Boolean) game.get("running"));
			game.tap(FIRE);
			assertEquals(8, num(hero, "aiState"));
		} finally {
			// Released in finally so a failed check does not leave the hero walking into the next
			// test.
			game.release(GameHarness.LEFT);
		}
		idle();
	}

	/**
	 * Each case sets one field, calls startAttack directly on the event thread, then resets all
	 * three fields so the next case starts from a hero who could attack.
	 */
	@Test public void c_fireIsRefusedWhileAirborneHurtOrDead() {
		calm();
		Object hero = hero();
		String[][] cases = {{"heightOffset", "-8"}, {"aiState", "2"}, {"defeated", "true"}};
		for (String[] c : cases) {
			game.onEventThread(() -> {
				setField(hero, c[0], c[1]);
				game.call("startAttack", 0);
				assertNotEquals(c[0], 7, num(hero, "aiState"));
				GameHarness.set(hero, "heightOffset", 0);
				GameHarness.set(hero, "aiState", (byte) 0);
				GameHarness.set(hero, "defeated", false);
			});
		}
	}

	/**
	 * Holding '1' keeps the spin going; the cool-down read one frame later must lie in 31 to 40.
	 */
	@Test public void d_skillsCostMpSetTheirCoolDownShownOnTheHudAndAreIgnoredMeanwhile() {
		calm();
		Object hero = hero();
		int mp = num(hero, "mp");
		game.press('1');
		game.waitFrames(1);
		assertEquals(9, num(hero, "aiState"));
		assertEquals("skill.dat row 1 field 5", mp - 10, num(hero, "mp"));
		int[] cool = (int[]) game.get("skillCooldowns");
		assertTrue(cool[0] > 30 && cool[0] <= 40);
		game.waitFrames(10);
		assertEquals("the spin goes on while 1 is held", 9, num(hero, "aiState"));
		// hatching in slot 1 of the HUD: grey lines inside the bar rectangle (an empty bar is a
		// 19 px line, 76 px for the four slots)
		int grey = countColour(game.shownFrame(), 0xA0A0A0);
		game.release('1');
		assertTrue("hatching " + grey, grey > 120);
		idle();
		game.tap('3');
		assertEquals(10, num(hero, "aiState"));
		// The two skills cost 30 together: 10 for skill 1, so 20 for skill 3.
		assertEquals(mp - 30, num(hero, "mp"));
		game.waitUntil("jump", () -> num(hero, "heightOffset") < 0);
		idle();
		assertEquals(0, num(hero, "heightOffset"));
		assertTrue(cool[1] > 0);
		game.tap('3');
		assertEquals("ignored while cooling down", 0, num(hero, "aiState"));
		assertEquals(mp - 30, num(hero, "mp"));
	}

	/**
	 * The bar list is emptied first so its first entry is this hit; entry [1] is the number shown.
	 */
	@Test public void e_heroHitsHurtTheEnemyShowItsBarAndEnemiesHitBack() {
		calm();
		Object hero = hero();
		Object foe = inFront(enemies().get(0));
		int rage = ((Number) game.get("rage")).intValue();
		Vector<?> numbers = (Vector<?>) GameHarness.get(foe, "hpBarSegments");
		numbers.clear();
		game.tap(FIRE);
		game.waitUntil("hit", () -> !numbers.isEmpty());
		int dealt = ((int[]) numbers.get(0))[1];
		// With attack 30 and defence 10 the hit shows 20, or 40 on a crit.
		int damage = num(hero, "attackPower") - num(foe, "defense");
		assertTrue("damage or a crit: " + dealt, dealt == damage || dealt == 2 * damage);
		assertEquals(2, num(foe, "aiState"));
		int gained = ((Number) game.get("rage")).intValue() - rage;
		assertTrue("rage: 5 a hit, and a swing can land twice: " + gained, gained == 5 || gained == 10);
		game.waitFrames(2);
		assertEquals("name plate (bar10) over the hit enemy", 0x503020, GameHarness.pixel(game.shownFrame(), 2, 7));
		idle();
		// the enemy AI (run) chases and attacks in range: the hero loses attack - defence
		int heroHp = num(hero, "hp");
		List<Object> foes = enemies();
		// Releasing the wait flag lets the enemy AI run; any enemy may land the blow, so the loss
		// is checked against each one.
		game.set("scriptPaused", 0);
		game.waitUntil("an enemy hit", () -> num(hero, "hp") < heroHp);
		int lost = heroHp - num(hero, "hp");
		boolean matches = false;
		for (Object f : foes) {
			matches |= lost == num(f, "attackPower") - num(hero, "defense");
		}
		assertTrue("lost " + lost, matches);
	}

	/**
	 * The spike is found by its sprite.dat row name; the hero stands 6 px to its left to spring
	 * it.
	 */
	@Test public void f_trapsHurtOrSlowOnContactAndTheSpikeBreaksAfterThreeHits() {
		calm();
		Object hero = hero();
		Object spike = kind(kindOf("b6spike"));
		int trapHp = num(spike, "hp");
		moveHeroTo(num(spike, "worldX") - 6, num(spike, "worldY"));
		game.waitUntil("the spike springs and knocks the hero", () -> num(hero, "aiState") >= 2);
		idle();
		moveHeroTo(num(spike, "worldX") - 30, num(spike, "worldY"));
		game.tap(FIRE);
		game.waitUntil("hit", () -> num(spike, "hp") < trapHp);
		assertEquals("20 a hit", trapHp - 20, num(spike, "hp"));
		// Up to three more swings, stopping once the spike leaves the sprite list.
		for (int i = 0; i < 3 && sprites().contains(spike); i++) {
			idle();
			game.tap(FIRE);
			game.waitFrames(8);
		}
		assertTrue(num(spike, "hp") <= 0);
		game.waitUntil("broken and removed", () -> !sprites().contains(spike));
		Object mud = kind(kindOf("b6mud"));
		// DOWN is held so the hero moves across the mud, where moveSpeed drops to 2.
		moveHeroTo(num(mud, "worldX"), num(mud, "worldY"));
		game.press(GameHarness.DOWN);
		game.waitFrames(3);
		assertEquals("slowed on the mud", 2, num(hero, "moveSpeed"));
		game.release(GameHarness.DOWN);
	}

	/**
	 * The experience of the wave is summed before killAll, since dead enemies drop out of
	 * enemies().
	 */
	@Test public void g_deathsDropAndGiveExperienceAndTheLastOfEachWaveMovesTheStageOn() {
		calm();
		int exp = game.getInt("earnedExperience");
		int reward = 0;
		// wave 1: four enemies
		for (Object foe : enemies()) {
			reward += num(foe, "experience");
		}
		killAll();
		assertEquals(exp + reward, game.getInt("earnedExperience"));
		assertTrue("a drop", countSprites("Projectile") > 0);
		// sp counts the waves left: 2 on entry, 1 after wave 1, 0 after wave 2.
		assertEquals(1, var("sp"));
		// the wave script reruns: 064's two enemies (003 and the map object spawn no more once the
		// area is cleared); the cleared area shows its exit
		game.set("scriptPaused", 0);
		game.waitUntil("wave 2", () -> enemies().size() == 2);
		settle();
		assertTrue((Boolean) GameHarness.get(kind(10), "visible"));
		calm();
		killAll();
		assertEquals(0, var("sp"));
		assertTrue("results", (Boolean) game.get("gameOver"));
	}

	/**
	 * Runs test g itself when the results are not up, so h also passes on its own.
	 */
	@Test public void h_resultsPanelCountsUpAndTheWonArenaRaisesTheLeaderToLevel2AndTheHeroReturnsToTheCourier() {
		if (!(Boolean) game.get("gameOver")) {
			g_deathsDropAndGiveExperienceAndTheLastOfEachWaveMovesTheStageOn();
		}
		Object hero = hero();
		int exp = game.getInt("earnedExperience");
		int maxHp = num(hero, "maxHp");
		game.waitFrames(12);
		// the panel (gameMenu action 0) slid in from the right and stopped by the screen centre
		assertEquals(0, game.getInt("rewardSpeed"));
		assertTrue(game.getInt("rewardX") < game.screen.getWidth() / 2 + 5);
		assertTrue("counting up", game.getInt("experienceTally") < exp);
		closeResults(exp);
		assertFalse((Boolean) game.get("gameOver"));
		assertNotNull("66b.ms adds the 驿卒 again", game.npc("npc5b"));
		int level = num(hero, "level");
		assertTrue("043: level 2 or more with the experience left", level >= 2);
		// Each level adds 95 to maxHp, the same step test m checks for applyGrowth.
		assertEquals(maxHp + level * 95, num(hero, "maxHp"));
	}

	/**
	 * Rage starts at 95 and one hit adds 5, reaching 100; the foe gets 500 hp so it survives the
	 * hit.
	 */
	@Test public void i_fullRageFlashesThenFireStartsTheSpecialMoveAndTheBarDrains() {
		toArena();
		calm();
		Object hero = hero();
		game.set("rage", 95);
		Object foe = inFront(enemies().get(0));
		GameHarness.set(foe, "hp", 500);
		game.tap(FIRE);
		game.waitUntil("full", () -> (Boolean) game.get("rageFull"));
		assertEquals(100, ((Number) game.get("rage")).intValue());
		idle();
		// FIRE with full rage starts the flash and then the special move, aiState 16.
		game.press(FIRE);
		game.waitUntil("black and white flash", () -> (Boolean) game.get("screenFlashActive"));
		game.release(FIRE);
		game.waitUntil("special move", () -> num(hero, "aiState") == 16);
		game.waitFrames(20);
		assertTrue(((Number) game.get("rage")).intValue() < 100);
		assertFalse((Boolean) game.get("rageFull"));
		idle();
	}

	/**
	 * The hero has 1 hp; the foe placed 24 px to +X is turned to heading 3, odd and so facing left
	 * toward the hero, and put into attack state 7, so its blow kills.
	 */
	@Test public void j_aFallenHeroSeesTheResultsAndRevivesWith1HpOnMap1() {
		toArena();
		calm();
		Object hero = hero();
		int level = num(hero, "level");
		GameHarness.set(hero, "hp", 1);
		Object foe = inFront(enemies().get(0));
		game.onEventThread(() -> {
			GameHarness.set(foe, "heading", (byte) 3);
			GameHarness.set(foe, "aiState", (byte) 7); // what the AI's attack mode does in range
		});
		game.waitUntil("fallen", () -> (Boolean) game.get("gameOver"));
		assertEquals(0, num(hero, "hp"));
		assertEquals(6, num(hero, "aiState"));
		game.waitFrames(12);
		closeResults(game.getInt("earnedExperience"));
		assertEquals(1, num(hero, "hp"));
		assertFalse((Boolean) GameHarness.get(hero, "defeated"));
		assertEquals("no level without the win", level, num(hero, "level"));
	}

	// ---- rules ----------------------------------------------------------------------------

	@Test public void k_damageIsAttackMinusDefenceAtLeast1AndACritDoublesIt() {
		// Defence 5 is below the attack, 200 above it: with 200 the damage is max(1, attack - 200)
		// = 1, and 2 with criticalChance 100, which always crits.
		toArena();
		calm();
		Object hero = hero();
		Object foe = inFront(enemies().get(0));
		int[] cases = {5, 200}; // defence: normal, above the attack
		for (int def : cases) {
			for (int crit : new int[] {0, 100}) {
				GameHarness.set(foe, "defense", def);
				GameHarness.set(foe, "hp", 1000);
				GameHarness.set(hero, "criticalChance", crit);
				Vector<?> numbers = (Vector<?>) GameHarness.get(foe, "hpBarSegments");
				numbers.clear();
				game.tap(FIRE);
				game.waitUntil("hit", () -> !numbers.isEmpty());
				int d = Math.max(1, num(hero, "attackPower") - def) * (crit == 100 ? 2 : 1);
				assertEquals("def " + def + " crit " + crit, d, ((int[]) numbers.get(0))[1]);
				idle();
				// inFront again because the hit knocks the foe back.
				inFront(foe);
			}
		}
		// criticalChance goes back to 20 for the tests that follow.
		GameHarness.set(hero, "criticalChance", 20);
	}

	/**
	 * With sp already 0 the last death neither queues the wave script nor opens the results, so
	 * scriptLines stays empty.
	 */
	@Test public void l_anSpOfZeroNeitherRerunsTheWaveNorShowsResults() {
		toArena();
		calm();
		game.call("setVariable", (Object) "sp", 0);
		killAll();
		assertEquals(0, var("sp"));
		assertFalse((Boolean) game.get("gameOver"));
		assertTrue(((Vector<?>) game.get("scriptLines")).isEmpty());
	}

	/**
	 * Needed experience is (L*L + 5) * 13 - 20: level 2 gives 9 * 13 - 20 = 97.
	 */
	@Test public void m_experienceCurveIs13TimesLSquaredPlus5Minus20AndGrowthAddsFixedStats() {
		// A fresh Monster from Monster(0), outside the sprite list, so the shared game is not
		// touched.
		Object m = monster();
		int[] need = new int[4];
		for (int l = 0; l < 4; l++) {
			GameHarness.set(m, "level", l);
			need[l] = (Integer) game.call("experienceNeeded", m);
		}
		assertEquals("[45, 58, 97, 162]", java.util.Arrays.toString(need));
		GameHarness.set(m, "level", 0);
		GameHarness.set(m, "experience", 10);
		int hp = num(m, "maxHp"), atk = num(m, "attackPower");
		// Growing by 3 from level 0 adds 3 * 95 hp and 3 * 65 attack, keeps the 10 experience and
		// fills hp.
		game.call("applyGrowth", m, 3);
		assertEquals(3, num(m, "level"));
		assertEquals("left over", 10, num(m, "experience"));
		assertEquals(hp + 3 * 95, num(m, "maxHp"));
		assertEquals(num(m, "maxHp"), num(m, "hp"));
		assertEquals(atk + 3 * 65, num(m, "attackPower"));
	}

	/** The followers replay the leader's frames two steps late, in the combo stage of the moment. */
	@Test public void n_theFollowersReplayEveryComboStageWithoutBreakingThePaint() {
		// Both followers are made visible so they replay the combo; System.out is captured because
		// paint reports what it catches by printing.
		toArena();
		calm();
		Object hero = hero();
		Object party = game.get("party");
		for (int i = 1; i < 3; i++) {
			GameHarness.set(java.lang.reflect.Array.get(party, i), "visible", true);
		}
		game.waitFrames(3);
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed, true));
		try {
			game.tap(FIRE);
			for (int stage = 1; stage <= 3; stage++) {
				int last = stage == 3 ? 4 : 3;
				game.waitUntil("frame " + last, () -> num(hero, "frame") >= last);
				game.waitFrames(2); // the followers, two steps behind, get the last frame twice
				game.tap(FIRE);
			}
			idle();
			game.waitFrames(3);
		} finally {
			// Restores System.out and hides the followers even when a wait fails.
			System.setOut(out);
			calm();
		}
		// what paint throws, it catches and reports with this line
		assertFalse("paint threw: " + printed, printed.toString().contains("0000000000000000"));
	}

	// ---- helpers --------------------------------------------------------------------------

	static Object monster() {
		// Takes the first one-argument constructor and calls it with 0.
		for (java.lang.reflect.Constructor<?> c : game.gameClass("Monster").getDeclaredConstructors()) {
			if (c.getParameterCount() == 1) {
				try {
					return c.newInstance(0);
				} catch (Exception e) {
					throw new AssertionError(e);
				}
			}
		}
		throw new AssertionError("no Monster(int)");
	}

	/** Fire completes the tallies, then (still held) closes the panel: back on map 1. */
	static void closeResults(int exp) {
		game.set("scriptPaused", 0);
		game.press(FIRE);
		game.waitUntil("tallies complete", () -> game.getInt("experienceTally") == exp);
		game.waitUntil("closed", () -> !(Boolean) game.get("gameOver"));
		game.release(FIRE);
		game.waitUntil("map 1", () -> game.getInt("currentMapId") == 1);
		settle();
	}

	/**
	 * Re-enters only when off map 6 or with no enemies left; command 036 refills the party and
	 * b6go.ms is loaded directly instead of walking to the trigger.
	 */
	static void toArena() {
		if (game.getInt("currentMapId") != 6 || enemies().isEmpty()) {
			game.set("scriptPaused", 0);
			game.call("executeCommand", (Object) "036"); // HP and MP back to full
			game.call("loadScript", (Object) "/b6go.ms");
			game.waitUntil("arena", () -> game.getInt("currentMapId") == 6);
			settle();
		}
	}

	/** Waits for the field with no script running, the hero idle. */
	static void settle() {
		// The field is settled when screenState is 2, no transition runs and no script lines are
		// queued.
		game.waitUntil("field", () -> game.getInt("screenState") == 2 && game.getInt("transitionMode") == 0
				&& ((Vector<?>) game.get("scriptLines")).isEmpty());
		game.waitFrames(3);
	}

	/** Holds the enemy AI, hides the followers (they copy the hero's swings) and lets the hero stand. */
	static void calm() {
		// Followers' trails are cleared; index 0 is the hero, who stays visible.
		Object party = game.get("party");
		for (int i = 0; i < 3; i++) {
			Object member = java.lang.reflect.Array.get(party, i);
			((Vector<?>) GameHarness.get(member, "trail")).clear();
			if (i > 0) {
				GameHarness.set(member, "visible", false);
			}
		}
		game.call("resetInputFlags");
		game.set("scriptPaused", 1);
		game.set("rage", 0); // fire swings instead of starting the special move
		game.set("rageFull", false);
		// Enemies already attacking are put back to state 0 so none lands a blow after the hold.
		for (Object foe : enemies()) {
			GameHarness.set(foe, "aiState", (byte) 0);
		}
		idle();
	}

	static void idle() {
		// Idle means aiState 0 and heightOffset 0, that is standing on the ground.
		game.waitUntil("hero idle", () -> num(hero(), "aiState") == 0 && num(hero(), "heightOffset") == 0);
		game.waitFrames(1);
	}

	static void killAll() {
		// enemies() is read again each pass; a killed enemy is defeated and drops out, so the loop
		// ends.
		while (!enemies().isEmpty()) {
			kill(enemies().get(0));
		}
	}

	/**
	 * At hp 1 any hit kills, since damage is at least 1.
	 */
	static void kill(Object foe) {
		inFront(foe);
		GameHarness.set(foe, "hp", 1);
		game.tap(FIRE);
		game.waitUntil("dead", () -> num(foe, "hp") == 0);
		idle();
	}

	/** Places the enemy just in front of the idle hero, who faces +X. */
	static Object inFront(Object foe) {
		// Heading 2 is even, facing +X; the enemy goes 24 px ahead on the same row and on the
		// ground.
		Object hero = hero();
		game.onEventThread(() -> {
			GameHarness.set(hero, "heading", (byte) 2);
			GameHarness.set(foe, "worldX", num(hero, "worldX") + 24);
			GameHarness.set(foe, "worldY", num(hero, "worldY"));
			GameHarness.set(foe, "heightOffset", 0);
			GameHarness.set(foe, "aiState", (byte) 0);
		});
		game.waitFrames(1);
		return foe;
	}

	static void moveHeroTo(int x, int y) {
		Object hero = hero();
		// screenX and screenY move by the same delta as the world position, keeping the drawn hero
		// in step with the new spot.
		game.onEventThread(() -> {
			int dx = x - num(hero, "worldX"), dy = y - num(hero, "worldY");
			GameHarness.set(hero, "worldX", x);
			GameHarness.set(hero, "worldY", y);
			GameHarness.set(hero, "screenX", num(hero, "screenX") + dx);
			GameHarness.set(hero, "screenY", num(hero, "screenY") + dy);
			GameHarness.set(hero, "heading", (byte) 2);
		});
		game.waitFrames(2);
	}

	static void walk(int key, int px) {
		Object hero = hero();
		// LEFT and RIGHT measure worldX; UP and DOWN measure worldY.
		boolean x = key == GameHarness.LEFT || key == GameHarness.RIGHT;
		int from = num(hero, x ? "worldX" : "worldY");
		game.press(key);
		game.waitUntil("walked", () -> Math.abs(num(hero, x ? "worldX" : "worldY") - from) >= px);
		game.release(key);
		game.waitFrames(2);
	}

	static Object hero() {
		return ((Object[]) game.get("party"))[0];
	}

	static List<Object> sprites() {
		// Copied under the vector's lock so the game thread cannot change it while the test
		// iterates.
		Vector<?> v = (Vector<?>) game.get("sprites");
		synchronized (v) {
			return new ArrayList<Object>(v);
		}
	}

	static List<Object> enemies() {
		List<Object> out = new ArrayList<Object>();
		for (Object o : sprites()) {
			// team 0 marks a Monster; type 1 and not defeated makes it a live enemy.
			if (num(o, "team") == 0 && num(o, "type") == 1 && !(Boolean) GameHarness.get(o, "defeated")) {
				out.add(o);
			}
		}
		return out;
	}

	/**
	 * Returns the first Monster of that kind and fails the test when there is none.
	 */
	static Object kind(int kind) {
		for (Object o : sprites()) {
			if (num(o, "team") == 0 && num(o, "kind") == kind) {
				return o;
			}
		}
		throw new AssertionError("no sprite of kind " + kind);
	}

	/** The sprite.dat row whose sprite (text column 1) is name. */
	static int kindOf(String name) {
		// table is a static field, so it is read from the Monster class.
		Object table = GameHarness.get(game.gameClass("Monster"), "table");
		return (Integer) GameHarness.call(table, "indexOf", name);
	}

	static int countSprites(String cls) {
		int n = 0;
		for (Object o : sprites()) {
			// Game classes sit in the default package, so the bare class name matches getName().
			n += o.getClass().getName().equals(cls) ? 1 : 0;
		}
		return n;
	}

	/**
	 * Counts every pixel of the image that has exactly this colour.
	 */
	static int countColour(javax.microedition.lcdui.Image im, int colour) {
		int n = 0;
		for (int y = 0; y < im.getHeight(); y++) {
			for (int x = 0; x < im.getWidth(); x++) {
				n += GameHarness.pixel(im, x, y) == colour ? 1 : 0;
			}
		}
		return n;
	}

	static int var(String name) {
		return (Integer) game.call("getVariable", (Object) name);
	}

	static int num(Object o, String f) {
		return ((Number) GameHarness.get(o, f)).intValue();
	}

	/**
	 * The string is parsed to the type the field holds now, Boolean, Byte or else Integer, so "2"
	 * sets a byte aiState and "-8" an int.
	 */
	static void setField(Object o, String f, String v) {
		Object old = GameHarness.get(o, f);
		GameHarness.set(o, f, old instanceof Boolean ? (Object) Boolean.valueOf(v)
				: old instanceof Byte ? (Object) Byte.valueOf(v) : (Object) Integer.valueOf(v));
	}
}
