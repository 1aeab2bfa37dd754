import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public final class GameScreen extends GameCanvas implements Runnable {
   private static String[] mainMenuItems = {"开始游戏", "继续游戏", "游戏帮助", "游戏关于", "退出游戏"};
   private static String[] statusTabs = {"状态", "物品", "技能", "任务", "系统"};
   private static String[] pauseMenuItems = {"保存游戏", "游戏返回", "游戏帮助", "回主菜单"};
   private static Menu mainMenu;
   private static Menu bgLayer;
   private static Menu saveMenu;
   private static Menu aboutMenu;
   private static Menu optionMenu;
   private static ScrollList activeDialog;
   private static ScrollList cancelButton;
   private static Image[] barImages2;
   private static Image fontImage;
   private static Vector bulletList = new Vector();
   private static Vector inventoryItems = new Vector();
   private static Vector effectQueue = new Vector();
   private static Particle[] particles = new Particle[20];
   byte screenState;
   static int frameCounter;
   static Monster[] party = new Monster[3];
   private static int[] bestScores;
   private static String currentScript = "/1.ms";
   private int gold = 0;
   private Entity mainSprite;
   private Entity battle;
   private Entity armSprite;
   private Image indexImage;
   private Image propImage;
   private static boolean initialized;
   private static boolean loaded = false;
   static boolean alertActive;
   static int moveSpeed = 5;
   static boolean battleStarted;
   static int secondBarValue;
   static int bonusPoints;
   static int currentLevel;
   int cursor;
   private int[] bonusValues = new int[4];
   private int[] bonusMax = new int[4];
   private int currentSlot;
   private static byte mode;
   private int mapOffsetX;
   private int mapOffsetY;
   private int[] heroHpCache = new int[3];
   private int[] heroMpCache = new int[3];
   private int[] heroAtkCache = new int[3];
   private int[] heroDefCache = new int[3];
   private int[] heroLevelCache = new int[3];
   private int clipWidth;
   private int clipHeight;
   private int animFrame;
   private int clipY;
   static int cameraX2;
   static int cameraY;
   private static boolean[] achievedFlags;

   /**
    * Draws the status page chosen in bgLayer, where selected 0..4 maps to pages 1..5. Widgets
    * owned by the other pages are dropped here, so returning to a page rebuilds them from scratch.
    */
   private void drawCurrentPage(Graphics g) {
      if (this.battle != null && bgLayer != null) {
         int centerX = screenWidth / 2;
         int centerY = screenHeight / 2;
         int page = bgLayer.selected + 1;
         this.battle.setAnimation(page);
         this.battle.draw(g, centerX, centerY);
         if (page != 5 && saveMenu != null) {
            saveMenu = null;
         }

         if (page != 3) {
            // Leaving page 3 resets the bonus slot, so that page always reopens on slot 1.
            this.currentSlot = 1;
         }

         if (page != 4 && activeDialog != null) {
            activeDialog = null;
         }

         if (page != 2 && aboutMenu != null) {
            aboutMenu = null;
         }

         switch(page) {
         case 1:
            Region r;
            r = this.battle.getRegion(42);
            // Each value is drawn 3 px to the right of its label region, offset from the screen
            // centre.
            drawDigits(g, fontImage, "" + party[0].knockbackDist, r.x + r.width + 3 + centerX, r.y + centerY, 10, 0);
            r = this.battle.getRegion(39);
            drawDigits(g, fontImage, "" + party[0].spawnRange, r.x + r.width + 3 + centerX, r.y + centerY, 10, 0);
            r = this.battle.getRegion(40);
            drawDigits(g, fontImage, "" + party[0].spawnX, r.x + r.width + 3 + centerX, r.y + centerY, 10, 0);
            r = this.battle.getRegion(41);
            drawDigits(g, fontImage, "" + party[0].sightRange, r.x + r.width + 3 + centerX, r.y + centerY, 10, 0);
            r = this.battle.getRegion(44);
            drawDigits(g, fontImage, "" + party[0].attackPower, r.x + r.width + 3 + centerX, r.y + centerY, 10, 0);
            r = this.battle.getRegion(45);
            drawDigits(g, fontImage, "" + party[0].defense, r.x + r.width + 3 + centerX, r.y + centerY, 10, 0);
            r = this.battle.getRegion(47);
            drawDigits(g, fontImage, "" + party[0].aggroTimer, r.x + r.width + 3 + centerX, r.y + centerY, 10, 0);
            r = this.battle.getRegion(46);
            if (propImage != null) {
               // propImage is a strip of 5 equal frames. currentLevel must be 0..4 to select one.
               int spriteW = propImage.getWidth() / 5;
               int spriteH = propImage.getHeight();
               drawTransformedImage(g, propImage, currentLevel * spriteW, 0, spriteW, spriteH, r.x + r.width + 3 + centerX, r.y + centerY - 3, 0, true);
            }
            break;
         case 2:
            InventoryItem contentItem;
            if (aboutMenu == null) {
               // The first frame on this page only opens the submenu and returns. Items are drawn
               // from the next frame on.
               openSubMenu(bgLayer, "0+1+3");
               return;
            }

            for(int i = 0; i < inventoryItems.size(); ++i) {
               if ((contentItem = (InventoryItem)inventoryItems.elementAt(i)) != null) {
                  // Item slot i is laid out in region 57 + i.
                  r = this.battle.getRegion(i + 57);
                  this.armSprite.setAnimation(contentItem.itemId);
                  this.armSprite.draw(g, r.x + centerX, r.y + centerY);
                  drawDigits(g, fontImage, "" + contentItem.quantity, r.x + centerX, r.y + centerY + 3, 10, 0);
                  if (aboutMenu.selected == i) {
                     if (aboutMenu.visible) {
                        g.drawImage(this.indexImage, r.x - 3 + centerX, r.y - 3 + centerY, 0);
                     }

                     int ia = contentItem.attack;
                     int id = contentItem.defense;
                     // Items above tier 1 show their upgraded attack and defense instead of the
                     // base values.
                     if (contentItem.tier > 1) {
                        ia = contentItem.upgradedAttack;
                        id = contentItem.upgradedDefense;
                     }

                     r = this.battle.getRegion(37);
                     g.drawString(contentItem.name, r.x + r.width + centerX, r.y + r.height + centerY - 5, 0);
                     r = this.battle.getRegion(51);
                     drawDigits(g, fontImage, "+" + ia, r.x + r.width + centerX, r.y + centerY, 10, 0);
                     r = this.battle.getRegion(52);
                     drawDigits(g, fontImage, "+" + id, r.x + r.width + centerX, r.y + centerY, 10, 0);
                     r = this.battle.getRegion(53);
                     drawDigits(g, fontImage, "+" + contentItem.hpBonus, r.x + r.width + centerX, r.y + centerY, 10, 0);
                     r = this.battle.getRegion(54);
                     drawDigits(g, fontImage, "+" + contentItem.mpBonus, r.x + r.width + centerX, r.y + centerY, 10, 0);
                     r = this.battle.getRegion(55);
                     drawDigits(g, fontImage, "+" + contentItem.speedBonus, r.x + r.width + centerX, r.y + centerY, 10, 0);
                     r = this.battle.getRegion(56);
                     if (propImage != null) {
                        int spriteW = propImage.getWidth() / 5;
                        int spriteH = propImage.getHeight();
                        drawTransformedImage(g, propImage, contentItem.iconIndex * spriteW, 0, spriteW, spriteH, r.x + r.width + 5 + centerX, r.y + centerY - 3, 0, true);
                     }
                  }
               }
            }
            break;
         case 3:
            if (barImages2[4] != null) {
               Region r0 = this.battle.getRegion(37);
               Region r1 = this.battle.getRegion(38);
               // barImages2[4] holds 6 frames, and only the first two are drawn as slot buttons.
               int barW = barImages2[4].getWidth() / 6;
               int barH = barImages2[4].getHeight();

               int i;
               for(i = 0; i < 2; ++i) {
                  Region r2 = this.battle.getRegion(i + 52);
                  drawTransformedImage(g, barImages2[4], i * barW, 0, barW, barH, r2.x + centerX + 5, r2.y + centerY + 5, 0, true);
                  if (this.screenState == 12 && this.currentSlot - 1 == i && this.indexImage != null) {
                     g.drawImage(this.indexImage, r2.x + centerX - 3, r2.y + centerY - 3, 0);
                  }
               }

               drawDigits(g, fontImage, "" + bonusValues[this.currentSlot - 1], r0.x + r0.width + 5 + centerX, r0.y + centerY, 10, 0);
               i = LevelConfig.levelTable.readValue(this.currentSlot, 2);
               g.setColor(13521643);
               // Fill width is bonusMax scaled to a 70 px bar against the table maximum for the
               // slot. For example, 15 out of 30 gives 35 px, which fits inside the 70 px outline
               // drawn below.
               g.fillRect(r0.x + r0.width + centerX + barW + 10, r0.y + centerY, bonusMax[this.currentSlot - 1] * 70 / i, 8);
               g.setColor(0);
               // While in state 12, the outline turns white every third frame to show the bar is
               // being edited.
               if (this.screenState == 12 && frameCounter % 3 == 0) {
                  g.setColor(16777215);
               }

               g.drawRect(r0.x + r0.width + centerX + barW + 10, r0.y + centerY, 70, 8);
               g.drawRect(r0.x + r0.width + centerX + barW + 10 + 1, r0.y + centerY + 1, 68, 6);
               ScrollList item;
               // The description list is built on the first frame and only painted from the
               // following frame on. Building it forces currentSlot back to 1.
               if (cancelButton == null) {
                  this.currentSlot = 1;
                  String itemName = LevelConfig.levelTable.getString(0, this.currentSlot);
                  String itemDesc = LevelConfig.levelTable.getString(1, this.currentSlot);
                  item = cancelButton = new ScrollList(itemName, itemDesc, r1.x + r1.width + centerX - 5, r1.y + r1.height + centerY - 5, 180, 170, 0);
                  item.showBackground = false;
               } else {
                  cancelButton.paint(g);
               }
            }
            break;
         case 4:
            if (effectQueue.size() > 0) {
               Region r0 = this.battle.getRegion(35);
               Region r1 = this.battle.getRegion(21);
               // The entry shown is picked by script variable "gs".
               int eventIdx = getVariable("gs");
               String eventTitle = ItemStats.dataTable.getString(0, eventIdx);
               String eventContent = ItemStats.dataTable.getString(1, eventIdx);
               g.drawString(eventTitle, r0.x + r0.width + centerX, r0.y + r0.height + centerY, 0);
               if (activeDialog == null) {
                  ScrollList item;
                  item = activeDialog = new ScrollList((String)null, eventContent, r1.x + centerX, r1.y + centerY, 180, 105, 0);
                  item.showBackground = false;
               } else {
                  activeDialog.paint(g);
               }
            }
            break;
         case 5:
            if (saveMenu == null) {
               Region r0 = this.battle.getRegion(2);
               // Built on the first frame of page 5, then centred horizontally and hidden. It is
               // painted from the next frame.
               saveMenu = new Menu(r0.x + r0.width + centerX, r0.y + r0.height + centerY - 10, (String)null, pauseMenuItems, 0);
               if (saveMenu != null) {
                  saveMenu.menuX = (screenWidth - saveMenu.width) / 2;
                  saveMenu.visible = false;
               }
            } else {
               saveMenu.paint(g);
            }
         }
      }

   }

   private void useItem(Monster hero) {
      int offset = hero.flashTimer;
      InventoryItem item;
      String[] tokens;
      // A flag value of 0 at flashTimer means this container was already emptied.
      if (getFlag(offset) == 0) {
         showMessage("箱子已空", 10);
      } else if (hero.targetIndex <= 0) {
         // animName lists rewards separated by '*'. A negative entry is money of its absolute
         // value, and any other entry is an item id.
         tokens = splitText(hero.animName, 9999, '*');

         for(int k = 0; k < tokens.length; ++k) {
            int id;
            if ((id = parseInt(tokens[k])) < 0) {
               int v;
               // Assigns the reward to gold rather than adding it to the current amount.
               this.gold = v = Math.abs(id);
               showMessage("获得金钱" + v, 10);
            } else {
               addItem(id);
               showMessage("获得" + InventoryItem.itemTable.getString(0, id), 10);
            }
         }

         // Writes 0 to the same offset tested above, and the container is marked by heading = 1.
         toggleFlag(offset, 0);
         hero.heading = 1;
      } else {
         item = new InventoryItem(hero.targetIndex);
         // The required item is consumed before the rewards are handed out.
         if (countOwned(hero.targetIndex) > 0) {
            removeItem(item);
            showMessage("使用" + item.name, 10);
            tokens = splitText(hero.animName, 9999, '*');

            for(int k = 0; k < tokens.length; ++k) {
               int id;
               if ((id = parseInt(tokens[k])) < 0) {
                  int v;
                  this.gold = v = Math.abs(id);
                  showMessage("获得金钱" + v, 10);
               } else {
                  addItem(id);
                  showMessage("获得" + InventoryItem.itemTable.getString(0, id), 10);
               }
            }

            toggleFlag(offset, 0);
            hero.heading = 1;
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
         if ((item = (InventoryItem)inventoryItems.elementAt(i)).itemId == itemId) {
            return item.quantity;
         }
      }

      return 0;
   }

   /**
    * Only slots 5, 6 and 53 count as special.
    */
   private static boolean isSpecialStage(int slot) {
      switch(slot) {
      case 5:
      case 6:
      case 53:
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

         String str = content;
         int len = 0;

         // One field per '|', because splitFields stores a field only when its terminating
         // delimiter is reached.
         for(int i = 0; i < str.length(); ++i) {
            if (str.charAt(i) == '|') {
               ++len;
            }
         }

         fields = new String[len];
         splitFields(content, fields, (String[])null, (String[])null, (String[])null, '|');
      } catch (Exception e) {
         e.printStackTrace();
      }

      return fields;
   }

   public final void keyReleased(int key) {
      int code;
      // Codes 49 and 51 are checked before the switch, so their flags are cleared regardless of
      // the case below.
      if ((code = mapKeyCode(key)) == 49) {
         alertActive = false;
      }

      if (code == 51) {
         battleStarted = false;
      }

      // Each pair of codes clears the same flag, so either key of a pair releases that action.
      switch(code) {
      case 1:
      case 50:
         isPaused = false;
         break;
      case 2:
      case 56:
         needsRedraw = false;
         break;
      case 3:
      case 52:
         soundEnabled = false;
         break;
      case 4:
      case 54:
         vibrating = false;
         break;
      case 5:
      case 53:
         fastMode = false;
      }

   }

   private void saveGame() {
      try {
         ByteArrayOutputStream baos = new ByteArrayOutputStream();
         DataOutputStream dos;
         (dos = new DataOutputStream(baos)).writeUTF(currentScript);

         int i;
         Entity2 bullet;
         // No count is written before these pairs. loadGame relies on bulletList holding the same
         // number of entries when it reads them back.
         for(i = 0; i < bulletList.size(); ++i) {
            bullet = (Entity2)bulletList.elementAt(i);
            dos.writeInt(bullet.slot);
            dos.writeInt(bullet.amount);
         }

         // writeShort keeps only the low 16 bits. These values must stay within -32768..32767 or
         // they load back changed.
         dos.writeShort(cameraX2);
         dos.writeShort(cameraY);
         dos.writeShort(animFrame);
         dos.writeShort(clipY);
         dos.writeShort(clipWidth);
         dos.writeShort(clipHeight);
         dos.writeShort(party[0].hpCurrent);
         dos.writeShort(party[0].mpCurrent);
         dos.writeShort(party[0].hpMax);
         dos.writeShort(party[0].mpMax);
         dos.writeByte(party[0].heading);
         dos.writeInt(party[0].spawnRange);
         dos.writeInt(party[0].startRange);
         dos.writeInt(party[0].spawnX);
         dos.writeInt(party[0].spawnY);
         dos.writeInt(party[0].attackPower);
         dos.writeInt(party[0].defense);
         dos.writeInt(party[0].aggroTimer);
         dos.writeInt(party[0].knockbackDist);
         dos.writeInt(party[0].sightRange);
         dos.writeInt(party[0].state);
         dos.writeInt(secondBarValue);
         dos.writeInt(bonusPoints);

         for(i = 0; i < this.bonusValues.length; ++i) {
            dos.writeInt(this.bonusValues[i]);
            dos.writeInt(this.bonusMax[i]);
         }

         dos.writeInt(inventoryItems.size());

         for(i = 0; i < inventoryItems.size(); ++i) {
            InventoryItem item;
            dos.writeInt((item = (InventoryItem)inventoryItems.elementAt(i)).itemId);
            dos.writeInt(item.quantity);
         }

         // bestScores has no length prefix. Its length at load time must equal its length at save
         // time.
         for(i = 0; i < bestScores.length; ++i) {
            dos.writeInt(bestScores[i]);
         }

         // Only element 0 of each queued int[] is stored, so each entry loads back as a
         // one-element array.
         dos.writeInt(effectQueue.size());

         for(i = 0; i < effectQueue.size(); ++i) {
            int[] variables = (int[])effectQueue.elementAt(i);
            dos.writeInt(variables[0]);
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

      char delim = delimiter;
      String txt = text;
      int startIndex = 0;
      int fieldIndex = 0;
      int currentField = 0;

      for(int i = 0; i < txt.length(); ++i) {
         if (txt.charAt(i) == delim) {
            switch(currentField) {
            case 0:
               output0[fieldIndex] = new String(txt.substring(startIndex, i));
               break;
            case 1:
               output1[fieldIndex] = new String(txt.substring(startIndex, i));
               break;
            case 2:
               output2[fieldIndex] = new String(txt.substring(startIndex, i));
               break;
            case 3:
               output3[fieldIndex] = new String(txt.substring(startIndex, i));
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
            Entity2 bullet;
            // Bullet pairs carry no count in the record, so this loop only lines up when
            // bulletList has the same size now as when the game was saved.
            for(i = 0; i < bulletList.size(); ++i) {
               (bullet = (Entity2)bulletList.elementAt(i)).slot = dis.readInt();
               bullet.amount = dis.readInt();
            }

            cameraX2 = dis.readShort();
            cameraY = dis.readShort();
            animFrame = dis.readShort();
            clipY = dis.readShort();
            clipWidth = dis.readShort();
            clipHeight = dis.readShort();
            party[0].hpCurrent = dis.readShort();
            party[0].mpCurrent = dis.readShort();
            party[0].hpMax = dis.readShort();
            party[0].mpMax = dis.readShort();
            party[0].heading = dis.readByte();
            party[0].spawnRange = dis.readInt();
            party[0].startRange = dis.readInt();
            party[0].spawnX = dis.readInt();
            party[0].spawnY = dis.readInt();
            party[0].attackPower = dis.readInt();
            party[0].defense = dis.readInt();
            party[0].aggroTimer = dis.readInt();
            party[0].knockbackDist = dis.readInt();
            party[0].sightRange = dis.readInt();
            party[0].state = dis.readInt();
            secondBarValue = dis.readInt();
            bonusPoints = dis.readInt();

            for(i = 0; i < this.bonusValues.length; ++i) {
               this.bonusValues[i] = dis.readInt();
               this.bonusMax[i] = dis.readInt();
            }

            int itemCount = dis.readInt();

            // Inventory is count-prefixed, unlike the bullet pairs. Each loaded entry is rebuilt
            // from its itemId, and only the quantity comes from the record.
            for(i = 0; i < itemCount; ++i) {
               InventoryItem item;
               (item = new InventoryItem(dis.readInt())).quantity = dis.readInt();
               inventoryItems.addElement(item);
            }

            for(i = 0; i < bestScores.length; ++i) {
               bestScores[i] = dis.readInt();
            }

            int effectCount = dis.readInt();

            for(i = 0; i < effectCount; ++i) {
               int[] variables = new int[]{dis.readInt()};
               effectQueue.addElement(variables);
            }

            this.mapOffsetX = cameraX2;
            this.mapOffsetY = cameraY;

            // Walks every party slot, not only slot 0, so all three party entries must be non-null
            // here. The Atk and Def caches take hpMax and mpMax as the code stands.
            for(i = 0; i < party.length; ++i) {
               this.heroHpCache[i] = party[i].hpCurrent;
               this.heroMpCache[i] = party[i].mpCurrent;
               this.heroAtkCache[i] = party[i].hpMax;
               this.heroDefCache[i] = party[i].mpMax;
               this.heroLevelCache[i] = party[i].heading;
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
}
