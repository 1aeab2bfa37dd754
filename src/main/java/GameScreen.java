import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Vector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public final class GameScreen extends GameCanvas implements Runnable {

    static final byte GAME_STATE_PAUSE_MENU = 4;
    static final byte GAME_STATE_LOADING = 11;
    static final byte GAME_STATE_SKILLS = 12;
    static final byte GAME_STATE_ITEM_LIST = 13;
    static final byte GAME_STATE_ITEM_DETAIL = 14;
    static final byte GAME_STATE_BUY_CONFIRM = 20;
    static final byte GAME_STATE_SELL_CONFIRM = 21;
    static final byte GAME_STATE_ABOUT = 6;
    static final byte GAME_STATE_HELP = 17;

    static int stateBeforePause = -10;
    private static String[] mainMenuItems = {"开始游戏", "继续游戏", "游戏帮助", "游戏关于", "退出游戏"};
    private static String[] tabNames = {"状态", "物品", "技能", "任务", "系统"};
    private static String[] systemMenuItems = {"保存游戏", "游戏返回", "游戏帮助", "回主菜单"};
    private static Menu mainMenu;
    private static Menu tabMenu;
    private static Menu systemMenu;
    private static Menu itemListMenu;
    private static Menu itemDetailMenu;
    private static Menu shopMenu;
    private static Menu bagMenu;
    private static ScrollList creditsScroll;
    private static ScrollList helpPageScroll;
    private static ScrollList questScroll;
    private static ScrollList skillScroll;
    private static Image[] panelFrameImages;
    private static Image[] windowFrameImages;
    private static Image[] scrollBarImages;
    private static Image[] barImages;
    private static Image tileset;
    private static Image numberImage;
    static Vector sprites = new Vector();
    private static Vector scriptLines = new Vector();
    private static Vector scriptVariables = new Vector();
    private static Vector inventoryItems = new Vector();
    private static Vector activeQuests = new Vector();
    private static byte imageCacheCount;
    private static byte cacheCapacity = 20;
    /**
     * Sized by cacheCapacity, like imageCache. The key and image arrays share one index, so both
     * must change together.
     */
    private static String[] imageCacheKeys = new String[cacheCapacity];
    private static Image[] imageCache = new Image[cacheCapacity];
    private static byte dataCacheCount;
    /**
     * Parallel to dataCache. Both hold 20 entries and are indexed by dataCacheCount.
     */
    private static String[] dataCacheKeys = new String[20];
    private static MapDataReader[] dataCache = new MapDataReader[20];
    byte screenState;
    private byte prevScreenState;
    static int frameCounter;
    /**
     * Three party slots. The saved party position arrays below use the same length and index.
     */
    static Monster[] party = new Monster[3];
    private static int[] flagWords;
    private static String currentMapName;
    private static int mapNameTimer;
    private static String currentScript = "/1.ms";
    private static String defaultScript = "/1.ms";
    private static String pendingScript;
    static boolean musicOn;
    static MidiPlayer audio;
    private int aliveCount;
    private Entity auraSprite;
    private Entity mainMenuSprite;
    private Entity gameMenuSprite;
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
    int selectedAction;
    static byte comboStage;
    static byte comboHoldTicks;
    static byte comboHoldLimit;
    static byte spinPhase;
    static int spinHoldTicks;
    static boolean spinKeyHeld;
    static byte divePhase;
    static int diveHoldTicks;
    static int diveHoldLimit = 5;
    static boolean diveKeyHeld;
    byte lastDirection;
    static boolean running;
    private static byte horizontalMoveCount;
    private int tapTimer;
    static boolean rageFull;
    static int rage;
    private Image coinImage;
    static int targetX;
    static int gold;
    static int equippedIconIndex;
    private int firstRowTally;
    private int secondRowTally;
    private int goldTally;
    private int experienceTally;
    int earnedExperience;
    /**
     * The four skill arrays are parallel and indexed 0..3. Each index maps to row index+1 of the
     * skill table.
     */
    private int[] skillCooldowns = new int[4];
    private int[] skillCooldownLengths = new int[4];
    private int[] skillLevels = new int[4];
    private int[] skillProgress = new int[4];
    private int pourStep;
    private int currentSlot;
    private int idleFrames;
    private int flyingX = 0;
    private int flyingY = 0;
    private byte flyingDirection;
    private byte flyingPhase;
    private byte flyingAttackCount;
    private byte flyingAttackLimit = 15;
    private byte flyingRound = 0;
    private Entity flyingSprite;
    private static byte flyingMode;
    private int panelStep = -1;
    private int panelX = GameCanvas.screenWidth;
    int specialMoveStep = -1;
    private String currentMusic = "";
    private int savedCameraX;
    private int savedCameraY;
    private int[] savedWorldX = new int[3];
    private int[] savedWorldY = new int[3];
    private int[] savedScreenX = new int[3];
    private int[] savedScreenY = new int[3];
    private int[] savedHeading = new int[3];
    private int viewBufferOffsetX;
    private int viewBufferOffsetY;
    private int viewScrollX;
    private int viewScrollY;
    private boolean saveLoaded;
    private static Image flashImage;
    static boolean flashActive;
    static int flashTicks;
    static int flashX;
    static int flashY;
    private static Image bgImage;
    static boolean autoAdvance;
    static boolean vibrationEnabled;
    static boolean screenFlashActive;
    static byte screenFlashTicks;
    static boolean directDrawing;
    private boolean mainMenuShown;
    private int promptWaveIndex;
    private int logoIndex;
    private int logoTicks;
    static boolean leaderJumping;
    private int[] barColors = {10816632, 4656295, 2934953, 829196, 11885832};
    private int maxLevel = 99;
    static int scriptPaused;
    private int scriptLineIndex;
    private static String cachedText = "";
    private static char[] textChars = "0".toCharArray();
    private static int[] charColors;
    private static char[] markerChars = {'{', '}', '#'};
    private static int[] markupColors = {16739328, 851712, 16773120, 16773120, 3077641, 20735, 20735, 16711680, 16711680,
            16711680};
    private byte scrollDirection;
    private int scrollSpeed;
    private boolean scrolling;
    static int tileWidth;
    static int tileHeight;
    private static int visibleColumns;
    private static int visibleRows;
    static int cameraX;
    static int cameraY;
    private static int mapRowCount;
    private static int mapColumnCount;
    private boolean doubleBuffered = false;
    private TileMapView tileMapView;
    private int rewardX;
    private int rewardY;
    private int rewardSpeed;
    static boolean gameOver;
    private int resultsTicks;
    private int blockWidth;
    private int blockHeight;
    private int mapBlockRows;
    private int mapBlockCols;
    private int currentMapId;
    private int miniMapOffset;
    private boolean miniMapShown;
    private Image miniMapImage;
    private Image bossMarkerImage;
    private Image cursorImage;
    private static Vector mapEvents = new Vector();
    private String[] eventStates;
    private static byte[] miniMapData;
    private static byte[][] backTiles;
    private static byte[][] backTileFlags;
    private static byte[][] attrLayer;
    private static byte[][] dataLayer;
    private static byte[] sceneMapData;
    private static int sceneMapOffset;
    private static Vector triggers = new Vector();
    private boolean showTriggerHint;
    private static boolean[] triggerEntered;
    private int worldMapChoice;
    private static Entity worldMapSprite;
    private boolean blocked;
    private int startMode;
    private int loadingTick;
    private Vector snowFlakes = new Vector();
    private int weatherState;
    private int weatherKind;
    private Entity centerSprite;
    private static int shakeCount;
    private static int shakeLimit;
    private static boolean shaking = false;
    private static int shakeAmount;
    private int screenFillColor = -1;
    private int letterboxState;
    /**
     * Computed once at construction from the screen height. For a height of 320 this gives 45.
     */
    private int letterboxMaxHeight = GameCanvas.screenHeight / 7;
    private int letterboxHeight;
    private int letterboxStep;
    private int letterboxMode;
    private Image letterboxImage;
    private int transitionOffset;
    private int transitionStep;
    int transitionMode;
    private int stripeWidth = 15;
    private Menu sellConfirmMenu;
    private Menu buyConfirmMenu;
    private static Vector shopItems = new Vector();
    private int enterGameLineIndex = -1;
    private int[] chainingCommands = {0, 4, 6, 7, 13, 17, 18, 22, 26, 31, 35, 36, 38, 39, 42, 43, 48, 49, 51, 52, 53, 54, 56, 58, 59};
    static boolean isMuted;
    private int panTargetColumn;
    private int panTargetRow;
    private int panSpeed;
    private boolean panning;
    private int fadeProgress;
    private int panStartX;
    private int fadeTarget;
    private int panStartY;
    private boolean fadeActive;
    private static ScrollList extraScroll;
    private int extraLineCount;
    private boolean delayActive;
    private int delayTicks;
    private String creditsText;
    private int creditsOffset;
    private Vector messageQueue = new Vector();
    private String pendingLabel;
    private String dialogText;
    private boolean dialogActive;
    private boolean dialogReversing;
    private int dialogBandSize = 0;
    private int dialogScrollOffset = 0;
    private boolean dialogDone;

    public GameScreen() {
        DeviceCheck.init();
        if (directDrawing) {
            this.doubleBuffered = true;
        }
        numberImage = loadImage("/num-1.png");
        // The data tables must be loaded before the skill loop below, because that loop reads
        // LevelConfig.table.
        this.loadScript("/a.ms");
        Monster.table = new DataTable("/sprite.dat");
        InventoryItem.table = new DataTable("/goods.dat");
        LevelConfig.table = new DataTable("/skill.dat");
        ItemStats.table = new DataTable("/mission.dat");
        this.menuBackImage = loadImage("/menuBack240.png");
        // Base values come from column 3 of skill rows 1..4, and every skill starts at level 1.
        for (int i = 0; i < this.skillCooldownLengths.length; i = i + 1) {
            this.skillCooldownLengths[i] = LevelConfig.table.readValue(i + 1, 3);
            this.skillLevels[i] = 1;
        }
        this.auraSprite = new Entity("/pt.png", "/pt.act", 0);
        // These image arrays are static and filled only while null, so a later GameScreen reuses
        // the already loaded images.
        if (barImages == null) {
            barImages = new Image[10];
            for (int i = 0; i < barImages.length; i = i + 1) {
                // loadImage adds "/image", so this loads /image/bar1.png through /image/bar10.png.
                barImages[i] = loadImage("/bar" + (i + 1) + ".png");
            }
        }
        if (panelFrameImages == null) {
            panelFrameImages = new Image[2];
            windowFrameImages = new Image[2];
            for (int i = 0; i < windowFrameImages.length; i = i + 1) {
                // drawPanel's style-0 frame is the same corner and edge as the window frame.
                panelFrameImages[i] = windowFrameImages[i] = loadImage("/r6" + (i + 1) + ".png");
            }
        }
        if (scrollBarImages == null) {
            scrollBarImages = new Image[2];
            for (int i = 0; i < scrollBarImages.length; i = i + 1) {
                scrollBarImages[i] = loadImage("/rB3" + (i + 1) + ".png");
            }
        }
        resetInputFlags();
        // With logos the screen starts in state 0 to show them. Otherwise it starts on the sound
        // question (state -1), whose answer builds the main menu.
        if (DeviceCheck.logoCount > 0) {
            this.logoImages = new Image[DeviceCheck.logoCount];
            for (int i = 0; i < DeviceCheck.logoCount; i = i + 1) {
                this.logoImages[i] = loadImageOrNull("/logo" + (i + 1) + ".png");
            }
            this.screenState = 0;
        } else {
            this.screenState = -1;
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
        new Thread(this).start();
        if (this.doubleBuffered) {
            Image.createImage(GameCanvas.screenWidth + (tileWidth << 1), GameCanvas.screenHeight + (tileHeight << 1));
        }
    }

    private static void resetInputFlags() {
        GameCanvas.keyRight = false;
        GameCanvas.keyLeft = false;
        GameCanvas.keyDown = false;
        GameCanvas.keyUp = false;
    }

    private void buildMainMenu() {
        mainMenu = new Menu(0, 0, "主菜单", mainMenuItems, 1);
        mainMenu.wrapAround = false;
        mainMenu.closable = false;
        mainMenu.scrollable = false;
        if (this.menuBackImage == null) {
            this.menuBackImage = loadImage("/menuBack240.png");
        }
        this.mainMenuSprite = new Entity("/mainMenu.png", "/mainMenu.act", 1);
        // The menu sits 45 pixels above the bottom of the screen, and every construction of it
        // sets screen state 1.
        this.mainMenuSprite.loopFrame = 100;
        mainMenu.x = 25;
        mainMenu.y = GameCanvas.screenHeight - 45;
        mainMenu.visible = true;
        this.screenState = 1;
    }

    public static Image loadCachedImage(final String path) {
        // Linear search by string compare. On a miss the path is stored even when loading fails,
        // so a missing image is cached as null and never retried. Only 20 slots exist, so a 21st
        // distinct path throws ArrayIndexOutOfBoundsException.
        int imageIndex = -1;
        for (int i = 0; i < imageCacheCount; i = i + 1) {
            if (path.compareTo(imageCacheKeys[i]) == 0) {
                imageIndex = i;
                break;
            }
        }
        // The key is written before the load, so the key array and the image array stay aligned at
        // imageCacheCount.
        if (imageIndex == -1) {
            imageCacheKeys[imageCacheCount] = path;
            Image image = loadImageOrNull(path);
            imageCache[imageCacheCount] = image;
            imageCacheCount++;
            return image;
        }
        return imageCache[imageIndex];
    }

    public static MapDataReader loadCachedData(final String path) {
        int index = 0;
        while (index < dataCacheCount) {
            if (path.compareTo(dataCacheKeys[index]) == 0) {
                return dataCache[index];
            }
            index++;
        }
        byte[] buffer;
        // Unlike the image cache, only a successful read is cached. A missing resource returns
        // null and is read again on every call. The same 20-slot limit applies.
        if ((buffer = readResourceBytes(path)) != null) {
            MapDataReader reader = new MapDataReader(buffer);
            dataCacheKeys[dataCacheCount] = path;
            dataCache[dataCacheCount] = reader;
            dataCacheCount++;
            return dataCache[dataCacheCount - 1];
        }
        return null;
    }

    public static Image loadImage(final String imagePath) {
        return loadImageOrNull("/image" + imagePath);
    }

    private static Image loadMapImage(final String name) {
        return loadImageOrNull("/map" + name);
    }

    /**
     * Any exception from createImage is swallowed: the path is printed with "!!" and null is
     * returned. Callers must handle a null image.
     */
    public static Image loadImageOrNull(String path) {
        try {
            return Image.createImage(path);
        } catch (Exception ex) {
            System.out.println(path + "!!");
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
            if (entity.team != 0) {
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
        // Both edges are inclusive, so a width of 20 accepts 21 pixel columns.
        if (pointerX >= x && pointerX <= x + regionWidth) {
            if (pointerY >= y && pointerY <= y + regionHeight) {
                return true;
            }
        }
        return false;
    }

    public final void pointerDragged(int posX, int posY) {
        resetInputFlags();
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
            // A tap inside a 20x30 box above and around the hero's screen position sends KEY_NUM5.
            // Any other tap moves along the axis with the larger distance, and a tie goes to the
            // vertical axis.
            if (isPointerInRect(party[0].worldX + cameraX - 10, party[0].worldY + cameraY - 20, 20, 30)) {
                this.keyPressed(KEY_NUM5);
            } else if (Math.abs(party[0].worldX + cameraX - posX) > Math.abs(party[0].worldY + cameraY - posY)) {
                if (party[0].worldX + cameraX < posX) {
                    this.keyPressed(KEY_NUM6);
                } else if (party[0].worldX + cameraX >= posX) {
                    this.keyPressed(KEY_NUM4);
                }
            } else if (party[0].worldY + cameraY < posY) {
                this.keyPressed(KEY_NUM8);
            } else if (party[0].worldY + cameraY >= posY) {
                this.keyPressed(KEY_NUM2);
            }
            // The button check runs after the movement check, so one tap can both move and press a
            // bar button. The button x is startX + index*width - 1.
            if (barImages[5] != null && barImages[3] != null && barImages[4] != null) {
                int startX = (GameCanvas.screenWidth - barImages[4].getWidth()) / 2;
                int buttonY = GameCanvas.screenHeight - 2 - (barImages[5].getHeight() << 1) - 1 - barImages[3].getHeight();
                for (int index = 0; index < 4; index = index + 1) {
                    if (isPointerInRect(startX + (index * barImages[3].getWidth() + 2) - 3, buttonY, barImages[3].getWidth(), barImages[3].getHeight())) {
                        if (index == 0) {
                            this.startAttack(1);
                        } else if (index == 1) {
                            this.startAttack(2);
                        } else if (index == 2) {
                            this.useItemOfType(0);
                        } else if (index == 3) {
                            this.useItemOfType(1);
                        }
                    }
                }
            }
            // Only the bottom 20 pixels act as soft keys: the left third sends 6 and the right
            // third sends 7. Since / binds tighter than <<, the right edge is (width/3)*2, for
            // example 160 on a width of 240. Taps in the middle third do nothing here.
            if (posY > GameCanvas.screenHeight - 20) {
                if (posX < GameCanvas.screenWidth / 3) {
                    // The walking key queued above for this tap must not reach the tab bar.
                    anyKeyPressed = false;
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
        spinKeyHeld = false;
        diveKeyHeld = false;
        resetInputFlags();
    }

    public final void keyPressed(int key) {
        // KEY_NUM1 runs before any gating, so it starts attack 1 even while a dialog is open.
        if (key == KEY_NUM1) {
            this.startAttack(1);
        }
        // Pending dialogs take every key press. When only cooldown is active and both queues are
        // empty, handling falls through to the normal path.
        if (cooldown > 0 || MessageBox.queue.size() > 0 || messageQueue.size() > 0) {
            if (MessageBox.queue.size() > 0) {
                MessageBox dialog;
                // The first press jumps the animation to one frame before its end. A press at or
                // past that point dismisses the box.
                if ((dialog = (MessageBox) MessageBox.queue.elementAt(0)).frameCount < dialog.duration) {
                    dialog.frameCount = dialog.duration - 1;
                    return;
                }
                dialog.dismiss();
                return;
            }
            if (messageQueue.size() > 0) {
                MenuPanel first = (MenuPanel) messageQueue.elementAt(0);
                int index = 0;
                int allFinished;
                while (true) {
                    if (index >= first.items.length) {
                        allFinished = 1;
                        break;
                    }
                    if (!first.items[index].finished) {
                        allFinished = 0;
                        break;
                    }
                    index = index + 1;
                }
                // Once every item of the front panel is finished, the panel is dropped. When the
                // queue empties, scriptPaused is reset and the script resumes.
                if (allFinished != 0) {
                    this.messageQueue.removeElementAt(0);
                    if (this.messageQueue.size() <= 0) {
                        scriptPaused = 0;
                        this.processScriptQueue();
                    }
                }
                // This still acts on the panel just removed. Items advance in pairs: finish
                // topLine, then topLine+1, then step forward.
                if (first.topLine < first.items.length - 1) {
                    if (!first.items[first.topLine].finished) {
                        first.items[first.topLine].finish();
                        return;
                    }
                    if (!first.items[first.topLine + 1].finished) {
                        first.items[first.topLine + 1].finish();
                        return;
                    }
                    first.topLine++;
                    return;
                }
                if (first.items.length == 1) {
                    first.items[first.topLine].finish();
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
        // Movement is accepted only in state 2, with transitionMode other than 1 and
        // transitionOffset not negative. Both mapped codes 1..5 and the digit keys 2/8/4/6/5 are
        // accepted.
        if (transitionMode != 1 && transitionOffset >= 0 && screenState == 2) {
            switch (mappedKey) {
                case 1:
                case KEY_NUM2:
                    GameCanvas.keyUp = true;
                    return;
                case 2:
                case KEY_NUM8:
                    GameCanvas.keyDown = true;
                    return;
                case 3:
                case KEY_NUM4:
                    GameCanvas.keyLeft = true;
                    // The count is a byte and wraps to negative after 127 horizontal presses.
                    horizontalMoveCount++;
                    return;
                case 4:
                case KEY_NUM6:
                    GameCanvas.keyRight = true;
                    horizontalMoveCount++;
                    return;
                case 5:
                case KEY_NUM5:
                    GameCanvas.keyFire = true;
                    break;
                default:
                    break;
            }
            return;
        }
    }

    private void addWaypointsToActors(int id, final String waypoints, int matchMode) {
        int i = 0;
        // Every sprite is cast to Monster, so the list must hold only Monster entries here.
        // matchMode 0 matches on kind, and any other value matches on groupId.
        while (i < sprites.size()) {
            final Monster target = (Monster) sprites.elementAt(i);
            if (matchMode == 0) {
                if (target.kind == id) {
                    addWaypoints(target, waypoints);
                }
            } else if (target.groupId == id) {
                addWaypoints(target, waypoints);
            }
            i = i + 1;
        }
    }

    // Parses "a+b|c+d|..." into int pairs appended to the actor's waypoints.
    private static void addWaypoints(Monster target, final String waypoints) {
        // Each entry needs at least two '+' fields. For example, "3+1|5+2" appends {3,1} and {5,2}
        // after any waypoints already present.
        String[] entries = splitText(waypoints, 9999, '|');
        for (int i = 0; i < entries.length; i = i + 1) {
            String[] numbers = splitText(entries[i], 9999, '+');
            int column = parseInt(numbers[0]);
            final int row = parseInt(numbers[1]);
            final int[] waypoint = {column, row};
            target.waypoints.addElement(waypoint);
        }
    }

    private void handleKeyPress(int key) {
        try {
            switch (screenState) {
                case -1:
                    if (key != 7 && key != 6 && key != 5 && key != KEY_NUM5) {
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
                    if (mainMenuShown) {
                        if (key == 3 || key == 4) {
                            return;
                        }
                        if (!mainMenu.handleKey(key)) {
                            if (!mainMenuShown) {
                                mainMenuShown = !mainMenuShown;
                            }
                            return;
                        }
                    }
                    if (mainMenu != null && mainMenuSprite != null && mainMenuSprite.action != 7) {
                        mainMenuSprite.frame = 0;
                    }
                    mainMenuShown = true;
                    return;
                case 2:
                    switch (key) {
                        case 5:
                        case KEY_NUM5:
                            if (focusedActorIndex >= 0) {
                                Monster monster = (Monster) sprites.elementAt(focusedActorIndex);
                                if (monster.type == 3 && monster.scriptName != null && !monster.scriptName.equals("")
                                        && scriptLines.size() == 0) {
                                    loadScript("/" + monster.scriptName + ".ms");
                                }
                                if (monster.type == 4) {
                                    openChest(monster);
                                }
                                return;
                            }
                            if (rageFull && specialMoveStep == -1 && !party[0].defeated) {
                                autoAdvance = true;
                                screenFlashActive = true;
                                screenFlashTicks = 5;
                                specialMoveStep = 2;
                                return;
                            }
                            startAttack(0);
                            return;
                        case 6:
                            if (gameMenuSprite == null) {
                                gameMenuSprite = new Entity("/gameMenu.png", "/gameMenu.act", 1);
                            }
                            if (propImage == null) {
                                propImage = loadImage("/prop.png");
                            }
                            tabMenu = new Menu(0, 0, null, tabNames, 0);
                            screenState = 3;
                            return;
                        case 7:
                            return;
                        case KEY_POUND:
                            useItemOfType(1);
                            return;
                        case KEY_STAR:
                            useItemOfType(0);
                            return;
                        case KEY_NUM0:
                            miniMapShown = !miniMapShown;
                            return;
                        case KEY_NUM1:
                            startAttack(1);
                            return;
                        case KEY_NUM3:
                            startAttack(2);
                            return;
                        case KEY_NUM7:
                            startAttack(3);
                            return;
                        case KEY_NUM9:
                            startAttack(4);
                            return;
                        default:
                            return;
                    }
                case 3:
                    if (tabMenu != null && !tabMenu.handleKey(key)) {
                        gameMenuSprite.release();
                        gameMenuSprite = null;
                        systemMenu = null;
                        questScroll = null;
                        skillScroll = null;
                        itemListMenu = null;
                        tabMenu = null;
                        propImage = null;
                        screenState = 2;
                    }
                    return;
                case GAME_STATE_PAUSE_MENU:
                    if (systemMenu != null && !systemMenu.handleKey(key)) {
                        screenState = systemMenu.returnState;
                        systemMenu = null;
                    }
                    return;
                case GAME_STATE_ABOUT:
                    if (creditsScroll != null && (!creditsScroll.handleKey(key) || isSpecialStage(key))) {
                        screenState = creditsScroll.padding;
                        creditsScroll = null;
                    }
                    return;
                case 7:
                    switch (key) {
                        case 5:
                        case KEY_NUM5:
                            if (musicOn = !musicOn) {
                                audio.play();
                                return;
                            }
                            audio.stop();
                            return;
                        case 7:
                            screenState = prevScreenState;
                            return;
                        default:
                            return;
                    }
                case 9:
                    if (worldMapSprite != null) {
                        switch (key) {
                            case 1:
                            case KEY_NUM2:
                                worldMapChoice--;
                                if (worldMapChoice < 0) {
                                    worldMapChoice = worldMapSprite.animations.length - 1;
                                }
                                setVariable("wr", worldMapChoice + 1);
                                break;
                            case 2:
                            case KEY_NUM8:
                                worldMapChoice++;
                                if (worldMapChoice > worldMapSprite.animations.length - 1) {
                                    worldMapChoice = 0;
                                }
                                setVariable("wr", worldMapChoice + 1);
                                break;
                            case 5:
                            case 6:
                            case KEY_NUM5:
                                worldMapSprite.release();
                                worldMapSprite = null;
                                party[0].speechTimer = 0;
                                resetGame();
                                scriptPaused = 0;
                                break;
                            case 7:
                                worldMapSprite.release();
                                worldMapSprite = null;
                                setVariable("wr", 0);
                                scriptPaused = 0;
                                party[0].speechTimer = 0;
                                screenState = 2;
                                break;
                            default:
                                break;
                        }
                        int destination = getVariable("wr");
                        String levelName = "\u70bc\u72f1\u68ee\u6797";
                        if (destination == 2) {
                            levelName = "\u96f7\u9706\u6bbf";
                        } else if (destination == 3) {
                            levelName = "\u708e\u622e\u6d1e";
                        } else if (destination == 4) {
                            levelName = "\u51b0\u96ea\u795e\u6bbf";
                        } else if (destination == 5) {
                            levelName = "\u70bc\u9b42\u5927\u9646";
                        }
                        if (worldMapSprite != null) {
                            worldMapSprite.setAnimation(worldMapChoice);
                            Region arrowRegion = worldMapSprite.getRegion(6);
                            party[0].showSpeech(levelName, 100, arrowRegion.x + (arrowRegion.width / 2) + worldMapSprite.screenX - cameraX, arrowRegion.y + (arrowRegion.height / 2) + worldMapSprite.screenY - cameraY);
                        }
                    }
                    return;
                case GAME_STATE_SKILLS:
                    if (skillScroll != null) {
                        switch (key) {
                            case 1:
                            case 3:
                            case KEY_NUM2:
                            case KEY_NUM4:
                                currentSlot--;
                                if (currentSlot < 1) {
                                    currentSlot = 2;
                                }
                                break;
                            case 2:
                            case 4:
                            case KEY_NUM6:
                            case KEY_NUM8:
                                currentSlot++;
                                if (currentSlot > 2) {
                                    currentSlot = 1;
                                }
                                break;
                            case 5:
                            case 6:
                            case KEY_NUM5:
                                GameCanvas.keyFire = true;
                                break;
                            case 7:
                                skillScroll = null;
                                screenState = prevScreenState;
                                return;
                            default:
                                break;
                        }
                        pourStep = 0;
                        String body = LevelConfig.table.getString(1, currentSlot);
                        String title = LevelConfig.table.getString(0, currentSlot);
                        skillScroll.title = title;
                        skillScroll.lines = splitText(body, 180 - GameCanvas.charWidth * 3, '|');
                    }
                    return;
                case GAME_STATE_ITEM_LIST:
                    if (itemListMenu != null && !itemListMenu.handleKey(key)) {
                        screenState = itemListMenu.returnState;
                        itemListMenu = null;
                    }
                    return;
                case GAME_STATE_ITEM_DETAIL:
                    if (itemDetailMenu != null && !itemDetailMenu.handleKey(key)) {
                        screenState = itemDetailMenu.returnState;
                        itemDetailMenu = null;
                    }
                    return;
                case 15:
                    if (key == 7) {
                        dialogReversing = true;
                    }
                    return;
                case 16:
                    return;
                case GAME_STATE_HELP:
                    if (helpPageScroll != null && (!helpPageScroll.handleKey(key) || isSpecialStage(key))) {
                        screenState = helpPageScroll.padding;
                        helpPageScroll = null;
                    }
                    return;
                case 18:
                    if (shopMenu != null && !shopMenu.handleKey(key)) {
                        gameMenuSprite.release();
                        gameMenuSprite = null;
                        propImage = null;
                        screenState = shopMenu.returnState;
                        shopMenu = null;
                    }
                    return;
                case 19:
                    if (bagMenu != null && !bagMenu.handleKey(key)) {
                        screenState = bagMenu.returnState;
                        bagMenu = null;
                    }
                    return;
                case GAME_STATE_BUY_CONFIRM:
                    if (buyConfirmMenu != null && !buyConfirmMenu.handleKey(key)) {
                        screenState = buyConfirmMenu.returnState;
                        buyConfirmMenu = null;
                    }
                    return;
                case GAME_STATE_SELL_CONFIRM:
                    if (sellConfirmMenu != null && !sellConfirmMenu.handleKey(key)) {
                        screenState = sellConfirmMenu.returnState;
                        sellConfirmMenu = null;
                    }
                    return;
                case 22:
                    if (extraScroll != null) {
                        if (!extraScroll.handleKey(key)) {
                            screenState = extraScroll.padding;
                            extraScroll = null;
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
                            screenState = extraScroll.padding;
                            extraScroll = null;
                            return;
                        }
                    }
                    return;
                case 29:
                    screenState = (byte) stateBeforePause;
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

    private void startAttack(int type) {
        Monster hero = party[0];
        if (hero != null && (type == 0 || skillCooldowns[type - 1] <= 0) && !hero.defeated && hero.heightOffset == 0
                && hero.aiState != 2 && hero.aiState != 8 && hero.aiState != 16) {
            selectedAction = type;
            if (hero.aiState == 7 && selectedAction == 0) {
                int heroFrame = hero.frame;
                comboHoldTicks = 0;
                switch (comboStage) {
                    case 0:
                        if (heroFrame >= 3) {
                            hero.frame = 0;
                            comboStage++;
                            comboHoldLimit = 5;
                            hero.stepDistance = 6;
                            return;
                        }
                        break;
                    case 1:
                        if (heroFrame >= 3) {
                            hero.frame = 0;
                            comboStage++;
                            comboHoldLimit = 5;
                            hero.stepDistance = 9;
                            return;
                        }
                        break;
                    case 2:
                        if (heroFrame >= 4) {
                            hero.frame = 0;
                            comboStage++;
                            comboHoldLimit = 0;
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
            switch (selectedAction) {
                case 0:
                    if (running) {
                        hero.aiState = 8;
                        hero.stepDistance = 13;
                    } else {
                        hero.aiState = 7;
                        hero.stepDistance = 6;
                        comboStage = 0;
                        comboHoldTicks = 0;
                        comboHoldLimit = 5;
                    }
                    hero.frame = 0;
                    return;
                case 1:
                    hero.mp -= LevelConfig.table.readValue(selectedAction, 5);
                    if (hero.mp <= 0) {
                        hero.mp = 0;
                    }
                    skillCooldowns[selectedAction - 1] = LevelConfig.table.readValue(selectedAction, 3);
                    hero.aiState = 9;
                    hero.frame = 0;
                    spinPhase = 0;
                    spinHoldTicks = 0;
                    spinKeyHeld = true;
                    if (hero.dirIndex == 0) {
                        scrollDirection = 2;
                        scrollSpeed = -22;
                    } else {
                        scrollDirection = 3;
                        scrollSpeed = 22;
                    }
                    scrolling = true;
                    return;
                case 2:
                    hero.mp -= LevelConfig.table.readValue(selectedAction, 5);
                    if (hero.mp <= 0) {
                        hero.mp = 0;
                    }
                    skillCooldowns[selectedAction - 1] = LevelConfig.table.readValue(selectedAction, 3);
                    hero.aiState = 10;
                    hero.frame = 0;
                    divePhase = 0;
                    hero.gravity = 50;
                    hero.jumpTick = 0;
                    hero.jumpFrames = 7;
                    hero.stepDistance = 6;
                    diveHoldTicks = 0;
                    diveKeyHeld = true;
                    break;
                default:
                    break;
            }
        }
    }

    private void paintItemPanel(Graphics target) {
        if (gameMenuSprite != null && shopMenu != null) {
            int centerX = GameCanvas.screenWidth / 2;
            int centerY = GameCanvas.screenHeight / 2;
            int selected = shopMenu.selected;
            String name = "";
            gameMenuSprite.setAnimation(6);
            gameMenuSprite.drawSprite(target, centerX, centerY);
            for (int i = 0; i < shopItems.size(); i++) {
                InventoryItem item = (InventoryItem) shopItems.elementAt(i);
                if (item != null) {
                    Region itemRegion = gameMenuSprite.getRegion(i + 40);
                    armSprite.setAnimation(item.spriteAnimation);
                    armSprite.drawSprite(target, itemRegion.x + centerX, itemRegion.y + centerY);
                    if (selected == i) {
                        name = item.name;
                        int attackStat = item.attackBonus;
                        int defenseStat = item.defenseBonus;
                        if (item.tier > 1) {
                            attackStat = item.upgradedAttack;
                            defenseStat = item.upgradedDefense;
                        }
                        target.drawImage(indexImage, itemRegion.x - 3 + centerX, itemRegion.y - 3 + centerY, 0);
                        Region regionName = gameMenuSprite.getRegion(25);
                        target.drawString(name, regionName.x + regionName.width + centerX, regionName.y + regionName.height + centerY - 3, 0);
                        Region regionAttack = gameMenuSprite.getRegion(56);
                        drawDigits(target, numberImage, "+" + attackStat, regionAttack.x + regionAttack.width + centerX, regionAttack.y + centerY, 10, 0);
                        Region regionDefense = gameMenuSprite.getRegion(57);
                        drawDigits(target, numberImage, "+" + defenseStat, regionDefense.x + regionDefense.width + centerX, regionDefense.y + centerY, 10, 0);
                        Region regionHp = gameMenuSprite.getRegion(58);
                        drawDigits(target, numberImage, "+" + item.hpBonus, regionHp.x + regionHp.width + centerX, regionHp.y + centerY, 10, 0);
                        Region regionMp = gameMenuSprite.getRegion(59);
                        drawDigits(target, numberImage, "+" + item.mpBonus, regionMp.x + regionMp.width + centerX, regionMp.y + centerY, 10, 0);
                        Region regionLuck = gameMenuSprite.getRegion(60);
                        drawDigits(target, numberImage, "+" + item.agilityBonus, regionLuck.x + regionLuck.width + centerX, regionLuck.y + centerY, 10, 0);
                        Region regionIcon = gameMenuSprite.getRegion(61);
                        if (propImage != null) {
                            int iconWidth = propImage.getWidth() / 5;
                            int iconHeight = propImage.getHeight();
                            drawTransformedImage(target, propImage, item.iconIndex * iconWidth, 0, iconWidth, iconHeight, regionIcon.x + regionIcon.width + 3 + centerX, regionIcon.y + centerY - 3, 0, true);
                        }
                        Region regionCost = gameMenuSprite.getRegion(62);
                        drawDigits(target, numberImage, "" + item.price, regionCost.x + regionCost.width + centerX, regionCost.y + centerY, 10, 0);
                    }
                }
            }
            if (buyConfirmMenu != null) {
                Region regionName = gameMenuSprite.getRegion(25);
                target.drawString(name, regionName.x + regionName.width + centerX, regionName.y + regionName.height + centerY, 0);
                if (buyConfirmMenu != null) {
                    buyConfirmMenu.x = regionName.x + centerX;
                    buyConfirmMenu.y = regionName.y + centerY;
                    buyConfirmMenu.paint(target);
                }
            }
        }
    }

   /**
    * Draws the status page chosen in tabMenu, where selected 0..4 maps to pages 1..5. Widgets
    * owned by the other pages are dropped here, so returning to a page rebuilds them from scratch.
    */
   private void drawCurrentPage(Graphics g) {
      if (this.gameMenuSprite != null && tabMenu != null) {
         int centerX = screenWidth / 2;
         int centerY = screenHeight / 2;
         int page = tabMenu.selected + 1;
         this.gameMenuSprite.setAnimation(page);
         this.gameMenuSprite.drawSprite(g, centerX, centerY);
         if (page != 5 && systemMenu != null) {
            systemMenu = null;
         }

         if (page != 3) {
            // Leaving page 3 resets the skill slot, so that page always reopens on slot 1.
            this.currentSlot = 1;
         }

         if (page != 4 && questScroll != null) {
            questScroll = null;
         }

         if (page != 2 && itemListMenu != null) {
            itemListMenu = null;
         }

         switch(page) {
         case 1:
            Region r;
            r = this.gameMenuSprite.getRegion(42);
            // Each value is drawn 3 px to the right of its label region, offset from the screen
            // centre.
            drawDigits(g, numberImage, "" + party[0].level, r.x + r.width + 3 + centerX, r.y + centerY, 10, 0);
            r = this.gameMenuSprite.getRegion(39);
            drawDigits(g, numberImage, "" + party[0].hp, r.x + r.width + 3 + centerX, r.y + centerY, 10, 0);
            r = this.gameMenuSprite.getRegion(40);
            drawDigits(g, numberImage, "" + party[0].mp, r.x + r.width + 3 + centerX, r.y + centerY, 10, 0);
            r = this.gameMenuSprite.getRegion(41);
            drawDigits(g, numberImage, "" + party[0].experience, r.x + r.width + 3 + centerX, r.y + centerY, 10, 0);
            r = this.gameMenuSprite.getRegion(44);
            drawDigits(g, numberImage, "" + party[0].attackPower, r.x + r.width + 3 + centerX, r.y + centerY, 10, 0);
            r = this.gameMenuSprite.getRegion(45);
            drawDigits(g, numberImage, "" + party[0].defense, r.x + r.width + 3 + centerX, r.y + centerY, 10, 0);
            r = this.gameMenuSprite.getRegion(47);
            drawDigits(g, numberImage, "" + party[0].criticalChance, r.x + r.width + 3 + centerX, r.y + centerY, 10, 0);
            r = this.gameMenuSprite.getRegion(46);
            if (propImage != null) {
               // propImage is a strip of 5 equal frames. equippedIconIndex must be 0..4 to select
               // one.
               int iconWidth = propImage.getWidth() / 5;
               int iconHeight = propImage.getHeight();
               drawTransformedImage(g, propImage, equippedIconIndex * iconWidth, 0, iconWidth, iconHeight, r.x + r.width + 3 + centerX, r.y + centerY - 3, 0, true);
            }
            break;
         case 2:
            InventoryItem contentItem;
            if (itemListMenu == null) {
               // The first frame on this page only opens the submenu and returns. Items are drawn
               // from the next frame on.
               openSubMenu(tabMenu, "0+1+3");
               return;
            }

            // Slot i shows row i of the list: the held items with the listed ids.
            InventoryItem[] listed = findMatchingItems(itemListMenu.itemList);
            for(int i = 0; i < listed.length; ++i) {
               if ((contentItem = listed[i]) != null) {
                  // Item slot i is laid out in region 57 + i.
                  r = this.gameMenuSprite.getRegion(i + 57);
                  this.armSprite.setAnimation(contentItem.id);
                  this.armSprite.drawSprite(g, r.x + centerX, r.y + centerY);
                  drawDigits(g, numberImage, "" + contentItem.count, r.x + centerX, r.y + centerY + 3, 10, 0);
                  if (itemListMenu.selected == i) {
                     if (itemListMenu.visible) {
                        g.drawImage(this.indexImage, r.x - 3 + centerX, r.y - 3 + centerY, 0);
                     }

                     int attackStat = contentItem.attackBonus;
                     int defenseStat = contentItem.defenseBonus;
                     // Items above tier 1 show their upgraded attack and defense instead of the
                     // base values.
                     if (contentItem.tier > 1) {
                        attackStat = contentItem.upgradedAttack;
                        defenseStat = contentItem.upgradedDefense;
                     }

                     r = this.gameMenuSprite.getRegion(37);
                     g.drawString(contentItem.name, r.x + r.width + centerX, r.y + r.height + centerY - 5, 0);
                     r = this.gameMenuSprite.getRegion(51);
                     drawDigits(g, numberImage, "+" + attackStat, r.x + r.width + centerX, r.y + centerY, 10, 0);
                     r = this.gameMenuSprite.getRegion(52);
                     drawDigits(g, numberImage, "+" + defenseStat, r.x + r.width + centerX, r.y + centerY, 10, 0);
                     r = this.gameMenuSprite.getRegion(53);
                     drawDigits(g, numberImage, "+" + contentItem.hpBonus, r.x + r.width + centerX, r.y + centerY, 10, 0);
                     r = this.gameMenuSprite.getRegion(54);
                     drawDigits(g, numberImage, "+" + contentItem.mpBonus, r.x + r.width + centerX, r.y + centerY, 10, 0);
                     r = this.gameMenuSprite.getRegion(55);
                     drawDigits(g, numberImage, "+" + contentItem.agilityBonus, r.x + r.width + centerX, r.y + centerY, 10, 0);
                     r = this.gameMenuSprite.getRegion(56);
                     if (propImage != null) {
                        int iconWidth = propImage.getWidth() / 5;
                        int iconHeight = propImage.getHeight();
                        drawTransformedImage(g, propImage, contentItem.iconIndex * iconWidth, 0, iconWidth, iconHeight, r.x + r.width + 5 + centerX, r.y + centerY - 3, 0, true);
                     }
                  }
               }
            }
            break;
         case 3:
            if (barImages[4] != null) {
               Region levelRegion = this.gameMenuSprite.getRegion(37);
               Region descriptionRegion = this.gameMenuSprite.getRegion(38);
               // barImages[4] holds 6 frames, and only the first two are drawn as slot buttons.
               int buttonWidth = barImages[4].getWidth() / 6;
               int buttonHeight = barImages[4].getHeight();

               int i;
               for(i = 0; i < 2; ++i) {
                  Region slotRegion = this.gameMenuSprite.getRegion(i + 52);
                  drawTransformedImage(g, barImages[4], i * buttonWidth, 0, buttonWidth, buttonHeight, slotRegion.x + centerX + 5, slotRegion.y + centerY + 5, 0, true);
                  if (this.screenState == GAME_STATE_SKILLS && this.currentSlot - 1 == i && this.indexImage != null) {
                     g.drawImage(this.indexImage, slotRegion.x + centerX - 3, slotRegion.y + centerY - 3, 0);
                  }
               }

               drawDigits(g, numberImage, "" + skillLevels[this.currentSlot - 1], levelRegion.x + levelRegion.width + 5 + centerX, levelRegion.y + centerY, 10, 0);
               i = LevelConfig.table.readValue(this.currentSlot, 2);
               g.setColor(13521643);
               // Fill width is skillProgress scaled to a 70 px bar against the table maximum for
               // the slot. For example, 15 out of 30 gives 35 px, which fits inside the 70 px
               // outline drawn below.
               g.fillRect(levelRegion.x + levelRegion.width + centerX + buttonWidth + 10, levelRegion.y + centerY, skillProgress[this.currentSlot - 1] * 70 / i, 8);
               g.setColor(0);
               // While in state 12, the outline turns white every third frame to show the bar is
               // being edited.
               if (this.screenState == GAME_STATE_SKILLS && frameCounter % 3 == 0) {
                  g.setColor(16777215);
               }

               g.drawRect(levelRegion.x + levelRegion.width + centerX + buttonWidth + 10, levelRegion.y + centerY, 70, 8);
               g.drawRect(levelRegion.x + levelRegion.width + centerX + buttonWidth + 10 + 1, levelRegion.y + centerY + 1, 68, 6);
               // The description list is built on the first frame and only painted from the
               // following frame on. Building it forces currentSlot back to 1.
               if (skillScroll == null) {
                  this.currentSlot = 1;
                  String skillName = LevelConfig.table.getString(0, this.currentSlot);
                  String skillDescription = LevelConfig.table.getString(1, this.currentSlot);
                  skillScroll = new ScrollList(skillName, skillDescription, descriptionRegion.x + descriptionRegion.width + centerX - 5, descriptionRegion.y + descriptionRegion.height + centerY - 5, 180, 170, 0);
                  skillScroll.showBackground = false;
               } else {
                  skillScroll.paint(g);
               }
            }
            break;
         case 4:
            if (activeQuests.size() > 0) {
               Region titleRegion = this.gameMenuSprite.getRegion(35);
               Region textRegion = this.gameMenuSprite.getRegion(21);
               // The entry shown is picked by script variable "gs".
               int questIndex = getVariable("gs");
               String questTitle = ItemStats.table.getString(0, questIndex);
               String questText = ItemStats.table.getString(1, questIndex);
               g.drawString(questTitle, titleRegion.x + titleRegion.width + centerX, titleRegion.y + titleRegion.height + centerY, 0);
               if (questScroll == null) {
                  questScroll = new ScrollList(null, questText, textRegion.x + centerX, textRegion.y + centerY, 180, 105, 0);
                  questScroll.showBackground = false;
               } else {
                  questScroll.paint(g);
               }
            }
            break;
         case 5:
            if (systemMenu == null) {
               Region menuRegion = this.gameMenuSprite.getRegion(2);
               // Built on the first frame of page 5, then centred horizontally and hidden. It is
               // painted from the next frame.
               systemMenu = new Menu(menuRegion.x + menuRegion.width + centerX, menuRegion.y + menuRegion.height + centerY - 10, null, systemMenuItems, 0);
               if (systemMenu != null) {
                  systemMenu.x = (screenWidth - systemMenu.width) / 2;
                  systemMenu.visible = false;
               }
            } else {
               systemMenu.paint(g);
            }
         }
      }

   }

   private void openChest(Monster chest) {
      int flagId = chest.chestFlag;
      InventoryItem item;
      String[] tokens;
      // A flag value of 0 at chestFlag means this container was already emptied.
      if (getFlag(flagId) == 0) {
         showMessage("箱子已空", 10);
      } else if (chest.chestKeyItemId <= 0) {
         // chestRewards lists rewards separated by '*'. A negative entry is money of its absolute
         // value, and any other entry is an item id.
         tokens = splitText(chest.chestRewards, 9999, '*');

         for(int k = 0; k < tokens.length; ++k) {
            int id;
            if ((id = parseInt(tokens[k])) < 0) {
               // Assigns the reward to gold rather than adding it to the current amount.
               gold = Math.abs(id);
               showMessage("获得金钱" + gold, 10);
            } else {
               addItem(id);
               showMessage("获得" + InventoryItem.table.getString(0, id), 10);
            }
         }

         // Writes 0 to the same offset tested above, and the container is marked by heading = 1.
         clearFlag(flagId, 0);
         chest.heading = 1;
      } else {
         item = new InventoryItem(chest.chestKeyItemId);
         // The required item is consumed before the rewards are handed out.
         if (countOwned(chest.chestKeyItemId) > 0) {
            removeItem(item);
            showMessage("使用" + item.name, 10);
            tokens = splitText(chest.chestRewards, 9999, '*');

            for(int k = 0; k < tokens.length; ++k) {
               int id;
               if ((id = parseInt(tokens[k])) < 0) {
                  gold = Math.abs(id);
                  showMessage("获得金钱" + gold, 10);
               } else {
                  addItem(id);
                  showMessage("获得" + InventoryItem.table.getString(0, id), 10);
               }
            }

            clearFlag(flagId, 0);
            chest.heading = 1;
         } else {
            showMessage("缺少" + item.name, 10);
         }
      }

   }

   /**
    * Returns the quantity of the first entry with this id, or 0 when none is held.
    */
   private static int countOwned(int itemId) {
      for(int i = 0; i < inventoryItems.size(); ++i) {
         InventoryItem item;
         if ((item = (InventoryItem)inventoryItems.elementAt(i)).id == itemId) {
            return item.count;
         }
      }

      return 0;
   }

   /**
    * Only keys 5, 6 and KEY_NUM5 count as special.
    */
   private static boolean isSpecialStage(int key) {
      switch(key) {
      case 5:
      case 6:
      case KEY_NUM5:
         return true;
      default:
         return false;
      }
   }

   private static String readResourceText(String resName) {
      byte[] data;
      // Data shorter than the 6-byte header makes the String constructor throw. That is caught,
      // the name is printed, and null is returned.
      if ((data = readResourceBytes(resName)) == null) {
         return null;
      } else {
         String text = null;

         try {
            // the first 6 bytes of the resource are a header
            text = new String(data, 6, data.length - 6, "UTF-8");
         } catch (Exception e) {
            System.out.println("!" + resName);
         }

         return text;
      }
   }

   private String[] splitPipeText(String fileName) {
      String[] fields = null;

      try {
         String content;
         // Returns null when the resource is missing. If splitting throws, the array is returned
         // as far as it was filled.
         if ((content = readResourceText(fileName)) == null) {
            return null;
         }

         int fieldCount = 0;

         // One field per '|', because splitFields stores a field only when its terminating
         // delimiter is reached.
         for(int i = 0; i < content.length(); ++i) {
            if (content.charAt(i) == '|') {
               ++fieldCount;
            }
         }

         fields = new String[fieldCount];
         splitFields(content, fields, null, null, null, '|');
      } catch (Exception e) {
         e.printStackTrace();
      }

      return fields;
   }

   public final void keyReleased(int key) {
      int code;
      // KEY_NUM1 and KEY_NUM3 are checked before the switch, so their flags are cleared
      // regardless of the case below.
      if ((code = mapKeyCode(key)) == KEY_NUM1) {
         spinKeyHeld = false;
      }

      if (code == KEY_NUM3) {
         diveKeyHeld = false;
      }

      // Each pair of codes clears the same flag, so either key of a pair releases that action.
      switch(code) {
      case 1:
      case KEY_NUM2:
         keyUp = false;
         break;
      case 2:
      case KEY_NUM8:
         keyDown = false;
         break;
      case 3:
      case KEY_NUM4:
         keyLeft = false;
         break;
      case 4:
      case KEY_NUM6:
         keyRight = false;
         break;
      case 5:
      case KEY_NUM5:
         keyFire = false;
      }

   }

   private void saveGame() {
      try {
         ByteArrayOutputStream baos = new ByteArrayOutputStream();
         DataOutputStream dos;
         (dos = new DataOutputStream(baos)).writeUTF(currentScript);

         int i;
         ScriptVariable variable;
         // No count is written before these pairs. loadGame relies on scriptVariables holding the
         // same number of entries when it reads them back.
         for(i = 0; i < scriptVariables.size(); ++i) {
            variable = (ScriptVariable)scriptVariables.elementAt(i);
            dos.writeInt(variable.value);
            dos.writeInt(variable.flag);
         }

         // writeShort keeps only the low 16 bits. These values must stay within -32768..32767 or
         // they load back changed.
         dos.writeShort(cameraX);
         dos.writeShort(cameraY);
         dos.writeShort(viewScrollX);
         dos.writeShort(viewScrollY);
         dos.writeShort(viewBufferOffsetX);
         dos.writeShort(viewBufferOffsetY);
         dos.writeShort(party[0].worldX);
         dos.writeShort(party[0].worldY);
         dos.writeShort(party[0].screenX);
         dos.writeShort(party[0].screenY);
         dos.writeByte(party[0].heading);
         dos.writeInt(party[0].hp);
         dos.writeInt(party[0].maxHp);
         dos.writeInt(party[0].mp);
         dos.writeInt(party[0].maxMp);
         dos.writeInt(party[0].attackPower);
         dos.writeInt(party[0].defense);
         dos.writeInt(party[0].criticalChance);
         dos.writeInt(party[0].level);
         dos.writeInt(party[0].experience);
         dos.writeInt(party[0].equippedItemId);
         dos.writeInt(rage);
         dos.writeInt(gold);

         for(i = 0; i < this.skillLevels.length; ++i) {
            dos.writeInt(this.skillLevels[i]);
            dos.writeInt(this.skillProgress[i]);
         }

         dos.writeInt(inventoryItems.size());

         for(i = 0; i < inventoryItems.size(); ++i) {
            InventoryItem item;
            dos.writeInt((item = (InventoryItem)inventoryItems.elementAt(i)).id);
            dos.writeInt(item.count);
         }

         // flagWords has no length prefix. Its length at load time must equal its length at save
         // time.
         for(i = 0; i < flagWords.length; ++i) {
            dos.writeInt(flagWords[i]);
         }

         // Only element 0 of each quest int[] is stored, so each entry loads back as a
         // one-element array.
         dos.writeInt(activeQuests.size());

         for(i = 0; i < activeQuests.size(); ++i) {
            int[] quest = (int[])activeQuests.elementAt(i);
            dos.writeInt(quest[0]);
         }

         RecordStore rs;
         // Record 1 is the only save slot: it is overwritten when present and created when the
         // store is empty. loadGame reads the same record back.
         if ((rs = RecordStore.openRecordStore("hcm_NAME", true)).getNumRecords() > 0) {
            rs.setRecord(1, baos.toByteArray(), 0, baos.toByteArray().length);
         } else {
            rs.addRecord(baos.toByteArray(), 0, baos.toByteArray().length);
         }

         rs.closeRecordStore();
         dos.close();
         baos.close();
      } catch (Exception e) {
         e.printStackTrace();
      }
   }

   // Splits text at each delimiter, filling the given arrays in turn (one to four of them).
   public static void splitFields(String text, String[] output0, String[] output1, String[] output2, String[] output3, char delimiter) {
      int fieldCount = 4;
      if (output1 == null && output2 == null && output3 == null) {
         fieldCount = 1;
      } else if (output2 == null && output3 == null) {
         fieldCount = 2;
      } else if (output3 == null) {
         fieldCount = 3;
      }

      int startIndex = 0;
      int fieldIndex = 0;
      int currentField = 0;

      for(int i = 0; i < text.length(); ++i) {
         if (text.charAt(i) == delimiter) {
            switch(currentField) {
            case 0:
               output0[fieldIndex] = new String(text.substring(startIndex, i));
               break;
            case 1:
               output1[fieldIndex] = new String(text.substring(startIndex, i));
               break;
            case 2:
               output2[fieldIndex] = new String(text.substring(startIndex, i));
               break;
            case 3:
               output3[fieldIndex] = new String(text.substring(startIndex, i));
            }

            if (++currentField >= fieldCount) {
               currentField = 0;
               ++fieldIndex;
            }

            startIndex = i + 1;
         }
      }

   }

   /**
    * Reads the record in exactly the order saveGame wrote it. Any field added, removed or resized
    * in one method must change in the other, or every later value is read from the wrong offset.
    * Returns false when no record exists or any read throws.
    */
   private boolean loadGame() {
      try {
         RecordStore rs;
         DataInputStream dis;
         if ((rs = RecordStore.openRecordStore("hcm_NAME", true)).getNumRecords() == 0) {
            rs.closeRecordStore();
            return false;
         } else {
            byte[] data = rs.getRecord(1);
            rs.closeRecordStore();
            ByteArrayInputStream bais = new ByteArrayInputStream(data);
            currentScript = (dis = new DataInputStream(bais)).readUTF();

            int i;
            ScriptVariable variable;
            // The variable pairs carry no count in the record, so this loop only lines up when
            // scriptVariables has the same size now as when the game was saved.
            for(i = 0; i < scriptVariables.size(); ++i) {
               (variable = (ScriptVariable)scriptVariables.elementAt(i)).value = dis.readInt();
               variable.flag = dis.readInt();
            }

            cameraX = dis.readShort();
            cameraY = dis.readShort();
            viewScrollX = dis.readShort();
            viewScrollY = dis.readShort();
            viewBufferOffsetX = dis.readShort();
            viewBufferOffsetY = dis.readShort();
            party[0].worldX = dis.readShort();
            party[0].worldY = dis.readShort();
            party[0].screenX = dis.readShort();
            party[0].screenY = dis.readShort();
            party[0].heading = dis.readByte();
            party[0].hp = dis.readInt();
            party[0].maxHp = dis.readInt();
            party[0].mp = dis.readInt();
            party[0].maxMp = dis.readInt();
            party[0].attackPower = dis.readInt();
            party[0].defense = dis.readInt();
            party[0].criticalChance = dis.readInt();
            party[0].level = dis.readInt();
            party[0].experience = dis.readInt();
            party[0].equippedItemId = dis.readInt();
            rage = dis.readInt();
            gold = dis.readInt();

            for(i = 0; i < this.skillLevels.length; ++i) {
               this.skillLevels[i] = dis.readInt();
               this.skillProgress[i] = dis.readInt();
            }

            int itemCount = dis.readInt();

            // Inventory is count-prefixed, unlike the variable pairs. Each loaded entry is rebuilt
            // from its id, and only the quantity comes from the record. The saved bag and
            // quest list replace what the last game left.
            inventoryItems.removeAllElements();
            for(i = 0; i < itemCount; ++i) {
               InventoryItem item;
               (item = new InventoryItem(dis.readInt())).count = dis.readInt();
               inventoryItems.addElement(item);
            }

            for(i = 0; i < flagWords.length; ++i) {
               flagWords[i] = dis.readInt();
            }

            int questCount = dis.readInt();

            activeQuests.removeAllElements();
            for(i = 0; i < questCount; ++i) {
               int[] quest = new int[]{dis.readInt()};
               activeQuests.addElement(quest);
            }

            this.savedCameraX = cameraX;
            this.savedCameraY = cameraY;

            // Walks every party slot, not only slot 0, so all three party entries must be non-null
            // here. The caches hold each hero's world and screen position and heading, which the
            // next map load puts back.
            for(i = 0; i < party.length; ++i) {
               this.savedWorldX[i] = party[i].worldX;
               this.savedWorldY[i] = party[i].worldY;
               this.savedScreenX[i] = party[i].screenX;
               this.savedScreenY[i] = party[i].screenY;
               this.savedHeading[i] = party[i].heading;
            }

            dis.close();
            bais.close();
            return true;
         }
      } catch (Exception e) {
         e.printStackTrace();
         return false;
      }
   }

    /**
     * Paints one frame and also advances most per-frame timers and animations, so each call moves
     * the game forward by one tick. The branch taken depends on screenState. Any exception thrown
     * while painting is caught at the end, so a failing frame does not stop later frames.
     */
    public final void paint(final Graphics g) {
        try {
            g.setFont(GameCanvas.font);
            // When transitionMode is 1 the screen is not cleared, and states 1 and the scene
            // states return early, so the previous frame's pixels stay visible.
            if (this.transitionMode != 1) {
                g.setColor(0);
                g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
            }
            switch (this.screenState) {
                case 0: {
                    g.setColor(16777215);
                    g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                    // Splash: the current logo is centred on white. A null entry is skipped, but
                    // the array itself must be set before this state is shown.
                    if (this.logoImages[this.logoIndex] != null) {
                        g.drawImage(this.logoImages[this.logoIndex], (GameCanvas.screenWidth - this.logoImages[this.logoIndex].getWidth()) / 2, (GameCanvas.screenHeight - this.logoImages[this.logoIndex].getHeight()) / 2, 0);
                    }
                    ++this.logoTicks;
                    // Each logo is shown for 19 frames before moving to the next. The counter
                    // resets only after an advance, so only the last logo lets logoTicks reach
                    // 20. With three logos that is 19 + 19 + 20 frames.
                    if (this.logoTicks % 19 == 0 && this.logoIndex < this.logoImages.length - 1) {
                        ++this.logoIndex;
                        this.logoTicks = 0;
                    }
                    if (this.logoTicks >= 20) {
                        // The logo images are dropped when the splash ends, before the sound
                        // question and the main menu.
                        for (int i = 0; i < this.logoImages.length; ++i) {
                            this.logoImages[i] = null;
                        }
                        this.screenState = -1;
                        break;
                    }
                    break;
                }
                case 1: {
                    if (this.transitionMode == 1) {
                        break;
                    }
                    if (this.menuBackImage != null) {
                        g.drawImage(this.menuBackImage, GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2, Graphics.HCENTER | Graphics.VCENTER);
                    }
                    // The menu and its pointer sprite are drawn only once the menu exists and
                    // mainMenuShown is set. The sprite frame follows the selected row. Until then
                    // the prompt text below is drawn instead.
                    if (GameScreen.mainMenu != null && this.mainMenuShown) {
                        GameScreen.mainMenu.paint(g);
                        this.mainMenuSprite.setAnimation(GameScreen.mainMenu.selected);
                        this.mainMenuSprite.advanceFrame();
                        this.mainMenuSprite.drawSprite(g, GameCanvas.screenWidth / 2, GameCanvas.screenHeight);
                        break;
                    }
                    final String promptText = ".";
                    // promptWaveIndex steps every second frame and wraps to 0 once it passes twice
                    // the text length. The letter whose index equals the counter is drawn half a
                    // font height higher, which makes a wave run along the text.
                    if (this.promptWaveIndex < (promptText.length() << 1) - 2) {
                        for (int i = 0; i < promptText.length(); ++i) {
                            if (this.promptWaveIndex == i) {
                                this.drawOutlinedText(g, promptText.charAt(i) + "", (GameCanvas.screenWidth - this.measureText(promptText)) / 2 + GameCanvas.charWidth * i,
                                        GameCanvas.screenHeight - (GameCanvas.fontHeight << 1) - GameCanvas.fontHeight / 2, 16711935, 0);
                            } else {
                                this.drawOutlinedText(g, promptText.charAt(i) + "", (GameCanvas.screenWidth - this.measureText(promptText)) / 2 + GameCanvas.charWidth * i,
                                        GameCanvas.screenHeight - (GameCanvas.fontHeight << 1), 16711935, 0);
                            }
                        }
                    }
                    if (GameScreen.frameCounter % 2 == 0) {
                        ++this.promptWaveIndex;
                    }
                    if (this.promptWaveIndex > promptText.length() << 1) {
                        this.promptWaveIndex = 0;
                        break;
                    }
                    break;
                }
                case 9: {
                    if (GameScreen.worldMapSprite != null) {
                        final Entity entity = GameScreen.worldMapSprite;
                        // The world map sprite is drawn at its own stored position using
                        // worldMapChoice as its frame, and the party leader is drawn over it.
                        entity.setAnimation(this.worldMapChoice);
                        entity.drawSprite(g, entity.screenX, entity.screenY);
                        GameScreen.party[0].render(g);
                        break;
                    }
                    break;
                }
                case 2:
                case 3:
                case GAME_STATE_PAUSE_MENU:
                case 8:
                case 10:
                case GAME_STATE_SKILLS:
                case GAME_STATE_ITEM_LIST:
                case GAME_STATE_ITEM_DETAIL:
                case 16:
                case 18:
                case 19:
                case GAME_STATE_BUY_CONFIRM:
                case GAME_STATE_SELL_CONFIRM: {
                    if (this.transitionMode == 1) {
                        // The scene is frozen, but the wipe over it still steps.
                        this.drawTransition(g);
                        break;
                    }
                    // Update pass, run before anything is drawn. A monster with a pending
                    // attackPause or hurtPause is updated only on the frame its counter runs out.
                    // Otherwise it is updated every frame.
                    for (int i = 0; i < GameScreen.sprites.size(); ++i) {
                        final Entity sprite;
                        if ((sprite = (Entity) GameScreen.sprites.elementAt(i)).team == 0) {
                            final Monster monster;
                            if ((monster = (Monster) sprite).attackPause != 0 || monster.hurtPause != 0) {
                                if (monster.attackPause != 0) {
                                    ++monster.attackPauseTicks;
                                }
                                if (monster.attackPauseTicks > monster.attackPause) {
                                    monster.attackPauseTicks = 0;
                                    monster.attackPause = 0;
                                    monster.update();
                                }
                                if (monster.hurtPause != 0) {
                                    ++monster.hurtPauseTicks;
                                }
                                if (monster.hurtPauseTicks > monster.hurtPause) {
                                    monster.hurtPauseTicks = 0;
                                    monster.hurtPause = 0;
                                    monster.update();
                                }
                            } else {
                                monster.update();
                            }
                            if (monster.isDead) {
                                monster.release();
                                // Removing at i and then decrementing i means the element that
                                // shifts into slot i is still visited in this pass.
                                GameScreen.sprites.removeElementAt(i--);
                            }
                        } else {
                            final Projectile projectile = (Projectile) sprite;
                            projectile.update();
                            if (projectile.expired) {
                                projectile.animations = null;
                                // An expired projectile drops its frames before removal so its
                                // images are not kept by this entry.
                                GameScreen.sprites.removeElementAt(i--);
                            }
                        }
                    }
                    this.drawScene(g);
                    // Screen flash: the screen alternates black and white, one frame each, while
                    // screenFlashTicks counts down. Starting at 5, that gives white, black, white,
                    // black, white, and then the flash ends.
                    if (GameScreen.screenFlashActive) {
                        if (GameScreen.screenFlashTicks % 2 == 0) {
                            g.setColor(0);
                        } else {
                            g.setColor(16777215);
                        }
                        g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                        if (--GameScreen.screenFlashTicks <= 0) {
                            GameScreen.screenFlashActive = false;
                        }
                    }
                    // Collect the sprites near the view together with their depth (y)
                    final int[] depths = new int[GameScreen.sprites.size()];
                    // Both arrays are sized to the whole list, but only the first visibleCount
                    // entries are filled and used.
                    final int[] spriteIndices = new int[GameScreen.sprites.size()];
                    int visibleCount = 0;
                    for (int i = 0; i < GameScreen.sprites.size(); ++i) {
                        final Entity sprite;
                        if ((sprite = (Entity) GameScreen.sprites.elementAt(i)).team == 0) {
                            final Monster monster = (Monster) sprite;
                            // Monsters are culled against the view grown by 40 px left and right
                            // and 80 px above and below. cameraX and cameraY are added to world
                            // coordinates when drawing, so their magnitude is taken as the view's
                            // world edge. Projectiles are never culled.
                            if (monster.worldX + monster.width + 40 > Math.abs(GameScreen.cameraX) && monster.worldY + monster.height + 80 > Math.abs(GameScreen.cameraY) && monster.worldX < Math.abs(
                                    GameScreen.cameraX) + GameCanvas.screenWidth + 40 && monster.worldY < Math.abs(GameScreen.cameraY) + GameCanvas.screenHeight + 80) {
                                depths[visibleCount] = monster.worldY;
                                spriteIndices[visibleCount++] = i;
                            }
                        } else {
                            depths[visibleCount] = sprite.worldY;
                            spriteIndices[visibleCount++] = i;
                        }
                    }
                    // Selection sort by depth, deepest first
                    for (int i = 0; i < visibleCount - 1; ++i) {
                        int maxDepth = depths[i];
                        int maxSpriteIndex = spriteIndices[i];
                        int maxSlot = i;
                        for (int j = i + 1; j < visibleCount; ++j) {
                            if (depths[j] > maxDepth) {
                                maxDepth = depths[j];
                                maxSpriteIndex = spriteIndices[j];
                                maxSlot = j;
                            }
                        }
                        depths[maxSlot] = depths[i];
                        depths[i] = maxDepth;
                        spriteIndices[maxSlot] = spriteIndices[i];
                        spriteIndices[i] = maxSpriteIndex;
                    }
                    // The sort leaves the largest y first, so walking backwards draws the smallest
                    // y first. For ys 30, 10, 20 the draw order is 10, 20, 30, and lower sprites
                    // cover higher ones.
                    for (int i = visibleCount - 1; i >= 0; --i) {
                        // An index that is no longer inside the list is skipped rather than read.
                        if (spriteIndices[i] < GameScreen.sprites.size()) {
                            final Entity sprite;
                            if ((sprite = (Entity) GameScreen.sprites.elementAt(spriteIndices[i])).team == 0) {
                                final Monster monster = (Monster) sprite;
                                if (monster.layer == -1) {
                                    monster.render(g);
                                }
                            } else {
                                final Projectile projectile;
                                if ((projectile = (Projectile) sprite).layer == -1) {
                                    projectile.paint(g);
                                }
                            }
                        }
                    }
                    // The three passes draw layer -1, then 0, then 1. Any sprite on a higher layer
                    // covers every sprite on a lower one, whatever its depth. Depth order holds
                    // only within a layer, and other layer values are not drawn here.
                    for (int i = visibleCount - 1; i >= 0; --i) {
                        if (spriteIndices[i] < GameScreen.sprites.size()) {
                            final Entity sprite;
                            if ((sprite = (Entity) GameScreen.sprites.elementAt(spriteIndices[i])).team == 0) {
                                final Monster monster = (Monster) sprite;
                                if (monster.layer == 0) {
                                    monster.render(g);
                                }
                            } else {
                                final Projectile projectile;
                                if ((projectile = (Projectile) sprite).layer == 0) {
                                    projectile.paint(g);
                                }
                            }
                        }
                    }
                    for (int i = visibleCount - 1; i >= 0; --i) {
                        if (spriteIndices[i] < GameScreen.sprites.size()) {
                            final Entity sprite;
                            if ((sprite = (Entity) GameScreen.sprites.elementAt(spriteIndices[i])).team == 0) {
                                final Monster monster = (Monster) sprite;
                                if (monster.layer == 1) {
                                    monster.render(g);
                                }
                            } else {
                                final Projectile projectile;
                                if ((projectile = (Projectile) sprite).layer == 1) {
                                    projectile.paint(g);
                                }
                            }
                        }
                    }
                    // Mode 1 plays the intro animation once at the effect position. When it
                    // reaches loopFrame the sprite is dropped and mode moves to 2.
                    if (GameScreen.flyingMode == 1) {
                        this.flyingSprite.setAnimation(0);
                        this.flyingSprite.advanceFrame();
                        this.flyingSprite.drawSprite(g, this.flyingX + GameScreen.cameraX, this.flyingY + GameScreen.cameraY);
                        if (this.flyingSprite.frame == this.flyingSprite.loopFrame) {
                            this.flyingSprite.animations = null;
                            this.flyingSprite = null;
                            GameScreen.flyingMode = 2;
                        }
                    } else {
                        // Mode 2 lasts exactly one frame. It loads the second sprite and sets its
                        // start to the world point at the screen's horizontal centre, three
                        // quarters of the way down, relative to the leader. Then it moves to mode
                        // 3, which runs from the next block onward.
                        if (GameScreen.flyingMode == 2) {
                            GameScreen.flyingMode = 3;
                            this.flyingSprite = new Entity("/long.png", "/long.act", 1);
                            this.flyingRound = 0;
                            this.flyingPhase = 0;
                            this.flyingX = GameScreen.party[0].worldX - GameScreen.party[0].screenX + GameCanvas.screenWidth / 2;
                            this.flyingY = GameScreen.party[0].worldY - GameScreen.party[0].screenY + GameCanvas.screenHeight / 4 * 3;
                            this.flyingDirection = GameScreen.party[0].dirIndex;
                        }
                        if (this.flyingSprite != null) {
                            // The frame index is the direction (0 or 1) plus the phase (0 or 12),
                            // so each phase has one frame set per facing.
                            this.flyingSprite.setAnimation(this.flyingDirection + this.flyingPhase);
                            this.flyingSprite.advanceFrame();
                            this.flyingSprite.drawSprite(g, this.flyingX + GameScreen.cameraX, this.flyingY + GameScreen.cameraY);
                            switch (this.flyingPhase) {
                                case 0: {
                                    // Approach phase. The sprite moves 7 px per frame towards a
                                    // point 100 px left of the leader when the leader's dirIndex
                                    // is 0, and 100 px right otherwise. On arrival it snaps
                                    // exactly to that point and switches to phase 12.
                                    this.flyingSprite.loopFrame = 0;
                                    if (GameScreen.party[0].dirIndex == 0) {
                                        if (GameScreen.party[0].worldX - this.flyingX >= 100) {
                                            this.flyingX += 7;
                                            if (GameScreen.party[0].worldX - this.flyingX <= 100) {
                                                this.flyingDirection = 0;
                                                this.flyingPhase = 12;
                                                this.flyingSprite.loopFrame = 100;
                                                this.flyingX = GameScreen.party[0].worldX - 100;
                                            }
                                        } else {
                                            this.flyingX -= 7;
                                            if (this.flyingX - GameScreen.party[0].worldX <= -100) {
                                                this.flyingDirection = 0;
                                                this.flyingPhase = 12;
                                                this.flyingSprite.loopFrame = 100;
                                                this.flyingX = GameScreen.party[0].worldX - 100;
                                            }
                                        }
                                    } else if (this.flyingX - GameScreen.party[0].worldX >= 100) {
                                        this.flyingX -= 7;
                                        if (this.flyingX - GameScreen.party[0].worldX <= 100) {
                                            this.flyingDirection = 1;
                                            this.flyingPhase = 12;
                                            this.flyingSprite.loopFrame = 100;
                                            this.flyingX = GameScreen.party[0].worldX + 100;
                                        }
                                    } else {
                                        this.flyingX += 7;
                                        if (this.flyingX - GameScreen.party[0].worldX >= 100) {
                                            this.flyingDirection = 1;
                                            this.flyingPhase = 12;
                                            this.flyingSprite.loopFrame = 100;
                                            this.flyingX = GameScreen.party[0].worldX + 100;
                                        }
                                    }
                                    // Vertical follow moves 7 px per frame but stops within 10 px
                                    // of the leader's worldY. This stops it jittering around the
                                    // target.
                                    if (this.flyingY > GameScreen.party[0].worldY) {
                                        if (this.flyingY - GameScreen.party[0].worldY > 10) {
                                            this.flyingY -= 7;
                                        }
                                        break;
                                    }
                                    if (GameScreen.party[0].worldY - this.flyingY > 10) {
                                        this.flyingY += 7;
                                    }
                                    break;
                                }
                                case 12: {
                                    // Attack phase. It counts only on frames where the animation
                                    // has reached loopFrame. A projectile is spawned on every even
                                    // count, 30 px ahead of the sprite in its facing and 150 px
                                    // above it, on layer 1, so it is drawn over the scene.
                                    if (this.flyingSprite.frame == this.flyingSprite.loopFrame) {
                                        if (this.flyingAttackCount % 2 == 0) {
                                            final Projectile projectile = new Projectile("/huo", 0);
                                            if (this.flyingDirection == 0) {
                                                projectile.worldX = this.flyingX + 30;
                                            } else {
                                                projectile.worldX = this.flyingX - 30;
                                            }
                                            projectile.worldY = this.flyingY - 150;
                                            projectile.speed = randomRange(10, 20);
                                            projectile.heading = this.flyingDirection;
                                            projectile.falling = 1;
                                            projectile.layer = 1;
                                            projectile.initMove(0);
                                            GameScreen.sprites.addElement(projectile);
                                        }
                                        ++this.flyingAttackCount;
                                        // A round ends when flyingAttackCount passes
                                        // flyingAttackLimit. With the default 15, a round has 16
                                        // counts and 8 projectiles. The sprite then re-approaches.
                                        // After the sixth round flyingRound exceeds 5, and the
                                        // sprite is released and mode returns to 0.
                                        if (this.flyingAttackCount > this.flyingAttackLimit) {
                                            ++this.flyingRound;
                                            if (this.flyingRound > 5) {
                                                GameScreen.flyingMode = 0;
                                                this.flyingSprite.animations = null;
                                                this.flyingSprite = null;
                                            }
                                            this.flyingAttackCount = 0;
                                            this.flyingPhase = 0;
                                        }
                                    }
                                    break;
                                }
                                default: {
                                    break;
                                }
                            }
                        }
                    }
                    if (GameScreen.flashActive && GameScreen.flashImage != null) {
                        // flashImage is drawn only on even values while flashTicks counts down, so
                        // it blinks. flashX and flashY give its position.
                        if (GameScreen.flashTicks % 2 == 0) {
                            g.drawImage(GameScreen.flashImage, GameScreen.flashX, GameScreen.flashY, 0);
                        }
                        if (--GameScreen.flashTicks <= 0) {
                            GameScreen.flashActive = false;
                        }
                    }
                    this.drawHud(g);
                    this.drawUnitBars(g);
                    // Letterbox bars. letterboxHeight is the current bar height, capped at
                    // letterboxMaxHeight (screenHeight / 7, so 45 px on a 320 px screen).
                    // letterboxMode 0 opens the bars by letterboxStep per frame and 1 closes them.
                    // Closing below 0 ends the effect.
                    if (this.letterboxState == 1) {
                        if (this.letterboxImage != null) {
                            // The top copy of the overlay is shifted up so that only its bottom
                            // letterboxHeight pixels show.
                            drawImage(g, this.letterboxImage, 0, -this.letterboxImage.getHeight() + this.letterboxHeight, 0);
                            drawImage(g, this.letterboxImage, 0, GameCanvas.screenHeight - this.letterboxHeight, 1);
                        } else {
                            g.fillRect(0, 0, GameCanvas.screenWidth, this.letterboxHeight);
                            g.fillRect(0, GameCanvas.screenHeight - this.letterboxHeight, GameCanvas.screenWidth, this.letterboxMaxHeight);
                        }
                        if (this.letterboxMode == 0) {
                            this.letterboxHeight += this.letterboxStep;
                        }
                        if (this.letterboxMode == 1) {
                            this.letterboxHeight -= this.letterboxStep;
                        }
                        if (this.letterboxHeight > this.letterboxMaxHeight) {
                            this.letterboxHeight = this.letterboxMaxHeight;
                        }
                        if (this.letterboxHeight < 0) {
                            this.letterboxHeight = 0;
                            this.letterboxState = 0;
                        }
                    }
                    this.updateNearestActor();
                    // While screenFillColor is not -1, the whole scene drawn so far is covered with
                    // that colour.
                    if (this.screenFillColor != -1) {
                        g.setColor(this.screenFillColor);
                        g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                    }
                    // The fade-in of command 55 lays black over the scene, thinner each frame
                    // until fadeProgress reaches fadeTarget.
                    if (this.fadeActive) {
                        int[] shade = new int[GameCanvas.screenWidth];
                        for (int x = 0; x < shade.length; ++x) {
                            shade[x] = 255 - 255 * this.fadeProgress / this.fadeTarget << 24;
                        }
                        for (int y = 0; y < GameCanvas.screenHeight; ++y) {
                            g.drawRGB(shade, 0, shade.length, 0, y, shade.length, 1, true);
                        }
                    }
                    // This sequence runs only while the leader's aiState is not 16. Finishing it
                    // sets aiState to 16, so it cannot restart until something else changes that
                    // state.
                    if (this.specialMoveStep != -1 && GameScreen.party[0].aiState != 16) {
                        if (this.panelStep == -1) {
                            this.panelStep = 10;
                        }
                        switch (this.specialMoveStep) {
                            case 1: {
                                this.screenFillColor = 0;
                                this.panelX -= this.panelStep;
                                if (this.panelStep > 0) {
                                    this.panelStep -= 25;
                                }
                                if (this.panelX <= GameCanvas.screenWidth - ((Image) null).getWidth()) {
                                    this.panelX = GameCanvas.screenWidth - ((Image) null).getWidth();
                                    this.panelStep = 5;
                                    GameScreen.screenFlashActive = true;
                                    GameScreen.screenFlashTicks = 5;
                                    this.specialMoveStep = 2;
                                    break;
                                }
                                break;
                            }
                            case 2: {
                                this.screenFillColor = -1;
                                // Waits for the black and white flash started in the previous step
                                // to finish before continuing.
                                if (GameScreen.screenFlashTicks <= 0) {
                                    this.specialMoveStep = 3;
                                    break;
                                }
                                break;
                            }
                            case 3: {
                                // The step doubles every frame, so the width grows by 5, 10, 20,
                                // 40 and so on until it reaches the full screen width.
                                this.panelX += this.panelStep;
                                this.panelStep <<= 1;
                                if (this.panelX >= GameCanvas.screenWidth) {
                                    this.panelStep = -1;
                                    this.panelX = GameCanvas.screenWidth;
                                    this.specialMoveStep = -1;
                                    GameScreen.rageFull = false;
                                    GameScreen.leaderJumping = true;
                                    GameScreen.party[0].aiState = 16;
                                    GameScreen.party[0].frame = 0;
                                    GameScreen.party[0].stepDistance = 4;
                                    break;
                                }
                                break;
                            }
                            default:
                                break;
                        }
                    }
                    // These are drawn after the sprites and the HUD, so anything they paint covers
                    // both.
                    this.drawGameMenu(g);
                    this.drawMap(g);
                    this.drawWeather(g);
                    this.drawTransition(g);
                    if (this.showTriggerHint && this.auraSprite != null) {
                        this.auraSprite.setAnimation(0);
                        // The aura is drawn at the top of the leader's tile, 10 px lower than that
                        // top edge.
                        this.auraSprite.drawSprite(g, GameScreen.party[0].getDrawX(), GameScreen.party[0].getDrawY() - GameScreen.party[0].height + 10);
                        this.auraSprite.advanceFrame();
                        int unsetFlagCount = 0;
                        for (int i = 0; i < GameScreen.triggerEntered.length; ++i) {
                            if (!GameScreen.triggerEntered[i]) {
                                ++unsetFlagCount;
                            }
                            if (unsetFlagCount == GameScreen.triggerEntered.length - 1) {
                                this.showTriggerHint = false;
                            }
                        }
                    }
                    // Open menus are drawn in this order, so the dialog menu sits on top of the
                    // bag menu, which sits on top of the other menu.
                    if (GameScreen.itemDetailMenu != null) {
                        GameScreen.itemDetailMenu.paint(g);
                    }
                    if (GameScreen.bagMenu != null) {
                        GameScreen.bagMenu.paint(g);
                    }
                    if (this.sellConfirmMenu != null) {
                        this.sellConfirmMenu.paint(g);
                    }
                    // Map name banner. mapNameTimer is the number of frames left to show it. The
                    // panel is the name's width plus one character of margin on each side, placed
                    // at the top right and two font heights tall.
                    if (GameScreen.mapNameTimer > 0) {
                        --GameScreen.mapNameTimer;
                        final int panelWidth = this.measureText(GameScreen.currentMapName) + (GameCanvas.charWidth << 1);
                        final int panelHeight = GameCanvas.fontHeight << 1;
                        drawPanel(g, GameCanvas.screenWidth - panelWidth, 0, panelWidth, panelHeight, 0);
                        g.setColor(16711935);
                        g.drawString(GameScreen.currentMapName, GameCanvas.screenWidth - panelWidth + GameCanvas.charWidth, GameCanvas.fontHeight / 2, 0);
                    }
                    if (GameScreen.gameOver) {
                        // The results panel and its coin image are created on the first game-over
                        // frame only. Later frames reuse them until the results are dismissed.
                        if (this.gameMenuSprite == null) {
                            this.gameMenuSprite = new Entity("/gameMenu.png", "/gameMenu.act", 1);
                            this.gameMenuSprite.loopFrame = 100;
                            this.rewardX = GameCanvas.screenWidth;
                            this.rewardY = GameCanvas.screenHeight / 2;
                            this.rewardSpeed = GameCanvas.screenWidth / 4;
                            this.resultsTicks = 0;
                        }
                        if (this.coinImage == null) {
                            this.coinImage = loadImage("/sr.png");
                        }
                        ++this.resultsTicks;
                        if (this.gameMenuSprite != null) {
                            // The panel slides in from the right while its speed halves each
                            // frame. With a 240 px screen the speed runs 60, 30, 15, 7, 3, 1, 0,
                            // and the panel comes to rest at x 124.
                            this.rewardX -= this.rewardSpeed;
                            if (this.rewardSpeed > 0) {
                                this.rewardSpeed /= 2;
                            }
                            if (this.rewardX < GameCanvas.screenWidth / 2) {
                                this.rewardX = GameCanvas.screenWidth / 2;
                                this.rewardSpeed = 0;
                            }
                            final Region firstTallyRegion = this.gameMenuSprite.getRegion(32);
                            final Region secondTallyRegion = this.gameMenuSprite.getRegion(34);
                            final Region thirdTallyRegion = this.gameMenuSprite.getRegion(35);
                            final Region iconRegion = this.gameMenuSprite.getRegion(36);
                            final Region fourthTallyTopRegion = this.gameMenuSprite.getRegion(37);
                            final Region fourthTallyEndRegion = this.gameMenuSprite.getRegion(31);
                            this.gameMenuSprite.setAnimation(0);
                            this.gameMenuSprite.drawSprite(g, this.rewardX, this.rewardY);
                            ++this.firstRowTally;
                            if (this.firstRowTally > 0) {
                                this.firstRowTally = 0;
                            }
                            drawDigits(g, GameScreen.numberImage, "" + this.firstRowTally, firstTallyRegion.x + firstTallyRegion.width + 10 + this.rewardX, firstTallyRegion.y + this.rewardY, 10, 0);
                            ++this.secondRowTally;
                            if (this.secondRowTally > 0) {
                                this.secondRowTally = 0;
                            }
                            drawDigits(g, GameScreen.numberImage, "" + this.secondRowTally, secondTallyRegion.x + secondTallyRegion.width + 10 + this.rewardX, secondTallyRegion.y + this.rewardY, 10, 0);
                            // goldTally and experienceTally count up by one per frame to gold and
                            // earnedExperience. This gives the totals a tally effect.
                            ++this.goldTally;
                            if (this.goldTally > GameScreen.gold) {
                                this.goldTally = GameScreen.gold;
                            }
                            drawDigits(g, GameScreen.numberImage, "" + this.goldTally, thirdTallyRegion.x + thirdTallyRegion.width + 10 + this.rewardX, thirdTallyRegion.y + this.rewardY, 10, 0);
                            if (this.coinImage != null) {
                                g.drawImage(this.coinImage, iconRegion.x + iconRegion.width + this.rewardX, iconRegion.y + this.rewardY - 5, 0);
                            }
                            ++this.experienceTally;
                            if (this.experienceTally > this.earnedExperience) {
                                this.experienceTally = this.earnedExperience;
                            }
                            final String fourthTallyText = "" + this.experienceTally;
                            // The experience total is right-aligned so that it ends at
                            // fourthTallyEndRegion.x, allowing 10 px per digit.
                            drawDigits(g, GameScreen.numberImage, fourthTallyText, fourthTallyEndRegion.x + this.rewardX - fourthTallyText.length() * 10, fourthTallyTopRegion.y + fourthTallyTopRegion.height + this.rewardY, 10, 0);
                            // Results can close only while GameCanvas.keyFire is set and more
                            // than 10 frames have passed. If the tallies are unfinished, this
                            // frame jumps them to their final values, so the next qualifying frame
                            // closes the panel.
                            if (GameCanvas.keyFire && this.resultsTicks > 10) {
                                if (this.firstRowTally == 0 && this.secondRowTally == 0 && this.goldTally == GameScreen.gold && this.experienceTally == this.earnedExperience) {
                                    GameScreen.gameOver = false;
                                    // Closing adds earnedExperience to the leader's experience
                                    // and frees the panel. It revives the leader if hp is 0 or
                                    // below, then reloads the main map and replays the script
                                    // named by pendingScript.
                                    GameScreen.party[0].experience += this.earnedExperience;
                                    this.gameMenuSprite.release();
                                    this.gameMenuSprite = null;
                                    this.coinImage = null;
                                    this.firstRowTally = 0;
                                    this.secondRowTally = 0;
                                    this.goldTally = 0;
                                    this.experienceTally = 0;
                                    this.earnedExperience = 0;
                                    if (GameScreen.party[0].hp <= 0) {
                                        GameScreen.party[0].hp = 1;
                                        GameScreen.party[0].mp = 1;
                                        GameScreen.party[0].aiState = 0;
                                    }
                                    this.loadMap("/mainmap.map", "/lit.png");
                                    this.loadScript(GameScreen.pendingScript);
                                } else {
                                    this.firstRowTally = 0;
                                    this.secondRowTally = 0;
                                    this.goldTally = GameScreen.gold;
                                    this.experienceTally = this.earnedExperience;
                                }
                            }
                        }
                        break;
                    }
                    break;
                }
                case 5: {
                    g.setColor(0);
                    g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                    g.setColor(16711680);
                    int progressTotal = 0;
                    // The progress total is the last script line index, or enterGameLineIndex when
                    // that has been set. Nothing is drawn while the script list is empty.
                    if (GameScreen.scriptVariables != null && GameScreen.scriptLines.size() > 0) {
                        progressTotal = GameScreen.scriptLines.size() - 1;
                        if (this.enterGameLineIndex != -1) {
                            progressTotal = this.enterGameLineIndex;
                        }
                        this.drawProgressBar(g, this.scriptLineIndex, progressTotal, "加载资源中:");
                        break;
                    }
                    break;
                }
                case GAME_STATE_ABOUT: {
                    GameScreen.creditsScroll.paint(g);
                    break;
                }
                case 7: {
                    drawPanel(g, 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight, 1);
                    final String musicLabel = "音乐: ";
                    String musicText;
                    if (GameScreen.musicOn) {
                        musicText = musicLabel + "{开}";
                    } else {
                        musicText = musicLabel + "{关}";
                    }
                    drawMarkupText(g, musicText, (GameCanvas.screenWidth - this.measureText(musicText)) / 2, GameCanvas.screenHeight / 2, 0);
                    break;
                }
                case 25: {
                    g.setColor(0);
                    g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                    final int textLines = drawMarkupText(g, this.creditsText, GameCanvas.charWidth << 1, GameCanvas.screenHeight - this.creditsOffset, GameCanvas.screenWidth - GameCanvas.charWidth * 5);
                    // Credits start at the bottom and rise 2 px per frame, or 5 px while
                    // GameCanvas.keyFire is set. They end once every wrapped line has scrolled
                    // above the top, and the screen then returns to prevScreenState.
                    if (GameCanvas.keyFire) {
                        this.creditsOffset += 5;
                    } else {
                        this.creditsOffset += 2;
                    }
                    if (this.creditsOffset > GameCanvas.screenHeight + textLines * GameCanvas.lineHeight) {
                        GameScreen.scriptPaused = 0;
                        this.screenState = this.prevScreenState;
                        break;
                    }
                    break;
                }
                case GAME_STATE_LOADING: {
                    g.setColor(0);
                    g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                    // The empty bar is painted on the first frame. resetState only runs on the
                    // second, so at least one frame of the loading screen is shown before it.
                    // loadingTick has to be 0 when this state is entered.
                    if (this.loadingTick == 1) {
                        this.screenState = 5;
                        this.resetState(this.startMode);
                    }
                    ++this.loadingTick;
                    this.drawProgressBar(g, 0, 100, "加载资源中:");
                    break;
                }
                case 15: {
                    g.setColor(0);
                    g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                    // dialogDone takes effect on the frame after the band has closed, so the last
                    // closing frame is still drawn.
                    if (this.dialogDone) {
                        this.screenState = this.prevScreenState;
                        GameScreen.scriptPaused = 0;
                    }
                    final int wrapWidth = GameCanvas.screenWidth - GameCanvas.charWidth * 3;
                    // The text is re-wrapped every frame to the screen width minus three
                    // characters.
                    final String[] lines = splitText(this.dialogText, wrapWidth, '\n');
                    if (this.dialogActive) {
                        // The text scroll counter advances even while the band is opening, so the
                        // first lines may already be partly scrolled when they appear.
                        this.dialogScrollOffset += 2;
                        if (this.dialogReversing) {
                            this.dialogBandSize -= 3;
                            if (this.dialogBandSize < 0) {
                                this.dialogDone = true;
                                this.dialogActive = false;
                            }
                        } else {
                            this.dialogBandSize += 3;
                        }
                        // The band is three times dialogBandSize tall and grows by 3 per frame.
                        // It is clamped at two font heights, which is 24 for a 12 px font, giving
                        // a 72 px band. Text is drawn only at that full size, so nothing is drawn
                        // while the band is closing.
                        final int bandY = (GameCanvas.screenHeight >> 1) - this.dialogBandSize - 20;
                        g.setColor(16777215);
                        g.fillRect(-1, bandY, GameCanvas.screenWidth + 2, this.dialogBandSize * 3);
                        // The clip keeps the scrolling lines inside the band's inner area.
                        g.setClip(0, bandY + 3, GameCanvas.screenWidth, this.dialogBandSize * 3 - 5);
                        if (this.dialogBandSize > GameCanvas.fontHeight << 1) {
                            this.dialogBandSize = GameCanvas.fontHeight << 1;
                            g.setColor(16776960);
                            int i = 0;
                            while (i < lines.length) {
                                final int stringWidth = GameCanvas.font.stringWidth(lines[i]);
                                drawOutlinedText(g, lines[i], GameCanvas.screenWidth - stringWidth >> 1, bandY + (this.dialogBandSize
                                        << 2) - GameCanvas.fontHeight + (GameCanvas.fontHeight + 2) * i - this.dialogScrollOffset, 16575715, 5310036);
                                ++i;
                            }
                            // Once the last line has scrolled past the band, the band starts to
                            // close at 3 per frame. When it goes below 0 the dialog is marked
                            // done.
                            if (this.dialogScrollOffset >= this.dialogBandSize * 3 + (GameCanvas.fontHeight + 2) * lines.length) {
                                this.dialogReversing = true;
                            }
                        }
                    }
                    // The clip is reset so that the skip label and everything painted later are
                    // not limited to the band.
                    g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                    if (!this.dialogDone) {
                        g.drawString("跳过", GameCanvas.screenWidth - (GameCanvas.charWidth + 2 << 1),
                                GameCanvas.screenHeight - GameCanvas.fontHeight - GameCanvas.fontHeight / 2, 0);
                        break;
                    }
                    break;
                }
                case GAME_STATE_HELP: {
                    if (GameScreen.helpPageScroll != null) {
                        GameScreen.helpPageScroll.paint(g);
                        break;
                    }
                    break;
                }
                case 22: {
                    if (GameScreen.extraScroll != null) {
                        GameScreen.extraScroll.paint(g);
                        break;
                    }
                    break;
                }
                case 29: {
                    g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                    g.setColor(0);
                    g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                    g.setColor(16777215);
                    final String pauseText = ".";
                    g.drawString(pauseText, (GameCanvas.screenWidth - GameCanvas.font.stringWidth(pauseText)) / 2, GameCanvas.screenHeight / 2, 0);
                    break;
                }
                case -1: {
                    final String question = "是否声音？";
                    g.setColor(16777215);
                    g.drawString(question, (GameCanvas.screenWidth - this.measureText(question)) / 2, GameCanvas.screenHeight / 2, 0);
                    g.drawString("是", 5, GameCanvas.screenHeight - GameCanvas.fontHeight - 5, 0);
                    final String defaultHint = "默认否";
                    g.drawString(defaultHint, (GameCanvas.screenWidth - this.measureText(defaultHint)) / 2,
                            GameCanvas.screenHeight - GameCanvas.fontHeight - 5, 0);
                    g.drawString("否", GameCanvas.screenWidth - GameCanvas.charWidth - 5,
                            GameCanvas.screenHeight - GameCanvas.fontHeight - 5, 0);
                    break;
                }
                default:
                    break;
            }
            // The shop goes under the message box, which shows what buying did.
            this.drawShop(g);
            // Only the message at the head of the queue is painted. It is drawn after the state's
            // own content, so it appears on top.
            if (MessageBox.queue.size() > 0) {
                final MessageBox messageBox = (MessageBox) MessageBox.queue.elementAt(0);
                messageBox.paint(g);
            }
            if (GameScreen.party[0] != null) {
                g.setColor(16711680);
            }
            // This layer and the hover sprite are painted last, above every state and the
            // message box.
            this.drawTopLayer(g);
            if (this.centerSprite != null) {
                this.centerSprite.drawSprite(g, GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2);
            }

            if (this.screenState == 2) {
                g.setColor(16711680);
                g.drawRect(0, 0, 0, 0);
                g.setColor(255);
                g.drawRect(0, 0, 0, 0);
            }
        } catch (Exception ex) {
            System.out.println("0000000000000000");
        }
    }

    /**
     * Draw hud.
     *
     * @param g the graphics context
     */
    private void drawHud(Graphics g) {
        
        if(barImages == null) {
            return;
        }
        
        // Both bar images are required. Without them only the clip reset runs.
        if(barImages[5] != null && barImages[6] != null) {
        
            final int barX = (screenWidth - barImages[5].getWidth()) / 2;
            // The lower bar sits one pixel above the bottom edge, and the upper bar is stacked one
            // pixel above it.
            final int expBarY = screenHeight - 1 - barImages[5].getHeight();
            final int rageBarY = expBarY - 1 - barImages[5].getHeight();

            // The lower bar shows only the remainder of earnedExperience over 100, so it refills
            // every 100 points. For example, 250 gives 50 and fills half the image width.
            final int expBarValue = earnedExperience%100;

            g.setColor(0x2FF800);
            g.fillRect(barX, expBarY, expBarValue * barImages[5].getWidth() / 100, barImages[6].getHeight());
            g.drawImage(barImages[6], barX, expBarY, 0);
            
            g.setColor(0xD007FF);
            if(rageFull) {
                // When the rage bar is full, the upper bar alternates with white on even frames.
                if(frameCounter%2 == 0) {
                    g.setColor(0xFFFFFF);
                }
            }

            g.fillRect(barX, rageBarY, rage * barImages[6].getWidth() / 100, barImages[5].getHeight());

            g.drawImage(barImages[5], barX, rageBarY, 0);

            if(idleFrames < 30) {
                if(barImages[3] == null || barImages[4] == null) {
                    
                } else {
                    final int keySlotY = rageBarY - 1 - barImages[3].getHeight();

                    // The strip holds six equal frames. Frame i is drawn as the icon for key i.
                    final int iconWidth = barImages[4].getWidth()/6;
                    final int iconHeight = barImages[4].getHeight();
                    final int iconX = (screenWidth - barImages[4].getWidth()) / 2;

                    for(int i = 0; i < 4; i++) {
                        g.drawImage(barImages[3], iconX + i * barImages[3].getWidth() + 2 - 3, keySlotY, 0);
                        drawTransformedImage(g, barImages[4], i * iconWidth, 0, iconWidth, iconHeight, iconX + i * barImages[3].getWidth() + 2 + 2, keySlotY + 6, 0, true);
                    }
        
                    for(int i = 0; i < skillCooldowns.length; i++) {
                        // Height is taken before this frame's decrement and scaled to 0..20 px.
                        // For example, 50 of 100 gives 10 px. Each skillCooldownLengths entry must
                        // be nonzero.
                        final int cooldownHeight = skillCooldowns[i] * 20 / skillCooldownLengths[i];
                        // Each drawn frame drains one unit. Resetting idleFrames keeps the key
                        // bars shown while any bar is still draining.
                        if(skillCooldowns[i] > 0) {
                            skillCooldowns[i] --;
                            idleFrames = 0;
                        }
                        final int hatchX = iconX + i * barImages[3].getWidth() + 2;
                        final int hatchY = keySlotY + 3;
                        final int hatchHeight = cooldownHeight;
                        final int hatchWidth = 18;

                        g.setColor(0xA0A0A0);
                        // The clip keeps the hatching inside the bar rectangle.
                        g.setClip(hatchX, hatchY, hatchWidth, hatchHeight);
                        
                        // diagonal hatching inside the bar
                        for(int j = 0; j <= hatchHeight + hatchWidth; j++) {
                            if(j%2 == 0) {
                                g.drawLine(hatchX, hatchY + j - hatchWidth, hatchX + hatchWidth, hatchY + j + hatchWidth - hatchWidth);
                            }
                        }

                        // Restore the full clip so the outline and later drawing are not cut to
                        // the bar.
                        g.setClip(0, 0, screenWidth, screenHeight);
                        g.drawRect(hatchX, hatchY, hatchWidth, hatchHeight);
                    }

                    drawDigits(g, numberImage, "1", iconX + 2+2, keySlotY, 10, 0);
                    drawDigits(g, numberImage, "3", iconX + 2 + barImages[3].getWidth()+2, keySlotY, 10, 0);
                    drawDigits(g, numberImage, "*", iconX + 2 + 2 * barImages[3].getWidth()+2, keySlotY, 10, 0);
                    drawDigits(g, numberImage, "#", iconX + 2 + 3 * barImages[3].getWidth()+2, keySlotY, 10, 0);
                }
            }

            if(barImages[8] != null && barImages[7] != null) {
            
                final int scorePanelX = (screenWidth - barImages[7].getWidth()) / 2;

                g.drawImage(barImages[7], scorePanelX, 0, 0);

                drawDigits(g, numberImage, gold + "", scorePanelX + barImages[7].getWidth(), 3, 10, 0);
                
                if(barImages[0] != null && barImages[1] != null && barImages[2] != null) {
                
                    final int orbY = screenHeight - barImages[0].getHeight();
                    final int rightOrbX = screenWidth - barImages[0].getWidth();

                    g.drawImage(barImages[0], 0, orbY, 0);
                    g.drawImage(barImages[0], rightOrbX, orbY, 0);

                    // HP height is proportional to hp over maxHp. The clip keeps only the
                    // bottom part, so the bar fills upward. For example, 50 of 100 on a 40 px
                    // image shows 20 px.
                    int fillHeight = party[0].hp *  barImages[1].getHeight() / party[0].maxHp;
                    g.setClip(0, orbY + barImages[1].getHeight() - fillHeight, barImages[1].getWidth(), fillHeight);
                    g.drawImage(barImages[1], 0, orbY, 0);

                    fillHeight = party[0].mp *  barImages[1].getHeight() / party[0].maxMp;
                    g.setClip(rightOrbX, orbY + barImages[1].getHeight() - fillHeight, barImages[2].getWidth(), fillHeight);
                    g.drawImage(barImages[2], rightOrbX, orbY, 0);
                }
            }
        }
        // Reset the clip so nothing after the HUD stays clipped to a bar.
        g.setClip(0, 0, screenWidth, screenHeight);

    }

    /**
     * Draw unit bars.
     *
     * @param g the graphics context
     */
    private void drawUnitBars(Graphics g) {

        int barCount = 0;
        // Element 0 is skipped. This pass only counts team-0 units with hpBarShown set.
        for(int i = 1; i < sprites.size(); i++) {
            Entity sprite =  (Entity) sprites.elementAt(i);
            if(sprite.team == 0) {
                if(((Monster) sprite).hpBarShown) {
                    barCount ++;
                }
            }
        }
        
        int barsReached = 0;
        for(int i = 1; i < sprites.size(); i++) {
            Entity sprite =  (Entity) sprites.elementAt(i);
            if(sprite.team == 0) {
                Monster monster =  ((Monster) sprite);
                if(monster.hpBarShown) {
                    // With several units with hpBarShown set, only the first is shown. After 4
                    // frames it is cleared, so the next unit takes its place.
                    if(barCount > 1) {
                        barsReached ++;
                        if(barsReached > 1) {
                            continue;
                        } else {
                            monster.displayTicks++;
                            if(monster.displayTicks == 4) {
                                monster.displayTicks = 0;
                                monster.hpBarShown = false;
                            }
                        }
                    }

                    if(monster.type == 6 || monster.type == 7) {
                        continue;
                    }

                    if(monster.hpBarSegments == null || monster.hpBarSegments.size() <= 0) {
                        continue;
                    }
                    
                    if(barImages[9] != null && bossMarkerImage != null) {
                        g.setColor(0);
                        g.drawImage(barImages[9], 0, 5, 0);
                        g.drawString(monster.displayName, 23, 0, 0);
                        g.drawImage(bossMarkerImage, 0, 10, 0);
                    }
                    for(int j = 0; j < monster.hpBarSegments.size(); j ++) {
                        final int entryCount = monster.hpBarSegments.size();
                        final int[] data = (int[]) monster.hpBarSegments.elementAt(j);

                        int color;
                        // Kind 0 is always red. Other kinds cycle through the five colors.
                        if(data[2] == 0) {
                            color = 0xFF0000;
                        } else {
                            color = barColors[data[2]%barColors.length];
                        }

                        g.setColor(color);
                        // Values 0..150 scale to 0..118 px, so the bar spans x 23 to 141. For
                        // example, 75 gives 59 px.
                        g.fillRect(23, 22, data[0] * 118 / 150, 6);

                        if(!monster.hpBarFaded) {

                            // Lighten the base color by 30 per channel, capped at 255.
                            int red = color >> (8 * 2)&0xFF;
                            int green = color >> (8 * 1)&0xFF;
                            int blue = color >> (8 * 0) & 0xFF;
                            
                            red+= 30;
                            if(red > 255) {
                                red = 255;
                            }
                            green+= 30;
                            if(green> 255) {
                                green= 255;
                            }
                            blue+= 30;
                            if(blue > 255) {
                                blue = 255;
                            }
                            
                            // The packed color uses the values from before this frame's fade step.
                            final int highlightColor = 0xFF000000|data[3]<<(8 * 2)|data[4]<<(8 * 1)|data[5]<<(8 * 0);
                            
                            // fade the highlight color toward the lightened base color
                            if(data[3] > red) {
                                // The fade step grows with the number of entries. Three entries
                                // fade 25 per frame.
                                data[3] -= 10 + (entryCount * 5);
                            } 
                            if(data[3] <= red) {
                                data[3] = red;
                            }
                            
                            if(data[4] > green) {
                                data[4] -= 10 + (entryCount * 5);
                            } 
                            if(data[4] <= green) {
                                data[4] = green;
                            }
                            
                            if(data[5] > blue) {
                                data[5] -= 10 + (entryCount * 5);
                            } 
                            if(data[5] <= blue) {
                                data[5] = blue;
                            }
                            
                            // A finished entry is removed, and the post-decrement keeps the loop
                            // on the element that shifts into its slot. The last remaining entry
                            // instead sets hpBarFaded, which stops fading.
                            if(data[3] == red && data[4] == green && data[5] == blue) {
                                if(monster.hpBarSegments.size() > 1) {
                                    monster.hpBarSegments.removeElementAt(j --);
                                } else {
                                    monster.hpBarFaded = true;
                                }
                            } else {
                                monster.hpBarSegments.setElementAt(data, j);
                                g.setColor(highlightColor);
                                
                                int segmentX = data[0] * 118 / 150 + 23;
                                int segmentWidth = data[1] * 118 / 150 + 1;

                                // wrap the segment around the end of the bar
                                if(segmentWidth > (141 - segmentX)) {
                                    g.fillRect(segmentX, 22, 141 - segmentX, 6);
                                    g.fillRect(23, 22, segmentWidth - (141 - segmentX), 6);
                                } else {
                                    g.fillRect(segmentX, 22, segmentWidth, 6);
                                }
                            }
                        }
                    }
                } else if(monster.hpBarSegments.size() > 1) {
                    monster.hpBarSegments.removeAllElements();
                }
            }
        }
    }

    /**
     * Experience needed.
     *
     * @param monster the monster
     * @return the int
     */
    private int experienceNeeded(Monster monster) {
        int level = monster.level;
        if(monster.level >= maxLevel) {
            monster.level = maxLevel;
            monster.experience = 0;
            // Requirement is 13*(L*L+5)-20. Level 1 needs 58 and level 10 needs 1345. At the cap,
            // level is clamped and experience zeroed as a side effect.
            return (13 * (level * level + 5) - 20);
        }
        return (13 * (level * level + 5) - 20);

    }
    
    /**
     * Apply growth.
     *
     * @param monster the monster
     * @param targetLevel the level to reach
     */
    private void applyGrowth(Monster monster, int targetLevel) {
        // A negative target is treated as its absolute value.
        int target = Math.abs(targetLevel);
        while(monster.level < target) {
            // Each outer pass grants exactly one level's requirement. The inner loop consumes it.
            monster.experience += experienceNeeded(monster);

            while(monster.experience >= experienceNeeded(monster)) {
                if(monster.level >= maxLevel) {
                    monster.level = maxLevel;
                    break;
                }

                monster.experience -= experienceNeeded(monster);

                // Every level adds fixed stat gains, then refills hp and mp to the new maxima.
                monster.maxHp += 95;
                monster.maxMp += 55;
                monster.attackPower += 65;
                monster.defense += 45;

                monster.hp = monster.maxHp;
                monster.mp = monster.maxMp;

                monster.level++;
            }            
        }
    }

    /**
     * Whether the script command code lets the next script line run in the same tick.
     *
     * @param commandCode the script command code
     * @return true, if the code is in chainingCommands
     */
    private boolean isChainedCommand(int commandCode) {
        // Linear search. Codes not listed return false.
        for(int i = 0; i < chainingCommands.length; i++) {
            if(commandCode == chainingCommands[i]) {
                return true;
            }
        }
        
        return false;
    }

   public final void run() {
      while(true) {
         try {
            while(true) {
               long frameStart = System.currentTimeMillis();
               if(cooldown > 0) {
                  --cooldown;
               }

               this.processScriptQueue();
               if(this.delayActive && this.delayTicks > 0) {
                  --this.delayTicks;
                  // When the banner expires, events are processed again in the same frame, without
                  // waiting for the next one.
                  if(this.delayTicks <= 0) {
                     this.delayActive = false;
                     this.delayTicks = 0;
                     scriptPaused = 0;
                     this.processScriptQueue();
                  }
               }

               // A queued action is applied once per frame, then cleared.
               if(anyKeyPressed) {
                  this.handleKeyPress(lastKeyCode);
                  anyKeyPressed = false;
               }

               ++frameCounter;
               this.repaint();
               switch(this.screenState) {
               case 2: {
                  if(party[0].aiState < 7 && this.flyingSprite == null && this.lastDirection == 0) {
                     // The odd values 3, 5 and 7 each advance to the next even value. Each check
                     // sees the result of the one before it, so at most one step happens per
                     // frame.
                     if(getVariable("gut") == 3) {
                        setVariable("gut", 4);
                        scriptPaused = 0;
                     }

                     if(getVariable("gut") == 5) {
                        setVariable("gut", 6);
                        scriptPaused = 0;
                     }

                     if(getVariable("gut") == 7) {
                        setVariable("gut", 8);
                        scriptPaused = 0;
                     }

                     ++this.idleFrames;
                  } else {
                     this.idleFrames = 0;
                  }

                  // a second tap within 8 frames starts running
                  if(horizontalMoveCount != 0) {
                     ++this.tapTimer;
                     if(this.tapTimer < 8) {
                        // Once tapTimer reaches 8 with only one tap, running is cancelled and the
                        // player's speed is restored.
                        if(horizontalMoveCount > 1) {
                           this.tapTimer = 0;
                           horizontalMoveCount = 0;
                           running = true;
                        }
                     } else if(horizontalMoveCount <= 1) {
                        this.tapTimer = 0;
                        horizontalMoveCount = 0;
                        running = false;
                        party[0].moveSpeed = party[0].baseSpeed;
                     }
                  }

                  if(shaking) {
                     if(shakeCount % 2 == 0) {
                        cameraY += shakeAmount;
                     } else {
                        cameraY -= shakeAmount;
                     }

                     // Shaking stops only on an even count, so the up and down moves are equal and
                     // cameraY ends where it started. For example, with limit 1: count 0 adds the
                     // amount, count 1 subtracts it, and the count becomes 2 and stops the shake.
                     if(++shakeCount > shakeLimit && shakeCount % 2 == 0) {
                        shakeAmount = 0;
                        shaking = false;
                        shakeCount = 0;
                        shakeLimit = 0;
                     }
                  }

                  for(int index = 0; index < sprites.size(); ++index) {
                     Entity entity = (Entity)sprites.elementAt(index);
                     if(entity.team == 0) {
                        Monster monster = (Monster)entity;
                        if(monster.walkTicks > 0) {
                           --monster.walkTicks;
                           // A walkHeading of -1 leaves the heading unchanged.
                           if(monster.walkHeading != -1) {
                              monster.heading = (byte)monster.walkHeading;
                           }

                           if(monster.kind == 0) {
                              monster.heading = monster.turnAround();
                              this.moveActor(monster, monster.heading, true);
                           } else {
                              // Draw and world positions move together, so the sprite stays
                              // aligned with its position.
                              monster.screenX += monster.walkStepX;
                              monster.screenY += monster.walkStepY;
                              monster.worldX += monster.walkStepX;
                              monster.worldY += monster.walkStepY;
                           }

                           // A monster with keepSpeed set keeps its changed speed after walkTicks
                           // runs out.
                           if(monster.walkTicks <= 0 && !monster.keepSpeed) {
                              monster.moveSpeed = monster.baseSpeed;
                              scriptPaused = 0;
                           }
                        }
                     }
                  }

                  this.updateEntities();
                  if(this.panning) {
                     // Direction input is discarded for as long as the pan runs.
                     resetInputFlags();
                     boolean canUp = true;
                     boolean canDown = true;
                     boolean canRight = true;
                     boolean canLeft = true;
                     // startScroll keeps the target as the view's top-left tile; the camera
                     // offset for it is the negative of its pixel position.
                     int panX = -this.panTargetColumn * tileWidth;
                     int panY = -this.panTargetRow * tileHeight;
                     // Each axis moves only while the camera is more than panSpeed from the
                     // target, so the camera can stop up to panSpeed short of it. The layer
                     // scrolls opposite to the camera.
                     if(cameraX + this.panSpeed < panX) {
                        this.scrollCamera(this.panSpeed, 0);
                        if(this.tileMapView != null) {
                           this.tileMapView.scrollBy(-this.panSpeed, 0);
                        }
                     } else {
                        canRight = false;
                     }

                     if(cameraX - this.panSpeed > panX) {
                        this.scrollCamera(-this.panSpeed, 0);
                        if(this.tileMapView != null) {
                           this.tileMapView.scrollBy(this.panSpeed, 0);
                        }
                     } else {
                        canLeft = false;
                     }

                     if(cameraY + this.panSpeed < panY) {
                        this.scrollCamera(0, this.panSpeed);
                        if(this.tileMapView != null) {
                           this.tileMapView.scrollBy(0, -this.panSpeed);
                        }
                     } else {
                        canDown = false;
                     }

                     if(cameraY - this.panSpeed > panY) {
                        this.scrollCamera(0, -this.panSpeed);
                        if(this.tileMapView != null) {
                           this.tileMapView.scrollBy(0, this.panSpeed);
                        }
                     } else {
                        canUp = false;
                     }

                     // The pan ends only when no axis can move any further.
                     if(!canRight && !canLeft && !canUp && !canDown) {
                        this.panning = false;
                        scriptPaused = 0;
                     }
                  }

                  // Player input is ignored while events are queued.
                  if(this.messageQueue.size() == 0) {
                     Monster player = party[0];
                     // Pressing toward the side the player faces, while in state 2 or above,
                     // starts state 15 with its own gravity and step values.
                     if(player.aiState >= 2 && player.aiState != 15 && !party[0].defeated
                           && (player.dirIndex == 1 && GameCanvas.keyRight || player.dirIndex == 0 && GameCanvas.keyLeft)) {
                        player.aiState = 15;
                        player.frame = 0;
                        player.jumpTick = 0;
                        player.jumpFrames = 2;
                        player.gravity = 30;
                        player.stepDistance = 17;
                        leaderJumping = true;
                     }

                     // Movement keys are read only in states below 2, or in state 10 once landing
                     // has passed stages 0 and 1. Several keys held at once each move the player
                     // in the same frame.
                     if(player.aiState < 2 || player.aiState == 10 && (divePhase != 0 && divePhase != 1)) {
                        if(GameCanvas.keyDown) {
                           player.heading = 0;
                           this.moveActor(player, player.heading, true);
                        }

                        if(GameCanvas.keyUp) {
                           player.heading = 1;
                           this.moveActor(player, player.heading, true);
                        }

                        if(GameCanvas.keyLeft) {
                           player.heading = 3;
                           this.moveActor(player, player.heading, true);
                        }

                        if(GameCanvas.keyRight) {
                           player.heading = 2;
                           this.moveActor(player, player.heading, true);
                        }
                     }
                  }

                  // followers replay the recorded positions of the party member ahead of them
                  for(int index = 0; index < 2; ++index) {
                     if(party[index].trail.size() > 0) {
                        int[] step = (int[])party[index].trail.elementAt(0);
                        party[index + 1].screenX = step[0];
                        party[index + 1].screenY = step[1];
                        party[index + 1].worldX = step[2];
                        party[index + 1].worldY = step[3];
                        party[index + 1].heightOffset = step[4];
                        party[index + 1].heading = (byte)step[5];
                        party[index + 1].aiState = (byte)step[6];
                        party[index + 1].frame = step[7];
                        Monster follower = party[index + 1];
                        // While jumping, the follower records its own position, so the next
                        // follower still gets steps to replay.
                        if(leaderJumping) {
                           int[] record = {follower.screenX, follower.screenY, follower.worldX, follower.worldY, follower.heightOffset, follower.heading, follower.aiState, follower.frame};
                           follower.trail.addElement(record);
                        }
                     }

                     // Entries are read before they are removed, so each follower stays two
                     // recorded steps behind the member ahead of it.
                     if(party[index].trail.size() > 2) {
                        party[index + 1].moving = true;
                        party[index].trail.removeElementAt(0);
                     }

                     // Once the leader stops adding steps, the follower drains the remaining
                     // entries one per frame and then stops moving.
                     if(!leaderJumping) {
                        if(party[index].trail.size() <= 2) {
                           party[index + 1].catchingUp = true;
                        }

                        if(party[index + 1].catchingUp) {
                           if(party[index].trail.size() > 0) {
                              party[index].trail.removeElementAt(0);
                           } else {
                              party[index + 1].moving = false;
                              party[index + 1].catchingUp = false;
                           }
                        }
                     }
                  }

                  // Each frame the leader leaves its step for the first follower, and the first
                  // follower its own for the second (while jumping, the loop above does that), as
                  // long as the member behind is shown.
                  for(int index = 0; index < 2 && party[index + 1].visible && (index == 0 || !leaderJumping); ++index) {
                     Monster member = party[index];
                     member.trail.addElement(new int[]{member.screenX, member.screenY, member.worldX, member.worldY, member.heightOffset, member.heading, member.aiState, member.frame});
                  }

                  if(scriptPaused != 1 && !inputLocked) {
                     // Index 0 is skipped, and the whole loop is paused while scriptPaused is 1 or
                     // the AI is disabled.
                     for(int index = 1; index < sprites.size(); ++index) {
                        Entity entity = (Entity)sprites.elementAt(index);
                        if(entity.team == 0) {
                           Monster monster = (Monster)entity;
                           if(monster.type == 1 && monster.moving && monster.aiState != 14) {
                              if(spinPhase == 1) {
                                 // line up 100 pixels in front of the player
                                 int targetX = party[0].worldX;
                                 // The target is 100 px from the player; with dirIndex 1 it lies
                                 // toward lower X.
                                 if(party[0].dirIndex == 1) {
                                    targetX -= 100;
                                 } else {
                                    targetX += 100;
                                 }

                                 int targetY = party[0].worldY;
                                 if(monster.type == 1 && monster.heightOffset == 0) {
                                    boolean reachedX = false;
                                    boolean reachedY = false;
                                    monster.aiState = -1;
                                    monster.turnAround();
                                    monster.setAnimation(monster.dirIndex + 4);
                                    // Each axis counts as reached within 10 px. Once both are
                                    // reached, worldX alternates by 1 with frame parity and nets
                                    // zero over two frames.
                                    if(Math.abs(monster.worldX - targetX) > 10) {
                                       int direction;
                                       if(monster.worldX > targetX) {
                                          direction = 3;
                                       } else {
                                          direction = 2;
                                       }

                                       monster.tryMove((byte)direction);
                                    } else {
                                       reachedX = true;
                                    }

                                    if(Math.abs(monster.worldY - targetY) > 10) {
                                       int direction;
                                       if(monster.worldY > targetY) {
                                          direction = 0;
                                       } else {
                                          direction = 1;
                                       }

                                       monster.shiftPosition(direction, monster.moveSpeed);
                                    } else {
                                       reachedY = true;
                                    }

                                    if(reachedY && reachedX) {
                                       if(frameCounter % 2 == 0) {
                                          ++monster.worldX;
                                       } else {
                                          --monster.worldX;
                                       }
                                    }
                                 }
                              } else if(monster.aiState < 2 || monster.aiState > 6) {
                                 ++monster.aiTimer;
                                 if(monster.aiState < 2 && monster.aiTimer >= monster.aiInterval) {
                                    monster.aiTimer = 0;
                                    monster.aiMode = (byte)randomRange(0, 6);
                                    // Values of 2 and above are merged into mode 2, so only modes
                                    // 0, 1 and 2 ever run.
                                    if(monster.aiMode >= 2) {
                                       monster.aiMode = 2;
                                    }

                                    monster.wandering = 0;
                                    monster.aiInterval = randomRange(10, 30);
                                 }

                                 switch(monster.aiMode) {
                                 case 0:
                                    faceTowards(monster, party[0].worldX);
                                    monster.aiState = 0;
                                    // The timer rises by 1 and the interval falls by 2 each frame,
                                    // so idling ends early. With an interval of 30, the re-roll
                                    // comes after 10 frames, not 30.
                                    monster.aiInterval -= 2;
                                    break;
                                 case 1: {
                                    monster.aiState = 1;
                                    int monsterX = monster.worldX;
                                    int playerX = party[0].worldX;
                                    if(monsterX > playerX) {
                                       // Within 10 + width of the player horizontally, the monster
                                       // chases instead of wandering.
                                       if(monsterX <= playerX + (10 + monster.width)) {
                                          this.chasePlayer(monster);
                                          break;
                                       }

                                       if(monster.wandering == 0) {
                                          monster.heading = 3;
                                          monster.verticalDir = randomRange(0, 4);
                                          monster.wandering = 1;
                                          monster.wanderTimer = randomRange(15, 30);
                                       }
                                    } else if(monsterX < playerX) {
                                       if(monsterX >= playerX - (10 + monster.width)) {
                                          this.chasePlayer(monster);
                                          break;
                                       }

                                       if(monster.wandering == 0) {
                                          monster.heading = 2;
                                          monster.verticalDir = randomRange(0, 4);
                                          monster.wandering = 1;
                                          monster.wanderTimer = randomRange(15, 30);
                                       }
                                    }

                                    if(monster.wandering == 1) {
                                       --monster.wanderTimer;
                                       if(monster.wanderTimer <= 0) {
                                          monster.wandering = 0;
                                       }
                                    }

                                    monster.horizontalDir = Monster.opposite(monster.heading);
                                    if(canMove(monster, monster.horizontalDir)) {
                                       monster.stepMove(monster.horizontalDir);
                                    }

                                    byte verticalCheck = Monster.opposite(monster.verticalDir);
                                    if(canMove(monster, verticalCheck) && monster.canMove(verticalCheck, monster.moveSpeed)) {
                                       monster.shiftPosition(monster.verticalDir, monster.moveSpeed);
                                    }

                                    if(monster.lastX == monster.worldX && monster.lastY == monster.worldY) {
                                       monster.aiState = 0;
                                    }
                                    break;
                                 }
                                 case 2:
                                    if(monster.aiState != 7) {
                                       if(this.specialMoveStep == -1 && party[0].aiState != 16
                                             && monster.checkHit(12, party[0], 0)) {
                                          faceTowards(monster, party[0].worldX);
                                          monster.frame = 0;
                                          monster.aiState = 7;
                                       }

                                       // With a zero interval, the mode is rolled again on the
                                       // next frame the monster is back below state 2.
                                       monster.aiInterval = 0;
                                    }
                                    break;
                                 default:
                                    break;
                                 }
                              }
                           }
                        }
                     }
                  }

                  if(spinKeyHeld) {
                     // After 12 frames of gathering, the shake starts weakly and grows stronger
                     // from frame 24.
                     if(++spinHoldTicks > 12) {
                        if(spinHoldTicks < 24) {
                           startShake(1, 1);
                        } else {
                           startShake(1, 2);
                        }
                     }
                  } else if(spinPhase == 1) {
                     party[0].frame = 0;
                     spinPhase = 2;
                  }

                  if(diveKeyHeld) {
                     ++diveHoldTicks;
                  } else if(divePhase == 1) {
                     party[0].frame = 0;
                     party[0].gravity = 15;
                     party[0].stepDistance = 35;
                     divePhase = 2;
                  }

                  if(this.scrolling) {
                     Monster player = party[0];
                     boolean atEdge;
                     switch(this.scrollDirection) {
                     case 2:
                        // Scrolling is held off while the player is within two widths of the left
                        // edge (direction 2) or three widths of the right edge (direction 3).
                        atEdge = player.screenX < player.width << 1;
                        break;
                     case 3:
                        atEdge = player.screenX > GameCanvas.screenWidth - player.width * 3;
                        break;
                     default:
                        atEdge = false;
                        break;
                     }

                     if(!atEdge) {
                        boolean canScroll;
                        switch(this.scrollDirection) {
                        case 2:
                           // The camera stays between 0 and screenWidth - mapColumnCount *
                           // tileWidth, so the map's edge never comes onto the screen.
                           canScroll = cameraX + this.scrollSpeed > GameCanvas.screenWidth - mapColumnCount * tileWidth;
                           break;
                        case 3:
                           canScroll = cameraX + this.scrollSpeed <= 0;
                           break;
                        default:
                           canScroll = true;
                           break;
                        }

                        if(canScroll) {
                           cameraX += this.scrollSpeed;
                           for(int index = 0; index < sprites.size(); ++index) {
                              Entity entity = (Entity)sprites.elementAt(index);
                              if(entity.team == 0) {
                                 entity.screenX += this.scrollSpeed;
                              }
                           }

                           // The scroll speed settles toward 2 by one per frame.
                           if(this.scrollSpeed > 2) {
                              --this.scrollSpeed;
                           }

                           if(this.scrollSpeed < 2) {
                              ++this.scrollSpeed;
                           }
                           // Leaving the screenState switch here skips the reset of scrolling
                           // below, so the scroll continues next frame; the flag is cleared only
                           // once the player is near the edge or the camera limit is reached.
                           break;
                        }
                     }

                     this.scrolling = false;
                  }
                  break;
               }
               case GAME_STATE_SKILLS:
                  if(GameCanvas.keyFire) {
                     int threshold = LevelConfig.table.readValue(this.currentSlot, 2);
                     // Each frame the fire key is held, the amount moved grows by one (1, 2, 3,
                     // ...). A step is skipped whole if too few points remain. With 10 points, the
                     // steps take 1, 2, 3 and 4, leaving 0, and the step of 5 does nothing.
                     ++this.pourStep;
                     if(gold - this.pourStep >= 0) {
                        gold -= this.pourStep;
                        this.skillProgress[this.currentSlot - 1] += this.pourStep;
                     }

                     // Only one level is gained per frame, and the remainder is kept. A threshold
                     // of 0 makes the modulo throw ArithmeticException, which the outer catch
                     // prints before the loop resumes.
                     if(this.skillProgress[this.currentSlot - 1] >= threshold) {
                        this.skillProgress[this.currentSlot - 1] = this.skillProgress[this.currentSlot - 1] % threshold;
                        ++this.skillLevels[this.currentSlot - 1];
                     }
                  }
                  break;
               default:
                  break;
               }

               // Frames are paced to at least 80 ms, about 12.5 per second; a slower frame is not
               // made up for.
               while(System.currentTimeMillis() - frameStart < 80L) {
                  Thread.yield();
               }
            }
         } catch (Exception e) {
            e.printStackTrace();
         }
      }
   }

   /**
    * Phase 0 plans a target beside the player, phase 1 walks to it, and phase 2 wanders vertically
    * until its timer ends.
    */
   private void chasePlayer(Monster monster) {
      faceTowards(monster, party[0].worldX);
      switch(monster.chasePhase) {
      case 0:
         monster.targetX = party[0].worldX + (10 + monster.width);
         // The side is set by the player's facing while the player is in state 7 or above;
         // otherwise it is picked at random.
         if(party[0].aiState >= 7) {
            if(party[0].dirIndex == 0) {
               monster.targetX = party[0].worldX - (10 + monster.width);
            }
         } else if(randomRange(0, 100) > 50) {
            monster.targetX = party[0].worldX - (10 + monster.width);
         }

         if(monster.worldX > monster.targetX) {
            monster.horizontalDir = 2;
         } else {
            monster.horizontalDir = 3;
         }

         monster.distanceX = Math.abs(monster.worldX - monster.targetX);
         // Vertical chasing is used only when more than 2 px off; -1 means no vertical move.
         if(Math.abs(monster.worldY - party[0].worldY) > 2) {
            monster.targetY = party[0].worldY;
            if(monster.worldY > monster.targetY) {
               monster.verticalDir = 0;
            } else {
               monster.verticalDir = 1;
            }

            monster.distanceY = Math.abs(monster.worldY - monster.targetY);
         } else {
            monster.verticalDir = -1;
         }

         monster.chasePhase = 1;
         monster.chaseTimer = randomRange(30, 38);
         monster.idleLimit = randomRange(5, 25);
         break;
      case 1:
         --monster.chaseTimer;
         // Being within 8 px of the player horizontally, or more than 5 px away vertically, drains
         // the timer 7 per frame in total. A new plan is made only if that still holds when the
         // timer runs out.
         if(Math.abs(monster.worldX - party[0].worldX) < 8 || Math.abs(monster.worldY - party[0].worldY) > 5) {
            monster.chaseTimer -= 6;
            monster.idleCount = 0;
         }

         if(monster.chaseTimer <= 0 && (Math.abs(monster.worldX - party[0].worldX) < 8 || Math.abs(monster.worldY - party[0].worldY) > 5)) {
            monster.chasePhase = 0;
         }

         if(Math.abs(monster.worldX - monster.targetX) > 5) {
            // The speed is capped at the distance measured when the plan was made, to avoid
            // overshooting. It is then reset to baseSpeed, which overrides any other speed change.
            if(monster.distanceX < monster.moveSpeed) {
               monster.moveSpeed = (byte)monster.distanceX;
            }

            monster.stepMove(monster.horizontalDir);
            monster.moveSpeed = monster.baseSpeed;
         }

         if(Math.abs(monster.worldY - monster.targetY) > 5) {
            int speed = monster.moveSpeed;
            if(monster.distanceY < monster.moveSpeed) {
               speed = monster.distanceY;
            }

            if(canMove(monster, Monster.opposite(monster.verticalDir))) {
               monster.shiftPosition(monster.verticalDir, speed);
            }
         }
         break;
      case 2:
         --monster.chaseTimer;
         if(canMove(monster, Monster.opposite(monster.verticalDir))) {
            monster.shiftPosition(monster.verticalDir, monster.moveSpeed);
         } else {
            monster.verticalDir = Monster.opposite(monster.verticalDir);
         }

         if(monster.chaseTimer <= 0) {
            monster.chasePhase = 0;
         }
         break;
      default:
         break;
      }

      // If the monster did not move this frame, it drops to state 0. While the player is in state
      // 7 or above, the monster switches to mode 2. Otherwise, when stuck long enough in phase 1,
      // it wanders vertically for 10 to 25 frames.
      if(monster.lastX == monster.worldX && monster.lastY == monster.worldY) {
         monster.aiState = 0;
         if(party[0].aiState >= 7) {
            monster.aiMode = 2;
            return;
         }

         if(monster.chasePhase == 1) {
            ++monster.idleCount;
            if(monster.idleCount >= monster.idleLimit) {
               monster.idleCount = 0;
               monster.chasePhase = 2;
               monster.chaseTimer = randomRange(10, 25);
               monster.verticalDir = randomRange(0, 4);
            }
         }
      }
   }

   /**
    * Monsters of type 0 are never turned. An equal X keeps the current heading.
    */
   private static void faceTowards(Monster monster, int targetX) {
      if(monster.type == 0) {
         return;
      }

      if(monster.worldX > targetX) {
         monster.heading = 3;
      }

      if(monster.worldX < targetX) {
         monster.heading = 2;
      }
   }

   /**
    * Only the party's draw positions are shifted, not those of other entities.
    */
   private void scrollCamera(int dx, int dy) {
      cameraX += dx;
      cameraY += dy;
      for(int index = 0; index < party.length; ++index) {
         party[index].screenX += dx;
         party[index].screenY += dy;
      }
   }

   static boolean isDirectionKeyPressed() {
      return GameCanvas.keyDown || GameCanvas.keyUp || GameCanvas.keyLeft || GameCanvas.keyRight;
   }

	/**
	 * Transform values follow the MIDP Sprite TRANS_* numbering. Values 4 to 7 turn the region a
	 * quarter turn, so the clip swaps width and height.
	 */
	public static void drawTransformedImage(Graphics graphics,
			Image image, int srcX, int srcY, int width, int height,
			int destX, int destY, int transform, boolean clip) {
		if (clip) {
			if (transform < 4) {
				graphics.setClip(destX, destY, width, height);
				graphics
						.clipRect(destX, destY, width, height);
			} else {
				graphics.setClip(destX, destY, height, width);
				graphics
						.clipRect(destX, destY, height, width);
			}
		}
		if (image != null && width - srcX <= image.getWidth()
				&& height - srcY <= image.getHeight() && srcX >= 0
				&& srcY >= 0) {
			if (!directDrawing) {
				try {
					graphics.drawRegion(image, srcX, srcY, width,
							height, transform, destX, destY, 0);
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else {
				// Nokia path: the whole image is drawn, shifted so the requested region lands on
				// destX/destY. Only the clip above hides the rest, so calling with clip false
				// shows the full image.
				DirectGraphics directGraphics = DirectUtils
						.getDirectGraphics(graphics);
				switch (transform) {
				// Under a vertical flip the region's top edge sits image.getHeight() - height -
				// srcY from the top. For example, a 40-high image with region srcY 10, height 10
				// has its top 20 px down.
				case 1:
					directGraphics.drawImage(image, destX - srcX, destY
							- (image.getHeight() - height - srcY), 0, DirectGraphics.FLIP_VERTICAL);
					break;
				case 2:
					directGraphics
							.drawImage(image, destX
									- (image.getWidth() - width - srcX), destY
									- srcY, 0, DirectGraphics.FLIP_HORIZONTAL);
					break;
				case 3:
					directGraphics.drawImage(image, destX
							- (image.getWidth() - width - srcX), destY
							- (image.getHeight() - height - srcY), 0, DirectGraphics.ROTATE_180);
					break;
				// DirectGraphics turns counter-clockwise while Sprite turns clockwise. So Sprite's
				// 90-degree case maps to 270 here, and mirrored turns add FLIP_HORIZONTAL to the
				// angle.
				case 4:
					directGraphics.drawImage(image, destX - srcY, destY
							- srcX, 0, DirectGraphics.FLIP_HORIZONTAL | DirectGraphics.ROTATE_270);
					break;
				case 5:
					directGraphics.drawImage(image, destX
							- (image.getHeight() - height - srcY), destY
							- srcX, 0, DirectGraphics.ROTATE_270);
					break;
				case 6:
					directGraphics.drawImage(image, destX - srcY, destY
							- (image.getWidth() - width - srcX), 0, DirectGraphics.ROTATE_90);
					break;
				case 7:
					directGraphics.drawImage(image, destX
							- (image.getHeight() - height - srcY), destY
							- (image.getWidth() - width - srcX), 0,
							DirectGraphics.FLIP_HORIZONTAL | DirectGraphics.ROTATE_90);
					break;
				default:
					directGraphics
							.drawImage(image, destX - srcX, destY - srcY,
									0, 0);
					break;
				}
			}
		}
		if (clip) {
			graphics.setClip(0, 0, GameCanvas.screenWidth,
					GameCanvas.screenHeight);
		}
	}

	private static void drawDigits(Graphics graphics, Image digits,
			String text, int x, int y, int areaWidth, int areaHeight) {
		if (digits == null) {
			return;
		}
		String character = null;
		for (int j = 0; j < text.length(); j++) {
			int charCode;
			character = text.substring(j, j + 1);
			// A one-character String's hashCode equals that char's code, so this gives the
			// character value.
			charCode = character.hashCode();
			int digitX = x + j * 10;

			// frames 0-9 hold the digits, then '+', '*', '#' and ':'
			int frame = charCode - 48;
			if (charCode == 42) {
				frame = 11;
			}
			if (charCode == 43) {
				frame = 10;
			}
			if (charCode == 35) {
				frame = 12;
			}
			if (charCode == 58) {
				frame = 13;
			}
			graphics.setClip(digitX, y, 10, digits.getHeight());

			if (digits != null) {
				// The strip is shifted left so only its frame shows through the 10 px clip. For
				// example, "7" is drawn at x - 70, exposing strip columns 70 to 79.
				graphics.drawImage(digits, digitX
						- frame * 10, y, 0);
			}
		}
		// The clip is reset to the full screen, not to whatever clip the caller had.
		graphics.setClip(0, 0, GameCanvas.screenWidth,
				GameCanvas.screenHeight);
	}

	public static void drawVerticalBar(Graphics graphics, int x, int y,
			int height, int style) {
		Image[] images = null;

		switch (style) {
		case 1:
			images = null;
			break;
		case 2:
		case 3:
			images = scrollBarImages;
			break;
		default:

			break;
		}
		// Style 1 and unknown styles have no pieces, so no bar is drawn.
		if (images == null) {
			return;
		}
		// images[0] is the end cap and images[1] the repeated middle piece. The clip keeps the
		// middle between the two caps.
		graphics.setClip(x, y + images[0].getHeight(),
				GameCanvas.screenWidth,
				height - (images[0].getHeight() << 1));
		int middleHeight = images[1].getHeight();
		// The loop runs one extra step (<=) to cover a partial last piece; the clip trims the
		// overflow.
		for (int i = 0; i <= height / middleHeight; i++) {
			graphics
					.drawImage(
							images[1],
							x
									+ (images[0].getWidth() - images[1]
											.getWidth()) / 2, y
									+ images[0].getHeight() + i * middleHeight, 0);
		}
		graphics.setClip(0, 0, GameCanvas.screenWidth,
				GameCanvas.screenHeight);

		// Caps are drawn last so they sit over the ends of the middle run.
		drawImage(graphics, images[0], x, y, 0);
		drawImage(graphics, images[0], x, y + height - images[0].getHeight(), 1);
	}

	public static void drawPanel(Graphics graphics, int left, int top,
			int panelWidth, int panelHeight, int style) {
		if (panelFrameImages[0] == null) {
			return;
		}

		Image[] borderImages = windowFrameImages;
		// The border size always comes from windowFrameImages[0], whatever style is chosen.
		int borderWidth = borderImages[0].getWidth();
		int borderHeight = borderImages[0].getHeight();

		switch (style) {
		case 5:
			borderImages = windowFrameImages;
			Image tile = borderImages[3];
			int innerHeight = panelHeight - (borderHeight << 1);
			int innerWidth = panelWidth - (borderWidth << 1);
			int innerY = top + borderHeight;
			int innerX = left + borderWidth;

			// The tiled area is inset 4 px left and 2 px top inside the border.
			graphics.setClip(innerX + 4, innerY + 2, innerWidth - 8, innerHeight - 6);
			// tile the background, mirroring every other tile
			for (int i = 0; i < innerHeight / tile.getHeight() + 1; ++i) {
				for (int j = 0; j < innerWidth / tile.getWidth() + 1; ++j) {
					if (i % 2 == 0) {
						if (j % 2 == 0) {
							drawImage(graphics, tile, innerX + j * tile.getWidth(),
									innerY + i * tile.getHeight(), 0);
						} else {
							drawImage(graphics, tile, innerX + j * tile.getWidth(),
									innerY + i * tile.getHeight(), 2);
						}
					} else if (j % 2 == 0) {
						drawImage(graphics, tile, innerX + j * tile.getWidth(), innerY + i
								* tile.getHeight(), 1);
					} else {
						drawImage(graphics, tile, innerX + j * tile.getWidth(),
								innerY + i * tile.getHeight(), 3);
					}
				}
			}
			break;
		case 2:
			// Styles 1 to 4 fill a solid colour and null the array, so no frame is drawn. Style 0
			// frames with panelFrameImages; style 5 keeps windowFrameImages and has no fill.
			borderImages = null;
			graphics.setColor(15265417);
			graphics.fillRect(left + borderWidth, top + borderHeight, panelWidth - (borderWidth << 1),
					panelHeight - (borderHeight << 1));
			break;
		case 0:
			borderImages = panelFrameImages;
			graphics.setColor(16777215);
			graphics.fillRect(left + borderWidth, top + borderHeight, panelWidth - (borderWidth << 1),
					panelHeight - (borderHeight << 1));
			break;
		case 1:
			borderImages = null;
			graphics.setColor(16052474);
			graphics.fillRect(left + borderWidth, top + borderHeight, panelWidth - (borderWidth << 1),
					panelHeight - (borderHeight << 1));
			break;
		case 3:
			borderImages = null;
			graphics.setColor(16777215);
			graphics.fillRect(left + borderWidth, top + borderHeight, panelWidth - (borderWidth << 1),
					panelHeight - (borderHeight << 1));
			break;
		case 4:
			borderImages = null;
			graphics.setColor(15047424);
			graphics.fillRect(left + borderWidth, top + borderHeight, panelWidth - (borderWidth << 1),
					panelHeight - (borderHeight << 1));
		}

		if (borderImages != null) {
			int cornerWidth = borderImages[0].getWidth();
			int edgeLength = borderImages[1].getWidth();
			int edgeThickness = borderImages[1].getHeight();
			// The edge strips are clipped to exclude the corners, so each corner is drawn once, on
			// top, at the end.
			graphics.setClip(left, top + cornerWidth, panelWidth,
					panelHeight - (cornerWidth << 1));
			for (int i = 0; i < panelHeight / edgeLength + 1; ++i) {
				drawImage(graphics, borderImages[1], left, top + edgeLength * i, 6);
				drawImage(graphics, borderImages[1], left + panelWidth - edgeThickness, top
						+ edgeLength * i, 5);
			}
			graphics.setClip(left + cornerWidth, top, panelWidth - (cornerWidth << 1),
					panelHeight);
			for (int i = 0; i < panelWidth / edgeLength + 1; ++i) {
				drawImage(graphics, borderImages[1], left + edgeLength * i, top, 0);
				drawImage(graphics, borderImages[1], left + edgeLength * i, top + panelHeight
						- edgeThickness, 1);
			}
			graphics.setClip(left, top, panelWidth, panelHeight);
			drawImage(graphics, borderImages[0], left, top, 0);
			drawImage(graphics, borderImages[0], left + panelWidth - cornerWidth, top, 2);
			drawImage(graphics, borderImages[0], left, top + panelHeight - cornerWidth, 1);
			drawImage(graphics, borderImages[0], left + panelWidth - cornerWidth, top + panelHeight
					- cornerWidth, 3);
			graphics.setClip(0, 0, GameCanvas.screenWidth,
					GameCanvas.screenHeight);
		}
	}

	public static void drawWindow(Graphics graphics, int left, int top,
			int boxWidth, int boxHeight) {
		if (windowFrameImages == null) {
			return;
		}
		graphics.setColor(16510670);
		// The fill is inset 3 px left and 5 px top inside the frame.
		graphics.fillRect(left + 3, top + 5, boxWidth - 6, boxHeight - 9);
		int cornerWidth = windowFrameImages[0].getWidth();
		int cornerHeight = windowFrameImages[0].getHeight();
		int edgeLength = windowFrameImages[1].getWidth();
		int edgeThickness = windowFrameImages[1].getHeight();
		graphics.setClip(left, top + cornerHeight, boxWidth, boxHeight
				- (cornerHeight << 1));
		for (int i = 0; i < boxHeight / edgeLength + 1; ++i) {
			// Side pieces are pushed 1 px outward on both sides.
			drawImage(graphics, windowFrameImages[1], left - 1, top + edgeLength * i,
					6);
			drawImage(graphics, windowFrameImages[1], left + boxWidth - edgeThickness + 1,
					top + edgeLength * i, 5);
		}
		graphics.setClip(left + cornerWidth, top, boxWidth - (cornerWidth << 1),
				boxHeight);
		for (int i = 0; i < boxWidth / edgeLength + 1; ++i) {
			drawImage(graphics, windowFrameImages[1], left + edgeLength * i, top, 0);
			drawImage(graphics, windowFrameImages[1], left + edgeLength * i, top
					+ boxHeight - edgeThickness, 1);
		}
		graphics.setClip(left, top, boxWidth, boxHeight);
		drawImage(graphics, windowFrameImages[0], left, top, 0);
		drawImage(graphics, windowFrameImages[0], left + boxWidth - cornerWidth, top, 2);
		drawImage(graphics, windowFrameImages[0], left, top + boxHeight - cornerHeight, 1);
		drawImage(graphics, windowFrameImages[0], left + boxWidth - cornerWidth, top + boxHeight
				- cornerHeight, 3);
		graphics
				.setClip(0, 0, GameCanvas.screenWidth,
						GameCanvas.screenHeight);
	}

	private void setBattleLock(String value) {
		blocked = false;
		if (value.equals("true")) {
			blocked = true;
			for (int i = 0; i < mapEvents.size(); ++i) {
				String[] event = (String[]) mapEvents.elementAt(i);
				if (event != null) {
					int mapId = parseInt(event[1]);
					
					// eventStates is read with the mapEvents index, so it must have an entry for
					// every map event.
					if (currentMapId == mapId
							&& !eventStates[i].equals("1")) {
						
						for (int m = 0; m < sprites.size(); m++) {
							Entity entity = (Entity) sprites
									.elementAt(m);

							// Entities of team 0 are cast to Monster; any other class with team 0
							// would fail the cast.
							if (entity.team == 0) {
								Monster monster = (Monster) entity;
								if (monster.kind == 10) {
									monster.visible = false;
								}
							}
						}
					}
				}
			}
		}
	}
	private void resetState(int loadMode) {
		saveLoaded = false;

		// A fresh party is built each reset; only the first member starts visible.
		party[0] = new Monster(0);
		party[1] = new Monster(1);
		party[2] = new Monster(2);
		party[0].visible = true;

		party[1].visible = false;
		party[2].visible = false;

		flagWords = new int[5];
		for (int i = 0; i < flagWords.length; ++i) {
			flagWords[i] = Integer.MAX_VALUE;
		}
		for (int j = 0; j < scriptVariables.size(); ++j) {
			ScriptVariable effect = (ScriptVariable) scriptVariables.elementAt(j);
			effect.flag = 0;
			effect.value = 0;
		}

		if (loadMode >= 0) {
			// On a successful load the menu sprite is released and the saved script runs. If the
			// load fails the menu sprite is kept and "/b.ms" runs instead.
			saveLoaded = loadGame();
			if (saveLoaded) {
				if (mainMenuSprite != null) {
					mainMenuSprite.release();
					mainMenuSprite = null;
				}
				mainMenu = null;
				loadScript(currentScript);
			} else {
				loadScript("/b.ms");
			}
		} else {
			if (mainMenuSprite != null) {
				mainMenuSprite.release();
				mainMenuSprite = null;
			}
			mainMenu = null;
			loadScript("/b.ms");
		}
		miniMapShown = true;
		
		// Reads "st" as it stands after the script load above.
		if (getVariable("st") != 0) {
			loadMap("/mainmap.map", "/lit.png");
		}
		for (int i = 0; i < inventoryItems.size(); ++i) {
			InventoryItem item = (InventoryItem) inventoryItems
					.elementAt(i);
			// Takes the iconIndex of the first item matching the leader's equippedItemId. With no
			// match, equippedIconIndex keeps its previous value.
			if (item.id == party[0].equippedItemId) {
				equippedIconIndex = item.iconIndex;
				break;
			}
		}
		// sprites is not cleared here, so earlier entries remain ahead of the leader.
		sprites.addElement(party[0]);
	}

    public final void onMenuSelect(Menu menu, int selectedIndex) {
        if (menu.equals(mainMenu)) {
            switch (selectedIndex) {
                case 0:
                    // The first two main-menu entries differ only in startMode (1 or -1). Both
                    // restart the loading counter and set a cooldown of 5.
                    loadingTick = 0;
                    screenState = GAME_STATE_LOADING;
                    startMode = -1;
                    cooldown = 5;
                    return;

                case 1:
                    loadingTick = 0;
                    screenState = GAME_STATE_LOADING;
                    startMode = 1;
                    cooldown = 5;
                    return;

                case 2:
                    helpPageScroll = new ScrollList("\u5e2e\u52a9", "\u6545\u4e8b\u80cc\u666f\uff1a|\u9b54\u7eaa\u51432\u4ebf\u5e74\uff0c\u6ca1\u6709\u5929\u6ca1\u6709\u5730\uff0c\u9ed1\u6697\u7684\u4e16\u754c\u5145\u6ee1\u4e86\u90aa\u6076\u6124\u6012\u7684\u529b\u91cf\uff0c\u6bcf\u4e2a\u751f\u547d\u8bde\u751f\u5728\u9ed1\u6697\u7684\u90aa\u6076\u4e16\u754c\u91cc\uff0c\u4ece\u51fa\u751f\u4e4b\u65e5\u8d77\uff0c\u5c31\u5df2\u88ab\u62ab\u4e0a\u4e86\u6076\u9b54\u7684\u5916\u8863,\u4f46\u4ed6\u4eec\u540c\u6837\u7684\u662f\u90a3\u4e48\u5411\u5f80\u5149\u660e\u3002\u7ec8\u4e8e\u5728\u67d0\u4e00\u5929\uff0c\u4ee3\u8868\u5149\u660e\u7684\u529b\u91cf\u5411\u6076\u9b54\u7684\u9886\u571f\u53d1\u8d77\u4e86\u6218\u4e89\uff0c\u4f46\u662f\u5931\u8d25\u4e86\u3002\u90aa\u6076\u4e0e\u5149\u660e\uff0c\u62b5\u6297\u7740\u5f7c\u6b64\u7684\u4fb5\u7565\u3002\u5f53\u90aa\u6076\u3001\u6124\u6012\u7684\u529b\u91cf\u5360\u9886\u4e86\u6574\u4e2a\u571f\u5730\uff0c\u7b49\u5f85\u7740\u6709\u4e00\u5929\u5149\u660e\u7684\u529b\u91cf\u5377\u571f\u4ece\u6765....................|\u64cd\u4f5c\u8bf4\u660e:|\u4e0a\u952e\u62162\u952e:\u5411\u4e0a\u79fb\u52a8|\u4e0b\u952e\u62168\u952e:\u5411\u4e0b\u79fb\u52a8|\u5de6\u952e\u62164\u952e:\u5411\u5de6\u79fb\u52a8|\u53f3\u952e\u62166\u952e:\u5411\u53f3\u79fb\u52a8|\u786e\u5b9a\u62165\u952e:\u666e\u901a\u653b\u51fb|1\u30013\u952e:\u6280\u80fd|0\u952e:\u67e5\u770b\u5c0f\u5730\u56fe|*\u3001#\u952e:\u8865\u7ed9\u836f\u54c1|\u5de6\u8f6f\u952e:\u83dc\u5355|\u4e3b\u83dc\u5355\u4e2d|\u4e0a\u952e\u62162\u952e:\u4e0a\u9009\u83dc\u5355|\u4e0b\u952e\u62168\u952e:\u4e0b\u9009\u83dc\u5355|\u786e\u5b9a\u62165\u952e:\u9009\u5b9a\u83dc\u5355|\u6e38\u620f\u4e2d\u7684\u83dc\u5355\u4e2d\u7528\u5de6\u53f3\u952e\u621646\u952e\u79fb\u52a8\u83dc\u5355\u4e2d\u7684\u9009\u9879", 0, 0, screenWidth, screenHeight, 0);
                    // padding keeps the state that was showing before the page opened.
                    helpPageScroll.padding = screenState;
                    screenState = GAME_STATE_HELP;
                    return;

                case 3:
                    creditsScroll = new ScrollList("关于", " 盟约背叛-魔兽门开启|版本号:V1.0.0|星辰软件版权所有|客服电话：000-00000000|邮箱：service@studio.example", 0, 0, screenWidth, screenHeight, 0);
                    // padding keeps the state that was showing before the page opened.
                    creditsScroll.padding = screenState;
                    screenState = GAME_STATE_ABOUT;
                    return;

                case 4:
                    mainMenu = null;
                    // MIDP does not call destroyApp after notifyDestroyed, so it is called here
                    // first. The static instance is cleared last.
                    GameMidlet.instance.destroyApp(true);
                    GameMidlet.instance.notifyDestroyed();
                    GameMidlet.instance = null;
                    break;
            }
            return;
        } else if (menu.equals(sellConfirmMenu)) {
            if (selectedIndex == 0) {
                // The id is read from the bag selection before the loop because the loop may
                // remove that entry. addItem stacks by id, so normally only one entry matches and
                // one unit is sold per confirm.
                int itemId = ((InventoryItem) inventoryItems.elementAt(bagMenu.selected)).id;
                for (int index = 0; index < inventoryItems.size(); index++) {
                    InventoryItem invItem = (InventoryItem) inventoryItems.elementAt(index);
                    if (invItem.id == itemId && invItem.count > 0) {
                        invItem.count--;
                        // Selling from the bag pays half the list price, the same figure the rows
                        // show. A price of 30 pays 15, and an odd price rounds down (25 pays 12).
                        gold += invItem.price / 2;
                        if (invItem.count <= 0) {
                            inventoryItems.removeElementAt(index);
                            // When the last unit of the stack is sold, the confirm menu closes and
                            // the screen goes back to where the confirm was opened.
                            screenState = sellConfirmMenu.returnState;
                            sellConfirmMenu = null;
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
                            byte bagReturnState = bagMenu.returnState;
                            if (invItem.count <= 0) {
                                bagMenu = new Menu(0, 0, null, texts, 4);
                            } else {
                                bagMenu.itemTexts = texts;
                            }
                            bagMenu.returnState = bagReturnState;
                        }
                    }
                }
                // With nothing left to sell, both the bag and the confirm menu close and the bag's
                // return state is restored.
                if (inventoryItems.size() <= 0) {
                    screenState = bagMenu.returnState;
                    bagMenu = null;
                    sellConfirmMenu = null;
                    showMessage("已无任何物品!", 20);
                }
                return;

            }
            screenState = sellConfirmMenu.returnState;
            sellConfirmMenu = null;
            return;
        } else if (menu.equals(bagMenu)) {
            String[] labels = {"出售", "取消"};

            sellConfirmMenu = new Menu(0, 0, null, labels, 0);
            sellConfirmMenu.y = bagMenu.y + bagMenu.height + 8;
            sellConfirmMenu.returnState = screenState;
            screenState = GAME_STATE_SELL_CONFIRM;
            return;
        } else if (menu.equals(buyConfirmMenu)) {
            if (selectedIndex != 0) {
                screenState = buyConfirmMenu.returnState;
                buyConfirmMenu = null;
                return;
            }
            InventoryItem item = (InventoryItem) shopItems.elementAt(shopMenu.selected);
            // Buying costs the full price in gold. Nothing changes when the balance is
            // short.
            if (gold < item.price) {
                showMessage("灵不足!", 20);
                screenState = buyConfirmMenu.returnState;
                buyConfirmMenu = null;
                return;
            }
            gold -= item.price;
            addItem(item.id);
            // After a successful purchase the confirm menu stays open and the state is unchanged,
            // so the same item can be bought again.
            showMessage("已添加:" + item.name, 30);

        } else if (menu.equals(shopMenu)) {
            String[] labels = {"购买", "取消"};
            buyConfirmMenu = new Menu(0, 0, null, labels, 0);
            buyConfirmMenu.y = shopMenu.y + shopMenu.height + 8;
            buyConfirmMenu.returnState = screenState;
            screenState = GAME_STATE_BUY_CONFIRM;
            return;

        } else if (menu.equals(itemDetailMenu)) {
            switch (selectedIndex) {
                case 0:
                    // applyItem runs first because its message reads itemDetailMenu.currentItem,
                    // and itemDetailMenu is cleared only afterwards.
                    applyItem(0, itemDetailMenu.currentItem);
                    removeItem(itemDetailMenu.currentItem);
                    // removeItem clears itemListMenu when the inventory becomes empty, so check it
                    // again here.
                    if (itemListMenu != null) {
                        closeSubMenu();
                    }
                    itemDetailMenu = null;
                    return;

                case 1:
                    removeItem(itemDetailMenu.currentItem);
                    // Selling from the detail menu refunds the full price, unlike the bag sale,
                    // which pays half.
                    gold += itemDetailMenu.currentItem.price;
                    // closeSubMenu goes back to the list, or past it once nothing listed is left.
                    if (itemListMenu != null) {
                        closeSubMenu();
                    }
                    itemDetailMenu = null;
                    showMessage("已卖出", 20);
                    return;

                case 2:
                    screenState = itemDetailMenu.returnState;
                    itemDetailMenu = null;
                    return;
            }
            return;
        } else if (menu.equals(itemListMenu)) {
            // Row i is the i-th held item with a listed id, as the list and the page show it.
            InventoryItem invItem = findMatchingItems(itemListMenu.itemList)[selectedIndex];
            String[] menuItems = {
                "使用", "卖掉", "取消"
            };
            itemDetailMenu = new Menu(screenWidth / 2, screenHeight / 2, null, menuItems, 0);
            itemDetailMenu.currentItem = invItem;
            itemDetailMenu.returnState = screenState;
            screenState = GAME_STATE_ITEM_DETAIL;
            if (itemDetailMenu != null) {
                // Centre the menu now that its width is known. For example, a screen 240 wide and
                // a menu 100 wide give x = 70.
                itemDetailMenu.x = (screenWidth - itemDetailMenu.width) / 2;
            }
            return;
        } else if (menu.equals(tabMenu)) {
            switch (selectedIndex) {
                case 1:
                    if (itemListMenu != null) {
                        // The list is shown as an overlay and remembers the state to go back to.
                        itemListMenu.returnState = screenState;
                        itemListMenu.visible = true;
                        screenState = GAME_STATE_ITEM_LIST;
                    }
                    return;

                case 2:
                    // The image is loaded once and then kept.
                    if (indexImage == null) {
                        indexImage = loadImage("/index.png");
                    }
                    pourStep = 0;
                    // Remembers which state the skill page was opened from.
                    prevScreenState = screenState;
                    screenState = GAME_STATE_SKILLS;
                    return;

                case 3:
                    return;

                case 4:
                    // The system menu is built once and reused. Only its returnState is refreshed
                    // on each open.
                    if (systemMenu == null) {
                        systemMenu = new Menu(0, 0, null, systemMenuItems, 0);
                    }
                    if (systemMenu != null) {
                        systemMenu.visible = true;
                        systemMenu.returnState = screenState;
                    }
                    screenState = GAME_STATE_PAUSE_MENU;
                    return;
            }
            return;
        } else if (menu.equals(systemMenu)) {
            switch (selectedIndex) {
                case 0:
                    // Saving needs the script variable "st" to be non-zero and blocked to be
                    // false.
                    if (getVariable("st") != 0 && !blocked) {
                        saveGame();
                        showMessage("保存完毕!", 10);
                    } else {
                        showMessage("无法保存!", 10);
                    }
                    return;

                case 1:
                    gameMenuSprite.release();
                    gameMenuSprite = null;
                    systemMenu = null;
                    questScroll = null;
                    skillScroll = null;
                    itemListMenu = null;
                    tabMenu = null;
                    propImage = null;
                    screenState = 2;
                    return;

                case 2:
                    helpPageScroll = new ScrollList("\u5e2e\u52a9", "\u6545\u4e8b\u80cc\u666f\uff1a|\u9b54\u7eaa\u51432\u4ebf\u5e74\uff0c\u6ca1\u6709\u5929\u6ca1\u6709\u5730\uff0c\u9ed1\u6697\u7684\u4e16\u754c\u5145\u6ee1\u4e86\u90aa\u6076\u6124\u6012\u7684\u529b\u91cf\uff0c\u6bcf\u4e2a\u751f\u547d\u8bde\u751f\u5728\u9ed1\u6697\u7684\u90aa\u6076\u4e16\u754c\u91cc\uff0c\u4ece\u51fa\u751f\u4e4b\u65e5\u8d77\uff0c\u5c31\u5df2\u88ab\u62ab\u4e0a\u4e86\u6076\u9b54\u7684\u5916\u8863,\u4f46\u4ed6\u4eec\u540c\u6837\u7684\u662f\u90a3\u4e48\u5411\u5f80\u5149\u660e\u3002\u7ec8\u4e8e\u5728\u67d0\u4e00\u5929\uff0c\u4ee3\u8868\u5149\u660e\u7684\u529b\u91cf\u5411\u6076\u9b54\u7684\u9886\u571f\u53d1\u8d77\u4e86\u6218\u4e89\uff0c\u4f46\u662f\u5931\u8d25\u4e86\u3002\u90aa\u6076\u4e0e\u5149\u660e\uff0c\u62b5\u6297\u7740\u5f7c\u6b64\u7684\u4fb5\u7565\u3002\u5f53\u90aa\u6076\u3001\u6124\u6012\u7684\u529b\u91cf\u5360\u9886\u4e86\u6574\u4e2a\u571f\u5730\uff0c\u7b49\u5f85\u7740\u6709\u4e00\u5929\u5149\u660e\u7684\u529b\u91cf\u5377\u571f\u4ece\u6765....................|\u64cd\u4f5c\u8bf4\u660e:|\u4e0a\u952e\u62162\u952e:\u5411\u4e0a\u79fb\u52a8|\u4e0b\u952e\u62168\u952e:\u5411\u4e0b\u79fb\u52a8|\u5de6\u952e\u62164\u952e:\u5411\u5de6\u79fb\u52a8|\u53f3\u952e\u62166\u952e:\u5411\u53f3\u79fb\u52a8|\u786e\u5b9a\u62165\u952e:\u666e\u901a\u653b\u51fb|1\u30013\u952e:\u6280\u80fd|0\u952e:\u67e5\u770b\u5c0f\u5730\u56fe|*\u3001#\u952e:\u8865\u7ed9\u836f\u54c1|\u5de6\u8f6f\u952e:\u83dc\u5355|\u4e3b\u83dc\u5355\u4e2d|\u4e0a\u952e\u62162\u952e:\u4e0a\u9009\u83dc\u5355|\u4e0b\u952e\u62168\u952e:\u4e0b\u9009\u83dc\u5355|\u786e\u5b9a\u62165\u952e:\u9009\u5b9a\u83dc\u5355|\u6e38\u620f\u4e2d\u7684\u83dc\u5355\u4e2d\u7528\u5de6\u53f3\u952e\u621646\u952e\u79fb\u52a8\u83dc\u5355\u4e2d\u7684\u9009\u9879", 0, 0, screenWidth, screenHeight, 0);
                    helpPageScroll.padding = screenState;
                    screenState = GAME_STATE_HELP;
                    return;

                case 3:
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
     * Releases everything tied to a running session: the menu sprite, menus, images, sprites,
     * script lines and party. The main menu is rebuilt last, after resetGame and clearStages.
     */
    private void returnToTitle() {
        if (gameMenuSprite != null) {
            gameMenuSprite.release();
            gameMenuSprite = null;
        }
        systemMenu = null;
        questScroll = null;
        skillScroll = null;
        itemListMenu = null;
        tabMenu = null;
        bgImage = null;
        flashImage = null;
        miniMapImage = null;
        bossMarkerImage = null;
        cursorImage = null;
        resetGame();
        clearStages();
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
        if (weatherState == 1) {
            switch (weatherKind) {
                case 0: {
                    int flakeX = randomRange(-20, screenWidth - 20);
                    int flakeSpeed = randomRange(2, 10);
                    snowFlakes.addElement(new int[]{flakeX, -30, flakeSpeed});
                    graphics.setColor(16777215);
                    for (int index = 0; index < snowFlakes.size(); index++) {
                        int[] flake = (int[]) snowFlakes.elementAt(index);
                        graphics.fillArc(flake[0], flake[1], 5, 5, 0, 360);
                        flake[1] += flake[2];
                        flake[0] += flake[2] / 2;
                        if (flake[1] > screenHeight || flake[0] > screenWidth) {
                            snowFlakes.removeElementAt(index);
                        }
                    }
                    break;
                }
                default:
                    break;
            }
        }
    }

    public static void startShake(int duration, int amount) {
        // A shake already running is never restarted or changed.
        if (shaking) {
            return;
        }
        shakeAmount = amount;
        shaking = true;
        shakeCount = 0;
        // The new limit depends on the parity of the current shakeLimit. From an odd current
        // value, the new one is duration + 1; for example, 3 followed by duration 10 gives 11.
        if (shakeLimit % 2 == 0) {
            shakeLimit = duration;
            return;
        }
        shakeLimit = duration + 1;
    }

    /**
     * Mode 2 starts at -stripeWidth. Other modes start at 0 with a positive step, or fully covered
     * with a negative one. screenWidth must be at least stripeWidth, or stripes is 0 and the
     * division fails.
     */
    private void startTransition(int mode, int step) {
        this.transitionMode = mode;
        this.transitionStep = step;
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
        for (int index = 0; index < stripes; index++) {
            graphics.setColor(0);
            int stripeX = index * stripeSize;
            if (transitionMode == 2) {
                graphics.fillRect(stripeX, 0, stripeSize - transitionOffset - index, screenHeight);
            } else {
                graphics.fillRect(stripeX, 0, stripeSize - transitionOffset + index, screenHeight);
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
            inventoryItems.addElement(new InventoryItem(id));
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
            equippedIconIndex = item.iconIndex;
        }
        // The message is taken from itemDetailMenu, so items used through useItemOfType show none.
        if (itemDetailMenu != null) {
            if (itemDetailMenu.currentItem.type == 0) {
                showMessage(party[0].displayName + "使用:" + itemDetailMenu.currentItem.name, 30);
                return;
            }
            if (itemDetailMenu.currentItem.type >= 1 && itemDetailMenu.currentItem.type <= 5) {
                showMessage(party[0].displayName + "装备:" + itemDetailMenu.currentItem.name, 30);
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
                    if (itemListMenu != null) {
                        // keep the inventory cursor on a valid row after the removal
                        if (itemListMenu.cursorRow > 0) {
                            itemListMenu.cursorRow--;
                        } else if (itemListMenu.scrollTop > 0) {
                            itemListMenu.scrollTop--;
                        }
                        itemListMenu.selected = itemListMenu.scrollTop + itemListMenu.cursorRow;
                        // An empty inventory closes the list and restores the state it was opened
                        // from.
                        if (inventoryItems.size() == 0 && itemListMenu != null) {
                            screenState = itemListMenu.returnState;
                            itemListMenu = null;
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
            party[member].attackPower += item.attackBonus;
            party[member].defense += item.defenseBonus;
            party[member].criticalChance += item.agilityBonus;
            return;
        }
        party[member].attackPower -= item.attackBonus;
        party[member].defense -= item.defenseBonus;
        party[member].criticalChance -= item.agilityBonus;
    }

    /**
     * Opens the player's inventory as the bag submenu.
     */
    private void openBag() {
        if (inventoryItems.size() > 0) {
            String[] labels = new String[inventoryItems.size()];

            for (int index = 0; index < inventoryItems.size(); ++index) {
                InventoryItem item = (InventoryItem) inventoryItems.elementAt(index);
                // The bag shows half the stored price, rounded down by integer division. A price
                // of 15 shows as "$7".
                labels[index] = item.name + " x" + item.count + " $" + item.price / 2;
            }

            bagMenu = new Menu(0, 0, null, labels, 4);
            // The current state is saved before switching to 19, so closing the bag returns to
            // where it was opened.
            bagMenu.returnState = screenState;
            screenState = 19;
        } else {
            // An empty inventory opens no menu and leaves screenState unchanged.
            showMessage("没有任何物品!", 20);
        }
    }

    /**
     * Parses a '+'-separated item-ID list and shows it as a priced menu.
     */
    private void openItemList(String itemList) {
        // A null list changes nothing, not even the lazily loaded assets.
        if (itemList == null) {
            return;
        }
        // Each asset is loaded on first use and kept for later calls.
        if (gameMenuSprite == null) {
            gameMenuSprite = new Entity("/gameMenu.png", "/gameMenu.act", 1);
        }
        if (armSprite == null) {
            armSprite = new Entity("/arm.png", "/arm.act", 0);
        }
        if (indexImage == null) {
            indexImage = loadImage("/index.png");
        }
        if (propImage == null) {
            propImage = loadImage("/prop.png");
        }

        // Splits on '+', so "3+7+12" gives three IDs.
        String[] itemIds = splitText(itemList, 9999, '+');
        String[] labels = new String[itemIds.length];
        // Cleared and refilled in label order, so row i of shopMenu corresponds to shopItems
        // element i.
        shopItems.removeAllElements();

        for (int index = 0; index < itemIds.length; ++index) {
            int itemId = parseInt(itemIds[index]);
            InventoryItem item = new InventoryItem(itemId);
            shopItems.addElement(item);
            labels[index] = item.name + " $" + item.price;
        }

        shopMenu = new Menu(0, 0, null, labels, 4);
        shopMenu.returnState = screenState;
        screenState = 18;
    }

    /**
     * Opens itemListMenu, listing the held items whose ids are in itemList, and hides the parent
     * menu.
     */
    private void openSubMenu(Menu parentMenu, String itemList) {
        if (countMatchingItems(itemList) > 0) {
            if (armSprite == null) {
                armSprite = new Entity("/arm.png", "/arm.act", 0);
            }
            if (indexImage == null) {
                indexImage = loadImage("/index.png");
            }

            // The label array is sized by countMatchingItems and filled from findMatchingItems.
            // Both apply the same test, so the lengths agree.
            int matchCount = countMatchingItems(itemList);
            InventoryItem[] matches = findMatchingItems(itemList);
            String[] labels = new String[matchCount];

            for (int index = 0; index < matches.length; ++index) {
                labels[index] = matches[index].name + " x " + matches[index].count;
            }

            itemListMenu = new Menu(0, 0, null, labels, 3);
            itemListMenu.returnState = screenState;
            itemListMenu.itemList = itemList;
            itemListMenu.scrollable = false;
            // The parent menu is hidden while the detail list is shown. A null parent is allowed.
            if (parentMenu != null) {
                parentMenu.visible = false;
            }
        }
    }

    /**
     * Counts inventory entries whose IDs are included in the supplied item list.
     */
    private static int countMatchingItems(String itemList) {
        String[] itemIds = splitText(itemList, 9999, '+');
        int count = 0;

        for (int index = 0; index < inventoryItems.size(); ++index) {
            InventoryItem item = (InventoryItem) inventoryItems.elementAt(index);
            boolean matched = false;

            // An inventory entry counts once even if its ID appears several times in the list.
            for (int idIndex = 0; idIndex < itemIds.length; ++idIndex) {
                if (item.id == parseInt(itemIds[idIndex])) {
                    matched = true;
                    break;
                }
            }

            if (matched) {
                ++count;
            }
        }

        return count;
    }

    /**
     * Collects inventory entries whose IDs match the supplied item list.
     */
    private static InventoryItem[] findMatchingItems(String itemList) {
        String[] itemIds = splitText(itemList, 9999, '+');
        Vector found = new Vector();

        for (int index = 0; index < inventoryItems.size(); ++index) {
            InventoryItem item = (InventoryItem) inventoryItems.elementAt(index);
            boolean matched = false;

            for (int idIndex = 0; idIndex < itemIds.length; ++idIndex) {
                if (item.id == parseInt(itemIds[idIndex])) {
                    matched = true;
                    break;
                }
            }

            if (matched) {
                found.addElement(item);
            }
        }

        InventoryItem[] result = new InventoryItem[found.size()];

        for (int index = 0; index < found.size(); ++index) {
            result[index] = (InventoryItem) found.elementAt(index);
        }

        return result;
    }

    /**
     * Refreshes the rows of itemListMenu, or closes it and returns to its parent when no items
     * remain.
     */
    private void closeSubMenu() {
        int matchCount;
        // labels[0] is read only in this branch, where there is at least one match. The row width
        // comes from the first label alone.
        if ((matchCount = countMatchingItems(itemListMenu.itemList)) > 0) {
            InventoryItem[] matches = findMatchingItems(itemListMenu.itemList);
            String[] labels = new String[matchCount];

            for (int index = 0; index < matches.length; ++index) {
                labels[index] = matches[index].name + " x " + matches[index].count;
            }

            itemListMenu.rowWidth = (byte) measureText(labels[0]);
            itemListMenu.rowHeight = (byte) GameCanvas.fontHeight;
            itemListMenu.itemTexts = labels;
            screenState = itemDetailMenu.returnState;
        } else {
            // When no matching items remain, the menu is dropped and the state it was opened from
            // is restored.
            screenState = itemListMenu.returnState;
            itemListMenu = null;
        }

    }

    /**
     * Reads an entire resource file into a byte array.
     */
    public static byte[] readResourceBytes(String path) {
        int length = 0;
        byte[] data = null;

        try {
            InputStream stream = "".getClass().getResourceAsStream(path);

            // This counting pass consumes the stream, which is why the resource is opened a second
            // time before the array is filled. readFully waits for every byte: one read may
            // deliver fewer.
            while (stream.read() != -1) {
                ++length;
            }

            stream.close();
            stream = "".getClass().getResourceAsStream(path);
            data = new byte[length];
            new DataInputStream(stream).readFully(data);
            stream.close();
        } catch (Exception e) {
            System.out.println("Error:  " + path);
        }

        return data;
    }

    /**
     * Switches actors of type 0 or 1 to type 2 and sets the heading of the matching actors.
     */
    private static void updateActors(int target, int heading, int matchMode) {
        for (int index = 0; index < sprites.size(); ++index) {
            Monster actor;
            // Only type 0 and 1 actors are switched. Their previous type and heading are saved
            // first, and because type 2 actors are skipped, a repeat call keeps the saved values.
            if ((actor = (Monster) sprites.elementAt(index)).type == 0 || actor.type == 1) {
                actor.savedType = actor.type;
                actor.savedHeading = actor.heading;
                actor.type = 2;
            }

            // matchMode 0 turns every actor whose kind equals target. Any other mode treats target
            // as an index into sprites.
            if (matchMode == 0) {
                if (actor.kind == target) {
                    actor.heading = (byte) heading;
                }
            } else if (index == target) {
                actor.heading = (byte) heading;
            }
        }

    }

    /**
     * Resets camera and party position for screen transitions, optionally using tile coordinates.
     */
    private void resetScene(int distanceX, int distanceY, int unitMode) {
        // Camera and buffer offsets are zeroed before the party leader is walked into place.
        cameraY = cameraX = 0;
        if (this.tileMapView != null) {
            this.tileMapView.scrollX = this.tileMapView.scrollY = this.tileMapView.bufferOffsetX =
                    this.tileMapView.bufferOffsetY = 0;
            this.tileMapView.renderBuffer();
        }

        party[0].screenY = party[0].screenX = party[0].worldY = party[0].worldX = 0;
        // In mode 0 the distances are tiles, converted to pixels. Three tiles at tileWidth 16 give
        // 48.
        if (unitMode == 0) {
            distanceX *= tileWidth;
            distanceY *= tileHeight;
        }

        // A zero or negative speed would keep the step loops below from ever ending.
        if (party[0].moveSpeed <= 0) {
            party[0].moveSpeed = 4;
        }

        // Each move covers moveSpeed pixels and the count rounds up. 48 pixels at speed 4 takes 12
        // moves, while 50 takes 13.
        for (int step = 0; step < distanceX; step += party[0].moveSpeed) {
            party[0].heading = 2;
            moveActor(party[0], party[0].heading, false);
        }

        for (int step = 0; step < distanceY; step += party[0].moveSpeed) {
            party[0].heading = 0;
            moveActor(party[0], party[0].heading, false);
        }

    }

    /**
     * Loads a script file into the script line list. Returns null when the script
     * cannot be read or when it is an "ex" script whose flag is not set.
     */
    private Vector loadScript(String scriptName) {
        // For a name like "/ex12.ms", characters 1 to 2 are "ex" and the ID is "12". The script is
        // refused while flag 12 is 0.
        if (scriptName.length() >= 6) {
            int dotIndex = scriptName.indexOf(".");
            int flagId;
            if (scriptName.substring(1, 3).equals("ex") && (flagId = parseInt(scriptName.substring(3, dotIndex))) >= 0 && getFlag(flagId) == 0) {
                return null;
            }
        }

        enterGameLineIndex = -1;
        defaultScript = null;
        int dotIndex;
        // defaultScript stays null unless the text from after the slash up to the character before
        // the dot parses to a non-negative number.
        if ((dotIndex = scriptName.indexOf(".")) > 1 && parseInt(scriptName.substring(1, dotIndex - 1)) >= 0) {
            defaultScript = scriptName;
        }
        Vector result = new Vector();

        try {
            String[] lines;
            if ((lines = splitPipeText("/script" + scriptName)) == null) {
                return null;
            }
            resetInputFlags();
            // The shared line list is cleared only when scriptLineIndex is nonzero. Otherwise the
            // new lines are appended to it.
            if (scriptLineIndex != 0) {
                scriptLineIndex = -1;
                scriptLines.removeAllElements();
            }

            for (int index = 0; index < lines.length; ++index) {
                // This records the last "010" line. It stays -1 when the script has none.
                if (lines[index].equals("010")) {
                    enterGameLineIndex = index;
                }

                scriptLines.addElement(lines[index]);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The lines go into scriptLines, and the returned vector is always empty. A non-null
        // result only signals that the script was read.
        return result;
    }

    /**
     * Replaces backslash delimiters in a script string with newline characters.
     */
    private static String replaceBackslashes(String text, char from, char to) {
        char[] chars = text.toCharArray();

        // Every backslash becomes a newline, so "a\b" yields two lines.
        for (int index = 0; index < chars.length; ++index) {
            if (chars[index] == '\\') {
                chars[index] = '\n';
            }
        }

        return new String(chars);
    }

    /**
     * 执行一条脚本命令，命令号为行首三个字符。
     */
    private void executeCommand(String line) {
        if (line == null || line.length() == 0) {
            return;
        }
        // Every queued line must be at least three characters long, because the command code is
        // read from its first three characters. Arguments are read by position, starting at 1.
        String key = line.substring(0, 3);
        switch (parseInt(key)) {
            case 0:
            // Codes 0 and 60 share this handler. The third argument is read and ignored. The
            // stored heading is the opposite of the direction given.
            case 60: 
                {
                    int direction = getIntArgument(line, 1);
                    int charId = getIntArgument(line, 2);
                    getIntArgument(line, 3);
                    // This branch needs all three troop slots filled. Otherwise every sprite whose
                    // kind matches is turned, not only the first one.
                    if (charId == 0) { // charId=0 时设置全部队员的朝向
                        party[0].heading = Monster.opposite(direction);
                        party[1].heading = Monster.opposite(direction);
                        party[2].heading = Monster.opposite(direction);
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
                    String speaker = getArgument(line, 1);
                    int speakerKind;
                    // A first argument that does not parse as a number (-1) is taken as the
                    // speaker label itself, and index 0 is used. Otherwise the label is looked up
                    // in row 0 of the table at that index.
                    if ((speakerKind = parseInt(speaker)) == -1) {
                        pendingLabel = speaker;
                        speakerKind = 0;
                    }
                    String msg = getArgument(line, 2);
                    int style = getIntArgument(line, 3);
                    int slack = getIntArgument(line, 4);
                    if (pendingLabel == null) {
                        pendingLabel = Monster.table.getString(0, speakerKind);
                    }
                    MenuPanel panel = new MenuPanel(pendingLabel, msg, slack, style);
                    messageQueue.addElement(panel);
                    // The label is cleared after each message so it cannot carry over to the next
                    // one.
                    pendingLabel = null;
                    // Pauses the queue so the message can be shown before later lines run.
                    scriptPaused = 1;
                    break;
                }
            case 2: // 加载新地图
                {
                    String mapName = getArgument(line, 1);
                    String imgName = getArgument(line, 2);
                    // The map number is the text between the first character and the first '.'.
                    // For example, "x3.map" gives 3. The argument must contain a '.' at index 1 or
                    // later. This parse sits outside the try block below, so a failure here is not
                    // caught by it.
                    currentMapId = parseInt(mapName.substring(1, mapName.indexOf(".")));
                    String path = "/map" + mapName;
                    // Old map state is cleared before the read. If the resource is missing, the
                    // layers are left null and the old trigger list is gone.
                    tileset = null;
                    attrLayer = null;
                    sceneMapOffset = 0;
                    triggers.removeAllElements();
                    attrLayer = null;
                    dataLayer = null;
                    tileset = loadMapImage(imgName);
                    try {
                        if ((sceneMapData = readResourceBytes(path)) != null) {
                            // The read order must match the file layout exactly: two shorts and a
                            // string that are skipped, then the row count, column count, and tile
                            // width and height as single bytes.
                            readSceneShort();
                            readSceneShort();
                            readSceneString();
                            mapRowCount = readSceneShort();
                            mapColumnCount = readSceneShort();
                            tileWidth = readSceneByte();
                            tileHeight = readSceneByte();
                            // Tiles needed to cover the screen plus one for a partly shown tile.
                            // For example, 240 / 16 + 1 = 16. The byte cast limits the result to
                            // 127. A tile size of 0 throws ArithmeticException, which the catch
                            // below absorbs.
                            visibleColumns = (byte) (GameCanvas.screenWidth / tileWidth + 1);
                            visibleRows = (byte) (GameCanvas.screenHeight / tileHeight + 1);
                            // Both layers are indexed [row][column]. The file stores them row by
                            // row, so every column of row 0 comes before row 1.
                            attrLayer = new byte[mapRowCount][mapColumnCount];
                            dataLayer = new byte[mapRowCount][mapColumnCount];
                            for (int i = 0; i < mapRowCount; i++) {
                                for (int j = 0; j < mapColumnCount; j++) {
                                    attrLayer[i][j] = readSceneByte();
                                }
                            }
                            for (int i = 0; i < mapRowCount; i++) {
                                for (int j = 0; j < mapColumnCount; j++) {
                                    dataLayer[i][j] = readSceneByte();
                                }
                            }
                            short triggerCount;
                            // The trigger count also sizes triggerEntered, giving one flag per
                            // trigger record.
                            triggerEntered = new boolean[triggerCount = readSceneShort()];
                            for (int i = 0; i < triggerCount; i++) {
                                short index = readSceneShort();
                                String triggerName = readSceneString();
                                String[] entry = {"" + index, "" + triggerName};
                                triggers.addElement(entry);
                                // A trigger whose name parses to zero or more, or starts with 'w',
                                // gets a kind-10 sprite on its tile. The tile position uses
                                // mapColumnCount as the stride. For example, with
                                // mapColumnCount 20, index 45 and 16-pixel tiles,
                                // x = 5 * 16 = 80 and y = 2 * 16 = 32.
                                if (parseInt(triggerName) >= 0 || triggerName.substring(0, 1).endsWith("w")) {
                                    addSprite(10, index % mapColumnCount * tileWidth, index / mapColumnCount * tileHeight, 0);
                                }
                            }
                            // Object records hold x, y and a '+'-separated string whose first
                            // field picks the kind of object.
                            short objectCount = readSceneShort();
                            for (int objectIndex = 0; objectIndex < objectCount; objectIndex++) {
                                short x = readSceneShort();
                                short y = readSceneShort();
                                String[] parts = splitText(readSceneString(), 9999, '+');
                                int spriteId = parseInt(parts[0]);
                                int heading = 0;
                                if (parts.length > 1) {
                                    heading = parseInt(parts[1]);
                                }
                                if (spriteId > 0) {
                                    int aiType = Monster.table.readValue(spriteId, 1);
                                    // AI type 4 takes extra fields: a flag index, a '*'-separated
                                    // reward list and the id of the required item. Its heading
                                    // becomes 1 only when that flag reads 0.
                                    if (aiType == 4) {
                                        int flagIndex = 0;
                                        String rewards = "";
                                        int requiredItemId = 0;
                                        if (parts.length > 1) flagIndex = parseInt(parts[1]);
                                        if (parts.length > 2) rewards = parts[2];
                                        if (parts.length > 3) requiredItemId = parseInt(parts[3]);
                                        Monster chest = new Monster(spriteId);
                                        chest.worldX = x;
                                        chest.worldY = y;
                                        chest.screenX = chest.worldX;
                                        chest.screenY = chest.worldY;
                                        chest.heading = 0;
                                        chest.chestFlag = flagIndex;
                                        chest.chestRewards = rewards;
                                        chest.chestKeyItemId = requiredItemId;
                                        if (getFlag(flagIndex) == 0) {
                                            chest.heading = 1;
                                        }
                                        sprites.addElement(chest);
                                    } else {
                                        addSprite(spriteId, x, y, heading);
                                    }
                                } else {
                                    String displayName = parts[0];
                                    String spriteName = "";
                                    String scriptName = "";
                                    String condition = "";
                                    int group = 0;
                                    if (parts.length > 2) spriteName = parts[2];
                                    if (parts.length > 3) scriptName = parts[3];
                                    if (parts.length > 4) condition = parts[4];
                                    if (parts.length > 5) group = parseInt(parts[5]);
                                    String[] operators = {"<", "=", ">", "!"};
                                    // The condition is evaluated only when it contains '<', '=',
                                    // '>' or '!'. An empty or operator-free condition always adds
                                    // the item. For example, "a>3" is evaluated and "" is not.
                                    int position = -1;
                                    for (int i = 0; i < operators.length; i++) {
                                        if ((position = condition.indexOf(operators[i])) >= 0) break;
                                    }
                                    if (position < 0 || evalCondition(condition)) {
                                        addObjectSprite(displayName, x, y, heading, spriteName, scriptName, group);
                                    }
                                }
                            }
                            // The raw file bytes are released once every record has been read.
                            sceneMapData = null;
                        }
                    } catch (Exception exception) {
                        exception.printStackTrace();
                    }
                    // The map view is rebuilt only when doubleBuffered is set. It is passed
                    // whatever layers exist, including null ones after a failed read.
                    if (doubleBuffered) {
                        tileMapView = new TileMapView(GameCanvas.screenWidth, GameCanvas.screenHeight, tileWidth);
                        tileMapView.setMap(tileset, attrLayer, dataLayer);
                    }
                    break;
                }
            case 3: // 新建精灵
                {
                    addSprite(getIntArgument(line, 1), getIntArgument(line, 2), getIntArgument(line, 3), getIntArgument(line, 4));
                    break;
                }
            case 4: // 条件分支：条件不成立时跳到结束分支
                {
                    // The skip stops at the first later line with code 5 and does not count
                    // nesting. An inner 4/5 pair ends it early. The scan starts at this line's own
                    // index and leaves scriptLineIndex on the code-5 line; the caller's increment
                    // then steps past it. With no code-5 line, scriptLineIndex reaches the queue
                    // size and the queue is cleared.
                    if (!evalCondition(getArgument(line, 1))) {
                        int lineIndex = scriptLineIndex;
                        while (lineIndex < scriptLines.size()
                                && parseInt(((String) scriptLines.elementAt(lineIndex)).substring(0, 3)) != 5) {
                            lineIndex++;
                            scriptLineIndex++;
                        }
                        break;
                    }
                    break;
                }
            case 5: // 结束分支
                break;
            case 6: // 给变量赋值
                {
                    String name = getArgument(line, 1);
                    setVariable(name, getIntArgument(line, 2));
                    break;
                }
            case 7:
                { // 监视变量
                    ScriptVariable variable = new ScriptVariable();
                    variable.name = getArgument(line, 1);
                    variable.value = getIntArgument(line, 2);
                    scriptVariables.addElement(variable);
                    break;
                }
            case 8:
                {
                    int time = getIntArgument(line, 1);
                    delayActive = true;
                    delayTicks = time;
                    scriptPaused = 1;
                    break;
                }
            case 9:
                {
                    currentMapName = getArgument(line, 1);
                    screenState = 5;
                    // Screen 5 also stops same-tick chaining in processScriptQueue.
                    resetGame();
                    menuBackImage = null;
                    blocked = false;
                    lastDirection = 0;
                    aliveCount = 0;
                    flyingMode = 0;
                    if (flyingSprite != null) {
                        flyingSprite.release();
                        flyingSprite = null;
                    }
                    if (party[0] != null) party[0].defeated = false;
                    break;
                }
            case 10:
                {
                    enterGame();
                    break;
                }
            case 11: // 装入scr文件
                {
                    String scriptName = getArgument(line, 1);
                    loadScript(scriptName);
                    break;
                }
            case 12:
                {
                    int kind = getIntArgument(line, 1);
                    int deltaX = getIntArgument(line, 2);
                    int deltaY = getIntArgument(line, 3);
                    int duration = getIntArgument(line, 4);
                    int heading = getIntArgument(line, 5);
                    int speed = getIntArgument(line, 6);
                    int matchMode = getIntArgument(line, 7);
                    updateSprite(kind, deltaX, deltaY, duration, heading, speed, matchMode);
                    break;
                }
            case 13:
                {
                    int distanceX = getIntArgument(line, 1);
                    int distanceY = getIntArgument(line, 2);
                    int unitMode = getIntArgument(line, 3);
                    resetScene(distanceX, distanceY, unitMode);
                    break;
                }
            case 14:
                {
                    String itemIds = getArgument(line, 1);
                    openItemList(itemIds);
                    break;
                }
            case 15:
                {
                    openBag();
                    break;
                }
            case 16: // 显示弹出消息
                {
                    String msg = getArgument(line, 1);
                    int ticks = getIntArgument(line, 2);
                    showMessage(msg, ticks);
                    break;
                }
            case 17: // 添加物品
                {
                    addItem(getIntArgument(line, 1));
                    break;
                }
            case 18: // 设置队员是否可见
                {
                    int charId = getIntArgument(line, 1);
                    int flag = getIntArgument(line, 2);
                    if (flag == 0) {
                        // charId must be 0, 1 or 2. A flag of 0 shows the member and any other
                        // value hides it.
                        party[charId].visible = true;
                    } else {
                        party[charId].visible = false;
                    }
                    break;
                }
            case 19: // 额外连续执行n条脚本
                {
                    // processScriptQueue uses this up right after the current line.
                    extraLineCount = getIntArgument(line, 1);
                    break;
                }
            case 20:
                break;
            case 21:
                {
                    String blocking = getArgument(line, 1);
                    setBattleLock(blocking);
                    break;
                }
            case 22: // 删除精灵
                {
                    int id = getIntArgument(line, 1);
                    int matchMode = getIntArgument(line, 2);
                    removeSprites(id, matchMode);
                    break;
                }
            case 23: // 清空脚本队列
                {
                    // processScriptQueue still increments scriptLineIndex after this returns. Its
                    // end-of-queue check then puts it back to 0.
                    scriptLineIndex = 0;
                    scriptLines.removeAllElements();
                    break;
                }
            case 24: // 正版激活对话框
                {
                    int num = getIntArgument(line, 1);
                    extraScroll = new ScrollList("\u6b63\u7248\u6fc0\u6d3b", DeviceCheck.activationKey, 0, 0,
                            GameCanvas.screenWidth, GameCanvas.screenHeight, 0);
                    // padding keeps the screen to return to once activation screen 22 is left.
                    extraScroll.padding = screenState;
                    screenState = 22;
                    break;
                }
            case 25:
                {
                    int id = getIntArgument(line, 1);
                    returnToTitle();
                    break;
                }
            case 26: // 金币
                {
                    gold = getIntArgument(line, 1);
                    break;
                }
            case 27: // 场景滚动
                {
                    int targetX = getIntArgument(line, 1);
                    int targetY = getIntArgument(line, 2);
                    int speed = getIntArgument(line, 3);
                    int sync = getIntArgument(line, 4);
                    startScroll(targetX, targetY, speed, sync);
                    break;
                }
            case 28:
                {
                    int target = getIntArgument(line, 1);
                    int heading = getIntArgument(line, 2);
                    int matchMode = getIntArgument(line, 3);
                    updateActors(target, heading, matchMode);
                    break;
                }
            case 29:
                {
                    int mode = getIntArgument(line, 1);
                    int step = getIntArgument(line, 2);
                    startTransition(mode, step);
                    break;
                }
            case 30: // 画面效果
                {
                    int duration = getIntArgument(line, 1);
                    int amount = getIntArgument(line, 2);
                    startShake(duration, amount);
                    break;
                }
            case 31: // 保存游戏
                {
                    saveGame();
                    break;
                }
            case 32:
                {
                    int weather = getIntArgument(line, 1);
                    int kind = getIntArgument(line, 2);
                    weatherState = weather;
                    weatherKind = kind;
                    break;
                }
            case 33:
                {
                    String imagePath = getArgument(line, 1);
                    String actionPath = getArgument(line, 2);
                    int mode = getIntArgument(line, 3);
                    int action = getIntArgument(line, 4);
                    if (imagePath == null || imagePath.equals("")) {
                        centerSprite = null;
                    } else {
                        if (centerSprite == null) {
                            centerSprite = new Entity(imagePath, actionPath, mode);
                        }
                        centerSprite.setAnimation(action);
                    }
                    break;
                }
            case 34:
                {
                    int letterbox = getIntArgument(line, 1);
                    int closing = getIntArgument(line, 2);
                    int speed = getIntArgument(line, 3);
                    if (letterboxImage == null) {
                        letterboxImage = loadImage("/story.png");
                    }
                    letterboxState = letterbox;
                    letterboxMode = closing;
                    // A speed of 0 falls back to 4.
                    letterboxStep = speed == 0 ? 4 : speed;
                    if (closing == 0) {
                        letterboxHeight = 0;
                    }
                    // Mode 0 starts at row offset 0, and mode 1 starts at letterboxMaxHeight,
                    // which is screenHeight / 7. For example, 320 / 7 = 45.
                    if (closing == 1) {
                        letterboxHeight = letterboxMaxHeight;
                    }
                    break;
                }
            case 35: // 设置画面填充颜色
                {
                    int fill = getIntArgument(line, 1);
                    // Colours are 0xRRGGBB: 16777215 is 0xFFFFFF (white) and 16711680 is 0xFF0000
                    // (red). Values other than -1 to 2 leave screenFillColor unchanged.
                    switch (fill) {
                        case -1:
                            screenFillColor = -1;
                            break;
                        case 0:
                            screenFillColor = 0;
                            break;
                        case 1:
                            screenFillColor = 16777215;
                            break;
                        case 2:
                            screenFillColor = 16711680;
                            break;
                        default:
                            break;
                    }
                    break;
                }
            case 36:
                {
                    refillParty();
                    break;
                }
            case 37:
                {
                    int kind = getIntArgument(line, 1);
                    int action = getIntArgument(line, 2);
                    int x = getIntArgument(line, 3);
                    int y = getIntArgument(line, 4);
                    int effectIndex = getIntArgument(line, 5);
                    setSpriteAnim(kind, action, x, y, effectIndex);
                    break;
                }
            case 38:
                {
                    int x0 = getIntArgument(line, 1);
                    int y0 = getIntArgument(line, 2);
                    break;
                }
            case 39:
                {
                    int buildingData = getIntArgument(line, 1);
                    break;
                }
            case 40:
                {
                    int group = getIntArgument(line, 1);
                    String waypoints = getArgument(line, 2);
                    int matchMode = getIntArgument(line, 1); // 第一个参数再次读取
                    addWaypointsToActors(group, waypoints, matchMode);
                    break;
                }
            case 41: // 对话框
                {
                    String text = getArgument(line, 1);
                    creditsText = replaceBackslashes(text, '\\', '\n'); // 反斜杠替换为换行
                    creditsOffset = 0;
                    scriptPaused = 1;
                    // The saved return state is not overwritten when screen 25 is already showing.
                    // Stacked dialogs then return to the screen shown before the first of them.
                    if (prevScreenState != 25) {
                        prevScreenState = screenState;
                    }
                    screenState = 25;
                    break;
                }
            case 42:
                {
                    int lock = getIntArgument(line, 1);
                    if (lock > 0) {
                        inputLocked = true;
                    } else {
                        inputLocked = false;
                    }
                    break;
                }
            case 43:
                {
                    applyGrowth(party[0], getIntArgument(line, 1));
                    break;
                }
            case 44: // 接收新任务
                {
                    int questId = getIntArgument(line, 1);
                    int[] quest = {questId};
                    setVariableFlag("ms", 1);
                    showMessage("\u5df2\u63a5\u6536\u65b0\u4efb\u52a1", 100);
                    // Each accepted quest is stored as a one-element int array holding its flag
                    // number.
                    activeQuests.addElement(quest);
                    break;
                }
            case 45: // 完成任务
                {
                    int questId = getIntArgument(line, 1);
                    completeQuest(questId);
                    break;
                }
            case 46: // 无操作
                break;
            case 47:
                break;
            case 48: // 比较金币，结果写入变量 money
                {
                    int amount = getIntArgument(line, 1);
                    // "money" becomes 1 when gold covers the amount, and 0 otherwise.
                    if (gold >= amount) {
                        setVariable("money", 1); 
                    } else {
                        setVariable("money", 0); 
                    }
                    break;
                }
            case 49: // 扣除金币
                {
                    int amount = getIntArgument(line, 1);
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
                    int kind = getIntArgument(line, 1);
                    int flag = getIntArgument(line, 2);
                    Monster sprite = findSprite(kind);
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
                    int min = getIntArgument(line, 1);
                    int max = getIntArgument(line, 2);
                    int rand = randomRange(min, max);
                    setVariable("rnd", rand);
                    break;
                }
            case 54: // 切换背景音乐
                {
                    String musicName = getArgument(line, 1);
                    // Music switches only when the name differs and music is on. An old player is
                    // stopped and closed before the new one is built; the first track builds the
                    // first player. Otherwise currentMusic keeps the old name.
                    if ((currentMusic == null || !currentMusic.equals(musicName)) && musicOn) {
                        if (audio != null) {
                            audio.stop();
                            audio.player.close();
                            audio.player = null;
                        }
                        audio = new MidiPlayer(musicName);
                        audio.play();
                        currentMusic = musicName;
                    }
                    break;
                }
            case 55: // 淡入
                {
                    int duration = getIntArgument(line, 1);
                    // A duration of zero or less falls back to 6.
                    if (duration <= 0) {
                        duration = 6;
                    }
                    fadeTarget = duration;
                    fadeActive = true;
                    scriptPaused = 1;
                    fadeProgress = 0;
                    break;
                }
            case 56:
                break;
            case 57:
                {
                    String name = getArgument(line, 1);
                    int x = getIntArgument(line, 2);
                    int y = getIntArgument(line, 3);
                    int heading = getIntArgument(line, 4);
                    String spriteName = getArgument(line, 5);
                    String scriptName = getArgument(line, 6);
                    int group = getIntArgument(line, 7);
                    addObjectSprite(name, x, y, heading, spriteName, scriptName, group);
                    break;
                }
            case 58:
                {
                    int flag;
                    if ((flag = getIntArgument(line, 1)) == 0) {
                        isMuted = false; 
                    } else {
                        isMuted = true; 
                    }
                    break;
                }
            case 59:
                {
                    int flagId = getIntArgument(line, 1);
                    if (getFlag(flagId) == 0) {
                        setVariable("box", 0);
                    } else {
                        setVariable("box", 1);
                    }
                    break;
                }
            case 61:
                {
                    String actionPath = getArgument(line, 1);
                    String imagePath = getArgument(line, 2);
                    worldMapSprite = new Entity(imagePath, actionPath, 1);
                    if (worldMapSprite != null) {
                        worldMapSprite.screenX = GameCanvas.screenWidth / 2;
                        worldMapSprite.screenY = GameCanvas.screenHeight / 2;
                    }
                    worldMapChoice = 0;
                    setVariable("wr", 1);
                    screenState = 9;
                    if (worldMapSprite != null) {
                        worldMapSprite.setAnimation(worldMapChoice);
                        Region box = worldMapSprite.getRegion(6);
                        // The speech position is the centre of region 6 plus the sprite position,
                        // minus the camera, which gives screen coordinates.
                        party[0].showSpeech("\u70bc\u72f1\u68ee\u6797", 100, box.x + box.width / 2 + worldMapSprite.screenX - cameraX,
                                box.y + box.height / 2 + worldMapSprite.screenY - cameraY);
                    }
                    scriptPaused = 1;
                    break;
                }
            case 62:
                {
                    String mapName = getArgument(line, 1);
                    String imageName = getArgument(line, 2);
                    loadMap(mapName, imageName);
                    break;
                }
            case 63: // 错误信息
                {
                    pendingScript = getArgument(line, 1);
                    break;
                }
            case 64:
                {
                    int count = getIntArgument(line, 1);
                    String kinds = getArgument(line, 2);
                    spawnEnemies(count, kinds);
                    break;
                }
            case 65:
                {
                    int select = getIntArgument(line, 1);
                    setVariable("gut", select);
                    scriptPaused = 1;
                    break;
                }
            case 66: // 启用作弊
                {
                    String cheatFlag = getArgument(line, 1);
                    leaderJumping = false;
                    // Only the exact text "true" sets leaderJumping. Any other value clears it.
                    if (cheatFlag.equals("true")) leaderJumping = true;
                    break;
                }
            case 67:
                {
                    int choice;
                    // Choices up to 4 start that attack. For choices 1 and 2, a release of
                    // KEY_NUM1 or KEY_NUM3 is then sent. Choice 5 starts the screen flash and
                    // step 2 of the special move, and higher values do nothing.
                    if ((choice = getIntArgument(line, 1)) <= 4) {
                        startAttack(choice);
                        if (choice == 1) keyReleased(KEY_NUM1);
                        else if (choice == 2) keyReleased(KEY_NUM3);
                    } else if (choice == 5) {
                        screenFlashActive = true;
                        screenFlashTicks = 5;
                        specialMoveStep = 2;
                    }
                    break;
                }
            case 68:
                {
                    dialogText = getArgument(line, 1);
                    dialogReversing = false;
                    dialogScrollOffset = 0;
                    dialogBandSize = 0;
                    dialogActive = true;
                    dialogDone = false;
                    scriptPaused = 1;
                    // Unlike command 41, this always overwrites the saved return state.
                    prevScreenState = screenState;
                    screenState = 15;
                    break;
                }
            case 69:
                {
                    equippedIconIndex = getIntArgument(line, 1);
                    break;
                }
            default:
                break;
        }
    }

    /**
     * 执行脚本队列中的下一条命令，并按需连续执行后续命令。
     * Closing a dialog runs this on the key thread while the game thread runs it every frame:
     * one at a time, or both run the same line.
     */
    private synchronized void processScriptQueue() {
        if (scriptLines.size() > 0 && scriptPaused == 0) {
            // Runs only while lines are queued and scriptPaused is 0. Commands that set
            // scriptPaused to 1 (messages, banners, fades, dialogs) stop the queue here until
            // the value returns to 0.
            String line = (String) scriptLines.elementAt(scriptLineIndex);
            // Requires 0 <= scriptLineIndex < scriptLines.size(). The reset at the end of this
            // method restores that after the queue is drained. This first read has no range check.
            executeCommand(line);
            scriptLineIndex++;
            // Command 19 sets extraLineCount so that many further lines run in this same tick.
            // Each pass uses up one count even when scriptLineIndex is out of range, so the loop
            // always ends. A command run here can itself move scriptLineIndex (command 4) or clear
            // the queue (command 23).
            while (extraLineCount > 0) {
                if (scriptLineIndex >= 0 && scriptLineIndex < scriptLines.size()) {
                    line = (String) scriptLines.elementAt(scriptLineIndex);
                    executeCommand(line);
                }
                scriptLineIndex++;
                extraLineCount--;
            }
            // Chaining follows the code of the last line that ran. While isChainedCommand accepts
            // it, the next line runs in the same tick. Chaining stops at the first line it rejects
            // or the end of the queue. It is skipped once screenState is 5, which command 9 sets.
            if (line != null && line.length() > 0 && screenState != 5) {
                String key = line.substring(0, 3);
                boolean runNext = isChainedCommand(parseInt(key));
                // Each pass also decrements extraLineCount, so it can end below zero. The while
                // loop above treats any value at or below zero as no extra lines.
                for (; runNext; extraLineCount--) {
                    if (scriptLineIndex >= 0 && scriptLineIndex < scriptLines.size()) {
                        line = (String) scriptLines.elementAt(scriptLineIndex);
                        executeCommand(line);
                        key = line.substring(0, 3);
                        runNext = isChainedCommand(parseInt(key));
                    } else {
                        runNext = false;
                    }
                    scriptLineIndex++;
                }
            }
            // Once the cursor passes the end, the whole queue is dropped and the cursor goes back
            // to 0. Lines queued later then start at index 0.
            if (scriptLineIndex >= scriptLines.size()) {
                scriptLineIndex = 0;
                scriptLines.removeAllElements();
            }
        }
    }

    /**
     * Returns the first sprite of the given kind, or null when none matches.
     */
    private static Monster findSprite(int kind){
        Monster m;
        for (int i=0;i<sprites.size();i++){
            m=(Monster)sprites.elementAt(i);
            if (m.kind==kind){
                return m;
            }
        }
        return null;
    }

    /**
     * Every matching sprite gets the effect, but Monster.effectSprite is shared, so the one built
     * for the last match is what remains. effectIndex 0 loads seff and 1 loads sji.
     */
    private static void setSpriteAnim(int kind, int action, int x, int y, int effectIndex) {
        Monster m;
        for (int i=0;i<sprites.size();i++){
            m=(Monster)sprites.elementAt(i);
            if (m.kind==kind){
                m.hasEffect =true;
                m.effectIndex=effectIndex;
                Monster.effectSprite=null;
                switch (m.effectIndex) {
                    case 0:
                        Monster.effectSprite =new Entity("/seff.png", "/seff.act", 0);
                        break;
                    case 1:
                        Monster.effectSprite =new Entity("/sji.png", "/sji.act", 0);
                        break;
                }
                Monster.effectSprite.loopFrame =0;
                Monster.effectSprite.setAnimation(action);
                m.effectX=x;
                m.effectY=y;
            }
        }
    }

    private static void refillParty(){
        for (int i=0;i<party.length;i++){
            party[i].hp=party[i].maxHp;
            party[i].mp=party[i].maxMp;
        }
    }
    /**
     * Each call moves the camera panSpeed pixels along each axis toward the target. Camera values
     * are negative offsets, so tile 10 with 16-pixel tiles gives a target of -160. The scroll ends
     * on the first call in which no direction moved.
     */
    private void stepScroll() {
        if (this.panning) {
            resetInputFlags();
            int targetX = -(this.panTargetColumn * tileWidth);
            int targetY = -(this.panTargetRow * tileHeight);
            int absX = Math.abs(cameraX);
            int absY = Math.abs(cameraY);
            int maxCameraX = (mapColumnCount * tileWidth) - GameCanvas.screenWidth;
            int maxCameraY = (mapRowCount * tileHeight) - GameCanvas.screenHeight;
            boolean scrollUp = true;
            boolean scrollDown = true;
            boolean scrollLeft = true;
            boolean scrollRight = true;
            // Each of the four moves is skipped when one more step would pass the target or leave
            // the map bounds.
            if (cameraX + this.panSpeed < targetX && absX - this.panSpeed >= 0) {
                scrollCamera(this.panSpeed, 0);
                if (tileMapView != null) tileMapView.scrollBy(-this.panSpeed, 0);
            } else {
                scrollRight = false;
            }
            if (cameraX - this.panSpeed <= targetX || absX + this.panSpeed > maxCameraX) {
                scrollLeft = false;
            } else {
                scrollCamera(-this.panSpeed, 0);
                if (tileMapView != null) tileMapView.scrollBy(this.panSpeed, 0);
            }
            if (cameraY + this.panSpeed < targetY && absY - this.panSpeed >= 0) {
                scrollCamera(0, this.panSpeed);
                if (tileMapView != null) tileMapView.scrollBy(0, -this.panSpeed);
            } else {
                scrollDown = false;
            }
            if (cameraY - this.panSpeed <= targetY || absY + this.panSpeed > maxCameraY) {
                scrollUp = false;
            } else {
                scrollCamera(0, -this.panSpeed);
                if (tileMapView != null) tileMapView.scrollBy(0, this.panSpeed);
            }
            if (!scrollRight && !scrollLeft && !scrollUp && !scrollDown) {
                this.panning = false;
                scriptPaused = 0;
            }
        }
    }
    /**
     * Targets are given in tiles, and subtracting half a screen of tiles centres them. For
     * example, 240 pixels over 16-pixel tiles is 15 tiles, so tile 20 becomes left column 13.
     */
    private void startScroll(int targetX, int targetY, int speed,int sync) {
        this.panTargetColumn = targetX;
        this.panTargetRow = targetY;
        this.panTargetColumn -= (GameCanvas.screenWidth / tileWidth) / 2;
        this.panTargetRow -= (GameCanvas.screenHeight / tileHeight) / 2;
        this.panning = true;
        // A speed of zero or less falls back to 6 pixels per step.
        if (speed <=0) {speed=6;}
        this.panSpeed = speed;
        scriptPaused = 1;
        // Only the first call in a run records the starting camera position; fadeProgress counts
        // the calls.
        if (this.fadeProgress == 0) {
            this.panStartX = cameraX;
            this.panStartY = cameraY;
        }
        this.fadeProgress++;
        // scroll at once instead of step by step
        if (sync==1) {
            // This runs |scaled - original| steps. Steps after the camera arrives do nothing,
            // because stepScroll has cleared panning. For example, a centred target of 13,0 with
            // 16-pixel tiles against a raw 20,10 gives |208 - 30| = 178 calls.
            int scaled = this.panTargetColumn * tileWidth + this.panTargetRow * tileHeight;
            int original = targetX + targetY;
            int steps = Math.abs(scaled - original);
            for (int i = 0; i < steps; i++) {
                stepScroll();
            }
        }
    }
    /**
     * A matchMode of 0 matches on kind, and any other value matches on groupId.
     * focusedActorIndex is cleared because removals shift the vector's indices.
     */
    private static void removeSprites(int id, int matchMode){
        focusedActorIndex=-1;
        for (int i=0;i<sprites.size();i++){
            Monster monster=(Monster)sprites.elementAt(i);
            if (matchMode==0){
                if (monster.kind==id){
                    // Stepping i back makes the loop check the element that slid into the removed
                    // slot.
                    sprites.removeElementAt(i--);
                }
            }else {
                if (monster.groupId==id){
                    sprites.removeElementAt(i--);
                }
            }
        }
    }
    /**
     * Only the first match is changed. A positive speed sets moveSpeed and clears keepSpeed; zero
     * or less sets keepSpeed and leaves moveSpeed unchanged.
     */
    private static void updateSprite(int kind, int deltaX, int deltaY, int duration, int heading,int speed,int matchMode){
        Monster m=null;
        for (int i=0;i<sprites.size();i++){
            Monster candidate=(Monster)sprites.elementAt(i);
            if ((matchMode==0)?candidate.kind==kind:candidate.groupId ==kind){
                m=candidate;
                break;
            }
        }
        if (m!=null){
            m.walkStepX =deltaX;
            m.walkStepY =deltaY;
            m.walkTicks =duration;
            m.walkHeading =heading;
            if (speed>0){
                m.moveSpeed=(byte)speed;
                m.keepSpeed =false;
            }else {
                m.keepSpeed =true;
            }
            scriptPaused =1;
        }
    }
    /**
     * Each removed entry resets the "ms" flag to 0 and queues a message.
     */
    private void completeQuest(int id){
        int[] quest;
        for (int i=0;i<activeQuests.size();i++){
            quest=(int[])activeQuests.elementAt(i);
            if (id==quest[0]){
                setVariableFlag("ms", 0);
                showMessage("已完成任务", 100);
                activeQuests.removeElementAt(i--);
            }
        }
    }
    // evaluates a condition of the form name<op>value, op being one of < = > !
    private boolean evalCondition(String condition){
        int position = 0;
        String left;
        // Null or empty input is false, and so is input with no operator.
        if (condition == null || condition.equals("")) {
            return false;
        }
        // Operators are tried in list order rather than by position, so a string holding both "!"
        // and "=" is split at the "=".
        int op = 0;
        String[] operators = { "<", "=" , ">", "!"};
        for ( op = 0; op < operators.length; op++) {
            if ((position = condition.indexOf(operators[op])) >= 0) {
                break;
            }
        }
        if (position < 0) {
            return false;
        }
        // For the name "ms" the flag is compared instead of the value; unknown names read as 0.
        int leftValue=getVariable(left=condition.substring(0, position));
        if (left.equals("ms")){
            leftValue=getVariableFlag(left);
        }
        // An empty right side reads as 0 and a non-number as -1.
        int right = parseInt(condition.substring(position + 1, condition.length()));
        if (position < 0) {
            return false;
        }
        switch (op) {
            case 0:
                return leftValue < right;
            case 1:
                return (leftValue == right);
            case 2:
                return leftValue > right;
            case 3:
                return (leftValue != right);
        }
        return true;
    }
    /**
     * Changes every entry with that name; a name with no entry is ignored rather than created.
     */
    public static void setVariable(String name, int value) {
        ScriptVariable variable;
        for (int i = 0; i < scriptVariables.size(); i++) {
            variable = (ScriptVariable)scriptVariables.elementAt(i);
            if (variable.name.equals(name)) {
                variable.value = value;
            }
        }
    }
    /**
     * Returns the first match, or 0 when the name has no entry.
     */
    public static int getVariable(String name) {
        ScriptVariable variable;
        for (int i = 0; i < scriptVariables.size(); i++) {
            variable = (ScriptVariable)scriptVariables.elementAt(i);
            if (variable.name.equals(name)) {
                return variable.value;
            }
        }
        return 0;
    }
    private static void setVariableFlag(String name, int flag) {
        ScriptVariable variable;
        for (int i = 0; i < scriptVariables.size(); i++) {
            variable = (ScriptVariable)scriptVariables.elementAt(i);
            if (variable.name.equals(name)) {
                variable.flag = flag;
            }
        }
    }
    private static int getVariableFlag(String name) {
        ScriptVariable variable;
        for (int i = 0; i < scriptVariables.size(); i++) {
            variable = (ScriptVariable)scriptVariables.elementAt(i);
            if (variable.name.equals(name)) {
                return variable.flag;
            }
        }
        return 0;
    }
    // arguments follow a three-character prefix and are separated by commas; index starts at 1
    private static String getArgument(String input, int index) {
        // For example, "abc7,8" with index 2 gives "8", and an index outside the list gives null.
        // Input shorter than three characters throws.
        String arguments = input.substring(3, input.length());
        // A width of -1 means 9999 pixels, so in practice only commas split.
        String[] tokens = splitText(arguments, -1, ',');
        int i = index - 1;
        if (i >= 0 && i < tokens.length) {
            return tokens[i];
        }
        return null;
    }
    /**
     * A missing argument or any exception gives 0, and a non-number gives -1.
     */
    private int getIntArgument(String input, int index) {
        int result = 0;
        try {
            String arg = getArgument(input, index);
            result = parseInt(arg);
        } catch (Exception ex) {
        }
        return result;
    }
    /**
     * Leaves party[0] as the only sprite; enterGame adds party[1] and party[2] back afterwards.
     */
    private static void resetGame() {
        imageCacheCount = 0;
        imageCacheKeys = null;
        imageCache = null;
        imageCacheKeys = new String[cacheCapacity];
        imageCache = new Image[cacheCapacity];
        dataCacheCount = 0;
        dataCacheKeys = null;
        dataCache = null;
        dataCacheKeys = new String[20];
        dataCache = new MapDataReader[20];
        sprites.removeAllElements();
        sprites.addElement(party[0]);
        tileset = null;
        attrLayer = null;
        sceneMapOffset = 0;
        triggers.removeAllElements();
        attrLayer = null;
        dataLayer = null;
    }
    private static void clearStages() {
        mapEvents.removeAllElements();
        miniMapData = null;
        backTiles = null;
        backTileFlags = null;
    }
    private void enterGame() {
        if (defaultScript != null) {
            currentScript = defaultScript;
        }
        mapNameTimer = 20;
        cooldown = 5;
        // Restores the camera and party positions kept in the saved* fields, then clears the flag
        // so this happens once.
        if (this.saveLoaded) {
            this.saveLoaded = false;
            cameraX = this.savedCameraX;
            cameraY = this.savedCameraY;
            if (tileMapView != null) {
                resetScene(this.savedWorldX[0], this.savedWorldY[0], 1);
            }
            for (int i = 0; i < party.length; i++) {
                party[i].worldX = this.savedWorldX[i];
                party[i].worldY = this.savedWorldY[i];
                party[i].screenX = this.savedScreenX[i];
                party[i].screenY = this.savedScreenY[i];
                party[i].heading = (byte)this.savedHeading[i];
            }
        }
        sprites.addElement(party[1]);
        sprites.addElement(party[2]);
        if (flashImage == null) {
            flashImage = loadImage("/bj.png");
        }
        new Entity("/sji.png", "/sji.act", 0);
        this.screenState = 2;
    }
    /**
     * A duration of 0 keeps the box open for 40 frames. Lines wrap at the screen width less three
     * characters.
     */
    private static void showMessage(String text,int duration) {
        MessageBox box = new MessageBox();
        box.duration = duration;
        box.text = text;
        box.stepDivisor = 2;
        box.openHeight = 0;
        if (duration == 0) {
            box.duration = 40;
        }
        int width=screenWidth-(charWidth*3);
        box.messageLines = splitLines(text,width);
        // keep the width of the widest line
        for (int i = 0; i < box.messageLines.length; i++) {
            int w=measureText(box.messageLines[i]);
            if (w>box.maxLineWidth){
                box.maxLineWidth=w;
            }
        }
        scriptPaused = 1;
        MessageBox.queue.addElement(box);
    }
    /**
     * Kinds whose table column 1 is 1 count toward aliveCount. Such kinds are not spawned at all
     * once the event for currentMapId is marked "1".
     */
    private void addSprite(int kind, int x, int y, int heading) {
        if (Monster.table.readValue(kind, 1) == 1) {
            for (int i=0;i<mapEvents.size();i++){
                String[] event=null;
                if ((event=(String[])mapEvents.elementAt(i))!=null){
                    if (this.currentMapId == parseInt(event[1]) && this.eventStates[i].equals("1")){
                        return;
                    }
                }}
            this.aliveCount++;
        }
        Monster monster = new Monster(kind);
        monster.lastX = x;
        monster.worldX = x;
        monster.screenX = x;
        monster.lastY = y;
        monster.worldY = y;
        monster.screenY = y;
        monster.heading = (byte)heading;
        sprites.addElement(monster);
    }
    /**
     * group is stored as groupId, which removeSprites and updateSprite match when their own
     * matchMode is non-zero. A non-empty scriptName makes the sprite type 3, otherwise type 2.
     * Only the text before the first '|' of spriteName names the image and action files.
     */
    private static void addObjectSprite(String name, int x, int y, int heading, String spriteName,String scriptName,int group) {
        Monster monster = new Monster();
        monster.lastX = x;
        monster.worldX = x;
        monster.screenX = x;
        monster.lastY = y;
        monster.worldY = y;
        monster.screenY =y;
        monster.heading = (byte)heading;
        if (scriptName!=null && scriptName.length()>0){
            monster.type=3;
        }else {
            monster.type=2;
        }
        monster.kind=9999;
        monster.groupId=group;
        monster.displayName =name;
        monster.scriptName=scriptName;
        String[] parts=splitText(spriteName,9999,'|');
        monster.imagePath ="/"+parts[0]+".png";
        monster.actionPath ="/"+parts[0]+".act";
        monster.loadSprite(monster.imagePath, monster.actionPath,0);
        sprites.addElement(monster);
    }
    /**
     * kinds lists kinds joined by '+', and each enemy picks one at random. Only type 1 enemies
     * count toward aliveCount.
     */
    private void spawnEnemies(int count, String kinds) {
        int spawnX;
        String[] kindNames = splitText(kinds,100,'+');
        for (int i = 0; i < count; i++) {
            // Spawn points run across from 15 up to screenWidth - 30 pixels, and down from half
            // the screen height less 20 to the bottom. Both are offset by party[0]'s
            // worldX - screenX and worldY - screenY.
            spawnX = party[0].worldX - party[0].screenX + randomRange(15, screenWidth - 30);
            int spawnY = party[0].worldY - party[0].screenY + randomRange(screenHeight/2-20, screenHeight);
            // pick new positions until a free one is found
            while (isPixelBlocked(spawnX, spawnY)) {
                spawnX = party[0].worldX - party[0].screenX + randomRange(15, screenWidth - 30);
                spawnY = party[0].worldY - party[0].screenY + randomRange((screenHeight/2)-20, screenHeight);
            }
            // The upper bound of randomRange is exclusive, so every index is in range.
            int pick = randomRange(0, kindNames.length);
            String kindName = kindNames[pick];
            int kind = parseInt(kindName);
            Monster monster = new Monster(kind);
            monster.lastX = spawnX;
            monster.worldX = spawnX;
            monster.screenX = spawnX;
            monster.lastY = spawnY;
            monster.worldY = spawnY;
            monster.screenY = spawnY;
            if (monster.type == 1) {
                ++this.aliveCount;
            }
            sprites.addElement(monster);
        }
    }
    /**
     * Only the head of messageQueue is drawn.
     */
    private void paintMessage(Graphics g) {
        MenuPanel panel = null;
        Monster monster;
        if (this.messageQueue == null || this.messageQueue.size() == 0) {
            return;
        }
        if ((panel = (MenuPanel)this.messageQueue.elementAt(0)) != null) {
            int found=-1;
            int speakerKind = Monster.table.indexOf(panel.title);
            if (speakerKind==-1){
                speakerKind=-1;
            }else {
                for (int index=0;index<sprites.size();index++) {
                    Entity sprite = (Entity) sprites.elementAt(index);
                    if (sprite.team == 0) {
                        monster = (Monster) sprite;
                        if (monster.kind == speakerKind) {
                            break;
                        }
                    }
                }
                found=speakerKind;
            }
            drawWindow(g, 0, panel.y, panel.width, panel.height);
            // title box above the text window
            int titleY = panel.y - (fontHeight << 1);
            int titleWidth = measureText(panel.title) + (charWidth << 1);
            int titleHeight = fontHeight << 1;
            // A style above 6 with a speaker found in the monster table puts the title box at the
            // right edge; otherwise it sits at the left.
            if (panel.style > 6 && found != -1) {
                drawWindow(g, panel.width - titleWidth, titleY, titleWidth, titleHeight);
                drawOutlinedText(g, panel.title, panel.width - titleWidth + charWidth, panel.y - fontHeight - (fontHeight >> 1), 0x4aefff, panel.textColor);
            } else {
                drawWindow(g, 0, titleY, titleWidth, titleHeight);
                drawOutlinedText(g, panel.title, charWidth, panel.y - fontHeight - (fontHeight >> 1), 0x4aefff, panel.textColor);
            }
            // Two lines show at a time, and the second starts only once the first has finished.
            if (panel.topLine < panel.items.length - 1) {
                panel.items[panel.topLine].drawVisible(g, panel.padding, panel.y + panel.padding);
                if (panel.items[panel.topLine].finished) {
                    panel.items[panel.topLine + 1].drawVisible(g, panel.padding, panel.y + panel.padding + fontHeight);
                }
            } else if (panel.items.length == 1) {
                panel.items[panel.topLine].drawVisible(g, panel.padding, panel.y + panel.padding);
            }
            // Starts at 3 to skip the three party members at the front of sprites.
            for (int index = 3; index < sprites.size(); ++index) {
                Entity entity = (Entity) sprites.elementAt(index);
                if (entity.team == 0) {
                    monster = (Monster) entity;
                    monster.speechTimer = 0;
                }
            }
        }
    }
    /**
     * Null or empty input gives 0 and unparsable text gives -1, so a literal "-1" cannot be told
     * apart from bad input.
     */
    private static int parseInt(String text) {
        int value;
        if (text == null || text.equals("")) {
            value = 0;
            return value;
        }
        try {
            value = Integer.valueOf(text).intValue();
        }
        catch (Exception exception) {
            value = -1;
        }
        return value;
    }
    public static int absValue(int value) {
        return Math.abs(value);
    }
    public static String[] splitLines(String text, int maxWidth) {
        return splitText(text, maxWidth, '\n');
    }
    /**
     * A width of -1 means 9999 pixels, and 0 means the screen width less one character. Appending
     * the separator makes the last segment come out too, so "a,b" with ',' gives "a" and "b".
     */
    public static String[] splitText(String text, int maxWidth, char separator) {
        if (maxWidth == -1) {
            maxWidth = 9999;
        }
        if (maxWidth == 0) {
            maxWidth = screenWidth - charWidth;
        }
        int start = 0;
        int pos = 0;
        int lineWidth = 0;
        Vector segments = new Vector();
        text = text + separator;
        for (pos = 0; pos < text.length(); ++pos) {
            lineWidth += font.charWidth(text.charAt(pos));
            // A width break does not consume the character, so it starts the next segment; only
            // the separator itself is dropped.
            if (lineWidth >= maxWidth || text.charAt(pos) == separator || text.charAt(pos) == '\n') {
                segments.addElement(text.substring(start, pos));
                lineWidth = 0;
                start = pos;
                if (text.charAt(pos) != separator) continue;
                ++start;
            }
        }
        String[] lines = new String[segments.size()];
        for (pos = 0; pos < segments.size(); ++pos) {
            lines[pos] = (String)segments.elementAt(pos);
        }
        segments.removeAllElements();
        return lines;
    }
    /**
     * Returns a value from min up to but not including max, and 0 whenever max is 0 or equals min.
     */
    public static int randomRange(int min, int max) {                           //    随机数
        if (max == 0 || max - min == 0) {
            return 0;
        }
        return min + Math.abs(random.nextInt() % (max - min));
    }
    public static int measureText(String text) {
        if (text==null){
            return 0;
        }
        return font.stringWidth(text);
    }

    /**
     * Only type 1 sprites with no hp left are handled; all others return at once.
     */
    public final void onSpriteKilled(Monster monster) {
        if (monster == null) {
            return;
        }
        if (monster.hp > 0) {
            return;
        }
        if (monster.type != 1) {
            return;
        }
        monster.defeated = true;
        if (monster.heightOffset == 0) {
            monster.heightOffset = -10;
        }
        monster.stepDistance = 7;
        monster.gravity = 25;
        monster.jumpTick = 0;
        monster.jumpFrames = 5;
        monster.landFrames = 5;
        monster.aiState = 4;
        monster.setAnimation(monster.dirIndex + 6);

        // randomRange(1, 2) always gives 1, so exactly one drop is made.
        Projectile[] projectiles = new Projectile[randomRange(1, 2)];
        int index = 0;
        while (index < projectiles.length) {
            projectiles[index] = new Projectile("/arm", 0);
            projectiles[index].worldX = monster.worldX;
            projectiles[index].worldY = monster.worldY;
            projectiles[index].kind = 6;
            projectiles[index].setAnimation(randomRange(0, 8));
            sprites.addElement(projectiles[index]);
            ++index;
        }
        earnedExperience += monster.experience;

        --this.aliveCount;
        // When the last counted enemy dies, "sp" counts down: reaching 0 ends the game, and any
        // higher value reloads the current script. An "sp" already at 0 does neither.
        if (aliveCount <= 0) {
            int spCount;
            if ((spCount=getVariable("sp")) > 0) {
                setVariable("sp", --spCount);
                if (spCount == 0) {
                    gameOver=true;
                } else {
                    loadScript(currentScript);
                }
            }
            // The first event for currentMapId not marked "1" moves from "2" to "3", or from any
            // other state to "1", and kind 10 monsters are shown.
            for (int i=0;i<mapEvents.size();i++){
                String[] event;
                if ((event=(String[])mapEvents.elementAt(i))!=null){
                    int mapId=parseInt(event[1]);
                    if (currentMapId==mapId && !eventStates[i].equals("1")){
                        if (eventStates[i].equals("2")){
                            eventStates[i]="3";
                            event[2]="3";
                        }else {
                            eventStates[i] ="1";
                            event[2]="1";
                        }
                        mapEvents.setElementAt(event,i);
                        for (int spriteIndex=0;spriteIndex<sprites.size();spriteIndex++){
                            Entity sprite=(Entity)sprites.elementAt(spriteIndex);
                            Monster m;
                            if (sprite.team==0 && (m=(Monster)sprite).kind==10){
                                m.visible=true;
                            }
                        }
                        break;
                    }
                }
            }
        }
        // Kill progress counts only while the "ms" flag is 1 and the mission's questType is 1;
        // reaching killsRequired sets the flag to 2.
        if (activeQuests.size() > 0) {
            int[] quest = (int[])activeQuests.elementAt(0);
            ItemStats mission = new ItemStats(quest[0]);
            byte questState=(byte)getVariableFlag("ms");
            int kills = getVariable("ms");
            if (questState != 1) return;
            if (mission.questType == 1) {
                kills++;
                if (kills>= mission.killsRequired) {
                    setVariableFlag("ms", 2);
                }
                setVariable("ms", kills);
            }
        }
    }
    public final void showNotify() {
    }
    /**
     * State 29 is the paused state. Returning early when already in it keeps the saved state from
     * being overwritten with 29.
     */
    public final void hideNotify() {
        if (GameMidlet.instance.gameScreen == null) {
            return;
        }
        if (this.screenState == 29) {
            return;
        }
        // remember the state to return to
        stateBeforePause = this.screenState;
        this.screenState = 29;
        if (audio!=null){
            audio.stop();
        }
    }

    public final void moveActor(Monster monster, int dir, boolean checkBlocked) {
        if (checkBlocked && !GameScreen.canMove(monster, dir)) {
            return;
        }
        byte speed = monster.moveSpeed;
        // whether the map can still scroll by one step in this direction
        boolean canScroll = true;
        // Directions: 0 down, 1 up, 2 right, 3 left. Camera offsets stay at or below 0, and
        // scrolling stops within one step of either map edge.
        switch (dir) {
            case 0: {
                if (cameraY <= GameCanvas.screenHeight - mapRowCount * tileHeight + speed) {
                    canScroll = false;
                }
                break;
            }
            case 1: {
                if (cameraY + speed > 0) {
                    canScroll = false;
                }
                break;
            }
            case 2: {
                if (cameraX <= GameCanvas.screenWidth - mapColumnCount * tileWidth + speed) {
                    canScroll = false;
                }
                break;
            }
            case 3: {
                if (cameraX + speed > 0) {
                    canScroll = false;
                }
                break;
            }
        }
        if (canScroll) {
            Entity mapEntity = monster;
            boolean moveHero = false;
            switch (dir) {
                case 0: {
                    // Scrolling starts only once the hero crosses a dead zone: below two thirds of
                    // the height going down, above half going up, past three fifths of the width
                    // going right, before two fifths going left. For a width of 176 the horizontal
                    // limits are 105 and 70.
                    if (mapEntity.screenY > GameCanvas.screenHeight / 3 << 1) {
                        moveHero = true;
                    }
                    break;
                }
                case 1: {
                    if (mapEntity.screenY < GameCanvas.screenHeight / 2) {
                        moveHero = true;
                    }
                    break;
                }
                case 2: {
                    if (mapEntity.screenX > GameCanvas.screenWidth / 5 * 3) {
                        moveHero = true;
                    }
                    break;
                }
                case 3: {
                    if (mapEntity.screenX < GameCanvas.screenWidth / 5 << 1) {
                        moveHero = true;
                    }
                    break;
                }
            }
            if (moveHero) {
                // scroll the map instead of moving the hero on screen
                switch (dir) {
                    case 0: {
                        cameraY -= speed;
                        monster.worldY += speed;
                        if (this.tileMapView != null) {
                            this.tileMapView.scrollBy(0, speed);
                        }
                        break;
                    }
                    case 1: {
                        cameraY += speed;
                        monster.worldY -= speed;
                        if (this.tileMapView != null) {
                            this.tileMapView.scrollBy(0, -speed);
                        }
                        break;
                    }
                    case 2: {
                        cameraX -= speed;
                        monster.worldX += speed;
                        if (this.tileMapView != null) {
                            this.tileMapView.scrollBy(speed, 0);
                        }
                        break;
                    }
                    case 3: {
                        cameraX += speed;
                        monster.worldX -= speed;
                        if (this.tileMapView != null) {
                            this.tileMapView.scrollBy(-speed, 0);
                        }
                        break;
                    }
                }
                return;
            }
            monster.moveWithinBounds(dir);
            return;
        }
        monster.moveWithinBounds(dir);
    }

    /**
     * Four copies offset by one pixel form the outline; the fill is drawn last so it sits on top.
     */
    public static void drawOutlinedText(Graphics graphics, String text, int x, int y, int outlineColor, int fillColor) {
        if (text == null) return;
        graphics.setColor(outlineColor);
        graphics.drawString(text, x - 1, y, 0);
        graphics.drawString(text, x + 1, y, 0);
        graphics.drawString(text, x, y - 1, 0);
        graphics.drawString(text, x, y + 1, 0);
        graphics.setColor(fillColor);
        graphics.drawString(text, x, y, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Replaces every target with replacement; with an empty replacement this removes the
     * character. ("a{b", '{', "X") gives "aXb".
     */
    private static String replaceChar(String text, char target, String replacement) {
        Vector parts = new Vector();
        int start = 0;
        int tailStart = 0;
        for (int i = 0; i < text.length(); ++i) {
            if (text.charAt(i) == target) {
                String part = text.substring(start, i);
                parts.addElement(part + replacement);
                tailStart = start = i + 1;
            }
        }
        parts.addElement(text.substring(tailStart, text.length()));
        String result = "";
        int index = 0;
        while (index < parts.size()) {
            result = result + parts.elementAt(index);
            ++index;
        }
        parts.removeAllElements();
        return result;
    }

    private static int drawMarkupText(Graphics graphics, String text, int x, int y, int maxWidth) {
        // A width of zero or less falls back to 176 minus two character widths.
        if (maxWidth <= 0) {
            maxWidth = 176 - (GameCanvas.charWidth << 1);
        }
        Vector markers = new Vector();
        if (text == null) {
            return 0;
        }
        // Parsing runs only when the text differs from the previous call; cachedText, textChars
        // and charColors are static and shared by every caller.
        if (!cachedText.equals(text)) {
            cachedText = text;
            charColors = new int[(textChars = text.toCharArray()).length];
            for (int i = 0; i < charColors.length; ++i) {
                charColors[i] = -1;
            }
            // record every '{' and '}'; a digit right after '{' selects the colour and is masked with '#'
            for (int i = 0; i < textChars.length; ++i) {
                if (textChars[i] == markerChars[0] || textChars[i] == markerChars[1]) {
                    int colorIndex = -1;
                    int digit;
                    // A digit directly after '{' picks one of the ten markupColors and is
                    // overwritten with '#' so the strip pass removes it; a '{' without a digit
                    // falls back to markupColors[0].
                    if (textChars[i] == markerChars[0] && (digit = textChars[i + 1] - '0') >= 0 && digit <= 9) {
                        colorIndex = digit;
                        textChars[i + 1] = markerChars[2];
                    }
                    markers.addElement(new int[]{i, colorIndex});
                }
            }
            int digitCount = 0;
            // Markers are taken strictly in pairs, so every '{' must be closed by a '}' before the
            // next '{'.
            for (int i = 0; i < markers.size(); i += 2) {
                int[] open = (int[])markers.elementAt(i);
                int[] close = (int[])markers.elementAt(i + 1);
                int hasDigit = 0;
                if (open[1] >= 0 && open[1] <= 9) {
                    hasDigit = 1;
                    ++digitCount;
                }
                // positions of the coloured span once the marker characters are stripped
                int start = open[0] - i - digitCount + hasDigit;
                int end = start + close[0] - open[0] - 1 - hasDigit;
                for (int j = start; j < end; ++j) {
                    if (open[1] >= 0) {
                        charColors[j] = markupColors[open[1]];
                    } else {
                        charColors[j] = markupColors[0];
                    }
                }
            }
            String stripped = new String(textChars);
            // Every '{', '}' and '#' is removed, including any literal '#' in the text, so
            // charColors is indexed against the stripped characters.
            for (int i = 0; i < markerChars.length; ++i) {
                stripped = GameScreen.replaceChar(stripped, markerChars[i], "");
            }
            textChars = stripped.toCharArray();
        }
        int lineX = 0;
        int line = 0;
        for (int i = 0; i < textChars.length; ++i) {
            // A break happens before drawing once lineX exceeds the width limit, or on '\n', '\t'
            // or '\\'. The return value counts breaks, so single-line text returns 0.
            if (lineX > maxWidth || textChars[i] == '\n' || textChars[i] == '\t' || textChars[i] == '\\') {
                lineX = 0;
                ++line;
            }
            if (charColors[i] != -1) {
                graphics.setColor(charColors[i]);
                graphics.drawChar(textChars[i], x + lineX, y + line * GameCanvas.lineHeight, 0);
            } else {
                graphics.setColor(4388624);
                graphics.drawChar(textChars[i], x + lineX, y + line * GameCanvas.lineHeight, 0);
            }
            lineX += GameCanvas.font.charWidth(textChars[i]);
        }
        return line;
    }

    private void drawProgressBar(Graphics g, int current, int total, String label) {
        int barWidth = GameCanvas.screenWidth - 20;
        int width;
        // Width is clamped to the bar, so current above total still reads 100%. With a width of
        // 176, 30 of 60 gives 78 of 156, which is 50%.
        if ((width = current * barWidth / total) > barWidth) width = barWidth;
        int percent;
        // Reaching 100% starts the wipe, on every call that still shows 100%.
        if ((percent = width * 100 / barWidth) == 100) {
            startTransition(2, 2);
        }
        // The percentage is wrapped in braces so it is drawn in markupColors[0]; the text is
        // right-aligned on the bottom line.
        String statusText = label + "{ " + percent + "%}";
        GameScreen.drawMarkupText(g, statusText, GameCanvas.screenWidth - measureText(statusText), GameCanvas.screenHeight - GameCanvas.lineHeight, GameCanvas.screenWidth);
    }

    /**
     * Ids pack 30 per int word: id 65 is bit 5 of word 2. The XOR runs only while the bit is set,
     * so this call can only clear a flag; out-of-range ids are ignored.
     */
    private static void clearFlag(int id, int value) {
        if (id >= 0 && id < flagWords.length * 30) {
            int bitOffset = id % 30;
            int wordIndex = id / 30;
            if (getFlag(id) != 0) {
                flagWords[wordIndex] = flagWords[wordIndex] ^ 1 << bitOffset;    //解除id位置的标记
            }
        }
    }

    /**
     * Returns the masked bit (1 << bit, not 1) when set, 0 when clear, and -1 for an id outside
     * the packed range.
     */
    private static int getFlag(int id) {
        if (id >= 0 && id < flagWords.length * 30) {
            return flagWords[id / 30] & 1 << (id % 30);
        }
        return -1;
    }

    private void drawMap(Graphics graphics) {
        if (this.miniMapImage == null || backTiles == null || !this.miniMapShown) return;

        // The mini map is right-aligned on screen.
        int mapOriginX = GameCanvas.screenWidth - this.mapBlockCols * this.blockWidth;

        for (int row = 0; row < this.mapBlockRows; ++row) {
            for (int col = 0; col < this.mapBlockCols; ++col) {
                // Tile bytes store index+1, so 0 is empty; abs lets negative blocking tiles draw
                // normally. With a 64-pixel sheet and 8-pixel blocks, id 10 is sheet column 2, row
                // 1.
                int tileId = Math.abs(GameScreen.getBackTile(col, row, 0));
                tileId--;
                int srcCol = tileId % (this.miniMapImage.getWidth() / this.blockWidth);
                int srcRow = tileId / (this.miniMapImage.getWidth() / this.blockWidth);
                if (tileId >= 0) {
                    byte flip = GameScreen.getBackTile(col, row, 1);
                    GameScreen.drawTransformedImage(graphics, this.miniMapImage, srcCol * this.blockWidth, srcRow * this.blockHeight, this.blockWidth, this.blockHeight, col * this.blockWidth + mapOriginX, row * this.blockHeight, flip, true);
                }
            }
        }

        for (int i = 0; i < GameScreen.mapEvents.size(); ++i) {
            String[] event = (String[])GameScreen.mapEvents.elementAt(i);
            if (event == null) continue;

            int posId = GameScreen.parseInt(event[0]);
            int mapId = GameScreen.parseInt(event[1]);
            int eventType = GameScreen.parseInt(event[2]);
            int col = posId % this.mapBlockCols;
            int row = posId / this.mapBlockCols;

            if (eventType == 2 && this.bossMarkerImage != null) {
                graphics.drawImage(this.bossMarkerImage, col * this.blockWidth + mapOriginX - 3, row * this.blockHeight, 0);
            }
            // The active event's marker blinks, showing on one frame in five.
            if (this.currentMapId == mapId && this.cursorImage != null && frameCounter % 5 == 0) {
                graphics.drawImage(this.cursorImage, col * this.blockWidth + mapOriginX + 3, row * this.blockHeight, 0);
            }
        }
    }

    private void drawScene(Graphics graphics) {
        if (tileset == null || attrLayer == null) {
            return;
        }
        int startCol = tileWidth <= 0 ? 0 : Math.abs(cameraX) / tileWidth;
        int startRow = tileHeight <= 0 ? 0 : Math.abs(cameraY) / tileHeight;
        // One extra column is painted for a partly visible tile unless the map's right edge meets
        // the screen edge; rows always get one extra.
        int colCount = mapRowCount * tileWidth + cameraX == GameCanvas.screenWidth ? visibleColumns : visibleColumns + 1;
        int rowCount = visibleRows + 1;
        if (this.tileMapView != null) {
            int shakeOffsetX = 0;
            if (shaking) {
                // The shake offset flips sign on each shakeCount step.
                if (shakeCount % 2 == 0) {
                    shakeOffsetX = shakeAmount;
                } else {
                    shakeOffsetX = -shakeAmount;
                }
            }
            this.tileMapView.paint(graphics, 0, -shakeOffsetX);
            // Scroll state is copied back from the controller after painting.
            this.viewScrollX = this.tileMapView.scrollX;
            this.viewScrollY = this.tileMapView.scrollY;
            this.viewBufferOffsetX = this.tileMapView.bufferOffsetX;
            this.viewBufferOffsetY = this.tileMapView.bufferOffsetY;
        } else {
            int paintEndX = startCol + colCount;
            int paintEndY = startRow + rowCount;
            for (int row = startRow; row < paintEndY; ++row) {
                for (int col = startCol; col < paintEndX; ++col) {
                    int tileId = Math.abs(GameScreen.getFrontTile(col, row, 0));
                    tileId--;
                    int tileCol = tileId % (tileset.getWidth() / tileWidth);
                    int tileRow = tileId / (tileset.getWidth() / tileWidth);
                    if (tileId >= 0) {
                        byte flip = GameScreen.getFrontTile(col, row, 1);
                        GameScreen.drawTransformedImage(graphics, tileset, tileCol * tileWidth, tileRow * tileHeight, tileWidth, tileHeight, col * tileWidth + cameraX, row * tileHeight + cameraY, flip, true);
                    }
                }
            }
        }
        boolean hitEvent = false;
        int exitCount = 0;
        for (int idx = 0; idx < mapEvents.size(); ++idx) {
            String[] event = (String[]) mapEvents.elementAt(idx);
            if (event == null) continue;
            int mapId = parseInt(event[1]);
            // eventStates is parallel to mapEvents. State "3" ends the game at once; all events in
            // state "1" also end it, but a match on currentMapId breaks out before later events
            // are counted.
            if (this.eventStates[idx].equals("1")) {
                ++exitCount;
            }
            if (this.eventStates[idx].equals("3")) {
                gameOver = true;
                return;
            }
            if (exitCount != 0 && exitCount == mapEvents.size()) {
                gameOver = true;
                return;
            }
            if (this.currentMapId == mapId && this.eventStates[idx].equals("1")) {
                hitEvent = true;
                break;
            }
        }
        // While blocked, triggers are checked only after the active event reached state "1".
        if (!hitEvent && this.blocked) {
            return;
        }
        for (int idx = 0; idx < triggers.size(); ++idx) {
            String[] trigger = (String[]) triggers.elementAt(idx);
            int pos = parseInt(trigger[0]);
            int triggerX = pos % mapColumnCount * tileWidth + cameraX;
            int triggerY = pos / mapColumnCount * tileHeight + cameraY;
            int heroX = party[0].getDrawX() - party[0].width / 2;
            int heroY = party[0].getDrawY() - 10;
            // The trigger area is grown by 20 pixels, and the hero is probed with a half-tile box
            // near its draw position.
            if (GameScreen.rectsOverlap(triggerX, triggerY, tileWidth + 20, tileHeight + 20, heroX, heroY, tileWidth / 2, tileHeight / 2)) {
                GameScreen.triggerEntered[idx] = true;
                // A script starts only when none is running: with GameCanvas.keyFire set it loads
                // "/<name>.ms" immediately, otherwise showTriggerHint is set instead.
                if (scriptLines != null && scriptLines.size() == 0) {
                    if (GameCanvas.keyFire) {
                        this.showTriggerHint = false;
                        loadScript("/" + trigger[1] + ".ms");
                        return;
                    }
                    this.showTriggerHint = true;
                }
            }
            // the trigger is released only after leaving a wider area around it
            int margin = tileWidth / 2;
            if (GameScreen.triggerEntered[idx] && !GameScreen.rectsOverlap(triggerX - margin, triggerY - margin, tileWidth + (margin << 1), tileHeight + (margin << 1), heroX - margin, heroY - margin, tileWidth + (margin << 1), tileHeight + (margin << 1))) {
                GameScreen.triggerEntered[idx] = false;
            }
        }
    }

    /**
     * Coordinates outside the layer return 0, which isPixelBlocked treats as passable. layer 0
     * gives the tile id, layer 1 the flip byte; dataLayer must match attrLayer's shape.
     */
    private static byte getFrontTile(int x, int y, int layer) {
        if (GameScreen.attrLayer == null || y < 0 || y >= GameScreen.attrLayer.length) {
            return 0;
        }
        if (x < 0 || x >= GameScreen.attrLayer[0].length) {
            return 0;
        }
        switch (layer) {
            case 0: {
                return GameScreen.attrLayer[y][x];
            }
            case 1: {
                return GameScreen.dataLayer[y][x];
            }
        }
        return 0;
    }

    private static byte getBackTile(int x, int y, int layer) {
        if (y < 0 || y >= GameScreen.backTiles.length) {
            return 0;
        }
        if (x < 0 || x >= GameScreen.backTiles[0].length) {
            return 0;
        }
        switch (layer) {
            case 0: {
                return GameScreen.backTiles[y][x];
            }
            case 1: {
                return GameScreen.backTileFlags[y][x];
            }
        }
        return 0;
    }

    private static byte readSceneByte() {
        byte value = sceneMapData[sceneMapOffset];
        ++sceneMapOffset;
        return value;
    }

    /**
     * Reads a big-endian 16-bit value; bytes 0x01 0x2C give 300, and anything from 0x8000 up comes
     * back negative after the cast.
     */
    private static short readSceneShort() {
        int value = sceneMapData[sceneMapOffset] & 255;
        value <<= 8;
        value |= sceneMapData[sceneMapOffset + 1] & 255;
        sceneMapOffset += 2;
        return (short) value;
    }

    /**
     * Format is a 2-byte length followed by that many bytes decoded with the platform default
     * encoding. The cursor moves past the length even when decoding fails and null is returned.
     */
    private static String readSceneString() {
        int length = sceneMapData[sceneMapOffset] & 255;
        length <<= 8;
        length |= sceneMapData[sceneMapOffset + 1] & 255;
        int start = sceneMapOffset += 2;
        sceneMapOffset += length;
        String text = null;
        try {
            text = new String(sceneMapData, start, length);
        } catch (Exception exception) {}
        return text;
    }

    private byte readMapByte() {
        byte value = miniMapData[this.miniMapOffset];
        ++this.miniMapOffset;
        return value;
    }

    private short readMapShort() {
        int value = miniMapData[this.miniMapOffset] & 255;
        value <<= 8;
        value |= miniMapData[this.miniMapOffset + 1] & 255;
        this.miniMapOffset += 2;
        return (short) value;
    }

    private String readMapString() {
        int length = miniMapData[this.miniMapOffset] & 255;
        length <<= 8;
        length |= miniMapData[this.miniMapOffset + 1] & 255;
        this.miniMapOffset += 2;
        int start = this.miniMapOffset;
        this.miniMapOffset += length;
        String text = null;
        try {
            text = new String(miniMapData, start, length);
        } catch (Exception exception) {}
        return text;
    }

    /**
     * Strict test: rectangles that only share an edge do not overlap. (0,0,10,10) and (10,0,5,5)
     * give false here but true in rectsTouch.
     */
    private static boolean rectsOverlap(int x, int y, int width, int height, int otherX, int otherY, int otherWidth, int otherHeight) {
        if (otherY + otherHeight > y && otherY < y + height && otherX + otherWidth > x && otherX < x + width) return true;
        return false;
    }

    private void loadMap(String mapName, String imageName) {
        this.miniMapOffset = 0;
        if (this.eventStates != null) {
            int i = 0;
            while (i < this.eventStates.length) {
                this.eventStates[i] = null;
                ++i;
            }
            this.eventStates = null;
        }
        GameScreen.clearStages();
        this.miniMapImage = null;
        this.bossMarkerImage = null;
        this.cursorImage = null;
        String path = "/map" + mapName;
        this.miniMapImage = GameScreen.loadMapImage(imageName);
        this.bossMarkerImage = GameScreen.loadImage("/ltbos.png");
        this.cursorImage = GameScreen.loadImage("/ltnpc.png");
        try {
            // Map layout in read order: two shorts and a string that are skipped, row count,
            // column count, block width and height as signed bytes (so at most 127), rows*cols
            // tile ids, the same count of flip bytes, the event count, then one short plus one
            // string per event.
            if ((GameScreen.miniMapData = GameScreen.readResourceBytes(path)) != null) {
                this.readMapShort();
                this.readMapShort();
                this.readMapString();
                this.mapBlockRows = this.readMapShort();
                this.mapBlockCols = this.readMapShort();
                this.blockWidth = this.readMapByte();
                this.blockHeight = this.readMapByte();
                GameScreen.backTiles = new byte[this.mapBlockRows][this.mapBlockCols];
                GameScreen.backTileFlags = new byte[this.mapBlockRows][this.mapBlockCols];
                int row = 0;
                while (row < this.mapBlockRows) {
                    int col = 0;
                    while (col < this.mapBlockCols) {
                        GameScreen.backTiles[row][col] = this.readMapByte();
                        ++col;
                    }
                    ++row;
                }
                row = 0;
                while (row < this.mapBlockRows) {
                    int col = 0;
                    while (col < this.mapBlockCols) {
                        GameScreen.backTileFlags[row][col] = this.readMapByte();
                        ++col;
                    }
                    ++row;
                }
                short eventCount = this.readMapShort();
                // eventStates is nulled above, so on every load each event starts in state "0".
                if (this.eventStates == null) {
                    this.eventStates = new String[eventCount];
                    int i = 0;
                    while (i < this.eventStates.length) {
                        this.eventStates[i] = "0";
                        ++i;
                    }
                }
                int i = 0;
                while (i < eventCount) {
                    short position = this.readMapShort();
                    String mapId = this.readMapString();
                    // Event layout: [0] the map short, used as a row-major cell index; [1] the
                    // string, compared against currentMapId; [2] the state, mirrored in
                    // eventStates.
                    String[] event = new String[]{"" + position, "" + mapId, this.eventStates[i]};
                    mapEvents.addElement(event);
                    ++i;
                }
                i = 0;
                while (i < mapEvents.size()) {
                    String[] event;
                    int eventValue;
                    // an id below -1 marks an event that starts in state "2"
                    if (this.eventStates[i].equals("0") && (eventValue = GameScreen.parseInt((event = (String[])mapEvents.elementAt(i))[1])) < -1) {
                        int absValue = Math.abs(eventValue);
                        this.eventStates[i] = "2";
                        String[] updated = new String[]{event[0], "" + absValue, this.eventStates[i]};
                        mapEvents.setElementAt(updated, i);
                    }
                    ++i;
                }
                // The raw bytes are released once parsed; an exception leaves whatever was read so
                // far in place.
                GameScreen.miniMapData = null;
            }
        }
        catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    /**
     * A negative front tile id marks a blocked cell.
     */
    private static boolean isPixelBlocked(int x, int y) {
        if (getFrontTile(x / tileWidth, y / tileHeight, 0) < 0) return true;
        return false;
    }

    /**
     * Only the single point one step ahead of worldX/worldY is tested, not the sprite's full
     * extent.
     */
    public static boolean canMove(Monster entity, int dir) {
        boolean canMove = true;
        switch (dir) {
            case 0: {
                if (isPixelBlocked(entity.worldX, entity.worldY + entity.moveSpeed)) {
                    canMove = false;
                }
                break;
            }
            case 1: {
                if (isPixelBlocked(entity.worldX, entity.worldY - entity.moveSpeed)) {
                    canMove = false;
                }
                break;
            }
            case 2: {
                if (isPixelBlocked(entity.worldX + entity.moveSpeed, entity.worldY)) {
                    canMove = false;
                }
                break;
            }
            case 3: {
                if (isPixelBlocked(entity.worldX - entity.moveSpeed, entity.worldY)) {
                    canMove = false;
                }
                break;
            }
        }
        return canMove;
    }

    /**
     * Inclusive test: shared edges count as touching.
     */
    public static boolean rectsTouch(int x, int y, int width, int height, int otherX, int otherY, int otherWidth, int otherHeight) {
        byte apart = 1;
        if (otherY + otherHeight >= y && otherY <= y + height && otherX + otherWidth >= x && otherX <= x + width) {
            apart = 0;
        }
        return apart != 0 ? false : true;
    }

    public static void drawImage(Graphics graphics, Image image, int x, int y, int transform) {
        GameScreen.drawTransformedImage(graphics, image, 0, 0, image.getWidth(), image.getHeight(), x, y, transform, false);
    }
    /**
     * Per-frame step of the fade that script command 55 starts: it counts up to fadeTarget, then
     * ends and lets the script go on.
     */
    private void updateEntities() {
        if (this.fadeActive && ++this.fadeProgress >= this.fadeTarget) {
            this.fadeActive = false;
            this.fadeProgress = 0;
            scriptPaused = 0;
        }
        // Enemies on the scene take part in the enemy AI of run().
        for (int i = 1; i < sprites.size(); i++) {
            Entity e = (Entity) sprites.elementAt(i);
            if (e.team == 0 && ((Monster) e).type == 1) {
                ((Monster) e).moving = true;
            }
        }
    }

    /**
     * The in-game menu over the scene: the page of the chosen tab, then the tab bar.
     */
    private void drawGameMenu(Graphics g) {
        if (tabMenu != null && (screenState == 3 || screenState == GAME_STATE_PAUSE_MENU
                || (screenState >= GAME_STATE_SKILLS && screenState <= GAME_STATE_ITEM_DETAIL))) {
            this.drawCurrentPage(g);
            // The tab bar is highlighted while it has the keys; the item list, once chosen, over it.
            tabMenu.visible = screenState == 3;
            tabMenu.paint(g);
            if (itemListMenu != null && screenState >= GAME_STATE_ITEM_LIST) {
                itemListMenu.paint(g);
            }
        }
    }

    /**
     * The shop list and the panel of the selected item.
     */
    private void drawShop(Graphics g) {
        if (shopMenu != null && (screenState == 18 || screenState == GAME_STATE_BUY_CONFIRM)) {
            shopMenu.paint(g);
            this.paintItemPanel(g);
        }
    }

    /**
     * The dialogue panel at the head of the queue.
     */
    private void drawTopLayer(Graphics g) {
        this.paintMessage(g);
    }
}
