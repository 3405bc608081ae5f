/*
 * Tests the curling rules by calling Piece, Placer and SWS directly, with no running MIDlet:
 * collisions between stones, the bounds, scoring with Placer.scoreMove, the integer square root
 * and the computer's choice of target. The helpers build stones at given coordinates, resting or
 * already moving. Static fields such as ThrowGame.roundsPlayed, Placer.nearestEnemy and SWS.random
 * are set by the tests themselves, so each test sets what it relies on.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;
import java.util.Random;

import org.junit.Test;

/** The rules the curling levels rest on: stones, the scoring and the square root. */
public class CurlingRulesTest {

	/**
	 * Color is 0 or 1 for the two sides; the position is set after construction.
	 */
	static Piece stone(int color, int x, int y) {
		Piece piece = new Piece((byte) color, 87, 160);
		piece.setPosX(x);
		piece.setPosY(y);
		return piece;
	}

	/**
	 * Power, spin and hit index are set before launch; the one update moves the stone, so its y
	 * can differ from the one given.
	 */
	static Piece thrown(int x, int y) {
		Piece piece = stone(0, x, y);
		piece.setPower(10);
		piece.setSpin(0);
		piece.registerHit(0);
		piece.launch();
		piece.update();
		return piece;
	}

	@Test
	public void aStoneThatHitsAnotherSharesItsEnergyOnce() throws Exception {
		// Five rounds played puts the throw past the early throws where the next test's guard rule
		// applies.
		ThrowGame.roundsPlayed = 5;
		Piece moving = thrown(87, 1390);
		Piece resting = stone(1, 87, moving.getPosY() + 10);
		long energy = moving.computeEnergy();
		assertTrue(moving.collideWith(resting));
		assertSame(moving, resting.partner);
		assertTrue(resting.isMoving());
		// The energy the moving stone had is split between the two, not lost or gained.
		assertEquals(energy, (Long) Midlet.get(moving, "power") + (Long) Midlet.get(resting, "power"));
		// Pushed along the line of centres to 13 apart.
		assertEquals(moving.getPosY() + 13, resting.getPosY());
		// A second collide of the same pair, now partners, must leave the resting stone's power as
		// it was.
		long restingPower = (Long) Midlet.get(resting, "power");
		moving.collideWith(resting);
		assertEquals(restingPower, Midlet.get(resting, "power"));
	}

	@Test
	public void inTheFirstThrowsTouchingAGuardPutsTheThrownStoneOut() {
		ThrowGame.roundsPlayed = 3;
		Piece moving = thrown(87, 1300);
		Piece guard = stone(1, 87, moving.getPosY() + 5);
		assertFalse(moving.collideWith(guard));
		assertTrue(moving.out);
		assertFalse(moving.isMoving());
		assertFalse(guard.isMoving());
		// The thrown stone is stopped 13 short of the guard and neither stone moves.
		assertEquals(guard.getPosY() - 13, moving.getPosY());
	}

	@Test
	public void stonesAreOutPastTheSidesTheEndOrShortOfTheHouse() {
		// At rest x 12 and 156 are out while 13 is in; y 1487 is past the end and 1199 short of
		// the house.
		assertTrue(stone(0, 12, 1400).checkOutOfBounds());
		assertTrue(stone(0, 156, 1400).checkOutOfBounds());
		assertFalse(stone(0, 13, 1400).checkOutOfBounds());
		assertTrue(stone(0, 87, 1487).checkOutOfBounds());
		assertTrue(stone(0, 87, 1199).checkOutOfBounds());
		// A stone still sliding at 1000 is not judged short of the house.
		Piece sliding = thrown(87, 1000);
		assertFalse(sliding.checkOutOfBounds());
		// Out stays out.
		sliding.setPosX(5);
		sliding.checkOutOfBounds();
		// Moved back inside, the stone is still reported out because the flag stays set.
		sliding.setPosX(87);
		assertTrue(sliding.checkOutOfBounds());
	}

	@Test
	public void theSideNearestTheCentreScoresItsStonesInsideTheOthersNearest() {
		Piece[] allyNearest = {stone(0, 87, 1405), stone(1, 87, 1395), stone(0, 90, 1400), stone(0, 87, 1300)};
		// Asking for side 1 gives the same count negated.
		assertEquals(2, Placer.scoreMove(allyNearest, 4, (byte) 0, -1, true));
		assertEquals(-2, Placer.scoreMove(allyNearest, 4, (byte) 1, -1, true));
		// Index 2 as the fourth argument leaves that stone out, dropping the count from 2 to 1.
		assertEquals(1, Placer.scoreMove(allyNearest, 4, (byte) 0, 2, true));
		Piece[] onlyOneSide = {stone(1, 87, 1400), stone(1, 87, 1380), stone(1, 87, 1340)};
		assertEquals(-2, Placer.scoreMove(onlyOneSide, 3, (byte) 0, -1, true));
		Piece[] tie = {stone(0, 87, 1405), stone(1, 87, 1425)};
		assertEquals(0, Placer.scoreMove(tie, 2, (byte) 0, -1, true));
		Piece[] noneInside = {stone(0, 87, 1300)};
		assertEquals(0, Placer.scoreMove(noneInside, 1, (byte) 0, -1, true));
	}

