import java.util.TimerTask;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The full-screen canvas. Screens draw into one off-screen image, which paint copies to the
 * display. The frame loop runs on SWS.timer at the current screen's frameDelay.
 */
public class Display2 extends Canvas {

	public Image screenImage;

	private Graphics screenGraphics;

	private BaseScreen screen;

	private int width, height;

	public Display2(int width, int height) {
		this.width = width;
		this.height = height;
		setFullScreenMode(true);
		screenImage = Image.createImage(width, height);
		screenGraphics = screenImage.getGraphics();
	}

	public void init() {
		// GameScreen2's static fields read the menu's resources, so they are loaded first.
		ResourceLoader.prepare(5);
		new ResourceLoader().run();
		SWS.menu = new GameScreen2(this);
		setScreen(SWS.menu);
		SWS.timer.schedule(new Frame(), 0);
	}

	public Graphics update() {
		return screenGraphics;
	}

	public synchronized void setScreen(BaseScreen screen) {
		this.screen = screen;
	}

	synchronized void frame() {
		// Each frame starts with the whole image to draw in, whatever clip the last screen left.
		screenGraphics.setClip(0, 0, width, height);
		screen.tick();
		screen.render();
		repaint();
	}

	protected void paint(Graphics g) {
		if (screenImage != null) {
			g.drawImage(screenImage, 0, 0, Graphics.TOP | Graphics.LEFT);
		}
	}

	protected synchronized void keyPressed(int keyCode) {
		screen.handleKey(keyCode);
	}

	protected synchronized void keyReleased(int keyCode) {
		screen.handleKeyReleased(keyCode);
	}

	protected synchronized void hideNotify() {
		screen.pause();
	}

	protected synchronized void showNotify() {
		screen.resume();
	}

	private class Frame extends TimerTask {
		public void run() {
			long start = System.currentTimeMillis();
			frame();
			// The exit command drops the image; the loop ends with it.
			if (screenImage != null) {
				SWS.timer.schedule(new Frame(), Math.max(1, screen.frameDelay - (System.currentTimeMillis() - start)));
			}
		}
	}
}
