/**
 * An integer 2D vector for the stones' bounces.
 */
public class Vector2 {

	public int x, y;

	public Vector2(int x, int y) {
		this.x = x;
		this.y = y;
	}

	public static int lengthSquared(Vector2 v) {
		return v.x * v.x + v.y * v.y;
	}

	public static long dot(Vector2 a, Vector2 b) {
		return (long) a.x * b.x + (long) a.y * b.y;
	}

	/** Scales v to the given length; a zero vector has no direction and stays as it is. */
	public static void setLength(Vector2 v, int length) {
		long current = SWS.isqrt(lengthSquared(v));
		if (current != 0) {
			v.x = (int) (v.x * (long) length / current);
			v.y = (int) (v.y * (long) length / current);
		}
	}

	public static void add(Vector2 dst, Vector2 a, Vector2 b) {
		dst.x = a.x + b.x;
		dst.y = a.y + b.y;
	}
}
