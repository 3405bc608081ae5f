import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * GameScreen manages all in-game logic and rendering for a match.
 *
 * Handles match lifecycle, round progression, scoring, player input,
 * AI decision-making, asset scrolling, and round result displays.
 */
public class GameScreen extends BaseScreen{

public int pauseTimer;
public boolean roundLost;
public int phase;
public int frame = 0;
public int stepCounter = 0;
private int targetX;
private int chargeTarget;
private int shotTarget;
private static String[] outLabels = {"Out", "Mimo", "Out", "Kint"};
private static String[] faultLabels = {"Fault", "Chyba", "Fehler", "Hiba"};
private static String[] redNames = {"Red ", "\u010dERVEN\u00e1 ", "Rot ", "Piros "};
private static String[] yellowNames = {"Yellow ", "\u017elut\u00e1 ", "Gelb ", "S\u00e1rga "};
private byte aiMode = 0;
private int aiTicks;
private int deltaX;
private int playerCenterX;
private int targetIndex;
private int distance;
private int angleDiff;
private int leftHits = 0;
private int rightHits = 0;
private boolean reachedEnd = false;
private static Image heatmapImage;
private static Graphics heatmapGraphics;
private static int bannerY;
private byte bannerDir;
private static Image bannerImage;
private static Graphics bannerGraphics;
private static String[] restartLabels = {"Restart", "za\u010d\u00edt", "Neuem anzufangen", "\u00dajrakezd\u00e9s"};
private static int panelY;
private static int[] leftScores = new int[7];
private static int[] rightScores = new int[7];
private static int leftTotal;
private static int rightTotal;
private static byte roundIndex = 0;
private byte panelDir;
private byte panelDelay;
private final int[] laneOffsetX = {13, 15, 15, 15};
private final int[] laneOffsetY = {18, 14, 20, -3};
private int tileHeight;
private int groundY;
private static Graphics screenGraphics;
private int tileOffsetTop;
private int tileIndex;
private int stripeY;
private int scrollDelta = 0;
public int[] spriteX;
public int[] spriteY;
public int[] spriteTop;
public Image[] spriteImages;
private int spriteCount;
private Piece piece;
public byte state = 0;
private boolean cpuTurn;
private int cursorX;
private int cursorY;
private int selectedLane;
private Piece[] pieces = new Piece[16];
private int pieceCount = 0;
public int sweeperX;
public int sweeperY;
public int sweeperFrame = 0;
public int blinkPhase;
public int blinkCounter;
public int blinkLimit;
private int sweeperHeight;
private int sweeperWidth;
public boolean hitting = false;
private int animCounter = 0;
public int sweepX;
private byte side = 0;
private byte roundNumber = 0;
private Placer analyzer;
private final int maxRounds;
public int messageTimer = 0;
public String[] messageLines;
public int drawY;
private byte startSide;
private static boolean scrollAllowed = true;
private int moveDir = 0;
private int sweeperSpeed = 0;
private boolean anyMoving = false;
private boolean piecesMoving = false;
private int idleTimer = 30;
private int playerTop;
private int playerSpeed;
private String[] messageTexts = new String[16];
private int[] messageX = new int[16];
private int[] messageY = new int[16];
private int messageCount = 0;
private Font font;
private int score = 0;

/**
 * Constructs a GameScreen for the given number of scoring rounds.
 *
 * Initializes sprites, background images, and starts the first round.
 * 
 * @param display      the canvas the screen draws on
 * @param roundCount   the number of rounds to play before ending the match
 */

public GameScreen(Display2 display, int roundCount) {
    super(display);
    frameDelay = 70;

    // Initialize aim sprite layout
    aimAnim = new Sprite(Assets.aimImage, 2, 1);
    aimHeight = aimAnim.getHeight();
    aimWidth = aimAnim.getWidth();

    // Initialize shot sprite layout
    shotAnim = new Sprite(Assets.shotImage, 2, 1);
    shotHeight = shotAnim.getHeight();
    shotWidth = shotAnim.getWidth();

    maxRounds = roundCount;
    System.gc();

    tileHeight = Assets.tileImage.getHeight();
    // Offset by one stripe height (57) from the track image height.
    groundY = Assets.tileImage.getHeight() - 57;

    // Setup scrolling background sprites
    spriteCount = 5;
    spriteX = new int[spriteCount];
    spriteY = new int[spriteCount];
    spriteTop = new int[spriteCount];
    spriteImages = new Image[spriteCount];

    spriteX[0] = 3;          spriteY[0] = 169;  spriteImages[0] = Assets.lineImage;
    spriteX[1] = 3;          spriteY[1] = 1071; spriteImages[1] = Assets.lineImage;
    // spriteY holds the board y of each image's top edge, and the screen y is ThrowGame.groundY minus that.
    // The target's bottom therefore sits at board 1148.
    spriteX[2] = -2;         spriteY[2] = 1148 + Assets.targetImage.getHeight();
                             spriteImages[2] = Assets.targetImage;
    spriteX[3] = 3;          spriteY[3] = 285;  spriteImages[3] = null;
    spriteX[4] = 3;          spriteY[4] = 863;  spriteImages[4] = null;

    // Pre-calculate sprite top offsets
    for (int i = 0; i <= 2; i++) {
        spriteTop[i] = spriteY[i] - spriteImages[i].getHeight();
    }
    for (int i = 3; i <= 4; i++) {
        spriteTop[i] = spriteY[i] - 3;
    }

    createPanel();
    createBanner();

    ThrowGame.roundsPlayed = 0;
    sweeperHeight = Assets.sweeperSprite.getHeight();
    sweeperWidth = Assets.sweeperSprite.getWidth();

    // Starts at -1 so nextRound's increment makes the first round index 0.
    roundIndex = -1;
    nextRound();
}

/** Releases large allocated graphics objects and clears references for GC. */
public final void release() {
    heatmapGraphics = null;
    heatmapImage = null;
    System.gc();
    bannerGraphics = null;
    bannerImage = null;
    System.gc();
    aimAnim.release();
    shotAnim.release();
    aimAnim = null;
    shotAnim = null;
    System.gc();

    for (int i = 0; i <= 4; i++) {
        spriteImages[i] = null;
        System.gc();
    }

    analyzer = null;
    System.gc();

    for (int i = 0; i < 16; i++) {
        pieces[i] = null;
        System.gc();
    }

    pieces = null;
    System.gc();
    screenGraphics = null;
    System.gc();
}

/** Resets the per-shot state: timers, sweeper animation, messages and board scrolling. */
private final void startRound() {
    // Runs once per throw and counts the throw in ThrowGame.roundsPlayed.
    scrollAllowed = true;
    scrollDelta = 0;
    messageCount = 0;
    ThrowGame.roundsPlayed++;
    idleTimer = 30;

    // Reset sweeper animation
    blinkPhase = 2;
    blinkCounter = 0;
    blinkLimit = 1;
    selectedLane = 0;

    movePlayer(0);

    drawHeatmap();

    frame = 0;
    bannerDir = 1;

    // Aligns the first tile's bottom with the screen bottom.
    tileOffsetTop = 128 - tileHeight;
    ThrowGame.groundY = 128;
    stripeY = 71 + groundY;
    tileIndex = 0;
}

/** Renders the entire game frame depending on the current game state. */
public final void render() {
    screenGraphics = display.update();

    // Draw exterior blue framing
    screenGraphics.setColor(0, 128, 255);
    screenGraphics.fillRect(0, 0, 3, 128);
    screenGraphics.fillRect(3 + Assets.tileImage.getWidth(), 0, 125 - Assets.tileImage.getWidth(), 128);

    screenGraphics.setColor(255, 255, 255);

    // Draw vertical scrolling background tiles
    drawY = tileOffsetTop;
    while (drawY + tileHeight > 0) {
        screenGraphics.drawImage(Assets.tileImage, 3, drawY, Graphics.TOP | Graphics.LEFT);
        drawY = drawY - tileHeight;
    }

    // Draw scrolling side stripes
    int stripeIndex = 0;
    drawY = stripeY;
    while (drawY + 57 >= 0) {
        screenGraphics.drawImage(Assets.bgStrips[(tileIndex + stripeIndex) % 3], 113, drawY,
                Graphics.TOP | Graphics.LEFT);
        drawY -= 57;
        stripeIndex++;
    }

    // Render background environment sprites
    for (int i = 0; i <= 2; i++) {
        screenGraphics.drawImage(spriteImages[i], spriteX[i], ThrowGame.groundY - spriteY[i],
                Graphics.TOP | Graphics.LEFT);
    }

    screenGraphics.setColor(17, 22, 211);
    for (int i = 3; i <= 4; i++) {
        screenGraphics.fillRect(3, ThrowGame.groundY - spriteY[i], 109, 3);
    }

    piece.paint(screenGraphics);

    // Render active board pieces
    for (int i = 0; i < pieceCount; i++) {
        pieces[i].paint(screenGraphics);
    }

    // The cursor is drawn only while it is above the bottom edge.
    if (cursorY < 128) {
        Assets.ballSprite.draw(screenGraphics, cursorX, cursorY, 0, selectedLane);
    }

    // Draw the sweeper
    if (state == 5 || state == 4 || (state == 6 && !roundLost)) {
        drawSweeper();
    }

    // Draw shot/aim UI overlays
    if (state == 1) drawAim();
    if (state == 2) drawShot();

    // Draw position map and score panel overlays
    if (bannerY > -39) {
        screenGraphics.drawImage(heatmapImage, 46, bannerY, Graphics.TOP | Graphics.LEFT);
    }
    if (panelY <= 128) {
        screenGraphics.drawImage(bannerImage, 0, panelY, Graphics.TOP | Graphics.LEFT);
    }

    drawMessages();

    if (messageTimer > 0) {
        drawMessage(64, 255, 0, 0);
    }
}

/**
 * Scrolls the camera/board vertically by the given pixel offset.
 * @param offsetY vertical delta to scroll
 */

private final void scrollBy(int offsetY) {
    scrollDelta = offsetY;
    ThrowGame.groundY += scrollDelta;
    // Scrolling stops when the target sprite's top reaches the top of the screen. Only the part of
    // the delta that was actually applied is kept, so tiles and stripes stay in step with the
    // horizon.
    if (ThrowGame.groundY > spriteY[2]) {
        scrollAllowed = false;
        scrollDelta -= (ThrowGame.groundY - spriteY[2]);
        ThrowGame.groundY = spriteY[2];
    }
    tileOffsetTop += scrollDelta;
    // Keep the topmost tile's offset within [128 - tileHeight, 128) so the upward draw loop in
    // render still reaches the top edge.
    if (tileOffsetTop >= 128) {
        tileOffsetTop -= tileHeight;
    }
    stripeY += scrollDelta;
    // Side stripes are 57 pixels tall and cycle through three images. tileIndex advances so the
    // pattern continues unbroken as stripes wrap.
    if (stripeY >= 128) {
        stripeY -= 57;
        tileIndex++;
        tileIndex = tileIndex % 3;
    }
    // Once the view reaches board y 863, the heatmap banner slides away upward.
    if (ThrowGame.groundY >= 863) {
        bannerDir = -1;
    }
}

/** Advances to the next round, checks match completion and shows the result message. */
private final void nextRound() {
    for (int i = 0; i < pieceCount; i++) {
        pieces[i] = null;
    }
    pieceCount = 0;
    roundIndex++;

    // The match ends only when the rounds are used up and the totals differ. A tie keeps playing
    // further rounds, up to the 7 the score arrays hold.
    if (roundIndex >= maxRounds && (leftTotal != rightTotal || roundIndex == leftScores.length)) {
        int lang = GameScreen2.settings[0] != 0 ? 2 : 0;
        String winnerName = leftTotal > rightTotal ? redNames[lang] : yellowNames[lang];
        String[][] messages = {
            {"Game Over", winnerName + " Won !!!", "Continue", "(Press 5)"},
            {"Konec hry", winnerName + " vyhr\u00e1la", "d\u00e1le", "(stiskni 5)"},
            {"Spiel beendet", winnerName + "gewinnt!", "Weitergehen", "(Dr\u00fcck 5)"},
            {"J\u00e1t\u00e9k v\u00e9ge", winnerName + "nyert!", "Folytat\u00e1s", "(Nyomj 5-t)"}
        };
        if (GameScreen2.isSpecialMode()) {
            messages[lang][2] = restartLabels[lang];
        }
        // tick only counts down values from 1 to 99, so 100 keeps the game-over text on screen
        // until the player acts.
        messageTimer = 100;
        messageLines = messages[lang];
        finished = true;
        state = 5;
    } else {
        // The side that scored more in the previous round starts. A drawn round keeps the previous
        // starter, and the first round picks by the sign of a random int.
        if (roundIndex > 0) {
            if (leftScores[roundIndex - 1] == rightScores[roundIndex - 1]) {
                startSide = startSide;
            } else if (leftScores[roundIndex - 1] > rightScores[roundIndex - 1]) {
                startSide = 0;
            } else {
                startSide = 1;
            }
        } else {
            if (SWS.random.nextInt() < 0) {
                startSide = 0;
            } else {
                startSide = 1;
            }
        }
        ThrowGame.roundsPlayed = 0;
        roundNumber = 0;
        beginTurn();
    }
}

/** Draws the sweeper sprite above the current piece. */
public final void drawSweeper() {
    sweeperY = piece.startY - sweeperHeight - 4;
    Assets.sweeperSprite.draw(display.update(), sweeperX, sweeperY, 0, sweeperFrame + blinkPhase);
}

/** Flags the player as hitting and starts their animation cycle. */
public final void flagHit() {
    hitting = true;
}

/** Advances animation counter and toggles between hit/idle frame. */
public final void advanceHitAnim() {
    // A hit lasts 8 ticks, and the frame flips every 2 ticks.
    if (hitting) {
        animCounter++;
        sweeperFrame = (animCounter / 2) % 2;
        if (animCounter == 8) {
            sweeperFrame = 0;
            animCounter = 0;
            hitting = false;
        }
    }
}

/**
 * Attempts to move piece horizontally.
 * @param offsetX horizontal movement (negative = left, positive = right)
 */

public final void movePlayer(int offsetX) {
    // A move is rejected outright rather than clamped. The cursor's left edge must stay at x 3 or
    // more, and the piece's right edge (x + 9) must stay at 112 or less.
    if (piece.startX - laneOffsetX[selectedLane] + offsetX >= 3
        && piece.startX + offsetX + 9 <= 112) {
        piece.startX += offsetX;
        piece.setPosX(piece.startX);
        cursorX = piece.startX - laneOffsetX[selectedLane];
        cursorY = piece.startY - laneOffsetY[selectedLane];
    }
}

/**
 * Processes a keyboard key press for menu or gameplay navigation.
 * @param keyCode the key code pressed
 */

public final void handleKey(int keyCode) {
    int gameAction = display.getGameAction(keyCode);
    if (keyCode == -7) {
        onBack();
        SWS.menu.endGame(false);
    }
    if (keyCode == '0') {
        panelDir = -1;
    }

    if (!cpuTurn) {
        switch (gameAction) {
            case Canvas.LEFT:
                switch (state) {
                    case 0:
                        moveDir = -1;
                        break;
                    case 4:
                        sweeperSpeed = -2;
                        break;
                }
                break;
            case Canvas.RIGHT:
                switch (state) {
                    case 0:
                        moveDir = 1;
                        break;
                    case 4:
                        sweeperSpeed = 2;
                        break;
                }
                break;
            case Canvas.FIRE:
                switch (state) {
                    case 0:
                        startAim(piece.startX, piece.startY);
                        state = 1;
                        break;
                    case 1:
                        setShotAnchor(piece.startX, piece.startY);
                        state = 2;
                        piece.setPower(power);
                        System.gc();
                        break;
                    // The curl is the current shot power, so the meter's position at the press
                    // sets the curl.
                    case 2:
                        piece.setSpin(shotPower);
                        piece.registerHit(0);
                        piece.launch();
                        state = 3;
                        break;
                    case 3:
                        // Hands the piece to the sweeping state (4).
                        placeSweeper(false);
                        break;
                    case 4:
                        flagHit();
                        break;
                }
                break;
        }
    }

    // Game over: FIRE either restarts from round 0 or leaves to the menu.
    if (gameAction == Canvas.FIRE && finished) {
        if (GameScreen2.isSpecialMode()) {
            roundIndex = -1;
            nextRound();
            finished = false;
        } else {
            onBack();
            SWS.menu.endGame(false);
        }
    }
}

/** Stops horizontal movement when LEFT or RIGHT is released. */
public final void handleKeyReleased(int scanCode) {
    int action = display.getGameAction(scanCode);
    if (action == Canvas.LEFT || action == Canvas.RIGHT) {
        sweeperSpeed = 0;
        moveDir = 0;
    }
}

/** Moves the delivered piece forward, sets the delivery frame and flags a fault past line 285. */
public final void selectLane(int lane) {
    int scroll = piece.getDy();
    // The cursor climbs the screen until y 85. After that the board scrolls instead, so the piece
    // stays near that height.
    if (cursorY > 85) {
        cursorY -= scroll;
    } else {
        scrollBy(scroll);
    }
    selectedLane = lane;
    piece.startY = cursorY + laneOffsetY[lane];
    piece.setPosY(ThrowGame.groundY - piece.startY);

    // Board y 285 is the first line sprite. A piece still in delivery (state 3) when it passes
    // that line is removed as a fault, and the turn ends.
    if (piece.getPosY() > 285) {
        int lang = GameScreen2.settings[0] != 0 ? 2 : 0;
        addMessage(faultLabels[lang], piece.getPosX(), piece.getPosY());
        piece.out = true;
        pauseTimer = 25;
        state = 6;
        roundLost = true;
    }
}

/**
 * Places the sweeper next to the moving piece.
 * @param keepState if false, switches to the sweeping state
 */

public final void placeSweeper(boolean keepState) {
    piece.setPosY(ThrowGame.groundY - piece.startY);
    // Centre the sweeper sprite on the piece, limited to the track edges. sweepX is the sweeper's
    // centre x and is passed as the sweep position while hitting.
    sweeperX = piece.startX + 4 - sweeperWidth / 2;
    if (sweeperX + 6 < 3) {
        sweeperX = -3;
    } else if (sweeperX + sweeperWidth - 7 > 112) {
        sweeperX = 118 - sweeperWidth;
    }
    sweepX = sweeperX + sweeperWidth / 2;
    if (!keepState) {
        state = 4;
    }
}

/** Moves the pieces, resolves collisions and ends the shot once everything has stopped. */
public final void updatePieces() {
    boolean isPlayerMoving = piece.isMoving();
    anyMoving = piecesMoving || isPlayerMoving;

    // The shot ends after 30 idle ticks with nothing moving. idleTimer is not restored if movement
    // resumes in between.
    if (!anyMoving && idleTimer <= 0) {
        if (!anyMoving) {
            pauseTimer = 25;
            state = 6;
            roundLost = false;
        }
    } else {
        if (!anyMoving) {
            idleTimer--;
        }

        if (isPlayerMoving) {
            if (hitting) {
                piece.registerHit(sweepX);
            } else {
                piece.registerHit(0);
            }
            piece.update();

            int lang = GameScreen2.settings[0] != 0 ? 2 : 0;
            if (piece.checkOutOfBounds()) {
                addMessage(outLabels[lang], piece.getPosX(), piece.getPosY());
            }
        }

        playerTop = piece.getPosY();
        playerSpeed = piece.getDy();
        piecesMoving = false;

        // Only the thrown piece is tested against each stored piece here. A stored piece that
        // moves is then tested against all the others.
        for (int i = 0; i < pieceCount; i++) {
            if (!piece.out) {
                piece.collideWith(pieces[i]);
                int lang = GameScreen2.settings[0] != 0 ? 2 : 0;
                if (piece.out) {
                    addMessage(faultLabels[lang], piece.getPosX(), piece.getPosY());
                }
            }
            if (pieces[i].isMoving()) {
                piecesMoving = true;
                pieces[i].update();

                if (pieces[i].checkOutOfBounds()) {
                    int lang = GameScreen2.settings[0] != 0 ? 2 : 0;
                    addMessage(outLabels[lang], pieces[i].getPosX(), pieces[i].getPosY());
                } else {
                    for (int j = 0; j < pieceCount; j++) {
                        if (i != j) {
                            pieces[i].collideWith(pieces[j]);
                        }
                    }
                    // Track the piece furthest up the board so the view follows it at that piece's
                    // speed.
                    if (pieces[i].getPosY() > playerTop) {
                        playerTop = pieces[i].getPosY();
                        playerSpeed = pieces[i].getDy();
                    }
                }
            }
        }

        // Scroll while the leading piece is above screen y 85. The cursor is moved down by the
        // same amount so it stays fixed to the board.
        if (scrollAllowed && 85 - (ThrowGame.groundY - playerTop) > 0) {
            scrollBy(playerSpeed);
            cursorY += playerSpeed;
        }

        if (anyMoving) {
            advanceHitAnim();
        }
    }
}

/**
 * Draws a temporary overlay message text.
 * @param centerY Y position of the first line
 */

private final void drawMessage(int centerY, int r, int g, int b) {
    screenGraphics = display.update();
    screenGraphics.setColor(r, g, b);
    font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
    screenGraphics.setFont(font);
    for (int i = 0; i < messageLines.length; i++) {
        screenGraphics.drawString(messageLines[i], 57, centerY + i * font.getHeight(),
                Graphics.TOP | Graphics.HCENTER);
    }
}

/** Displays a message announcing the current round. */
private final void setRoundMessage() {
    int lang = GameScreen2.settings[0] != 0 ? 2 : 0;
    String playerName = startSide == 0 ? redNames[lang] : yellowNames[lang];

    String[][] roundMessages = {
        {"Round No. " + (roundIndex + 1), playerName + "Starts !!!"},
        {"Kolo \u010d. " + (roundIndex + 1), playerName + "za\u010d\u00edn\u00e1"},
        {"Runde Nr. " + (roundIndex + 1), playerName + "startet!"},
        {"K\u00f6r sz\u00e1ma: " + (roundIndex + 1), playerName + "kezd!"}
    };
    messageTimer = 30;
    messageLines = roundMessages[lang];
}

/** Stores the thrown piece, updates the round score and sets up the next piece or round. */
private final void beginTurn() {
    byte startingPlayer;
    if (ThrowGame.roundsPlayed == 0) {
        startingPlayer = startSide;
    } else {
        // Turns alternate by the team of the piece just thrown, not by a counter.
        startingPlayer = piece.getColor() == 1 ? (byte)0 : (byte)1;

        if (piece.getColor() == side) {
        }
        if (!piece.out) {
            pieces[pieceCount++] = piece;
        }
    }

    // Walk backwards so that removePiece's left shift never skips the entry that moves into slot
    // i. Each removed piece of side adds 1 to score, and each removed piece of the other team
    // subtracts 1.
    for (int i = pieceCount - 1; i >= 0; i--) {
        if (pieces[i].out) {
            if (pieces[i].color == side) {
                score++;
            } else {
                score--;
            }
            removePiece(i);
        }
    }

    for (int k = 0; k < pieceCount; k++) {
        pieces[k].partner = null;
    }

    // A positive result credits side. Side 0 maps to the left row and side 1 to the right row; the
    // row not credited stays 0 for this round.
    int result = Placer.scoreMove(pieces, pieceCount, side, -1, true);
    System.out.println("getsc. OK");
    leftScores[roundIndex] = 0;
    rightScores[roundIndex] = 0;
    if (side == 0) {
        if (result > 0) {
            leftScores[roundIndex] = result;
        } else {
            rightScores[roundIndex] = -result;
        }
    } else if (result < 0) {
        leftScores[roundIndex] = -result;
    } else {
        rightScores[roundIndex] = result;
    }

    drawScores();
    hitting = false;

    // startRound increments ThrowGame.roundsPlayed once per throw. After the 12th throw has been scored, the
    // round ends here.
    if (ThrowGame.roundsPlayed < 12) {
        // When the next piece belongs to side, the turn is driven by updateCpuTurn, and
        // handleKey ignores the movement and fire keys.
        cpuTurn = startingPlayer == side;
        if (startingPlayer == side) {
            System.out.println("cpulo elott. OK");
            analyzeBoard();
            System.out.println("cpulo utan. OK");
            piece = new Piece(startingPlayer, 53, 102);
            piece.setPosX(piece.startX);
            piece.setPosY(128 - piece.startY);
            movePlayer(0);
            startRound();
            if (ThrowGame.roundsPlayed == 1) {
                setRoundMessage();
            }
            state = 0;
            targetX = analyzer.getCenter();
            chargeTarget = analyzer.getRow();
            shotTarget = analyzer.getAngle();
            // Clamp to the x range that movePlayer accepts in lane 0, which is 16 to 103. The CPU
            // in state 0 only advances by exact equality with targetX, and movePlayer refuses
            // out-of-range steps, so an unreachable target would stall the turn.
            if (targetX - laneOffsetX[0] < 3) {
                targetX = 3 + laneOffsetX[0];
            }
            if (targetX + 9 > 112) {
                targetX = 103;
            }
        } else {
            piece = new Piece(startingPlayer, 53, 102);
            piece.setPosX(piece.startX);
            piece.setPosY(128 - piece.startY);
            piecesMoving = false;
            startRound();
            if (ThrowGame.roundsPlayed == 1) {
                setRoundMessage();
            }
            state = 0;
        }
    } else {
        nextRound();
    }
}

/**
 * Removes a piece from the board array.
 * @param index index of the piece to remove
 */

private void removePiece(int index) {
    // Shifts later entries down so the stored order is kept, and clears the freed last slot.
    for (int i = index + 1; i < pieceCount; i++) {
        pieces[i - 1] = pieces[i];
    }
    pieces[pieceCount - 1] = null;
    pieceCount--;
}

/**
 * Instantiates a new Placer and calculates the shot targets.
 */

public void analyzeBoard() {
    roundNumber++;
    analyzer = new Placer(side, pieces, pieceCount, roundNumber, startSide != side);
    System.out.println("new ok. OK");
    analyzer.chooseMove();
    System.out.println("analize. OK");
}

/**
 * Adds a text floating message.
 */

private final void addMessage(String message, int posX, int posY) {
    messageTexts[messageCount] = message;
    // Offset by 4 to centre the label on the piece. Positions are board coordinates, so labels
    // scroll with the board.
    messageX[messageCount] = posX + 4;
    messageY[messageCount] = posY;
    messageCount++;
}

/** Draws all floating collision messages currently on screen. */
private final void drawMessages() {
    if (messageCount > 0) {
        font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
        screenGraphics.setFont(font);

        screenGraphics.setColor(255, 0, 0);
        for (int i = 0; i < messageCount; i++) {
            screenGraphics.drawString(messageTexts[i],
                messageX[i] - font.stringWidth(messageTexts[i]) / 2,
                ThrowGame.groundY - messageY[i],
                Graphics.BOTTOM | Graphics.LEFT);
            screenGraphics.drawRect(
                messageX[i] - font.stringWidth(messageTexts[i]) / 2 - 2,
                ThrowGame.groundY - messageY[i] - font.getHeight(),
                font.stringWidth(messageTexts[i]) + 4,
                font.getHeight());
        }
    }
}

/** Leaves the game screen. */
public void pause() {
    onBack();
    SWS.menu.endGame(true);
}

public void onBack() {}

public void onPause() {}

/** Converts the point balance into a match score between 0 and 1000. */
public int getScore() {
    int result;
    // Score balance multiplied by 220 plus removed-piece score multiplied by 60, clamped to
    // 0..1000. For side 0 with right 5, left 2 and score 1, the result is 720.
    if (side == 0) {
        result = (rightTotal - leftTotal) * 220 + score * 60;
    } else {
        result = (leftTotal - rightTotal) * 220 + score * 60;
    }
    if (result < 0) {
        result = 0;
    } else if (result > 1000) {
        result = 1000;
    }
    return result;
}

private Sprite aimAnim;
private int aimHeight;
private int aimWidth;
private Sprite shotAnim;
private int shotHeight;
private int shotWidth;
private int anchorX;
private int anchorY;
private int power;
private int shotX;
private int shotY;
private int shotPower = 0;

/**
 * Initialises the aiming animation at the given coordinates.
 * Resets the power meter to 0.
 * 
 * @param x horizontal coordinate of the piece
 * @param y vertical coordinate of the piece
 */

public void startAim(int x, int y) {
    anchorX = x - aimWidth / 2 + Assets.stoneSprite.getWidth() / 2;
    anchorY = y - aimHeight - 10;
    power = 0;
}

/**
 * Sets the current power level.
 * 
 * @param level power value
 */

public void setPower(int level) {
    power = level;
}

/** Draws the aiming animation and revealed portion based on the current power. */
public void drawAim() {
    Graphics g = display.update();
    aimAnim.draw(g, anchorX, anchorY, 1, 0);
    // Reveal grows from the bottom by power/20 of the height. With a height of 40 and power 10,
    // the bottom 20 pixels show.
    g.setClip(anchorX, anchorY + aimHeight - (power * aimHeight / 20), aimWidth,
            (power * aimHeight / 20));
    aimAnim.drawPart(g, anchorX, anchorY, 0, 0);
    g.setClip(0, 0, 128, 128);
}

/** Increases the aiming power by one step, up to the maximum. */
public void increasePower() {
    if (power < 20) setPower(power + 1);
}

/**
 * Initialises the shooting animation at the given coordinates.
 * Resets the shot power to -10.
 * 
 * @param x horizontal coordinate of the piece
 * @param y vertical coordinate of the piece
 */

public void setShotAnchor(int x, int y) {
    shotX = x - shotWidth / 2 + Assets.stoneSprite.getWidth() / 2;
    shotY = y - shotHeight - 10;
    shotPower = -10;
}

/**
 * Sets the current shot power level.
 * 
 * @param level signed power value; negative values extend left, positive right
 */

public void setShotPower(int level) {
    shotPower = level;
}

/** Draws the shooting animation and revealed portion based on the current power. */
public void drawShot() {
    Graphics g = display.update();
    shotAnim.draw(g, shotX, shotY, 1, 0);
    if (shotPower >= 0) {
        // The reveal grows from the centre toward the sign of shotPower. With a width of 40 and
        // power -5, it covers the 10 pixels left of centre.
        g.setClip(shotX + shotWidth / 2, shotY, (shotPower * shotWidth / 20),
                shotHeight);
    } else {
        g.setClip(shotX + shotWidth / 2 + (shotPower * shotWidth / 20), shotY,
                (-shotPower * shotWidth / 20), shotHeight);
    }
    shotAnim.drawPart(g, shotX, shotY, 0, 0);
    g.setClip(0, 0, 128, 128);
}

/** Increases the shot power by one step, up to the maximum. */
public void increaseShotPower() {
    if (shotPower < 10) setShotPower(shotPower + 1);
}

/**
 * Draws the heatmap banner showing all piece positions from the board.
 * 
 */

public void drawHeatmap() {
heatmapGraphics = heatmapImage.getGraphics();
heatmapGraphics.drawImage(Assets.mapImage, 0, 0, Graphics.TOP | Graphics.LEFT);
for (int i = 0; i < pieceCount; i++) {
if (pieces[i].getColor() == 1) {
heatmapGraphics.setColor(238, 191, 76);
} else {
heatmapGraphics.setColor(232, 63, 63);
}
// Five board units per map pixel, with the map's top row at board y 1058. Board (53, 1058) plots
// at (10, 0), and board y 863 maps to row 39.
heatmapGraphics.fillRect((pieces[i].getPosX() - 3) / 5, 39 - (pieces[i].getPosY() - 863) / 5, 2, 2);
}
}

/**
 * Redraws the score banner showing current round and total scores.
 */

private final void drawScores() {
rightTotal = 0;
leftTotal = 0;
bannerGraphics = bannerImage.getGraphics();
bannerGraphics.drawImage(Assets.overlayBackground, 0, 0, Graphics.TOP | Graphics.LEFT);
for (int i = 0; i <= roundIndex; i++) {
// One column per played round, 11 pixels apart.
Assets.digitSprites.draw(bannerGraphics, 22 + i * 11, 12, 0, leftScores[i]);
Assets.digitSprites.draw(bannerGraphics, 22 + i * 11, 24, 0, rightScores[i]);
leftTotal += leftScores[i];
rightTotal += rightScores[i];
}
// Totals are drawn as two digits, tens then units.
Assets.digitSprites.draw(bannerGraphics, 106, 12, 0, leftTotal / 10);
Assets.digitSprites.draw(bannerGraphics, 113, 12, 0, leftTotal % 10);
Assets.digitSprites.draw(bannerGraphics, 106, 24, 0, rightTotal / 10);
Assets.digitSprites.draw(bannerGraphics, 113, 24, 0, rightTotal % 10);
}

/**
 * Creates the score panel image, initially hidden below the screen.
 */

private final void createPanel() {
bannerImage = Image.createImage(128, 35);
panelY = 128;
panelDir = 0;
}

/**
 * Creates the heatmap banner image used to display piece heatmaps.
 */

private final void createBanner() {
heatmapImage = Image.createImage(Assets.mapImage.getWidth(), 39);
bannerY = -39;
}

/**
 * Per-frame update called by the game runner. Advances the current shot state,
 * steps the CPU player and animates banners and panels.
 */

public void tick() {
if (cpuTurn) {
updateCpuTurn();
}
switch (state) {
case 0:
stepCounter = 0;
if (moveDir != 0) {
movePlayer(moveDir);
}
break;
case 1:
stepCounter++;
// One power step every 2 ticks. Reaching 20 from 0 takes 40 ticks, after which the aim is fired
// automatically.
if (stepCounter == 2) {
increasePower();
stepCounter = 0;
}
if (power >= 20) {
piece.setPower(power);
setShotAnchor(piece.startX, piece.startY);
state = 2;
stepCounter = 0;
}
break;
case 2:
stepCounter++;
if (stepCounter == 2) {
increaseShotPower();
stepCounter = 0;
}
// Shot power runs from -10 to 10 in 20 steps. At the maximum the piece is released without input.
if (shotPower == 10) {
piece.setSpin(shotPower);
piece.registerHit(0);
piece.launch();
state = 3;
stepCounter = 0;
}
break;
case 3:
frame++;
phase = frame / 3;
if (phase > 3) {
phase = 3;
}
// Lane advances every 3 frames: frames 1-2 use lane 0, 3-5 lane 1, 6-8 lane 2, and lane 3 from
// frame 9 on.
selectLane(phase);
break;
case 4:
// Same edge limits as the CPU steering, so the sweeper cannot leave the track.
if ((sweeperSpeed < 0 && sweeperX + 6 >= 5) || (sweeperSpeed > 0 && sweeperX + sweeperWidth - 7 <= 110)) {
sweeperX += sweeperSpeed;
sweepX += sweeperSpeed;
}
blinkCounter++;
if (blinkCounter == blinkLimit) {
// Toggles between 0 and 2. Added to sweeperFrame (0 or 1), this selects one of four sweeper frames.
blinkPhase = 2 - blinkPhase;
blinkCounter = 0;
// Cast binds before the multiply, so the integer energy is scaled. Energy 0 gives 12, energy 10602
// gives 6. A result of 12 is swapped for -1, which the counter never equals, so the sweeper frame
// stops alternating once the piece has no energy.
blinkLimit = 12 - (int)piece.computeEnergy() * 6 / 10602;
if (blinkLimit == 12) {
blinkLimit = -1;
}
}
updatePieces();
break;
case 6:
pauseTimer--;
if (pauseTimer == 0) {
beginTurn();
}
break;
}
// The heatmap slides 3 pixels per tick, so it takes 13 ticks to go from -39 to 0.
bannerY += bannerDir * 3;
if (bannerDir == 1 && bannerY >= 0) {
bannerDir = 0;
bannerY = 0;
}
if (bannerDir == -1 && bannerY <= -39) {
bannerDir = 0;
bannerY = -39;
}
panelY += panelDir * 3;
// The panel rises to 93 (128 minus its 35-pixel height), holds for 35 ticks, then slides back
// down.
if (panelDir == -1 && panelY <= 93) {
panelY = 93;
panelDir = 0;
panelDelay = 35;
}
if (panelDir == 1 && panelY >= 128) {
panelY = 128;
panelDir = 0;
}
if (panelDir == 0 && panelY < 128) {
panelDelay--;
if (panelDelay == 0) {
panelDir = 1;
}
}
if (messageTimer > 0 && messageTimer < 100) {
messageTimer--;
}
}

/** Drives the CPU player's delivery towards the analyzer's targets. */
private final void updateCpuTurn() {
switch (state) {
case 0:
if (piece.getPosX() != targetX) {
if (piece.getPosX() < targetX) {
movePlayer(1);
} else {
movePlayer(-1);
}
} else {
startAim(piece.startX, piece.startY);
state = 1;
}
break;
case 1:
if (power == chargeTarget) {
piece.setPower(chargeTarget);
System.gc();
setShotAnchor(piece.startX, piece.startY);
state = 2;
}
break;
case 2:
if (shotPower == shotTarget) {
piece.setSpin(shotTarget);
System.gc();
piece.registerHit(0);
piece.launch();
state = 3;
}
break;
case 3:
// The CPU ends the delivery before the piece reaches board y 285 (less ThrowGame.paddingBottom), or before
// the next step would carry it past 285. Either way it avoids the fault raised in selectLane.
if (piece.getPosY() < 285 - ThrowGame.paddingBottom && piece.getPosY() + piece.getDy() < 285) {
break;
}
placeSweeper(true);
state = 4;
targetIndex = 0;
aiTicks = 3;
aiMode = 0;
reachedEnd = false;
break;
case 4:
updateAi();
break;
}
}

private boolean steerRight() {
// Returns false once the sweeper is 4 to 9 pixels right of the piece centre. At the right edge it
// steps left instead.
if (deltaX >= 4 && deltaX <= 9) {
return false;
}
if (deltaX < 4 && sweeperX + sweeperWidth - 7 <= 110) {
sweepX += 2;
sweeperX += 2;
} else {
sweepX -= 2;
sweeperX -= 2;
}
return true;
}

/**
 * Mirror of steerRight: in position at 4 to 9 pixels left of the centre.
 */
private boolean steerLeft() {
if (deltaX <= -4 && deltaX >= -9) {
return false;
}
if (deltaX > -4 && sweeperX + 6 >= 5) {
sweepX -= 2;
sweeperX -= 2;
} else {
sweepX += 2;
sweeperX += 2;
}
return true;
}

private void updateAi() {
// Obstacles already behind the piece (negative distance) are skipped, and each new target restores
// three hits.
if (targetIndex <= ThrowGame.lastIndex) {
distance = Placer.pieces[targetIndex].getPosY() - piece.getPosY();
while (distance < 0 && targetIndex <= ThrowGame.lastIndex) {
targetIndex++;
aiTicks = 3;
if (targetIndex <= ThrowGame.lastIndex) {
distance = Placer.pieces[targetIndex].getPosY() - piece.getPosY();
}
}
// Within 90 units ahead and 18 units sideways, sweep on the same side of the piece as its offset
// from the obstacle.
if (targetIndex <= ThrowGame.lastIndex && distance < 90) {
angleDiff = piece.getPosX() - Placer.pieces[targetIndex].getPosX();
if (angleDiff <= 18 && angleDiff >= 0) {
aiMode = 5;
}
if (angleDiff >= -18 && angleDiff < 0) {
aiMode = 3;
}
}
} else if (piece.getPosY() >= 863 && !reachedEnd) {
if (leftHits == rightHits) {
aiMode = 1;
aiTicks = 3;
} else if (leftHits < rightHits) {
aiMode = 3;
aiTicks = 3;
} else if (leftHits > rightHits) {
aiMode = 5;
aiTicks = 3;
}
reachedEnd = true;
}
playerCenterX = piece.getPosX() + 4;
deltaX = sweepX - playerCenterX;
switch (aiMode) {
case 0:
// Follow the piece centre with a 3-pixel dead zone, staying inside the track edges.
if (Math.abs(deltaX) > 3) {
if (sweepX > playerCenterX) {
if (sweeperX + 6 >= 5) {
sweepX -= 2;
sweeperX -= 2;
}
} else if (sweeperX + sweeperWidth - 7 <= 110) {
sweepX += 2;
sweeperX += 2;
}
}
break;
case 1:
// Moves left in 3-pixel steps and right in 2-pixel steps. Once centred, it hits while hits remain.
if (Math.abs(deltaX) > 3) {
if (sweepX > playerCenterX) {
if (sweeperX + 6 >= 5) {
sweepX -= 3;
sweeperX -= 3;
}
} else if (sweeperX + sweeperWidth - 7 <= 110) {
sweepX += 2;
sweeperX += 2;
}
} else if (aiTicks > 0 && !hitting) {
flagHit();
aiTicks--;
}
break;
case 3:
if (!steerLeft() && !hitting && aiTicks > 0) {
flagHit();
aiTicks--;
leftHits++;
}
if (aiTicks == 0) {
aiMode = 0;
}
break;
case 5:
if (!steerRight() && !hitting && aiTicks > 0) {
flagHit();
aiTicks--;
rightHits++;
}
if (aiTicks == 0) {
aiMode = 0;
}
break;
}
}
}
