/**
 * One move Placer found: where to aim, the throw's start column, spin and row, and the last piece
 * in its path.
 */
public class Placer$Candidate {

	public int targetX, targetY, center, angle, row, cutoff;

	public Placer$Candidate(Placer placer, int targetX, int targetY, int center, int angle, int row, int cutoff) {
		this.targetX = targetX;
		this.targetY = targetY;
		this.center = center;
		this.angle = angle;
		this.row = row;
		this.cutoff = cutoff;
	}
}
