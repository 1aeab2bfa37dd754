import java.util.Vector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas
        extends GameScreen implements Runnable {
    private static String[] mainMenuItems = new String[]{"\u5f00\u59cb\u6e38\u620f", "\u7ee7\u7eed\u6e38\u620f", "\u6e38\u620f\u5e2e\u52a9", "\u6e38\u620f\u5173\u4e8e", "\u9000\u51fa\u6e38\u620f"};
    private static String[] tabNames = new String[]{"\u72b6\u6001", "\u7269\u54c1", "\u6280\u80fd", "\u4efb\u52a1", "\u7cfb\u7edf"};
    private static Menu aboutMenu2;
    private static Menu buyMenu;
    private static ScrollList actionButton;
    private static Image[] effectImages;
    private static Image[] spriteImages;
    private static Image background;
    private static Image fontImage;
    static Vector sprites = new Vector();
    private static Vector scriptLines = new Vector();
    private static MapDataReader[] itemSlots = new MapDataReader[20];
    static int frameCounter;
    static Monster[] party = new Monster[3];
    private static int[] flagWords;
    private Entity auraSprite;
    static byte dropChance;
    static int moveSpeed = 5;
    int cursor;
    private int centerOffsetX = 0;
    private int centerOffsetY = 0;
    private static byte mode;
    private int selectedIndex2 = -1;
    private int screenWidth2 = GameScreen.screenWidth;
    private int clipWidth;
    private int clipHeight;
    private int animFrame;
    private int clipY;
    private static String cachedText = "";
    private static char[] digitBuffer = "0".toCharArray();
    private static int[] hpBarColors;
    /**
     * Order matters: [0] opens a span, [1] closes it, [2] masks the colour digit.
     */
    private static char[] markerChars = new char[]{'{', '}', '#'};
    /**
     * Indexed by the digit following '{'; exactly ten entries, for digits 0 to 9.
     */
    private static int[] markupColors = new int[]{16739328, 851712, 16773120, 16773120, 3077641, 20735, 20735, 16711680, 16711680, 16711680};
    static int tileWidth;
    static int tileHeight;
    private static int bossHp;
    private static int maxBossHp;
    static int cameraX2;
    static int cameraY;
    private static int mapCols;
    private static int mapRows;
    private TileMapView cameraController;
    static boolean gameOver;
    private int blockWidth;
    private int barWidth;
    private int barHeight;
    private int mapBlockCols;
    private int activeId;
    private int flashTimer;
    private boolean isRunning;
    private Image hudImage;
    private Image bannerImage;
    private Image cursorImage2;
    private static Vector eventQueue = new Vector();
    private String[] helpLines;
    private static byte[] mapData;
    private static byte[][] backTiles;
    private static byte[][] backTileFlags;
    private static byte[][] attrLayer;
    private static byte[][] dataLayer;
    private static byte[] scriptData;
    private static int dataVersion;
    private static Vector pendingActions = new Vector();
    private boolean showBanner;
    private static boolean[] achievedFlags;
    private boolean blocked;
    private static int animCounter;
    private static boolean shaking = false;
    private static int shakeAmount;

    public final void moveActor(Monster monster, int dir, boolean checkBlocked) {
        if (checkBlocked && !GameCanvas.canMove(monster, dir)) {
            return;
        }
        byte speed = monster.moveSpeed;
        // whether the map can still scroll by one step in this direction
        boolean canScroll = true;
        // Directions: 0 down, 1 up, 2 right, 3 left. Camera offsets stay at or below 0, and
        // scrolling stops within one step of either map edge.
        switch (dir) {
            case 0: {
                if (cameraY <= GameScreen.screenHeight - mapCols * tileHeight + speed) {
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
                if (cameraX2 <= GameScreen.screenWidth - mapRows * tileWidth + speed) {
                    canScroll = false;
                }
                break;
            }
            case 3: {
                if (cameraX2 + speed > 0) {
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
                    if (mapEntity.posY > GameScreen.screenHeight / 3 << 1) {
                        moveHero = true;
                    }
                    break;
                }
                case 1: {
                    if (mapEntity.posY < GameScreen.screenHeight / 2) {
                        moveHero = true;
                    }
                    break;
                }
                case 2: {
                    if (mapEntity.posX > GameScreen.screenWidth / 5 * 3) {
                        moveHero = true;
                    }
                    break;
                }
                case 3: {
                    if (mapEntity.posX < GameScreen.screenWidth / 5 << 1) {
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
                        monster.pixelY += speed;
                        if (this.cameraController != null) {
                            this.cameraController.scrollBy(0, speed);
                        }
                        break;
                    }
                    case 1: {
                        cameraY += speed;
                        monster.pixelY -= speed;
                        if (this.cameraController != null) {
                            this.cameraController.scrollBy(0, -speed);
                        }
                        break;
                    }
                    case 2: {
                        cameraX2 -= speed;
                        monster.pixelX += speed;
                        if (this.cameraController != null) {
                            this.cameraController.scrollBy(speed, 0);
                        }
                        break;
                    }
                    case 3: {
                        cameraX2 += speed;
                        monster.pixelX -= speed;
                        if (this.cameraController != null) {
                            this.cameraController.scrollBy(-speed, 0);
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
        graphics.drawString(text, x, y, 20);
    }

    /**
     * Replaces every c2 with string3; with an empty string3 this removes the character. ("a{b",
     * '{', "X") gives "aXb".
     */
    private static String appendAfterChar(String string2, char c2, String string3) {
        Vector tmp2 = new Vector();
        int tmp3 = 0;
        int tmp4 = 0;
        for (int tmp5 = 0; tmp5 < string2.length(); ++tmp5) {
            if (string2.charAt(tmp5) == c2) {
                String part = string2.substring(tmp3, tmp5);
                tmp2.addElement(new StringBuffer().append(part).append(string3).toString());
                tmp4 = tmp3 = tmp5 + 1;
            }
        }
        tmp2.addElement(string2.substring(tmp4, string2.length()));
        String tmp = new String();
        int tmp6 = 0;
        while (tmp6 < tmp2.size()) {
            tmp = new StringBuffer().append(tmp).append((String)tmp2.elementAt(tmp6)).toString();
            ++tmp6;
        }
        tmp2.removeAllElements();
        return tmp;
    }

    private static int drawMarkupText(Graphics graphics2, String string2, int i2, int i3, int i4) {
        // A width of zero or less falls back to 176 minus two character widths.
        if (i4 <= 0) {
            i4 = 176 - (GameScreen.charWidth << 1);
        }
        Vector markers = new Vector();
        if (string2 == null) {
            return 0;
        }
        // Parsing runs only when the text differs from the previous call; cachedText, digitBuffer
        // and hpBarColors are static and shared by every caller.
        if (!cachedText.equals(string2)) {
            cachedText = string2;
            hpBarColors = new int[(digitBuffer = string2.toCharArray()).length];
            for (int i = 0; i < hpBarColors.length; ++i) {
                hpBarColors[i] = -1;
            }
            // record every '{' and '}'; a digit right after '{' selects the colour and is masked with '#'
            for (int i = 0; i < digitBuffer.length; ++i) {
                if (digitBuffer[i] == markerChars[0] || digitBuffer[i] == markerChars[1]) {
                    int colorIndex = -1;
                    int digit;
                    // A digit directly after '{' picks one of the ten markupColors and is
                    // overwritten with '#' so the strip pass removes it; a '{' without a digit
                    // falls back to markupColors[0].
                    if (digitBuffer[i] == markerChars[0] && (digit = digitBuffer[i + 1] - 48) >= 0 && digit <= 9) {
                        colorIndex = digit;
                        digitBuffer[i + 1] = markerChars[2];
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
                        hpBarColors[j] = markupColors[open[1]];
                    } else {
                        hpBarColors[j] = markupColors[0];
                    }
                }
            }
            String stripped = new String(digitBuffer);
            // Every '{', '}' and '#' is removed, including any literal '#' in the text, so
            // hpBarColors is indexed against the stripped characters.
            for (int i = 0; i < markerChars.length; ++i) {
                stripped = GameCanvas.appendAfterChar(stripped, markerChars[i], "");
            }
            digitBuffer = stripped.toCharArray();
        }
        int lineX = 0;
        int line = 0;
        for (int i = 0; i < digitBuffer.length; ++i) {
            // A break happens before drawing once lineX exceeds the width limit, or on '\n', '\t'
            // or '\\'. The return value counts breaks, so single-line text returns 0.
            if (lineX > i4 || digitBuffer[i] == '\n' || digitBuffer[i] == '\t' || digitBuffer[i] == '\\') {
                lineX = 0;
                ++line;
            }
            if (hpBarColors[i] != -1) {
                graphics2.setColor(hpBarColors[i]);
                graphics2.drawChar(digitBuffer[i], i2 + lineX, i3 + line * GameScreen.lineHeight, 0);
            } else {
                graphics2.setColor(4388624);
                graphics2.drawChar(digitBuffer[i], i2 + lineX, i3 + line * GameScreen.lineHeight, 0);
            }
            lineX += GameScreen.font.charWidth(digitBuffer[i]);
        }
        return line;
    }

    private void drawProgressBar(Graphics g, int current, int total, String label) {
        int barWidth = GameScreen.screenWidth - 20;
        int width;
        // Width is clamped to the bar, so current above total still reads 100%. With a width of
        // 176, 30 of 60 gives 78 of 156, which is 50%.
        if ((width = current * barWidth / total) > barWidth) width = barWidth;
        int percent;
        // Reaching 100% starts the wipe, on every call that still shows 100%.
        if ((percent = width * 100 / barWidth) == 100) {
            startWipe(2, 2);
        }
        // The percentage is wrapped in braces so it is drawn in markupColors[0]; the text is
        // right-aligned on the bottom line.
        String statusText = new StringBuffer().append(label).append("{ ").append(percent).append("%}").toString();
        GameCanvas.drawMarkupText(g, statusText, GameScreen.screenWidth - stringWidth2(statusText), GameScreen.screenHeight - GameScreen.lineHeight, GameScreen.screenWidth);
    }

    /**
     * Ids pack 30 per int word: id 65 is bit 5 of word 2. The XOR runs only while the bit is set,
     * so this call can only clear a flag; out-of-range ids are ignored.
     */
    private static void toggleFlag(int id, int value) {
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
        if (this.hudImage == null || backTiles == null || !this.isRunning) return;

        // The mini map is right-aligned on screen.
        int mapOriginX = GameScreen.screenWidth - this.mapBlockCols * this.blockWidth;

        for (int row = 0; row < this.barHeight; ++row) {
            for (int col = 0; col < this.mapBlockCols; ++col) {
                // Tile bytes store index+1, so 0 is empty; abs lets negative blocking tiles draw
                // normally. With a 64-pixel sheet and 8-pixel blocks, id 10 is sheet column 2, row
                // 1.
                int tileId = Math.abs((int)GameCanvas.getBackTile(col, row, 0));
                tileId--;
                int srcCol = tileId % (this.hudImage.getWidth() / this.blockWidth);
                int srcRow = tileId / (this.hudImage.getWidth() / this.blockWidth);
                if (tileId >= 0) {
                    byte flip = GameCanvas.getBackTile(col, row, 1);
                    GameCanvas.drawTransformedImage(graphics, this.hudImage, srcCol * this.blockWidth, srcRow * this.barWidth, this.blockWidth, this.barWidth, col * this.blockWidth + mapOriginX, row * this.barWidth, flip, true);
                }
            }
        }

        for (int i = 0; i < GameCanvas.eventQueue.size(); ++i) {
            String[] event = (String[])GameCanvas.eventQueue.elementAt(i);
            if (event == null) continue;

            int posId = GameCanvas.parseInt(event[0]);
            int eventId = GameCanvas.parseInt(event[1]);
            int eventType = GameCanvas.parseInt(event[2]);
            int col = posId % this.mapBlockCols;
            int row = posId / this.mapBlockCols;

            if (eventType == 2 && this.bannerImage != null) {
                graphics.drawImage(this.bannerImage, col * this.blockWidth + mapOriginX - 3, row * this.barWidth, 0);
            }
            // The active event's marker blinks, showing on one frame in five.
            if (this.activeId == eventId && this.cursorImage2 != null && frameCounter % 5 == 0) {
                graphics.drawImage(this.cursorImage2, col * this.blockWidth + mapOriginX + 3, row * this.barWidth, 0);
            }
        }
    }

    private void drawScene(Graphics ga) {
        if (background == null || attrLayer == null) {
            return;
        }
        int startCol = tileWidth <= 0 ? 0 : Math.abs(cameraX2) / tileWidth;
        int startRow = tileHeight <= 0 ? 0 : Math.abs(cameraY) / tileHeight;
        // One extra column is painted for a partly visible tile unless the map's right edge meets
        // the screen edge; rows always get one extra.
        int colCount = mapCols * tileWidth + cameraX2 == GameScreen.screenWidth ? bossHp : bossHp + 1;
        int rowCount = maxBossHp + 1;
        if (this.cameraController != null) {
            int shakeOffsetX = 0;
            if (shaking) {
                // The shake offset flips sign on each animCounter step.
                if (animCounter % 2 == 0) {
                    shakeOffsetX = 0 + shakeAmount;
                } else {
                    shakeOffsetX = 0 - shakeAmount;
                }
            }
            this.cameraController.paint(ga, 0, -shakeOffsetX);
            // Scroll state is copied back from the controller after painting.
            this.animFrame = this.cameraController.scrollX;
            this.clipY = this.cameraController.scrollY;
            this.clipWidth = this.cameraController.bufferOffsetX;
            this.clipHeight = this.cameraController.bufferOffsetY;
        } else {
            int paintEndX = startCol + colCount;
            int paintEndY = startRow + rowCount;
            for (int row = startRow; row < paintEndY; ++row) {
                for (int col = startCol; col < paintEndX; ++col) {
                    int tileId = Math.abs((int)GameCanvas.getFrontTile(col, row, 0));
                    tileId--;
                    int tileCol = tileId % (background.getWidth() / tileWidth);
                    int tileRow = tileId / (background.getWidth() / tileWidth);
                    if (tileId >= 0) {
                        byte flip = GameCanvas.getFrontTile(col, row, 1);
                        GameCanvas.drawTransformedImage(ga, background, tileCol * tileWidth, tileRow * tileHeight, tileWidth, tileHeight, col * tileWidth + cameraX2, row * tileHeight + cameraY, flip, true);
                    }
                }
            }
        }
        boolean hitEvent = false;
        int exitCount = 0;
        for (int idx = 0; idx < eventQueue.size(); ++idx) {
            String[] event = (String[]) eventQueue.elementAt(idx);
            if (event == null) continue;
            int eventId = parseInt(event[1]);
            // helpLines is parallel to eventQueue. State "3" ends the game at once; all events in
            // state "1" also end it, but a match on activeId breaks out before later events are
            // counted.
            if (this.helpLines[idx].equals("1")) {
                ++exitCount;
            }
            if (this.helpLines[idx].equals("3")) {
                gameOver = true;
                return;
            }
            if (exitCount != 0 && exitCount == eventQueue.size()) {
                gameOver = true;
                return;
            }
            if (this.activeId == eventId && this.helpLines[idx].equals("1")) {
                hitEvent = true;
                break;
            }
        }
        // While blocked, triggers are checked only after the active event reached state "1".
        if (!hitEvent && this.blocked) {
            return;
        }
        for (int idx = 0; idx < pendingActions.size(); ++idx) {
            String[] action = (String[]) pendingActions.elementAt(idx);
            int pos = parseInt(action[0]);
            int eX = pos % mapRows * tileHeight + cameraX2;
            int eY = pos / mapRows * tileWidth + cameraY;
            int pX = party[0].getDrawX() - party[0].tileSize / 2;
            int pY = party[0].getDrawY() - 10;
            // The trigger area is grown by 20 pixels, and the hero is probed with a half-tile box
            // near its draw position.
            if (GameCanvas.rectsOverlap(eX, eY, tileWidth + 20, tileHeight + 20, pX, pY, tileWidth / 2, tileHeight / 2)) {
                GameCanvas.achievedFlags[idx] = true;
                // A script starts only when none is running: fastMode loads "/<name>.ms"
                // immediately, otherwise the banner is shown instead.
                if (scriptLines != null && scriptLines.size() == 0) {
                    if (GameScreen.fastMode) {
                        this.showBanner = false;
                        loadScript(new StringBuffer().append("/").append(action[1]).append(".ms").toString());
                        return;
                    }
                    this.showBanner = true;
                }
            }
            // the trigger is released only after leaving a wider area around it
            int margin = tileWidth / 2;
            if (GameCanvas.achievedFlags[idx] && !GameCanvas.rectsOverlap(eX - margin, eY - margin, tileWidth + (margin << 1), tileHeight + (margin << 1), pX - margin, pY - margin, tileWidth + (margin << 1), tileHeight + (margin << 1))) {
                GameCanvas.achievedFlags[idx] = false;
            }
        }
    }

    /**
     * Coordinates outside the layer return 0, which isPixelBlocked treats as passable. z 0 gives
     * the tile id, z 1 the flip byte; dataLayer must match attrLayer's shape.
     */
    private static byte getFrontTile(int x, int y, int z) {
        if (GameCanvas.attrLayer == null || y < 0 || y >= GameCanvas.attrLayer.length) {
            return 0;
        }
        if (x < 0 || x >= GameCanvas.attrLayer[0].length) {
            return 0;
        }
        switch (z) {
            case 0: {
                return GameCanvas.attrLayer[y][x];
            }
            case 1: {
                return GameCanvas.dataLayer[y][x];
            }
        }
        return 0;
    }

    private static byte getBackTile(int x, int y, int z) {
        if (y < 0 || y >= GameCanvas.backTiles.length) {
            return 0;
        }
        if (x < 0 || x >= GameCanvas.backTiles[0].length) {
            return 0;
        }
        switch (z) {
            case 0: {
                return GameCanvas.backTiles[y][x];
            }
            case 1: {
                return GameCanvas.backTileFlags[y][x];
            }
        }
        return 0;
    }

    private static byte readScriptByte() {
        byte tmp = scriptData[dataVersion];
        ++dataVersion;
        return tmp;
    }

    /**
     * Reads a big-endian 16-bit value; bytes 0x01 0x2C give 300, and anything from 0x8000 up comes
     * back negative after the cast.
     */
    private static short readScriptShort() {
        int tmp = scriptData[dataVersion] & 255;
        tmp <<= 8;
        tmp |= scriptData[dataVersion + 1] & 255;
        dataVersion += 2;
        return (short) tmp;
    }

    /**
     * Format is a 2-byte length followed by that many bytes decoded with the platform default
     * encoding. The cursor moves past the length even when decoding fails and null is returned.
     */
    private static String readScriptString() {
        int tmp = scriptData[dataVersion] & 255;
        tmp <<= 8;
        tmp |= scriptData[dataVersion + 1] & 255;
        int tmp2 = dataVersion += 2;
        dataVersion += tmp;
        String tmp3 = null;
        try {
            tmp3 = new String(scriptData, tmp2, tmp);
        } catch (Exception exception) {}
        return tmp3;
    }

    private byte readMapByte() {
        byte tmp = mapData[this.flashTimer];
        ++this.flashTimer;
        return tmp;
    }

    private short readMapShort() {
        int tmp = mapData[this.flashTimer] & 255;
        tmp <<= 8;
        tmp |= mapData[this.flashTimer + 1] & 255;
        this.flashTimer += 2;
        return (short) tmp;
    }

    private String readMapString() {
        int tmp = mapData[this.flashTimer] & 255;
        tmp <<= 8;
        tmp |= mapData[this.flashTimer + 1] & 255;
        this.flashTimer += 2;
        int tmp2 = this.flashTimer;
        this.flashTimer += tmp;
        String tmp3 = null;
        try {
            tmp3 = new String(mapData, tmp2, tmp);
        } catch (Exception exception) {}
        return tmp3;
    }

    /**
     * Strict test: rectangles that only share an edge do not overlap. (0,0,10,10) and (10,0,5,5)
     * give false here but true in rectsTouch.
     */
    private static boolean rectsOverlap(int n, int n2, int n3, int n4, int n5, int n6, int n7, int n8) {
        if (n6 + n8 > n2 && n6 < n2 + n4 && n5 + n7 > n && n5 < n + n3) return true;
        return false;
    }

    private void loadMap(String string2, String string3) {
        this.flashTimer = 0;
        if (this.helpLines != null) {
            int tmp11 = 0;
            while (tmp11 < this.helpLines.length) {
                this.helpLines[tmp11] = null;
                ++tmp11;
            }
            this.helpLines = null;
        }
        GameCanvas.clearStages();
        this.hudImage = null;
        this.bannerImage = null;
        this.cursorImage2 = null;
        String tmp3 = new StringBuffer().append("/map").append(string2).toString();
        this.hudImage = GameCanvas.loadMapImage(string3);
        this.bannerImage = GameCanvas.loadImage("/ltbos.png");
        this.cursorImage2 = GameCanvas.loadImage("/ltnpc.png");
        try {
            // Map layout in read order: two shorts and a string that are skipped, row count,
            // column count, block width and height as signed bytes (so at most 127), rows*cols
            // tile ids, the same count of flip bytes, the event count, then one short plus one
            // string per event.
            if ((GameCanvas.mapData = GameCanvas.readResourceBytes(tmp3)) != null) {
                this.readMapShort();
                this.readMapShort();
                this.readMapString();
                this.barHeight = this.readMapShort();
                this.mapBlockCols = this.readMapShort();
                this.blockWidth = this.readMapByte();
                this.barWidth = this.readMapByte();
                GameCanvas.backTiles = new byte[this.barHeight][this.mapBlockCols];
                GameCanvas.backTileFlags = new byte[this.barHeight][this.mapBlockCols];
                int tmp13 = 0;
                while (tmp13 < this.barHeight) {
                    int tmp18 = 0;
                    while (tmp18 < this.mapBlockCols) {
                        GameCanvas.backTiles[tmp13][tmp18] = this.readMapByte();
                        ++tmp18;
                    }
                    ++tmp13;
                }
                tmp13 = 0;
                while (tmp13 < this.barHeight) {
                    int tmp18 = 0;
                    while (tmp18 < this.mapBlockCols) {
                        GameCanvas.backTileFlags[tmp13][tmp18] = this.readMapByte();
                        ++tmp18;
                    }
                    ++tmp13;
                }
                short eventCount = this.readMapShort();
                // helpLines is nulled above, so on every load each event starts in state "0".
                if (this.helpLines == null) {
                    this.helpLines = new String[eventCount];
                    int tmp21 = 0;
                    while (tmp21 < this.helpLines.length) {
                        this.helpLines[tmp21] = "0";
                        ++tmp21;
                    }
                }
                int tmp24 = 0;
                while (tmp24 < eventCount) {
                    short eventId = this.readMapShort();
                    String eventData = this.readMapString();
                    // Event layout: [0] the map short, used as a row-major cell index; [1] the
                    // string, compared against activeId; [2] the state, mirrored in helpLines.
                    String[] stringArray = new String[]{new StringBuffer().append("").append(eventId).toString(), new StringBuffer().append("").append(eventData).toString(), this.helpLines[tmp24]};
                    eventQueue.addElement(stringArray);
                    ++tmp24;
                }
                tmp24 = 0;
                while (tmp24 < eventQueue.size()) {
                    String[] stringArray;
                    int eventValue;
                    // an id below -1 marks an event that starts in state "2"
                    if (this.helpLines[tmp24].equals("0") && (eventValue = GameCanvas.parseInt((stringArray = (String[])eventQueue.elementAt(tmp24))[1])) < -1) {
                        int absValue = Math.abs(eventValue);
                        this.helpLines[tmp24] = "2";
                        String[] updated = new String[]{stringArray[0], new StringBuffer().append("").append(absValue).toString(), this.helpLines[tmp24]};
                        eventQueue.setElementAt(updated, tmp24);
                    }
                    ++tmp24;
                }
                // The raw bytes are released once parsed; an exception leaves whatever was read so
                // far in place.
                GameCanvas.mapData = null;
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
     * Only the single point one step ahead of pixelX/pixelY is tested, not the sprite's full
     * extent.
     */
    public static boolean canMove(Monster entity, int dir) {
        boolean canMove = true;
        switch (dir) {
            case 0: {
                if (isPixelBlocked(entity.pixelX, entity.pixelY + entity.moveSpeed)) {
                    canMove = false;
                }
                break;
            }
            case 1: {
                if (isPixelBlocked(entity.pixelX, entity.pixelY - entity.moveSpeed)) {
                    canMove = false;
                }
                break;
            }
            case 2: {
                if (isPixelBlocked(entity.pixelX + entity.moveSpeed, entity.pixelY)) {
                    canMove = false;
                }
                break;
            }
            case 3: {
                if (isPixelBlocked(entity.pixelX - entity.moveSpeed, entity.pixelY)) {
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
    public static boolean rectsTouch(int x, int y, int w, int h2, int x2, int y2, int w2, int h22) {
        byte bl2 = 1;
        if (y2 + h22 >= y && y2 <= y + h2 && x2 + w2 >= x && x2 <= x + w) {
            bl2 = 0;
        }
        return bl2 != 0 ? false : true;
    }

    public static void drawImage(Graphics graphics, Image image, int x, int y, int anchor) {
        GameCanvas.drawTransformedImage(graphics, image, 0, 0, image.getWidth(), image.getHeight(), x, y, anchor, false);
    }
}
