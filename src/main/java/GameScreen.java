import java.util.Vector;
import javax.microedition.lcdui.Image;

public final class GameScreen extends GameCanvas implements java.lang.Runnable {

    static int initialOffset = -10;
    private static java.lang.String[] mainMenuItems = {"开始游戏", "继续游戏", "游戏帮助", "游戏关于", "退出游戏"};
    private static java.lang.String[] tabNames = {"状态", "物品", "技能", "任务", "系统"};
    private static java.lang.String[] systemMenuItems = {"保存游戏", "游戏返回", "游戏帮助", "回主菜单"};
    private static Menu mainMenu;
    private static Menu helpMenu;
    private static Menu subMenu;
    private static Menu popupMenu;
    private static Menu buyMenu;
    private static Menu itemSelectMenu;
    private static Menu bagMenu;
    private static ScrollList creditsScroll;
    private static ScrollList aboutScroll;
    private static ScrollList buyDialogScroll;
    private static ScrollList helpScroll;
    private static Image[] spriteImages;
    private static Image[] spriteImages2;
    private static Image[] buttonImages;
    private static Image[] barImages;
    private static Image background;
    private static Image numberImage;
    static Vector sprites = new Vector();
    private static Vector scriptLines = new Vector();
    private static Vector shadowList = new Vector();
    private static Vector inventoryItems = new Vector();
    private static Vector bulletList = new Vector();
    private static byte imageCacheCount;
    private static byte cacheCapacity = 20;
    /**
     * Sized 20 to match cacheCapacity. The key and image arrays share one index, so both must
     * change together.
     */
    private static java.lang.String[] imageCacheKeys = new java.lang.String[20];
    private static Image[] imageCache = new Image[cacheCapacity];
    private static byte dataCacheCount;
    /**
     * Parallel to dataCache. Both hold 20 entries and are indexed by dataCacheCount.
     */
    private static java.lang.String[] dataCacheKeys = new java.lang.String[20];
    private static MapDataReader[] dataCache = new MapDataReader[20];
    byte screenState;
    private byte prevScreenState;
    static int gameState;
    /**
     * Three party slots. The hero stat caches below use the same length and index.
     */
    static Monster[] party = new Monster[3];
    private static int[] bestScores;
    private static java.lang.String currentMapName;
    private static int loadStep;
    private static java.lang.String currentScript = "/1.ms";
    private static java.lang.String defaultScript = "/1.ms";
    private static java.lang.String pendingScript;
    static boolean musicOn;
    static MidiPlayer audio;
    private int gold;
    private int aliveCount;
    private Entity auraSprite;
    private Entity mainMenuSprite;
    private Entity hoverSprite;
    private Entity armSprite;
    private Image indexImage;
    private Image[] logoImages;
    private Image propImage;
    private Image menuBackImage;
    private static int focusedActorIndex = -1;
    private static int pointerX;
    private static int pointerY;
    private static boolean anyKeyPressed;
    private static int lastKeyCode;
    static int cooldown;
    private static boolean inputLocked = false;
    int subState;
    static byte dropChance;
    static byte hintTimer;
    static byte animFrame2;
    static byte walkFrame;
    static int hitCount;
    static boolean pointerHeld;
    static byte hitFlag;
    static int idleTicks;
    static int moveStep = 5;
    static boolean pointerMoved;
    byte lastDirection;
    static boolean showMap;
    private static byte horizontalMoveCount;
    private int originY;
    static boolean eventRunning;
    static int eventCounter;
    private Image leftFlagImage;
    static int targetX;
    static int maxY;
    static int attackBonus;
    private int fallTimer;
    private int expCount;
    private int stepCount;
    private int templeItemCount;
    int itemCount;
    /**
     * The four skill arrays are parallel and indexed 0..3. Each index maps to row index+1 of the
     * skill table.
     */
    private int[] skillPoints = new int[4];
    private int[] skillBaseValues = new int[4];
    private int[] skillLevels = new int[4];
    private int[] skillBonuses = new int[4];
    private int mapTransitionTimer;
    private int currentSlot;
    private int mapInitState;
    private int scrollX = 0;
    private int scrollXStep = 0;
    private byte jumpDirection;
    private byte jumpFrame;
    private byte jumpPhase;
    private byte jumpFrameCount = 15;
    private byte shakeIntensity = 0;
    private Entity flyingSprite;
    private static byte currentLayer;
    private int selectedSlot = -1;
    private int panelX = GameCanvas.screenWidth;
    int eventStatus = -1;
    private java.lang.String eventMsg = "";
    private int mapOffsetX;
    private int mapOffsetY;
    private int[] heroHpCache = new int[3];
    private int[] heroMpCache = new int[3];
    private int[] heroAtkCache = new int[3];
    private int[] heroDefCache = new int[3];
    private int[] heroLevelCache = new int[3];
    private int mapColOffset;
    private int clipWidth;
    private int clipHeight;
    private int clipX;
    private boolean hasUpdated;
    private static Image gradientImage;
    static boolean flashActive;
    static int flashTicks;
    static int flashX;
    static int flashRadius;
    private static Image bgImage;
    static boolean autoAdvance;
    static boolean vibrationEnabled;
    static boolean debugMode;
    static byte combatState;
    static boolean doubleBufferRequested;
    private boolean isWon;
    private int cameraOffsetX;
    private int cooldownTimer;
    private int spawnTimer;
    static boolean cheatEnabled;
    private int[] barColors = {10816632, 4656295, 2934953, 829196, 11885832};
    private int maxValue = 99;
    static int lastActionTick;
    private int frameTick;
    private static java.lang.String cachedText = "";
    private static char[] zeroChars = "0".toCharArray();
    private static int[] charWidths;
    private static char[] markerChars = {'{', '}', '#'};
    private static int[] markupColors = {16739328, 851712, 16773120, 16773120, 3077641, 20735, 20735, 16711680, 16711680,
            16711680};
    private byte direction;
    private int moveDelta;
    private boolean isFocused;
    static int tileWidth;
    static int tileHeight;
    private static int viewLeft;
    private static int viewTop;
    static int cameraX;
    static int cameraY;
    private static int mapCols;
    private static int mapRows;
    private boolean doubleBuffered = false;
    private TileMapView tileMapView;
    private int rewardX;
    private int rewardY;
    private int rewardSpeed;
    static boolean resultShown;
    private int comboTimer;
    private int blockWidth;
    private int barWidth;
    private int barHeight;
    private int mapBlockCols;
    private int activeId;
    private int effectTimer;
    private boolean isRunning;
    private Image hudImage;
    private Image bannerImage;
    private Image cursorImage;
    private static Vector mapEvents = new Vector();
    private java.lang.String[] textLines;
    private static byte[] mapData;
    private static byte[][] backTiles;
    private static byte[][] backTileFlags;
    private static byte[][] attrLayer;
    private static byte[][] dataLayer;
    private static byte[] scriptData;
    private static int dataOffset;
    private static Vector rewardList = new Vector();
    private boolean bannerVisible;
    private static boolean[] achievedFlags;
    private int dialogLine;
    private static Entity focusSprite;
    private boolean blocked;
    private int loadingTotal;
    private int loadingTick;
    private Vector attachedSprites = new Vector();
    private int effectState;
    private int effectPhase;
    private Entity hoverSprite2;
    private static int animCounter;
    private static int cameraTargetY;
    private static boolean shaking = false;
    private static int shakeAmount;
    private int lastAnimFrame = -1;
    private int currentAnimFrame;
    /**
     * Computed once at construction from the screen height. For a height of 320 this gives 45.
     */
    private int rowHeight = GameCanvas.screenHeight / 7;
    private int rowCount;
    private int lineHeight;
    private int lineTotal;
    private Image overlayImage;
    private int inputTimer;
    private int modeParam;
    private int inputMode;
    private int blinkPeriod = 15;
    private Menu confirmMenu;
    private Menu buyConfirmMenu;
    private static Vector itemEntries = new Vector();
    private int lastSelectedIndex = -1;
    private int[] milestoneIds = {0, 4, 6, 7, 13, 17, 18, 22, 26, 31, 35, 36, 38, 39, 42, 43, 48, 49, 51, 52, 53, 54, 56, 58, 59};
    static boolean isMuted;
    private int targetOffsetX;
    private int maxTicks;
    private int lockedRow;
    private boolean isTimerRunning;
    private int fadeProgress;
    private int mapWidth;
    private int fadeTarget;
    private int glowTimer;
    private boolean fadeActive;
    private static ScrollList extraScroll;
    private int pageIndex;
    private boolean bannerActive;
    private int bannerTicks;
    private java.lang.String confirmText;
    private int creditsOffset;
    private Vector messageQueue = new Vector();
    private java.lang.String pendingLabel;
    private java.lang.String dialogText;
    private boolean dialogActive;
    private boolean dialogReversing;
    private int comboMultiplier = 0;
    private int bonusTimer = 0;
    private boolean dialogDone;

