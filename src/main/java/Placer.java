/**
 * Chooses a computer throw for one side. The constructor sorts the pieces by posY, nearest first,
 * and stores each piece's squared distance to (87, 1415) in static arrays that scoreMove and
 * findNearest also use. chooseMove builds candidates according to difficulty: defence spots, free
 * points on rings next to own pieces, and points just past enemy pieces. Each candidate target
 * goes through solveRotation, which searches for a start column whose curved path misses every
 * piece and computes row, spin angle and cutoff. One candidate is then picked at random; its
 * target, row, angle and center are readable through the getters, and its offset and cutoff are
 * written into ThrowGame.
 */
public class Placer {
	private byte side;
	private boolean mirrored;
	private byte difficulty;
	private int targetX, targetY;
	private int extraRows = 0;
	private int row;
	private int angle;
	private int center;
	private int offset = 0;
	// At most 2 spots, 3 ring points and one per stone: 16 with the 11 stones a round leaves.
	private Candidate[] candidates = new Candidate[16];
	private byte candidateCount = 0;
	
	public static Piece[] pieces;
	private static int[] distances;
	
	public static int nearestEnemy, nearestAlly;
	private int enemyStart, enemySpan;
	public Piece current;
	public int[] segStart = new int[16];
	public int[] segEnd = new int[16];
	
	private int[][] predicted = null;
	
	public int cutoff, score;
	
	public Placer(byte side, Piece[] all, int numPieces, byte difficulty, boolean mirrored)
	{
		int i,j;
		this.side = side;
		this.mirrored = mirrored;
		this.difficulty =  difficulty;
		// pieces and distances are static, so each new Placer replaces them for every user.
		this.pieces = new Piece[numPieces];
		this.distances = new int[numPieces];
		for(i=0; i<numPieces; i++)
		{
			current = all[i];
			// Insertion sort by ascending posY; equal posY keeps the input order.
			for(j=i-1; j>=0; j--) {
				if(current.getPosY() < pieces[j].getPosY()) {
					pieces[j+1] = pieces[j];
				}
				else {
					break;
				}
			}
			pieces[j+1] = current;
		}
		for(i=0; i<pieces.length; i++) {
			int kozx = 87 - pieces[i].getPosX();
			int kozy = 1415 - pieces[i].getPosY();
			distances[i] = kozx*kozx + kozy*kozy;
		}
		System.out.println("Rendezett kovek: "  + numPieces);
		for(i=0; i<numPieces; i++) {
			System.out.println(pieces[i].getPosX() + " Tavolsag: " + distances[i]);
		}
		this.candidateCount = 0;
	}
	
	/**
	 * Saves a snapshot of the current target and solveRotation results; the array holds 16.
	 */
	public void addCandidate() {
		this.candidates[candidateCount] = new Candidate(
												targetX,
												targetY,
												center,
												angle,
												row,
												cutoff,
												offset
												);
		candidateCount++;
	}

		
	public int getTargetX()
	{
		return targetX;
	}
	
	public int getTargetY()
	{
		return targetY;
	}
	
