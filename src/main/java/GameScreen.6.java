import java.util.Vector;

import javax.microedition.lcdui.Image;

/**
 * The game loop runs on its own thread and never returns.
 */
public final class GameScreen extends GameCanvas implements Runnable {
   private static String[] mainMenuItems = {"\u5f00\u59cb\u6e38\u620f", "\u7ee7\u7eed\u6e38\u620f", "\u6e38\u620f\u5e2e\u52a9",
         "\u6e38\u620f\u5173\u4e8e", "\u9000\u51fa\u6e38\u620f"};
   private static String[] gameMenuTabs = {"\u72b6\u6001", "\u7269\u54c1", "\u6280\u80fd", "\u4efb\u52a1", "\u7cfb\u7edf"};
   private static String[] systemMenuItems = {"\u4fdd\u5b58\u6e38\u620f", "\u6e38\u620f\u8fd4\u56de", "\u6e38\u620f\u5e2e\u52a9",
         "\u56de\u4e3b\u83dc\u5355"};
   private static SpriteSheet primarySheet;
   private static SpriteSheet secondarySheet;
   private static SpriteSheet tertiarySheet;
   private static SpriteSheet extraSheet;
   private static Panel panel;
   private static Image[] images;
   private static Image image;
   static Vector entities = new Vector();
   private static Vector entityBuffer = new Vector();
   private static byte loadStep;
   private static Asset[] assets = new Asset[20];
   byte menuState;
   static int frameCounter;
   /**
    * The follower logic in run reads all three slots, so none may be null once play starts.
    */
   static Monster[] party = new Monster[3];
   static boolean eventActive;
   private int selectedIndex;
   private Image[] frames;
   private static int pendingIndex = -1;
   private static int cursorX;
   private static int cursorY;
   private static boolean actionPending;
   private static int pendingAction;
   static int delayTimer;
   private static boolean aiDisabled = false;
   static byte gatherState;
   static int gatherTimer;
   static boolean gathering;
   static byte landingState;
   static int airTime;
   static int stepSize = 5;
   static boolean airborne;
   byte dialogMode;
   static boolean running;
   private static byte tapCount;
   private int tapTimer;
   static int remainingPoints;
   static int score;
   private int menuRow;
   private int menuColumn;
   int menuPage;
   private int[] statLevels = new int[4];
   private int[] statProgress = new int[4];
   private int transferStep;
   private int selectedStat;
   private int idleFrames;
   private int offsetX = 0;
   private int offsetY = 0;
   private byte tabIndex;
   private Entity talkingEntity;
   private static byte saveSlot;
   private int selectedItem = -1;
   private int panelX = GameCanvas.screenWidth;
   /**
    * -1 means no target is locked, which lets a monster in mode 2 start an attack.
    */
   int lockedTarget = -1;
   private int markX;
   private int markY;
   private int markCount;
   private boolean markVisible;
   static boolean jumping;
   static int menuFadeStep;
   private byte scrollDirection;
   private int scrollSpeed;
   private boolean scrolling;
   static int mapColumns;
   static int cameraX;
   static int cameraY;
   private static int tileSize;
   private ScrollLayer scrollLayer;
   private static boolean[] flags;
   private static int shakeCount;
   private static int shakeLimit;
   private static boolean shaking = false;
   private static int shakeAmount;
   private int panTargetX;
   private int panTargetY;
   private int panSpeed;
   private boolean panning;
   private boolean bannerVisible;
   private int bannerTime;
   private Vector eventQueue = new Vector();

