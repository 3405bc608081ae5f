/*
 * Runs one match of a stone-sliding game on a 208-pixel canvas. tick advances the state machine
 * held in phase, render draws the field, stones, meters and overlays, and handleKey feeds player
 * input into the same fields the automatic turn writes. A throw goes from positioning through a
 * charge meter and a power meter to launch. It then moves to steering, where a marker beside the
 * stone can be triggered, and ends in a timed pause that calls startRound for the next throw.
 * startRound files the previous stone into balls, scores the board through Placer, then either
 * takes an automatic move from Placer or waits for keys; after twelve throws nextRound closes the
 * round or the match. World y grows away from the thrower and maps to the screen as groundY minus
 * y, so scroll moves the view by raising groundY.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Screen for one match. phase runs 0 position, 1 charge meter, 2 power meter, 3 throw in flight, 4
 * free roll with marker steering, 5 game over, 6 pause before the next throw. Turns whose colour
 * equals playerSide play themselves through updateCpuTurn.
 */
public class ThrowGame extends BaseScreen {
  /**
   * Label shown when a stone's checkOutOfBounds reports it left the field.
   */
  private static String[] sinkTexts;
  /**
   * Label shown when the thrown stone is marked out, either by passing world y 392 in flight or
   * through a collision.
   */
  private static String[] faultTexts;
  /**
   * Counts flight ticks; resetRound clears it and stage is derived from it.
   */
  public int tick;                    
  private static String[] redNames;
  public int stateTimer;              
  /**
   * Per animation frame, how far the figure drawn with ballSprite sits left of the stone's start
   * point; moveBall also uses it for the left bound.
   */
  private final int[] offsetX;        
  /**
   * Per animation frame, how far the figure sits above the stone's start point; the last entry
   * puts it 3 px below.
   */
  private final int[] offsetY;        
  /**
   * Subtracted from 392 in the automatic turn's wait before steering begins.
   */
  public static int paddingBottom;
  /**
   * Highest index into Placer.pieces that aiStep walks.
   */
  public static int lastIndex;
  /**
   * Steering mode: 0 drifts over the stone centre, 1 centres and triggers, 3 holds the marker
   * left, 5 holds it right.
   */
  private byte aiState;             
  /**
   * Counts triggers made on each side; aiStep balances them once the stone passes the last piece.
   */
  private int leftHits;                
  private int rightHits;               
  /**
   * Makes the end-of-path side choice happen once per throw.
   */
  private boolean reachedEnd;          
  public boolean roundLost;           
  public int stage;
  private static Image cacheImage;
  private static Graphics cacheGraphics;
  /**
   * Top of the minimap banner: -58 is fully hidden, 0 fully shown.
   */
  private static int bannerY;                
  private byte bannerVel;            
  private static Image overlayImage;
  private static Graphics overlayGraphics;
  /**
   * Top of the score panel: 208 is off the bottom, 160 fully raised.
   */
  private static int overlayY;               
  /**
   * Per-round scores, seven slots, filled by startRound and summed by drawScores.
   */
  private static int[] leftScores;            
  private static int[] rightScores;           
  private static int leftTotal;               
  private static int rightTotal;              
  /**
   * Current round from 0; the constructor sets -1 so nextRound's increment yields 0.
   */
  private static byte roundIndex;
  private byte overlayDir;           
  private byte overlayPause;         
  private int tileHeight;              
  private int scrollLimit;             
  private static Graphics frameGraphics;
  /**
   * Screen y of the lowest field tile; render stacks tiles upward from here.
   */
  private int bgOffsetA;               
  /**
   * Which of the three side strips comes first, advanced each time bgOffsetB wraps.
   */
  private int bgFrame;                 
  private int bgOffsetB;               
  private int scrollStep = 0;              
  /**
   * World y shown at the top row of the screen; screen y is groundY minus world y.
   */
  public static int groundY = 208;
  public int[] platformX;
  public int[] platformY;
  /**
   * platformY less the image height for the three images, less 4 for the two bars.
   */
  public int[] platformTop;
  public Image[] platformImages;

  private int platformCount;
  private Piece ball;
  public byte phase = 0;             
  private boolean cpuTurn;       
  /**
   * Screen position of the figure sprite; it is drawn only while ballDrawY is below 208.
   */
  private int ballDrawX;                
  private int ballDrawY;                
  /**
   * Animation frame 0..3, indexing offsetX, offsetY and the figure sprite.
   */
  private int laneIndex;               
  public int delayFrames;              
  private Piece[] balls;
  private int ballCount = 0;              
  /**
   * Left edge of the marker; its inner edges, markerX + 6 and markerX + markerWidth - 7, are kept
   * inside 18..168.
   */
  public int markerX;            
  public int markerY;            
  private int startX;                  
  private int startCharge;               
  private int startPower;              
  public int flashFrame = 0;             
  public boolean aiming = false;           
  private int flashTicks = 0;              
  private int pathIndex;               
  private int distY;                   
  private int angleDiff;               
  /**
   * Toggles between 0 and 2 every markerPeriod ticks; -1 as the period freezes it.
   */
  public int markerPhase; 
  public int markerTimer;                 
  public int markerPeriod;               
  private int markerHeight;              
  private int markerWidth;                
  private int targetX;                   
  /**
   * Marker centre x, passed to the stone through registerHit while aiming.
   */
  public int targetPos;
  /**
   * targetPos minus the stone centre, recomputed in aiStep each tick.
   */
  private int deltaX;                  
  /**
   * Colour whose throws are played automatically.
   */
  private byte playerSide = 0;           
  /**
   * Counts automatic throws in the round and is handed to each new Placer.
   */
  private byte roundSeed = 0;              
  private Placer analyzer;
  public static int roundsPlayed = 0;
  private final int maxRounds;
  public int messageTimer = 0;
  public String[] messageLines;
  public int drawIndex;
  private byte firstTurn;
  /**
   * Turns false once the view reaches platformY[2], stopping camera follow until resetRound.
   */
  private static boolean scrollAllowed = true;                 
  /**
   * Held direction for positioning, set on press and cleared on release.
   */
  private int moveDir = 0;            
  private int markerSpeed = 0;        
  /**
   * Triggers still available for the current piece or the end-of-path choice.
   */
  private int aiRetries;               
  private boolean busy = false;
  /**
   * Whether any resting stone moved during the previous scan in updateBalls.
   */
  private boolean anyActive = false;
  /**
   * Quiet ticks allowed after all motion stops before the throw ends.
   */
  private int idleTimer = 30;
  /**
   * World y and speed of the furthest moving stone, which the view follows.
   */
  private int topBallY;               
  private int topBallSpeed;             
  private String[] labelTexts;
  private int[] labelX;
  private int[] labelY;
  /**
   * Number of used entries in the 16-slot label arrays, cleared each throw.
   */
  private int labelCount = 0;
  private Font font;
  /**
   * Net count of stones removed as out: plus one for playerSide's colour, minus one for the other.
   */
  private int scoreBonus = 0;
  /**
   * Charge meter value 0..20; throwCharge is the power meter value -10..10.
   */
  private int chargeLevel;            
  private int throwX;                   
  private int throwY;                   
  private Sprite spriteA;
  private int spriteHeight;             
  private int spriteWidth;              
  private Sprite spriteB;
  private int spriteBHeight;            
  private int spriteBWidth;             
  private int powerX;                   
  private int powerY;                   
  private int throwCharge = 0;            

