import java.util.Vector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen extends GameCanvas implements Runnable {
    byte screenState;
    private byte subState;
    /**
     * Holds the screenState saved by hideNotify so it can be restored later; it is -10 until the
     * first pause.
     */
    static int scrollOffset = -10;
    private static String[] mainMenuItems = { "开始游戏", "继续游戏", "游戏帮助", "游戏关于", "退出游戏" };
    private static String[] tabNames = { "状态", "物品", "技能", "任务", "系统" };
    private static String[] pauseMenuItems = { "保存游戏", "游戏返回", "游戏帮助", "回主菜单" };
    private static Menu aboutMenu;
    private static Menu aboutMenu2;
    private static Menu buyMenu;
    private static Image background = null;
    /**
     * After resetGame and enterGame, the party members sit at indices 0 to 2; paintMessage relies
     * on this by starting at index 3.
     */
    static Vector sprites = new Vector();
    /**
     * Holds the Entity2 records behind the named variables read and written by getVariable and
     * setVariable.
     */
    private static Vector bulletList = new Vector();
    private static Vector effectQueue = new Vector();
    private static byte imageCacheCount = 0;
    private static byte imageCacheSize = 20;
    /**
     * imageCacheKeys and digitImages are parallel arrays of imageCacheSize slots, and resetGame
     * rebuilds both.
     */
    private static String[] imageCacheKeys = new String[imageCacheSize];
    private static Image[] digitImages = new Image[imageCacheSize];
    private static byte currentMode;
    private static String[] dataCacheKeys = new String[20];
    private static MapDataReader[] itemSlots = new MapDataReader[20];
    static Monster[] party = new Monster[3];
    private static String currentScript = "/1.ms";
    private static String defaultScript = "/1.ms";
    static MidiPlayer audio;
    private int aliveCount;
    private Entity mainMenuSprite;
    private static int selectedIndex = -1;
    private static int loadStep;
    static int cooldown;
    private static boolean loaded = false;
    static byte dropChance;
    static int moveSpeed = 5;
    int cursor;
    private static byte mode;
    private int mapOffsetX;
    private int mapOffsetY;
    private int[] heroHpCache = new int[3];
    private int[] heroMpCache = new int[3];
    private int[] heroAtkCache = new int[3];
    private int[] heroDefCache = new int[3];
    private int[] heroLevelCache = new int[3];
    private boolean hasUpdated;
    private static Image bgImage;
    static int lastActionTick;
    private static char[] digitBuffer = "0".toCharArray();
    static int tileWidth;
    static int tileHeight;
    static int cameraX2;
    static int cameraY;
    private static int mapRows;
    private static int mapCols;
    private TileMapView cameraController;
    static boolean gameOver;
    private int activeId;
    /**
     * Each entry is a String[] whose element 1 is a quest id and element 2 its state; helpLines is
     * indexed in step with this vector.
     */
    private static Vector eventQueue = new Vector();
    private String[] helpLines;
    private static byte[] mapData;
    private static byte[][] backTiles;
    private static byte[][] backTileFlags;
    private static byte[][] attrLayer;
    private static byte[][] dataLayer;
    private static int dataVersion;
    private static Vector pendingActions = new Vector();
    private static boolean[] achievedFlags;
    private int targetOffsetX;
    private int maxTicks;
    private int lockedRow;
    private boolean isTimerRunning;
    private int fadeProgress;
    private int mapWidth;
    private int glowTimer;
    private Vector messageQueue = new Vector();

    /**
     * Returns the first sprite whose kind equals id, or null when none matches.
     */
    private static Monster findSprite(int id){
        Monster m;
        for (int i=0;i<sprites.size();i++){
            m=(Monster)sprites.elementAt(i);
            if (m.kind==id){
                return m;
            }
        }
        return null;
    }

    /**
     * Every matching sprite gets the effect, but Monster.effectSprite is shared, so the one built
     * for the last match is what remains. Index 0 loads seff and index 1 loads sji.
     */
    private static void setSpriteAnim(int id, int itemType, int x, int y, int index) {
        Monster m;
        for (int i=0;i<sprites.size();i++){
            m=(Monster)sprites.elementAt(i);
            if (m.kind==id){
                Monster m2=m;
                m2.hasEffect =true;
                m2.spawnCount=index;
                Monster.effectSprite=null;
                switch (m2.spawnCount) {
                    case 0:
                        Monster.effectSprite =new Entity("/seff.png", "/seff.act", 0);
                        break;
                    case 1:
                        Monster.effectSprite =new Entity("/sji.png", "/sji.act", 0);
                        break;
                }
                Monster.effectSprite.baseY =0;
                Monster.effectSprite.setFrame(itemType);
                m2.effectX=x;
                m2.effectY=y;
            }
        }
    }

    private static void syncPartyPositions(){
        for (int i=0;i<party.length;i++){
            party[i].spawnRange=party[i].startRange;
            party[i].spawnX=party[i].spawnY;
        }
    }
    /**
     * Each call moves the camera lockedRow pixels along each axis toward the target. Camera values
     * are negative offsets, so tile 10 with 16-pixel tiles gives a target of -160. The scroll ends
     * on the first call in which no direction moved.
     */
    private void stepScroll() {
        if (this.isTimerRunning) {
            clearInputFlags();
            int targetX = -(this.targetOffsetX * tileWidth);
            int targetY = -(this.maxTicks * tileWidth);
            int absX = Math.abs(cameraX2);
            int absY = Math.abs(cameraY);
            int maxCameraX = (mapCols * tileWidth) - GameCanvas.screenWidth;
            int maxCameraY = (mapRows * tileHeight) - GameCanvas.screenHeight;
            boolean canScroll = true;
            boolean scrollDown = true;
            boolean scrollUp = true;
            boolean scrollRight = true;
            // Each of the four moves is skipped when one more step would pass the target or leave
            // the map bounds.
            if (cameraX2 + this.lockedRow < targetX && absX - this.lockedRow >= 0) {
                shiftWorld(this.lockedRow, 0);
                if (cameraController != null) cameraController.scrollBy(-this.lockedRow, 0);
            } else {
                scrollRight = false;
            }
            if (cameraX2 - this.lockedRow <= targetX || absX + this.lockedRow > maxCameraX) {
                scrollUp = false;
            } else {
                shiftWorld(-this.lockedRow, 0);
                if (cameraController != null) cameraController.scrollBy(this.lockedRow, 0);
            }
            if (cameraY + this.lockedRow < targetY && absY - this.lockedRow >= 0) {
                shiftWorld(0, this.lockedRow);
                if (cameraController != null) cameraController.scrollBy(0, -this.lockedRow);
            } else {
                scrollDown = false;
            }
            if (cameraY - this.lockedRow <= targetY || absY + this.lockedRow > maxCameraY) {
                canScroll = false;
            } else {
                shiftWorld(0, -this.lockedRow);
                if (cameraController != null) cameraController.scrollBy(0, this.lockedRow);
            }
            if (!scrollRight && !scrollUp && !canScroll && !scrollDown) {
                this.isTimerRunning = false;
                lastActionTick = 0;
            }
        }
    }
    /**
     * Targets are given in tiles, and subtracting half a screen of tiles centres them. For
     * example, 240 pixels over 16-pixel tiles is 15 tiles, so tile 20 becomes left column 13.
     */
    private void startScroll(int targetX, int targetY, int speed,int sync) {
        this.targetOffsetX = targetX;
        this.maxTicks = targetY;
        this.targetOffsetX -= (GameCanvas.screenWidth / tileWidth) / 2;
        this.maxTicks -= (GameCanvas.screenHeight / tileHeight) / 2;
        this.isTimerRunning = true;
        // A speed of zero or less falls back to 6 pixels per step.
        if (speed <=0) {speed=6;}
        this.lockedRow = speed;
        lastActionTick = 1;
        // Only the first call in a run records the starting camera position; fadeProgress counts
        // the calls.
        if (this.fadeProgress == 0) {
            this.mapWidth = cameraX2;
            this.glowTimer = cameraY;
        }
        this.fadeProgress++;
        // scroll at once instead of step by step
        if (sync==1) {
            // This runs |scaled - original| steps. Steps after the camera arrives do nothing,
            // because stepScroll has cleared isTimerRunning. For example, a centred target of 13,0
            // with 16-pixel tiles against a raw 20,10 gives |208 - 30| = 178 calls.
            int scaled = this.targetOffsetX * tileWidth + this.maxTicks * tileHeight;
            int original = targetX + targetY;
            int steps = Math.abs(scaled - original);
            for (int i = 0; i < steps; i++) {
                stepScroll();
            }
        }
    }
    /**
     * A pre of 0 matches on kind, and any other value matches on pendingState. selectedIndex is
     * cleared because removals shift the vector's indices.
     */
    private static void removeSprites(int id, int pre){
        selectedIndex=-1;
        for (int i=0;i<sprites.size();i++){
            Monster monster=(Monster)sprites.elementAt(i);
            if (pre==0){
                if (monster.kind==id){
                    // Stepping i back makes the loop check the element that slid into the removed
                    // slot.
                    sprites.removeElementAt(i--);
                }
            }else {
                if (monster.pendingState==id){
                    sprites.removeElementAt(i--);
                }
            }
        }
    }
    /**
     * Only the first match is changed. A positive step sets the move speed and clears isHurt; zero
     * or less sets isHurt and leaves the speed unchanged.
     */
    private static void updateSprite(int kind, int hp, int mp, int atk, int def,int step,int pre){
        Monster m=null;
        for (int i=0;i<sprites.size();i++){
            Monster candidate=(Monster)sprites.elementAt(i);
            if ((pre==0)?candidate.kind==kind:candidate.pendingState ==kind){
                m=candidate;
                break;
            }
        }
        if (m!=null){
            m.attackCooldown =hp;
            m.moveTimer =mp;
            m.stunTimer =atk;
            m.hitCount =def;
            if (step>0){
                m.moveSpeed=(byte)step;
                m.isHurt =false;
            }else {
                m.isHurt =true;
            }
            lastActionTick =1;
        }
    }
    /**
     * Each removed entry resets the "ms" flag to 0 and queues a message.
     */
    private void completeQuest(int id){
        int[] p;
        for (int i=0;i<effectQueue.size();i++){
            p=(int[])effectQueue.elementAt(i);
            if (id==p[0]){
                setVariableFlag("ms", 0);
                showMessage("已完成任务", 100);
                effectQueue.removeElementAt(i);
            }
        }
    }
    // evaluates a condition of the form name<op>value, op being one of < = > !
    private boolean evalCondition(String str){
        int p = 0;
        String left;
        // Null or empty input is false, and so is input with no operator.
        if (str == null || str.equals("")) {
            return false;
        }
        // Operators are tried in list order rather than by position, so a string holding both "!"
        // and "=" is split at the "=".
        int op = 0;
        String operators[] = { "<", "=" , ">", "!"};
        for ( op = 0; op < operators.length; op++) {
            if ((p = str.indexOf(operators[op])) >= 0) {
                break;
            }
        }
        if (p < 0) {
            return false;
        }
        // For the name "ms" the flag is compared instead of the value; unknown names read as 0.
        int left2=getVariable(left=str.substring(0, p));
        if (left.equals("ms")){
            left2=getVariableFlag(left);
        }
        // An empty right side reads as 0 and a non-number as -1.
        int right = parseInt(str.substring(p + 1, str.length()));
        if (p < 0) {
            return false;
        }
        switch (op) {
            case 0:
                return left2 < right;
            case 1:
                return (left2 == right);
            case 2:
                return left2 > right;
            case 3:
                return (left2 != right);
        }
        return true;
    }
    /**
     * Changes every entry with that name; a name with no entry is ignored rather than created.
     */
    public static void setVariable(String name, int value) {
        Entity2 entity2;
        for (int i = 0; i < bulletList.size(); i++) {
            entity2 = (Entity2)bulletList.elementAt(i);
            if (entity2.name.equals(name)) {
                entity2.value = value;
            }
        }
    }
    /**
     * Returns the first match, or 0 when the name has no entry.
     */
    public static int getVariable(String name) {
        Entity2 entity2;
        for (int i = 0; i < bulletList.size(); i++) {
            entity2 = (Entity2)bulletList.elementAt(i);
            if (entity2.name.equals(name)) {
                return entity2.value;
            }
        }
        return 0;
    }
    private static void setVariableFlag(String name, int flag) {
        Entity2 entity2;
        for (int i = 0; i < bulletList.size(); i++) {
            entity2 = (Entity2)bulletList.elementAt(i);
            if (entity2.name.equals(name)) {
                entity2.flag = flag;
            }
        }
    }
    private static int getVariableFlag(String name) {
        Entity2 entity2;
        for (int i = 0; i < bulletList.size(); i++) {
            entity2 = (Entity2)bulletList.elementAt(i);
            if (entity2.name.equals(name)) {
                return entity2.flag;
            }
        }
        return 0;
    }
    // arguments follow a three-character prefix and are separated by commas; index starts at 1
    private static String getArgument(String input, int index) {
        // For example, "abc7,8" with index 2 gives "8", and an index outside the list gives null.
        // Input shorter than three characters throws.
        String str = input.substring(3, input.length());
        // A width of -1 means 9999 pixels, so in practice only commas split.
        String[] tokens = splitText(str, -1, ',');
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
        digitImages = null;
        imageCacheKeys = new String[imageCacheSize];
        digitImages = new Image[imageCacheSize];
        currentMode = 0;
        dataCacheKeys = null;
        itemSlots = null;
        dataCacheKeys = new String[20];
        itemSlots = new MapDataReader[20];
        sprites.removeAllElements();
        sprites.addElement(party[0]);
        background = null;
        attrLayer = null;
        dataVersion = 0;
        pendingActions.removeAllElements();
        attrLayer = null;
        dataLayer = null;
    }
    private static void clearStages() {
        eventQueue.removeAllElements();
        mapData = null;
        backTiles = null;
        backTileFlags = null;
    }
    private void enterGame() {
        if (defaultScript != null) {
            currentScript = defaultScript;
        }
        loadStep = 20;
        cooldown = 5;
        // Restores the camera and party positions cached in the hero arrays, then clears the flag
        // so this happens once.
        if (this.hasUpdated) {
            this.hasUpdated = false;
            cameraX2 = this.mapOffsetX;
            cameraY = this.mapOffsetY;
            if (cameraController != null) {
                resetScene(this.heroHpCache[0], this.heroMpCache[0], 1);
            }
            for (int i = 0; i < party.length; i++) {
                party[i].posX = this.heroHpCache[i];
                party[i].posY = this.heroMpCache[i];
                party[i].prevX = this.heroAtkCache[i];
                party[i].prevY = this.heroDefCache[i];
                party[i].heading = (byte)this.heroLevelCache[i];
            }
        }
        sprites.addElement(party[1]);
        sprites.addElement(party[2]);
        if (bgImage == null) {
            bgImage = loadImage("/bj.png");
        }
        new Entity("/sji.png", "/sji.act", 0);
        this.screenState = 2;
    }
    /**
     * A top of 0 places the box at 40. Lines wrap at the screen width less three characters.
     */
    private static void showMessage(String string,int top) {
        MessageBox box = new MessageBox();
        box.target = top;
        box.title = string;
        box.speed = 2;
        box.scrollOffset = 0;
        if (top == 0) {
            box.target = 40;
        }
        string=box.title;
        int width=screenWidth-(charWidth*3);
        box.messageLines = splitLines(string,width);
        // keep the width of the widest line
        for (int i = 0; i < box.messageLines.length; i++) {
            int w=stringWidth2(box.messageLines[i]);
            if (w>box.phase){
                box.phase=w;
            }
        }
        lastActionTick = 1;
        MessageBox.queue.addElement(box);
    }
    /**
     * Kinds whose table column 1 is 1 count toward aliveCount. Such kinds are not spawned at all
     * once the event for activeId is marked "1".
     */
    private void addSprite(int kind, int x, int y, int range) {
        if (Monster.table.readValue(kind, 1) == 1) {
            for (int i=0;i<eventQueue.size();i++){
                String[] p=null;
                if ((p=(String[])eventQueue.elementAt(i))!=null){
                    if (this.activeId == parseInt(p[1]) && this.helpLines[i].equals("1")){
                        return;
                    }
                }}
            this.aliveCount++;
        }
        Monster monster = new Monster(kind);
        monster.startX = x;
        monster.posX = x;
        monster.prevX = x;
        monster.startY = y;
        monster.posY = y;
        monster.prevY = y;
        monster.heading = (byte)range;
        sprites.addElement(monster);
    }
    /**
     * pre is stored as pendingState, which removeSprites and updateSprite match when their own pre
     * is non-zero. A non-empty midname makes the sprite type 3, otherwise type 2. Only the text
     * before the first '|' of imgname names the image and action files.
     */
    private static void addMenuItem(String nname, int x, int y, int range, String imgname,String midname,int pre) {
        Monster monster = new Monster();
        monster.startX = x;
        monster.posX = x;
        monster.prevX = x;
        monster.startY = y;
        monster.posY = y;
        monster.prevY =y;
        monster.heading = (byte)range;
        if (midname!=null && midname.length()>0){
            monster.type=3;
        }else {
            monster.type=2;
        }
        monster.kind=9999;
        monster.pendingState=pre;
        monster.displayName =nname;
        monster.soundPath=midname;
        String[] parts=splitText(imgname,9999,'|');
        monster.imagePath ="/"+parts[0]+".png";
        monster.actionPath ="/"+parts[0]+".act";
        monster.loadSprite(monster.imagePath, monster.actionPath,0);
        sprites.addElement(monster);
    }
    /**
     * name lists kinds joined by '+', and each enemy picks one at random. Only type 1 enemies
     * count toward aliveCount.
     */
    private void spawnEnemies(int count, String name) {
        int spawnX;
        int maxWidth=100;
        String[] names = splitText(name,maxWidth,'+');
        for (int i = 0; i < count; i++) {
            // Spawn points run across from 15 up to screenWidth - 30 pixels, and down from half
            // the screen height less 20 to the bottom. Both are offset by party[0]'s posX - prevX
            // and posY - prevY.
            spawnX = party[0].posX - party[0].prevX + randomRange(15, screenWidth - 30);
            int spawnY = party[0].posY - party[0].prevY + randomRange(screenHeight/2-20, screenHeight);
            // pick new positions until a free one is found
            while (isPixelBlocked(spawnX, spawnY)) {
                spawnX = party[0].posX - party[0].prevX + randomRange(15, screenWidth - 30);
                spawnY = party[0].posY - party[0].prevY + randomRange((screenHeight/2)-20, screenHeight);
            }
            // The upper bound of randomRange is exclusive, so every index is in range.
            int pick = randomRange(0, names.length);
            String kindName = names[pick];
            int kind = parseInt(kindName);
            Monster monster = new Monster(kind);
            monster.startX = spawnX;
            monster.posX = spawnX;
            monster.prevX = spawnX;
            monster.startY = spawnY;
            monster.posY = spawnY;
            monster.prevY = spawnY;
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
                    Entity s = (Entity) sprites.elementAt(index);
                    if (s.entityType == 0) {
                        monster = (Monster) s;
                        if (monster.kind == speakerKind) {
                            break;
                        }
                    }
                }
                found=speakerKind;
            }
            int speakerId=found;
            drawWindow(g, 0, panel.y, panel.width, panel.height);
            // title box above the text window
            int titleY = panel.y - (fontHeight << 1);
            int titleWidth = stringWidth2(panel.title) + (charWidth << 1);
            int titleHeight = fontHeight << 1;
            // A style above 6 with a speaker found in the monster table puts the title box at the
            // right edge; otherwise it sits at the left.
            if (panel.style > 6 && speakerId != -1) {
                drawWindow(g, panel.width - titleWidth, titleY, titleWidth, titleHeight);
                drawOutlinedText(g, panel.title, panel.width - titleWidth + charWidth, panel.y - fontHeight - (fontHeight >> 1), 0x4aefff, panel.textColor);
            } else {
                drawWindow(g, 0, titleY, titleWidth, titleHeight);
                drawOutlinedText(g, panel.title, 0 + charWidth, panel.y - fontHeight - (fontHeight >> 1), 0x4aefff, panel.textColor);
            }
            // Two lines show at a time, and the second starts only once the first has finished.
            if (panel.offsetX < panel.items.length - 1) {
                panel.items[panel.offsetX].drawVisible(g, 0 + panel.padding, panel.y + panel.padding);
                if (panel.items[panel.offsetX].finished) {
                    panel.items[panel.offsetX + 1].drawVisible(g, 0 + panel.padding, panel.y + panel.padding + fontHeight);
                }
                if (panel.items[panel.offsetX].finished && panel.items[panel.offsetX + 1].finished) {
                }
            } else if (panel.items.length == 1) {
                panel.items[panel.offsetX].drawVisible(g, 0 + panel.padding, panel.y + panel.padding);
            }
            // Starts at 3 to skip the three party members at the front of sprites.
            for (int index = 3; index < sprites.size(); ++index) {
                Entity entity = (Entity) sprites.elementAt(index);
                if (entity.entityType == 0) {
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
    private static int parseInt(String string) {
        int value;
        if (string == null || string.equals("")) {
            value = 0;
            return value;
        }
        try {
            value = Integer.valueOf(string).intValue();
        }
        catch (Exception exception) {
            value = -1;
        }
        return value;
    }
    public static int absValue(int value) {
        return Math.abs(value);
    }
    public static String[] splitLines(String string, int maxWidth) {
        return splitText(string, maxWidth, '\n');
    }
    /**
     * A width of -1 means 9999 pixels, and 0 means the screen width less one character. Appending
     * the separator makes the last segment come out too, so "a,b" with ',' gives "a" and "b".
     */
    public static String[] splitText(String string, int maxWidth, char separator) {
        if (maxWidth == -1) {
            maxWidth = 9999;
        }
        if (maxWidth == 0) {
            maxWidth = screenWidth - charWidth;
        }
        int start = 0;
        int pos = 0;
        int lineWidth = 0;
        Vector vector = new Vector();
        string = string + separator;
        for (pos = 0; pos < string.length(); ++pos) {
            lineWidth += font.charWidth(string.charAt(pos));
            // A width break does not consume the character, so it starts the next segment; only
            // the separator itself is dropped.
            if (lineWidth >= maxWidth || string.charAt(pos) == separator || string.charAt(pos) == '\n') {
                vector.addElement(new String(string.substring(start, pos)));
                lineWidth = 0;
                start = pos;
                if (string.charAt(pos) != separator) continue;
                ++start;
            }
        }
        String[] lines = new String[vector.size()];
        for (pos = 0; pos < vector.size(); ++pos) {
            lines[pos] = (String)vector.elementAt(pos);
        }
        vector.removeAllElements();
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
    public static int stringWidth2(String string) {
        if (string==null){
            return 0;
        }
        return font.stringWidth(string);
    }

    /**
     * Only type 1 sprites with no spawnRange left are handled; all others return at once.
     */
    public final void onSpriteKilled(Monster monster) {
        if (monster == null) {
            return;
        }
        if (monster.spawnRange > 0) {
            return;
        }
        if (monster.type != 1) {
            return;
        }
        monster.isBoss = true;
        if (monster.heightOffset == 0) {
            monster.heightOffset = -10;
        }
        monster.stepDistance = 7;
        monster.gravity = 25;
        monster.jumpTick = 0;
        monster.jumpFrames = 5;
        monster.landFrames = 5;
        monster.aiState = 4;
        monster.setDirection(monster.dirIndex + 6);

        // randomRange(1, 2) always gives 1, so exactly one drop is made.
        Projectile[] projectiles = new Projectile[randomRange(1, 2)];
        int index = 0;
        while (index < projectiles.length) {
            projectiles[index] = new Projectile("/arm", 0);
            projectiles[index].posX = monster.posX;
            projectiles[index].posY = monster.posY;
            projectiles[index].animName = 6;
            projectiles[index].setFrame(randomRange(0, 8));
            sprites.addElement(projectiles[index]);
            ++index;
        }
        cursor += monster.sightRange;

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
            // The first event for activeId not marked "1" moves from "2" to "3", or from any other
            // state to "1", and kind 10 monsters are shown.
            for (int i=0;i<eventQueue.size();i++){
                String[] p;
                if ((p=(String[])eventQueue.elementAt(i))!=null){
                    int questId=parseInt(p[1]);
                    if (activeId==questId && !helpLines[i].equals("1")){
                        if (helpLines[i].equals("2")){
                            helpLines[i]="3";
                            p[2]="3";
                        }else {
                            helpLines[i] ="1";
                            p[2]="1";
                        }
                        eventQueue.setElementAt(p,i);
                        for (int spriteIndex=0;spriteIndex<sprites.size();spriteIndex++){
                            Entity s=(Entity)sprites.elementAt(spriteIndex);
                            Monster m;
                            if (s.entityType==0 && (m=(Monster)s).kind==10){
                                m.visible=true;
                            }
                        }
                        break;
                    }
                }
            }
        }
        // Kill progress counts only while the "ms" flag is 1 and the item's secondaryValue is 1;
        // reaching primaryValue sets the flag to 2.
        if (effectQueue.size() > 0) {
            int[] effectData = (int[])effectQueue.elementAt(0);
            ItemStats item = new ItemStats(effectData[0]);
            byte quest=(byte)getVariableFlag("ms");
            int value = getVariable("ms");
            if (quest != 1) return;
            if (item.secondaryValue == 1) {
                value++;
                if (value>= item.primaryValue) {
                    setVariableFlag("ms", 2);
                }
                setVariable("ms", value);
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
        scrollOffset = this.screenState;
        this.screenState = 29;
        if (audio!=null){
            audio.stop();
        }
    }
}
