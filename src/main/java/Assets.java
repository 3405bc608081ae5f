import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The events' art, loaded by ResourceLoader under the names the screens use, the lookup tables and
 * the slalom clock.
 */
public class Assets {

	// Curling, levels 1 and 4
	public static Image tileImage, lineImage, targetImage, mapImage, overlayBackground, aimImage, shotImage;
	public static Image[] bgStrips = new Image[3];
	public static Sprite sweeperSprite, ballSprite, stoneSprite, digitSprites, redSprite, yellowSprite;

	// Slalom, level 2
	public static Image bgImage, nearImage, farImage, overlayImage, scorePanel, barSkin;
	public static Sprite runnerSprite, obstacleSprite, gateSprite;

	// Jump, level 3
	public static Image sky, ground, hills, grass, bush, board, buffer;
	public static Sprite tiles, bushes, playerSprite, wheelSprite;

	// Slalom digits (level 2) or the judges (level 3)
	public static Sprite digitSprite;

	/** 900 cos(i pi / 256): i is 128 |cos| of the angle between two velocities. */
	public static final int[] COS = new int[129];

	/** 256 cos and 256 sin of each whole degree. */
	public static final int[] CIRCLE_X = new int[360], CIRCLE_Y = new int[360];

	/** 256 pi. */
	public static final int ARC_DIVISOR = 804;

	/** The slalom clock as minutes, seconds and hundredths, two digits each. */
	public static final int[] timeDigits = new int[6];

	private static int clockHundredths, clockStep;

	static {
		for (int i = 0; i < COS.length; i++) {
			COS[i] = round(900 * Math.cos(i * Math.PI / 256));
		}
		for (int a = 0; a < 360; a++) {
			CIRCLE_X[a] = round(256 * Math.cos(Math.toRadians(a)));
			CIRCLE_Y[a] = round(256 * Math.sin(Math.toRadians(a)));
		}
	}

	private static int round(double value) {
		return (int) Math.floor(value + 0.5);
	}

	/** Sets the clock to start hundredths, counting step hundredths a frame. */
	public static void resetClock(int start, int step) {
		clockHundredths = start;
		clockStep = step;
		setClockDigits();
	}

	/** One frame of the clock. */
	public static void tickClock() {
		clockHundredths += clockStep;
		setClockDigits();
	}

	private static void setClockDigits() {
		int seconds = clockHundredths / 100;
		timeDigits[0] = seconds / 600 % 10;
		timeDigits[1] = seconds / 60 % 10;
		timeDigits[2] = seconds % 60 / 10;
		timeDigits[3] = seconds % 10;
		timeDigits[4] = clockHundredths % 100 / 10;
		timeDigits[5] = clockHundredths % 10;
	}

	/** Draws the clock in the HUD strip, a gap after the minutes and after the seconds. */
	public static void drawClock(Graphics g) {
		int x = 4;
		for (int i = 0; i < timeDigits.length; i++) {
			digitSprite.draw(g, x, 186, 0, timeDigits[i]);
			x += digitSprite.getWidth() + 1 + (i % 2) * 3;
		}
	}
}