  /**
   * Advances one frame. updateCpuTurn runs first, so an automatic turn can commit a meter or
   * change phase before the switch below acts on the same frame.
   */
  public void tick() {
    if (cpuTurn) {
      updateCpuTurn();
    }

    switch (phase) {
      case 0:
        stateTimer = 0;
        // moveDir stays set from key press to release, so holding a direction moves the stone one
        // pixel per tick.
        if (moveDir != 0) {
          moveBall(moveDir);
        }
        break;

      case 1:
        stateTimer++;
        // The charge meter rises one step every second tick, so an untouched meter fills from 0 to
        // 20 in 40 ticks and then commits by itself.
        if (stateTimer == 2) {
          increaseCharge();
          stateTimer = 0;
        }
        if (chargeLevel >= 20) {
          ball.setPower(chargeLevel);
          setPowerPos(ball.startX, ball.startY);
          phase = 2;
          stateTimer = 0;
        }
        break;

      case 2:
        stateTimer++;
        if (stateTimer == 2) {
          increasePower();
          stateTimer = 0;
        }
        // The power meter starts at -10 from setPowerPos and, if left alone, launches on reaching
        // 10 after 40 ticks.
        if (throwCharge == 10) {
          ball.setSpin(throwCharge);
          ball.registerHit(0);
          ball.launch();
          phase = 3;
          stateTimer = 0;
        }
        break;

      case 3:
        tick++;
        // Ticks 1-2 give frame 0, 3-5 give 1, 6-8 give 2, and from 9 on it stays at 3.
        stage = tick / 3;
        if (stage > 3) {
          stage = 3;
        }
        
        throwBall(stage);
        break;

      case 4:
        // A held key moves the marker 3 px per tick, but only while the inner edge on that side
        // stays inside 18..168 after the step.
        if ((markerSpeed < 0 && markerX + 6 >= 21)
                || (markerSpeed > 0 && markerX + markerWidth - 7 <= 165)) {
          markerX += markerSpeed;
          targetPos += markerSpeed;
        }
        markerTimer++;
        if (markerTimer == markerPeriod) {
          markerPhase = 2 - markerPhase;
          markerTimer = 0;
          // The animation period follows the ball's energy; -1 stops it
          markerPeriod = 12 - (int) ball.computeEnergy() * 6 / 14544;
          // The cast applies to computeEnergy alone, so an energy of 14544 gives 12 - 6 = 6 ticks
          // per toggle, while anything under 2424 gives 12. That becomes -1, so markerTimer,
          // counting up from 0, never matches and the frame stays.
          if (markerPeriod == 12) {
            markerPeriod = -1;
          }
        }
        updateBalls();
        break;

      case 6:
        // Each path into phase 6 sets delayFrames to 25, and reaching zero starts the next throw.
        delayFrames--;
        if (delayFrames == 0) {
          startRound();
        }
        break;
    }

    // The banner slides 3 px per tick and stops at whichever end, -58 or 0, it reaches.
    bannerY += bannerVel * 3;
    if (bannerVel == 1 && bannerY >= 0) {
      bannerVel = 0;
      bannerY = 0;
    }
    if (bannerVel == -1 && bannerY <= -58) {
      bannerVel = 0;
      bannerY = -58;
    }
    // After the '0' key the panel rises to 160, waits 35 ticks, then sinks back to 208.
    overlayY += overlayDir * 3;
    if (overlayDir == -1 && overlayY <= 160) {
      overlayY = 160;
      overlayDir = 0;
      overlayPause = 35;
    }
    if (overlayDir == 1 && overlayY >= 208) {
      overlayY = 208;
      overlayDir = 0;
    }
    if (overlayDir == 0 && overlayY < 208) {
      overlayPause--;
      if (overlayPause == 0) {
        overlayDir = 1;
      }
    }
    // Values of 100 or more are left alone, so the game-over text set at 100 stays, while the
    // round intro's 30 counts down to zero.
    if (messageTimer > 0 && messageTimer < 100) {
      messageTimer--;
    }
  }

  /**
   * Automatic turn. It walks the ball to startX, then waits for each meter to pass exactly
   * startCharge and then startPower. Both meters rise by one, so equality is hit only for targets in
   * 0..20 and -10..10. Outside those ranges, update commits on its own at 20 and 10.
   */
  private final void updateCpuTurn() {
    switch (phase) {
      case 0:
        // Walks one pixel per tick; startRound has clamped startX into the range moveBall accepts,
        // so each step succeeds.
        if (ball.getPosX() != startX) {
          if (ball.getPosX() < startX) {
            moveBall(1);
          } else {
            moveBall(-1);
          }
        } else {
          setThrowPos(ball.startX, ball.startY);
          phase = 1;
        }
        break;

      case 1:
        // Checked before the meter rises in this tick, so the committed value is exactly the
        // target.
        if (chargeLevel == startCharge) {
          ball.setPower(startCharge);
          System.gc();
          setPowerPos(ball.startX, ball.startY);
          phase = 2;
        }
        break;

      case 2:
        if (throwCharge == startPower) {
          ball.setSpin(startPower);
          System.gc();
          ball.registerHit(0);
          ball.launch();
          phase = 3;
        }
        break;

      case 3:
        // Keeps waiting while the stone is short of world y 392 less paddingBottom and its next
        // step would stay below 392.
        if (ball.getPosY() < 392 - paddingBottom
                && ball.getPosY() + ball.getDy() < 392) {
          break;
        }
        // placeMarker(true) leaves phase alone, so set it here. Steering starts at the first piece
        // with 3 aims.
        placeMarker(true);
        phase = 4;
        pathIndex = 0;
        aiRetries = 3;
        aiState = 0;
        reachedEnd = false;
        break;

      case 4:
        aiStep();
        break;
    }
  }

