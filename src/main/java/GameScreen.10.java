import java.util.Vector;
import javax.microedition.lcdui.Image;

/**
 * 游戏主画布类，继承 GameCanvas。
 */
public final class GameScreen extends GameCanvas implements Runnable {

    /** 滚动偏移量 */
    static int scrollOffset = -10;

    /** 主菜单选项文字 */
    private static String[] mainMenuItems = {"\u5f00\u59cb\u6e38\u620f", "\u7ee7\u7eed\u6e38\u620f", "\u6e38\u620f\u5e2e\u52a9", "\u6e38\u620f\u5173\u4e8e", "\u9000\u51fa\u6e38\u620f"};

    /** 标签页名称 */
    private static String[] tabNames = {"\u72b6\u6001", "\u7269\u54c1", "\u6280\u80fd", "\u4efb\u52a1", "\u7cfb\u7edf"};

    /** 暂停菜单文字 */
    private static String[] pauseMenuItems = {"\u4fdd\u5b58\u6e38\u620f", "\u6e38\u620f\u8fd4\u56de", "\u6e38\u620f\u5e2e\u52a9", "\u56de\u4e3b\u83dc\u5355"};

    private static Menu mainMenu;
    private static Menu subMenu;
    private static Menu pauseMenu;
    private static ScrollList dialog;
    private static Image[] menuImages;

    /** 地图图块图片 */
    private static Image background;

    /** 精灵列表 */
    static Vector sprites = new Vector();

    /** 脚本命令队列 */
    private static Vector scriptLines = new Vector();

    /** 监视变量列表（Entity2 对象） */
    private static Vector bulletList = new Vector();

    /** 已接收任务列表 */
    private static Vector effectQueue = new Vector();

    private static byte menuState;

    private static ItemSlot[] itemSlots = new ItemSlot[20];

    /** 当前画面状态 */
    byte screenState;

    /** 进入弹出画面前的画面状态 */
    private byte defaultScreenState;

    /** 己方部队（队长 + 成员 1 + 成员 2） */
    static Monster[] troops = new Monster[3];

    private static int[] characters;

    /** 当前地图脚本名 */
    private static String currentMapName;

    /** 当前脚本文件路径 */
    private static String curScript = "/1.ms";

    private static String errLog;

    /** 音乐开关 */
    static boolean musicOn;

    /** 音乐播放器 */
    static MidiPlayer player;

    /** 金币数量 */
    private int gold;

    private int cursor;

    private Entity titleEntity;

    private Image[] frameImages;

    private Image menuBg;

    private static boolean loaded = false;

    /** 部队移动速度 */
    static int troopSpeed = 5;

    byte blockState;

    static int currentLevel;

    int frameCount;

    private int frameInterval = 0;

    private int interruptCount = 0;

    private Entity flyEffect;

    private static byte mode;

    private int selectedIndex = -1;

    private int screenWidth2 = GameCanvas.screenWidth;

    int lastEventId = -1;

    /** 当前背景音乐名 */
    private String currentSaveName = "";

    static boolean debugMode;

    static byte fadeTimer;

    static boolean cheatEnabled;

    /** 非 0 时暂停脚本执行 */
    static int lastActionTick;

    /** 当前执行到的脚本行 */
    private int loadProgress;

    private static char[] digitBuffer = "0".toCharArray();

    /** 图块宽度 */
    static int tileWidth;

    /** 图块高度 */
    static int tileHeight;

    /** 屏幕可容纳的图块列数 */
    private static int bossHp;

    /** 屏幕可容纳的图块行数 */
    private static int maxBossHp;

    static int cameraX2;

    static int cameraY;

    private static int mapCols;

    private static int mapRows;

    private boolean introSkipped = false;

    private TileMapView cameraController;

    /** 当前地图编号 */
    private int activeId;

    private static byte[] mapData;

    private static byte[][] backTiles;

    private static byte[][] attrLayer;

    private static byte[][] dataLayer;

    /** 正在读取的地图文件数据 */
    private static byte[] scriptData;

    private static int dataVersion;

    /** 地图触发区域列表 */
    private static Vector pendingActions = new Vector();

    private static boolean[] achievedFlags;

    private int dialogLine;

    private static Entity focusSprite;

