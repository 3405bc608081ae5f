/*
 * Simulates and draws a run along a 3800-row course with a pseudo-3D view. The constructor builds
 * per-row terrain heights, a randomly wandering lateral corridor, side obstacles and 48 gates.
 * While the run is started and not finished, tick advances speed, distance and lateral scroll from
 * the slope and the steering mode. render then projects the rows near the player through shared
 * per-row arrays: a front-to-back pass for screen rows and occlusion, a back-to-front pass for
 * ground, gates, obstacles and runner, and a pass over rows just behind the player before the HUD.
 * Keys start, steer, restart or leave the run, and getScore maps the clock plus a miss penalty
 * onto 0..1000.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public class RunnerScreen extends BaseScreen {
  /**
   * Set false by reset and not read elsewhere in this class.
   */
  private boolean wasLanded;
  /**
   * Terrain height per course row, 3800 rows, filled once by generateTerrain; render turns it into
   * screen rows.
   */
  private short[] terrainHeights;
  /**
   * Lateral offset of the corridor's left edge per row; the corridor is 208 units wide, and
   * obstacles and gates are placed relative to it.
   */
  private short[] ceilingHeights;
  /**
   * Lateral camera shift added to every horizontal course position before projection; steering and
   * the corridor edge pushback both change it.
   */
  private int scrollX = 0;
  /**
   * Current course row, equal to distanceFixed >> 8 and clamped to 3715 so that render's 85-row
   * lookahead stays inside the 3800-row arrays.
   */
  private int progress;
  private int altitude;
  private int bgOffsetX;
  private int bgOffsetY;
  private int bgOffsetFarY;
  /**
   * Per-row obstacle position; 0 means the row has no obstacle.
   */
  private short[] obstacleX;
  /**
   * Per-layer vertical offset of the obstacle sprite, layer 5 nearest and layer 0 farthest.
   */
  private short[] spriteTopOffsets;
  private short[] spriteHalfWidths;
  /**
   * Centers the runner sprite on x = 104, the middle of the 208-wide view.
   */
  private int playerScreenX = 104 - Assets.runnerSprite.getWidth() / 2;
  private int poseIndex;
  /**
   * Steering mode: 0 while LEFT is held, 2 while RIGHT is held, 1 otherwise; also picks the runner
   * frame column.
   */
  private int runMode;
  private int[] gateX;
  private int[] gateTopOffsets;
  private int[] gateHalfWidths;
  /**
   * Speed in 1/256 rows per tick; speed 256 advances one row per tick.
   */
  private int speed;
  /**
   * Distance in 1/256 rows; its upper bits are progress.
   */
  private int distanceFixed;
  /**
   * Three decimal digits of the miss penalty, most significant first; each missed gate adds 5.
   */
  private int[] scoreDigits = {
    0, 0, 0
  };
  public ProgressBar speedMeter;
  public ProgressBar distanceMeter;
  public SnowField snow;
  public Graphics canvas;
  private boolean started;
  private boolean redrawBackground;
  /**
   * Width of the random band beside the corridor in which obstacles are placed; the modulo in
   * spawnObstacles needs it nonzero.
   */
  private final int obstacleRange;
  private int tmpObstacleX;
  private int velocity;
  private int lookAhead;
  private boolean inMiddleSection;
  private int prevScrollX;
  private int prevAltitude;
  public int depthScale;
  public int projectionScale;
  public int screenY;
  public int screenX;
  public int projectedX;
  public int gapWidth;
  public int gateIndex;
  public int layerIndex;
  public int heightOffset;
  public int columnIndex;
  /**
   * Per-visible-row arrays indexed by distance ahead of the player (0..84), written in render's
   * first pass and read in its second.
   */
  public int[] columnTops = new int[85];
  public int[] columnHeights = new int[85];
  public int[] obstacleScreenX = new int[85];
  public int horizonY;
  public int[] gateLeftX = new int[85];
  public int[] gateRightX = new int[85];
  private int gateCounter;
  /**
   * Judgment of the next gate: 0 not yet judged, 1 passed, 2 missed.
   */
  private int gateState;
  private int lastGateColumn;
  public int carry;
  public int digitIndex;
  private int gameAction;

  public void tick() {
    // Physics only run between the first FIRE press and the end of the run.
    if(!finished && started) {
      updatePhysics();
    }
    // The clock runs only between the start gate at row 50 and the finish at row 3600.
    if(inMiddleSection) {
      Assets.tickClock();
    }

  }

  public RunnerScreen(Display2 display) {
    super(display);
    frameDelay = 70;
    System.out.println("Eddig jo");
    // Centers the background image in the 208-wide view, e.g. a 300-wide image gives -46.
    bgOffsetX = -(Assets.bgImage.getWidth() - 208) / 2;
    bgOffsetY = 0;
    bgOffsetFarY = bgOffsetY - 93;
    System.out.println(bgOffsetX + " " + Assets.bgImage.getWidth() + " ");
    System.out.println("OK1");
    spriteTopOffsets = new short[6];
    spriteHalfWidths = new short[6];
    System.out.println("OK2");
    // Caches each of the six size layers' frame offsets so the projection loops avoid per-row
    // lookups.
    for(int layer = 0; layer < spriteTopOffsets.length; ++layer) {
      spriteTopOffsets[layer] = (short)Assets.obstacleSprite.getOffsetY(0, layer);
      spriteHalfWidths[layer] = (short)Assets.obstacleSprite.getOffsetX(0, layer);
    }

    // Uses the nearest layer's half width, so obstacles spread up to three near sprite half widths
    // beyond the corridor.
    obstacleRange = 3 * spriteHalfWidths[5];
    gateTopOffsets = new int[7];
    gateHalfWidths = new int[7];

    for(int layer = 0; layer < 7; ++layer) {
      gateTopOffsets[layer] = Assets.gateSprite.getOffsetY(0, layer);
      gateHalfWidths[layer] = Assets.gateSprite.getOffsetX(0, layer);
    }

    System.out.println("OK3");
    redrawBackground = true;
    // Allocation must come before generateTerrain, which fills these arrays.
    terrainHeights = new short[3800];
    obstacleX = new short[3800];
    ceilingHeights = new short[3800];
    gateX = new int[48];
    // Seed value: every later ceiling segment builds on the row before it.
    ceilingHeights[0] = -104;
    System.out.println("OK4");
    generateTerrain();
    progress = 0;
    distanceFixed = 0;
    speed = 0;
    speedMeter = new ProgressBar(166, 184, 256, 1536, Assets.barSkin, 5873109);
    distanceMeter = new ProgressBar(50, 184, 50, 3600, Assets.barSkin, 5873109);
    runMode = 0;
    snow = new SnowField(9, 8, 0, 0, 208, 175);
    started = false;
    System.out.println("OK5");
    reset();
    System.out.println("OK8");
  }

  /**
   * Puts the run back at row 0 with minimum speed, a cleared penalty, neutral steering and a clock
   * reset; started stays false until FIRE.
   */
  private void reset() {
    wasLanded = false;
    finished = false;
    started = false;
    distanceFixed = 0;
    progress = 0;
    speed = 256;
    scrollX = 0;
    gateCounter = 1;
    gateState = 0;
    scoreDigits[0] = 0;
    scoreDigits[1] = 0;
    scoreDigits[2] = 0;
    runMode = 1;
    System.out.println("OK6");
    Assets.resetClock(0, 7);
    inMiddleSection = false;
    System.out.println("OK7");
    distanceMeter.setValue(50);
    speedMeter.setValue(256);
  }

  private final void generateTerrain() {
    // Segments chain end to end from row 1 to row 3799; each reads the previous row as its base,
    // so their order and coverage must stay contiguous.
    terrainHeights[0] = 300;
    addRiseSegment(1, 150, 150);
    addRiseSegment(150, 250, 250);
    addDropSegment(400, 150, 200);
    addRiseSegment(600, 150, 200);
    addDropSegment(800, 105, 200);
    addRiseSegment(1000, 400, 300);
    addDropSegment(1300, 120, 150);
    addRiseSegment(1450, 110, 150);
    addRiseSegment(1600, 50, 200);
    addFlatSegment(1800, 200);
    addRiseSegment(2000, 50, 400);
    addRiseSegment(2400, 170, 200);
    addDropSegment(2600, 140, 200);
    addRiseSegment(2800, 150, 200);
    addFlatSegment(3000, 200);
    addDropSegment(3200, 120, 200);
    addRiseSegment(3400, 120, 200);
    addFlatSegment(3600, 200);
    // Row where each 50-row corridor shift begins; the rows between shifts are flat.
    short[] ceilingTurns = new short[]{390, 590, 800, 1000, 1350, 1600, 1760, 1920, 2080, 2240, 2390, 2550, 2710, 2870, 3030, 3190, 3350};
    // With 17 turns this gives budgets of 8 for each kind.
    short half = (short)(ceilingTurns.length / 2);
    int risesLeft = half;
    int dropsLeft = half;
    ceilingHeights[0] = -104;
    addCeilingFlat(1, ceilingTurns[0]);

    // Randomly pick rises and drops while keeping their counts balanced.
    for(int turn = 0; turn < ceilingTurns.length; ++turn) {
      // A negative random int prefers a drop, anything else a rise; when the preferred budget is
      // zero, the other kind is used.
      if(SWS.random.nextInt() < 0) {
        if(dropsLeft > 0) {
          --dropsLeft;
          addCeilingDrop(ceilingTurns[turn], 176, 50);
        } else {
          --risesLeft;
          addCeilingRise(ceilingTurns[turn], 176, 50);
        }
      } else if(risesLeft > 0) {
        --risesLeft;
        addCeilingRise(ceilingTurns[turn], 176, 50);
      } else {
        --dropsLeft;
        addCeilingDrop(ceilingTurns[turn], 176, 50);
      }

      // Fills the flat run between this shift's end and the next shift's start.
      if(turn < ceilingTurns.length - 1) {
        addCeilingFlat(ceilingTurns[turn] + 50, ceilingTurns[turn + 1] - ceilingTurns[turn] - 50);
      }
    }

    // Extends the last shift's level to row 3799: 3800 - 3350 - 50 = 400 rows from row 3400.
    addCeilingFlat(ceilingTurns[ceilingTurns.length - 1] + 50, 3800 - ceilingTurns[ceilingTurns.length - 1] - 50);
    spawnObstacles(0, 3800);
    placeGates();
    // 1000 minus height, so the background's vertical offset changes as the terrain does.
    altitude = 1000 - terrainHeights[0];
    prevAltitude = altitude;
    prevScrollX = scrollX;
  }

  /**
   * Each step samples Assets.CIRCLE_X at 180 evenly spaced indices, adds 256, scales by height and
   * divides by 512 through the shift, then subtracts that from height and adds the previous row's
   * value. E.g. length 150, step 75 samples index 90.
   */
  private final void addRiseSegment(int start, int height, int length) {
    short base = terrainHeights[start - 1];

    for(int step = 0; step < length; ++step) {
      terrainHeights[start + step] = (short)(height - ((Assets.CIRCLE_X[step * 180 / length] + 256) * height >> 9) + base);
    }

  }

  /**
   * Same curve as addRiseSegment, but the scaled sample is added to a base lowered by height
   * rather than subtracted from height.
   */
  private final void addDropSegment(int start, int height, int length) {
    int base = terrainHeights[start - 1] - height;

    for(int step = 0; step < length; ++step) {
      terrainHeights[start + step] = (short)(((Assets.CIRCLE_X[step * 180 / length] + 256) * height >> 9) + base);
    }

  }

  private final void addFlatSegment(int start, int length) {
    short base = terrainHeights[start - 1];

    for(int step = 0; step < length; ++step) {
      terrainHeights[step + start] = base;
    }

  }

  /**
   * Mirrors addRiseSegment on the corridor offsets.
   */
  private final void addCeilingRise(int start, int height, int length) {
    short base = ceilingHeights[start - 1];

    for(int step = 0; step < length; ++step) {
      ceilingHeights[start + step] = (short)(height - ((Assets.CIRCLE_X[step * 180 / length] + 256) * height >> 9) + base);
    }

  }

  /**
   * Mirrors addDropSegment on the corridor offsets.
   */
  private final void addCeilingDrop(int start, int height, int length) {
    int base = ceilingHeights[start - 1] - height;

    for(int step = 0; step < length; ++step) {
      ceilingHeights[start + step] = (short)(((Assets.CIRCLE_X[step * 180 / length] + 256) * height >> 9) + base);
    }

  }

  private final void addCeilingFlat(int start, int length) {
    short base = ceilingHeights[start - 1];

    for(int step = 0; step < length; ++step) {
      ceilingHeights[step + start] = base;
    }

  }

  private final void spawnObstacles(int start, int length) {
    for(int row = start; row < start + length; ++row) {
      // |random| <= 2^29 - 1 holds for about a quarter of random ints, so roughly one row in four
      // gets an obstacle.
      if(Math.abs(SWS.random.nextInt()) <= 536870911) {
        if(SWS.random.nextInt() < 0) {
          // Left side: starts half a near half width left of the corridor edge and moves a random
          // amount farther left.
          tmpObstacleX = ceilingHeights[row] - spriteHalfWidths[5] / 2;
          obstacleX[row] = (short)(tmpObstacleX - Math.abs(SWS.random.nextInt() % obstacleRange));
        } else {
          // Right side: past the corridor's right edge (edge + 208) by half a near half width,
          // plus a random amount.
          tmpObstacleX = ceilingHeights[row] + spriteHalfWidths[5] / 2 + 208;
          obstacleX[row] = (short)(tmpObstacleX + Math.abs(SWS.random.nextInt() % obstacleRange));
        }
      } else {
        obstacleX[row] = 0;
      }
    }

  }

  private final void placeGates() {
    // Keeps a random gate from reaching the corridor's right side: the random span is 208 minus
    // this margin.
    int margin = 3 * gateHalfWidths[5] / 2 + 35;

    for(int gate = 0; gate < gateX.length; ++gate) {
      // Gate g sits on row g * 75; gates reach row 47 * 75 = 3525.
      gateX[gate] = ceilingHeights[gate * 75] + gateHalfWidths[5] / 2 + Math.abs(SWS.random.nextInt() % (208 - margin));
    }

  }

  private final void updatePhysics() {
    // Slope over the next 10 rows.
    velocity = (terrainHeights[progress + 10] - terrainHeights[progress]) * 70 / 70;
    // A positive slope counts double; a zero slope becomes 2, so flat ground still gives a small
    // push.
    if(velocity > 0) {
      velocity <<= 1;
    }

    if(velocity == 0) {
      velocity = 2;
    }

    // Steering costs 10 units of acceleration.
    if(runMode != 1) {
      velocity -= 10;
    }

    // Corridor left edge: if the edge plus scroll exceeds -17, scroll is pulled back to exactly
    // -17 and the runner brakes. E.g. edge -100, scroll 90: sum -10, scroll drops by 7 to 83.
    if(ceilingHeights[progress] + scrollX > -17) {
      scrollX -= ceilingHeights[progress] + scrollX + 17;
      velocity = -10;
    }

    // Right edge counterpart, keeping the edge plus 208 at 17 or more.
    if(ceilingHeights[progress] + scrollX + 208 < 17) {
      scrollX += 17 - (ceilingHeights[progress] + scrollX + 208);
      velocity = -10;
    }

    if(progress < 3600) {
      // Gains shrink as speed nears 1536 and losses shrink as it nears 256. E.g. speed 256,
      // velocity 20: 20 * 1280 / 1280 adds 20.
      if(velocity > 0) {
        speed += velocity * (1536 - speed) / 1280;
      } else {
        speed += velocity * (speed - 256) / 1280;
      }
    } else {
      // Past the finish, the runner brakes 51 per tick; the run ends when speed goes negative.
      runMode = 0;
      speed -= 51;
      if(speed < 0) {
        speed = 0;
        finished = true;
      }
    }

    speedMeter.setValue(speed);
    distanceMeter.setValue(progress);
    distanceFixed += speed;
    if(progress < 3600) {
      // Lateral drift is 375/128 units per row advanced, signed by steering. E.g. runMode 2
      // advancing 2 rows: 750 >> 7 = 5 off scroll; runMode 0 gives -750 >> 7 = -6 added.
      scrollX -= 375 * (runMode - 1) * ((distanceFixed >> 8) - progress) >> 7;
    }

    progress = distanceFixed >> 8;
    lookAhead = progress - 20;
    if(lookAhead < 0) {
      lookAhead = 0;
    }

    // Re-arms gate judgment once the player is more than 20 rows past the current gate's row.
    if(gateCounter * 75 < progress - 20) {
      ++gateCounter;
      gateState = 0;
    }

    if(!inMiddleSection && 50 < progress && progress < 3600) {
      inMiddleSection = true;
    }

    if(inMiddleSection && 3600 < progress) {
      inMiddleSection = false;
    }

    // 3715 + 84 = 3799 is the last row render reads ahead.
    if(progress >= 3715) {
      progress = 3715;
      speed = 0;
      finished = true;
    }

  }

  public final void render() {
    // Snapshot of the row under the player; all passes use it as their base.
    int start = progress;
    altitude = 1000 - terrainHeights[start];
    // Vertical parallax at 1/16 of altitude; horizontal at 1/4 of scroll.
    bgOffsetY = altitude >> 4;
    bgOffsetFarY = bgOffsetY - 93;
    bgOffsetX = -(Assets.bgImage.getWidth() - 208) / 2 + (scrollX >> 2);
    canvas = display.update();
    canvas.setColor(255, 255, 255);
    // The far image sits 93 above the near image and is drawn only when the near image has moved
    // down.
    if(bgOffsetY > 0) {
      canvas.drawImage(Assets.farImage, bgOffsetX, bgOffsetFarY, Graphics.TOP | Graphics.LEFT);
    }

    canvas.drawImage(Assets.nearImage, bgOffsetX, bgOffsetY, Graphics.TOP | Graphics.LEFT);
    // Tiles an extra copy on each side when the shifted image no longer covers the 208-wide view.
    if(bgOffsetX > 0) {
      canvas.drawImage(Assets.nearImage, bgOffsetX - Assets.bgImage.getWidth(), bgOffsetY, Graphics.TOP | Graphics.LEFT);
      if(bgOffsetY > 0) {
        canvas.drawImage(Assets.farImage, bgOffsetX - Assets.bgImage.getWidth(), bgOffsetFarY, Graphics.TOP | Graphics.LEFT);
      }
    }

    if(bgOffsetX + Assets.bgImage.getWidth() < 208) {
      canvas.drawImage(Assets.nearImage, bgOffsetX + Assets.bgImage.getWidth(), bgOffsetY, Graphics.TOP | Graphics.LEFT);
      if(bgOffsetY > 0) {
        canvas.drawImage(Assets.farImage, bgOffsetX + Assets.bgImage.getWidth(), bgOffsetFarY, Graphics.TOP | Graphics.LEFT);
      }
    }

    // Makes the player's own row project to 39 + 139 = 178, the bottom of the playfield, at
    // depthScale 256.
    heightOffset = 139 - terrainHeights[start];
    horizonY = 178;
    depthScale = 256;
    projectionScale = 256;

    for(columnIndex = start; columnIndex < start + 85; ++columnIndex) {
      // Rows farther ahead divide by a larger depthScale, so heights compress toward the top of
      // the screen.
      screenY = 39 + (terrainHeights[columnIndex] + heightOffset << 8) / depthScale;
      columnTops[columnIndex - start] = screenY;
      // horizonY holds the highest screen row reached so far; a row is visible only above it, and
      // its strip height is the part nearer terrain does not cover. Hidden rows get 0.
      if(screenY < horizonY) {
        columnHeights[columnIndex - start] = horizonY - screenY;
        horizonY = screenY;
      } else {
        columnHeights[columnIndex - start] = 0;
      }

      // Maps distance ahead to size layers: 0 ahead gives layer 5, 84 ahead gives layer 0.
      layerIndex = 5 - 6 * (columnIndex - start) / 85;
      if(layerIndex < 0) {
        layerIndex = 0;
      }

      if(obstacleX[columnIndex] != 0) {
        // Stored relative to the center 104 so that 0 can mean nothing to draw; kept only if
        // horizontally near the view and its top shows above nearer terrain.
        projectedX = 104 + ((obstacleX[columnIndex] + scrollX << 9) / projectionScale - spriteHalfWidths[layerIndex] >> 1);
        if(projectedX >= -spriteHalfWidths[layerIndex] && projectedX < 208 + spriteHalfWidths[layerIndex] / 2 && screenY - spriteTopOffsets[layerIndex] < horizonY) {
          obstacleScreenX[columnIndex - start] = projectedX - 104;
        } else {
          obstacleScreenX[columnIndex - start] = 0;
        }
      } else {
        obstacleScreenX[columnIndex - start] = 0;
      }

      gateIndex = columnIndex / 75;
      // Gate rows are multiples of 75, skipping row 0; gateRightX holds an absolute x with the
      // right post 39 units right of gateX, and is read only where gateLeftX is nonzero.
      if(gateIndex < gateX.length && columnIndex > 0 && columnIndex % 75 == 0) {
        projectedX = 104 + ((gateX[gateIndex] + scrollX << 9) / projectionScale - gateHalfWidths[layerIndex] >> 1);
        gateLeftX[columnIndex - start] = projectedX - 104;
        gateRightX[columnIndex - start] = 104 + ((gateX[gateIndex] + scrollX + 39 << 9) / projectionScale - gateHalfWidths[layerIndex] >> 1);
      } else {
        gateLeftX[columnIndex - start] = 0;
      }

      // Matching steps: after 85 rows the scales reach 511 and 1106, the values set below for the
      // far end.
      depthScale += 3;
      projectionScale += 10;
    }

    depthScale = 511;
    projectionScale = 1106;
    lastGateColumn = 7;
    // Fills white between the far image's bottom edge and the top of the terrain when the terrain
    // starts lower.
    if(horizonY > bgOffsetY + 93) {
      canvas.setColor(255, 255, 255);
      canvas.fillRect(0, bgOffsetY + 93, 208, horizonY - bgOffsetY - 93);
    }

    // Limits drawing to the playfield; rows 178 and below belong to the HUD.
    canvas.setClip(0, 0, 208, 178);

    // Painter's order, farthest first, so nearer strips and sprites overdraw farther ones.
    for(columnIndex = 84; columnIndex >= 0; --columnIndex) {
      if(columnHeights[columnIndex] != 0) {
        // gapWidth is the 208-wide corridor at this depth: 53248 = 208 * 256, e.g. 48 at scale
        // 1106.
        screenX = 104 + (ceilingHeights[columnIndex + start] + scrollX << 8) / projectionScale;
        gapWidth = 53248 / projectionScale;
        canvas.setColor(209, 236, 245);
        canvas.fillRect(0, columnTops[columnIndex], screenX, columnHeights[columnIndex]);
        canvas.fillRect(screenX + gapWidth, columnTops[columnIndex], 208 - screenX - gapWidth, columnHeights[columnIndex]);
        canvas.setColor(255, 255, 255);
        canvas.fillRect(screenX, columnTops[columnIndex], gapWidth, columnHeights[columnIndex]);
      }

      // Start gate at row 50; if that row is hidden its strip did not set screenX, so it is
      // projected here.
      if(columnIndex + start == 50) {
        if(columnHeights[columnIndex] == 0) {
          screenX = 104 + (ceilingHeights[columnIndex + start] + scrollX << 8) / projectionScale;
        }

        drawGate(columnIndex, screenX, columnTops[columnIndex], true);
      }

      if(columnIndex + start == 3600) {
        if(columnHeights[columnIndex] == 0) {
          screenX = 104 + (ceilingHeights[columnIndex + start] + scrollX << 8) / projectionScale;
        }

        drawGate(columnIndex, screenX, columnTops[columnIndex], false);
      }

      layerIndex = 5 - 6 * columnIndex / 85;
      if(layerIndex < 0) {
        layerIndex = 0;
      }

      if(obstacleScreenX[columnIndex] != 0) {
        Assets.obstacleSprite.draw(canvas, obstacleScreenX[columnIndex] + 104, columnTops[columnIndex] - spriteTopOffsets[layerIndex], 0, layerIndex);
      }

      // Gates become judged within 6 rows of the player: passed if the runner sprite fits between
      // the posts, otherwise missed, adding 5 to the penalty.
      if(gateLeftX[columnIndex] != 0) {
        lastGateColumn = columnIndex;
        if(gateState == 0 && columnIndex <= 6) {
          if(gateLeftX[columnIndex] + 104 <= playerScreenX && playerScreenX + Assets.runnerSprite.getWidth() <= gateRightX[columnIndex] + gateHalfWidths[5]) {
            gateState = 1;
          } else {
            gateState = 2;
            incrementScore();
          }
        }

        // Frame layer 6 marks a missed gate.
        if(gateState == 2 && columnIndex <= 6) {
          layerIndex = 6;
        }

        Assets.gateSprite.draw(canvas, gateLeftX[columnIndex] + 104, columnTops[columnIndex] - gateTopOffsets[layerIndex], 0, layerIndex);
        Assets.gateSprite.draw(canvas, gateRightX[columnIndex], columnTops[columnIndex] - gateTopOffsets[layerIndex], 1, layerIndex);
      }

      depthScale -= 3;
      projectionScale -= 10;
    }

    // Slope under the runner picks one of five poses. E.g. a difference of 8 gives 2 + 40 / 20 =
    // 4; -8 gives 0.
    poseIndex = terrainHeights[start] - terrainHeights[start + 10];
    poseIndex = 2 + poseIndex * 5 / 20;
    if(poseIndex < 0) {
      poseIndex = 0;
    }

    if(poseIndex > 4) {
      poseIndex = 4;
    }

    // Three frames per pose, one per steering mode.
    Assets.runnerSprite.draw(canvas, playerScreenX, 121, 0, poseIndex * 3 + runMode);
    // Restarts the scales for rows at and behind the player, shrinking them as the rows go back.
    projectionScale = 256;
    depthScale = 256;
    layerIndex = 5;
    columnIndex = start;

    while(true) {
      // Stops after the 20 rows from start back to start - 19, or at row 0, then draws the HUD and
      // returns.
      if(columnIndex < 0 || columnIndex <= start - 20) {
        canvas.setClip(0, 0, 208, 208);
        // The overlay is drawn once after construction or activate.
        if(redrawBackground) {
          canvas.drawImage(Assets.overlayImage, 0, 178, Graphics.TOP | Graphics.LEFT);
          redrawBackground = false;
        }

        speedMeter.paintFill(canvas);
        distanceMeter.paintFill(canvas);
        Assets.drawClock(canvas);
        drawScore();
        // The dialog shows before the first move and after the finish.
        if(finished || distanceFixed == 0) {
          GameScreen2.drawDialog(canvas);
        }

        if(GameScreen2.sfxEnabled) {
          // Snow moves by the same parallax deltas as the background since the last frame.
          snow.drift((altitude >> 4) - (prevAltitude >> 4));
          snow.scroll((prevScrollX >> 2) - (scrollX >> 2));
          snow.render(canvas);
        }

        prevAltitude = altitude;
        prevScrollX = scrollX;
        return;
      }

      screenY = 39 + (terrainHeights[columnIndex] + heightOffset << 8) / depthScale;
      if(obstacleX[columnIndex] != 0) {
        projectedX = 104 + ((obstacleX[columnIndex] + scrollX << 9) / projectionScale - spriteHalfWidths[layerIndex] >> 1);
        Assets.obstacleSprite.draw(canvas, projectedX, screenY - spriteTopOffsets[layerIndex], 0, layerIndex);
      }

      gateIndex = columnIndex / 75;
      // Only gates that have dropped below the playfield bottom are drawn here; the layer is reset
      // afterwards so later rows keep layer 5.
      if(columnIndex > 0 && columnIndex % 75 == 0 && gateIndex < gateX.length && screenY >= 178) {
        if(gateState == 2) {
          layerIndex = 6;
        }

        projectedX = 104 + ((gateX[gateIndex] + scrollX << 9) / projectionScale - gateHalfWidths[layerIndex] >> 1);
        Assets.gateSprite.draw(canvas, projectedX, screenY - gateTopOffsets[layerIndex], 0, layerIndex);
        projectedX = 104 + ((gateX[gateIndex] + scrollX + 39 << 9) / projectionScale - gateHalfWidths[layerIndex] >> 1);
        Assets.gateSprite.draw(canvas, projectedX, screenY - gateTopOffsets[layerIndex], 1, layerIndex);
        layerIndex = 5;
      }

      --columnIndex;
      depthScale -= 3;
      projectionScale -= 10;
    }
  }

  private final void drawGate(int column, int x, int y, boolean isStart) {
    // Same scale the first pass used for this column, so banner and posts match the corridor width
    // there.
    int depth = 256 + column * 10;
    int width = 53248 / depth;
    int bannerHeight = (gateTopOffsets[5] << 8) / depth;
    int postWidth = (gateHalfWidths[5] << 6) / depth;
    int postHeight = (208 - gateTopOffsets[5] << 8) / depth;
    if(isStart) {
      canvas.setColor(49, 104, 28);
      canvas.fillRect(x, y - postHeight, width, bannerHeight);
    } else {
      // Two rows of alternating squares for the finish banner.
      for(int stripe = 0; stripe < 10; ++stripe) {
        if((stripe & 1) == 0) {
          canvas.setColor(255, 255, 255);
        } else {
          canvas.setColor(0, 0, 0);
        }

        // Column edges come from stripe * width / 10, so the widths add up to width exactly. E.g.
        // width 48 gives 4,5,5,5,5,4,5,5,5,5.
        canvas.fillRect(x + stripe * width / 10, y - postHeight, (stripe + 1) * width / 10 - stripe * width / 10, bannerHeight / 2);
        if((stripe & 1) == 0) {
          canvas.setColor(0, 0, 0);
        } else {
          canvas.setColor(255, 255, 255);
        }

        canvas.fillRect(x + stripe * width / 10, y - postHeight + bannerHeight / 2, (stripe + 1) * width / 10 - stripe * width / 10, bannerHeight / 2);
      }
    }

    int post = postWidth;
    // Posts stay at least one pixel wide at great depth.
    if(postWidth < 1) {
      post = 1;
    }

    canvas.setColor(68, 68, 85);
    canvas.fillRect(x, y - postHeight, post, postHeight);
    canvas.fillRect(x + width - post, y - postHeight, post, postHeight);
  }

  /**
   * Adds 5 to the three-digit decimal counter with carries. E.g. 095 becomes 100. The top digit is
   * not limited.
   */
  private final void incrementScore() {
    scoreDigits[2] += 5;
    if(scoreDigits[2] >= 10) {
      carry = 1;
      scoreDigits[2] -= 10;
    } else {
      carry = 0;
    }

    scoreDigits[1] += carry;
    if(scoreDigits[1] >= 10) {
      carry = 1;
      scoreDigits[1] -= 10;
    } else {
      carry = 0;
    }

    scoreDigits[0] += carry;
  }

  private final void drawScore() {
    // Centers the panel around the three digits, which start at x 60 and are 5 pixels apart on row
    // 197.
    canvas.drawImage(Assets.scorePanel, 60 - (Assets.scorePanel.getWidth() - 15) / 2, 197 - (Assets.scorePanel.getHeight() - Assets.digitSprite.getHeight()) / 2, Graphics.TOP | Graphics.LEFT);

    for(digitIndex = 0; digitIndex < scoreDigits.length; ++digitIndex) {
      Assets.digitSprite.draw(canvas, 60 + digitIndex * 5, 197, 0, scoreDigits[digitIndex]);
    }

  }

  public final void handleKey(int keyCode) {
    // Key code -7 leaves the run at once, whatever state it is in.
    if(keyCode == -7) {
      onHide();
      SWS.menu.endGame(false);
    }

    gameAction = display.getGameAction(keyCode);
    if(gameAction == Canvas.FIRE) {
      if(!started) {
        started = true;
      }

      // After the finish, FIRE leaves to the menu except in special mode; the following block then
      // resets the run on the same press and starts it immediately.
      if(started && finished) {
        if(!GameScreen2.isSpecialMode()) {
          onHide();
          SWS.menu.endGame(false);
        }
      }

      if(started && finished) {
        distanceFixed = 1;
        reset();
        started = true;
      }
    }

    // Steering only works before the finish, where physics has already set runMode to 0.
    if(progress < 3600 && started) {
      if(gameAction == Canvas.LEFT) {
        runMode = 0;
      }

      if(gameAction == Canvas.RIGHT) {
        runMode = 2;
      }
    }

  }

  public final void handleKeyReleased(int keyCode) {
    gameAction = display.getGameAction(keyCode);
    // Releasing either direction returns to neutral steering, again only before the finish.
    if((gameAction == Canvas.LEFT || gameAction == Canvas.RIGHT) && progress < 3600) {
      runMode = 1;
    }

  }

  public void pause() {
    onHide();
    SWS.menu.endGame(true);
  }

  public void onHide() {
  }

  public void activate() {
    // Makes the next frame repaint the HUD overlay.
    redrawBackground = true;
  }

  public int getScore() {
    // Elapsed time plus the missed-gate penalty, mapped onto 0..1000.
    int score = 1000 - (6000 * (Assets.timeDigits[0] * 10 + Assets.timeDigits[1]) + 100 * (Assets.timeDigits[2] * 10 + Assets.timeDigits[3])
        + (Assets.timeDigits[4] * 10 + Assets.timeDigits[5]) + 100 * (scoreDigits[0] * 100 + scoreDigits[1] * 10 + scoreDigits[2]) - 6000) * 1000 / 12000;
    // Weights 6000, 100 and 1 read the six clock digits as minutes, seconds and hundredths; each
    // penalty point adds one second. After subtracting one minute, 120 seconds span the scale, so
    // 1:00 scores 1000 and 3:00 scores 0. E.g. 1:30.00 with no misses gives 1000 - 3000 * 1000 /
    // 12000 = 750.
    if(score > 1000) {
      score = 1000;
    } else if(score < 0) {
      score = 0;
    }

    return score;
  }
}
