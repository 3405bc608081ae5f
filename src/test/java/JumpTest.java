/*
 * Tests level 3, once played through the menu and otherwise on a GameplayScreen built directly
 * with keys sent straight to handleKey. A row of numbers holds its length at index 0 and its
 * digits in columns 1 on. playRounds walks each round from state 7 through fire to state 3, types
 * a row, then waits for state 6 and fires on.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** Level 3, the jump judged by the numbers typed in the air, as a single event. */
public class JumpTest extends Midlet {

	@BeforeClass
	public static void startMidlet() throws Exception {
		start();
	}

	static int state(GameplayScreen screen) throws Exception {
		// The state field is a byte.
		return (Byte) get(screen, "state");
	}

	static void type(GameplayScreen screen, int row) throws Exception {
		int[] numbers = screen.numbers[row];
		for (int col = 1; col <= numbers[0]; col++) {
			// Sent as the character codes '0' to '9', with no frame passing between keys.
			screen.handleKey('0' + numbers[col]);
		}
	}

	/** Three rounds, the first row typed in each; fire after the last hands the score on. */
	static void playRounds(GameplayScreen screen) throws Exception {
		for (int round = 1; round <= 3; round++) {
			// Each round starts in state 7, with roundCount equal to the round number.
			assertEquals(7, state(screen));
			assertEquals(round, screen.roundCount);
			press(FIRE);
			until(() -> state(screen) == 3, 500);
			type(screen, 0);
			until(() -> state(screen) == 6, 500);
			assertEquals(1, ((int[]) get(screen, "rowClears"))[0]);
			// One row of 200 points: each judge gives 1 or 2.
			int total = (Integer) get(screen, "totalScore");
			assertTrue(total >= 100 && total <= 200);
			// Only the third round's end marks the screen finished.
			assertEquals(round == 3, screen.finished);
			press(FIRE);
		}
	}

	@Test
	public void threeRoundsAreJudgedAndTheBestIsHandedToTheMenu() throws Exception {
		// Reuses the curling tests' menu helper to start level 3.
		GameplayScreen screen = (GameplayScreen) CurlingTest.startSingleEvent(3);
		playRounds(screen);
		until(() -> GameScreen2.gameState == 5, 5000);
		assertEquals(screen.getScore(), SWS.menu.score);
		assertTrue(SWS.menu.score >= 100);
	}

	@Test
	public void rowsStartWithDistinctDigitsAndRepeatNoneWithin() throws Exception {
		GameplayScreen screen = new GameplayScreen(SWS.gameScreen);
		boolean[] firsts = new boolean[10];
		for (int[] row : screen.numbers) {
			// First digits are unique across rows, so one key picks one row; firsts has 10 slots
			// for the 10 digits.
			assertFalse(firsts[row[1]]);
			firsts[row[1]] = true;
			boolean[] seen = new boolean[10];
			for (int col = 1; col <= row[0]; col++) {
				assertFalse(seen[row[col]]);
				seen[row[col]] = true;
			}
		}
	}

	@Test
	public void aTypedRowIsClearedAndAWrongDigitMarksItsRowRed() throws Exception {
		GameplayScreen screen = new GameplayScreen(SWS.gameScreen);
		set(screen, "state", (byte) 3);
		type(screen, 1);
		assertTrue(screen.rowCleared[1]);
		// A cleared row leaves no row active.
		assertEquals(-1, screen.activeRow);
		int[] row = screen.numbers[2];
		screen.handleKey('0' + row[1]);
		assertEquals(2, screen.activeRow);
		// Repeating the first digit is wrong, since no digit repeats within a row; it counts one
		// miss and marks row 2.
		screen.handleKey('0' + row[1]);
		assertEquals(2, screen.lastHitRow);
		assertEquals(1, get(screen, "missCount"));
		// While the row shows red, digits are not taken.
		screen.handleKey('0' + row[1]);
		// The third press does not pick row 2 again.
		assertEquals(-1, screen.activeRow);
	}

	@Test
	public void judgesScoreWithinZeroToTenAndNothingForALandingOutOfPhase() throws Exception {
		GameplayScreen screen = new GameplayScreen(SWS.gameScreen);
		set(screen, "activeFrames", get(GameplayScreen.class, "phaseOneFrames"));
		int[] clears = (int[]) get(screen, "rowClears");
		// Two rows cleared three times each make the 1400 points of the next comment.
		clears[3] = 3;
		clears[4] = 3;
		call(screen, "computeScore");
		// 1400 points count as 1000: each judge gives 9 or 10.
		int total = (Integer) get(screen, "totalScore");
		assertTrue(total >= 900 && total <= 1000);
		set(screen, "missCount", 40);
		call(screen, "computeScore");
		assertEquals(0, get(screen, "totalScore"));
		set(screen, "missCount", 0);
		set(screen, "activeFrames", get(GameplayScreen.class, "phaseTwoFrames"));
		call(screen, "computeScore");
		assertEquals(0, get(screen, "totalScore"));
		assertEquals(total, screen.getScore());
	}
}