    public GameScreen() {
        DeviceCheck.init();
        if (doubleBufferRequested) {
            this.doubleBuffered = true;
        }
        numberImage = loadImage("/num-1.png");
        // The data tables must be loaded before the skill loop below, because that loop reads
        // LevelConfig.table.
        this.loadScript("/a.ms");
        Monster.table = new DataTable("/sprite.dat");
        InventoryItem.table = new DataTable("/goods.dat");
        LevelConfig.table = new DataTable("/skill.dat");
        ItemStats.dataTable = new DataTable("/mission.dat");
        this.menuBackImage = loadImage("/menuBack240.png");
        // Base values come from column 3 of skill rows 1..4, and every skill starts at level 1.
        for (int vi = 0; vi < this.skillBaseValues.length; vi = vi + 1) {
            this.skillBaseValues[vi] = LevelConfig.table.readValue(vi + 1, 3);
            this.skillLevels[vi] = 1;
        }
        this.auraSprite = new Entity("/pt.png", "/pt.act", 0);
        // These image arrays are static and filled only while null, so a later GameScreen reuses
        // the already loaded images.
        if (barImages == null) {
            barImages = new Image[10];
            for (int vi = 0; vi < barImages.length; vi = vi + 1) {
                // loadImage adds "/image", so this loads /image/bar1.png through /image/bar10.png.
                barImages[vi] = loadImage(new java.lang.StringBuffer().append("/bar").append(vi + 1).append(".png").toString());
            }
        }
        if (spriteImages == null) {
            spriteImages = new Image[2];
            spriteImages2 = new Image[2];
            for (int vi = 0; vi < spriteImages2.length; vi = vi + 1) {
                spriteImages2[vi] = loadImage(new java.lang.StringBuffer().append("/r6").append(vi + 1).append(".png").toString());
            }
        }
        if (buttonImages == null) {
            buttonImages = new Image[2];
            for (int vi = 0; vi < buttonImages.length; vi = vi + 1) {
                buttonImages[vi] = loadImage(new java.lang.StringBuffer().append("/rB3").append(vi + 1).append(".png").toString());
            }
        }
        resetInputFlags();
        // With logos the screen starts in state 0 to show them. Otherwise the main menu is built,
        // which puts the screen in state 1.
        if (DeviceCheck.logoCount > 0) {
            this.logoImages = new Image[DeviceCheck.logoCount];
            for (int vi = 0; vi < DeviceCheck.logoCount; vi = vi + 1) {
                this.logoImages[vi] = loadImageOrNull(new java.lang.StringBuffer().append("/logo").append(vi + 1).append(".png").toString());
            }
            this.screenState = 0;
        } else {
            this.buildMainMenu();
        }
        try {
            java.lang.String recordName = "hcm_SET";
            javax.microedition.rms.RecordStore store;
            // Opening with create=true makes an empty store on first run. In that case it is only
            // closed.
            if ((store = javax.microedition.rms.RecordStore.openRecordStore(recordName, true))
                    .getNumRecords() == 0) {
                store.closeRecordStore();
            } else {
                byte[] record = store.getRecord(1);
                store.closeRecordStore();
                java.io.ByteArrayInputStream stream;
                java.io.DataInputStream dataStream;
                (dataStream = new java.io.DataInputStream(
                        (stream = new java.io.ByteArrayInputStream(record))))
                        .readInt();
                dataStream.readInt();
                dataStream.close();
                stream.close();
            }
        } catch (java.lang.Exception ex) {
            ex.printStackTrace();
        }
        // The game thread starts only after the images, tables and menu state above are set.
        new java.lang.Thread(this).start();
        if (this.doubleBuffered) {
            Image.createImage(GameCanvas.screenWidth + (tileWidth << 1), GameCanvas.screenHeight + (tileHeight << 1));
        }
    }

