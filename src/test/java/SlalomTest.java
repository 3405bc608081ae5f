/*
 * Tests the slalom. The timed run plays the single event started once before the class. The other
 * tests build fresh RunnerScreens, set their private fields by reflection and check the clock, how
 * the terrain rows join, the gate rulings, the score formula and the snow.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** Level 2, the slalom, run from the menu as a single event. */
public class SlalomTest extends Midlet {

	/**
	 * Played only by the run test. The other tests build runners of their own.
	 */
	static RunnerScreen screen;

	@BeforeClass
	public static void startSlalom() throws Exception {
		start();
		screen = (RunnerScreen) CurlingTest.startSingleEvent(2);
	}

	static int penalty() throws Exception {
		return penalty(screen);
	}

	static int penalty(RunnerScreen runner) throws Exception {
		int[] digits = (int[]) get(runner, "scoreDigits");
		// The penalty is kept as decimal digits, hundreds first, so {0, 1, 5} reads as 15.
		return digits[0] * 100 + digits[1] * 10 + digits[2];
	}

	/** Fire starts the run, which goes on to its end. */
	static void run(RunnerScreen runner) throws Exception {
		press(FIRE);
		until(() -> runner.finished, 10000);
	}

	@Test
	public void aRunIsTimedPenalisedAndScored() throws Exception {
		press(FIRE);
		// Held left, the runner drifts to the wall and misses gates.
		SWS.gameScreen.keyPressed(LEFT);
		int steps = 0, misses = 0, lastGateState = 0;
		for (int frame = 0; !screen.finished; frame++) {
			assertTrue(frame < 10000);
			frames(1);
			// Each frame in the middle section adds 7 hundredths to the clock, which the check
			// after the run relies on.
			if ((Boolean) get(screen, "inMiddleSection")) {
				steps++;
			}
			int gateState = (Integer) get(screen, "gateState");
			// A miss is counted once, on the frame gateState turns to 2, not on each frame it
			// stays there.
			if (gateState == 2 && lastGateState != 2) {
				misses++;
			}
			lastGateState = gateState;
		}
		SWS.gameScreen.keyReleased(LEFT);
		int[] t = Assets.timeDigits;
		// The digits are minutes, seconds and hundredths, two each, so {0, 1, 3, 0, 0, 0} is
		// 1:30.00, or 9000 hundredths.
		int hundredths = (t[0] * 10 + t[1]) * 6000 + (t[2] * 10 + t[3]) * 100 + t[4] * 10 + t[5];
		assertEquals(7 * steps, hundredths);
		assertTrue(misses > 0);
		// Each missed gate adds 5 to the penalty.
		assertEquals(5 * misses, penalty());
		// Sixty seconds scores 1000, each penalty point costs one second, and 120 seconds over
		// takes all 1000, clamped to 0..1000; e.g. 90 s with no penalty gives 1000 - 3000 * 1000 /
		// 12000 = 750.
		int score = Math.max(0, Math.min(1000, 1000 - (hundredths + 100 * penalty() - 6000) * 1000 / 12000));
		assertEquals(score, screen.getScore());
		press(FIRE);
		until(() -> GameScreen2.gameState == 5, 5000);
		assertEquals(score, SWS.menu.score);
	}

	@Test
	public void theClockCarriesHundredthsIntoSecondsAndSecondsIntoMinutes() {
		// With 7 hundredths per tick here, 858 ticks make 6006 hundredths, which carries to 1
		// minute, 0 seconds and 6 hundredths.
		Assets.resetClock(0, 7);
		for (int frame = 0; frame < 858; frame++) {
			Assets.tickClock();
		}
		assertArrayEquals(new int[] {0, 1, 0, 0, 0, 6}, Assets.timeDigits);
	}

