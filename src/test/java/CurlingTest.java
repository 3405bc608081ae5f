import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** Levels 1 and 4, curling, played from the menu as single events. */
public class CurlingTest extends Midlet {

	@BeforeClass
	public static void startMidlet() throws Exception {
		start();
	}

	/** Picks the event on the single-event menu and starts it. */
	static BaseScreen startSingleEvent(int level) throws Exception {
		choose("Single event");
		while (GameScreen2.settings[5] != level) {
			press(RIGHT);
		}
		choose("Start");
		until(() -> GameScreen2.gameState == 3, 5000);
		assertEquals(level, GameScreen2.level);
		return GameScreen2.currentScreen;
	}

	/**
	 * Plays the player's throws: the charge meter stopped at charge, no spin, the stone let go just
	 * before the line, no sweeping. The computer plays its own turns.
	 */
	static int playMatch(BaseScreen screen, String phaseName, String cpuTurnName, String chargeName, String spinName,
			String stoneName, int line, int charge) throws Exception {
		// Counts the computer's throws that aimed once more at the end of the lane.
		int endAims = 0;
		boolean aimed = false;
		for (int frame = 0; !screen.finished; frame++) {
			assertTrue("the match ends", frame < 100000);
			boolean reachedEnd = (Boolean) get(screen, "reachedEnd");
			if (reachedEnd && !aimed) {
				endAims++;
			}
			aimed = reachedEnd;
			if (!(Boolean) get(screen, cpuTurnName)) {
				int phase = ((Number) get(screen, phaseName)).intValue();
				Piece stone = (Piece) get(screen, stoneName);
				if (phase == 0 || phase == 1 && (Integer) get(screen, chargeName) == charge
						|| phase == 2 && (Integer) get(screen, spinName) == 0
						|| phase == 3 && stone.getPosY() + stone.getDy() >= line) {
					press(FIRE);
					continue;
				}
			}
			frames(1);
		}
		return endAims;
	}

	/** Fire on the game-over text hands the score to the menu, which ranks it in the event's table. */
	static void handsItsScoreToTheMenu(BaseScreen screen, int level) throws Exception {
		int score = screen.getScore();
		press(FIRE);
		until(() -> GameScreen2.gameState == 5, 5000);
		assertEquals(score, SWS.menu.score);
		int rank = SWS.menu.rank;
		int[][] highScores = (int[][]) get(GameScreen2.class, "highScores");
		assertTrue(rank == 11 ? score < highScores[level][9] : highScores[level][rank - 1] == score);
		press(FIRE);
		assertEquals(0, GameScreen2.gameState);
	}

	static int playLevelFour(BaseScreen screen) throws Exception {
		return playMatch(screen, "phase", "cpuTurn", "chargeLevel", "throwCharge", "ball", 392, 10);
	}

	static int playLevelOne(BaseScreen screen) throws Exception {
		return playMatch(screen, "state", "cpuTurn", "power", "shotPower", "piece", 285, 13);
	}

	@Test
	public void levelFourMatchIsPlayedToItsEnd() throws Exception {
		BaseScreen screen = startSingleEvent(4);
		assertTrue(screen instanceof ThrowGame);
		// A fixed seed, so that the throws are the same on every run.
		SWS.random.setSeed(4);
		assertTrue(playLevelFour(screen) > 1);
		assertEquals(5, ((ThrowGame) screen).phase);
		handsItsScoreToTheMenu(screen, 4);
	}

	@Test
	public void levelOneMatchIsPlayedToItsEnd() throws Exception {
		BaseScreen screen = startSingleEvent(1);
		assertTrue(screen instanceof GameScreen);
		SWS.random.setSeed(1);
		assertTrue(playLevelOne(screen) > 1);
		assertEquals(5, ((GameScreen) screen).state);
		handsItsScoreToTheMenu(screen, 1);
		// The 128-pixel screen's clip is not left on the menu.
		assertEquals(208, SWS.gameScreen.update().getClipWidth());
	}

	@Test
	public void throwNotLetGoBeforeTheLineIsAFault() throws Exception {
		ThrowGame screen = (ThrowGame) startSingleEvent(4);
		until(() -> screen.phase == 0 && !(Boolean) get(screen, "cpuTurn"), 20000);
		int stones = (Integer) get(screen, "ballCount");
		press(FIRE);
		until(() -> screen.phase == 6, 1000);
		Piece stone = (Piece) get(screen, "ball");
		assertTrue(stone.out);
		assertTrue(screen.roundLost);
		assertEquals("FAULT", ((String[]) get(screen, "labelTexts"))[0]);
		// The next turn leaves the stone off the board.
		until(() -> screen.phase != 6, 100);
		assertEquals(stones, get(screen, "ballCount"));
		press(SOFT_RIGHT);
		assertEquals(0, GameScreen2.gameState);
	}

	@Test
	public void aMatchStillTiedAfterSevenRoundsEnds() throws Exception {
		for (int level : new int[] {1, 4}) {
			BaseScreen screen = startSingleEvent(level);
			set(screen.getClass(), "roundIndex", (byte) 6);
			set(screen.getClass(), "leftTotal", 3);
			set(screen.getClass(), "rightTotal", 3);
			call(screen, "nextRound");
			assertTrue(screen.finished);
			handsItsScoreToTheMenu(screen, level);
		}
	}
}
