/*
 * Runs one game actor per instance. The row constructor fills its stats, sprite paths and body
 * size from the shared DataTable. update() runs one frame of its state machine, finishAnimation()
 * decides what happens when an animation runs past its last frame, and render() draws the shadow,
 * sprite, speech bubble and effect while also stepping the actor along any waypoint path. Hits
 * flow from checkPlayerHit, the enemy branch of aiState 7 and the contact objects of types 6 and 7
 * into receiveHit, which puts the target into aiState 2; update() then plays out the hurt,
 * knockback, launch, bounce and lying states 2 to 6. Much of the state lives in GameScreen statics
 * (sprites, camera offsets, comboStage, spinPhase, divePhase, rage), so these methods depend on
 * GameScreen keeping those values current.
 */
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Actor used for the player, enemies and scenery pieces. The type field selects the behaviour in
 * update(): types 0 and 1 run the aiState machine, types 6 and 7 are contact objects, and other
 * types only play their heading animation. GameScreen.sprites.elementAt(0) is always treated as
 * the player.
 */
public final class Monster
        extends Entity {
    /**
     * Must be assigned before the int constructor runs, because that constructor reads it at once.
     * Columns 0 to 5 and 8 to 10 of a row give kind, type, hp, mp, attack, defense, experience,
     * contactEffect and speed. The kind then indexes table.table rows 0 to 2 for the display name,
     * the data row and the script name.
     */
    static DataTable table;
    /**
     * Entries are int[6] records added by checkPlayerHit: {hp % 150, damage, hp / 150, 255, 255,
     * 255}.
     */
    Vector hpBarSegments = new Vector();
    Vector trail;
    /**
     * Each entry is an int[] whose first two values are tile coordinates. render() multiplies them
     * by the tile size and walks towards them in list order, one step per render call.
     */
    Vector waypoints = new Vector();
    int equippedItemId;
    int groupId = -1;
    /**
     * Kind 0 gets special handling here: running speed 13, pendingAction handling, movement
     * through GameScreen.moveActor and the autoAdvance reset. Kinds below 3 also get a trail and
     * the facing-based tryMove branch.
     */
    int kind;
    /**
     * In combat this is the hit-point pool. Hits subtract from it, and reaching 0 or less triggers
     * death handling. maxHp is the maximum it is refilled to.
     */
    int hp;
    int maxHp;
    int mp;
    int maxMp;
    int attackPower;
    int defense;
    int criticalChance;
    int level;
    int experience;
    int walkStepX;
    int walkStepY;
    /**
     * For type 0 a positive walkTicks keeps the walking state in update() just as a held direction
     * key does. No code in this class counts it down.
     */
    int walkTicks;
    int walkHeading;
    int chestFlag;
    int chestKeyItemId = -1;
    String chestRewards;
    /**
     * The 16x16 defaults are overwritten by the constructor with the size of the first frame's
     * body box.
     */
    int width = 16;
    int height = 16;
    /**
     * checkPlayerHit clears hpBarShown for targets whose bar is marked faded. A damaging hit sets
     * hpBarShown and clears hpBarFaded again.
     */
    boolean hpBarFaded;
    boolean hpBarShown;
    int pixelX;
    int pixelY;
    int hitboxWidth;
    int hitboxHeight;
    int velocityX;
    int velocityY;
    int mapX;
    int mapY;
    int targetX;
    int targetY;
    int waitTime;
    /**
     * getDrawX and getDrawY add these offsets to the camera-relative world position.
     */
    private byte drawOffsetX = 8;
    private byte drawOffsetY = 10;
    /**
     * Besides the shadow size, bodyWidth and bodyHeight form the player's contact box for
     * /eldi.png objects in update().
     */
    private byte bodyWidth = 10;
    private byte bodyHeight = 6;
    byte direction;
    byte facing;
    /**
     * Reaction chosen by receiveHit and entered when the hurt state ends: 3 is knockback, 4 is
     * launch. finishAnimation sets it to -1 on return to idle.
     */
    private byte actionType;
    /**
     * Type 0 and 1 actors dispatch on this in update(). States 2 to 6 form the hit reaction chain
     * (hurt, knockback, launch, bounce, lying), and the higher values are attack or special
     * states.
     */
    byte aiState;
    /**
     * Per-step distance for stepMove and moveWithinBounds. Running and pendingAction 2 change it
     * temporarily, and baseSpeed holds the value it is restored to.
     */
    byte moveSpeed;
    byte baseSpeed;
    /**
     * Values 0 to 3 follow the direction numbering of opposite(). For types 0 and 1, turnAround
     * derives dirIndex from the horizontal values 2 and 3. Other types use heading directly as the
     * animation index.
     */
    byte heading;
    byte savedHeading;
    /**
     * 0 or 1. Added to each state's animation base so that every state has a pair of animations,
     * one per horizontal facing.
     */
    byte dirIndex;
    byte type;
    /**
     * -1 means no pending swap. Any other value replaces type, with savedHeading replacing
     * heading, when a non-type-0/1 actor ends an animation loop.
     */
    byte savedType = -1;
    /**
     * Copied into the player's pendingAction when the player touches this object's active box.
     * update() handles 2 for kind 0, and 1 triggers a knockback in the contact code itself.
     */
    private byte contactEffect;
    boolean isDead;
    boolean keepSpeed;
    boolean visible = true;
    /**
     * Latch for aiState 14. Once set, the animation is no longer pinned to frame 0. Nothing in
     * this class sets it back to false.
     */
    private boolean triggered;
    boolean defeated;
    String displayName;
    private String dataRow;
    String imagePath;
    String actionPath;
    String scriptName;
    /**
     * Type 6 arming delay. activationTicks counts up while activationDelay is non-zero, and the
     * object switches to heading 1 once the count passes the delay.
     */
    private int activationDelay;
    private int activationTicks;
    byte flags;
    int shadowWidth = 20;
    int score;
    /**
     * Written by contact objects from their contactEffect. For kind 0, update() consumes value 2.
     */
    private byte pendingAction;
    /**
     * Set by resetAttackState on the attacker (2, or 3 for the last combo stage). Its ticks
     * counter is reset alongside it.
     */
    byte attackPause = 0;
    byte attackPauseTicks;
    byte hurtPause = 0;
    byte hurtPauseTicks;
    private byte maxHurtTicks = 0;
    /**
     * Counts up in aiState 2 and is compared against maxHurtTicks. For types 6 and 7 it counts
     * down after a hit instead, and both uses flip a ±2 px shake on its parity.
     */
    private byte hurtTicks = 0;
    /**
     * Either 2 or 3, set by receiveHit and used as the push direction in knockback and launch. The
     * actor's heading is set to its opposite, so it faces the attacker.
     */
    private byte knockbackDirection;
    /**
     * Distance passed to tryMove. Several states halve it every frame so the movement eases out.
     */
    byte stepDistance;
    private byte knockbackFrames = 5;
    private byte knockbackTicks;
    /**
     * The attacker's type from the last hit, or -1 once cleared. For types 6 and 7 a value other
     * than -1 means the shake is still running.
     */
    private int hitSource;
    private int attackType;
    private int attackFrame;
    /**
     * Per-frame change applied to heightOffset. While rising it is halved down to 1, and while
     * falling it is doubled.
     */
    int gravity;
    int jumpFrames = 2;
    int jumpTick;
    private int landCounter;
    /**
     * Vertical lift above the ground. Negative values are in the air, and 0 is standing. It is
     * added to draw positions and to hitbox tests.
     */
    int heightOffset;
    int landFrames = 5;
    private int lyingTicks;
    private int recoverTimer;
    boolean isAttacking;
    /**
     * One box shared by every Monster. Each user sets it to null and refills it from its own
     * getAttackBox before testing, so a value left over from another actor is never read.
     */
    private static Region sharedHitbox;
    private String speechText;
    int speechTimer;
    private int speechX;
    private int speechY;
    /**
     * Shared sprite drawn for every actor whose hasEffect is set, at the actor's draw position
     * plus effectX and effectY.
     */
    static Entity effectSprite;
    boolean hasEffect;
    int effectIndex;
    // Enemy AI, follower trail and hit-bar state kept for GameScreen.run, chasePlayer and drawUnitBars.
    int aiTimer, aiInterval, wandering, wanderTimer, verticalDir, chasePhase, chaseTimer, idleCount, idleLimit, distanceX, distanceY, displayTicks;
    byte aiMode, horizontalDir;
    boolean moving, catchingUp;
    int effectX;
    int effectY;
    /**
     * Index into waypoints of the tile currently being approached. It wraps to 0 after the last
     * entry.
     */
    private int waypointIndex;

    public Monster() {
    }

    /**
     * Builds an actor from one table row. It loads its sprite from the paths derived from the data
     * row, applies per-kind and per-image setup, and finally sizes width and height from the first
     * frame's hitbox.
     */
    public Monster(int row) {
        this.kind = table.readValue(row, 0);
        this.type = (byte) table.readValue(row, 1);
        this.hp = table.readValue(row, 2);
        this.mp = table.readValue(row, 3);
        this.attackPower = table.readValue(row, 4);
        this.defense = table.readValue(row, 5);
        this.experience = table.readValue(row, 8);
        this.contactEffect = (byte) table.readValue(row, 9);
        this.moveSpeed = (byte) table.readValue(row, 10);
        // Stored so that running or a pendingAction slowdown can be undone later.
        this.baseSpeed = this.moveSpeed;

        this.displayName = table.table[0][this.kind];
        this.dataRow = table.table[1][this.kind];
        this.scriptName = table.table[2][this.kind];
        // maxMp and maxHp start as copies, so later changes to mp or hp still leave the maxima
        // available.
        this.maxMp = this.mp;
        this.maxHp = this.hp;
        // The first '|'-separated field of the data row names both resources. For example, a row
        // starting "abc|" loads "/abc.png" and "/abc.act".
        String[] pathParts = GameScreen.splitText(this.dataRow, 9999, '|');
        this.imagePath = "/" + pathParts[0] + ".png";
        this.actionPath = "/" + pathParts[0] + ".act";
        loadSprite(this.imagePath, this.actionPath, 0);


        // Only kinds below 3 get a follower trail. Any code touching trail on other kinds sees
        // null. A criticalChance of 20 gives these kinds a 20% critical-hit roll in checkPlayerHit.
        if (this.kind < 3) {
            this.criticalChance = 20;
            this.trail = new Vector();
        } else if (this.type == 6 || this.type == 7) {
            if (this.imagePath.equals("/eldi.png")) {
                this.layer = -1;
            }
            if (this.imagePath.equals("/elshi.png")) {
                this.visible = false;
            }
        } else {

            // These two images start in aiState 14, which pins their animation until the player
            // touches their attack box.
            if (this.imagePath.equals("/npc3.png")) {
                this.aiState = 14;
            }


            if (this.imagePath.equals("/npc2.png")) {
                this.aiState = 14;
            }
        }

        // Must run after loadSprite, because actionData.frames[0] only exists once the sprite is
        // loaded.
        this.width = this.actionData.frames[0].hitbox.width;
        this.height = this.actionData.frames[0].hitbox.height;
    }

    /**
     * Only vertical moves are supported: 0 subtracts amount from Y and 1 adds it. Any other
     * direction leaves the position unchanged. World and screen coordinates move together so the
     * two stay in step.
     */
    public final void shiftPosition(int direction, int amount) {
        switch (direction) {
            case 0:
                this.worldY -= amount;
                this.screenY -= amount;
                return;
            case 1:
                this.worldY += amount;
                this.screenY += amount;
        }
    }

    /**
     * Moves by moveSpeed without any bounds check. 0 is -Y, 1 is +Y, 2 is -X and 3 is +X. For
     * example, moveSpeed 4 with direction 3 adds 4 to worldX and screenX.
     */
    public final void stepMove(int direction) {
        int speed = this.moveSpeed;

        switch (direction) {
            case 0:
                this.worldY -= speed;
                this.screenY -= speed;
                break;
            case 1:
                this.worldY += speed;
                this.screenY += speed;
                break;
            case 2:
                this.worldX -= speed;
                this.screenX -= speed;
                break;
            case 3:
                this.worldX += speed;
                this.screenX += speed;
        }
    }

    /**
     * Picks screen bounds and moves through moveClamped. When drawing is not direct and
     * screenState is 2, the allowed X range narrows by 25 px on the left and 30 px on the right.
     * On a 240 px wide screen, for example, screenX must then stay between 25 and 210 before a
     * move.
     */
    public final void moveWithinBounds(int direction) {
        int minX, minY;

        minX = 0;
        minY = 0;

        int maxX, maxY;

        if (GameScreen.directDrawing || GameMidlet.instance.gameScreen.screenState != 2) {
            maxX = GameCanvas.screenWidth;
            maxY = GameCanvas.screenHeight;
        } else {
            maxX = GameCanvas.screenWidth - 30;
            maxY = GameCanvas.screenHeight;
            minX = 25;
        }

        this.moveClamped(direction, this.moveSpeed, minX, minY, maxX, maxY);
    }

    /**
     * In this method 0 moves +Y, 1 moves -Y, 2 moves +X and 3 moves -X. A positive move happens
     * only if it keeps the screen coordinate below the maximum minus speed. A negative move only
     * requires the coordinate to be above the minimum, so it can end up to speed - 1 px below it,
     * for example 27 - 4 = 23 with a minimum of 25.
     */
    private void moveClamped(int direction, int speed, int minX, int minY, int maxX, int maxY) {
        switch (direction) {
            case 0:
                if (this.screenY < maxY - speed) {
                    this.screenY += speed;
                    this.worldY += speed;
                }
                break;
            case 1:
                if (this.screenY > minY) {
                    this.screenY -= speed;
                    this.worldY -= speed;
                }
                break;
            case 2:
                if (this.screenX < maxX - speed) {
                    this.screenX += speed;
                    this.worldX += speed;
                }
                break;
            case 3:
                if (this.screenX > minX) {
                    this.screenX -= speed;
                    this.worldX -= speed;
                }
                break;
        }
    }

    /**
     * Tests the move in world coordinates against the visible area derived from the camera
     * offsets. For example, with cameraX -100 and a 240 px screen, a rightward move needs worldX +
     * distance < 340. Direction 3 only needs to stay right of world X 0. Any other direction
     * returns false.
     */
    public final boolean canMove(int direction, int distance) {
        switch (direction) {
            case 0:
                return this.worldY + distance < GameScreen.absValue(GameScreen.cameraY) + GameCanvas.screenHeight;
            case 2:
                return this.worldX + distance < GameCanvas.screenWidth + GameScreen.absValue(GameScreen.cameraX);
            case 3:
                return this.worldX - distance > 0;
        }
        return false;
    }

    /**
     * Converts the world position to screen pixels by adding the camera offset and the fixed draw
     * offset. heightOffset is added separately by render.
     */
    public final int getDrawX() {
        return this.worldX + GameScreen.cameraX + this.drawOffsetX;
    }

    public final int getDrawY() {
        return this.worldY + GameScreen.cameraY + this.drawOffsetY;
    }

    /**
     * Swaps 0 with 1 and 2 with 3. Any other value is returned unchanged.
     */
    public static byte opposite(int direction) {
        switch (direction) {
            case 0:
                return 1;
            case 1:
                return 0;
            case 2:
                return 3;
            case 3:
                return 2;
        }
        return (byte) direction;
    }

    /**
     * Its useful effect is the dirIndex update: heading 2 gives 0 and heading 3 gives 1. Vertical
     * headings leave dirIndex as it was, so the actor keeps its last horizontal facing. Both calls
     * in this class ignore the returned value.
     */
    public final byte turnAround() {
        switch (this.heading) {
            case 0:
                return 1;
            case 1:
                return 0;
            case 2:
                this.dirIndex = 0;
                return 3;
            case 3:
                this.dirIndex = 1;
                return 2;
        }
        return this.heading;
    }

    /**
     * Tests whether any sub-frame of one of this actor's animations reaches the target. The
     * animation index is dirIndex + frameOffset, falling back to 0 when out of range. Actors more
     * than 10 px apart in worldY never hit. Mode 0 returns on the first overlap, while other modes
     * scan every sub-frame and give the same true/false answer.
     */
    public final boolean checkHit(int frameOffset, Monster target, int mode) {
        if (animations == null) {
            return false;
        }

        turnAround();

        int actionIndex = dirIndex + frameOffset;
        if (actionIndex < 0 || actionIndex >= animations.length) {
            actionIndex = 0;
        }

        if (Math.abs(this.worldY - target.worldY) > 10) {
            return false;
        }

        boolean hit = false;
        for (int step = 0, stepCount = animations[actionIndex].indices.length; step < stepCount; step++) {
            int subFrameIndex = animations[actionIndex].indices[step];
            // A frame whose attack box fields add up to zero is treated as having no attack box
            // and is skipped.
            if ((frames[subFrameIndex].attackBox.x + frames[subFrameIndex].attackBox.y + frames[subFrameIndex].attackBox.width + frames[subFrameIndex].attackBox.height) != 0) {
                int ax = frames[subFrameIndex].attackBox.x + this.worldX + GameScreen.cameraX;
                int ay = frames[subFrameIndex].attackBox.y + this.worldY + GameScreen.cameraY;
                short aw = frames[subFrameIndex].attackBox.width;
                short ah = frames[subFrameIndex].attackBox.height;
                Region targetBox = target.getHitbox();
                if (null != targetBox) {
                    int bx = targetBox.x + target.worldX + GameScreen.cameraX;
                    // Only the target's box is lifted by its heightOffset. The attacker's box uses
                    // its ground position.
                    int by = targetBox.y + target.worldY + GameScreen.cameraY + target.heightOffset;
                    short bw = targetBox.width;
                    short bh = targetBox.height;
                    if (GameScreen.rectsTouch(bx, by, bw, bh, ax, ay, aw, ah)) {
                        if (mode == 0) {
                            return true;
                        }
                        hit = true;
                    }
                }
            }
        }
        return hit;
    }


    /**
     * The bubble always shows for 100 drawSpeech calls. x and y are world coordinates, and
     * drawSpeech adds the camera offset each time it draws.
     */
    public final void showSpeech(String message, int duration, int x, int y) {
        this.speechText = message;
        this.speechTimer = 100;
        this.speechX = x;
        this.speechY = y;
    }

    /**
     * Draws the speech bubble while speechTimer is positive and counts it down by one per call. It
     * wraps the text, measures the widest line, places a nine-slice box beside the speaker's point
     * and draws a pointer tail.
     */
    public final void drawSpeech(Graphics graphics) {
        if (this.speechTimer > 0) {
            int pointerX = this.speechX + GameScreen.cameraX;
            int pointerY = this.speechY + GameScreen.cameraY;

            // The two panel images are shared with MenuPanel and loaded only the first time a
            // bubble needs them. If bk1 fails to load, the frameImage calls below have no image to
            // measure.
            if (MenuPanel.cornerImage == null) {
                MenuPanel.cornerImage = GameScreen.loadImageOrNull("/bk0.png");
            }
            if (MenuPanel.frameImage == null) {
                MenuPanel.frameImage = GameScreen.loadImageOrNull("/bk1.png");
            }

            // Each line takes the font height plus 3 px of spacing, and wrapping leaves 50 px of
            // the screen width unused.
            int lineHeight = GameCanvas.fontHeight + 3;
            int wrapWidth = GameCanvas.screenWidth - 50;
            int boxLeft = 0;
            int boxTop = 0;
            int maxLineWidth = 0;
            int isFlipped = 0;

            String[] lines = GameScreen.splitLines(this.speechText, wrapWidth);
            int totalHeight = lines.length * lineHeight;

            // The width is summed per character because splitLines returns strings only. The
            // widest line then sets the box width for all lines.
            for (int i = 0; i < lines.length; i++) {
                int lineWidth = 0;
                for (int j = 0; j < lines[i].length(); j++) {
                    // The box is sized with this font, so it must match the font used to draw
                    // the text.
                    lineWidth += Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL).charWidth(lines[i].charAt(j));
                }
                if (maxLineWidth < lineWidth) {
                    maxLineWidth = lineWidth;
                }
            }

            // There are three placements. By default the box ends at the tail, so it sits left of
            // the pointer. If it would cross the right edge, it is pushed in with a 5 px margin
            // and the tail moves to the edge. If it would start left of 0, it is centred when too
            // wide, or else starts 5 px left of the pointer. Example: pointerX 100, tail width 12,
            // text 80 wide gives boxLeft 32.
            if (pointerX + MenuPanel.frameImage.getWidth() - maxLineWidth > 0) {
                boxLeft = pointerX + MenuPanel.frameImage.getWidth() - maxLineWidth;
                if (boxLeft + maxLineWidth > GameCanvas.screenWidth) {
                    boxLeft = GameCanvas.screenWidth - maxLineWidth - 5;
                    pointerX = GameCanvas.screenWidth - MenuPanel.frameImage.getWidth();
                }
            } else if (pointerX + maxLineWidth > GameCanvas.screenWidth) {
                boxLeft = (GameCanvas.screenWidth - maxLineWidth) / 2;
            } else {
                boxLeft = pointerX - 5;
            }

            // not enough room above the speaker: put the bubble below it
            if ((boxTop = pointerY - (totalHeight + MenuPanel.frameImage.getHeight())) < 0) {
                boxTop = pointerY + MenuPanel.frameImage.getHeight() - 3;
                isFlipped = 1;
            }

            // Adds 5 px of padding on each side of the widest line, matching the text inset used
            // when drawing.
            int textWidth = maxLineWidth + 10;

            // The corner image is cut into a 3x3 grid of equal cells: corners, edges and a centre.
            // repeatX and repeatY count the middle cells. Example: textWidth 90 with 10 px cells
            // gives repeatX 8 and rightOffset 90, so the box spans 100 px including the right
            // corner cells.
            if (MenuPanel.cornerImage != null) {
                int[] xCorners = new int[]{0, MenuPanel.cornerImage.getWidth() / 3, MenuPanel.cornerImage.getWidth() / 3 << 1};
                int[] yCorners = new int[]{0, MenuPanel.cornerImage.getHeight() / 3, MenuPanel.cornerImage.getHeight() / 3 << 1};
                int cornerWidth = MenuPanel.cornerImage.getWidth() / 3;
                int cornerHeight = MenuPanel.cornerImage.getHeight() / 3;
                int repeatX = textWidth / cornerWidth - 1;
                int repeatY = totalHeight / cornerHeight - 1;
                int rightOffset = cornerWidth * repeatX + cornerWidth;
                int bottomOffset = cornerHeight * repeatY + cornerHeight;

                // Top and bottom edge cells, one per middle column.
                for (int i = 0; i < repeatX; i++) {
                    GameScreen.drawTransformedImage(graphics, MenuPanel.cornerImage, xCorners[1], yCorners[0], cornerWidth, cornerHeight, boxLeft + cornerWidth + i * cornerWidth, boxTop, 0, true);
                    GameScreen.drawTransformedImage(graphics, MenuPanel.cornerImage, xCorners[1], yCorners[2], cornerWidth, cornerHeight, boxLeft + cornerWidth + i * cornerWidth, boxTop + bottomOffset, 0, true);
                }

                // Left and right edge cells, one per middle row.
                for (int i = 0; i < repeatY; i++) {
                    GameScreen.drawTransformedImage(graphics, MenuPanel.cornerImage, xCorners[0], yCorners[1], cornerWidth, cornerHeight, boxLeft, boxTop + cornerHeight + i * cornerHeight, 0, true);
                    GameScreen.drawTransformedImage(graphics, MenuPanel.cornerImage, xCorners[2], yCorners[1], cornerWidth, cornerHeight, boxLeft + rightOffset, boxTop + cornerHeight + i * cornerHeight, 0, true);
                }

                GameScreen.drawTransformedImage(graphics, MenuPanel.cornerImage, xCorners[0], yCorners[0], cornerWidth, cornerHeight, boxLeft, boxTop, 0, true);
                GameScreen.drawTransformedImage(graphics, MenuPanel.cornerImage, xCorners[0], yCorners[2], cornerWidth, cornerHeight, boxLeft, boxTop + bottomOffset, 0, true);
                GameScreen.drawTransformedImage(graphics, MenuPanel.cornerImage, xCorners[2], yCorners[0], cornerWidth, cornerHeight, boxLeft + rightOffset, boxTop, 0, true);
                GameScreen.drawTransformedImage(graphics, MenuPanel.cornerImage, xCorners[2], yCorners[2], cornerWidth, cornerHeight, boxLeft + rightOffset, boxTop + bottomOffset, 0, true);

                // The centre cell fills the interior grid that the edges and corners enclose.
                for (int i = 0; i < repeatY; i++) {
                    for (int j = 0; j < repeatX; j++) {
                        GameScreen.drawTransformedImage(graphics, MenuPanel.cornerImage, xCorners[1], yCorners[1], cornerWidth, cornerHeight, boxLeft + cornerWidth + j * cornerWidth, boxTop + cornerHeight + i * cornerHeight, 0, true);
                    }
                }
            }

            // The tail points down at the speaker when the bubble is above it (transform 3), and
            // is drawn untransformed when the bubble was flipped below.
            if (isFlipped == 0) {
                GameScreen.drawTransformedImage(graphics, MenuPanel.frameImage, 0, 0, MenuPanel.frameImage.getWidth(), MenuPanel.frameImage.getHeight(), pointerX, pointerY - MenuPanel.frameImage.getHeight(), 3, true);
            } else {
                GameScreen.drawTransformedImage(graphics, MenuPanel.frameImage, 0, 0, MenuPanel.frameImage.getWidth(), MenuPanel.frameImage.getHeight(), pointerX, pointerY, 0, true);
            }

            graphics.setColor(0);
            if (lines != null) {
                for (int i = 0; i < lines.length; i++) {
                    // Black text, inset 5 px from the box's left edge and 3 px from its top, one
                    // lineHeight per line.
                    graphics.drawString(lines[i], boxLeft + 5, boxTop + 3 + i * lineHeight, 0);
                }
            }

            this.speechTimer--;
        }
    }

    /**
     * Tests this actor's current attack box against every team-0 sprite after index 0 whose type
     * is 1 or 6. For type 1 it applies hit effects, critical flash, damage, rage gain and kill
     * handling, and for type 6 it applies a flat hit. The lane check of 20 px in worldY is skipped
     * in aiStates 9, 10 and 16.
     */
    private void checkPlayerHit() {
        sharedHitbox = null;

        Region attackBox = this.getAttackBox();
        if (null != attackBox) {
            sharedHitbox = attackBox;
        }


        if (sharedHitbox != null) {
            // Starts at 1 so the sprite at index 0 is never its own target here. Team-0 entries
            // are cast to Monster, so only Monsters may carry team 0.
            for (int i = 1; i < GameScreen.sprites.size(); ++i) {
                Entity entity = (Entity) GameScreen.sprites.elementAt(i);
                if (entity.team != 0) {
                    continue;
                }
                Monster other = (Monster) entity;
                if (other.hpBarFaded) {
                    other.hpBarShown = false;
                }

                // Hiding a faded bar happens before the lane and type checks, so every team-0
                // sprite scanned is affected, whether or not it is hit.
                if (Math.abs(other.worldY - this.worldY) <= 20 || this.aiState == 9 || this.aiState == 16 || this.aiState == 10) {
                    if (other.type == 1 || other.type == 6) {
                        Region otherHitbox = other.getHitbox();
                        if (otherHitbox != null) {
                            // Both boxes are converted to screen space with their own
                            // heightOffset, so an airborne attacker or target is tested at its
                            // lifted position.
                            if (GameScreen.rectsTouch(sharedHitbox.x + this.worldX + GameScreen.cameraX, sharedHitbox.y + this.worldY + GameScreen.cameraY + this.heightOffset, sharedHitbox.width, sharedHitbox.height,
                                    otherHitbox.x + other.worldX + GameScreen.cameraX, otherHitbox.y + other.worldY + GameScreen.cameraY + other.heightOffset, otherHitbox.width, otherHitbox.height)) {
                                if (other.type == 1) {
                                    if (!GameScreen.vibrationEnabled) {
                                        GameScreen.vibrationEnabled = true;
                                    }

                                    // criticalChance acts as a percentage. With 20, a roll of 0
                                    // to 19 starts the flash effect and doubles the damage below.
                                    int roll = GameScreen.randomRange(0, 100);
                                    if (roll < this.criticalChance) {
                                        GameScreen.flashActive = true;
                                        GameScreen.flashTicks = 5;
                                        GameScreen.flashX = other.worldX + GameScreen.cameraX;
                                        GameScreen.flashY = other.worldY + this.heightOffset - this.height - 30 + GameScreen.cameraY;
                                        GameScreen.startShake(4, 5);
                                        GameScreen.screenFlashActive = true;
                                        GameScreen.screenFlashTicks = 2;
                                    } else {
                                        GameScreen.startShake(2, 2);
                                    }


                                    // The hit spark spawns at the target's lifted position and
                                    // takes the target's heading.
                                    Projectile projectile = new Projectile("/sji", 0);
                                    projectile.worldX = other.worldX;
                                    projectile.worldY = other.worldY + other.heightOffset;
                                    projectile.heading = other.heading;
                                    projectile.initMove(-1);
                                    projectile.layer = 1;
                                    GameScreen.sprites.addElement(projectile);

                                    // Targets with defeated set take no damage and no reaction from
                                    // this path, although the hit effect above is still spawned.
                                    if (!other.defeated) {
                                        // resetAttackState runs before receiveHit because it reads
                                        // this actor's aiState, and receiveHit then copies this
                                        // actor's dirIndex, type, frame and aiState into the
                                        // target.
                                        this.resetAttackState();
                                        other.receiveHit(this.dirIndex, this.type, this.frame, this.aiState);
                                        // The damage floor is 1 and the cap is the remaining hp.
                                        // Example: attack 12 against defense 5 gives 7, or 14 on
                                        // a flash. Against 10 remaining, 14 is capped to 10, so
                                        // hp lands exactly on 0.
                                        int damage = this.attackPower - other.defense;
                                        if (GameScreen.flashActive) {
                                            damage <<= 1;
                                        }
                                        if (damage <= 0) {
                                            damage = 1;
                                        }

                                        if ((other.hp - damage) <= 0) {
                                            damage = other.hp;
                                        }

                                        other.hp -= damage;
                                        if (damage > 0) {
                                            other.hpBarShown = true;
                                            other.hpBarFaded = false;
                                            // Example: hp 320 after the hit is stored as
                                            // {20, damage, 2, 255, 255, 255}.
                                            int[] damageRender = new int[]{other.hp % 150, damage, other.hp / 150, 255, 255, 255};
                                            other.hpBarSegments.addElement(damageRender);
                                        }

                                        // Every damaging hit outside aiState 16 adds 5 to the bar.
                                        // Reaching 100 clamps the bar and sets rageFull. State
                                        // 16 drains the bar instead in update().
                                        if (this.aiState != 16) {
                                            if ((GameScreen.rage += 5) >= 100) {
                                                GameScreen.rage = 100;
                                                GameScreen.rageFull = true;
                                            }
                                        }

                                        // A target already in the air also gets a /cz projectile
                                        // of kind 5 at the attacker's position, with a random
                                        // vertical spread of 0 to 10 px.
                                        if (other.heightOffset < 0) {
                                            Projectile p = new Projectile("/cz", 0);
                                            p.worldX = this.worldX;
                                            p.worldY = this.worldY + this.heightOffset - this.height + GameScreen.randomRange(0, 10);
                                            p.kind = 5;
                                            p.initMove(0);
                                            p.layer = 1;
                                            GameScreen.sprites.addElement(p);
                                        }

                                        // Called only when this hit brings hp to 0 or below.
                                        // Because damage is capped to the remaining hp, a killed
                                        // type 1 target ends at exactly 0.
                                        if (other.hp <= 0) {
                                            GameMidlet.instance.gameScreen.onSpriteKilled(other);
                                        }
                                    }
                                } else if (other.type == 6) {
                                    // Type 6 targets lose a flat 20 with no floor or cap. Setting
                                    // hurtTicks to 5 drives five frames of ±2 px shaking in
                                    // update().
                                    other.hp -= 20;
                                    this.resetAttackState();
                                    other.hitSource = this.type;
                                    other.hurtTicks = 5;
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * A type 1 actor also drops one /sji projectile started with initMove(16). Every actor then
     * releases five /lizi particles of kind 2 whose lifetimes run from 2 to 6.
     */
    private void spawnDeathEffect(int speed) {
        if (this.type == 1) {
            Projectile hpReward = new Projectile("/sji", 0);
            hpReward.worldX = this.worldX;
            hpReward.worldY = this.worldY;
            hpReward.initMove(16);
            hpReward.layer = 1;
            GameScreen.sprites.addElement(hpReward);
        }

        Projectile[] effects = new Projectile[5];
        for (int i = 0; i < effects.length; ++i) {
            effects[i] = new Projectile("/lizi", 0);
            effects[i].worldX = this.worldX;
            effects[i].worldY = this.worldY;
            effects[i].kind = 2;
            effects[i].lifetime = i + 2;
            effects[i].initMove(0);
            GameScreen.sprites.addElement(effects[i]);
        }
    }

    /**
     * 每帧逻辑更新：根据 aiState 和 type/kind 执行对应行为，
     * 最后调用 advanceFrame() 推进动画帧。
     */
    public final void update() {
        // Must run before the state switch so dirIndex matches the current heading when animation
        // pairs are chosen.
        this.turnAround();
        if (this.type == 0) {
            // Only states 0 and 1 respond to movement input, so an actor in a hit or attack state
            // is not pulled back into walking.
            if ((GameScreen.isDirectionKeyPressed() || this.walkTicks > 0) && this.aiState < 2) {
                this.aiState = 1;
            } else if (this.aiState == 1 && this.kind != 1 && this.kind != 2) {
                GameScreen.running = false;
                this.moveSpeed = this.baseSpeed;
                this.aiState = 0;
            }

            if (kind == 0) {
                if (GameScreen.running) {
                    // Running overrides speed every frame. It is cleared when walking stops, when
                    // a state 8 animation ends, or elsewhere in GameScreen.
                    moveSpeed = 13;
                }

                // pendingAction is written by a type 6 or 7 contact from its contactEffect. A value
                // of 2 halves movement to speed 2 for one frame and is then consumed. A value of 0
                // restores base speed each frame, unless running keeps 13. A value of 1 is handled
                // through receiveHit instead.
                switch (pendingAction) {
                    case 0:
                        if (!GameScreen.running) moveSpeed = baseSpeed;
                        break;

                    case 2:
                        moveSpeed = 2;
                        pendingAction = 0;
                }
            }
        }


        // Each state uses a pair of animation frames chosen by dirIndex (0 or 1). The bases are:
        // idle 0, walk 2, hurt 4, rise 6, fall 8, ground 10, attack 12 + 2*comboStage, and so on.
        if (type == 0 || type == 1) {
            switch (aiState) {
                case 0:
                    // Idle: the animation pair at base 0.
                    setAnimation(dirIndex);

                    break;
                case 1:
                    setAnimation(dirIndex + 2);
                    // Records the position at the end of the walking frame in the inherited lastX
                    // and lastY.
                    lastX = worldX;
                    lastY = worldY;
                    break;

                case 2:
                    // The hurt animation is set only on the ground, so an airborne actor keeps its
                    // previous animation while this state lasts.
                    if (heightOffset == 0) {
                        setAnimation(dirIndex + 4);
                    }

                    // Hits from aiState 16 skip the shake, since receiveHit also leaves the hurt
                    // timing alone for them.
                    if (attackType != 16) {
                        if (hurtTicks % 2 == 0) {
                            worldX += 2;
                            screenX += 2;
                        } else {
                            worldX -= 2;
                            screenX -= 2;
                        }
                    }

                    // The hurt state ends after maxHurtTicks + 1 frames, or at once if already
                    // airborne. It then switches to the actionType chosen by receiveHit: 3 is
                    // knockback and 4 is launch. With maxHurtTicks 3, the switch happens on the
                    // fifth frame.
                    if (hurtTicks > maxHurtTicks || heightOffset != 0) {
                        frame = 0;
                        aiState = actionType;

                        switch (aiState) {
                            // Launch parameters depend on the attacker's state. The default is
                            // step 6, gravity 20, 5 rising ticks. State 16 gives 2, 25, 8. State 9
                            // gives 7 and 32. State 10 depends on GameScreen.divePhase.
                            case 4:
                                setAnimation(dirIndex + 6);
                                if (heightOffset == 0) {
                                    heightOffset = -10;
                                }

                                stepDistance = 6;
                                gravity = 20;
                                jumpTick = 0;
                                jumpFrames = 5;
                                landFrames = 5;
                                if (attackType == 16) {
                                    stepDistance = 2;
                                    gravity = 25;
                                    jumpFrames = 8;
                                }

                                if (attackType == 9) {
                                    stepDistance = 7;
                                    gravity = 32;
                                }

                                if (attackType == 10) {
                                    if (GameScreen.divePhase == 0) {
                                        stepDistance = 8;
                                        gravity = 28;
                                        jumpFrames = 7;
                                    } else if (GameScreen.divePhase == 1) {
                                        stepDistance = 3;
                                        gravity = 15;
                                        jumpFrames = 7;
                                    }
                                }
                                break;
                            // Knockback and any other reaction use the hurt animation with a
                            // starting step of 5.
                            default:
                                setAnimation(dirIndex + 4);
                                stepDistance = 5;
                        }
                    }
                    ++hurtTicks;
                    break;
                // Knockback: the step halves each frame (5, 2, 1, 0), and the state ends after
                // knockbackFrames frames.
                case 3:
                    setAnimation(dirIndex + 4);
                    tryMove(knockbackDirection);
                    if (stepDistance > 0) {
                        stepDistance /= 2;
                    }

                    ++knockbackTicks;
                    if (knockbackTicks >= knockbackFrames) {
                        aiState = 0;
                    }
                    break;

                // Launch arc. Example with gravity 20, 5 rising ticks, starting at -10: -30, -40,
                // -45, -47, -48, then falling -47, -45, -41, -33, -17, +15, which is clamped to 0
                // and moves to the bounce state with gravity 4.
                case 4:
                    if (jumpTick < jumpFrames) {
                        setAnimation(dirIndex + 6);
                        heightOffset -= gravity;
                        if (gravity > 1) {
                            gravity /= 2;
                        }
                    } else {
                        setAnimation(dirIndex + 8);
                        heightOffset += gravity;
                        gravity <<= 1;
                    }

                    ++jumpTick;
                    if (heightOffset >= 0) {
                        heightOffset = 0;
                        landCounter = 0;
                        gravity = 4;
                        aiState = 5;
                    }

                    tryMove(knockbackDirection);
                    break;

                // Bounce after the launch lands. With gravity 4 it rises on the first two ticks to
                // -4 and -6, then falls to -5, -3 and +1, which is clamped to 0 and enters the
                // lying state.
                case 5:
                    if (landCounter < 2) {
                        setAnimation(dirIndex + 6);
                        heightOffset -= gravity;
                        if (gravity > 1) {
                            gravity /= 2;
                        }
                    } else {
                        setAnimation(dirIndex + 8);
                        heightOffset += gravity;
                        gravity <<= 1;
                    }

                    if (heightOffset >= 0) {
                        heightOffset = 0;
                        aiState = 6;
                    }

                    ++landCounter;
                    tryMove(knockbackDirection);
                    break;

                case 6:
                    // Ground animation at base 10. lyingTicks counts frames spent down and is
                    // reset each time the wait completes.
                    setAnimation(dirIndex + 10);
                    ++lyingTicks;

                    // After landFrames ticks on the ground, a down actor either ends the game
                    // (type 0) or dies with a death effect. Anything else stands up. defeated is
                    // set in the enemy-attack branch when the player's hp reaches 0, and for
                    // enemies by GameScreen.onSpriteKilled.
                    if (lyingTicks >= landFrames) {
                        lyingTicks = 0;
                        if (defeated) {
                            if (type == 0) {
                                GameScreen.gameOver = true;
                            } else {
                                isDead = true;
                                spawnDeathEffect(5);
                            }
                        } else {
                            aiState = 0;
                        }
                    }

                    break;
                case 7:
                    if (type == 0) {
                        // The player's combo uses one animation pair per comboStage, starting at
                        // base 12. Stages 0 to 2 lunge on frames 1 and 2 with a halving step, and
                        // stage 3 shakes the screen and lunges on frame 1.
                        setAnimation(dirIndex + 12 + (GameScreen.comboStage << 1));
                        switch (GameScreen.comboStage) {
                            case 0:
                            case 1:
                            case 2:
                                if (frame >= 1 && frame <= 2) {
                                    tryMove(dirIndex);
                                    if (stepDistance > 1) {
                                        stepDistance /= 2;
                                    }
                                }
                                break;
                            case 3:
                                if (frame == 1) {
                                    GameScreen.startShake(5, 2);
                                    tryMove(dirIndex);
                                }
                                break;
                        }
                        checkPlayerHit();
                    } else {
                        // Enemies and other type 1 actors hit only the sprite at index 0. They
                        // must be within 10 px of its lifted worldY, and no hit lands while
                        // rageFull is set or a special move is in progress (specialMoveStep not
                        // -1).
                        setAnimation(dirIndex + 12);
                        sharedHitbox = null;
                        Region attackBox = getAttackBox();
                        if (null != attackBox) {
                            sharedHitbox = attackBox;
                        }
                        if (sharedHitbox != null) {
                            Monster player = (Monster) GameScreen.sprites.elementAt(0);
                            Region playerHitbox = player.getHitbox();
                            if (Math.abs(worldY - (player.worldY + player.heightOffset)) <= 10 && !GameScreen.rageFull && GameMidlet.instance.gameScreen.specialMoveStep == -1 && playerHitbox != null) {
                                int attackX = sharedHitbox.x + worldX + GameScreen.cameraX;
                                int attackY = sharedHitbox.y + worldY + GameScreen.cameraY + heightOffset;
                                short attackWidth = sharedHitbox.width;
                                short attackHeight = sharedHitbox.height;
                                int playerX = playerHitbox.x + player.worldX + GameScreen.cameraX;
                                int playerY = playerHitbox.y + player.worldY + GameScreen.cameraY + player.heightOffset;
                                short playerWidth = playerHitbox.width;
                                short playerHeight = playerHitbox.height;
                                if (GameScreen.rectsTouch(playerX, playerY, playerWidth, playerHeight, attackX, attackY, attackWidth, attackHeight)) {
                                    Projectile proj = new Projectile("/sji", 0);
                                    proj.worldX = player.worldX + playerWidth;
                                    proj.worldY = player.worldY - playerHeight / 2;
                                    proj.heading = heading;
                                    proj.initMove(-1);
                                    proj.layer = 1;
                                    GameScreen.sprites.addElement(proj);
                                    if (!player.defeated) {
                                        // Enemy damage has a floor of 1 but no flash doubling and
                                        // no cap. A lethal hit clamps hp to 0 and launches
                                        // the player with the default launch parameters.
                                        int damage = attackPower - player.defense;
                                        if (damage <= 0) damage = 1;
                                        player.hp -= damage;
                                        // Each damaging enemy hit on the player also increments
                                        // GameScreen.gold.
                                        GameScreen.gold++;
                                        resetAttackState();
                                        player.receiveHit(dirIndex, type, frame, aiState);
                                        if (player.hp <= 0) {
                                            // receiveHit has just set aiState 2, and a lethal hit
                                            // overwrites it with aiState 4 and the default launch
                                            // values. The player is thrown at once and reaches the
                                            // lying state with defeated set, which ends the game
                                            // there.
                                            player.defeated = true;
                                            GameMidlet.instance.gameScreen.transitionMode = 0;
                                            player.hp = 0;
                                            player.aiState = 4;
                                            if (player.heightOffset == 0) {
                                                player.heightOffset = -10;
                                            }
                                            player.stepDistance = 6;
                                            player.gravity = 20;
                                            player.jumpTick = 0;
                                            player.jumpFrames = 5;
                                            player.landFrames = 5;
                                        }
                                    }
                                }
                            }
                        }
                    }
                    break;
                case 8:
                    // Moves along heading every frame and checks hits every frame until
                    // finishAnimation ends the state.
                    setAnimation(dirIndex + 20);
                    tryMove(heading);
                    checkPlayerHit();
                    break;
                case 9:
                    // The spin uses one animation pair per spinPhase, from base 22. Phase 2 shakes
                    // on frame 1, and only type 0 applies hits here.
                    setAnimation(dirIndex + 22 + (GameScreen.spinPhase << 1));
                    if (GameScreen.spinPhase == 2 && frame == 1) {
                        GameScreen.startShake(4, 3);
                    }
                    if (type == 0) {
                        checkPlayerHit();
                    }
                    break;

                case 10:
                    // The dive uses one animation pair per divePhase, from base 28. In phase 0 the
                    // actor rises and moves after frame 3. In phase 2 it falls and moves, and
                    // finishAnimation eases the step out after landing.
                    setAnimation(dirIndex + 28 + (GameScreen.divePhase << 1));
                    if (GameScreen.divePhase == 0 && frame > 3) {
                        jumpUp();
                        tryMove(heading);
                    }
                    if (GameScreen.divePhase == 2) {
                        fallDown();
                        tryMove(heading);
                    }
                    checkPlayerHit();
                    break;

                case 11:
                    // Animation only: no movement or hits in this state.
                    setAnimation(dirIndex + 34);
                    break;

                case 14:
                    setAnimation(dirIndex + 16);
                    if (!triggered) {
                        sharedHitbox = null;
                        Region attackBox = getAttackBox();
                        if (null != attackBox) {
                            sharedHitbox = attackBox;
                        }
                        // Resetting frame every update pins the animation to its first frame until
                        // the player touches this actor's attack box.
                        frame = 0;
                        if (sharedHitbox != null) {
                            int attackX = sharedHitbox.x + worldX + GameScreen.cameraX;
                            int attackY = sharedHitbox.y + worldY + GameScreen.cameraY + heightOffset;
                            short attackWidth = sharedHitbox.width;
                            short attackHeight = sharedHitbox.height;
                            Monster player = (Monster) GameScreen.sprites.elementAt(0);
                            Region hitbox = player.getHitbox();
                            if (null != hitbox && GameScreen.rectsTouch(player.worldX + hitbox.x + GameScreen.cameraX, player.worldY + player.heightOffset + hitbox.y + GameScreen.cameraY, hitbox.width, hitbox.height, attackX, attackY, attackWidth, attackHeight)) {
                                triggered = true;
                            }
                        }
                    }
                    break;
                case 15:
                    setAnimation(dirIndex + 36);

                    // The hop goes against the facing: dirIndex 0 (heading 2) moves in direction
                    // 3, and dirIndex 1 moves in direction 2.
                    byte dir = 2;

                    if (dirIndex == 0) {
                        dir = 3;
                    }

                    // Frames 1 to 4 rise with a halving step. Frame 4 then sets the step to 10 for
                    // the fall, which runs from frame 5 onward.
                    if (frame >= 1 && frame < 5) {
                        jumpUp();
                        tryMove(dir);
                        if (stepDistance > 1) {
                            stepDistance /= 2;
                        }
                        if (frame == 4) {
                            stepDistance = 10;
                        }
                    }
                    if (frame >= 5) {
                        tryMove(dir);
                        fallDown();
                    }
                    break;

                case 16:
                    setAnimation(dirIndex + 38);
                    // Rage drains by one every second frame while this state lasts, clamped at 0,
                    // which is why checkPlayerHit gives no rage gain in this state.
                    if (GameScreen.frameCounter % 2 == 0) {
                        GameScreen.rage--;
                    }
                    if (GameScreen.rage <= 0) {
                        GameScreen.rage = 0;
                    }
                    // Movement is tied to fixed frame windows of the animation, so changing the
                    // .act frame count for this state shifts where the actor moves.
                    if (frame >= 1 && frame <= 2) {
                        tryMove(heading);
                    }
                    if (frame >= 5 && frame <= 6) {
                        tryMove(heading);
                    }
                    if (frame == 9 || frame == 11) {
                        tryMove(heading);
                    }

                    if (frame >= 13 && frame <= 16) {
                        tryMove(heading);
                    }
                    if (frame >= 18 && frame <= 19) {
                        tryMove(heading);
                    }
                    if (frame >= 21 && frame <= 22) {
                        tryMove(heading);
                    }
                    if (frame >= 24 && frame <= 25) {
                        tryMove(heading);
                    }
                    if (frame >= 27 && frame <= 28) {
                        tryMove(heading);
                    }
                    if (frame >= 30 && frame <= 31) {
                        tryMove(heading);
                    }
                    if (frame >= 36 && frame <= 41 && kind == 0 && !GameScreen.screenFlashActive) {
                        GameScreen.screenFlashActive = true;
                        GameScreen.screenFlashTicks = 3;
                    }
                    // Frame 42 sets up the closing jump (step 10, gravity 30, 10 rising ticks) and
                    // the 5-loop hold that finishAnimation counts down before switching to state
                    // 15.
                    if (frame == 42) {
                        stepDistance = 10;
                        jumpTick = 0;
                        jumpFrames = 10;
                        gravity = 30;
                        recoverTimer = 5;
                    }
                    if (frame >= 42) {
                        tryMove(heading);
                        jumpUp();
                        if (stepDistance > 1) {
                            stepDistance /= 2;
                        }
                    }
                    checkPlayerHit();
                    break;
            }
        } else {


            // All other types show the animation indexed by heading itself. For types 6 and 7, 0
            // is idle, 1 is active and 2 is destroyed.
            setAnimation(heading);

            // For types 6 and 7, heading 2 is the destroyed state. It is entered once hp is 0
            // or less, and finishAnimation hides the object when its animation ends.
            if ((type == 6 || type == 7) && heading != 2) {
                if (hp <= 0) {
                    heading = 2;
                    frame = 0;
                    spawnDeathEffect(5);
                } else {
                    // hitSource stays set for hurtTicks frames after a hit, shaking the object
                    // ±2 px.
                    if (hitSource != -1) {
                        if (hurtTicks % 2 == 0) {
                            worldX += 2;
                            screenX += 2;
                        } else {
                            worldX -= 2;
                            screenX -= 2;
                        }

                        --hurtTicks;
                        if (hurtTicks <= 0) {
                            hitSource = -1;
                        }
                    }
                    Monster player = (Monster) GameScreen.sprites.elementAt(0);
                    sharedHitbox = null;
                    // Only the active heading 1 has a contact box. An idle or destroyed object
                    // never affects the player.
                    if (heading == 1) {
                        Region attackBox = getAttackBox();
                        if (null != attackBox) {
                            sharedHitbox = attackBox;
                        }
                    }

                    if (sharedHitbox != null) {
                        int attackX = sharedHitbox.x + worldX + GameScreen.cameraX;
                        int attackY = sharedHitbox.y + worldY + GameScreen.cameraY + heightOffset;
                        short attackWidth = sharedHitbox.width;
                        short attackHeight = sharedHitbox.height;
                        Region hitbox = player.getHitbox();
                        if (null != hitbox) {
                            int playerX = hitbox.x + player.worldX + GameScreen.cameraX;
                            int playerY = hitbox.y + player.worldY + GameScreen.cameraY + player.heightOffset;
                            short playerWidth = hitbox.width;
                            short playerHeight = hitbox.height;
                            // For /eldi.png objects the player's contact box is the small body box
                            // at its ground position, not its sprite hitbox, so jumping does not
                            // avoid it.
                            if (imagePath.equals("/eldi.png")) {
                                playerX = player.worldX + GameScreen.cameraX;
                                playerY = player.worldY + GameScreen.cameraY;
                                playerWidth = player.bodyWidth;
                                playerHeight = player.bodyHeight;
                            }

                            if (GameScreen.rectsTouch(playerX, playerY, playerWidth, playerHeight, attackX, attackY, attackWidth, attackHeight)) {
                                player.pendingAction = contactEffect;
                                // Only contactEffect 1 knocks the player back, away from the
                                // object's side.
                                if (player.pendingAction == 1) {
                                    Projectile proj = new Projectile("/sji", 0);
                                    proj.worldX = player.worldX + playerWidth;
                                    proj.worldY = player.worldY - playerHeight / 2;
                                    proj.heading = heading;
                                    proj.initMove(-1);
                                    GameScreen.sprites.addElement(proj);
                                    resetAttackState();
                                    // Turn 1 makes receiveHit push in direction 3 when the object
                                    // is right of the player, and turn 0 pushes in direction 2
                                    // otherwise.
                                    byte newDir = 0;
                                    if (worldX > player.worldX) {
                                        newDir = 1;
                                    }
                                    player.receiveHit(newDir, type, frame, aiState);
                                }
                            }
                        }
                    }

                    // Type 6 arms when the player is within reach of its heading-1 animation while
                    // it is idle and not already counting. Type 7 switches to heading 1 every
                    // frame.
                    if (type == 6) {
                        if (checkHit(1, player, 1) && activationTicks == 0 && heading == 0) {
                            activationDelay = 10;
                        }
                    } else {
                        heading = 1;
                    }

                    // Example: delay 10 set this frame makes ticks 1. The object activates on the
                    // eleventh update, when ticks reach 11, and both counters return to 0.
                    if (activationDelay != 0) {
                        activationTicks++;
                    }

                    if (activationTicks > activationDelay) {
                        activationTicks = 0;
                        activationDelay = 0;
                        heading = 1;
                        setAnimation(heading);
                        visible = true;
                    }
                }
            }
        }
        this.advanceFrame();
    }

    /**
     * Starts a hurt reaction. turn 0 sets knockbackDirection 2 (knocked towards 2) and faces
     * heading 3, the opposite. Callers pass (dirIndex, type, frame, aiState) of the attacker. The
     * third argument becomes attackFrame and is compared with frame numbers. The fourth becomes
     * attackType and is compared with aiState values.
     */
    public final void receiveHit(byte turn, int hitSource, int attackFrame, int attackType) {
        if (turn == 0) {
            this.knockbackDirection = 2;
        } else {
            this.knockbackDirection = 3;
        }

        this.heading = opposite(this.knockbackDirection);
        this.hitSource = hitSource;
        this.attackFrame = attackFrame;
        this.attackType = attackType;
        byte reaction = 0;

        // An actor that has already been launched is launched again on any further hit, whatever
        // the attacker.
        switch (this.actionType) {
            case 4:
            case 5:
            case 6:
                reaction = 4;
                break;
            default:
                // Hits from type 0 map the attacker's aiState: 7 knocks back (launches at
                // comboStage 2 or 3), 8 to 10 launch, and 16 launches only on frame 30 or after
                // 42. Any other aiState leaves actionType 0.
                if (this.hitSource == 0) {
                    switch (this.attackType) {
                        case 7:
                            reaction = 3;
                            if (GameScreen.comboStage == 2 || GameScreen.comboStage == 3) {
                                reaction = 4;
                            }
                            break;
                        case 8:
                        case 9:
                        case 10:
                            reaction = 4;
                            break;
                        case 16:
                            if (this.attackFrame == 30 || this.attackFrame > 42) {
                                reaction = 4;
                            } else {
                                reaction = 3;
                            }
                            break;
                    }
                } else if (this.hitSource == 6 || this.hitSource == 7) {
                    reaction = 4;
                } else if (this.hitSource == -1) {
                    reaction = 4;
                } else {
                    reaction = 3;
                    if (GameScreen.randomRange(0, 100) < 10) {
                        reaction = 4;
                    }
                }
        }

        this.actionType = reaction;
        // The knockback counters restart on every hit, so each knockback lasts knockbackFrames
        // frames from the latest hit.
        this.knockbackTicks = 0;
        this.knockbackFrames = 5;

        // attackType 16 leaves the previous hurt timing untouched, so the hurt state ends on the
        // old counter.
        if (this.attackType != 16) {
            this.hurtPauseTicks = 0;
            this.hurtPause = 2;
            // Knockback waits through 5 hurt frames before starting. A launch waits through 3.
            this.maxHurtTicks = 3;
            this.hurtTicks = 0;
            switch (this.actionType) {
                case 4:
                case 5:
                case 6:
                    this.maxHurtTicks = 1;
            }
        }

        // Every hit enters the hurt state. update() then switches to actionType when the hurt
        // timer expires or the actor is airborne.
        this.aiState = 2;
    }

    /**
     * Called on the attacker right after it lands a hit. It clears the attacker's own hitSource
     * and attackFrame and restarts its attack pause.
     */
    private void resetAttackState() {
        this.hitSource = -1;
        this.attackFrame = -1;
        this.attackPauseTicks = 0;

        // Sets attackPause 3 only for aiState 7 with comboStage 3. aiState 16 leaves attackPause
        // unchanged, and every other case sets 2.
        switch (this.aiState) {
            case 7:
                if (GameScreen.comboStage != 2) {
                    if (GameScreen.comboStage == 3) {
                        this.attackPause = 3;
                        return;
                    }

                    this.attackPause = 2;
                    return;
                }

                this.attackPause = 2;
                break;

            case 16:
                return;

            default:
                this.attackPause = 2;
        }

    }

    /**
     * One rising tick: while jumpTick is below jumpFrames, heightOffset goes up by gravity and
     * gravity halves down to 1. Example: gravity 30 gives -30, -45, -52, -55, -56. jumpTick keeps
     * counting afterwards, so later calls no longer lift the actor.
     */
    private void jumpUp() {
        if (jumpTick < jumpFrames) {
            heightOffset -= gravity;
            if (gravity > 1) {
                gravity /= 2;
            }
        }

        ++jumpTick;
    }

    /**
     * One falling tick with doubling gravity, clamped at the ground. gravity is not reset on
     * landing, so callers set it again before the next jump.
     */
    private void fallDown() {
        heightOffset += gravity;
        gravity <<= 1;
        if (heightOffset >= 0) {
            heightOffset = 0;
        }
    }

    /**
     * For kinds below 3 the vertical directions become the facing side (dirIndex 0 gives 2, 1
     * gives 3), and only kind 0 actually moves, through moveActor. Other kinds move only in
     * direction 2 (+X) or 3 (-X), by stepDistance, when both GameScreen.canMove and this actor's
     * canMove allow it. A zero step does nothing.
     */
    public final void tryMove(byte direction) {
        if (kind < 3) {
            if ((direction == 0 || direction == 1) && this.dirIndex == 0) {
                direction = 2;
            }

            if ((direction == 0 || direction == 1) && this.dirIndex == 1) {
                direction = 3;
            }
            // moveSpeed is swapped for stepDistance only around the moveActor call and restored
            // afterwards, so the actor's walking speed is unchanged.
            int savedSpeed = this.moveSpeed;

            moveSpeed = this.stepDistance;
            if (kind == 0 && GameScreen.canMove(this, direction)) {
                GameMidlet.instance.gameScreen.moveActor(this, direction, false);
            }
            moveSpeed = (byte) savedSpeed;
        } else if (stepDistance > 0) {
            if (GameScreen.canMove(this, direction) && canMove(direction, stepDistance)) {
                switch (direction) {
                    case 2:
                        worldX += stepDistance;
                        screenX += stepDistance;
                        break;
                    case 3:
                        worldX -= stepDistance;
                        screenX -= stepDistance;
                        break;
                }
            }
        }
    }

    /**
     * Acts only once frame has passed the last frame. It wraps to loopFrame, clamped to the last
     * frame, and then lets the current state decide whether to hold, repeat or return to idle.
     */
    public final void finishAnimation() {
        if (frame >= frameTotal) {
            if (loopFrame >= frameTotal) {
                loopFrame = frameTotal - 1;
            }
            frame = loopFrame;
            if (type == 0) {
                if (kind != 1 && kind != 2) {
                    switch (aiState) {
                        case 6:
                        default:
                            break;
                        case 7:
                            if (GameScreen.comboStage == 0) {
                                // Attack variants 0 to 2 hold their last frame. State 7 lasts
                                // until comboHoldTicks has counted comboHoldLimit loops.
                                frame = frameTotal - 1;
                            } else if (GameScreen.comboStage == 1) {
                                frame = frameTotal - 1;
                            } else if (GameScreen.comboStage == 2) {
                                frame = frameTotal - 1;
                            }

                            ++GameScreen.comboHoldTicks;
                            if (GameScreen.comboHoldTicks >= GameScreen.comboHoldLimit) {
                                GameScreen.comboHoldTicks = 0;
                                aiState = 0;
                            }
                            break;
                        case 8:
                            // The dash ends after one full animation, and running and speed are
                            // reset with it.
                            GameScreen.running = false;
                            moveSpeed = baseSpeed;
                            aiState = 0;
                            break;
                        case 9:
                            // Phase 2 ending returns to idle. A held key with spinHoldTicks at 0
                            // or more restarts phase 1 from frame 0, and releasing the key moves
                            // on to phase 2.
                            if (GameScreen.spinPhase == 2) {
                                aiState = 0;
                            }
                            if (GameScreen.spinKeyHeld) {
                                if (GameScreen.spinHoldTicks >= 0) {
                                    GameScreen.spinPhase = 1;
                                    frame = 0;
                                }
                            } else {
                                GameScreen.spinPhase = 2;
                            }
                            break;
                        case 10:
                            // While the dive key is held, reaching diveHoldLimit moves from phase
                            // 0 to phase 1. The jump itself starts only after release.
                            if (GameScreen.diveKeyHeld) {
                                if (GameScreen.diveHoldTicks >= GameScreen.diveHoldLimit) {
                                    GameScreen.divePhase = 1;
                                }

                            } else {
                                // Without diveKeyHeld, divePhase 0 or 1 turns into a 35-step
                                // dive (divePhase 2). After landing, the effect fires once on the
                                // first frame at 35, then the step halves until it reaches 1 or
                                // less and the actor returns to idle.
                                switch (GameScreen.divePhase) {
                                    case 0:
                                    case 1:
                                        frame = 0;
                                        gravity = 15;
                                        stepDistance = 35;
                                        GameScreen.divePhase = 2;
                                        return;
                                    case 2:
                                        if (heightOffset >= 0) {
                                            frame = frameTotal - 1;
                                            if (stepDistance == 35) {
                                                GameScreen.startShake(2, 3);
                                            }
                                            if (stepDistance > 1) {
                                                stepDistance /= 2;
                                            }
                                            if (stepDistance <= 1) {
                                                aiState = 0;
                                            }
                                        }
                                }
                                return;
                            }
                            break;
                        case 16:
                            // Holds frame 43 for recoverTimer loops (5, set at frame 42), then
                            // starts the state 15 hop with step 17, gravity 30 and 2 rising ticks.
                            frame = 43;
                            --recoverTimer;
                            if (recoverTimer <= 0) {
                                aiState = 15;
                                frame = 0;
                                jumpTick = 0;
                                jumpFrames = 2;
                                gravity = 30;
                                stepDistance = 17;
                            }
                            break;
                        case 15:
                            // On landing the last frame is held while the step halves each loop,
                            // for example 17, 8, 4, 2, 1, and idle returns once it reaches 1.
                            // leaderJumping is cleared on every landed loop.
                            if (heightOffset == 0) {
                                frame = frameTotal - 1;
                                if (stepDistance > 1) {
                                    stepDistance /= 2;
                                }
                                if (stepDistance <= 1) {
                                    aiState = 0;
                                }
                                GameScreen.leaderJumping = false;
                            } else {
                                frame = frameTotal - 1;
                                return;
                            }
                    }
                }
            } else if (type == 1) {
                // For type 1 every state from 7 upward ends after one animation loop.
                if (aiState >= 7) {
                    aiState = 0;
                }
            } else {
                if (type == 6 || type == 7) {
                    // The destroyed animation plays once, then the object is marked dead and
                    // hidden on its last frame.
                    if (heading == 2 && frameTotal > 1) {
                        isDead = true;
                        visible = false;
                        frame = frameTotal - 1;
                        return;
                    }
                    if (imagePath.equals("/elshi.png")) {
                        visible = false;
                        heading = 0;
                    }
                    // An active type 6 object closes again at the end of a loop if the player is
                    // no longer in reach.
                    if (type == 6 && heading == 1 && !checkHit(1, (Monster) GameScreen.sprites.elementAt(0), 1)) {
                        heading = 0;
                    }
                } else {
                    // Other types simply restart their animation from frame 0.
                    frame = 0;
                }
                // A pending savedType swaps the actor's type and heading at the end of each loop.
                if (savedType != -1) {
                    type = savedType;
                    heading = savedHeading;
                }
            }
            if (aiState == 0) {
                // Cleared so the next receiveHit does not treat the actor as already launched.
                actionType = -1;
                if (kind == 0) {
                    GameScreen.autoAdvance = false;
                }
            }
        }
    }

    /**
     * Drawing order is shadow, sprite lifted by heightOffset, speech bubble, then the shared
     * effect sprite. The waypoint step between the sprite and the bubble makes render also move
     * the actor.
     */
    public final void render(Graphics graphics) {
        if (!visible) {
            return;
        }

        if (null == sheet) {
            return;
        }

        if (null == image) {
            return;
        }

        int currentX = getDrawX();
        int currentY = getDrawY();

        // Type 2 actors are drawn without a shadow.
        if (type != 2) {
            int shadowW;
            int shadowH;
            graphics.setColor(0x636363);

            // The shadow shrinks as the actor rises. Example: bodyWidth 10 and bodyHeight 6 at
            // heightOffset -21 give 30 - 3 = 27 wide and 6 - 3 = 3 high, raised to the 5 px
            // minimum.
            shadowW = this.bodyWidth * 3 + this.heightOffset / 7;

            if (shadowW <= 3) {
                shadowW = 3;
            }

            shadowH = this.bodyHeight + this.heightOffset / 7;
            if (shadowH <= 5) {
                shadowH = 5;
            }

            graphics.fillArc(currentX - this.bodyWidth, currentY - this.bodyHeight / 2 - 2, shadowW, shadowH, 0, 360);
        }

        drawSprite(graphics, currentX, currentY + this.heightOffset);


        // Walks the waypoints tile path, one step per render, and loops back to the first tile
        // after the last. The +X test has no speed tolerance, so it can overshoot the target by up
        // to moveSpeed. The other three tests stop within moveSpeed. Kind 0 moves through
        // moveActor, which uses 2 for +X and 0 for +Y. Other kinds use stepMove's numbering.
        if (this.waypoints.size() > 0) {
            int[] destPos = (int[]) this.waypoints.elementAt(this.waypointIndex);

            // Tile coordinates become world pixels. For example, tile {3, 2} with 16 px tiles
            // targets (48, 32).
            int destX = destPos[0] * GameScreen.tileWidth;
            int destY = destPos[1] * GameScreen.tileHeight;
            int movedRight = 1;
            int movedDown = 1;
            int movedUp = 1;
            int movedLeft = 1;

            if (this.worldX < destX) {
                if (this.kind == 0) {
                    GameMidlet.instance.gameScreen.moveActor(this, 2, false);
                } else {
                    this.stepMove(3);
                }
            } else {
                movedRight = 0;
            }

            if (this.worldX - this.moveSpeed > destX) {
                if (this.kind == 0) {
                    GameMidlet.instance.gameScreen.moveActor(this, 3, false);
                } else {
                    this.stepMove(2);
                }
            } else {
                movedLeft = 0;
            }

            if (this.worldY + this.moveSpeed < destY) {
                if (this.kind == 0) {
                    GameMidlet.instance.gameScreen.moveActor(this, 0, false);
                } else {
                    this.stepMove(1);
                }
            } else {
                movedDown = 0;
            }

            if (this.worldY - this.moveSpeed > destY) {
                if (this.kind == 0) {
                    GameMidlet.instance.gameScreen.moveActor(this, 1, false);
                } else {
                    this.stepMove(0);
                }
            } else {
                movedUp = 0;
            }

            // The next waypoint is chosen only in a call where no axis needed a step. The call
            // that reaches the target therefore still moves, and the index advances on the
            // following render.
            if (movedRight == 0 && movedLeft == 0 && movedUp == 0 && movedDown == 0) {
                this.waypointIndex++;

                if (this.waypointIndex >= this.waypoints.size()) {
                    this.waypointIndex = 0;
                }
            }
        }
        // Speech is drawn after the sprite so the bubble is never covered by it.
        drawSpeech(graphics);

        // Drawn only when this actor's hasEffect is set and the shared effect sprite has been
        // assigned.
        if (this.hasEffect && effectSprite != null) {
            effectSprite.drawSprite(graphics, currentX + this.effectX, currentY + this.effectY);
        }
    }



}