    private boolean blocked;

    private int effectState;

    private int effectPhase;

    private Entity hoverSprite;

    /** 画面填充颜色，-1 为不填充 */
    private int fillColor = -1;

    private int currentAnimFrame;

    private int rowHeight = GameCanvas.screenHeight / 7;

    private int rowCount;

    private int lineHeight2;

    private int lineCount;

    private Image overlayImage;

    static boolean isMuted;

    private int fadeProgress;

    private int fadeSpeed;

    private boolean fadeActive;

    /** 正版激活对话框 */
    private static ScrollList activationDialog;

    /** 额外连续执行的脚本行数 */
    private int pageIndex;

    private boolean bannerActive;

    private int bannerTicks;

    private String confirmText;

    private int creditsOffset;

    /** 对话消息队列 */
    private Vector messageQueue = new Vector();

    private String pendingLabel;

    private String dialogText;

    private boolean dialogActive;

    private boolean dialogReversing;

    private int comboMultiplier = 0;

    private int bonusTimer = 0;

    /**
     * 执行一条脚本命令，命令号为行首三个字符。
     */
    private void executeCommand(String str) {
        if (str == null || str.length() == 0) {
            return;
        }
        // Every queued line must be at least three characters long, because the command code is
        // read from its first three characters. Arguments are read by position, starting at 1.
        String key = str.substring(0, 3);
        switch (parseInt(key)) {
            case 0:
            // Codes 0 and 60 share this handler. The third argument is read and ignored. The
            // stored heading is the opposite of the direction given.
            case 60: 
                {
                    int direction = getIntArgument(str, 1);
                    int charId = getIntArgument(str, 2);
                    getIntArgument(str, 3);
                    // This branch needs all three troop slots filled. Otherwise every sprite whose
                    // kind matches is turned, not only the first one.
                    if (charId == 0) { // charId=0 时设置全部队员的朝向
                        troops[0].heading = Monster.opposite(direction);
                        troops[1].heading = Monster.opposite(direction);
                        troops[2].heading = Monster.opposite(direction);
                    } else {
                        for (int k = 0; k < sprites.size(); k++) {
                            Monster sprite = (Monster) sprites.elementAt(k);
                            if (sprite.kind != charId) {
                                continue;
                            }
                            sprite.heading = Monster.opposite(direction);
                        }
                    }
                    break;
                }
            case 1: // 加入一条对话消息
                {
                    String title = getArgument(str, 1);
                    int num5;
                    // A first argument that does not parse as a number (-1) is taken as the
                    // speaker label itself, and index 0 is used. Otherwise the label is looked up
                    // in row 0 of the table at that index.
                    if ((num5 = parseInt(title)) == -1) {
                        pendingLabel = title;
                        num5 = 0;
                    }
                    String msg = getArgument(str, 2);
                    int num2 = getIntArgument(str, 3);
                    int num6 = getIntArgument(str, 4);
                    if (pendingLabel == null) {
                        pendingLabel = Monster.table.getString(0, num5);
                    }
                    MenuPanel baseMessage = new MenuPanel(pendingLabel, msg, num6, num2);
                    messageQueue.addElement(baseMessage);
                    // The label is cleared after each message so it cannot carry over to the next
                    // one.
                    pendingLabel = null;
                    // Pauses the queue so the message can be shown before later lines run.
                    lastActionTick = 1;
                    break;
                }
            case 2: // 加载新地图
                {
                    String msg = getArgument(str, 1);
                    String imgName = getArgument(str, 2);
                    String mid = msg;
                    // The map number is the text between the first character and the first '.'.
                    // For example, "x3.map" gives 3. The argument must contain a '.' at index 1 or
                    // later. This parse sits outside the try block below, so a failure here is not
                    // caught by it.
                    activeId = parseInt(mid.substring(1, mid.indexOf(".")));
                    String name = new StringBuffer().append("/map").append(mid).toString();
                    // Old map state is cleared before the read. If the resource is missing, the
                    // layers are left null and the old trigger list is gone.
                    background = null;
                    attrLayer = null;
                    dataVersion = 0;
                    pendingActions.removeAllElements();
                    attrLayer = null;
                    dataLayer = null;
                    background = loadMapImage(imgName);
                    try {
                        if ((scriptData = readResourceBytes(name)) != null) {
                            // The read order must match the file layout exactly: two shorts and a
                            // string that are skipped, then the column count, row count, and tile
                            // width and height as single bytes.
                            readScriptShort();
                            readScriptShort();
                            readScriptString();
                            mapCols = readScriptShort();
                            mapRows = readScriptShort();
                            tileWidth = readScriptByte();
                            tileHeight = readScriptByte();
                            // Tiles needed to cover the screen plus one for a partly shown tile.
                            // For example, 240 / 16 + 1 = 16. The byte cast limits the result to
                            // 127. A tile size of 0 throws ArithmeticException, which the catch
                            // below absorbs.
                            bossHp = (byte) (GameCanvas.screenWidth / tileWidth + 1);
                            maxBossHp = (byte) (GameCanvas.screenHeight / tileHeight + 1);
                            // Both layers are indexed [column][row]. The file stores them column
                            // by column, so every row of column 0 comes before column 1.
                            attrLayer = new byte[mapCols][mapRows];
                            dataLayer = new byte[mapCols][mapRows];
                            for (int i19 = 0; i19 < mapCols; i19++) {
                                for (int i20 = 0; i20 < mapRows; i20++) {
                                    attrLayer[i19][i20] = readScriptByte();
                                }
                            }
                            for (int i21 = 0; i21 < mapCols; i21++) {
                                for (int i22 = 0; i22 < mapRows; i22++) {
                                    dataLayer[i21][i22] = readScriptByte();
                                }
                            }
                            short num7;
                            // The trigger count also sizes achievedFlags, giving one flag per
                            // trigger record.
                            achievedFlags = new boolean[num7 = readScriptShort()];
                            for (int i23 = 0; i23 < num7; i23++) {
                                short index = readScriptShort();
                                String triggerName = readScriptString();
                                String[] entry = {new StringBuffer().append("").append(index).toString(), new StringBuffer().append("").append(triggerName).toString()};
                                pendingActions.addElement(entry);
                                // A trigger whose name parses to zero or more, or starts with 'w',
                                // gets a kind-10 sprite on its tile. The tile position uses
                                // mapRows as the stride. For example, with mapRows 20, index 45
                                // and 16-pixel tiles, x = 5 * 16 = 80 and y = 2 * 16 = 32.
                                if (parseInt(triggerName) >= 0 || triggerName.substring(0, 1).endsWith("w")) {
                                    addSprite(10, index % mapRows * tileWidth, index / mapRows * tileHeight, 0);
                                }
                            }
                            // Object records hold x, y and a '+'-separated string whose first
                            // field picks the kind of object.
                            short num8 = readScriptShort();
                            for (int i24 = 0; i24 < num8; i24++) {
                                short x5 = readScriptShort();
                                short y5 = readScriptShort();
                                String tmp = readScriptString();
                                String parts[] = splitText(tmp, 9999, '+');
                                int spriteId = parseInt(parts[0]);
                                int num21 = 0;
                                if (parts.length > 1) {
                                    num21 = parseInt(parts[1]);
                                }
                                if (spriteId > 0) {
                                    int aiType = Monster.table.readValue(spriteId, 1);
                                    // AI type 4 takes extra fields: a flag index, an animation
                                    // name and a target index. Its heading becomes 1 only when
                                    // that flag reads 0.
                                    if (aiType == 4) {
                                        int splitIdx = 0;
                                        String animName = "";
                                        int headingOverride = 0;
                                        if (parts.length > 1) splitIdx = parseInt(parts[1]);
                                        if (parts.length > 2) animName = parts[2];
                                        if (parts.length > 3) headingOverride = parseInt(parts[3]);
                                        Monster ninjaSprite = new Monster(spriteId);
                                        ninjaSprite.posX = x5;
                                        ninjaSprite.posY = y5;
                                        ninjaSprite.startX = ninjaSprite.posX;
                                        ninjaSprite.startY = ninjaSprite.posY;
                                        ninjaSprite.heading = 0;
                                        ninjaSprite.flashTimer = splitIdx;
                                        ninjaSprite.animName = animName;
                                        ninjaSprite.targetIndex = headingOverride;
                                        if (getFlag(splitIdx) == 0) {
                                            ninjaSprite.heading = 1;
                                        }
                                    } else {
                                        addSprite(spriteId, x5, y5, num21);
                                    }
                                } else {
                                    String flagName = parts[0];
                                    String animKey = "";
                                    String targetName = "";
                                    String cond = "";
                                    int opCode = 0;
                                    if (parts.length > 2) animKey = parts[2];
                                    if (parts.length > 3) targetName = parts[3];
                                    if (parts.length > 4) cond = parts[4];
                                    if (parts.length > 5) opCode = parseInt(parts[5]);
                                    String[] ops = {"<", "=", ">", "!"};
                                    // The condition is evaluated only when it contains '<', '=',
                                    // '>' or '!'. An empty or operator-free condition always adds
                                    // the item. For example, "a>3" is evaluated and "" is not.
                                    int ci = -1;
                                    for (int i = 0; i < ops.length; i++) {
                                        if ((ci = cond.indexOf(ops[i])) >= 0) break;
                                    }
                                    if (ci < 0 || evalCondition(cond)) {
                                        addMenuItem(flagName, x5, y5, num21, animKey, targetName, opCode);
                                    }
                                }
                            }
                            // The raw file bytes are released once every record has been read.
                            scriptData = null;
                        }
                    } catch (Exception exception) {
                        exception.printStackTrace();
                    }
                    // The map view is rebuilt only when introSkipped is set. It is passed whatever
                    // layers exist, including null ones after a failed read.
                    if (introSkipped) {
                        cameraController = new TileMapView(GameCanvas.screenWidth, GameCanvas.screenHeight, tileWidth);
                        cameraController.setMap(background, attrLayer, dataLayer);
                    }
                    break;
                }
            case 3: // 新建精灵
                {
                    addSprite(getIntArgument(str, 1), getIntArgument(str, 2), getIntArgument(str, 3), getIntArgument(str, 4));
                    break;
                }
            case 4: // 条件分支：条件不成立时跳到结束分支
                {
                    // The skip stops at the first later line with code 5 and does not count
                    // nesting. An inner 4/5 pair ends it early. The scan starts at this line's own
                    // index and leaves loadProgress on the code-5 line; the caller's increment
                    // then steps past it. With no code-5 line, loadProgress reaches the queue size
                    // and the queue is cleared.
                    if (!evalCondition(getArgument(str, 1))) {
                        int j7 = loadProgress;
                        while (j7 < scriptLines.size()
                                && parseInt(((String) scriptLines.elementAt(j7)).substring(0, 3)) != 5) {
                            j7++;
                            loadProgress++;
                        }
                        break;
                    }
                    break;
                }
            case 5: // 结束分支
                break;
            case 6: // 给变量赋值
                {
                    String id = getArgument(str, 1);
                    setVariable(id, getIntArgument(str, 2));
                    break;
                }
            case 7:
                { // 监视变量
                    Entity2 nodeItem = new Entity2();
                    nodeItem.name = getArgument(str, 1);
                    nodeItem.value = getIntArgument(str, 2);
                    bulletList.addElement(nodeItem);
                    break;
                }
            case 8:
                {
                    int time = getIntArgument(str, 1);
                    bannerActive = true;
                    bannerTicks = time;
                    lastActionTick = 1;
                    break;
                }
            case 9:
                {
                    String scrName = getArgument(str, 1);
                    currentMapName = scrName;
                    screenState = 5;
                    // Screen 5 also stops same-tick chaining in processScriptQueue.
                    resetGame();
                    menuBg = null;
                    blocked = false;
                    blockState = 0;
                    cursor = 0;
                    mode = 0;
                    if (flyEffect != null) {
                        flyEffect.dispose();
                        flyEffect = null;
                    }
                    if (troops[0] != null) troops[0].isBoss = false;
                    break;
                }
            case 10:
                {
                    enterGame();
                    break;
                }
            case 11: // 装入scr文件
                {
                    String scrName = getArgument(str, 1);
                    loadScript(scrName);
                    break;
                }
            case 12:
                {
                    int x3 = getIntArgument(str, 1);
                    int y3 = getIntArgument(str, 2);
                    int w2 = getIntArgument(str, 3);
                    int h2 = getIntArgument(str, 4);
                    int x4 = getIntArgument(str, 5);
                    int y4 = getIntArgument(str, 6);
                    int nCharId = getIntArgument(str, 7);
                    updateSprite(x3, y3, w2, h2, x4, y4, nCharId);
                    break;
                }
            case 13:
                {
                    int x = getIntArgument(str, 1);
                    int y = getIntArgument(str, 2);
                    int type = getIntArgument(str, 3);
                    resetScene(x, y, type);
                    break;
                }
            case 14:
                {
                    String itemId = getArgument(str, 1);
                    openItemList(itemId);
                    break;
                }
            case 15:
                {
                    openBag();
                    break;
                }
            case 16: // 显示弹出消息
                {
                    String msg = getArgument(str, 1);
                    int ticks = getIntArgument(str, 2);
                    showMessage(msg, ticks);
                    break;
                }
            case 17: // 添加物品
                {
                    addItem(getIntArgument(str, 1));
                    break;
                }
            case 18: // 设置队员是否可见
                {
                    int charId = getIntArgument(str, 1);
                    int flag = getIntArgument(str, 2);
                    if (flag == 0) {
                        // charId must be 0, 1 or 2. A flag of 0 shows the member and any other
                        // value hides it.
                        troops[charId].visible = true;
                    } else {
                        troops[charId].visible = false;
                    }
                    break;
                }
            case 19: // 额外连续执行n条脚本
                {
                    int n = getIntArgument(str, 1);
                    // processScriptQueue uses this up right after the current line.
                    pageIndex = n;
                    break;
                }
            case 20:
                break;
            case 21:
                {
                    String nPara1 = getArgument(str, 1);
                    applyConfig(nPara1);
                    break;
                }
            case 22: // 删除精灵
                {
                    int nPara1 = getIntArgument(str, 1);
                    int nPara2 = getIntArgument(str, 2);
                    removeSprites(nPara1, nPara2);
                    break;
                }
            case 23: // 清空脚本队列
                {
                    // processScriptQueue still increments loadProgress after this returns. Its
                    // end-of-queue check then puts it back to 0.
                    loadProgress = 0;
                    scriptLines.removeAllElements();
                    break;
                }
            case 24: // 正版激活对话框
                {
                    int num = getIntArgument(str, 1);
                    activationDialog = new ScrollList("\u6b63\u7248\u6fc0\u6d3b", DeviceCheck.activationKey, 0, 0,
                            GameCanvas.screenWidth, GameCanvas.screenHeight, 0);
                    // padding keeps the screen to return to once activation screen 22 is left.
                    activationDialog.padding = screenState;
                    screenState = 22;
                    break;
                }
            case 25:
                {
                    int id = getIntArgument(str, 1);
                    returnToTitle();
                    break;
                }
            case 26: // 金币
                {
                    int n = getIntArgument(str, 1);
                    gold = n;
                    break;
                }
            case 27: // 场景滚动
                {
                    int x2 = getIntArgument(str, 1);
                    int y2 = getIntArgument(str, 2);
                    int step = getIntArgument(str, 3);
                    int delay = getIntArgument(str, 4);
                    startScroll(x2, y2, step, delay);
                    break;
                }
            case 28:
                {
                    int first = getIntArgument(str, 1);
                    int second = getIntArgument(str, 2);
                    int third = getIntArgument(str, 3);
                    updateActors(first, second, third);
                    break;
                }
            case 29:
                {
                    int dir = getIntArgument(str, 1);
                    int delay = getIntArgument(str, 2);
                    startWipe(dir, delay);
                    break;
                }
            case 30: // 画面效果
                {
                    int id = getIntArgument(str, 1);
                    int sec = getIntArgument(str, 2);
                    startEffect(id, sec);
                    break;
                }
            case 31: // 保存游戏
                {
                    saveGame();
                    break;
                }
            case 32:
                {
                    int first = getIntArgument(str, 1);
                    int second = getIntArgument(str, 2);
                    effectState = first;
                    effectPhase = second;
                    break;
                }
            case 33:
                {
                    String nPara1 = getArgument(str, 1);
                    String nPara2 = getArgument(str, 2);
                    int sal2 = getIntArgument(str, 3);
                    int nLoop = getIntArgument(str, 4);
                    if (nPara1 == null || nPara1.equals("")) {
                        hoverSprite = null;
                    } else {
                        if (hoverSprite == null) {
                            hoverSprite = new Entity(nPara1, nPara2, sal2);
                        }
                        hoverSprite.setFrame(nLoop);
                    }
                    break;
                }
            case 34:
                {
                    int startFrame = getIntArgument(str, 1);
                    int scrollMode = getIntArgument(str, 2);
                    int lineHeight = getIntArgument(str, 3);
                    if (overlayImage == null) {
                        overlayImage = loadImage("/story.png");
                    }
                    currentAnimFrame = startFrame;
                    lineCount = scrollMode;
                    // A line height of 0 falls back to 4.
                    lineHeight2 = lineHeight == 0 ? 4 : lineHeight;
                    if (scrollMode == 0) {
                        rowCount = 0;
                    }
                    // Mode 0 starts at row offset 0, and mode 1 starts at rowHeight, which is
                    // screenHeight / 7. For example, 320 / 7 = 45.
                    if (scrollMode == 1) {
                        rowCount = rowHeight;
                    }
                    break;
                }
            case 35: // 设置画面填充颜色
                {
                    int on = getIntArgument(str, 1);
                    // Colours are 0xRRGGBB: 16777215 is 0xFFFFFF (white) and 16711680 is 0xFF0000
                    // (red). Values other than -1 to 2 leave fillColor unchanged.
                    switch (on) {
                        case -1:
                            fillColor = -1;
                            break;
                        case 0:
                            fillColor = 0;
                            break;
                        case 1:
                            fillColor = 16777215;
                            break;
                        case 2:
                            fillColor = 16711680;
                            break;
                        default:
                            break;
                    }
                    break;
                }
            case 36:
                {
                    syncPartyPositions();
                    break;
                }
            case 37:
                {
                    int first = getIntArgument(str, 1);
                    int second = getIntArgument(str, 2);
                    int third = getIntArgument(str, 3);
                    int fourth = getIntArgument(str, 4);
                    int fifth = getIntArgument(str, 5);
                    setSpriteAnim(first, second, third, fourth, fifth);
                    break;
                }
            case 38:
                {
                    int x0 = getIntArgument(str, 1);
                    int y0 = getIntArgument(str, 2);
                    break;
                }
            case 39:
                {
                    int buildingData = getIntArgument(str, 1);
                    break;
                }
            case 40:
                {
                    int type = getIntArgument(str, 1);
                    String name = getArgument(str, 2);
                    int repeatType = getIntArgument(str, 1); // 第一个参数再次读取
                    applyToActorsByType(type, name, repeatType);
                    break;
                }
            case 41: // 对话框
                {
                    String creditsStr = getArgument(str, 1);
                    confirmText = replaceBackslashes(creditsStr, '\\', '\n'); // 反斜杠替换为换行
                    creditsOffset = 0;
                    lastActionTick = 1;
                    // The saved return state is not overwritten when screen 25 is already showing.
                    // Stacked dialogs then return to the screen shown before the first of them.
                    if (defaultScreenState != 25) {
                        defaultScreenState = screenState;
                    }
                    screenState = 25;
                    break;
                }
            case 42:
                {
                    int a3 = getIntArgument(str, 1);
                    if (a3 > 0) {
                        loaded = true;
                    } else {
                        loaded = false;
                    }
                    break;
                }
            case 43:
                {
                    applyGrowth(null, 0);
                    break;
                }
            case 44: // 接收新任务
                {
                    int selectedFlag = getIntArgument(str, 1);
                    int[] quest = {selectedFlag};
                    setVariableFlag("ms", 1);
                    showMessage("\u5df2\u63a5\u6536\u65b0\u4efb\u52a1", 100);
                    // Each accepted quest is stored as a one-element int array holding its flag
                    // number.
                    effectQueue.addElement(quest);
                    break;
                }
            case 45: // 完成任务
                {
                    int flagID = getIntArgument(str, 1);
                    completeQuest(flagID);
                    break;
                }
            case 46: // 无操作
                break;
            case 47:
                break;
            case 48: // 比较金币，结果写入变量 money
                {
                    int sal = getIntArgument(str, 1);
                    // "money" becomes 1 when gold covers the amount, and 0 otherwise.
                    if (gold >= sal) {
                        setVariable("money", 1); 
                    } else {
                        setVariable("money", 0); 
                    }
                    break;
                }
            case 49: // 扣除金币
                {
                    int amount = getIntArgument(str, 1);
                    // Negative amounts are ignored and the result is clamped at 0. For example, 30
                    // gold minus 50 leaves 0.
                    if (amount >= 0) {
                        gold -= amount;
                        if (gold < 0) {
                            gold = 0;
                        }
                    }
                    break;
                }
            case 50:
                break;
            case 51:
                break;
            case 52: // 显示/隐藏精灵
                {
                    int index = getIntArgument(str, 1);
                    int flag = getIntArgument(str, 2);
                    Monster sprite = findSprite(index);
                    if (sprite != null) {
                        if (flag == 0) {
                            sprite.visible = false;
                        } else {
                            sprite.visible = true;
                        }
                    }
                    break;
                }
            case 53: // 设置随机数
                {
                    int min = getIntArgument(str, 1);
                    int max = getIntArgument(str, 2);
                    int rand = randomRange(min, max);
                    setVariable("rnd", rand);
                    break;
                }
            case 54: // 切换背景音乐
                {
                    String scrName = getArgument(str, 1);
                    // Music switches only when the name differs, music is on and a player exists.
                    // The old player is stopped and closed before the new one is built. Otherwise
                    // currentSaveName keeps the old name.
                    if ((currentSaveName == null || !currentSaveName.equals(scrName)) && musicOn && player != null) {
                        player.stop();
                        player.player.close();
                        player.player = null;
                        player = null;
                        player = new MidiPlayer(scrName);
                        player.play();
                        currentSaveName = scrName;
                    }
                    break;
                }
            case 55: // 淡入
                {
                    int duration = getIntArgument(str, 1);
                    // A duration of zero or less falls back to 6.
                    if (duration <= 0) {
                        duration = 6;
                    }
                    fadeSpeed = duration;
                    fadeActive = true;
                    lastActionTick = 1;
                    fadeProgress = 0;
                    break;
                }
            case 56:
                break;
            case 57:
                {
                    String name = getArgument(str, 1);
                    int x = getIntArgument(str, 2);
                    int y = getIntArgument(str, 3);
                    int type = getIntArgument(str, 4);
                    String animKey = getArgument(str, 5);
                    String targetName = getArgument(str, 6);
                    int opCode = getIntArgument(str, 7);
                    addMenuItem(name, x, y, type, animKey, targetName, opCode);
                    break;
                }
            case 58:
                {
                    int flag;
                    if ((flag = getIntArgument(str, 1)) == 0) {
                        isMuted = false; 
                    } else {
                        isMuted = true; 
                    }
                    break;
                }
            case 59:
                {
                    int id = getIntArgument(str, 1);
                    if (getFlag(id) == 0) {
                        setVariable("box", 0);
                    } else {
                        setVariable("box", 1);
                    }
                    break;
                }
            case 61:
                {
                    String firstName = getArgument(str, 1);
                    String secondName = getArgument(str, 2);
                    focusSprite = new Entity(secondName, firstName, 1);
                    if (focusSprite != null) {
                        focusSprite.posX = GameCanvas.screenWidth / 2;
                        focusSprite.posY = GameCanvas.screenHeight / 2;
                    }
                    dialogLine = 0;
                    setVariable("wr", 1);
                    screenState = 9;
                    if (focusSprite != null) {
                        focusSprite.setFrame(dialogLine);
                        Region box = focusSprite.getRegion(6);
                        // The speech position is the centre of region 6 plus the sprite position,
                        // minus the camera, which gives screen coordinates.
                        troops[0].showSpeech("\u70bc\u72f1\u68ee\u6797", 100, box.x + box.width / 2 + focusSprite.posX - cameraX2,
                                box.y + box.height / 2 + focusSprite.posY - cameraY);
                    }
                    lastActionTick = 1;
                    break;
                }
            case 62:
                {
                    String a = getArgument(str, 1);
                    String b = getArgument(str, 2);
                    loadMap(a, b);
                    break;
                }
            case 63: // 错误信息
                {
                    String errMsg = getArgument(str, 1);
                    errLog = errMsg;
                    break;
                }
            case 64:
                {
                    int type = getIntArgument(str, 1);
                    String scrName = getArgument(str, 2);
                    spawnEnemies(type, scrName);
                    break;
                }
            case 65:
                {
                    int select = getIntArgument(str, 1);
                    setVariable("gut", select);
                    lastActionTick = 1;
                    break;
                }
            case 66: // 启用作弊
                {
                    String cheatFlag = getArgument(str, 1);
                    cheatEnabled = false;
                    // Only the exact text "true" enables cheats. Any other value turns them off.
                    if (cheatFlag.equals("true")) cheatEnabled = true;
                    break;
                }
            case 67:
                {
                    int choice;
                    // Choices up to 4 select a menu item. For choices 1 and 2, a release of MIDP
                    // key code 49 ('1') or 51 ('3') is then sent. Choice 5 turns on debug mode,
                    // and higher values do nothing.
                    if ((choice = getIntArgument(str, 1)) <= 4) {
                        selectMenuItem(choice);
                        if (choice == 1) keyReleased(49);
                        else if (choice == 2) keyReleased(51);
                    } else if (choice == 5) {
                        debugMode = true;
                        fadeTimer = 5;
                        lastEventId = 2;
                    }
                    break;
                }
            case 68:
                {
                    String message = getArgument(str, 1);
                    dialogText = message;
                    dialogReversing = false;
                    bonusTimer = 0;
                    comboMultiplier = 0;
                    dialogActive = true;
                    lastActionTick = 1;
                    // Unlike command 41, this always overwrites the saved return state.
                    defaultScreenState = screenState;
                    screenState = 15;
                    break;
                }
            case 69:
                {
                    int animID = getIntArgument(str, 1);
                    currentLevel = animID;
                    break;
                }
            default:
                break;
        }
    }