  /**
   * Holds the marker centre 6 to 13 px right of the stone centre and returns false once there,
   * which aiStep treats as the moment to trigger. Below that window it steps right by 3 if the
   * right inner edge has room, and otherwise steps left. Example with the stone still: deltaX 2
   * becomes 5, then 8, then stops.
   */
  private boolean moveRight() {
    if (deltaX >= 6 && deltaX <= 13) {
      return false;
    }
    if (deltaX < 6 && markerX + markerWidth - 7 <= 165) {
      targetPos += 3;
      markerX += 3;
    } else {
      targetPos -= 3;
      markerX -= 3;
    }
    return true;
  }

  /**
   * Mirrors moveRight: holds deltaX between -13 and -6, stepping left by 3 while short of that and
   * the left inner edge has room, and otherwise stepping right.
   */
  private boolean moveLeft() {
    if (deltaX <= -6 && deltaX >= -13) {
      return false;
    }
    if (deltaX > -6 && markerX + 6 >= 21) {
      targetPos -= 3;
      markerX -= 3;
    } else {
      targetPos += 3;
      markerX += 3;
    }
    return true;
  }

  /**
   * Picks a steering mode from the stone's position against Placer.pieces, then moves the marker
   * one step. Each triggered aim spends one of aiRetries; modes 3 and 5 fall back to 0 when none
   * are left.
   */
  private void aiStep() {
    // Skip pieces the ball has already passed, then pick a side for the next one in reach
    if (pathIndex <= lastIndex) {
      // distY is how far ahead of the stone the piece lies; a negative value means it was passed,
      // and each newly reached piece brings 3 fresh aims.
      distY = Placer.pieces[pathIndex].getPosY() - ball.getPosY();
      while (distY < 0 && pathIndex <= lastIndex) {
        pathIndex++;
        aiRetries = 3;
        if (pathIndex <= lastIndex) {
          distY = Placer.pieces[pathIndex].getPosY() - ball.getPosY();
        }
      }
      // Within 130 px ahead, a piece up to 26 px to the stone's left selects mode 5 and one up to
      // 26 px to its right selects mode 3. Example: stone x 100, piece x 90 gives angleDiff 10 and
      // mode 5.
      if (pathIndex <= lastIndex && distY < 130) {
        angleDiff = ball.getPosX() - Placer.pieces[pathIndex].getPosX();
        if (angleDiff <= 26 && angleDiff >= 0) {
          aiState = 5;
        }
        if (angleDiff >= -26 && angleDiff < 0) {
          aiState = 3;
        }
      }
    } else if (ball.getPosY() >= 1187 && !reachedEnd) {
      if (leftHits == rightHits) {
        aiState = 1;
        aiRetries = 3;
      } else if (leftHits < rightHits) {
        aiState = 3;
        aiRetries = 3;
      } else if (leftHits > rightHits) {
        aiState = 5;
        aiRetries = 3;
      }
      reachedEnd = true;
    }
    // The stone centre is 6 px right of its x.
    targetX = ball.getPosX() + 6;
    deltaX = targetPos - targetX;

    switch (aiState) {
      case 0:
        // Moving only when more than 3 px off lets the 3 px steps settle instead of jumping back
        // and forth across the centre.
        if (Math.abs(deltaX) > 3) {
          if (targetPos > targetX) {
            if (markerX + 6 >= 21) {
              targetPos -= 3;
              markerX -= 3;
            }
          } else if (markerX + markerWidth - 7 <= 165) {
            targetPos += 3;
            markerX += 3;
          }
        }
        break;

      case 1:
        if (Math.abs(deltaX) > 3) {
          if (targetPos > targetX) {
            if (markerX + 6 >= 21) {
              targetPos -= 3;
              markerX -= 3;
            }
          } else if (markerX + markerWidth - 7 <= 165) {
            targetPos += 3;
            markerX += 3;
          }
        } else if (aiRetries > 0 && !aiming) {
          aim();
          aiRetries--;
        }
        break;

      case 3:
        if (!moveLeft() && !aiming && aiRetries > 0) {
          aim();
          aiRetries--;
          leftHits++;
        }
        if (aiRetries == 0) {
          aiState = 0;
        }
        break;

      case 5:
        if (!moveRight() && !aiming && aiRetries > 0) {
          aim();
          aiRetries--;
          rightHits++;
        }
        if (aiRetries == 0) {
          aiState = 0;
        }
        break;
    }
  }

  /**
   * The banner buffer is as wide as the map image and 58 px tall, matching the hidden position of
   * -58.
   */
  private final void createCache() {
    cacheImage = Image.createImage(Assets.mapImage.getWidth(),
            58);
    bannerY = -58;
  }

  /**
   * Redraws the minimap with a 3x3 dot per resting stone, gold for colour 1 and red otherwise.
   * World x maps as (x - 18) / 5 and world y as 58 - (y - 1187) / 5, so a stone at x 93, y 1332
   * lands at 15, 29.
   */
  public void drawCache() {
    cacheGraphics = cacheImage.getGraphics();
    cacheGraphics.drawImage(Assets.mapImage, 0, 0, Graphics.TOP | Graphics.LEFT);
    for (int index = 0; index < ballCount; ++index) {
      if (balls[index].getColor() == 1) {
        cacheGraphics.setColor(238, 191, 76);
      } else {
        cacheGraphics.setColor(232, 63, 63);
      }
      cacheGraphics.fillRect((balls[index].getPosX() - 18) / 5,
              58 - (balls[index].getPosY() - 1187) / 5, 3, 3);
    }
  }

  private final void createOverlay() {
    overlayImage = Image.createImage(208, 48);
    overlayY = 208;
    overlayDir = 0;
  }

