import java.util.Vector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The Class GameScreen.
 */
public final class GameScreen extends GameCanvas implements Runnable {

    static int startOffset = -10;

    /** The main menu items. */
	private static String[] mainMenuItems = {"开始游戏", "继续游戏", "游戏帮助", "游戏关于", "退出游戏"};
    
    /** The pause menu items. */
    private static String[] pauseMenuItems = {"保存游戏", "游戏返回", "游戏帮助", "回主菜单"};
    
    private static Menu menu;
    
    /** The buy menu. */
    private static Menu buyMenu;
    
    /** The HUD images. */
    private static Image[] barImages2;
    
    /** The digit font image. */
    private static Image fontImage;
    
    /** The game entities. */
    static Vector sprites = new Vector<>();
    
    /** The current mode. */
    private static byte currentMode;
    
    private byte defaultScreenState;
    
    /** The frame counter. */
    static int frameCounter;
    
    /** The party monsters. */
    static Monster[] party = new Monster[3];
   
    /** The battle over flag. */
    static boolean battleOver;
    
    /** Fill percentage of the upper bar. */
    static int secondBarValue;
    
    /** The points shown at the top. */
    static int bonusPoints;
    
    /** Its remainder of 100 fills the lower bar. */
    int cursor;
    
    /** Remaining fill of each key bar. */
    private int[] barLevels = new int[4];
    
    /** Full value of each key bar. */
    private int[] barMaxLevels = new int[4];

    /**
     * The key bars are drawn only while this is below 30. It is reset to 0 while any bar drains.
     */
    private int blinkCounter;
    
    /** The mode. */
    private static byte mode;
    
    /** The color table. */
    private int[] barColors = new int[]{
        0xA50C78, 0x470CA7, 0x2CC8A9, 0x0CA70C, 0xB55D08
    };
    
    /** The level cap. */
    private int maxHealth = 99;
    
    /** The unit banner image. */
    private Image bannerImage;
    
    /** Key codes checked by isSpecialKey. */
    private int[] keyMap = new int[]{
        0, 4, 6, 7, 13, 17, 18, 22, 26, 31, 35, 36, 38, 39, 42, 43, 48, 49, 51, 52, 53, 54, 56, 58, 59
    };

