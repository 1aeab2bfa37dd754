import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The in-game menu (tabs 状态 物品 技能 任务 系统, states 3/4/12-14) and the potion keys,
 * played from a new game on the shipped content: 师父 (q7npc.ms, map 1) gives potions and swords
 * (017) and the kill quest 除狼 (044), locks the area (021) until his two 野狼 fall, then ends it
 * (045). One game for the class; the tests run in name order.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest {
	static GameHarness game;
	static final int PAGE = 0xB09060, TAB = 0x3060C0, WHITE = 0xFFFFFF, ICON = 0xFFD040;
	static int hp, mp, sword, cloth, charW, fontH;
	/** Every message box shown while the first talk to 师父 ran. */
	static List<String> firstTalk = new ArrayList<>();

	@BeforeClass public static void start() {
		game = GameHarness.start();
		game.waitUntil("sound question", () -> state() == -1);
		game.tap(GameHarness.SOFT_RIGHT);
		game.waitUntil("title", () -> state() == 1);
		game.tap(GameHarness.FIRE);
		game.tap(GameHarness.FIRE);
		game.waitUntil("field", () -> state() == 2);
		Object goods = GameHarness.get(game.gameClass("InventoryItem"), "table");
		hp = (Integer) GameHarness.call(goods, "indexOf", "小还丹");
		mp = (Integer) GameHarness.call(goods, "indexOf", "回气散");
		sword = (Integer) GameHarness.call(goods, "indexOf", "铁剑");
		cloth = (Integer) GameHarness.call(goods, "indexOf", "布衣");
		charW = (Integer) GameHarness.get(game.gameClass("GameCanvas"), "charWidth");
		fontH = (Integer) GameHarness.get(game.gameClass("GameCanvas"), "fontHeight");
		talkToMaster(firstTalk);
	}

	/** Each test starts in the field, whatever the last one left open. */
	@Before public void calm() {
		for (int i = 0; i < 6 && state() != 2; i++) {
			waitMessages();
			game.tap(state() == 1 ? GameHarness.FIRE : GameHarness.SOFT_RIGHT);
		}
		game.waitUntil("field", () -> state() == 2);
		waitMessages();
	}

	// ---- helpers -------------------------------------------------------------------------------

	static int state() {
		return game.getInt("screenState");
	}

	static Object hero() {
		return ((Object[]) game.get("party"))[0];
	}

	static int num(Object o, String field) {
		return ((Number) GameHarness.get(o, field)).intValue();
	}



	static void waitMessages() {
		game.waitUntil("messages gone", () -> game.messages().isEmpty());
	}

	static String bag() {
		StringBuilder s = new StringBuilder();
		for (Object item : ((Vector<?>) game.get("inventoryItems")).toArray()) {
			s.append(GameHarness.get(item, "name")).append(" x").append(GameHarness.get(item, "count")).append(';');
		}
		return s.toString();
	}

	static String[] rows(String menu) {
		return (String[]) GameHarness.get(game.get(menu), "itemTexts");
	}

	static int var(String name) {
		return (Integer) game.call("getVariable", (Object) name);
	}

	/** Stands the leader on 师父 and talks until his script ends, noting each message box. */
	static void talkToMaster(List<String> seen) {
		Object npc = null;
		for (Object o : ((Vector<?>) game.get("sprites")).toArray()) {
			if (num(o, "team") == 0 && "q7npc".equals(GameHarness.get(o, "scriptName"))) {
				npc = o;
			}
		}
		assertNotNull("师父 on map 1", npc);
		GameHarness.set(hero(), "worldX", GameHarness.get(npc, "worldX"));
		GameHarness.set(hero(), "worldY", num(npc, "worldY") + 12);
		game.waitFrames(2);
		game.tap(GameHarness.FIRE);
		for (int i = 0; i < 400 && !(((Vector<?>) game.get("scriptLines")).isEmpty()
				&& ((Vector<?>) game.get("messageQueue")).isEmpty() && game.messages().isEmpty()); i++) {
			String m = game.message();
			if (m != null && (seen.isEmpty() || !seen.get(seen.size() - 1).equals(m))) {
				seen.add(m);
			}
			if (i % 4 == 0) {
				game.tap(GameHarness.FIRE);
			} else {
				game.waitFrames(1);
			}
		}
	}

	/** Opens the menu on the given tab (0 状态 .. 4 系统). */
	static void openTab(int tab) {
		game.tap(GameHarness.SOFT_LEFT);
		assertEquals(3, state());
		for (int i = 0; i < tab; i++) {
			game.tap(GameHarness.RIGHT);
		}
		game.waitFrames(2);
	}

	static void closeMenu() {
		while (state() != 2) {
			game.tap(GameHarness.SOFT_RIGHT);
		}
	}

	// ---- jobs ----------------------------------------------------------------------------------

	/** The left soft key opens the tab bar; left/right move; each tab shows its page. */
	@Test public void a1_tabBarShowsEachPage() {
		openTab(0);
		for (int tab = 0; tab < 5; tab++) {
			Image f = game.paintFrame();
			assertEquals(tab, num(game.get("tabMenu"), "selected"));
			assertEquals("page of tab " + tab, tab + 1, num(game.get("gameMenuSprite"), "action"));
			assertEquals("page drawn", PAGE, GameHarness.pixel(f, 150, 200));
			assertEquals("tab highlighted", TAB, GameHarness.pixel(f, charW - 1, fontH / 4 + tab * fontH + 1));
			game.tap(GameHarness.RIGHT);
		}
		assertEquals("right wraps to 状态", 0, num(game.get("tabMenu"), "selected"));
		game.tap(GameHarness.LEFT);
		assertEquals(4, num(game.get("tabMenu"), "selected"));
		game.tap(GameHarness.SOFT_RIGHT);
		assertEquals(2, state());
		assertNull(game.get("tabMenu"));
		assertFalse(PAGE == GameHarness.pixel(game.paintFrame(), 150, 200));
	}

	/** 状态 shows the leader's level, HP, MP, exp, attack, defence, crit and item icon. */
	@Test public void a2_statusPageShowsTheLeader() {
		// In the shipped page the values stand in rows of 16 px from y 4, drawn from x 75 in
		// 10 px digit cells; each value here has another number of digits.
		String[] field = {"level", "hp", "mp", "experience", "attackPower", "defense", "criticalChance"};
		int[] value = {7, 23456, 3456, 456, 56, 6, 789};
		int[] old = new int[field.length];
		for (int i = 0; i < field.length; i++) {
			old[i] = num(hero(), field[i]);
			GameHarness.set(hero(), field[i], value[i]);
		}
		openTab(0);
		Image f = game.paintFrame();
		for (int i = 0; i < field.length; i++) {
			int run = 0;
			while (GameHarness.pixel(f, 75 + run, 4 + 16 * i + 5) == WHITE) {
				run++;
			}
			assertEquals(field[i], 10 * String.valueOf(value[i]).length(), run);
		}
		assertEquals("equipped item's prop.png icon", ICON, GameHarness.pixel(f, 80, 4 + 16 * 7 + 2));
		for (int i = 0; i < field.length; i++) {
			GameHarness.set(hero(), field[i], old[i]);
		}
		closeMenu();
	}

	/** 物品 lists ids 0, 1 and 3; 使用 restores or equips, 卖掉 pays the price, 取消 goes back. */
	@Test public void a3_itemsUseEquipSellAndCancel() {
		assertEquals("师父's gifts", "小还丹 x3;铁剑 x2;回气散 x2;", bag());
		GameHarness.set(hero(), "hp", 50);
		int attack = num(hero(), "attackPower"), coins = game.getInt("gold");
		openTab(1);
		game.tap(GameHarness.FIRE);
		assertEquals(13, state());
		assertArrayEquals(new String[] {"小还丹 x 3", "铁剑 x 2"}, rows("itemListMenu"));
		assertEquals("its selected row, over the tab bar", TAB, GameHarness.pixel(game.paintFrame(), charW - 1, fontH / 4 + 1));
		game.tap(GameHarness.FIRE);
		assertEquals(14, state());
		assertArrayEquals(new String[] {"使用", "卖掉", "取消"}, rows("itemDetailMenu"));
		game.tap(GameHarness.FIRE);
		assertEquals("主角使用:小还丹", game.message());
		assertEquals(150, num(hero(), "hp"));
		assertEquals(13, state());
		assertArrayEquals(new String[] {"小还丹 x 2", "铁剑 x 2"}, rows("itemListMenu"));
		waitMessages();

		game.tap(GameHarness.DOWN);
		game.tap(GameHarness.FIRE);
		game.tap(GameHarness.FIRE);
		assertEquals("主角装备:铁剑", game.message());
		assertEquals(attack + 10, num(hero(), "attackPower"));
		assertEquals(sword, num(hero(), "equippedItemId"));
		assertArrayEquals(new String[] {"小还丹 x 2", "铁剑 x 1"}, rows("itemListMenu"));
		waitMessages();

		game.tap(GameHarness.FIRE);
		game.tap(GameHarness.DOWN);
		game.tap(GameHarness.FIRE);
		assertEquals("已卖出", game.message());
		assertEquals(coins + 100, game.getInt("gold"));
		assertArrayEquals(new String[] {"小还丹 x 2"}, rows("itemListMenu"));
		assertEquals(13, state());
		waitMessages();

		game.tap(GameHarness.FIRE);
		game.tap(GameHarness.UP);
		game.tap(GameHarness.FIRE);
		assertEquals("取消", 13, state());
		assertEquals("小还丹 x2;回气散 x2;", bag());
		closeMenu();
	}

	/** 技能: arrows pick slot 1 or 2; holding fire pours points until a level comes. */
	@Test public void a4_skillPointsPouredIntoASlotLevelIt() {
		Object skills = GameHarness.get(game.gameClass("LevelConfig"), "table");
		int threshold = (Integer) GameHarness.call(skills, "readValue", 1, 2);
		int[] levels = (int[]) game.get("skillLevels"), bonus = (int[]) game.get("skillProgress");
		int level = levels[0];
		bonus[0] = 0;
		game.set("gold", threshold + 20);
		openTab(2);
		game.tap(GameHarness.FIRE);
		assertEquals(12, state());
		game.tap(GameHarness.RIGHT);
		assertEquals(2, game.getInt("currentSlot"));
		assertEquals("破空击", GameHarness.get(game.get("skillScroll"), "title"));
		game.tap(GameHarness.LEFT);
		assertEquals("旋风斩", GameHarness.get(game.get("skillScroll"), "title"));
		game.press(GameHarness.FIRE);
		game.waitUntil("a level", () -> levels[0] == level + 1);
		game.release(GameHarness.FIRE);
		int poured = threshold + 20 - game.getInt("gold");
		assertEquals("the rest stays in the bar", poured - threshold, bonus[0]);
		game.tap(GameHarness.SOFT_RIGHT);
		assertEquals(3, state());
		closeMenu();
	}

	/** 044 gives the quest, the 任务 page shows row gs, kills count, 045 completes it. */
	@Test public void a5_questAcceptedShownCountedAndCompleted() {
		assertTrue(firstTalk.toString(), firstTalk.contains("已接收新任务"));
		Object missions = GameHarness.get(game.gameClass("ItemStats"), "table");
		int row = var("gs");
		assertEquals("除狼", GameHarness.call(missions, "getString", 0, row));
		openTab(3);
		Image f = game.paintFrame();
		int ink = 0;
		for (int x = 72; x < 72 + 2 * 9; x++) {
			for (int y = 14; y < 26; y++) {
				ink += GameHarness.pixel(f, x, y) != PAGE ? 1 : 0;
			}
		}
		assertTrue("title drawn", ink > 10);
		assertEquals(GameHarness.call(missions, "getString", 1, row),
				String.join("|", (String[]) GameHarness.get(game.get("questScroll"), "lines")));
		closeMenu();

		assertTrue("the quest locks the area", (Boolean) game.get("blocked"));
		int kills = 0;
		for (Object o : ((Vector<?>) game.get("sprites")).toArray()) {
			if (num(o, "team") == 0 && "野狼".equals(GameHarness.get(o, "displayName"))) {
				GameHarness.set(o, "hp", 0);
				game.onEventThread(() -> game.call("onSpriteKilled", o));
				kills++;
				assertEquals(kills, var("ms"));
				assertEquals(kills < 2 ? 1 : 2, game.call("getVariableFlag", (Object) "ms"));
			}
		}
		assertEquals(2, kills);
		List<String> seen = new ArrayList<>();
		talkToMaster(seen);
		assertTrue(seen.toString(), seen.contains("已完成任务"));
		assertTrue(((Vector<?>) game.get("activeQuests")).isEmpty());
		assertEquals(2, var("q7"));
		assertFalse((Boolean) game.get("blocked"));
	}

	/** 系统: 保存游戏 saves, 游戏返回, 游戏帮助 and back, 回主菜单 to the title. */
	@Test public void a6_systemMenu() {
		game.set("blocked", false);
		openTab(4);
		game.tap(GameHarness.FIRE);
		assertEquals(4, state());
		game.tap(GameHarness.FIRE);
		assertEquals("保存完毕!", game.message());
		waitMessages();
		game.tap(GameHarness.DOWN);
		game.tap(GameHarness.FIRE);
		assertEquals("游戏返回", 2, state());
		assertNull(game.get("tabMenu"));

		openTab(4);
		game.tap(GameHarness.FIRE);
		game.tap(GameHarness.DOWN);
		game.tap(GameHarness.DOWN);
		game.tap(GameHarness.FIRE);
		assertEquals("游戏帮助", 17, state());
		game.tap(GameHarness.SOFT_RIGHT);
		assertEquals(4, state());
		game.tap(GameHarness.DOWN);
		game.tap(GameHarness.FIRE);
		assertEquals("回主菜单", 1, state());
		assertNull(((Object[]) game.get("party"))[0]);
		game.tap(GameHarness.FIRE);
		game.tap(GameHarness.FIRE);
		game.waitUntil("the saved game", () -> state() == 2);
	}

	/** '*' and '#' (and HUD buttons 3 and 4) drink the first potion of type 0 / 1. */
	@Test public void a7_potionKeys() {
		((Vector<?>) game.get("inventoryItems")).removeAllElements();
		game.call("addItem", mp);
		game.call("addItem", hp);
		game.call("addItem", hp);
		GameHarness.set(hero(), "hp", 10);
		GameHarness.set(hero(), "mp", 5);
		game.tap(GameHarness.STAR);
		assertEquals(110, num(hero(), "hp"));
		assertEquals("回气散 x1;小还丹 x1;", bag());
		game.tap(GameHarness.POUND);
		assertEquals(55, num(hero(), "mp"));
		game.tap(GameHarness.POUND);
		assertEquals("none left: nothing happens", 55, num(hero(), "mp"));
		assertEquals("小还丹 x1;", bag());
		// HUD button 3 (of 4 buttons 22 px apart, centred on bar5) uses type 0 too.
		game.onEventThread(() -> game.call("pointerPressed", 94, 195));
		game.onEventThread(() -> game.call("pointerReleased", 94, 195));
		assertEquals(210, num(hero(), "hp"));
		assertEquals("", bag());
	}

	// ---- rules ---------------------------------------------------------------------------------

	/** Use: flat bonus, clamped to the maximum. */
	@Test public void r1_potionRestoresUpToTheMaximum() {
		((Vector<?>) game.get("inventoryItems")).removeAllElements();
		game.call("addItem", hp);
		int max = num(hero(), "maxHp");
		GameHarness.set(hero(), "hp", max - 30);
		game.call("useItemOfType", 0);
		assertEquals(max, num(hero(), "hp"));
		assertEquals("", bag());
	}

	/** Equip over an equipped item: the old one returns to the bag, its bonuses go, the new come. */
	@Test public void r2_equipSwapsBonusesAndReturnsTheOldItem() throws Exception {
		((Vector<?>) game.get("inventoryItems")).removeAllElements();
		GameHarness.set(hero(), "equippedItemId", 0);
		game.call("addItem", sword);
		game.call("addItem", cloth);
		Object swordRow = game.gameClass("InventoryItem").getConstructor(int.class).newInstance(sword);
		Object clothRow = game.gameClass("InventoryItem").getConstructor(int.class).newInstance(cloth);
		int attack = num(hero(), "attackPower"), defence = num(hero(), "defense");
		game.call("useItemOfType", num(swordRow, "type"));
		assertEquals(attack + num(swordRow, "attackBonus"), num(hero(), "attackPower"));
		assertEquals("布衣 x1;", bag());
		game.call("useItemOfType", num(clothRow, "type"));
		assertEquals(cloth, num(hero(), "equippedItemId"));
		assertEquals("铁剑 x1;", bag());
		assertEquals(attack, num(hero(), "attackPower"));
		assertEquals(defence + num(clothRow, "defenseBonus"), num(hero(), "defense"));
		assertEquals("status icon", num(clothRow, "iconIndex"), game.getInt("equippedIconIndex"));
	}

	/** Row i of the list is the i-th held listed item; the list closes when the last one goes. */
	@Test public void r3_listFollowsListedItemsAndClosesWhenTheLastGoes() {
		((Vector<?>) game.get("inventoryItems")).removeAllElements();
		game.call("addItem", mp);
		game.call("addItem", hp);
		openTab(1);
		game.tap(GameHarness.FIRE);
		assertArrayEquals(new String[] {"小还丹 x 1"}, rows("itemListMenu"));
		assertEquals("the page's second slot stays empty", PAGE, GameHarness.pixel(game.paintFrame(), 82, 22));
		game.tap(GameHarness.FIRE);
		assertEquals("小还丹", GameHarness.get(GameHarness.get(game.get("itemDetailMenu"), "currentItem"), "name"));
		game.tap(GameHarness.DOWN);
		game.tap(GameHarness.FIRE);
		assertEquals("back on the tabs", 3, state());
		assertNull(game.get("itemListMenu"));
		assertEquals("回气散 x1;", bag());
		waitMessages();
		game.tap(GameHarness.FIRE);
		assertEquals("nothing listed: no list", 3, state());
		closeMenu();
	}

	/** Pouring moves 1, 2, 3, ... points a frame and skips a step larger than what is left. */
	@Test public void r4_pouringStepsGrowAndSkipWhenShort() {
		int[] bonus = (int[]) game.get("skillProgress");
		bonus[1] = 0;
		game.set("gold", 11);
		openTab(2);
		game.tap(GameHarness.FIRE);
		game.tap(GameHarness.DOWN);
		game.press(GameHarness.FIRE);
		game.waitFrames(10);
		game.release(GameHarness.FIRE);
		assertEquals("1+2+3+4", 10, bonus[1]);
		assertEquals(1, game.getInt("gold"));
		closeMenu();
	}

	/** 保存游戏 is refused while st is 0 or the battle is locked; 回主菜单 while locked. */
	@Test public void r5_saveAndTitleRefusals() {
		game.call("setVariable", (Object) "st", 0);
		openTab(4);
		game.tap(GameHarness.FIRE);
		game.tap(GameHarness.FIRE);
		assertEquals("无法保存!", game.message());
		waitMessages();
		game.call("setVariable", (Object) "st", 1);
		game.set("blocked", true);
		game.tap(GameHarness.FIRE);
		assertEquals("无法保存!", game.message());
		waitMessages();
		game.tap(GameHarness.UP);
		game.tap(GameHarness.FIRE);
		assertEquals("战斗场景无法返回!", game.message());
		assertEquals(4, state());
		waitMessages();
		game.set("blocked", false);
		closeMenu();
	}
}
