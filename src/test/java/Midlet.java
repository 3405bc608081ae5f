import java.lang.reflect.Field;

import org.microemu.app.Headless;

/**
 * The MIDlet, started once in this JVM on MicroEmulator's headless host. Its frame timer is
 * stopped so that the tests drive frames and keys themselves.
 */
public class Midlet {

	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

	interface Condition {
		boolean holds() throws Exception;
	}

	static void start() throws Exception {
		if (SWS.menu == null) {
			Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "SWS"});
			SWS.timer.cancel();
		}
	}

	static void press(int... keys) {
		for (int key : keys) {
			SWS.gameScreen.keyPressed(key);
			SWS.gameScreen.keyReleased(key);
			SWS.gameScreen.frame();
		}
	}

	static void frames(int count) {
		for (int i = 0; i < count; i++) {
			SWS.gameScreen.frame();
		}
	}

	/** Runs frames until the condition holds, giving the loader thread time; fails after limit. */
	static void until(Condition condition, int limit) throws Exception {
		for (int i = 0; !condition.holds(); i++) {
			if (i == limit) {
				throw new AssertionError("not reached in " + limit + " frames");
			}
			SWS.gameScreen.frame();
			if (GameScreen2.gameState == 4) {
				Thread.sleep(1);
			}
		}
	}

	/** A field of the object, or a static field of the class, whatever its access. */
	static Object get(Object owner, String name) throws Exception {
		return field(owner, name).get(owner instanceof Class ? null : owner);
	}

	static void set(Object owner, String name, Object value) throws Exception {
		field(owner, name).set(owner instanceof Class ? null : owner, value);
	}

	/** Runs a method without arguments, whatever its access. */
	static void call(Object owner, String name) throws Exception {
		java.lang.reflect.Method method = owner.getClass().getDeclaredMethod(name);
		method.setAccessible(true);
		method.invoke(owner);
	}

	private static Field field(Object owner, String name) throws Exception {
		Class<?> type = owner instanceof Class ? (Class<?>) owner : owner.getClass();
		while (true) {
			try {
				Field field = type.getDeclaredField(name);
				field.setAccessible(true);
				return field;
			} catch (NoSuchFieldException e) {
				type = type.getSuperclass();
				if (type == null) {
					throw e;
				}
			}
		}
	}

	/** The label of the menu row the cursor is on. */
	static String selectedRow() throws Exception {
		return GameScreen2.levelTexts[(Integer) get(GameScreen2.class, "textRow")][(Integer) get(GameScreen2.class, "textIndex")][0];
	}

	/** Moves down the current menu to the row with this label and picks it. */
	static void choose(String label) throws Exception {
		for (int i = 0; i < 10 && !selectedRow().equals(label); i++) {
			press(DOWN);
		}
		if (!selectedRow().equals(label)) {
			throw new AssertionError("no row " + label);
		}
		press(FIRE);
	}
}
