/*
 * Drives whole games through the one headless MIDlet that every test class shares: a championship
 * across all four events, training restarts, pausing through hideNotify and the pause menu, the
 * music and effects options, and saving and reloading the high-score table. The state is static
 * and shared, so each test must end at the main menu with no menu history, which is checked before
 * every test. Keys and frames go through press, choose and until. Events are played with the
 * helpers of CurlingTest, SlalomTest and JumpTest. Here state 0 is the menu, 3 a running event and
 * 5 the score screen.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.media.Player;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** The game modes, the pause menu, music and effects, and the saved scores. */
public class ModesTest extends Midlet {

	@BeforeClass
	public static void startMidlet() throws Exception {
		start();
	}

	@Before
	public void mainMenu() throws Exception {
		// If this fails, the test that ran before left the shared MIDlet outside the main menu.
		assertEquals(0, GameScreen2.gameState);
		assertEquals(0, get(SWS.menu, "historyDepth"));
	}

	/** Fire on the score screen loads the next event. */
	static BaseScreen next(int level) throws Exception {
		assertEquals(level, GameScreen2.level);
		press(FIRE);
		until(() -> GameScreen2.gameState == 3, 5000);
		return GameScreen2.currentScreen;
	}

	/** Fire on the finished event's last text goes back to the score screen. */
	static void scored(int total) throws Exception {
		press(FIRE);
		until(() -> GameScreen2.gameState == 5, 5000);
		assertEquals(total, SWS.menu.score);
	}

	@Test
	public void championshipPlaysTheFourEventsAndRanksTheTotal() throws Exception {
		// Championship opens on the score screen before any event, and Soft Right there goes back
		// to the menu, so the way out is checked before the real run.
		choose("Championship");
		assertEquals(5, GameScreen2.gameState);
		press(SOFT_RIGHT);
		assertEquals(0, GameScreen2.gameState);
		choose("Championship");
		BaseScreen screen = next(1);
		CurlingTest.playLevelOne(screen);
		int total = screen.getScore();
		scored(total);
		screen = next(2);
		SlalomTest.run((RunnerScreen) screen);
		total += screen.getScore();
		scored(total);
		screen = next(3);
		JumpTest.playRounds((GameplayScreen) screen);
		total += screen.getScore();
		// The jump returns to the score screen on its own, so unlike scored no Fire is pressed
		// first.
		until(() -> GameScreen2.gameState == 5, 5000);
		assertEquals(total, SWS.menu.score);
		screen = next(4);
		CurlingTest.playLevelFour(screen);
		total += screen.getScore();
		scored(total);
		assertEquals(5, GameScreen2.level);
		int rank = SWS.menu.rank;
		int[][] highScores = (int[][]) get(GameScreen2.class, "highScores");
		// Rank 11 means the total stayed out of the ten-row table, so it must be below the tenth
		// score; otherwise the total sits at rank - 1, e.g. rank 3 in highScores[0][2].
		assertTrue(rank == 11 ? total < highScores[0][9] : highScores[0][rank - 1] == total);
		press(FIRE);
		assertEquals(0, GameScreen2.gameState);
		// Exit saves the table; the next start loads it.
		choose("Exit");
		// Rank 11 maps to row 9, so a result outside the table still checks that a stored row
		// survives.
		int row = Math.min(rank, 10) - 1;
		int saved = highScores[0][row];
		// Spoiling the row in memory means only a reload of what Exit saved can bring the value
		// back.
		highScores[0][row] = -1;
		GameScreen2.loadSettings();
		assertEquals(saved, ((int[][]) get(GameScreen2.class, "highScores"))[0][row]);
	}