    private static void resetInputFlags() {
        GameCanvas.rightPressed = false;
        GameCanvas.leftPressed = false;
        GameCanvas.downPressed = false;
        GameCanvas.upPressed = false;
    }

    private void buildMainMenu() {
        GameScreen screen = this;
        Menu menu = new Menu(0, 0, "主菜单", GameScreen.mainMenuItems, 1);
        mainMenu = menu;
        menu.wrapAround = false;
        mainMenu.closable = false;
        mainMenu.scrollable = false;
        if (screen.menuBackImage == null) {
            screen.menuBackImage = loadImage("/menuBack240.png");
        }
        screen.mainMenuSprite = new Entity("/mainMenu.png", "/mainMenu.act", 1);
        // The menu sits 45 pixels above the bottom of the screen, and every construction of it
        // sets screen state 1.
        screen.mainMenuSprite.hudOffset = 100;
        mainMenu.x = 25;
        mainMenu.y = GameCanvas.screenHeight - 45;
        mainMenu.visible = true;
        screen.screenState = 1;
    }

    public static Image loadCachedImage(final java.lang.String s) {
        // Linear search by string compare. On a miss the path is stored even when loading fails,
        // so a missing image is cached as null and never retried. Only 20 slots exist, so a 21st
        // distinct path throws ArrayIndexOutOfBoundsException.
        int imageIndex = -1;
        for (int index0 = 0; index0 < imageCacheCount; index0 = index0 + 1) {
            if (s.compareTo(imageCacheKeys[index0]) == 0) {
                imageIndex = index0;
                break;
            }
        }
        // The key is written before the load, so the key array and the image array stay aligned at
        // imageCacheCount.
        if (imageIndex == -1) {
            imageCacheKeys[imageCacheCount] = s;
            Image image = loadImageOrNull(s);
            imageCache[imageCacheCount] = image;
            imageCacheCount++;
            return image;
        }
        return imageCache[imageIndex];
    }

