import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Shop (script command 014, states 18/20) and sell bag (015, states 19/21), reached from a new game
 * through the merchant (shop8.ms) and the pawnbroker (bag8.ms) on map 1; the one currency
 * (gold) they, the HUD and commands 026/048/049 share.
 */
public class ShopTest {
	static GameHarness game;
	static int potion, cloth;

	@BeforeClass public static void start() {
		game = GameHarness.start();
		game.waitUntil("sound question", () -> game.getInt("screenState") == -1);
		game.tap(GameHarness.FIRE);
		game.waitUntil("title menu", () -> game.getInt("screenState") == 1);
		for (int i = 0; i < 3 && game.getInt("screenState") == 1; i++) {
			game.tap(GameHarness.FIRE); // the first key ends the title's intro, the next picks 开始游戏
		}
		game.waitUntil("field", () -> game.getInt("screenState") == 2);
		game.waitUntil("the wipe into the field", () -> game.getInt("transitionMode") == 0);
		Object goods = GameHarness.get(game.gameClass("InventoryItem"), "table");
		potion = (Integer) GameHarness.call(goods, "indexOf", "小还丹");
		cloth = (Integer) GameHarness.call(goods, "indexOf", "布衣");
	}

	/** Back in the field, whatever a failed test left open. */
	@Before public void calm() {
		for (int i = 0; i < 4 && state() != 2; i++) {
			waitMessages();
			game.tap(GameHarness.SOFT_RIGHT);
		}
		waitMessages();
		assertEquals(2, state());
	}

	static int state() {
		return game.getInt("screenState");
	}

	static int coins() {
		return game.getInt("gold");
	}



	static void waitMessages() {
		game.waitUntil("messages gone", () -> game.messages().isEmpty());
	}

	static Vector<?> bag() {
		return (Vector<?>) game.get("inventoryItems");
	}

	static String bagText() {
		StringBuilder s = new StringBuilder();
		for (Object item : bag().toArray()) {
			s.append(GameHarness.get(item, "name")).append(" x").append(GameHarness.get(item, "count")).append(';');
		}
		return s.toString();
	}

	static String[] rows(String menu) {
		return (String[]) GameHarness.get(game.get(menu), "itemTexts");
	}

	/** Stands the leader on the NPC whose talk script is name, then presses fire. */
	static void talkTo(String name) {
		Object npc = null;
		for (Object o : ((Vector<?>) game.get("sprites")).toArray()) {
			if (((Number) GameHarness.get(o, "team")).intValue() == 0 && name.equals(GameHarness.get(o, "scriptName"))) {
				npc = o;
			}
		}
		assertNotNull("NPC " + name + " on map 1", npc);
		Object hero = ((Object[]) game.get("party"))[0];
		GameHarness.set(hero, "worldX", GameHarness.get(npc, "worldX"));
		GameHarness.set(hero, "worldY", GameHarness.get(npc, "worldY"));
		game.waitFrames(3);
		game.tap(GameHarness.FIRE);
	}

	static Vector<?> dialogue() {
		return (Vector<?>) game.get("messageQueue");
	}

	/** Fire through the NPC's dialogue; the script then runs on. */
	static void finishDialogue() {
		game.waitUntil("dialogue shown", () -> dialogue().size() > 0);
		for (int i = 0; i < 12 && dialogue().size() > 0; i++) {
			game.tap(GameHarness.FIRE);
		}
		assertEquals(0, dialogue().size());
	}

	static void selectRow(String menu, String prefix) {
		for (int i = 0; i < 10 && !rows(menu)[((Number) GameHarness.get(game.get(menu), "selected")).intValue()].startsWith(prefix); i++) {
			game.tap(GameHarness.DOWN);
		}
	}

	/** Colours as the screen stores them (fewer bits a channel). */
	static boolean near(int rgb, int want) {
		for (int shift = 0; shift < 24; shift += 8) {
			if (Math.abs((rgb >> shift & 0xFF) - (want >> shift & 0xFF)) > 8) {
				return false;
			}
		}
		return true;
	}

	/** Share of the menu's rectangle painted in drawPanel's style-4 fill. */
	static double panelShare(Image frame, Object menu) {
		int x = ((Number) GameHarness.get(menu, "x")).intValue(), y = ((Number) GameHarness.get(menu, "y")).intValue();
		int w = ((Number) GameHarness.get(menu, "width")).intValue(), h = ((Number) GameHarness.get(menu, "height")).intValue();
		int n = 0;
		for (int i = x; i < x + w; i++) {
			for (int j = y; j < y + h; j++) {
				n += near(GameHarness.pixel(frame, i, j), 0xE59C00) ? 1 : 0;
			}
		}
		return n / (double) (w * h);
	}

	static int panelPixels(Image im) {
		int n = 0;
		for (int i = 0; i < im.getWidth(); i++) {
			for (int j = 0; j < im.getHeight(); j++) {
				n += GameHarness.pixel(im, i, j) != 0xFFFFFF ? 1 : 0;
			}
		}
		return n;
	}