  /**
   * Rebuilds the score panel with one column per round so far, 17 px apart from x 43, left row at
   * y 17 and right row at 33, then each total as tens and units digits at x 172 and 183. The
   * totals are recomputed here, so they are current only after a call.
   */
  private final void drawScores() {
    rightTotal = 0;
    leftTotal = 0;
    overlayGraphics = overlayImage.getGraphics();
    overlayGraphics.drawImage(Assets.overlayBackground, 0, 0, Graphics.TOP | Graphics.LEFT);
    for (int index = 0; index <= roundIndex; ++index) {
      Assets.digitSprites.draw(overlayGraphics, 43 + index * 17, 17, 0,
              leftScores[index]);
      Assets.digitSprites.draw(overlayGraphics, 43 + index * 17, 33,
              0, rightScores[index]);
      leftTotal += leftScores[index];
      rightTotal += rightScores[index];
    }
    Assets.digitSprites.draw(overlayGraphics, 172, 17, 0,
            leftTotal / 10);
    Assets.digitSprites.draw(overlayGraphics, 183, 17, 0,
            leftTotal % 10);
    Assets.digitSprites.draw(overlayGraphics, 172, 33, 0,
            rightTotal / 10);
    Assets.digitSprites.draw(overlayGraphics, 183, 33, 0,
            rightTotal % 10);
  }

  /**
   * Sets up fixed geometry, buffers and sprites, then starts the match through nextRound.
   */
  public ThrowGame(Display2 display, int maxRounds) {
    super(display);
    tick = 0;
    stateTimer = 0;
    offsetX = new int[]{18, 24, 25, 23};
    offsetY = new int[]{30, 25, 32, -3};
    aiState = 0;
    leftHits = 0;
    rightHits = 0;
    reachedEnd = false;
    labelTexts = new String[16];
    labelX = new int[16];
    labelY = new int[16];
    frameDelay = 70;
    spriteA = new Sprite(Assets.aimImage,2, 1);
    spriteHeight = spriteA.getHeight();
    spriteWidth = spriteA.getWidth();
    spriteB = new Sprite(Assets.shotImage,2, 1);
    spriteBHeight = spriteB.getHeight();
    spriteBWidth = spriteB.getWidth();
    balls = new Piece[16];
    this.maxRounds = maxRounds;
    System.gc();
    tileHeight = Assets.tileImage.getHeight();
    scrollLimit = Assets.tileImage.getHeight() - 76;
    platformCount = 5;
    platformX = new int[platformCount];
    platformY = new int[platformCount];
    platformTop = new int[platformCount];
    platformImages = new Image[platformCount];
    platformX[0] = 18;
    platformY[0] = 234;
    platformImages[0] = Assets.lineImage;
    platformX[1] = 18;
    platformY[1] = 1473;
    platformImages[1] = Assets.lineImage;
    platformX[2] = -2;
    // Adding the image height puts the target image's near edge at world y 1579, since images hang
    // down from their platformY.
    platformY[2] = 1579 + Assets.targetImage.getHeight();
    platformImages[2] = Assets.targetImage;
    platformX[3] = 18;
    platformY[3] = 392;
    platformImages[3] = null;
    platformX[4] = 18;
    platformY[4] = 1187;
    platformImages[4] = null;
    // Image platforms measure their span from their own height; the two bars use 4, the thickness
    // render fills.
    for (int index = 0; index <= 2; ++index) {
      platformTop[index] = platformY[index] - platformImages[index].getHeight();
    }
    for (int index = 3; index <= 4; ++index) {
      platformTop[index] = platformY[index] - 4;
    }
    createOverlay();
    createCache();
    roundsPlayed = 0;
    markerHeight = Assets.sweeperSprite.getHeight();
    markerWidth = Assets.sweeperSprite.getWidth();
    roundIndex = -1;
    nextRound();
  }

  /**
   * Drops the buffers, sprites, platform images, analyser and stones, calling System.gc between
   * steps.
   */
  public final void release() {
    cacheGraphics = null;
    cacheImage = null;
    System.gc();
    overlayGraphics = null;
    overlayImage = null;
    System.gc();
    spriteA.release();
    spriteB.release();
    spriteA = null;
    spriteB = null;
    System.gc();
    for (int index = 0; index <= 4; ++index) {
      platformImages[index] = null;
      System.gc();
    }
    analyzer = null;
    System.gc();
    for (int index = 0; index < 16; ++index) {
      balls[index] = null;
      System.gc();
    }
    balls = null;
    System.gc();
    frameGraphics = null;
    System.gc();
  }

  /**
   * Prepares one throw rather than a round: it counts the throw in roundsPlayed, clears labels,
   * rewinds the view to groundY 208, refreshes the minimap and starts the banner sliding down.
   * markerPeriod 1 makes the first steering tick toggle the marker frame.
   */
  private final void resetRound() {
    scrollAllowed = true;
    scrollStep = 0;
    labelCount = 0;
    roundsPlayed++;
    idleTimer = 30;
    markerPhase = 2;
    markerTimer = 0;
    markerPeriod = 1;
    laneIndex = 0;
    moveBall(0);
    drawCache();
    tick = 0;
    bannerVel = 1;
    bgOffsetA = 208 - tileHeight;
    groundY = 208;
    bgOffsetB = 132 + scrollLimit;
    bgFrame = 0;
  }

