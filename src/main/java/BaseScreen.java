/**
 * One screen shown on the Display2 canvas: the menu or a game event. Display2's frame loop calls
 * tick and render every frameDelay ms and forwards keys and visibility changes.
 */
public class BaseScreen {

	public Display2 display;

	/** Frame period in ms. */
	public int frameDelay = 100;

	/** True once the screen's game is over. */
	public boolean finished = false;

	public BaseScreen(Display2 display) {
		this.display = display;
	}

	public void tick() {
	}

	public void render() {
	}

	public void handleKey(int keyCode) {
	}

	public void handleKeyReleased(int keyCode) {
	}

	/** The canvas was hidden, the game is interrupted. */
	public void pause() {
	}

	/** The canvas is shown again. */
	public void resume() {
	}

	/** The screen is shown again after the pause menu. */
	public void activate() {
	}

	/** Drops the screen's resources before leaving it. */
	public void release() {
	}

	public int getScore() {
		return 0;
	}
}
