package unnamed;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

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

	/** Makes start() use a copy of the JAD with the CHEATS property (call it before start). */
	public static void cheats() throws Exception {
		File jad = new File("target/cheats.jad");
		byte[] original = java.nio.file.Files.readAllBytes(new File("pinball.jad").toPath());
		java.nio.file.Files.write(jad.toPath(), (new String(original, "UTF-8") + "CHEATS: 1\n").getBytes("UTF-8"));
		System.setProperty("jad", jad.getPath());
	}

	/** A second start of the game on the record store of an earlier one: prints what it restored, then ends. */
	public static void main(String[] args) throws Exception {
		start();
		waitForState(0);
		System.out.println("restored " + game.languageCode + " " + game.getMusicMode() + " " + game.isVibrationEnabled() + " " + game.pacman.labels[0]);
		System.out.println("records " + game.getHighScoreName(0, 0) + " " + game.getHighScore(0, 0) + " " + game.lockedTables[1] + " " + game.getBestTimeMs(0));
		System.exit(0);
	}

	/** What the last restart() found in the records: top name and score of table 0, table 1 locked, its best game time. */
	public static String restoredRecords;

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
			if (line.startsWith("records ")) {
				restoredRecords = line.substring(8);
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

	/** Answers the Yes/No popup: KEY_SELECT for Yes, KEY_BACK for No. */
	public static void answer(int keyCode) throws InterruptedException {
		waitForPopup(2);
		settle();
		key(keyCode);
	}

	/** Back to page of the menu. */
	public static void back(int page) throws InterruptedException {
		settle();
		key(KEY_BACK);
		waitForMenu(page);
	}

	/** From the main menu: Options, Language, the language at index; ends on the options page. */
	public static void language(int index) throws InterruptedException {
		pick(2);
		waitForMenu(1);
		pick(2);
		waitForMenu(6);
		pick(index);
		waitForMenu(1);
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

	/** From the main menu: Play, '6' to the other table if asked, select; waits until the table is in play. */
	public static RaceScene toTable(int table) throws InterruptedException {
		pick(0);
		waitForPopup(3);
		if (game.pacman.selectedTable != table) {
			key('6');
		}
		settle();
		key(KEY_SELECT);
		waitForState(12);
		waitForTable(1);
		return game.playfield;
	}

	public static void waitForTable(final int state) throws InterruptedException {
		waitFor("table state " + state, new Check() {
			public boolean done() {
				return RaceScene.state == state;
			}
		}, 10000);
	}

	/** The first ball in play. */
	public static PlayerState ball() throws Exception {
		Field balls = RaceScene.class.getDeclaredField("balls");
		balls.setAccessible(true);
		return (PlayerState) ((Vector) balls.get(game.playfield)).elementAt(0);
	}

	public static HitZone zone(int id) {
		return game.playfield.getWorld().getZones()[id];
	}

	/** The HUD messages: the one the scene draws now, then the ones waiting their turn. */
	public static List<String> messages() throws Exception {
		Achievements world = game.playfield.getWorld();
		List<String> texts = new ArrayList<String>();
		Field current = Achievements.class.getDeclaredField("currentText");
		Field pending = Achievements.class.getDeclaredField("pendingMessage");
		Field queue = Achievements.class.getDeclaredField("messageQueue");
		current.setAccessible(true);
		pending.setAccessible(true);
		queue.setAccessible(true);
		texts.add((String) current.get(world));
		Message first = (Message) pending.get(world);
		if (first != null) {
			texts.add(first.getMessage());
		}
		for (Object message : ((Vector) queue.get(world)).toArray()) {
			texts.add(((Message) message).getMessage());
		}
		return texts;
	}

	/** Waits until the HUD shows text or has it queued. */
	public static void waitForMessage(final String text) throws InterruptedException {
		waitFor("the message \"" + text + "\"", new Check() {
			public boolean done() {
				try {
					return messages().contains(text);
				} catch (Exception e) {
					throw new RuntimeException(e);
				}
			}
		}, 8000);
	}

	/** Waits until ms have passed on the game clock. */
	public static void waitGameTime(long ms) throws InterruptedException {
		final long end = SystemClock.currentTimeMillis() + ms;
		waitFor("the game clock", new Check() {
			public boolean done() {
				return SystemClock.currentTimeMillis() >= end;
			}
		}, ms + 5000);
	}

	/** Waits until the game has run n more update ticks. */
	public static void ticks(int n) throws InterruptedException {
		for (int i = 0; i < n; i++) {
			final long last = PacmanGame.lastUpdateTime;
			waitFor("a tick", new Check() {
				public boolean done() {
					return PacmanGame.lastUpdateTime != last;
				}
			}, 5000);
		}
	}

	/**
	 * Puts the ball below the drain (again, if a tick moved it first) until the game takes it. It
	 * drops below the plunger lane, so that a ball still in the lane does not count as having left it.
	 */
	public static void drain() throws Exception {
		drain(false);
	}

	/** fast: falling at a speed that the table moves in two half steps. */
	public static void drain(final boolean fast) throws Exception {
		final PlayerState lost = ball();
		waitFor("the ball to drain", new Check() {
			public boolean done() {
				try {
					lost.setPosition(227 << 10, 470 << 10);
					if (fast) {
						lost.vy = 8 << 10;
					}
					return ball() != lost;
				} catch (Exception e) {
					throw new RuntimeException(e);
				}
			}
		}, 5000);
		// the tick that started the new ball is over
		ticks(1);
	}
}