    public static MapDataReader loadCachedData(final java.lang.String s) {
        int index = 0;
        while (index < dataCacheCount) {
            if (s.compareTo(dataCacheKeys[index]) == 0) {
                return dataCache[index];
            }
            index++;
        }
        byte[] buffer;
        // Unlike the image cache, only a successful read is cached. A missing resource returns
        // null and is read again on every call. The same 20-slot limit applies.
        if ((buffer = readResourceBytes(s)) != null) {
            MapDataReader reader = new MapDataReader(buffer);
            dataCacheKeys[dataCacheCount] = s;
            dataCache[dataCacheCount] = reader;
            dataCacheCount++;
            return dataCache[dataCacheCount - 1];
        }
        return null;
    }

    public static Image loadImage(final java.lang.String imagePath) {
        final java.lang.String fullPath = new java.lang.StringBuffer().append("/image").append(imagePath).toString();
        return loadImageOrNull(fullPath);
    }

    private static Image loadMapImage(final java.lang.String name) {
        return loadImageOrNull(new java.lang.StringBuffer().append("/map").append(name).toString());
    }

    /**
     * Any exception from createImage is swallowed: the path is printed with "!!" and null is
     * returned. Callers must handle a null image.
     */
    public static Image loadImageOrNull(java.lang.String path) {
        java.lang.String sl = path;
        try {
            return Image.createImage(sl);
        } catch (java.lang.Exception ex) {
            System.out.println(new java.lang.StringBuffer().append(sl).append("!!").toString());
            return null;
        }
    }

    // Finds the first type 3 or 4 actor close to the lead party member.
    private static void updateNearestActor() {
        focusedActorIndex = -1;
        // Builds a 32x32 box centred on the lead member and tests it against a 16x16 box centred
        // on each actor. With the lead at (100,100) the box spans 84..116, so an actor at
        // (120,100), whose box spans 112..128, overlaps.
        int left = party[0].getDrawX() - 16;
        int top = party[0].getDrawY() - 16;

        // Index 0 is skipped. Only category 0 entries are cast to Monster, and the first match
        // wins even if a nearer one comes later.
        for (int actorIndex = 1; actorIndex < sprites.size(); actorIndex = actorIndex + 1) {
            Entity entity = (Entity) sprites.elementAt(actorIndex);
            if (entity.category != 0) {
                continue;
            }
            Monster monster = (Monster) entity;
            if (monster.type != 3 && monster.type != 4) {
                continue;
            }
            if (rectsOverlap(left, top, 32, 32, monster.getDrawX() - 8, monster.getDrawY() - 8, 16, 16)) {
                focusedActorIndex = actorIndex;
                return;
            }
        }
    }