  /**
   * Draws back to front: side bars, field tiles, the side strip, platforms, stones, the figure,
   * then the marker or meters by phase, the minimap, the score panel, labels and any message.
   */
  public final void render() {
    frameGraphics = display.update();
    frameGraphics.setColor(0, 128, 255);
    frameGraphics.fillRect(0, 0, 18, 208);
    frameGraphics.fillRect(18 + Assets.tileImage.getWidth(), 0, 190 - Assets.tileImage.getWidth(), 208);
    frameGraphics.setColor(255, 255, 255);
    drawIndex = bgOffsetA;
    // Tiles are stacked upward from bgOffsetA until one would lie wholly above the screen.
    while (drawIndex + tileHeight > 0) {
      frameGraphics.drawImage(Assets.tileImage, 18, drawIndex, Graphics.TOP | Graphics.LEFT);
      drawIndex -= tileHeight;
    }
    int stripIndex = 0;
    // Strips step 76 px upward and cycle through three images starting at bgFrame, so the pattern
    // moves with the field.
    for (drawIndex = bgOffsetB; drawIndex + 76 >= 0; ++stripIndex) {
      frameGraphics.drawImage(Assets.bgStrips[(bgFrame + stripIndex) % 3], 169, drawIndex, Graphics.TOP | Graphics.LEFT);
      drawIndex -= 76;
    }
    for (int index = 0; index <= 2; ++index) {
      frameGraphics.drawImage(platformImages[index], platformX[index],
              groundY - platformY[index], Graphics.TOP | Graphics.LEFT);
    }
    frameGraphics.setColor(17, 22, 211);
    for (int index = 3; index <= 4; ++index) {
      frameGraphics.fillRect(18, groundY - platformY[index], 150, 4);
    }
    ball.paint(frameGraphics);
    for (int index = 0; index < ballCount; ++index) {
      balls[index].paint(frameGraphics);
    }
    if (ballDrawY < 208) {
      Assets.ballSprite.draw(frameGraphics, ballDrawX, ballDrawY, 0, laneIndex);
    }
    // After a fault, roundLost hides the marker during the pause.
    if (phase == 5 || phase == 4
            || (phase == 6 && !roundLost)) {
      drawMarker();
    }
    if (phase == 1) {
      drawCharge();
    }
    if (phase == 2) {
      drawPower();
    }
    if (bannerY > -58) {
      frameGraphics.drawImage(cacheImage, 78, bannerY, Graphics.TOP | Graphics.LEFT);
    }
    if (overlayY <= 208) {
      frameGraphics.drawImage(overlayImage, 0, overlayY, Graphics.TOP | Graphics.LEFT);
    }
    drawLabels();
    if (messageTimer > 0) {
      drawMessage(104, 255, 0, 0);
    }
  }

  /**
   * Moves the view forward and clamps groundY at platformY[2]. When clamped, the background moves
   * only by the part actually scrolled and scrollAllowed turns off. Example: with groundY 10 short
   * of platformY[2] and amount 30, groundY stops at platformY[2] and the background moves 10.
   */
  private final void scroll(int amount) {
    scrollStep = amount;
    groundY += scrollStep;
    if (groundY > platformY[2]) {
      scrollAllowed = false;
      scrollStep -= groundY - platformY[2];
      groundY = platformY[2];
    }
    bgOffsetA += scrollStep;
    // Each background offset wraps by its own period, tileHeight or 76, once it reaches the bottom
    // edge 208.
    if (bgOffsetA >= 208) {
      bgOffsetA -= tileHeight;
    }
    bgOffsetB += scrollStep;
    if (bgOffsetB >= 208) {
      bgOffsetB -= 76;
      bgFrame++;
      bgFrame %= 3;
    }
    // Past world y 1187 the minimap banner slides back up.
    if (groundY >= 1187) {
      bannerVel = -1;
    }
  }

  private final void nextRound() {
    for (int index = 0; index < ballCount; ++index) {
      balls[index] = null;
    }
    ballCount = 0;
    roundIndex++;

    // The game ends only when roundIndex has reached maxRounds and the totals differ. A tie plays
    // another round, up to the 7 the score arrays hold.
    if (roundIndex >= maxRounds && (leftTotal != rightTotal || roundIndex == leftScores.length)) {
      // settings[0] of 0 selects text row 0, and any other value selects row 2.
      int colorIndex = GameScreen2.settings[0];
      if (colorIndex != 0) {
        colorIndex = 2;
      }

      String sideName;
      if (leftTotal > rightTotal) {
        sideName = redNames[colorIndex];
      } else {
        sideName = yellowNames[colorIndex];
      }

      String[][] texts = {{"GAME OVER", sideName + "WON !!!", "CONTINUE", "(PRESS 5)"},
                          {"KONEC HRY", sideName + "VYHRÁLA", "DÁLE", "(STISKNI 5)"},
                          {"SPIEL BEENDET", sideName + "GEWINNT!", "WEITERGEHEN", "(DRÜCK 5)"},
                          {"SPIEL BEENDET", sideName + "GEWINNT!", "WEITERGEHEN", "(DRÜCK 5)"},
                          {"JÁTÉK VÉGE", sideName + "NYERT!", "FOLYTATÁS", "(NYOMJ 5-T)"}};

      if (GameScreen2.isSpecialMode()) {
        texts[colorIndex][2] = restartTexts[colorIndex];
      }
      // A messageTimer of 100 keeps the text up, since tick counts down only values below 100;
      // finished makes the next FIRE leave or restart.
      messageTimer = 100;
      messageLines = texts[colorIndex];
      finished = true;
      phase = 5;
    } else {
      // The side that scored more in the previous round starts; a draw keeps the same side
      if (roundIndex > 0) {
        if (leftScores[roundIndex - 1] == rightScores[roundIndex - 1]) {
          firstTurn = firstTurn;
        } else if (leftScores[roundIndex - 1] > rightScores[roundIndex - 1]) {
          firstTurn = 0;
        } else {
          firstTurn = 1;
        }
      } else if (SWS.random.nextInt() < 0) {
        firstTurn = 0;
      } else {
        firstTurn = 1;
      }
      // roundsPlayed 0 tells startRound this is the round's first throw, so no previous stone is
      // filed.
      roundsPlayed = 0;
      roundSeed = 0;
      startRound();
    }
  }

  /**
   * Draws the marker with its bottom 6 px above the stone's screen y, on the frame's Graphics.
   */
  public final void drawMarker() {
    // Marker frame is flashFrame (0/1) plus markerPhase (0/2), giving four frames.
    markerY = ball.startY - markerHeight - 6;
    Assets.sweeperSprite.draw(display.update(), markerX, markerY, 0, flashFrame + markerPhase);
  }

  /**
   * Starts an 8-tick trigger; updateBalls sends targetPos to the stone while aiming is set, and
   * updateFlash clears it.
   */
  public final void aim() {
    aiming = true;
  }

  /**
   * Runs from updateBalls only while something moves. flashTicks / 2 % 2 gives frames
   * 0,1,1,0,0,1,1 for ticks 1 to 7, and tick 8 ends the aim.
   */
  public final void updateFlash() {
    if (aiming) {
      flashTicks++;
      flashFrame = flashTicks / 2 % 2;
      if (flashTicks == 8) {
        flashFrame = 0;
        flashTicks = 0;
        aiming = false;
      }
    }
  }

