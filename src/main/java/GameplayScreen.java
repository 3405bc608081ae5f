/*
 * Runs one round of a downhill ride. A rider drops onto a sloped track, rides it to its end,
 * flies, lands and is scored, while a digit board must be keyed during the flight. tick() advances
 * the state machine in updateState, which moves fixed-point positions and screen offsets. render()
 * draws everything from those same fields. drawNumbers paints the board into an off-screen buffer
 * whenever its contents change, and drawBoard only copies that buffer. handleKey passes digits to
 * onDigitPressed during flight and uses FIRE to start a ride or, after scoring, to begin the next
 * round or leave.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class GameplayScreen extends BaseScreen {

    /**
     * Track tiles from left to right; each value 0..4 indexes the three tables below. No vertical
     * step is ever added between two adjacent type-2 tiles (indices 4 and 5).
     */
    private static int segmentTypes[] = {0, 0, 0, 1, 2, 2, 3, 4};
    /**
     * Per type: the tile frame width, the pixel step to the next tile's drawing y, and the change
     * in riding depth across the tile. Type 0 uses its own width for both, so its slope is one
     * pixel down per pixel across.
     */
    private static int segmentWidths[] = {Assets.tiles.getWidth(0, 0), Assets.tiles.getWidth(0, 1), Assets.tiles.getWidth(0, 2), Assets.tiles.getWidth(0, 3), Assets.tiles.getWidth(0, 4)},
        segmentDy[] = {segmentWidths[0], 35, -35, -1, 0},
        segmentHeights[] = {segmentWidths[0], 38, 0, -32, -5};
    private static final Font smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
    /**
     * The bush frame for each layer (0, 2 or 5) is lifted by its own height so its base sits at
     * 61, 67 or 82 in the ground image. rowSpacing is that frame's width, used for placement gaps
     * and the off-screen test.
     */
    public final static int rowBaseY[] = new int[]{61 - Assets.bushes.getHeight(0, 0),
        67 - Assets.bushes.getHeight(0, 2),
        82 - Assets.bushes.getHeight(0, 5),
    },
            rowSpacing[] = new int[]{Assets.bushes.getWidth(0, 0), Assets.bushes.getWidth(0, 2), Assets.bushes.getWidth(0, 5)};
    private static final int digitWidth = smallFont.stringWidth("8");
    /**
     * scrollPos, trackPos and the fall values carry 8 fractional bits. segmentOffset and
     * trackOffset are the screen position of the tile at segmentIndex, the first one drawTrack
     * paints.
     */
    private int segmentIndex, scrollPos, trackPos, lastScroll, lastTrack, segmentOffset, trackOffset, stateTimer;
    private int[] segmentY;
    private int speed, velocity;
    /**
     * Phase: 7 banner, 0 drop onto the track, 1 riding, 2 first flight ticks, 3 flight with a live
     * board, 4 falling to the landing line, 5 rolling out, 6 score shown.
     */
    private byte state;
    private int bgOffsetX, bgOffsetB, bannerY, spriteX, spriteY, baseSpriteY, spriteFrame, spriteIndex, fallAccum, fallVelocity;
    private final static int phaseOneFrames[]
            = new int[]{2, 2, 2, 2, 2, 2, 11};
    private final static int phaseTwoFrames[]
            = new int[]{12, 12, 13, 13, 14, 14, 15};
    private int[] activeFrames;
    private int frameIndex;
    public SnowField backdrop;
    public Graphics g;
    public int roundCount;

    private int index, x, y;
    public static int backgroundX;
    private int i;
    private static int bannerWidth;
    private int scrollDelta, trackDelta;
    /**
     * Row n keeps its length in [n][0] and its digits in [n][1..length].
     */
    public int numbers[][] = new int[5][6];
    public int rowDigit[] = new int[]{2, 1, 1, 1, 1};
    /**
     * Player frames for each board row, played one per tick after that row is completed; each
     * sequence ends on frame 2.
     */
    public int frames[][] = new int[][]{{3, 3, 4, 4, 4, 3, 3, 2},
        {9, 9, 10, 10, 11, 11, 2},
        {11, 11, 10, 10, 9, 9, 2},
        {5, 5, 6, 6, 7, 7, 8, 8, 2, 2},
        {8, 8, 7, 7, 6, 6, 5, 5, 2, 2}
    };
    // boardMode: 0 = board hidden, 1 = shown inactive, 2 = accepting digits
    public int lastHitRow, activeRow, boardMode, overlayTimer;
    /**
     * Circular queue of completed rows awaiting animation. onDigitPressed writes at clearedTail
     * and updateState reads at clearedHead; equal indices mean empty.
     */
    public int clearedRows[] = new int[6];
    public int clearedHead = 0, clearedTail = 0;
    public boolean rowCleared[] = new boolean[rowDigit.length];
    public int activeColumn, digitTimer, frameCursor;
    private int backingBuffer[] = new int[10];
    public int searchRow;
    /**
     * Twelve bushes: a screen x and a layer 0..2 each, layer 0 moving slowest.
     */
    private int xCoords[] = new int[12], row[] = new int[12];
    /**
     * Pixels each bush layer moved this tick, at 1/8, 1/4 and full scroll speed.
     */
    private int rowDelta[] = new int[]{0, 0, 0};
    /**
     * rowClears counts completions per row; hitTimes logs stateTimer at the end of each completion
     * animation, and hit is the next free slot.
     */
    private int rowClears[] = new int[5], hitTimes[] = new int[10], hit;
    private int[] scores = new int[6];
    private int totalScore;
    private int missCount;
    private int bestScore = 0;
    private final Font bodyFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
    private final int digitCellWidth = bodyFont.stringWidth("8") * 2;
    private final int cellHeight = bodyFont.getHeight() * 3 / 2;
    private final int digitdx = bodyFont.stringWidth("8") / 2 + 2;
    private final int totalWidth = bodyFont.stringWidth("TTOTAL:") + 4;
    public int buttonIndex;
    private int gameAction;

    public void tick() {
        updateState();
    }

    public GameplayScreen(Display2 display) {
        super(display);

        frameDelay = 70;
        backdrop = new SnowField(10, 8, 0, 0, 208, 208);
        roundCount = 0;
        // resetGame increments roundCount, so the first round is 1.
        resetGame();
    }

    private final void resetGame() {
        trackPos = 0;
        scrollPos = 0;
        trackOffset = 0;
        lastScroll = 0;
        lastTrack = 0;
        segmentOffset = 0;
        segmentIndex = 0;
        speed = 0;
        velocity = 0;
        trackDelta = 0;
        scrollDelta = 0;
        segmentY = new int[segmentTypes.length];
        // pos is the tile under x = 84, the rider's column, given the leading type-0 tiles. Its
        // start depth makes updateState's interpolation give trackPos 0 there. With a 40 px tile,
        // pos = 2 and segmentY[2] = (80 - 84) << 8 = -1024, and the slope then adds 4 * 40 * 256 /
        // 40 = 1024.
        int pos = 84 / Assets.tiles.getWidth(0, 0);
        segmentY[pos] = pos * Assets.tiles.getWidth(0, 0) - 84 << 8;
        // Each later tile starts at the end depth of the previous one; entries before pos stay 0.
        for (int seg = pos + 1; seg < segmentTypes.length; seg++) {
            segmentY[seg] = segmentY[seg - 1];
            if (segmentTypes[seg - 1] != 2 || segmentTypes[seg] != 2) {
                segmentY[seg] += (segmentHeights[segmentTypes[seg - 1]]) << 8;
            }
        }

        spriteY = -9;
        spriteX = -3;
        fallAccum = 0;
        fallVelocity = 0;
        spriteIndex = 0;
        spriteFrame = 0;

        state = 7;
        bgOffsetX = 0;
        bgOffsetB = 0;
        backgroundX = 0;

        activeRow = -1;
        lastHitRow = -1;
        boardMode = 0;
        overlayTimer = 0;
        frameCursor = 0;


        assignRowNumbers();

        digitTimer = 10;

        clearedHead = 0;
        clearedTail = 0;
        for (int n = 0; n < rowCleared.length; n++) {
            rowCleared[n] = false;
        }
        updateXCoords();

        for (int n = 0; n < 5; n++) {
            rowClears[n] = 0;
        }

        for (int n = 0; n < hitTimes.length; n++) {
            hitTimes[n] = 0;
        }

        hit = 0;
        missCount = 0;
        boardMode = 0;
        roundCount++;
    }

    private final void drawTrack() {
        // Steps x by tile width and y by segmentDy until the 208 px screen or the tile list runs
        // out, using the index, x and y fields as scratch.
        index = segmentIndex;
        x = segmentOffset;
        y = trackOffset;
        if (index >= segmentTypes.length) {
            return;
        }
        do {
            Assets.tiles.draw(g, x, y, 0, segmentTypes[index]);
            x += segmentWidths[segmentTypes[index]];
            if (index >= segmentTypes.length - 1 || segmentTypes[index + 1] != 2
                    || segmentTypes[index] != 2) {
                y += segmentDy[segmentTypes[index]];
            }
            index++;
        } while (x < 208 && y < 208 && index < segmentTypes.length);
    }

    public final void render() {
        g = display.update();
        if (GameScreen2.sfxEnabled) {
            // Snow follows the camera at a quarter of the vertical and half of the horizontal
            // movement; lastTrack is already in pixels, so >> 2 matches trackPos >> 10.
            backdrop.drift((trackPos >> 10) - (lastTrack >> 2));
            backdrop.scroll((scrollPos >> 9) - (lastScroll >> 9));
        }
        // Sky and ground scroll with bush layer 0 and rise by 1/8 of the track depth.
        backgroundX -= rowDelta[0];
        //draw background
        g.drawImage(Assets.sky, backgroundX, -(trackPos >> 11), Graphics.TOP | Graphics.LEFT);
        g.drawImage(Assets.ground, backgroundX, -(trackPos >> 11) + 93, Graphics.TOP | Graphics.LEFT);
        if (backgroundX + Assets.hills.getWidth() < 208) {
            g.drawImage(Assets.ground, backgroundX + Assets.hills.getWidth(), -(trackPos >> 11) + 93, Graphics.TOP | Graphics.LEFT);
        }

        // When the camera is above the sky image, the gap is filled with flat sky colour.
        if (-(trackPos >> 11) > 0) {
            g.setColor(108, 155, 221);
            g.fillRect(0, 0, 208, -(trackPos >> 11) + 1);
        }

        //draw the bushes
        for (i = 0; i < row.length; i++) {
            // Layers are drawn in three passes, 0 then 1 then 2, so nearer bushes overlap farther
            // ones.
            if (row[i] == 0) {
                Assets.bushes.draw(g, xCoords[i], -(trackPos >> 11) + 93 + rowBaseY[0], 0, 0);
            }
        }
        for (i = 0; i < row.length; i++) {
            if (row[i] == 1) {
                Assets.bushes.draw(g, xCoords[i], -(trackPos >> 11) + 93 + rowBaseY[1], 0, 2);
            }

        }
        for (i = 0; i < row.length; i++) {
            if (row[i] == 2) {
                Assets.bushes.draw(g, xCoords[i], -(trackPos >> 11) + 93 + rowBaseY[2], 0, 5);
            }
        }

        int grassX = bgOffsetB;
        // bannerY is reused as the strip y. Grass tiles every 129 px from bgOffsetB, with the bush
        // strip every 85 px below it, matching the wrap widths in updateState.
        bannerY = -(trackPos >> 11) + 186;
        if (bannerY < 208) {
            while (grassX < 208) {
                g.drawImage(Assets.grass, grassX, bannerY, Graphics.TOP | Graphics.LEFT);
                grassX += 129;
            }
        }
        int bushX = bgOffsetX;
        bannerY += Assets.grass.getHeight();
        if (bannerY < 208) {
            while (bushX < 208) {
                g.drawImage(Assets.bush, bushX, bannerY, Graphics.TOP | Graphics.LEFT);
                bushX += 85;
            }

        }
        drawTrack();
        Assets.playerSprite.draw(g, spriteX, spriteY, 0, spriteFrame);
        // The wheel is drawn only over body frames 0..2.
        if (spriteFrame <= 2) {
            Assets.wheelSprite.draw(g, spriteX, spriteY, 0, spriteIndex);
        }

        if (boardMode > 0) {
            drawBoard();
        }

        if (state == 6) {
            drawScore();
        }
        if (state == 7) {
            g.setColor(255, 255, 255);
            g.setFont(GameScreen2.largeFont);
            // Width is the wider of the two lower labels times 144 / 128, so a 128 px label gives
            // 144.
            bannerWidth = GameScreen2.largeFont.stringWidth(GameScreen2.hudLabels[14][GameScreen2.settings[0]]) * 144 / 128;
            if (GameScreen2.largeFont.stringWidth(GameScreen2.hudLabels[14][GameScreen2.settings[0] + 2]) > bannerWidth) {
                bannerWidth = GameScreen2.largeFont.stringWidth(GameScreen2.hudLabels[14][GameScreen2.settings[0] + 2]) * 144 / 128;
            }

            int left = (208 - bannerWidth) / 2;
            bannerY = 104 - 3 * GameScreen2.largeFont.getHeight() / 2;
            // Special mode drops the round line, so the box is two lines tall and one line lower.
            // bannerY is restored so the text steps from the same start.
            if (!GameScreen2.isSpecialMode()) {
                g.fillRect(left, bannerY - 5, bannerWidth, 3 * GameScreen2.largeFont.getHeight() + 10);
                g.setColor(25, 87, 171);
                g.drawRect(left, bannerY - 5, bannerWidth, 3 * GameScreen2.largeFont.getHeight() + 10);
            } else {
                bannerY += GameScreen2.largeFont.getHeight();
                g.fillRect(left, bannerY - 5, bannerWidth, 2 * GameScreen2.largeFont.getHeight() + 10);
                g.setColor(25, 87, 171);
                g.drawRect(left, bannerY - 5, bannerWidth, 2 * GameScreen2.largeFont.getHeight() + 10);
                bannerY -= GameScreen2.largeFont.getHeight();
            }
            if (!GameScreen2.isSpecialMode()) {
                g.drawString("" + roundCount + ". " + GameScreen2.hudLabels[11][GameScreen2.settings[0]],
                        (208 - GameScreen2.largeFont.stringWidth("" + roundCount + ". " + GameScreen2.hudLabels[11][GameScreen2.settings[0]])) / 2,
                        bannerY, Graphics.TOP | Graphics.LEFT);
            }
            bannerY += GameScreen2.largeFont.getHeight();
            g.drawString(GameScreen2.hudLabels[14][GameScreen2.settings[0]],
                    (208 - GameScreen2.largeFont.stringWidth(GameScreen2.hudLabels[14][GameScreen2.settings[0]])) / 2,
                    bannerY, Graphics.TOP | Graphics.LEFT);
            bannerY += GameScreen2.largeFont.getHeight();
            g.drawString(GameScreen2.hudLabels[14][GameScreen2.settings[0] + 2],
                    (208 - GameScreen2.largeFont.stringWidth(GameScreen2.hudLabels[14][GameScreen2.settings[0] + 2])) / 2,
                    bannerY, Graphics.TOP | Graphics.LEFT);


        }
        if (state == 6) {
            GameScreen2.drawDialog(g);
        }
        if (GameScreen2.sfxEnabled) {
            backdrop.render(g);
        }
    }

    private final void updateState() {
        // lastScroll stays 0 in this class, so scrollPos restarts every tick and holds only this
        // tick's advance. lastTrack keeps last tick's depth in pixels.
        scrollPos = lastScroll;
        lastTrack = trackPos >> 8;
        if (state == 0 || state == 1) {
            // +0.625 px per tick, capped near 12.5 px per tick.
            speed += 160;
            if (speed > 3208) {
                speed = 3208;
            }
        }
        if (state == 0) {//fall into track
            fallAccum += speed;
            // The drop moves diagonally from (-3, -9), one pixel down per pixel right.
            spriteX = -3 + (fallAccum >> 8);

            // At the rider's column the sprite is pinned. fallAccum is set to exactly the pinned
            // travel, (spriteX + 3) << 8, and scrollPos keeps the excess. State 1 then runs in
            // this same tick.
            if (spriteX > 84 - Assets.playerSprite.getWidth() / 2) {
                state = 1;
                spriteX = 84 - Assets.playerSprite.getWidth() / 2;
                scrollPos = fallAccum;
                fallAccum = spriteX - (-3) << 8;
                scrollPos -= fallAccum;
                scrollDelta = (scrollPos >> 8) - lastScroll;
            }
            spriteY = -9 + (fallAccum >> 8);
        }
        if (state == 1) {
            scrollPos += speed;
            scrollDelta = (scrollPos >> 8) - (lastScroll >> 8);

            boolean nextSegment = false;
            // Once the first drawn tile is fully off to the left, it is dropped and the search
            // below starts one tile later.
            segmentOffset -= scrollDelta;
            if (-segmentOffset >= segmentWidths[segmentTypes[segmentIndex]]) {
                segmentOffset += (segmentWidths[segmentTypes[segmentIndex]]);
                nextSegment = true;
            }
            int seg = segmentIndex;
            if (nextSegment) {
                seg++;
            }
            int segX = segmentOffset;
            while (seg < segmentTypes.length && segX + segmentWidths[segmentTypes[seg]] < 84) {
                segX += segmentWidths[segmentTypes[seg]];
                seg++;
            }
            if (seg < segmentTypes.length) {
                int t = segmentTypes[seg];
                // Linear depth across the tile: on a type-1 tile with 84 - segX at half its width,
                // 19 << 8 is added to segmentY.
                trackPos = segmentY[seg] + ((84 - segX) * segmentHeights[t]) * 256 / segmentWidths[t];
                trackDelta = (trackPos >> 8) - lastTrack;
                // The track moves up by the depth change, so the rider keeps a fixed screen
                // height.
                trackOffset -= trackDelta;
                // Wheel frame is the type for types 0..3; body frame is 0 for types 0..2 and 1 for
                // types 3 and 4.
                if (t <= 3) {
                    spriteIndex = t;
                }
                spriteFrame = t / 3;
            } else {
                // Past the last tile, velocity starts at -speed, so depth falls first and then
                // gravity pulls it back.
                state = 2;
                stateTimer = 0;
                velocity = -speed;
            }
            if (nextSegment) {
                // Applies the dropped tile's dy with drawTrack's type-2 rule; segmentIndex
                // advances only afterwards because this uses the dropped index.
                if (segmentIndex >= segmentTypes.length - 1
                        || segmentTypes[segmentIndex + 1] != 2 || segmentTypes[segmentIndex] != 2) {
                    trackOffset += segmentDy[segmentTypes[segmentIndex]];
                }
            }
            if (nextSegment) {
                segmentIndex++;
            }
        }
        // Flight: drag takes 10 from speed and gravity adds 200 to velocity each tick. The bounds
        // checks matter because segmentIndex can pass the last tile.
        if (state > 1 && state < 4) {
            speed -= 10;
            scrollPos += speed;
            scrollDelta = (scrollPos >> 8) - (lastScroll >> 8);
            velocity += 200;
            trackPos += velocity;
            trackDelta = (trackPos >> 8) - lastTrack;
            segmentOffset -= scrollDelta;
            trackOffset -= trackDelta;
            if (segmentIndex < segmentTypes.length
                    && -segmentOffset >= segmentWidths[segmentTypes[segmentIndex]]) {
                segmentOffset += segmentWidths[segmentTypes[segmentIndex]];
                if (segmentIndex < segmentTypes.length - 1
                        && segmentTypes[segmentIndex + 1] == 2 && segmentTypes[segmentIndex] == 2) {
                } else {
                    trackOffset += segmentDy[segmentTypes[segmentIndex]];
                }

                segmentIndex++;
            }
        }
        // After five flight ticks the board goes live, with body frame 2 and wheel frame 3.
        if (state == 2) {
            stateTimer++;
            if (stateTimer > 4) {
                spriteFrame = 2;
                spriteIndex = 3;
                state = 3;
                boardMode = 2;
                stateTimer = 0;
                drawNumbers();
            }
        }
        if (state == 3 || state == 4) {
            stateTimer++;
            // The timer runs only while a row is being typed. Reaching 0 before the last column
            // fails the row, like a wrong digit but without a miss.
            if (activeRow >= 0 && digitTimer > 0) {
                digitTimer--;
            }
            if (activeRow >= 0 && digitTimer == 0 && activeColumn < numbers[activeRow][0]) {
                overlayTimer = 10;
                lastHitRow = activeRow;
                activeRow = -1;
                drawNumbers();
            }
            // At 1 the red row is cleared and repainted before the count ends.
            if (overlayTimer == 1) {
                lastHitRow = -1;
                activeRow = -1;
                drawNumbers();
            }
            if (overlayTimer > 0) {
                overlayTimer--;
            }
            // The queued row's frames play one per tick. Afterwards the row can be typed again,
            // its count rises and the tick is logged.
            if (clearedHead != clearedTail) {
                spriteFrame = frames[clearedRows[clearedHead]][frameCursor];
                frameCursor++;
                if (frameCursor == frames[clearedRows[clearedHead]].length) {
                    frameCursor = 0;
                    rowCleared[clearedRows[clearedHead]] = false;
                    rowClears[clearedRows[clearedHead]]++;
                    hitTimes[hit++] = stateTimer;
                    clearedHead++;
                    if (clearedHead > clearedRows.length - 1) {
                        clearedHead = 0;
                    }
                    drawNumbers();
                }
            }
        }

        // Roll-out: speed falls by 160 per tick to 0 while the landing frames hold on their last
        // one. At rest the score shows; round 3 sets finished.
        if (state == 5) {
            speed -= 160;
            if (speed < 0) {
                speed = 0;
            }
            scrollPos += speed;
            scrollDelta = (scrollPos >> 8) - (lastScroll >> 8);
            spriteFrame = activeFrames[frameIndex];
            frameIndex++;
            if (frameIndex > activeFrames.length - 1) {
                frameIndex = activeFrames.length - 1;
            }
            if (speed == 0) {
                trackDelta = 0;
                scrollDelta = 0;
                finished = roundCount == 3;
                state = 6;
            }

        }
        // Here the camera stays still and the sprite falls on screen from its y at the switch.
        if (state == 4) {
            speed -= 10;
            scrollPos += speed;
            scrollDelta = (scrollPos >> 8) - (lastScroll >> 8);
            velocity += 200;
            fallVelocity += velocity;
            spriteY = baseSpriteY + (fallVelocity >> 11);
            if (spriteY >= 113) {
                spriteY = 113;
                state = 5;
                spriteIndex = 2;
                // Frame 2 selects phaseOneFrames. Any other frame, seen during a row animation,
                // selects phaseTwoFrames, which computeScore checks, so the choice must come
                // first.
                if (spriteFrame == 2) {
                    activeFrames = phaseOneFrames;
                } else {
                    activeFrames = phaseTwoFrames;
                }
                computeScore();
                frameIndex = 0;
                boardMode = 0;
            }
        }
        // When the bottom of the bush strip would rise above 208, depth is clamped so the strip
        // ends at the screen bottom. The fall then continues in state 4 from the next tick, since
        // that block ran earlier in this tick.
        if (state == 3 && -(trackPos >> 11) + 186 + Assets.grass.getHeight() + Assets.bush.getHeight() < 208) {
            trackPos = 186 + Assets.grass.getHeight() + Assets.bush.getHeight() - 208 << 11;
            state = 4;
            baseSpriteY = spriteY;
        }
        // Strips wrap at their tile widths so render's tiling loops stay short.
        if (state != 7 && state != 6) {
            bgOffsetX -= scrollDelta;
            if (-bgOffsetX > 85) {
                bgOffsetX += 85;
            }
            bgOffsetB -= scrollDelta;
            if (-bgOffsetB > 129) {
                bgOffsetB += 129;
            }
            // Layer deltas are this tick's advance divided by 256, 1024 and 2048.
            rowDelta[2] = (scrollPos >> 8) - (lastScroll >> 8);
            rowDelta[1] = (scrollPos >> 10) - (lastScroll >> 10);
            rowDelta[0] = (scrollPos >> 11) - (lastScroll >> 11);
            moveObstacles();
        }
    }

    private void shuffle() {
        // 2147483647 / 214748365 = 9, so each non-negative draw maps to an index 0..9. The loop
        // makes 100 random swaps.
        int c = 214748365;
        for (int i = 0; i < 100; i++) {
            int index1 = Math.abs(SWS.random.nextInt()) / c;
            int index2 = Math.abs(SWS.random.nextInt()) / c;
            int temp = backingBuffer[index1];
            backingBuffer[index1] = backingBuffer[index2];
            backingBuffer[index2] = temp;
        }
    }

    private final void assignRowNumbers() {
        // Each of the five rows gets a distinct leading digit, because onDigitPressed picks a row
        // by its first digit. The first five entries of one shuffle fix the leaders; each row then
        // reshuffles and swaps its leader to the front.
        int tempOrder[] = new int[5];

        int currentRow = 0;
        for (int n = 0; n < 10; n++) {
            backingBuffer[n] = n;
        }
        shuffle();
        for (int n = 0; n < tempOrder.length; n++) {
            tempOrder[n] = backingBuffer[n];
        }

        for (int n = currentRow; n < 5; n++, currentRow++) {

            shuffle();
            int pos;
            for (pos = 0; pos < 10 && backingBuffer[pos] != tempOrder[n]; pos++) {
            }
            int temp = backingBuffer[0];
            backingBuffer[0] = backingBuffer[pos];
            backingBuffer[pos] = temp;
            int rowLength;
            // Row lengths are 3, 4, 4, 5, 5, with distinct digits within a row.
            if (n < 1) {
                rowLength = 3;
            } else if (n < 3) {
                rowLength = 4;
            } else {
                rowLength = 5;
            }
            numbers[n][0] = rowLength;
            for (int k = 0; k < rowLength; k++) {
                numbers[n][k + 1] = backingBuffer[k];
            }
        }
    }

    private final void drawNumbers() {
        // Paints into Assets.buffer, so it must run after any change to the numbers, the active or
        // failed row, activeColumn, rowCleared or boardMode.
        Graphics graphics = Assets.buffer.getGraphics();
        int startY = 8;
        int currentY = startY - 5;

        graphics.drawImage(Assets.board, 0, 0, Graphics.TOP | Graphics.LEFT);
        graphics.setFont(smallFont);
        for (int n = 0; n < rowDigit.length; n++) {
            int digitX = 0;


            digitX += 25;
            for (int col = 1; col <= numbers[n][0]; col++) {

                // The last matching rule wins: grey before start or blue when live, green for
                // typed digits, red for the failed row, green for a row awaiting or playing its
                // animation.
                if (boardMode == 1) {
                    graphics.setColor(87, 87, 87);
                } else {
                    graphics.setColor(8, 64, 140);
                }
                if (activeRow == n && activeColumn >= col) {
                    graphics.setColor(23, 141, 0);
                }
                if (lastHitRow == n) {
                    graphics.setColor(162, 1, 1);
                }
                if (rowCleared[n]) {
                    graphics.setColor(23, 141, 0);
                }

                graphics.drawString("" + numbers[n][col], digitX, currentY, Graphics.TOP | Graphics.LEFT);
                digitX += digitWidth;
            }
            currentY += 22;
        }
    }

    private final void drawBoard() {
        g.drawImage(Assets.buffer, 139, 5, Graphics.TOP | Graphics.LEFT);
    }

    private final void onDigitPressed(int digit) {
        // A digit picks the one row it starts and counts as column 1. If it starts no row, or that
        // row is still animating, it only restarts the timer.
        if (activeRow < 0) {
            searchRow = 0;
            while (searchRow < numbers.length && numbers[searchRow][1] != digit) {
                searchRow++;
            }
            if (searchRow < numbers.length && rowCleared[searchRow] == false) {
                activeRow = searchRow;
                activeColumn = 1;
            }
        } else {
            // For row {4, 7, 2, 9, 1}, pressing 7, 2, 9 and 1 queues it.
            activeColumn++;
            if (numbers[activeRow][activeColumn] == digit && digitTimer > 0) {
                if (activeColumn == numbers[activeRow][0]) {
                    clearedRows[clearedTail] = activeRow;
                    clearedTail++;
                    rowCleared[activeRow] = true;
                    if (clearedTail > clearedRows.length - 1) {
                        clearedTail = 0;
                    }
                    activeRow = -1;
                }
            } else {
                // A wrong digit flashes the row red for 10 ticks and counts a miss.
                lastHitRow = activeRow;
                activeRow = -1;
                missCount++;
                overlayTimer = 10;
            }
        }
        digitTimer = 10;
        drawNumbers();
    }

    private void updateXCoords() {
        int lastX[] = new int[]{0, 0, 0}; // last placed x per layer

        // Bands of 715827883 give layers 0..2; each x lies 0 to 3 bush widths past the previous
        // bush on that layer.
        for (int n = 0; n < 12; n++) {
            row[n] = Math.abs(SWS.random.nextInt()) / 715827883;
            xCoords[n] = lastX[row[n]] + (Math.abs(SWS.random.nextInt())) % (3 * rowSpacing[row[n]]);

            lastX[row[n]] = xCoords[n];
        }
    }

    private void moveObstacles() {
        for (int n = 0; n < 12; n++) {


            xCoords[n] -= rowDelta[row[n]];

            // A bush fully off the left edge returns at x 208 on a new random layer.
            if (xCoords[n] < -rowSpacing[row[n]]) {

                respawnObstacle(n);
            }
        }
    }

    private void respawnObstacle(int index) {
        row[index] = Math.abs(SWS.random.nextInt()) / 715827883;

        xCoords[index] = 208;
    }

    private final void computeScore() {
        // Each repeat on a row halves its points, so row 3 cleared three times gives 400 + 200 +
        // 100.
        int rowPoints[] = new int[]{200, 300, 300, 400, 400};
        int taped_score = 0;
        for (int i = 0; i < rowClears.length; i++) {
            for (int n = 0; n < rowClears[i]; n++) {
                taped_score += ((rowPoints[i]) >> (n));
            }
        }
        // Subtracts the gaps between completions, which totals last minus first: ticks 12, 30 and
        // 41 cost 29.
        for (int i = 1; i < hit; i++) {
            taped_score -= (hitTimes[i]
                    - hitTimes[i - 1]);
        }
        // 50 per miss, clamped to 0..1000.
        int diff = taped_score - missCount * 50;
        if (diff > 1000) {
            diff = 1000;
        }
        if (diff < 0) {
            diff = 0;
        }


        int index = 0;
        totalScore = 0;

        for (int m = 0; m < 6; m++) {
            // nextInt() % 100 lies in -99..99, so a diff of 730 gives marks of 6, 7 or 8.
            index = (diff + SWS.random.nextInt() % 100) / 100;
            if (index > 10) {
                index = 10;
            }
            if (index < 0) {
                index = 0;
            }
            scores[m] = index;
            if (scores[m] % 100 > 50 && scores[m] < 10) {
                scores[m]++;
            }
            if ((activeFrames == phaseTwoFrames) || (diff == 0)) {
                scores[m] = 0;
            }
            totalScore += scores[m] * 100;
        }

        // Mean mark in hundredths: 7, 8, 7, 6, 8, 7 give 4300 / 6 = 716, shown as 7.16.
        totalScore /= 6;


        // bestScore survives resetGame, so getScore returns the best round.
        if (bestScore < totalScore) {
            bestScore = totalScore;
        }
    }

    private final void drawScore() {
        g.setFont(bodyFont);
        // Six cells with five 5 px gaps, centred above digitSprite frames 0..5.
        x = (208 - digitCellWidth * 6 - 25) / 2;
        y = 208 - cellHeight - (Assets.digitSprite.getHeight()) - 10;
        for (buttonIndex = 0; buttonIndex < 6; buttonIndex++) {
            g.setColor(255, 255, 255);
            g.fillRect(x, y, digitCellWidth, cellHeight);
            g.setColor(0, 0, 0);
            g.drawRect(x, y, digitCellWidth, cellHeight);
            // Single digits are centred with digitdx; 10 starts at the cell edge.
            if (scores[buttonIndex] < 10) {
                g.drawString("" + scores[buttonIndex], x + digitdx, y + 5, Graphics.TOP | Graphics.LEFT);
            } else {
                g.drawString("" + scores[buttonIndex], x, y + 5, Graphics.TOP | Graphics.LEFT);
            }
            Assets.digitSprite.draw(g, x + (digitCellWidth - Assets.digitSprite.getWidth()) / 2, y + cellHeight + 5, 0, buttonIndex);
            x += digitCellWidth + 5;
        }
        x = (208 - totalWidth) / 2;
        y = 10;
        g.setColor(255, 255, 255);
        g.fillRect(x, y, totalWidth, smallFont.getHeight() + bodyFont.getHeight() + 4);
        g.setColor(0, 0, 0);
        g.drawRect(x, y, totalWidth, smallFont.getHeight() + bodyFont.getHeight() + 4);
        g.setFont(smallFont);
        g.drawString("TOTAL:", x + (totalWidth - smallFont.stringWidth("TOTAL:")) / 2, y + 2, Graphics.TOP | Graphics.LEFT);
        g.setFont(bodyFont);
        // 705 gives "7.05".
        String total = "" + (totalScore / 100) + "." + (totalScore % 100 / 10) + "" + ((totalScore % 100) % 10);
        g.drawString(total, x + (totalWidth - bodyFont.stringWidth(total)) / 2, y + smallFont.getHeight() + 2, Graphics.TOP | Graphics.LEFT);
    }

    public final void handleKey(int keyCode) {
        if (keyCode == -7) { // soft key
            onHide();
            SWS.menu.endGame(false);
        }
        if (keyCode >= '0' && keyCode <= '9') {
            // Digits count only in flight, and not while a failed row is flashing.
            if (overlayTimer == 0 && (state == 3 || state == 4)) {
                onDigitPressed(keyCode - '0');
            }
        }
        gameAction = display.getGameAction(keyCode);

        if (gameAction == Canvas.FIRE) {
            switch (state) {
                case 6:
                    // After the score, FIRE leaves once round 3 is done, except in special mode;
                    // otherwise it starts the next round.
                    if (finished && !GameScreen2.isSpecialMode()) {
                        onHide();
                        SWS.menu.endGame(false);
                    } else {
                        resetGame();
                    }
                    break;
                case 7:
                    // FIRE on the banner starts the drop with the board shown grey.
                    state = 0;
                    boardMode = 1;
                    drawNumbers();
                    break;
            }

        }
    }

    public void pause() {
        onHide();
        SWS.menu.endGame(true);
    }

    public void onHide() {
    }

    public void onPause() {
    }

    public int getScore() {
        return bestScore;
    }
}