    private static boolean isPointerInRect(int x, int y, int regionWidth, int regionHeight) {
        int pointerXPos = pointerX;
        int left = x;
        // Both edges are inclusive, so a width of 20 accepts 21 pixel columns.
        if (pointerXPos >= left && pointerX <= left + regionWidth) {
            int pointerYPos = pointerY;
            int top = y;
            if (pointerYPos >= top && pointerY <= top + regionHeight) {
                return true;
            }
        }
        return false;
    }

    public final void pointerDragged(int posX, int posY) {
        clearInputFlags();
        handlePointerInput(posX, posY);
    }

    public final void pointerPressed(int posX, int posY) {
        handlePointerInput(posX, posY);
    }

    // Turns a touch into key presses: around the hero it moves or acts, on the bar it uses buttons, at the bottom it acts as soft keys.
    private void handlePointerInput(int posX, int posY) {
        pointerX = posX;
        pointerY = posY;
        if (screenState == 2) {
            // A tap inside a 20x30 box above and around the hero's screen position sends 53. Any
            // other tap moves along the axis with the larger distance, and a tie goes to the
            // vertical axis.
            if (isPointerInRect(party[0].screenX + cameraX - 10, party[0].screenY + cameraY - 20, 20, 30)) {
                this.keyPressed(53);
            } else if (Math.abs(party[0].screenX + cameraX - posX) > Math.abs(party[0].screenY + cameraY - posY)) {
                if (party[0].screenX + cameraX < posX) {
                    this.keyPressed(54);
                } else if (party[0].screenX + cameraX >= posX) {
                    this.keyPressed(52);
                }
            } else if (party[0].screenY + cameraY < posY) {
                this.keyPressed(56);
            } else if (party[0].screenY + cameraY >= posY) {
                this.keyPressed(50);
            }
            // The button check runs after the movement check, so one tap can both move and press a
            // bar button. The button x is startX + index*width - 1.
            if (barImages[5] != null && barImages[3] != null && barImages[4] != null) {
                int startX = (GameCanvas.screenWidth - barImages[4].getWidth()) / 2;
                int buttonY = GameCanvas.screenHeight - 2 - (barImages[5].getHeight() << 1) - 1 - barImages[3].getHeight();
                for (int index = 0; index < 4; index = index + 1) {
                    if (isPointerInRect(startX + (index * barImages[3].getWidth() + 2) - 3, buttonY, barImages[3].getWidth(), barImages[3].getHeight())) {
                        if (index == 0) {
                            this.selectMenuItem(1);
                        } else if (index == 1) {
                            this.selectMenuItem(2);
                        } else if (index == 2) {
                            this.useItem(0);
                        } else if (index == 3) {
                            this.useItem(1);
                        }
                    }
                }
            }
            // Only the bottom 20 pixels act as soft keys: the left third sends 6 and the right
            // third sends 7. Since / binds tighter than <<, the right edge is (width/3)*2, for
            // example 160 on a width of 240. Taps in the middle third do nothing here.
            if (posY > GameCanvas.screenHeight - 20) {
                if (posX < GameCanvas.screenWidth / 3) {
                    this.handleKeyPress(6);
                    return;
                }
                if (posX > GameCanvas.screenWidth / 3 << 1) {
                    this.handleKeyPress(7);
                    return;
                }
            }
        } else if (posY > GameCanvas.screenHeight - 20) {
            if (posX < GameCanvas.screenWidth / 3) {
                this.handleKeyPress(6);
                return;
            }
            if (posX > GameCanvas.screenWidth / 3 << 1) {
                this.handleKeyPress(7);
                return;
            }
        } else {
            // Outside the game state, any tap above the soft key strip acts as key 5.
            this.keyPressed(5);
        }
    }

    public final void pointerReleased(int posX, int posY) {
        pointerHeld = false;
        pointerMoved = false;
        clearInputFlags();
    }