  /**
   * Shifts the stone's start x only if the figure's left edge stays at or right of 18 and the
   * stone's right edge, x + 13, at or left of 168. A refused step changes nothing, including the
   * draw position; with offset 0 it just refreshes ballDrawX and ballDrawY.
   */
  public final void moveBall(int offset) {
    if (ball.startX - offsetX[laneIndex] + offset >= 18
            && ball.startX + offset + 13 <= 168) {
      ball.startX += offset;
      ball.setPosX(ball.startX);
      ballDrawX = ball.startX - offsetX[laneIndex];
      ballDrawY = ball.startY - offsetY[laneIndex];
    }
  }

  /**
   * Keys are ignored during automatic turns. The '0' key slides the score overlay in.
   */
  public final void handleKey(int key) {
    // The -7 key and '0' are handled before the automatic-turn check, so they work in every phase.
    int gameAction = display.getGameAction(key);
    if (key == -7) {
      hideMenu();
      SWS.menu.endGame(false);
    }
    if (key == Canvas.KEY_NUM0) {
      overlayDir = -1;
    }

    if (!cpuTurn) {
      switch (gameAction) {
        case Canvas.LEFT:
          switch (phase) {
            case 0:
              moveDir = -1;
              break;
            case 4:
              markerSpeed = -3;
              break;
          }
          break;
        case Canvas.RIGHT:
          switch (phase) {
            case 0:
              moveDir = 1;
              break;
            case 4:
              markerSpeed = 3;
              break;
          }
          break;
        // FIRE advances the throw: position to charge meter, charge to power meter with
        // chargeLevel committed, power to launch, flight to steering through placeMarker, and in
        // steering it triggers an aim.
        case Canvas.FIRE:
          switch (phase) {
            case 0:
              setThrowPos(ball.startX, ball.startY);
              phase = 1;
              break;
            case 1:
              setPowerPos(ball.startX, ball.startY);
              phase = 2;
              ball.setPower(chargeLevel);
              System.gc();
              break;
            case 2:
              ball.setSpin(throwCharge);
              ball.registerHit(0);
              ball.launch();
              phase = 3;
              break;
            case 3:
              placeMarker(false);
              break;
            case 4:
              aim();
              break;
          }
          break;
      }
    }
    // In special mode, FIRE after game over restarts at round 0 instead of leaving.
    if (gameAction == Canvas.FIRE && finished) {
      if (!GameScreen2.isSpecialMode()) {
        hideMenu();
        SWS.menu.endGame(false);
      } else {
        roundIndex = -1;
        nextRound();
        finished = false;
      }
    }
  }

  /**
   * Releasing either direction stops both the stone and the marker.
   */
  public final void handleKeyReleased(int key) {
    int gameAction = display.getGameAction(key);
    if (gameAction == Canvas.LEFT || gameAction == Canvas.RIGHT) {
      markerSpeed = 0;
      moveDir = 0;
    }
  }

  /**
   * Advances the flight one step. While the figure is below screen y 138 it climbs by the stone's
   * dy; from there the view scrolls instead. The stone's start point is rebuilt from the figure
   * and the current frame's offsetY, then converted to world y.
   */
  public final void throwBall(int lane) {
    int dy = ball.getDy();
    if (ballDrawY > 138) {
      ballDrawY -= dy;
    } else {
      scroll(dy);
    }
    laneIndex = lane;
    ball.startY = ballDrawY + offsetY[lane];
    ball.setPosY(groundY - ball.startY);
    // Passing world y 392 before steering starts is a fault: the stone is marked out and the throw
    // ends with roundLost set.
    if (ball.getPosY() > 392) {
      int colorIndex = GameScreen2.settings[0];
      if (colorIndex != 0) {
        colorIndex = 2;
      }
      addLabel(faultTexts[colorIndex], ball.getPosX(),
              ball.getPosY());
      ball.out = true;
      delayFrames = 25;
      phase = 6;
      roundLost = true;
    }
  }

  /**
   * Centres the marker on the stone centre, startX + 6, then pulls it back so its inner edges lie
   * inside 18..168. targetPos is the marker centre after that clamp; keepPhase true leaves phase
   * to the caller.
   */
  public final void placeMarker(boolean keepPhase) {
    ball.setPosY(groundY - ball.startY);
    markerX = ball.startX + 6 - markerWidth / 2;
    if (markerX + 6 < 18) {
      markerX = 12;
    } else if (markerX + markerWidth - 7 > 168) {
      markerX = 174 - markerWidth;
    }
    targetPos = markerX + markerWidth / 2;
    if (!keepPhase) {
      phase = 4;
    }
  }

  /**
   * One steering tick of motion. busy joins the thrown stone's motion with anyActive from the
   * previous tick's scan. Once nothing moves, idleTimer allows 30 quiet ticks before the throw
   * ends in phase 6 with a 25-frame pause.
   */
  public final void updateBalls() {
    boolean moving = ball.isMoving();
    busy = anyActive || moving;
    if ((busy || idleTimer > 0)) {
      if (!busy) {
        idleTimer--;
      }
      if (moving) {
        if (aiming) {
          ball.registerHit(targetPos);
        } else {
          ball.registerHit(0);
        }
        ball.update();
        int colorIndex = GameScreen2.settings[0];
        if (colorIndex != 0) {
          colorIndex = 2;
        }
        if (ball.checkOutOfBounds()) {
          addLabel(sinkTexts[colorIndex], ball.getPosX(),
                  ball.getPosY());
        }
      }
      topBallY = ball.getPosY();
      topBallSpeed = ball.getDy();
      anyActive = false;
      for (int ballIndex = 0; ballIndex < ballCount; ++ballIndex) {
        // The thrown stone is tested against each resting stone while not out; a collision that
        // puts it out adds a fault label.
        if (!ball.out) {
          ball.collideWith(balls[ballIndex]);
          int colorIndex = GameScreen2.settings[0];
          if (colorIndex != 0) {
            colorIndex = 2;
          }
          if (ball.out) {
            addLabel(faultTexts[colorIndex], ball.getPosX(),
                    ball.getPosY());
          }
        }
        if (balls[ballIndex].isMoving()) {
          anyActive = true;
          balls[ballIndex].update();
          if (balls[ballIndex].checkOutOfBounds()) {
            int colorIndex = GameScreen2.settings[0];
            if (colorIndex != 0) {
              colorIndex = 2;
            }
            addLabel(sinkTexts[colorIndex],
                    balls[ballIndex].getPosX(), balls[ballIndex].getPosY());
          } else {
            // A moving resting stone is tested against every other one, and the furthest moving
            // stone becomes the one the view follows.
            for (int otherIndex = 0; otherIndex < ballCount; ++otherIndex) {
              if (ballIndex != otherIndex) {
                balls[ballIndex].collideWith(balls[otherIndex]);
              }
            }
            if (balls[ballIndex].getPosY() > topBallY) {
              topBallY = balls[ballIndex].getPosY();
              topBallSpeed = balls[ballIndex].getDy();
            }
          }
        }
      }
      // Keep the furthest ball in view while scrolling is still allowed
      if (scrollAllowed && 138 - (groundY - topBallY) > 0) {
        scroll(topBallSpeed);
        // Moving ballDrawY by the same amount keeps the figure fixed to the field while the view
        // scrolls.
        ballDrawY += topBallSpeed;
      }
      if (busy) {
        updateFlash();
      }
    } else {
      if (!busy) {
        delayFrames = 25;
        phase = 6;
        roundLost = false;
      }
    }
  }