    /**
     * 执行脚本队列中的下一条命令，并按需连续执行后续命令。
     */
    private void processScriptQueue() {
        if (scriptLines.size() > 0 && lastActionTick == 0) {
            // Runs only while lines are queued and lastActionTick is 0. Commands that set
            // lastActionTick to 1 (messages, banners, fades, dialogs) stop the queue here until
            // the value returns to 0.
            String str = (String) scriptLines.elementAt(loadProgress);
            // Requires 0 <= loadProgress < scriptLines.size(). The reset at the end of this method
            // restores that after the queue is drained. This first read has no range check.
            executeCommand(str);
            loadProgress++;
            // Command 19 sets pageIndex so that many further lines run in this same tick. Each
            // pass uses up one count even when loadProgress is out of range, so the loop always
            // ends. A command run here can itself move loadProgress (command 4) or clear the queue
            // (command 23).
            while (pageIndex > 0) {
                if (loadProgress >= 0 && loadProgress < scriptLines.size()) {
                    str = (String) scriptLines.elementAt(loadProgress);
                    executeCommand(str);
                }
                loadProgress++;
                pageIndex--;
            }
            // Chaining follows the code of the last line that ran. While isSpecialKey accepts it,
            // the next line runs in the same tick. Chaining stops at the first non-special line or
            // the end of the queue. It is skipped once screenState is 5, which command 9 sets.
            if (str != null && str.length() > 0 && screenState != 5) {
                String key = str.substring(0, 3);
                boolean flag = isSpecialKey(parseInt(key));
                // Each pass also decrements pageIndex, so pageIndex can end below zero. The while
                // loop above treats any value at or below zero as no extra lines.
                for (; flag; pageIndex--) {
                    if (loadProgress >= 0 && loadProgress < scriptLines.size()) {
                        str = (String) scriptLines.elementAt(loadProgress);
                        executeCommand(str);
                        key = str.substring(0, 3);
                        flag = isSpecialKey(parseInt(key));
                    } else {
                        flag = false;
                    }
                    loadProgress++;
                }
            }
            // Once the cursor passes the end, the whole queue is dropped and the cursor goes back
            // to 0. Lines queued later then start at index 0.
            if (loadProgress >= scriptLines.size()) {
                loadProgress = 0;
                scriptLines.removeAllElements();
            }
        }
    }

}