	@Test
	public void terrainAndCorridorSegmentsMeetEndToEnd() throws Exception {
		RunnerScreen runner = new RunnerScreen(SWS.gameScreen);
		short[] terrain = (short[]) get(runner, "terrainHeights");
		short[] corridor = (short[]) get(runner, "ceilingHeights");
		// Over the first 3800 rows, neighbouring terrain rows may differ by at most 8 and ceiling
		// rows by at most 12, so segments join with no jumps.
		for (int row = 1; row < 3800; row++) {
			assertTrue("terrain at " + row, Math.abs(terrain[row] - terrain[row - 1]) <= 8);
		}
		for (int row = 1; row < 3800; row++) {
			assertTrue("corridor at " + row, Math.abs(corridor[row] - corridor[row - 1]) <= 12);
		}
	}

	@Test
	public void aGateIsPassedBetweenItsPostsAndMissedBesideThem() throws Exception {
		RunnerScreen runner = new RunnerScreen(SWS.gameScreen);
		// Progress is put just before gate 4, with distanceFixed set to the same place shifted 8
		// bits. scrollX then puts the runner 20 between the posts, and for the second render 100
		// off to one side.
		int[] gateX = (int[]) get(runner, "gateX");
		set(runner, "progress", 4 * 75 - 3);
		set(runner, "distanceFixed", (4 * 75 - 3) << 8);
		set(runner, "scrollX", -gateX[4] - 20);
		runner.render();
		assertEquals(1, get(runner, "gateState"));
		assertEquals(0, penalty(runner));
		set(runner, "gateState", 0);
		set(runner, "scrollX", -gateX[4] + 100);
		// gateState was reset first so that this render rules on the gate again, this time as a
		// miss that adds 5.
		runner.render();
		assertEquals(2, get(runner, "gateState"));
		assertEquals(5, penalty(runner));
	}

	@Test
	public void theScoreFallsWithTimeAndPenaltyWithinZeroToAThousand() throws Exception {
		RunnerScreen runner = new RunnerScreen(SWS.gameScreen);
		int[] penalty = (int[]) get(runner, "scoreDigits");
		assertEquals(1000, runner.getScore());
		System.arraycopy(new int[] {0, 1, 3, 0, 0, 0}, 0, Assets.timeDigits, 0, 6);
		// 1:30.00 is 3000 hundredths over the minute: 1000 - 250 = 750.
		assertEquals(750, runner.getScore());
		penalty[1] = 1;
		// A penalty of 10 adds 1000 hundredths: 1000 - 4000 * 1000 / 12000 = 667.
		assertEquals(667, runner.getScore());
		System.arraycopy(new int[] {0, 4, 0, 0, 0, 0}, 0, Assets.timeDigits, 0, 6);
		// 4:00 is 18000 over, which gives -500, clamped to 0.
		assertEquals(0, runner.getScore());
	}

	@Test
	public void snowRefillsTheStripThatAScrollOrADriftUncovers() throws Exception {
		// 5 rows by 4 columns of 20x20 cells, the field 100 deep from row 50.
		SnowField snow = new SnowField(5, 4, 0, 50, 80, 100);
		int[] xs = (int[]) get(snow, "xs"), ys = (int[]) get(snow, "ys");
		java.util.Arrays.fill(xs, 0);
		// Every dot starts at the top edge, row 50, in 8-bit fixed point. After a scroll of 30,
		// each must still lie in the field from 50 to 149.
		java.util.Arrays.fill(ys, 50 << 8);
		snow.scroll(30);
		for (int i = 0; i < ys.length; i++) {
			assertTrue("y " + (ys[i] >> 8), ys[i] >> 8 >= 50 && ys[i] >> 8 < 150);
		}
		// Drifted up 10 or down 10, the dots pushed out are laid in rows of 4 from the strip uncovered.
		for (int drift : new int[] {-10, 10}) {
			java.util.Arrays.fill(ys, (drift < 0 ? 50 : 150) << 8);
			snow.drift(drift);
			for (int i = 0; i < ys.length; i++) {
				// Dot i must fall inside the 20-high cell of its row i / 4, counted from 140 for
				// an upward drift and from 50 for a downward one.
				int row = (ys[i] >> 8) - (drift < 0 ? 140 : 50) - i / 4 * 20;
				assertTrue("drift " + drift + " y " + (ys[i] >> 8), row >= 0 && row < 20);
			}
		}
	}
}