  /**
   * Draws messageLines in the given colour, one font height apart from y.
   */
  private final void drawMessage(int y, int red, int green, int blue) {
    frameGraphics = display.update();
    frameGraphics.setColor(red, green, blue);
    font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
    frameGraphics.setFont(font);
    for (int index = 0; index < messageLines.length; ++index) {
      // Each line is centred horizontally at x 93.
      frameGraphics.drawString(messageLines[index], 93, y + index * font.getHeight(), Graphics.TOP | Graphics.HCENTER);
    }
  }

  /**
   * Shows the one-based round number and the starting side for 30 ticks, using row 0 or 2 like the
   * other texts.
   */
  private final void showRoundIntro() {
    int colorIndex = GameScreen2.settings[0];
    if (colorIndex != 0) {
      colorIndex = 2;
    }

    String sideName;
    if (firstTurn == 0) {
      sideName = redNames[colorIndex];
    } else {
      sideName = yellowNames[colorIndex];
    }

    String[][] texts = {{"ROUND NO. " + (roundIndex + 1), sideName + "STARTS !!!"},
                        {"KOLO Č. " + (roundIndex + 1), sideName + "ZAČÍNÁ"},
                        {"RUNDE NR. " + (roundIndex + 1), sideName + "STARTET!"},
                        {"KÖR SZÁMA: " + (roundIndex + 1), sideName + "KEZD!"}};
    messageTimer = 30;
    messageLines = texts[colorIndex];
  }

  /**
   * Begins the next throw. After a round's first throw the side alternates from the last stone's
   * colour, and that stone joins balls unless out. Stones marked out are removed and counted into
   * scoreBonus, partner links are cleared, and the board is rescored into the current round's
   * slot.
   */
  private final void startRound() {
    byte turn;
    if (roundsPlayed == 0) {
      turn = firstTurn;
    } else {
      turn = ball.getColor() == 1 ? (byte) 0 : (byte) 1;
      if (ball.getColor() == playerSide) {
      }
      if (!ball.out) {
        balls[ballCount++] = ball;
      }
    }
    // Walks backward so removeBall's shift does not skip the next stone.
    for (int index = ballCount - 1; index >= 0; --index) {
      if (balls[index].out) {
        if (balls[index].color == playerSide) {
          scoreBonus++;
        } else {
          scoreBonus--;
        }
        removeBall(index);
      }
    }
    for (int index = 0; index < ballCount; ++index) {
      balls[index].partner = null;
    }
    // The sign decides the column: with playerSide 0 a positive score goes to the left row and a
    // negative one, negated, to the right; playerSide 1 flips this.
    int score = Placer.scoreMove(balls, ballCount, playerSide, -1, true);
    System.out.println("getsc. OK");
    leftScores[roundIndex] = 0;
    rightScores[roundIndex] = 0;
    if (playerSide == 0) {
      if (score > 0) {
        leftScores[roundIndex] = score;
      } else {
        rightScores[roundIndex] = -score;
      }
    } else {
      if (score < 0) {
        leftScores[roundIndex] = -score;
      } else {
        rightScores[roundIndex] = score;
      }
    }
    drawScores();
    aiming = false;
    // resetRound raises roundsPlayed to 1 on a round's first throw, so the call that finds it at
    // 12 closes the round after twelve throws.
    if (roundsPlayed < 12) {
      cpuTurn = turn == playerSide;
      if (turn == playerSide) {
        System.out.println("cpulo elott. OK");
        analyzeBoard();
        System.out.println("cpulo utan. OK");
        // Each throw gets a new stone at screen point (87, 160), world y 48.
        ball = new Piece(turn, 87, 160);
        ball.setPosX(ball.startX);
        ball.setPosY(208 - ball.startY);
        moveBall(0);
        resetRound();
        if (roundsPlayed == 1) {
          showRoundIntro();
        }
        phase = 0;
        // Placer's result gives the target x and the two meter values the automatic turn waits
        // for.
        startX = analyzer.getCenter();
        startCharge = analyzer.getRow();
        startPower = analyzer.getAngle();
        // Clamp the automatic target into the range moveBall accepts, 36 to 155. Otherwise
        // updateCpuTurn would keep asking moveBall for a step it refuses, and phase 0 would never
        // end.
        if (startX - offsetX[0] < 18) {
          startX = 18 + offsetX[0];
        }
        if (startX + 13 > 168) {
          startX = 155;
        }
      } else {
        ball = new Piece(turn, 87, 160);
        ball.setPosX(ball.startX);
        ball.setPosY(208 - ball.startY);
        anyActive = false;
        resetRound();
        if (roundsPlayed == 1) {
          showRoundIntro();
        }
        phase = 0;
      }
    } else {
      nextRound();
    }
  }

