import java.util.Vector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen extends GameCanvas implements Runnable {
    static int scrollOffset = -10;
    private static String[] mainMenuItems = { "开始游戏", "继续游戏", "游戏帮助", "游戏关于", "退出游戏" };
    private static String[] tabNames = { "状态", "物品", "技能", "任务", "系统" };
    private static String[] pauseMenuItems = { "保存游戏", "游戏返回", "游戏帮助", "回主菜单" };
    private static Menu mainMenu;
    private static Menu bgLayer;
    private static Menu saveMenu;
    private static Menu aboutMenu2;
    private static Menu buyMenu;
    private static Menu bagMenu;
    private static ScrollList aboutPage;
    private static ScrollList actionButton;
    private static ScrollList activeDialog;
    private static Image[] spriteImages;
    private static Image fontImage;
    static Vector sprites = new Vector();
    private static Vector scriptLines = new Vector();
    private static Vector bulletList = new Vector();
    private static MapDataReader[] itemSlots = new MapDataReader[20];
    byte screenState;
    private byte defaultScreenState;
    static int frameCounter;
    static Monster[] party = new Monster[3];
    private static String currentMapName;
    private static int loadStep = 0;
    private static String lastErrorText;
    static boolean musicOn;
    private Entity auraSprite;
    private Entity mainMenuSprite;
    private Entity battle;
    private Image[] frameImages;
    private Image menuBackImage;
    private static boolean initialized;
    static byte dropChance;
    static boolean alertActive;
    static int idleTicks;
    static int moveSpeed = 5;
    private static byte actionCount;
    static boolean battleOver;
    private Image coinImage;
    static int maxCoins;
    static int currentLevel;
    private int fallTimer;
    private int expCount;
    private int stepCount;
    private int itemCount;
    int cursor;
    private int cameraX = 0;
    private int effectY = 0;
    private byte jumpDirection;
    private byte jumpPhase;
    private byte animFrame3;
    private byte jumpLimit = 15;
    private byte chargeLevel = 0;
    private Entity flyingSprite;
    private static byte mode = 0;
    private int selectedIndex2 = -1;
    private int screenWidth2 = GameCanvas.screenWidth;
    int lastEventId = -1;
    private int animFrame;
    private static Image bgImage;
    static boolean flashActive;
    static int bonusLevel;
    static int flashX;
    static int comboCount2;
    static boolean autoAdvance;
    static boolean debugMode;
    static byte fadeTimer;
    private boolean isWon;
    private int cameraOffsetX;
    private int cooldownTimer;
    private int spawnTimer;
    static boolean cheatEnabled;
    static int lastActionTick;
    private int loadProgress;
    private static char[] digitBuffer = "0".toCharArray();
    static int cameraX2;
    static int cameraY;
    private int rewardX;
    private int rewardY;
    private int rewardSpeed;
    static boolean gameOver;
    private int comboTimer;
    private boolean showBanner;
    private static boolean[] achievedFlags;
    private int dialogLine;
    private static Entity focusSprite;
    private int loadingTotal;
    private int loadingTick;
    private Entity hoverSprite;
    private int fillColor = -1;
    private int currentAnimFrame;
    private int rowHeight = GameCanvas.screenHeight / 7;
    private int rowCount;
    private int lineHeight2;
    private int lineCount;
    private Image overlayImage;
    private int renderMode;
    private Menu dialogMenu;
    private int lastSelectedIndex = -1;
    private static ScrollList activationDialog;
    private String confirmText;
    private int creditsOffset;
    private String dialogText;
    private boolean dialogActive;
    private boolean dialogReversing;
    private int comboMultiplier = 0;
    private int bonusTimer = 0;
    private boolean dialogDone;

    /**
     * Paints one frame and also advances most per-frame timers and animations, so each call moves
     * the game forward by one tick. The branch taken depends on screenState. Any exception thrown
     * while painting is caught at the end, so a failing frame does not stop later frames.
     */
    public final void paint(final Graphics g) {
        try {
            g.setFont(GameCanvas.font);
            // When renderMode is 1 the screen is not cleared, and states 1 and the scene states
            // return early, so the previous frame's pixels stay visible.
            if (this.renderMode != 1) {
                g.setColor(0);
                g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
            }
            switch (this.screenState) {
                case 0: {
                    g.setColor(16777215);
                    g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                    // Splash: the current logo is centred on white. A null entry is skipped, but
                    // the array itself must be set before this state is shown.
                    if (this.frameImages[this.cooldownTimer] != null) {
                        g.drawImage(this.frameImages[this.cooldownTimer], (GameCanvas.screenWidth - this.frameImages[this.cooldownTimer].getWidth()) / 2, (GameCanvas.screenHeight - this.frameImages[this.cooldownTimer].getHeight()) / 2, 0);
                    }
                    ++this.spawnTimer;
                    // Each logo is shown for 19 frames before moving to the next. The counter
                    // resets only after an advance, so only the last logo lets spawnTimer reach
                    // 20. With three logos that is 19 + 19 + 20 frames.
                    if (this.spawnTimer % 19 == 0 && this.cooldownTimer < this.frameImages.length - 1) {
                        ++this.cooldownTimer;
                        this.spawnTimer = 0;
                    }
                    if (this.spawnTimer >= 20) {
                        // The logo images are dropped before the main menu is built so they are
                        // not held while the menu loads.
                        for (int int1 = 0; int1 < this.frameImages.length; ++int1) {
                            this.frameImages[int1] = null;
                        }
                        this.buildMainMenu();
                        break;
                    }
                    break;
                }
                case 1: {
                    if (this.renderMode == 1) {
                        break;
                    }
                    if (this.menuBackImage != null) {
                        g.drawImage(this.menuBackImage, GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2, 3);
                    }
                    // The menu and its pointer sprite are drawn only once the menu exists and
                    // isWon is set. The sprite frame follows the selected row. Until then the
                    // prompt text below is drawn instead.
                    if (GameScreen.mainMenu != null && this.isWon) {
                        GameScreen.mainMenu.paint(g);
                        this.mainMenuSprite.setFrame(GameScreen.mainMenu.selected);
                        this.mainMenuSprite.advance();
                        this.mainMenuSprite.draw(g, GameCanvas.screenWidth / 2, GameCanvas.screenHeight);
                        break;
                    }
                    final String string = ".";
                    // cameraOffsetX steps every second frame and wraps to 0 once it passes twice
                    // the text length. The letter whose index equals the counter is drawn half a
                    // font height higher, which makes a wave run along the text.
                    if (this.cameraOffsetX < (string.length() << 1) - 2) {
                        for (int int1 = 0; int1 < string.length(); ++int1) {
                            if (this.cameraOffsetX == int1) {
                                this.drawOutlinedText(g, new StringBuffer().append(string.charAt(int1)).append("").toString(), (GameCanvas.screenWidth - this.stringWidth2(string)) / 2 + GameCanvas.charWidth * int1,
                                        GameCanvas.screenHeight - (GameCanvas.fontHeight << 1) - GameCanvas.fontHeight / 2, 16711935, 0);
                            } else {
                                this.drawOutlinedText(g, new StringBuffer().append(string.charAt(int1)).append("").toString(), (GameCanvas.screenWidth - this.stringWidth2(string)) / 2 + GameCanvas.charWidth * int1,
                                        GameCanvas.screenHeight - (GameCanvas.fontHeight << 1), 16711935, 0);
                            }
                        }
                    }
                    if (GameScreen.frameCounter % 2 == 0) {
                        ++this.cameraOffsetX;
                    }
                    if (this.cameraOffsetX > string.length() << 1) {
                        this.cameraOffsetX = 0;
                        break;
                    }
                    break;
                }
                case 9: {
                    if (GameScreen.focusSprite != null) {
                        final Entity entity = GameScreen.focusSprite;
                        final Graphics graphics = g;
                        // The focus sprite is drawn at its own stored position using dialogLine as
                        // its frame, and the party leader is drawn over it.
                        entity.setFrame(this.dialogLine);
                        entity.draw(graphics, entity.x, entity.y);
                        GameScreen.party[0].paint(g);
                        break;
                    }
                    break;
                }
                case 2:
                case 3:
                case 4:
                case 8:
                case 10:
                case 12:
                case 13:
                case 14:
                case 16:
                case 18:
                case 19:
                case 20:
                case 21: {
                    if (this.renderMode == 1) {
                        break;
                    }
                    // Update pass, run before anything is drawn. A monster with a pending wait
                    // (idleTime2) or phase counter is updated only on the frame that counter runs
                    // out. Otherwise it is updated every frame.
                    for (int i = 0; i < GameScreen.sprites.size(); ++i) {
                        final Entity entity2;
                        if ((entity2 = (Entity) GameScreen.sprites.elementAt(i)).type == 0) {
                            final Monster monster;
                            if ((monster = (Monster) entity2).idleTime2 != 0 || monster.phase != 0) {
                                if (monster.idleTime2 != 0) {
                                    ++monster.idleTime;
                                }
                                if (monster.idleTime > monster.idleTime2) {
                                    monster.idleTime = 0;
                                    monster.idleTime2 = 0;
                                    monster.update();
                                }
                                if (monster.phase != 0) {
                                    ++monster.lastPhase;
                                }
                                if (monster.lastPhase > monster.phase) {
                                    monster.lastPhase = 0;
                                    monster.phase = 0;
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
                            final Projectile projectile;
                            if (null != (projectile = (Projectile) entity2)) {
                                projectile.update();
                                if (projectile.expired) {
                                    projectile.frames = null;
                                    // An expired projectile drops its frames before removal so its
                                    // images are not kept by this entry.
                                    GameScreen.sprites.removeElementAt(i--);
                                }
                            }
                        }
                    }
                    final Graphics g2 = g;
                    this.drawScene(g2);
                    final Graphics graphics = g2;
                    // Screen flash: the screen alternates black and white, one frame each, while
                    // fadeTimer counts down. Starting at 5, that gives white, black, white, black,
                    // white, and then the flash ends.
                    if (GameScreen.debugMode) {
                        if (GameScreen.fadeTimer % 2 == 0) {
                            graphics.setColor(0);
                        } else {
                            graphics.setColor(16777215);
                        }
                        graphics.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                        if (--GameScreen.fadeTimer <= 0) {
                            GameScreen.debugMode = false;
                        }
                    }
                    // Collect the sprites near the view together with their depth (y)
                    final int[] array3 = new int[GameScreen.sprites.size()];
                    // Both arrays are sized to the whole list, but only the first int3 entries are
                    // filled and used.
                    final int[] array4 = new int[GameScreen.sprites.size()];
                    int int3 = 0;
                    for (int int4 = 0; int4 < GameScreen.sprites.size(); ++int4) {
                        final Entity entity3;
                        if ((entity3 = (Entity) GameScreen.sprites.elementAt(int4)).type == 0) {
                            final Monster monster = (Monster) entity3;
                            // Monsters are culled against the view grown by 40 px left and right
                            // and 80 px above and below. cameraX2 and cameraY are added to world
                            // coordinates when drawing, so their magnitude is taken as the view's
                            // world edge. Projectiles are never culled.
                            if (monster.worldX + monster.tileSize + 40 > Math.abs(GameScreen.cameraX2) && monster.worldY + monster.tileHeightPx + 80 > Math.abs(GameScreen.cameraY) && monster.worldX < Math.abs(
                                    GameScreen.cameraX2) + GameCanvas.screenWidth + 40 && monster.worldY < Math.abs(GameScreen.cameraY) + GameCanvas.screenHeight + 80) {
                                array3[int3] = monster.worldY;
                                array4[int3++] = int4;
                            }
                        } else {
                            final Projectile projectile;
                            array3[int3] = (projectile = (Projectile) entity3).posY;
                            array4[int3++] = int4;
                        }
                    }
                    // Selection sort by depth, deepest first
                    for (int int4 = 0; int4 < int3 - 1; ++int4) {
                        int i = array3[int4];
                        int idx = array4[int4];
                        int int5 = int4;
                        for (int int6 = int4 + 1; int6 < int3; ++int6) {
                            if (array3[int6] > i) {
                                i = array3[int6];
                                idx = array4[int6];
                                int5 = int6;
                            }
                        }
                        array3[int5] = array3[int4];
                        array3[int4] = i;
                        array4[int5] = array4[int4];
                        array4[int4] = idx;
                    }
                    // The sort leaves the largest y first, so walking backwards draws the smallest
                    // y first. For ys 30, 10, 20 the draw order is 10, 20, 30, and lower sprites
                    // cover higher ones.
                    for (int int4 = int3 - 1; int4 >= 0; --int4) {
                        // An index that is no longer inside the list is skipped rather than read.
                        if (array4[int4] < GameScreen.sprites.size()) {
                            final Entity entity2;
                            if ((entity2 = (Entity) GameScreen.sprites.elementAt(array4[int4])).type == 0) {
                                final Monster monster = (Monster) entity2;
                                if (monster.layer == -1) {
                                    monster.render(graphics);
                                }
                            } else {
                                final Projectile projectile;
                                if ((projectile = (Projectile) entity2).layer == -1) {
                                    projectile.paint(graphics);
                                }
                            }
                        }
                    }
                    // The three passes draw layer -1, then 0, then 1. Any sprite on a higher layer
                    // covers every sprite on a lower one, whatever its depth. Depth order holds
                    // only within a layer, and other layer values are not drawn here.
                    for (int int4 = int3 - 1; int4 >= 0; --int4) {
                        if (array4[int4] < GameScreen.sprites.size()) {
                            final Entity entity2;
                            if ((entity2 = (Entity) GameScreen.sprites.elementAt(array4[int4])).type == 0) {
                                final Monster monster = (Monster) entity2;
                                if (monster.layer == 0) {
                                    monster.render(graphics);
                                }
                            } else {
                                final Projectile projectile;
                                if ((projectile = (Projectile) entity2).layer == 0) {
                                    projectile.paint(graphics);
                                }
                            }
                        }
                    }
                    for (int int4 = int3 - 1; int4 >= 0; --int4) {
                        if (array4[int4] < GameScreen.sprites.size()) {
                            final Entity entity2;
                            if ((entity2 = (Entity) GameScreen.sprites.elementAt(array4[int4])).type == 0) {
                                final Monster monster = (Monster) entity2;
                                if (monster.layer == 1) {
                                    monster.render(graphics);
                                }
                            } else {
                                final Projectile projectile;
                                if ((projectile = (Projectile) entity2).layer == 1) {
                                    projectile.paint(graphics);
                                }
                            }
                        }
                    }
                    final Graphics g3 = g;
                    final GameScreen g4 = this;
                    // Mode 1 plays the intro animation once at the effect position. When it
                    // reaches frameEnd the sprite is dropped and mode moves to 2.
                    if (GameScreen.mode == 1) {
                        g4.flyingSprite.setFrame(0);
                        g4.flyingSprite.advance();
                        g4.flyingSprite.draw(g3, g4.cameraX + GameScreen.cameraX2, g4.effectY + GameScreen.cameraY);
                        if (g4.flyingSprite.frameIndex == g4.flyingSprite.frameEnd) {
                            g4.flyingSprite.frames = null;
                            g4.flyingSprite = null;
                            GameScreen.mode = 2;
                        }
                    } else {
                        // Mode 2 lasts exactly one frame. It loads the second sprite and sets its
                        // start to the world point at the screen's horizontal centre, three
                        // quarters of the way down, relative to the leader. Then it moves to mode
                        // 3, which runs from the next block onward.
                        if (GameScreen.mode == 2) {
                            GameScreen.mode = 3;
                            g4.flyingSprite = new Entity("/long.png", "/long.act", 1);
                            g4.chargeLevel = 0;
                            g4.jumpPhase = 0;
                            g4.cameraX = GameScreen.party[0].worldX - GameScreen.party[0].x + GameCanvas.screenWidth / 2;
                            g4.effectY = GameScreen.party[0].worldY - GameScreen.party[0].y + GameCanvas.screenHeight / 4 * 3;
                            g4.jumpDirection = GameScreen.party[0].dirIndex;
                        }
                        if (g4.flyingSprite != null) {
                            // The frame index is the direction (0 or 1) plus the phase (0 or 12),
                            // so each phase has one frame set per facing.
                            g4.flyingSprite.setFrame(g4.jumpDirection + g4.jumpPhase);
                            g4.flyingSprite.advance();
                            g4.flyingSprite.draw(g3, g4.cameraX + GameScreen.cameraX2, g4.effectY + GameScreen.cameraY);
                            switch (g4.jumpPhase) {
                                case 0: {
                                    // Approach phase. The sprite moves 7 px per frame towards a
                                    // point 100 px left of the leader when the leader's dirIndex
                                    // is 0, and 100 px right otherwise. On arrival it snaps
                                    // exactly to that point and switches to phase 12.
                                    g4.flyingSprite.frameEnd = 0;
                                    if (GameScreen.party[0].dirIndex == 0) {
                                        if (GameScreen.party[0].worldX - g4.cameraX >= 100) {
                                            g4.cameraX += 7;
                                            if (GameScreen.party[0].worldX - g4.cameraX <= 100) {
                                                g4.jumpDirection = 0;
                                                g4.jumpPhase = 12;
                                                g4.flyingSprite.frameEnd = 100;
                                                g4.cameraX = GameScreen.party[0].worldX - 100;
                                            }
                                        } else {
                                            g4.cameraX -= 7;
                                            if (g4.cameraX - GameScreen.party[0].worldX <= -100) {
                                                g4.jumpDirection = 0;
                                                g4.jumpPhase = 12;
                                                g4.flyingSprite.frameEnd = 100;
                                                g4.cameraX = GameScreen.party[0].worldX - 100;
                                            }
                                        }
                                    } else if (g4.cameraX - GameScreen.party[0].worldX >= 100) {
                                        g4.cameraX -= 7;
                                        if (g4.cameraX - GameScreen.party[0].worldX <= 100) {
                                            g4.jumpDirection = 1;
                                            g4.jumpPhase = 12;
                                            g4.flyingSprite.frameEnd = 100;
                                            g4.cameraX = GameScreen.party[0].worldX + 100;
                                        }
                                    } else {
                                        g4.cameraX += 7;
                                        if (g4.cameraX - GameScreen.party[0].worldX >= 100) {
                                            g4.jumpDirection = 1;
                                            g4.jumpPhase = 12;
                                            g4.flyingSprite.frameEnd = 100;
                                            g4.cameraX = GameScreen.party[0].worldX + 100;
                                        }
                                    }
                                    // Vertical follow moves 7 px per frame but stops within 10 px
                                    // of the leader's worldY. This stops it jittering around the
                                    // target.
                                    if (g4.effectY > GameScreen.party[0].worldY) {
                                        if (g4.effectY - GameScreen.party[0].worldY > 10) {
                                            g4.effectY -= 7;
                                        }
                                        break;
                                    }
                                    if (GameScreen.party[0].worldY - g4.effectY > 10) {
                                        g4.effectY += 7;
                                    }
                                    break;
                                }
                                case 12: {
                                    // Attack phase. It counts only on frames where the animation
                                    // has reached frameEnd. A projectile is spawned on every even
                                    // count, 30 px ahead of the sprite in its facing and 150 px
                                    // above it, on layer 1, so it is drawn over the scene.
                                    if (g4.flyingSprite.frameIndex == g4.flyingSprite.frameEnd) {
                                        if (g4.animFrame3 % 2 == 0) {
                                            final Projectile projectile2 = new Projectile("/huo", 0);
                                            if (g4.jumpDirection == 0) {
                                                projectile2.posX = g4.cameraX + 30;
                                            } else {
                                                projectile2.posX = g4.cameraX - 30;
                                            }
                                            projectile2.posY = g4.effectY - 150;
                                            projectile2.speed = randomRange(10, 20);
                                            projectile2.direction = g4.jumpDirection;
                                            projectile2.dirty = 1;
                                            projectile2.layer = 1;
                                            projectile2.reset(0);
                                            GameScreen.sprites.addElement(projectile2);
                                        }
                                        ++g4.animFrame3;
                                        // A round ends when animFrame3 passes jumpLimit. With the
                                        // default 15, a round has 16 counts and 8 projectiles. The
                                        // sprite then re-approaches. After the sixth round
                                        // chargeLevel exceeds 5, and the sprite is released and
                                        // mode returns to 0.
                                        if (g4.animFrame3 > g4.jumpLimit) {
                                            ++g4.chargeLevel;
                                            if (g4.chargeLevel > 5) {
                                                GameScreen.mode = 0;
                                                g4.flyingSprite.frames = null;
                                                g4.flyingSprite = null;
                                            }
                                            g4.animFrame3 = 0;
                                            g4.jumpPhase = 0;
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
                    final Graphics g5 = g;
                    if (GameScreen.flashActive && GameScreen.bgImage != null) {
                        // bgImage is drawn only on even values while bonusLevel counts down, so it
                        // blinks. flashX and comboCount2 give its position.
                        if (GameScreen.bonusLevel % 2 == 0) {
                            g5.drawImage(GameScreen.bgImage, GameScreen.flashX, GameScreen.comboCount2, 0);
                        }
                        if (--GameScreen.bonusLevel <= 0) {
                            GameScreen.flashActive = false;
                        }
                    }
                    final Graphics g6 = g;
                    final GameScreen g7 = this;
                    g7.drawHud(g6);
                    g7.drawUnitBars(g6);
                    final Graphics g8 = g;
                    final GameScreen g9 = this;
                    // Letterbox bars. rowCount is the current bar height, capped at rowHeight
                    // (screenHeight / 7, so 45 px on a 320 px screen). lineCount 0 opens the bars
                    // by lineHeight2 per frame and 1 closes them. Closing below 0 ends the effect.
                    if (g9.currentAnimFrame == 1) {
                        final int screenWidth5 = GameCanvas.screenWidth;
                        final int rowCount = g9.rowCount;
                        final int int7 = 0;
                        if (g9.overlayImage != null) {
                            // The top copy of the overlay is shifted up so that only its bottom
                            // rowCount pixels show.
                            drawImage(g8, g9.overlayImage, int7, int7 - g9.overlayImage.getHeight() + g9.rowCount, 0);
                            drawImage(g8, g9.overlayImage, int7, int7 + GameCanvas.screenHeight - g9.rowCount, 1);
                        } else {
                            g8.fillRect(int7, int7, screenWidth5, rowCount);
                            g8.fillRect(int7, int7 + GameCanvas.screenHeight - g9.rowCount, screenWidth5, g9.rowHeight);
                        }
                        if (g9.lineCount == 0) {
                            g9.rowCount += g9.lineHeight2;
                        }
                        if (g9.lineCount == 1) {
                            g9.rowCount -= g9.lineHeight2;
                        }
                        if (g9.rowCount > g9.rowHeight) {
                            g9.rowCount = g9.rowHeight;
                        }
                        if (g9.rowCount < 0) {
                            g9.rowCount = 0;
                            g9.currentAnimFrame = 0;
                        }
                    }
                    this.updateNearestActor();
                    final Graphics g10 = g;
                    final GameScreen g11 = this;
                    // While fillColor is not -1, the whole scene drawn so far is covered with that
                    // colour.
                    if (g11.fillColor != -1) {
                        g10.setColor(g11.fillColor);
                        g10.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                    }
                    final GameScreen g12 = this;
                    // This sequence runs only while the leader's aiState is not 16. Finishing it
                    // sets aiState to 16, so it cannot restart until something else changes that
                    // state.
                    if (g12.lastEventId != -1 && GameScreen.party[0].aiState != 16) {
                        if (g12.selectedIndex2 == -1) {
                            g12.selectedIndex2 = 10;
                        }
                        switch (g12.lastEventId) {
                            case 1: {
                                g12.fillColor = 0;
                                g12.screenWidth2 -= g12.selectedIndex2;
                                if (g12.selectedIndex2 > 0) {
                                    g12.selectedIndex2 -= 25;
                                }
                                if (g12.screenWidth2 <= GameCanvas.screenWidth - ((Image) null).getWidth()) {
                                    g12.screenWidth2 = GameCanvas.screenWidth - ((Image) null).getWidth();
                                    g12.selectedIndex2 = 5;
                                    GameScreen.debugMode = true;
                                    GameScreen.fadeTimer = 5;
                                    g12.lastEventId = 2;
                                    break;
                                }
                                break;
                            }
                            case 2: {
                                g12.fillColor = -1;
                                // Waits for the black and white flash started in the previous step
                                // to finish before continuing.
                                if (GameScreen.fadeTimer <= 0) {
                                    g12.lastEventId = 3;
                                    break;
                                }
                                break;
                            }
                            case 3: {
                                // The step doubles every frame, so the width grows by 5, 10, 20,
                                // 40 and so on until it reaches the full screen width.
                                g12.screenWidth2 += g12.selectedIndex2;
                                g12.selectedIndex2 <<= 1;
                                if (g12.screenWidth2 >= GameCanvas.screenWidth) {
                                    g12.selectedIndex2 = -1;
                                    g12.screenWidth2 = GameCanvas.screenWidth;
                                    g12.lastEventId = -1;
                                    GameScreen.battleOver = false;
                                    GameScreen.cheatEnabled = true;
                                    GameScreen.party[0].aiState = 16;
                                    GameScreen.party[0].frameIndex = 0;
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
                    this.drawEffects(g);
                    this.drawMap(g);
                    this.drawSnow(g);
                    this.drawWipe(g);
                    if (this.showBanner && this.auraSprite != null) {
                        this.auraSprite.setFrame(0);
                        // The aura is drawn at the top of the leader's tile, 10 px lower than that
                        // top edge.
                        this.auraSprite.draw(g, GameScreen.party[0].getDrawX(), GameScreen.party[0].getDrawY() - GameScreen.party[0].tileHeightPx + 10);
                        this.auraSprite.advance();
                        int int8 = 0;
                        for (int int9 = 0; int9 < GameScreen.achievedFlags.length; ++int9) {
                            if (!GameScreen.achievedFlags[int9]) {
                                ++int8;
                            }
                            if (int8 == GameScreen.achievedFlags.length - 1) {
                                this.showBanner = false;
                            }
                        }
                    }
                    // Open menus are drawn in this order, so the dialog menu sits on top of the
                    // bag menu, which sits on top of the other menu.
                    if (GameScreen.aboutMenu2 != null) {
                        GameScreen.aboutMenu2.paint(g);
                    }
                    if (GameScreen.bagMenu != null) {
                        GameScreen.bagMenu.paint(g);
                    }
                    if (this.dialogMenu != null) {
                        this.dialogMenu.paint(g);
                    }
                    final Graphics g15 = g;
                    // Map name banner. loadStep is the number of frames left to show it. The panel
                    // is the name's width plus one character of margin on each side, placed at the
                    // top right and two font heights tall.
                    if (GameScreen.loadStep > 0) {
                        --GameScreen.loadStep;
                        final int n5 = this.stringWidth2(GameScreen.currentMapName) + (GameCanvas.charWidth << 1);
                        final int n6 = GameCanvas.fontHeight << 1;
                        drawPanel(g15, GameCanvas.screenWidth - n5, 0, n5, n6, 0);
                        g15.setColor(16711935);
                        g15.drawString(GameScreen.currentMapName, GameCanvas.screenWidth - n5 + GameCanvas.charWidth, GameCanvas.fontHeight / 2, 0);
                    }
                    final Graphics g16 = g;
                    final GameScreen g17 = this;
                    if (GameScreen.gameOver) {
                        // The results panel and its coin image are created on the first game-over
                        // frame only. Later frames reuse them until the results are dismissed.
                        if (g17.battle == null) {
                            g17.battle = new Entity("/gameMenu.png", "/gameMenu.act", 1);
                            g17.battle.frameEnd = 100;
                            g17.rewardX = GameCanvas.screenWidth;
                            g17.rewardY = GameCanvas.screenHeight / 2;
                            g17.rewardSpeed = GameCanvas.screenWidth / 4;
                            g17.comboTimer = 0;
                        }
                        if (g17.coinImage == null) {
                            g17.coinImage = loadImage("/sr.png");
                        }
                        ++g17.comboTimer;
                        if (g17.battle != null) {
                            // The panel slides in from the right while its speed halves each
                            // frame. With a 240 px screen the speed runs 60, 30, 15, 7, 3, 1, 0,
                            // and the panel comes to rest at x 124.
                            g17.rewardX -= g17.rewardSpeed;
                            if (g17.rewardSpeed > 0) {
                                g17.rewardSpeed /= 2;
                            }
                            if (g17.rewardX < GameCanvas.screenWidth / 2) {
                                g17.rewardX = GameCanvas.screenWidth / 2;
                                g17.rewardSpeed = 0;
                            }
                            final Region region = g17.battle.getRegion(32);
                            final Region region2 = g17.battle.getRegion(34);
                            final Region region3 = g17.battle.getRegion(35);
                            final Region region4 = g17.battle.getRegion(36);
                            final Region region5 = g17.battle.getRegion(37);
                            final Region region6 = g17.battle.getRegion(31);
                            g17.battle.setFrame(0);
                            g17.battle.draw(g16, g17.rewardX, g17.rewardY);
                            ++g17.fallTimer;
                            if (g17.fallTimer > 0) {
                                g17.fallTimer = 0;
                            }
                            drawDigits(g16, GameScreen.fontImage, new StringBuffer().append("").append(g17.fallTimer).toString(), region.x + region.width + 10 + g17.rewardX, region.y + g17.rewardY, 10, 0);
                            ++g17.expCount;
                            if (g17.expCount > 0) {
                                g17.expCount = 0;
                            }
                            drawDigits(g16, GameScreen.fontImage, new StringBuffer().append("").append(g17.expCount).toString(), region2.x + region2.width + 10 + g17.rewardX, region2.y + g17.rewardY, 10, 0);
                            // stepCount and itemCount count up by one per frame to maxCoins and
                            // cursor. This gives the totals a tally effect.
                            ++g17.stepCount;
                            if (g17.stepCount > GameScreen.maxCoins) {
                                g17.stepCount = GameScreen.maxCoins;
                            }
                            drawDigits(g16, GameScreen.fontImage, new StringBuffer().append("").append(g17.stepCount).toString(), region3.x + region3.width + 10 + g17.rewardX, region3.y + g17.rewardY, 10, 0);
                            if (g17.coinImage != null) {
                                g16.drawImage(g17.coinImage, region4.x + region4.width + g17.rewardX, region4.y + g17.rewardY - 5, 0);
                            }
                            ++g17.itemCount;
                            if (g17.itemCount > g17.cursor) {
                                g17.itemCount = g17.cursor;
                            }
                            final String string2 = new StringBuffer().append("").append(g17.itemCount).toString();
                            // The item total is right-aligned so that it ends at region6.x,
                            // allowing 10 px per digit.
                            drawDigits(g16, GameScreen.fontImage, string2, region6.x + g17.rewardX - string2.length() * 10, region5.y + region5.height + g17.rewardY, 10, 0);
                            // Results can close only while GameCanvas.fastMode is set and more
                            // than 10 frames have passed. If the tallies are unfinished, this
                            // frame jumps them to their final values, so the next qualifying frame
                            // closes the panel.
                            if (GameCanvas.fastMode && g17.comboTimer > 10) {
                                if (g17.fallTimer == 0 && g17.expCount == 0 && g17.stepCount == GameScreen.maxCoins && g17.itemCount == g17.cursor) {
                                    GameScreen.gameOver = false;
                                    // Closing adds cursor to the leader's level and frees the
                                    // panel. It revives the leader if spawnRange is 0 or below,
                                    // then reloads the main map and replays the script named by
                                    // lastErrorText.
                                    GameScreen.party[0].level += g17.cursor;
                                    g17.battle.release();
                                    g17.battle = null;
                                    g17.coinImage = null;
                                    g17.fallTimer = 0;
                                    g17.expCount = 0;
                                    g17.stepCount = 0;
                                    g17.itemCount = 0;
                                    g17.cursor = 0;
                                    if (GameScreen.party[0].spawnRange <= 0) {
                                        GameScreen.party[0].spawnRange = 1;
                                        GameScreen.party[0].spawnX = 1;
                                        GameScreen.party[0].aiState = 0;
                                    }
                                    this.loadMap("/mainmap.map", "/lit.png");
                                    this.loadScript(GameScreen.lastErrorText);
                                } else {
                                    g17.fallTimer = 0;
                                    g17.expCount = 0;
                                    g17.stepCount = GameScreen.maxCoins;
                                    g17.itemCount = g17.cursor;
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
                    int n9 = 0;
                    // The progress total is the last script line index, or lastSelectedIndex when
                    // that has been set. Nothing is drawn while the script list is empty.
                    if (GameScreen.bulletList != null && GameScreen.scriptLines.size() > 0) {
                        n9 = GameScreen.scriptLines.size() - 1;
                        if (this.lastSelectedIndex != -1) {
                            n9 = this.lastSelectedIndex;
                        }
                        this.drawProgressBar(g, this.loadProgress, n9, "加载资源中:");
                        break;
                    }
                    break;
                }
                case 6: {
                    GameScreen.aboutPage.paint(g);
                    break;
                }
                case 7: {
                    drawPanel(g, 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight, 1);
                    final String string3 = "音乐: ";
                    String string4;
                    if (GameScreen.musicOn) {
                        string4 = new StringBuffer().append(string3).append("{开}").toString();
                    } else {
                        string4 = new StringBuffer().append(string3).append("{关}").toString();
                    }
                    drawMarkupText(g, string4, (GameCanvas.screenWidth - this.stringWidth2(string4)) / 2, GameCanvas.screenHeight / 2, 0);
                    break;
                }
                case 25: {
                    g.setColor(0);
                    g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                    final GameScreen g18 = this;
                    final int textLines = g18.drawMarkupText(g, g18.confirmText, GameCanvas.charWidth << 1, GameCanvas.screenHeight - g18.creditsOffset, GameCanvas.screenWidth - GameCanvas.charWidth * 5);
                    // Credits start at the bottom and rise 2 px per frame, or 5 px in fastMode.
                    // They end once every wrapped line has scrolled above the top, and the screen
                    // then returns to defaultScreenState.
                    if (GameCanvas.fastMode) {
                        g18.creditsOffset += 5;
                    } else {
                        g18.creditsOffset += 2;
                    }
                    if (g18.creditsOffset > GameCanvas.screenHeight + textLines * GameCanvas.lineHeight) {
                        GameScreen.lastActionTick = 0;
                        this.screenState = this.defaultScreenState;
                        break;
                    }
                    break;
                }
                case 11: {
                    g.setColor(0);
                    g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                    // The empty bar is painted on the first frame. resetState only runs on the
                    // second, so at least one frame of the loading screen is shown before it.
                    // loadingTick has to be 0 when this state is entered.
                    if (this.loadingTick == 1) {
                        this.screenState = 5;
                        this.resetState(this.loadingTotal);
                    }
                    ++this.loadingTick;
                    this.drawProgressBar(g, 0, 100, "加载资源中:");
                    break;
                }
                case 15: {
                    final Graphics g23 = g;
                    final GameScreen g24 = this;
                    g23.setColor(0);
                    g23.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                    // dialogDone takes effect on the frame after the band has closed, so the last
                    // closing frame is still drawn.
                    if (g24.dialogDone) {
                        g24.screenState = g24.defaultScreenState;
                        GameScreen.lastActionTick = 0;
                    }
                    final int n15 = GameCanvas.screenWidth - GameCanvas.charWidth * 3;
                    // The text is re-wrapped every frame to the screen width minus three
                    // characters.
                    final String[] array5 = splitText(g24.dialogText, n15, '\n');
                    if (g24.dialogActive) {
                        // The text scroll counter advances even while the band is opening, so the
                        // first lines may already be partly scrolled when they appear.
                        g24.bonusTimer += 2;
                        if (g24.dialogReversing) {
                            g24.comboMultiplier -= 3;
                            if (g24.comboMultiplier < 0) {
                                g24.dialogDone = true;
                                g24.dialogActive = false;
                            }
                        } else {
                            g24.comboMultiplier += 3;
                        }
                        // The band is three times comboMultiplier tall and grows by 3 per frame.
                        // It is clamped at two font heights, which is 24 for a 12 px font, giving
                        // a 72 px band. Text is drawn only at that full size, so nothing is drawn
                        // while the band is closing.
                        final int n17 = (GameCanvas.screenHeight >> 1) - g24.comboMultiplier - 20;
                        g23.setColor(16777215);
                        g23.fillRect(-1, n17, GameCanvas.screenWidth + 2, g24.comboMultiplier * 3);
                        // The clip keeps the scrolling lines inside the band's inner area.
                        g23.setClip(0, n17 + 3, GameCanvas.screenWidth, g24.comboMultiplier * 3 - 5);
                        if (g24.comboMultiplier > GameCanvas.fontHeight << 1) {
                            g24.comboMultiplier = GameCanvas.fontHeight << 1;
                            g23.setColor(16776960);
                            int j2 = 0;
                            while (j2 < array5.length) {
                                final int stringWidth = GameCanvas.font.stringWidth(array5[j2]);
                                drawOutlinedText(g23, array5[j2], GameCanvas.screenWidth - stringWidth >> 1, n17 + (g24.comboMultiplier
                                        << 2) - GameCanvas.fontHeight + (GameCanvas.fontHeight + 2) * j2 - g24.bonusTimer, 16575715, 5310036);
                                ++j2;
                            }
                            // Once the last line has scrolled past the band, the band starts to
                            // close at 3 per frame. When it goes below 0 the dialog is marked
                            // done.
                            if (g24.bonusTimer >= g24.comboMultiplier * 3 + (GameCanvas.fontHeight + 2) * array5.length) {
                                g24.dialogReversing = true;
                            }
                        }
                    }
                    // The clip is reset so that the skip label and everything painted later are
                    // not limited to the band.
                    g23.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                    if (!g24.dialogDone) {
                        g23.drawString("跳过", GameCanvas.screenWidth - (GameCanvas.charWidth + 2 << 1),
                                GameCanvas.screenHeight - GameCanvas.fontHeight - GameCanvas.fontHeight / 2, 0);
                        break;
                    }
                    break;
                }
                case 17: {
                    if (GameScreen.actionButton != null) {
                        GameScreen.actionButton.paint(g);
                        break;
                    }
                    break;
                }
                case 22: {
                    if (GameScreen.activationDialog != null) {
                        GameScreen.activationDialog.paint(g);
                        break;
                    }
                    break;
                }
                case 29: {
                    g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                    g.setColor(0);
                    g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                    g.setColor(16777215);
                    final String string8 = ".";
                    g.drawString(string8, (GameCanvas.screenWidth - GameCanvas.font.stringWidth(string8)) / 2, GameCanvas.screenHeight / 2, 0);
                    break;
                }
                case -1: {
                    final String string9 = "是否声音？";
                    g.setColor(16777215);
                    g.drawString(string9, (GameCanvas.screenWidth - this.stringWidth2(string9)) / 2, GameCanvas.screenHeight / 2, 0);
                    g.drawString("是", 5, GameCanvas.screenHeight - GameCanvas.fontHeight - 5, 0);
                    final String string10 = "默认否";
                    g.drawString(string10, (GameCanvas.screenWidth - this.stringWidth2(string10)) / 2,
                            GameCanvas.screenHeight - GameCanvas.fontHeight - 5, 0);
                    g.drawString("否", GameCanvas.screenWidth - GameCanvas.charWidth - 5,
                            GameCanvas.screenHeight - GameCanvas.fontHeight - 5, 0);
                    break;
                }
                default:
                    break;
            }
            // Only the message at the head of the queue is painted. It is drawn after the state's
            // own content, so it appears on top.
            if (MessageBox.queue.size() > 0) {
                final MessageBox messageBox = (MessageBox) MessageBox.queue.elementAt(0);
                messageBox.paint(g);
            }
            if (GameScreen.party[0] != null) {
                g.setColor(16711680);
            }
            // These layers and the hover sprite are painted last, above every state and the
            // message box.
            this.drawOverlay(g);
            this.drawTopLayer(g);
            final Graphics g26 = g;
            final GameScreen g27 = this;
            if (g27.hoverSprite != null) {
                g27.hoverSprite.draw(g26, GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2);
            }
            if (!GameScreen.autoAdvance) {}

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
}
