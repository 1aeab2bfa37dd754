import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;
import javax.sound.midi.MidiSystem;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/**
 * Music, save and continue, pause, the activation page and touch, played from a new game
 * on the shipped content (b.ms starts /music/act9.mid; the 掌柜 NPC of act9.ms opens the page).
 * One game for the class: the tests run in name order and go on from where the last one left.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SaveTest {
	static GameHarness game;

	@BeforeClass public static void start() {
		game = GameHarness.start();
	}

	// ---- jobs ----------------------------------------------------------------------------------

	/** "是" on the sound question turns music on; the new game's 054 builds the looping track. */
	@Test public void a_soundYesPlaysTheTrackInTheNewGame() throws Exception {
		game.waitUntil("sound question", () -> state() == -1);
		game.tap(GameHarness.SOFT_LEFT);
		until(1);
		assertTrue(musicOn());
		newGame(0);
		Object audio = game.get("audio");
		assertNotNull("054 in b.ms builds the first player", audio);
		Player p = (Player) GameHarness.get(audio, "player");
		assertEquals(Player.STARTED, p.getState());
		assertEquals(1, MidiSystem.getSequence(getClass().getResourceAsStream("/music/act9.mid"))
				.getTracks().length);
	}

	/** 系统 / 保存游戏 writes record 1 of hcm_NAME and shows 保存完毕!. */
	@Test public void b_saveFromTheSystemMenu() throws Exception {
		toField();
		systemMenuRow(0);
		assertEquals("保存完毕!", game.message());
		dismiss();
		assertEquals("/b.ms", record().readUTF());
	}

	/** 继续游戏 brings back what was saved, after the game went on and back to the title. */
	@Test public void c_continueResumesTheSave() throws Exception {
		toField();
		Object hero = hero();
		GameHarness.set(hero, "worldX", 80);
		GameHarness.set(hero, "worldY", 200);
		GameHarness.set(hero, "attackPower", 77);
		invoke("addItem", 1);
		invoke("setVariable", "gs", 3);
		invoke("saveGame");
		GameHarness.set(hero, "worldX", 160);
		GameHarness.set(hero, "attackPower", 5);
		invoke("setVariable", "gs", 0);
		systemMenuRow(3);                                          // 回主菜单
		until(1);
		newGame(1);
		hero = hero();
		assertEquals(80, GameHarness.get(hero, "worldX"));
		assertEquals(200, GameHarness.get(hero, "worldY"));
		assertEquals(77, GameHarness.get(hero, "attackPower"));
		assertEquals(3, invoke("getVariable", "gs"));
		Vector items = (Vector) game.get("inventoryItems");
		assertEquals(1, items.size());
		assertEquals(1, GameHarness.get(items.elementAt(0), "count"));
	}

	/** The host pauses the MIDlet: state 29 on black, music stops; a key brings both back. */
	@Test public void d_pauseAndResume() {
		toField();
		Player p = (Player) GameHarness.get(game.get("audio"), "player");
		MIDletBridge.getMIDletAccess(game.midlet).pauseApp();
		assertEquals(29, state());
		assertEquals(2, game.getInt("stateBeforePause"));
		assertEquals(Player.PREFETCHED, p.getState());
		assertEquals(0x000000, GameHarness.pixel(game.paintFrame(), 5, 5));
		game.tap(GameHarness.LEFT);
		until(2);
		assertEquals(Player.STARTED, p.getState());
	}

	/** The 掌柜 opens 正版激活; arrows scroll, fire sends unpaid: 发送失败!, buy stays 0. */
	@Test public void e_activationPageUnpaid() {
		talkToShopkeeper();
		assertTrue(GameHarness.get(game.get("extraScroll"), "title").equals("正版激活"));
		game.tap(GameHarness.DOWN);
		game.tap(GameHarness.UP);
		assertEquals(22, state());
		game.tap(GameHarness.FIRE);
		assertEquals("发送失败!", game.message());
		dismiss();
		assertEquals(2, state());
		assertEquals(0, invoke("getVariable", "buy"));
		talkToShopkeeper();                                        // still locked
		game.tap(GameHarness.SOFT_RIGHT);
		assertEquals(2, state());
		assertNull(game.get("extraScroll"));
	}

	/** A tap on the hero attacks, a tap elsewhere walks along the longer axis while held. */
	@Test public void f_touchInTheField() {
		toField();
		Object hero = hero();
		GameHarness.set(hero, "worldX", 6 * 16);                   // the start tile: no NPC near
		GameHarness.set(hero, "worldY", 7 * 16);
		int startX = num(hero, "worldX");
		touch(screenX() + 60, screenY() + 20, false);
		game.waitFrames(4);
		assertTrue("walks right", num(hero, "worldX") > startX);
		release();
		assertFalse(keyFlag("keyRight"));
		touch(screenX(), screenY() - 5, true);
		assertEquals(7, num(hero, "aiState"));
	}

	// ---- rules ---------------------------------------------------------------------------------

	/** "否" on the sound question turns music off, and then 054 builds no player. */
	@Test public void g_soundNoLeavesMusicOff() {
		toTitle();
		game.set("screenState", (byte) -1);                         // asked again
		game.tap(GameHarness.SOFT_RIGHT);
		until(1);
		assertFalse(musicOn());
		Object before = game.get("audio");
		invoke("executeCommand", "054/other.mid");
		assertSame(before, game.get("audio"));
		game.set("musicOn", true);
	}

	/** Row 0 开始游戏 starts /b.ms even with a save; row 1 继续游戏 without one starts it too. */
	@Test public void h_newGameIgnoresTheSaveAndContinueNeedsOne() throws Exception {
		toTitle();
		newGame(0);
		assertEquals(HERO_START_X, GameHarness.get(hero(), "worldX"));
		RecordStore.deleteRecordStore("hcm_NAME");
		toTitle();
		newGame(1);
		assertEquals(HERO_START_X, GameHarness.get(hero(), "worldX"));
	}

	/** The record holds each field in its place, and loadGame reads each back. */
	@Test public void i_recordFieldForField() throws Exception {
		toField();
		Object hero = hero();
		String[] stats = {"hp", "maxHp", "mp", "maxMp", "attackPower", "defense",
				"criticalChance", "level", "experience", "equippedItemId"};
		for (int i = 0; i < stats.length; i++) {
			GameHarness.set(hero, stats[i], 1000 + i);
		}
		String[] shorts = {"cameraX", "cameraY", "viewScrollX", "viewScrollY", "viewBufferOffsetX", "viewBufferOffsetY"};
		for (int i = 0; i < shorts.length; i++) {
			game.set(shorts[i], (short) (-100 - i));
		}
		GameHarness.set(hero, "worldX", 11);
		GameHarness.set(hero, "worldY", 12);
		GameHarness.set(hero, "screenX", 13);
		GameHarness.set(hero, "screenY", 14);
		GameHarness.set(hero, "heading", (byte) 1);
		game.set("rage", 40);
		game.set("gold", 41);
		int[] levels = (int[]) game.get("skillLevels"), bonuses = (int[]) game.get("skillProgress");
		for (int i = 0; i < 4; i++) {
			levels[i] = 50 + i;
			bonuses[i] = 60 + i;
		}
		Vector items = (Vector) game.get("inventoryItems");
		items.removeAllElements();
		invoke("addItem", 2);
		invoke("addItem", 2);
		int[] best = (int[]) game.get("flagWords");
		for (int i = 0; i < best.length; i++) {
			best[i] = 70 + i;
		}
		Vector quests = (Vector) game.get("activeQuests");
		quests.removeAllElements();
		quests.addElement(new int[] {0});
		invoke("setVariable", "buy", 9);
		int vars = ((Vector) game.get("scriptVariables")).size();
		invoke("saveGame");

		DataInputStream in = record();
		assertEquals("/b.ms", in.readUTF());
		for (int v = 0; v < vars; v++) {
			int value = in.readInt();
			in.readInt();
			if (v == 5) {
				assertEquals("variable buy, the 6th declared", 9, value);
			}
		}
		for (int i = 0; i < shorts.length; i++) {
			assertEquals(shorts[i], -100 - i, in.readShort());
		}
		for (int v = 11; v <= 14; v++) {
			assertEquals(v, in.readShort());
		}
		assertEquals(1, in.readByte());
		for (int i = 0; i < stats.length; i++) {
			assertEquals(stats[i], 1000 + i, in.readInt());
		}
		assertEquals(40, in.readInt());
		assertEquals(41, in.readInt());
		for (int i = 0; i < 4; i++) {
			assertEquals(50 + i, in.readInt());
			assertEquals(60 + i, in.readInt());
		}
		assertEquals(1, in.readInt());
		assertEquals(2, in.readInt());
		assertEquals(2, in.readInt());
		for (int i = 0; i < 5; i++) {
			assertEquals(70 + i, in.readInt());
		}
		assertEquals(1, in.readInt());
		assertEquals(0, in.readInt());
		assertEquals(-1, in.read());

		// Scramble everything, then read it back.
		for (int i = 0; i < stats.length; i++) {
			GameHarness.set(hero, stats[i], 0);
		}
		game.set("gold", 0);
		levels[2] = 0;
		best[4] = 0;
		invoke("setVariable", "buy", 0);
		assertEquals(true, invoke("loadGame"));
		for (int i = 0; i < stats.length; i++) {
			assertEquals(stats[i], 1000 + i, GameHarness.get(hero, stats[i]));
		}
		assertEquals(41, game.getInt("gold"));
		assertEquals(52, levels[2]);
		assertEquals(74, best[4]);
		assertEquals(9, invoke("getVariable", "buy"));
		assertEquals("no doubled bag", 1, items.size());
		assertEquals(2, GameHarness.get(items.elementAt(0), "count"));
		assertEquals("no doubled quest list", 1, quests.size());
		invoke("setVariable", "buy", 0);
	}

	/** A second pause (the canvas hidden while paused) keeps the state saved by the first. */
	@Test public void j_secondPauseKeepsTheFirstState() {
		toField();
		MIDletBridge.getMIDletAccess(game.midlet).pauseApp();
		Display d = Display.getDisplay(game.midlet);
		d.setCurrent(new Form(""));                                 // hideNotify while paused
		game.waitUntil("form shown", () -> d.getCurrent() instanceof Form);
		d.setCurrent(game.screen);
		game.waitUntil("game shown", () -> d.getCurrent() == game.screen);
		game.waitFrames(2);
		assertEquals(29, state());
		assertEquals(2, game.getInt("stateBeforePause"));
		game.tap(GameHarness.FIRE);
		until(2);
	}

	/** Paid: buy = 1, the game is saved with it, 发送成功! and 游戏已保存!; the 掌柜 then lets through. */
	@Test public void k_activationPaid() throws Exception {
		Class<?> sender = gameClass("MessageSender");
		GameHarness.call(sender, "setPaid", true);
		try {
			talkToShopkeeper();
			game.tap(GameHarness.FIRE);
			assertEquals(1, invoke("getVariable", "buy"));
			assertEquals("发送成功!", game.message());
			dismiss(1);
			assertEquals("游戏已保存!", game.message());
			dismiss();
			DataInputStream in = record();
			in.readUTF();
			for (int v = 0; v < 5; v++) {
				in.readLong();
			}
			assertEquals("buy saved", 1, in.readInt());
			talk();
			game.waitFrames(3);
			assertEquals("no page once bought", 2, state());
			assertEquals(1, ((Vector) game.get("messageQueue")).size());
		} finally {
			GameHarness.call(sender, "setPaid", false);
		}
	}

	/** HUD buttons 1-4: skill 1, skill 2, the HP potion and the MP potion. */
	@Test public void l_hudButtons() {
		toField();
		Vector items = (Vector) game.get("inventoryItems");
		items.removeAllElements();
		invoke("addItem", 1);
		invoke("addItem", 2);
		int[] points = (int[]) game.get("skillCooldowns");
		int w = game.screen.getWidth(), h = game.screen.getHeight();
		int bx = (w - 96) / 2, by = h - 2 - 10 - 1 - 24;             // bar5 96 wide, bar6 5, bar4 22x24
		touch(bx + 5, by + 5, false);
		release();
		assertTrue("skill 1", points[0] > 0);
		game.waitUntil("skill 1 over", () -> num(hero(), "aiState") < 2);
		touch(bx + 22 + 5, by + 5, false);
		release();
		assertTrue("skill 2", points[1] > 0);
		touch(bx + 44 + 5, by + 5, false);
		release();
		touch(bx + 66 + 5, by + 5, false);
		release();
		assertEquals("both potions used", 0, items.size());
	}

	/** The bottom 20 px are the soft keys (the tap's walking key is dropped); elsewhere a tap is fire. */
	@Test public void m_softKeyStripAndFireElsewhere() {
		game.waitUntil("skills over", () -> num(hero(), "aiState") < 2);
		int w = game.screen.getWidth(), h = game.screen.getHeight();
		touch(5, h - 5, false);                                     // left soft key: tab bar
		release();
		assertEquals(3, state());
		assertEquals("状态 stays selected", 0, num(game.get("tabMenu"), "selected"));
		touch(w - 5, h - 5, false);                                 // right soft key: back
		release();
		assertEquals(2, state());
		MIDletBridge.getMIDletAccess(game.midlet).pauseApp();
		touch(w / 2, h / 2, false);                                 // fire resumes
		release();
		until(2);
	}

	/** With a track playing, 054 with another name closes the old player and starts the new one. */
	@Test public void n_trackSwitchClosesTheOldPlayer() {
		Object old = game.get("audio");
		Player oldPlayer = (Player) GameHarness.get(old, "player");
		invoke("executeCommand", "054/act9.mid");                  // same name: no switch
		assertSame(old, game.get("audio"));
		invoke("executeCommand", "054/other.mid");
		assertEquals(Player.CLOSED, oldPlayer.getState());
		Player p = (Player) GameHarness.get(game.get("audio"), "player");
		assertEquals(Player.STARTED, p.getState());
	}

	// ---- helpers -------------------------------------------------------------------------------

	/** Tile (6,7) of b.ms's 013, in pixels. */
	static final int HERO_START_X = 6 * 16;

	static Object invoke(String method, Object... args) {
		return GameHarness.call(game.screen, method, args);
	}

	static int num(Object target, String field) {
		return ((Number) GameHarness.get(target, field)).intValue();
	}

	static int state() {
		return game.getInt("screenState");
	}

	static void until(int s) {
		game.waitUntil("screen state " + s, () -> state() == s);
	}

	static boolean musicOn() {
		return (Boolean) game.get("musicOn");
	}

	static Class<?> gameClass(String name) {
		return game.gameClass(name);
	}

	static Object hero() {
		return ((Object[]) game.get("party"))[0];
	}

	static boolean keyFlag(String name) {
		return (Boolean) GameHarness.get(gameClass("GameCanvas"), name);
	}

	static int screenX() {
		return num(hero(), "worldX") + game.getInt("cameraX");
	}

	static int screenY() {
		return num(hero(), "worldY") + game.getInt("cameraY");
	}



	static void dismiss() {
		dismiss(0);
	}

	/** Dismisses message boxes until `left` remain. */
	static void dismiss(int left) {
		while (game.messages().size() > left) {
			game.tap(GameHarness.FIRE);
		}
	}

	/** From the title: reveal the menu if needed, choose row 0 (开始游戏) or 1 (继续游戏), wait for the field. */
	static void newGame(int row) {
		until(1);
		if (!(Boolean) game.get("mainMenuShown")) {
			game.tap(GameHarness.FIRE);                             // the first key shows the menu
		}
		game.tap(GameHarness.UP);
		if (row == 1) {
			game.tap(GameHarness.DOWN);
		}
		game.tap(GameHarness.FIRE);
		until(2);
		game.waitUntil("script done", () -> ((Vector) game.get("scriptLines")).isEmpty());
		game.waitFrames(2);
	}

	/** Back to the field: resumes, closes messages, pages and menus, or starts a game. */
	static void toField() {
		dismiss();
		if (state() == 29) {
			game.tap(GameHarness.FIRE);
		}
		while (state() == 4 || state() == 3 || state() == 22) {
			game.tap(GameHarness.SOFT_RIGHT);
		}
		if (state() == 1) {
			newGame(0);
		}
		until(2);
	}

	static void toTitle() {
		toField();
		systemMenuRow(3);
		until(1);
	}

	/** Left soft key, tab 系统 (the fifth), fire, then the row of 保存游戏/游戏返回/游戏帮助/回主菜单. */
	static void systemMenuRow(int row) {
		game.tap(GameHarness.SOFT_LEFT);
		until(3);
		for (int i = 0; i < 4; i++) {
			game.tap(GameHarness.RIGHT);
		}
		game.tap(GameHarness.FIRE);
		until(4);
		for (int i = 0; i < row; i++) {
			game.tap(GameHarness.DOWN);
		}
		game.tap(GameHarness.FIRE);
		game.waitFrames(1);
	}

	/** Puts the hero on the tile above the 掌柜 (act9 on tile 3,18) and talks: the page opens. */
	static void talkToShopkeeper() {
		toField();
		talk();
		game.waitUntil("dialogue", () -> !((Vector) game.get("messageQueue")).isEmpty());
		while (!((Vector) game.get("messageQueue")).isEmpty()) {
			game.tap(GameHarness.FIRE);
		}
		until(22);
	}

	static void talk() {
		Object hero = hero();
		GameHarness.set(hero, "worldX", 3 * 16);
		GameHarness.set(hero, "worldY", 17 * 16);
		game.waitFrames(2);
		game.tap(GameHarness.FIRE);
	}

	static void touch(int x, int y, boolean thenRelease) {
		game.onEventThread(() -> invoke("pointerPressed", x, y));
		game.waitFrames(2);
		if (thenRelease) {
			release();
		}
	}

	static void release() {
		game.onEventThread(() -> invoke("pointerReleased", 0, 0));
		game.waitFrames(1);
	}

	/** Record 1 of hcm_NAME. */
	static DataInputStream record() throws Exception {
		RecordStore rs = RecordStore.openRecordStore("hcm_NAME", false);
		try {
			return new DataInputStream(new ByteArrayInputStream(rs.getRecord(1)));
		} finally {
			rs.closeRecordStore();
		}
	}
}