	@Test public void shopSellsUntilThePointsRunOut() {
		bag().removeAllElements();
		talkTo("shop8");
		finishDialogue();
		assertEquals(18, state());
		assertEquals("the merchant's first talk gives 100", 100, coins());
		assertArrayEquals(new String[] {"小还丹 $20", "回气散 $20", "布衣 $30"}, rows("shopMenu"));
		assertTrue("shop list painted", panelShare(game.paintFrame(), game.get("shopMenu")) > 0.05);

		selectRow("shopMenu", "布衣");
		game.tap(GameHarness.FIRE);
		assertEquals(20, state());
		game.tap(GameHarness.DOWN);
		game.tap(GameHarness.FIRE); // 取消
		assertEquals(18, state());
		assertEquals(100, coins());

		for (int bought = 1; bought <= 3; bought++) {
			game.tap(GameHarness.FIRE); // the row, then 购买; the confirm stays open
			if (bought == 1) {
				game.tap(GameHarness.FIRE);
			}
			assertEquals("已添加:布衣", game.message());
			game.waitFrames(3);
			assertTrue("message over the shop", near(GameHarness.pixel(game.paintFrame(), 6, game.screen.getHeight() / 2), 0xFBEECE));
			assertEquals(20, state());
			assertEquals(100 - 30 * bought, coins());
			waitMessages();
		}
		assertEquals("布衣 x3;", bagText());
		game.tap(GameHarness.FIRE); // 10 left for 30
		assertEquals("灵不足!", game.message());
		assertEquals(18, state());
		assertNull(game.get("buyConfirmMenu"));
		assertEquals(10, coins());
		waitMessages();

		game.tap(GameHarness.SOFT_RIGHT);
		assertEquals(2, state());
		assertNull(game.get("shopMenu"));
		// The script went on to its end; the next talk finds the gift given and the purse short.
		game.waitUntil("script done", () -> ((Vector<?>) game.get("scriptLines")).isEmpty());
		talkTo("shop8");
		game.waitUntil("dialogue", () -> dialogue().size() > 0);
		assertEquals("你的灵不够了，卖些东西再来吧。", String.join("", (String[]) GameHarness.get(dialogue().elementAt(0), "itemTexts")));
		finishDialogue();
		assertEquals(18, state());
		assertEquals(10, coins());
		game.tap(GameHarness.SOFT_RIGHT);
	}

	@Test public void bagSellsForHalfDownToEmpty() {
		bag().removeAllElements();
		talkTo("bag8");
		finishDialogue();
		assertEquals("没有任何物品!", game.message());
		assertEquals(2, state());
		assertNull(game.get("bagMenu"));
		waitMessages();

		game.call("addItem", potion);
		game.call("addItem", cloth);
		game.call("addItem", cloth);
		int start = coins();
		talkTo("bag8");
		finishDialogue();
		assertEquals(19, state());
		assertArrayEquals(new String[] {"小还丹 x1 $10", "布衣 x2 $15"}, rows("bagMenu"));
		assertTrue("bag painted", panelShare(game.paintFrame(), game.get("bagMenu")) > 0.05);

		selectRow("bagMenu", "布衣");
		game.tap(GameHarness.FIRE);
		assertEquals(21, state());
		game.tap(GameHarness.FIRE); // 出售
		assertEquals(start + 15, coins());
		assertArrayEquals(new String[] {"小还丹 x1 $10", "布衣 x1 $15"}, rows("bagMenu"));
		assertEquals(21, state());
		game.tap(GameHarness.FIRE); // the stack's last one: its row goes and the confirm closes
		assertEquals(start + 30, coins());
		assertArrayEquals(new String[] {"小还丹 x1 $10"}, rows("bagMenu"));
		assertEquals(19, state());

		game.tap(GameHarness.FIRE);
		game.tap(GameHarness.FIRE); // the bag's last item closes both
		assertEquals(start + 40, coins());
		assertEquals("已无任何物品!", game.message());
		assertEquals(2, state());
		assertNull(game.get("bagMenu"));
		assertNull(game.get("sellConfirmMenu"));
		assertEquals("", bagText());
	}

	/** 014 from a script line with no NPC at hand: the item panel paints, the exact price buys. */
	@Test public void scriptShopBuysAtExactPrice() {
		bag().removeAllElements();
		Object hero = ((Object[]) game.get("party"))[0];
		GameHarness.set(hero, "worldX", 26 * 16);
		GameHarness.set(hero, "worldY", 13 * 16);
		game.set("gold", 20);
		game.onEventThread(() -> game.call("executeCommand", (Object) ("0142+" + potion)));
		game.waitFrames(2);
		Image panel = Image.createImage(game.screen.getWidth(), game.screen.getHeight());
		game.onEventThread(() -> game.call("paintItemPanel", panel.getGraphics()));
		assertTrue("item panel painted", panelPixels(panel) > 1000);
		game.tap(GameHarness.DOWN);
		game.tap(GameHarness.FIRE);
		game.tap(GameHarness.FIRE);
		assertEquals("已添加:小还丹", game.message());
		assertEquals(0, coins());
		assertEquals("小还丹 x1;", bagText());
	}

	/** Whether the HUD shows a second digit of the points. */
	static boolean hudShowsTens() {
		int bar = ((Image) ((Object[]) game.get("barImages"))[7]).getWidth();
		return near(GameHarness.pixel(game.paintFrame(), (game.screen.getWidth() - bar) / 2 + bar + 15, 5), 0xFFFFFF);
	}

	/** Script money (026/048/049), sale income, the shop's price and the HUD use one purse. */
	@Test public void scriptsSalesShopAndHudShareOnePurse() {
		game.call("executeCommand", (Object) "026100");
		assertEquals(100, coins());
		assertTrue(hudShowsTens());
		game.call("executeCommand", (Object) "04950");
		game.call("executeCommand", (Object) "04960");
		assertEquals(0, coins());
		assertTrue(!hudShowsTens());
		game.call("executeCommand", (Object) "04810");
		assertEquals(0, game.call("getVariable", (Object) "money"));
		bag().removeAllElements();
		game.call("addItem", potion);
		game.onEventThread(() -> game.call("openBag"));
		game.tap(GameHarness.FIRE);
		game.tap(GameHarness.FIRE);
		assertEquals(10, coins());
		game.call("executeCommand", (Object) "04810");
		assertEquals(1, game.call("getVariable", (Object) "money"));
		game.call("executeCommand", (Object) "049-5");
		assertEquals(10, coins());
	}
}
