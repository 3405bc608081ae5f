/*
 * Runs the title-screen side of the game: a scrolling snowy backdrop with menus, story pages, a
 * loading bar, a score screen and high-score tables, plus music control and saved settings. The
 * constructor reads the text and command tables from a resource, then loads settings and scores
 * from the record store. tick advances the backdrop and the name-entry blink and watches
 * background loading, render draws whichever view gameState selects, and handleKey changes that
 * state. Menu rows carry command strings that runCommand carries out, such as opening submenus,
 * starting levels or exiting. Loading runs on a low-priority thread; tick sees it finish and
 * either builds the level screen or returns to the menu.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

/**
 * Most state is static, so the level screens and the static drawDialog share settings, level,
 * currentScreen and the text tables with this menu screen.
 */
public class GameScreen2 extends BaseScreen {

	/**
	 * Short interface strings indexed [label][language], where the language is settings[0];
	 * drawDialog also reads index language + 2 for a second line.
	 */
	public static String[][] hudLabels = null; 

	/**
	 * Menu tables indexed [textRow][row][column], with textRow = language * 10 + menu number.
	 * Column 0 is the label; a setting row then lists its option strings and ends with the number
	 * of the settings slot it edits.
	 */
	public static String[][][] levelTexts = null;

	/**
	 * Used for menus, labels and score lists.
	 */
	public static final Font largeFont = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_MEDIUM);

	/**
	 * Used only for story page lines.
	 */
	private static final Font smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);

	/**
	 * Story lines that fit between y = 50 and the bottom label, in small-font rows.
	 */
	private static final int linesPerPage = (158 - largeFont.getHeight()) / smallFont.getHeight();

	/**
	 * High-score rows that fit once the title, a blank row, two arrows and a bottom label are
	 * taken out. With a 16-pixel font and 8-pixel arrows: (158 - 32 - 16 - 2) / 16 = 6 rows.
	 */
	private static final int visibleRows = (158 - 2 * largeFont.getHeight() - 2 * ResourceLoader.arrowSprite.getHeight() - 2) / largeFont.getHeight();


	/**
	 * One command string per menu row, indexed [menu number][row]: a letter followed by an
	 * optional integer argument.
	 */
	public static String[][] commands = null;


	//Ez tartalmazza, hogy menukivalasztaskor  melyik beallitasrol, hanyas ertekre valtson
	public static byte[][][] settingUpdates = null;

	//Ez maggaja a story-kat
	public static String[][] pageTexts = null;

	/**
	 * Kept in step by startMenuMusic and stopMenuMusic; tick restarts the music while it is set
	 * but the player has stopped.
	 */
	public static boolean showIntro = true;

	public static boolean menuMusicPlaying = false;

	public Graphics graphics;

	/**
	 * Backdrop offset in 1/1024-pixel units; the whole-pixel value is scrollX >> 10.
	 */
	private int scrollX;

	private int lastScrollX;

	/**
	 * +1 or -1; tick flips it at either end so the backdrop pans back and forth.
	 */
	private int scrollStep;

	private SnowField snow;

	public static boolean sfxEnabled = true;

	/*
	 *  BEALLITASOK - Ezeket a recordstoreban kell eltarolni
	 */

	public static byte gameState;

	/**
	 * Persisted settings. The code reads 0 as the language, 1 as the game mode (0, 1 or 2), 3 as
	 * the sound-effect mode, 5 as the level for mode 1, 6 as music on when 1, 7 as the player icon
	 * plus one, and 8 as story alignment.
	 */
	public static int[] settings = new int[10];


	public static int languageIndex;

	public static String[] currentLabels;

	public static int[] labelWidths = new int[2];

	public static int maxLabelWidth;

	public static Font currentFont;

	/**
	 * Row of levelTexts for the open menu; survives between calls because the level flow returns
	 * to it.
	 */
	private static int textRow;

	/**
	 * Selected row in the open menu; endGame sets it to 1 so that tick later opens the score
	 * screen.
	 */
	private static int textIndex;

	/**
	 * Settings slot read from the last column of the current row by readIntField.
	 */
	private static int settingSlot;

	private static int drawX;

	private static int drawY;

	private int rowIndex;

	public int iconIndex;

	public int cursorX;

	public int currentTextRow;



	public int selectedRow;

	public int rowY;
	
	/**
	 * 1-based place from insertHighScore; values above 10 hide the rank line, and drawScore sets
	 * 100 for campaign levels below 5.
	 */
	public int rank;

	public String displayText;




	/**
	 * Five score tables of ten entries each, kept sorted highest first by insertHighScore and
	 * saved as record 2.
	 */
	private static String[][] highScoreNames = new String[5][10];

	private static int[][] highScoreIcons = new int[5][10];

	private static int[][] highScores = new int[5][10];


	private int scrollOffset;


	public String titleText;

	private int entryIndex;

	private int tableIndex;


	private int firstEntry;

	/**
	 * Half the height difference between the large font and the icon, used to center icons on a
	 * text row; a 16-pixel font with 10-pixel icons gives 3.
	 */
	private static final int iconOffsetY = (Math.abs(largeFont.getHeight() - ResourceLoader.iconSprite.getHeight()) >>1);

	private static Font scoreFont;

	private int pageIndex;

	private int pageOffset;

	private byte storyFlag;

	private int storyLine;

	/**
	 * Stack of (textRow, textIndex) pairs pushed by the M command and popped by Back and the L
	 * command; holds ten entries.
	 */
	private int[] historyRows = new int[10];

	private int[] historyCols = new int[10];

	private int historyDepth;

	public static BaseScreen currentScreen;

	public int score;

	public static int level;

	public Thread loaderThread;

	public static boolean inGame = false;

	public static boolean paused = false;

	public int gameAction;

	private boolean nameEntryActive = false;

	/**
	 * Edited by handleNameKey and saved together with the settings.
	 */
	public static StringBuffer playerName = new StringBuffer("PLAYER");

	/**
	 * False while a multi-tap letter is still pending; tick sets it true once blinkTimer runs out.
	 */
	private boolean nameCursorVisible = true;

	private int lastKeyGroup;

	private int lastKeyCharIndex;

	/**
	 * Letter groups for keys 2 through 9, in key order.
	 */
	private final String[] keyLetters = {
		"ABC", "DEF", "GHI", "JKL", "MNO", "PQRS", "TUV", "WXYZ"
	};

	public int blinkTimer;

	public int blinkPhase;

	public boolean blinkOn;

	/**
	 * Shared scratch objects for reading and writing the two settings records.
	 */
	public static RecordStore recordStore;

	public static ByteArrayInputStream recordInput;

	public static ByteArrayOutputStream recordBuffer;

	public static DataInputStream recordDataIn;

	public static DataOutputStream recordDataOut;

	public static byte[] recordBytes = null;
	

	/**
	 * Parses the packed resource: one byte count, then for each entry a byte count of rows, each
	 * row a byte count followed by that many UTF strings. Counts are signed bytes, so a list holds
	 * at most 127 items. Any failure is swallowed and leaves the later tables null.
	 */
	private static final void loadData()
	{
		DataInputStream dataInput;
		ByteArrayInputStream byteStream;		
		byte[] bytes;
		int i, parseIdx, charArrIdx;
		int maxEntries, maxLen;
		short maxCommCount, rowLen;

		try {
			ResourceReader.open("/sz");
			bytes = ResourceReader.readBytes();
			byteStream = new ByteArrayInputStream(bytes);
			dataInput = new DataInputStream(byteStream);

			maxEntries = dataInput.readByte();
			levelTexts = new String[maxEntries][][];

			for (parseIdx = 0; parseIdx < maxEntries; parseIdx++) {
				rowLen = dataInput.readByte();
				levelTexts[parseIdx] = new String[rowLen][];				

				for (charArrIdx = 0; charArrIdx < rowLen; charArrIdx++) {
					maxLen = dataInput.readByte();
					levelTexts[parseIdx][charArrIdx] = new String[maxLen];					

					for (i = 0; i < maxLen; i++) {
						levelTexts[parseIdx][charArrIdx][i] = dataInput.readUTF();
					}
				}
			}
			
			//Beallitasok beolvasasa
			maxEntries = dataInput.readByte();			
			// Same nesting as levelTexts, but the leaves are bytes holding (slot, value) pairs
			// that runCommand writes into settings.
			settingUpdates = new byte[maxEntries][][];

			for (parseIdx = 0; parseIdx < maxEntries; parseIdx++) {
				rowLen = dataInput.readByte();
				settingUpdates[parseIdx] = new byte[rowLen][];

				for (int settingRowIndex = 0; settingRowIndex < rowLen; settingRowIndex++) {
					maxLen = dataInput.readByte();
					settingUpdates[parseIdx][settingRowIndex] = new byte[maxLen];

					for (int byteIndex = 0; byteIndex < maxLen; byteIndex++) {
						settingUpdates[parseIdx][settingRowIndex][byteIndex] = dataInput.readByte();
					}
				}
			}
			
			// Three more string tables follow, read the same way. After all three passes, commands
			// holds the first table, pageTexts the second and hudLabels the third, because each
			// later pass overwrites.
			for(i=0;i<3;i++)
			{
				maxCommCount=dataInput.readByte();

				String[][] table=new String[maxCommCount][];

				for(rowLen=0;rowLen<maxCommCount;rowLen++)
				{
					maxLen=dataInput.readByte();

					table[rowLen]=new String[maxLen];

					for(charArrIdx=0;charArrIdx<maxLen;charArrIdx++)
					{

						table[rowLen][charArrIdx]=dataInput.readUTF();
					}
				}

				switch(i)
				{
				case 0:
					commands=table;
				case 1:
					pageTexts=table;
				case 2:
					hudLabels=table;
				}
				table=null;
			}
			dataInput = null;
			byteStream = null;
			bytes = null;
			// The source bytes are dropped before the collection so that only the parsed tables
			// stay in memory.
			System.gc();
			ResourceReader.close();
		} catch(Exception e) {
		}
	}

	/**
	 * Starts level music only when settings[6] is 1. A loop count of -1 repeats it without end,
	 * and a failure there is ignored so that playback still starts.
	 */
	public static void playGameMusic() {

		System.out.println("startGameMusic");
		if(settings[6]==1)
		{
			try
			{
				ResourceLoader.gameMusic.prefetch();
				try
				{
					ResourceLoader.gameMusic.setLoopCount(-1);
				} catch(Exception e){}
				ResourceLoader.gameMusic.start();
			}catch(Exception e)
			{	
				e.printStackTrace();
			}
			System.out.println("ok4");
		}
	}

	/**
	 * Always stops and releases the player whatever the music setting, so turning music off
	 * mid-game does not leave it running.
	 */
	public static void stopGameMusic() {
		System.out.println("stopGameMusic");

		try {
			ResourceLoader.gameMusic.stop();
			ResourceLoader.gameMusic.deallocate();
		}catch(Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Each step has its own try block, so a failed prefetch or loop setting does not prevent the
	 * start attempt. The flag is set even if start fails, which lets tick retry.
	 */
	public static void startMenuMusic()
	{
		System.out.println("startMenuMusic");
		if(settings[6]==1)
		{
			try
			{
				ResourceLoader.menuMusic.prefetch();
			} catch(Exception e)
			{
				e.printStackTrace();
			} 
			try
			{
				ResourceLoader.menuMusic.setLoopCount(-1);
			} catch(Exception e) {}

			try
			{
				ResourceLoader.menuMusic.start();
			} catch (Exception e) {
				System.out.println("Gaz a startmusiccal. :(");
				e.printStackTrace();
			}
			menuMusicPlaying=true;
		}

	}

	public static void stopMenuMusic()
	{
		System.out.println("stopMenuMusic");
		try{
			ResourceLoader.menuMusic.stop();
			ResourceLoader.menuMusic.deallocate();
		} catch(Exception e) {
			e.printStackTrace();
		}
		menuMusicPlaying = false;
	}

	/**
	 * True for mode 2, the mode that starts a level directly from the menu.
	 */
	public static boolean isSpecialMode() {
		return (settings[1] == 2);
	}

	/**
	 * Called once per frame. The step of 1419 moves the backdrop about 1.39 pixels a tick: after
	 * three ticks scrollX is 4257, which is pixel 4. Past the right limit, background width minus
	 * 208, the position is clamped and the direction reversed.
	 */
	public synchronized void tick() {
		scrollX = scrollX + scrollStep * 1419;
		int i = scrollX >> 10;
		if (i > ResourceLoader.lowerBackground.getWidth() - 208) {
			scrollX = ResourceLoader.lowerBackground.getWidth() - 208 << 10;
			scrollStep = -1;
		}

		if (scrollX < 0) {
			scrollX = 0;
			scrollStep = 1;
		}

		// The snow is moved only by the whole-pixel change, so fractional steps are not lost.
		snow.scroll((scrollX >> 10) - (lastScrollX >> 10));
		lastScrollX = scrollX;
		// blinkTimer counts down the time a pending letter can still be cycled. blinkPhase flips
		// blinkOn every fifth tick, 4 down to 0 and then a reset, which blinks the cursor.
		if (nameEntryActive) {
			if (blinkTimer > 0) {
				--blinkTimer;
			} else {
				nameCursorVisible = true;
			}
			if (blinkPhase > 0) {
				--blinkPhase;
			} else {
				blinkPhase = 4;
				blinkOn = (!blinkOn);
			}
		}

		// Menu music is stopped as soon as it is seen playing during loading.
		if ((gameState == 4) && (ResourceLoader.menuMusic.getState() == Player.STARTED)) {
			stopMenuMusic();
		}
		// loadId 4 or below means a level was being loaded, so the game starts. Higher ids are the
		// return trip to the menu, which goes to the score screen when mode is below 2 and endGame
		// set textIndex to 1.
		if ((gameState == 4) && (ResourceLoader.loadedSteps >= ResourceLoader.totalSteps)) {
			display.repaint();
			if (ResourceLoader.loadId <= 4) {
				gameState = 3;
				startGame();
			} else {
				// 111 matches no render or key case, so nothing draws or reacts while the loader
				// thread is joined.
				gameState = 111;
				currentScreen = null;
				System.gc();
				try {
					loaderThread.join();
				} catch (Exception e) {}

				loaderThread = null;
				System.gc();
				startMenuMusic();
				if ((settings[1] < 2) && (textIndex == 1))
					gameState = 5;
				else {
					gameState = 0;
				}
			}
		}
		// Restarts menu music that stopped by itself, but not while loading, in game or paused.
		if ((menuMusicPlaying) && (ResourceLoader.menuMusic.getState() != Player.STARTED) && (gameState != 4) && (gameState != 3) && (!paused))
		{
			startMenuMusic();
		}
	}

	/**
	 * Sound-effect mode 1 turns effects on and 3 turns them off. Any other value, such as the
	 * random mode 2 resolved in startGame, leaves sfxEnabled as it is.
	 */
	public void updateSoundSetting()
	{
		if(settings[3]==1)
		{
			sfxEnabled=true;
		} else if(settings[3]==3)
		{
			sfxEnabled=false;
		}

	}	


	public GameScreen2(Display2 display)
	{
		super(display);

		// The tables must exist before init, because the menu drawing and key handling index them
		// right away.
		loadData();
		init();
	}

	private void drawText(String text, int posX, int posY, int anchor)
	{
		graphics.drawString(text, posX, posY, anchor);
	}

	private void setDrawColor(int red, int green, int blue)
	{
		graphics.setColor(red, green, blue);
	}

	private void setDrawFont(Font font)
	{
		graphics.setFont(font);
	}

	/**
	 * loadSettings has to run before textRow is set, since the root menu row is language * 10 and
	 * the language comes from the saved settings.
	 */
	private final void init() {
		gameState = 0;


		historyDepth = 0;
		textIndex=0;
		textRow = 0;

		loadSettings();


		textRow = settings[0] * 10;

		paused = false;


		snow = new SnowField(10,8, 0, 0, 208, 208);


		scrollX = 0;
		scrollStep = 1;
		lastScrollX = 0;

		startMenuMusic();
	}

	/**
	 * The upper background is drawn at y = 0 and the lower one at y equal to its own height.
	 * Everything below twice that height is filled white to the 208-pixel bottom; the snow and the
	 * title are drawn over the backdrop before the state's view.
	 */
	public final void render() {
		graphics = display.update();
		graphics.drawImage(ResourceLoader.upperBackground, -(scrollX >> 10), 0, 0);
		graphics.drawImage(ResourceLoader.lowerBackground, -(scrollX >> 10), ResourceLoader.lowerBackground.getHeight(), 0);

		setDrawColor(255, 255, 255);

		graphics.fillRect(0, ResourceLoader.lowerBackground.getHeight() * 2, 208, 208 - ResourceLoader.lowerBackground.getHeight() * 2 + 1);

		snow.render(graphics);
		graphics.drawImage(ResourceLoader.titleImage, (208 - ResourceLoader.titleImage.getWidth()) / 2, 15, 0);

		switch (gameState) {
		case 0:
			drawMenu();
			break;
		case 1:
			drawStory();
			break;
		case 4:
			drawLoading();
			break;
		case 5:
			drawScore();
			break;
		case 6:
			drawHighScores();
			break;

		}

	}

	/**
	 * Draws a centered two-line box in the current language. The label pair is chosen by mode,
	 * replaced by the unfinished set while currentScreen has not finished, and level 3 always uses
	 * set 12. The box is 140/128 of the wider line, so a 100-pixel line gives a 109-pixel box.
	 */
	public static void drawDialog(Graphics graphics)
	{
		currentFont = largeFont;
		languageIndex = settings[0];

		if (!isSpecialMode())
		{
			currentLabels = hudLabels[12];
		} else {
			currentLabels = hudLabels[13];
		}

		if (!currentScreen.finished) {
			currentLabels = hudLabels[14];
		}

		if (level == 3) {
			currentLabels = hudLabels[12];
		}

		labelWidths[0] = currentFont.stringWidth(currentLabels[languageIndex]);

		labelWidths[1] = currentFont.stringWidth(currentLabels[languageIndex + 2]);

		if (labelWidths[0] > labelWidths[1]) {
			maxLabelWidth = labelWidths[0];
		} else {
			maxLabelWidth = labelWidths[1];
		}

		drawY = (208 - 3 * currentFont.getHeight()) / 2;

		drawX = (208 - maxLabelWidth * 140 / 128) / 2;

		graphics.setColor(255, 255, 255);

		graphics.fillRect(drawX, drawY - 5, maxLabelWidth * 140 / 128, currentFont.getHeight() * 2 + 10);

		graphics.setColor(25, 87, 171);

		graphics.drawRect(drawX, drawY - 5, maxLabelWidth * 140 / 128, currentFont.getHeight() * 2 + 10);


		graphics.setFont(currentFont);

		drawX = (208 - labelWidths[0]) / 2;


		graphics.drawString(currentLabels[languageIndex], drawX, drawY, Graphics.TOP | Graphics.LEFT);

		drawY += currentFont.getHeight();


		drawX = (208 - labelWidths[1]) / 2;

		graphics.drawString(currentLabels[languageIndex + 2], drawX, drawY, Graphics.TOP | Graphics.LEFT);
	}

	/**
	 * The bar grows up to 69 pixels in proportion to loadedSteps / totalSteps; the check for
	 * totalSteps above 0 avoids dividing by zero before the loader has set it.
	 */
	private synchronized void drawLoading() {
		setDrawColor(23, 70, 141);

		if (ResourceLoader.totalSteps > 0) {
			graphics.fillRect(69, 105, 69 * ResourceLoader.loadedSteps / ResourceLoader.totalSteps, 10);
		}

		setDrawColor(0, 0, 0);

		graphics.drawRect(68, 105, 69, 10);

		setDrawColor(40, 95, 178);


		setDrawFont(largeFont);

		drawText(hudLabels[4][settings[0]], 103, 104 - largeFont.getHeight(), Graphics.TOP | Graphics.HCENTER);
	}

	/**
	 * Parses the last column of a menu row as an int. It returns -1 when that column is not a
	 * number, so the row is then treated as a plain label.
	 */
	private final int readIntField(int section, int index) {
		int value = -1;

		try {
			value = Integer.parseInt(levelTexts[section][index][(levelTexts[section][index].length - 1)]);
		}
		catch (Exception e) {}

		return value;
	}

	/**
	 * Lays out each row of the open menu from y = 50, one large-font line per row, with a double
	 * box around the selected row.
	 */
	private final void drawMenu() {

		setDrawColor(40, 95, 178);



		setDrawFont(largeFont);

		currentTextRow=textRow;
		selectedRow=textIndex;

		rowIndex = 0;

		drawY = 50;

		while (rowIndex < levelTexts[currentTextRow].length) {
			if (selectedRow == rowIndex) {
				setDrawColor(88, 147, 213);

				graphics.drawRect(0, drawY - 1, 207, largeFont.getHeight());
				graphics.drawRect(1, drawY, 205, largeFont.getHeight() - 2);

				setDrawColor(40, 95, 178);
			}

			// drawX starts as 208 minus the label width, then the value, icon or name width is
			// taken off, and the result is halved so the whole row is centered. A 60-pixel label
			// with a 40-pixel value gives (208 - 100) / 2 = 54.
			drawX = (208 - largeFont.stringWidth(levelTexts[currentTextRow][rowIndex][0]));

			if ((levelTexts[currentTextRow][rowIndex].length > 1) && ((settingSlot = readIntField(currentTextRow, rowIndex)) >= 0)) {
				// Options that begin with "II" stand for icons; the digits after those two
				// characters give the sprite frame of the chosen option.
				if (levelTexts[currentTextRow][rowIndex][1].startsWith("II")){
					try {
						iconIndex = Integer.parseInt(levelTexts[currentTextRow][rowIndex][settings[settingSlot]].substring(2));
					}
					catch(Exception e) {}
				} else {
					iconIndex = -1;
				}

				if (iconIndex == -1) {
					drawX -= largeFont.stringWidth(levelTexts[currentTextRow][rowIndex][settings[settingSlot]]);
				}
				else {
					drawX -= ResourceLoader.iconSprite.getWidth();
				}
			}

			// Rows whose command is W show the player name after the label and act as the name
			// field.
			if (commands[currentTextRow % 10][rowIndex].compareTo("W") == 0) {
				drawX -= largeFont.stringWidth(playerName.toString());
			}

			drawX >>= 1;
			rowY = drawY;

			drawText(levelTexts[currentTextRow][rowIndex][0], drawX, drawY, Graphics.TOP | Graphics.LEFT);

			if(levelTexts[currentTextRow][rowIndex].length>1)
			{
				if (iconIndex == -1)
				{
					drawText(levelTexts[currentTextRow][rowIndex][settings[settingSlot]], drawX + largeFont.stringWidth(levelTexts[currentTextRow][rowIndex][0]), drawY, Graphics.TOP | Graphics.LEFT);
				} else {
					ResourceLoader.iconSprite.draw(graphics, drawX + largeFont.stringWidth(levelTexts[currentTextRow][rowIndex][0]), drawY + 3, 0, iconIndex);
				}

			}

			if (commands[currentTextRow % 10][rowIndex].compareTo("W") == 0)
			{
				cursorX = drawX + largeFont.stringWidth(levelTexts[currentTextRow][rowIndex][0]);


				drawText(playerName.toString(), cursorX, drawY, Graphics.TOP | Graphics.LEFT);

				cursorX += largeFont.stringWidth(playerName.toString());

				// While a letter is pending, the underline moves back one letter width so that it
				// sits under that letter.
				if (!nameCursorVisible)
				{
					cursorX -= largeFont.stringWidth("A");
				}

				if ((nameEntryActive) && (blinkOn))
				{

					setDrawColor(23, 70, 141);

					graphics.fillRect(cursorX, drawY + largeFont.getHeight() - 5, largeFont.stringWidth("A"), 2);

					setDrawColor(40, 95, 178);
				}
			}
			rowIndex++;

			drawY += largeFont.getHeight();
		}

		setDrawColor(23, 70, 141);

		// Bottom-left hint: a name-field hint that differs while editing, one for plain command
		// rows, and another for setting rows. The bottom-right label appears while editing or when
		// a parent menu exists to go back to.
		if (commands[currentTextRow % 10][selectedRow].compareTo("W") == 0)
		{
			if (nameEntryActive)
			{
				drawText(hudLabels[5][settings[0]], 5, 208 - largeFont.getHeight(), Graphics.TOP | Graphics.LEFT);
			}
			else
			{
				drawText(hudLabels[3][settings[0]], 5, 208 - largeFont.getHeight(), Graphics.TOP | Graphics.LEFT);
			}
		} else if (levelTexts[currentTextRow][selectedRow].length == 1) {
			drawText(hudLabels[2][settings[0]], 5, 208 - largeFont.getHeight(), Graphics.TOP | Graphics.LEFT);
		} else {
			drawText(hudLabels[3][settings[0]], 5, 208 - largeFont.getHeight(), Graphics.TOP | Graphics.LEFT);
		}

		if (nameEntryActive) {
			drawText(hudLabels[6][settings[0]], (208 - 5 - largeFont.stringWidth(hudLabels[6][settings[0]])), 208 - largeFont.getHeight(), Graphics.TOP | Graphics.LEFT);
		}
		else if (historyDepth > 0) {
			drawText(hudLabels[0][settings[0]], (208 - 5 - largeFont.stringWidth(hudLabels[0][settings[0]])), 208 - largeFont.getHeight(), Graphics.TOP | Graphics.LEFT);
		}
	}

	/**
	 * Shows the player icon and name, the running score unless this is the first campaign level,
	 * and for campaign levels 1 to 4 the name of the next level from menu 2 of the current
	 * language.
	 */
	private final void drawScore()
	{
		setDrawColor(40, 95, 178);

		setDrawFont(largeFont);

		drawY = 50 + 2 * largeFont.getHeight();

		if (settings[1] == 0) {
			drawY -= 2 * largeFont.getHeight();
		}

		drawX = (208 - largeFont.stringWidth(playerName.toString()) - ResourceLoader.iconSprite.getWidth() - 5) / 2;

		ResourceLoader.iconSprite.draw(graphics, drawX, drawY, 0, settings[7]-1);

		drawX += ResourceLoader.iconSprite.getWidth() + 5;

		drawText(playerName.toString(), drawX, drawY, Graphics.TOP | Graphics.LEFT);

		if ((settings[1] != 0) || (level > 1)) {
			drawY += largeFont.getHeight();

			displayText = "" + score;

			drawX = (208 - largeFont.stringWidth(displayText)) / 2;

			drawText(displayText, drawX, drawY, Graphics.TOP | Graphics.LEFT);
		}

		if ((settings[1] == 0) && (level <= 4)) {
			drawY += 3 * largeFont.getHeight() / 2;

			displayText = hudLabels[9][settings[0]] + ":";

			setDrawColor(23, 70, 141);

			drawX = (208 - largeFont.stringWidth(displayText)) / 2;

			drawText(displayText, drawX, drawY, Graphics.TOP | Graphics.LEFT);

			drawY += largeFont.getHeight();

			displayText = levelTexts[settings[0] * 10 + 2][level - 1][0];

			drawX = (208-largeFont.stringWidth(displayText)) / 2;

			drawText(displayText, drawX, drawY, Graphics.TOP | Graphics.LEFT);

			setDrawColor(40, 95, 178);

			// Stops the high-score rank line from showing between campaign levels.
			rank = 100;
		}

		drawY += largeFont.getHeight();

		if (rank <= 10) {
			drawX = (208 - largeFont.stringWidth("" + rank + ". " + hudLabels[8][settings[0]])) / 2;

			drawText("" + rank + ". " + hudLabels[8][settings[0]], drawX, drawY, Graphics.TOP | Graphics.LEFT);
		}

		setDrawColor(23, 70, 141);

		if ((settings[1] == 0) && (level <= 4)) {
			drawText(hudLabels[7][settings[0]], 208 - largeFont.stringWidth(hudLabels[7][settings[0]]) - 5, 208 - largeFont.getHeight(), Graphics.TOP | Graphics.LEFT);

			drawText(hudLabels[1][settings[0]], 5, 208 - largeFont.getHeight(), Graphics.TOP | Graphics.LEFT);
		}
		else {
			drawText(hudLabels[5][settings[0]], 5, 208 - largeFont.getHeight(), Graphics.TOP | Graphics.LEFT);
		}
	}

	/**
	 * Walks up from the last slot, moving each entry that is less than or equal to value down one
	 * place, then writes value into the freed slot. Scores [500, 465, ...] with value 470 stop at
	 * 500, store at index 1 and return 2. A value below every entry returns 11 and is not stored;
	 * ties rank above older equal entries.
	 */
	private int insertHighScore(int table, String name, int icon, int value) {
		int pos = 9;

		while ((pos >= 0) && (highScores[table][pos] <= value)) {
			if (pos < 9) {
				highScores[table][(pos + 1)] = highScores[table][pos];
				highScoreIcons[table][(pos + 1)] = highScoreIcons[table][pos];
				highScoreNames[table][(pos + 1)] = highScoreNames[table][pos];
			}

			pos--;
		}

		if (++pos < 10) {
			highScores[table][pos] = value;

			highScoreIcons[table][pos] = icon;

			highScoreNames[table][pos] = name;
		}

		return pos + 1;
	}

	/**
	 * The title comes from the menu row that opened the table, so textIndex must still point at
	 * the H command that chose tableIndex.
	 */
	private final void drawHighScores()
	{
		scoreFont = largeFont;

		setDrawFont(largeFont);

		setDrawColor(23, 70, 141);

		titleText = levelTexts[textRow][textIndex][0];

		drawY = 50;

		drawX = (208 - largeFont.stringWidth(titleText)) / 2;

		drawText(titleText, drawX, drawY, Graphics.TOP | Graphics.LEFT);

		drawY += 2 * largeFont.getHeight();

		setDrawColor(40, 95, 178);

		setDrawFont(scoreFont);

		firstEntry = scrollOffset;

		entryIndex = firstEntry;

		// Draws up to visibleRows entries starting at scrollOffset. The number is right-aligned to
		// the width of "8. " so that one- and two-digit ranks line up, followed by the icon, the
		// name and the score right-aligned at x = 203.
		while ((entryIndex < 10) && (entryIndex - firstEntry < visibleRows)) {
			drawX = 5;

			drawX += scoreFont.stringWidth("8. ");

			drawText("" + (entryIndex + 1) + ".", drawX , drawY, Graphics.TOP | Graphics.RIGHT);

			drawX++;

			ResourceLoader.iconSprite.draw(graphics, drawX, drawY + iconOffsetY, 0, highScoreIcons[tableIndex][entryIndex]);

			drawX += ResourceLoader.iconSprite.getWidth() + 5;

			drawText(highScoreNames[tableIndex][entryIndex], drawX, drawY, Graphics.TOP | Graphics.LEFT);

			drawText("" + highScores[tableIndex][entryIndex], 203, drawY, Graphics.TOP | Graphics.RIGHT);

			entryIndex++;

			drawY += largeFont.getHeight();
		}

		setDrawFont(largeFont);

		setDrawColor(23, 70, 141);

		drawText(hudLabels[0][settings[0]], 208 - largeFont.stringWidth(hudLabels[0][settings[0]]) - 5, 208 - largeFont.getHeight(), Graphics.TOP | Graphics.LEFT);

		// The up arrow shows when earlier entries are scrolled off, and the down arrow when the
		// loop stopped before entry 10.
		if (scrollOffset > 0) {
			ResourceLoader.arrowSprite.draw(graphics, (208 - ResourceLoader.arrowSprite.getWidth()) / 2, 208 - ResourceLoader.arrowSprite.getHeight() * 2 - 2, 0, 0);
		}
		if (entryIndex < 10)
			ResourceLoader.arrowSprite.draw(graphics, (208 - ResourceLoader.arrowSprite.getWidth()) / 2, 208 - ResourceLoader.arrowSprite.getHeight() - 1, 1, 0);
	}

	/**
	 * settings[8] of 0 left-aligns lines at x = 2; any other value centers each line.
	 */
	private final void drawStory() {
		setDrawColor(40, 95, 178);

		setDrawFont(smallFont);

		firstEntry = pageOffset;
		storyLine = firstEntry;

		drawY = 50;

		while ((storyLine - firstEntry < linesPerPage) && (storyLine < pageTexts[pageIndex].length)) {
			if (settings[8] == 0) {
				drawX = 2;
			} else {
				drawX = (208 - smallFont.stringWidth(pageTexts[pageIndex][storyLine])) / 2;
			}

			drawText(pageTexts[pageIndex][storyLine], drawX, drawY, Graphics.TOP | Graphics.LEFT);

			storyLine++;

			drawY += smallFont.getHeight();
		}

		setDrawFont(largeFont);

		setDrawColor(23, 70, 141);

		drawText(hudLabels[0][settings[0]], 208 - largeFont.stringWidth(hudLabels[0][settings[0]]) - 5, 208 - largeFont.getHeight(), Graphics.TOP | Graphics.LEFT);

		if (pageOffset > 0) {
			ResourceLoader.arrowSprite.draw(graphics, (208 - ResourceLoader.arrowSprite.getWidth()) / 2, 208 - ResourceLoader.arrowSprite.getHeight() * 2 - 2, 0, 0);
		}
		if (pageOffset + linesPerPage < pageTexts[pageIndex].length)
			ResourceLoader.arrowSprite.draw(graphics, (208 - ResourceLoader.arrowSprite.getWidth()) / 2, 208 - ResourceLoader.arrowSprite.getHeight() - 1, 1, 0);
	}

	/**
	 * First applies the row's (slot, value) pairs from settingUpdates, so a command sees the new
	 * settings, then dispatches on the command's first letter. The rest is parsed as the argument
	 * and stays 0 when it is absent or not a number.
	 */
	private final void runCommand() {
		String command;

		int arg = 0;

		char idx = 0;

		for (idx = 0; idx + 1 < settingUpdates[textRow % 10][textIndex].length; idx += 2) {
			settings[settingUpdates[textRow % 10][textIndex][idx]] = settingUpdates[textRow % 10][textIndex][(idx + 1)];
		}

		if ((command = commands[textRow % 10][textIndex]).length() > 0) {
			idx = command.charAt(0);

			try {
				arg = Integer.parseInt(command.substring(1));
			}
			catch (Exception e) {}

			switch (idx) {
			// Opens submenu arg in the current language, pushing the current position so that Back
			// can return to it.
			case 'M':
				int newTextRow = arg + settings[0] * 10;

				System.out.println(settings[0]);
				System.out.println(settings[0] + " " + newTextRow);

				historyRows[historyDepth] = textRow;
				historyCols[historyDepth] = textIndex;

				historyDepth++;
				textRow = newTextRow;
				textIndex = 0;

				System.out.println("idx_hc=" + historyDepth);
				break;
			// Rewrites every stacked row into language arg while keeping its menu number, then
			// pops to the parent menu. A stacked row of 13 with arg 0 becomes 3.
			case 'L':
				int i;

				for (i = 0; i < historyDepth; i++) {
					System.out.println("" + i + ": " + historyRows[i]);

					historyRows[i] = (arg * 10 + historyRows[i] % 10);

					System.out.println("uj " + i + ": " + historyRows[i]);
				}

				historyDepth -= 1;

				textRow = historyRows[historyDepth];
				textIndex = historyCols[historyDepth];

				break;
			case 'H':
				gameState = 6;

				tableIndex = arg;

				scrollOffset = 0;

				break;
			// Mode 2 loads level arg at once, mode 1 loads the level held in settings[5], and mode
			// 0 resets to level 1 and shows the score screen, whose FIRE key then loads it.
			case 'S':
				score = 0;

				if (settings[1] == 2) {
					startLevel(arg);
				}
				else if (settings[1] == 1) {
					startLevel(settings[5]);
				}
				else {
					level = 1;

					gameState = 5;
				}
				break;
			case 'W':
				nameEntryActive = true;

				blinkTimer = 0;
				nameCursorVisible = true;
				blinkOn = true;

				blinkPhase = 4;
				break;
			// Drops the running level screen and loads resource set level + 4. tick sees that id
			// is above 4 and returns to the menu once loading ends.
			case 'G':

				currentScreen.release();
				currentScreen = null;

				System.gc();

				ResourceLoader.prepare(level + 4);

				stopMenuMusic();

				gameState = 4;

				// Raising this thread and lowering the loader keeps the loading screen drawing
				// while resources load in the background.
				Thread.currentThread().setPriority(Thread.MAX_PRIORITY);

				loaderThread = new Thread(new ResourceLoader());

				loaderThread.setPriority(Thread.MIN_PRIORITY);

				loaderThread.start();

				Thread.yield();

				textRow -= 6;

				textIndex = 0;
				historyDepth = 0;
				break;
			// Story pages are grouped six per language, so page arg of language 1 is pageTexts[6 +
			// arg].
			case 'T':
				gameState = 1;

				pageIndex = 6 * settings[0] + arg;

				pageOffset = 0;

				storyFlag = 0;
				break;
			// Returns to the paused level screen with game music instead of menu music.
			case 'C':
				gameState = 3;
				updateSoundSetting();
				stopMenuMusic();
				playGameMusic();

				currentScreen.activate();
				display.setScreen(currentScreen);

				inGame = true;
				break;
			// Settings and scores are written before the MIDlet is destroyed, so changes made in
			// the menu persist.
			case 'E':
				saveSettings();

				display.screenImage = null;

				System.gc();

				SWS.midlet.notifyDestroyed();
			}
		}
	}

	/**
	 * The level number is stored before the thread starts, because startGame picks the screen
	 * class from it.
	 */
	private final void startLevel(int newLevel)
	{
		System.gc();
		// While loading, this thread runs at the highest priority and the loader at the lowest. tick
		// sees the finish and calls startGame.
		ResourceLoader.prepare(newLevel);

		stopMenuMusic();

		gameState = 4;
		level = newLevel;


		Thread.currentThread().setPriority(Thread.MAX_PRIORITY);

		loaderThread = new Thread(new ResourceLoader());

		loaderThread.setPriority(Thread.MIN_PRIORITY);

		loaderThread.start();
	}

	/**
	 * Waits for the loader thread before building the level screen, so the screen's resources are
	 * complete. The thread priority goes back to the normal one.
	 */
	private final void startGame() {
		gameState = 3;

		try {
			loaderThread.join();
		}
		catch (Exception e) {}

		loaderThread = null;

		System.gc();

		Thread.currentThread().setPriority(Thread.NORM_PRIORITY);

		switch (level) {
		case 1:
			currentScreen = new GameScreen(display, 1);
			break;
		case 2:
			currentScreen = new RunnerScreen(display);
			break;
		case 3:
			currentScreen = new GameplayScreen(display);
			break;
		case 4:
			currentScreen = new ThrowGame(display, 1);
		}

		//random hangeffekt beallitasa....
		if(settings[3]==2)
		{
			sfxEnabled=SWS.random.nextInt()>0;
		}


		updateSoundSetting();



		display.setScreen(currentScreen);

		historyDepth = 0;

		playGameMusic();
		System.out.println("Game music started !!!!");
		inGame = true;
	} 

	/**
	 * Called when a level ends. With silent false, mode not 2 and the level finished, it adds the
	 * level score, records a high score in mode 1 (table = level) or after campaign level 4 (table
	 * 0), and loads the menu resources; tick then opens the score screen. Otherwise it goes back
	 * to menu 6 of the current language.
	 */
	public final void endGame(boolean silent)
	{
		inGame = false;
		stopGameMusic();

		if ((settings[1] != 2) && (currentScreen.finished) && (!silent))
		{
			// Prepared from the level before the campaign increment, so campaign level 4 also
			// gives id 8.
			ResourceLoader.prepare(level + 4);
			textIndex = 1;
			score += currentScreen.getScore();

			if (settings[1] == 1) 
			{
				rank = insertHighScore(level, playerName.toString(), settings[7] - 1, score);
			}
			else if (settings[1] == 0) 
			{
				level++;

				if (level == 5) {
					rank = insertHighScore(0, playerName.toString(), settings[7] - 1, score);
				}
			}

			gameState = 4;

			Thread.currentThread().setPriority(Thread.MAX_PRIORITY);

			loaderThread = new Thread(new ResourceLoader());

			loaderThread.setPriority(Thread.MIN_PRIORITY);

			loaderThread.start();

			Thread.yield();
		}
		else {
			textRow = 10 * settings[0] + 6;
			textIndex = 0;
			gameState = 0;
		}

		if (!silent)
		{
			// Forcing paused lets resume restart the menu music; afterwards paused mirrors silent,
			// so a silent exit leaves the menu paused.
			paused = true;
			resume();
		}

		paused = silent;
		display.setScreen(this);
	}

	/**
	 * Does nothing unless paused. During loading (state 4) no music is started, because tick stops
	 * menu music while loading anyway.
	 */
	public void resume() {
		if (paused) {
			System.out.println("Paused :" + paused);
			if ((settings[6] == 1) && (gameState != 4)) {
				startMenuMusic();
			}
			System.out.println("Zene elinditva (ha kellett)");

			// Music is stopped and started again, so playback always begins fresh after a resume;
			// while loading it waits for the load to end.
			System.out.println("Dupla start !!!");
			if (gameState != 4) {
				stopMenuMusic();
				startMenuMusic();
			}

			paused = false;
		}
	}

	public void pause() {
		if (!paused) {
			paused = true;
			System.out.println("Paused :" + paused);
			stopMenuMusic();
			System.out.println("Zene all");
		}
	}

	/**
	 * While the name field is active, every key goes to handleNameKey and none of the menu keys
	 * apply.
	 */
	public final void handleKey(int keyCode) {
		gameAction = display.getGameAction(keyCode);

		if (nameEntryActive) {
			handleNameKey(keyCode);
		}
		else {
			switch (gameState) {
			case 0:
				// On a setting row, LEFT, FIRE or key -6 step the value down and RIGHT steps it
				// up; key -7 and UP or DOWN leave it as is. Values wrap within 1 to length - 2, so
				// a row with two options moves 1, 2, 1.
				if (levelTexts[textRow][textIndex].length > 1) {
					System.out.println(keyCode);
					System.out.println(gameAction);
					settingSlot = readIntField(textRow, textIndex);

					if (((gameAction != Canvas.LEFT) && (gameAction != Canvas.FIRE) && (keyCode != -6)) || (keyCode == -7)) {
						if ((gameAction == Canvas.RIGHT) && (keyCode != -7)) {
							settings[settingSlot]++;
						}
					}
					else {
						settings[settingSlot]--;
					}

					if (settings[settingSlot] < 1) {
						settings[settingSlot] = (levelTexts[textRow][textIndex].length - 2);
					}

					if (settings[settingSlot] > levelTexts[textRow][textIndex].length - 2) {
						settings[settingSlot] = 1;
					}

					//Zene elinditasa / leallitasa
					if (keyCode == -7);
					else if ((gameAction == Canvas.LEFT) || (gameAction == Canvas.FIRE) || (keyCode == -6) || (gameAction == Canvas.RIGHT)) {
						// Row 1 of menu 3 applies the music setting at once by starting or
						// stopping the menu music.
						if ((textRow % 10 == 3) && (textIndex == 1)) {
							if (settings[6] == 1) {
								startMenuMusic();
							}
							else {
								stopMenuMusic();
							}
						}
					}
				}
				if (gameAction == Canvas.DOWN) {
					textIndex += 1;
					if (textIndex >= levelTexts[textRow].length)
						textIndex = 0;
				}
				else if (gameAction == Canvas.UP) {
					textIndex -= 1;
					if (textIndex < 0)
						textIndex = levelTexts[textRow].length - 1;
				}
				else if ((gameAction == Canvas.FIRE) || (keyCode == -6))
				{
					// FIRE on a setting row has already changed the value above before the command
					// runs.
					runCommand();
				}
				else if (keyCode == -7){
					// Back pops one menu level and does nothing at the root.
					if (historyDepth > 0) {
						historyDepth -= 1;
						textRow = historyRows[historyDepth];
						textIndex = historyCols[historyDepth];
					}
				}
				break;
			case 5:
				// After mode 1 or after the whole campaign (level 5) this returns to the root
				// menu; otherwise it loads the level shown on the score screen.
				if ((keyCode == -6) || (gameAction == Canvas.FIRE)) {
					if ((settings[1] == 1) || (level == 5)) {
						textRow = settings[0] * 10;
						historyDepth = 0;
						textIndex = 0;
						gameState = 0;
					}
					else {
						startLevel(level);
					}
				}
				if ((keyCode == -7) && (settings[1] == 0) && (level <= 4)) {
					textRow = settings[0] * 10;

					historyDepth = 0;

					textIndex = 0;
					gameState = 0;
				}
				break;
			case 6:
				if (keyCode == -7) {
					gameState = 0;
				}

				if (gameAction == Canvas.DOWN) {
					// Scrolling stops once the last of the ten entries is visible.
					if (scrollOffset + visibleRows < 10) {
						scrollOffset += 1;
					}
				}
				else if (gameAction == Canvas.UP) {
					if (scrollOffset > 0) {
						scrollOffset -= 1;
					}

				}

				break;
			case 1:
				// Back leaves the story only while storyFlag is 0.
				if ((keyCode == -7) && (storyFlag == 0)) {
					gameState = 0;
				}
				if (gameAction == Canvas.DOWN) {
					if (pageOffset + linesPerPage < pageTexts[pageIndex].length) {
						pageOffset += 1;
					}
				}
				else if (gameAction == Canvas.UP) {
					if (pageOffset > 0)
						pageOffset -= 1;
				}
				break;


			}
		}
	}

	/**
	 * Multi-tap name entry. Keys 2..9 map to the letter groups. Pressing the same key again while a
	 * letter is pending cycles it. tick marks the letter as set once blinkTimer, set to 13 ticks,
	 * runs out. Names are capped at 8 characters.
	 */
	private final void handleNameKey(int keyCode) {
		// Key -6 ends editing; the typed name is kept.
		if (keyCode == -6) {
			nameEntryActive = false;
		}
		if (((keyCode == -7) || (keyCode == -8)) && (playerName.length() > 0)) {
			if (!nameCursorVisible) {
				nameCursorVisible = true;
			}

			playerName.deleteCharAt(playerName.length() - 1);
		}
		if ((keyCode >= Canvas.KEY_NUM2) && (keyCode <= Canvas.KEY_NUM9)) {
			int letterIndex = keyCode - Canvas.KEY_NUM2;

			// Same key while the letter is still pending: the last character is replaced by the
			// next letter of the group, wrapping, so 2, 2, 2, 2 gives A, B, C and then A again
			// without the name growing.
			if ((!nameCursorVisible) && (letterIndex == lastKeyGroup)) {
				lastKeyCharIndex += 1;

				if (lastKeyCharIndex >= keyLetters[lastKeyGroup].length()) {
					lastKeyCharIndex = 0;
				}

				playerName.setCharAt(playerName.length() - 1, keyLetters[lastKeyGroup].charAt(lastKeyCharIndex));
			}
			else if (playerName.length() < 8) {
				lastKeyGroup = letterIndex;

				lastKeyCharIndex = 0;

				playerName.append(keyLetters[letterIndex].charAt(lastKeyCharIndex));
			}

			nameCursorVisible = false;

			blinkTimer = 13;
		}
	}

	/**
	 * Uses record 1 for the ten settings ints followed by the name, and record 2 for the 5 x 10
	 * score entries stored as name, icon and score. With fewer than two records it writes
	 * defaults: every setting 1 except language 0, scores falling 500, 465, ..., 185, and table 0
	 * falling 2000, 1850, ..., 650. Errors are swallowed, leaving the current values.
	 */
	public static final void loadSettings() {
		try {
			recordStore = RecordStore.openRecordStore("sws_settings", true);

			if (recordStore.getNumRecords() < 2) {
				recordBuffer = new ByteArrayOutputStream();

				recordDataOut = new DataOutputStream(recordBuffer);

				for (int index = 0; index < settings.length; index++) {
					settings[index] = 1;
				}

				settings[0] = 0;

				for (int index = 0; index < settings.length; index++) {
					recordDataOut.writeInt(settings[index]);
				}

				recordDataOut.writeUTF(playerName.toString());

				recordDataOut.flush();

				recordBytes = recordBuffer.toByteArray();

				recordStore.addRecord(recordBytes, 0, recordBytes.length);

				for (int row = 0; row < 5; row++) {
					for (int column = 0; column < 10; column++) {
						highScoreNames[row][column] = "PLAYER " + (column + 1);

						highScoreIcons[row][column] = (column % 6);

						highScores[row][column] = (500 - column * 35);
					}
				}
				for (int i = 0; i < 10; i++) {
					highScores[0][i] = (2000 - i * 150);
				}

				recordBuffer = new ByteArrayOutputStream();

				recordDataOut = new DataOutputStream(recordBuffer);

				for (int row = 0; row < 5; row++) {
					for (int column = 0; column < 10; column++) {
						recordDataOut.writeUTF(highScoreNames[row][column]);

						recordDataOut.writeInt(highScoreIcons[row][column]);

						recordDataOut.writeInt(highScores[row][column]);
					}

				}

				recordDataOut.flush();

				recordBytes = recordBuffer.toByteArray();

				recordStore.addRecord(recordBytes, 0, recordBytes.length);
			}
			else {
				// Records are read back in the order they were written, settings first.
				recordBytes = recordStore.getRecord(1);

				recordInput = new ByteArrayInputStream(recordBytes);

				recordDataIn = new DataInputStream(recordInput);

				for (int index = 0; index < settings.length; index++) {
					settings[index] = recordDataIn.readInt();
				}

				playerName = new StringBuffer(recordDataIn.readUTF());

				recordBytes = recordStore.getRecord(2);

				recordInput = new ByteArrayInputStream(recordBytes);

				recordDataIn = new DataInputStream(recordInput);

				for (int row = 0; row < 5; row++) {
					for (int column = 0; column < 10; column++) {
						highScoreNames[row][column] = recordDataIn.readUTF();

						highScoreIcons[row][column] = recordDataIn.readInt();

						highScores[row][column] = recordDataIn.readInt();
					}
				}
			}

			recordStore.closeRecordStore();

			recordStore = null;
			System.gc();

		}
		catch (Exception e) {}
	}

	/**
	 * Opens the existing store without creating one and rewrites records 1 and 2 in the same
	 * layout loadSettings reads; if any step fails the rest is skipped silently.
	 */
	private final void saveSettings() {
		try {
			recordStore = RecordStore.openRecordStore("sws_settings", false);

			recordBuffer = new ByteArrayOutputStream();

			recordDataOut = new DataOutputStream(recordBuffer);

			for (int index = 0; index < settings.length; index++) {
				recordDataOut.writeInt(settings[index]);
			}

			recordDataOut.writeUTF(playerName.toString());

			recordDataOut.flush();

			recordBytes = recordBuffer.toByteArray();

			recordStore.setRecord(1, recordBytes, 0, recordBytes.length);

			recordBuffer = new ByteArrayOutputStream();

			recordDataOut = new DataOutputStream(recordBuffer);

			for (int row = 0; row < 5; row++) {
				for (int column = 0; column < 10; column++) {
					recordDataOut.writeUTF(highScoreNames[row][column]);

					recordDataOut.writeInt(highScoreIcons[row][column]);

					recordDataOut.writeInt(highScores[row][column]);
				}

			}

			recordDataOut.flush();

			recordBytes = recordBuffer.toByteArray();

			recordStore.setRecord(2, recordBytes, 0, recordBytes.length);

			recordStore.closeRecordStore();

			recordStore = null;
		}
		catch (Exception e) {}
	}
}
