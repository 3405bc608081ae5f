/**
 * One move Placer found: where to aim, the throw's start column, spin and row, and the last piece
 * in its path, and the offset that aligns it with its row.
 */
public class Placer$Candidate {

	public int targetX, targetY, center, angle, row, cutoff, offset;

	public Placer$Candidate(Placer placer, int targetX, int targetY, int center, int angle, int row, int cutoff, int offset) {
		this.targetX = targetX;
		this.targetY = targetY;
		this.center = center;
		this.angle = angle;
		this.row = row;
		this.cutoff = cutoff;
		this.offset = offset;
	}
}
