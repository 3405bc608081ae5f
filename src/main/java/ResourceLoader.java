/*
 * Loads the PNG files of one id's folder into a per-instance table, then copies them into static
 * fields, the menu's own here or the level's in Assets, wrapping sprite sheets in Sprite with
 * their row and column counts. prepare must come first, since run reads loadId and counts
 * loadedSteps up from the zero prepare sets, so a progress display can compare it with totalSteps.
 * Ids above 4 select the menu folder and id 4 shares level 1's curling folder. Music players are
 * made on the first menu load only.
 */
import java.util.Hashtable;

import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * Loads resources on the menu's loader thread. Ids 1-4 load that level's art into Assets; higher
 * ids (level + 4) bring back the menu's. loadedSteps counts the files read up to totalSteps.
 */
public class ResourceLoader implements Runnable {

	/**
	 * Set only when the menu folder is loaded.
	 */
	public static Image upperBackground, lowerBackground, titleImage;

	public static Sprite iconSprite, arrowSprite;

	/**
	 * Made once: the null check in run keeps later menu loads from creating new players.
	 */
	public static Player menuMusic, gameMusic;

	/**
	 * Written by prepare and run; loadedSteps grows by one per image read, so it reaches
	 * totalSteps only when every file of the group loaded.
	 */
	public static int loadId, loadedSteps, totalSteps;

	/** The files of each id's folder: the menu's, then levels 1 to 4. */
	private static final String[][] FILES = {
		{"upperBackground", "lowerBackground", "titleImage", "iconSprite", "arrowSprite"},
		{"tileImage", "bgStrip0", "bgStrip1", "bgStrip2", "lineImage", "targetImage", "mapImage", "overlayBackground",
			"aimImage", "shotImage", "sweeperSprite", "ballSprite", "stoneSprite", "digitSprites", "redSprite", "yellowSprite"},
		{"runnerSprite", "bgImage", "nearImage", "farImage", "overlayImage", "scorePanel", "digitSprite", "barSkin", "obstacleSprite",
			"gateSprite"},
		{"tiles", "bushes", "sky", "ground", "hills", "grass", "bush", "playerSprite", "wheelSprite", "digitSprite", "board"},
	};

	/**
	 * Indexed like the rows of FILES, so group 2 reads its names from the "slalom" folder.
	 */
	private static final String[] FOLDERS = {"menu", "curling", "slalom", "jump"};

	/**
	 * Keyed by file name; run drops it at its end, so each loader instance serves one run.
	 */
	private Hashtable images = new Hashtable();

	/**
	 * Example: prepare(4) maps to group 1, so totalSteps is 16, the curling file count.
	 */
	public static void prepare(int id) {
		loadId = id;
		loadedSteps = 0;
		totalSteps = FILES[group(id)].length;
	}

	/** Levels 1 and 4 are both curling. */
	private static int group(int id) {
		// Ids 5 to 8 (level plus 4) all bring back the menu folder, group 0.
		if (id > 4) {
			return 0;
		}
		// Ids 1, 2 and 3 keep their own group; id 4 reuses group 1.
		return id == 4 ? 1 : id;
	}

	public void run() {
		int group = group(loadId);
		// The first file that fails to load ends the loop: later names stay out of the table and
		// loadedSteps stays short of totalSteps, while the switch below still runs.
		try {
			for (int i = 0; i < FILES[group].length; i++) {
				// Example path: "/slalom/gateSprite.png".
				images.put(FILES[group][i], Image.createImage("/" + FOLDERS[group] + "/" + FILES[group][i] + ".png"));
				loadedSteps++;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		switch (group) {
		case 0:
			upperBackground = image("upperBackground");
			lowerBackground = image("lowerBackground");
			titleImage = image("titleImage");
			// One row of 6 columns, so each frame is a sixth of the image's width.
			iconSprite = new Sprite(image("iconSprite"), 1, 6);
			arrowSprite = new Sprite(image("arrowSprite"), 2, 1);
			// Only the first menu load reaches here with no player.
			if (menuMusic == null) {
				menuMusic = player("/menu/music.mid");
				gameMusic = player("/menu/game.mid");
			}
			break;
		case 1:
			Assets.tileImage = image("tileImage");
			// The names bgStrip0 to bgStrip2 fill bgStrips in index order.
			for (int i = 0; i < 3; i++) {
				Assets.bgStrips[i] = image("bgStrip" + i);
			}
			Assets.lineImage = image("lineImage");
			Assets.targetImage = image("targetImage");
			Assets.mapImage = image("mapImage");
			Assets.overlayBackground = image("overlayBackground");
			Assets.aimImage = image("aimImage");
			Assets.shotImage = image("shotImage");
			Assets.sweeperSprite = new Sprite(image("sweeperSprite"), 1, 4);
			Assets.ballSprite = new Sprite(image("ballSprite"), 1, 4);
			Assets.stoneSprite = new Sprite(image("stoneSprite"), 1, 1);
			Assets.digitSprites = new Sprite(image("digitSprites"), 1, 10);
			Assets.redSprite = new Sprite(image("redSprite"), 1, 24);
			Assets.yellowSprite = new Sprite(image("yellowSprite"), 1, 24);
			break;
		case 2:
			Assets.runnerSprite = new Sprite(image("runnerSprite"), 1, 15);
			Assets.bgImage = image("bgImage");
			Assets.nearImage = image("nearImage");
			Assets.farImage = image("farImage");
			Assets.overlayImage = image("overlayImage");
			Assets.scorePanel = image("scorePanel");
			Assets.digitSprite = new Sprite(image("digitSprite"), 1, 10);
			Assets.barSkin = image("barSkin");
			Assets.obstacleSprite = new Sprite(image("obstacleSprite"), 1, 6);
			// The gate sheet is the only one here with 2 rows, of 7 frames each.
			Assets.gateSprite = new Sprite(image("gateSprite"), 2, 7);
			break;
		case 3:
			Assets.tiles = new Sprite(image("tiles"), 1, 5);
			Assets.bushes = new Sprite(image("bushes"), 1, 6);
			Assets.sky = image("sky");
			Assets.ground = image("ground");
			Assets.hills = image("hills");
			Assets.grass = image("grass");
			Assets.bush = image("bush");
			Assets.playerSprite = new Sprite(image("playerSprite"), 1, 16);
			Assets.wheelSprite = new Sprite(image("wheelSprite"), 1, 4);
			// Level 3 puts its own 6-column sheet into the digitSprite field that level 2 fills
			// with 10 columns, so whichever level loaded last owns it.
			Assets.digitSprite = new Sprite(image("digitSprite"), 1, 6);
			Assets.board = image("board");
			// A blank mutable image the size of board; it needs board loaded first for its size.
			Assets.buffer = Image.createImage(Assets.board.getWidth(), Assets.board.getHeight());
			break;
		}
		// The images now live in the static fields; the table's references are no longer needed.
		images = null;
	}

	/**
	 * Returns null for a name whose file did not load.
	 */
	private Image image(String name) {
		return (Image) images.get(name);
	}

	/** A MIDI player; the menu sets its loop count. */
	private static Player player(String path) {
		try {
			// Any failure is printed and gives null, so menuMusic or gameMusic can be null.
			return Manager.createPlayer(ResourceLoader.class.getResourceAsStream(path), "audio/midi");
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}
}