    /**
     * Draw hud.
     *
     * @param g the graphics context
     */
    private void drawHud(Graphics g) {
        
        if(barImages2 == null) {
            return;
        }
        
        // Both bar images are required. Without them only the clip reset runs.
        if(barImages2[5] != null && barImages2[6] != null) {
        
            final int xx = (screenWidth - barImages2[5].getWidth()) / 2;
            // The lower bar sits one pixel above the bottom edge, and the upper bar is stacked one
            // pixel above it.
            final int yy = screenHeight - 1 - barImages2[5].getHeight();
            final int statusY = yy - 1 - barImages2[5].getHeight();

            // The lower bar shows only the remainder of cursor over 100, so it refills every 100
            // points. For example, 250 gives 50 and fills half the image width.
            final int addCoreValue = cursor%100;

            g.setColor(0x2FF800);
            g.fillRect(xx, yy, addCoreValue * barImages2[5].getWidth() / 100, barImages2[6].getHeight());
            g.drawImage(barImages2[6], xx, yy, 0);
            
            g.setColor(0xD007FF);
            if(battleOver) {
                // When the battle is over, the upper bar alternates with white on even frames.
                if(frameCounter%2 == 0) {
                    g.setColor(0xFFFFFF);
                }
            }

            g.fillRect(xx, statusY, secondBarValue * barImages2[6].getWidth() / 100, barImages2[5].getHeight());

            g.drawImage(barImages2[5], xx, statusY, 0);

            if(blinkCounter < 30) {
                if(barImages2[3] == null || barImages2[4] == null) {
                    
                } else {
                    final int xx1 = statusY - 1 - barImages2[3].getHeight();

                    // The strip holds six equal frames. Frame i is drawn as the icon for key i.
                    final int yyy = barImages2[4].getWidth()/6;
                    final int hhh = barImages2[4].getHeight();
                    final int iconX = (screenWidth - barImages2[4].getWidth()) / 2;

                    for(int i = 0; i < 4; i++) {
                        g.drawImage(barImages2[3], iconX + i * barImages2[3].getWidth() + 2 - 3, xx1, 0);
                        drawTransformedImage(g, barImages2[4], i * yyy, 0, yyy, hhh, iconX + i * barImages2[3].getWidth() + 2 + 2, xx1 + 6, 0, true);
                    }
        
                    for(int i = 0; i < barLevels.length; i++) {
                        // Height is taken before this frame's decrement and scaled to 0..20 px.
                        // For example, 50 of 100 gives 10 px. Each barMaxLevels entry must be
                        // nonzero.
                        final int levelHeight = barLevels[i] * 20 / barMaxLevels[i];
                        // Each drawn frame drains one unit. Resetting blinkCounter keeps the key
                        // bars shown while any bar is still draining.
                        if(barLevels[i] > 0) {
                            barLevels[i] --;
                            blinkCounter = 0;
                        }
                        final int xxx = iconX + i * barImages2[3].getWidth() + 2;
                        final int yyyyy = xx1 + 3;
                        final int HHH = levelHeight;
                        final int WWW = 18;

                        g.setColor(0xA0A0A0);
                        // The clip keeps the hatching inside the bar rectangle.
                        g.setClip(xxx, yyyyy, WWW, HHH);
                        
                        // diagonal hatching inside the bar
                        for(int j = 0; j <= HHH + WWW; j++) {
                            if(j%2 == 0) {
                                g.drawLine(xxx, yyyyy + j - WWW, xxx + WWW, yyyyy + j + WWW - WWW);
                            }
                        }

                        // Restore the full clip so the outline and later drawing are not cut to
                        // the bar.
                        g.setClip(0, 0, screenWidth, screenHeight);
                        g.drawRect(xxx, yyyyy, WWW, HHH);
                    }

                    drawDigits(g, fontImage, "1", iconX + 2+2, xx1, 10, 0);
                    drawDigits(g, fontImage, "3", iconX + 2 + barImages2[3].getWidth()+2, xx1, 10, 0);
                    drawDigits(g, fontImage, "*", iconX + 2 + 2 * barImages2[3].getWidth()+2, xx1, 10, 0);
                    drawDigits(g, fontImage, "#", iconX + 2 + 3 * barImages2[3].getWidth()+2, xx1, 10, 0);
                }
            }

            if(barImages2[8] != null && barImages2[7] != null) {
            
                final int score_xx = (screenWidth - barImages2[7].getWidth()) / 2;

                g.drawImage(barImages2[7], score_xx, 0, 0);

                drawDigits(g, fontImage, bonusPoints + "", score_xx + barImages2[7].getWidth(), 3, 10, 0);
                
                if(barImages2[0] != null && barImages2[1] != null && barImages2[2] != null) {
                
                    final int left_right_yy = screenHeight - barImages2[0].getHeight();
                    final int left_right_xx = screenWidth - barImages2[0].getWidth();

                    g.drawImage(barImages2[0], 0, left_right_yy, 0);
                    g.drawImage(barImages2[0], left_right_xx, left_right_yy, 0);

                    // HP height is proportional to hp over startRange. The clip keeps only the
                    // bottom part, so the bar fills upward. For example, 50 of 100 on a 40 px
                    // image shows 20 px.
                    int barHeiNow1 = party[0].hp *  barImages2[1].getHeight() / party[0].startRange;
                    g.setClip(0, left_right_yy + barImages2[1].getHeight() - barHeiNow1, barImages2[1].getWidth(), barHeiNow1);
                    g.drawImage(barImages2[1], 0, left_right_yy, 0);

                    barHeiNow1 = party[0].mp *  barImages2[1].getHeight() / party[0].maxMp;
                    g.setClip(left_right_xx, left_right_yy + barImages2[1].getHeight() - barHeiNow1, barImages2[2].getWidth(), barHeiNow1);
                    g.drawImage(barImages2[2], left_right_xx, left_right_yy, 0);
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

        int unitNum = 0;
        // Element 0 is skipped. This pass only counts dirty camp-0 units.
        for(int i = 1; i < sprites.size(); i++) {
            Entity goodSunit =  (Entity) sprites.elementAt(i);
            if(goodSunit.camp == 0) {
                if(((Monster) goodSunit).dirty) {
                    unitNum ++;
                }
            }
        }
        
        int orderNum = 0;
        for(int i = 1; i < sprites.size(); i++) {
            Entity unit =  (Entity) sprites.elementAt(i);
            if(unit.camp == 0) {
                Monster goodSunit =  ((Monster) unit);
                if(goodSunit.dirty) {
                    // With several dirty units, only the first is shown. After 4 frames it is
                    // cleared, so the next unit takes its place.
                    if(unitNum > 1) {
                        orderNum ++;
                        if(orderNum > 1) {
                            continue;
                        } else {
                            goodSunit.displayTicks++;
                            if(goodSunit.displayTicks == 4) {
                                goodSunit.displayTicks = 0;
                                goodSunit.dirty = false;
                            }
                        }
                    }

                    if(goodSunit.type == 6 || goodSunit.type == 7) {
                        continue;
                    }

                    if(goodSunit.damageNumbers == null || goodSunit.damageNumbers.size() <= 0) {
                        continue;
                    }
                    
                    if(barImages2[9] != null && bannerImage != null) {
                        final byte COLOR_BLACK = 0x00;
                        g.setColor(COLOR_BLACK);
                        g.drawImage(barImages2[9], 0, 5, 0);
                        g.drawString(goodSunit.displayName, 23, 0, 0);
                        g.drawImage(bannerImage, 0, 10, 0);
                    }
                    for(int dNum = 0; dNum < goodSunit.damageNumbers.size(); dNum ++) {
                        final int dLen = goodSunit.damageNumbers.size();
                        final int[] data = (int[]) goodSunit.damageNumbers.elementAt(dNum);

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

                        if(!goodSunit.active) {

                            // Lighten the base color by 30 per channel, capped at 255.
                            int r = color >> (8 * 2)&0xFF;
                            int green = color >> (8 * 1)&0xFF;
                            int b = color >> (8 * 0) & 0xFF;
                            
                            r+= 30;
                            if(r > 255) {
                                r = 255;
                            }
                            green+= 30;
                            if(green> 255) {
                                green= 255;
                            }
                            b+= 30;
                            if(b > 255) {
                                b = 255;
                            }
                            
                            // The packed color uses the values from before this frame's fade step.
                            final int newColor = 0xFF000000|data[3]<<(8 * 2)|data[4]<<(8 * 1)|data[5]<<(8 * 0);
                            
                            // fade the highlight color toward the lightened base color
                            if(data[3] > r) {
                                // The fade step grows with the number of entries. Three entries
                                // fade 25 per frame.
                                data[3] -= 10 + (dLen * 5);
                            } 
                            if(data[3] <= r) {
                                data[3] = r;
                            }
                            
                            if(data[4] > green) {
                                data[4] -= 10 + (dLen * 5);
                            } 
                            if(data[4] <= green) {
                                data[4] = green;
                            }
                            
                            if(data[5] > b) {
                                data[5] -= 10 + (dLen * 5);
                            } 
                            if(data[5] <= b) {
                                data[5] = b;
                            }
                            
                            // A finished entry is removed, and the post-decrement keeps the loop
                            // on the element that shifts into its slot. The last remaining entry
                            // instead sets active, which stops fading.
                            if(data[3] == r && data[4] == green && data[5] == b) {
                                if(goodSunit.damageNumbers.size() > 1) {
                                    goodSunit.damageNumbers.removeElementAt(dNum --);
                                } else {
                                    goodSunit.active = true;
                                }
                            } else {
                                goodSunit.damageNumbers.setElementAt(data, dNum);
                                g.setColor(newColor);
                                
                                int x = data[0] * 118 / 150 + 23;
                                int widthn = data[1] * 118 / 150 + 1;

                                // wrap the segment around the end of the bar
                                if(widthn > (141 - x)) {
                                    g.fillRect(x, 22, 141 - x, 6);
                                    g.fillRect(23, 22, widthn - (141 - x), 6);
                                } else {
                                    g.fillRect(x, 22, widthn, 6);
                                }
                            }
                        }
                    }
                } else if(goodSunit.damageNumbers.size() > 1) {
                    goodSunit.damageNumbers.removeAllElements();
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
        if(monster.level >= maxHealth) {
            monster.level = maxHealth;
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
     * @param levels the level to reach
     */
    private void applyGrowth(Monster monster, int levels) {
        // A negative target is treated as its absolute value.
        int levelA = Math.abs(levels);
        while(monster.level < levelA) {
            // Each outer pass grants exactly one level's requirement. The inner loop consumes it.
            monster.experience += experienceNeeded(monster);

            while(monster.experience >= experienceNeeded(monster)) {
                if(monster.level >= maxHealth) {
                    monster.level = maxHealth;
                    break;
                }

                monster.experience -= experienceNeeded(monster);

                // Every level adds fixed stat gains, then refills hp and mp to the new maxima.
                monster.startRange += 95;
                monster.maxMp += 55;
                monster.attackPower += 65;
                monster.defense += 45;

                monster.hp = monster.startRange;
                monster.mp = monster.maxMp;

                monster.level++;
            }            
        }
    }

    /**
     * Checks if is special key.
     *
     * @param keyCode the key code
     * @return true, if is special key
     */
    private boolean isSpecialKey(int keyCode) {
        // Linear search. Codes not listed return false.
        for(int i = 0; i < keyMap.length; i++) {
            if(keyCode == keyMap[i]) {
                return true;
            }
        }
        
        return false;
    }


}