    public final void keyPressed(int key) {
        // Key 49 runs before any gating, so it selects item 1 even while a dialog is open.
        if (key == 49) {
            this.selectMenuItem(1);
        }
        // Pending dialogs take every key press. When only cooldown is active and both queues are
        // empty, handling falls through to the normal path.
        if (cooldown > 0 || MessageBox.queue.size() > 0 || messageQueue.size() > 0) {
            if (MessageBox.queue.size() > 0) {
                MessageBox dialog;
                // The first press jumps the animation to one frame before its end. A press at or
                // past that point dismisses the box.
                if ((dialog = (MessageBox) MessageBox.queue.elementAt(0)).frameCount < dialog.target) {
                    dialog.frameCount = dialog.target - 1;
                    return;
                }
                dialog.dismiss();
                return;
            }
            if (messageQueue.size() > 0) {
                MenuPanel first = (MenuPanel) messageQueue.elementAt(0);
                int index = 0;
                int found;
                while (true) {
                    if (index >= first.items.length) {
                        found = 1;
                        break;
                    }
                    if (!first.items[index].finished) {
                        found = 0;
                        break;
                    }
                    index = index + 1;
                }
                // Once every item of the front panel is finished, the panel is dropped. When the
                // queue empties, lastActionTick is reset and the script resumes.
                if (found != 0) {
                    this.messageQueue.removeElementAt(0);
                    if (this.messageQueue.size() <= 0) {
                        lastActionTick = 0;
                        this.processScriptQueue();
                    }
                }
                // This still acts on the panel just removed. Items advance in pairs: finish
                // offsetX, then offsetX+1, then step forward.
                MenuPanel target = first;
                if (target.offsetX < target.items.length - 1) {
                    if (!target.items[target.offsetX].finished) {
                        target.items[target.offsetX].finish();
                        return;
                    }
                    if (!target.items[target.offsetX + 1].finished) {
                        target.items[target.offsetX + 1].finish();
                        return;
                    }
                    target.offsetX++;
                    return;
                }
                if (target.items.length == 1) {
                    target.items[target.offsetX].finish();
                }
                return;
            }
        }
        // While input is locked, only state 29 still takes keys.
        if (inputLocked && screenState != 29) {
            return;
        }
        int mappedKey = GameCanvas.mapKeyCode(key);
        anyKeyPressed = true;
        lastKeyCode = mappedKey;
        // Movement is accepted only in state 2, with inputMode other than 1 and inputTimer not
        // negative. Both mapped codes 1..5 and digit codes 50/56/52/54/53 are accepted.
        if (inputMode != 1 && inputTimer >= 0 && screenState == 2) {
            switch (mappedKey) {
                case 1:
                case 50:
                    GameCanvas.upPressed = true;
                    return;
                case 2:
                case 56:
                    GameCanvas.downPressed = true;
                    return;
                case 3:
                case 52:
                    GameCanvas.leftPressed = true;
                    // The count is a byte and wraps to negative after 127 horizontal presses.
                    horizontalMoveCount++;
                    return;
                case 4:
                case 54:
                    GameCanvas.rightPressed = true;
                    horizontalMoveCount++;
                    return;
                case 5:
                case 53:
                    GameCanvas.firePressed = true;
                    break;
                default:
                    break;
            }
            return;
        }
    }

    private void applyToActorsByType(int targetIndex, final java.lang.String dialogId, int sourceType) {
        int i = 0;
        // Every sprite is cast to Monster, so the list must hold only Monster entries here.
        // sourceType 0 matches on kind, and any other value matches on pendingState.
        while (i < sprites.size()) {
            final Monster target = (Monster) sprites.elementAt(i);
            if (sourceType == 0) {
                if (target.kind == targetIndex) {
                    parseActorTable(target, dialogId);
                }
            } else if (target.pendingState == targetIndex) {
                parseActorTable(target, dialogId);
            }
            i = i + 1;
        }
    }

    // Parses "a+b|c+d|..." into int pairs appended to the actor's frame offsets.
    private static void parseActorTable(Monster target, final java.lang.String dataString) {
        // Each entry needs at least two '+' fields. For example, "3+1|5+2" appends {3,1} and {5,2}
        // after any offsets already present.
        java.lang.String[] entries = splitText(dataString, 9999, '|');
        for (int i = 0; i < entries.length; i = i + 1) {
            java.lang.String[] numbers = splitText(entries[i], 9999, '+');
            int first = parseInt(numbers[0]);
            final int dirValue = parseInt(numbers[1]);
            final int[] offsetPair = {first, dirValue};
            target.frameOffsets.addElement(offsetPair);
        }
    }

}