	public void chooseMove()
	{
		int i;
		
		if(difficulty <= 1) // Defense
		{
			// Lowest difficulty only looks for a defence spot on the centre column.
			findDefenseSpot(87);
			System.out.println("vedelem. OK");
			if(solveRotation()) addCandidate();
			System.out.println("lehetoseg. OK");
		}
		else if(difficulty <= 6) // Aggression and defense
		{
			// A positive score means this side leads, so a defence spot in front of its nearest
			// piece is tried first.
			if(scoreMove(pieces, pieces.length, side, -1, false) > 0 && nearestAlly >= 0)
			{
				findDefenseSpot(pieces[nearestAlly].getPosX());
				if(solveRotation()) {
					addCandidate();
				}
			}
			findBestSpot(false);
			findNearest(pieces, pieces.length, side);
			for(i=0; i<pieces.length; i++)
			{
				if(distances[i] < 4126 && pieces[i].getColor() != side)
				{
					placeNear(i);
					if(solveRotation()) {
						addCandidate();
					}				
				}
			}
			System.out.println("Eddig ok");
			if(nearestEnemy >= 0)
			{
				markEnemyBlock();
				for(i=0; i<pieces.length; i++)
				{
					// Enemies outside the 4126 radius count only if they sit within the column
					// block that markEnemyBlock built around the nearest enemy.
					if(distances[i] > 4126 && pieces[i].getColor() != side && pieces[i].getPosX() >= enemyStart && pieces[i].getPosX() < enemyStart + enemySpan) {
						placeNear(i);
						if(solveRotation()) {
							addCandidate();
						}	
					}
				}
			}
		}
		// Difficulty above 6 reaches only this fallback. The fallback adds refined ring spots and
		// every enemy piece, and it keeps the first try even when the path is blocked.
		if((candidateCount < 1 && difficulty <= 1) ||
		   (difficulty > 1 && candidateCount <= 1))
		{
			if(nearestAlly >= 0) {
				findDefenseSpot(pieces[nearestAlly].getPosX());
				if(solveRotation()) {
					addCandidate();
				}
			}
			findBestSpot(true);
			for(i=0; i<pieces.length; i++)
			{
				if(pieces[i].getColor() != side) {
					placeNear(i);
					if(solveRotation() || candidateCount == 0) {
						addCandidate();
					}	
				}
			}
		}
		if(candidateCount > 0) {
			// pick stays below candidateCount; with 3 candidates the step is 715827883, and the
			// largest value gives 2147483647/715827883 = 2.
			int step = Integer.MAX_VALUE/candidateCount + 1;
			int pick = Math.abs(SWS.random.nextInt())/step;
			targetX = candidates[pick].targetX;
			targetY = candidates[pick].targetY;
			
			row = candidates[pick].row;
			angle = candidates[pick].angle;
			center = candidates[pick].center;
			
			ThrowGame.paddingBottom = candidates[pick].offset;
			ThrowGame.lastIndex = candidates[pick].cutoff;
		}
		else {
			System.out.println("Grrrr");
			// With no candidate: a random row from 10 to 15 and an angle from -5 to 5.
			row = 10+Math.abs(SWS.random.nextInt()) % 6;
			center = (enemyStart + enemySpan/2);
			angle = (SWS.random.nextInt() % 6);
			// The first piece is the last in the path; with none there is no path to steer.
			ThrowGame.lastIndex = pieces.length > 0 ? 0 : -1;
		}
	}
	
	private void placeNear(int i) {
		System.out.println("kokiut start");
		// Aims 13 past the piece, with up to 7 of sideways jitter either way; extraRows is 3, so
		// the throw is powered to go on past.
		targetX = pieces[i].getPosX() + (SWS.random.nextInt() % 8);
		targetY = pieces[i].getPosY() + 13;
		extraRows = 3 + SWS.random.nextInt() % 1;
		System.out.println("kokiut veg.");
	}

	private static void findNearest(Piece[] pieces, int numPieces, byte side) {
		int i;
		System.out.println("legkozelebb meghat start");
		nearestAlly = -1;
		nearestEnemy = -1;
		int minEnemyDist = Integer.MAX_VALUE, minAllyDist = Integer.MAX_VALUE; 
		for(i=0; i<numPieces; i++)
		{
			// Only pieces within squared distance 4126 count. On equal distance the first,
			// lowest-posY piece wins.
			if(distances[i] < 4126) {
				if(pieces[i].getColor() == side) {
					if(distances[i] < minAllyDist) {
						nearestAlly = i;
						minAllyDist = distances[i];
					}	
				}
				else {
					if(distances[i] < minEnemyDist) {
						nearestEnemy = i;
						minEnemyDist = distances[i];
					}
				}
			}
		}
		System.out.println("legkmeghat. OK");
	}
	