  /**
   * Shifts later stones down one slot, keeping their order, and clears the freed last slot.
   */
  private void removeBall(int index) {
    for (int index2 = index + 1; index2 < ballCount; ++index2) {
      balls[index2 - 1] = balls[index2];
    }
    balls[ballCount - 1] = null;
    ballCount--;
  }

  /**
   * Builds a Placer from the stones and roundSeed; the last argument is true when the other side
   * started the round. chooseMove runs here, before startRound reads getCenter, getRow and
   * getAngle.
   */
  public void analyzeBoard() {
    roundSeed++;
    analyzer = new Placer(playerSide, balls, ballCount, roundSeed,
            firstTurn != playerSide);
    System.out.println("new ok. OK");
    analyzer.chooseMove();
    System.out.println("analize. OK");
  }

  /**
   * Stores the label at the stone centre, x + 6, in world coordinates.
   */
  private final void addLabel(String text, int x, int y) {
    labelTexts[labelCount] = text;
    labelX[labelCount] = x + 6;
    labelY[labelCount] = y;
    labelCount++;
  }

  /**
   * Labels convert to screen y through groundY, so they scroll with the field; the text sits on
   * the point, centred on x, inside a box 2 px wider on each side.
   */
  private final void drawLabels() {
    if (labelCount > 0) {
      font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
      frameGraphics.setFont(font);
      frameGraphics.setColor(255, 0, 0);
      for (int index = 0; index < labelCount; ++index) {
        // The box is drawn tight around the text.
        frameGraphics.drawString(labelTexts[index], labelX[index] - font.stringWidth(labelTexts[index]) / 2,
                groundY - labelY[index], Graphics.BOTTOM | Graphics.LEFT);
        frameGraphics.drawRect(labelX[index] - font.stringWidth(labelTexts[index]) / 2 - 2,
                groundY - labelY[index] - font.getHeight(),
                font.stringWidth(labelTexts[index]) + 4, font.getHeight());
      }
    }
  }

  /**
   * Pausing ends the game through the menu with true, unlike the -7 key's false.
   */
  public void pause() {
    hideMenu();
    SWS.menu.endGame(true);
  }

  public void hideMenu() {
  }

  public void onHide() {
  }

  /**
   * With playerSide 0 the score is rightTotal minus leftTotal times 220 plus scoreBonus times 60,
   * mirrored for playerSide 1, then clamped to 0..1000. Example: right 3, left 1, bonus 2 gives
   * 440 + 120 = 560; a bonus of -10 gives -160, clamped to 0.
   */
  public int getScore() {
    int score;
    if (playerSide == 0) {
      score = (rightTotal - leftTotal) * 220 + scoreBonus * 60;
    } else {
      score = (leftTotal - rightTotal) * 220 + scoreBonus * 60;
    }
    if (score < 0) {
      score = 0;
    } else if (score > 1000) {
      score = 1000;
    }
    return score;
  }

  public void setThrowPos(int x, int y) {
    // The meter is centred over the stone and sits 10 px above it.
    throwX = x - spriteWidth / 2 + Assets.stoneSprite.getWidth() / 2;
    throwY = y - spriteHeight - 10;
    chargeLevel = 0;
  }

  public void setCharge(int charge) {
    this.chargeLevel = charge;
  }

  /**
   * Draws the empty meter, then the full frame clipped to the bottom chargeLevel/20 of its height.
   * Example: height 40 and charge 5 clip a 10 px band from throwY + 30; the clip then returns to
   * the whole screen.
   */
  public void drawCharge() {
    Graphics graphics = display.update();
    spriteA.draw(graphics, throwX, throwY, 1, 0);
    graphics.setClip(throwX, throwY + spriteHeight - chargeLevel
            * spriteHeight / 20, spriteWidth, chargeLevel
            * spriteHeight / 20);
    spriteA.drawPart(graphics, throwX, throwY, 0, 0);
    graphics.setClip(0, 0, 208, 208);
  }

  /**
   * Stops at 20, the value tick commits on its own.
   */
  public void increaseCharge() {
    if (chargeLevel < 20) {
      setCharge(chargeLevel + 1);
    }
  }

  /**
   * Places the power meter like the charge meter and starts it at -10.
   */
  public void setPowerPos(int x, int y) {
    powerX = x - spriteBWidth / 2 + Assets.stoneSprite.getWidth() / 2;
    powerY = y - spriteBHeight - 10;
    throwCharge = -10;
  }

  public void setPower(int power) {
    this.throwCharge = power;
  }

  /**
   * Fills from the meter's centre: positive power clips a band to the right and negative to the
   * left, power times width / 20 wide, so ±10 fills half. Example: width 60 and power -4 clip 12
   * px left of centre.
   */
  public void drawPower() {
    Graphics graphics = display.update();
    spriteB.draw(graphics, powerX, powerY, 1, 0);
    if (throwCharge >= 0) {
      graphics.setClip(powerX + spriteBWidth / 2, powerY,
              throwCharge * spriteBWidth / 20, spriteBHeight);
    } else {
      graphics.setClip(powerX + spriteBWidth / 2 + throwCharge
              * spriteBWidth / 20, powerY, -throwCharge
              * spriteBWidth / 20, spriteBHeight);
    }
    spriteB.drawPart(graphics, powerX, powerY, 0, 0);
    graphics.setClip(0, 0, 208, 208);
  }

  /**
   * Stops at 10, where tick launches.
   */
  public void increasePower() {
    if (throwCharge < 10) {
      setPower(throwCharge + 1);
    }
  }

  static {
    // Four entries per table; callers index them with 0 or 2 from settings[0].
    sinkTexts = new String[]{"OUT", "MIMO", "OUT", "KINT"};
    faultTexts = new String[]{"FAULT", "CHYBA", "FEHLER", "HIBA"};
    redNames = new String[]{"RED ", "ČERVENÁ ", "ROT ", "PIROS "};
    yellowNames = new String[]{"YELLOW ", "ŽLUTÁ ", "GELB ", "SÁRGA "};
    restartTexts = new String[]{"RESTART", "ZAČÍT", "NEUEM ANZUFANGEN", "ÚJRAKEZDÉS"};
    leftScores = new int[7];
    rightScores = new int[7];
    leftTotal = 0;
    rightTotal = 0;
    roundIndex = 0;
  }

  private static String[] yellowNames;
  private static String[] restartTexts;
}
