package unnamed;

import java.io.File;

import org.microemu.app.Headless;

/**
 * Test harness: starts the real MIDlet once per test JVM in MicroEmulator, headless and in-process, with a
 * fresh record store, and plays it through PacmanGame's key handlers as the keypad would.
 */
public class Phone {
	public static final int KEY_SELECT = 'q';
	public static final int KEY_BACK = 'o';
	public static PacmanGame game;

	public static synchronized PacmanGame start() throws Exception {
		if (game == null) {
			File home = new File("target/home-" + System.nanoTime());
			home.mkdirs();
			System.setProperty("user.home", home.getAbsolutePath());
			System.setProperty("java.awt.headless", "true");
			Headless.main(new String[] {"--resizableDevice", "240", "260", "--rms", "file", "--appclassloader", "system",
					"--propertiesjad", new File(System.getProperty("jad", "pinball.jad")).getAbsolutePath(),
					"com.gamelion.framework.PacmanMIDlet"});
			waitFor("the game", new Check() {
				public boolean done() {
					return PacmanGame.instance != null;
				}
			}, 10000);
			game = PacmanGame.instance;
		}
		return game;
	}

	public interface Check {
		boolean done();
	}

	public static void waitFor(String what, Check check, long timeoutMs) throws InterruptedException {
		long end = System.currentTimeMillis() + timeoutMs;
		while (!check.done()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting for " + what);
			}
			Thread.sleep(20);
		}
	}

	/** Presses and releases a key (a PC key code as MicroEmulator passes it), then lets the game act on it. */
	public static void key(int keyCode) throws InterruptedException {
		game.keyPressed(keyCode);
		Thread.sleep(80);
		game.keyReleased(keyCode);
		Thread.sleep(80);
	}

	/** Holds a key for ms milliseconds. */
	public static void hold(int keyCode, long ms) throws InterruptedException {
		game.keyPressed(keyCode);
		Thread.sleep(ms);
		game.keyReleased(keyCode);
		Thread.sleep(80);
	}

	/** Waits until the menus take keys again (they drop presses made within actionDelay of the last action). */
	public static void settle() throws InterruptedException {
		Thread.sleep(Math.max(0, MenuScreen.lastActionTime + MenuScreen.actionDelay - SystemClock.currentTimeMillis()) + 100);
	}

	public static void waitForState(final int screenState) throws InterruptedException {
		waitFor("screen state " + screenState, new Check() {
			public boolean done() {
				return game.screenState == screenState;
			}
		}, 15000);
	}
}
