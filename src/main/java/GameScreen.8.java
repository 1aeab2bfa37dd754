import java.util.Vector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class GameScreen extends GameCanvas implements Runnable {

    static final byte GAME_STATE_PAUSE_MENU = 4;
    static final byte GAME_STATE_LOADING = 11;
    static final byte GAME_STATE_INVENTORY = 12;
    static final byte GAME_STATE_ITEM_INFO = 13;
    static final byte GAME_STATE_ITEM_DETAIL = 14;
    static final byte GAME_STATE_BUY_CONFIRM = 20;
    static final byte GAME_STATE_SELL_CONFIRM = 21;
    static final byte GAME_STATE_INTRO = 6;
    static final byte GAME_STATE_TITLE_SCREEN = 17;

    static int scrollOffset = -10;

    private static String[] mainMenuItems = {
        "开始游戏", "继续游戏", "游戏帮助", "游戏关于", "退出游戏"
    };
    private static String[] tabNames = {
        "状态", "物品", "技能", "任务", "系统"
    };
    private static String[] pauseMenuItems = {
        "保存游戏", "游戏返回", "游戏帮助", "回主菜单"
    };
    private static Menu mainMenu;
    private static Menu bgLayer;
    private static Menu saveMenu;
    private static Menu aboutMenu;
    private static Menu itemDetailMenu;
    private static Menu buyMenu;
    private static Menu bagMenu;
    private static ScrollList aboutPage;
    private static ScrollList actionButton;
    private static ScrollList activeDialog;
    private static ScrollList cancelButton;
    static Vector sprites = new Vector();
    private static Vector scriptLines = new Vector();
    private static Vector inventoryItems = new Vector();
    byte screenState;
    private byte defaultScreenState;
    static int frameCounter;
    static Monster[] party = new Monster[3];
    private static int[] highScores;
    private static String cachedText;
    private int bonusPoints;
    private Entity battle;
    private Image indexImage;
    private Image propImage;
    private static boolean initialized;
    static int cooldown;
    static int moveSpeed = 5;
    static int spiritPoints;
    static int currentLevel;
    private int comboCount;
    private static byte activeMusic;
    private static Image bannerImage;
    private static Image bgImage;
    private Image cursorImage2;
    private Image mapImage;
    private Image overlayImage;
    private static boolean[] switchFlags;
    private boolean blocked;
    private int loadingTotal;
    private int loadingTick;
    private Vector particles = new Vector();
    private int effectState;
    private int effectPhase;
    private static int animCounter;
    private static int cameraTargetY;
    private static boolean shaking = false;
    private static int shakeAmount;
    private int transitionOffset;
    private int transitionStep;
    private int transitionMode;
    private int stripeWidth = 15;
    private Menu sellConfirmMenu;
    private Menu buyConfirmMenu;
    private static Vector shopItems = new Vector();

    public final void onMenuSelect(Menu menu, int i) {
        if (menu.equals(mainMenu)) {
            switch (i) {
                case 0: // '\0'
                    // The first two main-menu entries differ only in loadingTotal (1 or -1). Both
                    // restart the loading counter and set a cooldown of 5.
                    loadingTick = 0;
                    screenState = GAME_STATE_LOADING;
                    loadingTotal = 1;
                    cooldown = 5;
                    return;

                case 1: // '\001'
                    loadingTick = 0;
                    screenState = GAME_STATE_LOADING;
                    loadingTotal = -1;
                    cooldown = 5;
                    return;

                case 2: // '\002'
                    actionButton = new ScrollList("\u5e2e\u52a9", "\u6545\u4e8b\u80cc\u666f\uff1a|\u9b54\u7eaa\u51432\u4ebf\u5e74\uff0c\u6ca1\u6709\u5929\u6ca1\u6709\u5730\uff0c\u9ed1\u6697\u7684\u4e16\u754c\u5145\u6ee1\u4e86\u90aa\u6076\u6124\u6012\u7684\u529b\u91cf\uff0c\u6bcf\u4e2a\u751f\u547d\u8bde\u751f\u5728\u9ed1\u6697\u7684\u90aa\u6076\u4e16\u754c\u91cc\uff0c\u4ece\u51fa\u751f\u4e4b\u65e5\u8d77\uff0c\u5c31\u5df2\u88ab\u62ab\u4e0a\u4e86\u6076\u9b54\u7684\u5916\u8863,\u4f46\u4ed6\u4eec\u540c\u6837\u7684\u662f\u90a3\u4e48\u5411\u5f80\u5149\u660e\u3002\u7ec8\u4e8e\u5728\u67d0\u4e00\u5929\uff0c\u4ee3\u8868\u5149\u660e\u7684\u529b\u91cf\u5411\u6076\u9b54\u7684\u9886\u571f\u53d1\u8d77\u4e86\u6218\u4e89\uff0c\u4f46\u662f\u5931\u8d25\u4e86\u3002\u90aa\u6076\u4e0e\u5149\u660e\uff0c\u62b5\u6297\u7740\u5f7c\u6b64\u7684\u4fb5\u7565\u3002\u5f53\u90aa\u6076\u3001\u6124\u6012\u7684\u529b\u91cf\u5360\u9886\u4e86\u6574\u4e2a\u571f\u5730\uff0c\u7b49\u5f85\u7740\u6709\u4e00\u5929\u5149\u660e\u7684\u529b\u91cf\u5377\u571f\u4ece\u6765....................|\u64cd\u4f5c\u8bf4\u660e:|\u4e0a\u952e\u62162\u952e:\u5411\u4e0a\u79fb\u52a8|\u4e0b\u952e\u62168\u952e:\u5411\u4e0b\u79fb\u52a8|\u5de6\u952e\u62164\u952e:\u5411\u5de6\u79fb\u52a8|\u53f3\u952e\u62166\u952e:\u5411\u53f3\u79fb\u52a8|\u786e\u5b9a\u62165\u952e:\u666e\u901a\u653b\u51fb|1\u30013\u952e:\u6280\u80fd|0\u952e:\u67e5\u770b\u5c0f\u5730\u56fe|*\u3001#\u952e:\u8865\u7ed9\u836f\u54c1|\u5de6\u8f6f\u952e:\u83dc\u5355|\u4e3b\u83dc\u5355\u4e2d|\u4e0a\u952e\u62162\u952e:\u4e0a\u9009\u83dc\u5355|\u4e0b\u952e\u62168\u952e:\u4e0b\u9009\u83dc\u5355|\u786e\u5b9a\u62165\u952e:\u9009\u5b9a\u83dc\u5355|\u6e38\u620f\u4e2d\u7684\u83dc\u5355\u4e2d\u7528\u5de6\u53f3\u952e\u621646\u952e\u79fb\u52a8\u83dc\u5355\u4e2d\u7684\u9009\u9879", 0, 0, screenWidth, screenHeight, 0);
                    // padding keeps the state that was showing before the page opened.
                    actionButton.padding = screenState;
                    screenState = GAME_STATE_TITLE_SCREEN;
                    return;

                case 3: // '\003'
                    aboutPage = new ScrollList("关于", " 盟约背叛-魔兽门开启|版本号:V1.0.0|星辰软件版权所有|客服电话：000-00000000|邮箱：service@studio.example", 0, 0, screenWidth, screenHeight, 0);
                    // padding keeps the state that was showing before the page opened.
                    aboutPage.padding = screenState;
                    screenState = GAME_STATE_INTRO;
                    return;

                case 4: // '\004'
                    mainMenu = null;
                    // MIDP does not call destroyApp after notifyDestroyed, so it is called here
                    // first. The static instance is cleared last.
                    GameMidlet.instance.destroyApp(true);
                    ((MIDlet) (GameMidlet.instance)).notifyDestroyed();
                    GameMidlet.instance = null;
                    break;
            }
            return;
        } else if (menu.equals(sellConfirmMenu)) {
            if (i == 0) {
                // The id is read from the bag selection before the loop because the loop may
                // remove that entry. addItem stacks by id, so normally only one entry matches and
                // one unit is sold per confirm.
                int itemId = ((InventoryItem) inventoryItems.elementAt(bagMenu.selected)).id;
                GameScreen screen = this;
                for (int index = 0; index < inventoryItems.size(); index++) {
                    InventoryItem invItem = (InventoryItem) inventoryItems.elementAt(index);
                    if (invItem.id == itemId && invItem.count > 0) {
                        invItem.count--;
                        // Selling from the bag pays half the list price into bonusPoints, the same
                        // figure the rows show. A price of 30 pays 15, and an odd price rounds
                        // down (25 pays 12).
                        screen.bonusPoints += invItem.price / 2;
                        if (invItem.count <= 0) {
                            inventoryItems.removeElementAt(index);
                            // When the last unit of the stack is sold, the confirm menu closes and
                            // the screen goes back to where the confirm was opened.
                            screen.screenState = screen.sellConfirmMenu.returnState;
                            screen.sellConfirmMenu = null;
                            // Step back after removing so the element that slid into this index is
                            // not skipped.
                            index--;
                        }
                        if (inventoryItems.size() > 0) {
                            String[] texts = new String[inventoryItems.size()];
                            for (int j = 0; j < inventoryItems.size(); j++) {
                                InventoryItem item = (InventoryItem) inventoryItems.elementAt(j);
                                texts[j] = item.name + " x" + item.count + " $" + item.price / 2;
                            }
                            // The bag's returnState is saved and put back because a new Menu is
                            // built whenever a row disappears. If only a count changed, the texts
                            // are swapped in place and the selection is kept.
                            byte byte0 = bagMenu.returnState;
                            if (invItem.count <= 0) {
                                bagMenu = new Menu(0, 0, null, texts, 4);
                            } else {
                                bagMenu.itemTexts = texts;
                            }
                            bagMenu.returnState = byte0;
                        }
                    }
                }
                // With nothing left to sell, both the bag and the confirm menu close and the bag's
                // return state is restored.
                if (inventoryItems.size() <= 0) {
                    screen.screenState = bagMenu.returnState;
                    bagMenu = null;
                    screen.sellConfirmMenu = null;
                    showMessage("已无任何物品!", 20);
                }
                return;

            }
            screenState = sellConfirmMenu.returnState;
            sellConfirmMenu = null;
            return;
        } else if (menu.equals(bagMenu)) {
            GameScreen screen = this;
            String[] strs = {"出售", "取消"};

            screen.sellConfirmMenu = new Menu(0, 0, null, strs, 0);
            screen.sellConfirmMenu.y = bagMenu.y + bagMenu.height + 8;
            screen.sellConfirmMenu.returnState = screen.screenState;
            screen.screenState = GAME_STATE_SELL_CONFIRM;
            return;
        } else if (menu.equals(buyConfirmMenu)) {
            if (i != 0) {
                screenState = buyConfirmMenu.returnState;
                buyConfirmMenu = null;
                return;
            }
            InventoryItem item = (InventoryItem) shopItems.elementAt(buyMenu.selected);
            // Buying costs the full price in spiritPoints. Nothing changes when the balance is
            // short.
            if (spiritPoints < item.price) {
                showMessage("灵不足!", 20);
                screenState = buyConfirmMenu.returnState;
                buyConfirmMenu = null;
                return;
            }
            spiritPoints -= item.price;
            addItem(item.id);
            // After a successful purchase the confirm menu stays open and the state is unchanged,
            // so the same item can be bought again.
            showMessage("已添加:" + item.name, 30);

        } else if (menu.equals(buyMenu)) {
            GameScreen screen = this;
            String[] strs = {"购买", "取消"};
            screen.buyConfirmMenu = new Menu(0, 0, null, strs, 0);
            screen.buyConfirmMenu.y = buyMenu.y + buyMenu.height + 8;
            screen.buyConfirmMenu.returnState = screen.screenState;
            screen.screenState = GAME_STATE_BUY_CONFIRM;
            return;

        } else if (menu.equals(null)) {
            String itemName = ((Menu) null).itemTexts[((Menu) null).selected];

            LevelConfig.instance.runScript(itemName);
            return;
        } else if (menu.equals(itemDetailMenu)) {
            switch (i) {
                case 0: // '\0'
                    // applyItem runs first because its message reads itemDetailMenu.currentItem,
                    // and itemDetailMenu is cleared only afterwards.
                    applyItem(0, itemDetailMenu.currentItem);
                    removeItem(itemDetailMenu.currentItem);
                    // removeItem clears aboutMenu when the inventory becomes empty, so check it
                    // again here.
                    if (aboutMenu != null) {
                        closeSubMenu();
                    }
                    itemDetailMenu = null;
                    return;

                case 1: // '\001'
                    removeItem(itemDetailMenu.currentItem);
                    // Selling from the detail menu refunds the full price into spiritPoints,
                    // unlike the bag sale, which pays half into bonusPoints.
                    spiritPoints += itemDetailMenu.currentItem.price;
                    if (aboutMenu != null) {
                        closeSubMenu();
                        // If removeItem emptied the inventory, it has already restored the list's
                        // return state.
                        screenState = itemDetailMenu.returnState;
                    }
                    itemDetailMenu = null;
                    showMessage("已卖出", 20);
                    return;

                case 2: // '\002'
                    screenState = itemDetailMenu.returnState;
                    itemDetailMenu = null;
                    return;
            }
            return;
        } else if (menu.equals(aboutMenu)) {
            // The row index is used directly as an inventory index, so the list rows must follow
            // inventoryItems order.
            InventoryItem invItem = (InventoryItem) inventoryItems.elementAt(i);
            GameScreen screen = this;
            String[] menuItems = {
                "使用", "卖掉", "取消"
            };
            itemDetailMenu = new Menu(screenWidth / 2, screenHeight / 2, null, menuItems, 0);
            itemDetailMenu.currentItem = invItem;
            itemDetailMenu.returnState = screen.screenState;
            screen.screenState = GAME_STATE_ITEM_DETAIL;
            if (itemDetailMenu != null) {
                // Centre the menu now that its width is known. For example, a screen 240 wide and
                // a menu 100 wide give x = 70.
                itemDetailMenu.x = (screenWidth - itemDetailMenu.width) / 2;
            }
            return;
        } else if (menu.equals(bgLayer)) {
            switch (i) {
                case 1: // '\001'
                    if (aboutMenu != null) {
                        // The list is shown as an overlay and remembers the state to go back to.
                        aboutMenu.returnState = screenState;
                        aboutMenu.overlay = true;
                        screenState = GAME_STATE_ITEM_INFO;
                    }
                    return;

                case 2: // '\002'
                    // The image is loaded once and then kept.
                    if (indexImage == null) {
                        indexImage = loadImage("/index.png");
                    }
                    comboCount = 0;
                    // Remembers which state the inventory screen was opened from.
                    defaultScreenState = screenState;
                    screenState = GAME_STATE_INVENTORY;
                    return;

                case 3: // '\003'
                    return;

                case 4: // '\004'
                    GameScreen screen = this;
                    // The pause menu is built once and reused. Only its returnState is refreshed
                    // on each open.
                    if (saveMenu == null) {
                        saveMenu = new Menu(0, 0, null, pauseMenuItems, 0);
                    }
                    if (saveMenu != null) {
                        saveMenu.overlay = true;
                        saveMenu.returnState = screen.screenState;
                    }
                    screen.screenState = GAME_STATE_PAUSE_MENU;
                    return;
            }
            return;
        } else if (menu.equals(saveMenu)) {
            switch (i) {
                case 0: // '\0'
                    // Saving needs the script variable "st" to be non-zero and blocked to be
                    // false.
                    if (getVariable("st") != 0 && !blocked) {
                        saveGame();
                        showMessage("保存完毕!", 10);
                    } else {
                        showMessage("无法保存!", 10);
                    }
                    return;

                case 1: // '\001'
                    battle.dispose();
                    battle = null;
                    saveMenu = null;
                    activeDialog = null;
                    cancelButton = null;
                    aboutMenu = null;
                    bgLayer = null;
                    propImage = null;
                    screenState = 2;
                    return;

                case 2: // '\002'
                    actionButton = new ScrollList("\u5e2e\u52a9", "\u6545\u4e8b\u80cc\u666f\uff1a|\u9b54\u7eaa\u51432\u4ebf\u5e74\uff0c\u6ca1\u6709\u5929\u6ca1\u6709\u5730\uff0c\u9ed1\u6697\u7684\u4e16\u754c\u5145\u6ee1\u4e86\u90aa\u6076\u6124\u6012\u7684\u529b\u91cf\uff0c\u6bcf\u4e2a\u751f\u547d\u8bde\u751f\u5728\u9ed1\u6697\u7684\u90aa\u6076\u4e16\u754c\u91cc\uff0c\u4ece\u51fa\u751f\u4e4b\u65e5\u8d77\uff0c\u5c31\u5df2\u88ab\u62ab\u4e0a\u4e86\u6076\u9b54\u7684\u5916\u8863,\u4f46\u4ed6\u4eec\u540c\u6837\u7684\u662f\u90a3\u4e48\u5411\u5f80\u5149\u660e\u3002\u7ec8\u4e8e\u5728\u67d0\u4e00\u5929\uff0c\u4ee3\u8868\u5149\u660e\u7684\u529b\u91cf\u5411\u6076\u9b54\u7684\u9886\u571f\u53d1\u8d77\u4e86\u6218\u4e89\uff0c\u4f46\u662f\u5931\u8d25\u4e86\u3002\u90aa\u6076\u4e0e\u5149\u660e\uff0c\u62b5\u6297\u7740\u5f7c\u6b64\u7684\u4fb5\u7565\u3002\u5f53\u90aa\u6076\u3001\u6124\u6012\u7684\u529b\u91cf\u5360\u9886\u4e86\u6574\u4e2a\u571f\u5730\uff0c\u7b49\u5f85\u7740\u6709\u4e00\u5929\u5149\u660e\u7684\u529b\u91cf\u5377\u571f\u4ece\u6765....................|\u64cd\u4f5c\u8bf4\u660e:|\u4e0a\u952e\u62162\u952e:\u5411\u4e0a\u79fb\u52a8|\u4e0b\u952e\u62168\u952e:\u5411\u4e0b\u79fb\u52a8|\u5de6\u952e\u62164\u952e:\u5411\u5de6\u79fb\u52a8|\u53f3\u952e\u62166\u952e:\u5411\u53f3\u79fb\u52a8|\u786e\u5b9a\u62165\u952e:\u666e\u901a\u653b\u51fb|1\u30013\u952e:\u6280\u80fd|0\u952e:\u67e5\u770b\u5c0f\u5730\u56fe|*\u3001#\u952e:\u8865\u7ed9\u836f\u54c1|\u5de6\u8f6f\u952e:\u83dc\u5355|\u4e3b\u83dc\u5355\u4e2d|\u4e0a\u952e\u62162\u952e:\u4e0a\u9009\u83dc\u5355|\u4e0b\u952e\u62168\u952e:\u4e0b\u9009\u83dc\u5355|\u786e\u5b9a\u62165\u952e:\u9009\u5b9a\u83dc\u5355|\u6e38\u620f\u4e2d\u7684\u83dc\u5355\u4e2d\u7528\u5de6\u53f3\u952e\u621646\u952e\u79fb\u52a8\u83dc\u5355\u4e2d\u7684\u9009\u9879", 0, 0, screenWidth, screenHeight, 0);
                    actionButton.padding = screenState;
                    screenState = GAME_STATE_TITLE_SCREEN;
                    return;

                case 3: // '\003'
                    // blocked also refuses the return to the title screen.
                    if (!blocked) {
                        returnToTitle();
                    } else {
                        showMessage("战斗场景无法返回!", 10);
                    }
                    return;
            }
            return;
        }
    }

    /**
     * Releases everything tied to a running session: the battle, menus, images, sprites, script
     * lines and party. The main menu is rebuilt last, after resetGame and resetMap.
     */
    private void returnToTitle() {
        if (battle != null) {
            battle.dispose();
            battle = null;
        }
        saveMenu = null;
        activeDialog = null;
        cancelButton = null;
        aboutMenu = null;
        bgLayer = null;
        bgImage = null;
        bannerImage = null;
        cursorImage2 = null;
        mapImage = null;
        overlayImage = null;
        resetGame();
        resetMap();
        sprites.removeAllElements();
        scriptLines.removeAllElements();
        party[0] = null;
        party[1] = null;
        party[2] = null;
        buildMainMenu();
    }

    // Snow effect: spawns one flake per frame and moves the falling ones
    private void drawWeather(Graphics graphics) {
        // Each flake is {x, y, speed}. It starts 30 px above the top and moves speed down and
        // speed/2 right per frame, so speed 6 moves it 6 down and 3 right. Spawn x starts 20 px
        // left of the screen to allow for the rightward drift. A flake is dropped once it passes
        // the bottom or right edge.
        if (effectState == 1) {
            switch (effectPhase) {
                case 0: {
                    if (0 == 0) {
                        int flakeX = randomRange(-20, screenWidth - 20);
                        int flakeSpeed = randomRange(2, 10);
                        int[] flake = {flakeX, -30, flakeSpeed};
                        particles.addElement(flake);
                    }
                    graphics.setColor(16777215);
                    for (int index = 0; index < particles.size(); index++) {
                        int[] flake = (int[]) particles.elementAt(index);
                        graphics.fillArc(flake[0], flake[1], 5, 5, 0, 360);
                        flake[1] += flake[2];
                        flake[0] += flake[2] / 2;
                        if (flake[1] > screenHeight || flake[0] > screenWidth) {
                            particles.removeElementAt(index);
                        }
                    }
                    break;
                }
                default:
                    break;
            }
        }
    }

    public static void startShake(int targetY, int amount) {
        // A shake already running is never restarted or changed.
        if (shaking) {
            return;
        }
        shakeAmount = amount;
        shaking = true;
        animCounter = 0;
        // The new target depends on the parity of the current target. From an odd current value,
        // the new one is targetY + 1; for example, 3 followed by targetY 10 gives 11.
        if (cameraTargetY % 2 == 0) {
            cameraTargetY = targetY;
            return;
        }
        cameraTargetY = targetY + 1;
    }

    /**
     * Mode 2 starts at -stripeWidth. Other modes start at 0 with a positive step, or fully covered
     * with a negative one. screenWidth must be at least stripeWidth, or stripes is 0 and the
     * division fails.
     */
    private void startTransition(int transitionMode, int transitionStep) {
        this.transitionMode = transitionMode;
        this.transitionStep = transitionStep;
        if (this.transitionMode != 2) {
            if (this.transitionStep > 0) {
                transitionOffset = 0;
            }
            if (this.transitionStep < 0) {
                // For example, width 240 and stripeWidth 15 give 16 stripes of 15 px, so the start
                // offset is 15 + 16 = 31. That is the same value at which drawTransition stops.
                int stripes = screenWidth / stripeWidth;
                transitionOffset = screenWidth / stripes + stripes;
                return;
            }
        } else {
            transitionOffset = -stripeWidth;
        }
    }

    // Draws the striped screen wipe and advances it by one step
    private void drawTransition(Graphics graphics) {
        if (transitionMode <= 0) {
            return;
        }
        // Each stripe is stripeSize - offset wide, adjusted by index so neighbouring stripes open
        // at staggered widths. Rectangles of zero or negative width draw nothing.
        int stripes = screenWidth / stripeWidth;
        int stripeSize = screenWidth / stripes;
        int height = screenHeight;
        for (int index = 0; index < stripes; index++) {
            graphics.setColor(0);
            int stripeX = index * stripeSize;
            if (transitionMode == 2) {
                graphics.fillRect(stripeX, 0, stripeSize - transitionOffset - index, height);
            } else {
                graphics.fillRect(stripeX, 0, stripeSize - transitionOffset + index, height);
            }
        }
        transitionOffset += transitionStep;
        // Mode 1 running backwards hands over straight into mode 2 with step 2, so the two play as
        // one wipe.
        if (transitionMode == 1 && transitionOffset < 0) {
            transitionOffset = 0;
            transitionMode = 0;
            startTransition(2, 2);
        }
        // Any mode ends once the offset passes stripeSize + stripes, and the offset is clamped
        // there.
        if (transitionOffset > stripeSize + stripes) {
            transitionOffset = stripeSize + stripes;
            transitionMode = 0;
        }
    }

    /**
     * Only the first entry of the given type is used, and only one unit of it.
     */
    private void useItemOfType(int type) {
        if (inventoryItems == null) {
            return;
        }
        for (int index = 0; index < inventoryItems.size(); index++) {
            InventoryItem item = (InventoryItem) inventoryItems.elementAt(index);
            if (item != null && item.type == type) {
                applyItem(0, item);
                removeItem(item);
                return;
            }
        }
    }

    /**
     * Stacks by id. An unknown id gets a new entry built from the id alone.
     */
    public static void addItem(int id) {
        int isNew = 1;
        for (int index = 0; index < inventoryItems.size(); index++) {
            InventoryItem item = (InventoryItem) inventoryItems.elementAt(index);
            if (item.id == id) {
                item.count++;
                isNew = 0;
                break;
            }
        }
        if (isNew != 0) {
            InventoryItem item = new InventoryItem(id);
            inventoryItems.addElement(item);
        }
    }

    // Consumables restore hp/mp, other items are equipped in place of the current one
    private void applyItem(int member, InventoryItem item) {
        // Types 0 and 1 restore points: flat bonus first, then a percentage of the maximum,
        // clamped to the maximum. For example, maxHp 200, hpBonus 20 and hpPercent 10 add 40.
        if (item.type <= 1) {
            party[0].hp += item.hpBonus;
            party[0].mp += item.mpBonus;
            party[0].hp += party[0].maxHp * item.hpPercent / 100;
            party[0].mp += party[0].maxMp * item.mpPercent / 100;
            if (party[0].hp > party[0].maxHp) {
                party[0].hp = party[0].maxHp;
            }
            if (party[0].mp > party[0].maxMp) {
                party[0].mp = party[0].maxMp;
            }
        } else {
            // equippedItemId 0 means nothing is equipped. Otherwise the old item goes back into
            // the inventory and its bonuses are removed before the new ones are added.
            if (party[0].equippedItemId == 0) {
                party[0].equippedItemId = item.id;
                adjustEquipStats(0, item.id, 0);
            } else {
                addItem(party[0].equippedItemId);
                adjustEquipStats(0, party[0].equippedItemId, -1);
                party[0].equippedItemId = item.id;
                adjustEquipStats(0, item.id, 0);
            }
            currentLevel = item.level;
        }
        // The message is taken from itemDetailMenu, so items used through useItemOfType show none.
        if (itemDetailMenu != null) {
            if (itemDetailMenu.currentItem.type == 0) {
                showMessage(party[0].name + "使用:" + itemDetailMenu.currentItem.name, 30);
                return;
            }
            if (itemDetailMenu.currentItem.type >= 1 && itemDetailMenu.currentItem.type <= 5) {
                showMessage(party[0].name + "装备:" + itemDetailMenu.currentItem.name, 30);
            }
        }
    }

    private void removeItem(InventoryItem item) {
        // Takes one unit off the entry with the same id and drops the entry at zero.
        for (int index = 0; index < inventoryItems.size(); index++) {
            InventoryItem current = (InventoryItem) inventoryItems.elementAt(index);
            if (current.id == item.id && current.count > 0) {
                current.count--;
                if (current.count <= 0) {
                    inventoryItems.removeElementAt(index);
                    index--;
                    if (aboutMenu != null) {
                        // keep the inventory cursor on a valid row after the removal
                        if (aboutMenu.cursorRow > 0) {
                            aboutMenu.cursorRow--;
                        } else if (aboutMenu.scrollTop > 0) {
                            aboutMenu.scrollTop--;
                        }
                        aboutMenu.selected = aboutMenu.scrollTop + aboutMenu.cursorRow;
                        // An empty inventory closes the list and restores the state it was opened
                        // from.
                        if (inventoryItems.size() == 0 && aboutMenu != null) {
                            screenState = aboutMenu.returnState;
                            aboutMenu = null;
                        }
                    }
                }
            }
        }
    }

    // sign >= 0 adds the item's stat bonuses to the party member, a negative sign takes them off
    private static void adjustEquipStats(int member, int itemId, int sign) {
        // The bonuses are read from a fresh InventoryItem built from the id, so only the id needs
        // to be stored on the party member.
        InventoryItem item = new InventoryItem(itemId);
        if (sign >= 0) {
            party[member].attack += item.attackBonus;
            party[member].defense += item.defenseBonus;
            party[member].agility += item.agilityBonus;
            return;
        }
        party[member].attack -= item.attackBonus;
        party[member].defense -= item.defenseBonus;
        party[member].agility -= item.agilityBonus;
    }
}
