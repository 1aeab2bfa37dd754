import java.io.InputStream;
import java.util.Vector;
import javax.microedition.lcdui.Image;

/**
 * Game canvas that drives the menus, the shop and bag lists, script loading and scene resets. Most
 * of its state is static, so it is shared by every instance.
 */
public final class GameScreen extends GameCanvas implements Runnable {

    static int startOffset = -10;
    private static String[] mainMenuLabels = {"\u5f00\u59cb\u6e38\u620f", "\u7ee7\u7eed\u6e38\u620f", "\u6e38\u620f\u5e2e\u52a9",
            "\u6e38\u620f\u5173\u4e8e", "\u9000\u51fa\u6e38\u620f"};
    private static String[] gameMenuLabels = {"\u72b6\u6001", "\u7269\u54c1", "\u6280\u80fd", "\u4efb\u52a1", "\u7cfb\u7edf"};
    private static String[] systemMenuLabels = {"\u4fdd\u5b58\u6e38\u620f", "\u6e38\u620f\u8fd4\u56de", "\u6e38\u620f\u5e2e\u52a9",
            "\u56de\u4e3b\u83dc\u5355"};
    private static Menu titleMenu;
    private static Menu gameMenu;
    private static Menu aboutMenu;
    private static Menu aboutMenu2;
    private static Menu buyMenu;
    private static Menu bagMenu;
    static Vector sprites = new Vector();
    private static Vector scriptLines = new Vector();
    private static Vector inventoryItems = new Vector();
    private static byte menuPage;
    byte screenState;
    static Monster[] party = new Monster[3];
    private static String currentScript = "/1.ms";
    private static String defaultScript = "/1.ms";
    static MidiPlayer audio;
    private Entity auraSprite;
    private Entity menuSprite;
    private Entity armSprite;
    private Image indexImage;
    private Image propImage;
    private static boolean initialized;
    static byte dropChance;
    int pendingRows;
    private static byte mode;
    private int loadProgress;
    private static char[] digitBuffer = "0".toCharArray();
    static int tileWidth;
    static int tileHeight;
    static int cameraX2;
    static int cameraY;
    private TileMapView cameraController;
    private static Vector itemEntries = new Vector();
    private int lastSelectedIndex = -1;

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
    private void openItemList(String allItems) {
        // A null list changes nothing, not even the lazily loaded assets.
        if (allItems == null) {
            return;
        }
        // Each asset is loaded on first use and kept for later calls.
        if (menuSprite == null) {
            menuSprite = new Entity("/gameMenu.png", "/gameMenu.act", 1);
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
        String[] itemIds = splitText(allItems, 9999, '+');
        String[] labels = new String[itemIds.length];
        // Cleared and refilled in label order, so row i of buyMenu corresponds to itemEntries
        // element i.
        itemEntries.removeAllElements();

        for (int index = 0; index < itemIds.length; ++index) {
            int itemId = parseInt(itemIds[index]);
            InventoryItem item = new InventoryItem(itemId);
            itemEntries.addElement(item);
            labels[index] = item.name;
            labels[index] = labels[index] + " $" + item.price;
        }

        buyMenu = new Menu(0, 0, null, labels, 4);
        buyMenu.returnState = screenState;
        screenState = 18;
    }

    /**
     * Opens the detail submenu for the selected item and hides the parent menu.
     */
    private void openSubMenu(Menu entityAttrs, String currentList) {
        if (inventoryItems.size() > 0) {
            if (armSprite == null) {
                armSprite = new Entity("/arm.png", "/arm.act", 0);
            }
            if (indexImage == null) {
                indexImage = loadImage("/index.png");
            }

            // The label array is sized by countMatchingItems and filled from findMatchingItems.
            // Both apply the same test, so the lengths agree.
            int matchCount = countMatchingItems(currentList);
            InventoryItem[] matches = findMatchingItems(currentList);
            String[] labels = new String[matchCount];

            for (int index = 0; index < matches.length; ++index) {
                labels[index] = matches[index].name + " x " + matches[index].count;
            }

            aboutMenu = new Menu(0, 0, null, labels, 3);
            aboutMenu.returnState = screenState;
            aboutMenu.key = currentList;
            aboutMenu.scrollable = false;
            // The parent menu is hidden while the detail list is shown. A null parent is allowed.
            if (entityAttrs != null) {
                entityAttrs.visible = false;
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
     * Refreshes the detail submenu's item list, or closes it and returns to its parent when no items remain.
     */
    private void closeSubMenu() {
        int matchCount;
        // labels[0] is read only in this branch, where there is at least one match. The row width
        // comes from the first label alone.
        if ((matchCount = countMatchingItems(aboutMenu.key)) > 0) {
            InventoryItem[] matches = findMatchingItems(aboutMenu.key);
            String[] labels = new String[matchCount];

            for (int index = 0; index < matches.length; ++index) {
                labels[index] = matches[index].name + " x " + matches[index].count;
            }

            Menu menu = aboutMenu;
            menu.rowWidth = (byte) measureText(labels[0]);
            menu.rowHeight = (byte) GameCanvas.fontHeight;
            menu.rows = labels;
            screenState = aboutMenu2.returnState;
        } else {
            // When no matching items remain, the menu is dropped and the state it was opened from
            // is restored.
            screenState = aboutMenu.returnState;
            aboutMenu = null;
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
            // time before the array is filled.
            while (stream.read() != -1) {
                ++length;
            }

            stream.close();
            stream = "".getClass().getResourceAsStream(path);
            data = new byte[length];
            stream.read(data);
            stream.close();
        } catch (Exception e) {
            System.out.println(new StringBuffer().append("Error:  ").append(path).toString());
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
                actor.nextType = actor.type;
                actor.turnDir = actor.heading;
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
        cameraY = cameraX2 = 0;
        if (this.cameraController != null) {
            TileMapView view;
            (view = this.cameraController).scrollX = view.scrollY = view.bufferOffsetX = view.bufferOffsetY = 0;
            view.renderBuffer();
        }

        party[0].pushY = party[0].pushX = party[0].offsetY = party[0].offsetX = 0;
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
            int eventId;
            if (scriptName.substring(1, 3).equals("ex") && (eventId = parseInt(scriptName.substring(3, dotIndex))) >= 0 && getFlag(eventId) == 0) {
                return null;
            }
        }

        lastSelectedIndex = -1;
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
            if ((lines = splitPipeText(new StringBuffer().append("/script").append(scriptName).toString())) == null) {
                return null;
            }
            resetInputFlags();
            // The shared line list is cleared only when loadProgress is nonzero. Otherwise the new
            // lines are appended to it.
            if (loadProgress != 0) {
                loadProgress = -1;
                scriptLines.removeAllElements();
            }

            for (int index = 0; index < lines.length; ++index) {
                // This records the last "010" line. It stays -1 when the script has none.
                if (lines[index].equals("010")) {
                    lastSelectedIndex = index;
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
}