	public static int scoreMove(Piece[] pieces, int numPieces, byte side, int exclude, boolean ownPieces)
	{
		int i;
		System.out.println("getscore start");
		// With ownPieces the distances are recomputed for the given array, replacing the shared
		// ones.
		if(ownPieces) {
			distances = new int[numPieces];
			for(i=0; i<numPieces; i++) {
				int kozx = 87 - pieces[i].getPosX();
				int kozy = 1415 - pieces[i].getPosY();
				distances[i] = kozx*kozx + kozy*kozy;
			}			
		}
		findNearest(pieces, numPieces, side);
		for(i=0; i<numPieces; i++) {
			System.out.print("" + i + ": ");
			pieces[i].describeColor();
			System.out.println("Tav: "  + distances[i]);
		}
		int score = 0, limit;
		int add = 0;
		if(nearestEnemy == -1 && nearestAlly == -1)
			score = 0;
		else if(nearestEnemy >= 0 && nearestAlly >= 0 && (distances[nearestEnemy] == distances[nearestAlly]))
			score = 0;
		else
		{
			// The side whose nearest piece is closer leads. limit is the other side's best
			// distance, so only the leader's pieces fall below it.
			if(nearestEnemy >= 0 && nearestAlly >= 0)
			{
				if(distances[nearestEnemy] > distances[nearestAlly])
				{
					limit = distances[nearestEnemy];
					add = 1;
				}
				else
				{
					limit = distances[nearestAlly];
					add = -1;
				}
			}
			else {
				// With one side alone, all of its pieces inside 4126 score; for example two allies
				// and no enemy gives +2.
				limit = 4126;
				if(nearestAlly >= 0)
					add = 1;
				else
					add = -1;					
			}
	
			// exclude skips one index; -1 counts all pieces.
			for(i=0; i<distances.length; i++)
			{
				if(i != exclude && distances[i] < limit) {
					score += add; 
				}
			}
		}	
		
		return score;
	}
	
	private void markEnemyBlock() {
		System.out.println("ellensegvedelm start");
		if(nearestEnemy >= 0)
		{
			enemyStart = pieces[nearestEnemy].getPosX();
			enemySpan = 13;
			int border = enemyStart - 13;
			// Walks toward lower posY from the nearest enemy, widening [enemyStart,
			// enemyStart+enemySpan) over enemy columns that overlap or lie up to 13 to the left.
			// With the nearest enemy at x 80 the block is [80,93); an enemy at 70 widens it to
			// [70,93).
			for(int i=nearestEnemy; i >= 0; i--)
			{
				if(pieces[i].getColor() != side && pieces[i].getPosX() >= border &&
						(pieces[i].getPosX() <= enemyStart + enemySpan))
				{
					if(pieces[i].getPosX() + 13 > enemyStart + enemySpan)
						enemySpan = pieces[i].getPosX() + 13 - enemyStart;
					if(pieces[i].getPosX() < enemyStart) {
						enemySpan += enemyStart - pieces[i].getPosX();
						enemyStart = pieces[i].getPosX();
						border = enemyStart - 13;
					}
				}
			}
		}
		System.out.println("ellensegved. OK");
	}
	
	private boolean occupies(int x, int y, Piece piece)
	{
		int kozx = x - piece.getPosX();
		int kozy = y - piece.getPosY();
		return ((kozx*kozx + kozy*kozy) < 169);		
	}
	
	private boolean threatens(int x, int y, Piece piece) {
		// A piece at or below 1344 and at most 13 in front of y blocks x when their 13-wide columns
		// overlap, so a spot further on passes it.
		return (piece.getPosY() <= 1344 && y <= piece.getPosY() + 13
				&& ((x <= piece.getPosX() && piece.getPosX() <= (x + 13)) ||
					(piece.getPosX() <= x && x <= piece.getPosX() + 13)));
	}
	
