import java.util.Vector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen extends GameCanvas implements Runnable {
    static int scrollOffset = -10;
    private static String[] mainMenuItems = {"\u5f00\u59cb\u6e38\u620f", "\u7ee7\u7eed\u6e38\u620f", "\u6e38\u620f\u5e2e\u52a9",
            "\u6e38\u620f\u5173\u4e8e", "\u9000\u51fa\u6e38\u620f"};
    private static String[] tabNames = {"\u72b6\u6001", "\u7269\u54c1", "\u6280\u80fd", "\u4efb\u52a1", "\u7cfb\u7edf"};
    private static String[] pauseMenuItems = {"\u4fdd\u5b58\u6e38\u620f", "\u6e38\u620f\u8fd4\u56de", "\u6e38\u620f\u5e2e\u52a9",
            "\u56de\u4e3b\u83dc\u5355"};
    private static Menu mainMenu;
    private static Menu bgLayer;
    private static Menu saveMenu;
    private static Menu aboutMenu;
    private static Menu aboutMenu2;
    private static Menu buyMenu;
    private static Menu bagMenu;
    private static TextBox aboutPage;
    private static TextBox actionButton;
    private static TextBox activeDialog;
    private static TextBox cancelButton;
    private static Image fontImage;
    static Vector sprites = new Vector<>();
    private static Vector scriptLines = new Vector<>();
    private static Image[] imageCache = new Image[imageCacheSize];
    byte screenState;
    private byte defaultScreenState;
    static Monster[] party = new Monster[3];
    static boolean musicOn;
    static AudioPlayer audio;
    private Entity mainMenuSprite;
    private Entity battle;
    private Entity armSprite;
    private Image indexImage;
    private Image[] frameImages;
    private Image propImage;
    private static int selectedIndex = -1;
    private static boolean active;
    static int tickCount;
    int scrollOffset2;
    static byte dropChance;
    static byte hintTimer;
    static byte animFrame2;
    static byte attackFlag;
    static int hitCount;
    static boolean alertActive;
    static byte hitFlag;
    static int idleTicks;
    static int speedLevel = 5;
    static boolean battleStarted;
    static boolean autoMode;
    static boolean battleOver;
    private int frameCounter;
    int timer;
    private int[] barLevels = new int[4];
    private int comboCount;
    private int currentSlot;
    private int offsetX = 0;
    private int offsetY = 0;
    private static byte modeIndex;
    int lastEventId = -1;
    private int posX;
    private int posY;
    static boolean autoAdvance;
    static boolean debugMode;
    static byte fadeTimer;
    private boolean isWon;
    static int lastActionTick;
    private static char[] digitChars = "0".toCharArray();
    private byte direction;
    private int moveDelta;
    private boolean isFocused;
    static int cameraX2;
    static int cameraY;
    private boolean isRunning;
    private static boolean[] switches;
    private int dialogLine;
    private static Entity focusSprite;
    private Menu dialogMenu;
    private Menu buyConfirmMenu;
    private static Vector itemEntries = new Vector<>();
    private static TextBox activationDialog;
    private boolean dialogReversing;

    private void handleKeyPress(int key) {
        try {
            switch (screenState) {
                case -1:
                    if (key != 7 && key != 6 && key != 5 && key != 53) {
                        return;
                    }
                    // the two soft keys are swapped on some devices
                    if (GameCanvas.knownScreen) {
                        switch (key) {
                            case 6:
                                musicOn = false;
                                break;
                            case 7:
                                musicOn = true;
                                break;
                            default:
                                break;
                        }
                    } else {
                        switch (key) {
                            case 6:
                                musicOn = true;
                                break;
                            case 7:
                                musicOn = false;
                                break;
                            default:
                                break;
                        }
                    }
                    buildMainMenu();
                    return;
                case 1:
                    if (isWon) {
                        if (key == 3 || key == 4) {
                            return;
                        }
                        if (!mainMenu.handleKey(key)) {
                            if (!isWon) {
                                isWon = !isWon;
                            }
                            return;
                        }
                    }
                    if (mainMenu != null && mainMenuSprite != null && mainMenuSprite.state != 7) {
                        mainMenuSprite.animFrame = 0;
                    }
                    isWon = true;
                    return;
                case 2:
                    switch (key) {
                        case 5:
                        case 53:
                            if (selectedIndex >= 0) {
                                Monster monster = (Monster) sprites.elementAt(selectedIndex);
                                if (monster.type == 3 && monster.soundPath != null && !monster.soundPath.equals("")
                                        && scriptLines.size() == 0) {
                                    loadScript("/" + monster.soundPath + ".ms");
                                }
                                if (monster.type == 4) {
                                    useItem(monster);
                                }
                                return;
                            }
                            if (battleOver && lastEventId == -1 && !party[0].isBoss) {
                                autoAdvance = true;
                                debugMode = true;
                                fadeTimer = 5;
                                lastEventId = 2;
                                return;
                            }
                            selectMenuItem(0);
                            return;
                        case 6:
                            if (battle == null) {
                                battle = new Entity("/gameMenu.png", "/gameMenu.act", 1);
                            }
                            if (propImage == null) {
                                propImage = loadImage("/prop.png");
                            }
                            bgLayer = new Menu(0, 0, null, tabNames, 0);
                            screenState = 3;
                            return;
                        case 7:
                            return;
                        case 35:
                            handleShortcut(1);
                            return;
                        case 42:
                            handleShortcut(0);
                            return;
                        case 48:
                            isRunning = !isRunning;
                            return;
                        case 49:
                            selectMenuItem(1);
                            return;
                        case 51:
                            selectMenuItem(2);
                            return;
                        case 55:
                            selectMenuItem(3);
                            return;
                        case 57:
                            selectMenuItem(4);
                            return;
                        default:
                            return;
                    }
                case 3:
                    if (bgLayer != null && !bgLayer.handleKey(key)) {
                        battle.release();
                        battle = null;
                        saveMenu = null;
                        activeDialog = null;
                        cancelButton = null;
                        aboutMenu = null;
                        bgLayer = null;
                        propImage = null;
                        screenState = 2;
                    }
                    return;
                case 4:
                    if (saveMenu != null && !saveMenu.handleKey(key)) {
                        screenState = saveMenu.nextState;
                        saveMenu = null;
                    }
                    return;
                case 6:
                    if (aboutPage != null && (!aboutPage.handleKey(key) || isSpecialStage(key))) {
                        screenState = aboutPage.padding;
                        aboutPage = null;
                    }
                    return;
                case 7:
                    switch (key) {
                        case 5:
                        case 53:
                            if (musicOn = !musicOn) {
                                audio.play();
                                return;
                            }
                            audio.stop();
                            return;
                        case 7:
                            screenState = defaultScreenState;
                            return;
                        default:
                            return;
                    }
                case 9:
                    if (focusSprite != null) {
                        switch (key) {
                            case 1:
                            case 50:
                                dialogLine--;
                                if (dialogLine < 0) {
                                    dialogLine = focusSprite.frameList.length - 1;
                                }
                                setVariable("wr", dialogLine + 1);
                                break;
                            case 2:
                            case 56:
                                dialogLine++;
                                if (dialogLine > focusSprite.frameList.length - 1) {
                                    dialogLine = 0;
                                }
                                setVariable("wr", dialogLine + 1);
                                break;
                            case 5:
                            case 6:
                            case 53:
                                focusSprite.release();
                                focusSprite = null;
                                party[0].speechTimer = 0;
                                resetGame();
                                lastActionTick = 0;
                                break;
                            case 7:
                                focusSprite.release();
                                focusSprite = null;
                                setVariable("wr", 0);
                                lastActionTick = 0;
                                party[0].speechTimer = 0;
                                screenState = 2;
                                break;
                            default:
                                break;
                        }
                        int arrowCode = getVariable("wr");
                        String levelName = "\u70bc\u72f1\u68ee\u6797";
                        if (arrowCode == 2) {
                            levelName = "\u96f7\u9706\u6bbf";
                        } else if (arrowCode == 3) {
                            levelName = "\u708e\u622e\u6d1e";
                        } else if (arrowCode == 4) {
                            levelName = "\u51b0\u96ea\u795e\u6bbf";
                        } else if (arrowCode == 5) {
                            levelName = "\u70bc\u9b42\u5927\u9646";
                        }
                        if (focusSprite != null) {
                            focusSprite.setFrame(dialogLine);
                            Region arrowRegion = focusSprite.getRegion(6);
                            party[0].showSpeech(levelName, 100, arrowRegion.x + (arrowRegion.width / 2) + focusSprite.drawX - cameraX2, arrowRegion.y + (arrowRegion.height / 2) + focusSprite.drawY - cameraY);
                        }
                    }
                    return;
                case 12:
                    if (cancelButton != null) {
                        switch (key) {
                            case 1:
                            case 3:
                            case 50:
                            case 52:
                                currentSlot--;
                                if (currentSlot < 1) {
                                    currentSlot = 2;
                                }
                                break;
                            case 2:
                            case 4:
                            case 54:
                            case 56:
                                currentSlot++;
                                if (currentSlot > 2) {
                                    currentSlot = 1;
                                }
                                break;
                            case 5:
                            case 6:
                            case 53:
                                GameCanvas.fastMode = true;
                                break;
                            case 7:
                                cancelButton = null;
                                screenState = defaultScreenState;
                                return;
                            default:
                                break;
                        }
                        comboCount = 0;
                        String body = GameData.config.getString(1, currentSlot);
                        String title = GameData.config.getString(0, currentSlot);
                        cancelButton.title = title;
                        cancelButton.lines = splitText(body, 180 - GameCanvas.charWidth * 3, '|');
                    }
                    return;
                case 13:
                    if (aboutMenu != null && !aboutMenu.handleKey(key)) {
                        screenState = aboutMenu.nextState;
                        aboutMenu = null;
                    }
                    return;
                case 14:
                    if (aboutMenu2 != null && !aboutMenu2.handleKey(key)) {
                        screenState = aboutMenu2.nextState;
                        aboutMenu2 = null;
                    }
                    return;
                case 15:
                    if (key == 7) {
                        dialogReversing = true;
                    }
                    return;
                case 16:
                    return;
                case 17:
                    if (actionButton != null && (!actionButton.handleKey(key) || isSpecialStage(key))) {
                        screenState = actionButton.padding;
                        actionButton = null;
                    }
                    return;
                case 18:
                    if (buyMenu != null && !buyMenu.handleKey(key)) {
                        battle.release();
                        battle = null;
                        propImage = null;
                        screenState = buyMenu.nextState;
                        buyMenu = null;
                    }
                    return;
                case 19:
                    if (bagMenu != null && !bagMenu.handleKey(key)) {
                        screenState = bagMenu.nextState;
                        bagMenu = null;
                    }
                    return;
                case 20:
                    if (buyConfirmMenu != null && !buyConfirmMenu.handleKey(key)) {
                        screenState = buyConfirmMenu.nextState;
                        buyConfirmMenu = null;
                    }
                    return;
                case 21:
                    if (dialogMenu != null && !dialogMenu.handleKey(key)) {
                        screenState = dialogMenu.nextState;
                        dialogMenu = null;
                    }
                    return;
                case 22:
                    if (activationDialog != null) {
                        if (!activationDialog.handleKey(key)) {
                            screenState = activationDialog.padding;
                            activationDialog = null;
                        }
                        if (isSpecialStage(key)) {
                            if (MessageSender.isSupported()) {
                                setVariable("buy", 1);
                                saveGame();
                                showMessage("\u53d1\u9001\u6210\u529f!", 20);
                                showMessage("\u6e38\u620f\u5df2\u4fdd\u5b58!", 20);
                            } else {
                                showMessage("\u53d1\u9001\u5931\u8d25!", 20);
                            }
                            screenState = activationDialog.padding;
                            activationDialog = null;
                            return;
                        }
                    }
                    return;
                case 29:
                    screenState = (byte) scrollOffset;
                    if (audio != null) {
                        audio.play();
                    }
                    return;
                default:
                    return;
            }
        } catch (Exception e) {
            System.out.println("kkkkkkkkkkkk");
        }
    }

    private void selectMenuItem(int type) {
        Monster hero = party[0];
        if (hero != null && (type == 0 || barLevels[type - 1] <= 0) && !hero.isBoss && hero.heightOffset == 0
                && hero.aiState != 2 && hero.aiState != 8 && hero.aiState != 16) {
            scrollOffset2 = type;
            if (hero.aiState == 7 && scrollOffset2 == 0) {
                int heroTurn = hero.animFrame;
                hintTimer = 0;
                switch (dropChance) {
                    case 0:
                        if (heroTurn >= 3) {
                            hero.animFrame = 0;
                            dropChance++;
                            animFrame2 = 5;
                            hero.stepDistance = 6;
                            return;
                        }
                        break;
                    case 1:
                        if (heroTurn >= 3) {
                            hero.animFrame = 0;
                            dropChance++;
                            animFrame2 = 5;
                            hero.stepDistance = 9;
                            return;
                        }
                        break;
                    case 2:
                        if (heroTurn >= 4) {
                            hero.animFrame = 0;
                            dropChance++;
                            animFrame2 = 0;
                            hero.stepDistance = 7;
                        }
                        break;
                    default:
                        break;
                }
                return;
            }
            if (hero.aiState == 9) {
                return;
            }
            if (hero.aiState == 10) {
                return;
            }
            if (hero.aiState == 11) {
                return;
            }
            switch (scrollOffset2) {
                case 0:
                    if (autoMode) {
                        hero.aiState = 8;
                        hero.stepDistance = 13;
                    } else {
                        hero.aiState = 7;
                        hero.stepDistance = 6;
                        dropChance = 0;
                        hintTimer = 0;
                        animFrame2 = 5;
                    }
                    hero.animFrame = 0;
                    return;
                case 1:
                    hero.hp -= GameData.config.readValue(scrollOffset2, 5);
                    if (hero.hp <= 0) {
                        hero.hp = 0;
                    }
                    barLevels[scrollOffset2 - 1] = GameData.config.readValue(scrollOffset2, 3);
                    hero.aiState = 9;
                    hero.animFrame = 0;
                    attackFlag = 0;
                    hitCount = 0;
                    alertActive = true;
                    if (hero.dirIndex == 0) {
                        direction = 2;
                        moveDelta = -22;
                    } else {
                        direction = 3;
                        moveDelta = 22;
                    }
                    isFocused = true;
                    return;
                case 2:
                    hero.hp -= GameData.config.readValue(scrollOffset2, 5);
                    if (hero.hp <= 0) {
                        hero.hp = 0;
                    }
                    barLevels[scrollOffset2 - 1] = GameData.config.readValue(scrollOffset2, 3);
                    hero.aiState = 10;
                    hero.animFrame = 0;
                    hitFlag = 0;
                    hero.gravity = 50;
                    hero.jumpTick = 0;
                    hero.jumpFrames = 7;
                    hero.stepDistance = 6;
                    idleTicks = 0;
                    battleStarted = true;
                    break;
                default:
                    break;
            }
        }
    }

    private void paintItemPanel(Graphics target) {
        if (battle != null && buyMenu != null) {
            Monster slot = (Monster) sprites.elementAt(selectedIndex);
            int centerX = GameCanvas.screenWidth / 2;
            int centerY = GameCanvas.screenHeight / 2;
            int selected = buyMenu.selected;
            String name = "";
            battle.setFrame(6);
            battle.draw(target, centerX, centerY);
            for (int i = 0; i < itemEntries.size(); i++) {
                InventoryItem item = (InventoryItem) itemEntries.elementAt(i);
                if (item != null) {
                    Region itemRegion = battle.getRegion(i + 40);
                    int itemFrame = item.spriteFrame;
                    armSprite.setFrame(itemFrame);
                    armSprite.draw(target, itemRegion.x + centerX, itemRegion.y + centerY);
                    if (selected == i) {
                        name = item.itemName;
                        int attackStat = item.baseAttack;
                        int defenseStat = item.baseDefense;
                        if (item.stackCount > 1) {
                            attackStat = item.maxAttack;
                            defenseStat = item.maxDefense;
                        }
                        target.drawImage(indexImage, itemRegion.x - 3 + centerX, itemRegion.y - 3 + centerY, 0);
                        Region regionBase = battle.getRegion(25);
                        target.drawString(name, regionBase.x + regionBase.width + centerX, regionBase.y + regionBase.height + centerY - 3, 0);
                        Region regionAttack = battle.getRegion(56);
                        drawDigits(target, fontImage, "+" + attackStat, regionAttack.x + regionAttack.width + centerX, regionAttack.y + centerY, 10, 0);
                        Region regionDefense = battle.getRegion(57);
                        drawDigits(target, fontImage, "+" + defenseStat, regionDefense.x + regionDefense.width + centerX, regionDefense.y + centerY, 10, 0);
                        Region regionHp = battle.getRegion(58);
                        drawDigits(target, fontImage, "+" + item.hpBonus, regionHp.x + regionHp.width + centerX, regionHp.y + centerY, 10, 0);
                        Region regionMp = battle.getRegion(59);
                        drawDigits(target, fontImage, "+" + item.mpBonus, regionMp.x + regionMp.width + centerX, regionMp.y + centerY, 10, 0);
                        Region regionLuck = battle.getRegion(60);
                        drawDigits(target, fontImage, "+" + item.luckBonus, regionLuck.x + regionLuck.width + centerX, regionLuck.y + centerY, 10, 0);
                        Region regionIcon = battle.getRegion(61);
                        if (propImage != null) {
                            int iconWidth = propImage.getWidth() / 5;
                            int iconHeight = propImage.getHeight();
                            drawTransformedImage(target, propImage, item.iconIndex * iconWidth, 0, iconWidth, iconHeight, regionIcon.x + regionIcon.width + 3 + centerX, regionIcon.y + centerY - 3, 0, true);
                        }
                        Region regionCost = battle.getRegion(62);
                        drawDigits(target, fontImage, "" + item.price, regionCost.x + regionCost.width + centerX, regionCost.y + centerY, 10, 0);
                    }
                }
            }
            if (buyConfirmMenu != null) {
                Region regionName = battle.getRegion(25);
                target.drawString(name, regionName.x + regionName.width + centerX, regionName.y + regionName.height + centerY, 0);
                if (buyConfirmMenu != null) {
                    buyConfirmMenu.x = regionName.x + centerX;
                    buyConfirmMenu.y = regionName.y + centerY;
                    buyConfirmMenu.paint(target);
                }
            }
        }
    }
}
