import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A sheet of equal frames in rows and columns. A frame is addressed (row, col).
 */
public class Sprite {

	private Image image;

	private int frameWidth;

	private int frameHeight;

	public Sprite(Image image, int rows, int cols) {
		this.image = image;
		frameWidth = image.getWidth() / cols;
		frameHeight = image.getHeight() / rows;
	}

	/** Draws one frame with its top-left corner at x, y; the caller's clip is kept. */
	public void draw(Graphics g, int x, int y, int row, int col) {
		int clipX = g.getClipX();
		int clipY = g.getClipY();
		int clipWidth = g.getClipWidth();
		int clipHeight = g.getClipHeight();
		g.clipRect(x, y, frameWidth, frameHeight);
		g.drawImage(image, x - col * frameWidth, y - row * frameHeight, Graphics.TOP | Graphics.LEFT);
		g.setClip(clipX, clipY, clipWidth, clipHeight);
	}

	/** Draws the part of one frame that lies within the clip the caller set. */
	public void drawPart(Graphics g, int x, int y, int row, int col) {
		draw(g, x, y, row, col);
	}

	public int getWidth() {
		return frameWidth;
	}

	public int getHeight() {
		return frameHeight;
	}

	public int getWidth(int row, int col) {
		return frameWidth;
	}

	public int getHeight(int row, int col) {
		return frameHeight;
	}

	/** The frame's anchor: half its width. */
	public int getOffsetX(int row, int col) {
		return frameWidth / 2;
	}

	/** The frame's anchor: its height. */
	public int getOffsetY(int row, int col) {
		return frameHeight;
	}

	public void release() {
		image = null;
	}
}