	private boolean findBestSpot(boolean allowRefine) {
		System.out.println("getlegjobbhely start");
		int i, j, maxDist;
		boolean success = false;
		int ns = 0;
		int atl, es;
		for(i=0; i<pieces.length; i++) {
			// Columns [x, x+13] of own pieces before 1389; a free spot counts only if it touches
			// one of these columns.
			if(pieces[i].getColor() == side && pieces[i].getPosY() < 1389) {
				segStart[ns] = pieces[i].getPosX();
				segEnd[ns] = pieces[i].getPosX() + 13;
				System.out.print("[" + segStart[ns] + "," +  segEnd[ns] + "] ");
				ns++;
			}
		}
		
		if(nearestEnemy >= 0) {
			// Rings stay 6 inside the nearest enemy's distance, or within 64 if there is none.
			maxDist = (int)SWS.isqrt(distances[nearestEnemy]) - 6;
		}
		else {
			maxDist  = 64;
		}
		int x = 87, y = 1415;
		int dr = 6;
		int r = dr;
		int a = 0;
		// Angle step along a ring; it shrinks as r grows.
		int da = 1198080/(2*Assets.ARC_DIVISOR*r); // angle step on the current ring
		int placed = 0;
		extraRows = 0;

		while(placed < 3 && r <= maxDist)
		{
			boolean ok = true;
			// Each point is tested before the next ring point is computed, so the first test is at
			// (87, 1415) itself.
			for(j=0; j < pieces.length && ok; j++) {
				if(occupies(x, y, pieces[j])) 
					ok = false;
			}
			
			if(ok) {
				ok = false;
				for(j=0; j < ns && !ok; j++)
				{
					if((segStart[j] <= x && segEnd[j] >= x) || (x <= segStart[j]
							&& (x + 13) >= segStart[j])) 
					{
						ok = true;
						targetX = x; targetY = y;
					}
				}
			}
			x = 87;
			atl = Assets.CIRCLE_X[a]*r;
			if(atl != 0) x += atl/256;
			
			y = 1415;
			es = Assets.CIRCLE_Y[a]*r;
			if(es != 0) y += es/256;
			
			a += da;
			
			// After a full circle the search moves out by 6 to the next ring.
			if(a >= 360) {
				a = 0;
				r = r + dr;
				da = 1198080/(2*Assets.ARC_DIVISOR*r);
			}
			
			// With allowRefine a spot is kept even when solveRotation finds no clear path; at most
			// 3 are added.
			if(ok && (solveRotation() || allowRefine)) {
				success = true;
				placed++;
				addCandidate();
			}
		}
		System.out.println("getljhely vege ok");
		return success;
	}
	
	private void findDefenseSpot(int enemyX) {
		System.out.println("vedelmihely start");
		int i;
		boolean found = false;
		int ciklx = enemyX;
		// Depth is random from 1227 to 1303.
		int cikly = 1265 + SWS.random.nextInt() % 39;
		int incrX = 1;
		while(!found) {
			found = true;
			for(i=0; i < pieces.length && found; i++) {
				if(threatens(ciklx, cikly, pieces[i])) 
					found = false;
			}
			if(!found) {
				// Tries x = E, E+1, E-1, E+2, E-2 and so on. Past 37 it returns to E one unit
				// further forward, and the loop runs until no piece threatens the spot.
				ciklx = enemyX - (ciklx - enemyX);
				if(ciklx >= enemyX) 
					ciklx += incrX;
				if(ciklx - enemyX > 37) {
					ciklx = enemyX;
					cikly += incrX;
				}	
			}
		}
		targetX = ciklx; targetY = cikly;
		extraRows = 0;
		System.out.println("vedelmihely. OK");
	}
	
	/**
	 * With deceleration 808, isqrt(1616*128*(y1 - y2)) is the speed left with y1 - y2 still to go.
	 * The result, (v0 - that speed)*128/808, is the time in 128ths to slow to that speed.
	 */
	public static int angleFromDelta(long v0, long y1, long y2) {
		return (int)((-v0 + SWS.isqrt(1616L*(y1 - y2)*128L))*128L/-808L);
	}
	