	@Test
	public void trainingRestartsTheEventAndLeavesToThePauseMenu() throws Exception {
		choose("Training");
		choose("Curling II");
		until(() -> GameScreen2.gameState == 3, 5000);
		ThrowGame screen = (ThrowGame) GameScreen2.currentScreen;
		CurlingTest.playLevelFour(screen);
		// In training, Fire after the last throw restarts the same event: finished clears,
		// roundIndex goes back to 0 and the state stays 3 instead of moving to the score screen.
		press(FIRE);
		assertFalse(screen.finished);
		// roundIndex is a byte field, so the boxed value is compared with a byte.
		assertEquals((byte) 0, get(ThrowGame.class, "roundIndex"));
		assertEquals(1, ThrowGame.roundsPlayed);
		assertEquals(3, GameScreen2.gameState);
		press(SOFT_RIGHT);
		assertEquals(0, GameScreen2.gameState);
		// Soft Right during an event opens the pause menu with the cursor on Continue.
		assertEquals("Continue", selectedRow());
		choose("Quit");
		until(() -> GameScreen2.gameState == 0, 5000);
	}

	@Test
	public void pauseLeavesSilentlyAndContinueOrQuitFollow() throws Exception {
		choose("Training");
		choose("Slalom");
		until(() -> GameScreen2.gameState == 3, 5000);
		RunnerScreen screen = (RunnerScreen) GameScreen2.currentScreen;
		press(FIRE);
		frames(40);
		Object progress = get(screen, "progress");
		// hideNotify, as when the host hides the screen, pauses the game into the menu without
		// starting menu music; showNotify then starts it.
		SWS.gameScreen.hideNotify();
		assertEquals("Continue", selectedRow());
		assertFalse(GameScreen2.menuMusicPlaying);
		SWS.gameScreen.showNotify();
		assertTrue(GameScreen2.menuMusicPlaying);
		// Continue resumes the same screen at the progress saved before the pause, with game music
		// running and menu music stopped.
		SWS.gameScreen.keyPressed(FIRE);
		assertSame(screen, GameScreen2.currentScreen);
		assertEquals(progress, get(screen, "progress"));
		assertEquals(Player.STARTED, ResourceLoader.gameMusic.getState());
		assertFalse(GameScreen2.menuMusicPlaying);
		SWS.gameScreen.hideNotify();
		choose("Quit");
		until(() -> GameScreen2.gameState == 0, 5000);
		// Quit drops the event and puts the cursor back on the first main-menu row.
		assertNull(GameScreen2.currentScreen);
		assertEquals("Championship", selectedRow());
		assertTrue(GameScreen2.menuMusicPlaying);
	}

	@Test
	public void musicAndEffectsFollowTheirSettings() throws Exception {
		choose("Options");
		// Two rights on the third Options row set settings[3] to 3, and with it the event runs
		// with sfxEnabled false.
		press(DOWN, DOWN, RIGHT, RIGHT);
		assertEquals(3, GameScreen2.settings[3]);
		press(SOFT_RIGHT);
		choose("Training");
		choose("Jump");
		assertFalse(GameScreen2.menuMusicPlaying);
		until(() -> GameScreen2.gameState == 3, 5000);
		assertEquals(Player.STARTED, ResourceLoader.gameMusic.getState());
		assertFalse(GameScreen2.sfxEnabled);
		press(SOFT_RIGHT);
		choose("Quit");
		until(() -> GameScreen2.gameState == 0, 5000);
		// Leaving the event stops the game music.
		assertNotEquals(Player.STARTED, ResourceLoader.gameMusic.getState());
		// Music off: no music in the menu or the event; effects on: snow.
		choose("Options");
		// Right on the second row gives settings[6] the value 2, which turns music off; one right
		// on the third row moves settings[3] from 3 to 1, which turns effects on.
		press(DOWN, RIGHT, DOWN, RIGHT);
		assertEquals(2, GameScreen2.settings[6]);
		assertEquals(1, GameScreen2.settings[3]);
		assertFalse(GameScreen2.menuMusicPlaying);
		press(SOFT_RIGHT);
		choose("Training");
		choose("Slalom");
		until(() -> GameScreen2.gameState == 3, 5000);
		assertNotEquals(Player.STARTED, ResourceLoader.gameMusic.getState());
		assertTrue(GameScreen2.sfxEnabled);
		press(SOFT_RIGHT);
		choose("Quit");
		until(() -> GameScreen2.gameState == 0, 5000);
		assertFalse(GameScreen2.menuMusicPlaying);
		choose("Options");
		// One more step on the music row before leaving Options, so the shared MIDlet does not
		// keep the music-off value 2.
		press(DOWN, RIGHT);
		press(SOFT_RIGHT);
	}
}
