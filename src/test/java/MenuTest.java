/*
 * Drives the running MIDlet's menu through key presses: moving through menus, option rows, the
 * language switch, multi-tap names, the high score and help pages, and the save on exit. Before
 * each test the menu is brought back to its top row, so each test starts from the same place. The
 * tests read settings by index: 0 the language, 3 the effects, 5 the chosen event and 6 the music.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** The menu's jobs, through the running MIDlet's keys. */
public class MenuTest extends Midlet {

	@BeforeClass
	public static void startMidlet() throws Exception {
		start();
	}

	@Before
	public void mainMenu() throws Exception {
		// Back to the menu state, then SOFT_RIGHT until no menu is left to return from.
		GameScreen2.gameState = 0;
		while ((Integer) get(SWS.menu, "historyDepth") > 0) {
			press(SOFT_RIGHT);
		}
		// The main menu's first row in the current language; the index steps by 10 per language.
		while (!selectedRow().equals(GameScreen2.levelTexts[GameScreen2.settings[0] * 10][0][0])) {
			press(UP);
		}
	}

	@Test
	public void movesIntoAMenuWrapsAndGoesBack() throws Exception {
		choose("Options");
		assertEquals("Language", selectedRow());
		press(UP);
		// UP on the first row wraps to the last, "Icon: ".
		assertEquals("Icon: ", selectedRow());
		press(DOWN);
		assertEquals("Language", selectedRow());
		press(SOFT_RIGHT);
		assertEquals("Options", selectedRow());
	}

	@Test
	public void optionRowsChangeTheirSettingAndWrap() throws Exception {
		choose("Options");
		choose("Effects: ");
		// Fire lowers the value: 1 wraps to the last option, 3.
		assertEquals(3, GameScreen2.settings[3]);
		press(RIGHT);
		// RIGHT raises the value, so 3 wraps to 1.
		assertEquals(1, GameScreen2.settings[3]);
		press(RIGHT, RIGHT);
		assertEquals(3, GameScreen2.settings[3]);
		press(LEFT);
		assertEquals(2, GameScreen2.settings[3]);
	}

	@Test
	public void musicRowSwitchesTheMenuMusic() throws Exception {
		choose("Options");
		press(DOWN, RIGHT);
		// Music 2 stops the menu music and 1 starts it again.
		assertEquals(2, GameScreen2.settings[6]);
		assertFalse(GameScreen2.menuMusicPlaying);
		press(RIGHT);
		assertEquals(1, GameScreen2.settings[6]);
		assertTrue(GameScreen2.menuMusicPlaying);
	}

	@Test
	public void languageSwitchKeepsThePlaceInTheOtherLanguage() throws Exception {
		choose("Options");
		choose("Language");
		choose("Deutsch");
		assertEquals(1, GameScreen2.settings[0]);
		// The same row, Language, now shows in German.
		assertEquals("Sprache", selectedRow());
		assertEquals("Zurück", GameScreen2.hudLabels[0][GameScreen2.settings[0]]);
		press(SOFT_RIGHT);
		assertEquals("Optionen", selectedRow());
		choose("Optionen");
		choose("Sprache");
		choose("English");
		assertEquals(0, GameScreen2.settings[0]);
		assertEquals("Language", selectedRow());
	}

	@Test
	public void namesAreTypedByMultiTap() throws Exception {
		choose("Options");
		choose("Name: ");
		// Six presses clear any name earlier tests left.
		press(SOFT_RIGHT, SOFT_RIGHT, SOFT_RIGHT, SOFT_RIGHT, SOFT_RIGHT, SOFT_RIGHT);
		assertEquals("", GameScreen2.playerName.toString());
		// 2 twice is B; once the letter is set, 3 starts a new one.
		press('2', '2');
		assertEquals("B", GameScreen2.playerName.toString());
		// The frames let the B settle; a different key then starts a letter at once, and five
		// presses of 9 end on W.
		frames(14);
		press('3', '9', '9', '9', '9', '9');
		assertEquals("BDW", GameScreen2.playerName.toString());
		press(SOFT_LEFT);
		press(DOWN);
		assertEquals("Icon: ", selectedRow());
	}

	@Test
	public void highScoreTablesOpenAndScroll() throws Exception {
		choose("High scores");
		choose("Slalom");
		assertEquals(6, GameScreen2.gameState);
		assertEquals(2, get(SWS.menu, "tableIndex"));
		int visibleRows = (Integer) get(GameScreen2.class, "visibleRows");
		// Twelve presses are more than the table's 10 rows, so the offset stops at its limit.
		for (int i = 0; i < 12; i++) {
			press(DOWN);
		}
		assertEquals(10 - visibleRows, get(SWS.menu, "scrollOffset"));
		press(UP);
		assertEquals(9 - visibleRows, get(SWS.menu, "scrollOffset"));
		press(SOFT_RIGHT);
		assertEquals(0, GameScreen2.gameState);
		assertEquals("Slalom", selectedRow());
	}

	@Test
	public void helpPagesOpenAndScroll() throws Exception {
		choose("Help");
		choose("Controls");
		assertEquals(1, GameScreen2.gameState);
		int lines = GameScreen2.pageTexts[(Integer) get(SWS.menu, "pageIndex")].length;
		int linesPerPage = (Integer) get(GameScreen2.class, "linesPerPage");
		assertTrue(lines > linesPerPage);
		// Pressing once per line reaches past the last page, where the offset stops.
		for (int i = 0; i < lines; i++) {
			press(DOWN);
		}
		assertEquals(lines - linesPerPage, get(SWS.menu, "pageOffset"));
		press(UP);
		assertEquals(lines - linesPerPage - 1, get(SWS.menu, "pageOffset"));
		press(SOFT_RIGHT);
		assertEquals(0, GameScreen2.gameState);
	}

	@Test
	public void exitSavesWhatTheNextStartLoads() throws Exception {
		choose("Options");
		press(DOWN, RIGHT);
		GameScreen2.playerName = new StringBuffer("SAVED");
		// Exit clears screenImage, which ends the frame loop, and saves the settings and name.
		press(SOFT_RIGHT);
		choose("Exit");
		assertEquals(null, SWS.gameScreen.screenImage);
		GameScreen2.settings[6] = 1;
		GameScreen2.playerName = new StringBuffer("OTHER");
		// The values changed after exit are replaced by the saved ones.
		GameScreen2.loadSettings();
		assertEquals(2, GameScreen2.settings[6]);
		assertEquals("SAVED", GameScreen2.playerName.toString());
	}
}