	private boolean solveRotation() {
		System.out.println("powrotx0 start");
		// 392 is the start posY; y2 is the distance to cover.
		int y1 = 392;
		int y2 = targetY - y1;
		// Inverts distance = 511 + 1023*row/20 in tenths of a row; targetY 1415 gives y2 1023,
		// scales 100 and row 10.
		int scales = 200*(y2 - 511)/1023; // factor 10
		row = scales/10;
		offset = 0;
		// A fraction above one half rounds up to the next row; offset shifts the path so that the
		// row's distance lands on the target.
		if(scales % 10 > 5) {
			row++;
			offset = 511 + 1023*row/20 - y2;
			y2 += offset;
		}
		
		int v0;
		// A pass-through throw uses the full speed of a row 3 further on, capped at 20, the same
		// formula as Piece.setPower.
		if(extraRows > 0) {
			row += extraRows;
			if(row > 20) row = 20;
			offset = 0;
			y2 = 511 + 1023*row/20;
			v0 = (int)SWS.isqrt(-2*y2*128*-808);
		}
		else {
			// A throw that stops at the target.
			v0 = (int)(808L*SWS.isqrt(-2*y2*128/-808));
		}

		int utolso = 33;
		int also = 153;
		
		int a, b;
		// cutoff is the last sorted piece not beyond targetY; only pieces up to it can block the
		// path.
		cutoff = pieces.length-1;
		while(cutoff >= 0 && pieces[cutoff].getPosY() > targetY)
			cutoff--;
		if(cutoff >= 0)
		{
			predicted = new int[3][cutoff+1];
			for(a=0; a<=cutoff; a++) {
				// Times at which the throw reaches each piece's y and 13 either side of it.
				predicted[0][a] = angleFromDelta(v0, y2, pieces[a].getPosY() - y1 + offset); 
				predicted[1][a] = angleFromDelta(v0, y2, pieces[a].getPosY() - 13 - y1 + offset);
				predicted[2][a] = angleFromDelta(v0, y2, pieces[a].getPosY() + 13 - y1 + offset);
			}
		}
		
		int irany = 1;
		if(SWS.random.nextInt() < 0) irany = -1;
		boolean reply = cutoff < 0;
		int harom = 0;
		center = targetX;
		// Moves center one column per blocked try in a random direction. When center leaves
		// 33..153 it reverses from targetX; after the second reversal the search gives up.
		while(!reply && harom <= 1) {
			reply = true;
			int tgX;
			if(extraRows == 0) {
				tgX = targetX - center;	
			}
			else {
				// A pass-through throw is still moving at the target, so the full drift is scaled
				// by v0/(v0 - v) to put it at targetX there.
				int vresz = angleFromDelta(v0, y2, targetY - y1 + offset);
				int v = v0 + vresz*-808/128; 
				tgX = (targetX - center)*v0/(v0 - v);
			}
			score = 0;
			for(a=cutoff; a>=0 && reply; a--) {
				int dx = v0 + predicted[0][a]*-808/128;
				// Drift grows with speed lost, so a stopping throw ends exactly at targetX.
				int x = center + (v0 - dx)*tgX/v0;
				dx = v0 + predicted[1][a]*-808/128;
				int xe = center + (v0 - dx)*tgX/v0;
				dx = v0 + predicted[2][a]*-808/128;
				int xl = center + (v0 - dx)*tgX/v0;
				
				b = pieces[a].getPosX();
				// Blocked if any of the three samples comes within 13 of a piece's column.
				if(Math.abs(x - b) <= 13 || Math.abs(xe - b) <= 13 || Math.abs(xl - b) <= 13){
					reply = false;
				}
				
				if(Math.abs(x - b) < 26) {
					score++;
				}
			}
			if(!reply) center = center + irany;			
			if(center < utolso || center > also) {
				irany = -irany;
				center = targetX + irany;
				harom++;
			}
		}
		
		score++;
		// Each near piece, plus one, adds 26/3 to the offset.
		offset += score*13*2/3;
		// Turns the needed drift back into spin through Piece's lateral force formula, capped at
		// 10.
		angle = 20*(targetX - center)*14544/(v0*150);
		if(angle > 10) angle = 10;
	
		System.out.println("pow_rot_x0 ok");
		return reply;
	}
	
	public int getRow() {
		return row;
	}
	
	public int getAngle()
	{
		return angle;
	}
	
	public int getCenter() {
		return center;
	}

	/**
	 * One move found: where to aim, the throw's start column, spin and row, and the last piece in
	 * its path, and the offset that aligns it with its row.
	 */
	private class Candidate {

		public int targetX, targetY, center, angle, row, cutoff, offset;

		public Candidate(int targetX, int targetY, int center, int angle, int row, int cutoff, int offset) {
			this.targetX = targetX;
			this.targetY = targetY;
			this.center = center;
			this.angle = angle;
			this.row = row;
			this.cutoff = cutoff;
			this.offset = offset;
		}
	}
}