   public final void run() {
      while(true) {
         try {
            while(true) {
               long frameStart = System.currentTimeMillis();
               if(delayTimer > 0) {
                  --delayTimer;
               }

               this.processEvents();
               if(this.bannerVisible && this.bannerTime > 0) {
                  --this.bannerTime;
                  // When the banner expires, events are processed again in the same frame, without
                  // waiting for the next one.
                  if(this.bannerTime <= 0) {
                     this.bannerVisible = false;
                     this.bannerTime = 0;
                     menuFadeStep = 0;
                     this.processEvents();
                  }
               }

               // A queued action is applied once per frame, then cleared.
               if(actionPending) {
                  this.applyAction(pendingAction);
                  actionPending = false;
               }

               ++frameCounter;
               this.repaint();
               switch(this.menuState) {
               case 2: {
                  if(party[0].aiState < 7 && this.talkingEntity == null && this.dialogMode == 0) {
                     // The odd values 3, 5 and 7 each advance to the next even value. Each check
                     // sees the result of the one before it, so at most one step happens per
                     // frame.
                     if(getVariable("gut") == 3) {
                        setVariable("gut", 4);
                        menuFadeStep = 0;
                     }

                     if(getVariable("gut") == 5) {
                        setVariable("gut", 6);
                        menuFadeStep = 0;
                     }

                     if(getVariable("gut") == 7) {
                        setVariable("gut", 8);
                        menuFadeStep = 0;
                     }

                     ++this.idleFrames;
                  } else {
                     this.idleFrames = 0;
                  }

                  // a second tap within 8 frames starts running
                  if(tapCount != 0) {
                     ++this.tapTimer;
                     if(this.tapTimer < 8) {
                        // Once tapTimer reaches 8 with only one tap, running is cancelled and the
                        // player's speed is restored.
                        if(tapCount > 1) {
                           this.tapTimer = 0;
                           tapCount = 0;
                           running = true;
                        }
                     } else if(tapCount <= 1) {
                        this.tapTimer = 0;
                        tapCount = 0;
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

                  for(int index = 0; index < entities.size(); ++index) {
                     Entity entity = (Entity)entities.elementAt(index);
                     if(entity.entityType == 0) {
                        Monster monster = (Monster)entity;
                        if(monster.stunTimer > 0) {
                           --monster.stunTimer;
                           // A forcedHeading of -1 leaves the heading unchanged.
                           if(monster.forcedHeading != -1) {
                              monster.heading = (byte)monster.forcedHeading;
                           }

                           if(monster.kind == 0) {
                              monster.heading = monster.turnAround();
                              this.moveActor(monster, monster.heading, true);
                           } else {
                              // Draw and world positions move together, so the sprite stays
                              // aligned with its position.
                              monster.drawX += monster.moveDx;
                              monster.drawY += monster.moveDy;
                              monster.posX += monster.moveDx;
                              monster.posY += monster.moveDy;
                           }

                           // A monster still hurt keeps its changed speed after the stun ends.
                           if(monster.stunTimer <= 0 && !monster.isHurt) {
                              monster.moveSpeed = monster.baseSpeed;
                              menuFadeStep = 0;
                           }
                        }
                     }
                  }

                  this.updateEntities();
                  if(this.panning) {
                     // Direction input is discarded for as long as the pan runs.
                     clearDirectionKeys();
                     boolean canUp = true;
                     boolean canDown = true;
                     boolean canRight = true;
                     boolean canLeft = true;
                     // Each axis moves only while the camera is more than panSpeed from the
                     // target, so the camera can stop up to panSpeed short of it. The layer
                     // scrolls opposite to the camera.
                     if(cameraX + this.panSpeed < this.panTargetX) {
                        this.scrollCamera(this.panSpeed, 0);
                        if(this.scrollLayer != null) {
                           this.scrollLayer.scrollBy(-this.panSpeed, 0);
                        }
                     } else {
                        canRight = false;
                     }

                     if(cameraX - this.panSpeed > this.panTargetX) {
                        this.scrollCamera(-this.panSpeed, 0);
                        if(this.scrollLayer != null) {
                           this.scrollLayer.scrollBy(this.panSpeed, 0);
                        }
                     } else {
                        canLeft = false;
                     }

                     if(cameraY + this.panSpeed < this.panTargetY) {
                        this.scrollCamera(0, this.panSpeed);
                        if(this.scrollLayer != null) {
                           this.scrollLayer.scrollBy(0, -this.panSpeed);
                        }
                     } else {
                        canDown = false;
                     }

                     if(cameraY - this.panSpeed > this.panTargetY) {
                        this.scrollCamera(0, -this.panSpeed);
                        if(this.scrollLayer != null) {
                           this.scrollLayer.scrollBy(0, this.panSpeed);
                        }
                     } else {
                        canUp = false;
                     }

                     // The pan ends only when no axis can move any further.
                     if(!canRight && !canLeft && !canUp && !canDown) {
                        this.panning = false;
                        menuFadeStep = 0;
                     }
                  }

                  // Player input is ignored while events are queued.
                  if(this.eventQueue.size() == 0) {
                     Monster player = party[0];
                     // Pressing toward the side the player faces, while in state 2 or above,
                     // starts state 15 with its own gravity and step values.
                     if(player.aiState >= 2 && player.aiState != 15 && !party[0].locked
                           && (player.facingSide == 1 && GameCanvas.keyRight || player.facingSide == 0 && GameCanvas.keyLeft)) {
                        player.aiState = 15;
                        player.animTick = 0;
                        player.frame = 0;
                        player.jumpStage = 2;
                        player.gravity = 30;
                        player.stepDistance = 17;
                        jumping = true;
                     }

                     // Movement keys are read only in states below 2, or in state 10 once landing
                     // has passed stages 0 and 1. Several keys held at once each move the player
                     // in the same frame.
                     if(player.aiState < 2 || player.aiState == 10 && (landingState != 0 && landingState != 1)) {
                        if(GameCanvas.keyDown) {
                           player.heading = 1;
                           this.moveActor(player, player.heading, true);
                        }

                        if(GameCanvas.keyUp) {
                           player.heading = 0;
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
                        party[index + 1].drawX = step[0];
                        party[index + 1].drawY = step[1];
                        party[index + 1].posX = step[2];
                        party[index + 1].posY = step[3];
                        party[index + 1].altitude = step[4];
                        party[index + 1].heading = (byte)step[5];
                        party[index + 1].aiState = (byte)step[6];
                        party[index + 1].animTick = step[7];
                        Monster follower = party[index + 1];
                        // While jumping, the follower records its own position, so the next
                        // follower still gets steps to replay.
                        if(jumping) {
                           int[] record = {follower.drawX, follower.drawY, follower.posX, follower.posY, follower.altitude, follower.heading, follower.aiState, follower.animTick};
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
                     if(!jumping) {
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

                  if(menuFadeStep != 1 && !aiDisabled) {
                     // Index 0 is skipped, and the whole loop is paused while menuFadeStep is 1 or
                     // the AI is disabled.
                     for(int index = 1; index < entities.size(); ++index) {
                        Entity entity = (Entity)entities.elementAt(index);
                        if(entity.entityType == 0) {
                           Monster monster = (Monster)entity;
                           if(monster.controlMode == 1 && monster.moving && monster.aiState != 14) {
                              if(gatherState == 1) {
                                 // line up 100 pixels in front of the player
                                 int targetX = party[0].posX;
                                 // The target is 100 px from the player; with facingSide 1 it lies
                                 // toward lower X.
                                 if(party[0].facingSide == 1) {
                                    targetX -= 100;
                                 } else {
                                    targetX += 100;
                                 }

                                 int targetY = party[0].posY;
                                 if(monster.controlMode == 1 && monster.altitude == 0) {
                                    boolean reachedX = false;
                                    boolean reachedY = false;
                                    monster.aiState = -1;
                                    monster.turnAround();
                                    monster.setAction(monster.facingSide + 4);
                                    // Each axis counts as reached within 10 px. Once both are
                                    // reached, posX alternates by 1 with frame parity and nets
                                    // zero over two frames.
                                    if(Math.abs(monster.posX - targetX) > 10) {
                                       int direction;
                                       if(monster.posX > targetX) {
                                          direction = 3;
                                       } else {
                                          direction = 2;
                                       }

                                       monster.walk((byte)direction);
                                    } else {
                                       reachedX = true;
                                    }

                                    if(Math.abs(monster.posY - targetY) > 10) {
                                       int direction;
                                       if(monster.posY > targetY) {
                                          direction = 0;
                                       } else {
                                          direction = 1;
                                       }

                                       monster.moveInDirection(direction, monster.moveSpeed);
                                    } else {
                                       reachedY = true;
                                    }

                                    if(reachedY && reachedX) {
                                       if(frameCounter % 2 == 0) {
                                          ++monster.posX;
                                       } else {
                                          --monster.posX;
                                       }
                                    }
                                 }
                              } else if(monster.aiState < 2 || monster.aiState > 6) {
                                 ++monster.aiTimer;
                                 if(monster.aiState < 2 && monster.aiTimer >= monster.aiInterval) {
                                    monster.aiTimer = 0;
                                    monster.aiMode = (byte)getRandomInt(0, 6);
                                    // Values of 2 and above are merged into mode 2, so only modes
                                    // 0, 1 and 2 ever run.
                                    if(monster.aiMode >= 2) {
                                       monster.aiMode = 2;
                                    }

                                    monster.wandering = 0;
                                    monster.aiInterval = getRandomInt(10, 30);
                                 }

                                 switch(monster.aiMode) {
                                 case 0:
                                    faceTowards(monster, party[0].posX);
                                    monster.aiState = 0;
                                    // The timer rises by 1 and the interval falls by 2 each frame,
                                    // so idling ends early. With an interval of 30, the re-roll
                                    // comes after 10 frames, not 30.
                                    monster.aiInterval -= 2;
                                    break;
                                 case 1: {
                                    monster.aiState = 1;
                                    int monsterX = monster.posX;
                                    int playerX = party[0].posX;
                                    if(monsterX > playerX) {
                                       // Within 10 + width of the player horizontally, the monster
                                       // chases instead of wandering.
                                       if(monsterX <= playerX + (10 + monster.width)) {
                                          this.chasePlayer(monster);
                                          break;
                                       }

                                       if(monster.wandering == 0) {
                                          monster.heading = 3;
                                          monster.verticalDir = getRandomInt(0, 4);
                                          monster.wandering = 1;
                                          monster.wanderTimer = getRandomInt(15, 30);
                                       }
                                    } else if(monsterX < playerX) {
                                       if(monsterX >= playerX - (10 + monster.width)) {
                                          this.chasePlayer(monster);
                                          break;
                                       }

                                       if(monster.wandering == 0) {
                                          monster.heading = 2;
                                          monster.verticalDir = getRandomInt(0, 4);
                                          monster.wandering = 1;
                                          monster.wanderTimer = getRandomInt(15, 30);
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
                                    if(canMove(monster, verticalCheck) && monster.isPathClear(verticalCheck, monster.moveSpeed)) {
                                       monster.moveInDirection(monster.verticalDir, monster.moveSpeed);
                                    }

                                    if(monster.prevX == monster.posX && monster.prevY == monster.posY) {
                                       monster.aiState = 0;
                                    }
                                    break;
                                 }
                                 case 2:
                                    if(monster.aiState != 7) {
                                       if(this.lockedTarget == -1 && party[0].aiState != 16
                                             && monster.isInRange(12, party[0], 0)) {
                                          faceTowards(monster, party[0].posX);
                                          monster.animTick = 0;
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

                  if(gathering) {
                     // After 12 frames of gathering, the shake starts weakly and grows stronger
                     // from frame 24.
                     if(++gatherTimer > 12) {
                        if(gatherTimer < 24) {
                           startShake(1, 1);
                        } else {
                           startShake(1, 2);
                        }
                     }
                  } else if(gatherState == 1) {
                     party[0].animTick = 0;
                     gatherState = 2;
                  }

                  if(airborne) {
                     ++airTime;
                  } else if(landingState == 1) {
                     party[0].animTick = 0;
                     party[0].gravity = 15;
                     party[0].stepDistance = 35;
                     landingState = 2;
                  }

                  if(this.scrolling) {
                     Monster player = party[0];
                     boolean atEdge;
                     switch(this.scrollDirection) {
                     case 2:
                        // Scrolling is held off while the player is within two widths of the left
                        // edge (direction 2) or three widths of the right edge (direction 3).
                        atEdge = player.drawX < player.width << 1;
                        break;
                     case 3:
                        atEdge = player.drawX > GameCanvas.screenWidth - player.width * 3;
                        break;
                     default:
                        atEdge = false;
                        break;
                     }

                     if(!atEdge) {
                        boolean canScroll;
                        switch(this.scrollDirection) {
                        case 2:
                           // The camera stays between 0 and screenWidth - tileSize * mapColumns,
                           // so the map's edge never comes onto the screen.
                           canScroll = cameraX + this.scrollSpeed > GameCanvas.screenWidth - tileSize * mapColumns;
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
                           for(int index = 0; index < entities.size(); ++index) {
                              Entity entity = (Entity)entities.elementAt(index);
                              if(entity.entityType == 0) {
                                 entity.drawX += this.scrollSpeed;
                              }
                           }

                           // The scroll speed settles toward 2 by one per frame.
                           if(this.scrollSpeed > 2) {
                              --this.scrollSpeed;
                           }

                           if(this.scrollSpeed < 2) {
                              ++this.scrollSpeed;
                           }
                           // Leaving the menuState switch here skips the reset of scrolling below,
                           // so the scroll continues next frame; the flag is cleared only once the
                           // player is near the edge or the camera limit is reached.
                           break;
                        }
                     }

                     this.scrolling = false;
                  }
                  break;
               }
               case 12:
                  if(GameCanvas.keyFire) {
                     int threshold = Tables.table.getValue(this.selectedStat, 2);
                     // Each frame the fire key is held, the amount moved grows by one (1, 2, 3,
                     // ...). A step is skipped whole if too few points remain. With 10 points, the
                     // steps take 1, 2, 3 and 4, leaving 0, and the step of 5 does nothing.
                     ++this.transferStep;
                     if(remainingPoints - this.transferStep >= 0) {
                        remainingPoints -= this.transferStep;
                        this.statProgress[this.selectedStat - 1] += this.transferStep;
                     }

                     // Only one level is gained per frame, and the remainder is kept. A threshold
                     // of 0 makes the modulo throw ArithmeticException, which the outer catch
                     // prints before the loop resumes.
                     if(this.statProgress[this.selectedStat - 1] >= threshold) {
                        this.statProgress[this.selectedStat - 1] = this.statProgress[this.selectedStat - 1] % threshold;
                        ++this.statLevels[this.selectedStat - 1];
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
      faceTowards(monster, party[0].posX);
      switch(monster.chasePhase) {
      case 0:
         monster.targetX = party[0].posX + (10 + monster.width);
         // The side is set by the player's facing while the player is in state 7 or above;
         // otherwise it is picked at random.
         if(party[0].aiState >= 7) {
            if(party[0].facingSide == 0) {
               monster.targetX = party[0].posX - (10 + monster.width);
            }
         } else if(getRandomInt(0, 100) > 50) {
            monster.targetX = party[0].posX - (10 + monster.width);
         }

         if(monster.posX > monster.targetX) {
            monster.horizontalDir = 2;
         } else {
            monster.horizontalDir = 3;
         }

         monster.distanceX = Math.abs(monster.posX - monster.targetX);
         // Vertical chasing is used only when more than 2 px off; -1 means no vertical move.
         if(Math.abs(monster.posY - party[0].posY) > 2) {
            monster.targetY = party[0].posY;
            if(monster.posY > monster.targetY) {
               monster.verticalDir = 0;
            } else {
               monster.verticalDir = 1;
            }

            monster.distanceY = Math.abs(monster.posY - monster.targetY);
         } else {
            monster.verticalDir = -1;
         }

         monster.chasePhase = 1;
         monster.chaseTimer = getRandomInt(30, 38);
         monster.idleLimit = getRandomInt(5, 25);
         break;
      case 1:
         --monster.chaseTimer;
         // Being within 8 px of the player horizontally, or more than 5 px away vertically, drains
         // the timer 7 per frame in total. A new plan is made only if that still holds when the
         // timer runs out.
         if(Math.abs(monster.posX - party[0].posX) < 8 || Math.abs(monster.posY - party[0].posY) > 5) {
            monster.chaseTimer -= 6;
            monster.idleCount = 0;
         }

         if(monster.chaseTimer <= 0 && (Math.abs(monster.posX - party[0].posX) < 8 || Math.abs(monster.posY - party[0].posY) > 5)) {
            monster.chasePhase = 0;
         }

         if(Math.abs(monster.posX - monster.targetX) > 5) {
            // The speed is capped at the distance measured when the plan was made, to avoid
            // overshooting. It is then reset to baseSpeed, which overrides any other speed change.
            if(monster.distanceX < monster.moveSpeed) {
               monster.moveSpeed = (byte)monster.distanceX;
            }

            monster.stepMove(monster.horizontalDir);
            monster.moveSpeed = monster.baseSpeed;
         }

         if(Math.abs(monster.posY - monster.targetY) > 5) {
            int speed = monster.moveSpeed;
            if(monster.distanceY < monster.moveSpeed) {
               speed = monster.distanceY;
            }

            if(canMove(monster, Monster.opposite(monster.verticalDir))) {
               monster.moveInDirection(monster.verticalDir, speed);
            }
         }
         break;
      case 2:
         --monster.chaseTimer;
         if(canMove(monster, Monster.opposite(monster.verticalDir))) {
            monster.moveInDirection(monster.verticalDir, monster.moveSpeed);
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
      if(monster.prevX == monster.posX && monster.prevY == monster.posY) {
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
               monster.chaseTimer = getRandomInt(10, 25);
               monster.verticalDir = getRandomInt(0, 4);
            }
         }
      }
   }

   /**
    * Monsters in controlMode 0 are never turned. An equal X keeps the current heading.
    */
   private static void faceTowards(Monster monster, int targetX) {
      if(monster.controlMode == 0) {
         return;
      }

      if(monster.posX > targetX) {
         monster.heading = 3;
      }

      if(monster.posX < targetX) {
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
         party[index].drawX += dx;
         party[index].drawY += dy;
      }
   }

   /**
    * Used while panning so that held keys cannot move the player.
    */
   private static void clearDirectionKeys() {
      GameCanvas.keyLeft = false;
      GameCanvas.keyRight = false;
      GameCanvas.keyUp = false;
      GameCanvas.keyDown = false;
   }

   static boolean isDirectionKeyPressed() {
      return GameCanvas.keyDown || GameCanvas.keyUp || GameCanvas.keyLeft || GameCanvas.keyRight;
   }
}