	@Test
	public void isqrtGivesTheFloorOfTheSquareRoot() {
		assertEquals(3, SWS.isqrt(10));
		assertEquals(9, SWS.isqrt(99));
		assertEquals(10, SWS.isqrt(100));
		assertEquals(0, SWS.isqrt(0));
		// A square near the top of the long range checks that no overflow disturbs the result.
		assertEquals(3037000499L, SWS.isqrt(3037000499L * 3037000499L));
	}

	@Test
	public void aComputerTurnOnAnEmptyBoardHasNoStoneToSteerAround() {
		// With no stones the computer has no stone to steer around, shown by lastIndex -1.
		new Placer((byte) 0, new Piece[0], 0, (byte) 2, false).chooseMove();
		assertEquals(-1, ThrowGame.lastIndex);
	}

	/**
	 * The timeout fails the test if the search never ends.
	 */
	@Test(timeout = 10000)
	public void aGuardSpotIsFoundPastGuardsThatWallOffEveryColumn() throws Exception {
		// Three side-1 stones on row 1300 at x 63, 90 and 114.
		Piece[] guards = {stone(1, 63, 1300), stone(1, 90, 1300), stone(1, 114, 1300)};
		Placer placer = new Placer((byte) 0, guards, 3, (byte) 1, false);
		Method findDefenseSpot = Placer.class.getDeclaredMethod("findDefenseSpot", int.class);
		findDefenseSpot.setAccessible(true);
		// findDefenseSpot is private, so it is reached by reflection.
		findDefenseSpot.invoke(placer, 87);
		assertEquals(87, placer.getTargetX());
		// The spot found is 14 past the guards' row, at 1314.
		assertEquals(1300 + 14, placer.getTargetY());
	}

	@Test
	public void theEnemyBlockIsAsWideAsTheStonesItJoins() throws Exception {
		Piece[] enemies = {stone(1, 80, 1380), stone(1, 95, 1390), stone(1, 87, 1400)};
		Placer placer = new Placer((byte) 0, enemies, 3, (byte) 2, false);
		// The block is marked around enemy stone index 2.
		Placer.nearestEnemy = 2;
		Midlet.call(placer, "markEnemyBlock");
		assertEquals(80, Midlet.get(placer, "enemyStart"));
		// From the leftmost x 80 to the rightmost x 95 plus 13: 28.
		assertEquals(95 + 13 - 80, Midlet.get(placer, "enemySpan"));
	}

	@Test
	public void ringPointsAreKeptOnlyWhereTheyOverlapAnOwnStone() throws Exception {
		Placer placer = new Placer((byte) 0, new Piece[] {stone(0, 120, 1300)}, 1, (byte) 2, false);
		// -1 leaves no nearest enemy.
		Placer.nearestEnemy = -1;
		Method findBestSpot = Placer.class.getDeclaredMethod("findBestSpot", boolean.class);
		findBestSpot.setAccessible(true);
		assertTrue((Boolean) findBestSpot.invoke(placer, true));
		Object[] candidates = (Object[]) Midlet.get(placer, "candidates");
		for (int i = 0; i < (Byte) Midlet.get(placer, "candidateCount"); i++) {
			int x = (Integer) Midlet.get(candidates[i], "targetX");
			// Each candidate's 13-wide span must overlap the own stone's span 120 to 133, so x
			// lies in 107 to 133.
			assertTrue("x " + x, x + 13 >= 120 && x <= 133);
		}
	}

	@Test
	public void theChosenMoveBringsItsOwnPadding() {
		// The shared generator is swapped for one that always draws 0 and put back in finally for
		// later tests.
		Random random = SWS.random;
		// Every random draw 0: the first candidate is chosen, the guard in front of the own stones,
		// 1265 deep, on its row and with a clear path, so 8 is its padding.
		SWS.random = new Random() {
			public int nextInt() {
				return 0;
			}
		};
		try {
			Piece[] own = {stone(0, 87, 1380), stone(0, 87, 1415)};
			Placer placer = new Placer((byte) 0, own, 2, (byte) 2, false);
			placer.chooseMove();
			assertEquals(1265, placer.getTargetY());
			assertEquals(8, ThrowGame.paddingBottom);
		} finally {
			SWS.random = random;
		}
	}
}
