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
			File home = new File(System.getProperty("phone.home", "target/home-" + System.nanoTime()));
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

	/** A second start of the game on the record store of an earlier one: prints what it restored, then ends. */
	public static void main(String[] args) throws Exception {
		start();
		waitForState(0);
		System.out.println("restored " + game.languageCode + " " + game.getMusicMode() + " " + game.isProgressValid() + " " + game.pacman.labels[0]);
		System.exit(0);
	}

	/** Starts the game again in a new JVM on this one's record store and returns what it printed. */
	public static String restart() throws Exception {
		Process process = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(), "-cp", System.getProperty("java.class.path"),
				"-Dphone.home=" + System.getProperty("user.home"), "unnamed.Phone").redirectErrorStream(true).start();
		java.io.BufferedReader out = new java.io.BufferedReader(new java.io.InputStreamReader(process.getInputStream(), "UTF-8"));
		String restored = null;
		for (String line = out.readLine(); line != null; line = out.readLine()) {
			if (line.startsWith("restored ")) {
				restored = line.substring(9);
			}
		}
		process.waitFor();
		return restored;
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
		hold(keyCode, 0);
	}

	/** Holds a key for at least ms milliseconds; the game takes each press and release before the next. */
	public static void hold(int keyCode, long ms) throws InterruptedException {
		game.keyPressed(keyCode);
		waitFor("the press to be taken", new Check() {
			public boolean done() {
				return game.keyPressHead < 0;
			}
		}, 5000);
		Thread.sleep(ms);
		game.keyReleased(keyCode);
		waitFor("the release to be taken", new Check() {
			public boolean done() {
				return game.keyReleaseHead < 0;
			}
		}, 5000);
		Thread.sleep(60);
	}

	/** Waits until the menus take keys again (they drop presses made within actionDelay of the last action). */
	public static void settle() throws InterruptedException {
		Thread.sleep(Math.max(0, MenuScreen.lastActionTime + MenuScreen.actionDelay - SystemClock.currentTimeMillis()) + 100);
	}

	/** First run: English from the language list, then No to the music question; ends on the main menu. */
	public static PacmanGame toMainMenu() throws Exception {
		start();
		waitForState(0);
		pick(0);
		waitFor("the music question", new Check() {
			public boolean done() {
				return game.pacman.screenState == 7;
			}
		}, 5000);
		settle();
		key(KEY_BACK);
		waitForMenu(0);
		return game;
	}

	/** Moves the cursor to row index of the current page with '2'/'8' and selects it with the left soft key. */
	public static void pick(int index) throws InterruptedException {
		settle();
		for (int presses = 0; game.pacman.cursorIndex != index; presses++) {
			if (presses == 20) {
				throw new AssertionError("the cursor stays at " + game.pacman.cursorIndex);
			}
			key(game.pacman.cursorIndex < index ? '8' : '2');
		}
		settle();
		key(KEY_SELECT);
	}

	/** Waits until the menu list shows page with no popup. */
	public static void waitForMenu(final int page) throws InterruptedException {
		waitFor("menu page " + page, new Check() {
			public boolean done() {
				return game.pacman.screenState == 0 && game.pacman.currentPage == page;
			}
		}, 10000);
	}

	public static void waitForPopup(final int menuState) throws InterruptedException {
		waitFor("menu state " + menuState, new Check() {
			public boolean done() {
				return game.pacman.screenState == menuState;
			}
		}, 10000);
	}

	public static void waitForState(final int screenState) throws InterruptedException {
		waitFor("screen state " + screenState, new Check() {
			public boolean done() {
				return game.screenState == screenState;
			}
		}, 15000);
	}
}
